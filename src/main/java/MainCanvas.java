/*
 * Runs a fixed-rate game loop on a full-screen canvas that also owns the save record, the input
 * state and the switching between Screen objects. Key and pointer callbacks set bits in shared
 * masks, and each frame copies them into snapshots that screens query through static helpers. A
 * requested screen change first plays a closing transition; updateScreen builds the next screen
 * only after that transition ends, then starts an opening one. While the sounds are absent,
 * switching to screen 2 loads audio, images, text and map packs as a second thread animates a
 * loading image toward a progress target. The save record is 4 ints followed by 18 bytes, written
 * and read in that order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends com.nokia.mid.ui.FullCanvas implements Screen, Runnable {

	/**
	 * The ints come first in the serialized record; loadStage adds one to index 0 on every start.
	 */
	private static int[] saveInts = new int[4];

	private static short[] saveShorts = new short[0];

	/**
	 * Bytes follow the ints in the record; resetSaveData gives byte 0 the value 2 and byte 1 the
	 * value 1, and zero to the rest.
	 */
	private static byte[] saveBytes = new byte[18];

	/**
	 * Strings are kept only in memory, because saveData writes just the ints and bytes.
	 */
	private static String[] saveStrings = new String[0];

	/**
	 * Changes memory only, so a caller must run saveData afterwards to persist the defaults.
	 */
	public static void resetSaveData() {
		for (int i = 0; i < 4; i++) {
			saveInts[i] = 0;
		}
		for (int i = 0; i < 18; i++) {
			saveBytes[i] = 0;
		}
		for (int i = 0; i < saveStrings.length; i++) {
			saveStrings[i] = "";
		}
		setSaveByte(0, 2);
		setSaveByte(1, 1);
	}

	/**
	 * Returns false only when DrawUtil has no stored record, which makes loadOrInitSave create
	 * one; fields are read in saveData's order, 4 ints then 18 bytes, 34 bytes in all.
	 */
	private static boolean loadSaveData() {
		byte data[] = DrawUtil.readSaveData();
		if (data == null) {
			return false;
		}
		try {
			DataInputStream is = new DataInputStream(new ByteArrayInputStream(
					data));
			for (int i = 0; i < 4; i++) {
				saveInts[i] = is.readInt();
			}
			for (int i = 0; i < 18; i++) {
				saveBytes[i] = is.readByte();
			}
			is.close();
		} catch (IOException e) {
		}
		return true;
	}

	/**
	 * Serializes the record as 4 big-endian ints and then 18 bytes (34 bytes) and hands it to
	 * DrawUtil.writeSaveData; the layout must match loadSaveData.
	 */
	public static void saveData() {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(os);
		try {
			for (int i = 0; i < 4; i++) {
				dos.writeInt(saveInts[i]);
			}
			for (int i = 0; i < 18; i++) {
				dos.writeByte(saveBytes[i]);
			}
			// Closing the data stream flushes it before the byte array is taken.
			dos.close();
			byte b[] = os.toByteArray();
			os.close();
			DrawUtil.writeSaveData(b);
		} catch (IOException e) {
		}
	}

	/**
	 * On a first run there is no record, so defaults are written at once and later loads succeed.
	 */
	private static void loadOrInitSave() {
		if (!loadSaveData()) {
			resetSaveData();
			saveData();
		}
	}

	/**
	 * Runs when updateScreen quits, so the record is written one last time.
	 */
	private static void releaseSave() {
		saveData();
		saveInts = null;
		saveStrings = null;
	}

	public static int getSaveInt(int i) {
		return saveInts[i];
	}

	public static void setSaveInt(int i, int v) {
		saveInts[i] = v;
	}

	public static byte getSaveByte(int i) {
		return saveBytes[i];
	}

	/**
	 * Keeps only the low 8 bits, so 300 is stored as 44.
	 */
	public static void setSaveByte(int i, int v) {
		saveBytes[i] = (byte) v;
	}

	public static String getSaveString(int i) {
		return saveStrings[i];
	}

	public static void setSaveString(int i, String v) {
		saveStrings[i] = v;
	}

	/**
	 * Bits for keys and the pointer that are down right now; a press sets them and a release
	 * clears them.
	 */
	private static int keyState = 0;

	/**
	 * Edge bits gathered since the last snapshot. A press and release inside one frame set both
	 * this and keyReleasedBits, so the press still reaches isPressed even though keyState ends
	 * clear.
	 */
	private static int keyPressedBits = 0;

	private static int keyReleasedBits = 0;

	private static boolean pointerDragged = false;

	private static int pointerX, pointerY;

	/**
	 * Per-frame copies read by isHeld, isPressed and isReleased.
	 */
	private static int heldSnapshot = 0;

	private static int pressedSnapshot = 0;

	private static int releasedSnapshot = 0;

	/**
	 * Gives each handled key code one bit: digits 0–9 map to bits 0–9, pound to bit 10, star to
	 * bit 11, and the negative device codes to bits 12–22, with bit 23 left for the pointer. An
	 * unknown code returns 0 and so changes no state.
	 */
	private static final int keyToMask(int keyCode) {
		switch (keyCode) {
		case -1:
			return 1 << 12;
		case -6:
			return 1 << 16;
		case -7:
			return 1 << 17;
		case -4:
			return 1 << 15;
		case -3:
			return 1 << 14;
		case -2:
			return 1 << 13;
		case -11:
			return 1 << 20;
		case -10:
			return 1 << 19;
		case -50:
			return 1 << 22;
		case -5:
			return 1 << 18;
		case KEY_NUM0:
			return 1 << 0;
		case KEY_NUM1:
			return 1 << 1;
		case KEY_NUM2:
			return 1 << 2;
		case KEY_NUM3:
			return 1 << 3;
		case KEY_NUM4:
			return 1 << 4;
		case KEY_NUM5:
			return 1 << 5;
		case KEY_NUM6:
			return 1 << 6;
		case KEY_NUM7:
			return 1 << 7;
		case KEY_NUM8:
			return 1 << 8;
		case KEY_NUM9:
			return 1 << 9;
		case KEY_STAR:
			return 1 << 11;
		case KEY_POUND:
			return 1 << 10;
		case -8:
			return 1 << 21;
		}
		return 0;
	}

	public final synchronized void keyPressed(int keyCode) {
		int mask = keyToMask(keyCode);
		keyPressedBits |= mask;
		keyState |= mask;
	}

	public final synchronized void keyReleased(int keyCode) {
		int mask = keyToMask(keyCode);
		keyReleasedBits |= mask;
		keyState &= ~mask;
	}

	/**
	 * The pointer is reported as bit 23 in the same masks as the keys, so screens test it with the
	 * same helpers.
	 */
	public final synchronized void pointerPressed(int x, int y) {
		keyPressedBits |= 1 << 23;
		keyState |= 1 << 23;
		pointerDragged = false;
		pointerX = x;
		pointerY = y;
	}

	public final synchronized void pointerReleased(int x, int y) {
		keyReleasedBits |= 1 << 23;
		keyState &= ~(1 << 23);
		pointerDragged = false;
		pointerX = x;
		pointerY = y;
	}

	/**
	 * Unlike the other handlers this one is not synchronized; it writes only the pointer fields,
	 * not the bit masks.
	 */
	public final void pointerDragged(int x, int y) {
		pointerDragged = true;
		pointerX = x;
		pointerY = y;
	}

	/**
	 * The frame logic reads only these snapshots, so input that arrives while a screen updates
	 * cannot change results partway through a frame. Held state is kept; only the edge bits are
	 * cleared. It shares the canvas's lock with the key and pointer handlers, so an event that comes
	 * between the read and the clear waits for the next frame instead of being lost.
	 */
	private final synchronized void snapshotKeys() {
		pressedSnapshot = keyPressedBits;
		heldSnapshot = keyState;
		releasedSnapshot = keyReleasedBits;
		keyPressedBits = 0;
		keyReleasedBits = 0;
	}

	/**
	 * Also clears held state, so a key that is still physically down reads as not held until its
	 * next press event.
	 */
	public static final void clearKeys() {
		pressedSnapshot = heldSnapshot = releasedSnapshot = keyState = keyPressedBits = keyReleasedBits = 0;
		pointerDragged = false;
	}

	/**
	 * True if any bit in mask was pressed this frame, so callers can OR alternative keys together,
	 * for example (1 << 14) | (1 << 4).
	 */
	public static final boolean isPressed(int mask) {
		if ((pressedSnapshot & mask) != 0) {
			return true;
		}
		return false;
	}

	public static final boolean isReleased(int mask) {
		if ((releasedSnapshot & mask) != 0) {
			return true;
		}
		return false;
	}

	public static final boolean isHeld(int mask) {
		if ((heldSnapshot & mask) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * The viewport is always 176 pixels wide and centered; viewHeight becomes the canvas height in
	 * setCanvasSize, and frameTime is the delay in ms restored on each screen change.
	 */
	public static int canvasWidth, canvasHeight, viewX, viewY, viewHeight = 208,
			frameTime = 66;

	public static final void fillViewport(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(viewX, viewY, 176, viewHeight);
	}

	private static void clipViewport(Graphics g) {
		g.setClip(viewX, viewY, 176, viewHeight);
	}

	/**
	 * Counts loop passes even when nothing is drawn; screens use it to time their blinking.
	 */
	private static int frameCount = 0;

	public static final int getFrameCount() {
		return frameCount;
	}

	/**
	 * instance is set first because startLoading later starts its thread and repaints through it.
	 */
	public MainCanvas() {
		instance = this;
		setCanvasSize(getWidth(), getHeight());
		loadStage();
	}

	/**
	 * Keeps the largest size seen so far. A 240x320 canvas gives viewHeight 320, viewX
	 * (240-176)>>1 = 32 and viewY 0; viewY is always 0 because viewHeight equals canvasHeight.
	 */
	private synchronized static void setCanvasSize(int w, int h) {
		canvasWidth = Math.max(canvasWidth, w);
		canvasHeight = Math.max(canvasHeight, h);
		viewHeight = canvasHeight;
		viewX = (canvasWidth - 176) >> 1;
		viewY = (canvasHeight - viewHeight) >> 1;
	}

	public final void setState(int mode) {
	}

	public final void loadStage() {
		loadOrInitSave();
		setSaveInt(0, getSaveInt(0) + 1);
		saveData();
		// currentScreen is still null here, so no closing transition runs and the next
		// updateScreen builds screen 1 at once.
		requestScreen(1);
	}

	/**
	 * Each pass applies pending screen changes, takes input, updates and paints, then sleeps off
	 * the rest of DrawUtil.frameDelay. With a delay of 66 and a 20 ms pass it sleeps 46 ms; a pass
	 * of 66 ms or more still sleeps 1 ms.
	 */
	public final void update() {
		Display.getDisplay(DrawUtil.midlet).setCurrent(this);
		try {
			while (!DrawUtil.quit) {
				long time = System.currentTimeMillis();
				updateScreen();
				// During a transition input is discarded rather than snapshotted, so presses made
				// during the animation do not reach the next screen.
				if (!transitioning) {
					snapshotKeys();
				} else {
					clearKeys();
				}
				// While a closing transition (direction 1) runs the old screen is frozen; during
				// an opening transition the new screen already updates.
				if (!transitioning || transitionDirection != 1) {
					currentScreen.update();
				}
				// Transitions repaint even when drawScreen is false, because paint is what
				// advances transitionProgress.
				if (drawScreen || transitioning) {
					repaint();
					serviceRepaints();
				}
				frameCount++;
				time = System.currentTimeMillis() - time;
				if (time < DrawUtil.frameDelay) {
					Thread.sleep(DrawUtil.frameDelay - time);
				} else {
					Thread.sleep(1);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Cleared when a closing transition starts, so only the overlay is drawn over the old screen
	 * until the new one is built.
	 */
	public static boolean drawScreen = true;

	private static Screen currentScreen = null;

	// transitions
	private static final int[] transitionFrames = new int[] { 8, 10, 10, 8, 8,
			16, 16 };

	/**
	 * Consumed by updateScreen only after any running transition has ended.
	 */
	private static boolean screenChangePending = false;

	private static boolean subScreenChangePending = false;

	private static int requestedScreen = 0;

	private static int requestedSubScreen = 0;

	/**
	 * True while transitionType is -2; each transition then picks its type through
	 * DrawUtil.randomRange(0, 6).
	 */
	private static boolean randomTransitions = true;

	private static boolean transitioning = false;

	/**
	 * Type -1 draws no animation, and paint's default branch ends it on the first painted frame;
	 * transitionStep is how far progress moves on each painted frame.
	 */
	private static int transitionType = -2,
			transitionDirection, transitionLength = 16, transitionStep = 1,
			transitionColor = 0xFF000000, transitionProgress;

	public static final boolean isTransitioning() {
		return transitioning;
	}

	/**
	 * -2 turns random choice back on; any other value fixes the type, where 0–6 also picks the
	 * length from transitionFrames.
	 */
	public static final void setTransitionType(int type) {
		randomTransitions = type == -2;
		transitionType = type;
	}

	/**
	 * Clamped to at least 1, so progress always advances and each transition ends.
	 */
	public static final void setTransitionSpeed(int frames) {
		transitionStep = Math.max(1, frames);
	}

	/**
	 * Does nothing while a transition runs, so a request waits for its closing animation. A full
	 * change replaces the screen object; a sub-screen change keeps it and calls setState and then
	 * loadStage on it.
	 */
	private static final void updateScreen() {
		if (!transitioning) {
			if (screenChangePending) {
				screenChangePending = false;
				currentScreen = null;
				DrawUtil.frameDelay = frameTime;
				drawScreen = true;
				switch (requestedScreen) {
				case 1:
					currentScreen = new SplashScreen();
					break;
				case 2:
					// Assets load only while a sound field is null, so returning to screen 2 after
					// loading skips this block; the targets 20, 80, 90 and 100 mark the ranges for
					// graphics, text and maps.
					if (WheelMenuScreen.soundPlayer == null
							|| GameScreen.sounds == null) {
						startLoading();
						WheelMenuScreen.soundPlayer = new Animation(
								"/bgm.mid", "audio/midi", -1);
						GameScreen.sounds = new Animation[3];
						GameScreen.sounds[0] = new Animation("/hurt.wav",
								"audio/x-wav", 1);
						GameScreen.sounds[1] = new Animation("/kick.wav",
								"audio/x-wav", 1);
						GameScreen.sounds[2] = new Animation("/haha.wav",
								"audio/x-wav", 1);
						setLoadTarget(20);
						loadGraphics();
						setLoadTarget(80);
						loadTextData();
						setLoadTarget(90);
						loadMapData();
						setLoadTarget(100);
					}
					currentScreen = new WheelMenuScreen();
					break;
				case 4:
					currentScreen = new ScoreScreen();
					break;
				case 6:
					currentScreen = new GameScreen();
					break;
				// Any other screen number ends the game: the record is written and DrawUtil.quit
				// stops update's loop after the current pass.
				default:
					releaseSave();
					DrawUtil.quit = true;
					transitioning = true;
					return;
				}
				startTransition(0);
			} else if (subScreenChangePending) {
				subScreenChangePending = false;
				DrawUtil.frameDelay = frameTime;
				drawScreen = true;
				// setState must come first, because loadStage builds for the state that was just
				// set, as ScoreScreen's loadStage switches on it.
				currentScreen.setState(requestedSubScreen);
				currentScreen.loadStage();
				startTransition(0);
			}
		}
	}

	public static final void requestScreen(int screen) {
		screenChangePending = true;
		requestedScreen = screen;
		if (currentScreen != null) {
			startTransition(1);
		}
	}

	/**
	 * Always starts a closing transition, so it relies on a current screen existing.
	 */
	public static final void requestSubScreen(int screen) {
		subScreenChangePending = true;
		requestedSubScreen = screen;
		startTransition(1);
	}

	/**
	 * Direction 1 closes over the old screen and stops drawing it, and direction 0 opens onto the
	 * new one; with type -1 transitionLength keeps its previous value.
	 */
	private static final void startTransition(int direction) {
		if (direction == 1) {
			drawScreen = false;
		}
		transitionDirection = direction;
		transitioning = true;
		transitionProgress = 0;
		if (randomTransitions) {
			transitionType = DrawUtil.randomRange(0, 6);
		}
		if (transitionType != -1) {
			transitionLength = transitionFrames[transitionType];
		}
	}

	/**
	 * Shared by the loading thread and paint; paint clears it once progress reaches 100, which
	 * ends run's loop.
	 */
	private static boolean loading = false;

	private static int loadTarget = 0;

	private static int loadProgress = 0;

	private static Image loadingImage;

	public static MainCanvas instance;

	/**
	 * A second thread runs run() to animate progress while the caller loads assets on the loop
	 * thread; the immediate repaint shows the image before the first load blocks.
	 */
	public static void startLoading() {
		loadingImage = DrawUtil.loadImage("/loading.png");
		loadTarget = 0;
		loadProgress = 0;
		loading = true;
		new Thread(instance).start();
		instance.repaint();
		instance.serviceRepaints();
	}

	public static void setLoadTarget(int value) {
		loadTarget = value;
	}

	/**
	 * Slides the image from the viewport's top-left at 0% to its bottom-right at 100%; at 50% a
	 * 40-pixel-wide image sits (176-40)*50/100 = 68 pixels right of viewX.
	 */
	private static void drawLoading(Graphics g) {
		fillViewport(g, 0xFF000000);
		g.drawImage(loadingImage, viewX
				+ ((176 - loadingImage.getWidth()) * loadProgress / 100),
				viewY
						+ ((viewHeight - loadingImage.getHeight())
								* loadProgress / 100), Graphics.TOP
						| Graphics.LEFT);
	}

	/**
	 * Each frame closes a quarter of the gap to the target, at least 1, and then clamps to the
	 * target. From 0 toward 20 progress goes 5, 8, 11, 13, 14.
	 */
	public final void run() {
		long time = System.currentTimeMillis();
		while (loading) {
			loadProgress += Math.max(1, (loadTarget - loadProgress) >> 2);
			if (loadProgress > loadTarget) {
				loadProgress = loadTarget;
			}
			repaint();
			serviceRepaints();
			try {
				time = System.currentTimeMillis() - time;
				Thread.sleep(Math.max(1, (DrawUtil.frameDelay - time)));
			} catch (InterruptedException e) {
			}
			// The start time is taken again after sleeping, so the next pass measures only its own
			// work.
			time = System.currentTimeMillis();
		}
		loadingImage = null;
	}

	public static Image[] images;

	public static byte[][] textData, mapData;

	/**
	 * While loading, only the loading image is drawn. Otherwise the screen is painted if
	 * drawScreen allows it, the transition overlay is drawn on top, and progress advances after
	 * each overlay.
	 */
	public final void paint(Graphics g) {
		clipViewport(g);
		if (loading) {
			drawLoading(g);
			// Loading is cleared only after a frame at 100% has been drawn, so the full bar is
			// shown.
			if (loadProgress >= 100) {
				loading = false;
			}
			return;
		}
		if (currentScreen != null && drawScreen) {
			currentScreen.paint(g);
		}
		if (transitioning) {
			int factor, factorX, factorY, times, amount;

			switch (transitionType) {
			case 0: // Blocks
				// Squares shrink from 16 to 0 pixels when opening and grow from 0 when closing;
				// length 8 at progress 4 gives 16*4/8 = 8-pixel squares centered in each 16-pixel
				// cell.
				factor = (16 * (transitionLength - transitionProgress) / transitionLength);
				if (transitionDirection == 1) {
					factor = ((16 * transitionProgress / transitionLength));
				}
				for (int j = canvasHeight / 16; j >= 0; j--) {
					for (int i = canvasWidth / 16; i >= 0; i--) {
						DrawUtil.fillRect(g, i * 16 + (16 - factor) / 2, j * 16
								+ (16 - factor) / 2, factor, factor,
								transitionColor);
					}
				}
				break;
			case 1: // Bars
				// Each bar grows to half the height, so the two meet at the end; a 208-pixel
				// height with length 10 at closing progress 5 gives 208*5/20 = 52-pixel bars.
				factor = (canvasHeight * (transitionLength - transitionProgress) / (transitionLength << 1));
				if (transitionDirection == 1) {
					factor = (canvasHeight * transitionProgress / (transitionLength << 1));
				}
				DrawUtil.fillRect(g, 0, 0, canvasWidth, factor, transitionColor);
				DrawUtil.fillRect(g, 0, canvasHeight - factor, canvasWidth,
						factor, transitionColor);
				break;
			case 2: // Bars (vertical)
				factor = (canvasWidth * (transitionLength - transitionProgress) / (transitionLength << 1));
				if (transitionDirection == 1) {
					factor = (canvasWidth * transitionProgress / (transitionLength << 1));
				}
				DrawUtil.fillRect(g, 0, 0, factor, canvasHeight, transitionColor);
				DrawUtil.fillRect(g, canvasWidth - factor, 0, factor,
						canvasHeight, transitionColor);
				break;
			case 3: // Fade
				// Alpha falls from 255 to 0 when opening and replaces the top byte of
				// transitionColor.
				factor = (255 * (transitionLength - transitionProgress) / transitionLength);
				if (transitionDirection == 1) {
					factor = (255 * transitionProgress / transitionLength);
				}
				DrawUtil.fillRect(g, 0, 0, canvasWidth, canvasHeight, (factor << 24)
						| (transitionColor & 0xFFFFFF));
				break;
			case 4: // Circle
				// The ellipse grows to 1.5 times the canvas on each axis, large enough to cover
				// the corners as well.
				factorX = (canvasWidth * 3 * (transitionLength - transitionProgress) / (transitionLength << 1));
				factorY = (canvasHeight * 3 * (transitionLength - transitionProgress) / (transitionLength << 1));
				if (transitionDirection == 1) {
					factorX = (canvasWidth * 3 * transitionProgress / (transitionLength << 1));
					factorY = (canvasHeight * 3 * transitionProgress / (transitionLength << 1));
				}
				g.setColor(transitionColor);
				g.fillArc((canvasWidth - factorX) >> 1,
						(canvasHeight - factorY) >> 1, factorX, factorY, 0, 360);
				break;
			case 5: // Horizontal lines
				// Splits the height into 10 strips, or 11 when a remainder is left; strip i starts
				// i frames later and takes transitionLength - times frames. A height of 208 gives
				// amount 20 and times 11, so with length 16 each strip takes 5 frames.
				times = 10;
				amount = canvasHeight / times;
				if (amount * times < canvasHeight) {
					times++;
				}
				for (int i = 0; i <= times; i++) {
					factor = (amount * (transitionProgress - i) / (transitionLength - times));
					if (transitionDirection == 0) {
						DrawUtil.fillRect(g, 0, (i * amount) + factor, canvasWidth,
								amount - factor, transitionColor);
					} else {
						DrawUtil.fillRect(g, 0, i * amount, canvasWidth, factor,
								transitionColor);
					}
				}
				break;
			case 6: // Vertical lines
				// Same staggered scheme across columns; a width of 176 gives amount 17 and times
				// 11.
				times = 10;
				amount = canvasWidth / times;
				if (amount * times < canvasWidth) {
					times++;
				}
				for (int i = 0; i <= times; i++) {
					factor = (amount * (transitionProgress - i) / (transitionLength - times));
					if (transitionDirection == 0) {
						DrawUtil.fillRect(g, (i * amount) + factor, 0, amount - factor,
								canvasHeight, transitionColor);
					} else {
						DrawUtil.fillRect(g, i * amount, 0, factor, canvasHeight,
								transitionColor);
					}
				}
				break;
			// Any other type, including -1, ends the transition on this paint.
			default:
				transitionProgress = transitionLength;
				break;
			}
			if (transitionProgress >= transitionLength) {
				transitioning = false;
			} else {
				transitionProgress += transitionStep;
			}
		}
	}

	public final void hideNotify() {
		if (currentScreen != null) {
			currentScreen.hideNotify();
		}
		// The sounds are made when the menu first loads; before that there is nothing to stop.
		if (WheelMenuScreen.soundPlayer != null && GameScreen.sounds != null) {
			GameScreen.updateSounds();
			WheelMenuScreen.stopAudio();
		}
	}

	/**
	 * Input is cleared so keys pressed while hidden do not act on return; the sound setting is
	 * reapplied only when the last requested screen is 2.
	 */
	public final void showNotify() {
		clearKeys();
		if (currentScreen != null) {
			currentScreen.showNotify();
		}
		if (requestedScreen == 2 && WheelMenuScreen.soundPlayer != null) {
			WheelMenuScreen.applySoundSetting();
		}
	}

	/**
	 * Loads the 143 pack images, then builds three shooter sheets from images 134–138: plain
	 * frames, frames whose palette has every third byte from offset 2 set to 0xFF, and frames with
	 * every third byte from offset 0 set to 0xFF.
	 */
	private static void loadGraphics() {
		DrawUtil.openPak("/image.pak");
		images = new Image[143];
		for (int i = 0; i < images.length; i++) {
			images[i] = DrawUtil.getImage(i);
			// 143 / 6 = 23, so the target changes at i = 0, 23, ..., 138, giving 20, 30, ..., 80.
			if (i % (images.length / 6) == 0) {
				setLoadTarget(20 + (i * 10 / (images.length / 6)));
			}
		}
		GameScreen.shooterSheets = new SpriteSheet[3];
		GameScreen.shooterSheets[0] = new SpriteSheet();
		GameScreen.shooterSheets[1] = new SpriteSheet();
		GameScreen.shooterSheets[2] = new SpriteSheet();
		byte palette[];
		int i;
		for (int frame = 0; frame < 5; frame++) {
			GameScreen.shooterSheets[0].addFrame(DrawUtil.getImage(134 + frame));
			palette = DrawUtil.getPalette(134 + frame);
			for (i = 0; i < palette.length; i += 3) {
				palette[i + 2] = (byte) 0xFF;
			}
			GameScreen.shooterSheets[1].addFrame(DrawUtil.makeImage(134 + frame, palette));
			palette = DrawUtil.getPalette(134 + frame);
			for (i = 0; i < palette.length; i += 3) {
				palette[i] = (byte) 0xFF;
			}
			GameScreen.shooterSheets[2].addFrame(DrawUtil.makeImage(134 + frame, palette));
		}
	}

	private static void loadTextData() { // 限制为10%
		DrawUtil.openPak("/text.pak");
		textData = new byte[10][];
		for (int i = 0; i < textData.length; i++) {
			textData[i] = DrawUtil.getPakEntry(i);
			// 10 / 2 = 5, so the target is 80 at i = 0 and 85 at i = 5.
			if (i % (textData.length / 2) == 0) {
				setLoadTarget(80 + (i * 5 / (textData.length / 2)));
			}
		}
		DrawUtil.closePak();
	}

	private static void loadMapData() { // 限制为10%
		DrawUtil.openPak("/map.pak");
		mapData = new byte[17][];
		for (int i = 0; i < mapData.length; i++) {
			mapData[i] = DrawUtil.getPakEntry(i);
			// 17 / 2 = 8, so the target becomes 90, 95 and 100 at i = 0, 8 and 16.
			if (i % (mapData.length / 2) == 0) {
				setLoadTarget(90 + (i * 5 / (mapData.length / 2)));
			}
		}
		DrawUtil.closePak();
	}
}
