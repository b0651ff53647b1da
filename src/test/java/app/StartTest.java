package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.game.MainMenuScreen;
import app.game.PreloadScreen;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;

import org.junit.Test;

public class StartTest {
	@Test
	public void preloadHandsOverToTheMenuOnceTheQueueIsLoaded() {
		Harness.start();
		assertTrue(Harness.app.getScreen() instanceof PreloadScreen);
		Harness.frames(1);
		assertFalse(Harness.app.assets.isLoaded("images/ui.pack"));
		Harness.renderUntil(() -> Harness.app.getScreen() == MainMenuScreen.instance);
		assertTrue(Harness.app.assets.isLoaded("images/ui.pack", TextureAtlas.class));
		assertTrue(Harness.app.assets.isLoaded("sounds/bg.mp3"));
		assertEquals(0, Harness.app.assets.getQueuedAssets());
		assertEquals(120, Harness.app.getLevels().size);
	}
}
