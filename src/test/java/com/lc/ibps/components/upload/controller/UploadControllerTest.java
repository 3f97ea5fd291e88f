/*
 * Exercises the upload endpoints through MockMvc against a real Spring context whose upload root
 * is target/upload-test. Helpers post a multipart file with optional parameter pairs, GET a path,
 * and pull fileInfo.id from a JSON reply. The tests chain these so that each download checks the
 * bytes a prior upload stored. Cases cover plain upload and its download forms, preview limits,
 * MD5 checks, chunk merge order, path confinement, shared-file deletes, and the phone upload flow
 * tied to a PC session.
 */
package com.lc.ibps.components.upload.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;

import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.digest.DigestUtil;

import com.jayway.jsonpath.JsonPath;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The property overrides upload.root for UploadUtil. Because it is relative, it resolves against
 * the working directory.
 */
@SpringBootTest(properties = "upload.root=target/upload-test")
@AutoConfigureMockMvc
public class UploadControllerTest {

	private static final String BASE = "/components/upload/";

	@Autowired
	private MockMvc mvc;

	/**
	 * params holds name,value pairs such as "chunk","0","fileMd5",m, so an odd count would index
	 * past the end.
	 */
	private String upload(String name, String text, String... params) throws Exception {
		// The part is named file and has no content type.
		MockHttpServletRequestBuilder request = multipart(BASE + "upload").file(new MockMultipartFile("file", name, null, text.getBytes()));
		for (int i = 0; i < params.length; i += 2) {
			request.param(params[i], params[i + 1]);
		}
		return mvc.perform(request).andReturn().getResponse().getContentAsString();
	}

	private String fetch(String path) throws Exception {
		return mvc.perform(get(BASE + path)).andReturn().getResponse().getContentAsString();
	}

	private String id(String json) {
		// Throws a JsonPath exception if the reply has no fileInfo, for example when an upload is
		// refused.
		return JsonPath.read(json, "$.fileInfo.id");
	}

	@Test
	public void uploadAndGetById() throws Exception {
		String json = upload("a.png", "png");
		// totalBytes 3 is the byte length of "png", which shows that the size reaches the record.
		assertThat(json).contains("\"result\":1", "\"fileName\":\"a\"", "\"ext\":\"png\"", "\"totalBytes\":3");
		String id = id(json);
		// Different content gets a different id.
		assertThat(id(upload("b.txt", "txt"))).isNotEqualTo(id);
		// The download takes its name from fileName and ext, which gives a.png.
		mvc.perform(get(BASE + "download").param("downloadId", id))
			.andExpect(header().string("Content-Disposition", "attachment;filename=a.png")).andExpect(content().string("png"));
		// getImage serves the same bytes with an image/jpeg type, even though the extension is
		// png.
		mvc.perform(get(BASE + "getImage").param("id", id))
			.andExpect(content().contentType("image/jpeg;charset=UTF-8")).andExpect(content().string("png"));
		assertThat(fetch("getFile?id=" + id)).isEqualTo("png");
		// Both lookups of an unknown id answer with an empty body.
		assertThat(fetch("download?downloadId=unknown") + fetch("getFile?id=unknown")).isEmpty();
		// A curUserId sent in paramJson must not appear in the reply, so the creator is not taken
		// from client input.
		assertThat(upload("l.txt", "json", "paramJson", "{\"curUserId\":\"other\"}")).contains("\"result\":1").doesNotContain("other");
	}

	@Test
	public void previewOnlyImages() throws Exception {
		// Preview returns the bytes for a jpg but nothing for a txt.
		assertThat(fetch("preview?downloadId=" + id(upload("c.jpg", "jpg")))).isEqualTo("jpg");
		assertThat(fetch("preview?downloadId=" + id(upload("c.txt", "txt")))).isEmpty();
	}

	@Test
	public void checkMd5() throws Exception {
		upload("d.txt", "md5");
		// The MD5 of the uploaded text "md5" matches the name of its stored file, while an MD5 of
		// other text does not.
		assertThat(fetch("checkMd5?fileMd5=" + DigestUtil.md5Hex("md5"))).isEqualTo("{\"result\":1}");
		assertThat(fetch("checkMd5?fileMd5=" + DigestUtil.md5Hex("none"))).isEqualTo("{\"result\":0}");
	}

