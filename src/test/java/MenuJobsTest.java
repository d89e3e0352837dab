/*
 * Records the game's start-up once in @BeforeClass and then checks the menu against those records.
 * GameDriver.launch returns before the first logo, so the start is watched as it happens: each
 * logo's frame count and colour, the loading marker pixels, and the starting sound level and
 * volume. The tests drive the menu wheel through GameDriver, read private fields by reflection,
 * and compare snapshot pixels with the plate images. The last test writes a save, clears the
 * in-memory save arrays and reruns loadStage, so the start path must rebuild everything from the
 * store.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start, the menu wheel, the sound setting, the text pages and a restart.
 * The start is watched as it happens, before any test runs, with a call that comes in as the last
 * logo asks for the menu, before any sound is made.
 */
public class MenuJobsTest {
	/**
	 * Indexed by the sound level kept in save byte 0. Level 0 holds -1 and is never compared,
	 * because the sound test skips the volume check at level 0.
	 */
	private static final int[] VOLUMES = { -1, 33, 66, 100 };
	private static int[] logoFrames = new int[3], logoColors = new int[3];
	private static int loadingMarkers, startLevel, startVolume;

	private static int logo() {
		Screen s = GameDriver.screen();
		// Gives the splash's stage (logos 0 to 2), or -1 once another screen shows.
		return s instanceof SplashScreen ? ((Integer) GameDriver.get(s, "stage")).intValue() : -1;
	}

	private static boolean loading() {
		return ((Boolean) GameDriver.get(MainCanvas.class, "loading")).booleanValue();
	}

	private static int volume() {
		return ((Integer) GameDriver.get(WheelMenuScreen.soundPlayer, "volume")).intValue();
	}

	private static int count(Image img, int color, int x, int y, int w, int h) {
		// Counts pixels whose ARGB equals color exactly within the rectangle.
		int n = 0;
		for (int j = y; j < y + h; j++)
			for (int i = x; i < x + w; i++)
				if (GameDriver.pixel(img, i, j) == color)
					n++;
		return n;
	}

	/** Hides the game behind another screen as its outgoing transition starts, then shows it. */
	private static void call() {
		// Waits for the outgoing transition to start, puts a Form in front until the canvas is
		// hidden, then shows the canvas again.
		GameDriver.waitUntil(MainCanvas::isTransitioning, 40);
		Display display = Display.getDisplay(DrawUtil.midlet);
		display.setCurrent(new Form("call"));
		GameDriver.waitUntil(() -> !MainCanvas.instance.isShown(), 10);
		display.setCurrent(MainCanvas.instance);
		GameDriver.waitUntil(MainCanvas.instance::isShown, 10);
	}

	/** Logo 1 and 3 run out their time, logo 2 is skipped by a key. */
	@BeforeClass
	public static void watchTheStart() {
		GameDriver.launch();
		for (int n = 0; n < 3; n++) {
			final int shown = n;
			// Sampling only after the incoming transition ends means the colour comes from the
			// logo itself and not from a blend.
			GameDriver.waitUntil(() -> logo() == shown && !MainCanvas.isTransitioning(), 60);
			GameDriver.waitFrames(1);
			int from = MainCanvas.getFrameCount();
			logoColors[n] = GameDriver.pixel(GameDriver.snapshot(), MainCanvas.viewX + 88, MainCanvas.viewY + MainCanvas.viewHeight / 2);
			if (n == 1)
				GameDriver.tap('5');
			if (n == 2)
				call();
			GameDriver.waitUntil(() -> logo() != shown, 40);
			// Frames counted from the first settled frame of the logo until the splash's stage
			// changes.
			logoFrames[n] = MainCanvas.getFrameCount() - from;
		}
		GameDriver.waitUntil(MenuJobsTest::loading, 40);
		// Counts the pixels matching the top-left pixel of loading.png while the loading flag is
		// set.
		loadingMarkers = count(GameDriver.snapshot(), GameDriver.pixel(DrawUtil.loadImage("/loading.png"), 0, 0), 0, 0,
				MainCanvas.canvasWidth, MainCanvas.canvasHeight);
		GameDriver.waitUntil(() -> GameDriver.screen() instanceof WheelMenuScreen, 300);
		GameDriver.settle();
		startLevel = MainCanvas.getSaveByte(0);
		startVolume = volume();
	}

