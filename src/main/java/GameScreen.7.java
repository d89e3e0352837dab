import javax.microedition.lcdui.Image;

public final class GameScreen implements Screen
{
	public static final int[] bonusSlots =
	{
		1,
		4
	};

	public int stage = 0;
	public int phase2 = 0;

	public Stage scene;
	/**
	 * Static, so the value is shared by all GameScreen instances and outlives this one.
	 */
	public static int stage2 = 0;
	public TileLayer [] effects;
	public Sprite [] sprites2;
	public Renderer camera;

	public Sprite player;
	public Sprite focus;
	public Sprite aimTarget;
	public Sprite active;
	public int bonusCount;
	public String [] messages;
	public int coins2;
	public int dialogState;

	public int combo;
	public int playerIndex;
	public Image background;

	public int gravity2;
	public boolean bannerVisible;
	public boolean comboEnabled;
	public boolean forceRedraw;
	public boolean chasing;
	public int comboStep;
	public boolean climbing;
	public boolean attackQueued;
	public boolean cleared;
	public boolean driftingRight;
	public boolean paused;
	public boolean airborne;
	public boolean attackPending;
	public boolean charging = false;
	public boolean bounceHold;
	public boolean facingRight;
	public boolean bonusActive;
	public boolean ended;
	public int animFrame;
	public int bonusTimer;
	public int attackTimer;

	public int knockSpeed;
	public int knockSpeedAlt;
	public int deathY;
	public boolean paused2;
	public byte [] costs;

	public Dialog dialogBox;

