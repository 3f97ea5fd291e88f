/*
 * Wraps hutool's StrUtil.isEmpty, which is true only for null or zero length, so whitespace counts
 * as content.
 */
package com.lc.ibps.base.core.util.string;

import cn.hutool.core.util.StrUtil;

/**
 * 字符串工具
 */
public class StringUtil {

	public static boolean isEmpty(String str) {
		return StrUtil.isEmpty(str);
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}
}
