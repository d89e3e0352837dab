/*
 * Checks how DrawUtil reads the shipped paks, copies palettes and recolours images, and also
 * checks its randomRange and splitText helpers. openPak loads a pak into the static byte[][] field
 * pak, which is read here by reflection. getPakEntry, getPalette, getImage and makeImage all read
 * whichever pak is open, so each test opens the pak it needs, and the @After hook closes it. The
 * image test starts the game first, because Image needs the emulator and the game has closed its
 * paks by the time the menu shows.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/**
 * Pak reading (images need the emulator, so the game is started first; it has closed its paks
 * by the time the menu shows), randomRange and splitText.
 */
public class DrawUtilTest {
	@After
	public void closePak() {
		DrawUtil.closePak();
	}

	/**
	 * Opens the pak and returns its entry count, taken as the length of the private pak array.
	 */
	private static int openCount(String path) {
		DrawUtil.openPak(path);
		return ((byte[][]) GameDriver.get(DrawUtil.class, "pak")).length;
	}

	@Test
	public void paksHoldTheirEntryCountsAndMapsTheirLayout() {
		assertEquals(143, openCount("/image.pak"));
		assertEquals(10, openCount("/text.pak"));
		// map.pak is opened last, so the getPakEntry calls below read map entries.
		assertEquals(17, openCount("/map.pak"));
		for (int i = 0; i < 17; i++) {
			byte[] m = DrawUtil.getPakEntry(i);
			// The cell counts are read unsigned, so a stored byte of 200 means 200 and not -56.
			int cells = (m[0] & 0xFF) * (m[1] & 0xFF);
			assertEquals("map " + i + " tile width", 12, m[2]);
			assertEquals("map " + i + " tile height", 12, m[3]);
			// The layout is 4 header bytes, one byte per cell, one count byte, then 9 bytes per
			// record. For example, a 10×8 map with 2 records is 4+80+1+18 = 103 bytes.
			assertEquals("map " + i + " length", 4 + cells + 1 + 9 * (m[4 + cells] & 0xFF), m.length);
		}
	}

	@Test
	public void paletteIsAFreshCopyEachTime() {
		DrawUtil.openPak("/image.pak");
		for (int i = 134; i <= 138; i++) {
			byte[] a = DrawUtil.getPalette(i);
			assertTrue(a.length > 0 && a.length % 3 == 0);
			// This flips bits in the returned copy. A fresh call must still give the unflipped
			// byte, which is what XORing with 0x55 again yields.
			a[0] ^= 0x55;
			assertEquals((byte) (a[0] ^ 0x55), DrawUtil.getPalette(i)[0]);
		}
	}

	@Test
	public void makeImageRecoloursOnlyThroughThePalette() {
		GameDriver.start();
		DrawUtil.openPak("/image.pak");
		for (int i = 134; i <= 138; i++) {
			int[] plain = pixels(DrawUtil.getImage(i));
			// Rebuilding the image with its own palette must match getImage pixel for pixel.
			assertArrayEquals("same palette", plain, pixels(DrawUtil.makeImage(i, DrawUtil.getPalette(i))));
			byte[] green = DrawUtil.getPalette(i);
			for (int j = 0; j < green.length; j += 3) {
				green[j] = 0;
				green[j + 1] = (byte) 0xFF;
				green[j + 2] = 0;
			}
			int[] recoloured = pixels(DrawUtil.makeImage(i, green));
			assertEquals(plain.length, recoloured.length);
			int shown = 0;
			for (int p = 0; p < plain.length; p++) {
				// Alpha must not change, so the palette affects colour only. Every pixel that
				// stays visible must come out pure green.
				assertEquals("alpha", plain[p] >>> 24, recoloured[p] >>> 24);
				if (recoloured[p] >>> 24 != 0) {
					assertEquals(0x00FF00, recoloured[p] & 0xFFFFFF);
					shown++;
				}
			}
			assertTrue(shown > 0);
		}
	}

	private static int[] pixels(Image img) {
		int[] rgb = new int[img.getWidth() * img.getHeight()];
		img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		return rgb;
	}

	@Test
	public void randomRangeIncludesBothEndsInEitherOrder() {
		boolean[] seen = new boolean[8];
		for (int i = 0; i < 2000; i++) {
			int a = DrawUtil.randomRange(2, 7);
			int b = DrawUtil.randomRange(7, 2);
			assertTrue(a >= 2 && a <= 7 && b >= 2 && b <= 7);
			seen[a] = seen[b] = true;
			// Equal bounds must return that bound.
			assertEquals(-3, DrawUtil.randomRange(-3, -3));
		}
		for (int v = 2; v <= 7; v++)
			assertTrue("never " + v, seen[v]);
	}

	@Test
	public void splitTextStripsLineBreaksAroundTokensAndDropsAnEmptyLastOne() {
		// Line breaks next to each separator are stripped, and the empty token after the last
		// separator is dropped.
		assertArrayEquals(new String[] { "0", "foo", "bar" }, DrawUtil.splitText("0`\nfoo`\r\nbar\r\n`\r\n", '`'));
		// An empty token between two separators is kept.
		assertArrayEquals(new String[] { "a", "", "b" }, DrawUtil.splitText("a``b", '`'));
		// A line break inside a token is kept.
		assertArrayEquals(new String[] { "x\ny", "z" }, DrawUtil.splitText("x\ny`z", '`'));
		assertArrayEquals(new String[] { "abc" }, DrawUtil.splitText("abc", '`'));
	}
}
