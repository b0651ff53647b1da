// Stand-in for the Heyzap SDK's click tracker: a click on the network's own button counts as a
// click of the ad.
package com.heyzap.sdk.ads;

public final class ClickTracker {
	public static void prepare() {
	}

	public static void handleClick(AdController controller) {
		controller.click(false);
	}
}
