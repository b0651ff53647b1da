/*
 * Shows a splash progress bar while queued assets finish loading, then switches to a given screen
 * or to the main menu. The constructor only records the target. show builds the bar and label from
 * a freshly opened splash atlas. render polls asset loading each frame and mirrors progress on the
 * bar until loading reports completion, then hands off once and disposes itself, which releases
 * the atlas opened in show.
 */
package app.game;

import app.ui.Slider;
import app.ui.TaggedImage;

import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.viewport.FitViewport;

public final class LoadingScreen extends BaseScreen {
	Slider progressBar;
	TextureAtlas atlas;
	private Screen nextScreen;
	private Stage splashStage;
	/**
	 * Guards the hand-off so setScreen and dispose run only once, even if render is called again
	 * after loading completes.
	 */
	private boolean started;

	public LoadingScreen(final Screen nextScreen) {
		// The splash stage uses a fixed 720 by 480 virtual size, independent of the app viewport,
		// so the layout numbers in show are in that space.
		this.splashStage = new Stage(new FitViewport(720.0f, 480.0f), this.app.batch);
		this.started = false;
		this.nextScreen = nextScreen;
	}

	@Override
	public final void show() {
		super.show();
		this.app.hideAds();
		this.splashStage.clear();
		this.atlas = new TextureAtlas("gfx/splash.pack");
		final Slider.SliderStyle style = new Slider.SliderStyle(new NinePatchDrawable(this.atlas.createPatch("nofill")));
		style.knobBefore = new NinePatchDrawable(this.atlas.createPatch("fill"));
		this.progressBar = new Slider(style);
		// The bar spans 80% of the stage width and is centred: at 720 wide it is 576 and sits at x
		// = (720 - 576) / 2 = 72.
		this.progressBar.setWidth(this.splashStage.getWidth() * 0.8f);
		this.progressBar.setTouchable(Touchable.disabled);
		this.progressBar.setPosition((this.splashStage.getWidth() - this.progressBar.getWidth()) / 2.0f, (this.splashStage.getHeight() - this.progressBar.getHeight()) / 2.0f);
		this.splashStage.addActor(this.progressBar);
		final TaggedImage loadingImage = new TaggedImage(this.atlas.findRegion("loading"));
		loadingImage.setPosition((this.splashStage.getWidth() - loadingImage.getWidth()) / 2.0f, this.progressBar.getY() - loadingImage.getHeight());
		this.splashStage.addActor(loadingImage);
	}

	@Override
	public final void render(final float delta) {
		super.render(delta);
		this.progressBar.setValue(this.app.assets.getProgress() * 100.0f);
		if (this.app.assets.update() && !this.started) {
			this.started = true;
			if (this.nextScreen != null) {
				this.app.setScreen(this.nextScreen);
			}
			else {
				this.app.setScreen(MainMenuScreen.getInstance());
			}
			// Disposing frees the splash atlas; show reopens it if this screen is shown again.
			this.dispose();
		}
	}

	@Override
	public final void dispose() {
		super.dispose();
		this.atlas.dispose();
	}

	@Override
	public final Stage getStage() {
		return this.splashStage;
	}
}
