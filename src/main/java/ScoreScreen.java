/*
 * Shows a ranking table of entryCount rows kept in MainCanvas's save ints and strings, or a letter
 * grid for entering a name when a row is selected. loadStage renders the current mode once into an
 * off-screen image; paint copies that image and adds only the blinking highlight, the typed name
 * and the cursor. In name mode loadStage first shifts lower rows down and stores the new score,
 * update edits the name, and confirming stores it, saves, and then goes to returnScreen or back to
 * the table through requestSubScreen(0).
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScoreScreen implements Screen {

	/**
	 * Checkerboard colours for the letter grid, picked by (x + y) % 2.
	 */
	private static final int rowColors[] = { 0xFF222222, 0xFF111111 };

	/**
	 * These read viewHeight when the class first initializes, so they use MainCanvas's value at
	 * that moment.
	 */
	private static final int hintY = MainCanvas.viewHeight - 36;

	private static final int okButtonY = MainCanvas.viewHeight;

	private static final int cancelButtonY = MainCanvas.viewHeight;

	/**
	 * One colour per table row, which holds up to five rows.
	 */
	private static final int rankRowColors[] = { 0xFF000000, 0xFF333333,
			0xFF000000, 0xFF333333, 0xFF000000 };

	private static final int exitButtonY = MainCanvas.viewHeight;

	/**
	 * Picks where a confirmed name leads: back to returnScreen, or to this screen's table mode.
	 */
	private static boolean returnAfterSave;

	/**
	 * scoreBase and nameBase are the save int and save string indices of row 0; signatureIndex is
	 * the save int that holds the score being entered.
	 */
	private static int returnScreen, entryCount, scoreBase, nameBase, signatureIndex;

	/**
	 * clearPending zeroes the pending score when the table is drawn; formatAsTime shows scores
	 * through DrawUtil.formatTime instead of as plain numbers.
	 */
	private static boolean clearPending, formatAsTime;

	// current states
	private static int selectedRow = -1, mode = 1;

	public ScoreScreen() {
		loadStage();
	}

	/**
	 * mode is static, so the value also carries over to the next ScoreScreen that is created.
	 */
	public final void setState(int mode) {
		this.mode = mode;
	}

	/**
	 * Cursor in the 7-by-4 grid; cell (col, row) is letter col + row*7, so only 26 of the 28 cells
	 * hold a letter.
	 */
	private int cursorCol = 0, cursorRow = 0;

	private Image buffer = Image.createImage(176, MainCanvas.viewHeight);

	private Graphics bufferGraphics = buffer.getGraphics();

	private StringBuffer nameBuffer;

	/**
	 * Name mode needs a selected row; without one it switches to mode 0 and falls through to draw
	 * the table.
	 */
	public final void loadStage() {
		switch (mode) {
		case 1:
			if (selectedRow >= 0) {
				// Copies from the bottom up so each read happens before its slot is overwritten,
				// and the last row drops off; with entryCount 5 and selectedRow 2 it copies row 3
				// to 4, then 2 to 3.
				for (int row = entryCount - 1; row > selectedRow; row--) {
					MainCanvas.setSaveInt(scoreBase + row,
							MainCanvas.getSaveInt(scoreBase + row - 1));
					MainCanvas.setSaveString(nameBase + row,
							MainCanvas.getSaveString(nameBase + row - 1));
				}
				MainCanvas.setSaveInt(scoreBase + selectedRow,
						MainCanvas.getSaveInt(signatureIndex));
				nameBuffer = new StringBuffer("");
				this.buffer = Image.createImage(176, MainCanvas.viewHeight);
				bufferGraphics = this.buffer.getGraphics();
				bufferGraphics.setColor(0xFF222222);
				bufferGraphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
				DrawUtil.setFontSize(Font.SIZE_LARGE);
				DrawUtil.drawText(bufferGraphics, "签名",
						0xFF00FF00, 0xFFFFFFFF, 0, 0, 176, 30, 0,
						Graphics.HCENTER | Graphics.VCENTER);
				String score;
				if (formatAsTime) {
					score = DrawUtil.formatTime(MainCanvas
							.getSaveInt(signatureIndex));
				} else {
					score = String.valueOf(MainCanvas.getSaveInt(signatureIndex));
				}
				DrawUtil.setFontSize(Font.SIZE_LARGE);
				DrawUtil.drawText(bufferGraphics, score, 0xFF00FF00,
						0xFFFFFFFF, 0, 32, 176, 26, 0, Graphics.HCENTER
								| Graphics.VCENTER);
				// Letters run left to right and then down: x 3, y 2 is 2*7+3 = 17, drawn as char
				// 65+17, which is 'R'.
				for (int x = 0; x < 7; x++) {
					for (int y = 0; y < 4; y++) {
						bufferGraphics.setColor(rowColors[(x + y) % 2]);
						bufferGraphics.fillRect(32 + (x * 16), 50 + (y * 16), 16,
								16);
						int letter = (y * 7) + x;
						if (letter < 26) {
							DrawUtil.setFontSize(Font.SIZE_LARGE);
							DrawUtil.drawText(bufferGraphics, new StringBuffer()
									.append((char) (65 + letter)).toString(),
									0xFF00FF00, 0xFFFFFFFF, 32 + (x * 16),
									50 + (y * 16), 16, 16, 0, Graphics.HCENTER
											| Graphics.VCENTER);
						}
					}
				}
				DrawUtil.setFontSize(Font.SIZE_SMALL);
				// Both labels share a box okButtonY tall, anchored bottom-left and bottom-right,
				// so they sit in the lower corners.
				DrawUtil.drawText(bufferGraphics, "确定",
						0xFF00FF00, 0xFFFFFFFF, 0, 0, 176, okButtonY, 0,
						Graphics.BOTTOM | Graphics.LEFT);
				DrawUtil.setFontSize(Font.SIZE_SMALL);
				DrawUtil.drawText(bufferGraphics, "消除",
						0xFF00FF00, 0xFFFFFFFF, 0, 0, 176, cancelButtonY, 0,
						Graphics.BOTTOM | Graphics.RIGHT);
				break;
			} else {
				mode = 0;
			}
		case 0:
			if (clearPending) {
				MainCanvas.setSaveInt(signatureIndex, 0);
			}
			this.buffer = Image.createImage(176, MainCanvas.viewHeight);
			bufferGraphics = this.buffer.getGraphics();
			bufferGraphics.setColor(0xFF222222);
			bufferGraphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
			DrawUtil.setFontSize(Font.SIZE_MEDIUM);
			DrawUtil.drawText(bufferGraphics, "排行榜",
					0xFF00FF00, 0xFFFFFFFF, 0, 0, 176, 30, 0,
					Graphics.HCENTER | Graphics.VCENTER);
			// Each row is 28 pixels tall, starting at y 31.
			for (int row = 0; row < entryCount; row++) {
				bufferGraphics.setColor(rankRowColors[row]);
				bufferGraphics.fillRect(1, 31 + (row * 28), 174, 28);
				DrawUtil.setFontSize(Font.SIZE_MEDIUM);
				DrawUtil.drawText(bufferGraphics, MainCanvas.getSaveString(nameBase
						+ row),
						0xFFEEEEEE, 0xFFFFFFFF, 2, 32 + (row * 28), 104, 26, 0,
						Graphics.BOTTOM | Graphics.LEFT);
				String score;
				if (formatAsTime) {
					score = DrawUtil.formatTime(MainCanvas
							.getSaveInt(scoreBase + row));
				} else {
					score = String.valueOf(MainCanvas.getSaveInt(scoreBase + row));
				}
				DrawUtil.setFontSize(Font.SIZE_SMALL);
				DrawUtil.drawText(bufferGraphics, score, 0xFFFFFF00,
						0xFFFFFFFF, 107, 32 + (row * 28), 67, 26, 0,
						Graphics.BOTTOM | Graphics.RIGHT);
			}
			DrawUtil.setFontSize(Font.SIZE_SMALL);
			DrawUtil.drawText(bufferGraphics, "退出",
					0xFF00FF00, 0xFFFFFFFF, 0, 0, 176, exitButtonY, 0,
					Graphics.BOTTOM | Graphics.RIGHT);
			break;
		}
	}

	/**
	 * Table mode only waits for bit 17 to leave. Name mode handles at most one action per frame in
	 * else-if order, and cursor moves wrap at the grid edges.
	 */
	public final void update() {
		switch (mode) {
		case 0:
			if (MainCanvas.isPressed(1 << 17)) {
				MainCanvas.requestScreen(returnScreen);
			}
			break;
		case 1:
			if (MainCanvas.isPressed((1 << 14) | (1 << 4))) {
				cursorCol--;
				if (cursorCol < 0) {
					cursorCol = 6;
				}
			} else if (MainCanvas.isPressed((1 << 15) | (1 << 6))) {
				cursorCol++;
				if (cursorCol >= 7) {
					cursorCol = 0;
				}
			} else if (MainCanvas.isPressed((1 << 12) | (1 << 2))) {
				cursorRow--;
				if (cursorRow < 0) {
					cursorRow = 3;
				}
			} else if (MainCanvas.isPressed((1 << 13) | (1 << 8))) {
				cursorRow++;
				if (cursorRow >= 4) {
					cursorRow = 0;
				}
			} else if (MainCanvas.isPressed((1 << 22) | (1 << 18) | (1 << 5))) {
				int letter = cursorCol + (cursorRow * 7);
				// Appends only while the name is under 6 letters and the cursor is on one of the
				// 26 letter cells.
				if (nameBuffer.length() < 6 && letter < 26) {
					nameBuffer.append((char) (65 + letter));
				}
			} else if (MainCanvas.isPressed((1 << 21) | (1 << 17))) {
				// On an empty name this fills in a default name instead of deleting.
				if (nameBuffer.length() == 0) {
					nameBuffer.append("SOTODO");
				} else {
					nameBuffer.setLength(nameBuffer.length() - 1);
				}
			} else if (MainCanvas.isPressed(1 << 16)) {
				// Confirming an empty name only fills in the default, so a second press is needed
				// to store it.
				if (nameBuffer.length() == 0) {
					nameBuffer.append("SOTODO");
				} else {
					MainCanvas.setSaveString(nameBase + selectedRow, nameBuffer.toString());
					MainCanvas.saveData();
					if (returnAfterSave) {
						MainCanvas.requestScreen(returnScreen);
					} else {
						MainCanvas.requestSubScreen(0);
					}
				}
			}
			break;
		}
	}

	public final void paint(Graphics g) {
		switch (mode) {
		case 0:
			if (selectedRow >= 0 && selectedRow < entryCount) {
				int amount;
				// The blink level counts 0,1,2,3 and then 3,2,1,0 over 8 frames; frame 5 gives 3 -
				// 1 = 2. The colour goes from yellow at 0 to blue at 3.
				if (((MainCanvas.getFrameCount() / 4) % 2) == 0) {
					amount = (MainCanvas.getFrameCount() % 4);
				} else {
					amount = (3 - (MainCanvas.getFrameCount() % 4));
				}
				bufferGraphics.setColor(0xFF + (-0xFF * amount / 3), 0xFF + (-0xFF
						* amount / 3), 0xFF * amount / 3);
				// The highlight is drawn into the cached buffer and stays there, so the row's name
				// and score are drawn again on top of it.
				bufferGraphics.fillRect(1, 31 + (selectedRow * 28), 174, 28);
				DrawUtil.setFontSize(Font.SIZE_MEDIUM);
				DrawUtil.drawText(bufferGraphics, MainCanvas
						.getSaveString(nameBase + selectedRow), 0xFFEEEEEE,
						0xFFFFFFFF, 2, 32 + (selectedRow * 28), 104, 26, 0,
						Graphics.BOTTOM | Graphics.LEFT);
				String score;
				if (formatAsTime) {
					score = DrawUtil.formatTime(MainCanvas
							.getSaveInt(scoreBase + selectedRow));
				} else {
					score = String.valueOf(MainCanvas.getSaveInt(scoreBase
							+ selectedRow));
				}
				DrawUtil.setFontSize(Font.SIZE_SMALL);
				DrawUtil.drawText(bufferGraphics, score, 0xFFFFFF00,
						0xFFFFFFFF, 107, 32 + (selectedRow * 28), 67, 26, 0,
						Graphics.BOTTOM | Graphics.RIGHT);
			}
			g.drawImage(buffer, MainCanvas.viewX, MainCanvas.viewY, Graphics.LEFT
					| Graphics.TOP);
			break;
		case 1:
			g.drawImage(buffer, MainCanvas.viewX, MainCanvas.viewY, Graphics.LEFT
					| Graphics.TOP);
			DrawUtil.setFontSize(Font.SIZE_LARGE);
			// The hint is shown until the first letter is typed.
			if (nameBuffer.length() <= 0) {
				DrawUtil.drawText(g, "按5选择", 0xFF00FF00, 0xFFFFFFFF,
						MainCanvas.viewX, MainCanvas.viewY + hintY, 176,
						20, 0, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				DrawUtil.drawText(g, nameBuffer.toString(), 0xFF00FF00,
						0xFFFFFFFF, MainCanvas.viewX, MainCanvas.viewY
								+ hintY, 176, 20, 0, Graphics.HCENTER
								| Graphics.VCENTER);
			}
			int amount;
			if (((MainCanvas.getFrameCount() / 4) % 2) == 0) {
				amount = (MainCanvas.getFrameCount() % 4);
			} else {
				amount = (3 - (MainCanvas.getFrameCount() % 4));
			}
			g.setColor(0xFF + (-0xFF * amount / 3), 0xFF + (-0xFF * amount / 3),
					0xFF * amount / 3);
			// The 15x15 outline fits inside one 16-pixel grid cell.
			g.drawRect(MainCanvas.viewX + 32 + (cursorCol * 16), MainCanvas.viewY
					+ 50 + (cursorRow * 16), 15, 15);
			break;
		}
	}

	public final void hideNotify() {
	}

	public final void showNotify() {
	}

}
