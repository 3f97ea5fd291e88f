/*
 * Maps names relative to the configured upload root to absolute paths and refuses any name that
 * resolves outside that root. The root is injected once into a static field, so static callers
 * share it.
 */
package com.lc.ibps.components.upload.util;

import com.lc.ibps.base.core.util.string.StringUtil;

import java.io.File;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 上传工具，上传目录为设置upload.root，路径不得出其外
 */
@Component
public class UploadUtil {

	private static String root;

	/**
	 * This is setter injection into a static field, so getAbsolutePath works only after Spring has
	 * created this component.
	 */
	@Value("${upload.root}")
	public void setRoot(String root) {
		UploadUtil.root = root;
	}

	public static String getFileName(String name, String ext) {
		// For example, a and png give a.png, while an empty ext gives just a.
		return StringUtil.isEmpty(ext) ? name : name + "." + ext;
	}

	public static String getAbsolutePath(String relative) {
		File file = new File(root, relative).getAbsoluteFile();
		// Normalizing removes .. segments, so ../../pom.xml resolves above the root and is
		// rejected.
		if (!file.toPath().normalize().startsWith(Paths.get(root).toAbsolutePath().normalize())) {
			throw new IllegalArgumentException(relative);
		}
		return file.getAbsolutePath();
	}
}