	@Test
	public void startShowsThreeLogosTheLoadingScreenThenTheMenuWithMusicAtTheSavedVolume() {
		for (int n = 0; n < 3; n++)
			assertEquals("logo " + n, GameDriver.pixel(DrawUtil.loadImage("/logo" + (n + 1) + ".png"), 60, 20), logoColors[n]);
		assertTrue("timed", logoFrames[0] >= 18 && logoFrames[2] >= 18);
		assertTrue("skipped", logoFrames[1] <= 5);
		assertTrue("loading marker drawn", loadingMarkers > 0);
		assertEquals(2, startLevel); // a new save's level: middle
		assertEquals(66, startVolume);
	}

	/** Centre pixel of the selected item's plate; the wheel lists the selected item first. */
	private static int selectedPlate() {
		GameDriver.waitFrames(8);
		// Per the comment above, the selected plate sits at the wheel's scrollY plus the view
		// height minus 10.
		int y = ((Integer) GameDriver.get(GameDriver.screen(), "scrollY")).intValue() + MainCanvas.viewHeight - 10;
		return GameDriver.pixel(GameDriver.snapshot(), MainCanvas.viewX + 88, y);
	}

	private static int plate(int item) {
		// Item plates are images 73 + item, sampled at (32,7).
		return GameDriver.pixel(MainCanvas.images[73 + item], 32, 7);
	}

	@Test
	public void anyKeyOpensTheMainWheelUpAndDownWrapAndBackReturns() {
		GameDriver.menuAtEntry();
		// Any key, here 7, opens the main wheel at column 2 and row 0.
		GameDriver.tap('7');
		GameDriver.wheelSettled();
		assertEquals(2, GameDriver.wheelColumn());
		assertEquals(0, GameDriver.wheelRow());
		int[] items = GameDriver.wheelItems();
		assertEquals(plate(items[0]), selectedPlate());
		// UP from row 0 wraps to the last row.
		GameDriver.tap(GameDriver.UP);
		GameDriver.wheelSettled();
		assertEquals(items.length - 1, GameDriver.wheelRow());
		assertEquals(plate(items[items.length - 1]), selectedPlate());
		GameDriver.tap(GameDriver.DOWN);
		GameDriver.wheelSettled();
		assertEquals(0, GameDriver.wheelRow());
		GameDriver.tap(GameDriver.SOFT_RIGHT);
		GameDriver.wheelSettled();
		assertEquals(0, GameDriver.wheelColumn());
		// Back returns to column 0, whose first item is 13.
		assertEquals(13, GameDriver.wheelItems()[0]);
	}

	@Test
	public void soundCyclesOffLowMiddleHighSetsTheVolumeAndIsSaved() {
		GameDriver.openMainWheel();
		// Item 5 opens the sound wheel in column 1.
		GameDriver.choose(5);
		GameDriver.wheelSettled();
		assertEquals(1, GameDriver.wheelColumn());
		int level = MainCanvas.getSaveByte(0);
		for (int k = 0; k < 4; k++) {
			GameDriver.tap(GameDriver.FIRE);
			GameDriver.wheelSettled();
			// Each fire press steps the level by one modulo 4, for example 2, 3, 0, 1, 2. Four
			// presses therefore return to the start.
			level = (level + 1) % 4;
			assertEquals(level, MainCanvas.getSaveByte(0));
			// Offset 16 is save byte 0, so each press is saved at once.
			assertEquals(level, DrawUtil.readSaveData()[16]);
			if (level > 0)
				assertEquals(VOLUMES[level], volume());
			// The shown item is 6 + level, and its plate must be drawn.
			assertEquals(6 + level, GameDriver.wheelItems()[0]);
			assertEquals(plate(6 + level), selectedPlate());
		}
		GameDriver.tap(GameDriver.SOFT_RIGHT);
		GameDriver.wheelSettled();
		assertEquals(5, GameDriver.wheelItems()[GameDriver.wheelRow()]);
	}

