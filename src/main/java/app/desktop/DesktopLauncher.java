package app.desktop;

import app.assets.GameApp;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

import scores.ScoreService;

/**
 * Desktop start: a 960x640 window; the ad and screen hooks only log what they would do.
 */
public final class DesktopLauncher implements GameApp.Platform {
	public static void main(String[] args) {
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("Tile Connect");
		config.setWindowedMode(960, 640);
		config.setForegroundFPS(60);
		new Lwjgl3Application(new GameApp(new DesktopLauncher()), config);
	}

	@Override
	public void showBanner(boolean shown) {
		Gdx.app.log("ads", shown ? "banner shown" : "banner hidden");
	}

	@Override
	public void showInterstitial() {
		Gdx.app.log("ads", "interstitial shown");
	}

	@Override
	public void keepScreenOn(boolean on) {
		Gdx.app.log("screen", on ? "kept on" : "may sleep");
	}

	@Override
	public void submitScore(int score) {
		ScoreService.submit(score);
	}

	@Override
	public void showHighScores() {
		Gdx.app.log("scores", "high scores: " + ScoreService.getScores());
	}
}
