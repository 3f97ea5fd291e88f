/*
 * Reads typed values from servlet request parameters and treats a missing or empty parameter as
 * absent. It also writes byte arrays back as attachment downloads. The string readers are the base
 * that the array and JSON readers build on, so all of them share the empty-means-default rule.
 */
package com.lc.ibps.base.web.util;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.io.file.FileNameUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;

import com.lc.ibps.base.core.util.string.StringUtil;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

/**
 * 请求参数工具
 */
public class RequestUtil {

	/**
	 * A missing parameter becomes "", never null.
	 */
	public static String getString(HttpServletRequest request, String name) {
		return getString(request, name, "");
	}

	public static String getString(HttpServletRequest request, String name, String defaultValue) {
		String value = request.getParameter(name);
		// An empty value such as ?name= falls back to the default, just like a missing one.
		return StringUtil.isEmpty(value) ? defaultValue : value;
	}

	public static Boolean getBoolean(HttpServletRequest request, String name, boolean defaultValue) {
		// A missing parameter yields defaultValue through hutool's Convert.
		return Convert.toBool(request.getParameter(name), defaultValue);
	}

	public static Long getLong(HttpServletRequest request, String name) {
		// There is no default here: a missing or non-numeric value gives null, so callers must
		// handle null before unboxing.
		return Convert.toLong(request.getParameter(name));
	}

	public static int getInt(HttpServletRequest request, String name) {
		// Missing or unparseable values become 0.
		return Convert.toInt(request.getParameter(name), 0);
	}

	/**
	 * 逗号分隔的参数
	 */
	public static String[] getStringAryByStr(HttpServletRequest request, String name) {
		// For example, "a,b" gives {"a", "b"}.
		return StrUtil.splitToArray(getString(request, name), ',');
	}

	/**
	 * 参数解析为JSONObject，没有时为null
	 */
	public static JSONObject getJSONObject(HttpServletRequest request, String name) {
		String value = getString(request, name);
		// The empty check keeps json-lib from being asked to parse "".
		return StringUtil.isEmpty(value) ? null : JSONObject.fromObject(value);
	}

	/**
	 * 以附件下载，文件名以UTF-8编码
	 */
	public static void downLoadFileByByte(HttpServletRequest request, HttpServletResponse response, byte[] bytes, String fileName) throws IOException {
		response.setContentType("application/octet-stream");
		// getName strips any directory part, so only the base name reaches the header. URL
		// encoding keeps non-ASCII names usable in a plain header, while a name like a.png stays
		// a.png.
		response.setHeader("Content-Disposition", "attachment;filename=" + URLUtil.encode(FileNameUtil.getName(fileName)));
		// Writes the whole array in one call and does not close the response.
		response.getOutputStream().write(bytes);
	}
}
