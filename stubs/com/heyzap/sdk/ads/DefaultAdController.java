// Stand-in for the Heyzap SDK's interstitial controller.
package com.heyzap.sdk.ads;

import android.content.Context;

public final class DefaultAdController extends AdController {
	public DefaultAdController(Context context, AdOptions options) {
		super(context, "interstitial");
	}
}
