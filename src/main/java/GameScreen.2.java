public final class GameScreen implements Screen
{
	public static Animation[] sprites;
	public int phase2 = 0;
	public static final int[] FIRST_PAIR = new int[] {
		1, 4
	};
	public static final int[] SECOND_PAIR = new int[] {
		2, 5
	};
	public static final int[] THIRD_PAIR = new int[] {
		3, 6
	};
	public Renderer camera;
	public Sprite player;
	public Sprite[] weapons;
	public static SpriteSheet[] weaponSheets;
	public Sprite[] enemies2;
	public int playerTier;
	public static int mainWeaponTier = 1;
	public Sprite[] effects;

	/**
	 * Needs weapons and weaponSheets set beforehand, with weaponSheets at least as long as
	 * weapons; only slots 0 to 2 get a sprite, of kind 16 plus the slot index.
	 */
	private void buildLayers()
	{
		final SpriteSheet sheet = new SpriteSheet();
		for (int i = 0; i < 4; i++)  {
			sheet.addFrame(MainCanvas.frames[50 + i]);
		}
		player = new Sprite(sheet, 15, 3, 4);

		for (int i = 0; i < 2; i++)
		{
			player.setFrame(0, 0, i, 0);
		}
		player.setFrame(8, 0, 2, 0);
		player.setBox(3, 8, 0, 12, 31);
		player.setBox(0, 0, 0, 0, 0);
		player.setBox(3, 0, 31, 7, 2);
		player.setSequence(0, new byte[1]);
		// Sequence of 34 ticks: 20 on frame 0, then 14 on frame 1.
		player.addSequence(new byte[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1 });
		player.addSequence(new byte[] { 0, 0, 0, 0, 0, 1, 1 });
		player.addSequence(new byte[] { 2 });
		player.active = true;
		player.visible = false;
		player.variables = new int[5];
		player.flags = new int[2];
		player.values = new int[5];
		// Set before configureBase; values[0] and values[1] are still zero from the new array, so
		// the player is placed at (0, 0) until setBounds runs.
		player.values[4] = playerTier;
		configureBase(player);

		enemies2 = new Sprite[4];
		enemies2[0] = new Sprite(sheet, 15, 1, 1);
		enemies2[0].setFrame(0, 12, 3, 0);
		enemies2[0].setSequence(0, new byte[1]);
		enemies2[0].active = false;
		enemies2[0].visible = false;
		for (int i = 1; i < enemies2.length; i++)  {
			enemies2[i] = enemies2[0].copy(true);
		}

		// one sprite per weapon kind (16, 17, 18)
		for (int i = 0; i < weapons.length; i++)  {
			if (i == 0) {
				weapons[i] = new Sprite(weaponSheets[i], 16, 5, 4);
			} else if (i == 1) {
				weapons[i] = new Sprite(weaponSheets[i], 17, 5, 4);
			} else if (i == 2) {
				weapons[i] = new Sprite(weaponSheets[i], 18, 5, 4);
			}
			weapons[i].setFrame(0, 0, 0, 0);
			weapons[i].setFrame(2, 0, 1, 0);
			weapons[i].setFrame(2, 0, 2, 0);
			weapons[i].setFrame(-1, -5, 3, 0);
			weapons[i].setFrame(-2, -6, 4, 0);
			weapons[i].setBox(3, 3, 0, 16, 31);
			weapons[i].setBox(0, 0, 0, 0, 0);
			weapons[i].setBox(3, -3, 31, 6, 2);
			weapons[i].setSequence(0, new byte[] { 1 });
			// 32 ticks, 8 per frame: 1, 2, 1, then 0.
			weapons[i].addSequence(
				new byte[] {
					1, 1, 1, 1, 1, 1, 1, 1,
					2, 2, 2, 2, 2, 2, 2, 2,
					1, 1, 1, 1, 1, 1, 1, 1,
					0, 0, 0, 0, 0, 0, 0, 0
				});
			// 16 ticks: 11 on frame 3, then 5 on frame 4.
			weapons[i].addSequence(
				new byte[] {
					3, 3, 3, 3, 3, 3, 3, 3,
					3, 3, 3, 4, 4, 4, 4, 4
				});
			weapons[i].active = true;
			weapons[i].visible = false;
			// Sizes match configureTier, which writes variables[0..5], flags[0..3] and
			// values[4..9].
			weapons[i].variables = new int[6];
			weapons[i].flags = new int[4];
			weapons[i].values = new int[10];
			configureTier(weapons[i]);
		}

		effects = new Sprite[15];
		final SpriteSheet effectSheet = new SpriteSheet();
		for (int i = 0; i < 3; i++)  {
			effectSheet.addFrame(MainCanvas.frames[41 + i]);
		}
		effects[0] = new Sprite(effectSheet, 21, 16, 1);
		effects[0].setFrame(0, 0, 0, 0);
		effects[0].setFrame(-3, 0, 1, 0);
		effects[0].setFrame(-5, 2, 2, 0);
		effects[0].setFrame(-7, 5, 1, 7);
		effects[0].setFrame(-7, 7, 0, 5);
		effects[0].setFrame(-7, 4, 1, 5);
		effects[0].setFrame(-5, 2, 2, 5);
		effects[0].setFrame(-3, 0, 1, 1);
		effects[0].setFrame(0, 0, 0, 1);
		effects[0].setFrame(-2, 0, 1, 3);
		effects[0].setFrame(-5, 2, 2, 3);
		effects[0].setFrame(-7, 4, 1, 4);
		effects[0].setFrame(-7, 7, 0, 6);
		effects[0].setFrame(-7, 5, 1, 6);
		effects[0].setFrame(-5, 2, 2, 6);
		effects[0].setFrame(-2, 0, 1, 2);
		effects[0].setRegion(0, 3, 0, 0, 3, 3);
		effects[0].setSequence(0, new byte[] {
			0, 1, 2, 3, 4, 5, 6, 7,
			8, 9, 10, 11, 12, 13, 14, 15 });
		// Same 16-frame path as sequence 0 but every other frame, so it finishes in 8 ticks.
		effects[0].addSequence(new byte[] { 0, 2, 4, 6, 8, 10, 12, 14 });
		effects[0].active = false;
		effects[0].variables = new int[1];
		effects[0].variables[0] = 0;
		effects[0].flags = new int[1];
		effects[0].flags[0] = 0;
		effects[0].values = new int[2];
		effects[0].values[0] = 0;
		effects[0].values[1] = 0;
		effects[0].visible = false;
		// Copies are made only after the template is fully set up, so every slot starts from the
		// same state that resetTertiary restores.
		for (int i = 1; i < effects.length; i++)  {
			effects[i] = effects[0].copy(true);
		}
	}

	/**
	 * Re-reads the position saved by setBounds, so a reset returns the sprite to its stored spot;
	 * needs variables of length 5 or more and flags of 2 or more.
	 */
	private void configureBase(final Sprite sprite)
	{
		sprite.active = true;
		sprite.setPosition(sprite.values[0], sprite.values[1]);
		sprite.variables[0] = 1;
		sprite.variables[1] = playerTier;
		sprite.variables[2] = 3;
		sprite.variables[3] = 0;
		sprite.variables[4] = -1;
		sprite.flags[0] = 0;
		sprite.flags[1] = 0;
		sprite.setState(1, 0);
		if (sprite.currentFrame == 0)
			sprite.playSequence((byte) 2);
	}

	private void resetSecondary()
	{
		for (int i = 0; i < enemies2.length; i++)  {
			enemies2[i].active = false;
			enemies2[i].tickCounter = 0;
			enemies2[i].moveCounter = 0;
		}
	}

	private void resetTertiary()
	{
		for (int i = 0; i < effects.length; i++)  {
			effects[i].active = false;
			effects[i].variables[0] = 0;
			effects[i].flags[0] = 0;
			effects[i].values[0] = 0;
			effects[i].values[1] = 0;
		}
	}

	/**
	 * Static, so kind 16 takes the shared mainWeaponTier (1 by default); kinds 17 and 18 use the
	 * fixed tiers 2 and 3.
	 */
	private static void configureTier(final Sprite sprite)
	{
		sprite.active = true;
		sprite.setPosition(sprite.values[0], sprite.values[1]);
		sprite.variables[0] = 1;
		sprite.variables[2] = 3;
		sprite.variables[3] = 0;
		sprite.flags[0] = 0;
		sprite.flags[1] = 0;
		sprite.flags[2] = 30;
		sprite.flags[3] = 0;
		sprite.values[5] = -1;
		sprite.values[6] = -1;
		sprite.values[7] = -1;
		sprite.values[8] = -1;
		sprite.values[9] = -1;

		// tier settings depend on the weapon kind
		if (sprite.kind == 16) {
			sprite.variables[1] = mainWeaponTier;
			sprite.variables[4] = 1;
			sprite.variables[5] = 1;
			sprite.values[4] = mainWeaponTier;
		} else if (sprite.kind == 17) {
			sprite.variables[1] = 2;
			sprite.variables[4] = 3;
			sprite.variables[5] = 3;
			sprite.values[4] = 2;
		} else if (sprite.kind == 18) {
			sprite.variables[1] = 3;
			sprite.variables[4] = 5;
			sprite.variables[5] = 5;
			sprite.values[4] = 3;
		}
		sprite.setState(1, 0);
		if (sprite.currentFrame == 0)
			sprite.playSequence((byte) 2);
	}

	/**
	 * values[0] and values[1] are what configureBase and configureTier read back on reset.
	 */
	private static void setBounds(final Sprite sprite, final int x, final int y, final int width, final int height) {
		sprite.setPosition(x, y);

		sprite.values[0] = x;
		sprite.values[1] = y;
		sprite.values[2] = width;
		sprite.values[3] = height;
	}
}
