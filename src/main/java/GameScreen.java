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

    public int[] levelIds;
    public int[][] spriteParams;

    public byte[][] tileRules;

    public ShapeSprite glowSprite;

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
		    DrawUtil.drawAligned(g, imgDoor, MainCanvas.viewX , MainCanvas.viewY + (MainCanvas.viewHeight >> 1) + 7, 175, (MainCanvas.viewHeight >> 1) - 7, 0, Graphics.HCENTER | Graphics.TOP);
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
				scoreDigits.addFrame(MainCanvas.images[0 + digit]);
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
		final byte[] layout = MainCanvas.mapData[0 + Math.max(0, stage2)];
		MainCanvas.setLoadTarget(15);
		int dataIdx = 0;
		//width tiles
		final short mapCols = (short) (layout[dataIdx++] & 0xff);
		//height tiles
		final short mapRows = (short) (layout[dataIdx++] & 0xff);
		//width pixels
		final short tileWidth = (short) (layout[dataIdx++] & 0xff);
		//height pixels
		final short tileHeight = (short) (layout[dataIdx++] & 0xff);
		// Example: 20 columns of 16-pixel tiles give a 320-pixel map.
		screenWidth = mapCols * tileWidth;
		screenHeight = mapRows * tileHeight;
		final byte[][] terrainLayout = new byte[mapRows][mapCols];
		final byte[][] collisionLayout = new byte[mapRows][mapCols];
		new StringBuffer("Creat Map ").append(mapCols).append("x").append(mapRows).toString();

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
		final byte[] placements = new byte[(short) (layout[dataIdx++] & 0xff)];
		final int[] spriteXs = new int[placements.length];
		final int[] spriteYs = new int[placements.length];
		final int[] spriteW = new int[placements.length];
		final int[] spriteH = new int[placements.length];
		new StringBuffer("Creat Spr ").append(placements.length).toString();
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
		resetSecondary();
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
		scene.sprites = sprites2;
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

			sprites[index].setLevel(phase);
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
		boss.setRect(0, 0, 0, 0);
		boss.setHitbox(0, 3, 9, 16, 4, 2);
		boss.collidable = false;
		boss.visible = false;
		boss.active = false;
		boss.state = new int[1];
		boss.state[0] = 1;
	}
}
