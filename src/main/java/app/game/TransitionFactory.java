package app.game;

import aurelienribon.tweenengine.Timeline;

import com.badlogic.gdx.scenes.scene2d.Group;

/**
 * Receives the outgoing and incoming roots, each with its stage width.
 */
public interface TransitionFactory {
	Timeline createTransition(Group current, float currentWidth, Group next, float nextWidth);
}
