import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Script rows: word 0 holds the operation in its top two bits (0 set, 0x4000 add, 0xC000 clear,
 * 0x8000 random) and the selected registers in bits 0-11; the operands follow in register order.
 */
public class ScriptPlayerTest {
	private static final int R0 = 1, R1 = 1 << 1, R2 = 1 << 2, R3 = 1 << 3, R4 = 1 << 4,
			R8 = 1 << 8, R11 = 1 << 11;

	private static ScriptPlayer player(short[]... rows) {
		ScriptPlayer p = new ScriptPlayer();
		p.sprite = new SpriteSheet();
		for (int i = 0; i < 3; i++)
			p.sprite.addFrame(null); // three frames; nothing is drawn
		p.scriptCode = rows;
		return p;
	}

	private static short[] row(int... words) {
		short[] r = new short[words.length];
		for (int i = 0; i < words.length; i++)
			r[i] = (short) words[i];
		return r;
	}

	private static short[] regs(ScriptPlayer p) {
		return (short[]) GameDriver.get(p, "registers");
	}

	@Test
	public void rowsSetAddClearAndRandomiseTheSelectedRegistersInOrder() {
		ScriptPlayer p = player(row(R1 | R2 | R11, 100, 200, 8), row(0x4000 | R1 | R2, 5, -7), row(0xC000 | R11),
				row(0x8000 | R3 | R4, 3, 3, -2, -2));
		p.update(); // rows without a wait all run in one update
		assertTrue(p.isFinished());
		short[] r = regs(p);
		assertEquals(105, r[1]);
		assertEquals(193, r[2]);
		assertEquals(0, r[11]);
		assertEquals(3, r[3]);
		assertEquals(-2, r[4]);
	}

	@Test
	public void register0HoldsARowForThatManyExtraUpdatesAndMotionComesFirst() {
		ScriptPlayer p = player(row(R0 | R1 | R3, 2, 50, 16), row(R2, 60));
		p.update();
		assertEquals(50, regs(p)[1]); // velocity was still 0 when the row ran
		p.update();
		assertEquals(66, regs(p)[1]);
		assertFalse(p.isFinished());
		p.update();
		assertEquals(82, regs(p)[1]);
		assertEquals(60, regs(p)[2]);
		assertTrue(p.isFinished());
		p.update(); // a finished script no longer moves
		assertEquals(82, regs(p)[1]);

		p.setPosition(7, 9); // restarts with clear registers
		assertFalse(p.isFinished());
		assertEquals(0, regs(p)[3]);
		assertEquals(7, regs(p)[1]);
		p.update();
		assertEquals(50, regs(p)[1]);
	}

	@Test
	public void velocityDecaysTowardsZeroWithoutChangingSignAndFramesAdvanceInSixteenths() {
		ScriptPlayer p = player(row(R0 | R3 | R4 | R8 | R11, 20, 32, -32, 4, 8));
		p.update();
		p.update(); // decay 32 * 4/16 = 8
		assertEquals(24, regs(p)[3]);
		assertEquals(-24, regs(p)[4]);
		assertEquals(24, regs(p)[1]);
		assertEquals(-24, regs(p)[2]);
		assertEquals(0, regs(p)[10]);
		p.update(); // 24 - 6
		assertEquals(18, regs(p)[3]);
		assertEquals(-18, regs(p)[4]);
		assertEquals(42, regs(p)[1]);
		assertEquals(1, regs(p)[10]); // 8/16 of a frame per update
		for (int i = 0; i < 6; i++)
			p.update();
		assertEquals(2, regs(p)[10]); // stops at the last of 3 frames

		ScriptPlayer q = player(row(R0 | R3 | R8, 5, 10, 32));
		q.update();
		q.update(); // 10 - 20 would change sign
		assertEquals(0, regs(q)[3]);
	}
}
