import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * A boss stage: the script, the fight with the energy bar, the defeat through the hero's
 * dive and the ending. The boss's roll of its next pattern is set to the dash (pattern 0), after
 * which it walks the floor where a dive can reach it; its other patterns are left out.
 */
public class BossJobsTest extends StagePlay {
	private static final int BAR_END = 160, BAR_START = 130, BAR_Y = 10, ORANGE = 0xF08000;

	/** Enters the boss stage n and plays its script with select; returns scriptMode's steps. */
	private static List<Integer> enterAndPlayScript(int n) {
		final Screen old = GameDriver.screen();
		GameScreen.currentStage = n;
		MainCanvas.requestScreen(6);
		GameDriver.waitUntil(() -> GameDriver.screen() instanceof GameScreen && GameDriver.screen() != old, 80);
		GameScreen g = (GameScreen) GameDriver.screen();
		List<Integer> steps = new ArrayList<Integer>();
		steps.add(g.scriptMode);
		for (int f = 0; g.scriptMode != 0 || MainCanvas.isTransitioning(); f++) {
			assertTrue("script stuck at scriptMode " + g.scriptMode, f < 200);
			if (g.scriptMode == 1)
				tap(FIRE);
			else
				GameDriver.waitFrames(1);
			if (g.scriptMode != steps.get(steps.size() - 1))
				steps.add(g.scriptMode);
		}
		return steps;
	}

	/** Waits for the boss on the floor, hittable and away from the walls, and dives onto it. */
	private static void hitBoss(GameScreen g) {
		Sprite boss = g.boss;
		int hp = boss.state[1];
		until(() -> {
			if (boss.state[0] == 1)
				boss.state[6] = 0; // its next pattern: the dash
			return (boss.state[0] == 5 || boss.state[0] == 0) && boss.x >= 40 && boss.x <= 110 && !g.knockedBack;
		}, 600);
		diveOnto(g, boss, 18);
		assertEquals(hp - 1, boss.state[1]);
	}

	@Test
	public void stage4ScriptFightDefeatAndItsClearPanel() {
		MainCanvas.resetSaveData();
		MainCanvas.setSaveInt(3, 1); // the dive, learnt at door 4
		assertEquals(Arrays.asList(4, 1, 5, 1, 0), enterAndPlayScript(4));
		GameScreen g = (GameScreen) GameDriver.screen();
		Sprite boss = g.boss;
		assertSame(boss, g.healthBarTarget);
		assertEquals(1, boss.state[0]);
		assertEquals(2, boss.stats[4]);
		assertEquals(ORANGE, pixel(BAR_END, BAR_Y)); // the energy bar, full

		hitBoss(g);
		assertEquals(0, boss.state[0]); // knocked back
		assertEquals(ORANGE, pixel(BAR_START, BAR_Y));
		assertNotEquals(ORANGE, pixel(BAR_END, BAR_Y)); // half

		hitBoss(g);
		until(() -> !boss.active, 150); // defeated, it flies off
		// the hero walks to the goal unit, which sends the parked walker back: dive onto it too
		Sprite walker = first(g, 15);
		until(() -> walker.active && walker.state[0] == 1, 150);
		for (int i = 0; walker.state[1] > 0; i++) {
			assertTrue(i < 3);
			diveOnto(g, walker, 14);
		}
		until(() -> g.panel == 4, 150);

		tap(DOWN);
		tap(FIRE); // lower choice: the hub
		GameDriver.waitUntil(() -> GameDriver.screen() != g, 60);
		GameDriver.settle();
		assertEquals(0, GameScreen.currentStage);
		byte[] rec = DrawUtil.readSaveData();
		assertEquals(4, rec[7]); // last stage cleared
		assertEquals(1, rec[11]); // coins
		assertEquals(1, rec[16 + 5]); // stage 4's cleared flag
	}

	@Test
	public void stage16EndsWithTheEndingScriptAndTheMenu() {
		MainCanvas.resetSaveData();
		MainCanvas.setSaveInt(3, 2);
		enterAndPlayScript(16);
		GameScreen g = (GameScreen) GameDriver.screen();
		Sprite boss = g.boss;
		assertEquals(8, boss.stats[4]);
		for (int i = 0; i < 8; i++)
			hitBoss(g);
		// the ring falls, the hero walks under the goal unit, it comes down and the ending plays
		until(() -> g.scriptMode == 1, 400);
		List<Integer> steps = new ArrayList<Integer>();
		while (g.scriptMode == 1) {
			tap(FIRE);
			steps.add(g.scriptMode);
		}
		assertEquals(Arrays.asList(1, 1, 0), steps);
		GameDriver.waitUntil(() -> GameDriver.screen() instanceof WheelMenuScreen, 60);
		byte[] rec = DrawUtil.readSaveData();
		assertEquals(16, rec[7]);
		assertEquals(1, rec[16 + 17]); // stage 16's flag: the ring at the hub
	}
}
