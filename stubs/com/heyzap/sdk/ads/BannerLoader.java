// Stand-in for the Heyzap SDK's banner controller.
package com.heyzap.sdk.ads;

import android.content.Context;

public final class BannerLoader extends AdController {
	public BannerLoader(Context context) {
		super(context, "banner");
	}
}
