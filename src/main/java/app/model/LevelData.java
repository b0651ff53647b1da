package app.model;

/**
 * Level description held in plain fields with no validation. The grid, overlay, targets, pattern
 * and extra arrays are stored by reference and returned as they are, so a change made through a
 * getter reaches every holder of that array.
 */
public class LevelData {
   private int id;
   private String name;
   private int columns;
   private int rows;
   private float scale;
   private int tileType;
   private int[][] grid;
   private int count;
   private int slotCount;
   private int[][] overlay;
   private boolean locked;
   private int timeLimit;
   private int[] targets;
   private int goal;
   private FlowBoard.PathShape rule;
   private boolean hidden;
   private float speed;
   private int[] pattern;
   private boolean animated;
   private float minScale;
   private float maxScale;
   private float offsetX;
   private float offsetY;
   private int[][] extra;
   private boolean dirty;
   private float zoom;
   private int startRow;
   private int startCol;
   private float padX;
   private float padY;

   public final int getTargetScore() {
      return this.timeLimit;
   }

   public final boolean isRotatable() {
      return this.dirty;
   }

   /**
    * Copies every base field of source and shares its arrays. Pattern, zoom, start cell, padding
    * and extra come from the arguments, not from source.
    */
   public LevelData(LevelData source, int[] pattern, float zoom, int startRow, int startCol, float padX, float padY, int[][] extra) {
      this(source.id, source.name, source.columns, source.rows, source.scale, source.tileType, source.grid, source.count, source.slotCount, source.overlay, source.locked, source.timeLimit, source.targets, source.goal, source.rule, source.hidden, source.speed, source.offsetX, source.offsetY, source.animated, source.minScale, source.maxScale, source.dirty);
      this.pattern = pattern;
      this.zoom = zoom;
      this.startRow = startRow;
      this.startCol = startCol;
      this.padX = padX;
      this.padY = padY;
      this.extra = extra;
   }

   public final float getAutoMatchInterval() {
      return this.padX;
   }

   public final void setSwaps(int swaps) {
      this.rows = swaps;
   }

   public final float getRotateMin() {
      return this.minScale;
   }

   public final float getRotateMax() {
      return this.maxScale;
   }

   public final float getRotateInterval() {
      return this.padY;
   }

   public final boolean isAutoRotate() {
      return this.animated;
   }

   public final int[][] getRotations() {
      return this.extra;
   }

   public final int getComboScore() {
      return this.startRow;
   }

   public final int getScore() {
      return this.startCol;
   }

   public final float getTimeLeft() {
      return this.zoom;
   }

   public final int[] getColors() {
      return this.pattern;
   }

   public final float getAutoMatchMin() {
      return this.offsetX;
   }

   /**
    * The parameter order differs from the field order: offsetX and offsetY come between speed and
    * animated. pattern and extra start as null, and zoom, startRow, startCol, padX and padY stay
    * zero.
    */
   public LevelData(int id, String name, int columns, int rows, float scale, int tileType, int[][] grid, int count, int slotCount, int[][] overlay, boolean locked, int timeLimit, int[] targets, int goal, FlowBoard.PathShape rule, boolean hidden, float speed, float offsetX, float offsetY, boolean animated, float minScale, float maxScale, boolean dirty) {
      this.offsetX = offsetX;
      this.offsetY = offsetY;
      this.id = id;
      this.name = name;
      this.columns = columns;
      this.rows = rows;
      this.scale = scale;
      this.tileType = tileType;
      this.grid = grid;
      this.count = count;
      this.slotCount = slotCount;
      this.overlay = overlay;
      this.locked = locked;
      this.timeLimit = timeLimit;
      this.targets = targets;
      this.goal = goal;
      this.rule = rule;
      this.hidden = hidden;
      this.speed = speed;
      this.pattern = null;
      this.animated = animated;
      this.minScale = minScale;
      this.maxScale = maxScale;
      this.extra = null;
      this.dirty = dirty;
   }

   public final void setHints(int hints) {
      this.columns = hints;
   }

   public final int getHints() {
      return this.columns;
   }

   public final void setOverlay(int[][] overlay) {
      this.overlay = overlay;
   }

   public final float getAutoMatchMax() {
      return this.offsetY;
   }

   public final int getSwaps() {
      return this.rows;
   }

   public final boolean isAutoMatch() {
      return this.hidden;
   }

   public final FlowBoard.PathShape getRule() {
      return this.rule;
   }

   public final String getName() {
      return this.name;
   }

   public final float getTimeLimit() {
      return this.scale;
   }

   /**
    * Every field keeps its Java default: numbers are zero, booleans are false and references are
    * null.
    */
   public LevelData() {
   }

   public final int getGoalType() {
      return this.tileType;
   }

   public final int[][] getPairGroups() {
      return this.grid;
   }

   public final int getBoardWidth() {
      return this.count;
   }

   public final int getBoardHeight() {
      return this.slotCount;
   }

   public final int[][] getOverlay() {
      return this.overlay;
   }

   public final boolean isRetryAllowed() {
      return this.locked;
   }

   public final int[] getStarThresholds() {
      return this.targets;
   }

   public final int getPairCount() {
      return this.goal;
   }

   public final int getId() {
      return this.id;
   }

   public final float getComboWindow() {
      return this.speed;
   }
}
