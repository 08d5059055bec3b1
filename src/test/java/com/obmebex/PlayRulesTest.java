/*
 * Checks the play rules one at a time on a level loaded once through the same path PlayTest uses.
 * With the frame loop stopped, each test calls the field's update, hit, item and clear-check
 * methods directly. Before every test the field is emptied and the cell type table is restored
 * from a copy taken on the first run, so no test sees another's bricks, balls, items or combo.
 * Ball positions are in field units (pixels times xScale or yScale) and are set by writing the
 * arrays for ball slot 0.
 */
package com.obmebex;

import static com.obmebex.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the play field rests on, checked on a loaded level with the frame loop stopped. */
public class PlayRulesTest {

    /**
     * With the loop stopped, only the tests' own update calls move balls and items; the pause lets
     * a frame already running finish.
     */
    @BeforeClass
    public static void loadLevel() throws Exception {
        PlayTest.startLevel();
        call("GameScreen", "stopLoop");
        Thread.sleep(300);
    }

    /**
     * The level's own type table, copied once so that each test starts from it before the two
     * overrides below.
     */
    static short[] cellTypes;

    @Before
    public void emptyField() throws Exception {
        // Clears the bricks in every layer, all balls, all items and Music.active. It also resets
        // lastCellType so a combo cannot carry over from the previous test.
        for (short[] layer : (short[][]) get("EasingTable", "cellLayers")) java.util.Arrays.fill(layer, (short) 0);
        java.util.Arrays.fill(ints("EasingTable", "ballState"), 0);
        java.util.Arrays.fill(ints("Settings", "itemType"), 0);
        set("Music", "active", false);
        set("EasingTable", "lastCellType", 0);
        call("Settings", "reset");
        // The copy is taken only on the first call, before any override, so every later restore is
        // of the untouched table.
        if (cellTypes == null) cellTypes = ((short[]) get("EasingTable", "cellTypes")).clone();
        // Level data types: 2 is indestructible (turns into itself), 3 turns into 4.
        short[] types = (short[]) get("EasingTable", "cellTypes");
        System.arraycopy(cellTypes, 0, types, 0, types.length);
        // Each entry packs the type a brick turns into in the bits from 3 up: (2 << 3) | 1 is 17,
        // and (4 << 3) | 1 is 33.
        types[2] = (2 << 3) | 1;
        types[3] = (4 << 3) | 1;
    }

    static int[] ints(String cls, String field) throws Exception {
        return (int[]) get(cls, field);
    }

    static int px(String m) throws Exception {
        return (Integer) call("EasingTable", m);
    }

    /**
     * Puts ball slot 0 in play with state 1, at the given position and velocity, with speed level
     * 2.
     */
    static void ball(int x, int y, int vx, int vy) throws Exception {
        ints("EasingTable", "ballState")[0] = 1;
        ints("EasingTable", "ballX")[0] = x;
        ints("EasingTable", "ballY")[0] = y;
        ints("EasingTable", "ballVelX")[0] = vx;
        ints("EasingTable", "ballVelY")[0] = vy;
        ints("EasingTable", "ballSpeedLevel")[0] = 2;
    }

    static void step() throws Exception {
        // One update of the field with all four flags false.
        call("EasingTable", "update", false, false, false, false);
    }

