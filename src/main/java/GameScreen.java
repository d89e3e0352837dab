/*
 * Runs one stage of a J2ME platformer. loadLevel parses a stage's byte layout from
 * MainCanvas.mapData into a tile layer and an actors array copied from sprite templates, then
 * wires them into a Stage with one scrolling camera. Each tick, update advances the stage clock
 * and runs one of three things: the panel logic, a scripted mode chosen by scriptMode, or the
 * normal pass. The normal pass runs updatePlayer, updateEnemy for walkers and shooters, moveUnit
 * for the rest, the boss or hub ring, the goal unit and the shooter bullets, then followHero
 * recentres the camera. paint draws the black borders, map, sprite groups, effects, HUD, speech
 * bubble and at most one panel. Sprites share state through their state, extent and stats arrays
 * and through screen-wide flags such as knockedBack and diving, which every hit path sets the same
 * way; loadStage restores a level in place for restarts.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主屏幕：负责关卡加载与画面绘制
 */
public final class GameScreen implements Screen {

	/**
	 * Static, so it is shared by every GameScreen and used by the static updateSounds.
	 */
	public static Animation[] sounds;

	/** 由存档字节0决定：0、33、66、100 */
	public byte volume;

	/** 当前画面状态，决定 paint 中叠加绘制的面板 */
	public int panel = 0;

	/**
	 * Selects the branch update runs each tick. 0 is normal play, 1 waits for a key to advance the
	 * dialog, 2 shows a stage-entry message, 3 runs the goal unit's intro, 4 starts the opening
	 * dialog once the transition ends, and 5 runs only the boss entrance. loadLevel, loadStage,
	 * advanceDialog, nextStage and the door code set it.
	 */
	public int scriptMode = 0;

	/** 当前关卡编号 */
	public static int currentStage = 0;

	/**
	 * Set in loadLevel when save byte 17 is 1 and never cleared there. While true, the sixteenth
	 * door on the hub gets the orbiting ring from initRing.
	 */
	public static boolean lastStageCleared = false;

	/**
	 * Template kinds that the red switch (kind 7) or red card (kind 10) turn solid through
	 * pressSwitch and takeCard, following placementKinds' list: the red platform and the red
	 * phantom block.
	 */
	public static final int[] redKinds = { 1, 4 };
	/**
	 * Green counterpart of redKinds, used by switch kind 8 and card kind 11.
	 */
	public static final int[] greenKinds = { 2, 5 };
	/**
	 * Blue counterpart of redKinds, used by switch kind 9 and card kind 12.
	 */
	public static final int[] blueKinds = { 3, 6 };

	/**
	 * Holds the camera, tile layer and actors once loadLevel has wired them. Its tick drives the
	 * spawn cadence of effects and the blinking in paint.
	 */
	public Stage scene;

	/**
	 * One viewport, built in loadLevel. Its offsetX and offsetY turn map coordinates into screen
	 * coordinates for effects, the speech bubble and the boss slice.
	 */
	public ScrollingBackground[] cameras;

	/**
	 * One layer built in loadLevel from the terrain sheet and the terrain and collision grids. The
	 * hero's airborne code and moveUnit toggle its hasOffset flag.
	 */
	public TileLayer[] tileMaps;

	/**
	 * Every placement from the layout, in list order. playerIndex points at the hero. Doors,
	 * units, walkers, shooters, the boss and the goal unit all live here.
	 */
	public Sprite[] actors;

	/**
	 * Replaced by loadLevel and by reset, so effects never carry over into a new or restarted
	 * level.
	 */
	public Renderer effects;

	/**
	 * Five-frame red, green and blue sheets. They serve both the card trail (colours 1 to 3 in the
	 * hero's state[2]) and the orbiter shadows (kinds 30 to 32).
	 */
	public SpriteSheet redEffectSheet;
	public SpriteSheet greenEffectSheet;
	public SpriteSheet blueEffectSheet;

	/**
	 * Built on each load by createDoorTemplate and createEnemyTemplates and copied once per
	 * placement. They are set to null at the end of loadLevel, so only the copies remain.
	 */
	public Sprite doorTemplate;
	public Sprite walkerTemplate;
	public Sprite[] shooterTemplates;

	/**
	 * Set by createBoss when the layout has a kind-19 placement. A non-null boss changes how
	 * walkers are placed and respawned, keeps the energy bar on the boss, and makes update run
	 * updateBoss instead of rotateRing.
	 */
	public Sprite boss;
	/**
	 * The boss's three frames. paint reads the width of frame 0 in state 8, and updateBoss ends
	 * state 8 once extent[1] reaches twice that width.
	 */
	public SpriteSheet bossSheet;
	/**
	 * Three ring sprites, built by createBoss around the boss or by initRing around the sixteenth
	 * hub door. Each one's state[0] holds its angle in degrees.
	 */
	public Sprite[] orbiters;
	/**
	 * Four boss projectiles used by patterns 6 and 7. In state[0], 0 means flying, 1 means playing
	 * the landing burst and 2 means free.
	 */
	public Sprite[] bullets;
	/**
	 * Fourteen boss minions for patterns 4 and 5. All start inactive at the map's corner with
	 * state[0] 0.
	 */
	public Sprite[] enemies;
	/**
	 * Three sprites for boss pattern 3. Each moves through state[0] 0 to 3: waiting, slow rise,
	 * fast rise and fall.
	 */
	public Sprite[] coins;
	/**
	 * The sprite whose state[1] over stats[4] fills the energy bar in paint. On boss stages it
	 * stays on the boss. Otherwise updatePlayer points it at the last enemy touched and drops it
	 * after 30 quiet ticks.
	 */
	public Sprite healthBarTarget;
	/**
	 * The sprite the speech bubble is anchored to in paintBubble. It must be non-null whenever
	 * bannerVisible is set.
	 */
	public Sprite speaker;

	/**
	 * Counts ticks since the hero last touched an enemy. It only advances while boss is null, and
	 * any contact resets it to 0.
	 */
	public int healthBarTimer;

	/**
	 * Loaded from save int 2. Each first clear of a stage adds one, and door and nextStage costs
	 * are compared against it.
	 */
	public int coinCount;

	/**
	 * Loaded from save int 3 and written there when a one-off stage 4 or 8 message opens.
	 * updatePlayer allows the dive from 1 upward and the air jump only at 2. In scriptMode 2 the
	 * value 1 or 2 becomes stage 4 or 8.
	 */
	public int dialogState;
	/**
	 * Four pooled pieces thrown off by dying walkers. loadLevel sets this to null when the stage
	 * has no walker.
	 */
	public Sprite[] walkerPieces;
	/**
	 * 10, 12, 14 or 16, by terrain band. resetHero and takeCard refill the hero's state[4] from
	 * this field, not from the hero's stats.
	 */
	public int heroMaxHealth;
	/**
	 * Starting state[1] of each walker: 2 normally and 10000 on stages 6, 14 and 15. resetWalker
	 * and the state-5 respawn read it.
	 */
	public int walkerHealth;
	/**
	 * Set by loadLevel to 10000 on stage 14 and to 1 elsewhere. The static resetShooter and the
	 * state-5 respawn of kind 16 read it.
	 */
	public static int basicShooterHealth = 1;
	/**
	 * Drawn width of the health bar in pixels. updatePlayer halves its gap to the health-based
	 * width each tick, with a step of at least 1. A 60-pixel bar dropping to 5 of 10 health shows
	 * 45, 38, 34, 32, 31, 30.
	 */
	public int healthBarWidth;
	/**
	 * Fifteen pooled sprites shared by all shooters for shots and debris. In state[0], 0 means
	 * free, 1 held by a shooter, 2 fired and 4 debris. Null on stages without shooters.
	 */
	public Sprite[] shooterBullets;
	/**
	 * Index of the hero in actors, set when loadLevel meets the kind-100 placement. Every enemy,
	 * unit and door test reads actors[playerIndex].
	 */
	public int playerIndex;
	/** 地图像素尺寸 */
	public int mapWidth, mapHeight;
	/**
	 * HUD images taken from MainCanvas.images in loadLevel. healthBar is the fill drawn clipped to
	 * healthBarWidth inside healthBarFrame, and energyBar is the fill drawn inside energyFrame.
	 */
	public Image healthBarFrame;
	public Image healthBar;
	public Image energyFrame;
	public Image energyBar;
	/**
	 * Panel artwork shared by the pause, death and clear panels. optionPlate sits behind each
	 * label, and cursorImage is the swaying arrow.
	 */
	public Image panelArtLeft;
	public Image panelArtRight;
	public Image panelUpperLabel;
	public Image panelLowerLabel;
	public Image clearUpperLabel;
	public Image clearLowerLabel;
	public Image optionPlate;
	public Image pauseMark;
	public Image cursorImage;
	/**
	 * Cursor of panels 1, 3 and 4. Only its parity is read, and even means the upper choice.
	 */
	public int panelChoice;
	/**
	 * Loaded only on the hub (stage 0), where paint shows coinCount on this plate using the ten
	 * digit frames.
	 */
	public Image coinPlate;
	public SpriteSheet scoreDigits;

    // 视口位置与尺寸
    public int viewportX, viewportY, viewportWidth, viewportHeight;
    /**
     * While set, paint draws the speech bubble at speaker. advanceDialog, door messages and boss
     * scenes set it, and closing or ending a message clears it.
     */
    public boolean bannerVisible;

    /**
     * introMode is fixed in the constructor for stage -1: it hides the HUD, scripts the hero and
     * changes how enemies chase and fire. heroFrozen stops the grounded hero and makes paint flash
     * a green frame.
     */
    public boolean introMode, heroFrozen;

