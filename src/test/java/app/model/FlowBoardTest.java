package app.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.Harness;
import app.ui.MovingTile;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class FlowBoardTest {
	static final int R = FlowBoard.REMOVED;

	/** A board with the given cells as they are. */
	static FlowBoard board(int[][] cells) {
		return new FlowBoard(cells.length, cells[0].length, cells);
	}

	static Set<CellData> cells(int... xy) {
		Set<CellData> set = new HashSet<CellData>();
		for (int i = 0; i < xy.length; i += 2) {
			set.add(new CellData(xy[i], xy[i + 1]));
		}
		return set;
	}

	@Test
	public void pathsTakeAtMostTwoCornersThroughEmptyCellsOrAroundTheEdge() {
		FlowBoard board = board(new int[][] {
				{R, R, R, R, R, R},
				{R, 1, 5, 5, 1, R},
				{R, R, 6, 6, R, R},
				{R, 2, R, R, 3, R},
				{R, 7, 7, 2, 3, R},
				{R, R, R, R, R, R}});
		// the 5s wall off the straight line, so the route runs along the top edge
		assertEquals(cells(0, 1, 0, 2, 0, 3, 0, 4), board.findPath(new CellData(1, 1), new CellData(1, 4)));
		// neighbours join with no cell between them
		assertEquals(cells(), board.findPath(new CellData(3, 4), new CellData(4, 4)));
		// one corner: (3,1) -> (3,2) -> (3,3) -> down to (4,3)
		assertEquals(cells(3, 2, 3, 3), board.findPath(new CellData(3, 1), new CellData(4, 3)));
		// different faces never join
		assertNull(board.findPath(new CellData(1, 1), new CellData(3, 1)));
		// two corners inside the box: (1,1) right along row 2 is blocked, so down, across and up
		FlowBoard twoCorners = board(new int[][] {
				{9, 9, 9, 9, 9},
				{9, 1, 9, 1, 9},
				{9, R, R, R, 9},
				{9, 9, 9, 9, 9}});
		assertEquals(cells(2, 1, 2, 2, 2, 3), twoCorners.findPath(new CellData(1, 1), new CellData(1, 3)));
	}

	@Test
	public void newBoardsGetEvenPairsOfTheGivenFacesAndShufflesKeepThemWithAPairLeft() {
		FlowBoard board = new FlowBoard(8, 10);
		board.initPairs(new int[] {3, 7, 11, 12, 20}, true);
		Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
		for (int x = 0; x < 8; x++) {
			for (int y = 0; y < 10; y++) {
				boolean ring = x == 0 || y == 0 || x == 7 || y == 9;
				assertEquals(ring, board.grid[x][y] == R);
				counts.merge(board.grid[x][y], 1, Integer::sum);
			}
		}
		counts.remove(R);
		assertEquals(new HashSet<Integer>(Arrays.asList(3, 7, 11, 12, 20)), counts.keySet());
		for (int count : counts.values()) {
			assertEquals(0, count % 2);
		}
		int[] before = Harness.tiles(board);
		for (int i = 0; i < 20; i++) {
			board.shuffle();
			assertTrue(board.hasPair());
		}
		assertArrayEquals(before, Harness.tiles(board));
	}

	/**
	 * Tiles follow the shuffle of a board with no pair left and every slide shape, and no two
	 * tiles ever claim one cell.
	 */
	@Test
	public void tilesFollowTheBoardThroughSlidesAndShuffles() {
		for (FlowBoard.PathShape shape : FlowBoard.PathShape.values()) {
			// equal faces sit on different sides of the ring or one is walled in, so none join
			FlowBoard board = board(new int[][] {
					{R, R, R, R, R, R},
					{R, 0, 2, 3, 1, R},
					{R, 4, 7, 4, 5, R},
					{R, 3, 5, 6, 2, R},
					{R, 1, 6, 7, 0, R},
					{R, R, R, R, R, R}});
			assertFalse(board.hasPair());
			Map<MovingTile, Integer> faces = new HashMap<MovingTile, Integer>();
			MovingTile.PositionProvider provider = cell -> new Vector2(cell.y, cell.x);
			for (int x = 0; x < 6; x++) {
				for (int y = 0; y < 6; y++) {
					if (board.grid[x][y] >= 0) {
						MovingTile tile = new MovingTile(new TextureRegion(), new TextureRegion(), provider);
						tile.currentCell = new CellData(x, y);
						board.addListener(tile);
						faces.put(tile, board.grid[x][y]);
					}
				}
			}
			for (int round = 0; round < 6; round++) {
				CellData[] pair = Harness.pair(board);
				for (MovingTile tile : faces.keySet().toArray(new MovingTile[0])) {
					if (pair != null && Arrays.asList(pair).contains(tile.currentCell)) {
						board.removeListener(tile);
						faces.remove(tile);
					}
				}
				if (pair == null) {
					board.shuffle();
				} else {
					board.removePair(pair[0], pair[1], shape);
				}
				Set<CellData> claimed = new HashSet<CellData>();
				for (Map.Entry<MovingTile, Integer> tile : faces.entrySet()) {
					CellData cell = tile.getKey().currentCell;
					assertEquals(shape + " " + cell, (int) tile.getValue(), board.grid[cell.x][cell.y]);
					assertTrue(claimed.add(cell));
				}
				assertEquals(faces.size(), Harness.tiles(board).length);
			}
		}
	}

	/** A pair on one diagonal moves the next tile on that line two cells, into the far gap. */
	@Test
	public void pairsOnOneDiagonalSlideTheLineTwoCells() {
		FlowBoard.PathShape[] shapes = {FlowBoard.PathShape.D1Down, FlowBoard.PathShape.D1Up,
				FlowBoard.PathShape.VerticalDown1Down, FlowBoard.PathShape.Vertical1UpUp};
		// the pair's cells, the tile's cell, and the cell where it lands
		int[][] moves = {{2, 2, 3, 3, 1, 1, 3, 3}, {2, 2, 3, 3, 4, 4, 2, 2}, {2, 5, 3, 6, 1, 4, 3, 6}, {1, 1, 2, 2, 3, 3, 1, 1}};
		for (int i = 0; i < shapes.length; i++) {
			int[] m = moves[i];
			FlowBoard board = new FlowBoard(6, 8);
			board.grid[m[4]][m[5]] = 9;
			board.removePair(new CellData(m[0], m[1]), new CellData(m[2], m[3]), shapes[i]);
			assertEquals(shapes[i].toString(), 9, board.grid[m[6]][m[7]]);
		}
	}
}
