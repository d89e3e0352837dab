/*
 * Checks MainCanvas rules on the live game while it sits in the menu: the layout of the save
 * record, key masks with their press, hold and release edges, and screen transitions. Each test
 * may overwrite the save and the transition settings. @Before therefore flushes memory with
 * saveData and snapshots the stored record; @After writes that record back, reloads it and resets
 * the transition type and speed. The key and transition tests step the game with
 * GameDriver.waitFrames so that presses land between frames.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules of MainCanvas, checked on the running game while it sits in the menu: the save record,
 * key masks and edges, and screen transitions.
 */
public class MainCanvasTest {
	private byte[] savedRecord;

	@BeforeClass
	public static void startGame() {
		GameDriver.start();
	}

	@Before
	public void keepSave() {
		// Flushing first makes the stored record match memory, so the record restored later equals
		// the state this test started from.
		MainCanvas.saveData();
		savedRecord = DrawUtil.readSaveData();
	}

	@After
	public void restore() {
		// Writing the record and then loading it restores both the store and the in-memory arrays.
		DrawUtil.writeSaveData(savedRecord);
		load();
		// Sets transition type 6 at speed 1, so a type or speed changed by a transition test does
		// not carry into the next test.
		MainCanvas.setTransitionType(6);
		MainCanvas.setTransitionSpeed(1);
	}

	private static boolean load() {
		// loadSaveData is private, so it is called by reflection. The tests assert it returns true
		// after a record has been stored.
		return ((Boolean) GameDriver.call(MainCanvas.class, "loadSaveData")).booleanValue();
	}

	// ---- save record

	@Test
	public void recordIsFourIntsThenEighteenBytesAndLoadsBack() throws IOException {
		// A negative value, mixed bytes and a high bit, so that every byte of each int matters.
		int[] ints = { -2, 0x12345678, 7, 1 << 30 };
		for (int i = 0; i < 4; i++)
			MainCanvas.setSaveInt(i, ints[i]);
		for (int i = 0; i < 18; i++)
			MainCanvas.setSaveByte(i, i * 13 - 100);
		MainCanvas.saveData();
		byte[] record = DrawUtil.readSaveData();
		// Four 4-byte ints plus 18 bytes gives 34 bytes.
		assertEquals(34, record.length);
		// DataInputStream reads big-endian, so this check also fixes the record's byte order.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
		for (int i = 0; i < 4; i++)
			assertEquals(ints[i], in.readInt());
		for (int i = 0; i < 18; i++)
			assertEquals((byte) (i * 13 - 100), in.readByte());

		// Reset wipes memory first, so the values checked next can only have come from the store.
		MainCanvas.resetSaveData();
		assertTrue(load());
		for (int i = 0; i < 4; i++)
			assertEquals(ints[i], MainCanvas.getSaveInt(i));
		for (int i = 0; i < 18; i++)
			assertEquals((byte) (i * 13 - 100), MainCanvas.getSaveByte(i));
	}

	@Test
	public void resetGivesZerosExceptByte0Is2AndByte1Is1() {
		for (int i = 0; i < 4; i++)
			MainCanvas.setSaveInt(i, 9);
		for (int i = 0; i < 18; i++)
			MainCanvas.setSaveByte(i, 9);
		MainCanvas.resetSaveData();
		for (int i = 0; i < 4; i++)
			assertEquals(0, MainCanvas.getSaveInt(i));
		assertEquals(2, MainCanvas.getSaveByte(0));
		assertEquals(1, MainCanvas.getSaveByte(1));
		for (int i = 2; i < 18; i++)
			assertEquals(0, MainCanvas.getSaveByte(i));
	}

