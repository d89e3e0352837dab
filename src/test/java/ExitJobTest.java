import static org.junit.Assert.*;

import java.nio.ByteBuffer;

import org.junit.Test;

/** Exit from the menu saves and quits. The game cannot start again in this JVM. */
public class ExitJobTest {

	@Test
	public void exitFromTheMenuSavesAndQuits() throws InterruptedException {
		GameDriver.start();
		MainCanvas.saveData();
		MainCanvas.setSaveInt(2, 42); // not saved yet
		assertEquals(0, ByteBuffer.wrap(DrawUtil.readSaveData()).getInt(8));
		GameDriver.openMainWheel();
		GameDriver.choose(12);
		GameDriver.waitUntil(() -> DrawUtil.quit, 60);
		assertEquals(42, ByteBuffer.wrap(DrawUtil.readSaveData()).getInt(8));
		Thread.sleep(200); // the frame that saw the request ends
		int frame = MainCanvas.getFrameCount();
		Thread.sleep(500);
		assertEquals("the loop has ended", frame, MainCanvas.getFrameCount());
	}
}
