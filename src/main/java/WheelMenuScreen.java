/*
 * Runs the main menu as a vertical wheel of item icons, plus three scrolling text pages in states
 * 1 to 3. Each wheel column in slotIds lists item ids that also serve as itemSprites frame
 * indices. Picking an item runs handleAction, and if the item appears in wheelSlots, the matching
 * column opens. The back key returns to the item that opened the current column. update moves the
 * cursor only after paint has eased the items into place and set settled. Every navigation resets
 * item positions, so the wheel slides in again. The cursor is static and survives a new instance.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WheelMenuScreen implements Screen {
	private int state = 0;

	private Image buffer = null;
	private Graphics bufferGraphics = null;

	private Dialog pageDialog = null;

	private String title = null;
	private SpriteSheet pageCorners = null;
	private int wheelX = MainCanvas.viewX + 26;
	private int scrollY = MainCanvas.viewY + MainCanvas.viewHeight - 160;
	private int wheelWidth = 124;
	private int screenHeight = MainCanvas.viewHeight;
	// item ids that open a sub-wheel; the index is the wheel column
	private int wheelSlots[] = new int[]{-1, 5, 13};
	/**
	 * slotIds[col] is the item list shown in wheel column col; initSlots rebuilds it whenever a
	 * saved setting changes.
	 */
	private int slotIds[][];
	private SpriteSheet itemSprites;
	private String pageTexts[];
	private SpriteSheet arrowSprites = null;
	private SpriteSheet highlightSprites = null;
	/**
	 * These are static, so the selected column and row are shared by all instances and kept when
	 * the screen is rebuilt.
	 */
	private static int currentColumn = 0;
	private static int currentRow = 0;
	/**
	 * itemOffsetY and arrowOffsetY are half the height difference between the highlight and the
	 * icon or arrow, and they lift those by that much; a 30-pixel highlight with a 20-pixel icon
	 * gives 5.
	 */
	private int itemOffsetY;
	private int arrowOffsetY;
	/**
	 * This is static and never assigned in this class; it must be non-null before any method here
	 * plays it, stops it or sets its volume.
	 */
	public static Animation soundPlayer;
	/**
	 * These hold each item's resting and animated y; 8 entries cover the longest column initSlots
	 * builds.
	 */
	public int targetY[] = new int[8];
	public int currentY[] = new int[8];
	public static final int itemStartY = MainCanvas.viewY + MainCanvas.viewHeight - 40;
	/**
	 * redraw is false only after a downward move; paint uses it to pick the item whose arrival
	 * sets settled.
	 */
	public boolean redraw;
	public boolean settled;

	private void initSlots() {
		// Column 0 holds only item 13, which opens column 2. Column 2 gains items 1 and 15 at the
		// front when save int 1 is positive.
		slotIds[0] = new int[]{13};
		if(MainCanvas.getSaveInt(1) > 0)
			slotIds[2] = new int[]{1, 15, 0, 5, 2, 3, 4, 12};
		else
			slotIds[2] = new int[]{0, 5, 2, 3, 4, 12};
		// Column 1 shows one of items 6 to 9, picked by the sound level in save byte 0, followed
		// by item 14, which update treats as back.
		slotIds[1] = new int[]{6 + MainCanvas.getSaveByte(0), 14};
	}

	/**
	 * Items 5, 13 and 14 do nothing here. 5 and 13 open columns through wheelSlots in update, and
	 * 14 is caught as back before this is called.
	 */
	private void handleAction(int action) {
		switch (action) {
			case 12:
				closeSounds();
				MainCanvas.requestScreen(0);
				break;
			case 15:
				soundPlayer.stop();
				GameScreen.currentStage = -1;
				MainCanvas.requestScreen(6);
				break;
			case 0:
				soundPlayer.stop();
				MainCanvas.resetSaveData();
				MainCanvas.saveData();
				GameScreen.currentStage = -1;
				MainCanvas.requestScreen(6);
				break;
			// Items 6 to 9 step the sound level: 6 stores level 1 at volume 33, 7 stores 2 at 66,
			// 8 stores 3 at 100, and 9 stores 0 and stops. Since column 1 shows 6 plus the level,
			// level 0 shows item 6. Pressing it stores 1, and the column then shows 7.
			case 6:
				MainCanvas.setSaveByte(0, 1);
				soundPlayer.play();
				soundPlayer.setVolume(33);
				MainCanvas.saveData();
				initSlots();
				break;
			case 7:
				MainCanvas.setSaveByte(0, 2);
				soundPlayer.setVolume(66);
				MainCanvas.saveData();
				initSlots();
				break;
			case 8:
				MainCanvas.setSaveByte(0, 3);
				soundPlayer.setVolume(100);
				MainCanvas.saveData();
				initSlots();
				break;
			case 9:
				MainCanvas.setSaveByte(0, 0);
				soundPlayer.stop();
				MainCanvas.saveData();
				initSlots();
				break;
			case 2:
				MainCanvas.requestSubScreen(1);
				break;
			case 3:
				MainCanvas.requestSubScreen(2);
				break;
			case 4:
				MainCanvas.requestSubScreen(3);
				break;
			case 1:
				soundPlayer.stop();
				GameScreen.currentStage = 0;
				MainCanvas.requestScreen(6);
				break;
			// Item 10 stores 1 and item 11 stores 0 in save byte 1.
			case 10:
			case 11:
				MainCanvas.setSaveByte(1, 11 - action);
				MainCanvas.saveData();
				initSlots();
				break;
			case 5:
				break;
		}
	}

	/**
	 * Stops and closes the menu player and every GameScreen sound, and is called before leaving
	 * for screen 0.
	 */
	private static void closeSounds() {
		soundPlayer.stop();
		soundPlayer.close();
		for (int i = 0; i < GameScreen.sounds.length; i++) {
			GameScreen.sounds[i].stop();
			GameScreen.sounds[i].close();
		}
	}

	public WheelMenuScreen() {
		// slotIds gets one entry per wheelSlots column and must be filled before update or paint
		// reads it.
		this.slotIds = new int[this.wheelSlots.length][];
		this.initSlots();
		this.pageCorners = new SpriteSheet();
		this.pageCorners.addFrame(MainCanvas.images[140]);
		this.pageCorners.addFrame(MainCanvas.images[141]);
		this.pageCorners.addFrame(MainCanvas.images[142]);
		this.buffer = Image.createImage(176, MainCanvas.viewHeight);
		this.bufferGraphics = this.buffer.getGraphics();
		this.itemSprites = new SpriteSheet();
		for (int i = 0; i < 16; i++)
			this.itemSprites.addFrame(MainCanvas.images[73 + i]);
		this.arrowSprites = new SpriteSheet();
		this.arrowSprites.addFrame(MainCanvas.images[89]);

		this.highlightSprites = new SpriteSheet();
		this.highlightSprites.addFrame(MainCanvas.images[90]);

		this.itemOffsetY = highlightSprites.getFrameHeight(0) - itemSprites.getFrameHeight(0) >> 1;
		this.arrowOffsetY = highlightSprites.getFrameHeight(0) - arrowSprites.getFrameHeight(0) >> 1;
		// The wheel background is drawn into the buffer once here; paint copies the buffer each
		// frame without redrawing it.
		this.bufferGraphics.drawImage(MainCanvas.images[54], 0, 0, Graphics.TOP | Graphics.LEFT);
		this.redraw = true;
		// pageTexts[0..2] feed states 1, 2 and 3, in that order, and are read from textData 2, 0
		// and 1.
		this.pageTexts = new String[]{DrawUtil.readText(MainCanvas.textData[2]), DrawUtil.readText(MainCanvas.textData[0]), DrawUtil.readText(MainCanvas.textData[1])};
		this.loadStage();
		// Runs after loading to apply the saved sound level to the player.
		WheelMenuScreen.applySoundSetting();
	}

	/**
	 * Levels 1 to 3 start playback at volume 33, 66 or 100, the same mapping as handleAction.
	 * Level 0 leaves the player as it is.
	 */
	public static void applySoundSetting() {
		if (MainCanvas.getSaveByte(0) > 0) {
			soundPlayer.play();
			switch (MainCanvas.getSaveByte(0)) {
				case 1:
					soundPlayer.setVolume(33);
					break;
				case 2:
					soundPlayer.setVolume(66);
					break;
				case 3:
					soundPlayer.setVolume(100);
					break;
			}
		}
	}

	public static void stopAudio() {
		soundPlayer.stop();
	}

	public final void setState(int id) {
		this.state = id;
	}

	public final void loadStage() {
		// Clearing the dialog first leaves state 0 with none. States 1 to 3 each build a fresh
		// dialog for the help, about or credits text.
		this.pageDialog = null;
		switch (state) {
			case 0:
				DrawUtil.setFontSize(Font.SIZE_SMALL);
				// Every item starts at itemStartY, so the wheel eases in from there.
				for (int i = 0; i < currentY.length; i++)
					this.currentY[i] = itemStartY;
				break;
			case 1:
				this.title = "帮助";
				DrawUtil.setFontSize(Font.SIZE_SMALL);
				this.pageDialog = new Dialog(0, 136, MainCanvas.viewHeight - 50, -2763307, -16777216, -15200717, 0);
				this.pageDialog.setText(this.pageTexts[0]);
				break;
			case 2:
				this.title = "关于";
				DrawUtil.setFontSize(Font.SIZE_MEDIUM);
				this.pageDialog = new Dialog(0, 136, MainCanvas.viewHeight - 50, -2763307, -16777216, -15200717, 0);
				this.pageDialog.setText(this.pageTexts[1]);
				this.pageDialog.anchor = Graphics.HCENTER | Graphics.VCENTER;
				break;
			case 3:
				this.title = "制作群";
				DrawUtil.setFontSize(Font.SIZE_MEDIUM);
				this.pageDialog = new Dialog(2, 136, MainCanvas.viewHeight - 50, -2763307, -16777216, -15200717, 0);
				this.pageDialog.setText(this.pageTexts[2]);
				this.pageDialog.anchor = Graphics.HCENTER | Graphics.VCENTER;
				break;
		}
	}

	public final void update() {
		switch (this.state) {
			case 0:
				// Keys are not acted on until paint sets settled, so input while the items are
				// still moving is dropped.
				if (this.settled) {
					// Column 0 shows a single blinking item and accepts key -1 as confirm.
					if (currentColumn == 0 && MainCanvas.isPressed(-1)) {
						settled = false;
						this.handleAction(this.slotIds[currentColumn][currentRow]);
						// If the chosen item opens a column that exists, the cursor moves to that
						// column's first row. This reads slotIds after handleAction, which may
						// have rebuilt it.
						for (int i = 0; i < wheelSlots.length; i++) {
							if (this.slotIds[currentColumn][currentRow] == wheelSlots[i] && this.slotIds[i] != null) {
								currentRow = 0;
								currentColumn = i;
								break;
							}
						}
						redraw = true;
						for (int i = 0; i < currentY.length; i++)
							this.currentY[i] = itemStartY;
						return;
					}
					// back: return to the wheel that holds the current wheel's entry item
					if (MainCanvas.isPressed(131072) || (MainCanvas.isPressed(327712) && this.slotIds[currentColumn][currentRow] == 14)) {
						settled = false;
						boolean found = false;
						for (int col = 0; col < this.slotIds.length; ++col) {
							if (this.slotIds[col] != null) {
								for (int i = 0; i < this.slotIds[col].length; ++i) {
									if (this.slotIds[col][i] == this.wheelSlots[currentColumn]) {
										currentColumn = col;
										currentRow = i;
										found = true;
										break;
									}
								}

								if (found)
									break;
							}
						}
						redraw = true;
						for (int i = 0; i < currentY.length; i++)
							this.currentY[i] = itemStartY;
						return;
					}
					if (MainCanvas.isPressed(327712)) {
						settled = false;
						this.handleAction(this.slotIds[currentColumn][currentRow]);
						for (int i = 0; i < wheelSlots.length; i++) {
							if (this.slotIds[currentColumn][currentRow] == wheelSlots[i] && this.slotIds[i] != null) {
								currentRow = 0;
								currentColumn = i;
								break;
							}
						}
						redraw = true;
						for (int i = 0; i < currentY.length; i++)
							this.currentY[i] = itemStartY;
						return;
					}
					// Up wraps from row 0 to the last row, and down wraps from the last row to row
					// 0. Neither resets positions, so the items glide to their new targets.
					if (MainCanvas.isHeld(4100)) {
						redraw = true;
						settled = false;
						currentRow--;
						if (currentRow < 0) {
							currentRow = this.slotIds[currentColumn].length - 1;
						}
					} else if (MainCanvas.isHeld(8448)) {
						redraw = false;
						settled = false;
						currentRow++;
						if (currentRow >= this.slotIds[currentColumn].length) {
							currentRow = 0;
						}
					}
				}
				break;
			case 1:
			case 2:
			case 3:
				this.pageDialog.update();
				// Key mask 131072 leaves the page by requesting sub-screen 0.
				if (MainCanvas.isPressed(131072))
					MainCanvas.requestSubScreen(0);
				break;
		}
	}

	public final void paint(Graphics g) {
		switch (this.state) {
			case 0:
				g.drawImage(this.buffer, MainCanvas.viewX, MainCanvas.viewY, Graphics.TOP | Graphics.LEFT);
				// scrollY is where the selected item rests: 60 above the view top for lists under
				// four items. Otherwise it is set so the last item in the rotation gets y viewY -
				// 4.
				if (this.slotIds[currentColumn].length < 4)
					scrollY = MainCanvas.viewY - 60;
				else
					scrollY = MainCanvas.viewY - 4 - (this.slotIds[currentColumn].length - 1) * (highlightSprites.getFrameHeight(0) + 1);
				// Targets rotate the list so the selected row comes first. With 6 items,
				// currentRow 4 and step S, items 4 and 5 get scrollY and scrollY+S, and items 0 to
				// 3 get scrollY+2S to scrollY+5S.
				for (int i = currentRow; i < this.slotIds[currentColumn].length; i++) {
					targetY[i] = scrollY - (currentRow - i) * (highlightSprites.getFrameHeight(0)+1);
				}
				for (int i = 0; i < currentRow; i++) {
					targetY[i] = scrollY + (this.slotIds[currentColumn].length - currentRow + i) * (highlightSprites.getFrameHeight(0)+1);
				}
				if (currentColumn != 0) {
					// startIndex is drawn first and is the only item whose arrival sets settled.
					// It is the selected row unless the last move was downward, when it is the row
					// before it, wrapping to the last row.
					int startIndex;
					if (this.redraw)
						startIndex = currentRow;
					else {
						startIndex = currentRow - 1;
						if (startIndex < 0) startIndex = this.slotIds[currentColumn].length - 1;
					}
					// ease each item halfway towards its target, snapping once the step is zero
					for (int i = startIndex; i < this.slotIds[currentColumn].length; i++) {
						// Moving from 0 toward 100, y runs 50, 75, 87, 93, 96, 98, 99 and then
						// snaps to 100 in that same step. A remaining gap of -1 still shifts to
						// -1, so only a gap of +1 needs the snap.
						currentY[i] += (targetY[i] - currentY[i] >> 1);
						if(targetY[i] - currentY[i] >> 1 == 0 && targetY[i] - currentY[i] != 0)
							currentY[i] = targetY[i];
						if(i == startIndex && currentY[i] == targetY[i])
							this.settled = true;
						this.highlightSprites.drawClipped(g, 0, wheelX, currentY[i], wheelWidth, screenHeight, 0, Graphics.BOTTOM | Graphics.HCENTER);
						this.itemSprites.drawClipped(g, this.slotIds[currentColumn][i], wheelX, currentY[i] - itemOffsetY, wheelWidth, screenHeight, 0, Graphics.BOTTOM | Graphics.HCENTER);
					}
					// Items before startIndex are drawn after the rest and never set settled.
					for (int i = 0; i < startIndex; i++) {
						currentY[i] += (targetY[i] - currentY[i] >> 1);
						if(targetY[i] - currentY[i] >> 1 == 0 && targetY[i] - currentY[i] != 0)
							currentY[i] = targetY[i];
						this.highlightSprites.drawClipped(g, 0, wheelX, currentY[i], wheelWidth, screenHeight, 0, Graphics.BOTTOM | Graphics.HCENTER);
						this.itemSprites.drawClipped(g, this.slotIds[currentColumn][i], wheelX, currentY[i] - itemOffsetY, wheelWidth, screenHeight, 0, Graphics.BOTTOM | Graphics.HCENTER);
					}
				} else {
					// Column 0 does not animate: it counts as settled at once, and its single item
					// blinks, drawn at its target on 6 of every 8 frames.
					settled = true;
					if (MainCanvas.getFrameCount() % 8 < 6)
						this.itemSprites.drawClipped(g, this.slotIds[currentColumn][0], wheelX, targetY[0], wheelWidth, screenHeight, 0, Graphics.BOTTOM | Graphics.HCENTER);
				}
				// The arrows appear only when there is more than one item. The same sine term is
				// added to the left arrow's x and taken off the right arrow's box width.
				if (this.slotIds[currentColumn].length > 1) {
					arrowSprites.drawClipped(g, 0, wheelX + 3 + (MathUtil.sin(MainCanvas.getFrameCount() * 30) * 3 >> 8), scrollY - arrowOffsetY, wheelWidth, screenHeight, 0, Graphics.BOTTOM | Graphics.LEFT);
					arrowSprites.drawClipped(g, 0, wheelX, scrollY - arrowOffsetY, wheelWidth - 3 - (MathUtil.sin(MainCanvas.getFrameCount() * 30) * 3 >> 8), screenHeight, 3, Graphics.BOTTOM | Graphics.RIGHT);
				}
				break;
			case 1:
			case 2:
			case 3:
				MainCanvas.fillViewport(g, -15200717);
				DrawUtil.setFontSize(Font.SIZE_LARGE);
				DrawUtil.drawText(g, title, -12441, -11191808, MainCanvas.viewX, MainCanvas.viewY + 8, 176, MainCanvas.viewHeight, 256, Graphics.TOP | Graphics.HCENTER);

				// The title switched to the large font, so the page font chosen in loadStage is
				// restored every frame: small for help, medium otherwise.
				if (this.state != 1)
					DrawUtil.setFontSize(Font.SIZE_MEDIUM);
				else
					DrawUtil.setFontSize(Font.SIZE_SMALL);

				this.pageDialog.paint(g, MainCanvas.viewX + 20, MainCanvas.viewY + 30);

				// Corner frame 1 sits at the bottom, frame 2 stacks above it and frame 0 goes at
				// the top. Each right-hand copy uses transform 2, a horizontal flip in TRANSFORMS.
				this.pageCorners.draw(g, 1, MainCanvas.viewX + 6, MainCanvas.viewY + MainCanvas.viewHeight - this.pageCorners.getFrameHeight(1) - 3);
				this.pageCorners.drawTransformed(g, 1, MainCanvas.viewX + 176 - this.pageCorners.getFrameWidth(1) - 6, MainCanvas.viewY + MainCanvas.viewHeight - this.pageCorners.getFrameHeight(1) - 3, 2);
				this.pageCorners.draw(g, 2, MainCanvas.viewX + 6, MainCanvas.viewY + MainCanvas.viewHeight - this.pageCorners.getFrameHeight(1) - 3 - this.pageCorners.getFrameHeight(2));
				this.pageCorners.drawTransformed(g, 2, MainCanvas.viewX + 176 - this.pageCorners.getFrameWidth(2) - 6, MainCanvas.viewY + MainCanvas.viewHeight - this.pageCorners.getFrameHeight(1) - 3 - this.pageCorners.getFrameHeight(2), 2);
				this.pageCorners.draw(g, 0, MainCanvas.viewX + 2, MainCanvas.viewY + 3);
				this.pageCorners.drawTransformed(g, 0, MainCanvas.viewX + 176 - this.pageCorners.getFrameWidth(0) - 2, MainCanvas.viewY + 3, 2);
				g.setColor(-8026747);
				// Two rules, 6 and 4 pixels above the bottom, span the gap between the bottom
				// corners.
				g.drawLine(MainCanvas.viewX + this.pageCorners.getFrameWidth(1) + 6, MainCanvas.viewY + MainCanvas.viewHeight - 6, MainCanvas.viewX + 176 - this.pageCorners.getFrameWidth(1) - 6, MainCanvas.viewY + MainCanvas.viewHeight - 6);
				g.drawLine(MainCanvas.viewX + this.pageCorners.getFrameWidth(1) + 6, MainCanvas.viewY + MainCanvas.viewHeight - 4, MainCanvas.viewX + 176 - this.pageCorners.getFrameWidth(1) - 6, MainCanvas.viewY + MainCanvas.viewHeight - 4);
				this.arrowSprites.drawClipped(g, 0, MainCanvas.viewX + 2, MainCanvas.viewY + 4 + (MathUtil.sin(MainCanvas.getFrameCount() * 30) * 3 >> 8), 172, MainCanvas.viewHeight - 8, 6, Graphics.BOTTOM | Graphics.RIGHT);
				break;
		}
	}

	public final void hideNotify() {
	}

	public final void showNotify() {
	}
}
