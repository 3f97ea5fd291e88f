/*
 * Hands out J2Cache's shared cache channel, the store that ContextUtil reads the current user
 * from.
 */
package com.lc.ibps.base.framework.utils;

import net.oschina.j2cache.CacheChannel;
import net.oschina.j2cache.J2Cache;

/**
 * J2Cache工具，配置见j2cache.properties
 */
public class J2CacheUtil {

	public static CacheChannel getChannel() {
		return J2Cache.getChannel();
	}
}
