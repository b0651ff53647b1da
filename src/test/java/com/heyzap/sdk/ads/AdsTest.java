package com.heyzap.sdk.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.android.R;

import com.heyzap.internal.ResourceHelper;
import com.heyzap.server.AdServer;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	AdServer server;
	Activity activity;

	@Before
	public void start() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		server = new AdServer(URI.create(activity.getString(R.string.heyzap_server_url)).getPort());
		InterstitialAdOverlay.instance = null;
	}

	@After
	public void stop() {
		server.stop();
	}

	static void await(BooleanSupplier condition) {
		for (int i = 0; !condition.getAsBoolean(); i++) {
			assertTrue("condition not reached", i < 500);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	static JSONObject ad(String html) throws Exception {
		return new JSONObject().put("html", html).put("click_url", "https://example.org/app");
	}

	List<Map<String, String>> events(String event) {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		synchronized (server.requests) {
			for (Map<String, String> request : server.requests) {
				if (event.equals(request.get("event"))) {
					found.add(request);
				}
			}
		}
		return found;
	}

	@Test
	public void bannersFromALayoutAndFromCodeLoadTheirAdAndShowItAfterTheSlideUp() throws Exception {
		server.addAd("game", ad("<p>game banner</p>"));
		server.addAd(AdController.TAG, ad("<p>default banner</p>"));
		BannerView fromLayout = activity.getLayoutInflater().inflate(R.layout.game, null).findViewById(R.id.banner);
		((ViewGroup) fromLayout.getParent()).removeView(fromLayout);
		BannerView fromCode = new BannerView(activity, null);
		for (BannerView banner : new BannerView[] {fromLayout, fromCode}) {
			activity.addContentView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
			banner.setVisibility(View.VISIBLE);
		}
		await(() -> fromLayout.controller.getState() == AdController.AdState.LOADED && fromCode.controller.getState() == AdController.AdState.LOADED);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("<p>game banner</p>", shadowOf(fromLayout.webView).getLastLoadDataWithBaseURL().data);
		assertEquals("<p>default banner</p>", shadowOf(fromCode.webView).getLastLoadDataWithBaseURL().data);
		assertTrue(fromLayout.shown);
		await(() -> events("shown").size() == 2);
	}

	@Test
	public void theInterstitialShowsAndEachMarkerActs() throws Exception {
		server.addAd(AdController.TAG, ad("<p>interstitial</p>"));
		String[] markers = {"app://Heyzap.close", "app://Heyzap.installHeyzap", "app://Heyzap.clickAd",
				"app://Heyzap.clickManualAdUrl=t42:::https://example.org/manual"};
		for (int i = 0; i < markers.length; i++) {
			assertFalse(InterstitialAdOverlay.isAdLoaded());
			InterstitialAdOverlay.show(activity);
			InterstitialAdOverlay overlay = shown();
			assertTrue(InterstitialAdOverlay.isAdLoaded());
			assertEquals("<p>interstitial</p>", shadowOf(overlay.webView).getLastLoadDataWithBaseURL().data);
			WebView web = overlay.webView;
			assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, markers[i]));
			dismissed(overlay, i + 1);
			assertEquals(i, events("clicked").size());
		}
		assertEquals("t42", events("clicked").get(2).get("tick"));
		List<String> opened = new ArrayList<String>();
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
			opened.add(intent.getDataString());
		}
		assertEquals(Arrays.asList("https://example.org/manual", "https://example.org/app", "https://example.org/app"), opened);

		// the close button
		InterstitialAdOverlay.show(activity);
		InterstitialAdOverlay overlay = shown();
		overlay.findViewById(ResourceHelper.getIdentifier("id", "close_wrapper")).performClick();
		dismissed(overlay, 5);
		assertEquals(3, events("clicked").size());

		// a portrait ad on a landscape screen is dropped for a new one, without waiting
		server.addAd("oriented", ad("<p>portrait</p>").put("orientation", "portrait"));
		server.addAd("oriented", ad("<p>landscape</p>").put("orientation", "landscape"));
		overlay.adController.setAdTag("oriented");
		overlay.adController.start();
		await(() -> overlay.adController.getState() == AdController.AdState.LOADED);
		RuntimeEnvironment.setQualifiers("+land");
		InterstitialAdOverlay.show(Robolectric.buildActivity(Activity.class).setup().get());
		assertFalse(overlay.isShown());
		assertEquals("<p>landscape</p>", shadowOf(shown().webView).getLastLoadDataWithBaseURL().data);
	}

	InterstitialAdOverlay shown() {
		await(() -> InterstitialAdOverlay.instance != null && InterstitialAdOverlay.instance.isShown());
		await(() -> InterstitialAdOverlay.instance.contentLoaded);
		return InterstitialAdOverlay.instance;
	}

	void dismissed(InterstitialAdOverlay overlay, int count) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertNull(overlay.getParent());
		await(() -> events("dismissed").size() == count);
		assertEquals(AdController.AdState.NONE, overlay.adController.getState());
		assertFalse(InterstitialAdOverlay.isAdLoaded());
	}

	@Test
	public void aShowWithinThirtySecondsOfAFailureIsRefused() throws Exception {
		InterstitialAdOverlay.show(activity);
		await(() -> InterstitialAdOverlay.instance != null && server.requests.size() == 1);
		await(() -> InterstitialAdOverlay.instance.adController.getState() == AdController.AdState.NONE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		await(() -> InterstitialAdOverlay.instance.adController.getState() == AdController.AdState.NONE);
		server.addAd(AdController.TAG, ad("<p>late</p>"));
		InterstitialAdOverlay.show(activity);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Thread.sleep(300);
		assertEquals(1, server.requests.size());
		assertFalse(InterstitialAdOverlay.instance.isShown());
	}
}
