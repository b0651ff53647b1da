package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.Widget;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Pools;

/**
 * Horizontal or vertical slider whose value is rounded to stepSize, clamped to [rangeMin,
 * rangeMax] and optionally snapped. The knob can glide to a new value over animDuration.
 * style.background must be set, because sizing, drawing and pointer mapping all read its insets.
 */
public final class Slider extends Widget {
   private Interpolation interpolation;
   private final boolean vertical;
   private float rangeMin;
   private float rangeMax;
   private float stepSize;
   private float value;
   private float animFrom;
   private float knobPos;
   private float animDuration;
   private float animTime;
   private float[] snapValues;
   private float snapTolerance;
   /**
    * Id of the pointer that owns the current drag, or -1 when no pointer is down.
    */
   int touchPointer = -1;
   private Slider.SliderStyle style;

   public Slider(Slider.SliderStyle sliderStyle) {
      this.interpolation = Interpolation.linear;
      // Null is rejected here because getPrefWidth and getPrefHeight, called below, already read
      // the style.
      if(sliderStyle == null) {
         throw new IllegalArgumentException("style cannot be null.");
      } else {
         this.style = sliderStyle;
         this.invalidateHierarchy();
         this.rangeMin = 0.0F;
         this.rangeMax = 100.0F;
         this.stepSize = 1.0F;
         this.vertical = false;
         this.value = 0.0F;
         this.setWidth(this.getPrefWidth());
         this.setHeight(this.getPrefHeight());
         this.addListener(new InputListener() {
            public final boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
               boolean handled;
               // Only the first pointer is tracked. A second finger gets false, so the event can
               // go to other listeners.
               if(Slider.this.touchPointer != -1) {
                  handled = false;
               } else {
                  Slider.this.touchPointer = pointer;
                  Slider.this.updateKnob(x, y);
                  handled = true;
               }

               return handled;
            }

            public final void touchUp(InputEvent event, float x, float y, int pointer, int button) {
               if(pointer == Slider.this.touchPointer) {
                  Slider.this.touchPointer = -1;
                  // A release that leaves the value unchanged still fires a ChangeEvent, so
                  // listeners always hear that a drag has ended.
                  if(!Slider.this.updateKnob(x, y)) {
                     ChangeListener.ChangeEvent changeEvent = Pools.obtain(ChangeListener.ChangeEvent.class);
                     Slider.this.fire(changeEvent);
                     Pools.free(changeEvent);
                  }

               }
            }

            public final void touchDragged(InputEvent event, float x, float y, int pointer) {
               Slider.this.updateKnob(x, y);
            }
         });
      }
   }

   public final void act(float delta) {
      super.act(delta);
      // animTime keeps falling below zero. getAnimatedValue treats anything at or below zero as
      // finished.
      this.animTime -= delta;
   }

   public final void draw(Batch batch, float parentAlpha) {
      Drawable knob = this.style.knob;
      Drawable background = this.style.background;
      Drawable knobBefore = this.style.knobBefore;
      Drawable knobAfter = this.style.knobAfter;
      Color color = this.getColor();
      float x = this.getX();
      float y = this.getY();
      float width = this.getWidth();
      float height = this.getHeight();
      float knobHeight;
      if(knob == null) {
         knobHeight = 0.0F;
      } else {
         knobHeight = knob.getMinHeight();
      }

      float knobWidth;
      if(knob == null) {
         knobWidth = 0.0F;
      } else {
         knobWidth = knob.getMinWidth();
      }

      float currentValue = this.getAnimatedValue();
      batch.setColor(color.r, color.g, color.b, color.a * parentAlpha);
      if(this.vertical) {
         // The int casts put every drawable on whole pixels.
         background.draw(batch, x + (float)((int)((width - background.getMinWidth()) * 0.5F)), y, background.getMinWidth(), height);
         float topHeight = background.getTopHeight();
         float bottomHeight = background.getBottomHeight();
         float trackHeight = height - (topHeight + bottomHeight);
         // With an empty range this would divide by zero, so knobPos keeps its last value.
         if(this.rangeMin != this.rangeMax) {
            this.knobPos = trackHeight - knobHeight;
            this.knobPos = (currentValue - this.rangeMin) / (this.rangeMax - this.rangeMin) * this.knobPos;
            this.knobPos = Math.max(0.0F, this.knobPos);
            this.knobPos = Math.min(trackHeight - knobHeight, this.knobPos);
            this.knobPos = bottomHeight + this.knobPos;
         }

         float knobHalf = 0.5F * knobHeight;
         if(knobBefore != null) {
            knobBefore.draw(batch, x + (float)((int)((width - knobBefore.getMinWidth()) * 0.5F)), y, knobBefore.getMinWidth(), (float)((int)(this.knobPos + knobHalf)));
         }

         if(knobAfter != null) {
            knobAfter.draw(batch, x + (float)((int)((width - knobAfter.getMinWidth()) * 0.5F)), y + (float)((int)(this.knobPos + knobHalf)), knobAfter.getMinWidth(), height - (float)((int)(knobHalf + this.knobPos)));
         }

         if(knob != null) {
            knob.draw(batch, x + (float)((int)((width - knobWidth) * 0.5F)), (float)((int)(this.knobPos + y)), knobWidth, knobHeight);
         }
      } else {
         background.draw(batch, x, y + (float)((int)((height - background.getMinHeight()) * 0.5F)), width, background.getMinHeight());
         float leftWidth = background.getLeftWidth();
         float rightWidth = background.getRightWidth();
         float trackWidth = width - (leftWidth + rightWidth);
         if(this.rangeMin != this.rangeMax) {
            this.knobPos = trackWidth - knobWidth;
            // Example: width 140 with insets 4 and 4, and a knob 20 wide. Travel is 132 - 20 =
            // 112; value 50 of 0..100 gives 56, plus the left inset gives 60.
            this.knobPos = (currentValue - this.rangeMin) / (this.rangeMax - this.rangeMin) * this.knobPos;
            this.knobPos = Math.max(0.0F, this.knobPos);
            this.knobPos = background.getLeftWidth() + Math.min(trackWidth - knobWidth, this.knobPos);
         }

         float knobHalf = 0.5F * knobHeight;
         if(knobBefore != null) {
            float beforeY = y + (float)((int)((height - knobBefore.getMinHeight()) * 0.5F));
            knobBefore.draw(batch, x, beforeY, (float)((int)(this.knobPos + knobHalf + background.getLeftWidth())), knobBefore.getMinHeight());
         }

         if(knobAfter != null) {
            float afterX = x + (float)((int)(this.knobPos + knobHalf));
            float afterY = y + (float)((int)((height - knobAfter.getMinHeight()) * 0.5F));
            float afterWidth = width - (float)((int)(this.knobPos + knobHalf));
            knobAfter.draw(batch, afterX, afterY, afterWidth, knobAfter.getMinHeight());
         }

         if(knob != null) {
            knob.draw(batch, (float)((int)(this.knobPos + x)), (float)((int)((height - knobHeight) * 0.5F + y)), knobWidth, knobHeight);
         }
      }

   }

   /**
    * Maps a pointer position to a value, with the knob centred under the pointer, and passes it to
    * setValue. Returns whether the value changed. The clamped knobPos set here is only temporary.
    */
   final boolean updateKnob(float x, float y) {
      Drawable knob = this.style.knob;
      Drawable background = this.style.background;
      float oldPosition = this.knobPos;
      float newValue;
      if(this.vertical) {
         float trackHeight = this.getHeight() - background.getTopHeight() - background.getBottomHeight();
         float knobHeight;
         if(knob == null) {
            knobHeight = 0.0F;
         } else {
            knobHeight = knob.getMinHeight();
         }

         this.knobPos = y - background.getBottomHeight() - knobHeight * 0.5F;
         newValue = this.rangeMin + (this.rangeMax - this.rangeMin) * (this.knobPos / (trackHeight - knobHeight));
         this.knobPos = Math.max(0.0F, this.knobPos);
         this.knobPos = Math.min(trackHeight - knobHeight, this.knobPos);
      } else {
         float trackWidth = this.getWidth() - background.getLeftWidth() - background.getRightWidth();
         float knobWidth;
         if(knob == null) {
            knobWidth = 0.0F;
         } else {
            knobWidth = knob.getMinWidth();
         }

         this.knobPos = x - background.getLeftWidth() - knobWidth * 0.5F;
         // The value is computed from the unclamped position; setValue does the range clamp.
         newValue = this.rangeMin + (this.rangeMax - this.rangeMin) * (this.knobPos / (trackWidth - knobWidth));
         this.knobPos = Math.max(0.0F, this.knobPos);
         this.knobPos = Math.min(trackWidth - knobWidth, this.knobPos);
      }

      boolean changed = this.setValue(newValue);
      // true unless newValue is NaN
      if(newValue == newValue) {
         // Restoring the old position lets draw recompute knobPos from the accepted value. Only a
         // NaN value leaves the pointer-derived position in place.
         this.knobPos = oldPosition;
      }

      return changed;
   }

   private float getAnimatedValue() {
      float result;
      if(this.animTime > 0.0F) {
         // Example: duration 0.4 with 0.1 s remaining gives progress 0.75 of the way from animFrom
         // toward value.
         result = this.interpolation.apply(this.animFrom, this.value, 1.0F - this.animTime / this.animDuration);
      } else {
         result = this.value;
      }

      return result;
   }

   public final boolean setValue(float newValue) {
      boolean changed = false;
      // Example: stepSize 0.5 and input 3.3 give 6.6, which rounds to 7, so the result is 3.5.
      float stepped = (float)Math.round(newValue / this.stepSize) * this.stepSize;
      float clamped = MathUtils.clamp(stepped, this.rangeMin, this.rangeMax);
      // The first snap value within snapTolerance wins. Snapping comes after the clamp, so a snap
      // value outside the range can still be applied.
      if(this.snapValues != null) {
         for(int i = 0; i < this.snapValues.length; ++i) {
            if(Math.abs(clamped - this.snapValues[i]) <= this.snapTolerance) {
               clamped = this.snapValues[i];
               break;
            }
         }
      }

      float oldValue = this.value;
      if(clamped != oldValue) {
         // Read before value changes, so a new animation starts from where the knob is drawn now,
         // even in the middle of an earlier animation.
         float animatedValue = this.getAnimatedValue();
         // Set before firing so listeners read the new value. If the event is cancelled (fire
         // returns true), the old value comes back.
         this.value = clamped;
         ChangeListener.ChangeEvent changeEvent = Pools.obtain(ChangeListener.ChangeEvent.class);
         boolean cancelled = this.fire(changeEvent);
         if(cancelled) {
            this.value = oldValue;
         } else if(this.animDuration > 0.0F) {
            this.animFrom = animatedValue;
            this.animTime = this.animDuration;
         }

         Pools.free(changeEvent);
         // True only when the value actually changed and the change was not cancelled.
         if(!cancelled) {
            changed = true;
         }
      }

      return changed;
   }

   public final float getPrefWidth() {
      float pref;
      if(this.vertical) {
         float knobWidth;
         if(this.style.knob == null) {
            knobWidth = 0.0F;
         } else {
            knobWidth = this.style.knob.getMinWidth();
         }

         pref = Math.max(knobWidth, this.style.background.getMinWidth());
      } else {
         // Length along the axis is a fixed 140. Thickness across the axis is the larger of the
         // knob and background sizes.
         pref = 140.0F;
      }

      return pref;
   }

   public final float getPrefHeight() {
      float pref;
      if(this.vertical) {
         pref = 140.0F;
      } else {
         float knobHeight;
         if(this.style.knob == null) {
            knobHeight = 0.0F;
         } else {
            knobHeight = this.style.knob.getMinHeight();
         }

         pref = Math.max(knobHeight, this.style.background.getMinHeight());
      }

      return pref;
   }

   public static final class SliderStyle {
      public Drawable knob;
      public Drawable knobBefore;
      public Drawable knobAfter;
      public Drawable background;

      public SliderStyle() {
      }

      /**
       * The knob stays null; a null knob counts as zero size everywhere in the slider.
       */
      public SliderStyle(Drawable background) {
         this.background = background;
         this.knob = null;
      }
   }
}
