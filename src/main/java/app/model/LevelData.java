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

   public final int getTimeLimit() {
      return this.timeLimit;
   }

   public final boolean isDirty() {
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

   public final float getPadX() {
      return this.padX;
   }

   /**
    * Changes only the stored count; grid and overlay are not resized.
    */
   public final void setRows(int rows) {
      this.rows = rows;
   }

   public final float getMinScale() {
      return this.minScale;
   }

   public final float getMaxScale() {
      return this.maxScale;
   }

   public final float getPadY() {
      return this.padY;
   }

   public final boolean isAnimated() {
      return this.animated;
   }

   public final int[][] getExtra() {
      return this.extra;
   }

   public final int getStartRow() {
      return this.startRow;
   }

   public final int getStartCol() {
      return this.startCol;
   }

   public final float getZoom() {
      return this.zoom;
   }

   public final int[] getPattern() {
      return this.pattern;
   }

   public final float getOffsetX() {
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

   public final void setColumns(int columns) {
      this.columns = columns;
   }

   public final int getColumns() {
      return this.columns;
   }

   public final void setOverlay(int[][] overlay) {
      this.overlay = overlay;
   }

   public final float getOffsetY() {
      return this.offsetY;
   }

   public final int getRows() {
      return this.rows;
   }

   public final boolean isHidden() {
      return this.hidden;
   }

   public final FlowBoard.PathShape getRule() {
      return this.rule;
   }

   public final String getName() {
      return this.name;
   }

   public final float getScale() {
      return this.scale;
   }

   /**
    * Every field keeps its Java default: numbers are zero, booleans are false and references are
    * null.
    */
   public LevelData() {
   }

   public final int getTileType() {
      return this.tileType;
   }

   public final int[][] getGrid() {
      return this.grid;
   }

   public final int getCount() {
      return this.count;
   }

   public final int getSlotCount() {
      return this.slotCount;
   }

   public final int[][] getOverlay() {
      return this.overlay;
   }

   public final boolean isLocked() {
      return this.locked;
   }

   public final int[] getTargets() {
      return this.targets;
   }

   public final int getGoal() {
      return this.goal;
   }

   public final int getId() {
      return this.id;
   }

   public final float getSpeed() {
      return this.speed;
   }
}
