package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.Harness;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;

import org.junit.Test;

public class LoadingTest {
	@Test
	public void afterTheGlContextIsLostTheLoadingScreenReloadsThenShowsTheScreenAgain() {
		Harness.start();
		Harness.toMenu();
		Harness.tap(690, 492);
		Harness.renderUntil(() -> Harness.app.getScreen() == LevelSelectScreen.screen);
		Harness.app.pause();
		Texture.invalidateAllTextures(Gdx.app);
		Harness.app.resume();
		assertTrue(Harness.app.getScreen() instanceof LoadingScreen);
		Harness.renderUntil(() -> Harness.app.getScreen() == LevelSelectScreen.screen);
		assertEquals(0, Harness.app.assets.getQueuedAssets());

		Harness.app.resume();
		assertSame(LevelSelectScreen.screen, Harness.app.getScreen());

		// a chapter pack still loading at a pause is left to the level select, which starts the level
		Harness.tap(155, 500);
		Harness.app.pause();
		Harness.app.resume();
		Harness.renderUntil(() -> Harness.app.getScreen() == GameOutcome.instance);
		assertEquals("1-1", GameOutcome.instance.levelHud.label.getText().toString());
	}
}
