// Stand-in for the Heyzap SDK's overlay window: a view that showAd adds to the window manager and
// dismiss removes.
package com.heyzap.internal;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class ClickableToast extends FrameLayout {
	public ClickableToast(Context context) {
		super(context);
	}

	public void setContentLayout(int layoutId) {
		LayoutInflater.from(getContext()).inflate(layoutId, this, true);
	}

	public WindowManager.LayoutParams createWindowParams() {
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.type = WindowManager.LayoutParams.TYPE_TOAST;
		params.format = PixelFormat.TRANSLUCENT;
		params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		return params;
	}

	private WindowManager windowManager() {
		return (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
	}

	public void showAd() {
		windowManager().addView(this, createWindowParams());
	}

	public void dismiss() {
		if (getParent() != null) {
			windowManager().removeView(this);
		}
	}
}
