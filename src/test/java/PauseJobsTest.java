import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The pause panel (panel 1) on the right soft key, its cursor and choices, and the
 * pause that hiding the canvas (MainCanvas.hideNotify, as the phone calls it) leaves until a key.
 */
public class PauseJobsTest extends StagePlay {
	private static final int ARROW = 0xFFFF00, PLATE = 0x405080, PAUSE_MARK = 0xE0E0E0;

	@Test
	public void pauseKeyFreezesTheStageUnderItsPanelAndHidingPausesUntilAnyKey() {
		GameScreen g = enter(1);
		Sprite h = hero(g);
		tap(SOFT_RIGHT);
		assertEquals(1, g.panel);
		assertEquals(ARROW, pixel(28, 96)); // the cursor on the upper choice
		int x = h.x;
		GameDriver.press(RIGHT);
		GameDriver.waitFrames(5);
		assertEquals(x, h.x); // frozen
		GameDriver.release(RIGHT);
		tap(DOWN);
		assertEquals(ARROW, pixel(28, 122)); // on the lower choice
		assertEquals(PLATE, pixel(28, 96));
		tap(UP);
		assertEquals(ARROW, pixel(28, 96));
		tap(SOFT_RIGHT);
		assertEquals(0, g.panel);
		GameDriver.press(RIGHT);
		GameDriver.waitFrames(5);
		assertTrue(h.x > x);
		GameDriver.release(RIGHT);
		GameDriver.waitFrames(1);

		MainCanvas.instance.hideNotify();
		MainCanvas.instance.showNotify();
		assertEquals(2, g.panel);
		x = h.x;
		GameDriver.waitFrames(5);
		assertEquals(x, h.x);
		assertEquals(PAUSE_MARK, pixel(170, MainCanvas.viewHeight - 6)); // the pause mark
		tap('7');
		assertEquals(0, g.panel);
	}

	@Test
	public void selectOnTheUpperChoiceRestartsTheStageAndOnTheLowerOneGoesToTheMenu() {
		GameScreen g = enter(1);
		Sprite h = hero(g);
		int x0 = h.x;
		GameDriver.press(RIGHT);
		GameDriver.waitFrames(10);
		GameDriver.release(RIGHT);
		tap(SOFT_RIGHT);
		tap(FIRE);
		until(() -> h.x == x0 && !MainCanvas.isTransitioning(), 60);
		assertSame(g, GameDriver.screen());
		assertEquals(0, g.panel);

		tap(SOFT_RIGHT);
		tap(DOWN);
		tap(FIRE);
		GameDriver.waitUntil(() -> GameDriver.screen() instanceof WheelMenuScreen, 60);
	}

	@Test
	public void inTheHubThePanelOffersOnlyTheMenu() {
		GameScreen g = enter(0);
		tap(SOFT_RIGHT);
		assertEquals(1, g.panel);
		assertEquals(ARROW, pixel(28, 122));
		tap(UP);
		assertEquals(ARROW, pixel(28, 122));
		assertNotEquals(PLATE, pixel(28, 96)); // no upper choice
		tap(SOFT_RIGHT);
		assertEquals(0, g.panel);
	}
}