	@Test
	public void shortRecordKeepsTheFieldsPastItsEnd() {
		for (int i = 0; i < 4; i++)
			MainCanvas.setSaveInt(i, 11 * (i + 1));
		for (int i = 0; i < 18; i++)
			MainCanvas.setSaveByte(i, 5);
		// This 8-byte record covers only ints 0 and 1. With zero high bytes, the low byte (byte)
		// 200 reads back as 200.
		DrawUtil.writeSaveData(new byte[] { 0, 0, 0, 100, 0, 0, 0, (byte) 200 });
		assertTrue(load());
		assertEquals(100, MainCanvas.getSaveInt(0));
		assertEquals(200, MainCanvas.getSaveInt(1));
		// Ints 2 and 3 keep 33 and 44, and every byte keeps 5, because the record ends before
		// them.
		assertEquals(33, MainCanvas.getSaveInt(2));
		assertEquals(44, MainCanvas.getSaveInt(3));
		for (int i = 0; i < 18; i++)
			assertEquals(5, MainCanvas.getSaveByte(i));
	}

	@Test
	public void saveByteKeepsTheLow8Bits() {
		// 300 & 0xFF = 44, 255 is -1 as a signed byte, and -129 wraps to 127.
		MainCanvas.setSaveByte(5, 300);
		MainCanvas.setSaveByte(6, 255);
		MainCanvas.setSaveByte(7, -129);
		assertEquals(44, MainCanvas.getSaveByte(5));
		assertEquals(-1, MainCanvas.getSaveByte(6));
		assertEquals(127, MainCanvas.getSaveByte(7));
		MainCanvas.saveData();
		// Bytes start at offset 16, after the four ints, so byte 5 is at offset 21.
		assertEquals(44, DrawUtil.readSaveData()[16 + 5]);
	}

	// ---- keys

	private static int mask(int keyCode) {
		return ((Integer) GameDriver.call(MainCanvas.class, "keyToMask", Integer.valueOf(keyCode))).intValue();
	}

	@Test
	public void eachKeyHasItsOwnBitAndKeypadMirrorsTheArrows() {
		int[] codes = { GameDriver.UP, GameDriver.DOWN, GameDriver.LEFT, GameDriver.RIGHT, GameDriver.FIRE,
				GameDriver.SOFT_LEFT, GameDriver.SOFT_RIGHT };
		// Arrows map to bits 12–15, the soft keys to bits 16 and 17, and fire to bit 18. Digits
		// 0–9 map to bits 0–9.
		int[] bits = { 12, 13, 14, 15, 18, 16, 17 };
		for (int i = 0; i < codes.length; i++)
			assertEquals("key " + codes[i], 1 << bits[i], mask(codes[i]));
		for (int d = 0; d <= 9; d++)
			assertEquals("key " + d, 1 << d, mask('0' + d));
		assertEquals(0, mask('a'));
		// the combinations the screens test: arrows with their keypad twins, fire with 5 and
		// the left soft key
		assertEquals(4100, mask(GameDriver.UP) | mask('2'));
		assertEquals(8448, mask(GameDriver.DOWN) | mask('8'));
		assertEquals(16400, mask(GameDriver.LEFT) | mask('4'));
		assertEquals(32832, mask(GameDriver.RIGHT) | mask('6'));
		// 262144 (fire) + 32 (key 5) + 65536 (soft left) = 327712.
		assertEquals(327712, mask(GameDriver.FIRE) | mask('5') | mask(GameDriver.SOFT_LEFT));
	}

	@Test
	public void pressAndReleaseWithinOneFrameIsStillAPress() {
		// Starting between frames puts both the press and the release into the same gap before the
		// next frame.
		GameDriver.waitFrames(1);
		GameDriver.press('0');
		GameDriver.release('0');
		GameDriver.waitFrames(1);
		// Mask 1 is key 0. The same frame reports both the press edge and the release edge, but
		// not held.
		assertTrue(MainCanvas.isPressed(1));
		assertTrue(MainCanvas.isReleased(1));
		assertFalse(MainCanvas.isHeld(1));
		// Edges last one frame only.
		GameDriver.waitFrames(1);
		assertFalse(MainCanvas.isPressed(1));
		assertFalse(MainCanvas.isReleased(1));
	}

