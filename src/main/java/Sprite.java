import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite drawn from frame entries (dx, dy, sheet frame, transform) of one SpriteSheet, played
 * through animations (lists of entry indices), with collision boxes. Box 0 is the whole-sprite
 * box; boxes added with addBox start at box 1.
 */
public class Sprite {

	public int x, y, width, height;
	public int kind;

	// state[0] is the state; extent holds counters; stats holds placement data
	public int state[], extent[], stats[];

	public boolean active = true, visible = true, solid = true, enabled = true;
	public boolean tileSolid = true, grounded = true, inView;

	// 0 or 2, an index into SpriteSheet.TRANSFORMS (2 mirrors)
	public int facing;
	public int animation, frame;

	// in 1/256 pixel per tick
	public int velocityX, velocityY;
	public int fixX, fixY, dirX, dirY;

	// Per box: mask and offset and size from (x, y), the offset already mirrored for facing.
	public int collisionMasks[], tileOffsetX[], tileOffsetY[], boundsW[], boundsH[];

	// how far the frames reach right of x and below y
	public int leftExtent, topExtent;
	public int viewOffsetX, viewOffsetY;

	private SpriteSheet sheet;
	private int frames[];
	private int frameCount;
	private int boxX[];
	private int nextBox = 1;
	private byte animations[][] = new byte[0][];

	public Sprite(SpriteSheet sheet, int kind, int frameEntries, int boxes) {
		this.sheet = sheet;
		this.kind = kind;
		frames = new int[frameEntries * 4];
		collisionMasks = new int[boxes];
		boxX = new int[boxes];
		tileOffsetX = new int[boxes];
		tileOffsetY = new int[boxes];
		boundsW = new int[boxes];
		boundsH = new int[boxes];
	}

	/**
	 * The first entry gives the sprite its width and height. Transforms 4 and up swap the
	 * frame's width and height.
	 */
	public void addFrame(int dx, int dy, int image, int transform) {
		int w = sheet.getFrameWidth(image);
		int h = sheet.getFrameHeight(image);
		if (transform >= 4) {
			int t = w;
			w = h;
			h = t;
		}
		if (frameCount == 0) {
			width = w;
			height = h;
		}
		leftExtent = Math.max(leftExtent, Math.max(dx + w, width - dx));
		topExtent = Math.max(topExtent, dy + h);
		int e = frameCount++ * 4;
		frames[e] = dx;
		frames[e + 1] = dy;
		frames[e + 2] = image;
		frames[e + 3] = transform;
	}

	public void addBox(int mask, int bx, int by, int w, int h) {
		setBox(nextBox++, mask, bx, by, w, h);
	}

	public void setBox(int box, int mask, int bx, int by, int w, int h) {
		collisionMasks[box] = mask;
		boxX[box] = bx;
		tileOffsetY[box] = by;
		boundsW[box] = w;
		boundsH[box] = h;
		tileOffsetX[box] = facing == 0 ? bx : width - bx - w;
	}

	/**
	 * Adds the sprite's top edge at (bx, by) as the next box: as wide as the sprite, no height,
	 * mask 0. It never overlaps, so it does not block, but Stage's one-step move touches it, so
	 * a sprite falling onto this one is moved stepwise and its foot box lands on the next box.
	 */
	public void setOrigin(int bx, int by) {
		addBox(0, bx, by, width, 0);
	}

	public void defineAnimation(int index, byte[] entries) {
		if (index >= animations.length) {
			byte[][] old = animations;
			animations = new byte[index + 1][];
			System.arraycopy(old, 0, animations, 0, old.length);
		}
		animations[index] = entries;
	}

	public void appendAnimation(byte[] entries) {
		defineAnimation(animations.length, entries);
	}

	/**
	 * Starts animation anim at position pos.
	 */
	public void setFrame(int anim, int pos) {
		animation = anim;
		frame = pos;
	}

	/**
	 * Switches to animation anim from position 0, or goes on if it already runs.
	 */
	public void setSequence(int anim) {
		if (anim != animation) setFrame(anim, 0);
	}

	public void animate() {
		animate(0);
	}

	/**
	 * Steps the animation; past its end it loops back to position n.
	 */
	public void animate(int n) {
		if (++frame >= animations[animation].length) frame = n;
	}

	/**
	 * Steps a one-shot animation, which stays on its last position; true once it is there.
	 */
	public boolean advanceFrame() {
		if (frame < animations[animation].length - 1) {
			frame++;
			return false;
		}
		return true;
	}