    // Placement byte -> kind. 0-12 are the 13 template kinds 1-13 (byte = kind - 1): 1-3 moving
    // platforms, 4-6 phantom blocks (solid only while powered), 7-9 floor switches, 10-12 cards
    // (the statues on the hub), 13 the hazard. 13 walker 15, 14-16 shooters 16-18, 17 the boss
    // 19, 18 the goal unit 90, 19 the hero 100, 20 a door 120.
    public int[] placementKinds = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 15, 16, 17, 18, 19, 90, 100, 120 };
    // Frame lists of the 13 templates in commonSheet (frame f = images[96 + f]). Position 0 is the
    // powered/unused look and position 1 the idle/pressed/taken one; kind 13 loops all four.
    // Frames 15-32 (images 111-128) stay for the orbiters and the effect sheets.
    public int[][] templateFrames = {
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

    /**
     * Three red shapes built in loadLevel and shared by every glow, spark and smoke effect.
     */
    public ShapeSprite glowSprite;

    /**
     * 视口起始为整个 176 宽的画面，loadLevel 会按地图大小缩小它。
     */
    public GameScreen() {
        // The viewport starts at the screen corner that MainCanvas reports. loadLevel may move it
        // inward when the map is smaller than the screen.
        viewportX = MainCanvas.viewX;
        viewportY = MainCanvas.viewY;
        viewportWidth = 176;
        viewportHeight = MainCanvas.viewHeight;
        // Stage -1 is the scripted intro.
        introMode = currentStage == -1;
        // Speeds are in 1/256 px per tick; ringRadius is in px.
        gravity = 128;
        // 1536 means 6 px a tick upward. Gravity 128 takes half a pixel a tick off that speed, so
        // a jump rises for 12 ticks.
        jumpSpeed = 1536;
        // 1280 gives the air jump 5 px a tick upward, a lower arc than the ground jump.
        doubleJumpSpeed = 1280;
        // 2048 is 8 px a tick. updatePlayer stops adding gravity once velocityY reaches it.
        maxFallSpeed = 2048;
        // bulletSpeed and debrisSpeed multiply MathUtil's sine and cosine, which the ring code
        // treats as scaled by 256. A factor of 2 therefore gives speeds up to 512, or 2 px a tick.
        bulletSpeed = 2;
        bulletBoost = 256;
        debrisSpeed = 2;
        // Distance in pixels around the hero that both patrol ends must lie beyond before
        // isFarFromPlayer lets a dead enemy respawn.
        activationRange = 100;
        ringRadius = 40;
        // Degrees the ring turns per tick. updateBoss overwrites it with 10 or 20 depending on the
        // boss state.
        angularSpeed = 3;
        // loadLevel reads currentStage, introMode and the speeds above, so it must run after they
        // are set.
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
        // The stage tick advances before anything else, even while a panel is open, so spawn
        // cadences and paint's blinking read this tick's value.
        scene.advanceTick();
        // An open panel replaces the whole game step, including the camera move.
        if (panel != 0) {
            updatePanel();
            return;
        }
        // The right soft key opens the pause panel; in the hub only its lower choice shows.
        if (MainCanvas.isPressed(131072)) {
            panel = 1;
            // panelChoice 1 puts the cursor on the lower choice. On the hub that is the only
            // choice drawn, and updatePanel refuses to move the cursor off it.
            panelChoice = currentStage > 0 ? 0 : 1;
            return;
        }
        // hero is used only by the default branch, for the death check at its end.
        final Sprite hero = actors[playerIndex];
        // Exactly one branch runs per tick. Only the default branch runs the hero, enemies, units
        // and hit tests, so every scripted mode freezes normal play.
        switch (scriptMode) {
            case 1:
                // The message waits for a key from either mask. Each press shows the next script
                // line or ends the dialog.
                if (MainCanvas.isPressed(327712 | 266276)) {
                    advanceDialog();
                }
                break;
            case 2:
                // The message of a door or of nextStage announces stage 4 or 8, as dialogState
                // tells; closing it enters that stage.
                if (MainCanvas.isPressed(327712 | 266276)) {
                    bannerVisible = false;
                    scriptMode = 0;
                    // dialogState 1 enters stage 4 and 2 enters stage 8; for example 2 << 2 = 8.
                    currentStage = dialogState << 2;
                    MainCanvas.requestScreen(6);
                }
                break;
            case 3:
                updateGoalUnit();
                break;
            case 4:
                // Waits for the screen transition to finish before the stage's opening line
                // appears.
                if (!MainCanvas.isTransitioning()) {
                    advanceDialog();
                }
                break;
            case 5:
                updateBoss();
                break;
            default:
                updatePlayer(playerIndex);
                // The hero's own index and any doors also reach moveUnit, which returns at once
                // for both.
                for (int i = 0; i < actors.length; i++) {
                    // Kinds 15 to 18 are the walkers and shooters. The boss (19) and goal unit
                    // (90) get their own updates below.
                    if (actors[i].kind >= 15 && actors[i].kind <= 18) {
                        updateEnemy(i);
                    } else if (actors[i].kind != 19 && actors[i].kind != 90) {
                        moveUnit(i, playerIndex);
                    }
                }
                // A boss stage drives its ring from updateBoss. Otherwise orbiters is only
                // non-null when initRing built the hub ring.
                if (boss != null) {
                    updateBoss();
                } else if (orbiters != null) {
                    rotateRing();
                }
                // goalUnit is set by createGoalUnit and kept for the level, so stages with a
                // kind-90 placement update it every tick.
                if (goalUnit != null) {
                    updateGoalUnit();
                }
                if (shooterBullets != null) {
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
        // Runs after every scriptMode branch; only the panel and pause returns above skip it.
        followHero();
    }

    /**
     * Panel 2 resumes on any key. On panels 1, 3 and 4 up and down move the cursor (panelChoice
     * parity, upper choice when even) and select takes the choice; the right soft key closes
     * panel 1.
     */
    private void updatePanel() {
        // Panel 2 is the pause mark set by hideNotify. Any key clears it and play resumes on the
        // next tick.
        if (panel == 2) {
            if (MainCanvas.isPressed(-1)) {
                panel = 0;
            }
            return;
        }
        // Checked before the cursor keys, so the same key that opened the panel closes it.
        if (panel == 1 && MainCanvas.isPressed(131072)) {
            panel = 0;
            return;
        }
        // On the hub pause panel only the lower choice exists, so the cursor never moves.
        // Elsewhere each press flips the parity between the two choices.
        if (MainCanvas.isPressed(4100 | 8448) && (panel != 1 || currentStage > 0)) {
            panelChoice++;
        }
        // Nothing further happens until the select mask is pressed.
        if (!MainCanvas.isPressed(327712)) {
            return;
        }
        // Upper choice: the clear panel continues to the next stage, and the pause and death
        // panels call requestSubScreen(0).
        if (panelChoice % 2 == 0) {
            if (panel == 4) {
                nextStage();
            } else {
                MainCanvas.requestSubScreen(0);
            }
        } else if (panel == 4) {
            // Lower choice on the clear panel: record the clear and go back to the hub. On the
            // pause and death panels it requests screen 2.
            exitToHub();
        } else {
            MainCanvas.requestScreen(2);
        }
    }

    /**
     * Moves fired bullets (state 2) and falling debris (state 4), frees those that leave the
     * map, and lets them hurt the hero as the boss's projectiles do.
     */
    private void moveBullets() {
        // The hero is fetched once; bullets and debris are tested only against the hero.
        final Sprite hero = actors[playerIndex];
        for (int i = 0; i < shooterBullets.length; i++) {
            // Free slots and slots still held by a shooter don't move here. updateEnemy places
            // held bullets and launches them later.
            if (shooterBullets[i].state[0] != 2 && shooterBullets[i].state[0] != 4) {
                continue;
            }
            // Only debris gets gravity and animates; fired bullets fly straight at the speed set
            // at launch.
            if (shooterBullets[i].state[0] == 4) {
                shooterBullets[i].velocityY += gravity;
                shooterBullets[i].animate();
            }
            shooterBullets[i].applyVelocity();
            // Leaving the map frees the slot for the next volley or debris burst.
            if (isOffScreen(shooterBullets[i])) {
                shooterBullets[i].state[0] = 0;
                shooterBullets[i].active = false;
            } else if (!knockedBack && !ended && Sprite.overlaps(hero, diving && hero.frame == 6 ? 4 : 1, shooterBullets[i], 0)) {
                // Every hit costs one health point and cancels any dive or slide before the recoil
                // starts.
                hero.state[4]--;
                playSound(0);
                diving = false;
                slideTimer = 0;
                sliding = false;
                holdDefeated = false;
                // pushedRight is true when the bullet's centre is left of the hero's, so the
                // recoil carries the hero away from the bullet.
                pushedRight = shooterBullets[i].x + (shooterBullets[i].width >> 1) < hero.x + (hero.width >> 1);
                // A grounded hero (state[1] 1) gets a small hop of -1000; an airborne one loses
                // its vertical speed.
                hero.velocityY = hero.state[1] == 1 ? -1000 : 0;
                knockedBack = true;
                knockbackTimer = 6;
                hero.state[0] = 13;
                hero.setFrame(hero.state[0], 0);
            }
        }
    }

    /** The camera keeps the hero in the middle of the view, clamped to the map. */
    private void followHero() {
        final Sprite hero = actors[playerIndex];
        // The target is the hero's centre minus half the viewport. A 16-wide hero at x 200 in a
        // 176-wide viewport asks for offset 200 + 8 - 88 = 120.
        scene.moveTo(0, 0, hero.x + (hero.width >> 1) - (viewportWidth >> 1), hero.y + (hero.height >> 1) - (viewportHeight >> 1));
    }

    /** Readies a (re)started level: no panel, no freeze, no effects, the camera on the hero. */
    private void reset() {
        panel = 0;
        panelChoice = 0;
        heroFrozen = false;
        // A fresh Renderer drops every running effect, so none carries over into the restarted
        // level.
        effects = new Renderer();
        // The camera is placed on the hero at once instead of waiting for the next update.
        followHero();
    }

    /**
     * 绘制游戏画面：黑边、地图与精灵、HUD，以及按当前状态叠加的面板
     */
    public final void paint(Graphics g) {
		// These are black strips around the viewport: left, top, right, bottom. viewportX/viewportY is
		// the viewport's corner, and viewportWidth/viewportHeight are its width and height as loadLevel sets
		// them. 176 is the full width every strip and panel spans.
		g.setColor(0xff000000);
		// 视口外四周填黑
		g.fillRect(MainCanvas.viewX, MainCanvas.viewY, viewportX - MainCanvas.viewX, MainCanvas.viewHeight);
		// The top strip spans the full width, from the screen corner down to viewportY.
		g.fillRect(MainCanvas.viewX, MainCanvas.viewY, 176, viewportY - MainCanvas.viewY);
		// The right strip runs from the viewport's right edge to the screen's 176-pixel edge. It
		// is zero wide when the viewport spans the full width.
		g.fillRect(viewportX + viewportWidth, MainCanvas.viewY, MainCanvas.viewX + 176 - viewportX - viewportWidth, MainCanvas.viewHeight);
		// The bottom strip runs from below the viewport to the screen bottom.
		g.fillRect(MainCanvas.viewX, viewportY + viewportHeight, 176, MainCanvas.viewY + MainCanvas.viewHeight - viewportY - viewportHeight);

		// 绘制地图与精灵
		scene.renderView(g, 0);
		// Actors are drawn first, so bullets, pieces, orbiters and boss projectiles appear on top
		// of them.
		scene.renderSprites(g, 0, actors);
		if (shooterBullets != null) {
			scene.renderSprites(g, 0, shooterBullets);
		}
		if (walkerPieces != null) {
			scene.renderSprites(g, 0, walkerPieces);
		}
		if (orbiters != null) {
			scene.renderSprites(g, 0, orbiters);
		}
		// The boss pools exist only when createBoss ran, so they are drawn only while boss is
		// non-null.
		if (boss != null) {
			scene.renderSprites(g, 0, bullets);
			scene.renderSprites(g, 0, coins);
			scene.renderSprites(g, 0, enemies);
			// In state 8 updateBoss raises extent[1] every tick and keeps the boss inactive. This
			// draws boss frame 0 through DrawUtil.drawSlice, using extent[1] and half of it, so
			// the drawn part changes as the counter rises.
			if (boss.state[0] == 8) {
				DrawUtil.drawSlice(g, bossSheet.getFrame(0), viewportX + boss.x - cameras[0].offsetX, viewportY + boss.y - cameras[0].offsetY,
						bossSheet.getFrame(0).getWidth() - boss.extent[1] / 2, boss.extent[1], Graphics.TOP | Graphics.LEFT, boss.extent[1] / 2);
			}
		}
		// Effects go over every sprite and under the HUD.
		effects.draw(g);
		// The intro stage shows no HUD at all.
		if(!introMode){
			g.drawImage(healthBarFrame, MainCanvas.viewX + 5, MainCanvas.viewY + 5, Graphics.TOP | Graphics.LEFT);
			// healthBarWidth starts as the image width from loadLevel, which shows the whole bar. Math.max
			// keeps a negative value from becoming a negative width.
			DrawUtil.drawRegion(g, healthBar, 0, 0, Math.max(0,healthBarWidth), healthBar.getHeight(), MainCanvas.viewX + 19, MainCanvas.viewY + 9);
			// 残り体力
			if(healthBarTarget!=null){
				// The fill width is width × state[1] / stats[4]: a 60-pixel bar for a target at 3
				// of 6 draws 30 pixels. stats[4] must not be zero.
				g.drawImage(energyFrame, MainCanvas.viewX + 176 - energyFrame.getWidth() - 5, MainCanvas.viewY + 5, Graphics.TOP | Graphics.LEFT);
				DrawUtil.drawRegion(g, energyBar, 0, 0, energyBar.getWidth()*healthBarTarget.state[1]/healthBarTarget.stats[4], energyBar.getHeight(), MainCanvas.viewX + 176 - energyFrame.getWidth()+9, MainCanvas.viewY + 9);
			}
			// 分数
			if(currentStage==0){
				// Only the hub shows the coin count, centred in a 20-wide box whose left edge is
				// 35 pixels from the screen's right edge.
				g.drawImage(coinPlate, MainCanvas.viewX + 176 - coinPlate.getWidth() - 5, MainCanvas.viewY + 5, Graphics.TOP | Graphics.LEFT);
				DrawUtil.drawNumber(g, scoreDigits, '0', 1, Integer.toString(coinCount), MainCanvas.viewX + 176 - 35, MainCanvas.viewY + 5, 20, coinPlate.getHeight(), Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		if(bannerVisible)
		{
			// paintBubble puts the bubble above or below speaker and keeps it on screen.
			paintBubble(g, speaker);
		}

		// 闪烁的视口边框
		if(heroFrozen&&scene.tick%8>2){
			g.setColor(0xff00ff00);
			// The frame sits 16 pixels inside the camera view on every side. The tick test shows
			// it on 5 ticks out of every 8.
			g.drawRect(cameras[0].viewX+16,cameras[0].viewY+16,cameras[0].viewWidth-32,cameras[0].viewHeight-32);
		}
		// Each panel returns, so at most one is drawn. Panel 2 only adds the arrow.
		if (panel == 1) {
			// The upper choice and its label are hidden on the hub, which matches updatePanel's
			// cursor rule.
			if (currentStage> 0) {
				DrawUtil.drawAligned(g, optionPlate, MainCanvas.viewX, MainCanvas.viewY, 176, (MainCanvas.viewHeight >> 1) - 2, 0, Graphics.HCENTER | Graphics.BOTTOM);
				DrawUtil.drawAligned(g, panelUpperLabel, MainCanvas.viewX, MainCanvas.viewY, 176, (MainCanvas.viewHeight >> 1) - 6, 0, Graphics.HCENTER | Graphics.BOTTOM);
			}
			//下半部分
			DrawUtil.drawAligned(g, optionPlate, MainCanvas.viewX, MainCanvas.viewY + (MainCanvas.viewHeight >> 1) + 2, 176, (MainCanvas.viewHeight >> 1) - 2, 0, Graphics.HCENTER | Graphics.TOP);
			// The screen's middle line divides both halves; plates sit 2 pixels from it and labels
			// 6 or 7 pixels.
			DrawUtil.drawAligned(g, panelLowerLabel, MainCanvas.viewX, MainCanvas.viewY + (MainCanvas.viewHeight >> 1) + 7, 176, (MainCanvas.viewHeight >> 1) - 7, 0, Graphics.HCENTER | Graphics.TOP);

			// 箭头随帧数左右摆动，上下交替
			if (panelChoice % 2 == 0) {
				// Shift binds looser than multiply, so the sine is scaled by 3, then by 1/256: a
				// value of 256 gives a 3-pixel swing. panelChoice parity puts the arrow on the upper
				// or lower half.
				DrawUtil.drawAligned(g, cursorImage, MainCanvas.viewX + 20 + 3 + (MathUtil.sin(MainCanvas.getFrameCount() * 20) * 3 >> 8), MainCanvas.viewY, 176, (MainCanvas.viewHeight >> 1) - 9, 2, Graphics.LEFT | Graphics.BOTTOM);
			} else {
				// Lower arrow position, just below the middle line, with the same sideways swing
				// as the upper one.
				DrawUtil.drawAligned(g, cursorImage, MainCanvas.viewX + 20 + 3 + (MathUtil.sin(MainCanvas.getFrameCount() * 20) * 3 >> 8), MainCanvas.viewY + (MainCanvas.viewHeight >> 1) + 8, 176, (MainCanvas.viewHeight >> 1) - 8, 2, Graphics.LEFT | Graphics.TOP);
			}
			// Both side artworks are anchored to the bottom corners of the full screen area.
			DrawUtil.drawAligned(g, panelArtLeft, MainCanvas.viewX, MainCanvas.viewY, 176, MainCanvas.viewHeight, 0, Graphics.LEFT | Graphics.BOTTOM);
			DrawUtil.drawAligned(g, panelArtRight, MainCanvas.viewX, MainCanvas.viewY, 176, MainCanvas.viewHeight, 0, Graphics.RIGHT | Graphics.BOTTOM);
			return;
		}
		// Death panel: the same two choices as pause, but the upper one always shows and only the
		// left artwork is drawn.
		if (panel == 3) {
			DrawUtil.drawAligned(g, optionPlate, MainCanvas.viewX, MainCanvas.viewY, 176, (MainCanvas.viewHeight >> 1) - 2, 0, Graphics.HCENTER | Graphics.BOTTOM);
			DrawUtil.drawAligned(g, panelUpperLabel, MainCanvas.viewX, MainCanvas.viewY, 176, (MainCanvas.viewHeight >> 1) - 6, 0, Graphics.HCENTER | Graphics.BOTTOM);
			DrawUtil.drawAligned(g, optionPlate, MainCanvas.viewX, MainCanvas.viewY + (MainCanvas.viewHeight >> 1) + 2, 176, (MainCanvas.viewHeight >> 1) - 2, 0, Graphics.HCENTER | Graphics.TOP);
			DrawUtil.drawAligned(g, panelLowerLabel, MainCanvas.viewX, MainCanvas.viewY + (MainCanvas.viewHeight >> 1) + 7, 176, (MainCanvas.viewHeight >> 1) - 7, 0, Graphics.HCENTER | Graphics.TOP);
			if (panelChoice % 2 == 0) {
				DrawUtil.drawAligned(g, cursorImage, MainCanvas.viewX + 20 + 3 + (MathUtil.sin(MainCanvas.getFrameCount() * 20) * 3 >> 8), MainCanvas.viewY, 176, (MainCanvas.viewHeight >> 1) - 9, 2, Graphics.LEFT | Graphics.BOTTOM);
			} else {
				DrawUtil.drawAligned(g, cursorImage, MainCanvas.viewX + 20 + 3 + (MathUtil.sin(MainCanvas.getFrameCount() * 20) * 3 >> 8), MainCanvas.viewY + (MainCanvas.viewHeight >> 1) + 8, 176, (MainCanvas.viewHeight >> 1) - 8, 2, Graphics.LEFT | Graphics.TOP);
			}
			DrawUtil.drawAligned(g, panelArtLeft, MainCanvas.viewX, MainCanvas.viewY, 176, MainCanvas.viewHeight, 0, Graphics.LEFT | Graphics.BOTTOM);
			return;
		}
        // Clear panel: uses its own labels, and its choices are next stage (even) and back to the
        // hub (odd).
        if (panel == 4) {
			DrawUtil.drawAligned(g, optionPlate, MainCanvas.viewX , MainCanvas.viewY , 176, (MainCanvas.viewHeight >> 1) - 2, 0, Graphics.HCENTER | Graphics.BOTTOM);
		    DrawUtil.drawAligned(g, clearUpperLabel, MainCanvas.viewX , MainCanvas.viewY , 176, (MainCanvas.viewHeight >> 1) - 7, 0, Graphics.HCENTER | Graphics.BOTTOM);
		    DrawUtil.drawAligned(g, optionPlate, MainCanvas.viewX , MainCanvas.viewY + (MainCanvas.viewHeight >> 1) + 2, 176, (MainCanvas.viewHeight >> 1) - 2, 0, Graphics.HCENTER | Graphics.TOP);
		    DrawUtil.drawAligned(g, clearLowerLabel, MainCanvas.viewX , MainCanvas.viewY + (MainCanvas.viewHeight >> 1) + 7, 176, (MainCanvas.viewHeight >> 1) - 7, 0, Graphics.HCENTER | Graphics.TOP);
			if (panelChoice % 2 == 0) {
				DrawUtil.drawAligned(g, cursorImage, MainCanvas.viewX + 20 + 3 + (MathUtil.sin(MainCanvas.getFrameCount() * 20) * 3 >> 8), MainCanvas.viewY, 176, (MainCanvas.viewHeight >> 1) - 9, 2, Graphics.LEFT | Graphics.BOTTOM);
			} else {
				DrawUtil.drawAligned(g, cursorImage, MainCanvas.viewX + 20 + 3 + (MathUtil.sin(MainCanvas.getFrameCount() * 20) * 3 >> 8), MainCanvas.viewY + (MainCanvas.viewHeight >> 1) + 8, 176, (MainCanvas.viewHeight >> 1) - 8, 2, Graphics.LEFT | Graphics.TOP);
			}
			DrawUtil.drawAligned(g, panelArtLeft, MainCanvas.viewX , MainCanvas.viewY , 176, MainCanvas.viewHeight, 0, Graphics.LEFT | Graphics.BOTTOM);
			return;
		}
		if (panel == 2) {
			// The pause mark is drawn last, over the game view, in the bottom-right corner.
			DrawUtil.drawAligned(g, pauseMark, MainCanvas.viewX, MainCanvas.viewY, 176, MainCanvas.viewHeight, 0, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

    /**
     * 加载关卡：读取存档设置、地图数据与精灵布置，并建立场景
     */
    private void loadLevel() {
		// setLoadTarget below moves the loading progress through 15, 30, 45, 70, 75 and 100 as
		// each phase ends.
		MainCanvas.startLoading();

		// Save values outside 0..3 leave volume at its previous value. A volume of 0 turns
		// playSound off.
		switch (MainCanvas.getSaveByte(0)) {
    		case 0:
    			volume = 0;
    			break;
    		case 1:
    			volume = 33;
    			break;
    		case 2:
    			volume = 66;
    			break;
    		case 3:
    			volume = 100;
    			break;
   	    }

        // The terrain band picks both the tile rules and the hero's maximum health; the same bands
        // pick the terrain image further down.
        byte[] rules;
        if (currentStage <= 4) {
            rules = tileRules[0];
            heroMaxHealth = 10;
        } else if (currentStage <= 8) {
            rules = tileRules[1];
            heroMaxHealth = 12;
        } else if (currentStage <= 12) {
            rules = tileRules[2];
            heroMaxHealth = 14;
        } else {
            rules = tileRules[3];
            heroMaxHealth = 16;
        }

		// Each dive hit removes one health point, so 10000 makes the walkers on these stages take
		// that many hits.
		if (currentStage == 6||currentStage == 14||currentStage == 15) {
			walkerHealth = 10000;
		} else {
			walkerHealth = 2;
		}

        // basicShooterHealth is static and read by resetShooter while the templates are built, so
        // it must be set before createEnemyTemplates runs.
        if (currentStage == 14) {
            basicShooterHealth = 10000;
        } else {
            basicShooterHealth = 1;
        }

		// messages must be loaded before any door or boss message can be shown.
		loadLabels();

		// Images 40 and 39 are the health frame and fill; images 56 and 55 are the energy frame
		// and fill.
		healthBarFrame=MainCanvas.images[40];
		healthBar=MainCanvas.images[39];
		energyFrame = MainCanvas.images[56];
		energyBar = MainCanvas.images[55];

        // Save int 2 is the coin count and save int 3 is the dialogState that gates the dive and
        // the air jump.
        coinCount = MainCanvas.getSaveInt(2);
        dialogState = MainCanvas.getSaveInt(3);
		// This only sets lastStageCleared. A 0 here leaves a true value from an earlier load in place,
		// since the field is static.
		if (MainCanvas.getSaveByte(17)==1) {
            lastStageCleared = true;
		}
		// The digit sheet takes images 0 to 9 in order, so digit d is frame d when drawNumber
		// counts from '0'.
		if (currentStage == 0) {
			coinPlate = MainCanvas.images[63];
			scoreDigits = new SpriteSheet();
			for (int digit = 0; digit < 10; digit++) {
				scoreDigits.addFrame(MainCanvas.images[digit]);
			}
		}
		panelArtLeft = MainCanvas.images[131];
		panelArtRight = MainCanvas.images[44];
		panelUpperLabel = MainCanvas.images[132];
		panelLowerLabel = MainCanvas.images[133];
		clearUpperLabel = MainCanvas.images[95];
		clearLowerLabel = MainCanvas.images[48];
		optionPlate = MainCanvas.images[62];
		pauseMark = MainCanvas.images[49];
		cursorImage = MainCanvas.images[89];
		// The bar starts full, and updatePlayer eases it from here.
		healthBarWidth = healthBar.getWidth();

		// Because of Math.max, the intro stage -1 reads map 0, the hub layout.
		final byte[] layout = MainCanvas.mapData[Math.max(0, currentStage)];
		MainCanvas.setLoadTarget(15);
		// dataIdx walks the layout: four header bytes, one byte per tile row by row, a placement
		// count, then nine bytes per placement.
		int dataIdx = 0;
		//width tiles
		final int mapCols = layout[dataIdx++] & 0xff;
		//height tiles
		final int mapRows = layout[dataIdx++] & 0xff;
		//width pixels
		final int tileWidth = layout[dataIdx++] & 0xff;
		//height pixels
		final int tileHeight = layout[dataIdx++] & 0xff;
		// For example, 30 columns of 16-pixel tiles make a 480-pixel-wide map.
		mapWidth = mapCols * tileWidth;
		mapHeight = mapRows * tileHeight;
		final byte[][] terrainLayout = new byte[mapRows][mapCols];
		final byte[][] collisionLayout = new byte[mapRows][mapCols];

        // 地块编号及其对应的碰撞类型
		for (int ty = 0; ty < mapRows; ty++) {
			for (int tx = 0; tx < mapCols; tx++) {
				terrainLayout[ty][tx] = layout[dataIdx++];
				// Tile numbers index the band's rule row, so every tile byte must be 0 to 7.
				collisionLayout[ty][tx] = rules[terrainLayout[ty][tx]];
			}
		}
		// The count is read unsigned, so a stage can hold up to 255 placements.
		final byte[] placements = new byte[layout[dataIdx++] & 0xff];
		final int[] spriteXs = new int[placements.length];
		final int[] spriteYs = new int[placements.length];
		final int[] spriteEndXs = new int[placements.length];
		final int[] spriteEndYs = new int[placements.length];
		// 每个精灵：模板编号(1字节) + x、y、宽、高(各2字节)
		for (int placementIndex = 0; placementIndex < placements.length; placementIndex++) {
			placements[placementIndex] = layout[dataIdx++];
			// Each coordinate is a little-endian 16-bit value, masked to 0..65535 so that large
			// values don't turn negative.
			spriteXs[placementIndex] = readShort(layout, dataIdx) & 0xffff;
			dataIdx += 2;
			spriteYs[placementIndex] = readShort(layout, dataIdx) & 0xffff;
			dataIdx += 2;
			spriteEndXs[placementIndex] = readShort(layout, dataIdx) & 0xffff;
			dataIdx += 2;
			spriteEndYs[placementIndex] = readShort(layout, dataIdx) & 0xffff;
			dataIdx += 2;
		}
		MainCanvas.setLoadTarget(30);
		//==============基本精灵==============
		final SpriteSheet commonSheet = new SpriteSheet();
		// Frames 0 to 34 of commonSheet are images 96 to 130, which matches the frame numbers in
		// templateFrames.
		for (int frameIdx = 0; frameIdx < 35; frameIdx++) {
			commonSheet.addFrame(MainCanvas.images[96 + frameIdx]);
		}
		// placementKinds and templateFrames need at least 13 entries.
		final Sprite[] characterTemplates = new Sprite[13];
		for (int templateIndex = 0; templateIndex < characterTemplates.length; templateIndex++) {
			// Template i gets kind placementKinds[i], which is i + 1 for these 13.
			characterTemplates[templateIndex] = createTemplate(placementKinds[templateIndex], commonSheet, templateFrames[templateIndex]);
		}
		// shooterTemplates is allocated here and doorTemplate is built by createDoorTemplate. The loop below copies doorTemplate,
		// walkerTemplate and shooterTemplates[0..2].
		shooterTemplates = new Sprite[3];
		// Reads walkerHealth and basicShooterHealth set above, and fills walkerTemplate,
		// walkerPieces, shooterTemplates and shooterBullets.
		createEnemyTemplates();
		createDoorTemplate();
		MainCanvas.setLoadTarget(45);
		// These flags decide, after the loop, whether the walker pieces and the shooter bullet
		// pool are kept.
		boolean hasWalkers = false;
		boolean hasShooters = false;
		// Type-120 placements are numbered from 1 in list order. The sixteenth gets initRing when
		// lastStageCleared is set.
		int doorNumber = 1;
		// Counts card placements on the hub in list order; card n stands for stage n + 1.
		int statueIndex= 0;
		// Save int 1 is the stage last recorded by writeRecord. The hero is moved onto that
		// stage's statue below.
		final int clearIndex = MainCanvas.getSaveInt(1);
		// actors keeps layout order, which the hero-first and boss-first rules below depend on.
		actors=new Sprite[placements.length];
		for (int placementIndex = 0; placementIndex < placements.length; placementIndex++) {
            // Placement bytes index placementKinds. In the default branch they also index
            // characterTemplates, so they must be below 13.
            switch (placementKinds[placements[placementIndex]]) {
			case 100:
                // The only assignment of playerIndex; if several type-100 placements appear, the
                // last one wins.
                playerIndex = placementIndex;
				actors[placementIndex] = createHero(100, spriteXs[placementIndex], spriteYs[placementIndex],spriteEndXs[placementIndex], spriteEndYs[placementIndex]);
				break;
			case 120:
                // Each door's state[0] is its number, which updatePlayer uses both to index costs
                // and as the stage to enter.
                actors[placementIndex] = doorTemplate.copy(false);
                actors[placementIndex].state[0] = doorNumber;
                actors[placementIndex].setPosition(spriteXs[placementIndex], spriteYs[placementIndex]);
                if (doorNumber == 16 && lastStageCleared) {
                    initRing(actors[placementIndex]);
                }
                doorNumber++;
				break;
            case 19:
                // Stages 4, 8 and 12 get boss types 1 to 3. Stage 16 and any other stage with a
                // boss get type 0.
                int type = 0;
                switch (currentStage) {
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
                actors[placementIndex] = createBoss(type, spriteXs[placementIndex], spriteYs[placementIndex],spriteEndXs[placementIndex], spriteEndYs[placementIndex]);
                // healthBarTarget takes whatever boss holds after createBoss. The energy bar in
                // paint divides by its stats[4].
                healthBarTarget = boss;
                break;
            case 90:
                // createGoalUnit also stores the unit in the goalUnit field that update and
                // updatePlayer read.
                actors[placementIndex] = createGoalUnit(spriteXs[placementIndex], spriteYs[placementIndex], spriteEndXs[placementIndex], spriteEndYs[placementIndex]);
                switch (currentStage) {
                    // The intro starts the unit in state 7, its turn-around script. The hub hides
                    // it off the map, and stages 4 and 16 turn it round in states 2 and 3.
                    case -1:
                        actors[placementIndex].state[0] = 7;
                        actors[placementIndex].setFrame(0, 0);
                        break;
                    case 0:
                        actors[placementIndex].state[0] = 6;
                        actors[placementIndex].active = false;
                        actors[placementIndex].setPosition(mapWidth, mapHeight);
                        break;
                    case 4:
                        actors[placementIndex].state[0] = 2;
                        actors[placementIndex].setFrame(2, 0);
                        actors[placementIndex].flip((byte) 2);
                        break;
                    case 16:
                        actors[placementIndex].state[0] = 3;
                        actors[placementIndex].setFrame(3, 0);
                        actors[placementIndex].flip((byte) 2);
                        break;
                }

			break;
            case 15:
                hasWalkers = true;
                // The copy starts in walking state 1 with the template's health. setBounds then
                // places it and records its patrol ends for resets.
                actors[placementIndex] = walkerTemplate.copy(true);
                setBounds(actors[placementIndex], spriteXs[placementIndex], spriteYs[placementIndex],spriteEndXs[placementIndex], spriteEndYs[placementIndex]);
                // If boss was set by an earlier placement, or on stage 0, the unit is parked
                // inactive at the map's pixel size, just past its bottom-right corner. The result
                // depends on placement order.
                if (boss != null || currentStage == 0) {
                    actors[placementIndex].state[1] = 1;
                    actors[placementIndex].state[0] = 7;
                    actors[placementIndex].stats[4] = 1;
                    actors[placementIndex].active = false;
                    actors[placementIndex].setPosition(mapWidth, mapHeight);
                }
                break;
            case 16:
            case 17:
            case 18:
                hasShooters = true;
                // Ids 16, 17 and 18 map to shooterTemplates[0], shooterTemplates[1] and shooterTemplates[2].
                actors[placementIndex] = shooterTemplates[placementKinds[placements[placementIndex]]-16].copy(true);
                setBounds(actors[placementIndex], spriteXs[placementIndex], spriteYs[placementIndex],spriteEndXs[placementIndex], spriteEndYs[placementIndex]);
                // On the hub the basic shooter is parked off the map in state 7, which updateEnemy
                // has no case for, so it never acts.
                if (currentStage == 0&&placementKinds[placements[placementIndex]]==16) {
                    actors[placementIndex].active = false;
                    actors[placementIndex].state[0] = 7;
                    actors[placementIndex].setPosition(mapWidth, mapHeight);
                }
                break;
            default:
                // Units copy the shared 13 templates. startMove places each at its first point and
                // sets up its patrol.
                actors[placementIndex] = characterTemplates[placements[placementIndex]].copy(false);
                startMove(actors[placementIndex], spriteXs[placementIndex], spriteYs[placementIndex],spriteEndXs[placementIndex], spriteEndYs[placementIndex]);
                if (currentStage == 0) {
                    if (placementKinds[placements[placementIndex]] >= 10 && placementKinds[placements[placementIndex]] <= 12) {
                        // Save byte 2 + statueIndex is the cleared flag of stage statueIndex + 1,
                        // so only cleared stages show their statue. The sixteenth never shows.
                        if (MainCanvas.getSaveByte(2 + statueIndex) == 0||statueIndex+1==16) {
                            actors[placementIndex].active = false;
                        }
                        // 把编号为 clearIndex 的对象位置居中给 playerIndex 处的精灵
                        if (clearIndex == statueIndex+1) {
                            // Right shift binds looser than minus, so this adds half the size
                            // difference: a 32-wide statue and a 16-wide sprite put it 8 pixels
                            // in. actors[playerIndex] must already be filled, so the type-100
                            // placement has to come earlier in the list.
                            actors[playerIndex].setPosition(actors[placementIndex].x+(actors[placementIndex].width -actors[playerIndex].width>>1), actors[placementIndex].y+(actors[placementIndex].height -actors[playerIndex].height>>1));
                        }
                        // Counted only for cards, so other units in between don't shift the stage
                        // mapping.
                        statueIndex++;
                    }
                }
                break;
            }
        }
		// The placement copies no longer need the templates, so they are released.
		walkerTemplate = null;
		shooterTemplates = null;
		doorTemplate = null;

        // A null pool tells update, paint and loadStage to skip it.
        if (!hasWalkers) {
            walkerPieces = null;
        }
        if (!hasShooters) {
            shooterBullets = null;
        }
        // resetUnits parks the platforms and sets switches, cards and the hazard to their starting
        // looks before play.
        resetUnits();
		// initDialog builds dialogBox and resets scriptPos, so it must come before loadText and
		// any message.
		initDialog();
		switch (currentStage) {
			case -1:
                // -1 / 4 is 0 in Java, so the intro reads textData[4].
                loadText(currentStage/4);
				scriptMode = 3;
				break;
			case 4:
			case 8:
			case 12:
			case 16:
                loadText(currentStage/4);
				scriptMode = 4;
				break;
		}
		MainCanvas.setLoadTarget(70);
		// Replaces any effects list left from an earlier level; reset does the same again later.
		effects = new Renderer();

		// Images 114 to 128 give five consecutive frames each to the red, green and blue sheets.
		int iconCount = 5;
		redEffectSheet = new SpriteSheet();
		for (int frameIndex = 0; frameIndex < iconCount; frameIndex++) {
			redEffectSheet.addFrame(MainCanvas.images[114 + frameIndex]);
		}
		greenEffectSheet = new SpriteSheet();
		for (int frameIndex = 0; frameIndex < iconCount; frameIndex++) {
			greenEffectSheet.addFrame(MainCanvas.images[119 + frameIndex]);
		}
		blueEffectSheet = new SpriteSheet();
		for (int frameIndex = 0; frameIndex < iconCount; frameIndex++) {
			blueEffectSheet.addFrame(MainCanvas.images[124 + frameIndex]);
		}

        // One sprite serves every glow, spark and smoke effect, so all of them share these three
        // shapes.
        glowSprite = new ShapeSprite();
        glowSprite.addShape(new int[]{2, 0xffff0000, 0, 0});
        glowSprite.addShape(new int[]{2, 0xffff0000, 1, 1});
        glowSprite.addShape(new int[]{2, 0xffff0000, 2, 2});
		MainCanvas.setLoadTarget(75);
		// 按关卡所在区段选择地块图
		final SpriteSheet terrainSheet = new SpriteSheet();
        final int worldTileIndex;
        if (currentStage <= 4) {
            worldTileIndex = 0;
        } else if (currentStage <= 8) {
            worldTileIndex = 1;
        } else if (currentStage <= 12) {
            worldTileIndex = 2;
        } else {
            worldTileIndex = 3;
        }
        // Images 91 to 94 are the four terrain sheets, one per band, chosen by the same stage
        // limits as the tile rules.
        final Image terrainImage = MainCanvas.images[91 + worldTileIndex];
		terrainSheet.addTiledFrames(terrainImage, 0, 0, terrainImage.getWidth(), terrainImage.getHeight(), 12, 12);
		tileMaps = new TileLayer[1];
		// tileWidth and tileHeight from the header size both this layer and the camera below.
		tileMaps[0] = new TileLayer(terrainSheet, terrainLayout, collisionLayout, tileWidth, tileHeight, 0, 0, tileWidth, 1, 0);


		scene = new Stage();

		cameras = new ScrollingBackground[1];
        // 地图小于视口时居中并缩小视口
        this.viewportX = viewportWidth<tileMaps[0].pixelWidth()?viewportX:viewportX+(viewportWidth-tileMaps[0].pixelWidth()>>1);
        this.viewportY = viewportHeight<tileMaps[0].pixelHeight()?viewportY:viewportY+(viewportHeight-tileMaps[0].pixelHeight()>>1);
        viewportWidth = viewportWidth<tileMaps[0].pixelWidth()?viewportWidth:(tileMaps[0].pixelWidth());
		viewportHeight = viewportHeight<tileMaps[0].pixelHeight()?viewportHeight:(tileMaps[0].pixelHeight());
		// Built from the final viewport rectangle, after any centring above.
		cameras[0] = new ScrollingBackground(viewportX, viewportY, viewportWidth, viewportHeight, tileWidth, tileHeight, 0, true);

		scene.paused = false;
		// The stage draws and collides through these same arrays, so later changes to actors
		// elements are seen by it.
		scene.viewports = cameras;
		scene.tileMaps = tileMaps;
		scene.actors = actors;
        scene.updateViews();
		MainCanvas.setLoadTarget(100);
	}

	/**
	 * Starts the effect only when none is busy, so effects never overlap. A volume of 0 disables
	 * them all. Every entry of sounds must be non-null.
	 */
	private void playSound(final int index) {
		if (volume > 0) {
			// 已有正在播放的则不再启动
			for (int i = 0; i < sounds.length; i++) {
				if (sounds[i].isBusy()) {
					return;
				}
			}
			// Volume is applied right after play starts, from the level's saved setting.
			sounds[index].play();

			sounds[index].setVolume(volume);
		}
	}

	/**
	 * Static, so it updates the shared sounds array, whose entries must all be non-null.
	 */
	public static void updateSounds() {
		for (int i = 0; i < sounds.length; i++) {
			sounds[i].update();
		}
	}

	private void createDoorTemplate() {
		final SpriteSheet sheet = new SpriteSheet();
		// A blank 24 by 36 image leaves the door invisible; only its box matters, for the overlap
		// test with the hero's box 1.
		sheet.addFrame(Image.createImage(24, 36));
		// 类型120精灵的模板
		doorTemplate = new Sprite(sheet,120,1, 1);
		doorTemplate.addFrame(0, 0, 0, 0);
		doorTemplate.setBox(0, 3, 9, 16, 4, 2);
		doorTemplate.solid = false;
		doorTemplate.visible = false;
		doorTemplate.active = false;
		// One state slot holds the door number that loadLevel assigns to each copy.
		doorTemplate.state = new int[1];
		doorTemplate.state[0] = 1;
	}

	public static SpriteSheet[] shooterSheets;

	/**
	 * Needs shooterTemplates and shooterSheets set beforehand, with shooterSheets at least as long as
	 * shooterTemplates; only slots 0 to 2 get a sprite, of kind 16 plus the slot index.
	 */
	private void createEnemyTemplates()
	{
		// Images 50 to 53 are the walker frames; image 53 is used only by the pieces.
		final SpriteSheet sheet = new SpriteSheet();
		for (int i = 0; i < 4; i++)  {
			sheet.addFrame(MainCanvas.images[50 + i]);
		}
		walkerTemplate = new Sprite(sheet, 15, 3, 4);

		for (int i = 0; i < 2; i++)
		{
			walkerTemplate.addFrame(0, 0, i, 0);
		}
		walkerTemplate.addFrame(8, 0, 2, 0);
		walkerTemplate.addBox(3, 8, 0, 12, 31);
		walkerTemplate.addBox(0, 0, 0, 0, 0);
		walkerTemplate.addBox(3, 0, 31, 7, 2);
		// Animation 1 walks for 34 ticks, 20 on frame 0 and 14 on frame 1. Animation 2 runs the
		// same two frames in 7 ticks for the chase, and animation 3 is frame 2.
		walkerTemplate.defineAnimation(0, new byte[1]);
		walkerTemplate.appendAnimation(new byte[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1 });
		walkerTemplate.appendAnimation(new byte[] { 0, 0, 0, 0, 0, 1, 1 });
		walkerTemplate.appendAnimation(new byte[] { 2 });
		walkerTemplate.active = true;
		walkerTemplate.visible = false;
		walkerTemplate.state = new int[5];
		walkerTemplate.extent = new int[2];
		walkerTemplate.stats = new int[5];
		// Set before resetWalker; stats[0] and stats[1] are still zero from the new array, so
		// the template is placed at (0, 0) until setBounds runs.
		walkerTemplate.stats[4] = walkerHealth;
		// resetWalker leaves the template in walking state 1, facing 2, and every copy inherits
		// that.
		resetWalker(walkerTemplate);

		// Pieces use image 53 and start inactive. updateEnemy's state 4 claims the first free one
		// when a walker dies.
		walkerPieces = new Sprite[4];
		walkerPieces[0] = new Sprite(sheet, 15, 1, 1);
		walkerPieces[0].addFrame(0, 12, 3, 0);
		walkerPieces[0].defineAnimation(0, new byte[1]);
		walkerPieces[0].active = false;
		walkerPieces[0].visible = false;
		for (int i = 1; i < walkerPieces.length; i++)  {
			walkerPieces[i] = walkerPieces[0].copy(true);
		}

		// one sprite per weapon kind (16, 17, 18)
		for (int i = 0; i < shooterTemplates.length; i++)  {
			if (i == 0) {
				shooterTemplates[i] = new Sprite(shooterSheets[i], 16, 5, 4);
			} else if (i == 1) {
				shooterTemplates[i] = new Sprite(shooterSheets[i], 17, 5, 4);
			} else if (i == 2) {
				shooterTemplates[i] = new Sprite(shooterSheets[i], 18, 5, 4);
			}
			shooterTemplates[i].addFrame(0, 0, 0, 0);
			shooterTemplates[i].addFrame(2, 0, 1, 0);
			shooterTemplates[i].addFrame(2, 0, 2, 0);
			shooterTemplates[i].addFrame(-1, -5, 3, 0);
			shooterTemplates[i].addFrame(-2, -6, 4, 0);
			shooterTemplates[i].addBox(3, 3, 0, 16, 31);
			shooterTemplates[i].addBox(0, 0, 0, 0, 0);
			shooterTemplates[i].addBox(3, -3, 31, 6, 2);
			// Animation 0 stands. Animation 1 walks for 32 ticks over frames 1, 2, 1, 0. Animation
			// 2 is the 16-tick firing pose over frames 3 and 4.
			shooterTemplates[i].defineAnimation(0, new byte[] { 1 });
			shooterTemplates[i].appendAnimation(
				new byte[] {
					1, 1, 1, 1, 1, 1, 1, 1,
					2, 2, 2, 2, 2, 2, 2, 2,
					1, 1, 1, 1, 1, 1, 1, 1,
					0, 0, 0, 0, 0, 0, 0, 0
				});
			shooterTemplates[i].appendAnimation(
				new byte[] {
					3, 3, 3, 3, 3, 3, 3, 3,
					3, 3, 3, 4, 4, 4, 4, 4
				});
			shooterTemplates[i].active = true;
			shooterTemplates[i].visible = false;
			// Sizes match resetShooter, which writes state[0..5], extent[0..3] and
			// stats[4..9].
			shooterTemplates[i].state = new int[6];
			shooterTemplates[i].extent = new int[4];
			shooterTemplates[i].stats = new int[10];
			resetShooter(shooterTemplates[i]);
		}

		// Shots and debris share this pool. Sixteen frame entries reuse images 41 to 43 with
		// different offsets and fourth arguments, giving sixteen poses.
		shooterBullets = new Sprite[15];
		final SpriteSheet effectSheet = new SpriteSheet();
		for (int i = 0; i < 3; i++)  {
			effectSheet.addFrame(MainCanvas.images[41 + i]);
		}
		shooterBullets[0] = new Sprite(effectSheet, 21, 16, 1);
		shooterBullets[0].addFrame(0, 0, 0, 0);
		shooterBullets[0].addFrame(-3, 0, 1, 0);
		shooterBullets[0].addFrame(-5, 2, 2, 0);
		shooterBullets[0].addFrame(-7, 5, 1, 7);
		shooterBullets[0].addFrame(-7, 7, 0, 5);
		shooterBullets[0].addFrame(-7, 4, 1, 5);
		shooterBullets[0].addFrame(-5, 2, 2, 5);
		shooterBullets[0].addFrame(-3, 0, 1, 1);
		shooterBullets[0].addFrame(0, 0, 0, 1);
		shooterBullets[0].addFrame(-2, 0, 1, 3);
		shooterBullets[0].addFrame(-5, 2, 2, 3);
		shooterBullets[0].addFrame(-7, 4, 1, 4);
		shooterBullets[0].addFrame(-7, 7, 0, 6);
		shooterBullets[0].addFrame(-7, 5, 1, 6);
		shooterBullets[0].addFrame(-5, 2, 2, 6);
		shooterBullets[0].addFrame(-2, 0, 1, 2);
		shooterBullets[0].setBox(0, 3, 0, 0, 3, 3);
		// Animation 0 cycles all sixteen poses and animation 1 every other one. A shooter picks a
		// bullet's starting pose per volley slot with setFrame(0, n), and debris starts with
		// setFrame(1, 0).
		shooterBullets[0].defineAnimation(0, new byte[] {
			0, 1, 2, 3, 4, 5, 6, 7,
			8, 9, 10, 11, 12, 13, 14, 15 });
		shooterBullets[0].appendAnimation(new byte[] { 0, 2, 4, 6, 8, 10, 12, 14 });
		shooterBullets[0].active = false;
		shooterBullets[0].state = new int[1];
		shooterBullets[0].state[0] = 0;
		shooterBullets[0].extent = new int[1];
		shooterBullets[0].extent[0] = 0;
		shooterBullets[0].stats = new int[2];
		shooterBullets[0].stats[0] = 0;
		shooterBullets[0].stats[1] = 0;
		shooterBullets[0].visible = false;
		// Copies are made only after the template is fully set up, so every slot starts from the
		// same state that resetShooterBullets restores.
		for (int i = 1; i < shooterBullets.length; i++)  {
			shooterBullets[i] = shooterBullets[0].copy(true);
		}
	}

	/**
	 * Re-reads the position saved by setBounds, so a reset returns the sprite to its stored spot;
	 * needs state of length 5 or more and extent of 2 or more.
	 */
	private void resetWalker(final Sprite sprite)
	{
		// State layout: state[0] mode (1 walk), state[1] health, state[2] largest knockback step,
		// state[3] push side, state[4] index of the claimed piece or -1. extent[0] is the
		// knockback counter and extent[1] the death delay.
		sprite.active = true;
		sprite.setPosition(sprite.stats[0], sprite.stats[1]);
		sprite.state[0] = 1;
		sprite.state[1] = walkerHealth;
		sprite.state[2] = 3;
		sprite.state[3] = 0;
		sprite.state[4] = -1;
		sprite.extent[0] = 0;
		sprite.extent[1] = 0;
		// Animation 1 is the walk, matching state 1.
		sprite.setFrame(1, 0);
		if (sprite.facing == 0)
			sprite.flip((byte) 2);
	}

	private void resetWalkerPieces()
	{
		// Pieces are only deactivated and stopped here; updateEnemy repositions one when it claims
		// it.
		for (int i = 0; i < walkerPieces.length; i++)  {
			walkerPieces[i].active = false;
			walkerPieces[i].velocityX = 0;
			walkerPieces[i].velocityY = 0;
		}
	}

	private void resetShooterBullets()
	{
		// Clears every slot, including slots a shooter still records in stats[5] onward;
		// resetShooter sets those records back to -1.
		for (int i = 0; i < shooterBullets.length; i++)  {
			shooterBullets[i].active = false;
			shooterBullets[i].state[0] = 0;
			shooterBullets[i].extent[0] = 0;
			shooterBullets[i].stats[0] = 0;
			shooterBullets[i].stats[1] = 0;
		}
	}

	/**
	 * Static, so kind 16 takes the shared basicShooterHealth (1 by default); kinds 17 and 18 use the
	 * fixed tiers 2 and 3.
	 */
	private static void resetShooter(final Sprite sprite)
	{
		sprite.active = true;
		sprite.setPosition(sprite.stats[0], sprite.stats[1]);
		sprite.state[0] = 1;
		sprite.state[2] = 3;
		sprite.state[3] = 0;
		sprite.extent[0] = 0;
		sprite.extent[1] = 0;
		// extent[2] starts at 30, so a reset shooter can fire at its first chance.
		sprite.extent[2] = 30;
		sprite.extent[3] = 0;
		// stats[5] to stats[9] record up to five held bullet indices, with -1 meaning empty.
		sprite.stats[5] = -1;
		sprite.stats[6] = -1;
		sprite.stats[7] = -1;
		sprite.stats[8] = -1;
		sprite.stats[9] = -1;

		// tier settings depend on the weapon kind
		if (sprite.kind == 16) {
			// state[4] is the volley size and state[5] its mode. Modes 1 and 5 keep the size
			// fixed, and mode 3 makes state 2 cycle the size through 1, 2, 3.
			sprite.state[1] = basicShooterHealth;
			sprite.state[4] = 1;
			sprite.state[5] = 1;
			sprite.stats[4] = basicShooterHealth;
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
		// Animation 1 is the walk, matching state 1.
		sprite.setFrame(1, 0);
		if (sprite.facing == 0)
			sprite.flip((byte) 2);
	}

	/**
	 * stats[0] and stats[1] are what resetWalker and resetShooter read back on reset.
	 */
	private static void setBounds(final Sprite sprite, final int x, final int y, final int endX, final int endY) {
		sprite.setPosition(x, y);

		sprite.stats[0] = x;
		sprite.stats[1] = y;
		sprite.stats[2] = endX;
		sprite.stats[3] = endY;
	}

/**
 * Enemies in actors react to actors[playerIndex]. Facing 0 moves toward +x and facing 2 toward
 * -x, and flip((byte)2) turns a sprite to the other facing.
 */
    public int activationRange;
    /**
     * Extra speed, in 1/256 px a tick, added to the fourth and fifth bullets of a volley.
     */
    public int bulletBoost;
    /**
     * Multiplier on the trig values for the three debris pieces a dying shooter throws.
     */
    public int debrisSpeed;
    public int bulletSpeed;
    /**
     * Added to velocityY on every falling tick; 128 is half a pixel a tick gained per tick.
     */
    public int gravity;
    /**
     * Set when a dive kills an enemy and cleared when the hero lands or is hit. While it is set,
     * killed enemies wait in state 4 before their fall.
     */
    public boolean holdDefeated;
    


    /**
     * Advances one enemy by one frame, with state[0] as its state. Most transitions set the
     * animation number equal to the new state. Type 15 walks and chases. Types 16 to 18 shoot
     * bullets taken from shooterBullets and keep their indices in stats[5] onward, with -1 meaning none.
     */
    private void updateEnemy(final int index) {
        switch (this.actors[index].kind) {
            case 15: {
                // The patrol bounds are the two x values saved by setBounds, ordered here so
                // either can be the larger.
                final int max = Math.max(this.actors[index].stats[0], this.actors[index].stats[2]);
                final int min = Math.min(this.actors[index].stats[0], this.actors[index].stats[2]);
                switch (this.actors[index].state[0]) {
                    case 1: {
                        this.actors[index].animate();
                        // frame is the position in the current animation. Walking moves 3 px at
                        // position 0 and 4 px at position 20, so one 34-tick walk cycle covers 7
                        // px.
                        if (this.actors[index].frame == 0) {
                            if (this.actors[index].facing == 0) {
                                this.actors[index].shift(3, 0);
                            }
                            else {
                                this.actors[index].shift(-3, 0);
                            }
                        }
                        if (this.actors[index].frame == 20) {
                            if (this.actors[index].facing == 0) {
                                this.actors[index].shift(4, 0);
                            }
                            else {
                                this.actors[index].shift(-4, 0);
                            }
                        }
                        // Bounds are stats[0] and stats[2] in either order. The sprite turns
                        // only once it is past a bound and still heading outward, so it cannot
                        // flip back and forth inside the range.
                        if ((this.actors[index].x > max && this.actors[index].facing == 0) || (this.actors[index].x < min && this.actors[index].facing == 2)) {
                            this.actors[index].flip((byte)2);
                        }
                        // The chase starts only when the hero is within 80 px on both axes and on
                        // the side the walker faces. The chase animation resumes at position 5 if
                        // the walk was past position 20, so the stride phase carries over.
                        if (Math.abs(this.actors[index].x - this.actors[this.playerIndex].x) < 80 && ((this.actors[index].y > this.actors[this.playerIndex].y && this.actors[index].y - this.actors[this.playerIndex].y < 80) || (this.actors[index].y < this.actors[this.playerIndex].y && this.actors[this.playerIndex].y - this.actors[index].y < 80)) && ((this.actors[index].x > this.actors[this.playerIndex].x && this.actors[index].facing == 2) || (this.actors[index].x < this.actors[this.playerIndex].x && this.actors[index].facing == 0))) {
                            this.actors[index].state[0] = 2;
                            if (this.actors[index].frame >= 20) {
                                this.actors[index].setFrame(this.actors[index].state[0], 5);
                            }
                            else {
                                this.actors[index].setFrame(this.actors[index].state[0], 0);
                            }
                        }
                        // Walkers give off a puff every 15 ticks while walking or chasing.
                        spawnSmoke(this.actors[index]);
                        break;
                    }
                    case 2: {
                        this.actors[index].animate();
                        // The chase animation lasts 7 ticks with steps at positions 0 and 5, so a
                        // chasing walker covers 7 px every 7 ticks, almost five times the walking
                        // pace.
                        if (this.actors[index].frame == 0) {
                            if (this.actors[index].facing == 0) {
                                this.actors[index].shift(3, 0);
                            }
                            else {
                                this.actors[index].shift(-3, 0);
                            }
                        }
                        if (this.actors[index].frame == 5) {
                            if (this.actors[index].facing == 0) {
                                this.actors[index].shift(4, 0);
                            }
                            else {
                                this.actors[index].shift(-4, 0);
                            }
                        }
                        // In the intro a chasing walker neither turns at its bounds nor gives up
                        // the chase.
                        if (!this.introMode) {
                            if ((this.actors[index].x > max && this.actors[index].facing == 0) || (this.actors[index].x < min && this.actors[index].facing == 2)) {
                                this.actors[index].flip((byte)2);
                            }
                            // This is the negation of the chase test in state 1, so the walker
                            // stops chasing as soon as the hero leaves range or gets behind it.
                            if ((Math.abs(this.actors[index].x - this.actors[this.playerIndex].x) >= 80 || ((this.actors[index].y < this.actors[this.playerIndex].y || this.actors[index].y - this.actors[this.playerIndex].y >= 80) && (this.actors[index].y >= this.actors[this.playerIndex].y || this.actors[this.playerIndex].y - this.actors[index].y >= 80))) || ((this.actors[index].x <= this.actors[this.playerIndex].x || this.actors[index].facing != 2) && (this.actors[index].x >= this.actors[this.playerIndex].x || this.actors[index].facing != 0))) {
                                this.actors[index].state[0] = 1;
                                if (this.actors[index].frame >= 5) {
                                    this.actors[index].setFrame(this.actors[index].state[0], 20);
                                }
                                else {
                                    this.actors[index].setFrame(this.actors[index].state[0], 0);
                                }
                            }
                        }
                        spawnSmoke(this.actors[index]);
                        break;
                    }
                    case 3: {
                        // Death fall: after extent[1] frames of delay, the body and its
                        // companion piece walkerPieces[state[4]] fly apart at ±256 in x. The body moves
                        // against its facing, and both gain gravity every frame.
                        this.spawnGlow(this.actors[index]);
                        // extent[1] is the delay of 5 set by the killing dive; state 4 does not
                        // count it, so the body hangs five ticks in state 3 before flying.
                        if (this.actors[index].extent[1] <= 0) {
                            if (this.actors[index].facing == 0) {
                                this.actors[index].velocityX = -256;
                                this.walkerPieces[this.actors[index].state[4]].velocityX = 256;
                            }
                            else {
                                this.actors[index].velocityX = 256;
                                this.walkerPieces[this.actors[index].state[4]].velocityX = -256;
                            }
                            this.actors[index].velocityY += this.gravity;
                            this.walkerPieces[this.actors[index].state[4]].velocityY += this.gravity;
                            this.actors[index].applyVelocity();
                            this.walkerPieces[this.actors[index].state[4]].applyVelocity();
                        }
                        else {
                            --this.actors[index].extent[1];
                        }
                        // Once the body leaves the screen, both pieces are stopped and
                        // deactivated. With no boss the walker waits in state 5 for respawn;
                        // otherwise it is placed at (mapWidth, mapHeight) in state 7 with
                        // its counters reset.
                        if (this.isOffScreen(this.actors[index])) {
                            this.actors[index].velocityX = 0;
                            this.walkerPieces[this.actors[index].state[4]].velocityX = 0;
                            this.actors[index].velocityY = 0;
                            this.walkerPieces[this.actors[index].state[4]].velocityY = 0;
                            this.actors[index].active = false;
                            this.walkerPieces[this.actors[index].state[4]].active = false;
                            if (this.boss == null) {
                                this.actors[index].state[0] = 5;
                                break;
                            }
                            this.actors[index].state[0] = 7;
                            this.actors[index].setPosition(this.mapWidth, this.mapHeight);
                            this.actors[index].state[1] = 1;
                            this.actors[index].state[2] = 3;
                            this.actors[index].state[3] = 0;
                            this.actors[index].extent[0] = 0;
                            this.actors[index].extent[1] = 0;
                            this.actors[index].setFrame(1, 0);
                            break;
                        }
                        break;
                    }
                    case 4: {
                        this.spawnGlow(this.actors[index]);
                        // Sequence 0 is a single frame, so the dead walker holds still while
                        // spawnGlow marks it.
                        this.actors[index].setSequence(0);
                        this.actors[index].velocityX = 0;
                        this.actors[index].velocityY = 0;
                        // While holdDefeated is set the walker stays in state 4 and is held
                        // still each frame.
                        if (!this.holdDefeated) {
                            this.actors[index].setSequence(3);
                            this.actors[index].state[0] = 3;
                            // Takes the first inactive walkerPieces sprite as the companion piece,
                            // places it on the body with matching facing, and stores its index in
                            // state[4] for state 3.
                            int free = 0;
                            while (free < this.walkerPieces.length) {
                                if (!this.walkerPieces[free].active) {
                                    this.actors[index].state[4] = free;
                                    this.walkerPieces[free].setPosition(this.actors[index].x, this.actors[index].y);
                                    this.walkerPieces[free].velocityX = 0;
                                    this.walkerPieces[free].velocityY = 0;
                                    this.walkerPieces[free].active = true;
                                    if (this.walkerPieces[free].facing != this.actors[index].facing) {
                                        this.walkerPieces[free].flip((byte)2);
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
                    case 5: {
                        // A dead walker on a stage without a boss stays off until both patrol ends
                        // are out of the hero's activation range, so it respawns only at a
                        // distance from the hero.
                        if (this.isFarFromPlayer(this.actors[index])) {
                            this.actors[index].setPosition(this.actors[index].stats[0], this.actors[index].stats[1]);
                            this.actors[index].active = true;
                            this.actors[index].state[0] = 1;
                            // Respawned health comes from walkerHealth, as in resetWalker.
                            this.actors[index].state[1] = this.walkerHealth;
                            this.actors[index].state[2] = 3;
                            this.actors[index].state[3] = 0;
                            this.actors[index].extent[0] = 0;
                            this.actors[index].extent[1] = 0;
                            this.actors[index].setFrame(1, 0);
                            break;
                        }
                        break;
                    }
                    // Rises 2 px per frame until its top reaches mapHeight - height - 12, then
                    // snaps to that line and resumes walking. Needs boss to be non-null for
                    // extent[7].
                    case 8: {
                        // Walkers the boss summons start at mapHeight in state 8, so they rise up
                        // from below the map.
                        this.actors[index].shift(0, -2);
                        if (this.actors[index].y <= this.mapHeight - this.actors[index].height - 12) {
                            this.actors[index].setPosition(this.actors[index].x, this.mapHeight - this.actors[index].height - 12);
                            this.actors[index].active = true;
                            this.actors[index].state[0] = 1;
                            this.boss.extent[7] = -1;
                        }
                        break;
                    }
                    case 0: {
                        // Knockback: extent[0] drops once per frame and the step is
                        // min(extent[0], state[2]), so the push tapers off. With extent[0] = 5
                        // and state[2] = 3 the sprite moves 3, 3, 3, 2, 1 = 12 px. It then stands
                        // for five frames (counter 0 to -4) and returns to state 1 at -5.
                        int step = 0;
                        if (this.actors[index].extent[0] > 0) {
                            if (this.actors[index].extent[0] > this.actors[index].state[2]) {
                                step = this.actors[index].state[2];
                            }
                            else {
                                step = this.actors[index].extent[0];
                            }
                        }
                        // state[3] = 0 pushes toward -x with the sprite set to facing 0; otherwise
                        // the push is toward +x with facing 2. Either way the sprite faces against
                        // the push.
                        if (this.actors[index].state[3] == 0) {
                            // moveUntilBlocked only measures the clear distance. The shift itself
                            // is applied through the stage.
                            final int moved = this.moveUntilBlocked(index, -step);
                            this.scene.moveSprite(index, 0, moved, 0);
                            if (this.actors[index].facing == 2) {
                                this.actors[index].flip((byte)2);
                            }
                        }
                        else {
                            final int moved = this.moveUntilBlocked(index, step);
                            this.scene.moveSprite(index, 0, moved, 0);
                            if (this.actors[index].facing == 0) {
                                this.actors[index].flip((byte)2);
                            }
                        }
                        --this.actors[index].extent[0];
                        // The state ends only on exactly -5, so extent[0] must enter this state
                        // above -5.
                        if (this.actors[index].extent[0] == -5) {
                            this.actors[index].state[0] = 1;
                            this.actors[index].setFrame(this.actors[index].state[0], 0);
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
                final int max = Math.max(this.actors[index].stats[0], this.actors[index].stats[2]);
                final int min = Math.min(this.actors[index].stats[0], this.actors[index].stats[2]);
                // extent[2] counts frames in every state. Firing from states 1 and 6 needs it at
                // 30 or more.
                ++this.actors[index].extent[2];
                switch (this.actors[index].state[0]) {
                    case 0: {
                        // The same tapering knockback as the walker's state 0, ending at a counter
                        // of -5.
                        int step = 0;
                        if (this.actors[index].extent[0] > 0) {
                            if (this.actors[index].extent[0] > this.actors[index].state[2]) {
                                step = this.actors[index].state[2];
                            }
                            else {
                                step = this.actors[index].extent[0];
                            }
                        }
                        if (this.actors[index].state[3] == 0) {
                            final int moved = this.moveUntilBlocked(index, -step);
                            this.scene.moveSprite(index, 0, moved, 0);
                            if (this.actors[index].facing == 2) {
                                this.actors[index].flip((byte)2);
                            }
                        }
                        else {
                            final int moved = this.moveUntilBlocked(index, step);
                            this.scene.moveSprite(index, 0, moved, 0);
                            if (this.actors[index].facing == 0) {
                                this.actors[index].flip((byte)2);
                            }
                        }
                        --this.actors[index].extent[0];
                        if (this.actors[index].extent[0] == -5) {
                            this.actors[index].state[0] = 1;
                            this.actors[index].setFrame(this.actors[index].state[0], 0);
                        }
                        // release the bullets this shooter was still holding
                        int cleared = 0;
                        // Recorded slots are matched in ascending order, stopping after state[4]
                        // matches. This runs on every knockback tick, so a volley held when the
                        // shooter was hit is dropped.
                        for (int k = 0; k < this.shooterBullets.length; ++k) {
                            if (k == this.actors[index].stats[5 + cleared]) {
                                this.actors[index].stats[5 + cleared] = -1;
                                this.shooterBullets[k].state[0] = 0;
                                this.shooterBullets[k].active = false;
                                ++cleared;
                                if (cleared >= this.actors[index].state[4]) {
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 1: {
                        this.actors[index].animate();
                        // Shooters walk 1 px a tick, much slower than walkers, and turn at their
                        // patrol bounds.
                        if (this.actors[index].facing == 0) {
                            this.actors[index].shift(1, 0);
                        }
                        else {
                            this.actors[index].shift(-1, 0);
                        }
                        if ((this.actors[index].x > max && this.actors[index].facing == 0) || (this.actors[index].x < min && this.actors[index].facing == 2)) {
                            this.actors[index].flip((byte)2);
                        }
                        // Firing needs the hero within 70 px across and 80 up or down, plus the
                        // 30-tick cooldown. Unlike the walker's chase, the hero may be behind: the
                        // shooter then turns to face it.
                        if (!this.introMode && Math.abs(this.actors[index].x - this.actors[this.playerIndex].x) < 70 && ((this.actors[index].y >= this.actors[this.playerIndex].y && this.actors[index].y - this.actors[this.playerIndex].y < 80) || (this.actors[index].y < this.actors[this.playerIndex].y && this.actors[this.playerIndex].y - this.actors[index].y < 80)) && this.actors[index].extent[2] >= 30) {
                            this.actors[index].state[0] = 2;
                            this.actors[index].setFrame(this.actors[index].state[0], 0);
                            if ((this.actors[index].x > this.actors[this.playerIndex].x && this.actors[index].facing == 0) || (this.actors[index].x < this.actors[this.playerIndex].x && this.actors[index].facing == 2)) {
                                this.actors[index].flip((byte)2);
                                break;
                            }
                            break;
                        }
                        else {
                            // In the intro a shooter fires whenever the hero is in jump state 7,
                            // whatever the range or cooldown.
                            if (this.introMode && this.actors[this.playerIndex].state[0] == 7) {
                                this.actors[index].state[0] = 2;
                                this.actors[index].setFrame(this.actors[index].state[0], 0);
                                break;
                            }
                            break;
                        }
                    }
                    case 2: {
                        // Holding extent[2] at 0 for the whole firing animation makes the cooldown
                        // count from the moment it ends.
                        this.actors[index].extent[2] = 0;
                        // When the firing animation ends, the shooter switches to state 6, keeping
                        // its distance from the hero, and shows the stand frame.
                        if (this.actors[index].advanceFrame()) {
                            this.actors[index].state[0] = 6;
                            this.actors[index].setFrame(1, 0);
                        }
                        // Position 1 of the firing animation claims bullets and places them at the
                        // muzzle, and position 11 launches them. In between, moveBullets leaves
                        // them alone because it skips state 1.
                        if (this.actors[index].frame == 1) {
                            if (this.actors[index].state[5] == 3) {
                                // This cycles the volley size 1, 2, 3, 1 and so on. For example,
                                // extent[3] = 0, 1, 2, 3 gives state[4] = 1, 2, 3, 1.
                                this.actors[index].state[4] = this.actors[index].extent[3] % 3 + 1;
                                ++this.actors[index].extent[3];
                            }
                            int count = 0;
                            // Claims the first state[4] free bullets (state[0] 0 to 1) and stores
                            // their indices in stats[5 + count]. Positions exist only for counts
                            // 0 to 4. If fewer bullets are free, fewer are claimed.
                            for (int i = 0; i < this.shooterBullets.length; ++i) {
                                if (this.shooterBullets[i].state[0] == 0) {
                                    this.shooterBullets[i].state[0] = 1;
                                    if (this.actors[index].facing == 0) {
                                        if (count == 0) {
                                            this.shooterBullets[i].setFrame(0, 2);
                                            this.shooterBullets[i].setPosition(this.actors[index].x + 15, this.actors[index].y - 8);
                                        }
                                        else if (count == 1) {
                                            this.shooterBullets[i].setFrame(0, 3);
                                            this.shooterBullets[i].setPosition(this.actors[index].x + 16, this.actors[index].y - 5);
                                        }
                                        else if (count == 2) {
                                            this.shooterBullets[i].setFrame(0, 1);
                                            this.shooterBullets[i].setPosition(this.actors[index].x + 12, this.actors[index].y - 8);
                                        }
                                        else if (count == 3) {
                                            this.shooterBullets[i].setFrame(0, 4);
                                            this.shooterBullets[i].setPosition(this.actors[index].x + 15, this.actors[index].y - 2);
                                        }
                                        else if (count == 4) {
                                            this.shooterBullets[i].setFrame(0, 0);
                                            this.shooterBullets[i].setPosition(this.actors[index].x + 9, this.actors[index].y - 7);
                                        }
                                    }
                                    else if (count == 0) {
                                        this.shooterBullets[i].setFrame(0, 14);
                                        this.shooterBullets[i].setPosition(this.actors[index].x + 5, this.actors[index].y - 8);
                                    }
                                    else if (count == 1) {
                                        this.shooterBullets[i].setFrame(0, 13);
                                        this.shooterBullets[i].setPosition(this.actors[index].x + 4, this.actors[index].y - 5);
                                    }
                                    else if (count == 2) {
                                        this.shooterBullets[i].setFrame(0, 15);
                                        this.shooterBullets[i].setPosition(this.actors[index].x + 8, this.actors[index].y - 8);
                                    }
                                    else if (count == 3) {
                                        this.shooterBullets[i].setFrame(0, 12);
                                        this.shooterBullets[i].setPosition(this.actors[index].x + 5, this.actors[index].y - 2);
                                    }
                                    else if (count == 4) {
                                        this.shooterBullets[i].setFrame(0, 0);
                                        this.shooterBullets[i].setPosition(this.actors[index].x + 11, this.actors[index].y - 7);
                                    }
                                    this.shooterBullets[i].active = true;
                                    this.actors[index].stats[5 + count] = i;
                                    ++count;
                                    if (count >= this.actors[index].state[4]) {
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                        else if (this.actors[index].frame == 11) {
                            int count = 0;
                            // A single ascending pass can match the recorded slots in order
                            // because frame 1 filled stats[5] onward in ascending index order. A
                            // recorded slot whose bullet is no longer held (state[0] not 1) is
                            // passed over, and the slots recorded after it are then not matched
                            // either.
                            for (int j = 0; j < this.shooterBullets.length; ++j) {
                                if (j == this.actors[index].stats[5 + count] && this.shooterBullets[j].state[0] == 1) {
                                    this.actors[index].stats[5 + count] = -1;
                                    this.shooterBullets[j].state[0] = 2;
                                    if (this.actors[index].facing == 0) {
                                        if (count == 0) {
                                            // Each volley slot has its own angle, mirrored when
                                            // the shooter faces 2; bulletSpeed scales MathUtil's
                                            // sine for x and cosine for y.
                                            this.shooterBullets[j].velocityX = this.bulletSpeed * MathUtil.sin(135);
                                            this.shooterBullets[j].velocityY = this.bulletSpeed * MathUtil.cos(135);
                                        }
                                        else if (count == 1) {
                                            this.shooterBullets[j].velocityX = this.bulletSpeed * MathUtil.sin(113);
                                            this.shooterBullets[j].velocityY = this.bulletSpeed * MathUtil.cos(113);
                                        }
                                        else if (count == 2) {
                                            this.shooterBullets[j].velocityX = this.bulletSpeed * MathUtil.sin(158);
                                            this.shooterBullets[j].velocityY = this.bulletSpeed * MathUtil.cos(158);
                                        }
                                        else if (count == 3) {
                                            this.shooterBullets[j].velocityX = this.bulletSpeed * MathUtil.sin(90);
                                            // The fourth bullet gets an extra push of bulletBoost
                                            // upward and the fifth an extra sideways push.
                                            this.shooterBullets[j].velocityY = this.bulletSpeed * MathUtil.cos(90) - this.bulletBoost;
                                        }
                                        else if (count == 4) {
                                            this.shooterBullets[j].velocityX = this.bulletSpeed * MathUtil.sin(180) + this.bulletBoost;
                                            this.shooterBullets[j].velocityY = this.bulletSpeed * MathUtil.cos(180);
                                        }
                                    }
                                    else {
                                        if (count == 0) {
                                            this.shooterBullets[j].velocityX = this.bulletSpeed * MathUtil.sin(225);
                                            this.shooterBullets[j].velocityY = this.bulletSpeed * MathUtil.cos(225);
                                        }
                                        else if (count == 1) {
                                            this.shooterBullets[j].velocityX = this.bulletSpeed * MathUtil.sin(247);
                                            this.shooterBullets[j].velocityY = this.bulletSpeed * MathUtil.cos(247);
                                        }
                                        else if (count == 2) {
                                            this.shooterBullets[j].velocityX = this.bulletSpeed * MathUtil.sin(202);
                                            this.shooterBullets[j].velocityY = this.bulletSpeed * MathUtil.cos(202);
                                        }
                                        else if (count == 3) {
                                            this.shooterBullets[j].velocityX = this.bulletSpeed * MathUtil.sin(270);
                                            this.shooterBullets[j].velocityY = this.bulletSpeed * MathUtil.cos(270) - this.bulletBoost;
                                        }
                                        else if (count == 4) {
                                            this.shooterBullets[j].velocityX = this.bulletSpeed * MathUtil.sin(180) - this.bulletBoost;
                                            this.shooterBullets[j].velocityY = this.bulletSpeed * MathUtil.cos(180);
                                        }
                                    }
                                    ++count;
                                    if (count >= this.actors[index].state[4]) {
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                        break;
                    }
                    case 3: {
                        // The same fall as the walker's death but without a piece. Afterwards the
                        // shooter always waits in state 5 to respawn, even on a boss stage.
                        if (this.actors[index].extent[1] <= 0) {
                            if (this.actors[index].facing == 0) {
                                this.actors[index].velocityX = -256;
                            }
                            else {
                                this.actors[index].velocityX = 256;
                            }
                            this.actors[index].velocityY += this.gravity;
                            this.actors[index].applyVelocity();
                        }
                        else {
                            --this.actors[index].extent[1];
                        }
                        if (this.isOffScreen(this.actors[index])) {
                            this.actors[index].velocityX = 0;
                            this.actors[index].velocityY = 0;
                            this.actors[index].active = false;
                            this.actors[index].state[0] = 5;
                            break;
                        }
                        break;
                    }
                    case 4: {
                        this.actors[index].setSequence(0);
                        this.actors[index].velocityX = 0;
                        this.actors[index].velocityY = 0;
                        int count = 0;
                        // Drops any bullets still held, as state 0 does, before the debris pieces
                        // are made from free slots.
                        for (int k = 0; k < this.shooterBullets.length; ++k) {
                            if (k == this.actors[index].stats[5 + count]) {
                                this.actors[index].stats[5 + count] = -1;
                                this.shooterBullets[k].state[0] = 0;
                                this.shooterBullets[k].active = false;
                                ++count;
                                if (count >= this.actors[index].state[4]) {
                                    break;
                                }
                            }
                        }
                        // Turns up to three free bullets into debris (state[0] 4). They fan out at
                        // 140, 160 and 180 when facing 2, or at the mirrored 220, 200 and 180 when
                        // facing 0. They spawn at the left edge, or flush with the right edge
                        // (measured with shooterBullets[0].width). The third piece returns from the whole
                        // method. If fewer bullets are free, fewer pieces spawn.
                        if (!this.holdDefeated) {
                            this.actors[index].state[0] = 3;
                            int piece = 0;
                            for (int l = 0; l < this.shooterBullets.length; ++l) {
                                if (this.shooterBullets[l].state[0] == 0) {
                                    this.shooterBullets[l].state[0] = 4;
                                    this.shooterBullets[l].setFrame(1, 0);
                                    this.shooterBullets[l].active = true;
                                    if (this.actors[index].facing == 2) {
                                        this.shooterBullets[l].setPosition(this.actors[index].x, this.actors[index].y);
                                        if (piece == 0) {
                                            this.shooterBullets[l].velocityX = this.debrisSpeed * MathUtil.sin(140);
                                            this.shooterBullets[l].velocityY = this.debrisSpeed * MathUtil.cos(140);
                                        }
                                        else if (piece == 1) {
                                            this.shooterBullets[l].velocityX = this.debrisSpeed * MathUtil.sin(160);
                                            this.shooterBullets[l].velocityY = this.debrisSpeed * MathUtil.cos(160);
                                        }
                                        else {
                                            this.shooterBullets[l].velocityX = this.debrisSpeed * MathUtil.sin(180);
                                            this.shooterBullets[l].velocityY = this.debrisSpeed * MathUtil.cos(180);
                                            return;
                                        }
                                    }
                                    else {
                                        this.shooterBullets[l].setPosition(this.actors[index].x + this.actors[index].width - this.shooterBullets[0].width, this.actors[index].y);
                                        if (piece == 0) {
                                            this.shooterBullets[l].velocityX = this.debrisSpeed * MathUtil.sin(220);
                                            this.shooterBullets[l].velocityY = this.debrisSpeed * MathUtil.cos(220);
                                        }
                                        else if (piece == 1) {
                                            this.shooterBullets[l].velocityX = this.debrisSpeed * MathUtil.sin(200);
                                            this.shooterBullets[l].velocityY = this.debrisSpeed * MathUtil.cos(200);
                                        }
                                        else {
                                            this.shooterBullets[l].velocityX = this.debrisSpeed * MathUtil.sin(180);
                                            this.shooterBullets[l].velocityY = this.debrisSpeed * MathUtil.cos(180);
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
                        if (this.isFarFromPlayer(this.actors[index])) {
                            this.actors[index].setPosition(this.actors[index].stats[0], this.actors[index].stats[1]);
                            this.actors[index].active = true;
                            this.actors[index].state[0] = 1;
                            // Respawn level: type 16 takes the static basicShooterHealth, while types 17
                            // and 18 use 2 and 3.
                            if (this.actors[index].kind == 16) {
                                this.actors[index].state[1] = basicShooterHealth;
                            }
                            else if (this.actors[index].kind == 17) {
                                this.actors[index].state[1] = 2;
                            }
                            else if (this.actors[index].kind == 18) {
                                this.actors[index].state[1] = 3;
                            }
                            this.actors[index].state[2] = 3;
                            this.actors[index].state[3] = 0;
                            this.actors[index].extent[0] = 0;
                            this.actors[index].extent[1] = 0;
                            this.actors[index].setFrame(1, 0);
                            break;
                        }
                        break;
                    }
                    case 6: {
                        // Inside its patrol range the shooter keeps 50 to 70 px from the hero:
                        // closer than 50 it steps away, farther than 70 it steps in, and in
                        // between it only turns to face the hero.
                        if (this.actors[index].x <= max && this.actors[index].x >= min) {
                            if ((this.actors[index].x > this.actors[this.playerIndex].x && this.actors[index].x - this.actors[this.playerIndex].x < 50) || (this.actors[index].x < this.actors[this.playerIndex].x && this.actors[this.playerIndex].x - this.actors[index].x > 70)) {
                                if (this.actors[index].facing == 2) {
                                    this.actors[index].flip((byte)2);
                                }
                                this.actors[index].shift(1, 0);
                                this.actors[index].animate();
                            }
                            else if ((this.actors[index].x > this.actors[this.playerIndex].x && this.actors[index].x - this.actors[this.playerIndex].x > 70) || (this.actors[index].x < this.actors[this.playerIndex].x && this.actors[this.playerIndex].x - this.actors[index].x < 50)) {
                                if (this.actors[index].facing == 0) {
                                    this.actors[index].flip((byte)2);
                                }
                                this.actors[index].shift(-1, 0);
                                this.actors[index].animate();
                            }
                            else if ((this.actors[index].x > this.actors[this.playerIndex].x && this.actors[index].facing == 0) || (this.actors[index].x < this.actors[this.playerIndex].x && this.actors[index].facing == 2)) {
                                this.actors[index].flip((byte)2);
                            }
                        }
                        else if (Math.abs(this.actors[index].x - this.actors[this.playerIndex].x) > 70) {
                            // Outside its range it goes back to walking only once the hero is more
                            // than 70 px away; otherwise it stands.
                            this.actors[index].state[0] = 1;
                        }
                        // A vertical gap of 80 px or more also sends it back to walking.
                        if ((this.actors[index].y < this.actors[this.playerIndex].y || this.actors[index].y - this.actors[this.playerIndex].y >= 80) && (this.actors[index].y >= this.actors[this.playerIndex].y || this.actors[this.playerIndex].y - this.actors[index].y >= 80)) {
                            this.actors[index].state[0] = 1;
                        }
                        // Once the cooldown reaches 30 it fires again, even if a check above just
                        // chose state 1.
                        if (this.actors[index].extent[2] >= 30) {
                            this.actors[index].state[0] = 2;
                            this.actors[index].setFrame(this.actors[index].state[0], 0);
                            if ((this.actors[index].x > this.actors[this.playerIndex].x && this.actors[index].facing == 0) || (this.actors[index].x < this.actors[this.playerIndex].x && this.actors[index].facing == 2)) {
                                this.actors[index].flip((byte)2);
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
        if ((sprite.stats[0] - this.actors[this.playerIndex].x < -this.activationRange && sprite.stats[2] - this.actors[this.playerIndex].x < -this.activationRange) || (sprite.stats[0] - this.actors[this.playerIndex].x > this.activationRange && sprite.stats[2] - this.actors[this.playerIndex].x > this.activationRange) || (sprite.stats[1] - this.actors[this.playerIndex].y < -this.activationRange && sprite.stats[3] - this.actors[this.playerIndex].y < -this.activationRange) || (sprite.stats[1] - this.actors[this.playerIndex].y > this.activationRange && sprite.stats[3] - this.actors[this.playerIndex].y > this.activationRange)) {
            return true;
        }
        return false;
    }
    
    /**
     * True only when the box lies wholly outside 0..mapWidth by 0..mapHeight. Touching an
     * edge still counts as on screen.
     */
    private boolean isOffScreen(final Sprite sprite) {
        if (sprite.x + sprite.width < 0 || sprite.x > this.mapWidth || sprite.y + sprite.height < 0 || sprite.y > this.mapHeight) {
            return true;
        }
        return false;
    }
    
    // Returns how far the sprite may move horizontally (up to distance) while the stage still reports walkable ground.
    private int moveUntilBlocked(final int index, final int distance) {
        // The full move is tried first and undone. If the stage still reports contact for box 3
        // there, the whole distance is allowed.
        this.actors[index].shift(distance, 0);
        if (this.scene.collidesWithTiles(index, 3, 0, 1)) {
            this.actors[index].shift(-distance, 0);
            return distance;
        }
        this.actors[index].shift(-distance, 0);
        // Otherwise the sprite steps one pixel at a time and returns the last step that kept
        // contact, undoing the probe. For distance 3 with contact lost at step 2, it returns 1.
        if (distance > 0) {
            for (int i = 1; i < distance; ++i) {
                this.actors[index].shift(1, 0);
                if (!this.scene.collidesWithTiles(index, 3, 0, 1)) {
                    this.actors[index].shift(-i, 0);
                    return i - 1;
                }
            }
        }
        else {
            for (int j = -1; j > distance; --j) {
                this.actors[index].shift(-1, 0);
                if (!this.scene.collidesWithTiles(index, 3, 0, 1)) {
                    this.actors[index].shift(-j, 0);
                    return j + 1;
                }
            }
        }
        return 0;
    }

	/**
	 * Built by initDialog. Every message sets its height to the screen height before setText, and
	 * paintBubble draws it.
	 */
	public Dialog dialogBox;

	/**
	 * The orbiter that matched state[8] when the boss's attack began. Every boss pattern spawns
	 * its projectiles from its centre.
	 */
	public Sprite hitOrbiter;

	/**
	 * Distance from ring centre to orbiter in pixels; 40 with trig values scaled by 256 puts
	 * orbiters up to 40 px out.
	 */
	public int ringRadius;
	public int angularSpeed;

	/**
	 * Labels from textData[3], split on '`'. Indices 0 to 2 build the not-enough-coins line, and
	 * 3, 4, 5 and 7 are fixed messages.
	 */
	public String[] messages;
	/**
	 * Set when the boss flies off on stage 4. It makes the hero walk to the goal unit and arms the
	 * unit's state-2 trigger, which clears it.
	 */
	public boolean bossFled;
	/**
	 * Set when the ring's orbiters fall below the map. Together with the goal unit in state 3, it
	 * makes the hero walk to the unit.
	 */
	public boolean chasing;
	/**
	 * Centre of the hub ring, fixed by initRing; the boss ring is centred through stats[5] and
	 * stats[6] instead.
	 */
	public int ringCenterX;
	public int ringCenterY;

	// ------------------------------------------------------------------------
	// Orbiting shields
	// ------------------------------------------------------------------------
	private void initRing(Sprite door) {
		// Reuses images 111 to 113, the same orbiter frames that createBoss loads.
		SpriteSheet sheet = new SpriteSheet();
		for (int i = 0; i < 3; i++) {
			sheet.addFrame(MainCanvas.images[111 + i]);
		}
		orbiters = new Sprite[3];
		for (int k = 0; k < 3; k++) {
			orbiters[k] = new Sprite(sheet, 30 + k, 1, 1);
			orbiters[k].addFrame(0, 0, k, 0);
			orbiters[k].defineAnimation(0, new byte[1]);
			orbiters[k].state = new int[1];
			// Angles 60, 180 and 300 space the three orbiters evenly around the circle.
			orbiters[k].state[0] = 60 + k * 120;
			orbiters[k].visible = false;
			orbiters[k].active = true;
		}
		// Centred on the door: a 24-wide door with a 12-wide orbiter would give an x offset of 6.
		ringCenterX = door.x + (door.width - orbiters[0].width >> 1);
		ringCenterY = door.y + (door.height - orbiters[0].height >> 1);
		for (int l = 0; l < orbiters.length; l++) {
			// Each offset is the radius (ringRadius) times the trig value, shifted right 8 bits to
			// undo the trig scale.
			orbiters[l].setPosition(ringCenterX + (ringRadius * MathUtil.cos(orbiters[l].state[0]) >> 8),
					ringCenterY + (ringRadius * MathUtil.sin(orbiters[l].state[0]) >> 8));
		}
	}

	private void rotateRing() {
		for (int i = 0; i < orbiters.length; i++) {
			// Java's % keeps the sign, so an angle falls from 60 in steps of 3 to 0, then on to
			// -357, and -360 % 360 gives 0 again.
			orbiters[i].state[0] = (orbiters[i].state[0] - angularSpeed) % 360;
			orbiters[i].setPosition(ringCenterX + (ringRadius * MathUtil.cos(orbiters[i].state[0]) >> 8),
					ringCenterY + (ringRadius * MathUtil.sin(orbiters[i].state[0]) >> 8));
			orbiters[i].applyVelocity();
			// Each orbiter sheds a shadow in its colour, staggered by its index.
			spawnShadow(orbiters[i], i);
		}
	}

	private Sprite createBoss(int type, int x, int y, int w, int h) {
		// Images 45 to 47 are the boss's three frames, animated four ticks each in animation 1.
		bossSheet = new SpriteSheet();
		for (int i = 0; i < 3; i++) {
			bossSheet.addFrame(MainCanvas.images[45 + i]);
		}
		boss = new Sprite(bossSheet, 19, 3, 3);
		for (int k = 0; k < 3; k++) {
			boss.addFrame(0, 0, k, 0);
		}
		boss.addBox(3, 12, 0, 12, 12);
		boss.addBox(0, 0, 0, 0, 0);
		boss.defineAnimation(0, new byte[1]);
		boss.appendAnimation(new byte[] { 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 1, 1, 1, 1 });
		boss.visible = false;
		// state holds 18 values, extent 15 and stats 9, the sizes that initBossState and
		// updateBossAttack index into.
		boss.state = new int[18];
		boss.extent = new int[15];
		boss.stats = new int[9];
		// stats: 0-1 home position, 2-3 size, 4 start value of state[1], 5-6 smoothed position the
		// ring follows, 7-8 range the pattern state[6] is rolled from.
		boss.stats[0] = x;
		boss.stats[1] = y;
		boss.stats[2] = w;
		boss.stats[3] = h;
		boss.stats[5] = x;
		boss.stats[6] = y;
		// Each type sets the pattern range and health. Type 1 rolls patterns 2 to 3 with 2 health,
		// type 2 rolls 4 to 5 with 4, type 3 rolls 6 to 7 with 6, and type 0 rolls 2 to 7 with 8.
		switch (type) {
			default:
				break;
			case 0:
				boss.stats[7] = 2;
				boss.stats[8] = 7;
				boss.stats[4] = 8;
				break;
			case 1:
				boss.stats[7] = 2;
				boss.stats[8] = 3;
				boss.stats[4] = 2;
				break;
			case 2:
				boss.stats[7] = 4;
				boss.stats[8] = 5;
				boss.stats[4] = 4;
				break;
			case 3:
				boss.stats[7] = 6;
				boss.stats[8] = 7;
				boss.stats[4] = 6;
				break;
		}
		// initBossState reads stats[0], stats[1], stats[4], stats[7] and stats[8], so it must run
		// after they are set.
		initBossState(boss);

		SpriteSheet orbiterSheet = new SpriteSheet();
		for (int l = 0; l < 3; l++) {
			orbiterSheet.addFrame(MainCanvas.images[111 + l]);
		}
		orbiters = new Sprite[3];
		for (int i1 = 0; i1 < 3; i1++) {
			// type must be 0..3, or orbiters[i1] stays null and the next line throws. Type 0 gives
			// kinds 30-32; types 1-3 give three orbiters of one kind.
			switch (type) {
				default:
					break;
				case 0:
					orbiters[i1] = new Sprite(orbiterSheet, 30 + i1, 1, 1);
					orbiters[i1].addFrame(0, 0, i1, 0);
					break;
				case 1:
					orbiters[i1] = new Sprite(orbiterSheet, 31, 1, 1);
					orbiters[i1].addFrame(0, 0, 1, 0);
					break;
				case 2:
					orbiters[i1] = new Sprite(orbiterSheet, 30, 1, 1);
					orbiters[i1].addFrame(0, 0, 0, 0);
					break;
				case 3:
					orbiters[i1] = new Sprite(orbiterSheet, 32, 1, 1);
					orbiters[i1].addFrame(0, 0, 2, 0);
					break;
			}
			orbiters[i1].defineAnimation(0, new byte[1]);
			orbiters[i1].state = new int[1];
			orbiters[i1].state[0] = 60 + i1 * 120;
			orbiters[i1].visible = false;
		}

		// The ring starts around the boss's home position. updateBoss later centres it on the
		// smoothed position in stats[5] and stats[6].
		int ringX = boss.x + (boss.width - orbiters[0].width >> 1);
		int ringY = boss.y + (boss.height - orbiters[0].height >> 1);
		for (int j1 = 0; j1 < orbiters.length; j1++) {
			orbiters[j1].setPosition(ringX + (ringRadius * MathUtil.cos(orbiters[j1].state[0]) >> 8),
					ringY + (ringRadius * MathUtil.sin(orbiters[j1].state[0]) >> 8));
		}
		SpriteSheet bulletSheet = new SpriteSheet();
		for (int k1 = 0; k1 < 5; k1++) {
			bulletSheet.addFrame(MainCanvas.images[57 + k1]);
		}
		// Four projectiles share a five-frame sheet from images 57 to 61. Animation 0 is flight
		// and animation 1 the landing burst.
		bullets = new Sprite[4];
		bullets[0] = new Sprite(bulletSheet, 42, 5, 2);
		bullets[0].addFrame(0, 0, 0, 0);
		bullets[0].addFrame(0, 0, 1, 0);
		bullets[0].addFrame(2, -8, 2, 0);
		bullets[0].addFrame(1, -30, 3, 0);
		bullets[0].addFrame(-1, -40, 4, 0);
		bullets[0].defineAnimation(0, new byte[] { 0, 1 });
		bullets[0].appendAnimation(new byte[] { 2, 3, 4, 4, 3, 2 });
		bullets[0].setBox(0, 3, 1, 1, 16, 14);
		bullets[0].setPosition(mapWidth, mapHeight);
		bullets[0].state = new int[1];
		bullets[0].state[0] = 2;
		bullets[0].visible = false;
		bullets[0].active = false;
		for (int l1 = 1; l1 < bullets.length; l1++) {
			bullets[l1] = bullets[0].copy(true);
		}

		// Coins reuse image 112, one of the orbiter frames.
		SpriteSheet coinSheet = new SpriteSheet();
		coinSheet.addFrame(MainCanvas.images[112]);
		coins = new Sprite[3];
		coins[0] = new Sprite(coinSheet, 40, 3, 2);
		coins[0].addFrame(0, 0, 0, 1);
		coins[0].defineAnimation(0, new byte[1]);
		coins[0].setBox(0, 3, 1, 0, coins[0].width - 2, coins[0].height);
		coins[0].setPosition(mapWidth, mapHeight);
		coins[0].state = new int[1];
		coins[0].state[0] = 0;
		coins[0].visible = false;
		coins[0].active = false;
		for (int i2 = 1; i2 < coins.length; i2++) {
			coins[i2] = coins[0].copy(false);
		}

		SpriteSheet enemySheet = new SpriteSheet();
		for (int j2 = 0; j2 < 2; j2++) {
			enemySheet.addFrame(MainCanvas.images[71 + j2]);
		}
		// Fourteen minions: pattern 4 launches 0 and 1 and fans 2 to 13 out from where they land,
		// while pattern 5 releases them one at a time.
		enemies = new Sprite[14];
		enemies[0] = new Sprite(enemySheet, 41, 4, 2);
		enemies[0].addFrame(0, 0, 0, 0);
		enemies[0].addFrame(0, 0, 0, 6);
		enemies[0].addFrame(-7, -7, 1, 0);
		enemies[0].addFrame(-7, -7, 1, 6);
		enemies[0].defineAnimation(0, new byte[] { 0, 1 });
		enemies[0].appendAnimation(new byte[] { 2, 3 });
		enemies[0].setBox(0, 3, 0, 0, enemies[0].width, enemies[0].height);
		enemies[0].setPosition(mapWidth, mapHeight);
		enemies[0].state = new int[2];
		enemies[0].state[0] = 0;
		enemies[0].state[1] = 0;
		enemies[0].visible = false;
		enemies[0].active = false;
		for (int k2 = 1; k2 < enemies.length; k2++) {
			enemies[k2] = enemies[0].copy(true);
		}

		return boss;
	}

	/**
	 * Reads and writes both p and boss, so it only works as intended when called with the boss
	 * field.
	 */
	private void initBossState(Sprite p) {
		p.active = true;
		// Writes both p and boss: the ring anchor (stats[5], stats[6]) goes back home with the
		// boss.
		p.setPosition(p.stats[0], p.stats[1]);
		boss.stats[5] = boss.stats[0];
		boss.stats[6] = boss.stats[1];
		// State 10 only sets the ring speed, so the boss idles until another state is set
		// elsewhere.
		p.state[0] = 10;
		p.state[1] = p.stats[4];
		p.state[2] = 3;
		p.state[3] = 0;
		p.state[5] = 0;
		// state[6] is the attack pattern, rolled from the type's range in stats[7] and stats[8].
		p.state[6] = DrawUtil.randomRange(p.stats[7], p.stats[8]);
		p.state[7] = 0;

		// Even patterns turn the ring one way (mode 1) and odd patterns the other way (mode 2).
		if (boss.state[6] % 2 == 0) {
			boss.state[4] = 1;
		} else {
			boss.state[4] = 2;
		}
		// state[8] is the orbiter kind that starts the attack: patterns 6 and 7 pick kind 32, 2
		// and 3 kind 31, and 4 and 5 kind 30. Patterns 0 and 1 leave it unchanged.
		if (boss.state[6] == 7 || boss.state[6] == 6) {
			boss.state[8] = 32;
		} else if (boss.state[6] == 2 || boss.state[6] == 3) {
			boss.state[8] = 31;
		} else if (boss.state[6] == 5 || boss.state[6] == 4) {
			boss.state[8] = 30;
		}

		p.state[9] = 0;
		// state[10] and state[11] are the chain heads for pattern 6, -1 before a launch.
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
		// extent[13] is how many rounds pass before a dash pattern is forced.
		p.extent[13] = DrawUtil.randomRange(1, 3);
		p.extent[14] = 0;
		// Sequence 1 is the flapping animation that updateBoss advances every tick.
		p.setSequence(1);
		if (p.facing == 0) {
			p.flip((byte) 2);
		}
	}

	private void resetSprites() {
		int ringX = boss.x + (boss.width - orbiters[0].width >> 1);
		int ringY = boss.y + (boss.height - orbiters[0].height >> 1);
		for (int i = 0; i < orbiters.length; i++) {
			orbiters[i].state[0] = 60 + i * 120;
			orbiters[i].setPosition(ringX + (ringRadius * MathUtil.cos(orbiters[i].state[0]) >> 8),
					ringY + (ringRadius * MathUtil.sin(orbiters[i].state[0]) >> 8));
			orbiters[i].active = true;
			orbiters[i].velocityY = 0;
		}
		for (int n = 0; n < bullets.length; n++) {
			bullets[n].setPosition(mapWidth, mapHeight);
			bullets[n].state[0] = 2;
			bullets[n].active = false;
		}
		for (int ju = 0; ju < coins.length; ju++) {
			coins[ju].setPosition(mapWidth, mapHeight);
			coins[ju].state[0] = 0;
			coins[ju].active = false;
		}
		for (int j = 0; j < enemies.length; j++) {
			enemies[j].setPosition(mapWidth, mapHeight);
			enemies[j].state[0] = 0;
			enemies[j].state[1] = 0;
			enemies[j].active = false;
		}
	}

	private void updateBoss() {
		// The boss animates every tick, whatever its state.
		boss.animate();
		switch (boss.state[0]) {
			default:
				break;

			// Knockback after a dive hit, as for walkers and shooters, but moved with shift,
			// without the tile checks.
			case 0:
				int boost = 0;
				// The push this frame is extent[0] capped at state[2]; at 0 or below there is none.
				if (boss.extent[0] > 0)
					boost = boss.extent[0] <= boss.state[2] ? boss.extent[0] : boss.state[2];
				if (boss.state[3] == 0) {
					boss.shift(-boost, 0);
					if (boss.facing == 2) {
						boss.flip((byte) 2);
					}
				} else {
					boss.shift(boost, 0);
					if (boss.facing == 0) {
						boss.flip((byte) 2);
					}
				}
				boss.extent[0]--;
				// The countdown runs past 0, so once the push ends the boss holds still five
				// more frames before state 5.
				if (boss.extent[0] == -5) {
					boss.state[0] = 5;
					boss.setFrame(1, 0);
				}
				break;

			case 1:
				// State 1 waits 51 ticks facing the hero, then dashes for patterns 0 and 1 or
				// starts a ring attack for the others.
				angularSpeed = 10;
				if (boss.x + (boss.width >> 1) < actors[playerIndex].x + (actors[playerIndex].width >> 1)
						&& boss.facing == 2
						|| boss.x + (boss.width >> 1) > actors[playerIndex].x + (actors[playerIndex].width >> 1)
								&& boss.facing == 0) {
					boss.flip((byte) 2);
				}
				boss.extent[2]++;
				if (boss.extent[2] > 50) {
					boss.extent[2] = 0;
					if (boss.state[6] < 2) {
						boss.state[0] = 2;
						// Dashes into the hero's half of the map. On a 176-pixel map with the hero
						// at x 100, 100 >= 76 gives state[5] 0, a rightward dash.
						if (actors[playerIndex].x >= mapWidth - actors[playerIndex].x)
							boss.state[5] = 0;
						else
							boss.state[5] = 1;
					} else {
						boss.state[0] = 7;
						boss.state[7] = 1;
					}
				}
				break;

			case 2:
				angularSpeed = 20;
				// A dash runs 10 px a tick until 20 px past the map edge, then drops to the floor
				// row (12 px up for pattern 0), and state 5 brings the boss back.
				if (boss.state[5] == 0) {
					boss.shift(10, 0);
					if (boss.facing == 2) {
						boss.flip((byte) 2);
					}
					if (boss.x > mapWidth + 20) {
						boss.state[0] = 5;
						if (boss.state[6] == 0)
							boss.setPosition(boss.x, mapHeight - 12 - boss.height);
						else
							boss.setPosition(boss.x, mapHeight - boss.height);
					}
				} else {
					boss.shift(-10, 0);
					if (boss.facing == 0) {
						boss.flip((byte) 2);
					}
					if (boss.x + boss.width < -20) {
						boss.state[0] = 5;
						if (boss.state[6] == 0)
							boss.setPosition(boss.x, mapHeight - 12 - boss.height);
						else
							boss.setPosition(boss.x, mapHeight - boss.height);
					}
				}
				break;

			case 4:
				// Defeat: after 16 ticks every walking or chasing walker is set to state 4, to die
				// along with the boss.
				boss.extent[12]++;
				boss.state[4] = 0;
				if (boss.extent[12] > 15) {
					for (int l = 0; l < actors.length; l++) {
						if (actors[l].kind == 15 && (actors[l].state[0] == 2 || actors[l].state[0] == 1))
							actors[l].state[0] = 4;
					}
					// Stage 16 starts the slice-away state 8. Other stages show messages[3] and
					// leave through states 13 and 12.
					if (currentStage == 16) {
						boss.state[0] = 8;
					} else {
						boss.state[4] = 1;
						boss.state[0] = 13;
						dialogBox.height = MainCanvas.viewHeight;
						dialogBox.setText(messages[3]);
						speaker = boss;
						bannerVisible = true;
						boss.setFrame(1, 0);
					}
				}
				break;

			case 3:
				angularSpeed = 20;
				if (boss.state[5] == 0) {
					// From the left (state[5] 0) the boss moves 10 px a tick until within 20 px of
					// the centre x, (mapWidth - width) >> 1. It then halves the remaining gap each
					// tick, with a minimum step of 1, and returns to state 1 once past the centre.
					if (boss.x > (mapWidth - boss.width >> 1) - 20) {
						boss.shift(
								Math.max((mapWidth - boss.width >> 1) - boss.x >> 1, 1), 0);
					} else {
						boss.shift(10, 0);
					}
					if (boss.facing == 2) {
						boss.flip((byte) 2);
					}
					if (boss.x > mapWidth - boss.width >> 1) {
						boss.state[0] = 1;
					}
				} else {
					// Mirror of the left approach. With centre 80 and the boss at x 90, it moves
					// to 85, 83, 82, 81, 80 and 79, and the step to 79 ends the approach.
					if (boss.x < (mapWidth - boss.width >> 1) + 20) {
						boss.shift(
								-Math.max(boss.x - (mapWidth - boss.width >> 1) >> 1, 1), 0);
					} else {
						boss.shift(-10, 0);
					}
					if (boss.facing == 0) {
						boss.flip((byte) 2);
					}
					if (boss.x < mapWidth - boss.width >> 1) {
						boss.state[0] = 1;
					}
				}

				if (boss.state[5] == 0 && boss.facing == 2 || boss.state[5] == 1 && boss.facing == 0)
					boss.flip((byte) 2);
				break;

			case 5:
				angularSpeed = 20;
				// State 5 crosses back the other way at 4 px a tick. After a rightward dash
				// (state[5] 0), it moves left until 20 px past the left edge.
				if (boss.state[5] == 0) {
					boss.shift(-4, 0);
					if (boss.facing == 0) {
						boss.flip((byte) 2);
					}
				} else {
					boss.shift(4, 0);
					if (boss.facing == 2) {
						boss.flip((byte) 2);
					}
				}
				if (boss.state[5] == 0 && boss.x + boss.width < -20 || boss.state[5] != 0
						&& boss.x > mapWidth + 20) {
					// Off the far side: return to the home row, reroll the pattern and count the
					// round in extent[3] before heading for the centre again.
					boss.state[0] = 3;
					boss.setPosition(boss.x, boss.stats[1]);
					boss.state[6] = DrawUtil.randomRange(boss.stats[7], boss.stats[8]);
					boss.extent[3]++;
					if (boss.state[6] == 7 || boss.state[6] == 6) {
						boss.state[8] = 32;
					} else if (boss.state[6] == 2 || boss.state[6] == 3) {
						boss.state[8] = 31;
					} else if (boss.state[6] == 5 || boss.state[6] == 4) {
						boss.state[8] = 30;
					}
					if (boss.state[6] % 2 == 0) {
						boss.state[4] = 1;
					} else {
						boss.state[4] = 2;
					}
				}
				break;

			case 6:
				// During the attack the boss keeps facing the hero while updateBossAttack runs the
				// pattern.
				if (boss.x + (boss.width >> 1) < actors[playerIndex].x + (actors[playerIndex].width >> 1)
						&& boss.facing == 2
						|| boss.x + (boss.width >> 1) > actors[playerIndex].x + (actors[playerIndex].width >> 1)
								&& boss.facing == 0) {
					boss.flip((byte) 2);
				}
				updateBossAttack();
				if (boss.state[7] == 0) {
					boss.state[0] = 1;
					// Every extent[13] rounds (1 to 3, rerolled each time) the pattern is forced
					// to a dash, 0 or 1, instead of one from the stats range.
					if (boss.extent[3] >= boss.extent[13]) {
						boss.state[6] = DrawUtil.randomRange(0, 1);
						boss.extent[3] = 0;
						boss.extent[13] = DrawUtil.randomRange(1, 3);
					} else {
						boss.state[6] = DrawUtil.randomRange(boss.stats[7], boss.stats[8]);
						boss.extent[3]++;
					}
					if (boss.state[6] == 7 || boss.state[6] == 6) {
						boss.state[8] = 32;
					} else if (boss.state[6] == 2 || boss.state[6] == 3) {
						boss.state[8] = 31;
					} else if (boss.state[6] == 5 || boss.state[6] == 4) {
						boss.state[8] = 30;
					}
					if (boss.state[6] % 2 == 0) {
						boss.state[4] = 1;
					} else {
						boss.state[4] = 2;
					}
				}
				break;

			case 7:
				// State 7 waits with the ring turning slowly. It ends when the ring code below
				// finds the orbiter of kind state[8] at 180 degrees and switches to state 6.
				angularSpeed = 10;
				if (boss.x + (boss.width >> 1) < actors[playerIndex].x + (actors[playerIndex].width >> 1)
						&& boss.facing == 2 || boss.x + (boss.width >> 1) > actors[playerIndex].x
								+ (actors[playerIndex].width >> 1) && boss.facing == 0) {
					boss.flip((byte) 2);
				}
				break;

			case 8:
				boss.extent[1]++;
				// Leaves state 8 once extent[1] reaches twice the width of the first boss frame,
				// then drops the ring (mode 3).
				if (boss.extent[1] >= bossSheet.getFrame(0).getWidth() * 2) {
					boss.state[4] = 3;
					boss.state[0] = 9;
					// Parked at the map corner; the boss is also set inactive on every tick it
					// stays in state 8.
					boss.setPosition(mapWidth, mapHeight);
				}
				boss.active = false;
				break;

			case 10:
				// The idle state set by initBossState and by the end of the entrance.
				angularSpeed = 10;
				break;

			case 11:
				angularSpeed = 20;
				// Entrance: slides left at 10 px a tick until past the centre, then hands control
				// back to the dialog script.
				boss.shift(-10, 0);
				if (boss.x < mapWidth - boss.width >> 1) {
					scriptMode = PHASE_DIALOG;
					boss.state[0] = 10;
					advanceDialog();
				}
				break;

			case 12:
				// Flies up and right at 10 px a tick. Once 40 px past the right edge it is
				// disabled and its ring hidden; stage 4 then arms the goal unit and other stages
				// open the clear panel.
				boss.shift(10, -10);
				if (boss.facing == 2) {
					boss.flip((byte) 2);
				}
				if (boss.x > mapWidth + 40) {
					boss.state[0] = 9;
					boss.setPosition(0, 0);
					boss.active = false;
					for (int l1 = 0; l1 < orbiters.length; l1++) {
						orbiters[l1].active = false;
						boss.state[4] = 4;
					}
					if (currentStage == 4) {
						bossFled = true;
					} else {
						panel = 4;
					}
				}
				break;

			case 13:
				boss.extent[14]++;
				// The banner stays up for 41 frames, then the boss flies off up and right in
				// state 12.
				if (boss.extent[14] > 40) {
					bannerVisible = false;
					boss.state[0] = 12;
					playSound(2);
				}
				break;
		}
		// The ring centre trails the boss by half the gap each frame: from 100 toward 120 it
		// goes 110, 115, 117. The shift floors, so a gap of +1 never closes while -1 does.
		boss.stats[5] += boss.x - boss.stats[5] >> 1;
		boss.stats[6] += boss.y - boss.stats[6] >> 1;
		// ringX and ringY centre the ring on the smoothed position, not on the boss itself.
		int ringX = boss.stats[5] + (boss.width - orbiters[0].width >> 1);
		int ringY = boss.stats[6] + (boss.height - orbiters[0].height >> 1);
		// state[4] is the ring mode: 0 frozen with shadows only, 1 and 2 rotating in opposite
		// directions, 3 falling, 4 or any other value idle.
		switch (boss.state[4]) {
			default:
			case 4:
				break;

			case 0:
				// In mode 0 the ring stays still and only the shadows continue, and only while the
				// boss is in a state below 10.
				for (int i2 = 0; i2 < orbiters.length; i2++) {
					if (boss.state[0] < 10)
						spawnShadow(orbiters[i2], i2);
				}

				break;

			case 1:
				for (int j2 = 0; j2 < orbiters.length; j2++) {
					orbiters[j2].state[0] = (orbiters[j2].state[0] - angularSpeed) % 360;
					orbiters[j2].setPosition(ringX + (ringRadius * MathUtil.cos(orbiters[j2].state[0]) >> 8),
							ringY + (ringRadius * MathUtil.sin(orbiters[j2].state[0]) >> 8));
					orbiters[j2].applyVelocity();
					// The test needs an exact angle of 180 or -180 on the orbiter whose kind is
					// state[8]. A match freezes the ring (mode 0) and starts the attack from that
					// orbiter.
					if (boss.state[0] == 7 && Math.abs(orbiters[j2].state[0]) == 180
							&& orbiters[j2].kind == boss.state[8]) {
						boss.state[4] = 0;
						boss.state[0] = 6;
						hitOrbiter = orbiters[j2];
					}
					if (boss.state[0] < 10)
						spawnShadow(orbiters[j2], j2);
				}
				break;

			case 2:
				for (int k2 = 0; k2 < orbiters.length; k2++) {
					// Mode 2 adds the angle instead, so the ring turns the other way.
					orbiters[k2].state[0] = (orbiters[k2].state[0] + angularSpeed) % 360;
					orbiters[k2].setPosition(ringX + (ringRadius * MathUtil.cos(orbiters[k2].state[0]) >> 8),
							ringY + (ringRadius * MathUtil.sin(orbiters[k2].state[0]) >> 8));
					orbiters[k2].applyVelocity();
					if (boss.state[0] == 7 && Math.abs(orbiters[k2].state[0]) == 180
							&& orbiters[k2].kind == boss.state[8]) {
						boss.state[4] = 0;
						boss.state[0] = 6;
						hitOrbiter = orbiters[k2];
					}
					if (boss.state[0] < 10)
						spawnShadow(orbiters[k2], k2);
				}
				break;

			case 3:
				for (int l2 = 0; l2 < orbiters.length; l2++) {
					orbiters[l2].velocityX = 0;
					// Mode 3 drops every orbiter under gravity. Once one falls 100 px below the
					// map, the ring stops and chasing is set.
					orbiters[l2].velocityY += gravity;
					orbiters[l2].applyVelocity();
					if (orbiters[l2].y >= mapHeight + 100) {
						boss.state[4] = 4;
						orbiters[l2].active = false;
						chasing = true;
					}
				}
				break;
		}
	}

    public boolean diving;
    public boolean sliding;
    public boolean knockedBack;
    public boolean pushedRight;
    public boolean ended;
    public int slideTimer;
    public int knockbackTimer;

    // 按 boss.state[6] 的阶段更新各类飞行物, 并检测它们与玩家的碰撞
    private void updateBossAttack() {
        int i;

        // Each case finishes its sequence by setting boss.state[7] back to 0. The early returns
        // skip the rest of that pass.
        switch (boss.state[6]) {
            case 2:
                // Pattern 2 calls up two walkers that wait in state 7, one per call. They are
                // placed at the map bottom beside the hero, so state 8 lifts them into play.
                for (i = 0; i < actors.length; i++) {
                    // Moving state[0] from 7 to 8 stops the same sprite being picked up again.
                    if (actors[i].kind == 15 && actors[i].state[0] == 7) {
                        if (boss.extent[7] == 0) {
                            actors[i].active = true;
                            actors[i].state[0] = 8;
                            boss.extent[7]++;
                            // The first placement goes 40 left of the player if that is past
                            // stats[2]; otherwise it goes 70 to the right. The second
                            // placement mirrors this with stats[0].
                            if (actors[playerIndex].x - 40 > actors[i].stats[2]) {
                                actors[i].setPosition(actors[playerIndex].x - 40, mapHeight);
                                if (actors[i].facing == 2) {
                                    actors[i].flip((byte) 2);
                                }
                            } else {
                                actors[i].setPosition(actors[playerIndex].x + 70, mapHeight);
                                if (actors[i].facing == 0) {
                                    actors[i].flip((byte) 2);
                                }
                            }
                        } else if (boss.extent[7] == 1) {
                            actors[i].active = true;
                            actors[i].state[0] = 8;
                            boss.extent[7]++;
                            if (actors[playerIndex].x + 40 < actors[i].stats[0]) {
                                actors[i].setPosition(actors[playerIndex].x + 40, mapHeight);
                                if (actors[i].facing == 0) {
                                    actors[i].flip((byte) 2);
                                }
                            } else {
                                actors[i].setPosition(actors[playerIndex].x - 70, mapHeight);
                                if (actors[i].facing == 2) {
                                    actors[i].flip((byte) 2);
                                }
                            }
                            return;
                        } else if (boss.extent[7] == -1) {
                            boss.extent[7] = 0;
                            boss.state[7] = 0;
                            return;
                        }
                    }
                }
                break;

            case 3:
                // Pattern 3 raises coins from the floor near the hero, with a random offset biased
                // by the way the hero faces.
                for (i = 0; i < coins.length; i++) {
                    switch (coins[i].state[0]) {
                        case 0:
                            // Spawning resets extent[8], so a later coin in the same loop sees 0.
                            // At most one coin starts per call. Because extent[8] rises once per
                            // call, the next spawn comes 11 calls later, and 10 coins at most per
                            // sequence.
                            if (boss.extent[8] > 10 && boss.extent[9] < 10) {
                                if (actors[playerIndex].facing == 0) {
                                    // Facing 0 takes the offset from -30..10 and facing 2 from
                                    // -10..30, around the hero's centre.
                                    coins[i].setPosition(actors[playerIndex].x
                                            + (actors[playerIndex].width - coins[i].width >> 1)
                                            + DrawUtil.randomRange(-30, 10),
                                            mapHeight);
                                } else {
                                    coins[i].setPosition(actors[playerIndex].x
                                            + (actors[playerIndex].width - coins[i].width >> 1)
                                            + DrawUtil.randomRange(-10, 30),
                                            mapHeight);
                                }
                                // Coins rise in three steps: slowly at -256 until 11 above the
                                // map bottom (mapHeight), then fast at -1280 until 45 above it, then
                                // falling at 1280 until back at the bottom.
                                coins[i].state[0] = 1;
                                coins[i].velocityX = 0;
                                coins[i].velocityY = -256;
                                coins[i].active = true;
                                boss.extent[8] = 0;
                                boss.extent[9]++;
                            }
                            break;
                        case 1:
                            coins[i].applyVelocity();
                            // The switches depend on position, not time: 11 and 45 px above
                            // mapHeight.
                            if (coins[i].y < mapHeight - 11) {
                                coins[i].velocityX = 0;
                                coins[i].velocityY = -1280;
                                coins[i].state[0] = 2;
                            }
                            break;
                        case 2:
                            coins[i].applyVelocity();
                            if (coins[i].y < mapHeight - 45) {
                                coins[i].velocityX = 0;
                                coins[i].velocityY = 1280;
                                coins[i].state[0] = 3;
                            }
                            break;
                        case 3:
                            coins[i].applyVelocity();
                            if (coins[i].y >= mapHeight) {
                                coins[i].state[0] = 0;
                                coins[i].active = false;
                                // Finished sprites are parked at (mapWidth, mapHeight). The
                                // same point is used for every type in this method.
                                coins[i].setPosition(mapWidth, mapHeight);
                            }
                            break;
                        default:
                            break;
                    }
                    // 命中玩家: 扣血并进入受击状态
                    if (!knockedBack && !ended) {
                        // While diving is set and the player's frame is 6, the player's
                        // box 4 is tested instead of box 1.
                        if ((diving && actors[playerIndex].frame == 6 && Sprite.overlaps(actors[playerIndex], 4, coins[i], 0))
                                || ((!diving || actors[playerIndex].frame != 6) && Sprite.overlaps(actors[playerIndex], 1, coins[i], 0))) {
                            actors[playerIndex].state[4]--;
                            playSound(0);
                            diving = false;
                            slideTimer = 0;
                            sliding = false;
                            holdDefeated = false;
                            // The object's centre lies left of the player's centre here, so
                            // pushedRight records the side the hit came from.
                            if (coins[i].x + (coins[i].width >> 1) < actors[playerIndex].x + (actors[playerIndex].width >> 1)) {
                                pushedRight = true;
                            } else {
                                pushedRight = false;
                            }
                            // Only when state[1] is 1 does the player get an upward velocityY of -1000.
                            // Otherwise vertical speed is zeroed.
                            if (actors[playerIndex].state[1] == 1) {
                                actors[playerIndex].velocityY = -1000;
                            } else {
                                actors[playerIndex].velocityY = 0;
                            }
                            // knockedBack skips every later hit test in this pass and in later
                            // calls until it is cleared. At most one hit lands per call, whichever
                            // sprite type caused it.
                            knockedBack = true;
                            knockbackTimer = 6;
                            actors[playerIndex].state[0] = 13;
                            actors[playerIndex].setFrame(actors[playerIndex].state[0], 0);
                        }
                    }
                }
                // extent[8] counts calls since the last spawn, and extent[9] counts spawns.
                boss.extent[8]++;
                // The pattern ends once all ten coins have spawned and every coin is back down and
                // inactive.
                if (boss.extent[9] >= 10) {
                    boolean allCoinsGone = true;
                    for (i = 0; i < coins.length; i++) {
                        if (coins[i].active) {
                            allCoinsGone = false;
                        }
                    }
                    if (allCoinsGone) {
                        boss.extent[8] = 0;
                        boss.extent[9] = 0;
                        boss.state[7] = 0;
                        return;
                    }
                }
                break;

            case 4:
                // Pattern 4 throws two minions out of the hit orbiter. When one lands, twelve more
                // fan out from the pair.
                for (i = 0; i < enemies.length; i++) {
                    switch (enemies[i].state[0]) {
                        case 0:
                            // state[17] moves through 0 (launch), 1 (in flight), 2 (fan out) and 3
                            // (cleanup). Only enemies 0 and 1 are launched here, with index 1
                            // advancing the state.
                            if (boss.state[17] == 0) {
                                if (i == 0) {
                                    // Minion 0 goes left at 1 to 4 px a tick and minion 1 goes
                                    // right, both rising at 5 px a tick under gravity.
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
                                    boss.state[17] = 1;
                                }
                                enemies[i].setFrame(1, 0);
                            }
                            if (boss.state[17] == 2) {
                                // 从两个落地点向上扇形散开
                                if (i > 1 && i < 8) {
                                    enemies[i].setPosition(enemies[0].x, enemies[0].y);
                                    // Fan angles are 90 + (i - 1) × 180 / 7 in integer degrees, so
                                    // i = 2 to 7 give 115, 141, 167, 192, 218 and 244. The second
                                    // group repeats them from minion 1.
                                    enemies[i].velocityX = 10 * MathUtil.sin(90 + (i - 1) * 180 / 7);
                                    enemies[i].velocityY = 10 * MathUtil.cos(90 + (i - 1) * 180 / 7);
                                } else if (i > 7 && i < 14) {
                                    enemies[i].setPosition(enemies[1].x, enemies[1].y);
                                    enemies[i].velocityX = 10 * MathUtil.sin(90 + (i - 6 - 1) * 180 / 7);
                                    enemies[i].velocityY = 10 * MathUtil.cos(90 + (i - 6 - 1) * 180 / 7);
                                }
                                enemies[i].active = true;
                                enemies[i].state[0] = 4;
                                enemies[i].setFrame(0, 0);
                                if (i == 13) {
                                    boss.state[17] = 3;
                                }
                            }
                            break;
                        case 2:
                            enemies[i].animate();
                            enemies[i].velocityY += gravity;
                            enemies[i].applyVelocity();
                            if (enemies[i].y >= mapHeight - enemies[i].height - 12) {
                                enemies[i].velocityX = 0;
                                enemies[i].velocityY = 0;
                                enemies[i].state[0] = 3;
                                enemies[i].active = false;
                                enemies[i].setPosition(enemies[i].x, mapHeight - enemies[i].height - 12);
                                // Either of the first two landing moves state[17] to 2. The fan
                                // then starts from wherever enemies[0] and enemies[1] are at that
                                // moment, even if one of them is still falling.
                                boss.state[17] = 2;
                            }
                            break;
                        case 3:
                            // The two launchers wait here, already not active, until the fan is
                            // complete.
                            if (boss.state[17] == 3) {
                                enemies[i].state[0] = 0;
                                enemies[i].active = false;
                                enemies[i].setPosition(mapWidth, mapHeight);
                            }
                            break;
                        case 4:
                            enemies[i].animate();
                            enemies[i].velocityY += gravity;
                            enemies[i].applyVelocity();
                            if (enemies[i].y > mapHeight) {
                                enemies[i].state[0] = 0;
                                enemies[i].active = false;
                                enemies[i].setPosition(mapWidth, mapHeight);
                            }
                            break;
                        default:
                            break;
                    }
                    // The hit box follows the animation: a small box during animation 0, and a
                    // larger one offset by -5 during animation 1.
                    if (enemies[i].animation == 0) {
                        enemies[i].setBox(0, 3, 0, 0, 5, 6);
                    } else if (enemies[i].animation == 1) {
                        enemies[i].setBox(0, 3, -5, -5, 15, 15);
                    }
                    if (!knockedBack && !ended) {
                        if ((diving && actors[playerIndex].frame == 6 && Sprite.overlaps(actors[playerIndex], 4, enemies[i], 0))
                                || ((!diving || actors[playerIndex].frame != 6) && Sprite.overlaps(actors[playerIndex], 1, enemies[i], 0))) {
                            actors[playerIndex].state[4]--;
                            playSound(0);
                            diving = false;
                            slideTimer = 0;
                            sliding = false;
                            holdDefeated = false;
                            if (enemies[i].x + (enemies[i].width >> 1) < actors[playerIndex].x + (actors[playerIndex].width >> 1)) {
                                pushedRight = true;
                            } else {
                                pushedRight = false;
                            }
                            if (actors[playerIndex].state[1] == 1) {
                                actors[playerIndex].velocityY = -1000;
                            } else {
                                actors[playerIndex].velocityY = 0;
                            }
                            knockedBack = true;
                            knockbackTimer = 6;
                            actors[playerIndex].state[0] = 13;
                            actors[playerIndex].setFrame(actors[playerIndex].state[0], 0);
                        }
                    }
                }
                // Pattern 4 ends once the fan has started (state[17] 3) and every minion is
                // inactive again.
                if (boss.state[17] == 3) {
                    boolean allEnemiesGone = true;
                    for (i = 0; i < enemies.length; i++) {
                        if (enemies[i].active) {
                            allEnemiesGone = false;
                        }
                    }
                    if (allEnemiesGone) {
                        boss.state[7] = 0;
                        boss.state[17] = 0;
                    }
                }
                break;

            case 5:
                // Pattern 5 releases ten minions one by one from the hit orbiter; each is thrown
                // sideways and then drifts down.
                for (i = 0; i < enemies.length; i++) {
                    switch (enemies[i].state[0]) {
                        case 0:
                            // This uses the same cadence as the coins: at most one spawn per call,
                            // every 11 calls, and 10 in total counted by extent[11].
                            if (boss.extent[10] > 10 && boss.extent[11] < 10) {
                                // When the boss's centre is left of actors[playerIndex]'s centre,
                                // velocityX is drawn from -2..15, so mostly rightward. Otherwise it is
                                // drawn from -15..2.
                                if (boss.x + (boss.width >> 1) < actors[playerIndex].x + (actors[playerIndex].width >> 1)) {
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
                                boss.extent[10] = 0;
                                boss.extent[11]++;
                            }
                            break;
                        case 1:
                            enemies[i].animate();
                            // 水平速度逐帧衰减到 0
                            if (enemies[i].velocityX > 0) {
                                // Sideways speed drops by 256 each tick, so a throw of 15 << 8
                                // stops after 15 ticks.
                                enemies[i].velocityX -= 256;
                            } else if (enemies[i].velocityX < 0) {
                                enemies[i].velocityX += 256;
                            }
                            enemies[i].applyVelocity();
                            // velocityX is 0 only once the decay has finished. The sprite then switches
                            // to a steady fall with velocityY 512.
                            if (enemies[i].velocityX == 0) {
                                // Once the throw stops, the minion falls at 2 px a tick and sways
                                // with a phase offset by its index.
                                enemies[i].velocityY = 512;
                                enemies[i].state[0] = 2;
                            }
                            break;
                        case 2:
                            enemies[i].animate();
                            // 下落时左右摆动
                            enemies[i].velocityX = MathUtil.sin(15 * (scene.tick + i)) * 3;
                            enemies[i].applyVelocity();
                            if (enemies[i].y >= mapHeight) {
                                enemies[i].state[0] = 0;
                                enemies[i].active = false;
                                enemies[i].setPosition(mapWidth, mapHeight);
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
                    if (!knockedBack && !ended) {
                        if ((diving && actors[playerIndex].frame == 6 && Sprite.overlaps(actors[playerIndex], 4, enemies[i], 0))
                                || ((!diving || actors[playerIndex].frame != 6) && Sprite.overlaps(actors[playerIndex], 1, enemies[i], 0))) {
                            actors[playerIndex].state[4]--;
                            playSound(0);
                            diving = false;
                            slideTimer = 0;
                            sliding = false;
                            holdDefeated = false;
                            if (enemies[i].x + (enemies[i].width >> 1) < actors[playerIndex].x + (actors[playerIndex].width >> 1)) {
                                pushedRight = true;
                            } else {
                                pushedRight = false;
                            }
                            if (actors[playerIndex].state[1] == 1) {
                                actors[playerIndex].velocityY = -1000;
                            } else {
                                actors[playerIndex].velocityY = 0;
                            }
                            knockedBack = true;
                            knockbackTimer = 6;
                            actors[playerIndex].state[0] = 13;
                            actors[playerIndex].setFrame(actors[playerIndex].state[0], 0);
                        }
                    }
                }
                boss.extent[10]++;
                // This ends only after all 10 spawns and once every spawned sprite has fallen past
                // mapHeight.
                if (boss.extent[11] >= 10) {
                    boolean allDead = true;
                    for (i = 0; i < enemies.length; i++) {
                        if (enemies[i].active) {
                            allDead = false;
                        }
                    }
                    if (allDead) {
                        boss.extent[10] = 0;
                        boss.extent[11] = 0;
                        boss.state[7] = 0;
                        return;
                    }
                }
                break;

            case 6:
                // Pattern 6 launches bullets 0 and 1 from the hit orbiter, one left and one right.
                // Once bullet 1 lands, two chains of bursts walk outward along the floor.
                for (i = 0; i < bullets.length; i++) {
                    switch (bullets[i].state[0]) {
                        case 0:
                            bullets[i].animate();
                            bullets[i].velocityY += gravity;
                            bullets[i].applyVelocity();
                            if (bullets[i].y >= mapHeight - bullets[i].height - 12) {
                                bullets[i].velocityX = 0;
                                bullets[i].velocityY = 0;
                                bullets[i].state[0] = 1;
                                bullets[i].setFrame(1, 0);
                                bullets[i].setPosition(bullets[i].x, mapHeight - bullets[i].height - 12);
                                // 记录落点在玩家的哪一侧
                                if (i == 0) {
                                    // state[12] and state[13] record which side of the hero each
                                    // bullet landed on, which sets the direction of its chain.
                                    if (bullets[i].x + (bullets[i].width >> 1) > actors[playerIndex].x + (actors[playerIndex].width >> 1)) {
                                        boss.state[12] = 0;
                                    } else {
                                        boss.state[12] = 1;
                                    }
                                } else if (i == 1) {
                                    if (bullets[i].x + (bullets[i].width >> 1) > actors[playerIndex].x + (actors[playerIndex].width >> 1)) {
                                        boss.state[13] = 0;
                                    } else {
                                        boss.state[13] = 1;
                                    }
                                    // Bullet 1 landing sets state[9] to 2. That starts extent[6]
                                    // after the loop and blocks relaunching in state 2.
                                    boss.state[9] = 2;
                                }
                            }
                            break;
                        case 1:
                            // When the animation ends, the bullet becomes free again (state 2, not
                            // active). Chain placement and case 7 spawning reuse it from there.
                            if (bullets[i].advanceFrame()) {
                                bullets[i].state[0] = 2;
                                bullets[i].active = false;
                                bullets[i].setPosition(mapWidth, mapHeight);
                            }
                            break;
                        case 2:
                            if (boss.state[9] == 0) {
                                // state[9] stays 0 only until bullet 1 is launched. After that the
                                // launch runs once per sequence, and state[10] and state[11]
                                // become the first links of each chain.
                                if (i == 0) {
                                    boss.state[10] = i;
                                    bullets[i].velocityX = -768;
                                    bullets[i].velocityY = -1280;
                                    bullets[i].state[0] = 0;
                                    bullets[i].setFrame(0, 0);
                                    bullets[i].active = true;
                                    bullets[i].setPosition(hitOrbiter.x + (hitOrbiter.width - bullets[i].width >> 1),
                                            hitOrbiter.y + (hitOrbiter.height - bullets[i].height >> 1));
                                } else if (i == 1) {
                                    boss.state[11] = i;
                                    bullets[i].velocityX = 768;
                                    bullets[i].velocityY = -1280;
                                    bullets[i].state[0] = 0;
                                    bullets[i].setFrame(0, 0);
                                    bullets[i].active = true;
                                    bullets[i].setPosition(hitOrbiter.x + (hitOrbiter.width - bullets[i].width >> 1),
                                            hitOrbiter.y + (hitOrbiter.height - bullets[i].height >> 1));
                                    boss.state[9] = 1;
                                }
                            }
                            // 偶数与奇数下标各自沿地面接续上一个的位置向外延伸
                            if (boss.extent[6] > 2 && (boss.state[15] == 0 || boss.state[16] == 0)) {
                                if (i % 2 == 0) {
                                    if (boss.state[12] == 0) {
                                        // state[12] == 0 means bullet 0 landed right of the
                                        // player's centre, so this chain steps leftward from it (x
                                        // - width). A 1 makes it step rightward.
                                        bullets[i].setPosition(bullets[boss.state[10]].x - bullets[i].width, mapHeight - bullets[i].height - 12);
                                    } else {
                                        // Odd-chain steps overlap by 4 px, so that chain spreads 4
                                        // px less per step than the even one.
                                        bullets[i].setPosition(bullets[boss.state[10]].x + bullets[i].width, mapHeight - bullets[i].height - 12);
                                    }
                                    boss.state[10] = i;
                                    if (isOffScreen(bullets[i])) {
                                        boss.state[15] = 1;
                                    }
                                } else {
                                    if (boss.state[13] == 0) {
                                        bullets[i].setPosition(bullets[boss.state[11]].x - bullets[i].width + 4, mapHeight - bullets[i].height - 12);
                                    } else {
                                        bullets[i].setPosition(bullets[boss.state[11]].x + bullets[i].width - 4, mapHeight - bullets[i].height - 12);
                                    }
                                    boss.state[11] = i;
                                    // extent[6] is reset only after an odd piece is placed. A
                                    // pass can therefore place several even pieces but only one
                                    // odd piece, and the next pair waits three more calls for
                                    // extent[6] to pass 2 again.
                                    boss.extent[6] = 0;
                                    if (isOffScreen(bullets[i])) {
                                        boss.state[16] = 1;
                                    }
                                }
                                // Each placed burst plays the landing animation at once. With four
                                // bullets, each chain alternates between two slots, and those
                                // slots must be free (state 2) again before it can continue.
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
                    if (!knockedBack && !ended) {
                        if ((diving && actors[playerIndex].frame == 6 && Sprite.overlaps(actors[playerIndex], 4, bullets[i], 0))
                                || ((!diving || actors[playerIndex].frame != 6) && Sprite.overlaps(actors[playerIndex], 1, bullets[i], 0))) {
                            actors[playerIndex].state[4]--;
                            playSound(0);
                            diving = false;
                            slideTimer = 0;
                            sliding = false;
                            holdDefeated = false;
                            if (bullets[i].x + (bullets[i].width >> 1) < actors[playerIndex].x + (actors[playerIndex].width >> 1)) {
                                pushedRight = true;
                            } else {
                                pushedRight = false;
                            }
                            if (actors[playerIndex].state[1] == 1) {
                                actors[playerIndex].velocityY = -1000;
                            } else {
                                actors[playerIndex].velocityY = 0;
                            }
                            knockedBack = true;
                            knockbackTimer = 6;
                            actors[playerIndex].state[0] = 13;
                            actors[playerIndex].setFrame(actors[playerIndex].state[0], 0);
                        }
                    }
                }
                // extent[6] counts calls only after bullet 1 has landed, pacing the chain steps.
                if (boss.state[9] == 2) {
                    boss.extent[6]++;
                }
                // The pattern ends when both chains have passed a map edge and no bullet is still
                // active.
                if (boss.state[15] == 1 && boss.state[16] == 1) {
                    boolean allGone = true;
                    for (i = 0; i < bullets.length; i++) {
                        if (bullets[i].active) {
                            allGone = false;
                        }
                    }
                    // state[10] to state[13] are not reset here. The next launch and landing
                    // overwrite them before the chain reads them.
                    if (allGone) {
                        boss.state[7] = 0;
                        boss.extent[6] = 0;
                        boss.state[9] = 0;
                        boss.state[14] = 0;
                        boss.state[15] = 0;
                        boss.state[16] = 0;
                        return;
                    }
                }
                break;

            case 7:
                // Pattern 7 lobs ten bullets from the hit orbiter toward the hero's side; each
                // bursts where it lands.
                for (i = 0; i < bullets.length; i++) {
                    switch (bullets[i].state[0]) {
                        case 0:
                            bullets[i].animate();
                            bullets[i].velocityY += gravity;
                            bullets[i].applyVelocity();
                            if (bullets[i].y >= mapHeight - bullets[i].height - 12) {
                                bullets[i].velocityX = 0;
                                bullets[i].velocityY = 0;
                                bullets[i].state[0] = 1;
                                bullets[i].setFrame(1, 0);
                                bullets[i].setPosition(bullets[i].x, mapHeight - bullets[i].height - 12);
                            }
                            break;
                        case 1:
                            if (bullets[i].advanceFrame()) {
                                bullets[i].state[0] = 2;
                                bullets[i].active = false;
                                bullets[i].setPosition(mapWidth, mapHeight);
                            }
                            break;
                        case 2:
                            // A lower threshold than cases 3 and 5: extent[4] > 8 means one spawn
                            // every 9 calls, up to 10 spawns.
                            if (boss.extent[4] > 8 && boss.extent[5] < 10) {
                                // velocityX is drawn from 0..4 or -4..0 (shifted by 8), which throws the
                                // bullet toward the player's side.
                                if (boss.x + (boss.width >> 1) < actors[playerIndex].x + (actors[playerIndex].width >> 1)) {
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
                                boss.extent[4] = 0;
                                boss.extent[5]++;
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
                    if (!knockedBack && !ended) {
                        if ((diving && actors[playerIndex].frame == 6 && Sprite.overlaps(actors[playerIndex], 4, bullets[i], 0))
                                || ((!diving || actors[playerIndex].frame != 6) && Sprite.overlaps(actors[playerIndex], 1, bullets[i], 0))) {
                            actors[playerIndex].state[4]--;
                            playSound(0);
                            diving = false;
                            slideTimer = 0;
                            sliding = false;
                            holdDefeated = false;
                            if (bullets[i].x + (bullets[i].width >> 1) < actors[playerIndex].x + (actors[playerIndex].width >> 1)) {
                                pushedRight = true;
                            } else {
                                pushedRight = false;
                            }
                            if (actors[playerIndex].state[1] == 1) {
                                actors[playerIndex].velocityY = -1000;
                            } else {
                                actors[playerIndex].velocityY = 0;
                            }
                            knockedBack = true;
                            knockbackTimer = 6;
                            actors[playerIndex].state[0] = 13;
                            actors[playerIndex].setFrame(actors[playerIndex].state[0], 0);
                        }
                    }
                }
                // extent[4] paces the spawns and extent[5] counts them.
                boss.extent[4]++;
                if (boss.extent[5] >= 10) {
                    boolean allDead = true;
                    for (i = 0; i < bullets.length; i++) {
                        if (bullets[i].active) {
                            allDead = false;
                        }
                    }
                    if (allDead) {
                        boss.extent[4] = 0;
                        boss.extent[5] = 0;
                        boss.state[7] = 0;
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
        // The flag index is currentStage + 1, so stage 1 uses flag 2. coinCount rises only the first time a
        // stage's flag is set.
        if (MainCanvas.getSaveByte(2 + currentStage - 1) == 0) {
            MainCanvas.setSaveByte(2 + currentStage - 1, 1);
            coinCount++;
            MainCanvas.setSaveInt(2, coinCount);
        }
        // currentStage is stored and saved on every call, even when the flag was already set.
        MainCanvas.setSaveInt(1, currentStage);
        // saveData commits the flag and the ints written above.
        MainCanvas.saveData();
    }

    private void exitToHub() {
        // This must run before currentStage is cleared, because writeRecord reads currentStage.
        writeRecord();
        // The hub is stage 0; it is set only after writeRecord has used the cleared stage.
        currentStage = 0;
        MainCanvas.requestScreen(6);
    }

    /**
     * Used as the panel value that closes the clear panel in nextStage.
     */
    private static final int ST_ENTERING = 0;
    /**
     * Goal unit state that saves the clear and leaves for screen 2; the same number is the
     * animation it shows.
     */
    private static final int ST_FADE_OUT = 5;
    /**
     * dialogState values stored by nextStage's stage 4 and stage 8 messages.
     */
    private static final int RESULT_SPEAK_A = 1;
    private static final int RESULT_SPEAK_B = 2;

    /**
     * scriptMode values: 1 waits for a key to advance the dialog, and 2 shows a stage-entry
     * message.
     */
    private static final int PHASE_DIALOG = 1;
    private static final int PHASE_INTERACT = 2;

    /**
     * Offset added to image indices in createGoalUnit and createHero: goal frames start at image
     * 64 and hero frames at image 10.
     */
    private static final int FRAME_ENEMY = 3;

    /**
     * Save int index that holds dialogState, and the save byte that gates the stage 4 message in
     * nextStage.
     */
    private static final int SAVE_BY_EVENT = 3;
    private static final int SAVE_IS_ALREADY_BUY_PARTY = 5;


    /**
     * Next index into dialogLines for advanceDialog.
     */
    public int scriptPos;
    /**
     * Stays null on stages without a kind-90 placement. updatePlayer reads it only while chasing
     * or bossFled is set.
     */
    public Sprite goalUnit;
    public int hintTimer;
    /**
     * Set while the walk's start-up plays after a turn, and cleared once the walk passes position
     * 8.
     */
    public boolean turning;
    /**
     * Set when the jump keys are released. Every jump clears it, so holding a key gives only one
     * jump.
     */
    public boolean jumpReady;
    /**
     * Set by a sideways jump to carry the hero 3 px a tick that way until steering, a dive or
     * landing clears it.
     */
    public boolean driftingLeft;
    public boolean driftingRight;
    /**
     * Set when mask 10 is released in the air. It lets the side masks steer once the air jump is
     * spent.
     */
    public boolean sideKeysReleased;
    /**
     * Set on every ground contact and cleared when the air jump is used.
     */
    public boolean canDoubleJump;
    /**
     * Set to 5 by a killing dive. While above 0 it holds the diving hero still in the air and
     * blocks the dive's 8-pixel push.
     */
    public int freezeTimer;
    public int fallTimer;
    // Coins needed to enter stage n (a door's number, or currentStage + 1 in nextStage); a first clear
    // gives one coin, so the stages open in order. Entry 17 only guards nextStage on stage 16.
    public byte[] costs = { 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };

    private void nextStage() {
        // Records this clear first, which may add the coin that pays for the next stage.
        writeRecord();
        // Needs costs.length > currentStage + 1. When the next stage is affordable, stages 4 and 8 first
        // show a one-off dialog (gated by save bytes 5 and 9) instead of advancing.
        if (coinCount >= costs[currentStage + 1]) {
            if (currentStage + 1 == 4 && MainCanvas.getSaveByte(SAVE_IS_ALREADY_BUY_PARTY) == 0) {
                dialogState = RESULT_SPEAK_A;
                MainCanvas.setSaveInt(SAVE_BY_EVENT, dialogState);
                dialogBox.height = MainCanvas.viewHeight;
                dialogBox.setText(messages[4]);
                speaker = actors[playerIndex];
                bannerVisible = true;
                // ST_ENTERING closes the clear panel, so update's scriptMode 2 branch runs and
                // enters the stage when the message is dismissed.
                panel = ST_ENTERING;
                scriptMode = PHASE_INTERACT;
            } else if (currentStage + 1 == 8 && MainCanvas.getSaveByte(9) == 0) {
                dialogState = RESULT_SPEAK_B;
                MainCanvas.setSaveInt(SAVE_BY_EVENT, dialogState);
                dialogBox.height = MainCanvas.viewHeight;
                dialogBox.setText(messages[5]);
                speaker = actors[playerIndex];
                bannerVisible = true;
                panel = ST_ENTERING;
                scriptMode = PHASE_INTERACT;
            } else {
                currentStage++;
                MainCanvas.requestScreen(6);
            }
        } else {
            // Not enough coins: jump to the first stage whose cleared byte (bytes 2 to 17) is
            // still 0. If all 16 are set, nothing is requested and currentStage stays unchanged.
            for (int id = 0; id < 16; ++id) {
                if (MainCanvas.getSaveByte(2 + id) == 0) {
                    currentStage = id + 1;
                    MainCanvas.requestScreen(6);
                    break;
                }
            }
        }

    }
   private Sprite createGoalUnit(int x, int y, int releaseX, int state) {
// Seven images from 64 are the frames. Animations 0 to 5 pick poses, and animation 3 alternates
// frames 3 and 4 every three ticks.
SpriteSheet sheet = new SpriteSheet();

        for (int k = 0; k < 7; ++k) {
            sheet.addFrame(MainCanvas.images[FRAME_ENEMY + 61 + k]);
        }

        goalUnit = new Sprite(sheet, 90, 7, 2);

        // per-frame offsets
        for (int k = 0; k < 2; k++) {
            goalUnit.addFrame(0, 0, k, 0);
        }
        goalUnit.addFrame( 0, 7, 2, 0);
        goalUnit.addFrame( -4, 4, 3, 0);
        goalUnit.addFrame( -4, 4, 4, 0);
        goalUnit.addFrame( 0, 0, 5, 0);
        goalUnit.addFrame(2, 1, 6, 0);

        goalUnit.addBox( 3, 3, 0, 10, 27);

        // animation sequences
        goalUnit.defineAnimation(0,new byte[]{0});
        goalUnit.appendAnimation(new byte[]{1});
        goalUnit.appendAnimation(new byte[]{2});
        goalUnit.appendAnimation(new byte[]{3,3,3,4,4,4});
        goalUnit.appendAnimation(new byte[]{5});
        goalUnit.appendAnimation(new byte[]{6});

        // stats keep the spawn point, the release x in stats[2] and a fourth value. state[1] holds
        // the index of the walker carrying the unit.
        goalUnit.state = new int[4];
        goalUnit.stats = new int[4];
        goalUnit.stats[0] = x;
        goalUnit.stats[1] = y;
        goalUnit.stats[2] = releaseX;
        goalUnit.stats[3] = state;
        goalUnit.solid = false;


        initGoalUnit(goalUnit);

        return goalUnit;




    }
    /**
     * Restores the spawn position from stats. state[1] = -1 means no carrier has been picked yet.
     */
    private static void initGoalUnit(Sprite goal) {
        goal.setPosition(goal.stats[0], goal.stats[1]);
        goal.state[0] = 0;
        goal.state[1] = -1;
        goal.state[2] = 0;
        goal.state[3] = 0;

       if (goal.facing == 0) {
            goal.flip((byte) 2);
        }
    }

     private void updateGoalUnit() {
        // Each state[0] value is one phase of the unit's script; state 6 and any unlisted value do
        // nothing.
        switch (goalUnit.state[0]) {
            case 0:
                // Turns once toward a hero on its left and hides any banner.
                if (actors[playerIndex].x < goalUnit.x && this.goalUnit.facing == 2) {
                    this.goalUnit.flip((byte) 2);
                bannerVisible = false;
                hintTimer = 0;
                }

                // Searches from the end, so the last overlapping walker in actors becomes the
                // carrier; the walker is turned around.
                for (int k = this.actors.length - 1; k >= 0; k--) {
                    if (this.actors[k].kind == 15 && Sprite.overlaps(this.goalUnit, 1, this.actors[k], 1)) {
                        this.goalUnit.state[0] = 1;
                        this.goalUnit.state[1] = k;
                        this.actors[k].flip((byte) 2);
                        break;
                    }
                }
                return;
            case 1:
                this.goalUnit.setFrame(1, 0);
                // Rides 1 px right of and below the carrying walker's corner.
                this.goalUnit.setPosition(this.actors[this.goalUnit.state[1]].x + 1, this.actors[this.goalUnit.state[1]].y + 1);

                // stats[2] acts as an x threshold here. State 6 has no case in this switch, so
                // the unit stays inert until it is reset.
                if (this.goalUnit.x >= this.goalUnit.stats[2]) {
                    this.goalUnit.state[0] = 6;
                    this.goalUnit.active = false;
                    // The carrier is parked in state 7, where updateEnemy leaves it idle.
                    this.actors[this.goalUnit.state[1]].state[0] = 7;
                }
                break;
            case 2:
                // Clearing bossFled below makes this trigger fire once per arming.
                if (this.bossFled && Sprite.overlaps(this.goalUnit, 1, this.actors[this.playerIndex], 1)) {
                    this.goalUnit.state[0] = 8;

                     dialogBox.height = MainCanvas.viewHeight;
                     dialogBox.setText(messages[7]);
                     bannerVisible = true;
                     hintTimer = 0;
                     speaker = actors[playerIndex];

                     bossFled = false;

                     playSound(0);

                     diving = false;
                     slideTimer = 0;
                     sliding = false;
                     holdDefeated = false;
                     // The hero is knocked away from the unit as from an enemy hit, but loses no
                     // health.
                     if (this.goalUnit.x <= this.actors[this.playerIndex].x) {
                        this.pushedRight = true;
                    } else {
                        this.pushedRight = false;
                    }

                    // A velocityY of -1000 is applied only while the player's state[1] is 1;
                    // otherwise velocityY is cleared.
                    if (this.actors[this.playerIndex].state[1] == 1) {
                        this.actors[this.playerIndex].velocityY = -1000;
                    } else {
                        this.actors[this.playerIndex].velocityY = 0;
                    }

                    this.knockedBack = true;
                    knockbackTimer = 6;

                    this.actors[this.playerIndex].state[0] = 13;
                    this.actors[this.playerIndex].setFrame(this.actors[this.playerIndex].state[0] , 0);
                    this.goalUnit.active = false;

                    // only the first unit of kind 15 is released
                    for (int k = 0; k < this.actors.length; k++) {
                        if (this.actors[k].kind == 15) {
                            // The walker appears at the unit's x on its own stored row, in walk
                            // state 1 with 1 health, heading the way the hero was pushed.
                            this.actors[k].setPosition(this.goalUnit.x, this.actors[k].stats[1]);
                            this.actors[k].active = true;
                            this.actors[k].state[0] = 1;
                            this.actors[k].state[1] = 1;
                            this.actors[k].state[2] = 3;
                            this.actors[k].state[3] = 0;
                            this.actors[k].extent[0] = 0;
                            this.actors[k].extent[1] = 0;
                            this.actors[k].setFrame(1, 0);
                            if (this.pushedRight && this.actors[k].facing == 2) {
                                this.actors[k].flip((byte) 2);
                            }
                            else if (!this.pushedRight && this.actors[k].facing == 0) {
                                this.actors[k].flip((byte) 2);
                            }
                            break;
                        }
                    }
                }
                break;
            case 3:
                // State 3 only animates; updatePlayer moves the unit to state 4 when the hero
                // reaches it.
                this.goalUnit.animate();
                break;
            case 4:
                this.goalUnit.shift(0, 2);
                // Falls 2 px per update until its bottom edge is 18 px above the screen bottom.
                // For example, with mapHeight 320 and height 30, it stops once y >= 272.
                if (this.goalUnit.y >= this.mapHeight - 18 - this.goalUnit.height) {
                    this.goalUnit.state[0] = ST_FADE_OUT;
                    this.goalUnit.setFrame(ST_FADE_OUT, 0);
                    // The hero disappears and the closing script, textData[9], starts from its
                    // first line.
                    this.actors[this.playerIndex].active = false;
                    loadText(5);
                    scriptPos = 0;
                    advanceDialog();
                    bannerVisible = true;
                }
                break;
            case ST_FADE_OUT:

                // Records the clear the same way writeRecord does, then leaves for screen 2.
                if (MainCanvas.getSaveByte(2 + currentStage - 1) == 0) {
                    MainCanvas.setSaveByte(2 + currentStage - 1, 1); coinCount++;
                    MainCanvas.setSaveInt(2, coinCount);
                }

                MainCanvas.setSaveInt(1, currentStage);
                MainCanvas.saveData();


                updateSounds();


                MainCanvas.requestScreen(2);

                break;
            case 7:
                // The intro unit turns four times, once every 12 frames, waits 8 more ticks, then
                // starts the dialog and drops to state 0.
                if (! MainCanvas.isTransitioning()) {
                    if (this.goalUnit.state[2] < 4) {
                        if (MainCanvas.getFrameCount() % 12 == 0) {
                            this.goalUnit.flip((byte) 2);
                            this.goalUnit.state[2]++;
                        }
                    }
                    else {
                        this.goalUnit.state[3]++;
                        if (this.goalUnit.state[3] >= 8) {
                             advanceDialog();

                            scriptMode = PHASE_DIALOG;
                            this.goalUnit.state[0] = 0;
                        }
                    }
                }
                break;

            case 8: {
                    boolean ok = true;
                    // Moves to panel 4 only once every sprite other than the player is inactive.
                    for (int k = 0; k < actors.length; k++) {
                        if (k != playerIndex && actors[k].active) {
                            ok = false;
                        }
                    }
                    if (ok ) {
                        panel = 4;
                     }
                }
                break;
                   }
    }
  private Sprite createHero(int kind, int x, int y, int exitX, int exitY) {
        // Hero frames are images 10 to 38, one frame entry each.
        SpriteSheet sheet = new SpriteSheet();

        for (int k = 0; k < 29; ++k) {
            sheet.addFrame(MainCanvas.images[FRAME_ENEMY + 7 + k]);
        }

        Sprite hero = new Sprite(sheet, kind, 29, 6);

        // per-frame offsets
        for (int k = 0; k < 29; k++) {
            hero.addFrame(0, 0, k, 0);
        }
        // Five boxes are added. updatePlayer later reshapes box 1 with setBox for standing and
        // crouching heights, and tests boxes 1, 4 and 5 against enemies.
        hero.addBox( 3, 6, 0, 10, 30);
        hero.addBox( 3, 6, 29, 10, 1);
        hero.addBox( 3, 6, 30, 10, 1);
        hero.addBox( 3, 7, 2, 16, 12);
        hero.addBox( 3, 0, 14, 21, 14);

        // animation sequences
        hero.defineAnimation(0,new byte[]{0});
        // Animation numbers match hero states: 1 walks (an 8-tick start-up, then a loop), 7 jumps,
        // 9 lands, 10 is the death rise, 11 the dive, 12 the slide and 13 the recoil.
        hero.appendAnimation(new byte[]{2,2,2,2,3,3,3,3,14,14,15,15,16,16,17,17,18,18,19,19,12,12,13,13});
        hero.appendAnimation(new byte[]{20,20,21,21});
        hero.appendAnimation(new byte[]{9,9,10,10});
        hero.appendAnimation(new byte[]{10,10,11,11});
        hero.appendAnimation(new byte[]{2,2,3,3});
        hero.appendAnimation(new byte[]{9,9,10});
        hero.appendAnimation(new byte[]{4,5,5,6,6,7,7,8,8});
        hero.appendAnimation(new byte[]{4});
        hero.appendAnimation(new byte[]{1,1,1,1,0,0,0,0});
        hero.appendAnimation(new byte[]{22,22,22,22,23,23,23,23,24,24,24,24});
        hero.appendAnimation(new byte[]{25,25,25,26,26,26,27});
        hero.appendAnimation(new byte[]{9,9});
        hero.appendAnimation(new byte[]{28});

        // state[0] is the action and state[1] the ground mode (1 standing, 4 airborne, 5 dying).
        // state[2] is the card colour, state[3] the switch colour and state[4] health. stats keep
        // the spawn point, the exit point and the maximum health.
        hero.state = new int[5];
        hero.stats = new int[5];
        hero.stats[0] = x;
        hero.stats[1] = y;
        hero.stats[2] = exitX;
        hero.stats[3] = exitY;
        hero.stats[4] = heroMaxHealth;



        resetHero(hero);

        return hero;
    }

    private void resetHero(Sprite hero) {
        hero.setPosition(hero.stats[0], hero.stats[1]);
        hero.state[0] = 0;
        hero.state[1] = 1;
        hero.state[2] = 0;
        hero.state[3] = 0;
        // Uses the current heroMaxHealth field, not stats[4] captured at creation.
        hero.state[4] = heroMaxHealth;

        hero.setFrame(0, 0);
        // With introMode set, the hero keeps facing 0.
        if (! introMode && hero.facing == 0) {
            hero.flip((byte) 2);
        }
        // Besides the hero, this resets the screen-wide movement and attack flags, so respawning
        // the hero also resets the player-side state. jumpReady is the only flag set to true.
        turning = false;
        jumpReady = true;
        driftingLeft = false;
        driftingRight = false;
        sideKeysReleased = false;
        canDoubleJump = false;
        diving = false;
        sliding = false;
        knockedBack = false;
        pushedRight = false;
        holdDefeated = false;
        ended = false;
        driftingLeft = false;
        driftingRight = false;
        freezeTimer = 0;
        slideTimer = 0;
        knockbackTimer = 0;
        fallTimer = 0;
    }

     private static boolean isInputActive(int keyMask) {
        // True on the press tick and on every tick the key is held, so a held key jumps again as
        // soon as jumpReady allows.
        if (MainCanvas.isHeld(keyMask) || MainCanvas.isPressed(keyMask)) {
            return true;
        }


        return false;
    }


	public int introStep;

	public int jumpSpeed;
	public int doubleJumpSpeed;
	public int maxFallSpeed;


	private void updatePlayer(final int heroIndex)
	{
		// Standing within 7 by 5 pixels of stats[2], stats[3] and pressing the key sets panel 4
		// before anything else runs this tick.
		if (Math.abs(actors[heroIndex].x - actors[heroIndex].stats[2]) < 7 && Math.abs(actors[heroIndex].y - actors[heroIndex].stats[3]) < 5 && MainCanvas.isPressed(266276))
		{
			panel = 4;
			return;
		}

		// ease the displayed health bar towards the player's current health
		if (healthBarWidth > healthBar.getWidth() * actors[playerIndex].state[4] / actors[playerIndex].stats[4])
			healthBarWidth -= Math.max(((healthBarWidth - healthBar.getWidth() * actors[playerIndex].state[4] / actors[playerIndex].stats[4]) >> 1), 1);
		else if (healthBarWidth < healthBar.getWidth() * actors[playerIndex].state[4] / actors[playerIndex].stats[4])
			healthBarWidth += Math.max(((healthBar.getWidth() * actors[playerIndex].state[4] / actors[playerIndex].stats[4] - healthBarWidth) >> 1), 1);

		// While boss is null, healthBarTimer counts ticks since the last hit, since hits reset it to
		// 0. After 30 ticks healthBarTarget is dropped.
		if (boss == null)
		{
			++healthBarTimer;

			if (healthBarTimer > 30)
				healthBarTarget = null;
		}

		// Outside the hub, a held card colour sheds trail effects from the hero's rectangle on
		// every other tick.
		if (currentStage != 0 && actors[heroIndex].state[2] != 0)
			spawnEffect(actors[heroIndex].state[2], actors[heroIndex].x, actors[heroIndex].y, actors[heroIndex].width, actors[heroIndex].height);

		// In state[1] 5 the sprite rises 1 pixel and moves 1 sideways each tick until its
		// animation ends, which sets panel 3. The early return skips gravity and collisions.
		if (actors[heroIndex].state[1] == 5)
		{
			DrawUtil.percent = 100;

			actors[heroIndex].shift(0, -1);

			if (actors[heroIndex].facing == 0)
				scene.moveSprite(heroIndex, 0, 1, 0);
			else
				scene.moveSprite(heroIndex, 0, -1, 0);

			if (actors[heroIndex].advanceFrame())
				panel = 3;

			return;
		}

		// Ground mode (state[1] 1); the airborne code is in the else branch further down.
		if (actors[heroIndex].state[1] == 1)
		{
			// While heroFrozen is set, the method returns before ground checks, collisions and the
			// final vertical move, so the sprite is frozen.
			if (heroFrozen)
			{
				if (MainCanvas.isPressed(1))
					heroFrozen = false;

				return;
			}

			// The same key toggles the freeze: this press freezes the hero, and the next one,
			// handled above, releases it.
			if (MainCanvas.isPressed(1))
				heroFrozen = true;

			// Box 1 is first set to full standing height. If that overlaps tiles, the hero is kept
			// crouched with the half-height box.
			actors[heroIndex].setBox(1, 3, 6, 0, 10, 30);

			if (scene.collidesWithTiles(heroIndex, 1, 0, 1))
			{
				actors[heroIndex].setBox(1, 3, 6, 15, 10, 15);
				actors[heroIndex].state[0] = 6;
				actors[heroIndex].setFrame(actors[heroIndex].state[0], 2);
				return;
			}

			// Scripted sequence driven by introStep, which grows by one per hit taken. Step 1
			// walks right, step 2 jumps right, step 3 leaves the screen.
			if (introMode && !knockedBack)
			{
				if (introStep == 1)
				{
					sliding = false;

					scene.moveSprite(heroIndex, 0, 3, 0);

					if (actors[heroIndex].facing == 0)
					{
						actors[heroIndex].flip((byte) 2);
						actors[heroIndex].setFrame(1, 0);
						turning = true;
					}
					else
					{
						if (actors[heroIndex].frame > 8)
							turning = false;
						else if (!turning)
							actors[heroIndex].setFrame(1, 8);
					}

					actors[heroIndex].state[0] = 1;
				}
				else if (introStep == 2)
				{
					sliding = false;
					canDoubleJump = true;
					sideKeysReleased = false;
					jumpReady = false;
					driftingRight = true;
					actors[heroIndex].velocityY = -jumpSpeed;

					actors[heroIndex].setFrame(7, 0);
					actors[heroIndex].state[0] = 7;

					// Masks 2 and 3 are cleared for the rise and set back to 3 in the airborne
					// branch once velocityY is no longer negative.
					actors[heroIndex].collisionMasks[3] = 0;
					actors[heroIndex].collisionMasks[2] = 0;

					if (actors[heroIndex].facing == 0)
						actors[heroIndex].flip((byte) 2);
				}
				else if (introStep == 3)
				{
					// After the intro, a player with a recorded stage goes to screen 2, and a new
					// player goes to the hub.
					if (MainCanvas.getSaveInt(1) > 0)
					{
						MainCanvas.requestScreen(2);
					}
					else
					{
						currentStage = 0;
						MainCanvas.requestScreen(6);
					}
				}
			}

			// Follows goalUnit with a 3-pixel dead zone. Inside it the sprite snaps to goalUnit.x,
			// faces right, and moves goalUnit to state 4.
			if (((chasing && goalUnit.state[0] == 3) || bossFled) && actors[heroIndex].state[1] == 1)
			{
				if (goalUnit.x > actors[heroIndex].x && (goalUnit.x - actors[heroIndex].x) > 3)
				{
					sliding = false;

					scene.moveSprite(heroIndex, 0, 3, 0);

					if (actors[heroIndex].facing == 0)
					{
						actors[heroIndex].flip((byte) 2);
						actors[heroIndex].setFrame(1, 0);
						turning = true;
					}
					else
					{
						if (actors[heroIndex].frame > 8)
							turning = false;
						else if (!turning)
							actors[heroIndex].setFrame(1, 8);
					}

					actors[heroIndex].state[0] = 1;
				}
				else if (goalUnit.x < actors[heroIndex].x && (actors[heroIndex].x - goalUnit.x) > 3)
				{
					sliding = false;

					scene.moveSprite(heroIndex, 0, -3, 0);

					if (actors[heroIndex].facing == 2)
					{
						actors[heroIndex].flip((byte) 2);
						actors[heroIndex].setFrame(1, 0);
						turning = true;
					}
					else
					{
						if (actors[heroIndex].frame > 8)
							turning = false;
						else if (!turning)
							actors[heroIndex].setFrame(1, 8);
					}

					actors[heroIndex].state[0] = 1;
				}
				else if (chasing && goalUnit.state[0] == 3)
				{
					actors[heroIndex].setPosition(goalUnit.x, actors[heroIndex].y);

					if (actors[heroIndex].facing == 0)
						actors[heroIndex].flip((byte) 2);

					actors[heroIndex].state[0] = 0;
					actors[heroIndex].setFrame(0, 0);

					goalUnit.state[0] = 4;
					goalUnit.setFrame(4, 0);
				}
			}

			if (!knockedBack)
			{
				// Crouching takes priority over walking; while it is held, the side masks only
				// turn the hero.
				if (MainCanvas.isHeld(8448))	// crouch (HOLD)
				{
					turning = false;
					sliding = false;
					actors[heroIndex].state[0] = 6;

					if (MainCanvas.isHeld(16400) && actors[heroIndex].facing == 2)
						actors[heroIndex].flip((byte) 2);

					if (MainCanvas.isHeld(32832) && actors[heroIndex].facing == 0)
						actors[heroIndex].flip((byte) 2);
				}
				else
				{
					// A fresh press starts the walk at position 8, skipping the start-up; holding
					// the key keeps walking.
					if (MainCanvas.isPressed(16400))
					{
						sliding = false;

						actors[heroIndex].setFrame(1, 8);
						actors[heroIndex].state[0] = 1;
					}

					if (MainCanvas.isHeld(16400))
					{
						sliding = false;

						// Moves 3 px a tick left. A turn restarts the walk from position 0 and
						// sets turning until position 8 is passed.
						scene.moveSprite(heroIndex, 0, -3, 0);

						if (actors[heroIndex].facing == 2)
						{
							actors[heroIndex].flip((byte) 2);
							actors[heroIndex].setFrame(1, 0);
							turning = true;
						}
						else
						{
							if (actors[heroIndex].frame > 8)
								turning = false;
							else if (!turning)
								actors[heroIndex].setFrame(1, 8);
						}

						actors[heroIndex].state[0] = 1;
					}

					// Releasing a side key plays the 4-tick stop animation of state 2, then the
					// hero stands.
					if (MainCanvas.isReleased(16400))
					{
						turning = false;
						sliding = false;

						actors[heroIndex].setFrame(2, 0);
						actors[heroIndex].state[0] = 2;
					}

					if (MainCanvas.isPressed(32832))
					{
						sliding = false;

						actors[heroIndex].setFrame(1, 8);
						actors[heroIndex].state[0] = 1;
					}

					if (MainCanvas.isHeld(32832))
					{
						sliding = false;

						scene.moveSprite(heroIndex, 0, 3, 0);

						if (actors[heroIndex].facing == 0)
						{
							actors[heroIndex].flip((byte) 2);
							actors[heroIndex].setFrame(1, 0);
							turning = true;
						}
						else
						{
							if (actors[heroIndex].frame > 8)
								turning = false;
							else if (!turning)
								actors[heroIndex].setFrame(1, 8);
						}

						actors[heroIndex].state[0] = 1;
					}

					if (MainCanvas.isReleased(32832))
					{
						turning = false;
						sliding = false;

						actors[heroIndex].setFrame(2, 0);
						actors[heroIndex].state[0] = 2;
					}
				}

				// straight jump
				if (isInputActive(266276) && jumpReady)
				{
					// The jump is cancelled by a later press only through jumpReady, which stays
					// false until the release below.
					sliding = false;
					canDoubleJump = true;
					jumpReady = false;

					actors[heroIndex].velocityY = -jumpSpeed;

					actors[heroIndex].setFrame(7, 0);
					actors[heroIndex].state[0] = 7;

					actors[heroIndex].collisionMasks[3] = 0;
					actors[heroIndex].collisionMasks[2] = 0;
				}

				// jump to the left
				if (isInputActive(2) && jumpReady)
				{
					sliding = false;
					canDoubleJump = true;
					sideKeysReleased = false;
					jumpReady = false;
					driftingLeft = true;
					actors[heroIndex].velocityY = -jumpSpeed;

					actors[heroIndex].setFrame(7, 0);
					actors[heroIndex].state[0] = 7;

					actors[heroIndex].collisionMasks[3] = 0;
					actors[heroIndex].collisionMasks[2] = 0;

					if (actors[heroIndex].facing == 2)
						actors[heroIndex].flip((byte) 2);
				}

				// jump to the right
				if (isInputActive(8) && jumpReady)
				{
					sliding = false;
					canDoubleJump = true;
					sideKeysReleased = false;
					jumpReady = false;
					driftingRight = true;
					actors[heroIndex].velocityY = -jumpSpeed;

					actors[heroIndex].setFrame(7, 0);
					actors[heroIndex].state[0] = 7;

					actors[heroIndex].collisionMasks[3] = 0;
					actors[heroIndex].collisionMasks[2] = 0;

					if (actors[heroIndex].facing == 0)
						actors[heroIndex].flip((byte) 2);
				}

				// This mask is the jump mask 266276 combined with 2 and 8, the two side-jump
				// masks, so releasing any of them re-arms jumping.
				if (MainCanvas.isReleased(266286))
				{
					sliding = false;
					jumpReady = true;
				}

				// Pressing the crouch mask plays the 4-tick crouch-down of state 3, which settles
				// into state 6; releasing it plays the rise of state 4.
				if (MainCanvas.isPressed(8448))
				{
					actors[heroIndex].setFrame(3, 0);
					actors[heroIndex].state[0] = 3;
				}

				if (MainCanvas.isReleased(8448))
				{
					actors[heroIndex].setFrame(4, 0);
					actors[heroIndex].state[0] = 4;
				}
			}

			// The animation is switched to match state[0] before that state's own step below.
			actors[heroIndex].setSequence(actors[heroIndex].state[0]);

			switch (actors[heroIndex].state[0])
			{
			case 0:
				actors[heroIndex].animate();

				break;

			case 1:
				// The walk loops from position 8, past the start-up.
				actors[heroIndex].animate(8);

				break;

			case 2:
				// States 2, 4 and 9 play once and return to standing; state 3 moves on to
				// crouching.
				if (actors[heroIndex].advanceFrame())
				{
					actors[heroIndex].state[0] = 0;
					actors[heroIndex].setFrame(actors[heroIndex].state[0], 0);
				}

				break;

			case 3:
				if (actors[heroIndex].advanceFrame())
				{
					actors[heroIndex].state[0] = 6;
					actors[heroIndex].setFrame(actors[heroIndex].state[0], 0);
				}

				break;

			case 4:
				if (actors[heroIndex].advanceFrame())
				{
					actors[heroIndex].state[0] = 0;
					actors[heroIndex].setFrame(actors[heroIndex].state[0], 0);
				}

				break;

			case 6:
				// Crouch and slide share the half-height box.
				actors[heroIndex].setBox(1, 3, 6, 15, 10, 15);

				actors[heroIndex].animate(2);

				// The slide counts slideTimer down and moves min(slideTimer, 8) per tick, so 10
				// gives 8, 8, 8, 7, ... 1. A blocked move zeroes the timer, and reaching 0 ends
				// the slide in state 4.
				if (sliding)
				{
					--slideTimer;
					int offsetX = 0;

					if (slideTimer <= 8)
						offsetX = slideTimer;
					else
						offsetX = 8;

					if (actors[heroIndex].facing == 0)
					{
						if (scene.moveSprite(heroIndex, 0, -offsetX, 0))
							slideTimer = 0;
					}
					else
					{
						if (scene.moveSprite(heroIndex, 0, offsetX, 0))
							slideTimer = 0;
					}

					if (slideTimer == 0)
					{
						actors[heroIndex].setFrame(4, 0);
						actors[heroIndex].state[0] = 4;
						sliding = false;
					}

					break;
				}

				// Starting from knockbackTimer 6, this moves 4, 4, 4, 3, 2, 1 pixels, then stands
				// still until the timer reaches -5. Only then is knockedBack released.
				if (knockedBack)
				{
					int offsetX = 0;

					if (knockbackTimer > 0)
					{
						if (knockbackTimer > 4)
							offsetX = 4;
						else
							offsetX = knockbackTimer;
					}

					if (pushedRight)
						scene.moveSprite(heroIndex, 0, offsetX, 0);
					else
						scene.moveSprite(heroIndex, 0, -offsetX, 0);

					--knockbackTimer;

					if (knockbackTimer == -5)
					{
						knockedBack = false;
						ended = false;

						if (!MainCanvas.isHeld(8448))
						{
							actors[heroIndex].state[0] = 4;
							actors[heroIndex].setFrame(actors[heroIndex].state[0], 0);
						}
					}
				}

				break;

			case 7:
				// On the tick of a jump the hero is still in ground mode, so the pose is held at
				// the start of the jump animation.
				actors[heroIndex].setFrame(7, 0);
				break;

			case 9:
				if (actors[heroIndex].advanceFrame())
				{
					actors[heroIndex].state[0] = 0;
					actors[heroIndex].setFrame(actors[heroIndex].state[0], 0);
				}

				break;

			case 12:
				// A slide after a dive landing, with the same movement as the crouch slide. When
				// its animation ends the hero crouches in state 6.
				if (sliding)
				{
					--slideTimer;
					int offsetX = 0;

					if (slideTimer <= 8)
						offsetX = slideTimer;
					else
						offsetX = 8;

					if (actors[heroIndex].facing == 0)
					{
						if (scene.moveSprite(heroIndex, 0, -offsetX, 0))
							slideTimer = 0;
					}
					else
					{
						if (scene.moveSprite(heroIndex, 0, offsetX, 0))
							slideTimer = 0;
					}

					if (slideTimer == 0)
					{
						actors[heroIndex].setFrame(4, 0);
						actors[heroIndex].state[0] = 4;
						sliding = false;
					}

					if (actors[heroIndex].advanceFrame())
					{
						actors[heroIndex].state[0] = 6;
						actors[heroIndex].setFrame(actors[heroIndex].state[0], 2);
					}

					break;
				}

				// A recoil that landed in state 12 plays out as in state 6 and ends in state 4.
				if (knockedBack)
				{
					int offsetX = 0;

					if (knockbackTimer > 0)
					{
						if (knockbackTimer > 4)
							offsetX = 4;
						else
							offsetX = knockbackTimer;
					}

					if (pushedRight)
						scene.moveSprite(heroIndex, 0, offsetX, 0);
					else
						scene.moveSprite(heroIndex, 0, -offsetX, 0);

					--knockbackTimer;

					if (knockbackTimer == -5)
					{
						knockedBack = false;
						actors[heroIndex].state[0] = 4;
						actors[heroIndex].setFrame(actors[heroIndex].state[0], 0);
					}

					if (actors[heroIndex].advanceFrame())
					{
						actors[heroIndex].state[0] = 6;
						actors[heroIndex].setFrame(actors[heroIndex].state[0], 2);
					}
				}

				break;

			// The knockback slide moves knockbackTimer pixels and then decrements it. Starting from 6
			// it travels 6+5+4+3+2+1 = 21 pixels, then releases knockedBack and goes idle. A
			// blocked move zeroes slideTimer, so the slide keeps its length.
			case 13:
				if (pushedRight)
				{
					if (scene.moveSprite(heroIndex, 0, knockbackTimer, 0))
						slideTimer = 0;
				}
				else
				{
					if (scene.moveSprite(heroIndex, 0, -knockbackTimer, 0))
						slideTimer = 0;
				}

				--knockbackTimer;

				if (knockbackTimer == 0)
				{
					knockedBack = false;

					actors[heroIndex].state[0] = 0;
					actors[heroIndex].setFrame(actors[heroIndex].state[0], 0);
				}

				break;

			default:
				break;
			}
		}
		else
		{
			// Any ground mode other than 1 and 5 is airborne, normally 4.
			if (!knockedBack && !diving)
			{
				// start a dive attack while in the air
				if (dialogState >= 1 && (MainCanvas.isPressed(9088) || MainCanvas.isPressed(262176) && (!canDoubleJump || dialogState == 1)))
				{
					// The dive needs dialogState 1 or more. Through the second mask it also needs
					// the air jump spent, unless dialogState is exactly 1.
					playSound(1);

					// The dive stops the rise, cancels drift and restores the masks, so the hero
					// drops straight into the dive animation.
					actors[heroIndex].velocityY = 0;
					driftingLeft = false;
					driftingRight = false;
					diving = true;

					actors[heroIndex].setFrame(11, 0);

					actors[heroIndex].collisionMasks[3] = 3;
					actors[heroIndex].collisionMasks[2] = 3;
					tileMaps[0].hasOffset = true;

					// The facing flips when mask 128 is pressed while facing 2, or mask 512 while
					// facing 0.
					if (MainCanvas.isPressed(128) && actors[playerIndex].facing == 2 || MainCanvas.isPressed(512) && actors[playerIndex].facing == 0)
						actors[playerIndex].flip((byte) 2);
				}

				// second jump in the air
				if (dialogState == 2 && canDoubleJump && jumpReady)
				{
					// The air jump rises at 5 px a tick and needs dialogState 2, an unused air
					// jump and a re-armed jump key. Each of the three masks launches it in its own
					// direction.
					if (isInputActive(266276))
					{
						canDoubleJump = false;
						jumpReady = false;
						driftingLeft = false;
						driftingRight = false;
						actors[heroIndex].velocityY = -doubleJumpSpeed;

						actors[heroIndex].setFrame(7, 0);
						actors[heroIndex].state[0] = 7;

						actors[heroIndex].collisionMasks[3] = 0;
						actors[heroIndex].collisionMasks[2] = 0;
					}

					if (isInputActive(2))
					{
						canDoubleJump = false;
						sideKeysReleased = false;
						jumpReady = false;
						driftingLeft = true;
						driftingRight = false;
						actors[heroIndex].velocityY = -doubleJumpSpeed;

						actors[heroIndex].setFrame(7, 0);
						actors[heroIndex].state[0] = 7;

						actors[heroIndex].collisionMasks[3] = 0;
						actors[heroIndex].collisionMasks[2] = 0;

						if (actors[heroIndex].facing == 2)
							actors[heroIndex].flip((byte) 2);
					}

					if (isInputActive(8))
					{
						canDoubleJump = false;
						sideKeysReleased = false;
						jumpReady = false;
						driftingRight = true;
						driftingLeft = false;
						actors[heroIndex].velocityY = -doubleJumpSpeed;

						actors[heroIndex].setFrame(7, 0);
						actors[heroIndex].state[0] = 7;

						actors[heroIndex].collisionMasks[3] = 0;
						actors[heroIndex].collisionMasks[2] = 0;

						if (actors[heroIndex].facing == 0)
							actors[heroIndex].flip((byte) 2);
					}
				}

				// Steering in the air with 2 or 8 works only after the second jump is used and
				// after key 10 has been released (sideKeysReleased). Any steering cancels the automatic
				// drift set by a directional jump.
				if (MainCanvas.isHeld(16400) || !canDoubleJump && sideKeysReleased && MainCanvas.isHeld(2))
				{
					driftingLeft = false;
					driftingRight = false;

					scene.moveSprite(heroIndex, 0, -3, 0);

					if (actors[heroIndex].facing == 2)
						actors[heroIndex].flip((byte) 2);
				}

				if (MainCanvas.isHeld(32832) || !canDoubleJump && sideKeysReleased && MainCanvas.isHeld(8))
				{
					driftingLeft = false;
					driftingRight = false;

					scene.moveSprite(heroIndex, 0, 3, 0);

					if (actors[heroIndex].facing == 0)
						actors[heroIndex].flip((byte) 2);
				}

				// Drift from a side jump moves 3 px a tick until a steering key, a dive or landing
				// clears it.
				if (driftingLeft)
				{
					scene.moveSprite(heroIndex, 0, -3, 0);

					if (actors[heroIndex].facing == 2)
						actors[heroIndex].flip((byte) 2);
				}

				if (driftingRight)
				{
					scene.moveSprite(heroIndex, 0, 3, 0);

					if (actors[heroIndex].facing == 0)
						actors[heroIndex].flip((byte) 2);
				}
			}

			// jumpReady re-arms on release, so the air jump needs the key pressed again after the
			// first jump.
			if (MainCanvas.isReleased(266276))
				jumpReady = true;

			// Mask 10 is the two side-jump masks, 2 and 8, together.
			if (MainCanvas.isReleased(10))
			{
				sideKeysReleased = true;
				jumpReady = true;
			}

			// Falling, or at the peak: masks 2 and 3 are set back to 3.
			if (actors[heroIndex].velocityY >= 0)
			{
				if (diving)
				{
					// The dive animation plays once and stops on its last position, 6.
					actors[heroIndex].setSequence(11);
					actors[heroIndex].advanceFrame();

					// The dive holds at frame 6. Every tick spent there adds to slideTimer, which
					// becomes the length of the slide in state 12 after landing. The 8-pixel push
					// is skipped while freezeTimer is still counting down after a kill.
					if (actors[heroIndex].frame == 6)
					{
						++slideTimer;

						if (freezeTimer <= 0)
						{
							if (actors[heroIndex].facing == 0)
								scene.moveSprite(heroIndex, 0, -8, 0);
							else
								scene.moveSprite(heroIndex, 0, 8, 0);
						}
					}
				}
				else if (knockedBack)
				{
					// While recoiling in the air, the hero drifts 4 px a tick away from the hit.
					if (pushedRight)
						scene.moveSprite(heroIndex, 0, 4, 0);
					else
						scene.moveSprite(heroIndex, 0, -4, 0);
				}
				else
				{
					actors[heroIndex].setSequence(7);
					actors[heroIndex].advanceFrame();
				}

				actors[heroIndex].collisionMasks[3] = 3;
				actors[heroIndex].collisionMasks[2] = 3;
				tileMaps[0].hasOffset = true;
			}
			else if (actors[heroIndex].velocityY < 0)
			{
				if (knockedBack)
				{
					if (pushedRight)
						scene.moveSprite(heroIndex, 0, 4, 0);
					else
						scene.moveSprite(heroIndex, 0, -4, 0);
				}
				else
				{
					actors[heroIndex].setFrame(7, 0);
				}

				actors[heroIndex].collisionMasks[3] = 0;
				actors[heroIndex].collisionMasks[2] = 0;
			}
			else
			{
				if (knockedBack)
				{
					if (pushedRight)
						scene.moveSprite(heroIndex, 0, 4, 0);
					else
						scene.moveSprite(heroIndex, 0, -4, 0);
				}
				else
				{
					actors[heroIndex].setFrame(7, 0);
				}

				actors[heroIndex].collisionMasks[3] = 3;
				actors[heroIndex].collisionMasks[2] = 3;
				tileMaps[0].hasOffset = true;
			}
		}

		// landing on the ground
		if (scene.isBlocked(heroIndex, 3, 2, 2, 0, -1))
		{
			// canDoubleJump is set true on every ground contact and cleared when the second jump is
			// used. It therefore marks that the second jump is still available, not that the
			// sprite is in the air.
			canDoubleJump = true;

			// state[1] 4 marks the first grounded tick after being airborne. A dive becomes a
			// slide whose length was counted in slideTimer, and a recoil becomes state 12. Held
			// side keys resume walking; otherwise the landing animation plays.
			if (actors[heroIndex].state[1] == 4)
			{
				holdDefeated = false;

				if (diving)
				{
					sliding = true;
					driftingLeft = false;
					driftingRight = false;
					diving = false;

					actors[heroIndex].state[0] = 12;
					actors[heroIndex].setFrame(12, 0);
				}
				else if (!sliding)
				{
					if (knockedBack)
					{
						driftingLeft = false;
						driftingRight = false;
						diving = false;

						actors[heroIndex].state[0] = 12;
						actors[heroIndex].setFrame(12, 0);
					}
					else if (MainCanvas.isHeld(49232))
					{
						driftingLeft = false;
						driftingRight = false;
						diving = false;

						actors[heroIndex].state[0] = 1;
						actors[heroIndex].setFrame(1, 8);
					}
					else
					{
						driftingLeft = false;
						driftingRight = false;
						diving = false;

						actors[heroIndex].state[0] = 9;
						actors[heroIndex].setFrame(9, 0);
					}
				}
			}

			// Any ground contact puts the hero in ground mode for the next tick.
			actors[heroIndex].state[1] = 1;
		}
		else if (diving)
		{
			actors[heroIndex].state[1] = 4;

			// A killing dive sets freezeTimer to 5, which freezes the sprite in the air for 5 ticks.
			// After that, frame 6 drops it at 2048, which is 8 pixels per tick.
			if (freezeTimer <= 0)
			{
				if (actors[heroIndex].frame == 6)
					actors[heroIndex].velocityY = 2048;
			}
			else
			{
				actors[heroIndex].velocityY = 0;
				--freezeTimer;
			}
		}
		else if (sliding)
		{
			// Gravity is added only while velocity is below maxFallSpeed, so speed can overshoot the cap
			// by up to gravity - 1.
			if (actors[heroIndex].velocityY < maxFallSpeed)
				actors[heroIndex].velocityY += gravity;
		}
		else
		{
			actors[heroIndex].state[1] = 4;

			if (actors[heroIndex].velocityY < maxFallSpeed)
				actors[heroIndex].velocityY += gravity;

			// Clearing slideTimer in a normal fall means the slide length comes only from the
			// current dive.
			slideTimer = 0;
		}

		// Enemy contact is checked only outside knockback, so knockedBack doubles as the period
		// where the player cannot be hit again.
		if (!knockedBack)
		{
			for (int other = 0; other < actors.length; ++other)
			{
				// Targets are walkers and shooters that are not dying, dead or rising, and the
				// boss in states 5 and 0, the only boss states in which it can be hit or hurt the
				// hero.
				if ((actors[other].kind >= 15 && actors[other].kind <= 18 && actors[other].state[0] != 4 && actors[other].state[0] != 3 && actors[other].state[0] != 8) || (actors[other].kind == 19 && (actors[other].state[0] == 5 || actors[other].state[0] == 0)))
				{
					// dive attack hits the enemy
					if (diving && actors[heroIndex].frame == 6 && Sprite.overlaps(actors[heroIndex], 5, actors[other], 1))
					{
						// Only a hero diving at the last dive position (6) deals damage, testing
						// hero box 5 against the target's box 1.
						--actors[other].state[1];

						if (boss == null)
						{
							healthBarTarget = actors[other];
							healthBarTimer = 0;
						}

						// A target that survives bounces the hero up at full jump speed from its
						// top, and is knocked back six counts the way the hero's dive was moving.
						if (actors[other].state[1] > 0)
						{
							diving = false;
							slideTimer = 0;
							sliding = false;
							canDoubleJump = true;

							// The hero is snapped so that its bottom sits on the target's top
							// before bouncing.
							scene.moveSprite(heroIndex, 0, 0, actors[other].y - actors[heroIndex].height - actors[heroIndex].y);

							actors[heroIndex].velocityY = -jumpSpeed;

							actors[heroIndex].setFrame(7, 0);
							actors[heroIndex].state[0] = 7;

							actors[heroIndex].collisionMasks[3] = 0;
							actors[heroIndex].collisionMasks[2] = 0;

							actors[other].state[0] = 0;
							actors[other].setSequence(0);
							actors[other].extent[0] = 6;

							if (actors[heroIndex].facing == 0)
								actors[other].state[3] = 0;
							else
								actors[other].state[3] = 1;

							spawnSparks(actors[other]);
						}
						else
						{
							// A kill holds the target in state 4 and freezes the hero for 5 ticks.
							// extent[1] 5 is the delay before the body falls, once landing clears
							// holdDefeated.
							actors[other].state[0] = 4;
							actors[other].setSequence(0);

							freezeTimer = 5;

							actors[other].extent[1] = 5;
							holdDefeated = true;
						}
					}
					// the enemy hits the player
					else if (!ended && ((diving && actors[heroIndex].frame == 6 && Sprite.overlaps(actors[heroIndex], 4, actors[other], 1)) || ((!diving || actors[heroIndex].frame != 6) && Sprite.overlaps(actors[heroIndex], 1, actors[other], 1))))
					{
						// Any other overlap hurts the hero, using box 4 when diving at position 6
						// and box 1 otherwise.
						if (boss == null)
						{
							healthBarTarget = actors[other];
							healthBarTimer = 0;
						}

						// state[4] is the health that the bar at the top of the method eases
						// toward, with stats[4] as the maximum.
						--actors[heroIndex].state[4];

						playSound(0);

						diving = false;
						slideTimer = 0;
						sliding = false;
						holdDefeated = false;

						// pushedRight when the enemy stands at or left of the hero, so the recoil
						// moves away from it.
						if (actors[other].x <= actors[heroIndex].x)
							pushedRight = true;
						else
							pushedRight = false;

						if (actors[heroIndex].state[1] == 1)
							actors[heroIndex].velocityY = -1000;
						else
							actors[heroIndex].velocityY = 0;

						knockedBack = true;
						knockbackTimer = 6;
						actors[heroIndex].state[0] = 13;
						actors[heroIndex].setFrame(actors[heroIndex].state[0], 0);

						// In the intro each hit advances introStep, which drives the scripted
						// steps near the top.
						if (introMode)
							++introStep;
					}
				}
				else if (actors[other].kind == 120 && Sprite.overlaps(actors[heroIndex], 1, actors[other], 0) && MainCanvas.isPressed(266276))
				{
					// Doors react to the jump mask while overlapping. The door number indexes
					// costs, so door n needs costs[n] coins.
					if (coinCount >= costs[actors[other].state[0]])
					{
						// Save byte 5 is stage 4's cleared flag (2 + 4 - 1) and byte 9 is stage
						// 8's, so these messages repeat until that stage is cleared. Dismissing
						// one enters the stage through scriptMode 2.
						if (actors[other].state[0] == 4 && MainCanvas.getSaveByte(5) == 0)
						{
							dialogState = 1;
							MainCanvas.setSaveInt(3, dialogState);

							dialogBox.height = MainCanvas.viewHeight;
							dialogBox.setText(messages[4]);

							speaker = actors[playerIndex];

							bannerVisible = true;
							scriptMode = 2;

							// break leaves the actors loop, so no later sprite is tested this
							// tick.
							break;
						}

						if (actors[other].state[0] == 8 && MainCanvas.getSaveByte(9) == 0)
						{
							dialogState = 2;
							MainCanvas.setSaveInt(3, dialogState);
							MainCanvas.setSaveInt(3, dialogState);

							dialogBox.height = MainCanvas.viewHeight;
							dialogBox.setText(messages[5]);

							speaker = actors[playerIndex];

							bannerVisible = true;
							scriptMode = 2;

							break;
						}

						currentStage = actors[other].state[0];
						MainCanvas.requestScreen(6);
					}
					else	// not enough money
					{
						dialogBox.height = MainCanvas.viewHeight;
						// The message is built from messages 0, 1 and 2 around the cost and the
						// current coin count.
						dialogBox.setText(messages[0] + costs[actors[other].state[0]] + messages[1] + coinCount + messages[2]);

						bannerVisible = true;
						speaker = actors[heroIndex];
					}
				}
			}
		}

		// Vertical motion is applied last, in whole pixels. velocityY / 256 truncates toward zero,
		// so -1536 moves 6 px up and a first fall step of 128 moves 0. A blocked move zeroes
		// velocityY.
		if (scene.moveSprite(heroIndex, 0, 0, actors[heroIndex].velocityY / 256))
			actors[heroIndex].velocityY = 0;
	}

    /**
     * Current script, split on '`' by loadText. getText returns null past its end, which
     * advanceDialog treats as the end of the scene.
     */
    public String[] dialogLines;






    // Card trail (spawnEffect): rises 6/16 px a tick through the 5 frames, 10 updates.
    public static short[][] effectScript = { { 2576, -6, 100, 8 }, { 1, 9 } };

    // Orbiter trail (spawnShadow): sinks 4/16 px a tick, drawn 60% of the time, 14 updates.
    public static short[][] shadowScript = { { 2576, 4, 60, 6 }, { 1, 13 } };

    // Glow of a dying walker (spawnGlow): random sideways drift, rises 12/16 px a tick, 12 updates.
    public static short[][] glowScript = { { -32760, -8, 8 }, { 2576, -12, 100, 4 }, { 1, 11 } };

    // Sparks after spawnSparks' own speed rows: gravity 2, damping 3/16, 8 updates shown, then 4
    // flickering.
    public static short[][] sparkScript = { { 2880, 2, 3, 100, 3 }, { 1, 7 }, { 512, 50 }, { 1, 3 } };

    // Walker's puff (spawnSmoke): rises 4/16 px a tick, drawn 70% of the time, 16 updates.
    public static short[][] smokeScript = { { 2576, -4, 70, 2 }, { 1, 15 } };

    /**
     * Image 139, the bubble's tail, drawn at the speaker; drawTransformed is used when the bubble
     * sits below.
     */
    public SpriteSheet bubbleTail;


    /**
     * Sprite kind 13 gets boxes inset by 4 px: box 0 starts 4 px lower and is 4 px shorter, and
     * the 1-px top strip (box 2) loses 4 px on each side. The state, extent and stats arrays
     * all hold four entries.
     */
    private static Sprite createTemplate(int kind, SpriteSheet source, int[] frameIdx) {
        // One frame entry per templateFrames value, so each template has four frames that index
        // commonSheet.
        Sprite spr = new Sprite(source, kind, frameIdx.length, 4);
        for (int j = 0; j < frameIdx.length; j++)
            spr.addFrame(0, 0, frameIdx[j], 0);

        if (kind == 13)
            spr.setBox(0, 4, 0, 4, spr.width, spr.height - 4);
        else
            spr.setBox(0, 4, 0, 0, spr.width, spr.height);
        spr.setOrigin(0, 0);
        if (kind == 13)
            spr.addBox(3, 4, 0, spr.width - 8, 1);
        else
            spr.addBox(3, 0, 0, spr.width, 1);
        // Animation 0 runs the four frames in order. setFrame(0, 0) shows the first look and
        // setFrame(0, 1) the second, and the hazard animates through all four.
        spr.defineAnimation(0, new byte[] { 0, 1, 2, 3 });
        spr.state = new int[4];
        spr.extent = new int[4];
        spr.stats = new int[4];
        spr.visible = false;
        return spr;
    }

    // Sets up a back-and-forth patrol between two points using 8.8 fixed-point steps.
    private static void startMove(Sprite unit, int toX, int toY, int fromX, int fromY) {
        // state[0] 1 lets moveUnit move the sprite; resetUnits later parks the platforms and
        // blocks with 2.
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
        // fixX and fixY hold the exact position times 256, so the fractional steps accumulate.
        unit.fixX = unit.stats[0] * 256;
        unit.fixY = unit.stats[1] * 256;
        // dirX and dirY store only the sign of the direction from the second point to the first.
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

    private void moveUnit(int unitIndex, int heroIndex) {
        // Units with enabled cleared are skipped entirely, including the switch, card and hazard
        // checks below.
        if (!actors[unitIndex].enabled)
            return;

        if (unitIndex == heroIndex)
            return;

        if (actors[unitIndex].kind == 120)
            return;
        // Only state[0] 1 moves; state 2 is parked.
        switch (actors[unitIndex].state[0]) {
            case 1:
                int deltaX = 0;
                int deltaY = 0;
                // state[3] 1 heads for stats[0], stats[1] by adding the velocity, and 2 heads back
                // to stats[2], stats[3] by subtracting it. Arriving within 1 px switches the leg,
                // and the unit does not move on that tick.
                switch (actors[unitIndex].state[3]) {
                    case 1:
                        if (Math.abs(actors[unitIndex].x - actors[unitIndex].stats[0]) <= 1
                                && Math.abs(actors[unitIndex].y - actors[unitIndex].stats[1]) <= 1) {
                            actors[unitIndex].state[3] = 2;
                            break;
                        }
                        if (Math.abs(actors[unitIndex].x - actors[unitIndex].stats[0]) > 1) {
                            actors[unitIndex].fixX += actors[unitIndex].velocityX;
                            deltaX = actors[unitIndex].fixX / 256 - actors[unitIndex].x;
                        }
                        if (Math.abs(actors[unitIndex].y - actors[unitIndex].stats[1]) > 1) {
                            actors[unitIndex].fixY += actors[unitIndex].velocityY;
                            deltaY = actors[unitIndex].fixY / 256 - actors[unitIndex].y;
                        }
                        break;
                    case 2:
                        if (Math.abs(actors[unitIndex].x - actors[unitIndex].stats[2]) <= 1
                                && Math.abs(actors[unitIndex].y - actors[unitIndex].stats[3]) <= 1) {
                            actors[unitIndex].state[3] = 1;
                            break;
                        }
                        if (Math.abs(actors[unitIndex].x - actors[unitIndex].stats[2]) > 1) {
                            actors[unitIndex].fixX -= actors[unitIndex].velocityX;
                            deltaX = actors[unitIndex].fixX / 256 - actors[unitIndex].x;
                        }
                        if (Math.abs(actors[unitIndex].y - actors[unitIndex].stats[3]) > 1) {
                            actors[unitIndex].fixY -= actors[unitIndex].velocityY;
                            deltaY = actors[unitIndex].fixY / 256 - actors[unitIndex].y;
                        }
                        break;
                }
                // The deltas are whole-pixel changes of the fixed-point position, so a slow unit
                // moves only on the ticks where the fraction rolls over.
                if (deltaX == 0 && deltaY == 0)
                    break;
                // Both sprites get the same delta, so the touching hero rides along. When
                // moving up, the hero is moved first; otherwise this sprite moves first and
                // the hero follows.
                if (scene.collides(unitIndex, 2, heroIndex, 3, 3)) {
                    tileMaps[0].hasOffset = false;
                    if (deltaY < 0) {
                        scene.moveSprite(heroIndex, 0, deltaX, deltaY);
                        scene.moveSprite(unitIndex, 0, deltaX, deltaY);
                    } else {
                        scene.moveSprite(unitIndex, 0, deltaX, deltaY);
                        scene.moveSprite(heroIndex, 0, deltaX, deltaY);
                    }
                    break;
                }
                scene.moveSprite(unitIndex, 0, deltaX, deltaY);
                break;
        }
        switch (actors[unitIndex].kind) {
            case 7:
            case 8:
            case 9:
                // A switch fires when its box 2 touches the hero's box 3; pressSwitch ignores one
                // already pressed.
                if (scene.collides(unitIndex, 2, heroIndex, 3, 3))
                    pressSwitch(unitIndex);
                break;
            case 10:
            case 11:
            case 12:
                // Kinds 10–12 bob around their stored y (stats[1]) instead of patrolling
                // vertically.
                actors[unitIndex].y = actors[unitIndex].stats[1]
                        + MathUtil.sin(scene.tick * 10) / 64;
                // A card is taken on contact with the hero's box 1. The return skips the rest of
                // the method for this unit.
                if (scene.collides(unitIndex, 0, heroIndex, 1, -1)) {
                    takeCard(unitIndex);
                    // Placing a card restores the player's state[4] to the current heroMaxHealth.
                    actors[this.playerIndex].state[4] = this.heroMaxHealth;
                    return;
                }
                break;
            case 13:
                // The hazard always animates, even while the hero can't be hit.
                actors[unitIndex].animate();

                if (knockedBack || ended)
                    break;
                // && binds tighter than ||. While an attack is pending against a frame-6 hero,
                // its boxes 4 and 5 are tested; in every other case its box 1 is tested.
                if ((diving && actors[heroIndex].frame == 6
                        && (scene.collides(unitIndex, 0, heroIndex, 4, -1)
                        || scene.collides(unitIndex, 0, heroIndex, 5, -1)))
                        || (!diving || actors[heroIndex].frame != 6)
                        && scene.collides(unitIndex, 0, heroIndex, 1, -1)) {
                    actors[this.playerIndex].state[4]--;
                    playSound(0);
                    diving = false;
                    slideTimer = 0;
                    sliding = false;
                    holdDefeated = false;
                    // pushedRight when the hazard is at or left of the hero.
                    if (actors[unitIndex].x <= actors[heroIndex].x) {
                        pushedRight = true;
                    } else {
                        pushedRight = false;
                    }
                    // Only a hero with state[1] == 1 gets the upward kick of -1000; otherwise
                    // vertical speed is zeroed.
                    if (actors[heroIndex].state[1] == 1)
                        actors[heroIndex].velocityY = -1000;
                    else
                        actors[heroIndex].velocityY = 0;
                    knockedBack = true;
                    knockbackTimer = 6;
                    actors[heroIndex].state[0] = 13;
                    actors[heroIndex].setFrame(actors[heroIndex].state[0], 0);
                    return;
                }
                break;
        }
    }

    private void resetUnits() {
        for (int i = 0; i < actors.length; i++) {
            if (i == this.playerIndex)
                continue;
            switch (actors[i].kind) {
                case 1:
                case 2:
                case 3:
                    // Platforms drop out of the switch to the parked look below.
                    break;
                case 4:
                case 5:
                case 6:
                    // Phantom blocks also lose solidity until a switch or card turns them on.
                    actors[i].solid = false;
                    break;
                case 10:
                case 11:
                case 12:
                    // Cards lose box 2 and then fall through to the switches' reset: first look,
                    // parked, and state[2] 2, meaning not yet used.
                    actors[i].setBox(2, 0, 0, 0, 0, 0);
                case 7:
                case 8:
                case 9:
                    actors[i].setFrame(0, 0);
                    actors[i].state[0] = 2;
                    actors[i].state[2] = 2;
                    continue;
                case 13:
                    // The hazard moves (state 1) from the start.
                    actors[i].setFrame(0, 0);
                    actors[i].state[0] = 1;
                    actors[i].state[3] = 1;
                    continue;
                default:
                    continue;
            }
            // Platforms and blocks end parked with their second look and state[3] 1, ready for
            // their first leg when switched on.
            actors[i].setFrame(0, 1);
            actors[i].state[3] = 1;
            actors[i].state[0] = 2;
        }
    }

    private boolean pressSwitch(int id) {
        int incomingA;
        int incomingB;
        // The switch's colour gives the two kinds to turn on; any other kind returns false.
        switch (actors[id].kind) {
            case 7:
                incomingA = redKinds[0];
                incomingB = redKinds[1];
                break;
            case 8:
                incomingA = greenKinds[0];
                incomingB = greenKinds[1];
                break;
            case 9:
                incomingA = blueKinds[0];
                incomingB = blueKinds[1];
                break;
            default:
                return false;
        }
        int existingA = 0;
        int existingB = 0;
        // Player state[2] is written by takeCard (1–3). If it holds any other value, both
        // existing values stay 0, and any sprite of kind 0 also matches below.
        switch (actors[this.playerIndex].state[2]) {
            case 1:
                existingA = redKinds[0];
                existingB = redKinds[1];
                break;
            case 2:
                existingA = greenKinds[0];
                existingB = greenKinds[1];
                break;
            case 3:
                existingA = blueKinds[0];
                existingB = blueKinds[1];
                break;
        }
        // A switch that is already pressed (state[2] 1) changes nothing.
        if (actors[id].state[2] == 1)
            return false;
        // Everything is turned off first: platforms and blocks are parked with their second look,
        // and all switches are raised.
        for (int j = 1; j < actors.length; j++) {
            switch (actors[j].kind) {
                // Kinds 4–6 fall through to 1–3, so they are disabled and also made
                // non-solid.
                case 4:
                case 5:
                case 6:
                    actors[j].solid = false;
                case 1:
                case 2:
                case 3:
                    actors[j].setFrame(0, 1);
                    actors[j].state[0] = 2;
                    break;
                case 7:
                case 8:
                case 9:
                    actors[j].collisionMasks[2] = 0;
                    actors[j].setFrame(0, 0);
                    actors[j].state[2] = 2;
                    break;
            }
            // Then the kinds of this switch's colour and of the held card's colour come on: a red
            // switch with a green card lights kinds 1, 4, 2 and 5.
            if (actors[j].kind == incomingA || actors[j].kind == incomingB
                    || actors[j].kind == existingA || actors[j].kind == existingB) {
                actors[j].setFrame(0, 0);
                actors[j].state[0] = 1;
                actors[j].solid = true;
            }
        }
        // The pressed switch shows its second look and gets mask 2 set to 3. Its colour goes into
        // the hero's state[3] for takeCard.
        actors[id].setFrame(0, 1);
        actors[id].collisionMasks[2] = 3;
        actors[id].state[2] = 1;
        switch (actors[id].kind) {
            case 7:
                actors[this.playerIndex].state[3] = 1;
                break;
            case 8:
                actors[this.playerIndex].state[3] = 2;
                break;
            case 9:
                actors[this.playerIndex].state[3] = 3;
                break;
        }
        return true;
    }

    private boolean takeCard(int id) {
        int incomingA;
        int incomingB;
        switch (actors[id].kind) {
            case 10:
                incomingA = redKinds[0];
                incomingB = redKinds[1];
                break;
            case 11:
                incomingA = greenKinds[0];
                incomingB = greenKinds[1];
                break;
            case 12:
                incomingA = blueKinds[0];
                incomingB = blueKinds[1];
                break;
            default:
                return false;
        }
        int existingA = 0;
        int existingB = 0;
        // Player state[3] is written by pressSwitch (1–3); this mirrors pressSwitch with the two
        // slots swapped.
        switch (actors[this.playerIndex].state[3]) {
            case 1:
                existingA = redKinds[0];
                existingB = redKinds[1];
                break;
            case 2:
                existingA = greenKinds[0];
                existingB = greenKinds[1];
                break;
            case 3:
                existingA = blueKinds[0];
                existingB = blueKinds[1];
                break;
        }
        // A card already taken leaves everything as it is.
        if (actors[id].state[2] == 1)
            return false;
        for (int j = 1; j < actors.length; j++) {
            switch (actors[j].kind) {
                case 4:
                case 5:
                case 6:
                    actors[j].solid = false;
                case 1:
                case 2:
                case 3:
                    actors[j].setFrame(0, 1);
                    actors[j].state[0] = 2;
                    break;
                case 10:
                case 11:
                case 12:
                    actors[j].setFrame(0, 0);
                    actors[j].state[2] = 2;
                    break;
            }
            if (actors[j].kind == incomingA || actors[j].kind == incomingB
                    || actors[j].kind == existingA || actors[j].kind == existingB) {
                actors[j].setFrame(0, 0);
                actors[j].state[0] = 1;
                actors[j].solid = true;
            }
        }
        // The taken card's colour goes into the hero's state[2], which also starts the trail in
        // updatePlayer.
        actors[id].setFrame(0, 1);
        actors[id].state[2] = 1;
        switch (actors[id].kind) {
            case 10:
                actors[this.playerIndex].state[2] = 1;
                break;
            case 11:
                actors[this.playerIndex].state[2] = 2;
                break;
            case 12:
                actors[this.playerIndex].state[2] = 3;
                break;
        }
        return true;
    }

    private void spawnEffect(int kind, int x, int y, int spread, int ySpread) {
        // Spawns only on even ticks, at a random point in the given rectangle, turned into screen
        // coordinates by the viewport corner and the camera offset.
        if (scene.tick % 2 == 0) {
            int randX = DrawUtil.randomRange(viewportX - cameras[0].offsetX + x, viewportX - cameras[0].offsetX + x + spread);
            int randY = DrawUtil.randomRange(viewportY - cameras[0].offsetY + y, viewportY - cameras[0].offsetY + y + ySpread);

            ScriptPlayer effect = new ScriptPlayer();
            effect.setPosition(randX << ScriptPlayer.fixedShift, randY << ScriptPlayer.fixedShift);
            switch (kind) {
                case 1:
                    effect.sprite = redEffectSheet;
                    break;
                case 2:
                    effect.sprite = greenEffectSheet;
                    break;
                case 3:
                    effect.sprite = blueEffectSheet;
                    break;
                default:
                    break;
            }
            effect.appendScript(effectScript);
            this.effects.add(effect);
        }
    }

    private void spawnShadow(Sprite spr, int offset) {
        // (tick + 2 × index) % 6 staggers the three orbiters: index 0 spawns when the tick is 0
        // mod 6, index 1 when it is 4, and index 2 when it is 2.
        if ((scene.tick + offset * 2) % 6 == 0) {
            int randX = DrawUtil.randomRange(viewportX - cameras[0].offsetX + spr.x, viewportX - cameras[0].offsetX + spr.x + spr.width);
            int baseY = viewportY - cameras[0].offsetY + spr.y + (spr.height >> 1);

            ScriptPlayer effect = new ScriptPlayer();
            effect.setPosition(randX << ScriptPlayer.fixedShift, baseY << ScriptPlayer.fixedShift);
            switch (spr.kind) {
                case 30:
                    effect.sprite = redEffectSheet;
                    break;
                case 31:
                    effect.sprite = greenEffectSheet;
                    break;
                case 32:
                    effect.sprite = blueEffectSheet;
                    break;
            }
            effect.appendScript(shadowScript);
            this.effects.add(effect);
        }
    }

    private void spawnGlow(Sprite spr) {
        // Every call spawns one glow in the middle band of the sprite, from 8 px in on its left to
        // 16 px in on its right.
        int randX = DrawUtil.randomRange(viewportX - cameras[0].offsetX + spr.x + 8, viewportX - cameras[0].offsetX + spr.x + spr.width - 16);
        int baseY = viewportY - cameras[0].offsetY + spr.y + (spr.height >> 1);

        ScriptPlayer effect = new ScriptPlayer();
        effect.setPosition(randX << ScriptPlayer.fixedShift, baseY << ScriptPlayer.fixedShift);
        effect.sprite = glowSprite;
        effect.appendScript(glowScript);
        this.effects.add(effect);
    }

    private void spawnSparks(Sprite spr) {
        // Shooters and the boss get no sparks, so of the sprites updatePlayer can bounce on, only
        // walkers do.
        switch (spr.kind) {
            case 16:
            case 17:
            case 18:
            case 19:
                return;
        }
        int baseX = viewportX - cameras[0].offsetX + spr.x + (spr.width >> 1);
        for (int j = 0; j < 5; j++) {
            // Five sparks stacked 2 px apart from 8 px below the sprite's top, flying away from
            // the side the hero faces at a random speed.
            int baseY = viewportY - cameras[0].offsetY + 8 + spr.y + j * 2;
            int velX;
            if (actors[this.playerIndex].facing == 0) {
                velX = DrawUtil.randomRange(-8, -4);
            } else {
                velX = DrawUtil.randomRange(4, 8);
            }
            int velY = DrawUtil.randomRange(-2, 2);

            ScriptPlayer effect = new ScriptPlayer();
            effect.setPosition(baseX << ScriptPlayer.fixedShift, baseY << ScriptPlayer.fixedShift);
            effect.sprite = glowSprite;
            // The per-spark speed rows are placed in front of sparkScript.
            effect.scriptCode = new short[][]{
                    {8, (short) (velX << ScriptPlayer.fixedShift)},
                    {16, (short) (velY << ScriptPlayer.fixedShift)}
            };
            effect.appendScript(sparkScript);
            this.effects.add(effect);
        }
    }

    private void spawnSmoke(Sprite spr) {
        // Two puffs every 30 ticks, 15 ticks apart, from points 16 and 20 px into the sprite on
        // its facing side.
        if (scene.tick % 30 == 0) {
            int baseX;
            if (spr.facing == 0) {
                baseX = viewportX - cameras[0].offsetX + spr.x + 16;
            } else {
                baseX = viewportX - cameras[0].offsetX + spr.x + spr.width - 15;
            }
            int baseY = viewportY - cameras[0].offsetY + spr.y + 17;

            ScriptPlayer effect = new ScriptPlayer();
            effect.setPosition(baseX << ScriptPlayer.fixedShift, baseY << ScriptPlayer.fixedShift);
            effect.sprite = glowSprite;
            effect.appendScript(smokeScript);
            this.effects.add(effect);
            return;
        }
        if ((scene.tick + 15) % 30 == 0) {
            int baseX;
            if (spr.facing == 0) {
                baseX = viewportX - cameras[0].offsetX + spr.x + 20;
            } else {
                baseX = viewportX - cameras[0].offsetX + spr.x + spr.width - 19;
            }
            int baseY = viewportY - cameras[0].offsetY + spr.y + 17;

            ScriptPlayer effect = new ScriptPlayer();
            effect.setPosition(baseX << ScriptPlayer.fixedShift, baseY << ScriptPlayer.fixedShift);
            effect.sprite = glowSprite;
            effect.appendScript(smokeScript);
            this.effects.add(effect);
        }
    }

    private void initDialog() {
        // Creates the dialog box once per load; every message later overrides its height before
        // setting text.
        dialogBox = new Dialog(1, 100, MainCanvas.viewHeight,
                0xFF000000, 0xFFCFCFCF, 0xFFFFFFFF, 16);
        DrawUtil.setFontSize(Font.SIZE_SMALL);
        dialogBox.textScale = 256;
        dialogBox.setText("");
        bubbleTail = new SpriteSheet();
        bubbleTail.addFrame(MainCanvas.images[139]);
        scriptPos = 0;
    }

    // Steps through the dialog script; numeric tokens switch the speaker or end the scene.
    private void advanceDialog() {
        String token;
        while (true) {
            // scriptPos is the script cursor. Control tokens are consumed in this loop, so one call
            // shows at most one line of text.
            token = getText(scriptPos);
            scriptPos++;
            // End of script: the boss returns to state 1 unless it is null or in state 9.
            if (token == null) {
                bannerVisible = false;
                scriptMode = 0;
                if (boss == null)
                    return;
                if (boss.state[0] == 9)
                    return;
                boss.state[0] = 1;
                return;
            }
            // Speaker tokens change who the bubble points at and are skipped without showing any
            // text.
            if (token.equals("0")) {
                speaker = goalUnit;
                continue;
            }
            if (token.equals("1")) {
                speaker = actors[this.playerIndex];
                continue;
            }
            if (token.equals("2")) {
                speaker = boss;
                continue;
            }
            // Dereferences boss without a null check, so a script containing "8" needs boss
            // set.
            if (token.equals("8")) {
                scriptMode = 5;
                boss.state[0] = 11;
                bannerVisible = false;
                return;
            }
            break;
        }
        // Any other token is a line of text. It is shown and left waiting for a key in scriptMode
        // 1.
        scriptMode = PHASE_DIALOG;
        dialogBox.height = MainCanvas.viewHeight;
        dialogBox.setText(token);
        bannerVisible = true;
    }

    private void paintBubble(Graphics g, Sprite spr) {
        // Centred over the speaker, then clamped to the 176-pixel screen: a 100-wide box centred
        // at x 20 would start at -30, so it is moved to the left edge.
        int bubbleX = viewportX + spr.x - cameras[0].offsetX + (spr.width - dialogBox.width >> 1);
        if (bubbleX < MainCanvas.viewX) {
            bubbleX = MainCanvas.viewX;
        } else if (bubbleX + dialogBox.width > MainCanvas.viewX + 176) {
            bubbleX = MainCanvas.viewX + 176 - dialogBox.width;
        }
        // A speaker in the lower half of the camera view gets the bubble above it; otherwise it
        // goes below. Without room, the bubble is pinned to the top or bottom of the screen, with
        // the tail at its edge.
        if (spr.y + (spr.height >> 1) >= cameras[0].offsetY + (cameras[0].viewHeight >> 1)) {
            if (viewportY + spr.y - cameras[0].offsetY - bubbleTail.getFrameHeight(0) - 3 - dialogBox.height >= MainCanvas.viewY) {
                dialogBox.paint(g, bubbleX, viewportY + spr.y - cameras[0].offsetY - bubbleTail.getFrameHeight(0) - 3 - dialogBox.height);
                DrawUtil.drawRect(g, bubbleX, viewportY + spr.y - cameras[0].offsetY - bubbleTail.getFrameHeight(0) - 3 - dialogBox.height, dialogBox.width, dialogBox.height, 1, 0xFF495CA8);
                bubbleTail.draw(g, 0, viewportX + spr.x - cameras[0].offsetX + (spr.width - bubbleTail.getFrameWidth(0) >> 1), viewportY + spr.y - cameras[0].offsetY - bubbleTail.getFrameHeight(0) - 4);
            } else {
                dialogBox.paint(g, bubbleX, MainCanvas.viewY);
                DrawUtil.drawRect(g, bubbleX, MainCanvas.viewY, dialogBox.width, dialogBox.height, 1, 0xFF495CA8);
                bubbleTail.draw(g, 0, viewportX + spr.x - cameras[0].offsetX + (spr.width - bubbleTail.getFrameWidth(0) >> 1), MainCanvas.viewY + dialogBox.height - 1);
            }
        } else if (viewportY + spr.y - cameras[0].offsetY + bubbleTail.getFrameHeight(0) + 3 + spr.height + dialogBox.height <= MainCanvas.viewY + MainCanvas.viewHeight) {
            dialogBox.paint(g, bubbleX, viewportY + spr.y - cameras[0].offsetY + bubbleTail.getFrameHeight(0) + 3 + spr.height);
            DrawUtil.drawRect(g, bubbleX, viewportY + spr.y - cameras[0].offsetY + bubbleTail.getFrameHeight(0) + 3 + spr.height, dialogBox.width, dialogBox.height, 1, 0xFF495CA8);
            bubbleTail.drawTransformed(g, 0, viewportX + spr.x - cameras[0].offsetX + (spr.width - bubbleTail.getFrameWidth(0) >> 1), viewportY + spr.y - cameras[0].offsetY + spr.height + 4, 1);
        } else {
            dialogBox.paint(g, bubbleX, MainCanvas.viewY + MainCanvas.viewHeight - dialogBox.height);
            DrawUtil.drawRect(g, bubbleX, MainCanvas.viewY + MainCanvas.viewHeight - dialogBox.height, dialogBox.width, dialogBox.height, 1, 0xFF495CA8);
            bubbleTail.drawTransformed(g, 0, viewportX + spr.x - cameras[0].offsetX + (spr.width - bubbleTail.getFrameWidth(0) >> 1), MainCanvas.viewY + MainCanvas.viewHeight - dialogBox.height - 7, 1);
        }
    }

    private final void loadText(int index) {
        // Script n lives at textData[4 + n]. The intro gives n = 0, stages 4, 8, 12 and 16 give 1
        // to 4, and the goal unit's ending uses 5.
        dialogLines = DrawUtil.splitText(DrawUtil.readText(MainCanvas.textData[4 + index]), '`');
    }

    private final String getText(int index) {
        // Any index past the end returns null, which advanceDialog treats as the end of the
        // script.
        if (index < dialogLines.length)
            return dialogLines[index];
        return null;
    }

    private final void loadLabels() {
        messages = DrawUtil.splitText(DrawUtil.readText(MainCanvas.textData[3]), '`');
    }

    // Reads a little-endian 16-bit value.
    private static short readShort(byte[] arr, int idx) {
        // Bytes 0x34 then 0x12 give 0x1234 = 4660. The high byte's sign carries into the short,
        // which callers mask away with 0xffff.
        return (short) (arr[idx + 1] << 8 | arr[idx] & 255);
    }

    public final void setState(int state) {
    }

    public final void loadStage() {
        // Used for restarts: restores every actor from the values stored when loadLevel placed it,
        // without rereading the layout or rebuilding sprites.
        DrawUtil.frameDelay = 40;
        healthBarTarget = null;
        healthBarTimer = 0;
        for (int i = 0; i < actors.length; i++) {
            switch (actors[i].kind) {
                case 15:
                    resetWalker(actors[i]);
                    // boss is read as it stands at this point of the loop, so the result depends
                    // on whether the kind-19 sprite comes earlier in the array.
                    if (boss != null) {
                        actors[i].state[1] = 1;
                        actors[i].state[0] = 7;
                        actors[i].stats[4] = 1;
                        actors[i].active = false;
                        actors[i].setPosition(mapWidth, mapHeight);
                    }
                    break;
                case 16:
                case 17:
                case 18:
                    resetShooter(actors[i]);
                    break;
                case 19:
                    initBossState(actors[i]);
                    resetSprites();
                    // Assigned after resetSprites, so it takes the boss as resetSprites leaves
                    // it.
                    healthBarTarget = boss;
                    break;
                case 90:
                    initGoalUnit(actors[i]);
                    // Any currentStage value other than 0, 4, 16 and −1 leaves this sprite as initGoalUnit
                    // set it.
                    switch (currentStage) {
                        case 0:
                            actors[i].state[0] = 6;
                            actors[i].active = false;
                            actors[i].setPosition(mapWidth, mapHeight);
                            break;
                        case 4:
                            actors[i].state[0] = 2;
                            actors[i].active = true;
                            actors[i].setFrame(2, 0);
                            actors[i].flip((byte) 2);
                            break;
                        case 16:
                            actors[i].state[0] = 3;
                            actors[i].active = true;
                            actors[i].setFrame(3, 0);
                            actors[i].flip((byte) 2);
                            break;
                        case -1:
                            actors[i].state[0] = 7;
                            actors[i].active = true;
                            actors[i].setFrame(0, 0);
                            break;
                    }
                    break;
                case 100:
                    // resetHero refills health from heroMaxHealth; the hero may have been set
                    // inactive by the goal unit, so it is switched back on here.
                    resetHero(actors[i]);
                    actors[i].velocityY = 0;
                    actors[i].solid = true;
                    actors[i].active = true;
                    break;
                case 120:
                    break;
                default:
                    // Rebuilds the patrol from the stored end points, which also moves the sprite
                    // back to stats[0], stats[1].
                    startMove(actors[i], actors[i].stats[0], actors[i].stats[1],
                            actors[i].stats[2], actors[i].stats[3]);
                    break;
            }
        }
        // Units are reset after the loop, so platforms and switches start in their parked looks.
        resetUnits();
        if (walkerPieces != null)
            resetWalkerPieces();
        if (shooterBullets != null)
            resetShooterBullets();
        switch (currentStage) {
            case 4:
            case 8:
            case 12:
            case 16:
                // The boss-stage flags are cleared so that a restart does not resume the walk to
                // the goal unit.
                chasing = false;
                bossFled = false;
                // Java division truncates toward zero, so currentStage 4, 8, 12 and 16 load
                // textData[5]–[8], and −1 loads textData[4].
                loadText(currentStage / 4);
                scriptMode = 4;
                break;
            case -1:
                loadText(currentStage / 4);
                scriptMode = 3;
                break;
            default:
                scriptMode = 0;
                break;
        }
        // scriptPos 0 restarts the script from its first line.
        scriptPos = 0;
        bannerVisible = false;
        // The health bar starts full again.
        healthBarWidth = this.healthBar.getWidth();
        // reset closes any panel, clears the freeze and the effects, and recentres the camera.
        reset();
    }

    public final void hideNotify() {
        // Only panel 0 is changed on hide; any other panel is kept.
        if (panel == 0)
            panel = 2;
    }

    public final void showNotify() {
    }
}
