/*
 * Stand-in for Nokia's UI API class of this name (com.nokia.mid.ui), which no package registry
 * serves: only what this game uses, written on MIDP 2.0.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Rotations are counter-clockwise, as Nokia's.
 */
public interface DirectGraphics {
	int FLIP_HORIZONTAL = 8192;
	int FLIP_VERTICAL = 16384;
	int ROTATE_90 = 90;
	int ROTATE_180 = 180;
	int ROTATE_270 = 270;

	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
