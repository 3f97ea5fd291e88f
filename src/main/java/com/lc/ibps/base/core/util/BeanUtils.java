/*
 * Delegates emptiness tests to hutool's ObjectUtil. isNotEmpty is its exact negation.
 */
package com.lc.ibps.base.core.util;

import cn.hutool.core.util.ObjectUtil;

/**
 * 对象工具：null、""、空的Map、集合或数组为空
 */
public class BeanUtils {

	public static boolean isEmpty(Object o) {
		return ObjectUtil.isEmpty(o);
	}

	public static boolean isNotEmpty(Object o) {
		return !isEmpty(o);
	}
}
