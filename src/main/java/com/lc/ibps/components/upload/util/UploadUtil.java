package com.lc.ibps.components.upload.util;

import com.lc.ibps.base.core.util.string.StringUtil;

import java.io.File;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 上传工具，上传目录为设置upload.root
 */
@Component
public class UploadUtil {

	private static String root;

	@Value("${upload.root}")
	public void setRoot(String root) {
		UploadUtil.root = root;
	}

	public static String getFileName(String name, String ext) {
		return StringUtil.isEmpty(ext) ? name : name + "." + ext;
	}

	public static String getAbsolutePath(String relative) {
		return new File(root, relative).getAbsolutePath();
	}
}
