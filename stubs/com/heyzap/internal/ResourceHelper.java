// Stand-in for the Heyzap SDK's resource lookup: ids by type and name in the app's package,
// styleables through the package's R class.
package com.heyzap.internal;

import android.content.Context;

public final class ResourceHelper {
	private static Context context;

	/** The SDK's controllers hand in their context before any lookup. */
	public static void init(Context context) {
		ResourceHelper.context = context.getApplicationContext();
	}

	/**
	 * A styleable gives its first attribute, and styleable_attr its index; other types give the
	 * resource id.
	 */
	public static int getResourceId(String type, String name) {
		if (!type.equals("styleable")) {
			return context.getResources().getIdentifier(name, type, context.getPackageName());
		}
		try {
			Object value = Class.forName(context.getPackageName() + ".R$styleable").getField(name).get(null);
			return value instanceof int[] ? ((int[]) value)[0] : (Integer) value;
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("no styleable " + name, e);
		}
	}

	public static int getIdentifier(String type, String name) {
		return getResourceId(type, name);
	}

	public static int getLayoutId(String name) {
		return getResourceId("layout", name);
	}

	public static int getLayout(String name) {
		return getResourceId("layout", name);
	}

	public static int getAnimId(String name) {
		return getResourceId("anim", name);
	}
}
