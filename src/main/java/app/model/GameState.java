package app.model;

/**
 * Plain mutable holder. The setters accept any value, including a negative score or negative
 * lives, without checks.
 */
public final class GameState {
   private int level;
   private int score;
   private boolean paused;
   private int lives;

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

   public final boolean isPaused() {
      return this.paused;
   }

   public final void setPaused(boolean paused) {
      this.paused = paused;
   }

   public final int getLives() {
      return this.lives;
   }

   public final void setLives(int lives) {
      this.lives = lives;
   }
}
