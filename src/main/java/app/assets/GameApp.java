package app.assets;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;

import app.game.ActorAccessor;
import app.game.BaseScreen;
import app.game.LoadingScreen;
import app.game.PreloadScreen;
import app.game.TransitionFactory;
import app.model.GameState;
import app.model.LevelData;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.assets.loaders.resolvers.InternalFileHandleResolver;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.viewport.StretchViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.util.Map;

/**
 * The game: screens, shared batch and viewport, assets, sounds, levels and saved progress. A
 * launcher creates it with the hooks of its platform.
 */
public class GameApp extends Game {
	/**
	 * What a launcher does for the game: ads, screen, high scores.
	 */
	public interface Platform {
		void showBanner(boolean shown);

		void showInterstitial();

		void keepScreenOn(boolean on);

		void submitScore(int score);

		void showHighScores();
	}

	/** The design size: screens place their actors in these units. */
	public static final float WIDTH = 960, HEIGHT = 640;
	static final String PREFERENCES = "tile-connect";
	static final String RATE_URL = "https://play.google.com/store/apps/details?id=app.android";
	static final String MORE_GAMES_URL = "https://play.google.com/store/apps";
	private static GameApp instance;

	public SpriteBatch batch;
	public Viewport viewport;
	public AssetManager assets;
	public FileHandleResolver resolver = new InternalFileHandleResolver();
	public SoundManager soundManager;
	public TweenManager tweenManager = new TweenManager();
	private final Platform platform;
	private Preferences preferences;
	private Array<LevelData> levels;
	private Array<GameState> gameStates;
	/** The screen that a running transition brings in; null when none runs. */
	private BaseScreen incoming;
	/** Whether the asset queue had no work when the game was paused. */
	private boolean idleAtPause;

	public GameApp(Platform platform) {
		this.platform = platform;
		instance = this;
	}

	public static GameApp getInstance() {
		return instance;
	}

	@Override
	public void create() {
		batch = new SpriteBatch();
		viewport = new StretchViewport(WIDTH, HEIGHT);
		assets = new AssetManager(resolver);
		// Managed textures reload through the asset manager after the GL context is lost.
		Texture.setAssetManager(assets);
		preferences = Gdx.app.getPreferences(PREFERENCES);
		soundManager = new SoundManager(assets, preferences);
		Tween.registerAccessor(Actor.class, new ActorAccessor());
		levels = new Json().fromJson(Array.class, LevelData.class, resolver.resolve("levels.json"));
		gameStates = new Array<GameState>();
		for (LevelData level : levels) {
			GameState state = new GameState();
			state.setLevel(level.getId());
			state.setLocked(preferences.getBoolean("locked" + level.getId(), level.getId() > 0));
			state.setScore(preferences.getInteger("score" + level.getId()));
			state.setStars(preferences.getInteger("stars" + level.getId()));
			gameStates.add(state);
		}
		setScreen(PreloadScreen.getInstance());
	}

	@Override
	public void render() {
		float delta = Gdx.graphics.getDeltaTime();
		tweenManager.update(delta);
		Gdx.gl.glClearColor(0, 0, 0, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		BaseScreen current = (BaseScreen) screen;
		current.getStage().getViewport().apply();
		if (incoming == null) {
			super.render();
			return;
		}
		for (BaseScreen shown : new BaseScreen[] {current, incoming}) {
			shown.getStage().act(delta);
			shown.getStage().draw();
		}
	}

	@Override
	public void resize(int width, int height) {
		viewport.update(width, height, true);
		if (screen != null) {
			((BaseScreen) screen).getStage().getViewport().update(width, height, true);
		}
		super.resize(width, height);
	}

	@Override
	public void pause() {
		idleAtPause = assets.isFinished();
		super.pause();
	}

	/**
	 * After Android loses the GL context the textures reload through the asset queue, which the
	 * loading screen drains before the current screen shows again. A load that the screen itself
	 * started before the pause is left to that screen.
	 */
	@Override
	public void resume() {
		if (idleAtPause && !assets.update() && !(screen instanceof PreloadScreen)) {
			setScreen(new LoadingScreen(screen));
		} else {
			super.resume();
		}
	}

	/**
	 * Shows next at once; both screens act and draw while the factory's timeline runs, then next
	 * becomes the current screen and the old root is put back in place.
	 */
	public void transitionTo(Screen next, TransitionFactory factory) {
		final BaseScreen current = (BaseScreen) screen;
		incoming = (BaseScreen) next;
		incoming.show();
		final Group from = current.getStage().getRoot();
		factory.createTransition(from, current.getStage().getWidth(), incoming.getStage().getRoot(),
				incoming.getStage().getWidth()).setCallback(new TweenCallback() {
			@Override
			public void onEvent(int type, BaseTween<?> source) {
				current.hide();
				from.setX(0);
				from.getColor().a = 1;
				screen = incoming;
				incoming = null;
			}
		}).start(tweenManager);
	}

	public float scaleX(float x) {
		return x * viewport.getWorldWidth() / WIDTH;
	}

	public float scaleY(float y) {
		return y * viewport.getWorldHeight() / HEIGHT;
	}

	public float scale(float s) {
		return Math.min(scaleX(s), scaleY(s));
	}

	public Array<LevelData> getLevels() {
		return levels;
	}

	public Array<GameState> getGameStates() {
		return gameStates;
	}

	public GameState getGameState(int level) {
		return gameStates.get(level);
	}

	public void saveGameState(GameState state) {
		preferences.putBoolean("locked" + state.getLevel(), state.isLocked());
		preferences.putInteger("score" + state.getLevel(), state.getScore());
		preferences.putInteger("stars" + state.getLevel(), state.getStars());
		preferences.flush();
	}

	/** The marathon snapshot, or null when none is saved. */
	public static String getSavedLevel() {
		return Gdx.app.getPreferences(PREFERENCES).getString("savedLevel", null);
	}

	/** Stores the marathon snapshot; null clears it. */
	public static void saveLevel(String level) {
		Preferences preferences = Gdx.app.getPreferences(PREFERENCES);
		if (level == null) {
			preferences.remove("savedLevel");
		} else {
			preferences.putString("savedLevel", level);
		}
		preferences.flush();
	}

	public static int getBestScore() {
		return Gdx.app.getPreferences(PREFERENCES).getInteger("bestScore");
	}

	/** Keeps the higher of the stored best and score. */
	public static void saveBestScore(int score) {
		if (score > getBestScore()) {
			Gdx.app.getPreferences(PREFERENCES).putInteger("bestScore", score).flush();
		}
	}

	/** Analytics stand-in: the event goes to the log. */
	public void logEvent(String event, Map<String, String> parameters) {
		Gdx.app.log("event", event + " " + parameters);
	}

	public void rateApp() {
		Gdx.net.openURI(RATE_URL);
	}

	public void openMoreGames() {
		Gdx.net.openURI(MORE_GAMES_URL);
	}

	public void exitGame() {
		Gdx.app.exit();
	}

	/** The banner is shown while a panel is up. */
	public void showAds() {
		platform.showBanner(true);
	}

	public void hideAds() {
		platform.showBanner(false);
	}

	/** The first frame of the menu is drawn: time for the interstitial. */
	public void onFirstFrame() {
		platform.showInterstitial();
	}

	/** The pause panel is open: the screen may sleep. */
	public void holdGame() {
		platform.keepScreenOn(false);
	}

	public void releaseGame() {
		platform.keepScreenOn(true);
	}

	public void submitScore(int score) {
		platform.submitScore(score);
	}

	public void showHighScores() {
		platform.showHighScores();
	}
}
