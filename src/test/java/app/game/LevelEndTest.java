package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.verify;

import app.Harness;
import app.model.GameState;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import org.junit.Test;

public class LevelEndTest {
	static Group panel(GameOutcome game, int index) {
		return (Group) game.getStage().getRoot().getChildren().get(index);
	}

	static String message(Group panel) {
		for (Actor actor : ((Group) panel.getChildren().get(1)).getChildren()) {
			if (actor instanceof Label) {
				return ((Label) actor).getText().toString();
			}
		}
		return null;
	}

	@Test
	public void aClearedBoardWinsStarsUnlocksTheNextLevelAndKeepsTheBest() {
		Harness.start();
		GameOutcome game = LevelPlayTest.openLevel(0);
		Harness.clear(game.boardStage.board, game.boardStage, 10);
		Group win = panel(game, 6);
		assertTrue(win.isVisible());
		verify(Harness.platform, atLeastOnce()).showBanner(true);
		GameState state = Harness.app.getGameState(0);
		assertEquals(3, state.getStars());
		assertTrue(state.getScore() >= 870);
		assertFalse(Harness.app.getGameState(1).isLocked());

		Harness.frames(30);
		Harness.tap(600, 195);
		Harness.frames(20);
		assertFalse(win.isVisible());
		assertEquals("1-2", game.levelHud.label.getText().toString());

		// a weaker result on level 2 keeps the stored best
		state = Harness.app.getGameState(1);
		state.setScore(99999);
		state.setStars(1);
		Harness.app.saveGameState(state);
		Harness.takeQuest();
		Harness.clear(game.boardStage.board, game.boardStage, 10);
		assertTrue(win.isVisible());
		Harness.restart();
		assertEquals(99999, Harness.app.getGameState(1).getScore());
		assertEquals(1, Harness.app.getGameState(1).getStars());
		assertEquals(3, Harness.app.getGameState(0).getStars());
		assertFalse(Harness.app.getGameState(2).isLocked());
		assertTrue(Harness.app.getGameState(3).isLocked());
	}

	@Test
	public void timeOutTargetMissedAndBoardFullFail() {
		Harness.start();
		GameOutcome game = LevelPlayTest.openLevel(0);
		Group fail = panel(game, 5);
		Harness.frames(3000);
		assertTrue(fail.isVisible());
		assertEquals("You did not empty the \nboard", message(fail));

		// replay, wait until 48 s are left, then clear without combos: 120 points and a bonus
		// below 370 miss 490
		Harness.tap(560, 145);
		Harness.frames(20);
		assertFalse(fail.isVisible());
		Harness.tap(480, 145);
		Harness.frames(2040);
		Harness.clear(game.boardStage.board, game.boardStage, 64);
		assertTrue(fail.isVisible());
		assertEquals("You did not reach the \ntarget score", message(fail));
		assertTrue(Harness.app.getGameState(1).isLocked());

		Harness.tap(380, 145);
		Harness.renderUntil(() -> Harness.app.getScreen() == LevelSelectScreen.screen);
		Harness.restart();
		game = LevelPlayTest.openLevel(72);
		fail = panel(game, 5);
		Harness.frames(1600);
		assertTrue(fail.isVisible());
		assertEquals("The board is full", message(fail));
	}

	@Test
	public void pausePanelResumesReplaysAndTogglesSound() {
		Harness.start();
		GameOutcome game = LevelPlayTest.openLevel(0);
		Harness.tap(41, 36);
		Harness.frames(10);
		verify(Harness.platform).keepScreenOn(false);
		String time = game.timeHud.label.getText().toString();
		Harness.frames(40);
		assertEquals(time, game.timeHud.label.getText().toString());
		Harness.tap(130, 90);
		assertFalse(Harness.app.soundManager.isSoundOn());
		Harness.key(Keys.BACK);
		Harness.frames(40);
		verify(Harness.platform).keepScreenOn(true);
		assertNotEquals(time, game.timeHud.label.getText().toString());

		Harness.tap(41, 36);
		Harness.frames(10);
		Harness.tap(130, 440);
		Harness.frames(10);
		assertTrue(panel(game, 7).isVisible());
	}
}
