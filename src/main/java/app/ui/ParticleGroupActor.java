package app.ui;

import com.badlogic.gdx.graphics.g2d.ParticleEffectPool;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;

/**
 * Keeps a set of pooled effects at the actor's position and removes itself once all of them have
 * completed. An empty set is removed on its first act.
 */
public final class ParticleGroupActor extends Actor {
   ParticleEffectPool.PooledEffect[] effects;
   boolean allDone;

   public ParticleGroupActor(ParticleEffectPool.PooledEffect ... effects) {
      this.effects = effects;
   }

   public final void draw(Batch batch, float parentAlpha) {
      batch.setColor(this.getColor());
      for(ParticleEffectPool.PooledEffect effect : this.effects) {
         effect.draw(batch);
      }

   }

   public final void act(float delta) {
      super.act(delta);
      this.allDone = true;
      for(ParticleEffectPool.PooledEffect effect : this.effects) {
         // The position is set before update, so particles emitted this tick start at the current
         // position.
         effect.setPosition(this.getX(), this.getY());
         effect.update(delta);
         if(!effect.isComplete()) {
            this.allDone = false;
         }
      }

      // once every effect has finished, return them to their pools and detach
      if(this.allDone) {
         // After free() the effects belong to their pools again, even though the array still
         // references them. Nothing here may use them afterwards.
         for(ParticleEffectPool.PooledEffect effect : this.effects) {
            effect.free();
         }

         this.remove();
      }

   }
}
