/*
 * Scrolls a view across a wrap-around offscreen tile buffer and counts how many tile columns and
 * rows the scrolling has crossed. The constructor sizes the buffer to the view rounded down to
 * whole tiles plus two extra tiles each way. It then fills the buffer and calls reset. scroll
 * accumulates the offset, takes srcX and srcY as that offset modulo the buffer size, and updates
 * the shift counters and wrap flags. drawTiles then blits the buffer starting at srcX and srcY,
 * splitting it where it wraps. With tiled false, only offsetX and offsetY are kept and no buffer
 * is created.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollingBackground {
	public int offsetX;
	public int offsetY;
	public short viewX;
	public short viewY;
	public short viewWidth;
	public short viewHeight;
	public short tileCols;
	public short tileRows;
	/**
	 * tileOffsetX counts pixels scrolled past the first tracked tile column, and tileSlackX counts
	 * the pixels left before the view passes the buffer's last column. Every step in reset and
	 * scroll keeps their sum equal to bufferWidth minus viewWidth.
	 */
	private short tileOffsetX;
	private short tileSlackX;
	private short tileOffsetY;
	private short tileSlackY;
	public short tilesAcross;
	public short tilesDown;
	public short tileWidth;
	public short tileHeight;
	public short bufferWidth;
	public short bufferHeight;
	public short srcX;
	public short srcY;
	public short wrapCountX;
	public short wrapCountY;
	public short tileIndexX;
	public short tileIndexY;
	public short columnShift;
	public short rowShift;
	/**
	 * scroll sets these flags to true, and nothing in this class sets them back to false.
	 */
	public boolean wrappedLeft;
	public boolean wrappedRight;
	public boolean wrappedTop;
	public boolean wrappedBottom;
	public Image tileImage;
	public Graphics tileGraphics;
	public boolean tiled;

	public ScrollingBackground(int startX, int startY, int viewW, int viewH, int tileW, int tileH, int fillColor, boolean tiled) {
		this.viewX = (short) startX;
		this.viewY = (short) startY;
		this.viewWidth = (short) viewW;
		this.viewHeight = (short) viewH;
		this.tiled = tiled;
		if (!this.tiled)
			return;

		// With viewW 176 and tileW 16, tileCols is 12, tilesAcross is 13 and bufferWidth is 208,
		// leaving 32 pixels of slack beyond the view. A zero tile size throws on these divisions.
		this.tileCols = (short) (viewW / tileW + 1);
		this.tileRows = (short) (viewH / tileH + 1);
		this.tileWidth = (short) tileW;
		this.tileHeight = (short) tileH;
		this.tilesAcross = (short) (viewW / tileW + 2);
		this.tilesDown = (short) (viewH / tileH + 2);
		this.bufferWidth = (short) ((viewW / tileW + 2) * tileW);
		this.bufferHeight = (short) ((viewH / tileH + 2) * tileH);
		this.tileImage = Image.createImage(this.bufferWidth, this.bufferHeight);
		this.tileGraphics = this.tileImage.getGraphics();
		this.tileGraphics.setColor(fillColor);
		this.tileGraphics.fillRect(0, 0, this.bufferWidth, this.bufferHeight);
		this.reset();
	}

	public final void reset() {
		this.offsetX = 0;
		this.offsetY = 0;
		this.tileOffsetX = 0;
		this.tileSlackX = (short) (this.bufferWidth - this.viewWidth);
		this.srcX = 0;
		this.tileOffsetY = 0;
		this.tileSlackY = (short) (this.bufferHeight - this.viewHeight);
		this.srcY = 0;
		this.wrapCountX = 0;
		this.wrapCountY = 0;
		this.tileIndexX = 0;
		this.tileIndexY = 0;
		this.columnShift = 0;
		this.rowShift = 0;
	}

	/**
	 * Maps a tile index onto the ring of tilesAcross columns; with 13 columns, -1 gives 12 and 14
	 * gives 1.
	 */
	public final int wrapX(int v) {
		return v >= 0 ? v % this.tilesAcross : this.tilesAcross + v % this.tilesAcross;
	}

	public final int wrapY(int v) {
		return v >= 0 ? v % this.tilesDown : this.tilesDown + v % this.tilesDown;
	}

	/**
	 * The same wrapping in pixels over the buffer width; it gives srcX, the buffer column shown at
	 * the view's left edge.
	 */
	private int wrapBufferX(int v) {
		return v >= 0 ? v % this.bufferWidth : this.bufferWidth + v % this.bufferWidth;
	}

	private int wrapBufferY(int v) {
		return v >= 0 ? v % this.bufferHeight : this.bufferHeight + v % this.bufferHeight;
	}

	/**
	 * Each call clears wrapCountX and wrapCountY, so they hold only the tiles crossed by this
	 * call. columnShift, rowShift and the tile indices accumulate across calls.
	 */
	public final void scroll(int dx, int dy) {
		this.offsetX += dx;
		this.offsetY += dy;
		if (!this.tiled)
			return;

		this.tileOffsetX += dx;
		this.tileSlackX -= dx;
		this.tileOffsetY += dy;
		this.tileSlackY -= dy;
		this.wrapCountX = 0;
		this.wrapCountY = 0;
		this.srcX = (short) this.wrapBufferX(this.offsetX);
		this.srcY = (short) this.wrapBufferY(this.offsetY);

		// With the sizes above, from reset, dx 40 makes tileOffsetX 40 and slack -8. wrapCountX is
		// then 8/16+1 = 1, tileIndexX becomes 1, tileOffsetX 24 and slack 8. The +1 moves one tile
		// further than the overshoot needs, so slack ends positive.
		if (this.tileSlackX < 0) {
			this.wrappedRight = true;
			this.wrapCountX = (short) (Math.abs(this.tileSlackX) / this.tileWidth + 1);
			this.columnShift += this.wrapCountX;
			this.tileIndexX = (short) this.wrapX(this.tileIndexX + this.wrapCountX);
			this.tileOffsetX -= this.tileWidth * this.wrapCountX;
			this.tileSlackX += this.tileWidth * this.wrapCountX;
		}
		// The mirror case for scrolling left: dx -5 from reset gives wrapCountX 1 and tileIndexX
		// 12 with 13 columns. tileOffsetX becomes 11 and slack 21, keeping the sum at 32.
		if (this.tileOffsetX < 0) {
			this.wrappedLeft = true;
			this.wrapCountX = (short) (Math.abs(this.tileOffsetX) / this.tileWidth + 1);
			this.columnShift -= this.wrapCountX;
			this.tileIndexX = (short) this.wrapX(this.tileIndexX - this.wrapCountX);
			this.tileOffsetX += this.tileWidth * this.wrapCountX;
			this.tileSlackX -= this.tileWidth * this.wrapCountX;
		}
		// The vertical checks repeat the horizontal ones using tileHeight, tilesDown, tileIndexY
		// and rowShift.
		if (this.tileSlackY < 0) {
			this.wrappedBottom = true;
			this.wrapCountY = (short) (Math.abs(this.tileSlackY) / this.tileHeight + 1);
			this.rowShift += this.wrapCountY;
			this.tileIndexY = (short) this.wrapY(this.tileIndexY + this.wrapCountY);
			this.tileOffsetY -= this.tileHeight * this.wrapCountY;
			this.tileSlackY += this.tileHeight * this.wrapCountY;
		}
		if (this.tileOffsetY < 0) {
			this.wrappedTop = true;
			this.wrapCountY = (short) (Math.abs(this.tileOffsetY) / this.tileHeight + 1);
			this.rowShift -= this.wrapCountY;
			this.tileIndexY = (short) this.wrapY(this.tileIndexY - this.wrapCountY);
			this.tileOffsetY += this.tileHeight * this.wrapCountY;
			this.tileSlackY -= this.tileHeight * this.wrapCountY;
		}
	}

	// draws the wrapped buffer as up to four quadrants
	public final void drawTiles(Graphics g) {
		// w and h are the parts of the buffer to the right of srcX and below srcY, capped at the
		// view size; rightW and bottomH must come from the buffer's start. With bufferWidth 208,
		// viewWidth 176 and srcX 42, w is 166 and rightW is 10. Buffer columns 42..207 fill the
		// left of the view and columns 0..9 fill its last 10 pixels.
		int w = this.bufferWidth - this.srcX;
		int h = this.bufferHeight - this.srcY;
		if (w > this.viewWidth)
			w = this.viewWidth;
		if (h > this.viewHeight)
			h = this.viewHeight;
		int rightW = this.viewWidth - w;
		int bottomH = this.viewHeight - h;
		if (w > 0 && h > 0)
			DrawUtil.drawRegion(g, this.tileImage, this.srcX, this.srcY, w, h, this.viewX, this.viewY);
		// The bottom-right piece comes from the buffer's top-left corner, the one region where
		// both axes wrap.
		if (rightW > 0 && bottomH > 0)
			DrawUtil.drawRegion(g, this.tileImage, 0, 0, rightW, bottomH, this.viewX + w, this.viewY + h);
		if (w > 0 && bottomH > 0)
			DrawUtil.drawRegion(g, this.tileImage, this.srcX, 0, w, bottomH, this.viewX, this.viewY + h);
		if (rightW > 0 && h > 0)
			DrawUtil.drawRegion(g, this.tileImage, 0, this.srcY, rightW, h, this.viewX + w, this.viewY);
	}
}
