/*
 * Runs a fixed pool of 20 falling objects. spawn fills the first slot whose kind is 0, and
 * updateSprites, called once per frame, moves, bounces, draws, collects and frees them. Kinds 1 to
 * 6 are gem animation frames; kinds 20 and up are powerups whose effect index is kind minus 20,
 * and collecting one sets a timed entry in flags. Positions are held in quarter pixels and
 * velocities in hundredths of that, so slow motion survives integer math. initFlags must run
 * before updateSprites or resetFlags, since both read flags and flagTimes.
 */
package com.obmebex;

public final class EnemyPool
{
	public static boolean[] flags;
	/**
	 * Expiry time per effect index, compared with Clock.now() on each update.
	 */
	private static long[] flagTimes;
	/**
	 * Effect lifetimes, indexed by effect index and added to Clock.now() when the matching powerup
	 * is collected.
	 */
	private static int[] durations = new int[]{9999999,9999999,12000,15000,8000,9999999,9999999,9999999,9999999,9999999,2000,
		9999999,9999999, 8000,9999999, 5000, 9999999, 15000, 10000};
	private static int[] typeMap = new int[]{1,6,8,3,4,5,7,0,2,16,11,13,17,9,15,10,12,14};
	private static int[] velX = new int[20];
	private static int[] velY = new int[20];
	private static int[] posX = new int[20];
	private static int[] posY = new int[20]; 
	public static int[] kind = new int[20];
	private static int[] phase = new int[20];

	public static void initFlags()
	{
		flags = new boolean[19];
		flagTimes = new long[19];
	}
	// emit an enemy of the specified kind at specified coords
	public static void spawn(int x, int y, int enemyKind)
	{
		mainLoop: for (int i = 0; i < 20; i++)
		{
			if (kind[i] == 0)
			{
				posX[i] = x << 2;
				posY[i] = y << 2;
				// For a non-negative Clock.random(), velY lands between 150*-14*50/100 = -1050 and
				// -750, always upward, and velX between -397 and 318.
				velY[i] = (150*(-10-(Clock.random()%5))*50)/100;
				velX[i] = (150*((Clock.random()%10)-5)*53)/100;
				kind[i] = enemyKind;
				// Kind 1 stays a gem; any other requested kind is shifted into the powerup range,
				// e.g. 9 becomes 27. A full pool drops the spawn.
				if (kind[i] > 1) kind[i] += 18;
				phase[i] = 0;
				break mainLoop;
			}
		}
	}
	// clear active global powerup effects
	public static void resetFlags()
	{
		for (int i = 0; i < flags.length; i++) { flags[i] = false; flagTimes[i] = 0; }
		GameState.stage = 2;
		Player.shakeTime = 0;
		Player.shaking = false;
	}
	
	
	
