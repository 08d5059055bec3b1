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
 * The campaign flow (jobs 4-7, 12-18, 23): menus to the map, levels to their results, the end
 * screens. One game session; every test starts and ends at the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {

    @BeforeClass
    public static void launch() throws Exception {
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

    /** Leaves a game through the pause menu (job 18) when a test stopped inside one. */
    @Before
    public void mainMenu() throws Exception {
        if (screen() == 2) {
            key(-6);
            waitFor("pause menu", () -> menu() == 10, 5000);
            menuKeys(-2, -2, -2, -2, -5);
            menuKey(-5);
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

    /** Presses FIRE until the state machine reaches the state (dialog pages, info, results). */
    static void fireUntil(int state) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!in(state)) {
            assertTrue("state " + state + " not reached, at " + gsm(), System.currentTimeMillis() < end);
            key(-5);
        }
    }

    /** A short key tap, for stepping along the map. */
    static void tap(int code) throws Exception {
        Object canvas = get("GameHost", "canvas");
        call(canvas, "keyPressed", code);
        Thread.sleep(150);
        call(canvas, "keyReleased", code);
        Thread.sleep(100);
    }

    /** Main menu, Play, Story (and Continue when the menu offers it), through any dialog to the map. */
    static void toMap() throws Exception {
        menuKeys(-5, -5);
        waitFor("the game or menu 1", () -> screen() == 2 || menu() == 1, 5000);
        if (screen() == 4) menuKey(-5);
        waitFor("the game", () -> screen() == 2, 5000);
        fireUntil(1795);
    }

    /** Level info, FIRE to play, then waits for a ball in play. */
    static void startLevel() throws Exception {
        fireUntil(1797);
        fireUntil(1025);
        waitFor("a ball in play", () -> num("LevelState", "visibleCount") > 0, 10000);
    }

    /** Clears the field through the game's own state, as breaking every brick would. */
    static void clearField(boolean bonus) throws Exception {
        short[][] cells = (short[][]) get("EasingTable", "cellLayers");
        Arrays.fill(cells[0], (short) 0);
        Arrays.fill(cells[1], (short) 0);
        Arrays.fill((int[]) get("EasingTable", "enemyState"), 0);
        if (bonus) set("Music", "lives", 0); else set("Music", "active", false);
    }

    static short[] stars() throws Exception {
        return (short[]) get("Progress", "levelStats");
    }

    /** An int of the saved "FRWB2R" record at the byte offset. */
    static int saved(int offset) throws Exception {
        byte[] b = (byte[]) call("RmsStorage", "read", "FRWB2R");
        return (b[offset] & 255) << 24 | (b[offset + 1] & 255) << 16 | (b[offset + 2] & 255) << 8 | b[offset + 3] & 255;
    }

    /** Writes progress as a long campaign would leave it: levels 0..last-1 with 3 stars each. */
    static void seedProgress(int last) throws Exception {
        short[] s = stars();
        for (int i = 0; i < last; i++) s[i] = 0x307;
        s[last] = -256;
        set("Progress", "highestLevel", last);
        set("Progress", "tutorialDone", true);
        call("Progress", "saveProgress");
    }

    @Test
    public void t01QuickPlayRunsRandomLevelsUntilTheBallsRunOut() throws Exception {
        menuKeys(-5, -2, -5);
        waitGsm(1025);
        assertEquals(10, num("LevelState", "health"));
        waitFor("a ball in play", () -> num("LevelState", "visibleCount") > 0, 10000);
        set("LevelState", "score", 300);
        clearField(false);
        waitFor("the next random level", () -> num("LevelState", "comboCount") == 300 && in(1025), 10000);
        set("LevelState", "health", (short) 0);
        waitGsm(1280);
        key(-5);
        waitFor("main menu", () -> screen() == 4 && menu() == 0, 5000);
        assertEquals(300, ((int[]) get("Progress", "highScores"))[3]);
    }

    @Test
    public void t02StartCampaignShowsTheIntroDialogThenTheMap() throws Exception {
        menuKeys(-5, -5);
        waitGsm(1792);
        fireUntil(1795);
        assertTrue((Boolean) get("Progress", "tutorialDone"));
        assertEquals(1, saved(196));
    }

    @Test
    public void t03FinishLevelCountsStarsUnlocksAndSaves() throws Exception {
        toMap();
        startLevel();
        clearField(false);
        waitGsm(2048);
        key(-5);
        waitGsm(2049);
        fireUntil(1795);
        assertEquals(3, stars()[0] >> 8);
        assertEquals(7, stars()[0] & 7);
        assertEquals(3, num("Progress", "highestLevel"));
        assertEquals(3, saved(20));
        assertEquals(0x307, saved(28));
    }

    @Test
    public void t04MapStepsOnlyOntoOpenLevels() throws Exception {
        toMap();
        for (int i = 0; i < 5; i++) tap(-4);
        assertEquals(3, num("GameStateMachine", "levelIndex"));
        tap(-3);
        fireUntil(1797);
        assertEquals(2, num("GameStateMachine", "selectedLevel"));
    }

    @Test
    public void t05LevelInfoGoesBackOrStartsTheLevel() throws Exception {
        toMap();
        fireUntil(1797);
        key(-7);
        waitGsm(1795);
        fireUntil(1797);
        fireUntil(1025);
        assertTrue(num("LevelState", "health") > 0);
    }

    @Test
    public void t06PauseAndResume() throws Exception {
        toMap();
        startLevel();
        key(-6);
        waitFor("pause menu", () -> screen() == 4 && menu() == 10, 5000);
        int ticks = num("LevelState", "tickCounter");
        Thread.sleep(300);
        assertEquals(ticks, num("LevelState", "tickCounter"));
        menuKey(-5);
        waitFor("the game", () -> screen() == 2, 5000);
        assertEquals(1025, gsm());
        waitFor("play going on", () -> num("LevelState", "tickCounter") > ticks, 5000);
    }

    @Test
    public void t07QuitToTheMainMenu() throws Exception {
        toMap();
        key(-6);
        waitFor("pause menu", () -> menu() == 10, 5000);
        menuKeys(-2, -2, -2, -2, -5);
        assertEquals(12, menu());
        menuKey(-5);
        waitFor("main menu", () -> screen() == 4 && menu() == 0, 5000);
        assertFalse((Boolean) get("GameScreen", "paused"));
    }

    @Test
    public void t08ContinueSkipsTheIntroAndKeepsTheOpenLevels() throws Exception {
        menuKeys(-5, -5);
        waitFor("menu 1", () -> menu() == 1, 5000);
        menuKey(-5);
        waitFor("the map", () -> in(1795) || in(1792), 10000);
        assertEquals(1795, gsm());
        assertFalse((Boolean) call("LevelData", "isLocked", 3));
    }

    @Test
    public void t09NewCampaignErasesTheProgress() throws Exception {
        menuKeys(-5, -5);
        waitFor("menu 1", () -> menu() == 1, 5000);
        menuKeys(-2, -5);
        waitFor("confirm", () -> menu() == 13, 5000);
        menuKey(-5);
        waitGsm(1792);
        assertEquals(0, num("Progress", "highestLevel"));
        assertTrue((Boolean) call("LevelData", "isLocked", 1));
        assertEquals(0, saved(20));
        fireUntil(1795);
    }

    @Test
    public void t10BonusLevelSetsTheCheckpointAndOpensTheNextGroup() throws Exception {
        seedProgress(5);
        toMap();
        for (int i = 0; i < 5; i++) tap(-4);
        fireUntil(1797);
        fireUntil(1792);
        fireUntil(1025);
        waitFor("a ball in play", () -> num("LevelState", "visibleCount") > 0, 10000);
        clearField(true);
        waitFor("message 25", () -> gsm() == 1792, 20000);
        fireUntil(1795);
        assertEquals(6, num("Progress", "starCount"));
        assertFalse((Boolean) call("LevelData", "isLocked", 6));
        assertEquals(3, stars()[5] >> 8);
    }

    @Test
    public void t11LastBonusLevelShowsTheEnding() throws Exception {
        seedProgress(29);
        toMap();
        for (int i = 0; i < 29; i++) tap(-4);
        assertEquals(29, num("GameStateMachine", "levelIndex"));
        fireUntil(1797);
        fireUntil(1792);
        fireUntil(1025);
        waitFor("a ball in play", () -> num("LevelState", "visibleCount") > 0, 10000);
        clearField(true);
        fireUntil(1792);
        fireUntil(1282);
        key(-5);
        waitFor("main menu", () -> screen() == 4 && menu() == 0, 5000);
        assertEquals(1, num("Progress", "hitCount"));
        assertEquals(1, saved(204));
    }

    @Test
    public void t12GameOverRecordsTheScoreAndRewindsToTheCheckpoint() throws Exception {
        set("Progress", "starCount", 12);
        call("Progress", "saveProgress");
        toMap();
        fireUntil(1797);
        fireUntil(1025);
        set("LevelState", "score", 700);
        set("LevelState", "health", (short) 0);
        waitGsm(1792);
        fireUntil(1281);
        key(-5);
        waitFor("main menu", () -> screen() == 4 && menu() == 0, 5000);
        // The out-of-balls dialog already adds the level's score to the total, and 1281 adds it again.
        assertEquals(1400, ((int[]) get("Progress", "highScores"))[0]);
        assertTrue((Boolean) call("LevelData", "isLocked", 1));
        assertFalse((Boolean) call("LevelData", "isLocked", 12));
        assertEquals(-256, stars()[12]);
        assertEquals(12, saved(20));
    }

    @Test
    public void t13ProgressSurvivesSaveAndLoad() throws Exception {
        short[] s = stars();
        s[3] = 0x20D;
        s[29] = -256;
        set("Progress", "highestLevel", 17);
        set("Progress", "maxLevel", 5);
        set("Progress", "highScores", new int[] {900, 500, 100, 70, 60, 50});
        set("Progress", "tutorialDone", true);
        set("Progress", "starCount", 12);
        set("LevelState", "comboCount", 4321);
        ((short[]) get("LevelState", "ammoCounts"))[1] = 7;
        call("Progress", "saveProgress");
        call("Progress", "reset", 30);
        assertTrue((Boolean) call("Progress", "loadProgress"));
        assertEquals(0x205, stars()[3]); // bits 3..7 are not kept
        assertEquals(-256, stars()[29]);
        assertEquals(17, num("Progress", "highestLevel"));
        assertEquals(17, num("Progress", "maxLevel"));
        assertArrayEquals(new int[] {900, 500, 100, 70, 60, 50}, (int[]) get("Progress", "highScores"));
        assertTrue((Boolean) get("Progress", "tutorialDone"));
        assertEquals(12, num("Progress", "starCount"));
        assertEquals(4321, num("Progress", "playTime"));
        assertEquals(7, num("Progress", "difficulty"));
    }

    @Test
    public void t14HighScoreTablesKeepThreeInOrder() throws Exception {
        set("Progress", "highScores", new int[] {0, 0, 0, 300, 200, 100});
        call("Progress", "insertHighScore", 200, 1);
        call("Progress", "insertHighScore", 50, 1);
        call("Progress", "insertHighScore", 0, 0);
        call("Progress", "insertHighScore", 400, 0);
        assertArrayEquals(new int[] {400, 0, 0, 300, 200, 200}, (int[]) get("Progress", "highScores"));
    }

    @Test
    public void t15LevelsOpenCloseAndTheStarGate() throws Exception {
        call("LevelState", "restartLevel");
        assertTrue((Boolean) call("LevelData", "isLocked", 7));
        call("LevelData", "setLevelCompleted", 7, true);
        assertFalse((Boolean) call("LevelData", "isLocked", 7));
        assertEquals(-256, stars()[7]);
        assertEquals(7, num("Progress", "highestLevel"));
        call("LevelData", "setLevelCompleted", 7, false);
        assertTrue((Boolean) call("LevelData", "isLocked", 7));
        assertEquals(6, num("Progress", "highestLevel"));
        assertTrue((Boolean) call("LevelData", "isLocked", 30));
        // Stars are the goal bits; the second group's gate (level 11) needs 28 of them.
        short[] s = stars();
        for (int i = 0; i < 9; i++) s[i] = 0x307;
        s[9] = 0x100;
        assertEquals(27, (int) (Integer) call("Progress", "countStars"));
        assertTrue((Boolean) call("LevelData", "canAffordLevel", 11));
        s[9] = 0x101;
        assertFalse((Boolean) call("LevelData", "canAffordLevel", 11));
    }
}
