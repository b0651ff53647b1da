package app.ui;

import com.badlogic.gdx.scenes.scene2d.ui.Label;

/**
 * A label whose scale is its font scale, so its preferred size follows the scale.
 */
public class ScaledLabel extends Label {
	public ScaledLabel(CharSequence text, LabelStyle style) {
		super(text, style);
	}

	@Override
	public void setScale(float scale) {
		setFontScale(scale);
	}
}
