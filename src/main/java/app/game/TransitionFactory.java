package app.game;

import aurelienribon.tweenengine.Timeline;

import com.badlogic.gdx.scenes.scene2d.Group;

/**
 * Receives the outgoing and incoming groups, each with one float.
 */
public interface TransitionFactory {
	Timeline createTransition(Group current, float gw, Group next, float nw);
}
