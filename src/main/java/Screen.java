/*
 * Contract for screens: state selection, loading, per-tick update, paint, and visibility hooks.
 */
import javax.microedition.lcdui.Graphics;

public interface Screen {
	void setState(int id);

	void loadStage();

	void update();

	void paint(Graphics g);

	void hideNotify();

	void showNotify();
}
