/*
 * Posts form fields and one file as multipart/form-data over HttpURLConnection and returns the
 * response body as UTF-8 text. Each parameter becomes its own part, the file follows as a part
 * named file with type image/jpeg, and a closing boundary ends the body. Any exception or a
 * non-200 status yields null, and the connection is disconnected in finally whenever it was
 * opened.
 */
package com.obdera.chinaacc.ebook.app.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 带签名参数的上传：把签名参数和文件以 multipart 表单提交到接口，返回服务器应答的文本。
 * 在后台线程调用。
 */
public class RequestSigner {

	/**
	 * Computed once when the class loads, so every upload in the process shares this boundary.
	 */
	private static final String BOUNDARY = "----ebook" + System.currentTimeMillis();

	/**
	 * @param url    接口地址（已含 pkey、time）
	 * @param params 签名参数
	 * @param filePath 要上传的文件路径
	 * @return 服务器应答，失败时为 null
	 */
	public static String upload(String url, Map<String, String> params, String filePath) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			for (Map.Entry<String, String> entry : params.entrySet()) {
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
						+ "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes("UTF-8"));
			}
			File file = new File(filePath);
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new FileInputStream(file);
			byte[] buf = new byte[4096];
			// Copies in 4 KB chunks, and the loop stops when read returns -1 at end of file.
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
			// The closing boundary needs a leading CRLF and a trailing -- to end the file part and
			// the body.
			out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			out.flush();
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream body = conn.getInputStream();
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			for (int n; (n = body.read(buf)) > 0;) {
				result.write(buf, 0, n);
			}
			body.close();
			return result.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
