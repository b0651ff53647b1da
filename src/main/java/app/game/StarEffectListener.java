package app.game;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.TweenCallback;

import app.assets.SoundManager;
import app.ui.ParticleGroupActor;
import app.ui.TaggedImage;

import com.badlogic.gdx.graphics.g2d.ParticleEffectPool;

final class StarEffectListener implements TweenCallback{
	/**
	 * Only COMPLETE events act: a combo sound and a star burst at the centre of the source, which
	 * must be a TaggedImage. The burst moves with the panel content.
	 */
	@Override public void onEvent(int type, BaseTween<?> source){
		if(type==TweenCallback.COMPLETE){
			GameScreen.instance.app.soundManager.playSound(SoundManager.SoundId.Combo);
			ParticleEffectPool.PooledEffect starEffect = action.panel.starPool.obtain();
			final ParticleGroupActor explosionActor=new ParticleGroupActor(starEffect);

			TaggedImage star=((TaggedImage)source.getUserData());
			explosionActor.setPosition( 
					star.getX()+star.getOriginX(),
					star.getY()+star.getOriginY());

			action.panel.contentGroup.addActor(explosionActor);
			
		}
	}

	final WinStarsAction action;

	StarEffectListener(WinStarsAction action){
		this.action=action;
	}
}
