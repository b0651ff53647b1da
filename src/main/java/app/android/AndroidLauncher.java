package app.android;

import app.assets.GameApp;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.heyzap.sdk.ads.BannerView;
import com.heyzap.sdk.ads.InterstitialAdOverlay;

import scores.ScoreService;

/**
 * Android start: the game's view with a banner below it; the banner shows with the game's panels,
 * the interstitial with the menu, and the screen stays on except while the game is paused.
 */
public final class AndroidLauncher extends AndroidApplication implements GameApp.Platform {
	private BannerView banner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View game = initializeForView(new GameApp(this), new AndroidApplicationConfiguration());
		setContentView(R.layout.game);
		((ViewGroup) findViewById(R.id.game_view)).addView(game);
		banner = (BannerView) findViewById(R.id.banner);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void showBanner(final boolean shown) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				banner.setVisibility(shown ? View.VISIBLE : View.GONE);
			}
		});
	}

	@Override
	public void showInterstitial() {
		InterstitialAdOverlay.show(this);
	}

	@Override
	public void keepScreenOn(final boolean on) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (on) {
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		});
	}

	@Override
	public void submitScore(int score) {
		ScoreService.submit(score);
	}

	@Override
	public void showHighScores() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(AndroidLauncher.this).setTitle(R.string.high_scores)
						.setMessage(ScoreService.getScores().toString()).show();
			}
		});
	}
}
