/*
 * Walks an exception's cause chain with hutool and returns the deepest cause's message.
 */
package com.lc.ibps.base.core.util;

/**
 * 异常工具
 */
public class ExceptionUtil {

	/**
	 * 根本原因的信息
	 */
	public static String analysisCause(Exception e) {
		return cn.hutool.core.exceptions.ExceptionUtil.getRootCause(e).getMessage();
	}
}
