/*
 * Serves HTTP endpoints that upload files whole or in chunks, check MD5 and chunk presence, merge
 * chunks, and download, preview, fetch and delete stored files, passing the work to the inherited
 * uploadService. getUploadParams builds the parameter map for uploads. It takes the acting user
 * from the request context, or, for a phone session, from a User cached in the "ibps.context"
 * region under a phone workspace id. usePhone creates that id by moving the cached user from the
 * PC key to a fresh UUID key, so it must run before a phone upload can find its user. Every
 * handler that uses uploadService calls getUploadService() first.
 */
package com.lc.ibps.components.upload.controller;

import cn.hutool.core.bean.BeanUtil;

import com.lc.ibps.api.base.file.FileInfo;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.core.entity.ResultMessage;
import com.lc.ibps.base.core.util.ArrayUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.ExceptionUtil;
import com.lc.ibps.base.core.util.FileUtil;
import com.lc.ibps.base.core.util.json.JsonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.utils.J2CacheUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.base.web.util.RequestUtil;
import com.lc.ibps.components.upload.model.LocalUploadResult;
import com.lc.ibps.components.upload.util.UploadUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.oschina.j2cache.CacheChannel;
import net.oschina.j2cache.CacheObject;
import net.sf.json.JSONObject;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;

/**
 * <pre>
 * 描述：UploadController
 * </pre>
 */
@Controller
@RequestMapping("/components/upload/")
public class UploadController extends GenericUploadController {

	/**
	 * Cache channel that is filled on first use and then kept for the life of this controller
	 * instance.
	 */
	private CacheChannel cache;

	/**
	 * Fetches the channel from J2CacheUtil only while the field is null; later calls return the
	 * same channel.
	 */
	private CacheChannel getCache(){
		if (null == cache) {
			cache = J2CacheUtil.getChannel();
		}
		return cache;
	}

	/**
	 * 上传附件
	 * 
	 * @param file
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception 
	 */
	@RequestMapping("upload")
	@ResponseBody
	public LocalUploadResult upload(@RequestParam("file") MultipartFile file, HttpServletRequest request, HttpServletResponse response) throws Exception {
		LocalUploadResult localUploadResult = new LocalUploadResult();
		Map<String, Object> params = null;
		// 由手机端上传，没有当前用户环境
		JSONObject paramJson = RequestUtil.getJSONObject(request, "paramJson");
		// A phone upload carries no user context, so the phone flag and phoneWsId are read from
		// the paramJson request value. getUploadParams returns null when no user is cached under
		// that id, and the client then gets result 0 with a request to rescan the QR code.
		if(BeanUtils.isNotEmpty(paramJson) && paramJson.optBoolean("phone")) {
			String phoneWsId = paramJson.getString("phoneWsId");
			params = getUploadParams(request, phoneWsId);
			if(BeanUtils.isEmpty(params) ) {
				localUploadResult.setResult(0);
				localUploadResult.setMessage("操作失败，请重新打开页面，扫描二维码");
				return localUploadResult;
			}
		} else {
			params = getUploadParams(request, null);
		}
		
		// Called before uploadService is used, as in every handler of this class.
		getUploadService();
		FileInfo fileInfo = null;
		try {
			// The service needs the original name and size as well as the stream. If uploadFile
			// throws, the result is -1 with no message, and fileInfo stays null.
			params.put("originalFilename", file.getOriginalFilename());
			params.put("fileSize", file.getSize());
			fileInfo = uploadService.uploadFile(file.getInputStream(), params);
			localUploadResult.setResult(1);
		} catch (Exception e) {
			localUploadResult.setResult(-1);
			logger.error(e.getMessage(), e);
		}
		// Clears the file content so the JSON response returns only the metadata.
		if(fileInfo != null) {
			fileInfo.setFileBytes(null);
		}
		localUploadResult.setFileInfo(fileInfo);

		return localUploadResult;
	}

