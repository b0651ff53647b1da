package app.ui;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Array;

/**
 * Plays frames at 15 per second and loops. frames must be non-empty. Frame 0 sets the actor size,
 * and abs covers flipped regions that report negative sizes.
 */
public final class FrameAnimationActor extends Actor {
   Array<TextureAtlas.AtlasRegion> frames;
   private TextureAtlas.AtlasRegion currentFrame;
   private float elapsed;
   private int frameIndex;

   public FrameAnimationActor(Array<TextureAtlas.AtlasRegion> frames) {
      this.frames = frames;
      this.currentFrame = frames.get(0);
      this.setSize(Math.abs(this.currentFrame.getRegionWidth()), Math.abs(this.currentFrame.getRegionHeight()));
      this.elapsed = 0.0F;
   }

   public final void act(float delta) {
      super.act(delta);
      this.elapsed += delta;
      // each frame lasts 1/15 of a second
      this.frameIndex = MathUtils.floor(this.elapsed / 0.06666667F);
      if(this.frameIndex >= 0 && this.frameIndex < this.frames.size) {
         this.currentFrame = this.frames.get(this.frameIndex);
      } else {
         // Example with 5 frames: elapsed 0.35 gives index 5, so play restarts at frame 0 and
         // elapsed drops to about 0.017.
         this.frameIndex = 0;
         this.currentFrame = this.frames.get(0);

         while(this.elapsed >= 0.06666667F) {
            this.elapsed -= 0.06666667F;
         }
      }

   }

   public final void draw(Batch batch, float parentAlpha) {
      if(this.currentFrame != null) {
         batch.draw(this.currentFrame, this.getX(), this.getY(), this.getWidth(), this.getHeight());
      }

   }
}
