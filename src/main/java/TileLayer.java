/*
 * Holds a tile map as rows of sprite indices with a matching mask grid, and draws single tiles
 * through a SpriteSheet at tile-sized positions. It also keeps a fixed-size stack of rectangles
 * with mask values, seeded with three entries.
 */
import javax.microedition.lcdui.Graphics;

public final class TileLayer {

	private SpriteSheet tileDrawer;

	public byte[][] tileIndices, tileMask;

	public byte tileWidth, tileHeight;

	public boolean hasOffset;

	private short maxCells, cellCount;

	public short[] cellMask, cellX, cellY, cellWidth, cellHeight;

	public TileLayer(SpriteSheet sheet, byte[][] indices, byte[][] mask,
			int tileWidth, int tileHeight, int offsetX, int offsetY,
			int offsetWidth, int offsetHeight, int extraCells) {
		tileDrawer = sheet;
		tileIndices = indices;
		tileMask = mask;
		this.tileWidth = (byte) tileWidth;
		this.tileHeight = (byte) tileHeight;
		// cell stack init
		maxCells = (short) (3 + extraCells);
		cellCount = 0;
		cellMask = new short[maxCells];
		cellX = new short[maxCells];
		cellY = new short[maxCells];
		cellWidth = new short[maxCells];
		cellHeight = new short[maxCells];
		// These three calls fill the first three of the 3 + extraCells slots.
		addCell(0, 0, 0, tileWidth, tileHeight);
		addCell(3, 0, 0, tileWidth, tileHeight);
		addCell(3, offsetX, offsetY, offsetWidth, offsetHeight);
		// An offset counts only when both its width and its height are non-zero.
		if (offsetWidth != 0 && offsetHeight != 0) {
			hasOffset = true;
		} else {
			hasOffset = false;
		}
	}

	private void addCell(int mask, int x, int y, int width, int height) {
		cellMask[cellCount] = (short) mask;
		cellX[cellCount] = (short) x;
		cellY[cellCount] = (short) y;
		cellWidth[cellCount] = (short) width;
		cellHeight[cellCount] = (short) height;
		cellCount++;
	}

	/**
	 * Uses the length of row 0; 20 columns of 8-pixel tiles give 160.
	 */
	public final int pixelWidth() {
		return tileIndices[0].length * tileWidth;
	}

	public final int pixelHeight() {
		return tileIndices.length * tileHeight;
	}

	/**
	 * Bounds are checked against tileMask, and a tile out of range draws nothing. The destination
	 * is given in tiles, so dst (2, 3) with 16-pixel tiles lands at (32, 48).
	 */
	public final void drawTile(Graphics g, int tileX, int tileY, int dstX,
			int dstY) {
		if (tileX < 0 || tileX > tileMask[0].length - 1 || tileY < 0
				|| tileY > tileMask.length - 1) {
			return;
		}
		tileDrawer.draw(g, tileIndices[tileY][tileX], dstX * tileWidth, dstY
				* tileHeight);
	}
}
