package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

/**
 * An image that carries a tag, kept as its actor name.
 */
public class TaggedImage extends Image {
	public TaggedImage() {
	}

	public TaggedImage(TextureRegion region) {
		super(region);
	}

	public void setTag(String tag) {
		setName(tag);
	}
}
