package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;

/**
 * Covers a stage with a shadow and the looping "loading" animation while assets load; the shadow
 * keeps touches from the actors below.
 */
public final class LoadingOverlay extends Group {
	private final FrameAnimationActor animation;

	public LoadingOverlay(TextureAtlas atlas) {
		TaggedImage shadow = new TaggedImage(atlas.findRegion("shadow"));
		shadow.setFillParent(true);
		addActor(shadow);
		animation = new FrameAnimationActor(atlas.findRegions("loading"));
		addActor(animation);
	}

	public void show(Stage stage) {
		setSize(stage.getWidth(), stage.getHeight());
		animation.setPosition((getWidth() - animation.getWidth()) / 2, (getHeight() - animation.getHeight()) / 2);
		stage.addActor(this);
	}

	public void hide() {
		remove();
	}

	public boolean isShowing() {
		return hasParent();
	}
}
