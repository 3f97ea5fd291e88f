/*
 * Reads a whole file at a path into memory through hutool's FileUtil.
 */
package com.lc.ibps.base.core.util;

/**
 * 文件工具
 */
public class FileUtil {

	public static byte[] readByte(String path) {
		return cn.hutool.core.io.FileUtil.readBytes(path);
	}
}
