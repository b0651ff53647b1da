// Stand-in for the Heyzap SDK's ad controller: it loads one ad at a time from the ad server (see
// com.heyzap.net.APIClient), tells its listener the state, and reports shown, clicked and
// dismissed to the server. The ad's options come with the ad.
package com.heyzap.sdk.ads;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import com.heyzap.internal.DimensionUtil;
import com.heyzap.internal.ResourceHelper;
import com.heyzap.net.APIClient;
import com.heyzap.net.JsonResponseHandler;
import com.heyzap.net.RequestParams;
import com.heyzap.net.ResponseCallback;

import org.json.JSONObject;

public abstract class AdController {
	public enum AdState {
		NONE, LOADING, LOADED
	}

	public abstract class AdListener {
		public abstract void onStateChanged(AdState state);
	}

	public static final String TAG = "default";
	public String initialHtml = "<html><body style=\"background:transparent\"></body></html>";
	private final String kind;
	private Context context;
	private AdListener listener;
	private volatile AdState state = AdState.NONE;
	private JSONObject ad;
	private String adTag = TAG;
	private String position;
	private boolean hidden;
	private boolean clicked;

	AdController(Context context, String kind) {
		ResourceHelper.init(context);
		this.kind = kind;
		attach(context);
	}

	public void attach(Context context) {
		this.context = context;
	}

	public void setListener(AdListener listener) {
		this.listener = listener;
	}

	public AdState getState() {
		return state;
	}

	private void setState(AdState state) {
		this.state = state;
		if (listener != null) {
			listener.onStateChanged(state);
		}
	}

	public void setAdTag(String tag) {
		adTag = tag;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/** Starts loading an ad unless one is loading or loaded. */
	public void start() {
		if (state != AdState.NONE) {
			return;
		}
		setState(AdState.LOADING);
		RequestParams params = new RequestParams();
		params.put("kind", kind);
		params.put("tag", adTag);
		params.put("position", position);
		params.put("orientation", context.getResources().getDisplayMetrics().widthPixels > context.getResources().getDisplayMetrics().heightPixels ? "landscape" : "portrait");
		APIClient.post(context, "/ad", params, new JsonResponseHandler() {
			@Override
			public void onJsonObject(JSONObject response) {
				if (!response.has("html")) {
					markFailed();
					return;
				}
				ad = response;
				clicked = false;
				setState(AdState.LOADED);
			}

			@Override
			public void onError(Throwable throwable) {
				markFailed();
			}
		});
	}

	/** A request drops an ad that is loaded and loads a new one. */
	public void setLoadRequested(boolean requested) {
		if (requested) {
			if (state == AdState.LOADED) {
				markFailed();
			}
			start();
		}
	}

	public void markFailed() {
		ad = null;
		setState(AdState.NONE);
	}

	public String getAdHtml() {
		return ad.optString("html");
	}

	public String getOrientation() {
		return ad != null && ad.has("orientation") ? ad.optString("orientation") : null;
	}

	public boolean hasCustomSize() {
		return ad != null && ad.optInt("width") > 0 && ad.optInt("height") > 0;
	}

	public int customWidth() {
		return DimensionUtil.dpToPx(context, ad.optInt("width"));
	}

	public int customHeight() {
		return DimensionUtil.dpToPx(context, ad.optInt("height"));
	}

	public boolean showCloseButton() {
		return ad == null || ad.optBoolean("close_button", true);
	}

	public boolean showCornerButton() {
		return ad != null && ad.optBoolean("corner_button", false);
	}

	public int getBackgroundColor() {
		return ad == null ? Color.TRANSPARENT : (int) ad.optLong("background_color", 0x80000000L);
	}

	public boolean isTouchPassthrough() {
		return ad == null || ad.optBoolean("touch_passthrough", true);
	}

	public boolean shouldDismissOnRotate() {
		return ad != null && ad.optBoolean("dismiss_on_rotate", false);
	}

	public void onShown() {
		report("shown", null, null);
	}

	/** A banner counts as shown only while it is not hidden. */
	public void onDisplayed() {
		if (!hidden) {
			report("shown", null, null);
		}
	}

	/** A touch on a banner counts as one click of its ad. */
	public void setClicked(boolean clicked) {
		if (clicked && !this.clicked && ad != null) {
			click(false);
		}
		this.clicked = clicked;
	}

	/** Reports the click and opens the ad's click URL. */
	public void click(boolean manual) {
		report("clicked", null, ad.optString("click_url", null));
	}

	public void clickManualUrl(String tick, String url, boolean manual) {
		report("clicked", tick, url);
	}

	public void onDismissed() {
		report("dismissed", null, null);
		ad = null;
		setState(AdState.NONE);
	}

	private void report(String event, String tick, String url) {
		RequestParams params = new RequestParams();
		params.put("event", event);
		params.put("kind", kind);
		params.put("impression_id", ad == null ? "" : ad.optString("impression_id"));
		params.put("tick", tick);
		params.put("url", url);
		APIClient.post(context, "/event", params, new ResponseCallback());
		if (url != null) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}
}
