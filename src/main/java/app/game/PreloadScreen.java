/*
 * Loads the shared atlases, sounds and music behind a splash progress bar, then opens the main
 * menu. show builds the bar from the splash atlas and queues every asset, and render polls loading
 * each frame. On completion it loads the sound manager, switches to the main menu, whose
 * constructor reads atlases queued here, and disposes itself.
 */
package app.game;

import app.ui.Slider;
import app.ui.TaggedImage;

import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.viewport.FitViewport;

public final class PreloadScreen extends BaseScreen {
	/**
	 * Cleared in dispose, so a call to getInstance after the hand-off builds a fresh screen.
	 */
	public static PreloadScreen instance = null;
	Slider progressBar;
	TextureAtlas atlas;
	private Stage splashStage;
	/**
	 * Ensures the hand-off and dispose happen only once.
	 */
	private boolean transitioning;

	public static PreloadScreen getInstance() {
		if (PreloadScreen.instance == null) {
			PreloadScreen.instance = new PreloadScreen();
		}
		return PreloadScreen.instance;
	}

	private PreloadScreen() {
		this.splashStage = new Stage(new FitViewport(720.0f, 480.0f), this.app.batch);
		this.transitioning = false;
	}

	@Override
	public final void show() {
		super.show();
		this.app.hideAds();
		this.atlas = new TextureAtlas("gfx/splash.pack");
		this.splashStage.clear();
		final Slider.SliderStyle style = new Slider.SliderStyle(new NinePatchDrawable(this.atlas.createPatch("nofill")));
		style.knobBefore = new NinePatchDrawable(this.atlas.createPatch("fill"));
		this.progressBar = new Slider(style);
		this.progressBar.setWidth(this.splashStage.getWidth() * 0.8f);
		this.progressBar.setTouchable(Touchable.disabled);
		this.progressBar.setPosition((this.splashStage.getWidth() - this.progressBar.getWidth()) / 2.0f, (this.splashStage.getHeight() - this.progressBar.getHeight()) / 2.0f);
		this.splashStage.addActor(this.progressBar);
		final TaggedImage loadingImage = new TaggedImage(this.atlas.findRegion("loading"));
		loadingImage.setPosition((this.splashStage.getWidth() - loadingImage.getWidth()) / 2.0f, this.progressBar.getY() - loadingImage.getHeight());
		this.splashStage.addActor(loadingImage);
		// MainMenuScreen's constructor reads these atlases directly, so they must be queued and
		// loaded before it is first created.
		this.app.assets.load("images/ui.pack", TextureAtlas.class);
		this.app.assets.load("images/backgrounds.pack", TextureAtlas.class);
		this.app.assets.load("images/pikachu.pack", TextureAtlas.class);
		this.app.assets.load("images/pack.pack", TextureAtlas.class);
		this.app.assets.load("sounds/click.mp3", Sound.class);
		this.app.assets.load("sounds/item_click.mp3", Sound.class);
		this.app.assets.load("sounds/item_match.mp3", Sound.class);
		this.app.assets.load("sounds/win.mp3", Sound.class);
		this.app.assets.load("sounds/fail.mp3", Sound.class);
		this.app.assets.load("sounds/combo.mp3", Sound.class);
		this.app.assets.load("sounds/swap.wav", Sound.class);
		this.app.assets.load("sounds/bg.mp3", Music.class);
	}

	@Override
	public final void render(final float delta) {
		super.render(delta);
		// Progress is a 0 to 1 fraction scaled to percent, so 0.25 sets the bar to 25.
		this.progressBar.setValue(this.app.assets.getProgress() * 100.0f);
		if (this.app.assets.update() && !this.transitioning) {
			this.transitioning = true;
			// The sound manager is loaded only after update reports the queued files done, since
			// it relies on the sounds and music queued in show.
			this.app.soundManager.load();
			this.app.setScreen(MainMenuScreen.getInstance());
			this.dispose();
		}
	}

	@Override
	public final void dispose() {
		super.dispose();
		this.atlas.dispose();
		PreloadScreen.instance = null;
	}

	@Override
	public final Stage getStage() {
		return this.splashStage;
	}
}
