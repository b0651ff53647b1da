/*
 * Plays the win panel's star entrance once: on its first act it builds a parallel Timeline in
 * which each of the first starCount stars (three here) scales from 3 to 1 and fades in over 0.5 s,
 * staggered 0.2 s apart, each with a StarEffectListener for its burst. It starts the timeline on
 * the shared tween manager and returns true, so the action ends at once.
 */
package app.game;

import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;

import com.badlogic.gdx.scenes.scene2d.Action;

final class WinStarsAction extends Action{
	final GameScreen.WinPanel panel;
	private final int starCount;
	
	WinStarsAction(GameScreen.WinPanel panel){
		this.panel=panel;
		this.starCount=3;
	}

	@Override public final boolean act(float delta){
		Timeline starAnim=Timeline.createSequence().beginParallel();
		for(int i=0;i<panel.stars.length;i++){
			if(i<starCount){
				panel.stars[i].setVisible(true);
				panel.stars[i].getColor().a=0f;
				panel.stars[i].setScale(3f);
				starAnim.push(Timeline.createSequence().beginParallel()
					.push(Tween.to(panel.stars[i], ActorAccessor.scale, 0.5f).target(1f, 1f))
					.push(Tween.to(panel.stars[i], ActorAccessor.alpha, 0.5f).target(1f))
					.end()
					.setUserData(panel.stars[i])
					.setCallback(new StarEffectListener(this))
					.delay(0.2f*i));
			}else{
				panel.stars[i].setVisible(false);
			}
		}
		starAnim.end().start(GameScreen.instance.app.tweenManager);
		return true;
	}
	
}
