package app.game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;

import app.Harness;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;

import org.junit.Test;

public class MenuTest {
	@Test
	public void menuButtonsPanelsTogglesAndBack() {
		Harness.start();
		Harness.toMenu();
		MainMenuScreen menu = MainMenuScreen.instance;
		verify(Harness.platform).showInterstitial();

		Harness.tap(42, 42);
		assertFalse(Harness.app.soundManager.isMusicOn());
		Harness.tap(112, 42);
		assertFalse(Harness.app.soundManager.isSoundOn());

		Harness.tap(782, 42);
		Harness.frames(10);
		assertTrue(menu.howToPlayPanel.isVisible());
		Harness.tap(480, 105);
		Harness.frames(10);
		assertFalse(menu.howToPlayPanel.isVisible());
		Harness.tap(782, 42);
		Harness.frames(10);
		Harness.key(Keys.BACK);
		Harness.frames(10);
		assertFalse(menu.howToPlayPanel.isVisible());

		Harness.tap(712, 42);
		verify(Harness.platform).showHighScores();
		Harness.tap(852, 42);
		Harness.tap(922, 42);
		verify(Gdx.net).openURI("https://play.google.com/store/apps/details?id=app.android");
		verify(Gdx.net).openURI("https://play.google.com/store/apps");

		Harness.tap(690, 492);
		Harness.renderUntil(() -> Harness.app.getScreen() == LevelSelectScreen.screen);
		Harness.key(Keys.ESCAPE);
		Harness.renderUntil(() -> Harness.app.getScreen() == menu);

		Application real = Gdx.app;
		Gdx.app = spy(real);
		Harness.frames(50);
		Harness.key(Keys.BACK);
		verify(Gdx.app).exit();
		Gdx.app = real;

		Harness.restart();
		Harness.toMenu();
		assertFalse(MainMenuScreen.instance.musicToggle.isOn());
		assertFalse(Harness.app.soundManager.isSoundOn());
	}
}
