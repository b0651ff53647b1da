/*
 * Keeps a tile-matching board as a grid of int values indexed [x][y]. REMOVED marks open cells
 * that links may cross, EMPTY marks cells waiting for a tile, and values of zero or more are tile
 * tags. findPath links two equal values through REMOVED cells with a straight line, one corner or
 * two corners, and findPair, hasPair, removeHintPair and shuffle build on it. removePair opens a
 * matched pair and then, by its PathShape, has slideCell build lines that slideCells shifts so the
 * gaps move away. Moves and removals go to the BoardListeners, and in each round of calls the
 * first listener that returns true stops the rest.
 */
package app.model;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.utils.Array;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public final class FlowBoard {
	/**
	 * Ways the board closes up after a pair goes. removePair handles every constant, while
	 * slideCell moves cells only for the half, straight and diagonal ones and returns at once for
	 * the others.
	 */
	public static enum PathShape {
		/**
		 * The Half shapes keep each line inside one half of the rows, split at height/2.
		 */
		LeftHalf,
		
		RightHalf,
		
		D1DownHalf,
		
		D1UpHalf,
		
		D2DownHalf,
		
		D2UpHalf,
		
		/**
		 * With Classic nothing slides; removePair only marks the pair REMOVED.
		 */
		Classic,
		
		/**
		 * Each of these moves the gap along one row or column to the last interior cell on one
		 * side; see slideCell.
		 */
		Down,
		Top,
		Left,
		Right,
		
		/**
		 * Horizontal shapes choose a simpler shape by comparing x with width/2. The Vertical ones
		 * here and from VerticalUp2Up on compare y with height/2.
		 */
		HorizontalLeftRight,
		HorizontalRightLeft,
	
		VerticalDownTop,
		VerticalDownLeft,
		VerticalDownRight,
		VerticalTopDown,
		VerticalTopLeft,
		VerticalTopRight,
		VerticalLeftTop,
		VerticalLeftDown,
		VerticalLeftRight,
		VerticalRightTop,
		VerticalRightDown,
		
		/**
		 * Two-part shapes: cell a slides the first way and cell b the second way.
		 */
		LeftTop,
		LeftRight,
		LeftDown,
		LeftD1Up,
		LeftD2Up,
		LeftD1Down,
		LeftD2Down,
		
		RightTop,
		RightLeft,
		RightDown,
		RightD1Up,
		RightD2Up,
		RightD1Down,
		RightD2Down,
		
		TopLeft,
		TopRight,
		TopDown,
		TopD1Up,
		TopD2Up,
		TopD1Down,
		TopD2Down,
		
		DownTop,
		DownRight,
		DownLeft,
		DownD1Up,
		DownD2Up,
		DownD1Down,
		DownD2Down,
		
		/**
		 * Single diagonal shapes: both cells of the pair slide along the same diagonal.
		 */
		D1Down,
		D1Up,
		D2Down,
		D2Up,

		/**
		 * Composite diagonal shapes, resolved in removePair by which half of the rows each cell
		 * lies in.
		 */
		VerticalUp2Up,
		VerticalUp1Up,
		VerticalDown2Down,
		VerticalDown1Down,
		
		Vertical2UpUp,
		Vertical1UpUp,
		Vertical2DownDown,
		Vertical1DownDown,
		
		Vertical1Down2Down,
		Vertical2Up1Up,
	};
	
	// slides the cells along the line starting at the given cell in the direction of the shape
	private void slideCell(CellData c, PathShape shape) {
		// Each case lists one line of cells that starts at c, which removePair has already made
		// REMOVED, and runs to the last allowed cell. slideCells then shifts each value one step
		// toward c, so the gap at c ends at the far end. Cases that pass reverse true list c last
		// instead. For example, Down with c=(4,3) builds (1,3),(2,3),(3,3),(4,3), and the gap ends
		// at (1,3). Cases that break fall through to the shared call after the switch.
		Array<CellData> cells = null;
		// h splits the rows into those below h and those from h on. With height 10, h is 5.
		int h = height / 2;
		switch (shape) {
		// Runs from c.y up to row h-1. If c.y is already h or more, the line is empty and
		// slideCells returns with no change.
		case LeftHalf:
			cells = new Array<CellData>();
			for (int y=c.y; y<h; ++y)
				cells.add(new CellData(c.x, y));
			break;
			
		// Lists rows h through c.y, so c is last, and reverse moves the gap back to row h.
		case RightHalf:
			cells = new Array<CellData>();
			for (int y=h; y<=c.y; ++y) {
				cells.add(new CellData(c.x, y));
			}
			slideCells(cells, true, Interpolation.bounceOut);
			return;
			
		// x and y both fall by one per step while x stays above 0 and y stays at h or more.
		case D1DownHalf:
			cells = new Array<CellData>();
			for (int i=0; c.x-i>0; ++i) {
				if (c.y-i < h)
					break;
				cells.add(new CellData(c.x-i, c.y-i));
			}
			slideCells(cells, false, Interpolation.bounceOut);
			return;
			
		// x and y both rise while x stays below width-1 and y stays below h.
		case D1UpHalf:
			cells = new Array<CellData>();
			for (int i=0; c.x+i<width-1; ++i) {
				if (c.y+i >= h)
					break;
				cells.add(new CellData(c.x+i, c.y+i));
			}
			slideCells(cells, false, Interpolation.bounceOut);
			return;
			
		// x falls and y rises while x stays above 0 and y stays below h.
		case D2DownHalf:
			cells = new Array<CellData>();
			for (int i=0; c.x-i>0; ++i) {
				if (c.y+i >= h)
					break;
				cells.add(new CellData(c.x-i, c.y+i));
			}
			slideCells(cells, false, Interpolation.bounceOut);
			return;
			
		// x rises and y falls while y stays at h or more. This case breaks to the shared call.
		case D2UpHalf:
			cells = new Array<CellData>();
			for (int i=0; c.x+i<width-1; ++i) {
				if (c.y-i < h)
					break;
				cells.add(new CellData(c.x+i, c.y-i));
			}
			break;
			
		case Classic:
			return;
			
		// The loop variable holds x values here. Columns 1..c.x along row c.y, reversed, so the
		// gap ends in column 1.
		case Down:
			cells = new Array<CellData>();
			for (int y=1; y<=c.x; ++y) {
				cells.add(new CellData(y, c.y));
			}
			slideCells(cells, true, Interpolation.bounceOut);
			return;
			
		// Columns c.x..width-2 along row c.y, so the gap ends in column width-2.
		case Top:
			cells = new Array<CellData>();
			for (int y=c.x; y<width-1; ++y) {
				cells.add(new CellData(y, c.y));
			}
			break;
			
		// Rows c.y..height-2 in column c.x, so the gap ends in row height-2.
		case Left:
			cells = new Array<CellData>();
			for (int y=c.y; y<height-1; ++y) {
				cells.add(new CellData(c.x, y));
			}
			break;
			
		// Rows 1..c.y, reversed, so the gap ends in row 1.
		case Right:
			cells = new Array<CellData>();
			for (int y=1; y<=c.y; ++y) {
				cells.add(new CellData(c.x, y));
			}
			slideCells(cells, true, Interpolation.bounceOut);
			return;
			
		// The diagonals stop before index 0 and before width-1 or height-1, so only interior cells
		// are listed.
		case D1Down:
			cells = new Array<CellData>();
			for (int i=0; c.x-i>0; ++i) {
				if (c.y-i <= 0)
					break;
				cells.add(new CellData(c.x-i, c.y-i));
			}
			slideCells(cells, false, Interpolation.bounceOut);
			return;
			
		case D1Up:
			cells = new Array<CellData>();
			for (int i=0; c.x+i<width-1; ++i) {
				if (c.y+i >= height-1)
					break;
				cells.add(new CellData(c.x+i, c.y+i));
			}
			slideCells(cells, false, Interpolation.bounceOut);
			return;
			
		case D2Down:
			cells = new Array<CellData>();
			for (int i=0; c.x-i>0; ++i) {
				if (c.y+i >= height-1)
					break;
				cells.add(new CellData(c.x-i, c.y+i));
			}
			slideCells(cells, false, Interpolation.bounceOut);
			return;
			
		case D2Up:
			cells = new Array<CellData>();
			for (int i=0; c.x+i<width-1; ++i) {
				if (c.y-i <= 0)
					break;
				cells.add(new CellData(c.x+i, c.y-i));
			}
			slideCells(cells, false, Interpolation.bounceOut);
			return;
			
		// Composite shapes are resolved in removePair and never reach a line here.
		default:
			return;
		}
		
		// Shared call for the cases that break out of the switch.
		slideCells(cells, false, Interpolation.bounceOut);
	}
	
	/**
	 * Maps each tag to the encoded positions x*height+y that initPairs gave it. Only initPairs
	 * writes this map.
	 */
	private HashMap<Integer, ArrayList<Integer>> pairPositions;
	/**
	 * The tag palette. initPairs and setColors set it, fillPair draws from it, and getColors
	 * returns this same array.
	 */
	private int[] colors;
	
	/**
	 * A listener that returns true ends the round, and no later listener hears of that event.
	 */
	public static interface BoardListener {
		/**
		 * cellA is where a tag came from and cellB is where it went. Returning true makes this
		 * listener the one that gets onBoardChanged for the move.
		 */
		public boolean onPathDrawn(CellData cellA, CellData cellB, Interpolation transform);
		
		public boolean onCellRemoved(CellData cell);
		
		public boolean onRotationChanged(CellData cell, int angle);
		
		public void onBoardChanged();
	}
	
	/**
	 * An open cell. Paths may cross it, and slides treat it as a gap.
	 */
	public static final int REMOVED = -2;
	/**
	 * A cell waiting for a tag. straightCells only accepts REMOVED cells, so paths cannot cross
	 * it.
	 */
	public static final int EMPTY = -1;
	public int width;
	public int height;
	public int[][] grid;
	/**
	 * The angle for each cell. It comes from rotationOptions when randomised and is 0 otherwise.
	 */
	public int[][] rotations;
	private Random random;

	int[] rotationOptions = {0, 90, 180, 270};
	
	/**
	 * A HashSet, so no listener is stored twice. Its iteration order is not defined, so which
	 * listener counts as first is not fixed.
	 */
	HashSet<BoardListener> listeners = new HashSet<FlowBoard.BoardListener>();
	
	/**
	 * Stores the angle, then tells listeners until one returns true.
	 */
	public final void setRotation(CellData cell, int angle) {
		rotations[cell.x][cell.y] = angle;
		for  (BoardListener listener : listeners)
			if (listener.onRotationChanged(cell, angle))
				break;
	}
	
	/**
	 * Tells listeners about the cell until one returns true. The grid is not touched.
	 */
	private void notifyRemoved(CellData cell) {
		for  (BoardListener listener : listeners)
			if (listener.onCellRemoved(cell))
				break;
	}
	
	/**
	 * The REMOVED ring around the border lets paths run around the outside of the tiles. The
	 * interior starts EMPTY for initPairs to fill.
	 */
	public FlowBoard(int w, int h) {
		width = w;
		height = h;
		grid = new int[w][h];
		rotations = new int[w][h];
		
		for  (int x=0; x<w; ++x)
			for  (int y=0; y<h; ++y) {
				rotations[x][y] = 0;
				if ((y==0||y==h-1) || (x==0||x==w-1)) {
					grid[x][y] = REMOVED;
				} else {
					grid[x][y] = EMPTY;										
				}
			}
		random = new Random();
	}
	
	/**
	 * Copies cells value by value into a new grid, so later writes to cells do not reach the
	 * board. cells must be at least w by h, and all rotations start at 0.
	 */
	public FlowBoard(int w, int h, int[][] cells) {
		width = w;
		height = h;
		grid = new int[w][h];
		rotations = new int[w][h];
		
		for  (int x=0; x<w; ++x)
			for  (int y=0; y<h; ++y) {
				rotations[x][y] = 0;
				grid[x][y] = cells[x][y];
			}
		random = new Random();
	}
	
	/**
	 * Like the constructor above, but it also copies the angles value by value.
	 */
	public FlowBoard(int w, int h, int[][] cells, int[][] angles) {
		width = w;
		height = h;
		grid = new int[w][h];
		rotations = new int[w][h];
		
		for  (int x=0; x<w; ++x)
			for  (int y=0; y<h; ++y) {
				rotations[x][y] = angles[x][y];
				grid[x][y] = cells[x][y];
			}
		random = new Random();
	}
	
	/**
	 * Only tells listeners which two cells form a linkable pair. The grid is unchanged, and
	 * nothing happens when no pair exists.
	 */
	public final void removeHintPair() {
		CellData[] pair = findPair();
		if (pair==null)
			return;
		
		notifyRemoved(pair[0]);
		notifyRemoved(pair[1]);
	}
	
	/**
	 * Gathers every cell whose value is 0 or more, then tests each one against the later cells
	 * with the same tag. Each pair is tried once, so n tiles cost up to n*(n-1)/2 path searches.
	 * Returns the first linkable pair, or null.
	 */
	private CellData[] findPair() {
		Array<CellData> cells = new Array<CellData>();
		for (int x=0; x<width; ++x) {
			for (int y=0; y<height; ++y) {
				if (grid[x][y] < 0)
					continue;
				CellData cell = new CellData(x,y);
				cell.tag = grid[x][y];
				cells.add(cell);
			}
		}
		
		while (cells.size > 0) {
			CellData a = cells.get(0);
			// Dropping a here means later rounds never test a pair again in the other order.
			cells.removeValue(a, true);
			
			for (CellData b : cells) {
				if (a.tag != b.tag)
					continue;
				if (findPath(a, b)!=null) {
					return new CellData[] {a, b};
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Rotates grid values one place along line. Without reverse, each cell takes the next cell's
	 * value and the last takes the first's old value. With reverse, each cell takes the previous
	 * value and the first takes the last's old value. Example without reverse: [REMOVED,5,7]
	 * becomes [5,7,REMOVED]. Only grid values move; rotations stay in place.
	 */
	public final void slideCells(Array<CellData> line, boolean reverse, Interpolation transform) {
		// Same lock as fillPair, so these two never interleave on one board.
		synchronized(this) {
		if (line.size == 0)
			return;
		
		// The copy keeps the extra wrap-around entry out of the caller's line. The CellData
		// objects are shared, though, and their tag fields get overwritten.
		Array<CellData> cells = new Array<CellData>();
		for (CellData c : line)
			cells.add(c);
		
		Array<BoardListener> cs = new Array<BoardListener>();
		if (!reverse) {
			// The appended copy of the first cell lets the last cell take the first's old value in
			// the same loop. All tags are read before any write, so each write uses the value from
			// before the shift.
			cells.add(new CellData(cells.first()));
			for (CellData p : cells) {
				p.tag = grid[p.x][p.y];
			}
			for (int i=0; i<cells.size-1; ++i) {
				CellData p = cells.get(i);
				CellData p2 = cells.get(i+1);
				// Two REMOVED neighbours need no write and no listener call.
				if (p.tag==REMOVED && p2.tag==REMOVED)
					continue;
				grid[p.x][p.y] = p2.tag;
				// Reported as the tag moving from p2 to p.
				BoardListener c = firstAcceptingListener(p2, p, transform);
				if (c!=null)
					cs.add(c);
			}
		} else {
			// The mirror case: a copy of the last cell goes in front, and the loop walks backward.
			cells.insert(0, new CellData(cells.peek()));
			for (CellData p : cells) {
				p.tag = grid[p.x][p.y];
			}
			for (int i=cells.size-1; i>0; --i) {
				CellData p = cells.get(i);
				CellData p2 = cells.get(i-1);
				if (p.tag==REMOVED && p2.tag==REMOVED)
					continue;
				grid[p.x][p.y] = p2.tag;
				BoardListener c = firstAcceptingListener(p2, p, transform);
				if (c!=null)
					cs.add(c);
			}
		}
		
		// Each accepted move adds its listener, so one listener may get onBoardChanged several
		// times.
		for  (BoardListener listener : cs) {
			listener.onBoardChanged();
		}
		}
	}
	
	/**
	 * Lifts every tile off the board and puts them back at random so that at least one linkable
	 * pair exists. While all tile cells are EMPTY, findPath compares EMPTY with EMPTY, so only the
	 * REMOVED cells decide whether two positions can link.
	 */
	public final void shuffle() {
		Array<CellData> tiles = new Array<CellData>();
		for	(int x=0; x<width; ++x) {
			for	(int y=0; y<height; ++y) {
				if (grid[x][y] < 0)
					continue;
				CellData cell = new CellData(x,y);
				cell.tag = grid[x][y];
				tiles.add(cell);
				grid[x][y] = EMPTY;
			}
		}
		
		// cell0 is a target position. Its own tile stays in the pool and is placed again later.
		CellData cell0 = tiles.get(random.nextInt(tiles.size));
		
		// These are positions reachable from cell0 through REMOVED cells.
		Array<CellData> candidates = new Array<CellData>();
		for (CellData cell1 : tiles)
			if (cell0!=cell1 && findPath(cell0, cell1)!=null)
				candidates.add(cell1);
		
		CellData cell1 = candidates.get(random.nextInt(candidates.size));

		// The tag comes from a random tile, so tags with more tiles are picked more often. Two
		// tiles of it, cell2 and cell3, are then drawn.
		int tag = tiles.get(random.nextInt(tiles.size)).tag;
		candidates.clear();
		for (CellData cell2 : tiles)
			if (cell2.tag==tag)
				candidates.add(cell2);
		
		CellData cell2 = candidates.get(random.nextInt(candidates.size));
		// Taking cell2 out of candidates keeps cell3 from being the same tile.
		candidates.removeValue(cell2, true);
		CellData cell3 = candidates.get(random.nextInt(candidates.size));
		tiles.removeValue(cell2, true);
		tiles.removeValue(cell3, true);
		
		// The chosen pair goes onto the two linked positions, so that pair can be matched.
		grid[cell0.x][cell0.y] = grid[cell1.x][cell1.y] = tag;
		Array<BoardListener> cs = new Array<BoardListener>();
		// Reported as moves from the old spots of cell2 and cell3 to cell0 and cell1.
		BoardListener c = firstAcceptingListener(cell2, cell0, Interpolation.linear);
		if (c!=null)
			cs.add(c);
		c = firstAcceptingListener(cell3, cell1, Interpolation.linear);
		if (c!=null)
			cs.add(c);
		
		// Each remaining EMPTY cell takes a random tile from the pool. The pool holds exactly one
		// tile per such cell when every EMPTY cell came from a lifted tile.
		for	(int x=0; x<width; ++x) {
			for	(int y=0; y<height; ++y) {
				if (grid[x][y]!=EMPTY)
					continue;

				CellData cellA = tiles.get(random.nextInt(tiles.size));
				tiles.removeValue(cellA, true);
				grid[x][y] = cellA.tag;
				c = firstAcceptingListener(cellA, new CellData(x,y), Interpolation.linear);
				if (c!=null)
					cs.add(c);
			}
		}
		
		for  (BoardListener listener : cs) {
			listener.onBoardChanged();
		}
	}
	
	/**
	 * Only EMPTY cells are filled, two at a time with the same tag. pairs must not be tiles. With
	 * angles false, rotations are left as they were.
	 */
	public final void initPairs(int[] pairs, boolean angles) {
		// Fills EMPTY cells in two rounds. First each tag in pairs gets pairCount pairs, then the
		// leftover cells go in pairs to distinct random tags. Every step takes two cells, so an
		// even count of EMPTY cells is expected.
		colors = pairs;
		
		pairPositions = new HashMap<Integer, ArrayList<Integer>>();
		// max counts the cells given to each tag index. colorIndices lists the tag indices that
		// have not yet had an extra pair.
		int[] max = new int[pairs.length];
		ArrayList<Integer> colorIndices = new ArrayList<Integer>();
		for (int i=0; i<max.length; ++i) {
			max[i] = 0;
			colorIndices.add(i);
			pairPositions.put(pairs[i], new ArrayList<Integer>());
		}
		
		// cell positions are encoded as x*height+y
		ArrayList<Integer> emptyCells = new ArrayList<Integer>();
		// Example: with height 10, cell (3,4) is stored as 34 and read back as 34/10 and 34%10.
		for (int x=0; x<width; ++x) {
			for (int y=0; y<height; ++y) {
				if (grid[x][y]==FlowBoard.EMPTY) {
					emptyCells.add(x*height+y);
				}
			}
		}

		// With 42 EMPTY cells and 4 tags, 0.5*42/4 = 5.25 floors to 5 pairs each, which fills 40
		// cells. The leftover count is always below 2*pairs.length, so the second round never runs
		// out of tag indices.
		int pairCount = (int) Math.floor(0.5f * emptyCells.size()/pairs.length);
		for (int i=0; i<pairCount; ++i) {
			for (int j=0; j<pairs.length; ++j) {
				int tag = pairs[j];
				
				int randomIndex = random.nextInt(emptyCells.size());
				int pos = emptyCells.get(randomIndex);
				pairPositions.get(tag).add(pos);
				// The cast makes ArrayList remove this value rather than the element at index pos.
				emptyCells.remove((Integer) pos);
				grid[pos/height][pos%height] = tag;
				if (angles)
					rotations[pos/height][pos%height] = rotationOptions[random.nextInt(rotationOptions.length)];

				
				randomIndex = random.nextInt(emptyCells.size());
				pos = emptyCells.get(randomIndex);
				pairPositions.get(tag).add(pos);
				emptyCells.remove((Integer) pos);
				grid[pos/height][pos%height] = tag;
				if (angles)
					rotations[pos/height][pos%height] = rotationOptions[random.nextInt(rotationOptions.length)];
				
				max[j] += 2;
			}
		}

		// In the example, the last 2 cells go to one random tag, which then leaves colorIndices,
		// so no tag gets two extra pairs.
		while (emptyCells.size() > 0) {
			int randomColorIndex = random.nextInt(colorIndices.size());
			int randomColor = pairs[colorIndices.get(randomColorIndex)];
			
			int randomIndex = random.nextInt(emptyCells.size());
			int pos = emptyCells.get(randomIndex);
			pairPositions.get(randomColor).add(pos);
			emptyCells.remove((Integer) pos);
			grid[pos/height][pos%height] = randomColor;
			if (angles)
				rotations[pos/height][pos%height] = rotationOptions[random.nextInt(rotationOptions.length)];
			
			randomIndex = random.nextInt(emptyCells.size());
			pos = emptyCells.get(randomIndex);
			pairPositions.get(randomColor).add(pos);
			emptyCells.remove((Integer) pos);
			grid[pos/height][pos%height] = randomColor;
			if (angles)
				rotations[pos/height][pos%height] = rotationOptions[random.nextInt(rotationOptions.length)];
			
			max[colorIndices.get(randomColorIndex)] += 2;
			colorIndices.remove(randomColorIndex);
		}
		
		String str = "\n";
		for (int i=0; i<max.length; ++i)
			str += pairs[i] + "("+max[i]+"),  ";
		
		for (Integer i : pairPositions.keySet()) {
			ArrayList<Integer> al = pairPositions.get(i);
			str += "\n" + i + ": ";
			for (Integer j : al)
				str += "("+(j/height)+","+(j%height)+")";
		}
	}
	
	/**
	 * Logs under the tag board. Each printed line is one x column, with y rising from 0.
	 */
	public final void dumpGrid() {
		String str = "\n"+ width + "," +height+"\n";		
		for (int x=0; x<width; ++x) {
			for (int y=0; y<height; ++y) {
				str += grid[x][y] + "\t";
			}
			str += "\n";
		}
		Gdx.app.log("board", str);
	}
	
	public final boolean hasPair() {
		return findPair()!=null;
	}
	
	/**
	 * Only interior cells count, and the border is ignored. An EMPTY cell also makes the board not
	 * cleared.
	 */
	public final boolean isCleared() {
		for	(int x=1; x<width-1; ++x) {
			for	(int y=1; y<height-1; ++y) {
				if (grid[x][y] != REMOVED) {
					return false;
				}
			}
		}
		return true;
	}

	// looks for a two-corner path that leaves the area between the cells
	private Set<CellData> findRoute(CellData a, CellData b) {
		{
			// Orders the pair so a has the larger x. The first two searches use this order to find
			// links that go out past the left or right of both cells.
			CellData t = a.x>b.x ? a : b;
			b = a.x>b.x ? b : a;
			a = t;
		}
		
		Set<CellData> hashSet = new HashSet<CellData>();		
		// Walks left from b along its row while cells are REMOVED. At a column where a's row is
		// open too, it checks the row leg to a and the column leg. A blocked leg to a ends the
		// walk, since every farther column needs that same stretch. A blocked column leg only
		// skips this column.
		for (int x=b.x-1; x>=0; --x) {
			if (grid[x][b.y] != REMOVED)
				break;
			hashSet.add(new CellData(x, b.y));
			if (grid[x][a.y] == REMOVED) {
				Set<CellData> subSet = straightCells(new CellData(x, a.y), new CellData(a.x, a.y));
				if (subSet==null)
					break;
				Set<CellData> subSet2 = straightCells(new CellData(x, b.y), new CellData(x, a.y));
				if (subSet2==null)
					continue;

				for (CellData c : subSet2)
					hashSet.add(c);
				for (CellData c : subSet)
					hashSet.add(c);
				hashSet.add(new CellData(x, a.y));
				return hashSet;
			}
		}
		
		// Same search to the right of both cells, starting from a.
		hashSet.clear();		
		for (int x=a.x+1; x<width; ++x) {
			if (grid[x][a.y] != REMOVED)
				break;
			hashSet.add(new CellData(x, a.y));
			if (grid[x][b.y] == REMOVED) {
				Set<CellData> subSet = straightCells(new CellData(x, b.y), new CellData(b.x, b.y));
				if (subSet==null)
					break;
				Set<CellData> subSet2 = straightCells(new CellData(x, a.y), new CellData(x, b.y));
				if (subSet2==null)
					continue;

				for (CellData c : subSet2)
					hashSet.add(c);
				for (CellData c : subSet)
					hashSet.add(c);
				hashSet.add(new CellData(x, b.y));
				return hashSet;
			}
		}



		{
			// Reorders so a has the larger y for the two searches that go out past both cells
			// along their columns.
			CellData t = b.y>a.y ? b : a;
			b = b.y>a.y ? a : b;
			a = t;
		}
		
		hashSet.clear();		
		// Walks from b toward y 0 along its column, testing the same way as the row searches.
		for (int y=b.y-1; y>=0; --y) {
			if (grid[b.x][y] != REMOVED)
				break;
			hashSet.add(new CellData(b.x, y));
			if (grid[a.x][y] == REMOVED) {
				Set<CellData> subSet = straightCells(new CellData(a.x, y), new CellData(a.x, a.y));
				if (subSet==null)
					break;
				Set<CellData> subSet2 = straightCells(new CellData(a.x, y), new CellData(b.x, y));
				if (subSet2==null)
					continue;

				for (CellData c : subSet2)
					hashSet.add(c);
				for (CellData c : subSet)
					hashSet.add(c);
				hashSet.add(new CellData(a.x, y));
				return hashSet;
			}
		}
		
		hashSet.clear();		
		// Walks from a toward height-1 along its column.
		for (int y=a.y+1; y<height; ++y) {
			if (grid[a.x][y] != REMOVED)
				break;
			hashSet.add(new CellData(a.x, y));
			if (grid[b.x][y] == REMOVED) {
				Set<CellData> subSet = straightCells(new CellData(b.x, y), new CellData(b.x, b.y));
				if (subSet==null)
					break;
				Set<CellData> subSet2 = straightCells(new CellData(b.x, y), new CellData(a.x, y));
				if (subSet2==null)
					continue;

				for (CellData c : subSet2)
					hashSet.add(c);
				for (CellData c : subSet)
					hashSet.add(c);

				hashSet.add(new CellData(b.x, y));
				return hashSet;
			}
		}
		
		// No route of up to two corners exists.
		return null;
	}
	/**
	 * Returns the cells the link passes over, never a or b themselves. An empty set means the two
	 * cells touch, and null means there is no link. It tries a straight line, then one corner,
	 * then two corners inside the box the pair spans, then findRoute outside it. The first route
	 * found is returned.
	 */
	public final Set<CellData> findPath(CellData a, CellData b) {
		CellData i, j;
		
		// Different values never link. Two EMPTY cells do, which shuffle relies on.
		if (grid[a.x][a.y] != grid[b.x][b.y])
			return null;

		Set<CellData> segments = straightCells(a, b);
		if (segments!=null)
			return segments;
			
		// check paths with a single corner
		{
			// i is the cell with the larger y, and j the one with the smaller y.
			i = a.y>b.y ? a : b;
			j = a.y>b.y ? b : a;

			Set<CellData> subSet;
			// The corner (j.x, i.y) must itself be REMOVED, because straightCells excludes its end
			// cells.
			if (      grid[j.x][i.y] == REMOVED  
					&& (segments = straightCells(new CellData(j.x, j.y), new CellData(j.x, i.y)))!=null
					&& (subSet = straightCells(new CellData(j.x, i.y), new CellData(i.x, i.y)))!=null) 
			{
				for (CellData c : subSet)
					segments.add(c);
				segments.add(new CellData(j.x, i.y));
				return segments;
			}
			
			// The other corner, (i.x, j.y), is tested the same way.
			if (grid[i.x][j.y] == REMOVED) {
				segments = straightCells(new CellData(i.x, i.y), new CellData(i.x, j.y));
				if (segments!=null) {
					subSet = straightCells(new CellData(i.x, j.y), new CellData(j.x, j.y));
					if (subSet!=null) {
						for (CellData c : subSet)
							segments.add(c);
						segments.add(new CellData(i.x, j.y));
						return segments;
					}
				}
			}
		}

		// check paths with two corners between the cells
		{
			i = a.y>b.y ? a : b;
			j = a.y>b.y ? b : a;

			// Climbs column j.x from j. At each row y it tries a row leg to column i.x and a
			// column leg to i. A blocked cell in column j.x ends the climb.
			segments =  new HashSet<CellData>();
			// check(-,|,-)
			int startJy = j.y+1;
			for	(int y=startJy; y<=i.y-1; ++y) {
				if (grid[j.x][y] != REMOVED)
					break;
				segments.add(new CellData(j.x, y));
				Set<CellData> subSet = straightCells(new CellData(j.x, y), new CellData(i.x, y));
				if (subSet==null)
					continue;

				if (grid[i.x][y] == REMOVED) {
					Set<CellData> subSet2 = straightCells(new CellData(i.x, y), new CellData(i.x, i.y));
					if (subSet2==null)
						continue;

					for (CellData c : subSet)
						segments.add(c);
					for (CellData c : subSet2)
						segments.add(c);
					segments.add(new CellData(i.x, y));
					return segments;
				}
			}
			
			segments =  new HashSet<CellData>();
			// check (|,-,|)
			if (j.x > i.x) {
				for	(int x=j.x-1; x>=i.x+1; --x) {
					if (grid[x][j.y] != REMOVED)
						break;
					segments.add(new CellData(x, j.y));
					if (grid[x][i.y] == REMOVED) {
						Set<CellData> subSet = straightCells(new CellData(x, j.y), new CellData(x, i.y));
						if (subSet==null)
							continue;
						Set<CellData> subSet2 = straightCells(new CellData(x, i.y), new CellData(i.x, i.y));
						if (subSet2==null)
							continue;
						
						for (CellData c : subSet)
							segments.add(c);
						for (CellData c : subSet2)
							segments.add(c);
						segments.add(new CellData(x, i.y));
						return segments;
					}
				}
			} else {
				for	(int x=j.x+1; x<=i.x-1; ++x) {
					if (grid[x][j.y] != REMOVED)
						break;
					segments.add(new CellData(x, j.y));
					if (grid[x][i.y] == REMOVED) {
						Set<CellData> subSet = straightCells(new CellData(x, j.y), new CellData(x, i.y));
						if (subSet==null)
							continue;
						Set<CellData> subSet2 = straightCells(new CellData(x, i.y), new CellData(i.x, i.y));
						if (subSet2==null)
							continue;

						for (CellData c : subSet)
							segments.add(c);
						for (CellData c : subSet2)
							segments.add(c);
						segments.add(new CellData(x, i.y));
						return segments;
					}
				}
			}
			
			segments = null;
		}

		// Falls back to routes outside the box.
		segments = findRoute(a, b);
		return segments;
	}

	/**
	 * Returns the cells strictly between a and b on one row or column, all of which must be
	 * REMOVED. Returns null if one is not, or if a and b share neither row nor column. Neighbours,
	 * or a equal to b, give an empty set. Example: (2,3) to (6,3) checks x 3 to 5.
	 */
	private Set<CellData> straightCells(CellData a, CellData b) {
		Set<CellData> segments = null;
		if (a.x==b.x) {
			int min = a.y < b.y ? a.y : b.y;
			int max = a.y > b.y ? a.y : b.y;
			if (max==min+1)
				return new HashSet<CellData>();
			segments = new HashSet<CellData>();
			for	(int i=min+1; i<=max-1; ++i) {
				if (grid[a.x][i] == REMOVED) {
					segments.add(new CellData(a.x, i));
				} else {
					segments = null;
					break;
				}
			}
		} else if (a.y==b.y) {
			int min = a.x < b.x ? a.x : b.x;
			int max = a.x > b.x ? a.x : b.x;
			if (max==min+1)
				return new HashSet<CellData>();
			segments = new HashSet<CellData>();
			for	(int i=min+1; i<=max-1; ++i) {
				if (grid[i][a.y] == REMOVED) {
					segments.add(new CellData(i, a.y));
				} else {
					segments = null;
					break;
				}
			}
		}
		return segments;
	}

	/**
	 * Writes one random tag from colors into both cells, whatever they held, and returns it.
	 * colors must be set first. No listener is called.
	 */
	public final int fillPair(CellData a, CellData b, boolean angles) {
		synchronized(this) {
			int tag = colors[random.nextInt(colors.length)];
			grid[a.x][a.y] = tag;
			grid[b.x][b.y] = tag;
			if (angles) {
				rotations[a.x][a.y] = rotationOptions[random.nextInt(rotationOptions.length)];
				rotations[b.x][b.y] = rotationOptions[random.nextInt(rotationOptions.length)];
			} else {
				rotations[a.x][a.y] = 0;
				rotations[b.x][b.y] = 0;
			}
			return tag;
		}
	}
	
	public final int[] getColors() {
		return colors;
	}

	public final void setColors(int pairs[]) {
		colors = pairs;
	}
	
	/**
	 * Only tags above 0 are listed.
	 */
	public final Array<CellData> listColoredCells() {
		// Scans only the interior, so border cells are never listed.
		Array<CellData> cells = new Array<CellData>();
		for (int x=1; x<width-1; ++x) 
			for (int y=1; y<height-1; ++y) {
				if (grid[x][y] > 0) {
					cells.add(new CellData(x, y));
				}
			}
		return cells;
	}

	// composite shapes are resolved into simpler ones and handled on the next pass
	public final void removePair(CellData a, CellData b, PathShape shape) {
		// Each pass marks the pair REMOVED and dispatches on shape. Shapes that slide do so and
		// return. Composite shapes replace shape and break, so the loop runs again with a simpler
		// shape. Every replacement is a shape that returns, so there are at most two passes, and
		// writing REMOVED again on the second pass changes nothing.
		for (;true;) {
			grid[a.x][a.y] = REMOVED;
			grid[b.x][b.y] = REMOVED;
			rotations[a.x][a.y] = 0;
			rotations[b.x][b.y] = 0;
			
			switch (shape) {
			// When both cells slide the same way, the cell whose line cannot reach the other goes
			// first, so the second gap is still in place when its turn comes. Here j has the
			// smaller x, and its line covers only columns 1..j.x.
			case Down: {
					CellData i, j;

					if (a.x>b.x) {
						i = a;
						j = b;
					} else {
						i = b;
						j = a;
					}
							
					slideCell(j, PathShape.Down);
					slideCell(i, PathShape.Down);
				}
				return;
				
			// j has the larger x, and its line covers columns j.x..width-2, which leaves i alone.
			case Top: {
					CellData i, j;

					if (a.x<b.x) {
						i = a;
						j = b;
					} else {
						i = b;
						j = a;
					}
							slideCell(j, PathShape.Top);
							slideCell(i, PathShape.Top);
				}
				return;
				
			// j has the larger y, and its line runs toward height-2, away from i.
			case Left: {
					CellData i, j;

					if (a.y<b.y) {
						i = a;
						j = b;
					} else {
						i = b;
						j = a;
					}
							slideCell(j, PathShape.Left);
							slideCell(i, PathShape.Left);
				}
				return;
				
			// j has the smaller y, and its line covers rows 1..j.y.
			case Right: {
					CellData i, j;

					if (a.y>b.y) {
						i = a;
						j = b;
					} else {
						i = b;
						j = a;
					}
							slideCell(j, PathShape.Right);
							slideCell(i, PathShape.Right);
				}
				return;
				
			// Compares x with width/2. With width 10, columns 0 to 4 are one side and 5 to 9 the
			// other.
			case HorizontalLeftRight:
				if (a.x<width/2) {
					if (b.x<width/2) {
						shape = PathShape.Left;
					} else {
						shape = PathShape.LeftRight;
					}
				} else {
					if (b.x<width/2) {
						shape = PathShape.RightLeft;
					} else {
						shape = PathShape.Right;
					}
				}
				break;
				
			case HorizontalRightLeft:
				if (a.x<width/2) {
					if (b.x<width/2) {
						shape = PathShape.Right;
					} else {
						shape = PathShape.RightLeft;
					}
				} else {
					if (b.x<width/2) {
						shape = PathShape.LeftRight;
					} else {
						shape = PathShape.Left;
					}
				}
				break;
				
			// Same split on y against height/2. The pair's halves choose one of four shapes.
			case VerticalDownTop:
				if (a.y<height/2) {
					if (b.y<height/2) {
						shape = PathShape.Down;
					} else {
						shape = PathShape.DownTop;
					}
				} else {
					if (b.y<height/2) {
						shape = PathShape.TopDown;
					} else {
						shape = PathShape.Top;
					}
				}
				break;
				
			case VerticalDownLeft:
				if (a.y<height/2) {
					if (b.y<height/2) {
						shape = PathShape.Down;
					} else {
						shape = PathShape.DownLeft;
					}
				} else {
					if (b.y<height/2) {
						shape = PathShape.LeftDown;
					} else {
						shape = PathShape.Left;
					}
				}
				break;
				
			// Mixes that no single shape covers slide each cell directly and return.
			case VerticalDownRight:
				if (a.y<height/2) {
					if (b.y<height/2) {
						shape = PathShape.Down;
					} else {
						slideCell(a, PathShape.Down);
						slideCell(b, PathShape.RightHalf);
						return;
					}
				} else {
					if (b.y<height/2) {
						slideCell(a, PathShape.RightHalf);
						slideCell(b, PathShape.Down);
						return;
					} else {
						// Both branches make j the cell with the smaller y and slide it first. A
						// RightHalf line runs from row h up to its cell, so j's line stays clear
						// of i.
						if (a.y>b.y) {
							CellData i, j;

							if (a.y>b.y) {
								i = a;
								j = b;
							} else {
								i = b;
								j = a;
							}
									slideCell(j, PathShape.RightHalf);
									slideCell(i, PathShape.RightHalf);
						} else {
							CellData i, j;

							if (a.y>b.y) {
								i = a;
								j = b;
							} else {
								i = b;
								j = a;
							}
									slideCell(j, PathShape.RightHalf);
									slideCell(i, PathShape.RightHalf);
						}
						
						return;
					}
				}
				break;
				
			case VerticalTopDown:
				if (a.y<height/2) {
					if (b.y<height/2) {
						shape = PathShape.Top;
					} else {
						shape = PathShape.TopDown;
					}
				} else {
					if (b.y<height/2) {
						shape = PathShape.DownTop;
					} else {
						shape = PathShape.Down;
					}
				}
				break;
				
			case VerticalTopLeft:
				if (a.y<height/2) {
					if (b.y<height/2) {
						shape = PathShape.Top;
					} else {
						shape = PathShape.TopLeft;
					}
				} else {
					if (b.y<height/2) {
						shape = PathShape.LeftTop;
					} else {
						shape = PathShape.Left;
					}
				}
				break;
				
			case VerticalTopRight:
				if (a.y<height/2) {
					if (b.y<height/2) {
						shape = PathShape.Top;
					} else {
						slideCell(a, PathShape.Top);
						slideCell(b, PathShape.RightHalf);
						return;
					}
				} else {
					if (b.y<height/2) {
						slideCell(a, PathShape.RightHalf);
						slideCell(b, PathShape.Top);
						return;
					} else {
						if (a.y>b.y) {
							CellData i, j;

							if (a.y>b.y) {
								i = a;
								j = b;
							} else {
								i = b;
								j = a;
							}
									slideCell(j, PathShape.RightHalf);
									slideCell(i, PathShape.RightHalf);
						} else {
							CellData i, j;

							if (a.y>b.y) {
								i = a;
								j = b;
							} else {
								i = b;
								j = a;
							}
									slideCell(j, PathShape.RightHalf);
									slideCell(i, PathShape.RightHalf);
						}
						
						return;
					}
				}
				break;
				
			// LeftHalf lines run from their cell up to row h-1, so j, with the larger y, goes
			// first.
			case VerticalLeftTop:
				if (a.y<height/2) {
					if (b.y<height/2) {
						CellData i, j;

						if (a.y<b.y) {
							i = a;
							j = b;
						} else {
							i = b;
							j = a;
						}
								slideCell(j, PathShape.LeftHalf);
								slideCell(i, PathShape.LeftHalf);
						return;
					} else {
						slideCell(a, PathShape.LeftHalf);
						slideCell(b, PathShape.Top);
						return;
					}
				} else {
					if (b.y<height/2) {
						slideCell(a, PathShape.Top);
						slideCell(b, PathShape.LeftHalf);
						return;
					} else {
						shape = PathShape.Top;
					}
				}
				break;
				
			case VerticalLeftDown:
				if (a.y<height/2) {
					if (b.y<height/2) {
						CellData i, j;

						if (a.y<b.y) {
							i = a;
							j = b;
						} else {
							i = b;
							j = a;
						}
								slideCell(j, PathShape.LeftHalf);
								slideCell(i, PathShape.LeftHalf);
						return;
					} else {
						slideCell(a, PathShape.LeftHalf);
						slideCell(b, PathShape.Down);
						return;
					}
				} else {
					if (b.y<height/2) {
						slideCell(a, PathShape.Down);
						slideCell(b, PathShape.LeftHalf);
						return;
					} else {
						shape = PathShape.Down;
					}
				}
				break;
				
			case VerticalLeftRight:
				if (a.y<height/2) {
					if (b.y<height/2) {
						shape = PathShape.Right;
					} else {
						shape = PathShape.RightLeft;
					}
				} else {
					if (b.y<height/2) {
						shape = PathShape.LeftRight;
					} else {
						shape = PathShape.Left;
					}
				}
				break;
				
			case VerticalRightTop:
				if (a.y<height/2) {
					if (b.y<height/2) {
						shape = PathShape.Right;
					} else {
						shape = PathShape.RightTop;
					}
				} else {
					if (b.y<height/2) {
						shape = PathShape.TopRight;
					} else {
						shape = PathShape.Top;
					}
				}
				break;
				
			case VerticalRightDown:
				if (a.y<height/2) {
					if (b.y<height/2) {
						shape = PathShape.Right;
					} else {
						shape = PathShape.RightDown;
					}
				} else {
					if (b.y<height/2) {
						shape = PathShape.DownRight;
					} else {
						shape = PathShape.Down;
					}
				}
				break;
				
			// a slides the first way and b the second, with no ordering applied.
			case LeftTop:
				slideCell(a, PathShape.Left);
				slideCell(b, PathShape.Top);
				return;
			case LeftRight:
				slideCell(a, PathShape.Left);
				slideCell(b, PathShape.Right);
				return;
			case LeftDown:
				slideCell(a, PathShape.Left);
				slideCell(b, PathShape.Down);
				return;
			case LeftD1Up:
				slideCell(a, PathShape.Left);
				slideCell(b, PathShape.D1Up);
				return;
			case LeftD2Up:
				slideCell(a, PathShape.Left);
				slideCell(b, PathShape.D2Up);
				return;
			case LeftD1Down:
				slideCell(a, PathShape.Left);
				slideCell(b, PathShape.D1Down);
				return;
			case LeftD2Down:
				slideCell(a, PathShape.Left);
				slideCell(b, PathShape.D2Down);
				return;
				
			case RightTop:
				slideCell(a, PathShape.Right);
				slideCell(b, PathShape.Top);
				return;
			case RightLeft:
				slideCell(a, PathShape.Right);
				slideCell(b, PathShape.Left);
				return;
			case RightDown:
				slideCell(a, PathShape.Right);
				slideCell(b, PathShape.Down);
				return;
			case RightD1Up:
				slideCell(a, PathShape.Right);
				slideCell(b, PathShape.D1Up);
				return;
			case RightD2Up:
				slideCell(a, PathShape.Right);
				slideCell(b, PathShape.D2Up);
				return;
			case RightD1Down:
				slideCell(a, PathShape.Right);
				slideCell(b, PathShape.D1Down);
				return;
			case RightD2Down:
				slideCell(a, PathShape.Right);
				slideCell(b, PathShape.D2Down);
				return;
				
			case TopLeft:
				slideCell(a, PathShape.Top);
				slideCell(b, PathShape.Left);
				return;
			case TopRight:
				slideCell(a, PathShape.Top);
				slideCell(b, PathShape.Right);
				return;
			case TopDown:
				slideCell(a, PathShape.Top);
				slideCell(b, PathShape.Down);
				return;
			case TopD1Up:
				slideCell(a, PathShape.Top);
				slideCell(b, PathShape.D1Up);
				return;
			case TopD2Up:
				slideCell(a, PathShape.Top);
				slideCell(b, PathShape.D2Up);
				return;
			case TopD1Down:
				slideCell(a, PathShape.Top);
				slideCell(b, PathShape.D1Down);
				return;
			case TopD2Down:
				slideCell(a, PathShape.Top);
				slideCell(b, PathShape.D2Down);
				return;
				
			case DownTop:
				slideCell(a, PathShape.Down);
				slideCell(b, PathShape.Top);
				return;
			case DownRight:
				slideCell(a, PathShape.Down);
				slideCell(b, PathShape.Right);
				return;
			case DownLeft:
				slideCell(a, PathShape.Down);
				slideCell(b, PathShape.Left);
				return;
			case DownD1Up:
				slideCell(a, PathShape.Down);
				slideCell(b, PathShape.D1Up);
				return;
			case DownD2Up:
				slideCell(a, PathShape.Down);
				slideCell(b, PathShape.D2Up);
				return;
			case DownD1Down:
				slideCell(a, PathShape.Down);
				slideCell(b, PathShape.D1Down);
				return;
			case DownD2Down:
				slideCell(a, PathShape.Down);
				slideCell(b, PathShape.D2Down);
				return;
			
			// j has the smaller y, and its line runs toward smaller x and y, away from i.
			case D1Down: {
					CellData i, j;

					if (a.y>b.y) {
						i = a;
						j = b;
					} else {
						i = b;
						j = a;
					}
							slideCell(j, PathShape.D1Down);
							slideCell(i, PathShape.D1Down);
				}
				return;
			
			// j has the larger y, and its line runs toward larger y, away from i.
			case D2Down: {
					CellData i, j;

					if (a.y<b.y) {
						i = a;
						j = b;
					} else {
						i = b;
						j = a;
					}
							slideCell(j, PathShape.D2Down);
							slideCell(i, PathShape.D2Down);
				}
				return;
			
			// j has the larger y, and its line runs toward larger x and y.
			case D1Up: {
					CellData i, j;

					if (a.y<b.y) {
						i = a;
						j = b;
					} else {
						i = b;
						j = a;
					}
							slideCell(j, PathShape.D1Up);
							slideCell(i, PathShape.D1Up);
				}
				return;
			
			// j has the smaller y, and its line runs toward smaller y.
			case D2Up: {
					CellData i, j;

					if (a.y>b.y) {
						i = a;
						j = b;
					} else {
						i = b;
						j = a;
					}
							slideCell(j, PathShape.D2Up);
							slideCell(i, PathShape.D2Up);
				}
				return;
				
			// D2UpHalf lines stay in rows h and above. j, with the smaller y, slides first when
			// both cells are there.
			case VerticalUp2Up:
				if (a.y<height/2) {
					if (b.y<height/2) {
						shape = PathShape.Top;
					} else {
						slideCell(a, PathShape.Top);
						slideCell(b, PathShape.D2UpHalf);
						return;
					}
				} else {
					if (b.y<height/2) {
						slideCell(a, PathShape.D2UpHalf);
						slideCell(b, PathShape.Top);
						return;
					} else {
						{
							CellData i, j;

							if (a.y>b.y) {
								i = a;
								j = b;
							} else {
								i = b;
								j = a;
							}
									slideCell(j, PathShape.D2UpHalf);
									slideCell(i, PathShape.D2UpHalf);
						}
						
						return;
					}
				}
				break;
				
			case VerticalUp1Up:
				if (a.y<height/2) {
					if (b.y<height/2) {
						shape = PathShape.Top;
					} else {
						slideCell(a, PathShape.Top);
						slideCell(b, PathShape.D1Up);
						return;
					}
				} else {
					if (b.y<height/2) {
						slideCell(a, PathShape.D1Up);
						slideCell(b, PathShape.Top);
						return;
					} else {
						shape = PathShape.D1Up;
					}
				}
				break;
				
			case VerticalDown2Down:
				if (a.y<height/2) {
					if (b.y<height/2) {
						shape = PathShape.Down;
					} else {
						slideCell(a, PathShape.Down);
						slideCell(b, PathShape.D2Down);
						return;
					}
				} else {
					if (b.y<height/2) {
						slideCell(a, PathShape.D2Down);
						slideCell(b, PathShape.Down);
						return;
					} else {
						shape = PathShape.D2Down;
					}
				}
				break;
				
			case VerticalDown1Down:
				if (a.y<height/2) {
					if (b.y<height/2) {
						shape = PathShape.Down;
					} else {
						slideCell(a, PathShape.Down);
						slideCell(b, PathShape.D1DownHalf);
						return;
					}
				} else {
					if (b.y<height/2) {
						slideCell(a, PathShape.D1DownHalf);
						slideCell(b, PathShape.Down);
						return;
					} else {
						{
							CellData i, j;

							if (a.y>b.y) {
								i = a;
								j = b;
							} else {
								i = b;
								j = a;
							}
									slideCell(j, PathShape.D1DownHalf);
									slideCell(i, PathShape.D1DownHalf);
						}
						
						return;
					}
				}
				break;
				
			case Vertical2UpUp:
				if (a.y<height/2) {
					if (b.y<height/2) {
						shape = PathShape.D2Up;
					} else {
						slideCell(a, PathShape.D2Up);
						slideCell(b, PathShape.Top);
						return;
					}
				} else {
					if (b.y<height/2) {
						slideCell(a, PathShape.Top);
						slideCell(b, PathShape.D2Up);
						return;
					} else {
						shape = PathShape.Top;
					}
				}
				break;
				
			case Vertical1UpUp:
				if (a.y<height/2) {
					if (b.y<height/2) {
						CellData i, j;

						if (a.y<b.y) {
							i = a;
							j = b;
						} else {
							i = b;
							j = a;
						}
								slideCell(j, PathShape.D1UpHalf);
								slideCell(i, PathShape.D1UpHalf);
						return;
					} else {
						slideCell(a, PathShape.D1UpHalf);
						slideCell(b, PathShape.Top);
						return;
					}
				} else {
					if (b.y<height/2) {
						slideCell(a, PathShape.Top);
						slideCell(b, PathShape.D1UpHalf);
						return;
					} else {
						shape = PathShape.Top;
					}
				}
				break;
				
			case Vertical2DownDown:
				if (a.y<height/2) {
					if (b.y<height/2) {
						CellData i, j;

						if (a.y<b.y) {
							i = a;
							j = b;
						} else {
							i = b;
							j = a;
						}
								slideCell(j, PathShape.D2DownHalf);
								slideCell(i, PathShape.D2DownHalf);
						return;
					} else {
						slideCell(a, PathShape.D2DownHalf);
						slideCell(b, PathShape.Down);
						return;
					}
				} else {
					if (b.y<height/2) {
						slideCell(a, PathShape.Down);
						slideCell(b, PathShape.D2DownHalf);
						return;
					} else {
						shape = PathShape.Down;
					}
				}
				break;
				
			case Vertical1DownDown:
				if (a.y<height/2) {
					if (b.y<height/2) {
						shape = PathShape.D1Down;
					} else {
						slideCell(a, PathShape.D1Down);
						slideCell(b, PathShape.Down);
						return;
					}
				} else {
					if (b.y<height/2) {
						slideCell(a, PathShape.Down);
						slideCell(b, PathShape.D1Down);
						return;
					} else {
						shape = PathShape.Down;
					}
				}
				break;
				
			case Vertical1Down2Down:
				if (a.y<height/2) {
					if (b.y<height/2) {
						shape = PathShape.D1Down;
					} else {
						slideCell(a, PathShape.D1Down);
						slideCell(b, PathShape.D2Down);
						return;
					}
				} else {
					if (b.y<height/2) {
						slideCell(a, PathShape.D2Down);
						slideCell(b, PathShape.D1Down);
						return;
					} else {
						shape = PathShape.D2Down;
					}
				}
				break;
				
			case Vertical2Up1Up:
				if (a.y<height/2) {
					if (b.y<height/2) {
						shape = PathShape.D2Up;
					} else {
						slideCell(a, PathShape.D2Up);
						slideCell(b, PathShape.D1Up);
						return;
					}
				} else {
					if (b.y<height/2) {
						slideCell(a, PathShape.D1Up);
						slideCell(b, PathShape.D2Up);
						return;
					} else {
						shape = PathShape.D1Up;
					}
				}
				break;
				
			// Classic and any shape without a case end here with only the pair removed.
			default:
				return;
			}
		}
	}
	
	public final void clearListeners() {
		listeners.clear();
	}

	/**
	 * Collects interior cells that are REMOVED, not EMPTY ones.
	 */
	public final Array<CellData> listEmptyCells() {
		Array<CellData> emptyCells = new Array<CellData>();
		for (int x=1; x<width-1; ++x) 
			for (int y=1; y<height-1; ++y) {
				if (grid[x][y] == REMOVED) {
					emptyCells.add(new CellData(x, y));
				}
			}
		return emptyCells;
	}

	public final void removeListener(BoardListener listener) {
		listeners.remove(listener);
	}

	public final void addListener(BoardListener listener) {
		listeners.add(listener);
	}

	/**
	 * Asks listeners in HashSet order and returns the first that returns true for the move, or
	 * null. Listeners after it are not told.
	 */
	private BoardListener firstAcceptingListener(CellData cellA, CellData cellB, Interpolation transform) {
		BoardListener c = null;
		for  (BoardListener listener : listeners)
			if (listener.onPathDrawn(cellA, cellB, transform)) {
				c = listener;
				break;
			}
		return c;
	}
}
