/*
 * Adapts scene2d actors to the Universal Tween Engine. The engine calls getValues to read the
 * current values of one property group into its buffer, and setValues to write interpolated values
 * back. The int constants below pick the property group. The center and scaleCenter groups are
 * tweened as a point, either the bottom-left plus half the size or the bottom-left plus the
 * origin, and setValues turns that point back into a bottom-left position using the actor's
 * current size or origin.
 */
package app.game;

import aurelienribon.tweenengine.TweenAccessor;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;

/**
 * 读取和设置actor的属性，用于动画
 */
public class ActorAccessor implements TweenAccessor {
	
	/**
	 * Fills returnValues from index 0 and returns how many slots it used: 2 for scale, xy, center
	 * and scaleCenter, 1 for alpha and rotation, 3 for color.
	 */
	@Override
	public final int getValues(Object target, int tweenType, float[] returnValues) {
		Actor actor = ((Actor)target);
		
		switch (tweenType)
		{
		case scale:
			returnValues[0] = actor.getScaleX();
			returnValues[1] = actor.getScaleY();
			return 2;
		case xy:
			returnValues[0] = actor.getX();
			returnValues[1] = actor.getY();
			return 2;
		case center:
			// Example: an actor at x=100 with width 40 reports a center x of 120, and setValues
			// with 120 puts x back at 100.
			returnValues[0] = actor.getX() + actor.getWidth()/2;
			returnValues[1] = actor.getY() + actor.getHeight()/2;
			return 2;
		case scaleCenter:
			returnValues[0] = actor.getX() + actor.getOriginX();
			returnValues[1] = actor.getY() + actor.getOriginY();
			return 2;
		case alpha:
			returnValues[0] = actor.getColor().a;
			return 1;
		case color:
			returnValues[0] = actor.getColor().r;
			returnValues[1] = actor.getColor().g;
			returnValues[2] = actor.getColor().b;
			return 3;
		case rotation:
			returnValues[0] = actor.getRotation();
			return 1;
		}

		// Reached only for a tweenType that none of the cases match; with assertions disabled the
		// caller gets -1.
		assert false;
		return -1;
	}

	/**
	 * Inverse of getValues(): applies newValues for tweenType to the actor.
	 */
	@Override
	public final void setValues(Object target, int tweenType, float[] newValues) {
		Actor actor = ((Actor)target);
		
		switch (tweenType)
		{
		case scale:
			actor.setScale(newValues[0], newValues[1]);
			break;
		case xy:
			actor.setPosition(newValues[0], newValues[1]);
			break;
		case center:
			actor.setPosition(newValues[0]-actor.getWidth()/2,newValues[1]-actor.getHeight()/2);
			break;
		case scaleCenter:
			actor.setPosition(newValues[0]-actor.getOriginX(),newValues[1]-actor.getOriginY());
			break;
		case alpha:
		{
			// Keeps r, g and b and replaces only alpha, so alpha tweens and color tweens write
			// separate channels.
			Color color = actor.getColor();
			color.set(color.r,color.g,color.b,newValues[0]);
			actor.setColor(color);
			break;
		}
		case color:
		{
			Color color = actor.getColor();
			// Replaces only r, g and b; the current alpha is carried over.
			color.set(newValues[0], newValues[1], newValues[2],color.a);
			actor.setColor(color);
			break;
		}
		case rotation:
			actor.setRotation(newValues[0]);
			break;
		default:
			assert false;
			break;
		}
	}
	
	/**
	 * 改变xy属性，物体的(0,0)点将会作为参考点
	 */
	public static final int xy = 1;
	
	/**
	 * 改变缩放属性
	 */
	public static final int scale = 3;
	
	/**
	 * 改变位置属性，使物体的中心点移动到这里
	 */
	public static final int center = 2;
	
	/**
	 * 改变位置属性，使物体的原点移动到这里
	 */
	public static final int scaleCenter = 7;
	
	/**
	 * 改变alpha属性
	 */
	public static final int alpha = 5;
	
	/**
	 * 改变颜色属性
	 */
	public static final int color = 6;
	
	/**
	 * 改变旋转属性
	 */
	public static final int rotation = 4;
}