    @Test
    public void ballBouncesOffWallsCeilingAndPaddleAndIsLostBelow() throws Exception {
        // Each wall case places the ball just inside that edge, moving toward it, and one update
        // must reverse that velocity component.
        ball(2100, 40000, -100, 50);
        step();
        assertTrue("left wall", ints("EasingTable", "ballVelX")[0] > 0);
        ball(71000, 40000, 100, 50);
        step();
        assertTrue("right wall", ints("EasingTable", "ballVelX")[0] < 0);
        ball(36000, 1600, 1, -100);
        step();
        assertTrue("ceiling", ints("EasingTable", "ballVelY")[0] > 0);

        // The paddle centre in field units. The ball is placed half a width above the paddle row
        // plus 100, falling, so one update brings it onto the paddle.
        int padX = px("getPaddleX") * num("EasingTable", "xScale");
        int padY = px("getPaddleRow") * num("EasingTable", "yScale");
        int half = num("EasingTable", "halfWidth");
        ball(padX, padY - half + 100, 1, 100);
        step();
        assertTrue("the paddle centre sends the ball straight up", ints("EasingTable", "ballVelY")[0] <= -190
                && Math.abs(ints("EasingTable", "ballVelX")[0]) < 20);
        // 5000 units right of the centre, the bounce must lean to the right.
        ball(padX + 5000, padY - half + 100, 1, 100);
        step();
        assertTrue("the right side sends it right", ints("EasingTable", "ballVelX")[0] > 50);

        ((boolean[]) get("Settings", "itemActive"))[6] = true;
        // With power-up 6 on, a ball far below the paddle (y 89000) is dropped; its slot clears
        // and, since it was the only ball, the power-up ends too.
        ball(36000, 89000, 1, 200);
        step();
        assertEquals("lost below the paddle", 0, ints("EasingTable", "ballState")[0]);
        assertFalse("losing the last ball ends the power-ups", ((boolean[]) get("Settings", "itemActive"))[6]);
    }

    @Test
    public void bricksBreakScoreAndFireballsPierce() throws Exception {
        // revealCell(0, i) is a hit by ball 0, so ballState[0] decides the kind of hit. With state
        // 1, a type 1 brick is removed and scores 50.
        short[] cells = ((short[][]) get("EasingTable", "cellLayers"))[0];
        int[] state = ints("EasingTable", "ballState");
        state[0] = 1;
        cells[30] = 1;
        cells[31] = 1;
        int score = num("LevelState", "score");
        int cleared = num("LevelState", "bricksBroken");
        call("EasingTable", "revealCell", 0, 30);
        assertEquals("a ball hit scores 50", score + 50, num("LevelState", "score"));
        assertEquals(0, cells[30]);
        assertEquals(cleared + 1, num("LevelState", "bricksBroken"));
        // Hitting type 1 again right after scores 60 more, 110 in all. lastCellType is cleared
        // before the fireball hit below so that hit is not counted as a combo.
        call("EasingTable", "revealCell", 0, 31);
        assertEquals("the same type again is a combo", score + 110, num("LevelState", "score"));

        cells[40] = 3;
        // Type 3 uses the override from emptyField and becomes 4 without scoring.
        call("EasingTable", "revealCell", 0, 40);
        assertEquals("type 3 turns into type 4", 4, cells[40]);
        assertEquals(score + 110, num("LevelState", "score"));

        // State 2 is a fireball moving up at -200. A type 1 brick scores 100 (210 in all) and the
        // ball stays a fireball, while the indestructible type 2 turns it back to state 1 and
        // slows it to -100.
        state[0] = 2;
        ints("EasingTable", "ballVelY")[0] = -200;
        set("EasingTable", "lastCellType", 0);
        cells[50] = 1;
        call("EasingTable", "revealCell", 0, 50);
        assertEquals("a fireball scores 100", score + 210, num("LevelState", "score"));
        assertEquals("and goes on through", 2, state[0]);
        cells[51] = 2;
        call("EasingTable", "revealCell", 0, 51);
        assertEquals("an indestructible brick stays", 2, cells[51]);
        assertEquals("and puts the fire out", 1, state[0]);
        assertEquals(-100, ints("EasingTable", "ballVelY")[0]);

        // Bits from 8 up mark an item: mark 3 on a type 1 brick (1 | 3 << 8, that is 769) drops
        // item type 21 into slot 0.
        cells[60] = 1 | (3 << 8);
        call("EasingTable", "revealCell", 0, 60);
        assertEquals("a marked brick drops its item", 21, ints("Settings", "itemType")[0]);

        ((short[]) get("EasingTable", "cellTypes"))[5] = 2;
        // Type 5 is given table entry 2 for this check. Cell 143 is hit with -2 instead of a ball
        // index, with a type 1 brick eleven cells before it at 132.
        cells[143] = 5;
        cells[132] = 1;
        call("EasingTable", "revealCell", -2, 143);
        assertEquals("an exploding brick in the bottom left corner goes", 0, cells[143]);
    }

