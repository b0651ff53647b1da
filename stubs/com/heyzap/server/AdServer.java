// Stand-in for the Heyzap ad server, on this machine: it serves the ads it is stocked with for a
// tag and the orientation asked, each with a new impression id (or an error when it has none),
// gives a visitor without a cookie one, and keeps every request it gets (path, form fields and
// cookie), the SDK's event reports among them.
package com.heyzap.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdServer {
	private final HttpServer server;
	private final Map<String, List<JSONObject>> ads = new HashMap<String, List<JSONObject>>();
	private final AtomicInteger impressions = new AtomicInteger();
	public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	public AdServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				AdServer.this.handle(exchange);
			}
		});
		server.start();
	}

	/** Stocks an ad for a tag: its html and its options (size, buttons, orientation, click_url...). */
	public synchronized void addAd(String tag, JSONObject ad) {
		List<JSONObject> stock = ads.get(tag);
		if (stock == null) {
			stock = new ArrayList<JSONObject>();
			ads.put(tag, stock);
		}
		stock.add(ad);
	}

	/** The ads stocked for a tag whose orientation is absent or the one asked. */
	private synchronized List<JSONObject> stock(String tag, String orientation) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		if (ads.containsKey(tag)) {
			for (JSONObject ad : ads.get(tag)) {
				if (!ad.has("orientation") || ad.optString("orientation").equals(orientation)) {
					found.add(ad);
				}
			}
		}
		return found;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = parse(read(exchange.getRequestBody()));
		form.put("path", exchange.getRequestURI().getPath());
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookie != null) {
			form.put("cookie", cookie);
		} else {
			exchange.getResponseHeaders().add("Set-Cookie", "hzid=" + UUID.randomUUID() + "; Path=/");
		}
		requests.add(form);
		try {
			JSONObject answer;
			if (form.get("path").equals("/ad")) {
				List<JSONObject> stock = stock(form.get("tag"), form.get("orientation"));
				if (stock.isEmpty()) {
					answer = new JSONObject().put("error", "no fill");
				} else {
					int impression = impressions.incrementAndGet();
					answer = new JSONObject(stock.get(impression % stock.size()).toString()).put("impression_id", "imp" + impression);
				}
			} else {
				answer = new JSONObject().put("status", "ok");
			}
			byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private static Map<String, String> parse(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toString(StandardCharsets.UTF_8);
	}
}
