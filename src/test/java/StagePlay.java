import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;

/**
 * Steps shared by the stage, boss and pause job tests. The test acts only between frames: after
 * GameDriver.waitFrames returns the game loop sleeps, and what the test sets is seen by the next
 * frame.
 */
class StagePlay {
	static final int UP = GameDriver.UP, DOWN = GameDriver.DOWN, RIGHT = GameDriver.RIGHT,
			FIRE = GameDriver.FIRE, SOFT_RIGHT = GameDriver.SOFT_RIGHT;

	@BeforeClass
	public static void startGame() {
		GameDriver.start();
	}

	@After
	public void releaseKeys() {
		for (int k = -7; k <= -1; k++)
			GameDriver.release(k);
	}

	/** Enters stage n as a hub door does: GameScreen.currentStage, then screen 6. */
	static GameScreen enter(int n) {
		final Screen old = GameDriver.screen();
		GameScreen.currentStage = n;
		MainCanvas.requestScreen(6);
		GameDriver.waitUntil(() -> GameDriver.screen() instanceof GameScreen && GameDriver.screen() != old, 80);
		GameDriver.settle();
		return (GameScreen) GameDriver.screen();
	}

	static Sprite hero(GameScreen g) {
		return g.actors[g.playerIndex];
	}

	/** The first sprite of the kind in placement order. */
	static Sprite first(GameScreen g, int kind) {
		for (int i = 0; i < g.actors.length; i++)
			if (g.actors[i].kind == kind)
				return g.actors[i];
		throw new AssertionError("no sprite of kind " + kind);
	}

	/** One frame sees the key pressed, the next one released. */
	static void tap(int key) {
		GameDriver.press(key);
		GameDriver.waitFrames(1);
		GameDriver.release(key);
		GameDriver.waitFrames(1);
	}

	/** Steps whole frames until cond holds between two of them; fails after max frames. */
	static void until(BooleanSupplier cond, int max) {
		for (int f = 0; !cond.getAsBoolean(); f++) {
			if (f == max)
				throw new AssertionError("not within " + max + " frames");
			GameDriver.waitFrames(1);
		}
	}

	/** A pixel (RGB) of the view as the next repaint draws it. */
	static int pixel(int x, int y) {
		return GameDriver.pixel(GameDriver.snapshot(), MainCanvas.viewX + x, MainCanvas.viewY + y) & 0xFFFFFF;
	}

	/**
	 * The hero (on a save with the dive) is put in the air above t, turns toward the middle of the
	 * map, so that the kick pushes t that way, and starts a dive; just before its kick frame it is
	 * moved so that the frame's 8-pixel push puts its kick box (box 5) on the middle cx of t's
	 * box 1. The hit itself is the game's own.
	 */
	static void diveOnto(GameScreen g, Sprite t, int cx) {
		Sprite h = hero(g);
		until(() -> !g.knockedBack && !g.diving, 60);
		h.setPosition(t.x + cx - 12, t.y - 60);
		h.velocityY = 0;
		GameDriver.waitFrames(1);
		tap(t.x + cx > g.mapWidth / 2 ? GameDriver.LEFT : RIGHT);
		tap(DOWN);
		until(() -> h.frame == 5, 10);
		h.setPosition(t.x + cx - 12 - (h.facing == 0 ? -8 : 8), t.y - 20);
		GameDriver.waitFrames(1);
	}
}