	/**
	 * Builds the map in three steps: request fields, then user identity, then extra keys from
	 * paramJson. Defaults are uploadType "file" and isChunk true. It returns null only when a
	 * phoneWsId is given and no user is cached under it.
	 */
	private Map<String, Object> getUploadParams(HttpServletRequest request, String phoneWsId) {
		String uploadType = RequestUtil.getString(request, "uploadType", "file");
		String paramJson = RequestUtil.getString(request, "paramJson");
		
		String fileMd5 = RequestUtil.getString(request, "fileMd5");
		Boolean isChunk = RequestUtil.getBoolean(request, "isChunk", true);
		String chunk = RequestUtil.getString(request, "chunk");
		String chunkSize = RequestUtil.getString(request, "chunkSize");
		
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("uploadType", uploadType);
		params.put("fileMd5", fileMd5);
		params.put("isChunk", isChunk);
		params.put("chunk", chunk);
		params.put("chunkSize", chunkSize);
		// With no phoneWsId, the user comes from the current request context. With one, the user
		// is looked up in the cache entry stored by usePhone.
		if(StringUtil.isEmpty(phoneWsId)) {
			params.put("curUserId",ContextUtil.getCurrentUser().getUserId());
			params.put("curAccount", ContextUtil.getCurrentUser().getAccount());
			params.put("curUserName", ContextUtil.getCurrentUser().getFullname());
		} else {
			CacheObject cacheObject = getCache().get("ibps.context", phoneWsId, true);
			User user = (User) cacheObject.getValue();
			if(BeanUtils.isEmpty(user)) {
				return null;
			}
			params.put("curUserId",user.getUserId());
			params.put("curAccount", user.getAccount());
			params.put("curUserName", user.getFullname());
		}
		
		if(StringUtil.isNotEmpty(paramJson)) {
			try {
				Map<String, Object> paramMap = JsonUtil.getMapFromJson(paramJson);
				// The three user keys are removed before merging, so paramJson never replaces the
				// identity set above. Its other keys can still overwrite uploadType, fileMd5 or
				// the chunk fields. For example, {"curUserId":"x","folder":"a"} adds only folder.
				paramMap.keySet().removeAll(Arrays.asList("curUserId", "curAccount", "curUserName"));
				if(BeanUtils.isNotEmpty(paramMap)) params.putAll(paramMap);
			} catch(Exception ex){
				// 参数无法解析时忽略
			}
		}

		return params;
	}

	/**
	 * 进行文件md5验证
	 * 
	 * @param request
	 * @param response
	 * @throws Exception 
	 */
	@RequestMapping("checkMd5")
	public void checkMd5(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Writes result 1 when the service already holds a file with this MD5, otherwise 0.
		logger.debug("", ContextUtil.getCurrentUser());
		getUploadService();
		String fileMd5 = RequestUtil.getString(request, "fileMd5");
		boolean isExists = uploadService.checkMd5(fileMd5);
		ResultMessage resultMessage = new ResultMessage(isExists ? 1 : 0);
		writeResultMessage(response.getWriter(), resultMessage);
	}

	/**
	 * 进行文件分块的验证
	 * 
	 * @param request
	 * @param response
	 * @throws Exception 
	 */
	@RequestMapping("checkChunk")
	public void checkChunk(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Unlike upload, this reads phoneWsId as a plain request parameter, not from paramJson.
		// Result 1 means the chunk described by the built params already exists.
		getUploadService();
		String phoneWsId = RequestUtil.getString(request, "phoneWsId");
		boolean isExists = uploadService.checkChunk(getUploadParams(request, phoneWsId));
		ResultMessage resultMessage = new ResultMessage(isExists ? 1 : 0);
		writeResultMessage(response.getWriter(), resultMessage);
	}

	/**
	 * 合并文件分块
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception 
	 */
	@RequestMapping("mergeChunks")
	@ResponseBody
	public LocalUploadResult mergeChunks(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String filename = RequestUtil.getString(request, "filename");
		Long fileSize = RequestUtil.getLong(request, "fileSize");
		// fileExists defaults to false. When true, for example after checkMd5 answered 1, the
		// service saves a record with saveFile and no chunks are merged.
		Boolean fileExists = RequestUtil.getBoolean(request, "fileExists", false);
		String phoneWsId = RequestUtil.getString(request, "phoneWsId");

		// phoneWsId comes from a plain request parameter, as in checkChunk. The name and size come
		// from the request because no stream is posted here.
		Map<String, Object> params = getUploadParams(request,phoneWsId);
		params.put("originalFilename", filename);
		params.put("fileSize", fileSize);

		getUploadService();

		LocalUploadResult localUploadResult = new LocalUploadResult();
		FileInfo fileInfo = null;
		try {
			if(fileExists){
				fileInfo = uploadService.saveFile(params);
			}else{
				fileInfo = uploadService.mergeChunks(params);
			}
			localUploadResult.setResult(1);
		} catch (Exception e) {
			localUploadResult.setResult(-1);
			// Unlike upload, a failure here also returns the analysed cause as the message.
			localUploadResult.setMessage(ExceptionUtil.analysisCause(e));
			logger.error(e.getMessage(), e);
		}
		if(fileInfo != null) {
			fileInfo.setFileBytes(null);
		}
		localUploadResult.setFileInfo(fileInfo);
		
		return localUploadResult;

	}

