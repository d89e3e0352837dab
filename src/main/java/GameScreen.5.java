// 游戏主界面类
public final class GameScreen implements Screen {
    public int phase2 = 0;
    /**
     * Static, so its value outlives this screen. writeRecord and clearRecord depend on it.
     */
    public static int stage2 = 0;
    public static final int[] bonusSlots = {1, 4};
    public Stage scene;
    public Sprite[] sprites2;
    public Scene currentScene;
    public Sprite player;
    public Sprite hitOrbiter;
    public Sprite[] bullets;
    public Sprite[] enemies;
    public Sprite[] coins;
    public int coins2;
    public int playerIndex;
    public int screenHeight;
    public int screenWidth;
    public int gravity2;
    public boolean attackPending;
    public boolean charging;
    public boolean bounceHold;
    public boolean facingRight;
    public boolean bonusActive;
    public boolean ended;
    public int bonusTimer;
    public int attackTimer;

    // 按 player.param[6] 的阶段更新各类飞行物, 并检测它们与玩家的碰撞
    private void updatePhase() {
        int i;

        // Each case finishes its sequence by setting player.param[7] back to 0. The early returns
        // skip the rest of that pass.
        switch (player.param[6]) {
            case 2:
                for (i = 0; i < sprites2.length; i++) {
                    // Moving param[0] from 7 to 8 stops the same sprite being picked up again.
                    if (sprites2[i].index == 15 && sprites2[i].param[0] == 7) {
                        if (player.counter[7] == 0) {
                            sprites2[i].involve = true;
                            sprites2[i].param[0] = 8;
                            player.counter[7]++;
                            // The first placement goes 40 left of the player if that is past
                            // lastFrameBound[2]; otherwise it goes 70 to the right. The second
                            // placement mirrors this with lastFrameBound[0].
                            if (sprites2[playerIndex].x - 40 > sprites2[i].lastFrameBound[2]) {
                                sprites2[i].setPosition(sprites2[playerIndex].x - 40, screenWidth);
                                if (sprites2[i].throwState == 2) {
                                    sprites2[i].setDirection((byte) 2);
                                }
                            } else {
                                sprites2[i].setPosition(sprites2[playerIndex].x + 70, screenWidth);
                                if (sprites2[i].throwState == 0) {
                                    sprites2[i].setDirection((byte) 2);
                                }
                            }
                        } else if (player.counter[7] == 1) {
                            sprites2[i].involve = true;
                            sprites2[i].param[0] = 8;
                            player.counter[7]++;
                            if (sprites2[playerIndex].x + 40 < sprites2[i].lastFrameBound[0]) {
                                sprites2[i].setPosition(sprites2[playerIndex].x + 40, screenWidth);
                                if (sprites2[i].throwState == 0) {
                                    sprites2[i].setDirection((byte) 2);
                                }
                            } else {
                                sprites2[i].setPosition(sprites2[playerIndex].x - 70, screenWidth);
                                if (sprites2[i].throwState == 2) {
                                    sprites2[i].setDirection((byte) 2);
                                }
                            }
                            // The first placement does not return, so both can happen in one call.
                            // Returning after the second ends this pass.
                            return;
                        } else if (player.counter[7] == -1) {
                            player.counter[7] = 0;
                            player.param[7] = 0;
                            return;
                        }
                    }
                }
                break;

            case 3:
                for (i = 0; i < coins.length; i++) {
                    switch (coins[i].param[0]) {
                        case 0:
                            // Spawning resets counter[8], so a later coin in the same loop sees 0.
                            // At most one coin starts per call. Because counter[8] rises once per
                            // call, the next spawn comes 11 calls later, and 10 coins at most per
                            // sequence.
                            if (player.counter[8] > 10 && player.counter[9] < 10) {
                                if (sprites2[playerIndex].throwState == 0) {
                                    // The shift applies to the difference (shift binds looser than
                                    // minus), which centres the coin on the player. For width 40
                                    // and coin width 10 the offset is +15, plus the random spread.
                                    coins[i].setPosition(sprites2[playerIndex].x
                                            + (sprites2[playerIndex].width - coins[i].width >> 1)
                                            + DrawUtil.randomRange(-30, 10),
                                            screenWidth);
                                } else {
                                    coins[i].setPosition(sprites2[playerIndex].x
                                            + (sprites2[playerIndex].width - coins[i].width >> 1)
                                            + DrawUtil.randomRange(-10, 30),
                                            screenWidth);
                                }
                                // Coins rise in three steps: slowly at -256 until 11 above the
                                // screenWidth line, then fast at -1280 until 45 above it, then
                                // falling at 1280 until back at that line.
                                coins[i].param[0] = 1;
                                coins[i].dX = 0;
                                coins[i].dY = -256;
                                coins[i].involve = true;
                                player.counter[8] = 0;
                                player.counter[9]++;
                            }
                            break;
                        case 1:
                            coins[i].move();
                            if (coins[i].y < screenWidth - 11) {
                                coins[i].dX = 0;
                                coins[i].dY = -1280;
                                coins[i].param[0] = 2;
                            }
                            break;
                        case 2:
                            coins[i].move();
                            if (coins[i].y < screenWidth - 45) {
                                coins[i].dX = 0;
                                coins[i].dY = 1280;
                                coins[i].param[0] = 3;
                            }
                            break;
                        case 3:
                            coins[i].move();
                            if (coins[i].y >= screenWidth) {
                                coins[i].param[0] = 0;
                                coins[i].involve = false;
                                // Finished sprites are parked at (screenHeight, screenWidth). The
                                // same point is used for every type in this method.
                                coins[i].setPosition(screenHeight, screenWidth);
                            }
                            break;
                        default:
                            break;
                    }
                    // 命中玩家: 扣血并进入受击状态
                    if (!bounceHold && !ended) {
                        // While attackPending is set and the player's action is 6, the player's
                        // box 4 is tested instead of box 1.
                        if ((attackPending && sprites2[playerIndex].action == 6 && Sprite.collide(sprites2[playerIndex], 4, coins[i], 0))
                                || ((!attackPending || sprites2[playerIndex].action != 6) && Sprite.collide(sprites2[playerIndex], 1, coins[i], 0))) {
                            sprites2[playerIndex].param[4]--;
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
                            // Only when param[1] is 1 does the player get an upward dY of -1000.
                            // Otherwise vertical speed is zeroed.
                            if (sprites2[playerIndex].param[1] == 1) {
                                sprites2[playerIndex].dY = -1000;
                            } else {
                                sprites2[playerIndex].dY = 0;
                            }
                            // bounceHold skips every later hit test in this pass and in later
                            // calls until it is cleared. At most one hit lands per call, whichever
                            // sprite type caused it.
                            bounceHold = true;
                            attackTimer = 6;
                            sprites2[playerIndex].param[0] = 13;
                            sprites2[playerIndex].setAnimation(sprites2[playerIndex].param[0], 0);
                        }
                    }
                }
                // This runs once per call, after the loop, which is why it measures calls rather
                // than coins.
                player.counter[8]++;
                if (player.counter[9] >= 10) {
                    boolean allCoinsGone = true;
                    for (i = 0; i < coins.length; i++) {
                        if (coins[i].involve) {
                            allCoinsGone = false;
                        }
                    }
                    // Coins are counted only after all 10 have been spawned. Coins still in flight
                    // keep the sequence open.
                    if (allCoinsGone) {
                        player.counter[8] = 0;
                        player.counter[9] = 0;
                        player.param[7] = 0;
                        return;
                    }
                }
                break;

            case 4:
                for (i = 0; i < enemies.length; i++) {
                    switch (enemies[i].param[0]) {
                        case 0:
                            // param[17] moves through 0 (launch), 1 (in flight), 2 (fan out) and 3
                            // (cleanup). Only enemies 0 and 1 are launched here, with index 1
                            // advancing the state.
                            if (player.param[17] == 0) {
                                if (i == 0) {
                                    enemies[i].dX = DrawUtil.randomRange(-4, -1) << 8;
                                    enemies[i].dY = -1280;
                                    enemies[i].param[0] = 2;
                                    enemies[i].involve = true;
                                    enemies[i].setPosition(hitOrbiter.x + (hitOrbiter.width - enemies[i].width >> 1),
                                            hitOrbiter.y + (hitOrbiter.height - enemies[i].height >> 1));
                                } else if (i == 1) {
                                    enemies[i].dX = DrawUtil.randomRange(1, 4) << 8;
                                    enemies[i].dY = -1280;
                                    enemies[i].param[0] = 2;
                                    enemies[i].involve = true;
                                    enemies[i].setPosition(hitOrbiter.x + (hitOrbiter.width - enemies[i].width >> 1),
                                            hitOrbiter.y + (hitOrbiter.height - enemies[i].height >> 1));
                                    player.param[17] = 1;
                                }
                                enemies[i].setAnimation(1, 0);
                            }
                            // Enemies 2 to 13 wait in state 0 for this. enemies[0] and enemies[1]
                            // are the two launchers, which are in state 2 or 3 by then.
                            if (player.param[17] == 2) {
                                // 从两个落地点向上扇形散开
                                if (i > 1 && i < 8) {
                                    enemies[i].setPosition(enemies[0].x, enemies[0].y);
                                    // The angle is 90 + (i - 1) * 180 / 7 in integer arithmetic. i
                                    // = 2..7 gives 115, 141, 167, 192, 218 and 244.
                                    enemies[i].dX = 10 * MathUtil.sin(90 + (i - 1) * 180 / 7);
                                    enemies[i].dY = 10 * MathUtil.cos(90 + (i - 1) * 180 / 7);
                                } else if (i > 7 && i < 14) {
                                    enemies[i].setPosition(enemies[1].x, enemies[1].y);
                                    // Subtracting 6 makes i = 8..13 reuse the same six angles as i
                                    // = 2..7, so both fans have the same shape.
                                    enemies[i].dX = 10 * MathUtil.sin(90 + (i - 6 - 1) * 180 / 7);
                                    enemies[i].dY = 10 * MathUtil.cos(90 + (i - 6 - 1) * 180 / 7);
                                }
                                enemies[i].involve = true;
                                enemies[i].param[0] = 4;
                                enemies[i].setAnimation(0, 0);
                                // Index 13 is the last fan sprite. Moving to 3 stops further fan
                                // spawns and lets the two landed launchers in state 3 be parked.
                                if (i == 13) {
                                    player.param[17] = 3;
                                }
                            }
                            break;
                        case 2:
                            enemies[i].animate();
                            enemies[i].dY += gravity2;
                            enemies[i].move();
                            if (enemies[i].y >= screenWidth - enemies[i].height - 12) {
                                enemies[i].dX = 0;
                                enemies[i].dY = 0;
                                enemies[i].param[0] = 3;
                                enemies[i].involve = false;
                                enemies[i].setPosition(enemies[i].x, screenWidth - enemies[i].height - 12);
                                // Either of the first two landing moves param[17] to 2. The fan
                                // then starts from wherever enemies[0] and enemies[1] are at that
                                // moment, even if one of them is still falling.
                                player.param[17] = 2;
                            }
                            break;
                        case 3:
                            // The two launchers wait here, already not involved, until the fan is
                            // complete.
                            if (player.param[17] == 3) {
                                enemies[i].param[0] = 0;
                                enemies[i].involve = false;
                                enemies[i].setPosition(screenHeight, screenWidth);
                            }
                            break;
                        case 4:
                            enemies[i].animate();
                            enemies[i].dY += gravity2;
                            enemies[i].move();
                            if (enemies[i].y > screenWidth) {
                                enemies[i].param[0] = 0;
                                enemies[i].involve = false;
                                enemies[i].setPosition(screenHeight, screenWidth);
                            }
                            break;
                        default:
                            break;
                    }
                    // Boxes follow the current animation. They are set after the state switch,
                    // which may have just changed it, and before the hit test.
                    if (enemies[i].animation == 0) {
                        enemies[i].setCollisionBox(0, 3, 0, 0, 5, 6);
                    } else if (enemies[i].animation == 1) {
                        enemies[i].setCollisionBox(0, 3, -5, -5, 15, 15);
                    }
                    if (!bounceHold && !ended) {
                        if ((attackPending && sprites2[playerIndex].action == 6 && Sprite.collide(sprites2[playerIndex], 4, enemies[i], 0))
                                || ((!attackPending || sprites2[playerIndex].action != 6) && Sprite.collide(sprites2[playerIndex], 1, enemies[i], 0))) {
                            sprites2[playerIndex].param[4]--;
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
                            if (sprites2[playerIndex].param[1] == 1) {
                                sprites2[playerIndex].dY = -1000;
                            } else {
                                sprites2[playerIndex].dY = 0;
                            }
                            bounceHold = true;
                            attackTimer = 6;
                            sprites2[playerIndex].param[0] = 13;
                            sprites2[playerIndex].setAnimation(sprites2[playerIndex].param[0], 0);
                        }
                    }
                }
                // State 3 alone is not enough to finish; every fan sprite must also have left the
                // screen.
                if (player.param[17] == 3) {
                    boolean allEnemiesGone = true;
                    for (i = 0; i < enemies.length; i++) {
                        if (enemies[i].involve) {
                            allEnemiesGone = false;
                        }
                    }
                    if (allEnemiesGone) {
                        player.param[7] = 0;
                        player.param[17] = 0;
                    }
                }
                break;

            case 5:
                for (i = 0; i < enemies.length; i++) {
                    switch (enemies[i].param[0]) {
                        case 0:
                            // This uses the same cadence as the coins: at most one spawn per call,
                            // every 11 calls, and 10 in total counted by counter[11].
                            if (player.counter[10] > 10 && player.counter[11] < 10) {
                                // When player's centre is left of sprites2[playerIndex]'s centre,
                                // dX is drawn from -2..15, so mostly rightward. Otherwise it is
                                // drawn from -15..2.
                                if (player.x + (player.width >> 1) < sprites2[playerIndex].x + (sprites2[playerIndex].width >> 1)) {
                                    enemies[i].dX = DrawUtil.randomRange(-2, 15) << 8;
                                } else {
                                    enemies[i].dX = DrawUtil.randomRange(-15, 2) << 8;
                                }
                                enemies[i].dY = 0;
                                enemies[i].param[0] = 1;
                                enemies[i].setAnimation(0, 0);
                                enemies[i].involve = true;
                                enemies[i].setPosition(hitOrbiter.x + (hitOrbiter.width - enemies[i].width >> 1),
                                        hitOrbiter.y + (hitOrbiter.height - enemies[i].height >> 1));
                                player.counter[10] = 0;
                                player.counter[11]++;
                            }
                            break;
                        case 1:
                            enemies[i].animate();
                            // 水平速度逐帧衰减到 0
                            if (enemies[i].dX > 0) {
                                enemies[i].dX -= 256;
                            } else if (enemies[i].dX < 0) {
                                enemies[i].dX += 256;
                            }
                            enemies[i].move();
                            // dX is 0 only once the decay has finished. The sprite then switches
                            // to a steady fall with dY 512.
                            if (enemies[i].dX == 0) {
                                enemies[i].dY = 512;
                                enemies[i].param[0] = 2;
                            }
                            break;
                        case 2:
                            enemies[i].animate();
                            // 下落时左右摆动
                            enemies[i].dX = MathUtil.sin(15 * (scene.frameCount + i)) * 3;
                            enemies[i].move();
                            if (enemies[i].y >= screenWidth) {
                                enemies[i].param[0] = 0;
                                enemies[i].involve = false;
                                enemies[i].setPosition(screenHeight, screenWidth);
                            }
                            break;
                        default:
                            break;
                    }
                    if (enemies[i].animation == 0) {
                        enemies[i].setCollisionBox(0, 3, 0, 0, 5, 6);
                    } else if (enemies[i].animation == 1) {
                        enemies[i].setCollisionBox(0, 3, -5, -5, 15, 15);
                    }
                    if (!bounceHold && !ended) {
                        if ((attackPending && sprites2[playerIndex].action == 6 && Sprite.collide(sprites2[playerIndex], 4, enemies[i], 0))
                                || ((!attackPending || sprites2[playerIndex].action != 6) && Sprite.collide(sprites2[playerIndex], 1, enemies[i], 0))) {
                            sprites2[playerIndex].param[4]--;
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
                            if (sprites2[playerIndex].param[1] == 1) {
                                sprites2[playerIndex].dY = -1000;
                            } else {
                                sprites2[playerIndex].dY = 0;
                            }
                            bounceHold = true;
                            attackTimer = 6;
                            sprites2[playerIndex].param[0] = 13;
                            sprites2[playerIndex].setAnimation(sprites2[playerIndex].param[0], 0);
                        }
                    }
                }
                player.counter[10]++;
                // This ends only after all 10 spawns and once every spawned sprite has fallen past
                // screenWidth.
                if (player.counter[11] >= 10) {
                    boolean allDead = true;
                    for (i = 0; i < enemies.length; i++) {
                        if (enemies[i].involve) {
                            allDead = false;
                        }
                    }
                    if (allDead) {
                        player.counter[10] = 0;
                        player.counter[11] = 0;
                        player.param[7] = 0;
                        return;
                    }
                }
                break;

            case 6:
                for (i = 0; i < bullets.length; i++) {
                    switch (bullets[i].param[0]) {
                        case 0:
                            bullets[i].animate();
                            bullets[i].dY += gravity2;
                            bullets[i].move();
                            if (bullets[i].y >= screenWidth - bullets[i].height - 12) {
                                bullets[i].dX = 0;
                                bullets[i].dY = 0;
                                bullets[i].param[0] = 1;
                                bullets[i].setAnimation(1, 0);
                                bullets[i].setPosition(bullets[i].x, screenWidth - bullets[i].height - 12);
                                // 记录落点在玩家的哪一侧
                                if (i == 0) {
                                    if (bullets[i].x + (bullets[i].width >> 1) > sprites2[playerIndex].x + (sprites2[playerIndex].width >> 1)) {
                                        // The side is recorded once, at landing. The chain
                                        // placement below reads it on every later piece.
                                        player.param[12] = 0;
                                    } else {
                                        player.param[12] = 1;
                                    }
                                } else if (i == 1) {
                                    if (bullets[i].x + (bullets[i].width >> 1) > sprites2[playerIndex].x + (sprites2[playerIndex].width >> 1)) {
                                        player.param[13] = 0;
                                    } else {
                                        player.param[13] = 1;
                                    }
                                    // Bullet 1 landing sets param[9] to 2. That starts counter[6]
                                    // after the loop and blocks relaunching in state 2.
                                    player.param[9] = 2;
                                }
                            }
                            break;
                        case 1:
                            // When the animation ends, the bullet becomes free again (state 2, not
                            // involved). Chain placement and case 7 spawning reuse it from there.
                            if (bullets[i].isAnimationEnd()) {
                                bullets[i].param[0] = 2;
                                bullets[i].involve = false;
                                bullets[i].setPosition(screenHeight, screenWidth);
                            }
                            break;
                        case 2:
                            if (player.param[9] == 0) {
                                // param[9] stays 0 only until bullet 1 is launched. After that the
                                // launch runs once per sequence, and param[10] and param[11]
                                // become the first links of each chain.
                                if (i == 0) {
                                    player.param[10] = i;
                                    bullets[i].dX = -768;
                                    bullets[i].dY = -1280;
                                    bullets[i].param[0] = 0;
                                    bullets[i].setAnimation(0, 0);
                                    bullets[i].involve = true;
                                    bullets[i].setPosition(hitOrbiter.x + (hitOrbiter.width - bullets[i].width >> 1),
                                            hitOrbiter.y + (hitOrbiter.height - bullets[i].height >> 1));
                                } else if (i == 1) {
                                    player.param[11] = i;
                                    bullets[i].dX = 768;
                                    bullets[i].dY = -1280;
                                    bullets[i].param[0] = 0;
                                    bullets[i].setAnimation(0, 0);
                                    bullets[i].involve = true;
                                    bullets[i].setPosition(hitOrbiter.x + (hitOrbiter.width - bullets[i].width >> 1),
                                            hitOrbiter.y + (hitOrbiter.height - bullets[i].height >> 1));
                                    player.param[9] = 1;
                                }
                            }
                            // 偶数与奇数下标各自沿地面接续上一个的位置向外延伸
                            if (player.counter[6] > 2 && (player.param[15] == 0 || player.param[16] == 0)) {
                                if (i % 2 == 0) {
                                    if (player.param[12] == 0) {
                                        // param[12] == 0 means bullet 0 landed right of the
                                        // player's centre, so this chain steps leftward from it (x
                                        // - width). A 1 makes it step rightward.
                                        bullets[i].setPosition(bullets[player.param[10]].x - bullets[i].width, screenWidth - bullets[i].height - 12);
                                    } else {
                                        bullets[i].setPosition(bullets[player.param[10]].x + bullets[i].width, screenWidth - bullets[i].height - 12);
                                    }
                                    player.param[10] = i;
                                    if (isOffScreen(bullets[i])) {
                                        player.param[15] = 1;
                                    }
                                } else {
                                    if (player.param[13] == 0) {
                                        // Odd pieces overlap their predecessor by 4, so this chain
                                        // advances width - 4 per piece. Even pieces advance a full
                                        // width.
                                        bullets[i].setPosition(bullets[player.param[11]].x - bullets[i].width + 4, screenWidth - bullets[i].height - 12);
                                    } else {
                                        bullets[i].setPosition(bullets[player.param[11]].x + bullets[i].width - 4, screenWidth - bullets[i].height - 12);
                                    }
                                    player.param[11] = i;
                                    // counter[6] is reset only after an odd piece is placed. A
                                    // pass can therefore place several even pieces but only one
                                    // odd piece, and the next pair waits three more calls for
                                    // counter[6] to pass 2 again.
                                    player.counter[6] = 0;
                                    if (isOffScreen(bullets[i])) {
                                        player.param[16] = 1;
                                    }
                                }
                                bullets[i].involve = true;
                                bullets[i].dX = 0;
                                bullets[i].dY = 0;
                                bullets[i].param[0] = 1;
                                bullets[i].setAnimation(1, 0);
                            }
                            break;
                        default:
                            break;
                    }
                    if (bullets[i].animation == 0) {
                        bullets[i].setCollisionBox(0, 3, 1, 1, 16, 14);
                    } else if (bullets[i].animation == 1) {
                        // While animation 1 plays, the box changes with action. Actions 2 and 3
                        // give the tallest box, reaching 30 above the sprite.
                        switch (bullets[i].action) {
                            case 1:
                            case 4:
                                bullets[i].setCollisionBox(0, 3, 3, -12, 12, 28);
                                break;
                            case 2:
                            case 3:
                                bullets[i].setCollisionBox(0, 3, 2, -30, 14, 46);
                                break;
                            case 0:
                            case 5:
                                bullets[i].setCollisionBox(0, 3, 4, -4, 10, 20);
                                break;
                            default:
                                break;
                        }
                    }
                    if (!bounceHold && !ended) {
                        if ((attackPending && sprites2[playerIndex].action == 6 && Sprite.collide(sprites2[playerIndex], 4, bullets[i], 0))
                                || ((!attackPending || sprites2[playerIndex].action != 6) && Sprite.collide(sprites2[playerIndex], 1, bullets[i], 0))) {
                            sprites2[playerIndex].param[4]--;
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
                            if (sprites2[playerIndex].param[1] == 1) {
                                sprites2[playerIndex].dY = -1000;
                            } else {
                                sprites2[playerIndex].dY = 0;
                            }
                            bounceHold = true;
                            attackTimer = 6;
                            sprites2[playerIndex].param[0] = 13;
                            sprites2[playerIndex].setAnimation(sprites2[playerIndex].param[0], 0);
                        }
                    }
                }
                if (player.param[9] == 2) {
                    player.counter[6]++;
                }
                if (player.param[15] == 1 && player.param[16] == 1) {
                    boolean allGone = true;
                    for (i = 0; i < bullets.length; i++) {
                        if (bullets[i].involve) {
                            allGone = false;
                        }
                    }
                    // param[10] to param[13] are not reset here. The next launch and landing
                    // overwrite them before the chain reads them.
                    if (allGone) {
                        player.param[7] = 0;
                        player.counter[6] = 0;
                        player.param[9] = 0;
                        player.param[14] = 0;
                        player.param[15] = 0;
                        player.param[16] = 0;
                        return;
                    }
                }
                break;

            case 7:
                for (i = 0; i < bullets.length; i++) {
                    switch (bullets[i].param[0]) {
                        case 0:
                            bullets[i].animate();
                            bullets[i].dY += gravity2;
                            bullets[i].move();
                            if (bullets[i].y >= screenWidth - bullets[i].height - 12) {
                                bullets[i].dX = 0;
                                bullets[i].dY = 0;
                                bullets[i].param[0] = 1;
                                bullets[i].setAnimation(1, 0);
                                bullets[i].setPosition(bullets[i].x, screenWidth - bullets[i].height - 12);
                            }
                            break;
                        case 1:
                            if (bullets[i].isAnimationEnd()) {
                                // In this case state 2 means idle. The bullet waits there to be
                                // respawned.
                                bullets[i].param[0] = 2;
                                bullets[i].involve = false;
                                bullets[i].setPosition(screenHeight, screenWidth);
                            }
                            break;
                        case 2:
                            // A lower threshold than cases 3 and 5: counter[4] > 8 means one spawn
                            // every 9 calls, up to 10 spawns.
                            if (player.counter[4] > 8 && player.counter[5] < 10) {
                                // dX is drawn from 0..4 or -4..0 (shifted by 8), which throws the
                                // bullet toward the player's side.
                                if (player.x + (player.width >> 1) < sprites2[playerIndex].x + (sprites2[playerIndex].width >> 1)) {
                                    bullets[i].dX = DrawUtil.randomRange(0, 4) << 8;
                                } else {
                                    bullets[i].dX = DrawUtil.randomRange(-4, 0) << 8;
                                }
                                bullets[i].dY = -1280;
                                bullets[i].param[0] = 0;
                                bullets[i].setAnimation(0, 0);
                                bullets[i].involve = true;
                                bullets[i].setPosition(hitOrbiter.x + (hitOrbiter.width - bullets[i].width >> 1),
                                        hitOrbiter.y + (hitOrbiter.height - bullets[i].height >> 1));
                                player.counter[4] = 0;
                                player.counter[5]++;
                            }
                            break;
                        default:
                            break;
                    }
                    if (bullets[i].animation == 0) {
                        bullets[i].setCollisionBox(0, 3, 1, 1, 16, 14);
                    } else if (bullets[i].animation == 1) {
                        switch (bullets[i].action) {
                            case 1:
                            case 4:
                                bullets[i].setCollisionBox(0, 3, 3, -12, 12, 28);
                                break;
                            case 2:
                            case 3:
                                bullets[i].setCollisionBox(0, 3, 2, -30, 14, 46);
                                break;
                            case 0:
                            case 5:
                                bullets[i].setCollisionBox(0, 3, 4, -4, 10, 20);
                                break;
                            default:
                                break;
                        }
                    }
                    if (!bounceHold && !ended) {
                        if ((attackPending && sprites2[playerIndex].action == 6 && Sprite.collide(sprites2[playerIndex], 4, bullets[i], 0))
                                || ((!attackPending || sprites2[playerIndex].action != 6) && Sprite.collide(sprites2[playerIndex], 1, bullets[i], 0))) {
                            sprites2[playerIndex].param[4]--;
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
                            if (sprites2[playerIndex].param[1] == 1) {
                                sprites2[playerIndex].dY = -1000;
                            } else {
                                sprites2[playerIndex].dY = 0;
                            }
                            bounceHold = true;
                            attackTimer = 6;
                            sprites2[playerIndex].param[0] = 13;
                            sprites2[playerIndex].setAnimation(sprites2[playerIndex].param[0], 0);
                        }
                    }
                }
                player.counter[4]++;
                // This ends only after all 10 spawns and once every bullet has finished its
                // landing animation.
                if (player.counter[5] >= 10) {
                    boolean allDead = true;
                    for (i = 0; i < bullets.length; i++) {
                        if (bullets[i].involve) {
                            allDead = false;
                        }
                    }
                    if (allDead) {
                        player.counter[4] = 0;
                        player.counter[5] = 0;
                        player.param[7] = 0;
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
        if (MainCanvas.getFlag(2 + stage2 - 1) == 0) {
            MainCanvas.setFlag(2 + stage2 - 1, 1);
            coins2++;
            MainCanvas.setValue(2, coins2);
        }
        // stage2 is stored and saved on every call, even when the flag was already set.
        MainCanvas.setValue(1, stage2);
        MainCanvas.save();
    }

    private void clearRecord() {
        // This must run before stage2 is cleared, because writeRecord reads stage2.
        writeRecord();
        stage2 = 0;
        MainCanvas.changeState(6);
    }
}
