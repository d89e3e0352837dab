import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * New game and the intro, continue into the hub, replaying the intro, and the doors.
 * Each test writes the save it needs and goes through the menu.
 */
public class HubJobsTest {

	@BeforeClass
	public static void startGame() {
		GameDriver.start();
	}

	/** A save whose stages 1..last are cleared, with the given coins. */
	private static void save(int last, int coins) {
		MainCanvas.resetSaveData();
		MainCanvas.setSaveInt(1, last);
		MainCanvas.setSaveInt(2, coins);
		for (int i = 0; i < last; i++)
			MainCanvas.setSaveByte(2 + i, 1);
		MainCanvas.saveData();
	}

	private static GameScreen next(final Screen old) {
		GameDriver.waitUntil(() -> GameDriver.screen() != old && GameDriver.screen() instanceof GameScreen, 100);
		GameDriver.settle();
		return (GameScreen) GameDriver.screen();
	}

	private static GameScreen choose(int item) {
		GameDriver.openMainWheel();
		Screen menu = GameDriver.screen();
		GameDriver.choose(item);
		return next(menu);
	}

	/** Continue from a save with stages 1..last cleared; returns once the hero stands. */
	private static GameScreen hub(int last, int coins) {
		save(last, coins);
		final GameScreen g = choose(1);
		GameDriver.waitUntil(() -> g.actors[g.playerIndex].state[1] == 1, 60);
		return g;
	}

	/** Fires through the intro's dialog and waits out its three hits, until the screen changes. */
	private static void playIntro(GameScreen g) {
		assertEquals(-1, GameScreen.currentStage);
		assertTrue(g.introMode);
		// the game counts frames, not time: run the intro's 700 frames faster
		DrawUtil.frameDelay = 5;
		boolean dialog = false;
		int step = 0, from = MainCanvas.getFrameCount();
		while (GameDriver.screen() == g) {
			if (g.scriptMode == 1 && g.bannerVisible) {
				dialog = true;
				GameDriver.tap(GameDriver.FIRE);
			}
			GameDriver.waitFrames(1);
			assertTrue(g.introStep >= step);
			step = g.introStep;
			assertTrue("intro stalled at step " + step, MainCanvas.getFrameCount() - from < 2000);
		}
		assertTrue("dialog shown", dialog);
		assertEquals(3, step);
	}

	@Test
	public void newGameClearsTheSaveAndPlaysTheIntroIntoTheHub() {
		save(2, 2);
		GameScreen g = choose(0);
		byte[] fresh = new byte[34];
		fresh[16] = 2;
		fresh[17] = 1;
		assertArrayEquals(fresh, DrawUtil.readSaveData());
		playIntro(g);
		GameScreen hub = next(g);
		assertEquals(0, GameScreen.currentStage);
		assertFalse(hub.introMode);
	}

	@Test
	public void replayingTheIntroKeepsTheSaveAndEndsInTheMenu() {
		save(2, 2);
		byte[] record = DrawUtil.readSaveData();
		playIntro(choose(15));
		GameDriver.waitUntil(() -> GameDriver.screen() instanceof WheelMenuScreen, 60);
		assertArrayEquals(record, DrawUtil.readSaveData());
		assertEquals(2, MainCanvas.getSaveInt(1));
	}

	private static int at(Image shot, GameScreen g, int x, int y) {
		return GameDriver.pixel(shot, g.viewportX + x - g.cameras[0].offsetX, g.viewportY + y - g.cameras[0].offsetY);
	}

	@Test
	public void continueOpensTheHubWithDoorsCoinsStatuesAndTheHeroAtTheLastStatue() {
		GameScreen g = hub(3, 3);
		assertEquals(0, GameScreen.currentStage);
		assertFalse(g.introMode);
		assertEquals(3, g.coinCount);
		int doors = 0, n = 0;
		Sprite[] statues = new Sprite[16];
		for (int i = 0; i < g.actors.length; i++) {
			Sprite s = g.actors[i];
			if (s.kind == 120)
				assertEquals(++doors, s.state[0]);
			if (s.kind >= 10 && s.kind <= 12) {
				assertEquals("statue " + n, n < 3, s.active);
				statues[n++] = s;
			}
		}
		assertEquals(16, doors);
		assertEquals(16, n);
		Sprite hero = g.actors[g.playerIndex];
		assertEquals(statues[2].x + (statues[2].width - hero.width >> 1), hero.x);
		Image shot = GameDriver.snapshot();
		int y = statues[2].y + 8, sky = at(shot, g, statues[2].x + 20, y);
		assertNotEquals(sky, at(shot, g, statues[2].x + 8, y));
		assertEquals(sky, at(shot, g, statues[3].x + 8, y));
		int digits = 0;
		for (int x = 0; x < 40; x++)
			for (int j = 0; j < 14; j++)
				if (GameDriver.pixel(shot, MainCanvas.viewX + 131 + x, MainCanvas.viewY + 5 + j) == 0xFFFFFFFF)
					digits++;
		assertTrue("coin count drawn", digits > 0);
	}

	/** Walks the hero onto door n and presses the jump key there. */
	private static void enter(GameScreen g, int door) {
		final Sprite hero = g.actors[g.playerIndex];
		Sprite d = null;
		for (int i = 0; i < g.actors.length; i++)
			if (g.actors[i].kind == 120 && g.actors[i].state[0] == door)
				d = g.actors[i];
		final Sprite target = d;
		if (!Sprite.overlaps(hero, 1, target, 0)) {
			int key = target.x > hero.x ? GameDriver.RIGHT : GameDriver.LEFT;
			GameDriver.waitFrames(1);
			GameDriver.press(key);
			GameDriver.waitUntil(() -> Sprite.overlaps(hero, 1, target, 0), 100);
			GameDriver.release(key);
		}
		GameDriver.tap(GameDriver.UP);
		GameDriver.waitFrames(1);
	}

	private static String text(GameScreen g) {
		return String.join("", (String[]) GameDriver.get(g.dialogBox, "lines"));
	}

	@Test
	public void aDoorEntersItsStageWhenTheCoinsReachItsPriceWithMessagesAtDoors4And8() {
		GameScreen g = hub(3, 3);
		enter(g, 5); // costs 4
		assertTrue(g.bannerVisible);
		assertEquals(g.messages[0] + 4 + g.messages[1] + 3 + g.messages[2], text(g));
		GameDriver.waitFrames(5);
		assertSame(g, GameDriver.screen());
		enter(g, 4); // costs 3, first time: the dive message, a key enters
		assertEquals(2, g.scriptMode);
		assertEquals(g.messages[4], text(g));
		GameDriver.tap(GameDriver.FIRE);
		next(g);
		assertEquals(4, GameScreen.currentStage);

		g = hub(7, 7);
		enter(g, 7); // costs 6, no message
		assertFalse(g.bannerVisible);
		next(g);
		assertEquals(7, GameScreen.currentStage);

		g = hub(7, 7);
		enter(g, 8); // costs 7, first time: the second-jump message
		assertEquals(2, g.scriptMode);
		assertEquals(g.messages[5], text(g));
		GameDriver.tap(GameDriver.FIRE);
		next(g);
		assertEquals(8, GameScreen.currentStage);
	}
}