	/**
	 * 下载附件
	 * 
	 * @param request
	 * @param response
	 * @throws Exception 
	 */
	@RequestMapping("download")
	public void download(HttpServletRequest request, HttpServletResponse response) throws Exception {
		getUploadService();
		String downloadId = RequestUtil.getString(request, "downloadId");
		// Nothing is written when no file matches downloadId. The download name joins the stored
		// name and extension through UploadUtil.getFileName.
		FileInfo fileInfo = uploadService.downloadFile(downloadId);
		if(BeanUtils.isNotEmpty(fileInfo)){
			byte[] fileBlob = fileInfo.getFileBytes();
			String fileName = UploadUtil.getFileName(fileInfo.getFileName(), fileInfo.getExt());
			try {
				RequestUtil.downLoadFileByByte(request, response, fileBlob, fileName);
			} catch (IOException ignore) {
				logger.warn(" ignore this exception {} for the moment.", ignore.getMessage());
			}
		}
	}

	/**
	 * 预览附件
	 * 
	 * @param request
	 * @param response
	 * @throws Exception 
	 */
	@RequestMapping("preview")
	public void preview(HttpServletRequest request, HttpServletResponse response) throws Exception {
		getUploadService();
		String downloadId = RequestUtil.getString(request, "downloadId");
		FileInfo fileInfo = uploadService.downloadFile(downloadId);
		if(BeanUtils.isNotEmpty(fileInfo)){
			// Only these five extensions get their bytes sent. For any other extension bytes stays
			// null, and the failing write is caught and logged, so the response body stays empty.
			String[] images = new String[] { "bmp", "gif", "jpg", "jpeg", "png" };
			byte[] bytes = null;
			if (ArrayUtil.contains(images, fileInfo.getExt())) {
				bytes = fileInfo.getFileBytes();
			}
			try {
				response.getOutputStream().write(bytes);
			} catch (Exception e) {
				logger.warn(e.getMessage(), e);
			}
		}
	}

