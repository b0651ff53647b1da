package app.ui;

import app.assets.GameApp;
import app.assets.SoundManager;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Plays the click sound when the actor is clicked.
 */
public final class SoundClickListener extends ClickListener {
	private final GameApp app;

	public SoundClickListener(GameApp app) {
		this.app = app;
	}

	@Override
	public void clicked(InputEvent event, float x, float y) {
		app.soundManager.playSound(SoundManager.SoundId.Click);
	}
}