	@Test
	public void heldKeyGivesOnePressThenStaysHeldUntilReleased() {
		int nine = 1 << 9;
		GameDriver.waitFrames(1);
		GameDriver.press('9');
		GameDriver.waitFrames(1);
		assertTrue(MainCanvas.isPressed(nine));
		assertTrue(MainCanvas.isHeld(nine));
		// After two more frames the press edge is gone, but held stays until the release.
		GameDriver.waitFrames(2);
		assertFalse(MainCanvas.isPressed(nine));
		assertTrue(MainCanvas.isHeld(nine));
		GameDriver.release('9');
		GameDriver.waitFrames(1);
		assertTrue(MainCanvas.isReleased(nine));
		assertFalse(MainCanvas.isHeld(nine));
	}

	// ---- transitions

	private static int direction() {
		// transitionDirection is 1 while the old screen is covered and 0 once the new screen is
		// being uncovered.
		return ((Integer) GameDriver.get(MainCanvas.class, "transitionDirection")).intValue();
	}

	/**
	 * Steps frame by frame, from between frames, until switched holds; until then every frame
	 * must be in (or just past) the outgoing transition and see no key presses. Returns the
	 * number of frames taken.
	 */
	private static int framesUntil(java.util.function.BooleanSupplier switched) {
		int from = MainCanvas.getFrameCount();
		while (!switched.getAsBoolean()) {
			if (MainCanvas.isTransitioning())
				assertEquals(1, direction());
			// Mask -1 sets every bit, so this asserts that no key press at all is reported during
			// the outgoing transition.
			assertFalse(MainCanvas.isPressed(-1));
			GameDriver.waitFrames(1);
			assertTrue("no switch", MainCanvas.getFrameCount() - from < 20);
		}
		// The switch must be followed at once by the incoming half.
		assertTrue(MainCanvas.isTransitioning());
		assertEquals(0, direction());
		return MainCanvas.getFrameCount() - from;
	}

	@Test
	public void requestScreenSwitchesOnlyAfterTheOutgoingTransitionAndDropsInput() {
		// Eight steps at speed 1 give paints at progress 0 through 8, which is nine frames.
		MainCanvas.setTransitionType(0); // blocks: 8 steps
		MainCanvas.setTransitionSpeed(1);
		GameDriver.waitFrames(1);
		final Screen old = GameDriver.screen();
		MainCanvas.requestScreen(2);
		// This press comes after the request, so the transition must swallow it.
		GameDriver.press('0');
		// paints with progress 0..8 cover the old screen before the switch
		assertTrue(framesUntil(() -> GameDriver.screen() != old) >= 9);
		assertTrue(GameDriver.screen() instanceof WheelMenuScreen);
		GameDriver.settle();
		// '0' is still down, but the transitions cleared the held state too
		assertFalse(MainCanvas.isHeld(1));
		GameDriver.release('0');
	}

	@Test
	public void requestSubScreenReloadsTheSameScreenAfterTheOutgoingTransition() {
		MainCanvas.setTransitionType(3); // fade: 8 steps
		// At speed 2 the progress goes 0, 2, 4, 6, 8, which is five paints before the switch.
		MainCanvas.setTransitionSpeed(2);
		GameDriver.waitFrames(1);
		final Screen menu = GameDriver.screen();
		MainCanvas.requestSubScreen(1);
		// A sub-screen request keeps the same screen object and only changes its state field, here
		// to 1.
		assertTrue(framesUntil(() -> ((Integer) GameDriver.get(menu, "state")).intValue() == 1) >= 5);
		assertSame(menu, GameDriver.screen());
		GameDriver.settle();
		// the help page fills the view with its own colour
		Image shot = GameDriver.snapshot();
		int[] px = new int[1];
		// Samples a pixel 8 in from the view's left edge at half height, where the help page's own
		// colour shows.
		shot.getRGB(px, 0, 1, MainCanvas.viewX + 8, MainCanvas.viewY + MainCanvas.viewHeight / 2, 1, 1);
		assertEquals(0xFF180E33, px[0]);

		MainCanvas.requestSubScreen(0);
		// Returns the menu to state 0 so later tests find it as it was.
		GameDriver.waitUntil(() -> ((Integer) GameDriver.get(menu, "state")).intValue() == 0, 30);
		GameDriver.settle();
	}
}
