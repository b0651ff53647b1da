package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.verify;

import app.Harness;
import app.assets.GameApp;
import app.model.LevelData;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.utils.Json;

import org.junit.Test;

public class MarathonTest {
	static GameScreen startMarathon() {
		Harness.toMenu();
		Harness.tap(690, 362);
		Harness.renderUntil(() -> Harness.app.getScreen() == GameScreen.instance);
		return GameScreen.instance;
	}

	@Test
	public void levelsInARowSaveResumeAndHomeClearsTheSave() {
		Harness.start();
		GameScreen game = startMarathon();
		Harness.takeQuest();
		assertTrue(Harness.app.assets.isLoaded("images/chapter0.pack"));
		Harness.clear(game.boardStage.board, game.boardStage, 10);
		Harness.frames(20);
		assertEquals("1-2", game.levelHud.label.getText().toString());
		Harness.takeQuest();
		Harness.match(game.boardStage, Harness.pair(game.boardStage.board));
		Harness.key(Keys.S);

		// pause, save and leave
		Harness.tap(41, 41);
		Harness.frames(10);
		int[][] grid = game.boardStage.board.grid;
		String time = game.timeHud.label.getText().toString();
		Harness.tap(130, 440);
		Harness.renderUntil(() -> Harness.app.getScreen() == MainMenuScreen.instance);
		LevelData saved = new Json().fromJson(LevelData.class, GameApp.getSavedLevel());
		assertEquals(1, saved.getId());
		assertTrue(saved.getScore() > 0);

		Harness.restart();
		game = startMarathon();
		assertEquals(time, game.timeHud.label.getText().toString());
		Harness.takeQuest();
		assertEquals("1-2", game.levelHud.label.getText().toString());
		assertArrayEquals(grid, game.boardStage.board.grid);
		assertEquals("10", game.scoreHud.label.getText().toString());
		assertEquals("4", game.swapButton.label.getText().toString());
		assertEquals("5", game.hintButton.label.getText().toString());

		Harness.key(Keys.BACK);
		Harness.frames(10);
		Harness.tap(130, 310);
		Harness.renderUntil(() -> Harness.app.getScreen() == MainMenuScreen.instance);
		assertNull(GameApp.getSavedLevel());
	}

	@Test
	public void aFailedRunKeepsTheBestScoreAndSubmitsIt() {
		Harness.start();
		GameScreen game = startMarathon();
		Harness.takeQuest();
		Harness.match(game.boardStage, Harness.pair(game.boardStage.board));
		Harness.frames(3000);
		assertTrue(game.getStage().getRoot().getChildren().get(5).isVisible());
		assertEquals(10, GameApp.getBestScore());
		Harness.frames(20);
		Harness.tap(560, 145);
		verify(Harness.platform).submitScore(10);
		Harness.key(Keys.BACK);
		Harness.renderUntil(() -> Harness.app.getScreen() == MainMenuScreen.instance);
	}
}
