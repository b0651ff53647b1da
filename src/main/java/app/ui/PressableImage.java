package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

/**
 * Shows the down image while it is pressed and the up image otherwise.
 */
public final class PressableImage extends TaggedImage {
	private final Drawable up;
	private final Drawable down;
	private final ClickListener press = new ClickListener();

	public PressableImage(TextureRegion up, TextureRegion down) {
		super(up);
		this.up = getDrawable();
		this.down = new TextureRegionDrawable(down);
		addListener(press);
	}

	@Override
	public void act(float delta) {
		super.act(delta);
		setDrawable(press.isVisualPressed() ? down : up);
	}
}
