// Stand-in for the Heyzap SDK's multipart body: the parts as a multipart/form-data entity.
package com.heyzap.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

final class MultipartBody implements HttpEntity {
	private final String boundary = "hz" + UUID.randomUUID().toString().replace("-", "");
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();

	private void write(String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		body.write(bytes, 0, bytes.length);
	}

	public void addPart(String key, String value) {
		write("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key + "\"\r\n\r\n" + value + "\r\n");
	}

	public void addPart(String key, String fileName, InputStream stream, boolean isLast) {
		addPart(key, fileName, stream, "application/octet-stream", isLast);
	}

	public void addPart(String key, String fileName, InputStream stream, String contentType, boolean isLast) {
		write("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key + "\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: " + contentType + "\r\n\r\n");
		try {
			byte[] buffer = new byte[4096];
			for (int n; (n = stream.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			stream.close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		write("\r\n" + (isLast ? "--" + boundary + "--\r\n" : ""));
	}

	@Override
	public boolean isRepeatable() {
		return true;
	}

	@Override
	public boolean isChunked() {
		return false;
	}

	@Override
	public long getContentLength() {
		return body.size();
	}

	@Override
	public Header getContentType() {
		return new BasicHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
	}

	@Override
	public Header getContentEncoding() {
		return null;
	}

	@Override
	public InputStream getContent() {
		return new ByteArrayInputStream(body.toByteArray());
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		body.writeTo(out);
	}

	@Override
	public boolean isStreaming() {
		return false;
	}

	@Override
	@Deprecated
	public void consumeContent() {
	}
}
