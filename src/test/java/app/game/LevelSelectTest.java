package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.Harness;
import app.model.GameState;
import app.ui.NumberedTile;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import org.junit.Test;

public class LevelSelectTest {
	@Test
	public void pagesLocksStarsAndATileStartsItsLevel() {
		Harness.start();
		GameState first = Harness.app.getGameState(0);
		first.setScore(700);
		first.setStars(2);
		Harness.app.saveGameState(first);
		GameState second = Harness.app.getGameState(1);
		second.setLocked(false);
		Harness.app.saveGameState(second);
		Harness.toMenu();
		Harness.tap(690, 492);
		Harness.renderUntil(() -> Harness.app.getScreen() == LevelSelectScreen.screen);
		LevelSelectScreen select = (LevelSelectScreen) LevelSelectScreen.screen;

		// chapter 1 has open levels, so it shows 24 tiles; the others show the lock only
		assertEquals(25, select.chapterGroups.get(0).getChildren().size);
		assertEquals(2, select.chapterGroups.get(1).getChildren().size);
		NumberedTile tile = (NumberedTile) select.chapterGroups.get(0).getChildren().get(1);
		TextureRegion stars = ((TextureRegionDrawable) ((Image) tile.getChildren().get(2)).getDrawable()).getRegion();
		TextureRegion sheet = Harness.app.assets.get("images/ui.pack", TextureAtlas.class).findRegion("level_stars");
		assertEquals(sheet.getRegionX(), stars.getRegionX());
		assertEquals(sheet.getRegionY() + sheet.getRegionHeight() / 2, stars.getRegionY());
		assertFalse(((NumberedTile) select.chapterGroups.get(0).getChildren().get(3)).getChildren().get(2).isVisible());

		Harness.tap(910, 310);
		Harness.frames(30);
		assertEquals(1, select.levelPager.getCurrentPage());
		assertEquals(960, select.levelPager.getScrollPosition(), 0.5f);
		Harness.tap(50, 310);
		Harness.frames(30);
		assertEquals(0, select.levelPager.getCurrentPage());
		Harness.drag(700, 300, 200, 300);
		Harness.frames(30);
		assertEquals(1, select.levelPager.getCurrentPage());
		Harness.drag(150, 300, 700, 300);
		Harness.frames(30);
		assertEquals(0, select.levelPager.getCurrentPage());
		assertEquals(0, select.leftArrow.getColor().a, 0.01f);

		Harness.tap(285, 500);
		assertTrue(select.loadingOverlay.isShowing());
		Harness.renderUntil(() -> Harness.app.getScreen() == GameOutcome.instance);
		assertTrue(Harness.app.assets.isLoaded("images/chapter0.pack"));
		assertEquals("1-2", GameOutcome.instance.levelHud.label.getText().toString());

		Harness.key(Keys.BACK);
		Harness.frames(20);
		Harness.key(Keys.BACK);
		Harness.frames(20);
		Harness.tap(130, 310);
		Harness.renderUntil(() -> Harness.app.getScreen() == select);
		Harness.key(Keys.BACK);
		Harness.renderUntil(() -> Harness.app.getScreen() == MainMenuScreen.instance);
	}
}
