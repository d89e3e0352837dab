public final class GameScreen implements Screen {
	// surfaces and display objects
	public Renderer camera;
	public Dialog dialogBox;

	// core sprites/ring container
	public Stage scene;
	public Sprite player;
	public Sprite[] sprites2;
	public Sprite[] bullets;
	public Sprite[] enemies;
	public Sprite[] coins;
	public Sprite[] extras;
	public Sprite hitOrbiter;

	// motion parameters
	public int gravity;
	public int angularSpeed;
	public int gravity2;
	public int playerIndex;
	public int screenWidth;
	public int screenHeight;
	public Sprite boss;

	// animation and state
	public SpriteSheet iconSet;
	public static Animation[] sprites;
	public String[] messages;
	public Sprite focus;
	public boolean forceRedraw;
	public boolean bannerVisible;
	public boolean chasing;
	public int phase2 = 0;
	public int centerX;
	public int bonusAmount;

	// stage progress
	public int stage = 0;
	public static int stage2 = 0;
	public static boolean paused3 = false;
	public static final int[] bonusSlots = { 1, 4 };

	// ------------------------------------------------------------------------
	// Orbiting shields
	// ------------------------------------------------------------------------
	private void initRing(Sprite ship) {
		SpriteSheet sheet = new SpriteSheet();
		for (int i = 0; i < 3; i++) {
			sheet.addFrame(MainCanvas.images[111 + i]);
		}
		extras = new Sprite[3];
		for (int k = 0; k < 3; k++) {
			extras[k] = new Sprite(sheet, 30 + k, 1, 1);
			extras[k].addFrame(0, 0, k, 0);
			extras[k].setFrames(0, new byte[1]);
			extras[k].vars = new int[1];
			// Start angles 60, 180 and 300 keep the three orbiters 120 degrees apart.
			extras[k].vars[0] = 60 + k * 120;
			extras[k].visible = false;
			extras[k].active = true;
		}
		// Minus binds tighter than >>, so this is half of (ship width - orbiter width): a 24-wide
		// ship and an 8-wide orbiter put the centre 8 px in.
		centerX = ship.x + (ship.width - extras[0].width >> 1);
		bonusAmount = ship.y + (ship.height - extras[0].height >> 1);
		for (int l = 0; l < extras.length; l++) {
			// Each offset is the radius (gravity) times the trig value, shifted right 8 bits to
			// undo the trig scale.
			extras[l].setPosition(centerX + (gravity * MathUtil.cos(extras[l].vars[0]) >> 8),
					bonusAmount + (gravity * MathUtil.sin(extras[l].vars[0]) >> 8));
		}
	}

	private void rotateRing() {
		for (int i = 0; i < extras.length; i++) {
			extras[i].vars[0] = (extras[i].vars[0] - angularSpeed) % 360;
			extras[i].setPosition(centerX + (gravity * MathUtil.cos(extras[i].vars[0]) >> 8),
					bonusAmount + (gravity * MathUtil.sin(extras[i].vars[0]) >> 8));
			extras[i].applyMotion();
			spawnShadow(extras[i], i);
		}
	}

	private Sprite createPlayer(int type, int x, int y, int w, int h) {
		iconSet = new SpriteSheet();
		for (int i = 0; i < 3; i++) {
			iconSet.addFrame(MainCanvas.images[45 + i]);
		}
		player = new Sprite(iconSet, 19, 3, 3);
		for (int k = 0; k < 3; k++) {
			player.addFrame(0, 0, k, 0);
		}
		player.addHitBox(3, 12, 0, 12, 12);
		player.addHitBox(0, 0, 0, 0, 0);
		player.setFrames(0, new byte[1]);
		// Frames 0, 1, 2, 1, each held four ticks, give a 16-tick back-and-forth.
		player.setFrameData(new byte[] { 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 1, 1, 1, 1 });
		player.visible = false;
		player.vars = new int[18];
		player.timers = new int[15];
		player.config = new int[9];
		// config: 0-1 home position, 2-3 size, 4 start value of vars[1], 5-6 smoothed position the
		// ring follows, 7-8 range the pattern vars[6] is rolled from.
		player.config[0] = x;
		player.config[1] = y;
		player.config[2] = w;
		player.config[3] = h;
		player.config[5] = x;
		player.config[6] = y;
		switch (type) {
			default:
				break;
			case 0:
				player.config[7] = 2;
				player.config[8] = 7;
				player.config[4] = 8;
				break;
			case 1:
				player.config[7] = 2;
				player.config[8] = 3;
				player.config[4] = 2;
				break;
			case 2:
				player.config[7] = 4;
				player.config[8] = 5;
				player.config[4] = 4;
				break;
			case 3:
				player.config[7] = 6;
				player.config[8] = 7;
				player.config[4] = 6;
				break;
		}
		initPlayerStats(player);

		SpriteSheet ss2 = new SpriteSheet();
		for (int l = 0; l < 3; l++) {
			ss2.addFrame(MainCanvas.images[111 + l]);
		}
		extras = new Sprite[3];
		for (int i1 = 0; i1 < 3; i1++) {
			// type must be 0..3, or extras[i1] stays null and the next line throws. Type 0 gives
			// kinds 30-32; types 1-3 give three orbiters of one kind.
			switch (type) {
				default:
					break;
				case 0:
					extras[i1] = new Sprite(ss2, 30 + i1, 1, 1);
					extras[i1].addFrame(0, 0, i1, 0);
					break;
				case 1:
					extras[i1] = new Sprite(ss2, 31, 1, 1);
					extras[i1].addFrame(0, 0, 1, 0);
					break;
				case 2:
					extras[i1] = new Sprite(ss2, 30, 1, 1);
					extras[i1].addFrame(0, 0, 0, 0);
					break;
				case 3:
					extras[i1] = new Sprite(ss2, 32, 1, 1);
					extras[i1].addFrame(0, 0, 2, 0);
					break;
			}
			extras[i1].setFrames(0, new byte[1]);
			extras[i1].vars = new int[1];
			extras[i1].vars[0] = 60 + i1 * 120;
			extras[i1].visible = false;
		}

		int c2x = player.x + (player.width - extras[0].width >> 1);
		int c2y = player.y + (player.height - extras[0].height >> 1);
		for (int j1 = 0; j1 < extras.length; j1++) {
			extras[j1].setPosition(c2x + (gravity * MathUtil.cos(extras[j1].vars[0]) >> 8),
					c2y + (gravity * MathUtil.sin(extras[j1].vars[0]) >> 8));
		}
		SpriteSheet ss3 = new SpriteSheet();
		for (int k1 = 0; k1 < 5; k1++) {
			ss3.addFrame(MainCanvas.images[57 + k1]);
		}
		bullets = new Sprite[4];
		bullets[0] = new Sprite(ss3, 42, 5, 2);
		bullets[0].addFrame(0, 0, 0, 0);
		bullets[0].addFrame(0, 0, 1, 0);
		bullets[0].addFrame(2, -8, 2, 0);
		bullets[0].addFrame(1, -30, 3, 0);
		bullets[0].addFrame(-1, -40, 4, 0);
		bullets[0].setFrames(0, new byte[] { 0, 1 });
		bullets[0].setFrameData(new byte[] { 2, 3, 4, 4, 3, 2 });
		bullets[0].setHitBox(0, 3, 1, 1, 16, 14);
		// Inactive sprites are parked at the bottom-right corner, outside the view, until used.
		bullets[0].setPosition(screenWidth, screenHeight);
		bullets[0].vars = new int[1];
		bullets[0].vars[0] = 2;
		bullets[0].visible = false;
		bullets[0].active = false;
		for (int l1 = 1; l1 < bullets.length; l1++) {
			bullets[l1] = bullets[0].copy(true);
		}

		SpriteSheet ss4 = new SpriteSheet();
		ss4.addFrame(MainCanvas.images[112]);
		coins = new Sprite[3];
		coins[0] = new Sprite(ss4, 40, 3, 2);
		coins[0].addFrame(0, 0, 0, 1);
		coins[0].setFrames(0, new byte[1]);
		coins[0].setHitBox(0, 3, 1, 0, coins[0].width - 2, coins[0].height);
		coins[0].setPosition(screenWidth, screenHeight);
		coins[0].vars = new int[1];
		coins[0].vars[0] = 0;
		coins[0].visible = false;
		coins[0].active = false;
		for (int i2 = 1; i2 < coins.length; i2++) {
			coins[i2] = coins[0].copy(false);
		}

		SpriteSheet ss5 = new SpriteSheet();
		for (int j2 = 0; j2 < 2; j2++) {
			ss5.addFrame(MainCanvas.images[71 + j2]);
		}
		enemies = new Sprite[14];
		enemies[0] = new Sprite(ss5, 41, 4, 2);
		enemies[0].addFrame(0, 0, 0, 0);
		enemies[0].addFrame(0, 0, 0, 6);
		enemies[0].addFrame(-7, -7, 1, 0);
		enemies[0].addFrame(-7, -7, 1, 6);
		enemies[0].setFrames(0, new byte[] { 0, 1 });
		enemies[0].setFrameData(new byte[] { 2, 3 });
		enemies[0].setHitBox(0, 3, 0, 0, enemies[0].width, enemies[0].height);
		enemies[0].setPosition(screenWidth, screenHeight);
		enemies[0].vars = new int[2];
		enemies[0].vars[0] = 0;
		enemies[0].vars[1] = 0;
		enemies[0].visible = false;
		enemies[0].active = false;
		for (int k2 = 1; k2 < enemies.length; k2++) {
			enemies[k2] = enemies[0].copy(true);
		}

		return player;
	}

	/**
	 * Reads and writes both p and player, so it only works as intended when called with the player
	 * field.
	 */
	private void initPlayerStats(Sprite p) {
		p.active = true;
		p.setPosition(p.config[0], p.config[1]);
		player.config[5] = player.config[0];
		player.config[6] = player.config[1];
		// State 10 only sets the ring speed, so the player idles until another state is set
		// elsewhere.
		p.vars[0] = 10;
		p.vars[1] = p.config[4];
		p.vars[2] = 3;
		p.vars[3] = 0;
		p.vars[5] = 0;
		p.vars[6] = DrawUtil.randomBetween(p.config[7], p.config[8]);
		p.vars[7] = 0;

		// Even patterns spin the ring with falling angles (mode 1), odd ones with rising angles
		// (mode 2).
		if (player.vars[6] % 2 == 0) {
			player.vars[4] = 1;
		} else {
			player.vars[4] = 2;
		}
		// Maps the rolled pattern to the orbiter kind that ends state 7: 6-7 give 32, 2-3 give 31,
		// 4-5 give 30. Patterns 0 and 1 keep the old value, as they never reach state 7.
		if (player.vars[6] == 7 || player.vars[6] == 6) {
			player.vars[8] = 32;
		} else if (player.vars[6] == 2 || player.vars[6] == 3) {
			player.vars[8] = 31;
		} else if (player.vars[6] == 5 || player.vars[6] == 4) {
			player.vars[8] = 30;
		}

		p.vars[9] = 0;
		p.vars[10] = -1;
		p.vars[11] = -1;
		p.vars[12] = 0;
		p.vars[13] = 0;
		p.vars[14] = 0;
		p.vars[15] = 0;
		p.vars[16] = 0;
		p.vars[17] = 0;
		p.timers[0] = 0;
		p.timers[1] = 0;
		p.timers[2] = 0;
		p.timers[3] = 0;
		p.timers[4] = 0;
		p.timers[5] = 0;
		p.timers[6] = 0;
		p.timers[7] = 0;
		p.timers[8] = 0;
		p.timers[9] = 0;
		p.timers[10] = 0;
		p.timers[11] = 0;
		p.timers[12] = 0;
		p.timers[13] = DrawUtil.randomBetween(1, 3);
		p.timers[14] = 0;
		p.setAnimation(1);
		if (p.facing == 0) {
			p.setFacing((byte) 2);
		}
	}

	private void resetSprites() {
		int ringX = player.x + (player.width - extras[0].width >> 1);
		int ringY = player.y + (player.height - extras[0].height >> 1);
		for (int i = 0; i < extras.length; i++) {
			// Restores the 60/180/300 start angles so the state 7 angle check lines up as on a
			// fresh ring.
			extras[i].vars[0] = 60 + i * 120;
			extras[i].setPosition(ringX + (gravity * MathUtil.cos(extras[i].vars[0]) >> 8),
					ringY + (gravity * MathUtil.sin(extras[i].vars[0]) >> 8));
			extras[i].active = true;
			extras[i].velocityY = 0;
		}
		for (int n = 0; n < bullets.length; n++) {
			bullets[n].setPosition(screenWidth, screenHeight);
			bullets[n].vars[0] = 2;
			bullets[n].active = false;
		}
		for (int ju = 0; ju < coins.length; ju++) {
			coins[ju].setPosition(screenWidth, screenHeight);
			coins[ju].vars[0] = 0;
			coins[ju].active = false;
		}
		for (int j = 0; j < enemies.length; j++) {
			enemies[j].setPosition(screenWidth, screenHeight);
			enemies[j].vars[0] = 0;
			enemies[j].vars[1] = 0;
			enemies[j].active = false;
		}
	}

	private void stepState() {
		player.advance();
		switch (player.vars[0]) {
			default:
				break;

			case 0: // '\0'
				int boost = 0;
				// The push this frame is timers[0] capped at vars[2]; at 0 or below there is none.
				if (player.timers[0] > 0)
					boost = player.timers[0] <= player.vars[2] ? player.timers[0] : player.vars[2];
				if (player.vars[3] == 0) {
					player.translate(-boost, 0);
					if (player.facing == 2) {
						player.setFacing((byte) 2);
					}
				} else {
					player.translate(boost, 0);
					if (player.facing == 0) {
						player.setFacing((byte) 2);
					}
				}
				player.timers[0]--;
				// The countdown runs past 0, so once the push ends the player holds still five
				// more frames before state 5.
				if (player.timers[0] == -5) {
					player.vars[0] = 5;
					player.setAnimation(1, 0);
				}
				break;

			case 1: // '\001'
				angularSpeed = 10;
				if (player.x + (player.width >> 1) < sprites2[playerIndex].x + (sprites2[playerIndex].width >> 1)
						&& player.facing == 2
						|| player.x + (player.width >> 1) > sprites2[playerIndex].x + (sprites2[playerIndex].width >> 1)
								&& player.facing == 0) {
					player.setFacing((byte) 2);
				}
				player.timers[2]++;
				// Acts on the 51st frame in state 1. Patterns 0 and 1 dash off toward the half of
				// the screen the target sprite is in; the rest wait in state 7 for a matching
				// orbiter.
				if (player.timers[2] > 50) {
					player.timers[2] = 0;
					if (player.vars[6] < 2) {
						player.vars[0] = 2;
						if (sprites2[playerIndex].x >= screenWidth - sprites2[playerIndex].x)
							player.vars[5] = 0;
						else
							player.vars[5] = 1;
					} else {
						player.vars[0] = 7;
						player.vars[7] = 1;
					}
				}
				break;

			case 2: // '\002'
				angularSpeed = 20;
				if (player.vars[5] == 0) {
					player.translate(10, 0);
					if (player.facing == 2) {
						player.setFacing((byte) 2);
					}
					if (player.x > screenWidth + 20) {
						// Once 20 px off screen, drop to the floor (12 px higher for pattern 0)
						// and come back the other way in state 5.
						player.vars[0] = 5;
						if (player.vars[6] == 0)
							player.setPosition(player.x, screenHeight - 12 - player.height);
						else
							player.setPosition(player.x, screenHeight - player.height);
					}
				} else {
					player.translate(-10, 0);
					if (player.facing == 0) {
						player.setFacing((byte) 2);
					}
					if (player.x + player.width < -20) {
						player.vars[0] = 5;
						if (player.vars[6] == 0)
							player.setPosition(player.x, screenHeight - 12 - player.height);
						else
							player.setPosition(player.x, screenHeight - player.height);
					}
				}
				break;

			case 4: // '\004'
				player.timers[12]++;
				player.vars[4] = 0;
				if (player.timers[12] > 15) {
					for (int l = 0; l < sprites2.length; l++) {
						if (sprites2[l].kind == 15 && (sprites2[l].vars[0] == 2 || sprites2[l].vars[0] == 1))
							sprites2[l].vars[0] = 4;
					}
					if (stage2 == 16) {
						player.vars[0] = 8;
					} else {
						player.vars[4] = 1;
						player.vars[0] = 13;
						dialogBox.height = MainCanvas.viewHeight;
						dialogBox.setText(messages[3]);
						focus = player;
						bannerVisible = true;
						player.setAnimation(1, 0);
					}
				}
				break;

			case 3: // '\003'
				angularSpeed = 20;
				if (player.vars[5] == 0) {
					// Runs at 10 px until within 20 px of centre, then moves half the remaining
					// gap, at least 1 px so it cannot stall: 10 px short moves 5.
					if (player.x > (screenWidth - player.width >> 1) - 20) {
						player.translate(
								Math.max((screenWidth - player.width >> 1) - player.x >> 1, 1), 0);
					} else {
						player.translate(10, 0);
					}
					if (player.facing == 2) {
						player.setFacing((byte) 2);
					}
					if (player.x > screenWidth - player.width >> 1) {
						player.vars[0] = 1;
					}
				} else {
					if (player.x < (screenWidth - player.width >> 1) + 20) {
						player.translate(
								-Math.max(player.x - (screenWidth - player.width >> 1) >> 1, 1), 0);
					} else {
						player.translate(-10, 0);
					}
					if (player.facing == 0) {
						player.setFacing((byte) 2);
					}
					if (player.x < screenWidth - player.width >> 1) {
						player.vars[0] = 1;
					}
				}

				if (player.vars[5] == 0 && player.facing == 2 || player.vars[5] == 1 && player.facing == 0)
					player.setFacing((byte) 2);
				break;

			case 5: // '\005'
				angularSpeed = 20;
				if (player.vars[5] == 0) {
					player.translate(-4, 0);
					if (player.facing == 0) {
						player.setFacing((byte) 2);
					}
				} else {
					player.translate(4, 0);
					if (player.facing == 2) {
						player.setFacing((byte) 2);
					}
				}
				if (player.vars[5] == 0 && player.x + player.width < -20 || player.vars[5] != 0
						&& player.x > screenWidth + 20) {
					// Off the far side: return to the home row, reroll the pattern and count the
					// round in timers[3] before heading for the centre again.
					player.vars[0] = 3;
					player.setPosition(player.x, player.config[1]);
					player.vars[6] = DrawUtil.randomBetween(player.config[7], player.config[8]);
					player.timers[3]++;
					if (player.vars[6] == 7 || player.vars[6] == 6) {
						player.vars[8] = 32;
					} else if (player.vars[6] == 2 || player.vars[6] == 3) {
						player.vars[8] = 31;
					} else if (player.vars[6] == 5 || player.vars[6] == 4) {
						player.vars[8] = 30;
					}
					if (player.vars[6] % 2 == 0) {
						player.vars[4] = 1;
					} else {
						player.vars[4] = 2;
					}
				}
				break;

			case 6: // '\006'
				if (player.x + (player.width >> 1) < sprites2[playerIndex].x + (sprites2[playerIndex].width >> 1)
						&& player.facing == 2
						|| player.x + (player.width >> 1) > sprites2[playerIndex].x + (sprites2[playerIndex].width >> 1)
								&& player.facing == 0) {
					player.setFacing((byte) 2);
				}
				updatePhase();
				if (player.vars[7] == 0) {
					player.vars[0] = 1;
					// Every timers[13] rounds (1 to 3, rerolled each time) the pattern is forced
					// to a dash, 0 or 1, instead of one from the config range.
					if (player.timers[3] >= player.timers[13]) {
						player.vars[6] = DrawUtil.randomBetween(0, 1);
						player.timers[3] = 0;
						player.timers[13] = DrawUtil.randomBetween(1, 3);
					} else {
						player.vars[6] = DrawUtil.randomBetween(player.config[7], player.config[8]);
						player.timers[3]++;
					}
					if (player.vars[6] == 7 || player.vars[6] == 6) {
						player.vars[8] = 32;
					} else if (player.vars[6] == 2 || player.vars[6] == 3) {
						player.vars[8] = 31;
					} else if (player.vars[6] == 5 || player.vars[6] == 4) {
						player.vars[8] = 30;
					}
					if (player.vars[6] % 2 == 0) {
						player.vars[4] = 1;
					} else {
						player.vars[4] = 2;
					}
				}
				break;

			case 7: // '\007'
				angularSpeed = 10;
				if (player.x + (player.width >> 1) < sprites2[playerIndex].x + (sprites2[playerIndex].width >> 1)
						&& player.facing == 2 || player.x + (player.width >> 1) > sprites2[playerIndex].x
								+ (sprites2[playerIndex].width >> 1) && player.facing == 0) {
					player.setFacing((byte) 2);
				}
				break;

			case 8: // '\b'
				player.timers[1]++;
				// Leaves state 8 once timers[1] reaches twice the width of the first player frame,
				// then drops the ring (mode 3).
				if (player.timers[1] >= iconSet.getFrame(0).getWidth() * 2) {
					player.vars[4] = 3;
					player.vars[0] = 9;
					player.setPosition(screenWidth, screenHeight);
				}
				player.active = false;
				break;

			case 10: // '\n'
				angularSpeed = 10;
				break;

			case 11: // '\013'
				angularSpeed = 20;
				player.translate(-10, 0);
				if (player.x < screenWidth - player.width >> 1) {
					phase2 = 1;
					player.vars[0] = 10;
					advanceDialog();
				}
				break;

			case 12: // '\f'
				player.translate(10, -10);
				if (player.facing == 2) {
					player.setFacing((byte) 2);
				}
				if (player.x > screenWidth + 40) {
					player.vars[0] = 9;
					player.setPosition(0, 0);
					player.active = false;
					for (int l1 = 0; l1 < extras.length; l1++) {
						extras[l1].active = false;
						player.vars[4] = 4;
					}
					if (stage2 == 4) {
						forceRedraw = true;
					} else {
						stage = 4;
					}
				}
				break;

			case 13: // '\r'
				player.timers[14]++;
				// The banner stays up for 41 frames, then the player flies off up and right in
				// state 12.
				if (player.timers[14] > 40) {
					bannerVisible = false;
					player.vars[0] = 12;
					playEffect(2);
				}
				break;
		}
		// The ring centre trails the player by half the gap each frame: from 100 toward 120 it
		// goes 110, 115, 117. The shift floors, so a gap of +1 never closes while -1 does.
		player.config[5] += player.x - player.config[5] >> 1;
		player.config[6] += player.y - player.config[6] >> 1;
		int c2x = player.config[5] + (player.width - extras[0].width >> 1);
		int c2y = player.config[6] + (player.height - extras[0].height >> 1);
		// vars[4] is the ring mode: 0 frozen with shadows only, 1 and 2 rotating in opposite
		// directions, 3 falling, 4 or any other value idle.
		switch (player.vars[4]) {
			default:
			case 4: // '\004'
				break;

			case 0: // '\0'
				for (int i2 = 0; i2 < extras.length; i2++) {
					// Shadows spawn only in states below 10; states 10-13 draw none.
					if (player.vars[0] < 10)
						spawnShadow(extras[i2], i2);
				}

				break;

			case 1: // '\001'
				for (int j2 = 0; j2 < extras.length; j2++) {
					extras[j2].vars[0] = (extras[j2].vars[0] - angularSpeed) % 360;
					extras[j2].setPosition(c2x + (gravity * MathUtil.cos(extras[j2].vars[0]) >> 8),
							c2y + (gravity * MathUtil.sin(extras[j2].vars[0]) >> 8));
					extras[j2].applyMotion();
					// Java's % keeps the dividend's sign, so a falling angle runs down through 0
					// to -359, and abs lets both 180 and -180 count. The test is exact, so
					// angularSpeed must step the 60/180/300 start angles onto 180, as 10 and 20
					// do.
					if (player.vars[0] == 7 && Math.abs(extras[j2].vars[0]) == 180
							&& extras[j2].kind == player.vars[8]) {
						player.vars[4] = 0;
						player.vars[0] = 6;
						hitOrbiter = extras[j2];
					}
					if (player.vars[0] < 10)
						spawnShadow(extras[j2], j2);
				}
				break;

			case 2: // '\002'
				for (int k2 = 0; k2 < extras.length; k2++) {
					extras[k2].vars[0] = (extras[k2].vars[0] + angularSpeed) % 360;
					extras[k2].setPosition(c2x + (gravity * MathUtil.cos(extras[k2].vars[0]) >> 8),
							c2y + (gravity * MathUtil.sin(extras[k2].vars[0]) >> 8));
					extras[k2].applyMotion();
					if (player.vars[0] == 7 && Math.abs(extras[k2].vars[0]) == 180
							&& extras[k2].kind == player.vars[8]) {
						player.vars[4] = 0;
						player.vars[0] = 6;
						hitOrbiter = extras[k2];
					}
					if (player.vars[0] < 10)
						spawnShadow(extras[k2], k2);
				}
				break;

			case 3: // '\003'
				for (int l2 = 0; l2 < extras.length; l2++) {
					extras[l2].velocityX = 0;
					extras[l2].velocityY += gravity2;
					extras[l2].applyMotion();
					// An orbiter is dropped 100 px below the screen; the first to get there sets
					// chasing.
					if (extras[l2].y >= screenHeight + 100) {
						player.vars[4] = 4;
						extras[l2].active = false;
						chasing = true;
					}
				}
				break;
		}
	}

}
