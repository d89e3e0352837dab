/*
 * Shows three logo images in turn, each over a background colour. It advances after 20 update
 * ticks or when MainCanvas reports key -1 pressed. Each advance asks MainCanvas for sub-screen
 * stage+1. After the last logo, it changes the transition settings and requests screen 2.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen implements Screen {
	private String[] logoPaths = new String[]{"/logo1.png", "/logo2.png", "/logo3.png"};
	/**
	 * Only one colour is listed, and loadStage clamps the index, so every stage uses this last
	 * entry.
	 */
	private int[] bgColors = new int[]{0xFFFFFFFF};
	private Image logo;
	private int bgColor;
	private int frameTimer = 0;
	private int stage = 0;

	public SplashScreen() {
		DrawUtil.percent = 100;
		DrawUtil.setFontSize(Font.SIZE_SMALL);
		MainCanvas.setTransitionSpeed(2);
		MainCanvas.setTransitionType(-1);
		this.loadStage();
	}

	public final void setState(int id) {
		this.stage = id;
	}

	public final void loadStage() {
		this.logo = DrawUtil.loadImage(this.logoPaths[stage]);
		this.bgColor = this.bgColors[Math.min(stage, this.bgColors.length - 1)];
		this.frameTimer = 0;
	}

	public final void update() {
		if (this.frameTimer >= 20 || MainCanvas.isPressed(-1)) {
			if (stage < this.logoPaths.length - 1) {
				MainCanvas.requestSubScreen(stage + 1);
			} else {
				MainCanvas.setTransitionSpeed(1);
				MainCanvas.setTransitionType(6);
				MainCanvas.requestScreen(2);
			}
		}
		this.frameTimer++;
	}

	public final void paint(Graphics g) {
		MainCanvas.fillViewport(g, this.bgColor);
		DrawUtil.drawAligned(g, this.logo, MainCanvas.viewX, MainCanvas.viewY, 176, MainCanvas.viewHeight, 0, Graphics.HCENTER | Graphics.VCENTER);
	}

	public final void hideNotify() {
	}

	public final void showNotify() {
	}
}
