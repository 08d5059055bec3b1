/*
 * End-to-end tests of the campaign flow that drive the emulated game only through key events on
 * its canvas. They read or write its static fields by reflection. startTheGame goes once per class
 * from launch through the language and music screens and the title to the main menu. The tests
 * then run in name order, each taking the game from where the one before left it, so renaming,
 * reordering or skipping one can strand the next on the wrong screen. Helpers poll screen(),
 * menu() and gsm() rather than sleeping fixed times, and every wait has a timeout that turns a
 * stuck game into a failure.
 */
package com.obmebex;

import static com.obmebex.Emulator.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The campaign flow and the rules under it, in one game session:
 * each test goes on from where the one before left the game (the map or the main menu).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {

    @BeforeClass
    public static void startTheGame() throws Exception {
        start();
        waitFor("language", () -> screen() == 6, 20000);
        menuKey(-5);
        waitFor("music question", () -> screen() == 7, 10000);
        menuKey(-5);
        waitFor("title", () -> screen() == 5, 10000);
        Thread.sleep(500);
        key(-5);
        waitFor("main menu", () -> screen() == 4, 10000);
    }

    @Before
    public void noError() throws Exception {
        // lastError is never cleared here, so once set it fails every later test at its start as
        // well.
        assertNull(get("GameScreen", "lastError"));
    }

    /** Quits a game through the pause menu when the game is on. */
    static void mainMenu() throws Exception {
        // Only the game screen (2) needs quitting; from any other screen this just waits for the
        // main menu.
        if (screen() == 2) {
            tap(-6);
            waitFor("pause menu", () -> menu() == 10, 5000);
            // Four -2 taps and FIRE lead from the pause menu to the quit question, and FIRE there
            // confirms.
            menuTaps(-2, -2, -2, -2, -5);
            waitFor("quit question", () -> menu() == 12, 5000);
            menuTaps(-5);
        }
        waitFor("main menu", () -> screen() == 4 && menu() == 0, 10000);
    }

    static int gsm() throws Exception {
        return num("GameStateMachine", "currentState");
    }

    static int menu() throws Exception {
        return num("MenuScreen", "currentScreen");
    }

    /** The state machine has entered the state and has nothing pending (a new game starts pending 769). */
    static boolean in(int state) throws Exception {
        return gsm() == state && num("GameStateMachine", "pendingState") == state;
    }

    static void waitGsm(int state) throws Exception {
        waitFor("state " + state, () -> in(state), 20000);
    }

    /** Presses FIRE where the game waits for it until the state machine reaches the state. */
    static void fireUntil(int state) throws Exception {
        // The 30 seconds cover reaching the state as a whole, not each tap.
        long end = System.currentTimeMillis() + 30000;
        while (!in(state)) {
            assertTrue("state " + state + " not reached, at " + gsm(), System.currentTimeMillis() < end);
            // FIRE is tapped only in the message, map, level info, level result and end states;
            // elsewhere the loop just polls every 50 ms, so play itself is never disturbed. Since
            // FIRE on the map opens level info, fireUntil(1797) works from the map.
            if (in(1792) || in(1795) || in(1797) || in(2048) || in(2049) || in(1281) || in(1282)) tap(-5);
            else Thread.sleep(50);
        }
    }

    /** A short key tap (two frames or more). */
    static void tap(int code) throws Exception {
        Object canvas = get("GameHost", "canvas");
        call(canvas, "keyPressed", code);
        // Held 150 ms with 100 ms of quiet after, shorter than key() in Emulator (250 ms each), so
        // runs of taps go faster.
        Thread.sleep(150);
        call(canvas, "keyReleased", code);
        Thread.sleep(100);
    }

    /** Taps keys on a menu, each once its items have settled. */
    static void menuTaps(int... codes) throws Exception {
        for (int code : codes) {
            // Each code waits for settled items and no pending action or exit, so several codes in
            // one call reach successive menus in order.
            waitFor("the menu to settle", () -> (Boolean) get("MenuScreen", "itemsSettled")
                    && !(Boolean) get("MenuScreen", "actionPending") && !(Boolean) get("MenuScreen", "exitDone"), 5000);
            tap(code);
            // The extra wait after FIRE lets the menu begin to change, so the next settle check
            // does not pass on the old menu's flags.
            if (code == -5) Thread.sleep(150); // the menu starts to change
        }
    }

    /** Main menu, Play, Story (and Continue when a campaign was started), through any dialog to the map. */
    static void toMap() throws Exception {
        // A game already on the map is left there, which lets tests chain on the map without going
        // back through the menus.
        if (screen() == 2 && in(1795)) return;
        mainMenu();
        // With a saved campaign, Story opens menu 1 (see t08) and a third FIRE picks its first
        // item, Continue.
        if ((Boolean) get("Progress", "hasSavedState")) menuTaps(-5, -5, -5); else menuTaps(-5, -5);
        waitFor("the game", () -> screen() == 2, 5000);
        // fireUntil taps through any message on the way, such as the intro of a new campaign.
        fireUntil(1795);
    }

    /** Level info, FIRE to play, then waits for a ball in play. */
    static void startLevel() throws Exception {
        toMap();
        fireUntil(1797);
        fireUntil(1025);
        launchBall();
    }

    /** FIRE until a ball is in play. */
    static void launchBall() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // ballsInPlay stays 0 until a FIRE launches the ball; all taps share one 10-second limit.
        while (num("LevelState", "ballsInPlay") == 0) {
            assertTrue("no ball launched", System.currentTimeMillis() < end);
            tap(-5);
        }
    }

    /** Clears the field through the game's own state, as breaking every brick would. */
    static void clearField(boolean bonus) throws Exception {
        short[][] cells = (short[][]) get("EasingTable", "cellLayers");
        Arrays.fill(cells[0], (short) 0);
        Arrays.fill(cells[1], (short) 0);
        Arrays.fill((int[]) get("EasingTable", "ballState"), 0);
        // A bonus level is finished through Music.lives reaching 0, any other through Music.active
        // turning false.
        if (bonus) set("Music", "lives", 0); else set("Music", "active", false);
    }

    static short[] stars() throws Exception {
        return (short[]) get("Progress", "levelStats");
    }

    /** An int of the saved "FRWB2R" record at the byte offset. */
    static int saved(int offset) throws Exception {
        // Reads the record from storage, not memory, so checks built on this prove a save
        // happened; a missing store gives null and fails with a NullPointerException below.
        byte[] b = (byte[]) call("RmsStorage", "read", "FRWB2R");
        // Big-endian: bytes 00 00 00 03 at offset 20 give 3.
        return (b[offset] & 255) << 24 | (b[offset + 1] & 255) << 16 | (b[offset + 2] & 255) << 8 | b[offset + 3] & 255;
    }

    @Test
    public void t01QuickPlayRunsRandomLevelsUntilTheBallsRunOut() throws Exception {
        // FIRE opens Play, then -2 and FIRE pick its second item, Quick Play.
        menuTaps(-5, -2, -5);
        waitGsm(1025);
        assertEquals(10, num("LevelState", "ballsLeft"));
        launchBall();
        set("LevelState", "score", 300);
        clearField(false);
        // Clearing a quick-play field banks its 300 into totalScore and goes straight to the next
        // random level (1025) without a map.
        waitFor("the next random level", () -> num("LevelState", "totalScore") == 300 && in(1025), 10000);
        set("LevelState", "ballsLeft", (short) 0);
        // Out of balls, quick play ends in state 1280, and FIRE there returns to the main menu.
        waitGsm(1280);
        tap(-5);
        waitFor("main menu", () -> screen() == 4 && menu() == 0, 5000);
        // Quick-play scores go to the second table, indices 3 to 5 of highScores.
        assertEquals(300, ((int[]) get("Progress", "highScores"))[3]);
    }

    @Test
    public void t02StartCampaignShowsTheIntroDialogThenTheMap() throws Exception {
        menuTaps(-5, -5);
        // A new campaign shows the intro message (1792) before the map.
        waitGsm(1792);
        fireUntil(1795);
        assertTrue((Boolean) get("Progress", "hasSavedState"));
        // Offset 196 of the saved record reads 1 once a campaign has begun.
        assertEquals(1, saved(196));
    }

    @Test
    public void t03FinishLevelCountsStarsUnlocksAndSaves() throws Exception {
        startLevel();
        clearField(false);
        // A normal level ends through two result states, 2048 then 2049, before the map.
        waitGsm(2048);
        tap(-5);
        waitGsm(2049);
        fireUntil(1795);
        // Three stars in the high byte and all three goal bits in the low byte.
        assertEquals(0x307, stars()[0]);
        // Finishing level 0 opens levels up to index 3 at once; t04 relies on that.
        assertEquals(3, num("Progress", "highestLevel"));
        // Offsets 20 and 28 of the saved record mirror highestLevel and the first level's stats.
        assertEquals(3, saved(20));
        assertEquals(0x307, saved(28));
    }

    @Test
    public void t04MapStepsOnlyOntoOpenLevels() throws Exception {
        toMap();
        // Five steps forward stop at index 3, the highest open level, instead of going on to 5.
        for (int i = 0; i < 5; i++) tap(-4);
        assertEquals(3, num("GameStateMachine", "levelIndex"));
        // One step back, so FIRE opens the info of level 2.
        tap(-3);
        fireUntil(1797);
        assertEquals(2, num("GameStateMachine", "selectedLevel"));
    }

    @Test
    public void t05LevelInfoGoesBackOrStartsTheLevel() throws Exception {
        // After t04 the game already shows level info, so the map is entered only when run on its
        // own.
        if (!in(1797)) {
            toMap();
            fireUntil(1797);
        }
        // -7 leaves level info for the map.
        tap(-7);
        waitGsm(1795);
        fireUntil(1797);
        fireUntil(1025);
        assertTrue(num("LevelState", "ballsLeft") > 0);
    }

    @Test
    public void t06PauseAndResume() throws Exception {
        if (!in(1025)) startLevel();
        tap(-6);
        waitFor("pause menu", () -> screen() == 4 && menu() == 10, 5000);
        int ticks = num("LevelState", "tickCounter");
        Thread.sleep(300);
        // tickCounter is frozen while paused: no tick in 300 ms.
        assertEquals(ticks, num("LevelState", "tickCounter"));
        // FIRE on the pause menu's first item resumes the level in the same state, 1025.
        menuTaps(-5);
        waitFor("the game", () -> screen() == 2, 5000);
        assertEquals(1025, gsm());
        waitFor("play going on", () -> num("LevelState", "tickCounter") > ticks, 5000);
    }

    @Test
    public void t07QuitToTheMainMenu() throws Exception {
        // Quitting needs a game on screen, so the map is entered when the previous test left the
        // game elsewhere.
        if (screen() != 2) toMap();
        tap(-6);
        waitFor("pause menu", () -> menu() == 10, 5000);
        menuTaps(-2, -2, -2, -2, -5);
        waitFor("quit question", () -> menu() == 12, 5000);
        menuTaps(-5);
        waitFor("main menu", () -> screen() == 4 && menu() == 0, 5000);
        // Quitting clears the paused flag, so the next game does not start paused.
        assertFalse((Boolean) get("GameScreen", "paused"));
    }

    @Test
    public void t08ContinueSkipsTheIntroAndKeepsTheOpenLevels() throws Exception {
        mainMenu();
        // Play and Story lead to menu 1 here because a campaign is saved.
        menuTaps(-5, -5);
        waitFor("menu 1", () -> menu() == 1, 5000);
        menuTaps(-5);
        // Waits for either the map or a message, then asserts the map, so an intro shown wrongly
        // fails the assert instead of timing out.
        waitFor("the map", () -> in(1795) || in(1792), 10000);
        assertEquals(1795, gsm());
        // Level 3, opened in t03, is still open.
        assertFalse((Boolean) call("LevelData", "isLocked", 3));
    }

    @Test
    public void t09NewCampaignErasesTheProgress() throws Exception {
        mainMenu();
        menuTaps(-5, -5);
        waitFor("menu 1", () -> menu() == 1, 5000);
        // The second item of menu 1 starts a new campaign, which asks for confirmation (menu 13).
        menuTaps(-2, -5);
        waitFor("confirm", () -> menu() == 13, 5000);
        menuTaps(-5);
        waitGsm(1792);
        assertEquals(0, num("Progress", "highestLevel"));
        assertTrue((Boolean) call("LevelData", "isLocked", 1));
        // The erase reaches the saved record as well as memory.
        assertEquals(0, saved(20));
    }

    @Test
    public void t13ProgressSurvivesSaveAndLoad() throws Exception {
        short[] s = stars();
        s[3] = 0x20D;
        s[29] = -256;
        set("Progress", "highestLevel", 17);
        set("Progress", "maxLevel", 5);
        set("Progress", "highScores", new int[] {900, 500, 100, 70, 60, 50});
        set("Progress", "hasSavedState", true);
        set("Progress", "checkpoint", 12);
        set("LevelState", "totalScore", 4321);
        ((short[]) get("LevelState", "slotBalls"))[1] = 7;
        // Save, wipe the in-memory state with reset(30), then load it back from the record.
        call("Progress", "saveProgress");
        call("Progress", "reset", 30);
        assertTrue((Boolean) call("Progress", "loadProgress"));
        assertEquals(0x205, stars()[3]); // bits 3..7 are not kept
        assertEquals(-256, stars()[29]);
        assertEquals(17, num("Progress", "highestLevel"));
        // maxLevel loads as 17, the highestLevel value, not the 5 written above.
        assertEquals(17, num("Progress", "maxLevel"));
        assertArrayEquals(new int[] {900, 500, 100, 70, 60, 50}, (int[]) get("Progress", "highScores"));
        assertTrue((Boolean) get("Progress", "hasSavedState"));
        assertEquals(12, num("Progress", "checkpoint"));
        // totalScore and slotBalls[1] are saved and come back as bonusTotal and slot1Balls.
        assertEquals(4321, num("Progress", "bonusTotal"));
        assertEquals(7, num("Progress", "slot1Balls"));
    }

    @Test
    public void t14HighScoreTablesKeepThreeInOrder() throws Exception {
        set("Progress", "highScores", new int[] {0, 0, 0, 300, 200, 100});
        // Table 1 (indices 3 to 5) starts 300, 200, 100: a new 200 goes below the old 200 and
        // pushes 100 out, then 50 ranks below all three and is dropped.
        call("Progress", "insertHighScore", 200, 1);
        call("Progress", "insertHighScore", 50, 1);
        // Table 0 starts all zeros: a 0 leaves it unchanged, and 400 takes the top, giving 400, 0,
        // 0.
        call("Progress", "insertHighScore", 0, 0);
        call("Progress", "insertHighScore", 400, 0);
        assertArrayEquals(new int[] {400, 0, 0, 300, 200, 200}, (int[]) get("Progress", "highScores"));
    }

    @Test
    public void t15LevelsOpenCloseAndTheStarGate() throws Exception {
        call("LevelState", "restartLevel");
        assertTrue((Boolean) call("LevelData", "isLocked", 7));
        // Completing level 7 opens it, stores -256 for it and raises highestLevel to 7; undoing it
        // closes the level and lowers highestLevel to 6.
        call("LevelData", "setCompleted", 7, true);
        assertFalse((Boolean) call("LevelData", "isLocked", 7));
        assertEquals(-256, stars()[7]);
        assertEquals(7, num("Progress", "highestLevel"));
        call("LevelData", "setCompleted", 7, false);
        assertTrue((Boolean) call("LevelData", "isLocked", 7));
        assertEquals(6, num("Progress", "highestLevel"));
        // Index 30, one past level 29, the last one seeded by the ending test, reads as locked.
        assertTrue((Boolean) call("LevelData", "isLocked", 30));
        // Stars are the goal bits; the second group's gate (level 11) needs 28 of them.
        short[] s = stars();
        for (int i = 0; i < 9; i++) s[i] = 0x307;
        s[9] = 0x100;
        // Nine levels at 0x307 give 27 goal bits and 0x100 adds none, so the count is 27 and
        // canAffordLevel(11) holds.
        assertEquals(27, (int) (Integer) call("Progress", "countStars"));
        assertTrue((Boolean) call("LevelData", "canAffordLevel", 11));
        s[9] = 0x101;
        // 0x101 adds one goal bit for 28, and canAffordLevel(11) turns false.
        assertFalse((Boolean) call("LevelData", "canAffordLevel", 11));
    }
}
