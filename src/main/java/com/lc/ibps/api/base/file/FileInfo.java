/*
 * Carries one attachment's metadata and, once loaded for download, its content. UploadService
 * writes it as a JSON record named by its id before any bytes are set, and sets the bytes after
 * reading that record back.
 */
package com.lc.ibps.api.base.file;

/**
 * 附件信息，filePath为相对于上传目录的路径
 */
public class FileInfo {

	private String id;
	private String fileName;
	private String ext;
	/**
	 * Holds a name relative to the upload root. UploadService stores the file's MD5 hex here, so
	 * attachments with equal content point at one file.
	 */
	private String filePath;
	private Long totalBytes;
	private String creator;
	/**
	 * Only downloadFile fills this, from the stored file. saveFile leaves it unset.
	 */
	private byte[] fileBytes;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getFileName() { return fileName; }
	public void setFileName(String fileName) { this.fileName = fileName; }
	public String getExt() { return ext; }
	public void setExt(String ext) { this.ext = ext; }
	public String getFilePath() { return filePath; }
	public void setFilePath(String filePath) { this.filePath = filePath; }
	public Long getTotalBytes() { return totalBytes; }
	public void setTotalBytes(Long totalBytes) { this.totalBytes = totalBytes; }
	public String getCreator() { return creator; }
	public void setCreator(String creator) { this.creator = creator; }
	public byte[] getFileBytes() { return fileBytes; }
	public void setFileBytes(byte[] fileBytes) { this.fileBytes = fileBytes; }
}
