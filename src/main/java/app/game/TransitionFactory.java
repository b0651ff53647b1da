package app.game;

import com.badlogic.gdx.scenes.scene2d.Group;

/**
 * Receives the outgoing and incoming groups, each with one float.
 */
public interface TransitionFactory {
	a.a.c createTransition(Group current, float gw, Group next, float nw);
}
