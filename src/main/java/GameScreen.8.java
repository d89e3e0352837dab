import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Screen {

    public static Animation[] sprites;
    public int stage = 0;
    public int phase2 = 0;
    public static int stage2 = 0;

    public static boolean paused3 = false;

    /**
     * Each array is a pair of sprite kinds enabled together: index 0 is from kinds 1–3 and index 1
     * from kinds 4–6. Blocks and cards 7/10, 8/11 and 9/12 select these pairs in order.
     */
    public static final int[] bonusSlots = new int[]{1, 4};
    public static final int[] bonusLanes = new int[]{2, 5};
    public static final int[] dirMaskC  =  new int[]{3, 6};

    public Stage scene;
    public ScrollingBackground[] cameras;

    public TileLayer[] effects;
    public Sprite[] sprites2;

    public Renderer camera;
    public SpriteSheet frameLeft;
    public SpriteSheet frameMiddle;
    public SpriteSheet frameRight;

    public Sprite activeUnit;
    public Sprite boss;
    public Sprite player;
    public Sprite aimTarget;
    public Sprite focus;
    public int bonusCount;

    public String[] dialogLines;
    public String[] messages;
    public int lastKey;
    public Sprite active;
    public Sprite[] enemies2;
    public int difficulty;
    public int combo;
    public Sprite[] bonuses;

    public int playerIndex;
    public int screenWidth;
    public int screenHeight;

    public Image background;
    public int screenW;
    public int screenH;

    public boolean bannerVisible;

    public boolean forceRedraw;
    public boolean chasing;

    public boolean attackPending;
    public boolean charging;
    public boolean bounceHold;
    public boolean facingRight;

    public boolean bonusActive;

    public boolean ended;
    public int bonusTimer;

    public int attackTimer;

    public static short[][] shadowFrames;

    public static short[][] shapeDataB;

    public ShapeSprite glowSprite;

    public static short[][] enemyData;

    public static short[][] bulletData;

    public static short[][] coinData;

    public Dialog dialogBox;
    public SpriteSheet dialogText;


    /**
     * Sprite kind 13 gets boxes inset by 4 px: box 0 starts 4 px lower and is 4 px shorter, and
     * the 1-px top strip (box 3) loses 4 px on each side. The state, counters and target arrays
     * all hold four entries.
     */
    private static Sprite buildSprite(int unitId, SpriteSheet source, int[] frameIdx) {
        int n = frameIdx.length;
        Sprite spr = new Sprite(source, unitId, n, 4);
        for (int j = 0; j < frameIdx.length; j++)
            spr.addFrame(0, 0, frameIdx[j], 0);

        if (unitId == 13)
            spr.setBox(0, 4, 0, 4, spr.width, spr.height - 4);
        else
            spr.setBox(0, 4, 0, 0, spr.width, spr.height);
        spr.setOrigin(0, 0);
        if (unitId == 13)
            spr.setBoxAt(3, 4, 0, spr.width - 8, 1);
        else
            spr.setBoxAt(3, 0, 0, spr.width, 1);
        byte[] deltas = new byte[4];
        deltas[1] = 1;
        deltas[2] = 2;
        deltas[3] = 3;
        spr.setFrameOrder(0, deltas);
        spr.state = new int[4];
        spr.counters = new int[4];
        spr.target = new int[4];
        spr.mirrored = false;
        return spr;
    }

    // Sets up a back-and-forth patrol between two points using 8.8 fixed-point steps.
    private static void startMove(Sprite unit, int toX, int toY, int fromX, int fromY) {
        unit.state[0] = 1;
        unit.target[0] = toX;
        unit.target[1] = toY;
        unit.target[2] = fromX;
        unit.target[3] = fromY;
        int adx = Math.abs(unit.target[0] - unit.target[2]);
        int ady = Math.abs(unit.target[1] - unit.target[3]);
        int dist = MathUtil.isqrt(adx * adx + ady * ady);
        // velX and velY are the unit step along the line in 8.8 fixed point, so the sprite moves
        // about one pixel per tick. For example, from (0,0) to (30,40): dist = 50, velX = 7680/50
        // = 153 and velY = 10240/50 = 204, about 0.6 and 0.8 px. When the two points coincide,
        // dist is 0 and the divisor becomes 1, giving zero velocity instead of a division error.
        unit.velX = (unit.target[0] * 256 - unit.target[2] * 256) / (dist != 0 ? dist : 1);
        unit.velY = (unit.target[1] * 256 - unit.target[3] * 256) / (dist != 0 ? dist : 1);
        // The patrol starts at the "to" point, so leg 1 of moveUnit finds itself already within 1
        // px and flips at once to leg 2, heading back toward "from".
        unit.fixX = unit.target[0] * 256;
        unit.fixY = unit.target[1] * 256;
        unit.dirX = unit.target[0] - unit.target[2];
        unit.dirY = unit.target[1] - unit.target[3];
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
        unit.setPosition(unit.target[0], unit.target[1]);
    }

    private void moveUnit(int playerIdx, int obstacleIdx) {
        if (!sprites2[playerIdx].alive)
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
                        if (Math.abs(sprites2[playerIdx].x - sprites2[playerIdx].target[0]) <= 1
                                && Math.abs(sprites2[playerIdx].y - sprites2[playerIdx].target[1]) <= 1) {
                            sprites2[playerIdx].state[3] = 2;
                            break;
                        }
                        // An axis already within 1 px stops stepping while the other axis
                        // finishes. Its delta stays 0, so a purely sub-pixel step moves nothing.
                        if (Math.abs(sprites2[playerIdx].x - sprites2[playerIdx].target[0]) > 1) {
                            sprites2[playerIdx].fixX += sprites2[playerIdx].velX;
                            // Position is derived from the fixed-point accumulator rather than
                            // added each tick, so fractional steps add up without drift.
                            deltaX = sprites2[playerIdx].fixX / 256 - sprites2[playerIdx].x;
                        }
                        if (Math.abs(sprites2[playerIdx].y - sprites2[playerIdx].target[1]) > 1) {
                            sprites2[playerIdx].fixY += sprites2[playerIdx].velY;
                            deltaY = sprites2[playerIdx].fixY / 256 - sprites2[playerIdx].y;
                        }
                        break;
                    case 2:
                        if (Math.abs(sprites2[playerIdx].x - sprites2[playerIdx].target[2]) <= 1
                                && Math.abs(sprites2[playerIdx].y - sprites2[playerIdx].target[3]) <= 1) {
                            sprites2[playerIdx].state[3] = 1;
                            break;
                        }
                        if (Math.abs(sprites2[playerIdx].x - sprites2[playerIdx].target[2]) > 1) {
                            sprites2[playerIdx].fixX -= sprites2[playerIdx].velX;
                            deltaX = sprites2[playerIdx].fixX / 256 - sprites2[playerIdx].x;
                        }
                        if (Math.abs(sprites2[playerIdx].y - sprites2[playerIdx].target[3]) > 1) {
                            sprites2[playerIdx].fixY -= sprites2[playerIdx].velY;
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
                // Kinds 10–12 bob around their stored y (target[1]) instead of patrolling
                // vertically.
                sprites2[playerIdx].y = sprites2[playerIdx].target[1]
                        + MathUtil.sineLookup(scene.tick * 10) / 64;
                if (scene.collides(playerIdx, 0, obstacleIdx, 1, -1)) {
                    placeCard(playerIdx);
                    // Placing a card restores the player's state[4] to the current difficulty.
                    sprites2[this.playerIndex].state[4] = this.difficulty;
                    return;
                }
                break;
            case 13:
                sprites2[playerIdx].advance();

                // While a bounce is held, or after the scene ended, kind 13 still animates but
                // cannot hit again.
                if (bounceHold || ended)
                    break;
                // && binds tighter than ||. While an attack is pending against a tag-6 obstacle,
                // its boxes 4 and 5 are tested; in every other case its box 1 is tested.
                if ((attackPending && sprites2[obstacleIdx].tag == 6
                        && (scene.collides(playerIdx, 0, obstacleIdx, 4, -1)
                        || scene.collides(playerIdx, 0, obstacleIdx, 5, -1)))
                        || (!attackPending || sprites2[obstacleIdx].tag != 6)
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
                        sprites2[obstacleIdx].velY = -1000;
                    else
                        sprites2[obstacleIdx].velY = 0;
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
                    sprites2[i].interactive = false;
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
        int targetSlotA = 0;
        int targetSlotB = 0;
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
                // non-interactive.
                case 4:
                case 5:
                case 6:
                    sprites2[j].interactive = false;
                case 1:
                case 2:
                case 3:
                    sprites2[j].setFrame(0, 1);
                    sprites2[j].state[0] = 2;
                    break;
                case 7:
                case 8:
                case 9:
                    sprites2[j].extras[2] = 0;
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
                sprites2[j].interactive = true;
            }
        }
        sprites2[id].setFrame(0, 1);
        sprites2[id].extras[2] = 3;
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
        int targetSlotA = 0;
        int targetSlotB = 0;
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
                    sprites2[j].interactive = false;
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
                sprites2[j].interactive = true;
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
            int randX = DrawUtil.randomBetween(screenW - cameras[0].offsetX + offsetX, screenW - cameras[0].offsetX + offsetX + spread);
            int randY = DrawUtil.randomBetween(screenH - cameras[0].offsetY + offsetY, screenH - cameras[0].offsetY + offsetY + ySpread);

            ScriptPlayer effect;
            (effect = new ScriptPlayer()).setPosition(randX << ScriptPlayer.fixedShift, randY << ScriptPlayer.fixedShift);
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
            int randX = DrawUtil.randomBetween(screenW - cameras[0].offsetX + spr.x, screenW - cameras[0].offsetX + spr.x + spr.width);
            int baseY = screenH - cameras[0].offsetY + spr.y + (spr.height >> 1);

            ScriptPlayer effect;
            (effect = new ScriptPlayer()).setPosition(randX << ScriptPlayer.fixedShift, baseY << ScriptPlayer.fixedShift);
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
        int randX = DrawUtil.randomBetween(screenW - cameras[0].offsetX + spr.x + 8, screenW - cameras[0].offsetX + spr.x + spr.width - 16);
        int baseY = screenH - cameras[0].offsetY + spr.y + (spr.height >> 1);

        ScriptPlayer effect;
        (effect = new ScriptPlayer()).setPosition(randX << ScriptPlayer.fixedShift, baseY << ScriptPlayer.fixedShift);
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
        int baseX = 0;
        baseX = screenW - cameras[0].offsetX + spr.x + (spr.width >> 1);
        for (int j = 0; j < 5; j++) {
            int baseY = screenH - cameras[0].offsetY + 8 + spr.y + j * 2;
            int velX;
            int velY;
            // Spark direction follows the player's facing, not spr's: facing 0 sends them left at
            // 4–8 px, otherwise right.
            if (sprites2[this.playerIndex].facing == 0) {
                velX = DrawUtil.randomBetween(-8, -4);
            } else {
                velX = DrawUtil.randomBetween(4, 8);
            }
            velY = DrawUtil.randomBetween(-2, 2);

            ScriptPlayer effect;
            (effect = new ScriptPlayer()).setPosition(baseX << ScriptPlayer.fixedShift, baseY << ScriptPlayer.fixedShift);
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
            int baseX = 0;
            int baseY = 0;
            if (spr.facing == 0) {
                baseX = screenW - cameras[0].offsetX + spr.x + 16;
            } else {
                baseX = screenW - cameras[0].offsetX + spr.x + spr.width - 15;
            }
            baseY = screenH - cameras[0].offsetY + spr.y + 17;

            ScriptPlayer effect;
            (effect = new ScriptPlayer()).setPosition(baseX << ScriptPlayer.fixedShift, baseY << ScriptPlayer.fixedShift);
            effect.sprite = glowSprite;
            effect.appendScript(coinData);
            this.camera.add(effect);
            return;
        }
        if ((scene.tick + 15) % 30 == 0) {
            int baseX = 0;
            int baseY = 0;
            if (spr.facing == 0) {
                baseX = screenW - cameras[0].offsetX + spr.x + 20;
            } else {
                baseX = screenW - cameras[0].offsetX + spr.x + spr.width - 19;
            }
            baseY = screenH - cameras[0].offsetY + spr.y + 17;

            ScriptPlayer effect;
            (effect = new ScriptPlayer()).setPosition(baseX << ScriptPlayer.fixedShift, baseY << ScriptPlayer.fixedShift);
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
        int bubbleX;
        // Centres the bubble over the sprite, then clamps it inside the 176-px-wide view. The
        // shift applies to the difference: sprite width 16 with bubble width 100 gives (16 − 100)
        // >> 1 = −42.
        if ((bubbleX = screenW + spr.x - cameras[0].offsetX + (spr.width - dialogBox.width >> 1)) < MainCanvas.viewX) {
            bubbleX = MainCanvas.viewX;
        } else if (bubbleX + dialogBox.width > MainCanvas.viewX + 176) {
            bubbleX = MainCanvas.viewX + 176 - dialogBox.width;
        }
        // Sprites in the lower half of the camera view get the bubble above them; the others get
        // it below. If it does not fit, it is pinned to the top or bottom of the view.
        if (spr.y + (spr.height >> 1) >= cameras[0].offsetY + (cameras[0].viewHeight >> 1)) {
            if (screenH + spr.y - cameras[0].offsetY - dialogText.getFrameHeight(0) - 3 - dialogBox.height >= MainCanvas.viewY) {
                dialogBox.drawAt(g, bubbleX, screenH + spr.y - cameras[0].offsetY - dialogText.getFrameHeight(0) - 3 - dialogBox.height);
                DrawUtil.drawBox(g, bubbleX, screenH + spr.y - cameras[0].offsetY - dialogText.getFrameHeight(0) - 3 - dialogBox.height, dialogBox.width, dialogBox.height, 1, 0xFF495CA8);
                // The tail sits one pixel into the box so it covers the border line; the extra
                // argument 1 on the lower branches draws it for a bubble below the sprite.
                dialogText.draw(g, 0, screenW + spr.x - cameras[0].offsetX + (spr.width - dialogText.getFrameWidth(0) >> 1), screenH + spr.y - cameras[0].offsetY - dialogText.getFrameHeight(0) - 4);
            } else {
                dialogBox.drawAt(g, bubbleX, MainCanvas.viewY);
                DrawUtil.drawBox(g, bubbleX, MainCanvas.viewY, dialogBox.width, dialogBox.height, 1, 0xFF495CA8);
                dialogText.draw(g, 0, screenW + spr.x - cameras[0].offsetX + (spr.width - dialogText.getFrameWidth(0) >> 1), MainCanvas.viewY + dialogBox.height - 1);
            }
        } else if (screenH + spr.y - cameras[0].offsetY + dialogText.getFrameHeight(0) + 3 + spr.height + dialogBox.height <= MainCanvas.viewY + MainCanvas.viewHeight) {
            dialogBox.drawAt(g, bubbleX, screenH + spr.y - cameras[0].offsetY + dialogText.getFrameHeight(0) + 3 + spr.height);
            DrawUtil.drawBox(g, bubbleX, screenH + spr.y - cameras[0].offsetY + dialogText.getFrameHeight(0) + 3 + spr.height, dialogBox.width, dialogBox.height, 1, 0xFF495CA8);
            dialogText.draw(g, 0, screenW + spr.x - cameras[0].offsetX + (spr.width - dialogText.getFrameWidth(0) >> 1), screenH + spr.y - cameras[0].offsetY + spr.height + 4, 1);
        } else {
            dialogBox.drawAt(g, bubbleX, MainCanvas.viewY + MainCanvas.viewHeight - dialogBox.height);
            DrawUtil.drawBox(g, bubbleX, MainCanvas.viewY + MainCanvas.viewHeight - dialogBox.height, dialogBox.width, dialogBox.height, 1, 0xFF495CA8);
            dialogText.draw(g, 0, screenW + spr.x - cameras[0].offsetX + (spr.width - dialogText.getFrameWidth(0) >> 1), MainCanvas.viewY + MainCanvas.viewHeight - dialogBox.height - 7, 1);
        }
    }

    private final void loadText(int index) {
        dialogLines = DrawUtil.splitText(DrawUtil.decodeText(MainCanvas.textData[4 + index]), '`');
    }

    private final String getText(int index) {
        String[] lines;
        // Past the last line it returns null, which advanceDialog treats as the end of the script.
        if (index < (lines = dialogLines).length)
            return lines[index];
        return null;
    }

    private final void loadLabels() {
        messages = DrawUtil.splitText(DrawUtil.decodeText(MainCanvas.textData[3]), '`');
    }

    // Reads a little-endian 16-bit value.
    private static short readShort(byte[] arr, int idx) {
        short b0;
        b0 = (short) (arr[idx + 0] << 0 & 255);
        return (short) ((short) (arr[idx + 1] << 8 & 65280) | b0);
    }

    public final void setState(int state) {
    }

    public final void loadStage() {
        DrawUtil.delay = 40;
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
                        sprites2[i].target[4] = 1;
                        sprites2[i].visible = false;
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
                            sprites2[i].visible = false;
                            sprites2[i].setPosition(screenWidth, screenHeight);
                            break;
                        case 4:
                            sprites2[i].state[0] = 2;
                            sprites2[i].visible = true;
                            sprites2[i].setFrame(2, 0);
                            sprites2[i].setMode((byte) 2);
                            break;
                        case 16:
                            sprites2[i].state[0] = 3;
                            sprites2[i].visible = true;
                            sprites2[i].setFrame(3, 0);
                            sprites2[i].setMode((byte) 2);
                            break;
                        case -1:
                            sprites2[i].state[0] = 7;
                            sprites2[i].visible = true;
                            sprites2[i].setFrame(0, 0);
                            break;
                    }
                    break;
                case 100:
                    resetUnit(sprites2[i]);
                    sprites2[i].velY = 0;
                    sprites2[i].interactive = true;
                    sprites2[i].visible = true;
                    break;
                case 120:
                    break;
                default:
                    // Rebuilds the patrol from the stored end points, which also moves the sprite
                    // back to target[0], target[1].
                    startMove(sprites2[i], sprites2[i].target[0], sprites2[i].target[1],
                            sprites2[i].target[2], sprites2[i].target[3]);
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
