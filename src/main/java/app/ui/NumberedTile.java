package app.ui;

import app.assets.GameApp;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

/**
 * A level button: open (top layer, number and stars) or locked (bottom layer). Numbers are
 * 0-based and shown one higher; the constructor takes the number as shown.
 */
public final class NumberedTile extends Group {
	private final TaggedImage layer;
	private final TaggedImage stars;
	private final ScaledLabel label;
	private final TextureRegion top;
	private final TextureRegion bottom;
	private final TextureRegion[] starRegions;
	private int number;

	public NumberedTile(int number, TextureRegion top, TextureRegion bottom, TextureRegion[] starRegions, BitmapFont font, GameApp app) {
		this.top = top;
		this.bottom = bottom;
		this.starRegions = starRegions;
		layer = new TaggedImage(top);
		addActor(layer);
		setSize(layer.getWidth(), layer.getHeight());
		setOrigin(getWidth() / 2, getHeight() / 2);
		label = new ScaledLabel("", new Label.LabelStyle(font, Color.WHITE));
		label.setScale(app.scale(1));
		addActor(label);
		stars = new TaggedImage(starRegions[0]);
		stars.setPosition((getWidth() - stars.getWidth()) / 2, 0);
		addActor(stars);
		setNumber(number - 1);
	}

	/**
	 * Any hit on a layer reports the tile, so its listeners see one target.
	 */
	@Override
	public Actor hit(float x, float y, boolean touchable) {
		return super.hit(x, y, touchable) == null ? null : this;
	}

	public void activate(int starCount) {
		layer.setDrawable(new TextureRegionDrawable(top));
		stars.setDrawable(new TextureRegionDrawable(starRegions[starCount]));
		stars.setVisible(true);
		label.setVisible(true);
	}

	public void deactivate() {
		layer.setDrawable(new TextureRegionDrawable(bottom));
		stars.setVisible(false);
		label.setVisible(false);
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
		label.setText(String.valueOf(number + 1));
		label.setPosition((getWidth() - label.getPrefWidth()) / 2, getHeight() * 0.6f);
	}
}
