// Stand-in for the Heyzap SDK's "about this ad" screen: it logs which ad was asked about.
package com.heyzap.sdk.ads;

import com.heyzap.internal.Logger;

public final class AdInfoScreen {
	public static void init() {
	}

	public static void show(AdController controller) {
		Logger.log("ad info", controller.getState());
	}
}
