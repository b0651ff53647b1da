// Stand-in for the Heyzap ad server, on this machine: it serves the ads it is stocked with for a
// tag, each with a new impression id (or an error when it has none), gives a visitor without a
// cookie one, and keeps every request it gets (path, form fields and cookie), the SDK's event
// reports among them.
package com.heyzap.server;

import com.sun.net.httpserver.HttpExchange;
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdServer {
	private final HttpServer server;
	private final Map<String, List<JSONObject>> ads = new ConcurrentHashMap<String, List<JSONObject>>();
	private final AtomicInteger impressions = new AtomicInteger();
	public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	public AdServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Stocks an ad for a tag: its html and its options (size, buttons, click_url...). */
	public void addAd(String tag, JSONObject ad) {
		ads.computeIfAbsent(tag, key -> Collections.synchronizedList(new ArrayList<JSONObject>())).add(ad);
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
				List<JSONObject> stock = ads.get(String.valueOf(form.get("tag")));
				if (stock == null || stock.isEmpty()) {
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
		in.transferTo(bytes);
		return bytes.toString(StandardCharsets.UTF_8);
	}
}
