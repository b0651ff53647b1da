package app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.badlogic.gdx.utils.GdxNativesLoader;
import com.heyzap.sdk.ads.BannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidLauncherTest {
	@Test
	public void theActivityHostsTheGameAndTheBannerAndKeepsTheScreenOnOutsidePause() {
		GdxNativesLoader.disableNativesLoading = true;
		AndroidLauncher activity = Robolectric.buildActivity(AndroidLauncher.class).setup().get();
		assertTrue(((ViewGroup) activity.findViewById(R.id.game_view)).getChildAt(0) instanceof GLSurfaceView);
		BannerView banner = activity.findViewById(R.id.banner);
		assertEquals(View.GONE, banner.getVisibility());
		activity.showBanner(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, banner.getVisibility());
		activity.showBanner(false);
		activity.keepScreenOn(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, banner.getVisibility());
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		activity.keepScreenOn(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}
}
