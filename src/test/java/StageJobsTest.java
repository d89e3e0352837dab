import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Playing a stage: one test plays stage 1 to its exit as a player does; the others check
 * the rules it rests on, each on a stage entered afresh (placements from assets/maps).
 */
public class StageJobsTest extends StagePlay {
	private static byte[] saved() {
		return DrawUtil.readSaveData();
	}

	// ---- the job

	@Test
	public void stage1WalkedAndJumpedToItsExitOpensTheClearPanelAndSavesProgressAndCoins() {
		MainCanvas.resetSaveData();
		MainCanvas.saveData();
		GameScreen g = enter(1);
		Sprite h = hero(g);
		int exitX = h.stats[2];
		GameDriver.press(RIGHT);
		GameDriver.waitFrames(5);
		assertTrue(h.x > h.stats[0] && h.state[1] == 1); // walking
		int last = -1;
		for (int f = 0; h.x < exitX - 3; f++) {
			assertTrue("stuck at x " + h.x, f < 300);
			GameDriver.waitFrames(1);
			if (h.x == last && h.state[1] == 1)
				tap(UP); // a step stops the walk: jump it
			last = h.x;
		}
		GameDriver.release(RIGHT);
		until(() -> h.state[1] == 1, 40);
		assertEquals(0, g.panel);
		tap(UP); // the jump key at the exit point
		assertEquals(4, g.panel);
		assertEquals(0x405080, pixel(35, 97)); // the panel's option plate
		assertEquals(0, saved()[16 + 2]);

		tap(FIRE); // upper choice: on to stage 2
		GameDriver.waitUntil(() -> GameDriver.screen() != g, 60);
		GameDriver.settle();
		assertTrue(GameDriver.screen() instanceof GameScreen);
		assertEquals(2, GameScreen.currentStage);
		byte[] rec = saved();
		assertEquals(1, rec[7]); // save int 1: the last stage cleared
		assertEquals(1, rec[11]); // save int 2: coins
		assertEquals(1, rec[16 + 2]); // stage 1's cleared flag
	}

	// ---- the rules

	@Test
	public void secondJumpNeedsSaveInt3At2AndTheDiveAt1OrMore() {
		for (int ds = 0; ds <= 2; ds++) {
			MainCanvas.setSaveInt(3, ds);
			GameScreen g = enter(1);
			Sprite h = hero(g);
			int y0 = h.y;
			tap(UP);
			assertTrue(h.y < y0);
			until(() -> h.velocityY >= 0, 30);
			tap(UP);
			assertEquals("second jump, dialogState " + ds, ds == 2, h.velocityY < 0);
			until(() -> h.velocityY >= 0, 30);
			assertTrue(h.state[1] != 1);
			tap(DOWN);
			assertEquals("dive, dialogState " + ds, ds >= 1, g.diving);
		}
	}

	@Test
	public void walkingIntoAWalkerCostsOneHealthAndKnocksTheHeroBack() {
		GameScreen g = enter(5);
		Sprite h = hero(g);
		int hp = h.state[4];
		GameDriver.press(RIGHT);
		until(() -> h.state[4] < hp, 100);
		int x = h.x;
		assertEquals(hp - 1, h.state[4]);
		assertEquals(13, h.state[0]);
		until(() -> !g.knockedBack, 60); // RIGHT held all along
		assertTrue(h.x < x - 20);
	}

	@Test
	public void healthGoneOpensPanel3WhoseChoicesRestartTheStageOrLeaveForTheMenu() {
		GameScreen g = enter(1);
		Sprite h = hero(g);
		int x0 = h.x;
		GameDriver.press(RIGHT);
		GameDriver.waitFrames(10);
		GameDriver.release(RIGHT);
		h.state[4] = 0;
		GameDriver.waitFrames(1);
		assertEquals(5, h.state[1]);
		until(() -> g.panel == 3, 30);
		tap(FIRE); // upper choice: restart
		until(() -> g.panel == 0 && !MainCanvas.isTransitioning(), 60);
		assertSame(g, GameDriver.screen());
		assertEquals(x0, h.x);
		assertEquals(10, h.state[4]);
		assertEquals(1, h.state[1]);

		h.state[4] = 0;
		until(() -> g.panel == 3, 40);
		tap(DOWN);
		tap(FIRE); // lower choice: the menu
		GameDriver.waitUntil(() -> GameDriver.screen() instanceof WheelMenuScreen, 60);
	}