    @Test
    public void dialogsAndItemsAreDrawnFromInsideTheirImages() throws Exception {
        set("GameScreen", "lastError", null);
        // lastError is cleared first, and the check is that it is still null after the dialog with
        // a P$ text and item 5 are updated and drawn.
        call("DialogBox", "showMessage", "P$Message");
        call("DialogBox", "updateAndDraw");
        call("DialogBox", "reset");
        assertNull("the lower half of the dialog image", get("GameScreen", "lastError"));
        call("Settings", "spawnItem", 100, 100, 5);
        call("Settings", "updateItems");
        assertNull("the timer item's cell of the sheet", get("GameScreen", "lastError"));
    }

    /** Drops an item onto the paddle and lets the item update catch it. */
    static void catchItem(int type) throws Exception {
        // The item is spawned at the paddle's position plus the offsets 23 and 66, so a single
        // updateItems catches it and frees slot 0.
        call("Settings", "spawnItem", 23 + px("getPaddleX"), 66 + px("getPaddleRow"), type);
        call("Settings", "updateItems");
        assertEquals("caught", 0, ints("Settings", "itemType")[0]);
    }

    @Test
    public void caughtItemsTakeEffect() throws Exception {
        boolean[] active = (boolean[]) get("Settings", "itemActive");
        set("LevelState", "coins", 5);
        int score = num("LevelState", "score");
        int coins = num("Progress", "coinCount");
        // Coins start at 5: a coin (type 1) makes 6 and adds 100 points and one to the saved
        // count. For the other items the type passed is the kind plus 2, as the messages pair
        // them.
        catchItem(1);
        assertEquals("coin", score + 100, num("LevelState", "score"));
        assertEquals(6, num("LevelState", "coins"));
        assertEquals(coins + 1, num("Progress", "coinCount"));
        catchItem(16);
        // Kind 14 takes 4 coins (6 to 2), and a second take stops at 0 instead of going to -2.
        assertEquals("kind 14 takes 4 coins", 2, num("LevelState", "coins"));
        catchItem(16);
        assertEquals("not below 0", 0, num("LevelState", "coins"));

        int lives = num("LevelState", "ballsLeft");
        catchItem(9);
        assertEquals("kind 7 gives a ball", lives + 1, num("LevelState", "ballsLeft"));
        set("EasingTable", "paddleSpeed", 3);
        // Speed 3 plus two speed-ups stays at 4, so the second catch shows the limit.
        catchItem(3);
        catchItem(3);
        assertEquals("kind 1 speeds the paddle up to 4", 4, num("EasingTable", "paddleSpeed"));

        // A step before and after the catch lets the paddle span be measured without and with the
        // wide paddle.
        step();
        int span = px("getPaddleSpan");
        catchItem(8);
        step();
        assertTrue("kind 6 widens", active[6] && px("getPaddleSpan") > span);
        catchItem(18);
        assertFalse("kind 16 cancels it", active[6] || active[16]);

        catchItem(15);
        assertTrue("kind 13 is timed", active[13]);
        ((long[]) get("Settings", "itemExpiry"))[13] = 0;
        call("Settings", "updateItems");
        assertFalse("and runs out", active[13]);
    }

    @Test
    public void levelIsClearWhenOnlyIndestructibleBricksAndNoBallsRemain() throws Exception {
        // The emptied field is clear. Each later line adds one thing that must stop that: a layer
        // 1 brick, a ball in play, or Music.active. A type 2 brick does not, since type 2 is
        // indestructible here.
        short[][] cells = (short[][]) get("EasingTable", "cellLayers");
        assertTrue((Boolean) call("EasingTable", "isLevelClear"));
        cells[1][20] = 1;
        assertFalse("a brick in layer 1 counts", (Boolean) call("EasingTable", "isLevelClear"));
        cells[1][20] = 0;
        cells[0][20] = 2;
        assertTrue("indestructible bricks do not", (Boolean) call("EasingTable", "isLevelClear"));
        ball(36000, 40000, 1, 1);
        assertFalse("a ball in play", (Boolean) call("EasingTable", "isLevelClear"));
        ints("EasingTable", "ballState")[0] = 0;
        set("Music", "active", true);
        assertFalse("the genie still about", (Boolean) call("EasingTable", "isLevelClear"));
    }
}
