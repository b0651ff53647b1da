package app.model;

/**
 * Plain mutable holder. The setters accept any value, including a negative score or negative
 * stars, without checks.
 */
public final class GameState {
   private int level;
   private int score;
   private boolean locked;
   private int stars;

   public final int getLevel() {
      return this.level;
   }

   public final void setLevel(int level) {
      this.level = level;
   }

   public final int getScore() {
      return this.score;
   }

   public final void setScore(int score) {
      this.score = score;
   }

   public final boolean isLocked() {
      return this.locked;
   }

   public final void setLocked(boolean locked) {
      this.locked = locked;
   }

   public final int getStars() {
      return this.stars;
   }

   public final void setStars(int stars) {
      this.stars = stars;
   }
}
