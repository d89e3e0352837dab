public final class GameScreen implements Screen {
    private static final int ST_ENTERING = 0;
    private static final int ST_FADE_OUT = 5;
    private static final int RESULT_SPEAK_A = 1;
    private static final int RESULT_SPEAK_B = 2;

    private static final int PHASE_IDLE = 1;
    private static final int PHASE_INTERACT = 2;

    private static final int FRAME_ENEMY = 3;

    private static final int SAVE_BY_EVENT = 3;
    private static final int SAVE_IS_ALREADY_BUY_PARTY = 5;

    public static Animation[] sprites;
    public int stage = 0;
    public int phase2 = 0;
    public static int stage2 = 0;
    public static final int[] bonusSlots = {1, 4};
    public static final int[] bonusLanes = {2, 5};

    public Stage scene;
    public Sprite[] sprites2;
    public Renderer camera;
    public SpriteSheet frameLeft;
    public Sprite boss;
    public Sprite focus;
    public String[] messages;
    public int lastKey;
    public int coins;
    public int dialogState;
    public Sprite active;
    public int difficulty;
    public int playerIndex;
    public int screenHeight;
    public boolean bannerVisible;
    public int hintTimer;
    public boolean comboEnabled;
    public boolean forceRedraw;
    public boolean climbing;
    public boolean attackQueued;
    public boolean cleared;
    public boolean driftingRight;
    public boolean paused;
    public boolean airborne;
    public boolean attackPending;
    public boolean charging;
    public boolean bounceHold;
    public boolean facingRight;
    public boolean bonusActive;
    public boolean ended;
    public int animFrame;
    public int bonusTimer;
    public int attackTimer;
    public int fallTimer;
    public byte[] costs;
    public Dialog dialogBox;

    private void nextStage() {
        writeRecord();
        // Needs costs.length > stage2 + 1. When the next stage is affordable, stages 4 and 8 first
        // show a one-off dialog (gated by save bytes 5 and 9) instead of advancing.
        if (coins >= costs[stage2 + 1]) {
            if (stage2 + 1 == 4 && MainCanvas.getSaveByte(SAVE_IS_ALREADY_BUY_PARTY) == 0) {
                dialogState = RESULT_SPEAK_A;
                MainCanvas.setSaveInt(SAVE_BY_EVENT, dialogState);
                dialogBox.y = MainCanvas.viewHeight;
                dialogBox.show(messages[4]);
                focus = sprites2[playerIndex];
                bannerVisible = true;
                stage = ST_ENTERING;
                phase2 = PHASE_INTERACT;
            } else if (stage2 + 1 == 8 && MainCanvas.getSaveByte(9) == 0) {
                dialogState = RESULT_SPEAK_B;
                MainCanvas.setSaveInt(SAVE_BY_EVENT, dialogState);
                dialogBox.y = MainCanvas.viewHeight;
                dialogBox.show(messages[5]);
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
            active.setFrameOffset(0, 0, k, 0);
        }
        active.setFrameOffset( 0, 7, 2, 0);
        active.setFrameOffset( -4, 4, 3, 0);
        active.setFrameOffset( -4, 4, 4, 0);
        active.setFrameOffset( 0, 0, 5, 0);
        active.setFrameOffset(2, 1, 6, 0);

        active.addBox( 3, 3, 0, 10, 27);

        // animation sequences
        active.defineAnimation(0,new byte[]{0});
        active.appendAnimation(new byte[]{1});
        active.appendAnimation(new byte[]{2});
        active.appendAnimation(new byte[]{3,3,3,4,4,4});
        active.appendAnimation(new byte[]{5});
        active.appendAnimation(new byte[]{6});

        active.state = new int[4];
        active.params = new int[4];
        active.params[0] = x;
        active.params[1] = y;
        active.params[2] = lane;
        active.params[3] = state;
        active.solid = false;


        initUnit(active);

        return active;




    }
    /**
     * Restores the spawn position from params. state[1] = -1 means no carrier has been picked yet.
     */
    private static void initUnit(Sprite goal) {
        goal.setPosition(goal.params[0], goal.params[1]);
        goal.state[0] = 0;
        goal.state[1] = -1;
        goal.state[2] = 0;
        goal.state[3] = 0;

       if (goal.facing == 0) {
            goal.flip((byte) 2);
        }
    }

     private void updateState() {
        switch (active.state[0]) {
            case 0:
                // Turns toward the player only when the player is to the left and the unit has
                // facing 2.
                if (sprites2[playerIndex].x < active.x && this.active.facing == 2) {
                    this.active.flip((byte) 2);
                bannerVisible = false;
                hintTimer = 0;
                }

                // Scans from the last index, so when several kind-15 sprites overlap, the highest
                // index is taken. The release loop in case 2 scans upward instead.
                for (int k = this.sprites2.length - 1; k >= 0; k--) {
                    if (this.sprites2[k].kind == 15 && Sprite.overlaps(this.active, 1, this.sprites2[k], 1)) {
                        this.active.state[0] = 1;
                        this.active.state[1] = k;
                        this.sprites2[k].flip((byte) 2);
                        break;
                    }
                }
                return;
            case 1:
                this.active.playAnimation(1, 0);
                this.active.setPosition(this.sprites2[this.active.state[1]].x + 1, this.sprites2[this.active.state[1]].y + 1);

                // params[2] acts as an x threshold here. State 6 has no case in this switch, so
                // the unit stays inert until it is reset.
                if (this.active.x >= this.active.params[2]) {
                    this.active.state[0] = 0 + 6;
                    this.active.visible = false;
                    this.sprites2[this.active.state[1]].state[0] = 0 + 7;
                }
                break;
            case 2:
                // Clearing forceRedraw below makes this trigger fire once per arming.
                if (this.forceRedraw && Sprite.overlaps(this.active, 1, this.sprites2[this.playerIndex], 1)) {
                    this.active.state[0] = 8;

                     dialogBox.y = MainCanvas.viewHeight;
                     dialogBox.show(messages[7]);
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

                    // An offset of -1000 is applied only while the player's state[1] is 1;
                    // otherwise the offset is cleared.
                    if (this.sprites2[this.playerIndex].state[1] == 1) {
                        this.sprites2[this.playerIndex].offset = -1000;
                    } else {
                        this.sprites2[this.playerIndex].offset = 0;
                    }

                    this.bounceHold = true;
                    attackTimer = 6;

                    this.sprites2[this.playerIndex].state[0] = 13;
                    // The player's state value doubles as its animation index (13).
                    this.sprites2[this.playerIndex].playAnimation(this.sprites2[this.playerIndex].state[0] , 0);
                    this.active.visible = false;

                    // only the first unit of kind 15 is released
                    for (int k = 0; k < this.sprites2.length; k++) {
                        if (this.sprites2[k].kind == 15) {
                            this.sprites2[k].setPosition(this.active.x, this.sprites2[k].params[1]);
                            this.sprites2[k].visible = true;
                            this.sprites2[k].state[0] = 1;
                            this.sprites2[k].state[1] = 1;
                            this.sprites2[k].state[2] = 3;
                            this.sprites2[k].state[3] = 0;
                            this.sprites2[k].velocity[0] = 0;
                            this.sprites2[k].velocity[1] = 0;
                            this.sprites2[k].playAnimation(1, 0);
                            if (this.facingRight && this.sprites2[k].facing == 2) {
                                this.sprites2[k].flip((byte) 2);
                            }
                            else if (!this.facingRight && this.sprites2[k].facing == 0) {
                                this.sprites2[k].flip((byte) 2);
                            }
                            break;
                        }
                    }
                }
                break;
            case 3:
                this.active.step();
                break;
            case 4:
                this.active.move(0, 2);
                // Falls 2 px per update until its bottom edge is 18 px above the screen bottom.
                // For example, with screenHeight 320 and height 30, it stops once y >= 272.
                if (this.active.y >= this.screenHeight - 18 - this.active.height) {
                    this.active.state[0] = ST_FADE_OUT;
                    // ST_FADE_OUT is used both as the state and as the animation index.
                    this.active.playAnimation(ST_FADE_OUT, 0);
                    this.sprites2[this.playerIndex].visible = false;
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
                    MainCanvas.setSaveByte(2 + stage2 - 1, 1); coins++;
                    MainCanvas.setSaveInt(2, coins);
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
                            this.active.flip((byte) 2);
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
                    // Moves to stage 4 only once every sprite other than the player is invisible.
                    for (int k = 0; k < sprites2.length; k++) {
                        if (k != playerIndex && sprites2[k].visible) {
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
            unit.setFrameOffset(0, 0, k, 0);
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
        unit.params = new int[5];
        unit.params[0] = x;
        unit.params[1] = y;
        unit.params[2] = lane;
        unit.params[3] = state;
        unit.params[4] = difficulty;



        resetUnit(unit);

        return unit;
    }

    private void resetUnit(Sprite unit) {
        unit.setPosition(unit.params[0], unit.params[1]);
        unit.state[0] = 0;
        unit.state[1] = 1;
        unit.state[2] = 0;
        unit.state[3] = 0;
        // Uses the current difficulty field, not params[4] captured at creation.
        unit.state[4] = difficulty;

        unit.playAnimation(0, 0);
        // With comboEnabled set, the unit keeps facing 0.
        if (! comboEnabled && unit.facing == 0) {
            unit.flip((byte) 2);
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



}
