/*
 * Keeps uploads deduplicated by content, so several attachment records can point at one stored
 * file. A plain upload writes the bytes and a record in one call. A chunked upload stores pieces
 * first, and mergeChunks then joins them from piece 0 upward before it writes the record. Reads
 * resolve the record first and then the file, while deletes touch only records.
 */
package com.lc.ibps.components.upload.service;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.io.file.FileNameUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.crypto.digest.DigestUtil;
import cn.hutool.json.JSONUtil;

import com.lc.ibps.api.base.file.FileInfo;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.components.upload.util.UploadUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * 本地上传：文件以其MD5存于上传目录，分块为MD5_序号，附件信息为id.json
 */
@Service
public class UploadService {

	/**
	 * 保存文件并返回其附件信息；分块时只保存该块，返回null
	 */
	public FileInfo uploadFile(InputStream inputStream, Map<String, Object> params) throws IOException {
		String fileMd5 = (String) params.get("fileMd5");
		String chunk = (String) params.get("chunk");
		// Only the literal Boolean TRUE counts here, so a "true" string in params takes the
		// whole-file path. The chunk value must also be non-empty.
		if (Boolean.TRUE.equals(params.get("isChunk")) && StringUtil.isNotEmpty(chunk)) {
			FileUtil.writeFromStream(inputStream, getChunk(fileMd5, chunk));
			// Returns before any record exists. The record comes later from mergeChunks.
			return null;
		}
		// The whole upload is read into memory, because it is needed both to hash it and to write
		// it.
		byte[] bytes = IoUtil.readBytes(inputStream);
		// A caller-supplied fileMd5 is used as the name without re-hashing. Otherwise the hash is
		// computed and put back into params so that saveFile records it as filePath.
		if (StringUtil.isEmpty(fileMd5)) {
			fileMd5 = DigestUtil.md5Hex(bytes);
			params.put("fileMd5", fileMd5);
		}
		// Equal content overwrites the same file. For example, two uploads of "shared" end as one
		// file with two records.
		FileUtil.writeBytes(bytes, UploadUtil.getAbsolutePath(fileMd5));
		return saveFile(params);
	}

	/**
	 * True when the MD5-named file exists, which lets a client skip uploading content the store
	 * already has.
	 */
	public boolean checkMd5(String fileMd5) {
		return FileUtil.isFile(UploadUtil.getAbsolutePath(fileMd5));
	}

	/**
	 * 该块已保存且大小为chunkSize
	 */
	public boolean checkChunk(Map<String, Object> params) {
		File chunk = getChunk((String) params.get("fileMd5"), (String) params.get("chunk"));
		// The size is compared as text with the chunkSize param. For example, a 10-byte chunk
		// matches "10" but not "9", and it never matches a non-string value.
		return chunk.isFile() && String.valueOf(chunk.length()).equals(params.get("chunkSize"));
	}

	/**
	 * 按序号合并分块并删除分块
	 */
	public FileInfo mergeChunks(Map<String, Object> params) throws IOException {
		String fileMd5 = (String) params.get("fileMd5");
		// If the file is already merged and no chunk 0 remains, this only adds another record, so
		// merging twice yields two ids for one file.
		if (checkMd5(fileMd5) && !getChunk(fileMd5, "0").isFile()) {
			return saveFile(params);
		}
		// hutool opens a non-appending stream, so any existing file is truncated before the chunks
		// are written.
		try (OutputStream out = FileUtil.getOutputStream(UploadUtil.getAbsolutePath(fileMd5))) {
			File chunk;
			// Stops at the first missing index, so chunks must be numbered 0, 1, 2, … with no gap.
			// With 11 chunks it reads 0 through 10 in numeric order.
			for (int i = 0; (chunk = getChunk(fileMd5, String.valueOf(i))).isFile(); i++) {
				FileUtil.writeToStream(chunk, out);
				// Deleting each chunk once it is copied is what sends a second merge down the
				// early-return branch.
				FileUtil.del(chunk);
			}
		}
		return saveFile(params);
	}

	/**
	 * 为已保存的fileMd5文件新建附件信息
	 */
	public FileInfo saveFile(Map<String, Object> params) {
		// An originalFilename such as a.png gives fileName a and ext png.
		String name = (String) params.get("originalFilename");
		FileInfo fileInfo = new FileInfo();
		// Each call makes a fresh id, so identical content still gets distinct records.
		fileInfo.setId(IdUtil.fastSimpleUUID());
		fileInfo.setFileName(FileNameUtil.mainName(name));
		fileInfo.setExt(FileNameUtil.extName(name));
		fileInfo.setFilePath((String) params.get("fileMd5"));
		// fileSize must be a Long when present. A 3-byte upload records totalBytes 3.
		fileInfo.setTotalBytes((Long) params.get("fileSize"));
		fileInfo.setCreator((String) params.get("curUserId"));
		// The record is written before returning, and its id names the file that downloadFile
		// reads back.
		FileUtil.writeUtf8String(JSONUtil.toJsonStr(fileInfo), getRecord(fileInfo.getId()));
		return fileInfo;
	}

	/**
	 * 附件信息及其内容，id不存在时为null
	 */
	public FileInfo downloadFile(String id) {
		File record = getRecord(id);
		// An unknown id gives null, and the tests see an empty response for such ids.
		if (!record.isFile()) {
			return null;
		}
		FileInfo fileInfo = JSONUtil.toBean(FileUtil.readUtf8String(record), FileInfo.class);
		// Loads the content fully into memory from the shared MD5-named file.
		fileInfo.setFileBytes(FileUtil.readBytes(UploadUtil.getAbsolutePath(fileInfo.getFilePath())));
		return fileInfo;
	}

	public byte[] getFile(String id) {
		FileInfo fileInfo = downloadFile(id);
		// Returns null for an unknown id rather than an empty array.
		return fileInfo == null ? null : fileInfo.getFileBytes();
	}

	/**
	 * 删除附件信息，文件留给同MD5的其他附件
	 */
	public void deleteFile(String[] ids) {
		// Ids with no record cause no failure, because hutool's del treats an absent file as
		// already deleted.
		for (String id : ids) {
			FileUtil.del(getRecord(id));
		}
	}

	private File getChunk(String fileMd5, String chunk) {
		// Goes through getAbsolutePath, so a fileMd5 containing ../ that leaves the root throws
		// IllegalArgumentException.
		return new File(UploadUtil.getAbsolutePath(fileMd5 + "_" + chunk));
	}

	private File getRecord(String id) {
		// Records sit beside the stored files under the same root check, for example abc.json.
		return new File(UploadUtil.getAbsolutePath(id + ".json"));
	}
}
