import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主屏幕：负责关卡加载与画面绘制
 */
public final class GameScreen implements Screen {

	/**
	 * Static, so it is shared by every GameScreen and used by the static updateAll.
	 */
	public static Animation[] sprites;

	/** 由存档字节0决定：0、33、66、100 */
	public byte phase;

	/** 当前画面状态，决定 paint 中叠加绘制的面板 */
	public int stage = 0;

	public int phase2 = 0;

	/** 当前关卡编号 */
	public static int stage2 = 0;

	public static boolean paused3 = false;

	public static final int[] bonusSlots = { 1, 4 };
	public static final int[] bonusLanes = { 2, 5 };
	public static final int[] dirMaskC = { 3, 6 };

	public Stage scene;

	public ScrollingBackground[] cameras;

	public TileLayer[] effects;

	public Sprite[] sprites2;

	public Renderer camera;

	public SpriteSheet frameLeft;
	public SpriteSheet frameMiddle;
	public SpriteSheet frameRight;

	public Sprite boss;
	public Sprite activeUnit;
	public Sprite[] shots;

	public Sprite player;
	public SpriteSheet iconSet;
	public Sprite[] extras;
	public Sprite[] bullets;
	public Sprite[] enemies;
	public Sprite[] coins;
	public Sprite aimTarget;
	public Sprite focus;

	public int bonusCount;

	public int coins2;

	public int dialogState;
	public Sprite[] enemies2;
	public int difficulty;
	public int rate;
	public static int defaultVariant = 1;
	public int combo;
	public Sprite[] bonuses;
	public int playerIndex;
	/** 地图像素尺寸 */
	public int screenWidth, screenHeight;
	public Image imgBackground;
	public Image background;
	public Image energyIcon;
	public Image energyBar;
	public Image frameTop;
	public Image frameBottom;
	public Image imgCoin;
	public Image imgBullet;
	public Image imgSpring;
	public Image imgDoor;
	public Image imgStar;
	public Image imgArrow;
	public Image cursorImage;
	public int animTick;
	public Image imgCursor;
	public SpriteSheet scoreDigits;

    // 视口位置与尺寸
    public int screenW, screenH, hudY, bottomOffset;
    public boolean bannerVisible;

    public boolean comboEnabled, paused2;

