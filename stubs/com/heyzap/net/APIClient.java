// Stand-in for the Heyzap SDK's HTTP client: it posts RequestParams to the ad server that the
// heyzap_server_url setting names, on a thread of its own, sends CookieStorage's cookies and keeps
// the cookie that the server sets.
package com.heyzap.net;

import android.content.Context;

import com.heyzap.internal.ResourceHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;

public final class APIClient {
	public static void post(final Context context, final String path, final RequestParams params, final ResponseCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String body = null;
				try {
					String server = context.getString(ResourceHelper.getResourceId("string", "heyzap_server_url"));
					HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					String cookies = CookieStorage.getCookies(context);
					if (cookies != null && !cookies.isEmpty()) {
						connection.setRequestProperty("Cookie", cookies);
					}
					HttpEntity entity = params.toHttpEntity();
					connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
					OutputStream out = connection.getOutputStream();
					entity.writeTo(out);
					out.close();
					int status = connection.getResponseCode();
					String setCookie = connection.getHeaderField("Set-Cookie");
					if (setCookie != null) {
						CookieStorage.shareCookies(context, setCookie.split(";")[0]);
					}
					body = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
					if (status < 400) {
						callback.onResponse(body);
					} else {
						callback.onFailure(new IOException("HTTP " + status), body);
					}
				} catch (IOException e) {
					callback.onFailure(e, body);
				}
			}
		}).start();
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}
}
