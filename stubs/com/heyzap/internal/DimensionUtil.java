// Stand-in for the Heyzap SDK's unit conversions.
package com.heyzap.internal;

import android.content.Context;
import android.util.TypedValue;

public final class DimensionUtil {
	public static int scaledPixels(Context context, int sp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics()));
	}

	public static int dpToPx(Context context, int dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
	}
}