	@Test
	public void chunkedUploadMergesInOrder() throws Exception {
		String text = "";
		// Builds 110 characters: ten a's, ten b's, and so on through ten k's, so any misordered
		// chunk would change the text.
		for (char c = 'a'; c <= 'k'; c++) {
			text += StrUtil.repeat(c, 10);
		}
		String md5 = DigestUtil.md5Hex(text);
		// Uploads eleven 10-character chunks numbered 0 to 10. Chunk 10 would land after chunk 1
		// in a name-sorted merge, so getting the right text back proves numeric order.
		for (int i = 0; i < 11; i++) {
			upload("e.txt", text.substring(i * 10, i * 10 + 10), "isChunk", "true", "chunk", "" + i, "fileMd5", md5);
		}
		String check = "checkChunk?fileMd5=" + md5 + "&chunk=10&chunkSize=";
		// Chunk 10 holds 10 bytes, so size 10 passes and size 9 fails.
		assertThat(fetch(check + 10) + fetch(check + 9)).isEqualTo("{\"result\":1}{\"result\":0}");
		String merge = "mergeChunks?fileMd5=" + md5 + "&filename=";
		// The second merge finds no chunks and only adds a record, yet it still downloads the full
		// text.
		for (int i = 0; i < 2; i++) {
			assertThat(fetch("download?downloadId=" + id(fetch(merge + "e.txt")))).isEqualTo(text);
		}
		// A third merge under another filename yields a record named f for the same content.
		String json = fetch(merge + "f.dat&fileExists=true");
		assertThat(json).contains("\"fileName\":\"f\"");
		assertThat(fetch("download?downloadId=" + id(json))).isEqualTo(text);
	}

	@Test
	public void ueditorByPath() throws Exception {
		// filePath is the MD5 name, which the next steps use directly as a path.
		String path = JsonPath.read(upload("g.png", "ueditor"), "$.fileInfo.filePath");
		// The imagePath value ends in ?noCache=1, which must be ignored for the file to be found.
		assertThat(fetch("ueditor/preview?imagePath=" + path + "?noCache=1")).isEqualTo("ueditor");
		// The download is named after the path itself.
		mvc.perform(get(BASE + "ueditor/download").param("filePath", path))
			.andExpect(header().string("Content-Disposition", "attachment;filename=" + path)).andExpect(content().string("ueditor"));
		// ../../pom.xml escapes the upload root, so both endpoints return nothing.
		assertThat(fetch("ueditor/preview?imagePath=../../pom.xml") + fetch("ueditor/download?filePath=../../pom.xml")).isEmpty();
	}

	@Test
	public void deleteKeepsSharedFile() throws Exception {
		String id = id(upload("h.txt", "shared"));
		String other = id(upload("i.txt", "shared"));
		String single = id(upload("j.txt", "single"));
		// Deleting two comma-separated ids reports success as a JSON message.
		assertThat(fetch("delete?deleteIds=" + id + "," + single)).isEqualTo("{\"result\":1,\"message\":\"删除成功！\"}");
		assertThat(fetch("download?downloadId=" + id) + fetch("download?downloadId=" + single)).isEmpty();
		// other still downloads "shared", which proves the common file survived the deletion of
		// id.
		assertThat(fetch("download?downloadId=" + other)).isEqualTo("shared");
	}

	@Test
	public void phoneUploadsForPcUser() throws Exception {
		// Any GET creates the session that the PC side uses, and the later creator check expects
		// this session's id.
		MockHttpSession pc = (MockHttpSession) mvc.perform(get(BASE + "checkMd5")).andReturn().getRequest().getSession();
		// wsId ties the phone page to this PC session, and accept is echoed into the page's file
		// input.
		MvcResult page = mvc.perform(get(BASE + "upload/usePhone").session(pc).param("wsId", pc.getId()).param("accept", "image/*")).andReturn();
		String phoneWsId = (String) page.getModelAndView().getModel().get("phoneWsId");
		// The phone id must not consist of digits only.
		assertThat(phoneWsId).doesNotMatch("\\d+");
		assertThat(page.getResponse().getContentAsString()).contains("accept=\"image/*\"", "\"phoneWsId\":\"" + phoneWsId + "\"");
		// Opening the page again with the same wsId shows the expired-code text, so each code
		// works only once.
		mvc.perform(get(BASE + "upload/usePhone").session(pc).param("wsId", pc.getId())).andExpect(content().string(containsString("二维码已失效，请重新扫描")));

		// The upload carries no session, yet the reply must name the PC session as creator.
		String json = upload("k.png", "phone", "paramJson", "{\"phone\":true,\"phoneWsId\":\"" + phoneWsId + "\"}");
		assertThat(json).contains("\"creator\":\"" + pc.getId() + "\"");
		assertThat(fetch("download?downloadId=" + id(json))).isEqualTo("phone");
		// An unknown phoneWsId is refused with result 0 and the rescan message.
		assertThat(upload("k.png", "phone", "paramJson", "{\"phone\":true,\"phoneWsId\":\"unknown\"}")).contains("\"result\":0", "操作失败，请重新打开页面，扫描二维码");
	}
}
