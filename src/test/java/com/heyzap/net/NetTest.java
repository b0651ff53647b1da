package com.heyzap.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.android.R;

import com.heyzap.internal.ResourceHelper;
import com.heyzap.server.AdServer;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetTest {
	/** Posts and waits until the answer has been handled. */
	static void post(Context context, RequestParams params) throws InterruptedException {
		final CountDownLatch answered = new CountDownLatch(1);
		APIClient.post(context, "/event", params, new ResponseCallback() {
			@Override
			protected void onResponse(String responseBody) {
				answered.countDown();
			}
		});
		assertTrue("no answer", answered.await(10, TimeUnit.SECONDS));
	}

	@Test
	public void theFormReachesTheServerAndItsCookieIsKeptAndSentBack() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AdServer server = new AdServer(URI.create(context.getString(R.string.heyzap_server_url)).getPort());
		try {
			ResourceHelper.init(context);
			RequestParams params = new RequestParams();
			params.put("name", "tile connect & co");
			params.put("score", "100%");
			params.put("skipped", null);
			post(context, params);
			Map<String, String> first = server.requests.get(0);
			assertEquals("tile connect & co", first.get("name"));
			assertEquals("100%", first.get("score"));
			assertFalse(first.containsKey("skipped"));
			assertNull(first.get("cookie"));

			post(context, new RequestParams());
			String cookie = server.requests.get(1).get("cookie");
			assertTrue(cookie, cookie.startsWith("hzid="));
			assertEquals(cookie, new String(Files.readAllBytes(new File(context.getFilesDir(), "Usr.hz").toPath())));
			assertEquals(cookie, CookieStorage.getCookies(context));
		} finally {
			server.stop();
		}
	}

	@Test
	public void jsonObjectsArraysAndInvalidBodiesReachTheirCallbacks() {
		final List<String> calls = new ArrayList<String>();
		JsonResponseHandler handler = new JsonResponseHandler() {
			@Override
			public void onJsonObject(JSONObject response) {
				calls.add("object " + response.optString("html"));
			}

			@Override
			public void onError(Throwable throwable) {
				calls.add("error");
			}
		};
		handler.onResponse("{\"html\":\"<p>ad</p>\"}");
		handler.onResponse("[1, 2]");
		handler.onResponse("not json");
		handler.onResponse("42");
		handler.onFailure(new Exception("down"), null);
		handler.onFailure(new Exception("down"), "{\"error\":\"busy\"}");
		handler.onFailure(new Exception("down"), "{broken");
		assertEquals(List.of("object <p>ad</p>", "error", "error", "error", "error"), calls);
	}
}