	@Test
	public void aPoweredLiftCarriesTheHeroStandingOnIt() {
		GameScreen g = enter(2);
		Sprite h = hero(g), lift = first(g, 1);
		lift.state[0] = 1; // powered, as its switch would
		h.setPosition(lift.x + 6, lift.y - 40);
		until(() -> h.state[1] == 1, 20);
		int y = lift.y;
		GameDriver.waitFrames(20);
		assertTrue(lift.y < y - 15);
		assertEquals(lift.y, h.y + 30);
	}

	@Test
	public void steppingOnTheSwitchPowersItsLiftAndPhantomBlock() {
		GameScreen g = enter(2);
		Sprite lift = first(g, 1), phantom = first(g, 4), sw = first(g, 7);
		assertEquals(2, lift.state[0]);
		assertFalse(phantom.solid);
		Sprite h = hero(g);
		GameDriver.press(RIGHT);
		until(() -> h.x >= sw.x - 6, 30);
		GameDriver.release(RIGHT);
		tap(UP); // and land on the switch
		until(() -> sw.state[2] == 1, 40);
		assertEquals(1, lift.state[0]);
		assertTrue(phantom.solid);
		assertEquals(1, h.state[3]);
	}

	@Test
	public void jumpingIntoTheCardPowersItsFerryAndPhantomBlockAndRefillsHealth() {
		GameScreen g = enter(3);
		Sprite h = hero(g), card = first(g, 10), ferry = first(g, 1), phantom = first(g, 4);
		h.state[4] = 5;
		GameDriver.press(RIGHT);
		until(() -> h.x >= card.x - 8, 30);
		GameDriver.release(RIGHT);
		tap(UP);
		until(() -> card.state[2] == 1, 30);
		assertEquals(1, ferry.state[0]);
		assertTrue(phantom.solid);
		assertEquals(1, h.state[2]);
		assertEquals(10, h.state[4]);
	}

	@Test
	public void walkingIntoAHazardCostsOneHealthAndKnocksTheHeroBack() {
		GameScreen g = enter(5);
		Sprite h = hero(g), spikes = g.actors[4]; // map 5's second hazard, in the dip from x 360
		int hp = h.state[4];
		h.setPosition(spikes.x - 26, 162);
		GameDriver.press(RIGHT);
		until(() -> h.state[4] < hp, 10);
		int x = h.x;
		assertEquals(hp - 1, h.state[4]);
		assertEquals(13, h.state[0]);
		until(() -> !g.knockedBack, 60);
		assertTrue(h.x < x - 10);
	}

	@Test
	public void aShooterFiresBulletsThatFlyAndHurt() {
		GameScreen g = enter(5);
		Sprite h = hero(g), shooter = first(g, 17);
		int hp = h.state[4];
		h.setPosition(shooter.x - 58, 162);
		until(() -> shooter.state[0] == 2, 10);
		Sprite b = null;
		for (int f = 0; b == null; f++) {
			assertTrue("no bullet fired", f < 40);
			GameDriver.waitFrames(1);
			for (int i = 0; i < g.shooterBullets.length; i++)
				if (g.shooterBullets[i].state[0] == 2)
					b = g.shooterBullets[i];
		}
		int bx = b.x, by = b.y;
		GameDriver.waitFrames(3);
		assertTrue(b.x < bx && b.y < by); // up and away toward the hero's side
		b.setPosition(h.x + 12, h.y + 12);
		GameDriver.waitFrames(1);
		assertEquals(hp - 1, h.state[4]);
		assertEquals(13, h.state[0]);
	}
}
