/*
 * Parses a JSON object with json-lib. Because JSONObject implements Map, the result is returned as
 * it is.
 */
package com.lc.ibps.base.core.util.json;

import java.util.Map;

import net.sf.json.JSONObject;

/**
 * JSON工具
 */
public class JsonUtil {

	@SuppressWarnings("unchecked")
	public static Map<String, Object> getMapFromJson(String json) {
		return JSONObject.fromObject(json);
	}
}
