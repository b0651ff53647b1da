package com.heyzap.net;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Collection of various request param used for requests.
 */
public final class RequestParams {
	@SuppressWarnings("unused")
	private static final class FileEntry {
		public String contentType;
		public String fileName;
		public InputStream stream;

		public final String getFileName() {
			if (this.fileName != null) {
				return this.fileName;
			} else {
				return "nofilename";
			}
		}
	}

	private static String charset = "UTF-8";
	protected ConcurrentHashMap<String, FileEntry> files = new ConcurrentHashMap<String, FileEntry>();

	protected ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();

	/**
	 * Adds an entire String param to the request.
	 */
	public final void put(String key, String value) {
		if (key != null && value != null) {
			params.put(key, value);
		}
	}

	/**
	 * Returns an HttpEntity containing all request parameters
	 */
	public final HttpEntity toHttpEntity() {
		HttpEntity entity = null;

		// Construct a Multipart request if there are files.
		if (!files.isEmpty()) {
			MultipartBody multipart = new MultipartBody();

			// Add in string params:
			for (ConcurrentHashMap.Entry<String, String> entry : params.entrySet()) {
				multipart.addPart(entry.getKey(), entry.getValue());
			}

			int currentIndex = 0;
			int lastIndex = files.entrySet().size() - 1;

			for (ConcurrentHashMap.Entry<String, FileEntry> entry : files.entrySet()) {
				FileEntry file = entry.getValue();
				if (file.stream != null) {
					boolean isLast = currentIndex == lastIndex;
					if (file.contentType != null) {
						multipart.addPart(entry.getKey(), file.getFileName(), file.stream, file.contentType, isLast);

					} else {
						multipart.addPart(entry.getKey(), file.getFileName(), file.stream, isLast);
					}

				}
				currentIndex++;
			}

			entity = multipart;

		} else {
			try {
				entity = new UrlEncodedFormEntity(buildPairs(), charset);

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return entity;
	}

	private List<BasicNameValuePair> buildPairs() {
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		for (ConcurrentHashMap.Entry<String, String> entry : this.params.entrySet()) {
			params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}

		return params;
	}

	protected final String toEncodedString() {
		return URLEncodedUtils.format(buildPairs(), charset);
	}

	@Override
	public final String toString() {
		StringBuilder result = new StringBuilder();
		for (ConcurrentHashMap.Entry<String, String> entry : params.entrySet()) {
			if (result.length() > 0) {
				result.append("&");
			}

			result.append(entry.getKey());
			result.append("=");
			result.append(entry.getValue());
		}

		for (ConcurrentHashMap.Entry<String, FileEntry> entry : files.entrySet()) {
			if (result.length() > 0) {
				result.append("&");
			}

			result.append(entry.getKey());
			result.append("=");
			result.append("FILE");
		}

		return result.toString();
	}
}