	/**
	 * 预览附件
	 * 
	 * @param request
	 * @param response
	 * @throws Exception 
	 */
	@RequestMapping("ueditor/preview")
	public void ueditorPreview(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			getUploadService();
			String imagePath = RequestUtil.getString(request, "imagePath");
			// Drops the query part of paths marked with noCache, so "img/a.png?noCache=1" becomes
			// "img/a.png" before it is resolved to an absolute path.
			if (StringUtil.isNotEmpty(imagePath) && imagePath.contains("noCache")) {
				imagePath = imagePath.split("\\?")[0];
			}
			String path = UploadUtil.getAbsolutePath(imagePath);
			// Reads the whole file into memory and writes it raw. Any failure, including a missing
			// file, is only logged at warn level.
			byte[] readByte = FileUtil.readByte(path);
			response.getOutputStream().write(readByte);
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
		}
	}

	/**
	 * 下载附件
	 * 
	 * @param request
	 * @param response
	 * @throws Exception 
	 */
	@RequestMapping("ueditor/download")
	public void ueditorDownload(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			getUploadService();
			String filePath = RequestUtil.getString(request, "filePath");
			if (StringUtil.isNotEmpty(filePath) && filePath.contains("noCache")) {
				filePath = filePath.split("\\?")[0];
			}
			String path = UploadUtil.getAbsolutePath(filePath);
			byte[] readByte = FileUtil.readByte(path);
			// Passes the resolved absolute path as the download name.
			RequestUtil.downLoadFileByByte(request, response, readByte, path);
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
		}
	}

	/**
	 * 删除文件
	 * 
	 * @param request
	 * @param response
	 * @throws Exception 
	 */
	@RequestMapping("delete")
	@ResponseBody
	public void delete(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Starts as result 0 with a failure message. It becomes 1 on success, or -1 with the
		// analysed cause if deleteFile throws.
		ResultMessage resultMessage = new ResultMessage(0, "删除失败！");
		getUploadService();
		// Splits the deleteIds request string into an array of ids.
		String[] deleteIds = RequestUtil.getStringAryByStr(request, "deleteIds");
		try {
			uploadService.deleteFile(deleteIds);
			resultMessage.setResult(1);
			resultMessage.setMessage("删除成功！");
		} catch (Exception e) {
			resultMessage.setResult(-1);
			resultMessage.setCause(ExceptionUtil.analysisCause(e));
			logger.error(e.getMessage(), e);
		}
		writeResultMessage(response.getWriter(), resultMessage);
	}

	/**
	 * 获取图片
	 * 
	 * @param request
	 * @param response
	 * @throws Exception 
	 */
	@RequestMapping("getImage")
	@ResponseBody
	public void getImage(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String fileId = RequestUtil.getString(request, "id");
		getUploadService();
		byte[] bytes = uploadService.getFile(fileId);
		// A missing or zero-length file becomes an empty byte array, so the response still
		// completes with an empty body.
		if ((bytes == null) || (bytes.length <= 0)) {
			bytes = "".getBytes();
		}
		// The content type is always image/jpeg, whatever the stored format.
		response.setContentType("image/jpeg; charset=UTF-8");
		response.getOutputStream().write(bytes);
	}

	/**
	 * 获取文件
	 * 
	 * @param request
	 * @param response
	 * @throws Exception 
	 */
	@RequestMapping("getFile")
	@ResponseBody
	public void getFile(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String fileId = RequestUtil.getString(request, "id");
		getUploadService();
		byte[] bytes = uploadService.getFile(fileId);
		// Same handling as getImage for a missing or empty file, but no content type is set.
		if ((bytes == null) || (bytes.length <= 0)) {
			bytes = "".getBytes();
		}
		response.getOutputStream().write(bytes);
	}
	
	/**
	 * Runs when the phone scans the QR code. wsId is the key under which the PC session cached its
	 * user.
	 */
	@RequestMapping("upload/usePhone")
    public ModelAndView usePhone(HttpServletRequest request,HttpServletResponse response) throws Exception {
		//PC端缓存用户数据的key
        String wsId = RequestUtil.getString(request, "wsId");
        // A new random key, so the phone session does not reuse the PC key.
        String phoneWsId = UUID.randomUUID()+"";
        //二维码失效的时间
        int qrCodeTimeout = RequestUtil.getInt(request, "qrCodeTimeout");
        qrCodeTimeout = qrCodeTimeout > 0 ? qrCodeTimeout :10;
		//重新更换wsid  获取用户数据存到手机端的wsid下
        CacheObject cacheObject = getCache().get("ibps.context", wsId, true);
		User currentUser = (User) cacheObject.getValue();
        // No user under wsId means the code was already used or its cache entry is gone, so the
        // view gets a fail message.
        if(BeanUtil.isEmpty(currentUser)){
            return getAutoView().addObject("fail", "二维码已失效，请重新扫描");
        }
        //清除PC端的用户信息
        getCache().evict("ibps.context", wsId);
        getCache().set("ibps.context", phoneWsId, currentUser);
	
        // Passes both keys and the client's upload options to the phone page as raw strings.
        return getAutoView()
            .addObject("wsId",wsId)
            .addObject("phoneWsId",phoneWsId)
            .addObject("accept",RequestUtil.getString(request, "accept"))
            .addObject("compress", RequestUtil.getString(request, "compress"))
            .addObject("fileFormates", RequestUtil.getString(request, "fileFormates"))
            .addObject("maxUploadNum", RequestUtil.getString(request, "maxUploadNum"))
            .addObject("maxUploadSize", RequestUtil.getString(request, "maxUploadSize"))
            .addObject("uploadType", RequestUtil.getString(request, "uploadType"));
    }



}
