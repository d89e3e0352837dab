import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Collision boxes and Stage.moveSprite. No drawing, so no emulator: sheets stay empty and the
 * sprite sizes are set directly.
 */
public class SpriteStageTest {

	private static Sprite box(int x, int y, int bx, int by, int w, int h) {
		Sprite s = new Sprite(new SpriteSheet(), 0, 0, 1);
		s.setBox(0, 3, bx, by, w, h);
		s.setPosition(x, y);
		return s;
	}

	@Test
	public void overlapsNeedsASharedPixelWhileTouchesAcceptsEdges() {
		Sprite a = box(0, 0, 0, 0, 10, 10);
		Sprite right = box(10, 0, 0, 0, 10, 10);
		assertFalse(Sprite.overlaps(a, 0, right, 0));
		assertTrue(Sprite.touches(a, 0, right, 0));
		assertTrue(Sprite.touches(right, 0, a, 0));
		right.shift(-1, 0);
		assertTrue(Sprite.overlaps(a, 0, right, 0));
		assertTrue(Sprite.overlaps(right, 0, a, 0));
		Sprite corner = box(10, 10, 0, 0, 4, 4);
		assertFalse(Sprite.overlaps(a, 0, corner, 0));
		assertTrue(Sprite.touches(a, 0, corner, 0));
		Sprite apart = box(8, 0, 3, 0, 4, 4); // its box starts at 11
		assertFalse(Sprite.touches(a, 0, apart, 0));
		// an empty box inside the other never overlaps but touches
		Sprite flat = box(2, 5, 0, 0, 6, 0);
		assertFalse(Sprite.overlaps(a, 0, flat, 0));
		assertFalse(Sprite.overlaps(flat, 0, a, 0));
		assertTrue(Sprite.touches(flat, 0, a, 0));
	}

	@Test
	public void touchesRectIsFalseForABoxStandingOnTheRect() {
		Sprite s = box(20, 0, 6, 0, 10, 30);
		assertFalse(Sprite.touchesRect(s, 0, 24, 30, 12, 12));
		s.shift(0, 1);
		assertTrue(Sprite.touchesRect(s, 0, 24, 30, 12, 12));
		assertFalse(Sprite.touchesRect(s, 0, 24, 30, 12, 0));
		assertFalse(Sprite.touchesRect(s, 0, 36, 30, 12, 12)); // box ends at x 36
		assertFalse(Sprite.touchesRect(s, 0, 24, -11, 12, 12)); // head under the rect
	}

	@Test
	public void facingMirrorsTheBoxesAboutTheWidth() {
		Sprite s = new Sprite(new SpriteSheet(), 0, 0, 3);
		s.width = 20;
		s.addBox(3, 2, 0, 5, 5);
		s.flip((byte) 2);
		assertEquals(13, s.tileOffsetX[1]);
		s.addBox(3, 0, 0, 4, 4); // added while mirrored
		assertEquals(16, s.tileOffsetX[2]);
		s.flip((byte) 2);
		assertEquals(2, s.tileOffsetX[1]);
		assertEquals(0, s.tileOffsetX[2]);
	}

	// ---- Stage.moveSprite, with boxes laid out as GameScreen's hero and platforms have them

	/** Body (box 1), the foot pixel row (box 2) and the row just below the feet (box 3). */
	private static Sprite hero(int x, int y) {
		Sprite s = new Sprite(new SpriteSheet(), 0, 0, 4);
		s.width = 22;
		s.addBox(3, 6, 0, 10, 30);
		s.addBox(3, 6, 29, 10, 1);
		s.addBox(3, 6, 30, 10, 1);
		s.setPosition(x, y);
		return s;
	}

	/** 12-pixel tiles; mask 1 is a solid tile, mask 2 only its top pixel row. */
	private static Stage stage(byte[][] mask, Sprite... actors) {
		Stage st = new Stage();
		st.actors = actors;
		st.tileMaps = new TileLayer[] { new TileLayer(new SpriteSheet(), new byte[mask.length][mask[0].length],
				mask, 12, 12, 0, 0, 12, 1, 0) };
		return st;
	}

	private static byte[][] map(int rows, int cols, int value, boolean column, int at) {
		byte[][] m = new byte[rows][cols];
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < cols; c++)
				if ((column ? c : r) == at)
					m[r][c] = (byte) value;
		return m;
	}

	@Test
	public void moveStopsFlushAgainstAWallTile() {
		Sprite h = hero(0, 12);
		Stage st = stage(map(6, 8, 1, true, 5), h); // wall from x 60
		assertTrue(st.moveSprite(0, 0, 60, 0));
		assertEquals(44, h.x); // body box ends at 60
		assertFalse(st.moveSprite(0, 0, -5, 0));
		assertEquals(39, h.x);
	}

	@Test
	public void ledgeTileLetsTheHeroJumpThroughAndLandOnIt() {
		Sprite h = hero(12, 50);
		Stage st = stage(map(8, 4, 2, false, 4), h); // ledge top at y 48
		assertFalse(st.moveSprite(0, 0, 0, -25)); // head passes through
		assertEquals(25, h.y);
		assertFalse(st.moveSprite(0, 0, 0, -10));
		assertTrue(st.moveSprite(0, 0, 0, 10));
		assertEquals(18, h.y); // feet on y 48
	}

	@Test
	public void heroLandsOnAPlatformSpriteAndIsCarriedBothWays() {
		Sprite h = hero(10, 0);
		Sprite p = new Sprite(new SpriteSheet(), 7, 0, 3);
		p.width = 36;
		p.setBox(0, 4, 0, 0, 36, 8);
		p.setOrigin(0, 0);
		p.addBox(3, 0, 0, 36, 1);
		p.setPosition(10, 60);
		Stage st = stage(new byte[8][6], h, p);
		assertTrue(st.moveSprite(0, 0, 0, 50));
		assertEquals(30, h.y); // feet on the platform's top
		assertTrue(st.collides(1, 2, 0, 3, 3));
		// going up the rider moves first, going down the platform does
		st.moveSprite(0, 0, 0, -4);
		st.moveSprite(1, 0, 0, -4);
		assertEquals(26, h.y);
		assertEquals(56, p.y);
		assertTrue(st.collides(1, 2, 0, 3, 3));
		st.moveSprite(1, 0, 0, 6);
		st.moveSprite(0, 0, 0, 6);
		assertEquals(32, h.y);
		assertEquals(62, p.y);
		assertTrue(st.collides(1, 2, 0, 3, 3));
	}
}
