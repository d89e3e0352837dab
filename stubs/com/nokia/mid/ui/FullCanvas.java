/*
 * Stand-in for Nokia's UI API class of this name (com.nokia.mid.ui), which no package registry
 * serves: only what this game uses, written on MIDP 2.0.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas that covers the whole screen.
 */
public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
