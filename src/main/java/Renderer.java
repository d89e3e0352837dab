import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Runs the effects of a level. Effects are placed in screen pixels, so no camera offset applies.
 */
public final class Renderer {
	private Vector effects = new Vector();

	public final void add(ScriptPlayer effect) {
		effects.addElement(effect);
	}

	/**
	 * Steps each effect once, then draws it in the order added. Finished effects and effects
	 * without a sprite are dropped.
	 */
	public final void draw(Graphics g) {
		for (int i = 0; i < effects.size();) {
			ScriptPlayer effect = (ScriptPlayer) effects.elementAt(i);
			if (effect.sprite != null)
				effect.update();
			if (effect.sprite == null || effect.isFinished()) {
				effects.removeElementAt(i);
			} else {
				effect.render(g);
				i++;
			}
		}
	}
}
