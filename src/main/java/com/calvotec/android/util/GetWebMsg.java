package com.calvotec.android.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the update notice "{update: enforce,version,url}" from the server over HTTP. Runs off
 * the UI thread.
 */
public class GetWebMsg {

	/** The notice text, or "" when it cannot be fetched. */
	public String getInput() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL("http://chatservice.example:"
					+ System.getProperty("gloox.http.port", "18080") + "/update")
					.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "";
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			return out.toString("UTF-8").trim();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
