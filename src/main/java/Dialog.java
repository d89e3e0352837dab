import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A box of text wrapped to its width in DrawUtil's current font. Text taller than the box scrolls
 * with the up and down keys.
 */
public final class Dialog {
	// space between the box edge and the text
	private static final int MARGIN = 2;

	public int width, height;
	// HCENTER (1) set, as in 3 = HCENTER | VCENTER, centres each line; otherwise lines start left
	public int anchor;
	// 8.8 fixed point, 256 = 1.0; only written
	public int textScale = 256;

	private int textColor, outlineColor, fillColor;
	private String[] lines = new String[0];
	private int lineHeight;
	private int scroll;

	/**
	 * What a (0, 1 or 2) and e (0 or 16) mean is not settled, so they are not used.
	 */
	public Dialog(int a, int width, int height, int textColor, int outlineColor, int fillColor, int e) {
		this.width = width;
		this.height = height;
		this.textColor = textColor;
		this.outlineColor = outlineColor;
		this.fillColor = fillColor;
	}

	/**
	 * Breaks lines at any character (the text is Chinese) and at line breaks. A text shorter than
	 * the box makes the box that much lower.
	 */
	public final void setText(String text) {
		Font font = DrawUtil.font;
		Vector v = new Vector();
		StringBuffer line = new StringBuffer();
		int lineWidth = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\r')
				continue;
			if (c == '\n' || lineWidth + font.charWidth(c) > width - 2 * MARGIN && line.length() > 0) {
				v.addElement(line.toString());
				line.setLength(0);
				lineWidth = 0;
				if (c == '\n')
					continue;
			}
			line.append(c);
			lineWidth += font.charWidth(c);
		}
		if (line.length() > 0)
			v.addElement(line.toString());
		lines = new String[v.size()];
		v.copyInto(lines);
		lineHeight = font.getHeight();
		scroll = 0;
		height = Math.min(height, lines.length * lineHeight + 2 * MARGIN);
	}

	/**
	 * Up (mask 1 << 12) and down (1 << 13) held scroll 2 pixels a frame.
	 */
	public final void update() {
		if (MainCanvas.isHeld(1 << 12))
			scroll -= 2;
		if (MainCanvas.isHeld(1 << 13))
			scroll += 2;
		scroll = Math.max(0, Math.min(scroll, lines.length * lineHeight + 2 * MARGIN - height));
	}

	/**
	 * Fills the box at (x, y) and draws the lines that show in it; the clip is restored after.
	 */
	public final void paint(Graphics g, int x, int y) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		DrawUtil.fillRect(g, x, y, width, height, fillColor);
		g.clipRect(x, y, width, height);
		for (int i = 0; i < lines.length; i++) {
			int lineY = y + MARGIN - scroll + i * lineHeight;
			if (lineY + lineHeight > y && lineY < y + height)
				DrawUtil.drawText(g, lines[i], textColor, outlineColor, x + MARGIN, lineY, width - 2 * MARGIN, lineHeight, 1,
						(anchor & Graphics.HCENTER) != 0 ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}
}
