import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

/**
 * Runs the game inside the test JVM the way the phone does: MicroEmulator's headless launcher
 * builds GameMIDlet, whose thread runs MainCanvas.update until the game quits. The game starts
 * once per JVM (surefire gives each test class its own) and keeps running between its tests.
 *
 * Quitting (a request for an unknown screen id) ends the loop and calls notifyDestroyed.
 * MicroEmulator calls System.exit only when given --quit, which is not passed here, so the JVM
 * lives on; but the game cannot be started again in the same JVM (DrawUtil.quit stays true and
 * the save ints are released), so a quit test must run last or in its own fork.
 */
public final class GameDriver {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
			SOFT_RIGHT = -7;

	private static boolean started;

	/**
	 * Starts the game on the first call and waits, the first time only, until the menu has
	 * loaded all assets (the splash and the pak loading are over).
	 */
	public static synchronized MainCanvas start() {
		if (!started) {
			started = true;
			org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader",
					"system", "GameMIDlet" });
			waitUntil(() -> screen() instanceof WheelMenuScreen, 300);
			settle();
		}
		return MainCanvas.instance;
	}

	/**
	 * Starts the game as start() does but returns at once, before the logos, so a test can watch
	 * the start; start() then returns without waiting.
	 */
	public static synchronized void launch() {
		if (!started) {
			started = true;
			org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader",
					"system", "GameMIDlet" });
		}
	}

	/**
	 * Returns between frames once no transition runs. A screen switch is seen a moment before
	 * its incoming transition starts, so conditions on the screen alone are followed by this.
	 */
	public static void settle() {
		waitFrames(1);
		waitUntil(() -> !MainCanvas.isTransitioning(), 40);
		waitFrames(1);
	}

	public static Screen screen() {
		return (Screen) get(MainCanvas.class, "currentScreen");
	}

	public static void press(int keyCode) {
		MainCanvas.instance.keyPressed(keyCode);
	}

	public static void release(int keyCode) {
		MainCanvas.instance.keyReleased(keyCode);
	}

	/**
	 * Returns just after n more frames have ended, so the caller runs while the game loop
	 * sleeps; what the caller does then is seen by the next frame.
	 */
	public static void waitFrames(int n) {
		final int end = MainCanvas.getFrameCount() + n;
		waitUntil(() -> MainCanvas.getFrameCount() >= end, n + 1);
	}

	/**
	 * Polls every millisecond; fails once more than the given number of frames have passed, or
	 * the time for about three times as many (the loop has stalled or ended).
	 */
	public static void waitUntil(BooleanSupplier condition, int frames) {
		int last = MainCanvas.getFrameCount() + frames;
		long deadline = System.currentTimeMillis() + 2000 + 3L * frames * Math.max(66, DrawUtil.frameDelay);
		while (!condition.getAsBoolean()) {
			if (MainCanvas.getFrameCount() > last || System.currentTimeMillis() > deadline)
				throw new AssertionError("condition not met within " + frames + " frames (at frame "
						+ MainCanvas.getFrameCount() + ")");
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * The canvas as the next repaint would draw it. Painting advances a running transition, so
	 * call this between frames and not during a transition.
	 */
	public static Image snapshot() {
		Image img = Image.createImage(MainCanvas.canvasWidth, MainCanvas.canvasHeight);
		MainCanvas.instance.paint(img.getGraphics());
		return img;
	}

	/** The colour of one pixel. */
	public static int pixel(Image img, int x, int y) {
		int[] px = new int[1];
		img.getRGB(px, 0, 1, x, y, 1, 1);
		return px[0];
	}

	/** Taps a key from between frames: held for exactly one frame. */
	public static void tap(int keyCode) {
		waitFrames(1);
		press(keyCode);
		waitFrames(1);
		release(keyCode);
	}

	// ---- the menu's wheels (WheelMenuScreen keeps its column and row in static fields)

	public static int wheelColumn() {
		return ((Integer) get(WheelMenuScreen.class, "currentColumn")).intValue();
	}

	public static int wheelRow() {
		return ((Integer) get(WheelMenuScreen.class, "currentRow")).intValue();
	}

	/** The item ids of the open wheel. */
	public static int[] wheelItems() {
		return ((int[][]) get(screen(), "slotIds"))[wheelColumn()];
	}

	/** Waits until the wheel takes keys again, and returns between frames. */
	public static void wheelSettled() {
		waitUntil(() -> ((Boolean) get(screen(), "settled")).booleanValue(), 40);
		waitFrames(1);
	}

	/** Requests a new menu screen (its wheels built from the save) and backs out to the entry item. */
	public static void menuAtEntry() {
		final Screen old = screen();
		MainCanvas.requestScreen(2);
		waitUntil(() -> screen() != old && screen() instanceof WheelMenuScreen, 60);
		settle();
		for (int i = 0; wheelColumn() != 0; i++) {
			if (i == 2)
				throw new AssertionError("back does not reach the entry item");
			wheelSettled();
			tap(SOFT_RIGHT);
		}
		wheelSettled();
	}

	/** A new menu screen with its main wheel open at the first row. */
	public static void openMainWheel() {
		menuAtEntry();
		tap('0');
		wheelSettled();
	}

	/** Turns the open wheel the shorter way to item and chooses it with fire. */
	public static void choose(int item) {
		int n = wheelItems().length, i = 0;
		while (wheelItems()[i] != item)
			i++;
		int key = (i - wheelRow() + n) % n <= n / 2 ? DOWN : UP;
		for (int k = 0; wheelRow() != i; k++) {
			if (k == n)
				throw new AssertionError("the wheel does not turn to item " + item);
			tap(key);
			wheelSettled();
		}
		tap(FIRE);
	}

	/** A field of target, or a static field when target is a Class. */
	public static Object get(Object target, String name) {
		try {
			Field f = fieldOf(target, name);
			f.setAccessible(true);
			return f.get(target instanceof Class ? null : target);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Sets a field of target, or a static field when target is a Class. */
	public static void set(Object target, String name, Object value) {
		try {
			Field f = fieldOf(target, name);
			f.setAccessible(true);
			f.set(target instanceof Class ? null : target, value);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Calls the (not overloaded) method name; a static one when target is a Class. */
	public static Object call(Object target, String name, Object... args) {
		Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
		for (Method m : c.getDeclaredMethods()) {
			if (m.getName().equals(name)) {
				try {
					m.setAccessible(true);
					return m.invoke(target instanceof Class ? null : target, args);
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		}
		throw new AssertionError("no method " + name);
	}

	private static Field fieldOf(Object target, String name) throws NoSuchFieldException {
		return (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
	}
}