	/**
	 * Toggles facing by mode (2: mirrored or not); boxes mirror about the sprite's width.
	 */
	public void flip(byte mode) {
		facing ^= mode;
		for (int b = 0; b < boxX.length; b++) {
			setBox(b, collisionMasks[b], boxX[b], tileOffsetY[b], boundsW[b], boundsH[b]);
		}
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void shift(int dx, int dy) {
		x += dx;
		y += dy;
	}

	public void applyVelocity() {
		x += velocityX >> 8;
		y += velocityY >> 8;
	}

	/**
	 * The copy has arrays of its own. With values false its state, extent and stats arrays keep
	 * their lengths but start at 0; with true they hold this sprite's values.
	 */
	public Sprite copy(boolean values) {
		Sprite c = new Sprite(sheet, kind, 0, 0);
		c.x = x;
		c.y = y;
		c.width = width;
		c.height = height;
		c.active = active;
		c.visible = visible;
		c.solid = solid;
		c.enabled = enabled;
		c.tileSolid = tileSolid;
		c.grounded = grounded;
		c.facing = facing;
		c.animation = animation;
		c.frame = frame;
		c.velocityX = velocityX;
		c.velocityY = velocityY;
		c.leftExtent = leftExtent;
		c.topExtent = topExtent;
		c.frameCount = frameCount;
		c.nextBox = nextBox;
		c.state = copyOf(state, values);
		c.extent = copyOf(extent, values);
		c.stats = copyOf(stats, values);
		c.frames = copyOf(frames, true);
		c.collisionMasks = copyOf(collisionMasks, true);
		c.boxX = copyOf(boxX, true);
		c.tileOffsetX = copyOf(tileOffsetX, true);
		c.tileOffsetY = copyOf(tileOffsetY, true);
		c.boundsW = copyOf(boundsW, true);
		c.boundsH = copyOf(boundsH, true);
		c.animations = new byte[animations.length][];
		System.arraycopy(animations, 0, c.animations, 0, animations.length);
		return c;
	}

	private static int[] copyOf(int[] a, boolean values) {
		if (a == null) return null;
		int[] b = new int[a.length];
		if (values) System.arraycopy(a, 0, b, 0, a.length);
		return b;
	}

	//// RENDERING
	/////////////////////////////////////////////////

	// first index of the current frame entry; entry 0 while no animation is defined
	private int entry() {
		return (animation < animations.length ? animations[animation][frame] : 0) * 4;
	}

	public void draw(Graphics g) {
		int e = entry();
		drawEntry(g, sheet, frames[e + 2], e);
	}

	/**
	 * Draws the current frame with every visible pixel set to argb (blended by its alpha).
	 */
	public void drawTinted(Graphics g, int argb) {
		int e = entry();
		Image img = sheet.getFrame(frames[e + 2]);
		int w = img.getWidth();
		int h = img.getHeight();
		int[] rgb = new int[w * h];
		img.getRGB(rgb, 0, w, 0, 0, w, h);
		for (int i = 0; i < rgb.length; i++) {
			if ((rgb[i] >>> 24) != 0) rgb[i] = argb;
		}
		SpriteSheet tint = new SpriteSheet();
		tint.addFrame(Image.createRGBImage(rgb, w, h, true));
		drawEntry(g, tint, 0, e);
	}

	// Mirrored, the entry's offset mirrors about the width and its transform gets a horizontal
	// flip after it: TRANS index ^ 2 below 4, ^ 1 from 4 up.
	private void drawEntry(Graphics g, SpriteSheet s, int f, int e) {
		int dx = frames[e];
		int t = frames[e + 3];
		if (facing != 0) {
			dx = width - dx - (t < 4 ? s.getFrameWidth(f) : s.getFrameHeight(f));
			t ^= t < 4 ? 2 : 1;
		}
		s.drawTransformed(g, f, x + viewOffsetX + dx, y + viewOffsetY + frames[e + 1], t);
	}

	//// COLLISION
	/////////////////////////////////////////////////

	/**
	 * Box boxA of a and box boxB of b share at least one pixel. Empty boxes overlap nothing.
	 */
	public static boolean overlaps(Sprite a, int boxA, Sprite b, int boxB) {
		return touchesRect(a, boxA, b.x + b.tileOffsetX[boxB], b.y + b.tileOffsetY[boxB], b.boundsW[boxB], b.boundsH[boxB]);
	}

	/**
	 * Like overlaps, but boxes that only meet at an edge count too, and so do empty boxes on or
	 * inside the other's edges.
	 */
	public static boolean touches(Sprite a, int boxA, Sprite b, int boxB) {
		int ax = a.x + a.tileOffsetX[boxA];
		int ay = a.y + a.tileOffsetY[boxA];
		int bx = b.x + b.tileOffsetX[boxB];
		int by = b.y + b.tileOffsetY[boxB];
		return ax <= bx + b.boundsW[boxB] && bx <= ax + a.boundsW[boxA]
				&& ay <= by + b.boundsH[boxB] && by <= ay + a.boundsH[boxA];
	}

	/**
	 * Box box of s shares at least one pixel with the rectangle: a box standing on a tile does
	 * not touch it.
	 */
	public static boolean touchesRect(Sprite s, int box, int rx, int ry, int w, int h) {
		int sx = s.x + s.tileOffsetX[box];
		int sy = s.y + s.tileOffsetY[box];
		return w > 0 && h > 0 && s.boundsW[box] > 0 && s.boundsH[box] > 0
				&& sx < rx + w && rx < sx + s.boundsW[box]
				&& sy < ry + h && ry < sy + s.boundsH[box];
	}
}
