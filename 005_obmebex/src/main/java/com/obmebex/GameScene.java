/*
 * Runs a short scripted sequence as a state machine advanced by repeated update calls. It pauses
 * the clock, takes the camera position as the start, then slides a marker toward screen centre
 * over duration ticks of Clock.now() while spawning ten objects into EnemyPool. reset must run
 * first to set state 1 and the timings. draw puts the hit image at the marker, lifted by a bob
 * table entry. When the run ended in mode 4 with no lives left, draw adds images around it, one
 * more per second, then waits for a key.
 */
package com.obmebex;

public final class GameScene 
{
	private static boolean firstRun;
	/**
	 * Pairs (dirOffsets[h], dirOffsets[h+4]) give up, right, down, left.
	 */
	private static int[] dirOffsets = new int[]{0,1,0,-1,-1,0,1,0};
	public static boolean ready;
	private static boolean cancelled = false;

	private static int hitsShown;
	private static int state; // 1 - getting ready, 2 - setting start pos, 3 - moving, 4 - finished
	private static int step;
	private static int targetX;
	private static int targetY;
	private static int curX; private static int curY;
	private static int startX; private static int startY;
	private static int bobOffset; private static boolean bobReached;
	private static int anchorX; private static int anchorY;
	private static long now; private static long lastTick; private static long stepStart;
	private static int duration;
	private static int stepInterval;

	public static boolean introPlayed;
	
	// returns true once finished and not waiting for a key press
	public static boolean update()
	{
		if (state == 1)
		{
			// Mode 4 marks the run cancelled, so update never reports finished until draw clears
			// the flag.
			if (GameState.mode == 4) cancelled = true;
			targetX = Clock.width/2;
			targetY = Clock.height/2;
			Clock.setPaused(true);
			state = 2;
		}
		else if (state == 2)
		{
			anchorX = Camera.camX + (Clock.width-Clock.width)/2;
			anchorY = Camera.camY;
			curX = anchorX;
			curY = anchorY;
			startX = curX; startY = curY;
			ready = true;
			state = 3;
		}
		else if (state == 3)
		{
			// The first pass unpauses the clock, emits one spawn and starts both timers.
			if (step <= 0) { Clock.setPaused(false); emitStep(); step++; stepStart = lastTick = Clock.now(); }
			if (curX != targetX || curY != targetY)
			{
				// Linear interpolation: with duration 2000 and 500 elapsed, the marker is a
				// quarter of the way from start to target. Capping time makes it stop exactly on
				// target.
				int time = (int)((now=Clock.now()) - lastTick);
				if (time > duration ) time = duration;
				if (curX != targetX) curX = startX + ((targetX-startX) * time / duration);
				if (!bobReached) 
				{
					// bobOffset grows with elapsed time toward half the table length, then is
					// reset to 0 and held there by bobReached.
					bobOffset = (( Player.bobTable.length * time) / duration);
					bobOffset /= 2;
				}
				if (curY != targetY) curY = startY + ((targetY-startY) * time / duration);
			}
			// Another spawn each stepInterval after the previous one, until step reaches 10.
			if ((now=Clock.now()) - stepStart> stepInterval && step != 10)
			{
				emitStep();
				step++;
				stepStart = now;
			}
			if (bobOffset >= Player.bobTable.length/2) { bobOffset = 0; bobReached = true; }
			if (step == 10) state = 4;
		}
		if (state == 4 && !cancelled) return true;
		return false;
	}
	private static void emitStep() 
	{
		int x = curX;
		// The spawn point sits 15 above the marker, shifted by the bob table entry relative to 15.
		int y = (curY - 15) - (Player.bobTable[bobOffset]-15);
		// Only the first spawn since start uses kind 9; reset does not clear introPlayed, so every
		// later spawn uses kind 1.
		if (introPlayed)
		EnemyPool.spawn(x, y, 1);
		else
		{
			EnemyPool.spawn(x, y, 9);
			introPlayed = true;
		}
	}

	public static void reset() {
		state = 1;
		step = 0;
		bobReached = false;
		ready = false;
		duration = 2000;
		stepInterval = 300;
		bobOffset = 0;
		curX = 0; curY = 0;
		startX = 0; startY = 0;
		targetX = 0; targetY = 0;
		stepStart = 0;
		firstRun = true;
		GameScene.hitsShown = 0;
	}
	public static void draw() {
		int x = curX-GfxUtil.imageWidth(Resources.hitImage)/2;
		int y = (curY-15) - (Player.bobTable[bobOffset]-15);
		if (cancelled && state==4 && Player.lives == 0)
		{
			now = Clock.now();
			int sparks = 5;
			if (firstRun) {lastTick = now; firstRun=false;}
			
			int diam = 15;
			
			x = curX-GfxUtil.imageWidth(Resources.hitImage)/2;
			y = (curY-15) - (Player.bobTable[bobOffset]-15);
			
			// one more image around the position each second
			for (int h = 0; h < 4; h++)
			{
				if (h < hitsShown) DrawQueue.queueImage(Resources.hitImage, 
						x + (dirOffsets[h]*diam), 
						y + (dirOffsets[h+4]*diam));
			}
			// hitsShown reaches 5 one second after the fourth image appears, and only then does
			// the key wait begin.
			if (now > lastTick + 1000 && hitsShown < sparks) { hitsShown++; lastTick = now; }
			if (hitsShown >= sparks)
			{
				Screen.pressAt(-1,-1);
				// Key code -5 clears cancelled, after which update can report finished.
				if (Screen.lastKey == -5) cancelled = false;
			}
		}
		DrawQueue.queueImage(Resources.hitImage, x, y);
	}
}
