// Stand-in for the Heyzap SDK's logger: writes its arguments to the Android log.
package com.heyzap.internal;

import android.util.Log;

public final class Logger {
	public static void log(Object... parts) {
		StringBuilder line = new StringBuilder();
		for (Object part : parts) {
			line.append(line.length() > 0 ? " " : "").append(part);
		}
		Log.d("Heyzap", line.toString());
	}
}