	private void updatePlayer(final int ID)
	{
		// Standing within 7 by 5 pixels of base[2], base[3] and pressing the key sets stage 4
		// before anything else runs this tick.
		if (Math.abs(sprites2[ID].posX - sprites2[ID].base[2]) < 7 && Math.abs(sprites2[ID].posY - sprites2[ID].base[3]) < 5 && MainCanvas.isPressed(266276))
		{
			stage = 4;
			return;
		}

		// ease the displayed health bar towards the player's current health
		if (combo > background.getWidth() * sprites2[playerIndex].state[4] / sprites2[playerIndex].base[4])
			combo -= Math.max(((combo - background.getWidth() * sprites2[playerIndex].state[4] / sprites2[playerIndex].base[4]) >> 1), 1);
		else if (combo < background.getWidth() * sprites2[playerIndex].state[4] / sprites2[playerIndex].base[4])
			combo += Math.max(((combo - background.getWidth() * sprites2[playerIndex].state[4] / sprites2[playerIndex].base[4]) >> 1), 1);

		// While player is null, bonusCount counts ticks since the last hit, since hits reset it to
		// 0. After 30 ticks aimTarget is dropped.
		if (player == null)
		{
			++bonusCount;

			if (bonusCount > 30)
				aimTarget = null;
		}

		if (stage2 != 0 && sprites2[ID].state[2] != 0)
			spawnEffect(sprites2[ID].state[2], sprites2[ID].posX, sprites2[ID].posY, sprites2[ID].width, sprites2[ID].height);

		// In state[1] 5 the sprite rises 1 pixel and moves 1 sideways each tick until its
		// animation ends, which sets stage 3. The early return skips gravity and collisions.
		if (sprites2[ID].state[1] == 5)
		{
			DrawUtil.brightness = 100;

			sprites2[ID].moveBy(0, -1);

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

			if (scene.isBlocked(ID, 1, 0, 1))
			{
				sprites2[ID].setBox(1, 3, 6, 15, 10, 15);
				sprites2[ID].state[0] = 6;
				sprites2[ID].setAnimation(sprites2[ID].state[0], 2);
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
						sprites2[ID].flip((byte) 2);
						sprites2[ID].setAnimation(1, 0);
						climbing = true;
					}
					else
					{
						if (sprites2[ID].frame > 8)
							climbing = false;
						else if (!climbing)
							sprites2[ID].setAnimation(1, 8);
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

					sprites2[ID].setAnimation(7, 0);
					sprites2[ID].state[0] = 7;

					sprites2[ID].offsets[3] = 0;
					sprites2[ID].offsets[2] = 0;

					if (sprites2[ID].facing == 0)
						sprites2[ID].flip((byte) 2);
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

			// Follows active with a 3-pixel dead zone. Inside it the sprite snaps to active.posX,
			// faces right, and moves active to state 4.
			if (((chasing && active.state[0] == 3) || forceRedraw) && sprites2[ID].state[1] == 1)
			{
				if (active.posX > sprites2[ID].posX && (active.posX - sprites2[ID].posX) > 3)
				{
					charging = false;

					scene.moveSprite(ID, 0, 3, 0);

					if (sprites2[ID].facing == 0)
					{
						sprites2[ID].flip((byte) 2);
						sprites2[ID].setAnimation(1, 0);
						climbing = true;
					}
					else
					{
						if (sprites2[ID].frame > 8)
							climbing = false;
						else if (!climbing)
							sprites2[ID].setAnimation(1, 8);
					}

					sprites2[ID].state[0] = 1;
				}
				else if (active.posX < sprites2[ID].posX && (sprites2[ID].posX - active.posX) > 3)
				{
					charging = false;

					scene.moveSprite(ID, 0, -3, 0);

					if (sprites2[ID].facing == 2)
					{
						sprites2[ID].flip((byte) 2);
						sprites2[ID].setAnimation(1, 0);
						climbing = true;
					}
					else
					{
						if (sprites2[ID].frame > 8)
							climbing = false;
						else if (!climbing)
							sprites2[ID].setAnimation(1, 8);
					}

					sprites2[ID].state[0] = 1;
				}
				else if (chasing && active.state[0] == 3)
				{
					sprites2[ID].setPosition(active.posX, sprites2[ID].posY);

					if (sprites2[ID].facing == 0)
						sprites2[ID].flip((byte) 2);

					sprites2[ID].state[0] = 0;
					sprites2[ID].setAnimation(0, 0);

					active.state[0] = 4;
					active.setAnimation(4, 0);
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
						sprites2[ID].flip((byte) 2);

					if (MainCanvas.isHeld(32832) && sprites2[ID].facing == 0)
						sprites2[ID].flip((byte) 2);
				}
				else
				{
					if (MainCanvas.isPressed(16400))
					{
						charging = false;

						sprites2[ID].setAnimation(1, 8);
						sprites2[ID].state[0] = 1;
					}

					if (MainCanvas.isHeld(16400))
					{
						charging = false;

						scene.moveSprite(ID, 0, -3, 0);

						if (sprites2[ID].facing == 2)
						{
							sprites2[ID].flip((byte) 2);
							sprites2[ID].setAnimation(1, 0);
							climbing = true;
						}
						else
						{
							if (sprites2[ID].frame > 8)
								climbing = false;
							else if (!climbing)
								sprites2[ID].setAnimation(1, 8);
						}

						sprites2[ID].state[0] = 1;
					}

					if (MainCanvas.isReleased(16400))
					{
						climbing = false;
						charging = false;

						sprites2[ID].setAnimation(2, 0);
						sprites2[ID].state[0] = 2;
					}

					if (MainCanvas.isPressed(32832))
					{
						charging = false;

						sprites2[ID].setAnimation(1, 8);
						sprites2[ID].state[0] = 1;
					}

					if (MainCanvas.isHeld(32832))
					{
						charging = false;

						scene.moveSprite(ID, 0, 3, 0);

						if (sprites2[ID].facing == 0)
						{
							sprites2[ID].flip((byte) 2);
							sprites2[ID].setAnimation(1, 0);
							climbing = true;
						}
						else
						{
							if (sprites2[ID].frame > 8)
								climbing = false;
							else if (!climbing)
								sprites2[ID].setAnimation(1, 8);
						}

						sprites2[ID].state[0] = 1;
					}

					if (MainCanvas.isReleased(32832))
					{
						climbing = false;
						charging = false;

						sprites2[ID].setAnimation(2, 0);
						sprites2[ID].state[0] = 2;
					}
				}

				// straight jump
				if (isKeyTriggered(266276) && attackQueued)
				{
					charging = false;
					airborne = true;
					attackQueued = false;

					sprites2[ID].velocityY = -knockSpeed;

					sprites2[ID].setAnimation(7, 0);
					sprites2[ID].state[0] = 7;

					sprites2[ID].offsets[3] = 0;
					sprites2[ID].offsets[2] = 0;
				}

				// jump to the left
				if (isKeyTriggered(2) && attackQueued)
				{
					charging = false;
					airborne = true;
					paused = false;
					attackQueued = false;
					cleared = true;
					sprites2[ID].velocityY = -knockSpeed;

					sprites2[ID].setAnimation(7, 0);
					sprites2[ID].state[0] = 7;

					sprites2[ID].offsets[3] = 0;
					sprites2[ID].offsets[2] = 0;

					if (sprites2[ID].facing == 2)
						sprites2[ID].flip((byte) 2);
				}

				// jump to the right
				if (isKeyTriggered(8) && attackQueued)
				{
					charging = false;
					airborne = true;
					paused = false;
					attackQueued = false;
					driftingRight = true;
					sprites2[ID].velocityY = -knockSpeed;

					sprites2[ID].setAnimation(7, 0);
					sprites2[ID].state[0] = 7;

					sprites2[ID].offsets[3] = 0;
					sprites2[ID].offsets[2] = 0;

					if (sprites2[ID].facing == 0)
						sprites2[ID].flip((byte) 2);
				}

				if (MainCanvas.isReleased(266286))
				{
					charging = false;
					attackQueued = true;
				}

				if (MainCanvas.isPressed(8448))
				{
					sprites2[ID].setAnimation(3, 0);
					sprites2[ID].state[0] = 3;
				}

				if (MainCanvas.isReleased(8448))
				{
					sprites2[ID].setAnimation(4, 0);
					sprites2[ID].state[0] = 4;
				}
			}

			// The sequence is set from state[0] after input has changed it, so this tick's
			// animation matches the new state.
			sprites2[ID].setSequence(sprites2[ID].state[0]);

			switch (sprites2[ID].state[0])
			{
			case 0:
				sprites2[ID].idle();

				break;

			case 1:
				sprites2[ID].animate(8);

				break;

			case 2:
				if (sprites2[ID].advanceFrame())
				{
					sprites2[ID].state[0] = 0;
					sprites2[ID].setAnimation(sprites2[ID].state[0], 0);
				}

				break;

			case 3:
				if (sprites2[ID].advanceFrame())
				{
					sprites2[ID].state[0] = 6;
					sprites2[ID].setAnimation(sprites2[ID].state[0], 0);
				}

				break;

			case 4:
				if (sprites2[ID].advanceFrame())
				{
					sprites2[ID].state[0] = 0;
					sprites2[ID].setAnimation(sprites2[ID].state[0], 0);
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
						sprites2[ID].setAnimation(4, 0);
						sprites2[ID].state[0] = 4;
						charging = false;
					}

					break;
				}

				// Starting from attackTimer 6, this moves 4, 4, 4, 3, 2, 1 pixels, then stands
				// still until the timer reaches -5. Only then is bounceHold released and ended
				// set.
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
						ended = true;

						if (!MainCanvas.isHeld(8448))
						{
							sprites2[ID].state[0] = 4;
							sprites2[ID].setAnimation(sprites2[ID].state[0], 0);
						}
					}
				}

				break;

			case 7:
				sprites2[ID].setAnimation(7, 0);
				break;

			case 9:
				if (sprites2[ID].advanceFrame())
				{
					sprites2[ID].state[0] = 0;
					sprites2[ID].setAnimation(sprites2[ID].state[0], 0);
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
						sprites2[ID].setAnimation(4, 0);
						sprites2[ID].state[0] = 4;
						charging = false;
					}

					if (sprites2[ID].advanceFrame())
					{
						sprites2[ID].state[0] = 6;
						sprites2[ID].setAnimation(sprites2[ID].state[0], 2);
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
						sprites2[ID].setAnimation(sprites2[ID].state[0], 0);
					}

					if (sprites2[ID].advanceFrame())
					{
						sprites2[ID].state[0] = 6;
						sprites2[ID].setAnimation(sprites2[ID].state[0], 2);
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
					sprites2[ID].setAnimation(sprites2[ID].state[0], 0);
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

					sprites2[ID].setAnimation(11, 0);

					sprites2[ID].offsets[3] = 3;
					sprites2[ID].offsets[2] = 3;
					effects[0].enabled = true;

					if (MainCanvas.isPressed(128) && sprites2[playerIndex].facing == 2 || MainCanvas.isPressed(512) && sprites2[playerIndex].facing == 0)
						sprites2[playerIndex].flip((byte) 2);
				}

				// second jump in the air
				if (dialogState == 2 && airborne && attackQueued)
				{
					if (isKeyTriggered(266276))
					{
						airborne = false;
						attackQueued = false;
						cleared = false;
						driftingRight = false;
						sprites2[ID].velocityY = -knockSpeedAlt;

						sprites2[ID].setAnimation(7, 0);
						sprites2[ID].state[0] = 7;

						sprites2[ID].offsets[3] = 0;
						sprites2[ID].offsets[2] = 0;
					}

					if (isKeyTriggered(2))
					{
						airborne = false;
						paused = false;
						attackQueued = false;
						cleared = true;
						driftingRight = false;
						sprites2[ID].velocityY = -knockSpeedAlt;

						sprites2[ID].setAnimation(7, 0);
						sprites2[ID].state[0] = 7;

						sprites2[ID].offsets[3] = 0;
						sprites2[ID].offsets[2] = 0;

						if (sprites2[ID].facing == 2)
							sprites2[ID].flip((byte) 2);
					}

					if (isKeyTriggered(8))
					{
						airborne = false;
						paused = false;
						attackQueued = false;
						driftingRight = true;
						cleared = false;
						sprites2[ID].velocityY = -knockSpeedAlt;

						sprites2[ID].setAnimation(7, 0);
						sprites2[ID].state[0] = 7;

						sprites2[ID].offsets[3] = 0;
						sprites2[ID].offsets[2] = 0;

						if (sprites2[ID].facing == 0)
							sprites2[ID].flip((byte) 2);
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
						sprites2[ID].flip((byte) 2);
				}

				if (MainCanvas.isHeld(32832) || !airborne && paused && MainCanvas.isHeld(8))
				{
					cleared = false;
					driftingRight = false;

					scene.moveSprite(ID, 0, 3, 0);

					if (sprites2[ID].facing == 0)
						sprites2[ID].flip((byte) 2);
				}

				// A directional jump keeps drifting 3 pixels per tick without a key held, until
				// steering or landing clears the flag.
				if (cleared)
				{
					scene.moveSprite(ID, 0, -3, 0);

					if (sprites2[ID].facing == 2)
						sprites2[ID].flip((byte) 2);
				}

				if (driftingRight)
				{
					scene.moveSprite(ID, 0, 3, 0);

					if (sprites2[ID].facing == 0)
						sprites2[ID].flip((byte) 2);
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

				sprites2[ID].offsets[3] = 3;
				sprites2[ID].offsets[2] = 3;
				effects[0].enabled = true;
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
					sprites2[ID].setAnimation(7, 0);
				}

				sprites2[ID].offsets[3] = 0;
				sprites2[ID].offsets[2] = 0;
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
					sprites2[ID].setAnimation(7, 0);
				}

				sprites2[ID].offsets[3] = 3;
				sprites2[ID].offsets[2] = 3;
				effects[0].enabled = true;
			}
		}

		// landing on the ground
		if (scene.touchesGround(ID, 3, 2, 2, 0, -1))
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
					sprites2[ID].setAnimation(12, 0);
				}
				else if (!charging)
				{
					if (bounceHold)
					{
						cleared = false;
						driftingRight = false;
						attackPending = false;

						sprites2[ID].state[0] = 12;
						sprites2[ID].setAnimation(12, 0);
					}
					else if (MainCanvas.isHeld(49232))
					{
						cleared = false;
						driftingRight = false;
						attackPending = false;

						sprites2[ID].state[0] = 1;
						sprites2[ID].setAnimation(1, 8);
					}
					else
					{
						cleared = false;
						driftingRight = false;
						attackPending = false;

						sprites2[ID].state[0] = 9;
						sprites2[ID].setAnimation(9, 0);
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
					if (attackPending && sprites2[ID].frame == 6 && Sprite.collides(sprites2[ID], 5, sprites2[r2], 1))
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

							scene.moveSprite(ID, 0, 0, sprites2[r2].posY - sprites2[ID].height - sprites2[ID].posY);

							sprites2[ID].velocityY = -knockSpeed;

							sprites2[ID].setAnimation(7, 0);
							sprites2[ID].state[0] = 7;

							sprites2[ID].offsets[3] = 0;
							sprites2[ID].offsets[2] = 0;

							sprites2[r2].state[0] = 0;
							sprites2[r2].setSequence(0);
							sprites2[r2].timers[0] = 6;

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

							sprites2[r2].timers[1] = 5;
							bonusActive = true;
						}
					}
					// the enemy hits the player
					else if (!ended && ((attackPending && sprites2[ID].frame == 6 && Sprite.collides(sprites2[ID], 4, sprites2[r2], 1)) || ((!attackPending || sprites2[ID].frame != 6) && Sprite.collides(sprites2[ID], 1, sprites2[r2], 1))))
					{
						if (player == null)
						{
							aimTarget = sprites2[r2];
							bonusCount = 0;
						}

						// state[4] is the health that the bar at the top of the method eases
						// toward, with base[4] as the maximum.
						--sprites2[ID].state[4];

						playEffect(0);

						attackPending = false;
						bonusTimer = 0;
						charging = false;
						bonusActive = false;

						// The player is pushed away from the enemy; an enemy at the same x also
						// pushes right.
						if ((sprites2[r2].posX <= sprites2[ID].posX))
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
						sprites2[ID].setAnimation(sprites2[ID].state[0], 0);

						if (comboEnabled)
							++comboStep;
					}
				}
				else if (sprites2[r2].kind == 120 && Sprite.collides(sprites2[ID], 1, sprites2[r2], 0) && MainCanvas.isPressed(266276))
				{
					if (coins2 >= costs[sprites2[r2].state[0]])
					{
						if (sprites2[r2].state[0] == 4 && MainCanvas.getSaveByte(5) == 0)
						{
							dialogState = 1;
							MainCanvas.setSaveInt(3, dialogState);

							dialogBox.top = MainCanvas.viewHeight;
							dialogBox.show(messages[4]);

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

							dialogBox.top = MainCanvas.viewHeight;
							dialogBox.show(messages[5]);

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
						dialogBox.top = MainCanvas.viewHeight;
						dialogBox.show(messages[0] + costs[sprites2[r2].state[0]] + messages[1] + coins2 + messages[2]);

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
}
