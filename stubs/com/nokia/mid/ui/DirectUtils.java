/*
 * Stand-in for Nokia's UI API class of this name (com.nokia.mid.ui), which no package registry
 * serves: only what this game uses, written on MIDP 2.0.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
	// The manipulations this stand-in knows, at the index of the MIDP Sprite.TRANS_* value that
	// draws the same (the game's SpriteSheet.TRANSFORMS table). Others draw untransformed.
	private static final int[] MANIPULATIONS = new int[]{0, DirectGraphics.FLIP_VERTICAL, DirectGraphics.FLIP_HORIZONTAL,
			DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL, DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_90,
			DirectGraphics.ROTATE_270, DirectGraphics.ROTATE_90, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90};

	/**
	 * A mutable image filled with the RGB part of argb: MIDP mutable images are opaque.
	 */
	public static Image createImage(int w, int h, int argb) {
		Image img = Image.createImage(w, h);
		Graphics g = img.getGraphics();
		g.setColor(argb & 0xFFFFFF);
		g.fillRect(0, 0, w, h);
		return img;
	}

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				int transform = 0;
				for (int i = 0; i < MANIPULATIONS.length; i++)
					if (MANIPULATIONS[i] == manipulation)
						transform = i;
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
			}
		};
	}
}
