/**
 * Enemies in sprites2 react to sprites2[targetIndex]. Facing 0 moves toward +x and facing 2 toward
 * -x, and transform((byte)2) turns a sprite to the other facing.
 */
public final class GameScreen implements Screen {
    public static Animation[] sprites;
    public Stage scene;
    public Sprite[] sprites2;
    public int walkerLevel;
    public Renderer camera;
    public int activationRange;
    public Sprite[] enemies2;
    public int bulletBoost;
    public int debrisSpeed;
    public int targetIndex;
    /**
     * Static, so the level given to respawned type 16 shooters is shared by every GameScreen.
     */
    public static int shooterLevel = 1;
    public boolean scriptedMode;
    public Sprite[] bonuses;
    public int phase2 = 0;
    public Sprite player;
    public int bulletSpeed;
    public int screenWidth;
    public int screenHeight;
    public int gravity;
    public static final int[] bonusSlots = { 1, 4 };
    public static final int[] dirMaskC = { 3, 6 };
    public boolean deathsSuspended;
    public int stage = 0;
    


    /**
     * Advances one enemy by one frame, with vars[0] as its state. Most transitions set the
     * animation number equal to the new state. Type 15 walks and chases. Types 16 to 18 shoot
     * bullets taken from bonuses and keep their indices in params[5] onward, with -1 meaning none.
     */
    private void updateEnemy(final int index) {
        switch (this.sprites2[index].type) {
            case 15: {
                final int max = Math.max(this.sprites2[index].params[0], this.sprites2[index].params[2]);
                final int min = Math.min(this.sprites2[index].params[0], this.sprites2[index].params[2]);
                switch (this.sprites2[index].vars[0]) {
                    case 1: {
                        this.sprites2[index].nextFrame();
                        // State 1 steps at frames 0 and 20 of its cycle, 3 px then 4 px, for 7 px
                        // per cycle.
                        if (this.sprites2[index].frame == 0) {
                            if (this.sprites2[index].facing == 0) {
                                this.sprites2[index].move(3, 0);
                            }
                            else {
                                this.sprites2[index].move(-3, 0);
                            }
                        }
                        if (this.sprites2[index].frame == 20) {
                            if (this.sprites2[index].facing == 0) {
                                this.sprites2[index].move(4, 0);
                            }
                            else {
                                this.sprites2[index].move(-4, 0);
                            }
                        }
                        // Bounds are params[0] and params[2] in either order. The sprite turns
                        // only once it is past a bound and still heading outward, so it cannot
                        // flip back and forth inside the range.
                        if ((this.sprites2[index].x > max && this.sprites2[index].facing == 0) || (this.sprites2[index].x < min && this.sprites2[index].facing == 2)) {
                            this.sprites2[index].transform((byte)2);
                        }
                        // Chase starts when the target is under 80 px away horizontally, 1 to 79
                        // px away vertically, and in front of the sprite.
                        if (Math.abs(this.sprites2[index].x - this.sprites2[this.targetIndex].x) < 80 && ((this.sprites2[index].y > this.sprites2[this.targetIndex].y && this.sprites2[index].y - this.sprites2[this.targetIndex].y < 80) || (this.sprites2[index].y < this.sprites2[this.targetIndex].y && this.sprites2[this.targetIndex].y - this.sprites2[index].y < 80)) && ((this.sprites2[index].x > this.sprites2[this.targetIndex].x && this.sprites2[index].facing == 2) || (this.sprites2[index].x < this.sprites2[this.targetIndex].x && this.sprites2[index].facing == 0))) {
                            final Sprite[] list = this.sprites2;
                            final int slot = index;
                            final int field = 0;
                            list[slot].vars[field] = 2;
                            // Starting state 2 at frame 5 when already past frame 20 keeps the
                            // stride phase. State 2 steps at frames 0 and 5 where state 1 steps at
                            // 0 and 20.
                            if (this.sprites2[index].frame >= 20) {
                                this.sprites2[index].setAnimation(this.sprites2[index].vars[field], 5);
                            }
                            else {
                                list[slot].setAnimation(this.sprites2[slot].vars[field], 0);
                            }
                        }
                        checkPlayerCollision(this.sprites2[index]);
                        break;
                    }
                    case 2: {
                        this.sprites2[index].nextFrame();
                        if (this.sprites2[index].frame == 0) {
                            if (this.sprites2[index].facing == 0) {
                                this.sprites2[index].move(3, 0);
                            }
                            else {
                                this.sprites2[index].move(-3, 0);
                            }
                        }
                        if (this.sprites2[index].frame == 5) {
                            if (this.sprites2[index].facing == 0) {
                                this.sprites2[index].move(4, 0);
                            }
                            else {
                                this.sprites2[index].move(-4, 0);
                            }
                        }
                        if (!this.scriptedMode) {
                            if ((this.sprites2[index].x > max && this.sprites2[index].facing == 0) || (this.sprites2[index].x < min && this.sprites2[index].facing == 2)) {
                                this.sprites2[index].transform((byte)2);
                            }
                            // This is the exact negation of the state 1 chase test. The chase ends
                            // as soon as the target leaves that box or the sprite faces away. In
                            // scripted mode the walker neither turns at its bounds nor drops the
                            // chase.
                            if ((Math.abs(this.sprites2[index].x - this.sprites2[this.targetIndex].x) >= 80 || ((this.sprites2[index].y < this.sprites2[this.targetIndex].y || this.sprites2[index].y - this.sprites2[this.targetIndex].y >= 80) && (this.sprites2[index].y >= this.sprites2[this.targetIndex].y || this.sprites2[this.targetIndex].y - this.sprites2[index].y >= 80))) || ((this.sprites2[index].x <= this.sprites2[this.targetIndex].x || this.sprites2[index].facing != 2) && (this.sprites2[index].x >= this.sprites2[this.targetIndex].x || this.sprites2[index].facing != 0))) {
                                final Sprite[] list = this.sprites2;
                                final int slot = index;
                                final int field = 0;
                                list[slot].vars[field] = 1;
                                // Maps back the other way: past frame 5 resumes state 1 at frame
                                // 20.
                                if (this.sprites2[index].frame >= 5) {
                                    this.sprites2[index].setAnimation(this.sprites2[index].vars[field], 20);
                                }
                                else {
                                    list[slot].setAnimation(this.sprites2[slot].vars[field], 0);
                                }
                            }
                        }
                        checkPlayerCollision(this.sprites2[index]);
                        break;
                    }
                    case 3: {
                        // Death fall: after counters[1] frames of delay, the body and its
                        // companion piece enemies2[vars[4]] fly apart at ±256 in x. The body moves
                        // against its facing, and both gain gravity every frame.
                        this.spawnGlow(this.sprites2[index]);
                        if (this.sprites2[index].counters[1] <= 0) {
                            if (this.sprites2[index].facing == 0) {
                                this.sprites2[index].vx = -256;
                                this.enemies2[this.sprites2[index].vars[4]].vx = 256;
                            }
                            else {
                                this.sprites2[index].vx = 256;
                                this.enemies2[this.sprites2[index].vars[4]].vx = -256;
                            }
                            final Sprite[] list = this.sprites2;
                            final int slot = index;
                            list[slot].vy += this.gravity;
                            final Sprite[] others = this.enemies2;
                            final int otherSlot = this.sprites2[index].vars[4];
                            others[otherSlot].vy += this.gravity;
                            this.sprites2[index].applyVelocity();
                            this.enemies2[this.sprites2[index].vars[4]].applyVelocity();
                        }
                        else {
                            final Sprite[] list = this.sprites2;
                            final int slot = index;
                            --list[slot].counters[1];
                        }
                        // Once the body leaves the screen, both pieces are stopped and
                        // deactivated. With no player the walker waits in state 5 for respawn;
                        // otherwise it is placed at (screenWidth, screenHeight) in state 7 with
                        // its counters reset.
                        if (this.isOffScreen(this.sprites2[index])) {
                            this.sprites2[index].vx = 0;
                            this.enemies2[this.sprites2[index].vars[4]].vx = 0;
                            this.sprites2[index].vy = 0;
                            this.enemies2[this.sprites2[index].vars[4]].vy = 0;
                            this.sprites2[index].active = false;
                            this.enemies2[this.sprites2[index].vars[4]].active = false;
                            if (this.player == null) {
                                this.sprites2[index].vars[0] = 5;
                                break;
                            }
                            this.sprites2[index].vars[0] = 7;
                            this.sprites2[index].setPosition(this.screenWidth, this.screenHeight);
                            this.sprites2[index].vars[1] = 1;
                            this.sprites2[index].vars[2] = 3;
                            this.sprites2[index].vars[3] = 0;
                            this.sprites2[index].counters[0] = 0;
                            this.sprites2[index].counters[1] = 0;
                            this.sprites2[index].setAnimation(1, 0);
                            break;
                        }
                        break;
                    }
                    case 4: {
                        this.spawnGlow(this.sprites2[index]);
                        this.sprites2[index].setMode(0);
                        this.sprites2[index].vx = 0;
                        this.sprites2[index].vy = 0;
                        // While deathsSuspended is set the walker stays in state 4 and is held
                        // still each frame.
                        if (!this.deathsSuspended) {
                            this.sprites2[index].setMode(3);
                            this.sprites2[index].vars[0] = 3;
                            // Takes the first inactive enemies2 sprite as the companion piece,
                            // places it on the body with matching facing, and stores its index in
                            // vars[4] for state 3. The outer loop runs only once.
                            int free = 0;
                            while (true) {
                                while (free < this.enemies2.length) {
                                    if (!this.enemies2[free].active) {
                                        this.sprites2[index].vars[4] = free;
                                        this.enemies2[free].setPosition(this.sprites2[index].x, this.sprites2[index].y);
                                        this.enemies2[free].vx = 0;
                                        this.enemies2[free].vy = 0;
                                        this.enemies2[free].active = true;
                                        if (this.enemies2[free].facing != this.sprites2[index].facing) {
                                            this.enemies2[free].transform((byte)2);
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
                            this.sprites2[index].setPosition(this.sprites2[index].params[0], this.sprites2[index].params[1]);
                            this.sprites2[index].active = true;
                            this.sprites2[index].vars[0] = 1;
                            this.sprites2[index].vars[1] = this.walkerLevel;
                            this.sprites2[index].vars[2] = 3;
                            this.sprites2[index].vars[3] = 0;
                            this.sprites2[index].counters[0] = 0;
                            this.sprites2[index].counters[1] = 0;
                            this.sprites2[index].setAnimation(1, 0);
                            break;
                        }
                        break;
                    }
                    // Rises 2 px per frame until its top reaches screenHeight - height - 12, then
                    // snaps to that line and resumes walking. Needs player to be non-null for
                    // counters[7].
                    case 8: {
                        this.sprites2[index].move(0, -2);
                        if (this.sprites2[index].y <= this.screenHeight - this.sprites2[index].height - 12) {
                            this.sprites2[index].setPosition(this.sprites2[index].x, this.screenHeight - this.sprites2[index].height - 12);
                            this.sprites2[index].active = true;
                            this.sprites2[index].vars[0] = 1;
                            this.player.counters[7] = -1;
                        }
                        break;
                    }
                    case 0: {
                        // Knockback: counters[0] drops once per frame and the step is
                        // min(counters[0], vars[2]), so the push tapers off. With counters[0] = 5
                        // and vars[2] = 3 the sprite moves 3, 3, 3, 2, 1 = 12 px. It then stands
                        // for five frames (counter 0 to -4) and returns to state 1 at -5.
                        int step = 0;
                        if (this.sprites2[index].counters[0] > 0) {
                            if (this.sprites2[index].counters[0] > this.sprites2[index].vars[2]) {
                                step = this.sprites2[index].vars[2];
                            }
                            else {
                                step = this.sprites2[index].counters[0];
                            }
                        }
                        // vars[3] = 0 pushes toward -x with the sprite set to facing 0; otherwise
                        // the push is toward +x with facing 2. Either way the sprite faces against
                        // the push.
                        if (this.sprites2[index].vars[3] == 0) {
                            // moveUntilBlocked only measures the clear distance. The shift itself
                            // is applied through the renderer.
                            final int moved = this.moveUntilBlocked(index, -step);
                            this.camera.moveSprite(index, 0, moved, 0);
                            if (this.sprites2[index].facing == 2) {
                                this.sprites2[index].transform((byte)2);
                            }
                        }
                        else {
                            final int moved = this.moveUntilBlocked(index, step);
                            this.camera.moveSprite(index, 0, moved, 0);
                            if (this.sprites2[index].facing == 0) {
                                this.sprites2[index].transform((byte)2);
                            }
                        }
                        final Sprite[] counterList = this.sprites2;
                        final int counterSlot = index;
                        --counterList[counterSlot].counters[0];
                        // The state ends only on exactly -5, so counters[0] must enter this state
                        // above -5.
                        if (this.sprites2[index].counters[0] == -5) {
                            final Sprite[] list = this.sprites2;
                            final int slot = index;
                            final int field = 0;
                            list[slot].vars[field] = 1;
                            list[slot].setAnimation(this.sprites2[slot].vars[field], 0);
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
                final int max2 = Math.max(this.sprites2[index].params[0], this.sprites2[index].params[2]);
                final int min2 = Math.min(this.sprites2[index].params[0], this.sprites2[index].params[2]);
                final Sprite[] shooters = this.sprites2;
                final int shooterSlot = index;
                final int timerSlot = 2;
                // counters[2] counts frames in every state. Firing from states 1 and 6 needs it at
                // 30 or more.
                ++shooters[shooterSlot].counters[timerSlot];
                switch (this.sprites2[index].vars[0]) {
                    case 0: {
                        int step = 0;
                        if (this.sprites2[index].counters[0] > 0) {
                            if (this.sprites2[index].counters[0] > this.sprites2[index].vars[2]) {
                                step = this.sprites2[index].vars[2];
                            }
                            else {
                                step = this.sprites2[index].counters[0];
                            }
                        }
                        if (this.sprites2[index].vars[3] == 0) {
                            final int moved = this.moveUntilBlocked(index, -step);
                            this.camera.moveSprite(index, 0, moved, 0);
                            if (this.sprites2[index].facing == 2) {
                                this.sprites2[index].transform((byte)2);
                            }
                        }
                        else {
                            final int moved = this.moveUntilBlocked(index, step);
                            this.camera.moveSprite(index, 0, moved, 0);
                            if (this.sprites2[index].facing == 0) {
                                this.sprites2[index].transform((byte)2);
                            }
                        }
                        --this.sprites2[index].counters[0];
                        if (this.sprites2[index].counters[0] == -5) {
                            this.sprites2[index].vars[0] = 1;
                            this.sprites2[index].setAnimation(this.sprites2[index].vars[0], 0);
                        }
                        // release the bullets this shooter was still holding
                        int cleared = 0;
                        // Slots already launched hold -1 and never match. Running this on every
                        // knockback frame therefore releases only bullets still recorded, in the
                        // same ascending match as the launch.
                        for (int k = 0; k < this.bonuses.length; ++k) {
                            if (k == this.sprites2[index].params[5 + cleared]) {
                                this.sprites2[index].params[5 + cleared] = -1;
                                this.bonuses[k].vars[0] = 0;
                                this.bonuses[k].active = false;
                                ++cleared;
                                if (cleared >= this.sprites2[index].vars[4]) {
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 1: {
                        this.sprites2[index].nextFrame();
                        if (this.sprites2[index].facing == 0) {
                            this.sprites2[index].move(1, 0);
                        }
                        else {
                            this.sprites2[index].move(-1, 0);
                        }
                        if ((this.sprites2[index].x > max2 && this.sprites2[index].facing == 0) || (this.sprites2[index].x < min2 && this.sprites2[index].facing == 2)) {
                            this.sprites2[index].transform((byte)2);
                        }
                        // Fires when the target is under 70 px away horizontally and under 80 px
                        // vertically (equal y counts), and the cooldown is at 30 or more; the
                        // shooter then turns to face the target.
                        if (!this.scriptedMode && Math.abs(this.sprites2[index].x - this.sprites2[this.targetIndex].x) < 70 && ((this.sprites2[index].y >= this.sprites2[this.targetIndex].y && this.sprites2[index].y - this.sprites2[this.targetIndex].y < 80) || (this.sprites2[index].y < this.sprites2[this.targetIndex].y && this.sprites2[this.targetIndex].y - this.sprites2[index].y < 80)) && this.sprites2[index].counters[2] >= 30) {
                            final Sprite[] list = this.sprites2;
                            final int slot = index;
                            final int field = 0;
                            list[slot].vars[field] = 2;
                            list[slot].setAnimation(this.sprites2[index].vars[field], 0);
                            if ((this.sprites2[index].x > this.sprites2[this.targetIndex].x && this.sprites2[index].facing == 0) || (this.sprites2[index].x < this.sprites2[this.targetIndex].x && this.sprites2[index].facing == 2)) {
                                this.sprites2[index].transform((byte)2);
                                break;
                            }
                            break;
                        }
                        else {
                            // In scripted mode range and cooldown are ignored: the shooter fires
                            // only while the target is in state 7.
                            if (this.scriptedMode && this.sprites2[this.targetIndex].vars[0] == 7) {
                                final Sprite[] list = this.sprites2;
                                final int slot = index;
                                final int field = 0;
                                list[slot].vars[field] = 2;
                                list[slot].setAnimation(this.sprites2[index].vars[field], 0);
                                break;
                            }
                            break;
                        }
                    }
                    case 2: {
                        // Held at 0 on every frame of the volley, so the 30-frame cooldown counts
                        // from the end of firing.
                        this.sprites2[index].counters[2] = 0;
                        if (this.sprites2[index].isAnimationDone()) {
                            this.sprites2[index].vars[0] = 6;
                            this.sprites2[index].setAnimation(1, 0);
                        }
                        // Only frame 1 (load) and frame 11 (launch) of the fire animation do
                        // anything. The other frames just wait for the animation to end.
                        if (this.sprites2[index].frame == 1) {
                            if (this.sprites2[index].vars[5] == 3) {
                                // This cycles the volley size 1, 2, 3, 1 and so on. For example,
                                // counters[3] = 0, 1, 2, 3 gives vars[4] = 1, 2, 3, 1.
                                this.sprites2[index].vars[4] = this.sprites2[index].counters[3] % 3 + 1;
                                final Sprite[] list = this.sprites2;
                                final int slot = index;
                                ++list[slot].counters[3];
                            }
                            int count = 0;
                            // Claims the first vars[4] free bullets (vars[0] 0 to 1) and stores
                            // their indices in params[5 + count]. Positions exist only for counts
                            // 0 to 4. If fewer bullets are free, fewer are claimed.
                            for (int i = 0; i < this.bonuses.length; ++i) {
                                if (this.bonuses[i].vars[0] == 0) {
                                    this.bonuses[i].vars[0] = 1;
                                    // Muzzle offsets mirror about x + 10: each right-facing x
                                    // offset and its left-facing partner sum to 20 (15/5, 16/4,
                                    // 12/8, 15/5, 9/11), with the same y offset.
                                    if (this.sprites2[index].facing == 0) {
                                        if (count == 0) {
                                            this.bonuses[i].setAnimation(0, 2);
                                            this.bonuses[i].setPosition(this.sprites2[index].x + 15, this.sprites2[index].y - 8);
                                        }
                                        else if (count == 1) {
                                            this.bonuses[i].setAnimation(0, 3);
                                            this.bonuses[i].setPosition(this.sprites2[index].x + 16, this.sprites2[index].y - 5);
                                        }
                                        else if (count == 2) {
                                            this.bonuses[i].setAnimation(0, 1);
                                            this.bonuses[i].setPosition(this.sprites2[index].x + 12, this.sprites2[index].y - 8);
                                        }
                                        else if (count == 3) {
                                            this.bonuses[i].setAnimation(0, 4);
                                            this.bonuses[i].setPosition(this.sprites2[index].x + 15, this.sprites2[index].y - 2);
                                        }
                                        else if (count == 4) {
                                            this.bonuses[i].setAnimation(0, 0);
                                            this.bonuses[i].setPosition(this.sprites2[index].x + 9, this.sprites2[index].y - 7);
                                        }
                                    }
                                    else if (count == 0) {
                                        this.bonuses[i].setAnimation(0, 14);
                                        this.bonuses[i].setPosition(this.sprites2[index].x + 5, this.sprites2[index].y - 8);
                                    }
                                    else if (count == 1) {
                                        this.bonuses[i].setAnimation(0, 13);
                                        this.bonuses[i].setPosition(this.sprites2[index].x + 4, this.sprites2[index].y - 5);
                                    }
                                    else if (count == 2) {
                                        this.bonuses[i].setAnimation(0, 15);
                                        this.bonuses[i].setPosition(this.sprites2[index].x + 8, this.sprites2[index].y - 8);
                                    }
                                    else if (count == 3) {
                                        this.bonuses[i].setAnimation(0, 12);
                                        this.bonuses[i].setPosition(this.sprites2[index].x + 5, this.sprites2[index].y - 2);
                                    }
                                    else if (count == 4) {
                                        this.bonuses[i].setAnimation(0, 0);
                                        this.bonuses[i].setPosition(this.sprites2[index].x + 11, this.sprites2[index].y - 7);
                                    }
                                    this.bonuses[i].active = true;
                                    this.sprites2[index].params[5 + count] = i;
                                    ++count;
                                    if (count >= this.sprites2[index].vars[4]) {
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                        else if (this.sprites2[index].frame == 11) {
                            int count = 0;
                            // A single ascending pass can match the recorded slots in order
                            // because frame 1 filled params[5] onward in ascending index order. A
                            // recorded slot whose bullet is no longer held (vars[0] not 1) is
                            // passed over, and the slots recorded after it are then not matched
                            // either.
                            for (int j = 0; j < this.bonuses.length; ++j) {
                                if (j == this.sprites2[index].params[5 + count] && this.bonuses[j].vars[0] == 1) {
                                    this.sprites2[index].params[5 + count] = -1;
                                    this.bonuses[j].vars[0] = 2;
                                    // The right-facing angles 135, 113, 158 and 90 mirror to 360 −
                                    // a on the left (225, 247, 202, 270). The fifth bullet uses
                                    // 180 either way and is set apart only by the sign of the
                                    // bulletBoost added to vx. The fourth bullet also has
                                    // bulletBoost taken off vy.
                                    if (this.sprites2[index].facing == 0) {
                                        if (count == 0) {
                                            this.bonuses[j].vx = this.bulletSpeed * Trig.dx(135);
                                            this.bonuses[j].vy = this.bulletSpeed * Trig.dy(135);
                                        }
                                        else if (count == 1) {
                                            this.bonuses[j].vx = this.bulletSpeed * Trig.dx(113);
                                            this.bonuses[j].vy = this.bulletSpeed * Trig.dy(113);
                                        }
                                        else if (count == 2) {
                                            this.bonuses[j].vx = this.bulletSpeed * Trig.dx(158);
                                            this.bonuses[j].vy = this.bulletSpeed * Trig.dy(158);
                                        }
                                        else if (count == 3) {
                                            this.bonuses[j].vx = this.bulletSpeed * Trig.dx(90);
                                            this.bonuses[j].vy = this.bulletSpeed * Trig.dy(90) - this.bulletBoost;
                                        }
                                        else if (count == 4) {
                                            this.bonuses[j].vx = this.bulletSpeed * Trig.dx(180) + this.bulletBoost;
                                            this.bonuses[j].vy = this.bulletSpeed * Trig.dy(180);
                                        }
                                    }
                                    else {
                                        if (count == 0) {
                                            this.bonuses[j].vx = this.bulletSpeed * Trig.dx(225);
                                            this.bonuses[j].vy = this.bulletSpeed * Trig.dy(225);
                                        }
                                        else if (count == 1) {
                                            this.bonuses[j].vx = this.bulletSpeed * Trig.dx(247);
                                            this.bonuses[j].vy = this.bulletSpeed * Trig.dy(247);
                                        }
                                        else if (count == 2) {
                                            this.bonuses[j].vx = this.bulletSpeed * Trig.dx(202);
                                            this.bonuses[j].vy = this.bulletSpeed * Trig.dy(202);
                                        }
                                        else if (count == 3) {
                                            this.bonuses[j].vx = this.bulletSpeed * Trig.dx(270);
                                            this.bonuses[j].vy = this.bulletSpeed * Trig.dy(270) - this.bulletBoost;
                                        }
                                        else if (count == 4) {
                                            this.bonuses[j].vx = this.bulletSpeed * Trig.dx(180) - this.bulletBoost;
                                            this.bonuses[j].vy = this.bulletSpeed * Trig.dy(180);
                                        }
                                    }
                                    ++count;
                                    if (count >= this.sprites2[index].vars[4]) {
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
                        if (this.sprites2[index].counters[1] <= 0) {
                            if (this.sprites2[index].facing == 0) {
                                this.sprites2[index].vx = -256;
                            }
                            else {
                                this.sprites2[index].vx = 256;
                            }
                            final Sprite[] list = this.sprites2;
                            final int slot = index;
                            list[slot].vy += this.gravity;
                            this.sprites2[index].applyVelocity();
                        }
                        else {
                            final Sprite[] list = this.sprites2;
                            final int slot = index;
                            --list[slot].counters[1];
                        }
                        if (this.isOffScreen(this.sprites2[index])) {
                            this.sprites2[index].vx = 0;
                            this.sprites2[index].vy = 0;
                            this.sprites2[index].active = false;
                            this.sprites2[index].vars[0] = 5;
                            break;
                        }
                        break;
                    }
                    case 4: {
                        this.sprites2[index].setMode(0);
                        this.sprites2[index].vx = 0;
                        this.sprites2[index].vy = 0;
                        // Releases any bullets still held before dying.
                        int count = 0;
                        for (int k = 0; k < this.bonuses.length; ++k) {
                            if (k == this.sprites2[index].params[5 + count]) {
                                this.sprites2[index].params[5 + count] = -1;
                                this.bonuses[k].vars[0] = 0;
                                this.bonuses[k].active = false;
                                ++count;
                                if (count >= this.sprites2[index].vars[4]) {
                                    break;
                                }
                            }
                        }
                        // Turns up to three free bullets into debris (vars[0] 4). They fan out at
                        // 140, 160 and 180 when facing 2, or at the mirrored 220, 200 and 180 when
                        // facing 0. They spawn at the left edge, or flush with the right edge
                        // (measured with bonuses[0].width). The third piece returns from the whole
                        // method. If fewer bullets are free, fewer pieces spawn.
                        if (!this.deathsSuspended) {
                            final Sprite[] list = this.sprites2;
                            final int slot = index;
                            final int field = 0;
                            list[slot].vars[field] = 3;
                            int piece = 0;
                            for (int l = 0; l < this.bonuses.length; ++l) {
                                if (this.bonuses[l].vars[0] == 0) {
                                    this.bonuses[l].vars[0] = 4;
                                    this.bonuses[l].setAnimation(1, 0);
                                    this.bonuses[l].active = true;
                                    if (this.sprites2[index].facing == 2) {
                                        this.bonuses[l].setPosition(this.sprites2[index].x, this.sprites2[index].y);
                                        if (piece == 0) {
                                            this.bonuses[l].vx = this.debrisSpeed * Trig.dx(140);
                                            this.bonuses[l].vy = this.debrisSpeed * Trig.dy(140);
                                        }
                                        else if (piece == 1) {
                                            this.bonuses[l].vx = this.debrisSpeed * Trig.dx(160);
                                            this.bonuses[l].vy = this.debrisSpeed * Trig.dy(160);
                                        }
                                        else {
                                            this.bonuses[l].vx = this.debrisSpeed * Trig.dx(180);
                                            this.bonuses[l].vy = this.debrisSpeed * Trig.dy(180);
                                            return;
                                        }
                                    }
                                    else {
                                        this.bonuses[l].setPosition(this.sprites2[index].x + this.sprites2[index].width - this.bonuses[0].width, this.sprites2[index].y);
                                        if (piece == 0) {
                                            this.bonuses[l].vx = this.debrisSpeed * Trig.dx(220);
                                            this.bonuses[l].vy = this.debrisSpeed * Trig.dy(220);
                                        }
                                        else if (piece == 1) {
                                            this.bonuses[l].vx = this.debrisSpeed * Trig.dx(200);
                                            this.bonuses[l].vy = this.debrisSpeed * Trig.dy(200);
                                        }
                                        else {
                                            this.bonuses[l].vx = this.debrisSpeed * Trig.dx(180);
                                            this.bonuses[l].vy = this.debrisSpeed * Trig.dy(180);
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
                            this.sprites2[index].setPosition(this.sprites2[index].params[0], this.sprites2[index].params[1]);
                            this.sprites2[index].active = true;
                            this.sprites2[index].vars[0] = 1;
                            // Respawn level: type 16 takes the static shooterLevel, while types 17
                            // and 18 use 2 and 3.
                            if (this.sprites2[index].type == 16) {
                                this.sprites2[index].vars[1] = shooterLevel;
                            }
                            else if (this.sprites2[index].type == 17) {
                                this.sprites2[index].vars[1] = 2;
                            }
                            else if (this.sprites2[index].type == 18) {
                                this.sprites2[index].vars[1] = 3;
                            }
                            this.sprites2[index].vars[2] = 3;
                            this.sprites2[index].vars[3] = 0;
                            this.sprites2[index].counters[0] = 0;
                            this.sprites2[index].counters[1] = 0;
                            this.sprites2[index].setAnimation(1, 0);
                            break;
                        }
                        break;
                    }
                    // After a volley, inside its patrol bounds, the shooter keeps a 50 to 70 px
                    // horizontal gap to the target. It walks 1 px per frame, facing the way it
                    // moves. Within that band it only turns to face the target.
                    case 6: {
                        if (this.sprites2[index].x <= max2 && this.sprites2[index].x >= min2) {
                            if ((this.sprites2[index].x > this.sprites2[this.targetIndex].x && this.sprites2[index].x - this.sprites2[this.targetIndex].x < 50) || (this.sprites2[index].x < this.sprites2[this.targetIndex].x && this.sprites2[this.targetIndex].x - this.sprites2[index].x > 70)) {
                                if (this.sprites2[index].facing == 2) {
                                    this.sprites2[index].transform((byte)2);
                                }
                                this.sprites2[index].move(1, 0);
                                this.sprites2[index].nextFrame();
                            }
                            else if ((this.sprites2[index].x > this.sprites2[this.targetIndex].x && this.sprites2[index].x - this.sprites2[this.targetIndex].x > 70) || (this.sprites2[index].x < this.sprites2[this.targetIndex].x && this.sprites2[this.targetIndex].x - this.sprites2[index].x < 50)) {
                                if (this.sprites2[index].facing == 0) {
                                    this.sprites2[index].transform((byte)2);
                                }
                                this.sprites2[index].move(-1, 0);
                                this.sprites2[index].nextFrame();
                            }
                            else if ((this.sprites2[index].x > this.sprites2[this.targetIndex].x && this.sprites2[index].facing == 0) || (this.sprites2[index].x < this.sprites2[this.targetIndex].x && this.sprites2[index].facing == 2)) {
                                this.sprites2[index].transform((byte)2);
                            }
                        }
                        else if (Math.abs(this.sprites2[index].x - this.sprites2[this.targetIndex].x) > 70) {
                            this.sprites2[index].vars[0] = 1;
                        }
                        if ((this.sprites2[index].y < this.sprites2[this.targetIndex].y || this.sprites2[index].y - this.sprites2[this.targetIndex].y >= 80) && (this.sprites2[index].y >= this.sprites2[this.targetIndex].y || this.sprites2[this.targetIndex].y - this.sprites2[index].y >= 80)) {
                            this.sprites2[index].vars[0] = 1;
                        }
                        // Checked last, so a ready cooldown overrides a return to patrol set in
                        // the same frame.
                        if (this.sprites2[index].counters[2] >= 30) {
                            final Sprite[] list = this.sprites2;
                            final int slot = index;
                            final int field = 0;
                            list[slot].vars[field] = 2;
                            list[slot].setAnimation(this.sprites2[slot].vars[field], 0);
                            if ((this.sprites2[index].x > this.sprites2[this.targetIndex].x && this.sprites2[index].facing == 0) || (this.sprites2[index].x < this.sprites2[this.targetIndex].x && this.sprites2[index].facing == 2)) {
                                this.sprites2[index].transform((byte)2);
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
        // params[0],params[1] and params[2],params[3] are two points. The test passes when both
        // are more than activationRange past the target on the same side in x, or in y. Example:
        // range 100, target x 500, params[0] 380 and params[2] 390 give -120 and -110, both below
        // -100, so the sprite is far.
        if ((sprite.params[0] - this.sprites2[this.targetIndex].x < -this.activationRange && sprite.params[2] - this.sprites2[this.targetIndex].x < -this.activationRange) || (sprite.params[0] - this.sprites2[this.targetIndex].x > this.activationRange && sprite.params[2] - this.sprites2[this.targetIndex].x > this.activationRange) || (sprite.params[1] - this.sprites2[this.targetIndex].y < -this.activationRange && sprite.params[3] - this.sprites2[this.targetIndex].y < -this.activationRange) || (sprite.params[1] - this.sprites2[this.targetIndex].y > this.activationRange && sprite.params[3] - this.sprites2[this.targetIndex].y > this.activationRange)) {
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
    
    // Returns how far the sprite may move horizontally (up to distance) while the renderer still reports walkable ground.
    private int moveUntilBlocked(final int index, final int distance) {
        // Tries the full distance first. If that spot is walkable, the position is restored and
        // the full distance returned.
        this.sprites2[index].move(distance, 0);
        if (this.camera.isWalkable(index, 3, 0, 1)) {
            this.sprites2[index].move(-distance, 0);
            return distance;
        }
        this.sprites2[index].move(-distance, 0);
        // Otherwise the sprite steps 1 px at a time. On the first unwalkable step i, the position
        // is restored and i - 1 returned. Example: distance 4, full move blocked, steps 1 and 2
        // clear, step 3 blocked, so it returns 2. A distance of 0 returns 0.
        if (distance > 0) {
            for (int i = 1; i < distance; ++i) {
                this.sprites2[index].move(1, 0);
                if (!this.camera.isWalkable(index, 3, 0, 1)) {
                    this.sprites2[index].move(-i, 0);
                    return i - 1;
                }
            }
        }
        else {
            // Mirror for a negative distance: the first unwalkable step j restores the position
            // and returns j + 1.
            for (int j = -1; j > distance; --j) {
                this.sprites2[index].move(-1, 0);
                if (!this.camera.isWalkable(index, 3, 0, 1)) {
                    this.sprites2[index].move(-j, 0);
                    return j + 1;
                }
            }
        }
        return 0;
    }
}
