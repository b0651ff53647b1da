package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.Harness;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;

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
	}

	@Test
	public void aChapterPackStillLoadingAtAPauseStartsItsLevelAfterTheResume() {
		Harness.start();
		Harness.toMenu();
		Harness.tap(690, 492);
		Harness.renderUntil(() -> Harness.app.getScreen() == LevelSelectScreen.screen);
		Actor tile = ((LevelSelectScreen) LevelSelectScreen.screen).chapterGroups.get(0).getChildren().get(1);
		Vector2 center = tile.localToStageCoordinates(new Vector2(tile.getWidth() / 2, tile.getHeight() / 2));
		Harness.tap(center.x, center.y);
		Harness.app.pause();
		Harness.app.resume();
		Harness.renderUntil(() -> Harness.app.getScreen() == GameOutcome.instance);
		assertEquals("1-1", GameOutcome.instance.levelHud.label.getText().toString());
	}
}
