package app.ui;

import app.model.CellData;
import app.model.FlowBoard;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;

/**
 * A board tile: the chapter background with a face on top. It follows the board's moves of its
 * cell, and a hint takes it off the board as a tap on it would.
 */
public final class MovingTile extends Actor implements FlowBoard.BoardListener {
	/**
	 * Gives the stage position of a cell.
	 */
	public interface PositionProvider {
		Vector2 toStagePosition(CellData cell);
	}

	public CellData currentCell;
	private final TextureRegion background;
	private final TextureRegion icon;
	private final PositionProvider provider;
	/** The cell of an accepted move, taken as currentCell when the board has changed. */
	private CellData pendingCell;
	private Action pulse;

	public MovingTile(TextureRegion background, TextureRegion icon, PositionProvider provider) {
		this.background = background;
		this.icon = icon;
		this.provider = provider;
		setSize(background.getRegionWidth(), background.getRegionHeight());
		setOrigin(getWidth() / 2, getHeight() / 2);
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		Color color = getColor();
		batch.setColor(color.r, color.g, color.b, color.a * parentAlpha);
		batch.draw(background, getX(), getY(), getOriginX(), getOriginY(), getWidth(), getHeight(), getScaleX(), getScaleY(), getRotation());
		float iconX = getX() + (getWidth() - icon.getRegionWidth()) / 2;
		float iconY = getY() + (getHeight() - icon.getRegionHeight()) / 2;
		batch.draw(icon, iconX, iconY, getX() + getOriginX() - iconX, getY() + getOriginY() - iconY, icon.getRegionWidth(), icon.getRegionHeight(), getScaleX(), getScaleY(), getRotation());
	}

	public void startPulse() {
		stopPulse();
		pulse = Actions.forever(Actions.sequence(Actions.scaleTo(1.15f, 1.15f, 0.3f), Actions.scaleTo(1, 1, 0.3f)));
		addAction(pulse);
	}

	public void stopPulse() {
		if (pulse != null) {
			removeAction(pulse);
			pulse = null;
		}
		setScale(1);
	}

	@Override
	public boolean onPathDrawn(CellData cellA, CellData cellB, Interpolation transform) {
		if (pendingCell != null || !cellA.equals(currentCell)) {
			return false;
		}
		pendingCell = new CellData(cellB);
		Vector2 position = provider.toStagePosition(cellB);
		addAction(Actions.moveTo(position.x, position.y, 0.3f, transform));
		return true;
	}

	@Override
	public void onBoardChanged() {
		if (pendingCell != null) {
			currentCell = pendingCell;
			pendingCell = null;
		}
	}

	@Override
	public boolean onRotationChanged(CellData cell, int angle) {
		if (!cell.equals(currentCell)) {
			return false;
		}
		addAction(Actions.rotateTo(angle, 0.3f));
		return true;
	}

	/**
	 * The hint: the tile taps itself through its stage, unless it is already the selected tile.
	 */
	@Override
	public boolean onCellRemoved(CellData cell) {
		if (!cell.equals(currentCell)) {
			return false;
		}
		if (pulse == null) {
			Stage stage = getStage();
			Vector2 point = stage.stageToScreenCoordinates(localToStageCoordinates(new Vector2(getOriginX(), getOriginY())));
			stage.touchDown((int) point.x, (int) point.y, 0, 0);
			stage.touchUp((int) point.x, (int) point.y, 0, 0);
		}
		return true;
	}
}
