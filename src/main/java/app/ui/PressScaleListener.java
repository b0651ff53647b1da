package app.ui;

import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;

public final class PressScaleListener extends ActorGestureListener {
   private Action scaleAction;
   private Actor target;

   /**
    * Scales the touched actor up to 1.15 over 0.15 s. The touched actor is the event target, which
    * need not be the actor holding this listener.
    */
   public final void touchDown(InputEvent event, float x, float y, int pointer, int button) {
      this.target = event.getTarget();
      this.scaleAction = Actions.scaleTo(1.15F, 1.15F, 0.15F);
      this.target.addAction(this.scaleAction);
      super.touchDown(event, x, y, pointer, button);
   }

   public final void touchUp(InputEvent event, float x, float y, int pointer, int button) {
      if(this.target != null) {
         // The grow action is removed first so it cannot keep running against the shrink back to
         // 1.
         this.target.removeAction(this.scaleAction);
         this.scaleAction = Actions.scaleTo(1.0F, 1.0F, 0.15F);
         this.target.addAction(this.scaleAction);
      }

      super.touchUp(event, x, y, pointer, button);
   }
}
