/*
 * A SpriteSheet whose frames are vector shapes held as int arrays rather than images, drawn with
 * Graphics and DrawUtil primitives. Frame count, frame sizes, drawing and anchored placement are
 * overridden to read the shape arrays, so it can be passed wherever a SpriteSheet is expected.
 */
import javax.microedition.lcdui.Graphics;

public final class ShapeSprite extends SpriteSheet {
	// each shape: {type, color, width, height, extra...}
	private int shapes[][];

	public ShapeSprite() {
		this.clear();
	}

	public final int frameCount() {
		return this.shapes.length;
	}

	/**
	 * Width and height report the absolute extent plus one, matching the w+1 by h+1 rectangles
	 * drawn below; a shape with width -10 is 11 pixels wide.
	 */
	public final int getFrameWidth(int frameId) {
		return Math.abs(this.shapes[frameId][2]) + 1;
	}

	public final int getFrameHeight(int frameId) {
		return Math.abs(this.shapes[frameId][3]) + 1;
	}

	public final void clear() {
		this.shapes = new int[0][];
	}

	/**
	 * Grows the array by one on each call and stores the given array itself, so later changes to
	 * that array change the shape.
	 */
	public final void addShape(int[] data) {
		int[][] old = this.shapes;
		this.shapes = new int[old.length + 1][];
		System.arraycopy(old, 0, this.shapes, 0, old.length);
		this.shapes[old.length] = data;
	}

	public final void draw(Graphics g, int frameId, int x, int y) {
		this.drawTransformed(g, frameId, x, y, 0);
	}

	/**
	 * The transform argument is not read here; every shape is drawn as stored. An unknown type
	 * sets the colour and draws nothing.
	 */
	public final void drawTransformed(Graphics g, int frameId, int x, int y, int transform) {
		int i;
		g.setColor(this.shapes[frameId][1]);
		int w = this.shapes[frameId][2];
		int h = this.shapes[frameId][3];
		switch (this.shapes[frameId][0]) {
			// Type 0 is a line whose end is offset by width and height, so negative values draw
			// leftward or upward.
			case 0: {
				g.drawLine(x, y, x + w, y + h);
			}
			return;
			case 1: {
				DrawUtil.drawRect(g, x, y, w + 1, h + 1, 1, this.shapes[frameId][1]);
			}
			return;
			case 2: {
				DrawUtil.fillRect(g, x, y, w + 1, h + 1, this.shapes[frameId][1]);
			}
			return;
			// Arcs take their start angle from index 4 and their arc angle from index 5, both in
			// degrees as Graphics expects.
			case 3: {
				g.drawArc(x, y, w, h, this.shapes[frameId][4], this.shapes[frameId][5]);
			}
			return;
			case 4: {
				g.fillArc(x, y, w, h, this.shapes[frameId][4], this.shapes[frameId][5]);
			}
			return;
			case 5: {
				// polygon points follow as x,y pairs from index 4
				int count = this.shapes[frameId].length - 4 >> 1;
				// count is (length-4)/2, so a 10-element array gives 3 points and an odd trailing
				// value is ignored. Each point is an offset from (x, y).
				int[] px = new int[count];
				int[] py = new int[count];
				for (i = 0; i < count; ++i) {
					px[i] = x + this.shapes[frameId][(i << 1) + 4];
					py[i] = y + this.shapes[frameId][(i << 1) + 4 + 1];
				}
				DrawUtil.drawPolygon(g, px, py, this.shapes[frameId][1]);
			}
			return;
			case 6: {
				// Type 6 fills a polygon using the same point layout.
				int count = this.shapes[frameId].length - 4 >> 1;
				int[] px = new int[count];
				int[] py = new int[count];
				for (i = 0; i < count; ++i) {
					px[i] = x + this.shapes[frameId][(i << 1) + 4];
					py[i] = y + this.shapes[frameId][(i << 1) + 4 + 1];
				}
				DrawUtil.fillPolygon(g, px, py, this.shapes[frameId][1]);
			}
		}
	}

	public final void drawClipped(Graphics g, int frameId, int x, int y, int w, int h, int transform, int anchor) {
		// Transforms 4 and up in SpriteSheet.TRANSFORMS all include a 90 or 270 degree rotation,
		// so width and height swap for placement even though the shape itself is drawn unrotated.
		int sw = transform < 4 ? this.getFrameWidth(frameId) : this.getFrameHeight(frameId);
		int sh = transform < 4 ? this.getFrameHeight(frameId) : this.getFrameWidth(frameId);
		// Anchor LEFT or RIGHT places the shape at that edge, otherwise it is centred. With w 100
		// and sw 20, centred gives x + 40. TOP and BOTTOM do the same vertically.
		int dx = (anchor & Graphics.LEFT) != 0 ? x : ((anchor & Graphics.RIGHT) != 0 ? x + w - sw : x + (w - sw >> 1));
		int dy = (anchor & Graphics.TOP) != 0 ? y : ((anchor & Graphics.BOTTOM) != 0 ? y + h - sh : y + (h - sh >> 1));
		this.drawTransformed(g, frameId, dx, dy, transform);
	}
}