	public static int updateSprites()
	{
		// Only occupied slots with kind below 28 count toward the returned total.
		int live = 0;
		long now = Clock.now();
		for (int i = 0; i < flags.length; i++)
		{
			// Expire effects whose deadline has passed.
			if (flags[i] && now > flagTimes[i]) { flags[i] = false;}
		}
		
		// The enemy sheet is cut as 9 columns by 2 rows, the gem sheet as one column of 6 rows.
		int w = GfxUtil.imageWidth(Resources.enemySheet)/9;
		int h = GfxUtil.imageHeight(Resources.enemySheet)>>1;
		int gw = GfxUtil.imageWidth(Resources.gemSheet);
		int gh = GfxUtil.imageHeight(Resources.gemSheet)/6;
		
		mainLoop: for (int i = 0; i < 20; i++)
		{
			if (kind[i] > 0)
			{
				if (kind[i] < 28) live++; 
				int f = kind[i];
				if (kind[i] <= 10) f--;
				// position
				int x = posX[i] >> 2;
				int y = posY[i] >> 2;
				// Bounce off the walls at x=8 and x=119-w by reversing horizontal speed.
				if (x < 8) { velX[i] = -velX[i]; x = 8; }
				if (x > 119-w) {x = 119-w; velX[i] = -velX[i];}
				// While Player.frozen is set nothing moves; an upward speed beyond -1200 is capped
				// at 12 quarter pixels, i.e. 3 pixels, per frame.
				if (!Player.frozen) { posX[i] += velX[i]/100; if (velY[i] < -1200) posY[i] -= 12; else posY[i] += velY[i]/100; }
				// velocity
				if (velY[i] > 675 && ((Player.frame & 1) == 1) && !Player.frozen) 
				{
					// Once falling faster than 675, horizontal speed is pulled toward zero by 79
					// on every odd Player.frame.
					if (velX[i] > 0) velX[i] -= 79; if (velX[i] < 0) velX[i] += 79;
				}
				// Gravity adds 75 per frame until velY reaches 750.
				if (velY[i] < 750) velY[i] += 75;

				// draw it
				if (f < 7) 
					DrawQueue.queueImageRegion(Resources.gemSheet, x, y, 0, (f)*gh, gw, gh);
				else
				{
					// other kinds are taken from the enemy sheet through typeMap
					int k = typeMap[kind[i]-21];
					DrawQueue.queueImageRegion(Resources.enemySheet, x, y, (k%9)*w, (k/9)*h, w, h);
				}
				// pickup testing
				if (y + h > (GameState.boxTop()) + 19 
				&& y < (GameState.boxTop()) + 19 + GameState.boxHeight()
				&& x < 8 + (GameState.boxX())+GameState.boxWidth()/2
				&& x+w > (8+GameState.boxX())-GameState.boxWidth()/2 
				)
				{
					// flags and flagTimes are set before the switch, so cases that clear their own
					// flag act as one-shot effects.
					if (kind[i] >= 20)
					{
						Player.pickup = kind[i]-20;
						Player.powerUntil = now + 1500;
						flagTimes[Player.pickup] = now + durations[Player.pickup];
						flags[kind[i]-20] = true;
						switch (kind[i]-20)
						{
							case 0: break;
							case 1:
							flags[1] = false;
							if (GameState.stage < 4) GameState.stage++;
							break;
							case 2: break;
							case 3:  
							Player.applyPowerup();
							break;
							case 4: GameState.lastTime = Clock.now(); break;
							case 5: flags[5] = false; GameState.advance(); break;
							case 10: break;
							case 6:
							case 16:
							// Holding effects 6 and 16 at the same time cancels both.
							if (flags[16] && flags[6]) { flags[16] = false; flags[6] = false;}
							break;
							case 7:
							Player.gems++;
							Player.counts[Fonts.slot]++;
							flags[9] = false;
							break;
							case 9:
							Player.shaking = true;
							Player.timer = 30;
							Player.shakeTime = 5;
							flags[9] = false;
							break;
							case 11: flags[11] = false; if (GameState.stage > 0) GameState.stage--; break;
							case 12: flags[12] = false;  GameState.resetStage(); break;
							case 13: break;
							case 14: flags[14] = false; if ((Player.coins -= 4) < 0) Player.coins = 0; break;
							case 15: break;
							case 17: break;
							case 18: break;
							default: break;
						}
						kind[i] = 0;
					}
					else if (kind[i] < 20)
					{
						// Gem pickup: 100 points, one coin and one found star, and the slot is
						// freed.
						FloatingText.addPopup("100", x, y);
						Player.score += 100;
						Player.coins++;
						Stars.found++;
						kind[i] = 0;
					}
				}
				else if (y > Clock.height)
				{
					// Slots that fall below the screen are freed without reward.
					kind[i] = 0;
				}
				if (kind[i] != 0 && kind[i] < 10 && !Player.frozen)
				{ 
					// Advance the gem frame, wrapping from 6 back to 1.
					kind[i]++;
					if (kind[i] > 6) kind[i] = 1; 
				}
				
			}
		}
		return live;
	}
}
