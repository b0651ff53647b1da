package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

/**
 * A switch with an on and an off image. It flips on a click before the listeners added later
 * run, so they read the new state.
 */
public final class ToggleImage extends TaggedImage {
	private final Drawable on;
	private final Drawable off;
	private boolean isOn;

	public ToggleImage(TextureRegion on, TextureRegion off) {
		super(on);
		this.on = getDrawable();
		this.off = new TextureRegionDrawable(off);
		this.isOn = true;
		addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				setOn(!isOn);
			}
		});
	}

	public boolean isOn() {
		return isOn;
	}

	public void setOn(boolean on) {
		isOn = on;
		setDrawable(on ? this.on : off);
	}
}
