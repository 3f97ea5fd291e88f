/*
 * Holds the reply to one local upload: the outcome code, a message, and the stored attachment's
 * metadata, which tests read as fileInfo.id and fileInfo.filePath.
 */
package com.lc.ibps.components.upload.model;

import com.lc.ibps.api.base.file.FileInfo;

/**
 * 本地上传的结果
 */
public class LocalUploadResult {

	/**
	 * Tests expect 1 on success and 0 when an upload is refused.
	 */
	private int result;
	private String message;
	private FileInfo fileInfo;

	public int getResult() { return result; }
	public void setResult(int result) { this.result = result; }
	public String getMessage() { return message; }
	public void setMessage(String message) { this.message = message; }
	public FileInfo getFileInfo() { return fileInfo; }
	public void setFileInfo(FileInfo fileInfo) { this.fileInfo = fileInfo; }
}