	@Test
	public void helpAboutAndCreditsShowTheirTextAndReturn() {
		GameDriver.openMainWheel();
		final WheelMenuScreen menu = (WheelMenuScreen) GameDriver.screen();
		// Pages 1 to 3 show textData entries 2, 0 and 1, with small, medium and medium fonts.
		int[] texts = { 2, 0, 1 }, sizes = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_MEDIUM };
		for (int page = 1; page <= 3; page++) {
			final int state = page;
			GameDriver.choose(1 + page);
			int row = GameDriver.wheelRow();
			GameDriver.waitUntil(() -> ((Integer) GameDriver.get(menu, "state")).intValue() == state, 40);
			GameDriver.settle();
			// The page's lines hold no line breaks, so CR and LF are stripped from the source
			// before the two are compared.
			String text = DrawUtil.readText(MainCanvas.textData[texts[page - 1]]).replace("\r", "").replace("\n", "");
			assertEquals(text, String.join("", (String[]) GameDriver.get(GameDriver.get(menu, "pageDialog"), "lines")));
			// At least one pixel in the text box differs from the page colour, so some text was
			// drawn.
			assertTrue("text drawn", count(GameDriver.snapshot(), 0xFF180E33, MainCanvas.viewX + 22, MainCanvas.viewY + 32, 132, 60) < 132 * 60);
			// Polled, as a repaint on the emulator's thread sets the title's font for a moment.
			final int size = sizes[page - 1];
			GameDriver.waitUntil(() -> DrawUtil.font.getSize() == size, 10);
			GameDriver.tap(GameDriver.SOFT_RIGHT);
			GameDriver.waitUntil(() -> ((Integer) GameDriver.get(menu, "state")).intValue() == 0, 40);
			GameDriver.settle();
			assertEquals(2, GameDriver.wheelColumn());
			// Back restores column 2 and the row the page was chosen from.
			assertEquals(row, GameDriver.wheelRow());
		}
	}

	/** The start path (MainCanvas's constructor runs loadStage) after a fresh JVM's save arrays. */
	@Test
	public void savedDataSurvivesARestart() {
		// A level that differs from the current one, so the restart visibly changes it: 3, or 1 if
		// the level is already 3.
		int level = MainCanvas.getSaveByte(0) == 3 ? 1 : 3;
		MainCanvas.resetSaveData();
		MainCanvas.setSaveInt(0, 7);
		MainCanvas.setSaveInt(1, 5);
		MainCanvas.setSaveInt(2, 4);
		MainCanvas.setSaveByte(0, level);
		for (int i = 2; i < 7; i++)
			MainCanvas.setSaveByte(i, 1);
		MainCanvas.saveData();
		// Empty arrays, as in a fresh JVM, so after the restart the values can only have come from
		// the store.
		GameDriver.set(MainCanvas.class, "saveInts", new int[4]);
		GameDriver.set(MainCanvas.class, "saveBytes", new byte[18]);
		// loadStage replays the start. The test waits until logo 2 shows and then for the menu.
		MainCanvas.instance.loadStage();
		GameDriver.waitUntil(() -> logo() == 2, 120);
		GameDriver.waitUntil(() -> GameDriver.screen() instanceof WheelMenuScreen, 60);
		GameDriver.settle();
		// Int 0 was saved as 7 and reads 8 after the restart, so the start path adds one to it.
		assertEquals(8, MainCanvas.getSaveInt(0));
		assertEquals(5, MainCanvas.getSaveInt(1));
		assertEquals(4, MainCanvas.getSaveInt(2));
		assertEquals(level, MainCanvas.getSaveByte(0));
		for (int i = 2; i < 7; i++)
			assertEquals(1, MainCanvas.getSaveByte(i));
		assertEquals(VOLUMES[level], volume());
		GameDriver.menuAtEntry();
		GameDriver.tap('0');
		GameDriver.wheelSettled();
		// With stages cleared in the save, the main wheel's first item is 1, the continue item.
		assertEquals("continue offered", 1, GameDriver.wheelItems()[0]);
	}
}
