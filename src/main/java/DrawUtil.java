import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Shared state and drawing, text, pak and save helpers. Colours are ARGB.
 */
public final class DrawUtil {
	public static MIDlet midlet;
	public static boolean quit;
	// frame period in ms
	public static int frameDelay;
	// brightness in percent, 100 = normal; only written
	public static int percent = 100;
	// the current font, set by setFontSize; drawText and Dialog use it
	static Font font = Font.getDefaultFont();

	private static Random random = new Random();
	private static byte[][] pak;
	private static int[] crcTable;

	/**
	 * Both ends are included: (2, 7) can give 7. lo above hi is swapped.
	 */
	public static int randomRange(int lo, int hi) {
		if (lo > hi) {
			int t = lo;
			lo = hi;
			hi = t;
		}
		return lo + random.nextInt(hi - lo + 1);
	}

	/**
	 * w and h count pixels, so sizes of 0 or less draw nothing. Alpha 0xFF fills plainly, alpha 0
	 * draws nothing, anything else is blended through an image with alpha (MicroEmulator's drawRGB
	 * stores the pixels without blending).
	 */
	public static void fillRect(Graphics g, int x, int y, int w, int h, int argb) {
		int alpha = argb >>> 24;
		if (w <= 0 || h <= 0 || alpha == 0)
			return;
		if (alpha == 0xFF) {
			g.setColor(argb);
			g.fillRect(x, y, w, h);
			return;
		}
		// only the part inside the clip is built
		int right = Math.min(x + w, g.getClipX() + g.getClipWidth());
		int bottom = Math.min(y + h, g.getClipY() + g.getClipHeight());
		x = Math.max(x, g.getClipX());
		y = Math.max(y, g.getClipY());
		if (right <= x || bottom <= y)
			return;
		int[] rgb = new int[(right - x) * (bottom - y)];
		for (int i = 0; i < rgb.length; i++)
			rgb[i] = argb;
		g.drawImage(Image.createRGBImage(rgb, right - x, bottom - y, true), x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The outline of a w by h pixel box, n pixels thick.
	 */
	public static void drawRect(Graphics g, int x, int y, int w, int h, int n, int argb) {
		fillRect(g, x, y, w, n, argb);
		fillRect(g, x, y + h - n, w, n, argb);
		fillRect(g, x, y + n, n, h - 2 * n, argb);
		fillRect(g, x + w - n, y + n, n, h - 2 * n, argb);
	}

	public static void drawPolygon(Graphics g, int[] xs, int[] ys, int argb) {
		g.setColor(argb);
		for (int i = 0; i < xs.length; i++)
			g.drawLine(xs[i], ys[i], xs[(i + 1) % xs.length], ys[(i + 1) % xs.length]);
	}

	/**
	 * A triangle fan from the first point, so only convex polygons come out right.
	 */
	public static void fillPolygon(Graphics g, int[] xs, int[] ys, int argb) {
		g.setColor(argb);
		for (int i = 1; i < xs.length - 1; i++)
			g.fillTriangle(xs[0], ys[0], xs[i], ys[i], xs[i + 1], ys[i + 1]);
	}

	/**
	 * Copies a part of img, untransformed, with its top-left at (dx, dy). The part is clamped to
	 * the image, and an empty part draws nothing.
	 */
	public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int dx, int dy) {
		if (sx < 0) {
			w += sx;
			dx -= sx;
			sx = 0;
		}
		if (sy < 0) {
			h += sy;
			dy -= sy;
			sy = 0;
		}
		w = Math.min(w, img.getWidth() - sx);
		h = Math.min(h, img.getHeight() - sy);
		if (w > 0 && h > 0)
			g.drawRegion(img, sx, sy, w, h, 0, dx, dy, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Places the transformed image in the box (x, y, w, h). Anchor bit 4 means left and 8 right,
	 * otherwise centred; 16 and 32 do the same for top and bottom. Anchor 0 with a box of size 0
	 * centres the image on (x, y). transform is an index into SpriteSheet.TRANSFORMS, whose order is
	 * that of the MIDP Sprite.TRANS_* values; 4 and up swap width and height.
	 */
	public static void drawAligned(Graphics g, Image img, int x, int y, int w, int h, int transform, int anchor) {
		int iw = img.getWidth();
		int ih = img.getHeight();
		g.drawRegion(img, 0, 0, iw, ih, transform, alignX(anchor, x, w, transform < 4 ? iw : ih),
				alignY(anchor, y, h, transform < 4 ? ih : iw), Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the w-wide part of img that starts at source column sx, where it lies when the whole
	 * image is at (x, y): as w shrinks and sx grows, the image is taken away from the left. t and
	 * anchor (TOP | LEFT at the only call) are not used; what t means is not settled.
	 */
	public static void drawSlice(Graphics g, Image img, int x, int y, int w, int t, int anchor, int sx) {
		drawRegion(g, img, sx, 0, w, img.getHeight(), x + sx, y);
	}

	/**
	 * Draws s with one frame of sheet per char (frame = char - base), gap pixels apart, aligned in
	 * the box as in drawAligned.
	 */
	public static void drawNumber(Graphics g, SpriteSheet sheet, char base, int gap, String s, int x, int y, int w, int h, int anchor) {
		int sw = -gap;
		int sh = 0;
		for (int i = 0; i < s.length(); i++) {
			sw += sheet.getFrameWidth(s.charAt(i) - base) + gap;
			sh = Math.max(sh, sheet.getFrameHeight(s.charAt(i) - base));
		}
		x = alignX(anchor, x, w, sw);
		y = alignY(anchor, y, h, sh);
		for (int i = 0; i < s.length(); i++) {
			sheet.draw(g, s.charAt(i) - base, x, y);
			x += sheet.getFrameWidth(s.charAt(i) - base) + gap;
		}
	}

	private static int alignX(int anchor, int x, int w, int sw) {
		return (anchor & Graphics.LEFT) != 0 ? x : ((anchor & Graphics.RIGHT) != 0 ? x + w - sw : x + (w - sw >> 1));
	}

	private static int alignY(int anchor, int y, int h, int sh) {
		return (anchor & Graphics.TOP) != 0 ? y : ((anchor & Graphics.BOTTOM) != 0 ? y + h - sh : y + (h - sh >> 1));
	}

	/**
	 * 0, 8 and 16 are Font.SIZE_MEDIUM, SIZE_SMALL and SIZE_LARGE.
	 */
	public static void setFontSize(int size) {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
	}

	/**
	 * One line in the current font, aligned in the box as in drawAligned. k other than 0 draws
	 * color2 as a 1-pixel outline around it.
	 */
	public static void drawText(Graphics g, String s, int color, int color2, int x, int y, int w, int h, int k, int anchor) {
		x = alignX(anchor, x, w, font.stringWidth(s));
		y = alignY(anchor, y, h, font.getHeight());
		g.setFont(font);
		if (k != 0) {
			g.setColor(color2);
			for (int i = -1; i <= 1; i++)
				for (int j = -1; j <= 1; j++)
					if (i != 0 || j != 0)
						g.drawString(s, x + i, y + j, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(color);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static String readText(byte[] data) {
		try {
			return new String(data, "UTF-8");
		} catch (Exception e) {
			return new String(data);
		}
	}

	/**
	 * Tokens lose the line breaks around them, and an empty last token (after a final delimiter or
	 * line break) is dropped.
	 */
	public static String[] splitText(String s, char delimiter) {
		Vector tokens = new Vector();
		int start = 0;
		int end;
		do {
			end = s.indexOf(delimiter, start);
			String token = s.substring(start, end < 0 ? s.length() : end);
			int a = 0;
			int b = token.length();
			while (a < b && (token.charAt(a) == '\r' || token.charAt(a) == '\n'))
				a++;
			while (b > a && (token.charAt(b - 1) == '\r' || token.charAt(b - 1) == '\n'))
				b--;
			tokens.addElement(token.substring(a, b));
			start = end + 1;
		} while (end >= 0);
		if (((String) tokens.lastElement()).length() == 0)
			tokens.removeElementAt(tokens.size() - 1);
		String[] result = new String[tokens.size()];
		tokens.copyInto(result);
		return result;
	}

	/**
	 * Seconds as m:ss, 75 gives "1:15".
	 */
	public static String formatTime(int seconds) {
		return new StringBuffer().append(seconds / 60).append(seconds % 60 < 10 ? ":0" : ":").append(seconds % 60).toString();
	}

	/**
	 * A blank 1x1 image stands in for one that cannot be loaded.
	 */
	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return Image.createImage(1, 1);
		}
	}

	/**
	 * The save is record 1 of one record store; null when there is none.
	 */
	public static byte[] readSaveData() {
		try {
			RecordStore store = RecordStore.openRecordStore("save", false);
			byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	public static void writeSaveData(byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore("save", true);
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Reads the whole pak: an int count, then per entry an int length and that many bytes. Any pak
	 * still open is dropped first.
	 */
	public static void openPak(String path) {
		pak = null;
		try {
			DataInputStream in = new DataInputStream(DrawUtil.class.getResourceAsStream(path));
			byte[][] entries = new byte[in.readInt()][];
			for (int i = 0; i < entries.length; i++) {
				entries[i] = new byte[in.readInt()];
				in.readFully(entries[i]);
			}
			in.close();
			pak = entries;
		} catch (Exception e) {
		}
	}

	public static void closePak() {
		pak = null;
	}

	public static byte[] getPakEntry(int i) {
		return pak[i];
	}

	public static Image getImage(int i) {
		return Image.createImage(pak[i], 0, pak[i].length);
	}

	/**
	 * A fresh copy of the PLTE data (RGB triplets) of PNG entry i.
	 */
	public static byte[] getPalette(int i) {
		int at = findPalette(pak[i]);
		byte[] palette = new byte[readInt(pak[i], at)];
		System.arraycopy(pak[i], at + 8, palette, 0, palette.length);
		return palette;
	}

	/**
	 * PNG entry i with its PLTE data replaced by palette and that chunk's CRC recomputed.
	 */
	public static Image makeImage(int i, byte[] palette) {
		byte[] png = pak[i];
		int at = findPalette(png);
		int rest = at + 12 + readInt(png, at);
		byte[] out = new byte[at + 12 + palette.length + png.length - rest];
		System.arraycopy(png, 0, out, 0, at + 8);
		writeInt(out, at, palette.length);
		System.arraycopy(palette, 0, out, at + 8, palette.length);
		writeInt(out, at + 8 + palette.length, crc(out, at + 4, palette.length + 4));
		System.arraycopy(png, rest, out, at + 12 + palette.length, png.length - rest);
		return Image.createImage(out, 0, out.length);
	}

	// offset of the PLTE chunk's length field; chunks start after the 8-byte signature
	private static int findPalette(byte[] png) {
		int at = 8;
		while (png[at + 4] != 'P' || png[at + 5] != 'L' || png[at + 6] != 'T' || png[at + 7] != 'E')
			at += readInt(png, at) + 12;
		return at;
	}

	private static int readInt(byte[] b, int at) {
		return (b[at] & 0xFF) << 24 | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8 | b[at + 3] & 0xFF;
	}

	private static void writeInt(byte[] b, int at, int v) {
		b[at] = (byte) (v >> 24);
		b[at + 1] = (byte) (v >> 16);
		b[at + 2] = (byte) (v >> 8);
		b[at + 3] = (byte) v;
	}

	// CRC-32 as PNG uses it, by the table method
	private static int crc(byte[] b, int off, int len) {
		if (crcTable == null) {
			crcTable = new int[256];
			for (int n = 0; n < 256; n++) {
				int c = n;
				for (int k = 0; k < 8; k++)
					c = (c & 1) != 0 ? 0xEDB88320 ^ c >>> 1 : c >>> 1;
				crcTable[n] = c;
			}
		}
		int c = -1;
		for (int i = off; i < off + len; i++)
			c = crcTable[(c ^ b[i]) & 0xFF] ^ c >>> 8;
		return ~c;
	}
}
