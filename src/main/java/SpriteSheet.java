/*
 * Holds an ordered array of image frames and draws them plainly, with a DirectGraphics transform,
 * or aligned in a box through DrawUtil. Frames are appended one at a time, either as whole images
 * or cut from a larger sheet. A frame id is the array index in insertion order. ShapeSprite
 * overrides the non-final methods.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {
	private Image frames[];
	// DirectGraphics transform values, indexed by transform id
	public static final short[] TRANSFORMS = new short[]{0, DirectGraphics.FLIP_VERTICAL, DirectGraphics.FLIP_HORIZONTAL,
			DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL, DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_90,
			DirectGraphics.ROTATE_270, DirectGraphics.ROTATE_90, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90};

	/**
	 * clear can be overridden, so in a subclass that overrides it, such as ShapeSprite, this call
	 * runs the subclass version and frames stays null.
	 */
	public SpriteSheet() {
		this.clear();
	}

	public int frameCount() {
		return this.frames.length;
	}

	public int getFrameWidth(int frameId) {
		return this.frames[frameId].getWidth();
	}

	public int getFrameHeight(int frameId) {
		return this.frames[frameId].getHeight();
	}

	public final Image getFrame(int frameId) {
		return this.frames[frameId];
	}

	public void clear() {
		this.frames = new Image[0];
	}

	public final void addFrame(Image frameImage) {
		int oldLen = this.frames.length;
		Image[] oldFrames = this.frames;
		this.frames = new Image[oldLen + 1];
		System.arraycopy(oldFrames, 0, this.frames, 0, oldLen);
		this.frames[oldLen] = frameImage;
	}

	public final void addFrameRegion(Image src, int x, int y, int w, int h) {
		// DirectUtils.createImage with colour 0 gives a fully transparent w by h image. Drawing
		// the source at (-x, -y) puts the wanted region at its origin, and the rest falls outside
		// it.
		Image sub = DirectUtils.createImage(w, h, 0);
		sub.getGraphics().drawImage(src, -x, -y, Graphics.TOP | Graphics.LEFT);
		this.addFrame(sub);
	}

	public final void addTiledFrames(Image src, int startX, int startY, int totalW, int totalH, int cellW, int cellH) {
		// Cells are added row by row, and partial cells at the right or bottom are dropped. A 64
		// by 32 area of 16-pixel cells gives 8 frames, with ids 0..3 on the top row.
		for (int row = 0; row < totalH / cellH; row++) {
			for (int col = 0; col < totalW / cellW; col++) {
				this.addFrameRegion(src, startX + cellW * col, startY + cellH * row, cellW, cellH);
			}
		}
	}

	public void draw(Graphics g, int frameId, int x, int y) {
		g.drawImage(this.frames[frameId], x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void drawTransformed(Graphics g, int frameId, int x, int y, int transform) {
		// transform indexes TRANSFORMS, so it must be in 0..7.
		DirectUtils.getDirectGraphics(g).drawImage(this.frames[frameId], x, y, Graphics.TOP | Graphics.LEFT, TRANSFORMS[transform]);
	}

	public void drawClipped(Graphics g, int frameId, int x, int y, int w, int h, int transform, int anchor) {
		DrawUtil.drawAligned(g, this.frames[frameId], x, y, w, h, transform, anchor);
	}
}
