import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one sound. The bytes are kept, and a player that reports CLOSED is replaced at the next
 * play: MicroEmulator's WAV player always reports CLOSED and closes itself when it stops, so each
 * WAV play gets a new player. Every call swallows whatever the sound system throws; without a
 * sound device the game stays silent.
 */
public final class Animation implements PlayerListener {
	private byte[] data;
	private String mimeType;
	private int loops;
	private Player player;
	// -1 until setVolume is called
	private int volume = -1;
	private volatile boolean busy;

	/**
	 * loops is the MMAPI loop count: 1 plays once, -1 forever.
	 */
	public Animation(String path, String mimeType, int loops) {
		this.mimeType = mimeType;
		this.loops = loops;
		try {
			InputStream in = getClass().getResourceAsStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			in.close();
			data = out.toByteArray();
		} catch (Throwable t) {
		}
	}

	/**
	 * Does nothing while the sound is still playing.
	 */
	public final void play() {
		if (busy || data == null)
			return;
		try {
			if (player == null || player.getState() == Player.CLOSED) {
				player = Manager.createPlayer(new ByteArrayInputStream(data), mimeType);
				player.addPlayerListener(this);
				// MicroEmulator's WAV player starts its clip in setLoopCount, so 1 (the default)
				// is not set.
				if (loops != 1)
					player.setLoopCount(loops);
				player.realize();
				player.prefetch();
			}
			busy = true;
			player.start();
			if (volume >= 0)
				setVolume(volume);
		} catch (Throwable t) {
			busy = false;
		}
	}

	public final void stop() {
		busy = false;
		try {
			player.stop();
		} catch (Throwable t) {
		}
	}

	public final void close() {
		busy = false;
		try {
			player.close();
		} catch (Throwable t) {
		}
		player = null;
	}

	/**
	 * 0 to 100; kept for the players made later.
	 */
	public final void setVolume(int level) {
		volume = level;
		try {
			((VolumeControl) player.getControl("VolumeControl")).setLevel(level);
		} catch (Throwable t) {
		}
	}

	public final boolean isBusy() {
		return busy;
	}

	/**
	 * Releases a one-shot player whose sound has ended; a playing sound is left alone.
	 */
	public final void update() {
		if (!busy && player != null && loops != -1)
			close();
	}

	public final void playerUpdate(Player p, String event, Object eventData) {
		if (p == player && (END_OF_MEDIA.equals(event) || STOPPED.equals(event) || CLOSED.equals(event) || ERROR.equals(event)))
			busy = false;
	}
}
