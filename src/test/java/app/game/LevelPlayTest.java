package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.Harness;
import app.model.CellData;
import app.model.FlowBoard;
import app.model.GameState;

import com.badlogic.gdx.Input.Keys;

import java.util.Arrays;

import org.junit.Test;

public class LevelPlayTest {
	/** Opens level id (on chapter page id / 24) from the level select screen and takes the quest. */
	static GameOutcome openLevel(int id) {
		GameState state = Harness.app.getGameState(id);
		state.setLocked(false);
		Harness.app.saveGameState(state);
		Harness.toMenu();
		Harness.tap(690, 492);
		Harness.renderUntil(() -> Harness.app.getScreen() == LevelSelectScreen.screen);
		for (int page = 0; page < id / 24; page++) {
			Harness.tap(910, 310);
			Harness.frames(30);
		}
		Harness.tap(155 + id % 6 * 130, 500 - id % 24 / 6 * 120);
		Harness.renderUntil(() -> Harness.app.getScreen() == GameOutcome.instance);
		assertNull(GameOutcome.instance.boardStage.board);
		// the swap key waits for play
		Harness.key(Keys.S);
		Harness.takeQuest();
		assertNotNull(GameOutcome.instance.boardStage.board);
		return GameOutcome.instance;
	}

	@Test
	public void tapsCombosHintSwapKeysAndTimer() {
		Harness.start();
		GameOutcome game = openLevel(0);
		FlowBoard board = game.boardStage.board;
		assertEquals(24, Harness.tiles(board).length);
		String time = game.timeHud.label.getText().toString();

		CellData[] pair = Harness.pair(board);
		Harness.match(game.boardStage, pair);
		assertEquals(FlowBoard.REMOVED, board.grid[pair[0].x][pair[0].y]);
		assertEquals(FlowBoard.REMOVED, board.grid[pair[1].x][pair[1].y]);
		assertEquals("10", game.scoreHud.label.getText().toString());
		Harness.match(game.boardStage, Harness.pair(board));
		assertEquals("30", game.scoreHud.label.getText().toString());
		Harness.frames(80);

		// a tap on an unjoinable tile moves the selection; a second tap on it clears it
		Harness.match(game.boardStage, new CellData[] {Harness.pair(board)[0], Harness.pair(board)[0]});
		assertEquals(20, Harness.tiles(board).length);

		Harness.tap(910, 45);
		Harness.frames(10);
		assertEquals(18, Harness.tiles(board).length);
		assertEquals("4", game.hintButton.label.getText().toString());
		assertEquals("40", game.scoreHud.label.getText().toString());

		int[] before = Harness.tiles(board);
		Harness.tap(815, 45);
		assertEquals("4", game.swapButton.label.getText().toString());
		assertArrayEquals(before, Harness.tiles(board));
		assertTrue(board.hasPair());
		Harness.key(Keys.S);
		Harness.key(Keys.H);
		Harness.key(Keys.D);
		assertEquals("3", game.swapButton.label.getText().toString());
		assertEquals("3", game.hintButton.label.getText().toString());
		assertEquals(16, Harness.tiles(board).length);
		Harness.frames(40);
		assertNotEquals(time, game.timeHud.label.getText().toString());
	}

	@Test
	public void spawnAndRotateLevelsAddPairsAndTurnTiles() {
		Harness.start();
		GameOutcome game = openLevel(97);
		FlowBoard board = game.boardStage.board;
		int tiles = Harness.tiles(board).length;
		int[][] rotations = new int[board.width][];
		for (int i = 0; i < board.width; i++) {
			rotations[i] = board.rotations[i].clone();
		}
		Harness.frames(130);
		assertEquals(tiles + 2, Harness.tiles(board).length);
		assertFalse(Arrays.deepEquals(rotations, board.rotations));
	}
}
