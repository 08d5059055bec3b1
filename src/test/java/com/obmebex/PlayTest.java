/*
 * Plays one story level through the emulator's canvas with key and pointer events. startLevel
 * walks from the language menu through the music question, the title, the main menu and the story
 * dialogs to the first level, and PlayRulesTest reuses it. The tests run in name order on that one
 * level, each starting where the previous one left the game: moving and launching, a fireball,
 * items, the genie and clearing the field. Screen x positions are derived from the field arrays as
 * offsetX plus 23 plus the field x divided by xScale.
 */
package com.obmebex;

import static com.obmebex.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The play field: one level of the story, played with keys and the pointer. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    @BeforeClass
    public static void startLevel() throws Exception {
        // FIRE answers the language menu and the music question, the pause lets the title accept a
        // key, and two FIREs on the main menu pick Play and Story. fireUntil then pages through
        // the dialogs to state 1795 and on to 1025.
        start();
        waitFor("language", () -> screen() == 6, 20000);
        menuKey(-5);
        waitFor("music question", () -> screen() == 7, 10000);
        menuKey(-5);
        waitFor("title", () -> screen() == 5, 10000);
        Thread.sleep(500);
        key(-5);
        waitFor("main menu", () -> screen() == 4, 10000);
        menuKeys(-5, -5);
        fireUntil(1795);
        fireUntil(1025);
        // A negative selectedLevel is taken as the sign that the bricks are up.
        waitFor("the bricks", () -> num("LevelState", "selectedLevel") < 0, 10000);
    }

    /** Presses FIRE until the game state machine reaches the state (dialog pages, level info). */
    static void fireUntil(int state) throws Exception {
        // FIRE is pressed only in states 1792, 1795 and 1797, the dialog states named by the waits
        // in these tests; in any other state the loop just waits, for at most 30 s overall.
        long end = System.currentTimeMillis() + 30000;
        while (gsm() != state) {
            assertTrue("state " + state + " not reached, at " + gsm(), System.currentTimeMillis() < end);
            if (gsm() == 1792 || gsm() == 1795 || gsm() == 1797) key(-5); else Thread.sleep(100);
        }
    }

    static int gsm() throws Exception {
        return num("GameStateMachine", "currentState");
    }

    static int paddleX() throws Exception {
        // Screen x of the paddle: the field offset, plus 23, plus the paddle's field x.
        return num("LevelState", "offsetX") + 23 + (Integer) call("EasingTable", "getPaddleX");
    }

    static int[] ints(String cls, String field) throws Exception {
        return (int[]) get(cls, field);
    }

    static Object canvas() throws Exception {
        return get("GameHost", "canvas");
    }

    /** Index of the first ball in play, or -1. */
    static int ball() throws Exception {
        int[] state = ints("EasingTable", "ballState");
        for (int i = 0; i < state.length; i++) if (state[i] != 0) return i;
        return -1;
    }

    static void launch() throws Exception {
        waitFor("a launch", () -> {
            // FIRE is pressed only while no ball is in play, so a missed press is retried but no
            // second launch is made.
            if (ball() < 0) key(-5);
            return ball() >= 0;
        }, 8000);
    }

    static void hold(int code) throws Exception {
        call(canvas(), "keyPressed", code);
        Thread.sleep(700);
        call(canvas(), "keyReleased", code);
        Thread.sleep(200);
    }

    /** Keeps a finger on the field at the given x (a drag moves the touch target). */
    static void steer(int x) throws Exception {
        call(canvas(), "pointerDragged", x, 300);
    }

    @Test
    public void a_playLevelWithKeysAndPointer() throws Exception {
        // LEFT held for 700 ms must move the paddle more than 20 px, and the paddle must not drift
        // after the key is released.
        int x = paddleX();
        hold(-3);
        int left = paddleX();
        assertTrue("LEFT moves the paddle left", left < x - 20);
        Thread.sleep(300);
        assertEquals("the paddle stays where the keys left it", left, paddleX());
        hold(-4);
        assertTrue("RIGHT moves the paddle right", paddleX() > left + 20);

        // A press at x 100 must pull the paddle under the finger, to within 8 px.
        call(canvas(), "pointerPressed", 100, 300);
        waitFor("the paddle under the finger", () -> Math.abs(paddleX() - 100) <= 8, 3000);
        call(canvas(), "pointerReleased", 100, 300);

        int lives = num("LevelState", "ballsLeft");
        launch();
        assertEquals("a launch uses a ball", lives - 1, num("LevelState", "ballsLeft"));
        waitFor("a brick broken", () -> num("LevelState", "score") >= 50 && num("LevelState", "bricksBroken") > 0, 8000);
        // Counts the bricks in cells 22 to 32 of layer 0; fewer than 11 means one there was
        // broken.
        short[] row2 = ((short[][]) get("EasingTable", "cellLayers"))[0];
        int left2 = 0;
        for (int c = 22; c < 33; c++) if (row2[c] != 0) left2++;
        assertTrue("the hit brick is gone", left2 < 11);
    }

    @Test
    public void b_chargeAndFireAFireball() throws Exception {
        // Keeps a finger down and steers the paddle under where the ball will come down. When a
        // falling ball is 100 to 250 px above the paddle row and within 20 px of it, DOWN is held
        // until the bounce, and the result is a fireball if the ball's state is then 2. Misses are
        // retried until 30 s pass.
        Object cv = canvas();
        call(cv, "pointerPressed", paddleX(), 300);
        boolean fire = false;
        long end = System.currentTimeMillis() + 30000;
        while (!fire && System.currentTimeMillis() < end) {
            int b = ball();
            if (b < 0) {
                launch();
                continue;
            }
            int bx = num("LevelState", "offsetX") + 23 + ints("EasingTable", "ballX")[b] / num("EasingTable", "xScale");
            int by = ints("EasingTable", "ballY")[b] / num("EasingTable", "yScale");
            int above = (Integer) call("EasingTable", "getPaddleRow") - by;
            int vy = ints("EasingTable", "ballVelY")[b];
            // Projects x along the velocity ratio: vx 100, vy 200 and 150 px above add 75.
            if (vy > 0) bx += ints("EasingTable", "ballVelX")[b] * above / vy; // where it comes down
            if (vy > 0 && above > 100 && above < 250 && Math.abs(bx - paddleX()) < 20) {
                call(cv, "keyPressed", -2);
                // Waits until the ball is lost or moving up, that is, past the bounce.
                waitFor("the ball back", () -> ball() < 0 || ints("EasingTable", "ballVelY")[ball()] < 0, 5000);
                fire = ball() >= 0 && ints("EasingTable", "ballState")[ball()] == 2;
                call(cv, "keyReleased", -2);
                if (!fire) Thread.sleep(300);
            } else {
                steer(bx);
                Thread.sleep(20);
            }
        }
        call(cv, "pointerReleased", 0, 300);
        assertTrue("a charged paddle turns the ball into a fireball", fire);
    }

    /** Follows the items falling now with a finger until none of them is left (bricks may drop more). */
    static void catchItems() throws Exception {
        call(canvas(), "pointerPressed", paddleX(), 300);
        int[] type = ints("Settings", "itemType");
        int[] ix = ints("Settings", "itemX");
        // Only the items falling at the start are followed, so drops from bricks broken meanwhile
        // do not keep the wait going.
        boolean[] falling = new boolean[20];
        for (int i = 0; i < 20; i++) falling[i] = type[i] != 0;
        waitFor("the items caught", () -> {
            for (int i = 0; i < 20; i++) if (falling[i] && type[i] != 0) {
                // The item's x shifted right by 2, plus 8 and the field offset, is where the
                // finger goes: itemX 600 gives 158 plus offsetX.
                steer(num("LevelState", "offsetX") + (ix[i] >> 2) + 8);
                return false;
            }
            return true;
        }, 6000);
        call(canvas(), "pointerReleased", 0, 300);
    }

    @Test
    public void c_catchCoinsAndPowerUps() throws Exception {
        int score = num("LevelState", "score");
        int coins = num("LevelState", "coins");
        // Type 1 at field position 150,150 is a coin, and type 8 below is kind 6.
        call("Settings", "spawnItem", 150, 150, 1);
        catchItems();
        assertTrue("a coin scores 100", num("LevelState", "score") >= score + 100);
        assertEquals("a coin counts on the HUD", coins + 1, num("LevelState", "coins"));
        call("Settings", "spawnItem", 250, 150, 8);
        catchItems();
        // Read at once (losing the last ball ends every power-up); its name shows for 1.5 s.
        assertTrue("kind 6, the wide paddle", ((boolean[]) get("Settings", "itemActive"))[6]
                || num("LevelState", "messageIndex") == 6);
    }

    @Test
    public void d_hitTheGenie() throws Exception {
        // The placeholder levels carry no genie flag: arm it as a level with the flag does on load.
        call("Music", "reset", false);
        set("Music", "nextTime", (Long) call("Clock", "nowMillis"));
        // With nextTime set to now, the genie is due at once, so its tutorial (state 1792) appears
        // and fireUntil returns to play.
        waitFor("the genie and its tutorial", () -> gsm() == 1792, 10000);
        fireUntil(1025);
        // Music state 1 or 2 is the genie in place.
        waitFor("the genie in place", () -> num("Music", "state") == 1 || num("Music", "state") == 2, 10000);
        launch();
        int score = num("LevelState", "score");
        waitFor("the genie hit", () -> {
            // Puts a slow ball on the genie each frame, as a ball flying at it does.
            int b = Math.max(ball(), 0);
            // Slot 0 is used when no ball is in play. The ball is put 13 px left of and 45 px
            // above the genie's position, in field units, moving slowly up, until Music.active
            // goes false.
            ints("EasingTable", "ballX")[b] = (num("Music", "posX") - 13) * num("EasingTable", "xScale");
            ints("EasingTable", "ballY")[b] = (num("Music", "posY") - 45) * num("EasingTable", "yScale");
            ints("EasingTable", "ballVelX")[b] = 1;
            ints("EasingTable", "ballVelY")[b] = -100;
            return !(Boolean) get("Music", "active");
        }, 5000);
        assertTrue("a hit scores at least 500", num("LevelState", "score") >= score + 500);
    }

    @Test
    public void e_levelEndsWhenTheFieldIsClear() throws Exception {
        // Every brick in layer 0 is removed with revealCell(-2, c). The finger then follows the
        // ball until the state machine reaches 2048, the level end, with 45 s allowed.
        call(canvas(), "pointerPressed", paddleX(), 300);
        short[] layer = ((short[][]) get("EasingTable", "cellLayers"))[0];
        for (int c = 0; c < layer.length; c++) if (layer[c] != 0) call("EasingTable", "revealCell", -2, c);
        waitFor("the level end", () -> {
            int b = ball();
            if (b >= 0) steer(num("LevelState", "offsetX") + 23 + ints("EasingTable", "ballX")[b] / num("EasingTable", "xScale"));
            return gsm() == 2048;
        }, 45000);
    }
}
