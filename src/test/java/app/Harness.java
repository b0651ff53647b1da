package app;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import app.assets.GameApp;
import app.game.GameOutcome;
import app.game.GameScreen;
import app.game.LevelSelectScreen;
import app.game.MainMenuScreen;
import app.game.PreloadScreen;
import app.model.CellData;
import app.model.FlowBoard;
import app.ui.MovingTile;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Vector2;

import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.mockito.stubbing.Answer;

/**
 * Runs the game headless on the test thread: GL is a mock, the window is 960x640, each frame
 * lasts 1/20 s and input goes to the processor that the current screen sets.
 */
public final class Harness {
	public static GameApp app;
	public static GameApp.Platform platform;
	private static InputProcessor processor;

	public static void start() {
		environment();
		Gdx.app.getPreferences("tile-connect").clear();
		Gdx.app.getPreferences("tile-connect").flush();
		restart();
	}

	private static void environment() {
		if (Gdx.app == null) {
			GL20 gl = mock(GL20.class);
			when(gl.glCreateShader(anyInt())).thenReturn(1);
			when(gl.glCreateProgram()).thenReturn(1);
			// shaders compile and programs link
			Answer<Void> status = call -> {
				int name = call.getArgument(1);
				((IntBuffer) call.getArgument(2)).put(0, name == GL20.GL_COMPILE_STATUS || name == GL20.GL_LINK_STATUS ? 1 : 0);
				return null;
			};
			doAnswer(status).when(gl).glGetShaderiv(anyInt(), anyInt(), any(IntBuffer.class));
			doAnswer(status).when(gl).glGetProgramiv(anyInt(), anyInt(), any(IntBuffer.class));
			Gdx.gl = Gdx.gl20 = gl;
			HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
			config.updatesPerSecond = -1;
			new HeadlessApplication(new ApplicationAdapter() {
			}, config);
			Gdx.gl = Gdx.gl20 = gl;
			Graphics graphics = mock(Graphics.class);
			when(graphics.getWidth()).thenReturn(960);
			when(graphics.getHeight()).thenReturn(640);
			when(graphics.getBackBufferWidth()).thenReturn(960);
			when(graphics.getBackBufferHeight()).thenReturn(640);
			when(graphics.getDeltaTime()).thenReturn(0.05f);
			Gdx.graphics = graphics;
			Input input = mock(Input.class);
			doAnswer(call -> processor = call.getArgument(0)).when(input).setInputProcessor(any());
			Gdx.input = input;
		}
	}

	/** A new run of the game that keeps the saved preferences. */
	public static void restart() {
		environment();
		Gdx.net = mock(Net.class);
		PreloadScreen.instance = null;
		MainMenuScreen.instance = null;
		LevelSelectScreen.screen = null;
		GameScreen.instance = null;
		GameOutcome.instance = null;
		platform = mock(GameApp.Platform.class);
		app = new GameApp(platform);
		app.create();
		app.resize(960, 640);
	}

	/** Renders until the main menu is up and settled. */
	public static void toMenu() {
		renderUntil(() -> app.getScreen() == MainMenuScreen.instance);
		frames(50);
	}

	public static void frames(int count) {
		for (int i = 0; i < count; i++) {
			app.render();
		}
	}

	/**
	 * Renders until the condition holds; fails after 60 s of game time. Frames while the asset
	 * manager's thread loads do not count, and wait a little for it.
	 */
	public static void renderUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		for (int i = 0; !condition.getAsBoolean(); i++) {
			if (i == 1200 || System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached");
			}
			if (!app.assets.isFinished()) {
				i--;
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
			app.render();
		}
	}

	/** A tap at a stage point, given in the 960x640 design units. */
	public static void tap(float x, float y) {
		processor.touchDown((int) x, (int) (640 - y), 0, 0);
		processor.touchUp((int) x, (int) (640 - y), 0, 0);
	}

	/** A drag from one stage point to another in ten steps, a frame apart. */
	public static void drag(float fromX, float fromY, float toX, float toY) {
		processor.touchDown((int) fromX, (int) (640 - fromY), 0, 0);
		for (int i = 1; i <= 10; i++) {
			app.render();
			processor.touchDragged((int) (fromX + (toX - fromX) * i / 10), (int) (640 - (fromY + (toY - fromY) * i / 10)), 0);
		}
		processor.touchUp((int) toX, (int) (640 - toY), 0, 0);
	}

	/** A pair of equal tiles that a path joins, or null when the board has none. */
	public static CellData[] pair(FlowBoard board) {
		for (int i = 0; i < board.width * board.height; i++) {
			for (int j = i + 1; j < board.width * board.height; j++) {
				CellData a = new CellData(i / board.height, i % board.height);
				CellData b = new CellData(j / board.height, j % board.height);
				if (board.grid[a.x][a.y] >= 0 && board.findPath(a, b) != null) {
					return new CellData[] {a, b};
				}
			}
		}
		return null;
	}

	/** Takes the quest: the level's board comes up. */
	public static void takeQuest() {
		tap(480, 145);
		frames(20);
	}

	/** Taps the tile on a cell, a frame later the tile on the other cell. */
	public static void match(MovingTile.PositionProvider stage, CellData[] pair) {
		for (CellData cell : pair) {
			Vector2 position = stage.toStagePosition(cell);
			tap(position.x + 24, position.y + 24);
			app.render();
		}
	}

	/** Matches pairs, the given frames apart, until the board is cleared. */
	public static void clear(FlowBoard board, MovingTile.PositionProvider stage, int gap) {
		for (int i = 0; i < 200 && !board.isCleared(); i++) {
			CellData[] pair = pair(board);
			if (pair != null) {
				match(stage, pair);
			}
			frames(gap);
		}
	}

	/** The faces of the tiles on the grid, sorted. */
	public static int[] tiles(FlowBoard board) {
		int[] tags = Arrays.stream(board.grid).flatMapToInt(Arrays::stream).filter(tag -> tag >= 0).toArray();
		Arrays.sort(tags);
		return tags;
	}

	public static void key(int keyCode) {
		processor.keyDown(keyCode);
		processor.keyUp(keyCode);
	}

}
