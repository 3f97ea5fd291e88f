/*
 * Gives upload controllers shared plumbing: the injected UploadService that does the storage work,
 * JSON output of ResultMessage results, and views named after the request path.
 */
package com.lc.ibps.components.upload.controller;

import cn.hutool.json.JSONUtil;

import com.lc.ibps.base.core.entity.ResultMessage;
import com.lc.ibps.components.upload.service.UploadService;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.ModelAndView;

/**
 * 上传控制器的基类
 */
public abstract class GenericUploadController {

	/**
	 * getClass() names the logger after the concrete subclass, not after this base.
	 */
	protected Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	protected UploadService uploadService;

	protected UploadService getUploadService() {
		return uploadService;
	}

	protected void writeResultMessage(PrintWriter writer, ResultMessage resultMessage) {
		// Prints without flushing or closing, because the caller owns the writer.
		writer.print(JSONUtil.toJsonStr(resultMessage));
	}

	/**
	 * 以请求路径命名的视图
	 */
	protected ModelAndView getAutoView() {
		HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
		// Drops the context path and the slash after it. For example, context /app with URI
		// /app/components/upload/x gives the view components/upload/x, and an empty context path
		// just drops the leading slash.
		return new ModelAndView(request.getRequestURI().substring(request.getContextPath().length() + 1));
	}
}
