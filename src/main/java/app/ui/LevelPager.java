package app.ui;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

/**
 * Scrolls a row of stage-wide pages horizontally; a released drag settles on the nearest page.
 */
public final class LevelPager extends ScrollPane {
	private final Stage stage;

	public LevelPager(Table pages, Stage stage) {
		super(pages);
		this.stage = stage;
	}

	public void init() {
		setScrollingDisabled(false, true);
		setOverscroll(false, false);
		setFlingTime(0);
	}

	@Override
	public void act(float delta) {
		super.act(delta);
		if (!isPanning() && getScrollX() != getCurrentPage() * stage.getWidth()) {
			setCurrentPage(getCurrentPage());
		}
	}

	public int getCurrentPage() {
		return Math.round(getScrollX() / stage.getWidth());
	}

	public void setCurrentPage(int page) {
		setScrollX(page * stage.getWidth());
	}

	/**
	 * The shown scroll in pixels, kept within the first and the last page.
	 */
	public float getScrollPosition() {
		return MathUtils.clamp(getVisualScrollX(), 0, Math.max(0, getMaxX()));
	}
}