    // Placement byte -> kind. 0-12 are the 13 template kinds 1-13 (byte = kind - 1): 1-3 moving
    // platforms, 4-6 phantom blocks (solid only while powered), 7-9 floor switches, 10-12 cards
    // (the statues on the hub), 13 the hazard. 13 walker 15, 14-16 shooters 16-18, 17 the boss
    // 19, 18 the goal unit 90, 19 the hero 100, 20 a door 120.
    public int[] levelIds = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 15, 16, 17, 18, 19, 90, 100, 120 };
    // Frame lists of the 13 templates in commonSheet (frame f = images[96 + f]). Position 0 is the
    // powered/unused look and position 1 the idle/pressed/taken one; kind 13 loops all four.
    // Frames 15-32 (images 111-128) stay for the orbiters and the effect sheets.
    public int[][] spriteParams = {
        { 0, 3, 0, 3 },     // 1 red platform / idle
        { 1, 3, 1, 3 },     // 2 green platform / idle
        { 2, 3, 2, 3 },     // 3 blue platform / idle
        { 4, 7, 4, 7 },     // 4 red phantom block / faint
        { 5, 7, 5, 7 },     // 5 green phantom block / faint
        { 6, 7, 6, 7 },     // 6 blue phantom block / faint
        { 8, 11, 8, 11 },   // 7 red switch / pressed
        { 9, 11, 9, 11 },   // 8 green switch / pressed
        { 10, 11, 10, 11 }, // 9 blue switch / pressed
        { 12, 33, 12, 33 }, // 10 red card / taken
        { 13, 33, 13, 33 }, // 11 green card / taken
        { 14, 33, 14, 33 }, // 12 blue card / taken
        { 34, 34, 34, 34 }  // 13 hazard
    };

    // Tile number -> cell, one row per terrain band (stages <= 4, <= 8, <= 12, > 12): 0 empty,
    // 1 solid, 2 one-way top. Tiles: 0 sky, 1 earth, 2 grass, 3 brick, 4 ledge, 5 door, 6 exit
    // sign, 7 cloud.
    public byte[][] tileRules = {
        { 0, 1, 1, 1, 2, 0, 0, 0 },
        { 0, 1, 1, 1, 2, 0, 0, 0 },
        { 0, 1, 1, 1, 2, 0, 0, 0 },
        { 0, 1, 1, 1, 2, 0, 0, 0 }
    };

    public ShapeSprite glowSprite;

    /**
     * 视口起始为整个 176 宽的画面，loadLevel 会按地图大小缩小它。
     */
    public GameScreen() {
        screenW = MainCanvas.viewX;
        screenH = MainCanvas.viewY;
        hudY = 176;
        bottomOffset = MainCanvas.viewHeight;
        // Stage -1 is the scripted intro.
        comboEnabled = stage2 == -1;
        // Speeds are in 1/256 px per tick; gravity is the ring radius in px.
        gravity2 = 128;
        knockSpeed = 1536;
        knockSpeedAlt = 1280;
        deathY = 2048;
        bulletSpeed = 2;
        bulletBoost = 256;
        debrisSpeed = 2;
        activationRange = 100;
        gravity = 40;
        angularSpeed = 3;
        loadLevel();
        // loadLevel has placed everything as loadStage would, and more (the hub's parked units,
        // the hero at the last statue), so only the frame rate and reset remain; loadStage serves
        // restarts.
        DrawUtil.frameDelay = 40;
        reset();
    }

    /**
     * One tick: panels, dialogs and message boxes first, then the hero, the other sprites, the
     * boss, the goal unit, the hub ring and the shooters' bullets, and last the camera.
     */
    public final void update() {
        scene.advanceTick();
        if (stage != 0) {
            updatePanel();
            return;
        }
        // The right soft key opens the pause panel; in the hub only its lower choice shows.
        if (MainCanvas.isPressed(131072)) {
            stage = 1;
            animTick = stage2 > 0 ? 0 : 1;
            return;
        }
        final Sprite hero = sprites2[playerIndex];
        switch (phase2) {
            case 1:
                if (MainCanvas.isPressed(327712 | 266276)) {
                    advanceDialog();
                }
                break;
            case 2:
                // The message of a door or of nextStage announces stage 4 or 8, as dialogState
                // tells; closing it enters that stage.
                if (MainCanvas.isPressed(327712 | 266276)) {
                    bannerVisible = false;
                    phase2 = 0;
                    stage2 = dialogState << 2;
                    MainCanvas.requestScreen(6);
                }
                break;
            case 3:
                updateState();
                break;
            case 4:
                if (!MainCanvas.isTransitioning()) {
                    advanceDialog();
                }
                break;
            case 5:
                stepState();
                break;
            default:
                updatePlayer(playerIndex);
                for (int i = 0; i < sprites2.length; i++) {
                    if (sprites2[i].kind >= 15 && sprites2[i].kind <= 18) {
                        updateEnemy(i);
                    } else if (sprites2[i].kind != 19 && sprites2[i].kind != 90) {
                        moveUnit(i, playerIndex);
                    }
                }
                if (player != null) {
                    stepState();
                } else if (extras != null) {
                    rotateRing();
                }
                if (active != null) {
                    updateState();
                }
                if (bonuses != null) {
                    moveBullets();
                }
                // Health gone: the hero rises through animation 10, then the death panel opens.
                if (hero.state[4] <= 0 && hero.state[1] != 5) {
                    hero.state[1] = 5;
                    hero.state[0] = 10;
                    hero.setFrame(10, 0);
                }
                break;
        }
        followHero();
    }

    /**
     * Stage 2 resumes on any key. On panels 1, 3 and 4 up and down move the cursor (animTick
     * parity, upper choice when even) and select takes the choice; the right soft key closes
     * panel 1.
     */
    private void updatePanel() {
        if (stage == 2) {
            if (MainCanvas.isPressed(-1)) {
                stage = 0;
            }
            return;
        }
        if (stage == 1 && MainCanvas.isPressed(131072)) {
            stage = 0;
            return;
        }
        if (MainCanvas.isPressed(4100 | 8448) && (stage != 1 || stage2 > 0)) {
            animTick++;
        }
        if (!MainCanvas.isPressed(327712)) {
            return;
        }
        if (animTick % 2 == 0) {
            if (stage == 4) {
                nextStage();
            } else {
                MainCanvas.requestSubScreen(0);
            }
        } else if (stage == 4) {
            clearRecord();
        } else {
            MainCanvas.requestScreen(2);
        }
    }

    /**
     * Moves fired bullets (state 2) and falling debris (state 4), frees those that leave the
     * map, and lets them hurt the hero as the boss's projectiles do.
     */
    private void moveBullets() {
        final Sprite hero = sprites2[playerIndex];
        for (int i = 0; i < bonuses.length; i++) {
            if (bonuses[i].state[0] != 2 && bonuses[i].state[0] != 4) {
                continue;
            }
            if (bonuses[i].state[0] == 4) {
                bonuses[i].velocityY += gravity2;
                bonuses[i].animate();
            }
            bonuses[i].applyVelocity();
            if (isOffScreen(bonuses[i])) {
                bonuses[i].state[0] = 0;
                bonuses[i].active = false;
            } else if (!bounceHold && !ended && Sprite.overlaps(hero, attackPending && hero.frame == 6 ? 4 : 1, bonuses[i], 0)) {
                hero.state[4]--;
                playEffect(0);
                attackPending = false;
                bonusTimer = 0;
                charging = false;
                bonusActive = false;
                facingRight = bonuses[i].x + (bonuses[i].width >> 1) < hero.x + (hero.width >> 1);
                hero.velocityY = hero.state[1] == 1 ? -1000 : 0;
                bounceHold = true;
                attackTimer = 6;
                hero.state[0] = 13;
                hero.setFrame(hero.state[0], 0);
            }
        }
    }

    /** The camera keeps the hero in the middle of the view, clamped to the map. */
    private void followHero() {
        final Sprite hero = sprites2[playerIndex];
        scene.moveTo(0, 0, hero.x + (hero.width >> 1) - (hudY >> 1), hero.y + (hero.height >> 1) - (bottomOffset >> 1));
    }

    /** Readies a (re)started level: no panel, no freeze, no effects, the camera on the hero. */
    private void reset() {
        stage = 0;
        animTick = 0;
        paused2 = false;
        camera = new Renderer();
        followHero();
    }

    /**
     * 绘制游戏画面：黑边、地图与精灵、HUD，以及按当前状态叠加的面板
     */
    public final void paint(Graphics g) {
		// These are black strips around the viewport: left, top, right, bottom. screenW/screenH is
		// the viewport's corner, and hudY/bottomOffset are its width and height as loadLevel sets
		// them. 176 is the full width every strip and panel spans.
		g.setColor(0xff000000);
		// 视口外四周填黑
		g.fillRect(MainCanvas.viewX, MainCanvas.viewY, screenW - MainCanvas.viewX, MainCanvas.viewHeight);
		g.fillRect(MainCanvas.viewX, MainCanvas.viewY, 176, screenH - MainCanvas.viewY);
		g.fillRect(screenW + hudY, MainCanvas.viewY, MainCanvas.viewX + 176 - screenW - hudY, MainCanvas.viewHeight);
		g.fillRect(MainCanvas.viewX, screenH + bottomOffset, 176, MainCanvas.viewY + MainCanvas.viewHeight - screenH - bottomOffset);

		// 绘制地图与精灵
		scene.renderView(g, 0);
		scene.renderSprites(g, 0, sprites2);
		if (bonuses != null) {
			scene.renderSprites(g, 0, bonuses);
		}
		if (enemies2 != null) {
			scene.renderSprites(g, 0, enemies2);
		}
		if (extras != null) {
			scene.renderSprites(g, 0, extras);
		}
		if (player != null) {
			scene.renderSprites(g, 0, bullets);
			scene.renderSprites(g, 0, coins);
			scene.renderSprites(g, 0, enemies);
			// When state[0] is 8, an extra slice is drawn at the player's screen position: world
			// position plus viewport corner minus camera offset.
			if (player.state[0] == 8) {
				DrawUtil.drawSlice(g, iconSet.getFrame(0), screenW + player.x - cameras[0].offsetX, screenH + player.y - cameras[0].offsetY,
						iconSet.getFrame(0).getWidth() - player.extent[1] / 2, player.extent[1], Graphics.TOP | Graphics.LEFT, player.extent[1] / 2);
			}
		}
		// Drawn after all sprites so it lies on top.
		camera.draw(g);
		if(!comboEnabled){
			g.drawImage(imgBackground, MainCanvas.viewX + 5, MainCanvas.viewY + 5, Graphics.TOP | Graphics.LEFT);
			// combo starts as the image width from loadLevel, which shows the whole bar. Math.max
			// keeps a negative value from becoming a negative width.
			DrawUtil.drawRegion(g, background, 0, 0, Math.max(0,combo), background.getHeight(), MainCanvas.viewX + 19, MainCanvas.viewY + 9);
			// 残り体力
			if(aimTarget!=null){
				g.drawImage(energyIcon, MainCanvas.viewX + 176 - energyIcon.getWidth() - 5, MainCanvas.viewY + 5, Graphics.TOP | Graphics.LEFT);
				// Multiply before divide so integer division keeps precision: a 40-pixel bar at 5
				// of 10 draws 20 pixels. stats[4] must be nonzero or this throws.
				DrawUtil.drawRegion(g, energyBar, 0, 0, energyBar.getWidth()*aimTarget.state[1]/aimTarget.stats[4], energyBar.getHeight(), MainCanvas.viewX + 176 - energyIcon.getWidth()+9, MainCanvas.viewY + 9);
			}
			// 分数
			if(stage2==0){
				g.drawImage(imgCursor, MainCanvas.viewX + 176 - imgCursor.getWidth() - 5, MainCanvas.viewY + 5, Graphics.TOP | Graphics.LEFT);
				DrawUtil.drawNumber(g, scoreDigits, '0', 1, Integer.toString(coins2), MainCanvas.viewX + 176 - 35, MainCanvas.viewY + 5, 20, imgCursor.getHeight(), 3);
			}
		}
		if(bannerVisible)
		{
			paintBubble(g, focus);
		}

		// 闪烁的视口边框
		if(paused2&&scene.tick%8>2){
			g.setColor(0xff00ff00);
			g.drawRect(cameras[0].viewX+16,cameras[0].viewY+16,cameras[0].viewWidth-32,cameras[0].viewHeight-32);
		}
		// Each panel returns, so at most one is drawn. Stage 2 only adds the arrow.
		if (stage == 1) {
			if (stage2> 0) {
				DrawUtil.drawAligned(g, imgStar, MainCanvas.viewX, MainCanvas.viewY, 176, (MainCanvas.viewHeight >> 1) - 2, 0, Graphics.HCENTER | Graphics.BOTTOM);
				DrawUtil.drawAligned(g, imgCoin, MainCanvas.viewX, MainCanvas.viewY, 176, (MainCanvas.viewHeight >> 1) - 6, 0, Graphics.HCENTER | Graphics.BOTTOM);
			}
			//下半部分
			DrawUtil.drawAligned(g, imgStar, MainCanvas.viewX, MainCanvas.viewY + (MainCanvas.viewHeight >> 1) + 2, 176, (MainCanvas.viewHeight >> 1) - 2, 0, Graphics.HCENTER | Graphics.TOP);
			DrawUtil.drawAligned(g, imgBullet, MainCanvas.viewX, MainCanvas.viewY + (MainCanvas.viewHeight >> 1) + 7, 176, (MainCanvas.viewHeight >> 1) - 7, 0, Graphics.HCENTER | Graphics.TOP);

			// 箭头随帧数左右摆动，上下交替
			if (animTick % 2 == 0) {
				// Shift binds looser than multiply, so the sine is scaled by 3, then by 1/256: a
				// value of 256 gives a 3-pixel swing. animTick parity puts the arrow on the upper
				// or lower half.
				DrawUtil.drawAligned(g, cursorImage, MainCanvas.viewX + 20 + 3 + (MathUtil.sin(MainCanvas.getFrameCount() * 20) * 3 >> 8), MainCanvas.viewY, 176, (MainCanvas.viewHeight >> 1) - 9, 2, Graphics.LEFT | Graphics.BOTTOM);
			} else {
				DrawUtil.drawAligned(g, cursorImage, MainCanvas.viewX + 20 + 3 + (MathUtil.sin(MainCanvas.getFrameCount() * 20) * 3 >> 8), MainCanvas.viewY + (MainCanvas.viewHeight >> 1) + 8, 176, (MainCanvas.viewHeight >> 1) - 8, 2, Graphics.LEFT | Graphics.TOP);
			}
			DrawUtil.drawAligned(g, frameTop, MainCanvas.viewX, MainCanvas.viewY, 176, MainCanvas.viewHeight, 0, Graphics.LEFT | Graphics.BOTTOM);
			DrawUtil.drawAligned(g, frameBottom, MainCanvas.viewX, MainCanvas.viewY, 176, MainCanvas.viewHeight, 0, Graphics.RIGHT | Graphics.BOTTOM);
			return;
		}
		if (stage == 3) {
			DrawUtil.drawAligned(g, imgStar, MainCanvas.viewX, MainCanvas.viewY, 176, (MainCanvas.viewHeight >> 1) - 2, 0, Graphics.HCENTER | Graphics.BOTTOM);
			DrawUtil.drawAligned(g, imgCoin, MainCanvas.viewX, MainCanvas.viewY, 176, (MainCanvas.viewHeight >> 1) - 6, 0, Graphics.HCENTER | Graphics.BOTTOM);
			DrawUtil.drawAligned(g, imgStar, MainCanvas.viewX, MainCanvas.viewY + (MainCanvas.viewHeight >> 1) + 2, 176, (MainCanvas.viewHeight >> 1) - 2, 0, Graphics.HCENTER | Graphics.TOP);
			DrawUtil.drawAligned(g, imgBullet, MainCanvas.viewX, MainCanvas.viewY + (MainCanvas.viewHeight >> 1) + 7, 176, (MainCanvas.viewHeight >> 1) - 7, 0, Graphics.HCENTER | Graphics.TOP);
			if (animTick % 2 == 0) {
				DrawUtil.drawAligned(g, cursorImage, MainCanvas.viewX + 20 + 3 + (MathUtil.sin(MainCanvas.getFrameCount() * 20) * 3 >> 8), MainCanvas.viewY, 176, (MainCanvas.viewHeight >> 1) - 9, 2, Graphics.LEFT | Graphics.BOTTOM);
			} else {
				DrawUtil.drawAligned(g, cursorImage, MainCanvas.viewX + 20 + 3 + (MathUtil.sin(MainCanvas.getFrameCount() * 20) * 3 >> 8), MainCanvas.viewY + (MainCanvas.viewHeight >> 1) + 8, 176, (MainCanvas.viewHeight >> 1) - 8, 2, Graphics.LEFT | Graphics.TOP);
			}
			DrawUtil.drawAligned(g, frameTop, MainCanvas.viewX, MainCanvas.viewY, 176, MainCanvas.viewHeight, 0, Graphics.LEFT | Graphics.BOTTOM);
			return;
		}
        if (stage == 4) {
			DrawUtil.drawAligned(g, imgStar, MainCanvas.viewX , MainCanvas.viewY , 176, (MainCanvas.viewHeight >> 1) - 2, 0, Graphics.HCENTER | Graphics.BOTTOM);
		    DrawUtil.drawAligned(g, imgSpring, MainCanvas.viewX , MainCanvas.viewY , 176, (MainCanvas.viewHeight >> 1) - 7, 0, Graphics.HCENTER | Graphics.BOTTOM);
		    DrawUtil.drawAligned(g, imgStar, MainCanvas.viewX , MainCanvas.viewY + (MainCanvas.viewHeight >> 1) + 2, 176, (MainCanvas.viewHeight >> 1) - 2, 0, Graphics.HCENTER | Graphics.TOP);
		    DrawUtil.drawAligned(g, imgDoor, MainCanvas.viewX , MainCanvas.viewY + (MainCanvas.viewHeight >> 1) + 7, 176, (MainCanvas.viewHeight >> 1) - 7, 0, Graphics.HCENTER | Graphics.TOP);
			if (animTick % 2 == 0) {
				DrawUtil.drawAligned(g, cursorImage, MainCanvas.viewX + 20 + 3 + (MathUtil.sin(MainCanvas.getFrameCount() * 20) * 3 >> 8), MainCanvas.viewY, 176, (MainCanvas.viewHeight >> 1) - 9, 2, Graphics.LEFT | Graphics.BOTTOM);
			} else {
				DrawUtil.drawAligned(g, cursorImage, MainCanvas.viewX + 20 + 3 + (MathUtil.sin(MainCanvas.getFrameCount() * 20) * 3 >> 8), MainCanvas.viewY + (MainCanvas.viewHeight >> 1) + 8, 176, (MainCanvas.viewHeight >> 1) - 8, 2, Graphics.LEFT | Graphics.TOP);
			}
			DrawUtil.drawAligned(g, frameTop, MainCanvas.viewX , MainCanvas.viewY , 176, MainCanvas.viewHeight, 0, Graphics.LEFT | Graphics.BOTTOM);
			return;
		}
		if (stage == 2) {
			DrawUtil.drawAligned(g, imgArrow, MainCanvas.viewX, MainCanvas.viewY, 176, MainCanvas.viewHeight, 0, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

    /**
     * 加载关卡：读取存档设置、地图数据与精灵布置，并建立场景
     */
    private void loadLevel() {
		MainCanvas.startLoading();

		// Save values outside 0..3 leave phase at its previous value. A phase of 0 turns
		// playEffect off.
		switch (MainCanvas.getSaveByte(0)) {
    		case 0:
    			phase = 0;
    			break;
    		case 1:
    			phase = 33;
    			break;
    		case 2:
    			phase = 66;
    			break;
    		case 3:
    			phase = 100;
    			break;
   	    }

        byte[] rules;
        // Stages 0 and -1 fall into the first band. The same bands pick the terrain image further
        // down, so change both together.
        if (stage2 <= 4) {
            rules = tileRules[0];
            difficulty = 10;
        } else if (stage2 <= 8) {
            rules = tileRules[1];
            difficulty = 12;
        } else if (stage2 <= 12) {
            rules = tileRules[2];
            difficulty = 14;
        } else {
            rules = tileRules[3];
            difficulty = 16;
        }

		if (stage2 == 6||stage2 == 14||stage2 == 15) {
			rate = 10000;
		} else {
			rate = 2;
		}

        if (stage2 == 14) {
            defaultVariant = 10000;
        } else {
            defaultVariant = 1;
        }

		loadLabels();

		imgBackground=MainCanvas.images[40];
		background=MainCanvas.images[39];
		energyIcon = MainCanvas.images[56];
		energyBar = MainCanvas.images[55];

        coins2 = MainCanvas.getSaveInt(2);
        dialogState = MainCanvas.getSaveInt(3);
		// This only sets paused3. A 0 here leaves a true value from an earlier load in place,
		// since the field is static.
		if (MainCanvas.getSaveByte(17)==1) {
            paused3 = true;
		}
		if (stage2 == 0) {
			imgCursor = MainCanvas.images[63];
			scoreDigits = new SpriteSheet();
			for (int digit = 0; digit < 10; digit++) {
				// The frame index equals the digit, because images 0..9 are added in order.
				scoreDigits.addFrame(MainCanvas.images[digit]);
			}
		}
		frameTop = MainCanvas.images[131];
		frameBottom = MainCanvas.images[44];
		imgCoin = MainCanvas.images[132];
		imgBullet = MainCanvas.images[133];
		imgSpring = MainCanvas.images[95];
		imgDoor = MainCanvas.images[48];
		imgStar = MainCanvas.images[62];
		imgArrow = MainCanvas.images[49];
		cursorImage = MainCanvas.images[89];
		combo = background.getWidth();

		// Stage -1 clamps to map 0.
		final byte[] layout = MainCanvas.mapData[Math.max(0, stage2)];
		MainCanvas.setLoadTarget(15);
		int dataIdx = 0;
		//width tiles
		final int mapCols = layout[dataIdx++] & 0xff;
		//height tiles
		final int mapRows = layout[dataIdx++] & 0xff;
		//width pixels
		final int tileWidth = layout[dataIdx++] & 0xff;
		//height pixels
		final int tileHeight = layout[dataIdx++] & 0xff;
		// Example: 20 columns of 16-pixel tiles give a 320-pixel map.
		screenWidth = mapCols * tileWidth;
		screenHeight = mapRows * tileHeight;
		final byte[][] terrainLayout = new byte[mapRows][mapCols];
		final byte[][] collisionLayout = new byte[mapRows][mapCols];

        // 地块编号及其对应的碰撞类型
		for (int ty = 0; ty < mapRows; ty++) {
			for (int tx = 0; tx < mapCols; tx++) {
				terrainLayout[ty][tx] = layout[dataIdx++];
				// Tile numbers index the rule row directly. A byte of 128 or more is negative in
				// Java and throws, as does any number past the row's length.
				collisionLayout[ty][tx] = rules[terrainLayout[ty][tx]];
			}
		}
		// The sprite count is one unsigned byte, at most 255. Each record then takes 9 bytes.
		final byte[] placements = new byte[layout[dataIdx++] & 0xff];
		final int[] spriteXs = new int[placements.length];
		final int[] spriteYs = new int[placements.length];
		final int[] spriteW = new int[placements.length];
		final int[] spriteH = new int[placements.length];
		// 每个精灵：模板编号(1字节) + x、y、宽、高(各2字节)
		for (int placementIndex = 0; placementIndex < placements.length; placementIndex++) {
			placements[placementIndex] = layout[dataIdx++];
			// Masking with 0xffff reads the values as unsigned, 0..65535.
			spriteXs[placementIndex] = readShort(layout, dataIdx) & 0xffff;
			dataIdx += 2;
			spriteYs[placementIndex] = readShort(layout, dataIdx) & 0xffff;
			dataIdx += 2;
			spriteW[placementIndex] = readShort(layout, dataIdx) & 0xffff;
			dataIdx += 2;
			spriteH[placementIndex] = readShort(layout, dataIdx) & 0xffff;
			dataIdx += 2;
		}
		new StringBuffer("MapData End : Free Memory = ").append(Runtime.getRuntime().freeMemory() / 1024)
                .append("(K byte)").toString();
		MainCanvas.setLoadTarget(30);
		//==============基本精灵==============
		final SpriteSheet commonSheet = new SpriteSheet();
		for (int frameIdx = 0; frameIdx < 35; frameIdx++) {
			commonSheet.addFrame(MainCanvas.images[96 + frameIdx]);
		}
		// levelIds and spriteParams need at least 13 entries.
		final Sprite[] characterTemplates = new Sprite[13];
		for (int templateIndex = 0; templateIndex < characterTemplates.length; templateIndex++) {
			characterTemplates[templateIndex] = createTemplate(levelIds[templateIndex], commonSheet, spriteParams[templateIndex]);
		}
		// shots is allocated here and boss is built by initTemplate. The loop below copies boss,
		// activeUnit and shots[0..2].
		shots = new Sprite[3];
		buildLayers();
		initTemplate();
		MainCanvas.setLoadTarget(45);
		boolean hasDown = false;
		boolean hasExtras = false;
		// Type-120 placements are numbered from 1 in list order. The sixteenth gets initRing when
		// paused3 is set.
		int aliveCharacter = 1;
		int solvedStatue= 0;
		final int clearIndex = MainCanvas.getSaveInt(1);
		sprites2=new Sprite[placements.length];
		for (int placementIndex = 0; placementIndex < placements.length; placementIndex++) {
            // Placement bytes index levelIds. In the default branch they also index
            // characterTemplates, so they must be below 13.
            switch (levelIds[placements[placementIndex]]) {
			case 100:
                playerIndex = placementIndex;
				sprites2[placementIndex] = createEnemyUnit(100, spriteXs[placementIndex], spriteYs[placementIndex],spriteW[placementIndex], spriteH[placementIndex]);
				break;
			case 120:
                sprites2[placementIndex] = boss.copy(false);
                sprites2[placementIndex].state[0] = aliveCharacter;
                sprites2[placementIndex].setPosition(spriteXs[placementIndex], spriteYs[placementIndex]);
                if (aliveCharacter == 16 && paused3) {
                    initRing(sprites2[placementIndex]);
                }
                aliveCharacter++;
				break;
            case 19:
                int type = 0;
                // Stages 4, 8 and 12 pick types 1-3. Every other stage gets 0.
                switch (stage2) {
                    case 4:
                        type = 1;
                        break;
                    case 8:
                        type = 2;
                        break;
                    case 12:
                        type = 3;
                        break;
                    case 16:
                        type = 0;
                        break;
                }
                sprites2[placementIndex] = createPlayer(type, spriteXs[placementIndex], spriteYs[placementIndex],spriteW[placementIndex], spriteH[placementIndex]);
                // aimTarget takes whatever player holds after createPlayer. The energy bar in
                // paint divides by its stats[4].
                aimTarget = player;
                break;
            case 90:
                sprites2[placementIndex] = createGoalUnit(spriteXs[placementIndex], spriteYs[placementIndex], spriteW[placementIndex], spriteH[placementIndex]);
                switch (stage2) {
                    case -1:
                        sprites2[placementIndex].state[0] = 7;
                        sprites2[placementIndex].setFrame(0, 0);
                        break;
                    case 0:
                        sprites2[placementIndex].state[0] = 6;
                        sprites2[placementIndex].active = false;
                        sprites2[placementIndex].setPosition(screenWidth, screenHeight);
                        break;
                    case 4:
                        sprites2[placementIndex].state[0] = 2;
                        sprites2[placementIndex].setFrame(2, 0);
                        sprites2[placementIndex].setMode((byte) 2);
                        break;
                    case 16:
                        sprites2[placementIndex].state[0] = 3;
                        sprites2[placementIndex].setFrame(3, 0);
                        sprites2[placementIndex].setMode((byte) 2);
                        break;
                }

			break;
            case 15:
                hasDown = true;
                sprites2[placementIndex] = activeUnit.copy(true);
                setBounds(sprites2[placementIndex], spriteXs[placementIndex], spriteYs[placementIndex],spriteW[placementIndex], spriteH[placementIndex]);
                // If player was set by an earlier placement, or on stage 0, the unit is parked
                // inactive at the map's pixel size, just past its bottom-right corner. The result
                // depends on placement order.
                if (player != null || stage2 == 0) {
                    sprites2[placementIndex].state[1] = 1;
                    sprites2[placementIndex].state[0] = 7;
                    sprites2[placementIndex].stats[4] = 1;
                    sprites2[placementIndex].active = false;
                    sprites2[placementIndex].setPosition(screenWidth, screenHeight);
                }
                break;
            case 16:
            case 17:
            case 18:
                hasExtras = true;
                // Ids 16, 17 and 18 map to shots[0], shots[1] and shots[2].
                sprites2[placementIndex] = shots[levelIds[placements[placementIndex]]-16].copy(true);
                setBounds(sprites2[placementIndex], spriteXs[placementIndex], spriteYs[placementIndex],spriteW[placementIndex], spriteH[placementIndex]);
                if (stage2 == 0&&levelIds[placements[placementIndex]]==16) {
                    sprites2[placementIndex].active = false;
                    sprites2[placementIndex].state[0] = 7;
                    sprites2[placementIndex].setPosition(screenWidth, screenHeight);
                }
                break;
            default:
                sprites2[placementIndex] = characterTemplates[placements[placementIndex]].copy(false);
                startMove(sprites2[placementIndex], spriteXs[placementIndex], spriteYs[placementIndex],spriteW[placementIndex], spriteH[placementIndex]);
                if (stage2 == 0) {
                    if (levelIds[placements[placementIndex]] >= 10 && levelIds[placements[placementIndex]] <= 12) {
                        // Statues (ids 10-12) are counted in list order from 0. If save byte 2+n
                        // is 0, statue n stays inactive, and the sixteenth is always inactive.
                        // clearIndex counts from 1.
                        if (MainCanvas.getSaveByte(2 + solvedStatue) == 0||solvedStatue+1==16) {
                            sprites2[placementIndex].active = false;
                        }
                        // 把编号为 clearIndex 的对象位置居中给 playerIndex 处的精灵
                        if (clearIndex == solvedStatue+1) {
                            // Right shift binds looser than minus, so this adds half the size
                            // difference: a 32-wide statue and a 16-wide sprite put it 8 pixels
                            // in. sprites2[playerIndex] must already be filled, so the type-100
                            // placement has to come earlier in the list.
                            sprites2[playerIndex].setPosition(sprites2[placementIndex].x+(sprites2[placementIndex].width -sprites2[playerIndex].width>>1), sprites2[placementIndex].y+(sprites2[placementIndex].height -sprites2[playerIndex].height>>1));
                        }
                        solvedStatue++;
                    }
                }
                break;
            }
        }
		// The templates are only needed while placing, so these references are released here.
		activeUnit = null;
		shots = null;
		boss = null;

        // paint skips these arrays when null, so clearing them leaves those groups undrawn.
        if (!hasDown) {
            enemies2 = null;
        }
        if (!hasExtras) {
            bonuses = null;
        }
        resetUnits();
		initDialog();
		switch (stage2) {
			case -1:
                // Integer division truncates toward zero: -1/4 gives 0, while 4, 8, 12 and 16 give
                // 1 to 4.
                loadText(stage2/4);
				phase2 = 3;
				break;
			case 4:
			case 8:
			case 12:
			case 16:
                loadText(stage2/4);
				phase2 = 4;
				break;
		}
		MainCanvas.setLoadTarget(70);
		camera = new Renderer();

		int iconCount = 5;
		frameLeft = new SpriteSheet();
		for (int frameIndex = 0; frameIndex < iconCount; frameIndex++) {
			frameLeft.addFrame(MainCanvas.images[114 + frameIndex]);
		}
		frameMiddle = new SpriteSheet();
		for (int frameIndex = 0; frameIndex < iconCount; frameIndex++) {
			frameMiddle.addFrame(MainCanvas.images[119 + frameIndex]);
		}
		frameRight = new SpriteSheet();
		for (int frameIndex = 0; frameIndex < iconCount; frameIndex++) {
			frameRight.addFrame(MainCanvas.images[124 + frameIndex]);
		}

        glowSprite = new ShapeSprite();
        glowSprite.addShape(new int[]{2, 0xffff0000, 0, 0});
        glowSprite.addShape(new int[]{2, 0xffff0000, 1, 1});
        glowSprite.addShape(new int[]{2, 0xffff0000, 2, 2});
		MainCanvas.setLoadTarget(75);
		new StringBuffer("Spr End : Free Memory = ").append(Runtime.getRuntime().freeMemory() / 1024)
		.append("(K byte)").toString();
		// 按关卡所在区段选择地块图
		final SpriteSheet terrainSheet = new SpriteSheet();
        final int worldTileIndex;
        if (stage2 <= 4) {
            worldTileIndex = 0;
        } else if (stage2 <= 8) {
            worldTileIndex = 1;
        } else if (stage2 <= 12) {
            worldTileIndex = 2;
        } else {
            worldTileIndex = 3;
        }
        final Image terrainImage = MainCanvas.images[91 + worldTileIndex];
		terrainSheet.addTiledFrames(terrainImage, 0, 0, terrainImage.getWidth(), terrainImage.getHeight(), 12, 12);
		effects = new TileLayer[1];
		effects[0] = new TileLayer(terrainSheet, terrainLayout, collisionLayout, tileWidth, tileHeight, 0, 0, tileWidth, 1, 0);

		new StringBuffer("Map End : Free Memory = ").append(Runtime.getRuntime().freeMemory() / 1024)
                .append("(K byte)").toString();

		scene = new Stage();

		cameras = new ScrollingBackground[1];
        // 地图小于视口时居中并缩小视口
        this.screenW = hudY<effects[0].pixelWidth()?screenW:screenW+(hudY-effects[0].pixelWidth()>>1);
        this.screenH = bottomOffset<effects[0].pixelHeight()?screenH:screenH+(bottomOffset-effects[0].pixelHeight()>>1);
        hudY = hudY<effects[0].pixelWidth()?hudY:(effects[0].pixelWidth());
		bottomOffset = bottomOffset<effects[0].pixelHeight()?bottomOffset:(effects[0].pixelHeight());
		cameras[0] = new ScrollingBackground(screenW, screenH, hudY, bottomOffset, tileWidth, tileHeight, 0, true);

		new StringBuffer("Camera End : Free Memory = ").append(Runtime.getRuntime().freeMemory() / 1024)
		.append("(K byte)").toString();
		// Viewports, tile maps and sprites are all set before updateViews runs.
		scene.paused = false;
		scene.viewports = cameras;
		scene.tileMaps = effects;
		scene.actors = sprites2;
        scene.updateViews();
		MainCanvas.setLoadTarget(100);
		new StringBuffer("World End : Free Memory = ").append(Runtime.getRuntime().freeMemory() / 1024)
		.append("(K byte)").toString();
	}

	/**
	 * Starts the effect only when none is busy, so effects never overlap. A phase of 0 disables
	 * them all. Every entry of sprites must be non-null.
	 */
	private void playEffect(final int index) {
		if (phase > 0) {
			// 已有正在播放的则不再启动
			for (int i = 0; i < sprites.length; i++) {
				if (sprites[i].isBusy()) {
					return;
				}
			}
			sprites[index].play();

			sprites[index].setVolume(phase);
		}
	}

	/**
	 * Static, so it updates the shared sprites array, whose entries must all be non-null.
	 */
	public static void updateAll() {
		for (int i = 0; i < sprites.length; i++) {
			sprites[i].update();
		}
	}

	/**
	 * Template for type-120 placements: a blank 24x36 frame, hidden, inactive and non-collidable,
	 * with a one-element state. Copies overwrite state[0] with their running number.
	 */
	private void initTemplate() {
		final SpriteSheet sheet = new SpriteSheet();
		sheet.addFrame(Image.createImage(24, 36));
		// 类型120精灵的模板
		boss = new Sprite(sheet,120,1, 1);
		boss.addFrame(0, 0, 0, 0);
		boss.setBox(0, 3, 9, 16, 4, 2);
		boss.solid = false;
		boss.visible = false;
		boss.active = false;
		boss.state = new int[1];
		boss.state[0] = 1;
	}

	public static SpriteSheet[] menuFonts;

	/**
	 * Needs shots and menuFonts set beforehand, with menuFonts at least as long as
	 * shots; only slots 0 to 2 get a sprite, of kind 16 plus the slot index.
	 */
	private void buildLayers()
	{
		final SpriteSheet sheet = new SpriteSheet();
		for (int i = 0; i < 4; i++)  {
			sheet.addFrame(MainCanvas.images[50 + i]);
		}
		activeUnit = new Sprite(sheet, 15, 3, 4);

		for (int i = 0; i < 2; i++)
		{
			activeUnit.addFrame(0, 0, i, 0);
		}
		activeUnit.addFrame(8, 0, 2, 0);
		activeUnit.addBox(3, 8, 0, 12, 31);
		activeUnit.addBox(0, 0, 0, 0, 0);
		activeUnit.addBox(3, 0, 31, 7, 2);
		activeUnit.defineAnimation(0, new byte[1]);
		// Sequence of 34 ticks: 20 on frame 0, then 14 on frame 1.
		activeUnit.appendAnimation(new byte[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1 });
		activeUnit.appendAnimation(new byte[] { 0, 0, 0, 0, 0, 1, 1 });
		activeUnit.appendAnimation(new byte[] { 2 });
		activeUnit.active = true;
		activeUnit.visible = false;
		activeUnit.state = new int[5];
		activeUnit.extent = new int[2];
		activeUnit.stats = new int[5];
		// Set before configureBase; stats[0] and stats[1] are still zero from the new array, so
		// the template is placed at (0, 0) until setBounds runs.
		activeUnit.stats[4] = rate;
		configureBase(activeUnit);

		enemies2 = new Sprite[4];
		enemies2[0] = new Sprite(sheet, 15, 1, 1);
		enemies2[0].addFrame(0, 12, 3, 0);
		enemies2[0].defineAnimation(0, new byte[1]);
		enemies2[0].active = false;
		enemies2[0].visible = false;
		for (int i = 1; i < enemies2.length; i++)  {
			enemies2[i] = enemies2[0].copy(true);
		}

		// one sprite per weapon kind (16, 17, 18)
		for (int i = 0; i < shots.length; i++)  {
			if (i == 0) {
				shots[i] = new Sprite(menuFonts[i], 16, 5, 4);
			} else if (i == 1) {
				shots[i] = new Sprite(menuFonts[i], 17, 5, 4);
			} else if (i == 2) {
				shots[i] = new Sprite(menuFonts[i], 18, 5, 4);
			}
			shots[i].addFrame(0, 0, 0, 0);
			shots[i].addFrame(2, 0, 1, 0);
			shots[i].addFrame(2, 0, 2, 0);
			shots[i].addFrame(-1, -5, 3, 0);
			shots[i].addFrame(-2, -6, 4, 0);
			shots[i].addBox(3, 3, 0, 16, 31);
			shots[i].addBox(0, 0, 0, 0, 0);
			shots[i].addBox(3, -3, 31, 6, 2);
			shots[i].defineAnimation(0, new byte[] { 1 });
			// 32 ticks, 8 per frame: 1, 2, 1, then 0.
			shots[i].appendAnimation(
				new byte[] {
					1, 1, 1, 1, 1, 1, 1, 1,
					2, 2, 2, 2, 2, 2, 2, 2,
					1, 1, 1, 1, 1, 1, 1, 1,
					0, 0, 0, 0, 0, 0, 0, 0
				});
			// 16 ticks: 11 on frame 3, then 5 on frame 4.
			shots[i].appendAnimation(
				new byte[] {
					3, 3, 3, 3, 3, 3, 3, 3,
					3, 3, 3, 4, 4, 4, 4, 4
				});
			shots[i].active = true;
			shots[i].visible = false;
			// Sizes match configureTier, which writes state[0..5], extent[0..3] and
			// stats[4..9].
			shots[i].state = new int[6];
			shots[i].extent = new int[4];
			shots[i].stats = new int[10];
			configureTier(shots[i]);
		}

		bonuses = new Sprite[15];
		final SpriteSheet effectSheet = new SpriteSheet();
		for (int i = 0; i < 3; i++)  {
			effectSheet.addFrame(MainCanvas.images[41 + i]);
		}
		bonuses[0] = new Sprite(effectSheet, 21, 16, 1);
		bonuses[0].addFrame(0, 0, 0, 0);
		bonuses[0].addFrame(-3, 0, 1, 0);
		bonuses[0].addFrame(-5, 2, 2, 0);
		bonuses[0].addFrame(-7, 5, 1, 7);
		bonuses[0].addFrame(-7, 7, 0, 5);
		bonuses[0].addFrame(-7, 4, 1, 5);
		bonuses[0].addFrame(-5, 2, 2, 5);
		bonuses[0].addFrame(-3, 0, 1, 1);
		bonuses[0].addFrame(0, 0, 0, 1);
		bonuses[0].addFrame(-2, 0, 1, 3);
		bonuses[0].addFrame(-5, 2, 2, 3);
		bonuses[0].addFrame(-7, 4, 1, 4);
		bonuses[0].addFrame(-7, 7, 0, 6);
		bonuses[0].addFrame(-7, 5, 1, 6);
		bonuses[0].addFrame(-5, 2, 2, 6);
		bonuses[0].addFrame(-2, 0, 1, 2);
		bonuses[0].setBox(0, 3, 0, 0, 3, 3);
		bonuses[0].defineAnimation(0, new byte[] {
			0, 1, 2, 3, 4, 5, 6, 7,
			8, 9, 10, 11, 12, 13, 14, 15 });
		// Same 16-frame path as sequence 0 but every other frame, so it finishes in 8 ticks.
		bonuses[0].appendAnimation(new byte[] { 0, 2, 4, 6, 8, 10, 12, 14 });
		bonuses[0].active = false;
		bonuses[0].state = new int[1];
		bonuses[0].state[0] = 0;
		bonuses[0].extent = new int[1];
		bonuses[0].extent[0] = 0;
		bonuses[0].stats = new int[2];
		bonuses[0].stats[0] = 0;
		bonuses[0].stats[1] = 0;
		bonuses[0].visible = false;
		// Copies are made only after the template is fully set up, so every slot starts from the
		// same state that resetTertiary restores.
		for (int i = 1; i < bonuses.length; i++)  {
			bonuses[i] = bonuses[0].copy(true);
		}
	}

	/**
	 * Re-reads the position saved by setBounds, so a reset returns the sprite to its stored spot;
	 * needs state of length 5 or more and extent of 2 or more.
	 */
	private void configureBase(final Sprite sprite)
	{
		sprite.active = true;
		sprite.setPosition(sprite.stats[0], sprite.stats[1]);
		sprite.state[0] = 1;
		sprite.state[1] = rate;
		sprite.state[2] = 3;
		sprite.state[3] = 0;
		sprite.state[4] = -1;
		sprite.extent[0] = 0;
		sprite.extent[1] = 0;
		sprite.setFrame(1, 0);
		if (sprite.facing == 0)
			sprite.setMode((byte) 2);
	}

	private void resetSecondary()
	{
		for (int i = 0; i < enemies2.length; i++)  {
			enemies2[i].active = false;
			enemies2[i].velocityX = 0;
			enemies2[i].velocityY = 0;
		}
	}

	private void resetTertiary()
	{
		for (int i = 0; i < bonuses.length; i++)  {
			bonuses[i].active = false;
			bonuses[i].state[0] = 0;
			bonuses[i].extent[0] = 0;
			bonuses[i].stats[0] = 0;
			bonuses[i].stats[1] = 0;
		}
	}

	/**
	 * Static, so kind 16 takes the shared defaultVariant (1 by default); kinds 17 and 18 use the
	 * fixed tiers 2 and 3.
	 */
	private static void configureTier(final Sprite sprite)
	{
		sprite.active = true;
		sprite.setPosition(sprite.stats[0], sprite.stats[1]);
		sprite.state[0] = 1;
		sprite.state[2] = 3;
		sprite.state[3] = 0;
		sprite.extent[0] = 0;
		sprite.extent[1] = 0;
		sprite.extent[2] = 30;
		sprite.extent[3] = 0;
		sprite.stats[5] = -1;
		sprite.stats[6] = -1;
		sprite.stats[7] = -1;
		sprite.stats[8] = -1;
		sprite.stats[9] = -1;

		// tier settings depend on the weapon kind
		if (sprite.kind == 16) {
			sprite.state[1] = defaultVariant;
			sprite.state[4] = 1;
			sprite.state[5] = 1;
			sprite.stats[4] = defaultVariant;
		} else if (sprite.kind == 17) {
			sprite.state[1] = 2;
			sprite.state[4] = 3;
			sprite.state[5] = 3;
			sprite.stats[4] = 2;
		} else if (sprite.kind == 18) {
			sprite.state[1] = 3;
			sprite.state[4] = 5;
			sprite.state[5] = 5;
			sprite.stats[4] = 3;
		}
		sprite.setFrame(1, 0);
		if (sprite.facing == 0)
			sprite.setMode((byte) 2);
	}

	/**
	 * stats[0] and stats[1] are what configureBase and configureTier read back on reset.
	 */
	private static void setBounds(final Sprite sprite, final int x, final int y, final int width, final int height) {
		sprite.setPosition(x, y);

		sprite.stats[0] = x;
		sprite.stats[1] = y;
		sprite.stats[2] = width;
		sprite.stats[3] = height;
	}

/**
 * Enemies in sprites2 react to sprites2[playerIndex]. Facing 0 moves toward +x and facing 2 toward
 * -x, and setMode((byte)2) turns a sprite to the other facing.
 */
    public int activationRange;
    public int bulletBoost;
    public int debrisSpeed;
    public int bulletSpeed;
    public int gravity2;
    public boolean bonusActive;
    


    /**
     * Advances one enemy by one frame, with state[0] as its state. Most transitions set the
     * animation number equal to the new state. Type 15 walks and chases. Types 16 to 18 shoot
     * bullets taken from bonuses and keep their indices in stats[5] onward, with -1 meaning none.
     */
    private void updateEnemy(final int index) {
        switch (this.sprites2[index].kind) {
            case 15: {
                final int max = Math.max(this.sprites2[index].stats[0], this.sprites2[index].stats[2]);
                final int min = Math.min(this.sprites2[index].stats[0], this.sprites2[index].stats[2]);
                switch (this.sprites2[index].state[0]) {
                    case 1: {
                        this.sprites2[index].animate();
                        // State 1 steps at frames 0 and 20 of its cycle, 3 px then 4 px, for 7 px
                        // per cycle.
                        if (this.sprites2[index].frame == 0) {
                            if (this.sprites2[index].facing == 0) {
                                this.sprites2[index].shift(3, 0);
                            }
                            else {
                                this.sprites2[index].shift(-3, 0);
                            }
                        }
                        if (this.sprites2[index].frame == 20) {
                            if (this.sprites2[index].facing == 0) {
                                this.sprites2[index].shift(4, 0);
                            }
                            else {
                                this.sprites2[index].shift(-4, 0);
                            }
                        }
                        // Bounds are stats[0] and stats[2] in either order. The sprite turns
                        // only once it is past a bound and still heading outward, so it cannot
                        // flip back and forth inside the range.
                        if ((this.sprites2[index].x > max && this.sprites2[index].facing == 0) || (this.sprites2[index].x < min && this.sprites2[index].facing == 2)) {
                            this.sprites2[index].setMode((byte)2);
                        }
                        // Chase starts when the target is under 80 px away horizontally, 1 to 79
                        // px away vertically, and in front of the sprite.
                        if (Math.abs(this.sprites2[index].x - this.sprites2[this.playerIndex].x) < 80 && ((this.sprites2[index].y > this.sprites2[this.playerIndex].y && this.sprites2[index].y - this.sprites2[this.playerIndex].y < 80) || (this.sprites2[index].y < this.sprites2[this.playerIndex].y && this.sprites2[this.playerIndex].y - this.sprites2[index].y < 80)) && ((this.sprites2[index].x > this.sprites2[this.playerIndex].x && this.sprites2[index].facing == 2) || (this.sprites2[index].x < this.sprites2[this.playerIndex].x && this.sprites2[index].facing == 0))) {
                            this.sprites2[index].state[0] = 2;
                            // Starting state 2 at frame 5 when already past frame 20 keeps the
                            // stride phase. State 2 steps at frames 0 and 5 where state 1 steps at
                            // 0 and 20.
                            if (this.sprites2[index].frame >= 20) {
                                this.sprites2[index].setFrame(this.sprites2[index].state[0], 5);
                            }
                            else {
                                this.sprites2[index].setFrame(this.sprites2[index].state[0], 0);
                            }
                        }
                        spawnSmoke(this.sprites2[index]);
                        break;
                    }
                    case 2: {
                        this.sprites2[index].animate();
                        if (this.sprites2[index].frame == 0) {
                            if (this.sprites2[index].facing == 0) {
                                this.sprites2[index].shift(3, 0);
                            }
                            else {
                                this.sprites2[index].shift(-3, 0);
                            }
                        }
                        if (this.sprites2[index].frame == 5) {
                            if (this.sprites2[index].facing == 0) {
                                this.sprites2[index].shift(4, 0);
                            }
                            else {
                                this.sprites2[index].shift(-4, 0);
                            }
                        }
                        if (!this.comboEnabled) {
                            if ((this.sprites2[index].x > max && this.sprites2[index].facing == 0) || (this.sprites2[index].x < min && this.sprites2[index].facing == 2)) {
                                this.sprites2[index].setMode((byte)2);
                            }
                            // This is the exact negation of the state 1 chase test. The chase ends
                            // as soon as the target leaves that box or the sprite faces away. In
                            // scripted mode the walker neither turns at its bounds nor drops the
                            // chase.
                            if ((Math.abs(this.sprites2[index].x - this.sprites2[this.playerIndex].x) >= 80 || ((this.sprites2[index].y < this.sprites2[this.playerIndex].y || this.sprites2[index].y - this.sprites2[this.playerIndex].y >= 80) && (this.sprites2[index].y >= this.sprites2[this.playerIndex].y || this.sprites2[this.playerIndex].y - this.sprites2[index].y >= 80))) || ((this.sprites2[index].x <= this.sprites2[this.playerIndex].x || this.sprites2[index].facing != 2) && (this.sprites2[index].x >= this.sprites2[this.playerIndex].x || this.sprites2[index].facing != 0))) {
                                this.sprites2[index].state[0] = 1;
                                // Maps back the other way: past frame 5 resumes state 1 at frame
                                // 20.
                                if (this.sprites2[index].frame >= 5) {
                                    this.sprites2[index].setFrame(this.sprites2[index].state[0], 20);
                                }
                                else {
                                    this.sprites2[index].setFrame(this.sprites2[index].state[0], 0);
                                }
                            }
                        }
                        spawnSmoke(this.sprites2[index]);
                        break;
                    }
                    case 3: {
                        // Death fall: after extent[1] frames of delay, the body and its
                        // companion piece enemies2[state[4]] fly apart at ±256 in x. The body moves
                        // against its facing, and both gain gravity every frame.
                        this.spawnGlow(this.sprites2[index]);
                        if (this.sprites2[index].extent[1] <= 0) {
                            if (this.sprites2[index].facing == 0) {
                                this.sprites2[index].velocityX = -256;
                                this.enemies2[this.sprites2[index].state[4]].velocityX = 256;
                            }
                            else {
                                this.sprites2[index].velocityX = 256;
                                this.enemies2[this.sprites2[index].state[4]].velocityX = -256;
                            }
                            this.sprites2[index].velocityY += this.gravity2;
                            this.enemies2[this.sprites2[index].state[4]].velocityY += this.gravity2;
                            this.sprites2[index].applyVelocity();
                            this.enemies2[this.sprites2[index].state[4]].applyVelocity();
                        }
                        else {
                            --this.sprites2[index].extent[1];
                        }
                        // Once the body leaves the screen, both pieces are stopped and
                        // deactivated. With no player the walker waits in state 5 for respawn;
                        // otherwise it is placed at (screenWidth, screenHeight) in state 7 with
                        // its counters reset.
                        if (this.isOffScreen(this.sprites2[index])) {
                            this.sprites2[index].velocityX = 0;
                            this.enemies2[this.sprites2[index].state[4]].velocityX = 0;
                            this.sprites2[index].velocityY = 0;
                            this.enemies2[this.sprites2[index].state[4]].velocityY = 0;
                            this.sprites2[index].active = false;
                            this.enemies2[this.sprites2[index].state[4]].active = false;
                            if (this.player == null) {
                                this.sprites2[index].state[0] = 5;
                                break;
                            }
                            this.sprites2[index].state[0] = 7;
                            this.sprites2[index].setPosition(this.screenWidth, this.screenHeight);
                            this.sprites2[index].state[1] = 1;
                            this.sprites2[index].state[2] = 3;
                            this.sprites2[index].state[3] = 0;
                            this.sprites2[index].extent[0] = 0;
                            this.sprites2[index].extent[1] = 0;
                            this.sprites2[index].setFrame(1, 0);
                            break;
                        }
                        break;
                    }
                    case 4: {
                        this.spawnGlow(this.sprites2[index]);
                        this.sprites2[index].setSequence(0);
                        this.sprites2[index].velocityX = 0;
                        this.sprites2[index].velocityY = 0;
                        // While bonusActive is set the walker stays in state 4 and is held
                        // still each frame.
                        if (!this.bonusActive) {
                            this.sprites2[index].setSequence(3);
                            this.sprites2[index].state[0] = 3;
                            // Takes the first inactive enemies2 sprite as the companion piece,
                            // places it on the body with matching facing, and stores its index in
                            // state[4] for state 3. The outer loop runs only once.
                            int free = 0;
                            while (true) {
                                while (free < this.enemies2.length) {
                                    if (!this.enemies2[free].active) {
                                        this.sprites2[index].state[4] = free;
                                        this.enemies2[free].setPosition(this.sprites2[index].x, this.sprites2[index].y);
                                        this.enemies2[free].velocityX = 0;
                                        this.enemies2[free].velocityY = 0;
                                        this.enemies2[free].active = true;
                                        if (this.enemies2[free].facing != this.sprites2[index].facing) {
                                            this.enemies2[free].setMode((byte)2);
                                            break;
                                        }
                                        break;
                                    }
                                    else {
                                        ++free;
                                    }
                                }
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    case 5: {
                        // Respawns only once the spawn area is out of activation range of the
                        // target, so the walker reappears away from it.
                        if (this.isFarFromPlayer(this.sprites2[index])) {
                            this.sprites2[index].setPosition(this.sprites2[index].stats[0], this.sprites2[index].stats[1]);
                            this.sprites2[index].active = true;
                            this.sprites2[index].state[0] = 1;
                            this.sprites2[index].state[1] = this.rate;
                            this.sprites2[index].state[2] = 3;
                            this.sprites2[index].state[3] = 0;
                            this.sprites2[index].extent[0] = 0;
                            this.sprites2[index].extent[1] = 0;
                            this.sprites2[index].setFrame(1, 0);
                            break;
                        }
                        break;
                    }
                    // Rises 2 px per frame until its top reaches screenHeight - height - 12, then
                    // snaps to that line and resumes walking. Needs player to be non-null for
                    // extent[7].
                    case 8: {
                        this.sprites2[index].shift(0, -2);
                        if (this.sprites2[index].y <= this.screenHeight - this.sprites2[index].height - 12) {
                            this.sprites2[index].setPosition(this.sprites2[index].x, this.screenHeight - this.sprites2[index].height - 12);
                            this.sprites2[index].active = true;
                            this.sprites2[index].state[0] = 1;
                            this.player.extent[7] = -1;
                        }
                        break;
                    }
                    case 0: {
                        // Knockback: extent[0] drops once per frame and the step is
                        // min(extent[0], state[2]), so the push tapers off. With extent[0] = 5
                        // and state[2] = 3 the sprite moves 3, 3, 3, 2, 1 = 12 px. It then stands
                        // for five frames (counter 0 to -4) and returns to state 1 at -5.
                        int step = 0;
                        if (this.sprites2[index].extent[0] > 0) {
                            if (this.sprites2[index].extent[0] > this.sprites2[index].state[2]) {
                                step = this.sprites2[index].state[2];
                            }
                            else {
                                step = this.sprites2[index].extent[0];
                            }
                        }
                        // state[3] = 0 pushes toward -x with the sprite set to facing 0; otherwise
                        // the push is toward +x with facing 2. Either way the sprite faces against
                        // the push.
                        if (this.sprites2[index].state[3] == 0) {
                            // moveUntilBlocked only measures the clear distance. The shift itself
                            // is applied through the stage.
                            final int moved = this.moveUntilBlocked(index, -step);
                            this.scene.moveSprite(index, 0, moved, 0);
                            if (this.sprites2[index].facing == 2) {
                                this.sprites2[index].setMode((byte)2);
                            }
                        }
                        else {
                            final int moved = this.moveUntilBlocked(index, step);
                            this.scene.moveSprite(index, 0, moved, 0);
                            if (this.sprites2[index].facing == 0) {
                                this.sprites2[index].setMode((byte)2);
                            }
                        }
                        --this.sprites2[index].extent[0];
                        // The state ends only on exactly -5, so extent[0] must enter this state
                        // above -5.
                        if (this.sprites2[index].extent[0] == -5) {
                            this.sprites2[index].state[0] = 1;
                            this.sprites2[index].setFrame(this.sprites2[index].state[0], 0);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 17:
            case 16:
            case 18: {
                final int max2 = Math.max(this.sprites2[index].stats[0], this.sprites2[index].stats[2]);
                final int min2 = Math.min(this.sprites2[index].stats[0], this.sprites2[index].stats[2]);
                // extent[2] counts frames in every state. Firing from states 1 and 6 needs it at
                // 30 or more.
                ++this.sprites2[index].extent[2];
                switch (this.sprites2[index].state[0]) {
                    case 0: {
                        int step = 0;
                        if (this.sprites2[index].extent[0] > 0) {
                            if (this.sprites2[index].extent[0] > this.sprites2[index].state[2]) {
                                step = this.sprites2[index].state[2];
                            }
                            else {
                                step = this.sprites2[index].extent[0];
                            }
                        }
                        if (this.sprites2[index].state[3] == 0) {
                            final int moved = this.moveUntilBlocked(index, -step);
                            this.scene.moveSprite(index, 0, moved, 0);
                            if (this.sprites2[index].facing == 2) {
                                this.sprites2[index].setMode((byte)2);
                            }
                        }
                        else {
                            final int moved = this.moveUntilBlocked(index, step);
                            this.scene.moveSprite(index, 0, moved, 0);
                            if (this.sprites2[index].facing == 0) {
                                this.sprites2[index].setMode((byte)2);
                            }
                        }
                        --this.sprites2[index].extent[0];
                        if (this.sprites2[index].extent[0] == -5) {
                            this.sprites2[index].state[0] = 1;
                            this.sprites2[index].setFrame(this.sprites2[index].state[0], 0);
                        }
                        // release the bullets this shooter was still holding
                        int cleared = 0;
                        // Slots already launched hold -1 and never match. Running this on every
                        // knockback frame therefore releases only bullets still recorded, in the
                        // same ascending match as the launch.
                        for (int k = 0; k < this.bonuses.length; ++k) {
                            if (k == this.sprites2[index].stats[5 + cleared]) {
                                this.sprites2[index].stats[5 + cleared] = -1;
                                this.bonuses[k].state[0] = 0;
                                this.bonuses[k].active = false;
                                ++cleared;
                                if (cleared >= this.sprites2[index].state[4]) {
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 1: {
                        this.sprites2[index].animate();
                        if (this.sprites2[index].facing == 0) {
                            this.sprites2[index].shift(1, 0);
                        }
                        else {
                            this.sprites2[index].shift(-1, 0);
                        }
                        if ((this.sprites2[index].x > max2 && this.sprites2[index].facing == 0) || (this.sprites2[index].x < min2 && this.sprites2[index].facing == 2)) {
                            this.sprites2[index].setMode((byte)2);
                        }
                        // Fires when the target is under 70 px away horizontally and under 80 px
                        // vertically (equal y counts), and the cooldown is at 30 or more; the
                        // shooter then turns to face the target.
                        if (!this.comboEnabled && Math.abs(this.sprites2[index].x - this.sprites2[this.playerIndex].x) < 70 && ((this.sprites2[index].y >= this.sprites2[this.playerIndex].y && this.sprites2[index].y - this.sprites2[this.playerIndex].y < 80) || (this.sprites2[index].y < this.sprites2[this.playerIndex].y && this.sprites2[this.playerIndex].y - this.sprites2[index].y < 80)) && this.sprites2[index].extent[2] >= 30) {
                            this.sprites2[index].state[0] = 2;
                            this.sprites2[index].setFrame(this.sprites2[index].state[0], 0);
                            if ((this.sprites2[index].x > this.sprites2[this.playerIndex].x && this.sprites2[index].facing == 0) || (this.sprites2[index].x < this.sprites2[this.playerIndex].x && this.sprites2[index].facing == 2)) {
                                this.sprites2[index].setMode((byte)2);
                                break;
                            }
                            break;
                        }
                        else {
                            // In scripted mode range and cooldown are ignored: the shooter fires
                            // only while the target is in state 7.
                            if (this.comboEnabled && this.sprites2[this.playerIndex].state[0] == 7) {
                                this.sprites2[index].state[0] = 2;
                                this.sprites2[index].setFrame(this.sprites2[index].state[0], 0);
                                break;
                            }
                            break;
                        }
                    }
                    case 2: {
                        // Held at 0 on every frame of the volley, so the 30-frame cooldown counts
                        // from the end of firing.
                        this.sprites2[index].extent[2] = 0;
                        if (this.sprites2[index].advanceFrame()) {
                            this.sprites2[index].state[0] = 6;
                            this.sprites2[index].setFrame(1, 0);
                        }
                        // Only frame 1 (load) and frame 11 (launch) of the fire animation do
                        // anything. The other frames just wait for the animation to end.
                        if (this.sprites2[index].frame == 1) {
                            if (this.sprites2[index].state[5] == 3) {
                                // This cycles the volley size 1, 2, 3, 1 and so on. For example,
                                // extent[3] = 0, 1, 2, 3 gives state[4] = 1, 2, 3, 1.
                                this.sprites2[index].state[4] = this.sprites2[index].extent[3] % 3 + 1;
                                ++this.sprites2[index].extent[3];
                            }
                            int count = 0;
                            // Claims the first state[4] free bullets (state[0] 0 to 1) and stores
                            // their indices in stats[5 + count]. Positions exist only for counts
                            // 0 to 4. If fewer bullets are free, fewer are claimed.
                            for (int i = 0; i < this.bonuses.length; ++i) {
                                if (this.bonuses[i].state[0] == 0) {
                                    this.bonuses[i].state[0] = 1;
                                    // Muzzle offsets mirror about x + 10: each right-facing x
                                    // offset and its left-facing partner sum to 20 (15/5, 16/4,
                                    // 12/8, 15/5, 9/11), with the same y offset.
                                    if (this.sprites2[index].facing == 0) {
                                        if (count == 0) {
                                            this.bonuses[i].setFrame(0, 2);
                                            this.bonuses[i].setPosition(this.sprites2[index].x + 15, this.sprites2[index].y - 8);
                                        }
                                        else if (count == 1) {
                                            this.bonuses[i].setFrame(0, 3);
                                            this.bonuses[i].setPosition(this.sprites2[index].x + 16, this.sprites2[index].y - 5);
                                        }
                                        else if (count == 2) {
                                            this.bonuses[i].setFrame(0, 1);
                                            this.bonuses[i].setPosition(this.sprites2[index].x + 12, this.sprites2[index].y - 8);
                                        }
                                        else if (count == 3) {
                                            this.bonuses[i].setFrame(0, 4);
                                            this.bonuses[i].setPosition(this.sprites2[index].x + 15, this.sprites2[index].y - 2);
                                        }
                                        else if (count == 4) {
                                            this.bonuses[i].setFrame(0, 0);
                                            this.bonuses[i].setPosition(this.sprites2[index].x + 9, this.sprites2[index].y - 7);
                                        }
                                    }
                                    else if (count == 0) {
                                        this.bonuses[i].setFrame(0, 14);
                                        this.bonuses[i].setPosition(this.sprites2[index].x + 5, this.sprites2[index].y - 8);
                                    }
                                    else if (count == 1) {
                                        this.bonuses[i].setFrame(0, 13);
                                        this.bonuses[i].setPosition(this.sprites2[index].x + 4, this.sprites2[index].y - 5);
                                    }
                                    else if (count == 2) {
                                        this.bonuses[i].setFrame(0, 15);
                                        this.bonuses[i].setPosition(this.sprites2[index].x + 8, this.sprites2[index].y - 8);
                                    }
                                    else if (count == 3) {
                                        this.bonuses[i].setFrame(0, 12);
                                        this.bonuses[i].setPosition(this.sprites2[index].x + 5, this.sprites2[index].y - 2);
                                    }
                                    else if (count == 4) {
                                        this.bonuses[i].setFrame(0, 0);
                                        this.bonuses[i].setPosition(this.sprites2[index].x + 11, this.sprites2[index].y - 7);
                                    }
                                    this.bonuses[i].active = true;
                                    this.sprites2[index].stats[5 + count] = i;
                                    ++count;
                                    if (count >= this.sprites2[index].state[4]) {
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                        else if (this.sprites2[index].frame == 11) {
                            int count = 0;
                            // A single ascending pass can match the recorded slots in order
                            // because frame 1 filled stats[5] onward in ascending index order. A
                            // recorded slot whose bullet is no longer held (state[0] not 1) is
                            // passed over, and the slots recorded after it are then not matched
                            // either.
                            for (int j = 0; j < this.bonuses.length; ++j) {
                                if (j == this.sprites2[index].stats[5 + count] && this.bonuses[j].state[0] == 1) {
                                    this.sprites2[index].stats[5 + count] = -1;
                                    this.bonuses[j].state[0] = 2;
                                    // The right-facing angles 135, 113, 158 and 90 mirror to 360 −
                                    // a on the left (225, 247, 202, 270). The fifth bullet uses
                                    // 180 either way and is set apart only by the sign of the
                                    // bulletBoost added to vx. The fourth bullet also has
                                    // bulletBoost taken off vy.
                                    if (this.sprites2[index].facing == 0) {
                                        if (count == 0) {
                                            this.bonuses[j].velocityX = this.bulletSpeed * MathUtil.sin(135);
                                            this.bonuses[j].velocityY = this.bulletSpeed * MathUtil.cos(135);
                                        }
                                        else if (count == 1) {
                                            this.bonuses[j].velocityX = this.bulletSpeed * MathUtil.sin(113);
                                            this.bonuses[j].velocityY = this.bulletSpeed * MathUtil.cos(113);
                                        }
                                        else if (count == 2) {
                                            this.bonuses[j].velocityX = this.bulletSpeed * MathUtil.sin(158);
                                            this.bonuses[j].velocityY = this.bulletSpeed * MathUtil.cos(158);
                                        }
                                        else if (count == 3) {
                                            this.bonuses[j].velocityX = this.bulletSpeed * MathUtil.sin(90);
                                            this.bonuses[j].velocityY = this.bulletSpeed * MathUtil.cos(90) - this.bulletBoost;
                                        }
                                        else if (count == 4) {
                                            this.bonuses[j].velocityX = this.bulletSpeed * MathUtil.sin(180) + this.bulletBoost;
                                            this.bonuses[j].velocityY = this.bulletSpeed * MathUtil.cos(180);
                                        }
                                    }
                                    else {
                                        if (count == 0) {
                                            this.bonuses[j].velocityX = this.bulletSpeed * MathUtil.sin(225);
                                            this.bonuses[j].velocityY = this.bulletSpeed * MathUtil.cos(225);
                                        }
                                        else if (count == 1) {
                                            this.bonuses[j].velocityX = this.bulletSpeed * MathUtil.sin(247);
                                            this.bonuses[j].velocityY = this.bulletSpeed * MathUtil.cos(247);
                                        }
                                        else if (count == 2) {
                                            this.bonuses[j].velocityX = this.bulletSpeed * MathUtil.sin(202);
                                            this.bonuses[j].velocityY = this.bulletSpeed * MathUtil.cos(202);
                                        }
                                        else if (count == 3) {
                                            this.bonuses[j].velocityX = this.bulletSpeed * MathUtil.sin(270);
                                            this.bonuses[j].velocityY = this.bulletSpeed * MathUtil.cos(270) - this.bulletBoost;
                                        }
                                        else if (count == 4) {
                                            this.bonuses[j].velocityX = this.bulletSpeed * MathUtil.sin(180) - this.bulletBoost;
                                            this.bonuses[j].velocityY = this.bulletSpeed * MathUtil.cos(180);
                                        }
                                    }
                                    ++count;
                                    if (count >= this.sprites2[index].state[4]) {
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                        break;
                    }
                    // Same death fall as the walker but with no companion piece. Off screen it
                    // always goes to state 5.
                    case 3: {
                        if (this.sprites2[index].extent[1] <= 0) {
                            if (this.sprites2[index].facing == 0) {
                                this.sprites2[index].velocityX = -256;
                            }
                            else {
                                this.sprites2[index].velocityX = 256;
                            }
                            this.sprites2[index].velocityY += this.gravity2;
                            this.sprites2[index].applyVelocity();
                        }
                        else {
                            --this.sprites2[index].extent[1];
                        }
                        if (this.isOffScreen(this.sprites2[index])) {
                            this.sprites2[index].velocityX = 0;
                            this.sprites2[index].velocityY = 0;
                            this.sprites2[index].active = false;
                            this.sprites2[index].state[0] = 5;
                            break;
                        }
                        break;
                    }
                    case 4: {
                        this.sprites2[index].setSequence(0);
                        this.sprites2[index].velocityX = 0;
                        this.sprites2[index].velocityY = 0;
                        // Releases any bullets still held before dying.
                        int count = 0;
                        for (int k = 0; k < this.bonuses.length; ++k) {
                            if (k == this.sprites2[index].stats[5 + count]) {
                                this.sprites2[index].stats[5 + count] = -1;
                                this.bonuses[k].state[0] = 0;
                                this.bonuses[k].active = false;
                                ++count;
                                if (count >= this.sprites2[index].state[4]) {
                                    break;
                                }
                            }
                        }
                        // Turns up to three free bullets into debris (state[0] 4). They fan out at
                        // 140, 160 and 180 when facing 2, or at the mirrored 220, 200 and 180 when
                        // facing 0. They spawn at the left edge, or flush with the right edge
                        // (measured with bonuses[0].width). The third piece returns from the whole
                        // method. If fewer bullets are free, fewer pieces spawn.
                        if (!this.bonusActive) {
                            this.sprites2[index].state[0] = 3;
                            int piece = 0;
                            for (int l = 0; l < this.bonuses.length; ++l) {
                                if (this.bonuses[l].state[0] == 0) {
                                    this.bonuses[l].state[0] = 4;
                                    this.bonuses[l].setFrame(1, 0);
                                    this.bonuses[l].active = true;
                                    if (this.sprites2[index].facing == 2) {
                                        this.bonuses[l].setPosition(this.sprites2[index].x, this.sprites2[index].y);
                                        if (piece == 0) {
                                            this.bonuses[l].velocityX = this.debrisSpeed * MathUtil.sin(140);
                                            this.bonuses[l].velocityY = this.debrisSpeed * MathUtil.cos(140);
                                        }
                                        else if (piece == 1) {
                                            this.bonuses[l].velocityX = this.debrisSpeed * MathUtil.sin(160);
                                            this.bonuses[l].velocityY = this.debrisSpeed * MathUtil.cos(160);
                                        }
                                        else {
                                            this.bonuses[l].velocityX = this.debrisSpeed * MathUtil.sin(180);
                                            this.bonuses[l].velocityY = this.debrisSpeed * MathUtil.cos(180);
                                            return;
                                        }
                                    }
                                    else {
                                        this.bonuses[l].setPosition(this.sprites2[index].x + this.sprites2[index].width - this.bonuses[0].width, this.sprites2[index].y);
                                        if (piece == 0) {
                                            this.bonuses[l].velocityX = this.debrisSpeed * MathUtil.sin(220);
                                            this.bonuses[l].velocityY = this.debrisSpeed * MathUtil.cos(220);
                                        }
                                        else if (piece == 1) {
                                            this.bonuses[l].velocityX = this.debrisSpeed * MathUtil.sin(200);
                                            this.bonuses[l].velocityY = this.debrisSpeed * MathUtil.cos(200);
                                        }
                                        else {
                                            this.bonuses[l].velocityX = this.debrisSpeed * MathUtil.sin(180);
                                            this.bonuses[l].velocityY = this.debrisSpeed * MathUtil.cos(180);
                                            return;
                                        }
                                    }
                                    ++piece;
                                }
                            }
                            break;
                        }
                        break;
                    }
                    case 5: {
                        if (this.isFarFromPlayer(this.sprites2[index])) {
                            this.sprites2[index].setPosition(this.sprites2[index].stats[0], this.sprites2[index].stats[1]);
                            this.sprites2[index].active = true;
                            this.sprites2[index].state[0] = 1;
                            // Respawn level: type 16 takes the static defaultVariant, while types 17
                            // and 18 use 2 and 3.
                            if (this.sprites2[index].kind == 16) {
                                this.sprites2[index].state[1] = defaultVariant;
                            }
                            else if (this.sprites2[index].kind == 17) {
                                this.sprites2[index].state[1] = 2;
                            }
                            else if (this.sprites2[index].kind == 18) {
                                this.sprites2[index].state[1] = 3;
                            }
                            this.sprites2[index].state[2] = 3;
                            this.sprites2[index].state[3] = 0;
                            this.sprites2[index].extent[0] = 0;
                            this.sprites2[index].extent[1] = 0;
                            this.sprites2[index].setFrame(1, 0);
                            break;
                        }
                        break;
                    }
                    // After a volley, inside its patrol bounds, the shooter keeps a 50 to 70 px
                    // horizontal gap to the target. It walks 1 px per frame, facing the way it
                    // moves. Within that band it only turns to face the target.
                    case 6: {
                        if (this.sprites2[index].x <= max2 && this.sprites2[index].x >= min2) {
                            if ((this.sprites2[index].x > this.sprites2[this.playerIndex].x && this.sprites2[index].x - this.sprites2[this.playerIndex].x < 50) || (this.sprites2[index].x < this.sprites2[this.playerIndex].x && this.sprites2[this.playerIndex].x - this.sprites2[index].x > 70)) {
                                if (this.sprites2[index].facing == 2) {
                                    this.sprites2[index].setMode((byte)2);
                                }
                                this.sprites2[index].shift(1, 0);
                                this.sprites2[index].animate();
                            }
                            else if ((this.sprites2[index].x > this.sprites2[this.playerIndex].x && this.sprites2[index].x - this.sprites2[this.playerIndex].x > 70) || (this.sprites2[index].x < this.sprites2[this.playerIndex].x && this.sprites2[this.playerIndex].x - this.sprites2[index].x < 50)) {
                                if (this.sprites2[index].facing == 0) {
                                    this.sprites2[index].setMode((byte)2);
                                }
                                this.sprites2[index].shift(-1, 0);
                                this.sprites2[index].animate();
                            }
                            else if ((this.sprites2[index].x > this.sprites2[this.playerIndex].x && this.sprites2[index].facing == 0) || (this.sprites2[index].x < this.sprites2[this.playerIndex].x && this.sprites2[index].facing == 2)) {
                                this.sprites2[index].setMode((byte)2);
                            }
                        }
                        else if (Math.abs(this.sprites2[index].x - this.sprites2[this.playerIndex].x) > 70) {
                            this.sprites2[index].state[0] = 1;
                        }
                        if ((this.sprites2[index].y < this.sprites2[this.playerIndex].y || this.sprites2[index].y - this.sprites2[this.playerIndex].y >= 80) && (this.sprites2[index].y >= this.sprites2[this.playerIndex].y || this.sprites2[this.playerIndex].y - this.sprites2[index].y >= 80)) {
                            this.sprites2[index].state[0] = 1;
                        }
                        // Checked last, so a ready cooldown overrides a return to patrol set in
                        // the same frame.
                        if (this.sprites2[index].extent[2] >= 30) {
                            this.sprites2[index].state[0] = 2;
                            this.sprites2[index].setFrame(this.sprites2[index].state[0], 0);
                            if ((this.sprites2[index].x > this.sprites2[this.playerIndex].x && this.sprites2[index].facing == 0) || (this.sprites2[index].x < this.sprites2[this.playerIndex].x && this.sprites2[index].facing == 2)) {
                                this.sprites2[index].setMode((byte)2);
                                break;
                            }
                            break;
                        }
                        else {
                            break;
                        }
                    }
                }
                break;
            }
        }
    }
    
    // True when both ends of the sprite's patrol range lie outside the activation range around the target.
    private boolean isFarFromPlayer(final Sprite sprite) {
        // stats[0],stats[1] and stats[2],stats[3] are two points. The test passes when both
        // are more than activationRange past the target on the same side in x, or in y. Example:
        // range 100, target x 500, stats[0] 380 and stats[2] 390 give -120 and -110, both below
        // -100, so the sprite is far.
        if ((sprite.stats[0] - this.sprites2[this.playerIndex].x < -this.activationRange && sprite.stats[2] - this.sprites2[this.playerIndex].x < -this.activationRange) || (sprite.stats[0] - this.sprites2[this.playerIndex].x > this.activationRange && sprite.stats[2] - this.sprites2[this.playerIndex].x > this.activationRange) || (sprite.stats[1] - this.sprites2[this.playerIndex].y < -this.activationRange && sprite.stats[3] - this.sprites2[this.playerIndex].y < -this.activationRange) || (sprite.stats[1] - this.sprites2[this.playerIndex].y > this.activationRange && sprite.stats[3] - this.sprites2[this.playerIndex].y > this.activationRange)) {
            return true;
        }
        return false;
    }
    
    /**
     * True only when the box lies wholly outside 0..screenWidth by 0..screenHeight. Touching an
     * edge still counts as on screen.
     */
    private boolean isOffScreen(final Sprite sprite) {
        if (sprite.x + sprite.width < 0 || sprite.x > this.screenWidth || sprite.y + sprite.height < 0 || sprite.y > this.screenHeight) {
            return true;
        }
        return false;
    }
    
    // Returns how far the sprite may move horizontally (up to distance) while the stage still reports walkable ground.
    private int moveUntilBlocked(final int index, final int distance) {
        // Tries the full distance first. If that spot is walkable, the position is restored and
        // the full distance returned.
        this.sprites2[index].shift(distance, 0);
        if (this.scene.collidesWithTiles(index, 3, 0, 1)) {
            this.sprites2[index].shift(-distance, 0);
            return distance;
        }
        this.sprites2[index].shift(-distance, 0);
        // Otherwise the sprite steps 1 px at a time. On the first unwalkable step i, the position
        // is restored and i - 1 returned. Example: distance 4, full move blocked, steps 1 and 2
        // clear, step 3 blocked, so it returns 2. A distance of 0 returns 0.
        if (distance > 0) {
            for (int i = 1; i < distance; ++i) {
                this.sprites2[index].shift(1, 0);
                if (!this.scene.collidesWithTiles(index, 3, 0, 1)) {
                    this.sprites2[index].shift(-i, 0);
                    return i - 1;
                }
            }
        }
        else {
            // Mirror for a negative distance: the first unwalkable step j restores the position
            // and returns j + 1.
            for (int j = -1; j > distance; --j) {
                this.sprites2[index].shift(-1, 0);
                if (!this.scene.collidesWithTiles(index, 3, 0, 1)) {
                    this.sprites2[index].shift(-j, 0);
                    return j + 1;
                }
            }
        }
        return 0;
    }

	// surfaces and display objects
	public Dialog dialogBox;

	// core sprites/ring container
	public Sprite hitOrbiter;

	// motion parameters
	public int gravity;
	public int angularSpeed;

	// animation and state
	public String[] messages;
	public boolean forceRedraw;
	public boolean chasing;
	public int centerX;
	public int bonusAmount;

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
			extras[k].defineAnimation(0, new byte[1]);
			extras[k].state = new int[1];
			// Start angles 60, 180 and 300 keep the three orbiters 120 degrees apart.
			extras[k].state[0] = 60 + k * 120;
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
			extras[l].setPosition(centerX + (gravity * MathUtil.cos(extras[l].state[0]) >> 8),
					bonusAmount + (gravity * MathUtil.sin(extras[l].state[0]) >> 8));
		}
	}

	private void rotateRing() {
		for (int i = 0; i < extras.length; i++) {
			extras[i].state[0] = (extras[i].state[0] - angularSpeed) % 360;
			extras[i].setPosition(centerX + (gravity * MathUtil.cos(extras[i].state[0]) >> 8),
					bonusAmount + (gravity * MathUtil.sin(extras[i].state[0]) >> 8));
			extras[i].applyVelocity();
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
		player.addBox(3, 12, 0, 12, 12);
		player.addBox(0, 0, 0, 0, 0);
		player.defineAnimation(0, new byte[1]);
		// Frames 0, 1, 2, 1, each held four ticks, give a 16-tick back-and-forth.
		player.appendAnimation(new byte[] { 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 1, 1, 1, 1 });
		player.visible = false;
		player.state = new int[18];
		player.extent = new int[15];
		player.stats = new int[9];
		// stats: 0-1 home position, 2-3 size, 4 start value of state[1], 5-6 smoothed position the
		// ring follows, 7-8 range the pattern state[6] is rolled from.
		player.stats[0] = x;
		player.stats[1] = y;
		player.stats[2] = w;
		player.stats[3] = h;
		player.stats[5] = x;
		player.stats[6] = y;
		switch (type) {
			default:
				break;
			case 0:
				player.stats[7] = 2;
				player.stats[8] = 7;
				player.stats[4] = 8;
				break;
			case 1:
				player.stats[7] = 2;
				player.stats[8] = 3;
				player.stats[4] = 2;
				break;
			case 2:
				player.stats[7] = 4;
				player.stats[8] = 5;
				player.stats[4] = 4;
				break;
			case 3:
				player.stats[7] = 6;
				player.stats[8] = 7;
				player.stats[4] = 6;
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
			extras[i1].defineAnimation(0, new byte[1]);
			extras[i1].state = new int[1];
			extras[i1].state[0] = 60 + i1 * 120;
			extras[i1].visible = false;
		}

		int c2x = player.x + (player.width - extras[0].width >> 1);
		int c2y = player.y + (player.height - extras[0].height >> 1);
		for (int j1 = 0; j1 < extras.length; j1++) {
			extras[j1].setPosition(c2x + (gravity * MathUtil.cos(extras[j1].state[0]) >> 8),
					c2y + (gravity * MathUtil.sin(extras[j1].state[0]) >> 8));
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
		bullets[0].defineAnimation(0, new byte[] { 0, 1 });
		bullets[0].appendAnimation(new byte[] { 2, 3, 4, 4, 3, 2 });
		bullets[0].setBox(0, 3, 1, 1, 16, 14);
		// Inactive sprites are parked at the bottom-right corner, outside the view, until used.
		bullets[0].setPosition(screenWidth, screenHeight);
		bullets[0].state = new int[1];
		bullets[0].state[0] = 2;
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
		coins[0].defineAnimation(0, new byte[1]);
		coins[0].setBox(0, 3, 1, 0, coins[0].width - 2, coins[0].height);
		coins[0].setPosition(screenWidth, screenHeight);
		coins[0].state = new int[1];
		coins[0].state[0] = 0;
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
		enemies[0].defineAnimation(0, new byte[] { 0, 1 });
		enemies[0].appendAnimation(new byte[] { 2, 3 });
		enemies[0].setBox(0, 3, 0, 0, enemies[0].width, enemies[0].height);
		enemies[0].setPosition(screenWidth, screenHeight);
		enemies[0].state = new int[2];
		enemies[0].state[0] = 0;
		enemies[0].state[1] = 0;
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
		p.setPosition(p.stats[0], p.stats[1]);
		player.stats[5] = player.stats[0];
		player.stats[6] = player.stats[1];
		// State 10 only sets the ring speed, so the player idles until another state is set
		// elsewhere.
		p.state[0] = 10;
		p.state[1] = p.stats[4];
		p.state[2] = 3;
		p.state[3] = 0;
		p.state[5] = 0;
		p.state[6] = DrawUtil.randomRange(p.stats[7], p.stats[8]);
		p.state[7] = 0;

		// Even patterns spin the ring with falling angles (mode 1), odd ones with rising angles
		// (mode 2).
		if (player.state[6] % 2 == 0) {
			player.state[4] = 1;
		} else {
			player.state[4] = 2;
		}
		// Maps the rolled pattern to the orbiter kind that ends state 7: 6-7 give 32, 2-3 give 31,
		// 4-5 give 30. Patterns 0 and 1 keep the old value, as they never reach state 7.
		if (player.state[6] == 7 || player.state[6] == 6) {
			player.state[8] = 32;
		} else if (player.state[6] == 2 || player.state[6] == 3) {
			player.state[8] = 31;
		} else if (player.state[6] == 5 || player.state[6] == 4) {
			player.state[8] = 30;
		}

		p.state[9] = 0;
		p.state[10] = -1;
		p.state[11] = -1;
		p.state[12] = 0;
		p.state[13] = 0;
		p.state[14] = 0;
		p.state[15] = 0;
		p.state[16] = 0;
		p.state[17] = 0;
		p.extent[0] = 0;
		p.extent[1] = 0;
		p.extent[2] = 0;
		p.extent[3] = 0;
		p.extent[4] = 0;
		p.extent[5] = 0;
		p.extent[6] = 0;
		p.extent[7] = 0;
		p.extent[8] = 0;
		p.extent[9] = 0;
		p.extent[10] = 0;
		p.extent[11] = 0;
		p.extent[12] = 0;
		p.extent[13] = DrawUtil.randomRange(1, 3);
		p.extent[14] = 0;
		p.setSequence(1);
		if (p.facing == 0) {
			p.setMode((byte) 2);
		}
	}

	private void resetSprites() {
		int ringX = player.x + (player.width - extras[0].width >> 1);
		int ringY = player.y + (player.height - extras[0].height >> 1);
		for (int i = 0; i < extras.length; i++) {
			// Restores the 60/180/300 start angles so the state 7 angle check lines up as on a
			// fresh ring.
			extras[i].state[0] = 60 + i * 120;
			extras[i].setPosition(ringX + (gravity * MathUtil.cos(extras[i].state[0]) >> 8),
					ringY + (gravity * MathUtil.sin(extras[i].state[0]) >> 8));
			extras[i].active = true;
			extras[i].velocityY = 0;
		}
		for (int n = 0; n < bullets.length; n++) {
			bullets[n].setPosition(screenWidth, screenHeight);
			bullets[n].state[0] = 2;
			bullets[n].active = false;
		}
		for (int ju = 0; ju < coins.length; ju++) {
			coins[ju].setPosition(screenWidth, screenHeight);
			coins[ju].state[0] = 0;
			coins[ju].active = false;
		}
		for (int j = 0; j < enemies.length; j++) {
			enemies[j].setPosition(screenWidth, screenHeight);
			enemies[j].state[0] = 0;
			enemies[j].state[1] = 0;
			enemies[j].active = false;
		}
	}

	private void stepState() {
		player.animate();
		switch (player.state[0]) {
			default:
				break;

			case 0: // '\0'
				int boost = 0;
				// The push this frame is extent[0] capped at state[2]; at 0 or below there is none.
				if (player.extent[0] > 0)
					boost = player.extent[0] <= player.state[2] ? player.extent[0] : player.state[2];
				if (player.state[3] == 0) {
					player.shift(-boost, 0);
					if (player.facing == 2) {
						player.setMode((byte) 2);
					}
				} else {
					player.shift(boost, 0);
					if (player.facing == 0) {
						player.setMode((byte) 2);
					}
				}
				player.extent[0]--;
				// The countdown runs past 0, so once the push ends the player holds still five
				// more frames before state 5.
				if (player.extent[0] == -5) {
					player.state[0] = 5;
					player.setFrame(1, 0);
				}
				break;

			case 1: // '\001'
				angularSpeed = 10;
				if (player.x + (player.width >> 1) < sprites2[playerIndex].x + (sprites2[playerIndex].width >> 1)
						&& player.facing == 2
						|| player.x + (player.width >> 1) > sprites2[playerIndex].x + (sprites2[playerIndex].width >> 1)
								&& player.facing == 0) {
					player.setMode((byte) 2);
				}
				player.extent[2]++;
				// Acts on the 51st frame in state 1. Patterns 0 and 1 dash off toward the half of
				// the screen the target sprite is in; the rest wait in state 7 for a matching
				// orbiter.
				if (player.extent[2] > 50) {
					player.extent[2] = 0;
					if (player.state[6] < 2) {
						player.state[0] = 2;
						if (sprites2[playerIndex].x >= screenWidth - sprites2[playerIndex].x)
							player.state[5] = 0;
						else
							player.state[5] = 1;
					} else {
						player.state[0] = 7;
						player.state[7] = 1;
					}
				}
				break;

			case 2: // '\002'
				angularSpeed = 20;
				if (player.state[5] == 0) {
					player.shift(10, 0);
					if (player.facing == 2) {
						player.setMode((byte) 2);
					}
					if (player.x > screenWidth + 20) {
						// Once 20 px off screen, drop to the floor (12 px higher for pattern 0)
						// and come back the other way in state 5.
						player.state[0] = 5;
						if (player.state[6] == 0)
							player.setPosition(player.x, screenHeight - 12 - player.height);
						else
							player.setPosition(player.x, screenHeight - player.height);
					}
				} else {
					player.shift(-10, 0);
					if (player.facing == 0) {
						player.setMode((byte) 2);
					}
					if (player.x + player.width < -20) {
						player.state[0] = 5;
						if (player.state[6] == 0)
							player.setPosition(player.x, screenHeight - 12 - player.height);
						else
							player.setPosition(player.x, screenHeight - player.height);
					}
				}
				break;

			case 4: // '\004'
				player.extent[12]++;
				player.state[4] = 0;
				if (player.extent[12] > 15) {
					for (int l = 0; l < sprites2.length; l++) {
						if (sprites2[l].kind == 15 && (sprites2[l].state[0] == 2 || sprites2[l].state[0] == 1))
							sprites2[l].state[0] = 4;
					}
					if (stage2 == 16) {
						player.state[0] = 8;
					} else {
						player.state[4] = 1;
						player.state[0] = 13;
						dialogBox.height = MainCanvas.viewHeight;
						dialogBox.setText(messages[3]);
						focus = player;
						bannerVisible = true;
						player.setFrame(1, 0);
					}
				}
				break;

			case 3: // '\003'
				angularSpeed = 20;
				if (player.state[5] == 0) {
					// Runs at 10 px until within 20 px of centre, then moves half the remaining
					// gap, at least 1 px so it cannot stall: 10 px short moves 5.
					if (player.x > (screenWidth - player.width >> 1) - 20) {
						player.shift(
								Math.max((screenWidth - player.width >> 1) - player.x >> 1, 1), 0);
					} else {
						player.shift(10, 0);
					}
					if (player.facing == 2) {
						player.setMode((byte) 2);
					}
					if (player.x > screenWidth - player.width >> 1) {
						player.state[0] = 1;
					}
				} else {
					if (player.x < (screenWidth - player.width >> 1) + 20) {
						player.shift(
								-Math.max(player.x - (screenWidth - player.width >> 1) >> 1, 1), 0);
					} else {
						player.shift(-10, 0);
					}
					if (player.facing == 0) {
						player.setMode((byte) 2);
					}
					if (player.x < screenWidth - player.width >> 1) {
						player.state[0] = 1;
					}
				}

				if (player.state[5] == 0 && player.facing == 2 || player.state[5] == 1 && player.facing == 0)
					player.setMode((byte) 2);
				break;

			case 5: // '\005'
				angularSpeed = 20;
				if (player.state[5] == 0) {
					player.shift(-4, 0);
					if (player.facing == 0) {
						player.setMode((byte) 2);
					}
				} else {
					player.shift(4, 0);
					if (player.facing == 2) {
						player.setMode((byte) 2);
					}
				}
				if (player.state[5] == 0 && player.x + player.width < -20 || player.state[5] != 0
						&& player.x > screenWidth + 20) {
					// Off the far side: return to the home row, reroll the pattern and count the
					// round in extent[3] before heading for the centre again.
					player.state[0] = 3;
					player.setPosition(player.x, player.stats[1]);
					player.state[6] = DrawUtil.randomRange(player.stats[7], player.stats[8]);
					player.extent[3]++;
					if (player.state[6] == 7 || player.state[6] == 6) {
						player.state[8] = 32;
					} else if (player.state[6] == 2 || player.state[6] == 3) {
						player.state[8] = 31;
					} else if (player.state[6] == 5 || player.state[6] == 4) {
						player.state[8] = 30;
					}
					if (player.state[6] % 2 == 0) {
						player.state[4] = 1;
					} else {
						player.state[4] = 2;
					}
				}
				break;

			case 6: // '\006'
				if (player.x + (player.width >> 1) < sprites2[playerIndex].x + (sprites2[playerIndex].width >> 1)
						&& player.facing == 2
						|| player.x + (player.width >> 1) > sprites2[playerIndex].x + (sprites2[playerIndex].width >> 1)
								&& player.facing == 0) {
					player.setMode((byte) 2);
				}
				updatePhase();
				if (player.state[7] == 0) {
					player.state[0] = 1;
					// Every extent[13] rounds (1 to 3, rerolled each time) the pattern is forced
					// to a dash, 0 or 1, instead of one from the stats range.
					if (player.extent[3] >= player.extent[13]) {
						player.state[6] = DrawUtil.randomRange(0, 1);
						player.extent[3] = 0;
						player.extent[13] = DrawUtil.randomRange(1, 3);
					} else {
						player.state[6] = DrawUtil.randomRange(player.stats[7], player.stats[8]);
						player.extent[3]++;
					}
					if (player.state[6] == 7 || player.state[6] == 6) {
						player.state[8] = 32;
					} else if (player.state[6] == 2 || player.state[6] == 3) {
						player.state[8] = 31;
					} else if (player.state[6] == 5 || player.state[6] == 4) {
						player.state[8] = 30;
					}
					if (player.state[6] % 2 == 0) {
						player.state[4] = 1;
					} else {
						player.state[4] = 2;
					}
				}
				break;

			case 7: // '\007'
				angularSpeed = 10;
				if (player.x + (player.width >> 1) < sprites2[playerIndex].x + (sprites2[playerIndex].width >> 1)
						&& player.facing == 2 || player.x + (player.width >> 1) > sprites2[playerIndex].x
								+ (sprites2[playerIndex].width >> 1) && player.facing == 0) {
					player.setMode((byte) 2);
				}
				break;

			case 8: // '\b'
				player.extent[1]++;
				// Leaves state 8 once extent[1] reaches twice the width of the first player frame,
				// then drops the ring (mode 3).
				if (player.extent[1] >= iconSet.getFrame(0).getWidth() * 2) {
					player.state[4] = 3;
					player.state[0] = 9;
					player.setPosition(screenWidth, screenHeight);
				}
				player.active = false;
				break;

			case 10: // '\n'
				angularSpeed = 10;
				break;

			case 11: // '\013'
				angularSpeed = 20;
				player.shift(-10, 0);
				if (player.x < screenWidth - player.width >> 1) {
					phase2 = 1;
					player.state[0] = 10;
					advanceDialog();
				}
				break;

			case 12: // '\f'
				player.shift(10, -10);
				if (player.facing == 2) {
					player.setMode((byte) 2);
				}
				if (player.x > screenWidth + 40) {
					player.state[0] = 9;
					player.setPosition(0, 0);
					player.active = false;
					for (int l1 = 0; l1 < extras.length; l1++) {
						extras[l1].active = false;
						player.state[4] = 4;
					}
					if (stage2 == 4) {
						forceRedraw = true;
					} else {
						stage = 4;
					}
				}
				break;

			case 13: // '\r'
				player.extent[14]++;
				// The banner stays up for 41 frames, then the player flies off up and right in
				// state 12.
				if (player.extent[14] > 40) {
					bannerVisible = false;
					player.state[0] = 12;
					playEffect(2);
				}
				break;
		}
		// The ring centre trails the player by half the gap each frame: from 100 toward 120 it
		// goes 110, 115, 117. The shift floors, so a gap of +1 never closes while -1 does.
		player.stats[5] += player.x - player.stats[5] >> 1;
		player.stats[6] += player.y - player.stats[6] >> 1;
		int c2x = player.stats[5] + (player.width - extras[0].width >> 1);
		int c2y = player.stats[6] + (player.height - extras[0].height >> 1);
		// state[4] is the ring mode: 0 frozen with shadows only, 1 and 2 rotating in opposite
		// directions, 3 falling, 4 or any other value idle.
		switch (player.state[4]) {
			default:
			case 4: // '\004'
				break;

			case 0: // '\0'
				for (int i2 = 0; i2 < extras.length; i2++) {
					// Shadows spawn only in states below 10; states 10-13 draw none.
					if (player.state[0] < 10)
						spawnShadow(extras[i2], i2);
				}

				break;

			case 1: // '\001'
				for (int j2 = 0; j2 < extras.length; j2++) {
					extras[j2].state[0] = (extras[j2].state[0] - angularSpeed) % 360;
					extras[j2].setPosition(c2x + (gravity * MathUtil.cos(extras[j2].state[0]) >> 8),
							c2y + (gravity * MathUtil.sin(extras[j2].state[0]) >> 8));
					extras[j2].applyVelocity();
					// Java's % keeps the dividend's sign, so a falling angle runs down through 0
					// to -359, and abs lets both 180 and -180 count. The test is exact, so
					// angularSpeed must step the 60/180/300 start angles onto 180, as 10 and 20
					// do.
					if (player.state[0] == 7 && Math.abs(extras[j2].state[0]) == 180
							&& extras[j2].kind == player.state[8]) {
						player.state[4] = 0;
						player.state[0] = 6;
						hitOrbiter = extras[j2];
					}
					if (player.state[0] < 10)
						spawnShadow(extras[j2], j2);
				}
				break;

			case 2: // '\002'
				for (int k2 = 0; k2 < extras.length; k2++) {
					extras[k2].state[0] = (extras[k2].state[0] + angularSpeed) % 360;
					extras[k2].setPosition(c2x + (gravity * MathUtil.cos(extras[k2].state[0]) >> 8),
							c2y + (gravity * MathUtil.sin(extras[k2].state[0]) >> 8));
					extras[k2].applyVelocity();
					if (player.state[0] == 7 && Math.abs(extras[k2].state[0]) == 180
							&& extras[k2].kind == player.state[8]) {
						player.state[4] = 0;
						player.state[0] = 6;
						hitOrbiter = extras[k2];
					}
					if (player.state[0] < 10)
						spawnShadow(extras[k2], k2);
				}
				break;

			case 3: // '\003'
				for (int l2 = 0; l2 < extras.length; l2++) {
					extras[l2].velocityX = 0;
					extras[l2].velocityY += gravity2;
					extras[l2].applyVelocity();
					// An orbiter is dropped 100 px below the screen; the first to get there sets
					// chasing.
					if (extras[l2].y >= screenHeight + 100) {
						player.state[4] = 4;
						extras[l2].active = false;
						chasing = true;
					}
				}
				break;
		}
	}

// 游戏主界面类
    public boolean attackPending;
    public boolean charging;
    public boolean bounceHold;
    public boolean facingRight;
    public boolean ended;
    public int bonusTimer;
    public int attackTimer;

    // 按 player.state[6] 的阶段更新各类飞行物, 并检测它们与玩家的碰撞
    private void updatePhase() {
        int i;

        // Each case finishes its sequence by setting player.state[7] back to 0. The early returns
        // skip the rest of that pass.
        switch (player.state[6]) {
            case 2:
                for (i = 0; i < sprites2.length; i++) {
                    // Moving state[0] from 7 to 8 stops the same sprite being picked up again.
                    if (sprites2[i].kind == 15 && sprites2[i].state[0] == 7) {
                        if (player.extent[7] == 0) {
                            sprites2[i].active = true;
                            sprites2[i].state[0] = 8;
                            player.extent[7]++;
                            // The first placement goes 40 left of the player if that is past
                            // stats[2]; otherwise it goes 70 to the right. The second
                            // placement mirrors this with stats[0].
                            if (sprites2[playerIndex].x - 40 > sprites2[i].stats[2]) {
                                sprites2[i].setPosition(sprites2[playerIndex].x - 40, screenHeight);
                                if (sprites2[i].facing == 2) {
                                    sprites2[i].setMode((byte) 2);
                                }
                            } else {
                                sprites2[i].setPosition(sprites2[playerIndex].x + 70, screenHeight);
                                if (sprites2[i].facing == 0) {
                                    sprites2[i].setMode((byte) 2);
                                }
                            }
                        } else if (player.extent[7] == 1) {
                            sprites2[i].active = true;
                            sprites2[i].state[0] = 8;
                            player.extent[7]++;
                            if (sprites2[playerIndex].x + 40 < sprites2[i].stats[0]) {
                                sprites2[i].setPosition(sprites2[playerIndex].x + 40, screenHeight);
                                if (sprites2[i].facing == 0) {
                                    sprites2[i].setMode((byte) 2);
                                }
                            } else {
                                sprites2[i].setPosition(sprites2[playerIndex].x - 70, screenHeight);
                                if (sprites2[i].facing == 2) {
                                    sprites2[i].setMode((byte) 2);
                                }
                            }
                            // The first placement does not return, so both can happen in one call.
                            // Returning after the second ends this pass.
                            return;
                        } else if (player.extent[7] == -1) {
                            player.extent[7] = 0;
                            player.state[7] = 0;
                            return;
                        }
                    }
                }
                break;

            case 3:
                for (i = 0; i < coins.length; i++) {
                    switch (coins[i].state[0]) {
                        case 0:
                            // Spawning resets extent[8], so a later coin in the same loop sees 0.
                            // At most one coin starts per call. Because extent[8] rises once per
                            // call, the next spawn comes 11 calls later, and 10 coins at most per
                            // sequence.
                            if (player.extent[8] > 10 && player.extent[9] < 10) {
                                if (sprites2[playerIndex].facing == 0) {
                                    // The shift applies to the difference (shift binds looser than
                                    // minus), which centres the coin on the player. For width 40
                                    // and coin width 10 the offset is +15, plus the random spread.
                                    coins[i].setPosition(sprites2[playerIndex].x
                                            + (sprites2[playerIndex].width - coins[i].width >> 1)
                                            + DrawUtil.randomRange(-30, 10),
                                            screenHeight);
                                } else {
                                    coins[i].setPosition(sprites2[playerIndex].x
                                            + (sprites2[playerIndex].width - coins[i].width >> 1)
                                            + DrawUtil.randomRange(-10, 30),
                                            screenHeight);
                                }
                                // Coins rise in three steps: slowly at -256 until 11 above the
                                // map bottom (screenHeight), then fast at -1280 until 45 above it, then
                                // falling at 1280 until back at the bottom.
                                coins[i].state[0] = 1;
                                coins[i].velocityX = 0;
                                coins[i].velocityY = -256;
                                coins[i].active = true;
                                player.extent[8] = 0;
                                player.extent[9]++;
                            }
                            break;
                        case 1:
                            coins[i].applyVelocity();
                            if (coins[i].y < screenHeight - 11) {
                                coins[i].velocityX = 0;
                                coins[i].velocityY = -1280;
                                coins[i].state[0] = 2;
                            }
                            break;
                        case 2:
                            coins[i].applyVelocity();
                            if (coins[i].y < screenHeight - 45) {
                                coins[i].velocityX = 0;
                                coins[i].velocityY = 1280;
                                coins[i].state[0] = 3;
                            }
                            break;
                        case 3:
                            coins[i].applyVelocity();
                            if (coins[i].y >= screenHeight) {
                                coins[i].state[0] = 0;
                                coins[i].active = false;
                                // Finished sprites are parked at (screenWidth, screenHeight). The
                                // same point is used for every type in this method.
                                coins[i].setPosition(screenWidth, screenHeight);
                            }
                            break;
                        default:
                            break;
                    }
                    // 命中玩家: 扣血并进入受击状态
                    if (!bounceHold && !ended) {
                        // While attackPending is set and the player's frame is 6, the player's
                        // box 4 is tested instead of box 1.
                        if ((attackPending && sprites2[playerIndex].frame == 6 && Sprite.overlaps(sprites2[playerIndex], 4, coins[i], 0))
                                || ((!attackPending || sprites2[playerIndex].frame != 6) && Sprite.overlaps(sprites2[playerIndex], 1, coins[i], 0))) {
                            sprites2[playerIndex].state[4]--;
                            playEffect(0);
                            attackPending = false;
                            bonusTimer = 0;
                            charging = false;
                            bonusActive = false;
                            // The object's centre lies left of the player's centre here, so
                            // facingRight records the side the hit came from.
                            if (coins[i].x + (coins[i].width >> 1) < sprites2[playerIndex].x + (sprites2[playerIndex].width >> 1)) {
                                facingRight = true;
                            } else {
                                facingRight = false;
                            }
                            // Only when state[1] is 1 does the player get an upward velocityY of -1000.
                            // Otherwise vertical speed is zeroed.
                            if (sprites2[playerIndex].state[1] == 1) {
                                sprites2[playerIndex].velocityY = -1000;
                            } else {
                                sprites2[playerIndex].velocityY = 0;
                            }
                            // bounceHold skips every later hit test in this pass and in later
                            // calls until it is cleared. At most one hit lands per call, whichever
                            // sprite type caused it.
                            bounceHold = true;
                            attackTimer = 6;
                            sprites2[playerIndex].state[0] = 13;
                            sprites2[playerIndex].setFrame(sprites2[playerIndex].state[0], 0);
                        }
                    }
                }
                // This runs once per call, after the loop, which is why it measures calls rather
                // than coins.
                player.extent[8]++;
                if (player.extent[9] >= 10) {
                    boolean allCoinsGone = true;
                    for (i = 0; i < coins.length; i++) {
                        if (coins[i].active) {
                            allCoinsGone = false;
                        }
                    }
                    // Coins are counted only after all 10 have been spawned. Coins still in flight
                    // keep the sequence open.
                    if (allCoinsGone) {
                        player.extent[8] = 0;
                        player.extent[9] = 0;
                        player.state[7] = 0;
                        return;
                    }
                }
                break;

            case 4:
                for (i = 0; i < enemies.length; i++) {
                    switch (enemies[i].state[0]) {
                        case 0:
                            // state[17] moves through 0 (launch), 1 (in flight), 2 (fan out) and 3
                            // (cleanup). Only enemies 0 and 1 are launched here, with index 1
                            // advancing the state.
                            if (player.state[17] == 0) {
                                if (i == 0) {
                                    enemies[i].velocityX = DrawUtil.randomRange(-4, -1) << 8;
                                    enemies[i].velocityY = -1280;
                                    enemies[i].state[0] = 2;
                                    enemies[i].active = true;
                                    enemies[i].setPosition(hitOrbiter.x + (hitOrbiter.width - enemies[i].width >> 1),
                                            hitOrbiter.y + (hitOrbiter.height - enemies[i].height >> 1));
                                } else if (i == 1) {
                                    enemies[i].velocityX = DrawUtil.randomRange(1, 4) << 8;
                                    enemies[i].velocityY = -1280;
                                    enemies[i].state[0] = 2;
                                    enemies[i].active = true;
                                    enemies[i].setPosition(hitOrbiter.x + (hitOrbiter.width - enemies[i].width >> 1),
                                            hitOrbiter.y + (hitOrbiter.height - enemies[i].height >> 1));
                                    player.state[17] = 1;
                                }
                                enemies[i].setFrame(1, 0);
                            }
                            // Enemies 2 to 13 wait in state 0 for this. enemies[0] and enemies[1]
                            // are the two launchers, which are in state 2 or 3 by then.
                            if (player.state[17] == 2) {
                                // 从两个落地点向上扇形散开
                                if (i > 1 && i < 8) {
                                    enemies[i].setPosition(enemies[0].x, enemies[0].y);
                                    // The angle is 90 + (i - 1) * 180 / 7 in integer arithmetic. i
                                    // = 2..7 gives 115, 141, 167, 192, 218 and 244.
                                    enemies[i].velocityX = 10 * MathUtil.sin(90 + (i - 1) * 180 / 7);
                                    enemies[i].velocityY = 10 * MathUtil.cos(90 + (i - 1) * 180 / 7);
                                } else if (i > 7 && i < 14) {
                                    enemies[i].setPosition(enemies[1].x, enemies[1].y);
                                    // Subtracting 6 makes i = 8..13 reuse the same six angles as i
                                    // = 2..7, so both fans have the same shape.
                                    enemies[i].velocityX = 10 * MathUtil.sin(90 + (i - 6 - 1) * 180 / 7);
                                    enemies[i].velocityY = 10 * MathUtil.cos(90 + (i - 6 - 1) * 180 / 7);
                                }
                                enemies[i].active = true;
                                enemies[i].state[0] = 4;
                                enemies[i].setFrame(0, 0);
                                // Index 13 is the last fan sprite. Moving to 3 stops further fan
                                // spawns and lets the two landed launchers in state 3 be parked.
                                if (i == 13) {
                                    player.state[17] = 3;
                                }
                            }
                            break;
                        case 2:
                            enemies[i].animate();
                            enemies[i].velocityY += gravity2;
                            enemies[i].applyVelocity();
                            if (enemies[i].y >= screenHeight - enemies[i].height - 12) {
                                enemies[i].velocityX = 0;
                                enemies[i].velocityY = 0;
                                enemies[i].state[0] = 3;
                                enemies[i].active = false;
                                enemies[i].setPosition(enemies[i].x, screenHeight - enemies[i].height - 12);
                                // Either of the first two landing moves state[17] to 2. The fan
                                // then starts from wherever enemies[0] and enemies[1] are at that
                                // moment, even if one of them is still falling.
                                player.state[17] = 2;
                            }
                            break;
                        case 3:
                            // The two launchers wait here, already not active, until the fan is
                            // complete.
                            if (player.state[17] == 3) {
                                enemies[i].state[0] = 0;
                                enemies[i].active = false;
                                enemies[i].setPosition(screenWidth, screenHeight);
                            }
                            break;
                        case 4:
                            enemies[i].animate();
                            enemies[i].velocityY += gravity2;
                            enemies[i].applyVelocity();
                            if (enemies[i].y > screenHeight) {
                                enemies[i].state[0] = 0;
                                enemies[i].active = false;
                                enemies[i].setPosition(screenWidth, screenHeight);
                            }
                            break;
                        default:
                            break;
                    }
                    // Boxes follow the current animation. They are set after the state switch,
                    // which may have just changed it, and before the hit test.
                    if (enemies[i].animation == 0) {
                        enemies[i].setBox(0, 3, 0, 0, 5, 6);
                    } else if (enemies[i].animation == 1) {
                        enemies[i].setBox(0, 3, -5, -5, 15, 15);
                    }
                    if (!bounceHold && !ended) {
                        if ((attackPending && sprites2[playerIndex].frame == 6 && Sprite.overlaps(sprites2[playerIndex], 4, enemies[i], 0))
                                || ((!attackPending || sprites2[playerIndex].frame != 6) && Sprite.overlaps(sprites2[playerIndex], 1, enemies[i], 0))) {
                            sprites2[playerIndex].state[4]--;
                            playEffect(0);
                            attackPending = false;
                            bonusTimer = 0;
                            charging = false;
                            bonusActive = false;
                            if (enemies[i].x + (enemies[i].width >> 1) < sprites2[playerIndex].x + (sprites2[playerIndex].width >> 1)) {
                                facingRight = true;
                            } else {
                                facingRight = false;
                            }
                            if (sprites2[playerIndex].state[1] == 1) {
                                sprites2[playerIndex].velocityY = -1000;
                            } else {
                                sprites2[playerIndex].velocityY = 0;
                            }
                            bounceHold = true;
                            attackTimer = 6;
                            sprites2[playerIndex].state[0] = 13;
                            sprites2[playerIndex].setFrame(sprites2[playerIndex].state[0], 0);
                        }
                    }
                }
                // State 3 alone is not enough to finish; every fan sprite must also have left the
                // screen.
                if (player.state[17] == 3) {
                    boolean allEnemiesGone = true;
                    for (i = 0; i < enemies.length; i++) {
                        if (enemies[i].active) {
                            allEnemiesGone = false;
                        }
                    }
                    if (allEnemiesGone) {
                        player.state[7] = 0;
                        player.state[17] = 0;
                    }
                }
                break;

            case 5:
                for (i = 0; i < enemies.length; i++) {
                    switch (enemies[i].state[0]) {
                        case 0:
                            // This uses the same cadence as the coins: at most one spawn per call,
                            // every 11 calls, and 10 in total counted by extent[11].
                            if (player.extent[10] > 10 && player.extent[11] < 10) {
                                // When player's centre is left of sprites2[playerIndex]'s centre,
                                // velocityX is drawn from -2..15, so mostly rightward. Otherwise it is
                                // drawn from -15..2.
                                if (player.x + (player.width >> 1) < sprites2[playerIndex].x + (sprites2[playerIndex].width >> 1)) {
                                    enemies[i].velocityX = DrawUtil.randomRange(-2, 15) << 8;
                                } else {
                                    enemies[i].velocityX = DrawUtil.randomRange(-15, 2) << 8;
                                }
                                enemies[i].velocityY = 0;
                                enemies[i].state[0] = 1;
                                enemies[i].setFrame(0, 0);
                                enemies[i].active = true;
                                enemies[i].setPosition(hitOrbiter.x + (hitOrbiter.width - enemies[i].width >> 1),
                                        hitOrbiter.y + (hitOrbiter.height - enemies[i].height >> 1));
                                player.extent[10] = 0;
                                player.extent[11]++;
                            }
                            break;
                        case 1:
                            enemies[i].animate();
                            // 水平速度逐帧衰减到 0
                            if (enemies[i].velocityX > 0) {
                                enemies[i].velocityX -= 256;
                            } else if (enemies[i].velocityX < 0) {
                                enemies[i].velocityX += 256;
                            }
                            enemies[i].applyVelocity();
                            // velocityX is 0 only once the decay has finished. The sprite then switches
                            // to a steady fall with velocityY 512.
                            if (enemies[i].velocityX == 0) {
                                enemies[i].velocityY = 512;
                                enemies[i].state[0] = 2;
                            }
                            break;
                        case 2:
                            enemies[i].animate();
                            // 下落时左右摆动
                            enemies[i].velocityX = MathUtil.sin(15 * (scene.tick + i)) * 3;
                            enemies[i].applyVelocity();
                            if (enemies[i].y >= screenHeight) {
                                enemies[i].state[0] = 0;
                                enemies[i].active = false;
                                enemies[i].setPosition(screenWidth, screenHeight);
                            }
                            break;
                        default:
                            break;
                    }
                    if (enemies[i].animation == 0) {
                        enemies[i].setBox(0, 3, 0, 0, 5, 6);
                    } else if (enemies[i].animation == 1) {
                        enemies[i].setBox(0, 3, -5, -5, 15, 15);
                    }
                    if (!bounceHold && !ended) {
                        if ((attackPending && sprites2[playerIndex].frame == 6 && Sprite.overlaps(sprites2[playerIndex], 4, enemies[i], 0))
                                || ((!attackPending || sprites2[playerIndex].frame != 6) && Sprite.overlaps(sprites2[playerIndex], 1, enemies[i], 0))) {
                            sprites2[playerIndex].state[4]--;
                            playEffect(0);
                            attackPending = false;
                            bonusTimer = 0;
                            charging = false;
                            bonusActive = false;
                            if (enemies[i].x + (enemies[i].width >> 1) < sprites2[playerIndex].x + (sprites2[playerIndex].width >> 1)) {
                                facingRight = true;
                            } else {
                                facingRight = false;
                            }
                            if (sprites2[playerIndex].state[1] == 1) {
                                sprites2[playerIndex].velocityY = -1000;
                            } else {
                                sprites2[playerIndex].velocityY = 0;
                            }
                            bounceHold = true;
                            attackTimer = 6;
                            sprites2[playerIndex].state[0] = 13;
                            sprites2[playerIndex].setFrame(sprites2[playerIndex].state[0], 0);
                        }
                    }
                }
                player.extent[10]++;
                // This ends only after all 10 spawns and once every spawned sprite has fallen past
                // screenHeight.
                if (player.extent[11] >= 10) {
                    boolean allDead = true;
                    for (i = 0; i < enemies.length; i++) {
                        if (enemies[i].active) {
                            allDead = false;
                        }
                    }
                    if (allDead) {
                        player.extent[10] = 0;
                        player.extent[11] = 0;
                        player.state[7] = 0;
                        return;
                    }
                }
                break;

            case 6:
                for (i = 0; i < bullets.length; i++) {
                    switch (bullets[i].state[0]) {
                        case 0:
                            bullets[i].animate();
                            bullets[i].velocityY += gravity2;
                            bullets[i].applyVelocity();
                            if (bullets[i].y >= screenHeight - bullets[i].height - 12) {
                                bullets[i].velocityX = 0;
                                bullets[i].velocityY = 0;
                                bullets[i].state[0] = 1;
                                bullets[i].setFrame(1, 0);
                                bullets[i].setPosition(bullets[i].x, screenHeight - bullets[i].height - 12);
                                // 记录落点在玩家的哪一侧
                                if (i == 0) {
                                    if (bullets[i].x + (bullets[i].width >> 1) > sprites2[playerIndex].x + (sprites2[playerIndex].width >> 1)) {
                                        // The side is recorded once, at landing. The chain
                                        // placement below reads it on every later piece.
                                        player.state[12] = 0;
                                    } else {
                                        player.state[12] = 1;
                                    }
                                } else if (i == 1) {
                                    if (bullets[i].x + (bullets[i].width >> 1) > sprites2[playerIndex].x + (sprites2[playerIndex].width >> 1)) {
                                        player.state[13] = 0;
                                    } else {
                                        player.state[13] = 1;
                                    }
                                    // Bullet 1 landing sets state[9] to 2. That starts extent[6]
                                    // after the loop and blocks relaunching in state 2.
                                    player.state[9] = 2;
                                }
                            }
                            break;
                        case 1:
                            // When the animation ends, the bullet becomes free again (state 2, not
                            // active). Chain placement and case 7 spawning reuse it from there.
                            if (bullets[i].advanceFrame()) {
                                bullets[i].state[0] = 2;
                                bullets[i].active = false;
                                bullets[i].setPosition(screenWidth, screenHeight);
                            }
                            break;
                        case 2:
                            if (player.state[9] == 0) {
                                // state[9] stays 0 only until bullet 1 is launched. After that the
                                // launch runs once per sequence, and state[10] and state[11]
                                // become the first links of each chain.
                                if (i == 0) {
                                    player.state[10] = i;
                                    bullets[i].velocityX = -768;
                                    bullets[i].velocityY = -1280;
                                    bullets[i].state[0] = 0;
                                    bullets[i].setFrame(0, 0);
                                    bullets[i].active = true;
                                    bullets[i].setPosition(hitOrbiter.x + (hitOrbiter.width - bullets[i].width >> 1),
                                            hitOrbiter.y + (hitOrbiter.height - bullets[i].height >> 1));
                                } else if (i == 1) {
                                    player.state[11] = i;
                                    bullets[i].velocityX = 768;
                                    bullets[i].velocityY = -1280;
                                    bullets[i].state[0] = 0;
                                    bullets[i].setFrame(0, 0);
                                    bullets[i].active = true;
                                    bullets[i].setPosition(hitOrbiter.x + (hitOrbiter.width - bullets[i].width >> 1),
                                            hitOrbiter.y + (hitOrbiter.height - bullets[i].height >> 1));
                                    player.state[9] = 1;
                                }
                            }
                            // 偶数与奇数下标各自沿地面接续上一个的位置向外延伸
                            if (player.extent[6] > 2 && (player.state[15] == 0 || player.state[16] == 0)) {
                                if (i % 2 == 0) {
                                    if (player.state[12] == 0) {
                                        // state[12] == 0 means bullet 0 landed right of the
                                        // player's centre, so this chain steps leftward from it (x
                                        // - width). A 1 makes it step rightward.
                                        bullets[i].setPosition(bullets[player.state[10]].x - bullets[i].width, screenHeight - bullets[i].height - 12);
                                    } else {
                                        bullets[i].setPosition(bullets[player.state[10]].x + bullets[i].width, screenHeight - bullets[i].height - 12);
                                    }
                                    player.state[10] = i;
                                    if (isOffScreen(bullets[i])) {
                                        player.state[15] = 1;
                                    }
                                } else {
                                    if (player.state[13] == 0) {
                                        // Odd pieces overlap their predecessor by 4, so this chain
                                        // advances width - 4 per piece. Even pieces advance a full
                                        // width.
                                        bullets[i].setPosition(bullets[player.state[11]].x - bullets[i].width + 4, screenHeight - bullets[i].height - 12);
                                    } else {
                                        bullets[i].setPosition(bullets[player.state[11]].x + bullets[i].width - 4, screenHeight - bullets[i].height - 12);
                                    }
                                    player.state[11] = i;
                                    // extent[6] is reset only after an odd piece is placed. A
                                    // pass can therefore place several even pieces but only one
                                    // odd piece, and the next pair waits three more calls for
                                    // extent[6] to pass 2 again.
                                    player.extent[6] = 0;
                                    if (isOffScreen(bullets[i])) {
                                        player.state[16] = 1;
                                    }
                                }
                                bullets[i].active = true;
                                bullets[i].velocityX = 0;
                                bullets[i].velocityY = 0;
                                bullets[i].state[0] = 1;
                                bullets[i].setFrame(1, 0);
                            }
                            break;
                        default:
                            break;
                    }
                    if (bullets[i].animation == 0) {
                        bullets[i].setBox(0, 3, 1, 1, 16, 14);
                    } else if (bullets[i].animation == 1) {
                        // While animation 1 plays, the box changes with frame. Frames 2 and 3
                        // give the tallest box, reaching 30 above the sprite.
                        switch (bullets[i].frame) {
                            case 1:
                            case 4:
                                bullets[i].setBox(0, 3, 3, -12, 12, 28);
                                break;
                            case 2:
                            case 3:
                                bullets[i].setBox(0, 3, 2, -30, 14, 46);
                                break;
                            case 0:
                            case 5:
                                bullets[i].setBox(0, 3, 4, -4, 10, 20);
                                break;
                            default:
                                break;
                        }
                    }
                    if (!bounceHold && !ended) {
                        if ((attackPending && sprites2[playerIndex].frame == 6 && Sprite.overlaps(sprites2[playerIndex], 4, bullets[i], 0))
                                || ((!attackPending || sprites2[playerIndex].frame != 6) && Sprite.overlaps(sprites2[playerIndex], 1, bullets[i], 0))) {
                            sprites2[playerIndex].state[4]--;
                            playEffect(0);
                            attackPending = false;
                            bonusTimer = 0;
                            charging = false;
                            bonusActive = false;
                            if (bullets[i].x + (bullets[i].width >> 1) < sprites2[playerIndex].x + (sprites2[playerIndex].width >> 1)) {
                                facingRight = true;
                            } else {
                                facingRight = false;
                            }
                            if (sprites2[playerIndex].state[1] == 1) {
                                sprites2[playerIndex].velocityY = -1000;
                            } else {
                                sprites2[playerIndex].velocityY = 0;
                            }
                            bounceHold = true;
                            attackTimer = 6;
                            sprites2[playerIndex].state[0] = 13;
                            sprites2[playerIndex].setFrame(sprites2[playerIndex].state[0], 0);
                        }
                    }
                }
                if (player.state[9] == 2) {
                    player.extent[6]++;
                }
                if (player.state[15] == 1 && player.state[16] == 1) {
                    boolean allGone = true;
                    for (i = 0; i < bullets.length; i++) {
                        if (bullets[i].active) {
                            allGone = false;
                        }
                    }
                    // state[10] to state[13] are not reset here. The next launch and landing
                    // overwrite them before the chain reads them.
                    if (allGone) {
                        player.state[7] = 0;
                        player.extent[6] = 0;
                        player.state[9] = 0;
                        player.state[14] = 0;
                        player.state[15] = 0;
                        player.state[16] = 0;
                        return;
                    }
                }
                break;

            case 7:
                for (i = 0; i < bullets.length; i++) {
                    switch (bullets[i].state[0]) {
                        case 0:
                            bullets[i].animate();
                            bullets[i].velocityY += gravity2;
                            bullets[i].applyVelocity();
                            if (bullets[i].y >= screenHeight - bullets[i].height - 12) {
                                bullets[i].velocityX = 0;
                                bullets[i].velocityY = 0;
                                bullets[i].state[0] = 1;
                                bullets[i].setFrame(1, 0);
                                bullets[i].setPosition(bullets[i].x, screenHeight - bullets[i].height - 12);
                            }
                            break;
                        case 1:
                            if (bullets[i].advanceFrame()) {
                                // In this case state 2 means idle. The bullet waits there to be
                                // respawned.
                                bullets[i].state[0] = 2;
                                bullets[i].active = false;
                                bullets[i].setPosition(screenWidth, screenHeight);
                            }
                            break;
                        case 2:
                            // A lower threshold than cases 3 and 5: extent[4] > 8 means one spawn
                            // every 9 calls, up to 10 spawns.
                            if (player.extent[4] > 8 && player.extent[5] < 10) {
                                // velocityX is drawn from 0..4 or -4..0 (shifted by 8), which throws the
                                // bullet toward the player's side.
                                if (player.x + (player.width >> 1) < sprites2[playerIndex].x + (sprites2[playerIndex].width >> 1)) {
                                    bullets[i].velocityX = DrawUtil.randomRange(0, 4) << 8;
                                } else {
                                    bullets[i].velocityX = DrawUtil.randomRange(-4, 0) << 8;
                                }
                                bullets[i].velocityY = -1280;
                                bullets[i].state[0] = 0;
                                bullets[i].setFrame(0, 0);
                                bullets[i].active = true;
                                bullets[i].setPosition(hitOrbiter.x + (hitOrbiter.width - bullets[i].width >> 1),
                                        hitOrbiter.y + (hitOrbiter.height - bullets[i].height >> 1));
                                player.extent[4] = 0;
                                player.extent[5]++;
                            }
                            break;
                        default:
                            break;
                    }
                    if (bullets[i].animation == 0) {
                        bullets[i].setBox(0, 3, 1, 1, 16, 14);
                    } else if (bullets[i].animation == 1) {
                        switch (bullets[i].frame) {
                            case 1:
                            case 4:
                                bullets[i].setBox(0, 3, 3, -12, 12, 28);
                                break;
                            case 2:
                            case 3:
                                bullets[i].setBox(0, 3, 2, -30, 14, 46);
                                break;
                            case 0:
                            case 5:
                                bullets[i].setBox(0, 3, 4, -4, 10, 20);
                                break;
                            default:
                                break;
                        }
                    }
                    if (!bounceHold && !ended) {
                        if ((attackPending && sprites2[playerIndex].frame == 6 && Sprite.overlaps(sprites2[playerIndex], 4, bullets[i], 0))
                                || ((!attackPending || sprites2[playerIndex].frame != 6) && Sprite.overlaps(sprites2[playerIndex], 1, bullets[i], 0))) {
                            sprites2[playerIndex].state[4]--;
                            playEffect(0);
                            attackPending = false;
                            bonusTimer = 0;
                            charging = false;
                            bonusActive = false;
                            if (bullets[i].x + (bullets[i].width >> 1) < sprites2[playerIndex].x + (sprites2[playerIndex].width >> 1)) {
                                facingRight = true;
                            } else {
                                facingRight = false;
                            }
                            if (sprites2[playerIndex].state[1] == 1) {
                                sprites2[playerIndex].velocityY = -1000;
                            } else {
                                sprites2[playerIndex].velocityY = 0;
                            }
                            bounceHold = true;
                            attackTimer = 6;
                            sprites2[playerIndex].state[0] = 13;
                            sprites2[playerIndex].setFrame(sprites2[playerIndex].state[0], 0);
                        }
                    }
                }
                player.extent[4]++;
                // This ends only after all 10 spawns and once every bullet has finished its
                // landing animation.
                if (player.extent[5] >= 10) {
                    boolean allDead = true;
                    for (i = 0; i < bullets.length; i++) {
                        if (bullets[i].active) {
                            allDead = false;
                        }
                    }
                    if (allDead) {
                        player.extent[4] = 0;
                        player.extent[5] = 0;
                        player.state[7] = 0;
                        return;
                    }
                }
                break;

            default:
                break;
        }
    }

    // 首次通过本关时记录并累计, 然后保存
    private void writeRecord() {
        // The flag index is stage2 + 1, so stage 1 uses flag 2. coins2 rises only the first time a
        // stage's flag is set.
        if (MainCanvas.getSaveByte(2 + stage2 - 1) == 0) {
            MainCanvas.setSaveByte(2 + stage2 - 1, 1);
            coins2++;
            MainCanvas.setSaveInt(2, coins2);
        }
        // stage2 is stored and saved on every call, even when the flag was already set.
        MainCanvas.setSaveInt(1, stage2);
        MainCanvas.saveData();
    }

    private void clearRecord() {
        // This must run before stage2 is cleared, because writeRecord reads stage2.
        writeRecord();
        stage2 = 0;
        MainCanvas.requestScreen(6);
    }

    private static final int ST_ENTERING = 0;
    private static final int ST_FADE_OUT = 5;
    private static final int RESULT_SPEAK_A = 1;
    private static final int RESULT_SPEAK_B = 2;

    private static final int PHASE_IDLE = 1;
    private static final int PHASE_INTERACT = 2;

    private static final int FRAME_ENEMY = 3;

    private static final int SAVE_BY_EVENT = 3;
    private static final int SAVE_IS_ALREADY_BUY_PARTY = 5;


    public int lastKey;
    public Sprite active;
    public int hintTimer;
    public boolean climbing;
    public boolean attackQueued;
    public boolean cleared;
    public boolean driftingRight;
    public boolean paused;
    public boolean airborne;
    public int animFrame;
    public int fallTimer;
    // Coins needed to enter stage n (a door's number, or stage2 + 1 in nextStage); a first clear
    // gives one coin, so the stages open in order. Entry 17 only guards nextStage on stage 16.
    public byte[] costs = { 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };

    private void nextStage() {
        writeRecord();
        // Needs costs.length > stage2 + 1. When the next stage is affordable, stages 4 and 8 first
        // show a one-off dialog (gated by save bytes 5 and 9) instead of advancing.
        if (coins2 >= costs[stage2 + 1]) {
            if (stage2 + 1 == 4 && MainCanvas.getSaveByte(SAVE_IS_ALREADY_BUY_PARTY) == 0) {
                dialogState = RESULT_SPEAK_A;
                MainCanvas.setSaveInt(SAVE_BY_EVENT, dialogState);
                dialogBox.height = MainCanvas.viewHeight;
                dialogBox.setText(messages[4]);
                focus = sprites2[playerIndex];
                bannerVisible = true;
                stage = ST_ENTERING;
                phase2 = PHASE_INTERACT;
            } else if (stage2 + 1 == 8 && MainCanvas.getSaveByte(9) == 0) {
                dialogState = RESULT_SPEAK_B;
                MainCanvas.setSaveInt(SAVE_BY_EVENT, dialogState);
                dialogBox.height = MainCanvas.viewHeight;
                dialogBox.setText(messages[5]);
                focus = sprites2[playerIndex];
                bannerVisible = true;
                stage = ST_ENTERING;
                phase2 = PHASE_INTERACT;
            } else {
                stage2++;
                MainCanvas.requestScreen(6);
            }
        } else {
            // Not enough coins: jump to the first stage whose cleared byte (bytes 2 to 17) is
            // still 0. If all 16 are set, nothing is requested and stage2 stays unchanged.
            for (int id = 0; id < 16; ++id) {
                if (MainCanvas.getSaveByte(2 + id) == 0) {
                    stage2 = id + 1;
                    MainCanvas.requestScreen(6);
                    break;
                }
            }
        }

    }
   private Sprite createGoalUnit(int x, int y, int lane, int state) {
SpriteSheet sheet = new SpriteSheet();

        for (int k = 0; k < 7; ++k) {
            // Loads images FRAME_ENEMY + 61 through FRAME_ENEMY + 67, which are indices 64 to 70
            // of MainCanvas.images.
            sheet.addFrame(MainCanvas.images[FRAME_ENEMY + 61 + k]);
        }

        active = new Sprite(sheet, 90, 7, 2);

        // per-frame offsets
        for (int k = 0; k < 2; k++) {
            active.addFrame(0, 0, k, 0);
        }
        active.addFrame( 0, 7, 2, 0);
        active.addFrame( -4, 4, 3, 0);
        active.addFrame( -4, 4, 4, 0);
        active.addFrame( 0, 0, 5, 0);
        active.addFrame(2, 1, 6, 0);

        active.addBox( 3, 3, 0, 10, 27);

        // animation sequences
        active.defineAnimation(0,new byte[]{0});
        active.appendAnimation(new byte[]{1});
        active.appendAnimation(new byte[]{2});
        active.appendAnimation(new byte[]{3,3,3,4,4,4});
        active.appendAnimation(new byte[]{5});
        active.appendAnimation(new byte[]{6});

        active.state = new int[4];
        active.stats = new int[4];
        active.stats[0] = x;
        active.stats[1] = y;
        active.stats[2] = lane;
        active.stats[3] = state;
        active.solid = false;


        initUnit(active);

        return active;




    }
    /**
     * Restores the spawn position from stats. state[1] = -1 means no carrier has been picked yet.
     */
    private static void initUnit(Sprite goal) {
        goal.setPosition(goal.stats[0], goal.stats[1]);
        goal.state[0] = 0;
        goal.state[1] = -1;
        goal.state[2] = 0;
        goal.state[3] = 0;

       if (goal.facing == 0) {
            goal.setMode((byte) 2);
        }
    }

     private void updateState() {
        switch (active.state[0]) {
            case 0:
                // Turns toward the player only when the player is to the left and the unit has
                // facing 2.
                if (sprites2[playerIndex].x < active.x && this.active.facing == 2) {
                    this.active.setMode((byte) 2);
                bannerVisible = false;
                hintTimer = 0;
                }

                // Scans from the last index, so when several kind-15 sprites overlap, the highest
                // index is taken. The release loop in case 2 scans upward instead.
                for (int k = this.sprites2.length - 1; k >= 0; k--) {
                    if (this.sprites2[k].kind == 15 && Sprite.overlaps(this.active, 1, this.sprites2[k], 1)) {
                        this.active.state[0] = 1;
                        this.active.state[1] = k;
                        this.sprites2[k].setMode((byte) 2);
                        break;
                    }
                }
                return;
            case 1:
                this.active.setFrame(1, 0);
                this.active.setPosition(this.sprites2[this.active.state[1]].x + 1, this.sprites2[this.active.state[1]].y + 1);

                // stats[2] acts as an x threshold here. State 6 has no case in this switch, so
                // the unit stays inert until it is reset.
                if (this.active.x >= this.active.stats[2]) {
                    this.active.state[0] = 6;
                    this.active.active = false;
                    this.sprites2[this.active.state[1]].state[0] = 7;
                }
                break;
            case 2:
                // Clearing forceRedraw below makes this trigger fire once per arming.
                if (this.forceRedraw && Sprite.overlaps(this.active, 1, this.sprites2[this.playerIndex], 1)) {
                    this.active.state[0] = 8;

                     dialogBox.height = MainCanvas.viewHeight;
                     dialogBox.setText(messages[7]);
                     bannerVisible = true;
                     hintTimer = 0;
                     focus = sprites2[playerIndex];

                     forceRedraw = false;

                     playEffect(0);

                     attackPending = false;
                     bonusTimer = 0;
                     charging = false;
                     bonusActive = false;
                     if (this.active.x <= this.sprites2[this.playerIndex].x) {
                        this.facingRight = true;
                    } else {
                        this.facingRight = false;
                    }

                    // A velocityY of -1000 is applied only while the player's state[1] is 1;
                    // otherwise velocityY is cleared.
                    if (this.sprites2[this.playerIndex].state[1] == 1) {
                        this.sprites2[this.playerIndex].velocityY = -1000;
                    } else {
                        this.sprites2[this.playerIndex].velocityY = 0;
                    }

                    this.bounceHold = true;
                    attackTimer = 6;

                    this.sprites2[this.playerIndex].state[0] = 13;
                    // The player's state value doubles as its animation index (13).
                    this.sprites2[this.playerIndex].setFrame(this.sprites2[this.playerIndex].state[0] , 0);
                    this.active.active = false;

                    // only the first unit of kind 15 is released
                    for (int k = 0; k < this.sprites2.length; k++) {
                        if (this.sprites2[k].kind == 15) {
                            this.sprites2[k].setPosition(this.active.x, this.sprites2[k].stats[1]);
                            this.sprites2[k].active = true;
                            this.sprites2[k].state[0] = 1;
                            this.sprites2[k].state[1] = 1;
                            this.sprites2[k].state[2] = 3;
                            this.sprites2[k].state[3] = 0;
                            this.sprites2[k].extent[0] = 0;
                            this.sprites2[k].extent[1] = 0;
                            this.sprites2[k].setFrame(1, 0);
                            if (this.facingRight && this.sprites2[k].facing == 2) {
                                this.sprites2[k].setMode((byte) 2);
                            }
                            else if (!this.facingRight && this.sprites2[k].facing == 0) {
                                this.sprites2[k].setMode((byte) 2);
                            }
                            break;
                        }
                    }
                }
                break;
            case 3:
                this.active.animate();
                break;
            case 4:
                this.active.shift(0, 2);
                // Falls 2 px per update until its bottom edge is 18 px above the screen bottom.
                // For example, with screenHeight 320 and height 30, it stops once y >= 272.
                if (this.active.y >= this.screenHeight - 18 - this.active.height) {
                    this.active.state[0] = ST_FADE_OUT;
                    // ST_FADE_OUT is used both as the state and as the animation index.
                    this.active.setFrame(ST_FADE_OUT, 0);
                    this.sprites2[this.playerIndex].active = false;
                    loadText(5);
                    lastKey = 0;
                    advanceDialog();
                    bannerVisible = true;
                }
                break;
            case 5:

                // Stage n's cleared flag is byte 2 + n - 1, matching the scan in nextStage. The
                // guard awards the coin only on the first clear, even though this case runs on
                // every update.
                if (MainCanvas.getSaveByte(2 + stage2 - 1) == 0) {
                    MainCanvas.setSaveByte(2 + stage2 - 1, 1); coins2++;
                    MainCanvas.setSaveInt(2, coins2);
                }

                MainCanvas.setSaveInt(1, stage2);
                MainCanvas.saveData();


                updateAll();


                MainCanvas.requestScreen(2);

                break;
            case 7:
                // Waits out any screen transition. It then flips on every 12th frame count until
                // state[2] reaches 4, which takes about 48 frames, and finally holds for 8 more
                // updates before returning to idle.
                if (! MainCanvas.isTransitioning()) {
                    if (this.active.state[2] < 4) {
                        if (MainCanvas.getFrameCount() % 12 == 0) {
                            this.active.setMode((byte) 2);
                            this.active.state[2]++;
                        }
                    }
                    else {
                        this.active.state[3]++;
                        if (this.active.state[3] >= 8) {
                             advanceDialog();

                            phase2 = PHASE_IDLE;
                            this.active.state[0] = 0;
                        }
                    }
                }
                break;

            case 8: {
                    boolean ok = true;
                    // Moves to stage 4 only once every sprite other than the player is inactive.
                    for (int k = 0; k < sprites2.length; k++) {
                        if (k != playerIndex && sprites2[k].active) {
                            ok = false;
                        }
                    }
                    if (ok ) {
                        stage = 4;
                     }
                }
                break;
                   }
    }
  private Sprite createEnemyUnit(int size, int x, int y, int lane, int state) {
        SpriteSheet sheet = new SpriteSheet();

        for (int k = 0; k < 29; ++k) {
            // Loads images FRAME_ENEMY + 7 through FRAME_ENEMY + 35, which are indices 10 to 38.
            sheet.addFrame(MainCanvas.images[FRAME_ENEMY + 7 + k]);
        }

        Sprite unit = new Sprite(sheet, size, 29, 6);

        // per-frame offsets
        for (int k = 0; k < 29; k++) {
            unit.addFrame(0, 0, k, 0);
        }
        unit.addBox( 3, 6, 0, 10, 30);
        unit.addBox( 3, 6, 29, 10, 1);
        unit.addBox( 3, 6, 30, 10, 1);
        unit.addBox( 3, 7, 2, 16, 12);
        unit.addBox( 3, 0, 14, 21, 14);

        // animation sequences
        unit.defineAnimation(0,new byte[]{0});
        unit.appendAnimation(new byte[]{2,2,2,2,3,3,3,3,14,14,15,15,16,16,17,17,18,18,19,19,12,12,13,13});
        unit.appendAnimation(new byte[]{20,20,21,21});
        unit.appendAnimation(new byte[]{9,9,10,10});
        unit.appendAnimation(new byte[]{10,10,11,11});
        unit.appendAnimation(new byte[]{2,2,3,3});
        unit.appendAnimation(new byte[]{9,9,10});
        unit.appendAnimation(new byte[]{4,5,5,6,6,7,7,8,8});
        unit.appendAnimation(new byte[]{4});
        unit.appendAnimation(new byte[]{1,1,1,1,0,0,0,0});
        unit.appendAnimation(new byte[]{22,22,22,22,23,23,23,23,24,24,24,24});
        unit.appendAnimation(new byte[]{25,25,25,26,26,26,27});
        unit.appendAnimation(new byte[]{9,9});
        unit.appendAnimation(new byte[]{28});

        unit.state = new int[5];
        unit.stats = new int[5];
        unit.stats[0] = x;
        unit.stats[1] = y;
        unit.stats[2] = lane;
        unit.stats[3] = state;
        unit.stats[4] = difficulty;



        resetUnit(unit);

        return unit;
    }

    private void resetUnit(Sprite unit) {
        unit.setPosition(unit.stats[0], unit.stats[1]);
        unit.state[0] = 0;
        unit.state[1] = 1;
        unit.state[2] = 0;
        unit.state[3] = 0;
        // Uses the current difficulty field, not stats[4] captured at creation.
        unit.state[4] = difficulty;

        unit.setFrame(0, 0);
        // With comboEnabled set, the unit keeps facing 0.
        if (! comboEnabled && unit.facing == 0) {
            unit.setMode((byte) 2);
        }
        // Besides the unit, this resets the screen-wide movement and attack flags, so respawning
        // the unit also resets the player-side state. attackQueued is the only flag set to true.
        climbing = false;
        attackQueued = true;
        cleared = false;
        driftingRight = false;
        paused = false;
        airborne = false;
        attackPending = false;
        charging = false;
        bounceHold = false;
        facingRight = false;
        bonusActive = false;
        ended = false;
        cleared = false;
        driftingRight = false;
        animFrame = 0;
        bonusTimer = 0;
        attackTimer = 0;
        fallTimer = 0;
    }

     /**
      * True if the key is either held or pressed.
      */
     private static boolean isInputActive(int lastKeyPressed) {
        if (MainCanvas.isHeld(lastKeyPressed) || MainCanvas.isPressed(lastKeyPressed)) {
            return true;
        }


        return false;
    }


	public int comboStep;

	public int knockSpeed;
	public int knockSpeedAlt;
	public int deathY;


	private void updatePlayer(final int ID)
	{
		// Standing within 7 by 5 pixels of stats[2], stats[3] and pressing the key sets stage 4
		// before anything else runs this tick.
		if (Math.abs(sprites2[ID].x - sprites2[ID].stats[2]) < 7 && Math.abs(sprites2[ID].y - sprites2[ID].stats[3]) < 5 && MainCanvas.isPressed(266276))
		{
			stage = 4;
			return;
		}

		// ease the displayed health bar towards the player's current health
		if (combo > background.getWidth() * sprites2[playerIndex].state[4] / sprites2[playerIndex].stats[4])
			combo -= Math.max(((combo - background.getWidth() * sprites2[playerIndex].state[4] / sprites2[playerIndex].stats[4]) >> 1), 1);
		else if (combo < background.getWidth() * sprites2[playerIndex].state[4] / sprites2[playerIndex].stats[4])
			combo += Math.max(((background.getWidth() * sprites2[playerIndex].state[4] / sprites2[playerIndex].stats[4] - combo) >> 1), 1);

		// While player is null, bonusCount counts ticks since the last hit, since hits reset it to
		// 0. After 30 ticks aimTarget is dropped.
		if (player == null)
		{
			++bonusCount;

			if (bonusCount > 30)
				aimTarget = null;
		}

		if (stage2 != 0 && sprites2[ID].state[2] != 0)
			spawnEffect(sprites2[ID].state[2], sprites2[ID].x, sprites2[ID].y, sprites2[ID].width, sprites2[ID].height);

		// In state[1] 5 the sprite rises 1 pixel and moves 1 sideways each tick until its
		// animation ends, which sets stage 3. The early return skips gravity and collisions.
		if (sprites2[ID].state[1] == 5)
		{
			DrawUtil.percent = 100;

			sprites2[ID].shift(0, -1);

			if (sprites2[ID].facing == 0)
				scene.moveSprite(ID, 0, 1, 0);
			else
				scene.moveSprite(ID, 0, -1, 0);

			if (sprites2[ID].advanceFrame())
				stage = 3;

			return;
		}

		if (sprites2[ID].state[1] == 1)
		{
			// While paused2 is set, the method returns before ground checks, collisions and the
			// final vertical move, so the sprite is frozen.
			if (paused2)
			{
				if (MainCanvas.isPressed(1))
					paused2 = false;

				return;
			}

			if (MainCanvas.isPressed(1))
				paused2 = true;

			// The standing box is set every tick. If it is blocked, the shorter crouch box is kept
			// and the sprite is forced into state 6, returning before input and gravity.
			sprites2[ID].setBox(1, 3, 6, 0, 10, 30);

			if (scene.collidesWithTiles(ID, 1, 0, 1))
			{
				sprites2[ID].setBox(1, 3, 6, 15, 10, 15);
				sprites2[ID].state[0] = 6;
				sprites2[ID].setFrame(sprites2[ID].state[0], 2);
				return;
			}

			// Scripted sequence driven by comboStep, which grows by one per hit taken. Step 1
			// walks right, step 2 jumps right, step 3 leaves the screen.
			if (comboEnabled && !bounceHold)
			{
				if (comboStep == 1)
				{
					charging = false;

					scene.moveSprite(ID, 0, 3, 0);

					if (sprites2[ID].facing == 0)
					{
						sprites2[ID].setMode((byte) 2);
						sprites2[ID].setFrame(1, 0);
						climbing = true;
					}
					else
					{
						if (sprites2[ID].frame > 8)
							climbing = false;
						else if (!climbing)
							sprites2[ID].setFrame(1, 8);
					}

					sprites2[ID].state[0] = 1;
				}
				else if (comboStep == 2)
				{
					charging = false;
					airborne = true;
					paused = false;
					attackQueued = false;
					driftingRight = true;
					sprites2[ID].velocityY = -knockSpeed;

					sprites2[ID].setFrame(7, 0);
					sprites2[ID].state[0] = 7;

					sprites2[ID].collisionMasks[3] = 0;
					sprites2[ID].collisionMasks[2] = 0;

					if (sprites2[ID].facing == 0)
						sprites2[ID].setMode((byte) 2);
				}
				else if (comboStep == 3)
				{
					if (MainCanvas.getSaveInt(1) > 0)
					{
						MainCanvas.requestScreen(2);
					}
					else
					{
						stage2 = 0;
						MainCanvas.requestScreen(6);
					}
				}
			}

			// Follows active with a 3-pixel dead zone. Inside it the sprite snaps to active.x,
			// faces right, and moves active to state 4.
			if (((chasing && active.state[0] == 3) || forceRedraw) && sprites2[ID].state[1] == 1)
			{
				if (active.x > sprites2[ID].x && (active.x - sprites2[ID].x) > 3)
				{
					charging = false;

					scene.moveSprite(ID, 0, 3, 0);

					if (sprites2[ID].facing == 0)
					{
						sprites2[ID].setMode((byte) 2);
						sprites2[ID].setFrame(1, 0);
						climbing = true;
					}
					else
					{
						if (sprites2[ID].frame > 8)
							climbing = false;
						else if (!climbing)
							sprites2[ID].setFrame(1, 8);
					}

					sprites2[ID].state[0] = 1;
				}
				else if (active.x < sprites2[ID].x && (sprites2[ID].x - active.x) > 3)
				{
					charging = false;

					scene.moveSprite(ID, 0, -3, 0);

					if (sprites2[ID].facing == 2)
					{
						sprites2[ID].setMode((byte) 2);
						sprites2[ID].setFrame(1, 0);
						climbing = true;
					}
					else
					{
						if (sprites2[ID].frame > 8)
							climbing = false;
						else if (!climbing)
							sprites2[ID].setFrame(1, 8);
					}

					sprites2[ID].state[0] = 1;
				}
				else if (chasing && active.state[0] == 3)
				{
					sprites2[ID].setPosition(active.x, sprites2[ID].y);

					if (sprites2[ID].facing == 0)
						sprites2[ID].setMode((byte) 2);

					sprites2[ID].state[0] = 0;
					sprites2[ID].setFrame(0, 0);

					active.state[0] = 4;
					active.setFrame(4, 0);
				}
			}

			if (!bounceHold)
			{
				if (MainCanvas.isHeld(8448))	// crouch (HOLD)
				{
					climbing = false;
					charging = false;
					sprites2[ID].state[0] = 6;

					if (MainCanvas.isHeld(16400) && sprites2[ID].facing == 2)
						sprites2[ID].setMode((byte) 2);

					if (MainCanvas.isHeld(32832) && sprites2[ID].facing == 0)
						sprites2[ID].setMode((byte) 2);
				}
				else
				{
					if (MainCanvas.isPressed(16400))
					{
						charging = false;

						sprites2[ID].setFrame(1, 8);
						sprites2[ID].state[0] = 1;
					}

					if (MainCanvas.isHeld(16400))
					{
						charging = false;

						scene.moveSprite(ID, 0, -3, 0);

						if (sprites2[ID].facing == 2)
						{
							sprites2[ID].setMode((byte) 2);
							sprites2[ID].setFrame(1, 0);
							climbing = true;
						}
						else
						{
							if (sprites2[ID].frame > 8)
								climbing = false;
							else if (!climbing)
								sprites2[ID].setFrame(1, 8);
						}

						sprites2[ID].state[0] = 1;
					}

					if (MainCanvas.isReleased(16400))
					{
						climbing = false;
						charging = false;

						sprites2[ID].setFrame(2, 0);
						sprites2[ID].state[0] = 2;
					}

					if (MainCanvas.isPressed(32832))
					{
						charging = false;

						sprites2[ID].setFrame(1, 8);
						sprites2[ID].state[0] = 1;
					}

					if (MainCanvas.isHeld(32832))
					{
						charging = false;

						scene.moveSprite(ID, 0, 3, 0);

						if (sprites2[ID].facing == 0)
						{
							sprites2[ID].setMode((byte) 2);
							sprites2[ID].setFrame(1, 0);
							climbing = true;
						}
						else
						{
							if (sprites2[ID].frame > 8)
								climbing = false;
							else if (!climbing)
								sprites2[ID].setFrame(1, 8);
						}

						sprites2[ID].state[0] = 1;
					}

					if (MainCanvas.isReleased(32832))
					{
						climbing = false;
						charging = false;

						sprites2[ID].setFrame(2, 0);
						sprites2[ID].state[0] = 2;
					}
				}

				// straight jump
				if (isInputActive(266276) && attackQueued)
				{
					charging = false;
					airborne = true;
					attackQueued = false;

					sprites2[ID].velocityY = -knockSpeed;

					sprites2[ID].setFrame(7, 0);
					sprites2[ID].state[0] = 7;

					sprites2[ID].collisionMasks[3] = 0;
					sprites2[ID].collisionMasks[2] = 0;
				}

				// jump to the left
				if (isInputActive(2) && attackQueued)
				{
					charging = false;
					airborne = true;
					paused = false;
					attackQueued = false;
					cleared = true;
					sprites2[ID].velocityY = -knockSpeed;

					sprites2[ID].setFrame(7, 0);
					sprites2[ID].state[0] = 7;

					sprites2[ID].collisionMasks[3] = 0;
					sprites2[ID].collisionMasks[2] = 0;

					if (sprites2[ID].facing == 2)
						sprites2[ID].setMode((byte) 2);
				}

				// jump to the right
				if (isInputActive(8) && attackQueued)
				{
					charging = false;
					airborne = true;
					paused = false;
					attackQueued = false;
					driftingRight = true;
					sprites2[ID].velocityY = -knockSpeed;

					sprites2[ID].setFrame(7, 0);
					sprites2[ID].state[0] = 7;

					sprites2[ID].collisionMasks[3] = 0;
					sprites2[ID].collisionMasks[2] = 0;

					if (sprites2[ID].facing == 0)
						sprites2[ID].setMode((byte) 2);
				}

				if (MainCanvas.isReleased(266286))
				{
					charging = false;
					attackQueued = true;
				}

				if (MainCanvas.isPressed(8448))
				{
					sprites2[ID].setFrame(3, 0);
					sprites2[ID].state[0] = 3;
				}

				if (MainCanvas.isReleased(8448))
				{
					sprites2[ID].setFrame(4, 0);
					sprites2[ID].state[0] = 4;
				}
			}

			// The sequence is set from state[0] after input has changed it, so this tick's
			// animation matches the new state.
			sprites2[ID].setSequence(sprites2[ID].state[0]);

			switch (sprites2[ID].state[0])
			{
			case 0:
				sprites2[ID].animate();

				break;

			case 1:
				sprites2[ID].animate(8);

				break;

			case 2:
				if (sprites2[ID].advanceFrame())
				{
					sprites2[ID].state[0] = 0;
					sprites2[ID].setFrame(sprites2[ID].state[0], 0);
				}

				break;

			case 3:
				if (sprites2[ID].advanceFrame())
				{
					sprites2[ID].state[0] = 6;
					sprites2[ID].setFrame(sprites2[ID].state[0], 0);
				}

				break;

			case 4:
				if (sprites2[ID].advanceFrame())
				{
					sprites2[ID].state[0] = 0;
					sprites2[ID].setFrame(sprites2[ID].state[0], 0);
				}

				break;

			case 6:
				sprites2[ID].setBox(1, 3, 6, 15, 10, 15);

				sprites2[ID].animate(2);

				// The slide counts bonusTimer down and moves min(bonusTimer, 8) per tick, so 10
				// gives 8, 8, 8, 7, ... 1. A blocked move zeroes the timer, and reaching 0 ends
				// the slide in state 4.
				if (charging)
				{
					--bonusTimer;
					int offsetX = 0;

					if (bonusTimer <= 8)
						offsetX = bonusTimer;
					else
						offsetX = 8;

					if (sprites2[ID].facing == 0)
					{
						if (scene.moveSprite(ID, 0, -offsetX, 0))
							bonusTimer = 0;
					}
					else
					{
						if (scene.moveSprite(ID, 0, offsetX, 0))
							bonusTimer = 0;
					}

					if (bonusTimer == 0)
					{
						sprites2[ID].setFrame(4, 0);
						sprites2[ID].state[0] = 4;
						charging = false;
					}

					break;
				}

				// Starting from attackTimer 6, this moves 4, 4, 4, 3, 2, 1 pixels, then stands
				// still until the timer reaches -5. Only then is bounceHold released.
				if (bounceHold)
				{
					int offsetX = 0;

					if (attackTimer > 0)
					{
						if (attackTimer > 4)
							offsetX = 4;
						else
							offsetX = attackTimer;
					}

					if (facingRight)
						scene.moveSprite(ID, 0, offsetX, 0);
					else
						scene.moveSprite(ID, 0, -offsetX, 0);

					--attackTimer;

					if (attackTimer == -5)
					{
						bounceHold = false;
						ended = false;

						if (!MainCanvas.isHeld(8448))
						{
							sprites2[ID].state[0] = 4;
							sprites2[ID].setFrame(sprites2[ID].state[0], 0);
						}
					}
				}

				break;

			case 7:
				sprites2[ID].setFrame(7, 0);
				break;

			case 9:
				if (sprites2[ID].advanceFrame())
				{
					sprites2[ID].state[0] = 0;
					sprites2[ID].setFrame(sprites2[ID].state[0], 0);
				}

				break;

			case 12:
				if (charging)
				{
					--bonusTimer;
					int offsetX = 0;

					if (bonusTimer <= 8)
						offsetX = bonusTimer;
					else
						offsetX = 8;

					if (sprites2[ID].facing == 0)
					{
						if (scene.moveSprite(ID, 0, -offsetX, 0))
							bonusTimer = 0;
					}
					else
					{
						if (scene.moveSprite(ID, 0, offsetX, 0))
							bonusTimer = 0;
					}

					if (bonusTimer == 0)
					{
						sprites2[ID].setFrame(4, 0);
						sprites2[ID].state[0] = 4;
						charging = false;
					}

					if (sprites2[ID].advanceFrame())
					{
						sprites2[ID].state[0] = 6;
						sprites2[ID].setFrame(sprites2[ID].state[0], 2);
					}

					break;
				}

				if (bounceHold)
				{
					int offsetX = 0;

					if (attackTimer > 0)
					{
						if (attackTimer > 4)
							offsetX = 4;
						else
							offsetX = attackTimer;
					}

					if (facingRight)
						scene.moveSprite(ID, 0, offsetX, 0);
					else
						scene.moveSprite(ID, 0, -offsetX, 0);

					--attackTimer;

					if (attackTimer == -5)
					{
						bounceHold = false;
						sprites2[ID].state[0] = 4;
						sprites2[ID].setFrame(sprites2[ID].state[0], 0);
					}

					if (sprites2[ID].advanceFrame())
					{
						sprites2[ID].state[0] = 6;
						sprites2[ID].setFrame(sprites2[ID].state[0], 2);
					}
				}

				break;

			// The knockback slide moves attackTimer pixels and then decrements it. Starting from 6
			// it travels 6+5+4+3+2+1 = 21 pixels, then releases bounceHold and goes idle. A
			// blocked move zeroes bonusTimer, so the slide keeps its length.
			case 13:
				if (facingRight)
				{
					if (scene.moveSprite(ID, 0, attackTimer, 0))
						bonusTimer = 0;
				}
				else
				{
					if (scene.moveSprite(ID, 0, -attackTimer, 0))
						bonusTimer = 0;
				}

				--attackTimer;

				if (attackTimer == 0)
				{
					bounceHold = false;

					sprites2[ID].state[0] = 0;
					sprites2[ID].setFrame(sprites2[ID].state[0], 0);
				}

				break;

			default:
				break;
			}
		}
		else
		{
			if (!bounceHold && !attackPending)
			{
				// start a dive attack while in the air
				if (dialogState >= 1 && (MainCanvas.isPressed(9088) || MainCanvas.isPressed(262176) && (!airborne || dialogState == 1)))
				{
					playEffect(1);

					sprites2[ID].velocityY = 0;
					cleared = false;
					driftingRight = false;
					attackPending = true;

					sprites2[ID].setFrame(11, 0);

					sprites2[ID].collisionMasks[3] = 3;
					sprites2[ID].collisionMasks[2] = 3;
					effects[0].hasOffset = true;

					if (MainCanvas.isPressed(128) && sprites2[playerIndex].facing == 2 || MainCanvas.isPressed(512) && sprites2[playerIndex].facing == 0)
						sprites2[playerIndex].setMode((byte) 2);
				}

				// second jump in the air
				if (dialogState == 2 && airborne && attackQueued)
				{
					if (isInputActive(266276))
					{
						airborne = false;
						attackQueued = false;
						cleared = false;
						driftingRight = false;
						sprites2[ID].velocityY = -knockSpeedAlt;

						sprites2[ID].setFrame(7, 0);
						sprites2[ID].state[0] = 7;

						sprites2[ID].collisionMasks[3] = 0;
						sprites2[ID].collisionMasks[2] = 0;
					}

					if (isInputActive(2))
					{
						airborne = false;
						paused = false;
						attackQueued = false;
						cleared = true;
						driftingRight = false;
						sprites2[ID].velocityY = -knockSpeedAlt;

						sprites2[ID].setFrame(7, 0);
						sprites2[ID].state[0] = 7;

						sprites2[ID].collisionMasks[3] = 0;
						sprites2[ID].collisionMasks[2] = 0;

						if (sprites2[ID].facing == 2)
							sprites2[ID].setMode((byte) 2);
					}

					if (isInputActive(8))
					{
						airborne = false;
						paused = false;
						attackQueued = false;
						driftingRight = true;
						cleared = false;
						sprites2[ID].velocityY = -knockSpeedAlt;

						sprites2[ID].setFrame(7, 0);
						sprites2[ID].state[0] = 7;

						sprites2[ID].collisionMasks[3] = 0;
						sprites2[ID].collisionMasks[2] = 0;

						if (sprites2[ID].facing == 0)
							sprites2[ID].setMode((byte) 2);
					}
				}

				// Steering in the air with 2 or 8 works only after the second jump is used and
				// after key 10 has been released (paused). Any steering cancels the automatic
				// drift set by a directional jump.
				if (MainCanvas.isHeld(16400) || !airborne && paused && MainCanvas.isHeld(2))
				{
					cleared = false;
					driftingRight = false;

					scene.moveSprite(ID, 0, -3, 0);

					if (sprites2[ID].facing == 2)
						sprites2[ID].setMode((byte) 2);
				}

				if (MainCanvas.isHeld(32832) || !airborne && paused && MainCanvas.isHeld(8))
				{
					cleared = false;
					driftingRight = false;

					scene.moveSprite(ID, 0, 3, 0);

					if (sprites2[ID].facing == 0)
						sprites2[ID].setMode((byte) 2);
				}

				// A directional jump keeps drifting 3 pixels per tick without a key held, until
				// steering or landing clears the flag.
				if (cleared)
				{
					scene.moveSprite(ID, 0, -3, 0);

					if (sprites2[ID].facing == 2)
						sprites2[ID].setMode((byte) 2);
				}

				if (driftingRight)
				{
					scene.moveSprite(ID, 0, 3, 0);

					if (sprites2[ID].facing == 0)
						sprites2[ID].setMode((byte) 2);
				}
			}

			if (MainCanvas.isReleased(266276))
				attackQueued = true;

			if (MainCanvas.isReleased(10))
			{
				paused = true;
				attackQueued = true;
			}

			if (sprites2[ID].velocityY >= 0)
			{
				if (attackPending)
				{
					sprites2[ID].setSequence(11);
					sprites2[ID].advanceFrame();

					// The dive holds at frame 6. Every tick spent there adds to bonusTimer, which
					// becomes the length of the slide in state 12 after landing. The 8-pixel push
					// is skipped while animFrame is still counting down after a kill.
					if (sprites2[ID].frame == 6)
					{
						++bonusTimer;

						if (animFrame <= 0)
						{
							if (sprites2[ID].facing == 0)
								scene.moveSprite(ID, 0, -8, 0);
							else
								scene.moveSprite(ID, 0, 8, 0);
						}
					}
				}
				else if (bounceHold)
				{
					if (facingRight)
						scene.moveSprite(ID, 0, 4, 0);
					else
						scene.moveSprite(ID, 0, -4, 0);
				}
				else
				{
					sprites2[ID].setSequence(7);
					sprites2[ID].advanceFrame();
				}

				sprites2[ID].collisionMasks[3] = 3;
				sprites2[ID].collisionMasks[2] = 3;
				effects[0].hasOffset = true;
			}
			else if (sprites2[ID].velocityY < 0)
			{
				if (bounceHold)
				{
					if (facingRight)
						scene.moveSprite(ID, 0, 4, 0);
					else
						scene.moveSprite(ID, 0, -4, 0);
				}
				else
				{
					sprites2[ID].setFrame(7, 0);
				}

				sprites2[ID].collisionMasks[3] = 0;
				sprites2[ID].collisionMasks[2] = 0;
			}
			else
			{
				if (bounceHold)
				{
					if (facingRight)
						scene.moveSprite(ID, 0, 4, 0);
					else
						scene.moveSprite(ID, 0, -4, 0);
				}
				else
				{
					sprites2[ID].setFrame(7, 0);
				}

				sprites2[ID].collisionMasks[3] = 3;
				sprites2[ID].collisionMasks[2] = 3;
				effects[0].hasOffset = true;
			}
		}

		// landing on the ground
		if (scene.isBlocked(ID, 3, 2, 2, 0, -1))
		{
			// airborne is set true on every ground contact and cleared when the second jump is
			// used. It therefore marks that the second jump is still available, not that the
			// sprite is in the air.
			airborne = true;

			if (sprites2[ID].state[1] == 4)
			{
				bonusActive = false;

				if (attackPending)
				{
					charging = true;
					cleared = false;
					driftingRight = false;
					attackPending = false;

					sprites2[ID].state[0] = 12;
					sprites2[ID].setFrame(12, 0);
				}
				else if (!charging)
				{
					if (bounceHold)
					{
						cleared = false;
						driftingRight = false;
						attackPending = false;

						sprites2[ID].state[0] = 12;
						sprites2[ID].setFrame(12, 0);
					}
					else if (MainCanvas.isHeld(49232))
					{
						cleared = false;
						driftingRight = false;
						attackPending = false;

						sprites2[ID].state[0] = 1;
						sprites2[ID].setFrame(1, 8);
					}
					else
					{
						cleared = false;
						driftingRight = false;
						attackPending = false;

						sprites2[ID].state[0] = 9;
						sprites2[ID].setFrame(9, 0);
					}
				}
			}

			sprites2[ID].state[1] = 1;
		}
		else if (attackPending)
		{
			sprites2[ID].state[1] = 4;

			// A killing dive sets animFrame to 5, which freezes the sprite in the air for 5 ticks.
			// After that, frame 6 drops it at 2048, which is 8 pixels per tick.
			if (animFrame <= 0)
			{
				if (sprites2[ID].frame == 6)
					sprites2[ID].velocityY = 2048;
			}
			else
			{
				sprites2[ID].velocityY = 0;
				--animFrame;
			}
		}
		else if (charging)
		{
			// Gravity is added only while velocity is below deathY, so speed can overshoot the cap
			// by up to gravity2 - 1.
			if (sprites2[ID].velocityY < deathY)
				sprites2[ID].velocityY += gravity2;
		}
		else
		{
			sprites2[ID].state[1] = 4;

			if (sprites2[ID].velocityY < deathY)
				sprites2[ID].velocityY += gravity2;

			// Clearing bonusTimer in a normal fall means the slide length comes only from the
			// current dive.
			bonusTimer = 0;
		}

		// Enemy contact is checked only outside knockback, so bounceHold doubles as the period
		// where the player cannot be hit again.
		if (!bounceHold)
		{
			for (int r2 = 0; r2 < sprites2.length; ++r2)
			{
				// Only kinds 15-18 outside states 3, 4 and 8, and kind 19 in states 0 or 5, can
				// hit or be hit.
				if ((sprites2[r2].kind >= 15 && sprites2[r2].kind <= 18 && sprites2[r2].state[0] != 4 && sprites2[r2].state[0] != 3 && sprites2[r2].state[0] != 8) || (sprites2[r2].kind == 19 && (sprites2[r2].state[0] == 5 || sprites2[r2].state[0] == 0)))
				{
					// dive attack hits the enemy
					if (attackPending && sprites2[ID].frame == 6 && Sprite.overlaps(sprites2[ID], 5, sprites2[r2], 1))
					{
						--sprites2[r2].state[1];

						if (player == null)
						{
							aimTarget = sprites2[r2];
							bonusCount = 0;
						}

						if (sprites2[r2].state[1] > 0)
						{
							attackPending = false;
							bonusTimer = 0;
							charging = false;
							airborne = true;

							scene.moveSprite(ID, 0, 0, sprites2[r2].y - sprites2[ID].height - sprites2[ID].y);

							sprites2[ID].velocityY = -knockSpeed;

							sprites2[ID].setFrame(7, 0);
							sprites2[ID].state[0] = 7;

							sprites2[ID].collisionMasks[3] = 0;
							sprites2[ID].collisionMasks[2] = 0;

							sprites2[r2].state[0] = 0;
							sprites2[r2].setSequence(0);
							sprites2[r2].extent[0] = 6;

							if (sprites2[ID].facing == 0)
								sprites2[r2].state[3] = 0;
							else
								sprites2[r2].state[3] = 1;

							spawnSparks(sprites2[r2]);
						}
						else
						{
							sprites2[r2].state[0] = 4;
							sprites2[r2].setSequence(0);

							animFrame = 5;

							sprites2[r2].extent[1] = 5;
							bonusActive = true;
						}
					}
					// the enemy hits the player
					else if (!ended && ((attackPending && sprites2[ID].frame == 6 && Sprite.overlaps(sprites2[ID], 4, sprites2[r2], 1)) || ((!attackPending || sprites2[ID].frame != 6) && Sprite.overlaps(sprites2[ID], 1, sprites2[r2], 1))))
					{
						if (player == null)
						{
							aimTarget = sprites2[r2];
							bonusCount = 0;
						}

						// state[4] is the health that the bar at the top of the method eases
						// toward, with stats[4] as the maximum.
						--sprites2[ID].state[4];

						playEffect(0);

						attackPending = false;
						bonusTimer = 0;
						charging = false;
						bonusActive = false;

						// The player is pushed away from the enemy; an enemy at the same x also
						// pushes right.
						if (sprites2[r2].x <= sprites2[ID].x)
							facingRight = true;
						else
							facingRight = false;

						// Only a grounded hit pops the player up. In the air, vertical speed is
						// zeroed instead.
						if (sprites2[ID].state[1] == 1)
							sprites2[ID].velocityY = -1000;
						else
							sprites2[ID].velocityY = 0;

						bounceHold = true;
						attackTimer = 6;
						sprites2[ID].state[0] = 13;
						sprites2[ID].setFrame(sprites2[ID].state[0], 0);

						if (comboEnabled)
							++comboStep;
					}
				}
				else if (sprites2[r2].kind == 120 && Sprite.overlaps(sprites2[ID], 1, sprites2[r2], 0) && MainCanvas.isPressed(266276))
				{
					if (coins2 >= costs[sprites2[r2].state[0]])
					{
						if (sprites2[r2].state[0] == 4 && MainCanvas.getSaveByte(5) == 0)
						{
							dialogState = 1;
							MainCanvas.setSaveInt(3, dialogState);

							dialogBox.height = MainCanvas.viewHeight;
							dialogBox.setText(messages[4]);

							focus = sprites2[playerIndex];

							bannerVisible = true;
							phase2 = 2;

							break;
						}

						if (sprites2[r2].state[0] == 8 && MainCanvas.getSaveByte(9) == 0)
						{
							dialogState = 2;
							MainCanvas.setSaveInt(3, dialogState);
							MainCanvas.setSaveInt(3, dialogState);

							dialogBox.height = MainCanvas.viewHeight;
							dialogBox.setText(messages[5]);

							focus = sprites2[playerIndex];

							bannerVisible = true;
							phase2 = 2;

							break;
						}

						stage2 = sprites2[r2].state[0];
						MainCanvas.requestScreen(6);
					}
					else	// not enough money
					{
						dialogBox.height = MainCanvas.viewHeight;
						dialogBox.setText(messages[0] + costs[sprites2[r2].state[0]] + messages[1] + coins2 + messages[2]);

						bannerVisible = true;
						focus = sprites2[ID];
					}
				}
			}
		}

		// velocityY is in 1/256 pixel units, and integer division truncates toward zero. So 2048
		// moves 8 pixels, -1000 moves -3, and anything between -255 and 255 moves nothing. A
		// blocked vertical move zeroes the velocity, on landing and on a ceiling hit alike.
		if (scene.moveSprite(ID, 0, 0, sprites2[ID].velocityY / 256))
			sprites2[ID].velocityY = 0;
	}

    public String[] dialogLines;






    // Card trail (spawnEffect): rises 6/16 px a tick through the 5 frames, 10 updates.
    public static short[][] shadowFrames = { { 2576, -6, 100, 8 }, { 1, 9 } };

    // Orbiter trail (spawnShadow): sinks 4/16 px a tick, drawn 60% of the time, 14 updates.
    public static short[][] shapeDataB = { { 2576, 4, 60, 6 }, { 1, 13 } };

    // Glow of a dying walker (spawnGlow): random sideways drift, rises 12/16 px a tick, 12 updates.
    public static short[][] enemyData = { { -32760, -8, 8 }, { 2576, -12, 100, 4 }, { 1, 11 } };

    // Sparks after spawnSparks' own speed rows: gravity 2, damping 3/16, 8 updates shown, then 4
    // flickering.
    public static short[][] bulletData = { { 2880, 2, 3, 100, 3 }, { 1, 7 }, { 512, 50 }, { 1, 3 } };

    // Walker's puff (spawnSmoke): rises 4/16 px a tick, drawn 70% of the time, 16 updates.
    public static short[][] coinData = { { 2576, -4, 70, 2 }, { 1, 15 } };

    public SpriteSheet dialogText;


    /**
     * Sprite kind 13 gets boxes inset by 4 px: box 0 starts 4 px lower and is 4 px shorter, and
     * the 1-px top strip (box 2) loses 4 px on each side. The state, extent and stats arrays
     * all hold four entries.
     */
    private static Sprite createTemplate(int unitId, SpriteSheet source, int[] frameIdx) {
        Sprite spr = new Sprite(source, unitId, frameIdx.length, 4);
        for (int j = 0; j < frameIdx.length; j++)
            spr.addFrame(0, 0, frameIdx[j], 0);

        if (unitId == 13)
            spr.setBox(0, 4, 0, 4, spr.width, spr.height - 4);
        else
            spr.setBox(0, 4, 0, 0, spr.width, spr.height);
        spr.setOrigin(0, 0);
        if (unitId == 13)
            spr.addBox(3, 4, 0, spr.width - 8, 1);
        else
            spr.addBox(3, 0, 0, spr.width, 1);
        spr.defineAnimation(0, new byte[] { 0, 1, 2, 3 });
        spr.state = new int[4];
        spr.extent = new int[4];
        spr.stats = new int[4];
        spr.visible = false;
        return spr;
    }

    // Sets up a back-and-forth patrol between two points using 8.8 fixed-point steps.
    private static void startMove(Sprite unit, int toX, int toY, int fromX, int fromY) {
        unit.state[0] = 1;
        unit.stats[0] = toX;
        unit.stats[1] = toY;
        unit.stats[2] = fromX;
        unit.stats[3] = fromY;
        int adx = Math.abs(unit.stats[0] - unit.stats[2]);
        int ady = Math.abs(unit.stats[1] - unit.stats[3]);
        int dist = MathUtil.isqrt(adx * adx + ady * ady);
        // velocityX and velocityY are the unit step along the line in 8.8 fixed point, so the sprite moves
        // about one pixel per tick. For example, from (0,0) to (30,40): dist = 50, velocityX = 7680/50
        // = 153 and velocityY = 10240/50 = 204, about 0.6 and 0.8 px. When the two points coincide,
        // dist is 0 and the divisor becomes 1, giving zero velocity instead of a division error.
        unit.velocityX = (unit.stats[0] * 256 - unit.stats[2] * 256) / (dist != 0 ? dist : 1);
        unit.velocityY = (unit.stats[1] * 256 - unit.stats[3] * 256) / (dist != 0 ? dist : 1);
        // The patrol starts at the "to" point, so leg 1 of moveUnit finds itself already within 1
        // px and flips at once to leg 2, heading back toward "from".
        unit.fixX = unit.stats[0] * 256;
        unit.fixY = unit.stats[1] * 256;
        unit.dirX = unit.stats[0] - unit.stats[2];
        unit.dirY = unit.stats[1] - unit.stats[3];
        if (unit.dirX > 0)
            unit.dirX = 1;
        else if (unit.dirX < 0)
            unit.dirX = -1;
        else
            unit.dirX = 0;
        if (unit.dirY > 0)
            unit.dirY = 1;
        else if (unit.dirY < 0)
            unit.dirY = -1;
        else
            unit.dirY = 0;
        unit.setPosition(unit.stats[0], unit.stats[1]);
    }

    private void moveUnit(int playerIdx, int obstacleIdx) {
        if (!sprites2[playerIdx].enabled)
            return;

        if (playerIdx == obstacleIdx)
            return;

        if (sprites2[playerIdx].kind == 120)
            return;
        switch (sprites2[playerIdx].state[0]) {
            case 1:
                int deltaX = 0;
                int deltaY = 0;
                switch (sprites2[playerIdx].state[3]) {
                    case 1:
                        // Each leg ends once both axes are within 1 px of the end point. The next
                        // tick then runs the opposite leg.
                        if (Math.abs(sprites2[playerIdx].x - sprites2[playerIdx].stats[0]) <= 1
                                && Math.abs(sprites2[playerIdx].y - sprites2[playerIdx].stats[1]) <= 1) {
                            sprites2[playerIdx].state[3] = 2;
                            break;
                        }
                        // An axis already within 1 px stops stepping while the other axis
                        // finishes. Its delta stays 0, so a purely sub-pixel step moves nothing.
                        if (Math.abs(sprites2[playerIdx].x - sprites2[playerIdx].stats[0]) > 1) {
                            sprites2[playerIdx].fixX += sprites2[playerIdx].velocityX;
                            // Position is derived from the fixed-point accumulator rather than
                            // added each tick, so fractional steps add up without drift.
                            deltaX = sprites2[playerIdx].fixX / 256 - sprites2[playerIdx].x;
                        }
                        if (Math.abs(sprites2[playerIdx].y - sprites2[playerIdx].stats[1]) > 1) {
                            sprites2[playerIdx].fixY += sprites2[playerIdx].velocityY;
                            deltaY = sprites2[playerIdx].fixY / 256 - sprites2[playerIdx].y;
                        }
                        break;
                    case 2:
                        if (Math.abs(sprites2[playerIdx].x - sprites2[playerIdx].stats[2]) <= 1
                                && Math.abs(sprites2[playerIdx].y - sprites2[playerIdx].stats[3]) <= 1) {
                            sprites2[playerIdx].state[3] = 1;
                            break;
                        }
                        if (Math.abs(sprites2[playerIdx].x - sprites2[playerIdx].stats[2]) > 1) {
                            sprites2[playerIdx].fixX -= sprites2[playerIdx].velocityX;
                            deltaX = sprites2[playerIdx].fixX / 256 - sprites2[playerIdx].x;
                        }
                        if (Math.abs(sprites2[playerIdx].y - sprites2[playerIdx].stats[3]) > 1) {
                            sprites2[playerIdx].fixY -= sprites2[playerIdx].velocityY;
                            deltaY = sprites2[playerIdx].fixY / 256 - sprites2[playerIdx].y;
                        }
                        break;
                }
                // Nothing moved this tick, so no collision or carry is needed.
                if (deltaX == 0 && deltaY == 0)
                    break;
                // Both sprites get the same delta, so the touching obstacle rides along. When
                // moving up, the obstacle is moved first; otherwise this sprite moves first and
                // the obstacle follows.
                if (scene.collides(playerIdx, 2, obstacleIdx, 3, 3)) {
                    effects[0].hasOffset = false;
                    if (deltaY < 0) {
                        scene.moveSprite(obstacleIdx, 0, deltaX, deltaY);
                        scene.moveSprite(playerIdx, 0, deltaX, deltaY);
                    } else {
                        scene.moveSprite(playerIdx, 0, deltaX, deltaY);
                        scene.moveSprite(obstacleIdx, 0, deltaX, deltaY);
                    }
                    break;
                }
                scene.moveSprite(playerIdx, 0, deltaX, deltaY);
                break;
        }
        switch (sprites2[playerIdx].kind) {
            case 7:
            case 8:
            case 9:
                if (scene.collides(playerIdx, 2, obstacleIdx, 3, 3))
                    placeBlock(playerIdx);
                break;
            case 10:
            case 11:
            case 12:
                // Kinds 10–12 bob around their stored y (stats[1]) instead of patrolling
                // vertically.
                sprites2[playerIdx].y = sprites2[playerIdx].stats[1]
                        + MathUtil.sin(scene.tick * 10) / 64;
                if (scene.collides(playerIdx, 0, obstacleIdx, 1, -1)) {
                    placeCard(playerIdx);
                    // Placing a card restores the player's state[4] to the current difficulty.
                    sprites2[this.playerIndex].state[4] = this.difficulty;
                    return;
                }
                break;
            case 13:
                sprites2[playerIdx].animate();

                // While a bounce is held, or after the scene ended, kind 13 still animates but
                // cannot hit again.
                if (bounceHold || ended)
                    break;
                // && binds tighter than ||. While an attack is pending against a frame-6 obstacle,
                // its boxes 4 and 5 are tested; in every other case its box 1 is tested.
                if ((attackPending && sprites2[obstacleIdx].frame == 6
                        && (scene.collides(playerIdx, 0, obstacleIdx, 4, -1)
                        || scene.collides(playerIdx, 0, obstacleIdx, 5, -1)))
                        || (!attackPending || sprites2[obstacleIdx].frame != 6)
                        && scene.collides(playerIdx, 0, obstacleIdx, 1, -1)) {
                    // A hit costs the player one from state[4] and cancels any pending attack or
                    // bonus before the bounce starts.
                    sprites2[this.playerIndex].state[4]--;
                    playEffect(0);
                    attackPending = false;
                    bonusTimer = 0;
                    charging = false;
                    bonusActive = false;
                    if (sprites2[playerIdx].x <= sprites2[obstacleIdx].x) {
                        facingRight = true;
                    } else {
                        facingRight = false;
                    }
                    // Only an obstacle with state[1] == 1 gets the upward kick of -1000; otherwise
                    // vertical speed is zeroed.
                    if (sprites2[obstacleIdx].state[1] == 1)
                        sprites2[obstacleIdx].velocityY = -1000;
                    else
                        sprites2[obstacleIdx].velocityY = 0;
                    bounceHold = true;
                    attackTimer = 6;
                    sprites2[obstacleIdx].state[0] = 13;
                    sprites2[obstacleIdx].setFrame(sprites2[obstacleIdx].state[0], 0);
                    return;
                }
                break;
        }
    }

    private void resetUnits() {
        for (int i = 0; i < sprites2.length; i++) {
            if (i == this.playerIndex)
                continue;
            switch (sprites2[i].kind) {
                case 1:
                case 2:
                case 3:
                    break;
                case 4:
                case 5:
                case 6:
                    sprites2[i].solid = false;
                    break;
                case 10:
                case 11:
                case 12:
                    sprites2[i].setBox(2, 0, 0, 0, 0, 0);
                // Falls through on purpose: kinds 10–12 clear box 2 and then get the same reset as
                // 7–9. The continue below skips the shared tail after the switch.
                case 7:
                case 8:
                case 9:
                    sprites2[i].setFrame(0, 0);
                    sprites2[i].state[0] = 2;
                    sprites2[i].state[2] = 2;
                    continue;
                case 13:
                    sprites2[i].setFrame(0, 0);
                    sprites2[i].state[0] = 1;
                    sprites2[i].state[3] = 1;
                    continue;
                default:
                    continue;
            }
            sprites2[i].setFrame(0, 1);
            sprites2[i].state[3] = 1;
            sprites2[i].state[0] = 2;
        }
    }

    private boolean placeBlock(int id) {
        int incomingA;
        int incomingB;
        switch (sprites2[id].kind) {
            case 7:
                incomingA = bonusSlots[0];
                incomingB = bonusSlots[1];
                break;
            case 8:
                incomingA = bonusLanes[0];
                incomingB = bonusLanes[1];
                break;
            case 9:
                incomingA = dirMaskC[0];
                incomingB = dirMaskC[1];
                break;
            default:
                return false;
        }
        int existingA = 0;
        int existingB = 0;
        // Player state[2] is written by placeCard (1–3). If it holds any other value, both
        // existing values stay 0, and any sprite of kind 0 also matches below.
        switch (sprites2[this.playerIndex].state[2]) {
            case 1:
                existingA = bonusSlots[0];
                existingB = bonusSlots[1];
                break;
            case 2:
                existingA = bonusLanes[0];
                existingB = bonusLanes[1];
                break;
            case 3:
                existingA = dirMaskC[0];
                existingB = dirMaskC[1];
                break;
        }
        // A block already placed (state[2] == 1) is ignored, so touching it again changes nothing.
        if (sprites2[id].state[2] == 1)
            return false;
        // Index 0 is never reset or enabled by this loop.
        for (int j = 1; j < sprites2.length; j++) {
            switch (sprites2[j].kind) {
                // Kinds 4–6 fall through to 1–3, so they are disabled and also made
                // non-solid.
                case 4:
                case 5:
                case 6:
                    sprites2[j].solid = false;
                case 1:
                case 2:
                case 3:
                    sprites2[j].setFrame(0, 1);
                    sprites2[j].state[0] = 2;
                    break;
                case 7:
                case 8:
                case 9:
                    sprites2[j].collisionMasks[2] = 0;
                    sprites2[j].setFrame(0, 0);
                    sprites2[j].state[2] = 2;
                    break;
            }
            // The enabled set is the union of the pair for this block and the pair for the card
            // the player holds. For example, block kind 8 with player state[2] == 1 enables kinds
            // 2, 5, 1 and 4. Setting state[0] = 1 is what makes moveUnit patrol them.
            if (sprites2[j].kind == incomingA || sprites2[j].kind == incomingB
                    || sprites2[j].kind == existingA || sprites2[j].kind == existingB) {
                sprites2[j].setFrame(0, 0);
                sprites2[j].state[0] = 1;
                sprites2[j].solid = true;
            }
        }
        sprites2[id].setFrame(0, 1);
        sprites2[id].collisionMasks[2] = 3;
        sprites2[id].state[2] = 1;
        switch (sprites2[id].kind) {
            case 7:
                sprites2[this.playerIndex].state[3] = 1;
                break;
            case 8:
                sprites2[this.playerIndex].state[3] = 2;
                break;
            case 9:
                sprites2[this.playerIndex].state[3] = 3;
                break;
        }
        return true;
    }

    private boolean placeCard(int id) {
        int incomingA;
        int incomingB;
        switch (sprites2[id].kind) {
            case 10:
                incomingA = bonusSlots[0];
                incomingB = bonusSlots[1];
                break;
            case 11:
                incomingA = bonusLanes[0];
                incomingB = bonusLanes[1];
                break;
            case 12:
                incomingA = dirMaskC[0];
                incomingB = dirMaskC[1];
                break;
            default:
                return false;
        }
        int existingA = 0;
        int existingB = 0;
        // Player state[3] is written by placeBlock (1–3); this mirrors placeBlock with the two
        // slots swapped.
        switch (sprites2[this.playerIndex].state[3]) {
            case 1:
                existingA = bonusSlots[0];
                existingB = bonusSlots[1];
                break;
            case 2:
                existingA = bonusLanes[0];
                existingB = bonusLanes[1];
                break;
            case 3:
                existingA = dirMaskC[0];
                existingB = dirMaskC[1];
                break;
        }
        if (sprites2[id].state[2] == 1)
            return false;
        for (int j = 1; j < sprites2.length; j++) {
            switch (sprites2[j].kind) {
                case 4:
                case 5:
                case 6:
                    sprites2[j].solid = false;
                case 1:
                case 2:
                case 3:
                    sprites2[j].setFrame(0, 1);
                    sprites2[j].state[0] = 2;
                    break;
                case 10:
                case 11:
                case 12:
                    sprites2[j].setFrame(0, 0);
                    sprites2[j].state[2] = 2;
                    break;
            }
            if (sprites2[j].kind == incomingA || sprites2[j].kind == incomingB
                    || sprites2[j].kind == existingA || sprites2[j].kind == existingB) {
                sprites2[j].setFrame(0, 0);
                sprites2[j].state[0] = 1;
                sprites2[j].solid = true;
            }
        }
        sprites2[id].setFrame(0, 1);
        sprites2[id].state[2] = 1;
        switch (sprites2[id].kind) {
            case 10:
                sprites2[this.playerIndex].state[2] = 1;
                break;
            case 11:
                sprites2[this.playerIndex].state[2] = 2;
                break;
            case 12:
                sprites2[this.playerIndex].state[2] = 3;
                break;
        }
        return true;
    }

    private void spawnEffect(int kind, int offsetX, int offsetY, int spread, int ySpread) {
        // Spawns on even ticks only. A kind outside 1–3 leaves the effect's sprite unset.
        if (scene.tick % 2 == 0) {
            int randX = DrawUtil.randomRange(screenW - cameras[0].offsetX + offsetX, screenW - cameras[0].offsetX + offsetX + spread);
            int randY = DrawUtil.randomRange(screenH - cameras[0].offsetY + offsetY, screenH - cameras[0].offsetY + offsetY + ySpread);

            ScriptPlayer effect = new ScriptPlayer();
            effect.setPosition(randX << ScriptPlayer.fixedShift, randY << ScriptPlayer.fixedShift);
            switch (kind) {
                case 1:
                    effect.sprite = frameLeft;
                    break;
                case 2:
                    effect.sprite = frameMiddle;
                    break;
                case 3:
                    effect.sprite = frameRight;
                    break;
                default:
                    break;
            }
            effect.appendScript(shadowFrames);
            this.camera.add(effect);
        }
    }

    private void spawnShadow(Sprite spr, int offset) {
        // Staggers sprites by offset so their spawns fall on different ticks, one every 6 ticks.
        // Offset 0 spawns on ticks 0, 6, …; offset 1 on ticks 4, 10, …; offset 3 repeats offset 0.
        if ((scene.tick + offset * 2) % 6 == 0) {
            int randX = DrawUtil.randomRange(screenW - cameras[0].offsetX + spr.x, screenW - cameras[0].offsetX + spr.x + spr.width);
            int baseY = screenH - cameras[0].offsetY + spr.y + (spr.height >> 1);

            ScriptPlayer effect = new ScriptPlayer();
            effect.setPosition(randX << ScriptPlayer.fixedShift, baseY << ScriptPlayer.fixedShift);
            switch (spr.kind) {
                case 30:
                    effect.sprite = frameLeft;
                    break;
                case 31:
                    effect.sprite = frameMiddle;
                    break;
                case 32:
                    effect.sprite = frameRight;
                    break;
            }
            effect.appendScript(shapeDataB);
            this.camera.add(effect);
        }
    }

    private void spawnGlow(Sprite spr) {
        // The range is inset 8 px from the left and 16 px from the right, so it assumes spr.width
        // is at least 24.
        int randX = DrawUtil.randomRange(screenW - cameras[0].offsetX + spr.x + 8, screenW - cameras[0].offsetX + spr.x + spr.width - 16);
        int baseY = screenH - cameras[0].offsetY + spr.y + (spr.height >> 1);

        ScriptPlayer effect = new ScriptPlayer();
        effect.setPosition(randX << ScriptPlayer.fixedShift, baseY << ScriptPlayer.fixedShift);
        effect.sprite = glowSprite;
        effect.appendScript(enemyData);
        this.camera.add(effect);
    }

    private void spawnSparks(Sprite spr) {
        switch (spr.kind) {
            case 16:
            case 17:
            case 18:
            case 19:
                return;
        }
        int baseX = screenW - cameras[0].offsetX + spr.x + (spr.width >> 1);
        for (int j = 0; j < 5; j++) {
            int baseY = screenH - cameras[0].offsetY + 8 + spr.y + j * 2;
            int velX;
            // Spark direction follows the player's facing, not spr's: facing 0 sends them left at
            // 4–8 px, otherwise right.
            if (sprites2[this.playerIndex].facing == 0) {
                velX = DrawUtil.randomRange(-8, -4);
            } else {
                velX = DrawUtil.randomRange(4, 8);
            }
            int velY = DrawUtil.randomRange(-2, 2);

            ScriptPlayer effect = new ScriptPlayer();
            effect.setPosition(baseX << ScriptPlayer.fixedShift, baseY << ScriptPlayer.fixedShift);
            effect.sprite = glowSprite;
            // Each shifted velocity is stored as a short, so it must fit in 16 bits.
            effect.scriptCode = new short[][]{
                    {8, (short) (velX << ScriptPlayer.fixedShift)},
                    {16, (short) (velY << ScriptPlayer.fixedShift)}
            };
            effect.appendScript(bulletData);
            this.camera.add(effect);
        }
    }

    private void spawnSmoke(Sprite spr) {
        // Two puffs per 30 ticks, 15 ticks apart. The second sits 4 px further in from the facing
        // edge.
        if (scene.tick % 30 == 0) {
            int baseX;
            if (spr.facing == 0) {
                baseX = screenW - cameras[0].offsetX + spr.x + 16;
            } else {
                baseX = screenW - cameras[0].offsetX + spr.x + spr.width - 15;
            }
            int baseY = screenH - cameras[0].offsetY + spr.y + 17;

            ScriptPlayer effect = new ScriptPlayer();
            effect.setPosition(baseX << ScriptPlayer.fixedShift, baseY << ScriptPlayer.fixedShift);
            effect.sprite = glowSprite;
            effect.appendScript(coinData);
            this.camera.add(effect);
            return;
        }
        if ((scene.tick + 15) % 30 == 0) {
            int baseX;
            if (spr.facing == 0) {
                baseX = screenW - cameras[0].offsetX + spr.x + 20;
            } else {
                baseX = screenW - cameras[0].offsetX + spr.x + spr.width - 19;
            }
            int baseY = screenH - cameras[0].offsetY + spr.y + 17;

            ScriptPlayer effect = new ScriptPlayer();
            effect.setPosition(baseX << ScriptPlayer.fixedShift, baseY << ScriptPlayer.fixedShift);
            effect.sprite = glowSprite;
            effect.appendScript(coinData);
            this.camera.add(effect);
        }
    }

    private void initDialog() {
        dialogBox = new Dialog(1, 100, MainCanvas.viewHeight,
                0xFF000000, 0xFFCFCFCF, 0xFFFFFFFF, 16);
        DrawUtil.setFontSize(8);
        dialogBox.textScale = 256;
        dialogBox.setText("");
        dialogText = new SpriteSheet();
        dialogText.addFrame(MainCanvas.images[139]);
        lastKey = 0;
    }

    // Steps through the dialog script; numeric tokens switch the speaker or end the scene.
    private void advanceDialog() {
        String token;
        while (true) {
            // lastKey is the script cursor. Control tokens are consumed in this loop, so one call
            // shows at most one line of text.
            token = getText(lastKey);
            lastKey++;
            // End of script: the player returns to state 1 unless it is null or in state 9.
            if (token == null) {
                bannerVisible = false;
                phase2 = 0;
                if (player == null)
                    return;
                if (player.state[0] == 9)
                    return;
                player.state[0] = 1;
                return;
            }
            if (token.equals("0")) {
                focus = active;
                continue;
            }
            if (token.equals("1")) {
                focus = sprites2[this.playerIndex];
                continue;
            }
            if (token.equals("2")) {
                focus = player;
                continue;
            }
            // Dereferences player without a null check, so a script containing "8" needs player
            // set.
            if (token.equals("8")) {
                phase2 = 5;
                player.state[0] = 11;
                bannerVisible = false;
                return;
            }
            break;
        }
        phase2 = 1;
        // The height is reset before setText, which may resize the box to fit the new text.
        dialogBox.height = MainCanvas.viewHeight;
        dialogBox.setText(token);
        bannerVisible = true;
    }

    private void paintBubble(Graphics g, Sprite spr) {
        // Centres the bubble over the sprite, then clamps it inside the 176-px-wide view. The
        // shift applies to the difference: sprite width 16 with bubble width 100 gives (16 − 100)
        // >> 1 = −42.
        int bubbleX = screenW + spr.x - cameras[0].offsetX + (spr.width - dialogBox.width >> 1);
        if (bubbleX < MainCanvas.viewX) {
            bubbleX = MainCanvas.viewX;
        } else if (bubbleX + dialogBox.width > MainCanvas.viewX + 176) {
            bubbleX = MainCanvas.viewX + 176 - dialogBox.width;
        }
        // Sprites in the lower half of the camera view get the bubble above them; the others get
        // it below. If it does not fit, it is pinned to the top or bottom of the view.
        if (spr.y + (spr.height >> 1) >= cameras[0].offsetY + (cameras[0].viewHeight >> 1)) {
            if (screenH + spr.y - cameras[0].offsetY - dialogText.getFrameHeight(0) - 3 - dialogBox.height >= MainCanvas.viewY) {
                dialogBox.paint(g, bubbleX, screenH + spr.y - cameras[0].offsetY - dialogText.getFrameHeight(0) - 3 - dialogBox.height);
                DrawUtil.drawRect(g, bubbleX, screenH + spr.y - cameras[0].offsetY - dialogText.getFrameHeight(0) - 3 - dialogBox.height, dialogBox.width, dialogBox.height, 1, 0xFF495CA8);
                // The tail sits one pixel into the box so it covers the border line; the extra
                // argument 1 on the lower branches draws it for a bubble below the sprite.
                dialogText.draw(g, 0, screenW + spr.x - cameras[0].offsetX + (spr.width - dialogText.getFrameWidth(0) >> 1), screenH + spr.y - cameras[0].offsetY - dialogText.getFrameHeight(0) - 4);
            } else {
                dialogBox.paint(g, bubbleX, MainCanvas.viewY);
                DrawUtil.drawRect(g, bubbleX, MainCanvas.viewY, dialogBox.width, dialogBox.height, 1, 0xFF495CA8);
                dialogText.draw(g, 0, screenW + spr.x - cameras[0].offsetX + (spr.width - dialogText.getFrameWidth(0) >> 1), MainCanvas.viewY + dialogBox.height - 1);
            }
        } else if (screenH + spr.y - cameras[0].offsetY + dialogText.getFrameHeight(0) + 3 + spr.height + dialogBox.height <= MainCanvas.viewY + MainCanvas.viewHeight) {
            dialogBox.paint(g, bubbleX, screenH + spr.y - cameras[0].offsetY + dialogText.getFrameHeight(0) + 3 + spr.height);
            DrawUtil.drawRect(g, bubbleX, screenH + spr.y - cameras[0].offsetY + dialogText.getFrameHeight(0) + 3 + spr.height, dialogBox.width, dialogBox.height, 1, 0xFF495CA8);
            dialogText.drawTransformed(g, 0, screenW + spr.x - cameras[0].offsetX + (spr.width - dialogText.getFrameWidth(0) >> 1), screenH + spr.y - cameras[0].offsetY + spr.height + 4, 1);
        } else {
            dialogBox.paint(g, bubbleX, MainCanvas.viewY + MainCanvas.viewHeight - dialogBox.height);
            DrawUtil.drawRect(g, bubbleX, MainCanvas.viewY + MainCanvas.viewHeight - dialogBox.height, dialogBox.width, dialogBox.height, 1, 0xFF495CA8);
            dialogText.drawTransformed(g, 0, screenW + spr.x - cameras[0].offsetX + (spr.width - dialogText.getFrameWidth(0) >> 1), MainCanvas.viewY + MainCanvas.viewHeight - dialogBox.height - 7, 1);
        }
    }

    private final void loadText(int index) {
        dialogLines = DrawUtil.splitText(DrawUtil.readText(MainCanvas.textData[4 + index]), '`');
    }

    private final String getText(int index) {
        // Past the last line it returns null, which advanceDialog treats as the end of the script.
        if (index < dialogLines.length)
            return dialogLines[index];
        return null;
    }

    private final void loadLabels() {
        messages = DrawUtil.splitText(DrawUtil.readText(MainCanvas.textData[3]), '`');
    }

    // Reads a little-endian 16-bit value.
    private static short readShort(byte[] arr, int idx) {
        return (short) (arr[idx + 1] << 8 | arr[idx] & 255);
    }

    public final void setState(int state) {
    }

    public final void loadStage() {
        DrawUtil.frameDelay = 40;
        aimTarget = null;
        bonusCount = 0;
        for (int i = 0; i < sprites2.length; i++) {
            switch (sprites2[i].kind) {
                case 15:
                    configureBase(sprites2[i]);
                    // player is read as it stands at this point of the loop, so the result depends
                    // on whether the kind-19 sprite comes earlier in the array.
                    if (player != null) {
                        sprites2[i].state[1] = 1;
                        sprites2[i].state[0] = 7;
                        sprites2[i].stats[4] = 1;
                        sprites2[i].active = false;
                        sprites2[i].setPosition(screenWidth, screenHeight);
                    }
                    break;
                case 16:
                case 17:
                case 18:
                    configureTier(sprites2[i]);
                    break;
                case 19:
                    initPlayerStats(sprites2[i]);
                    resetSprites();
                    // Assigned after resetSprites, so it takes the player as resetSprites leaves
                    // it.
                    aimTarget = player;
                    break;
                case 90:
                    initUnit(sprites2[i]);
                    // Any stage2 value other than 0, 4, 16 and −1 leaves this sprite as initUnit
                    // set it.
                    switch (stage2) {
                        case 0:
                            sprites2[i].state[0] = 6;
                            sprites2[i].active = false;
                            sprites2[i].setPosition(screenWidth, screenHeight);
                            break;
                        case 4:
                            sprites2[i].state[0] = 2;
                            sprites2[i].active = true;
                            sprites2[i].setFrame(2, 0);
                            sprites2[i].setMode((byte) 2);
                            break;
                        case 16:
                            sprites2[i].state[0] = 3;
                            sprites2[i].active = true;
                            sprites2[i].setFrame(3, 0);
                            sprites2[i].setMode((byte) 2);
                            break;
                        case -1:
                            sprites2[i].state[0] = 7;
                            sprites2[i].active = true;
                            sprites2[i].setFrame(0, 0);
                            break;
                    }
                    break;
                case 100:
                    resetUnit(sprites2[i]);
                    sprites2[i].velocityY = 0;
                    sprites2[i].solid = true;
                    sprites2[i].active = true;
                    break;
                case 120:
                    break;
                default:
                    // Rebuilds the patrol from the stored end points, which also moves the sprite
                    // back to stats[0], stats[1].
                    startMove(sprites2[i], sprites2[i].stats[0], sprites2[i].stats[1],
                            sprites2[i].stats[2], sprites2[i].stats[3]);
                    break;
            }
        }
        // Runs after the per-kind setup above, so it overrides the state[0] = 1 that startMove
        // gave kinds 1–12. Those end idle (state[0] = 2), and kind 13 is the only one left
        // patrolling, starting on leg 1.
        resetUnits();
        if (enemies2 != null)
            resetSecondary();
        if (bonuses != null)
            resetTertiary();
        switch (stage2) {
            case 4:
            case 8:
            case 12:
            case 16:
                chasing = false;
                forceRedraw = false;
                // Java division truncates toward zero, so stage2 4, 8, 12 and 16 load
                // textData[5]–[8], and −1 loads textData[4].
                loadText(stage2 / 4);
                phase2 = 4;
                break;
            case -1:
                loadText(stage2 / 4);
                phase2 = 3;
                break;
            default:
                phase2 = 0;
                break;
        }
        lastKey = 0;
        bannerVisible = false;
        combo = this.background.getWidth();
        reset();
    }

    public final void hideNotify() {
        // Only stage 0 is changed on hide; any other stage is kept.
        if (stage == 0)
            stage = 2;
    }

    public final void showNotify() {
    }
}
