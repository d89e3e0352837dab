import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The ranking screen draws its table and leaves on the right soft key, to the screen in
 * its returnScreen, which nothing sets: screen 0, so leaving ends the game (as written).
 */
public class RankingJobTest {

	private static int inks(Image shot, int x, int y, int w, int h) {
		int n = 0;
		for (int j = y; j < y + h; j++)
			for (int i = x; i < x + w; i++)
				if (GameDriver.pixel(shot, MainCanvas.viewX + i, MainCanvas.viewY + j) != 0xFF222222)
					n++;
		return n;
	}

	@Test
	public void rankingDrawsItsTableAndLeavesOnItsKey() {
		GameDriver.start();
		MainCanvas.requestScreen(4);
		GameDriver.waitUntil(() -> GameDriver.screen() instanceof ScoreScreen, 60);
		GameDriver.settle();
		Image shot = GameDriver.snapshot();
		int h = MainCanvas.viewHeight;
		assertEquals(0, inks(shot, 0, 31, 176, h - 60)); // no rows: nothing sets entryCount
		assertTrue("title", inks(shot, 0, 0, 176, 30) > 0);
		assertTrue("exit label", inks(shot, 88, h - 20, 88, 20) > 0);
		GameDriver.tap('5');
		GameDriver.tap(GameDriver.FIRE);
		GameDriver.waitFrames(3);
		assertTrue(GameDriver.screen() instanceof ScoreScreen);
		assertFalse(MainCanvas.isTransitioning());
		GameDriver.tap(GameDriver.SOFT_RIGHT);
		GameDriver.waitUntil(() -> DrawUtil.quit, 60);
	}
}
