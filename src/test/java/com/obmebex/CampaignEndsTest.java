/*
 * Tests how a campaign goes on or ends, run in name order in the one game session that
 * CampaignTest.startTheGame opens. seedProgress fakes a long campaign by writing star values and
 * the highest level straight into Progress and saving them. This lets a test start at a late level
 * without playing the ones before it.
 */
package com.obmebex;

import static com.obmebex.CampaignTest.*;
import static com.obmebex.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * How a campaign goes on or ends: a bonus level, game over. A long campaign is
 * written into the saved progress as it would stand, then continued from the menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignEndsTest {

    @BeforeClass
    public static void startTheGame() throws Exception {
        CampaignTest.startTheGame();
    }

    @Before
    public void noError() throws Exception {
        assertNull(get("GameScreen", "lastError"));
    }

    /** Writes progress as a long campaign would leave it: levels 0..last-1 with 3 stars each. */
    static void seedProgress(int last) throws Exception {
        mainMenu();
        short[] s = stars();
        // 0x307 is what a level finished with three stars holds: the high byte is the star count
        // (t1 checks stars()[5] >> 8 == 3) and the low bits are goal bits.
        for (int i = 0; i < last; i++) s[i] = 0x307;
        // -256 (0xFF00 as a short) marks the level open with nothing won, the same value
        // setCompleted gives an opened level in CampaignTest.
        s[last] = -256;
        set("Progress", "highestLevel", last);
        set("Progress", "hasSavedState", true);
        call("Progress", "saveProgress");
    }

    @Test
    public void t1BonusLevelSetsTheCheckpointAndOpensTheNextGroup() throws Exception {
        seedProgress(5);
        toMap();
        for (int i = 0; i < 5; i++) tap(-4);
        fireUntil(1797);
        fireUntil(1792);
        fireUntil(1025);
        launchBall();
        clearField(true);
        waitFor("message 25", () -> gsm() == 1792, 20000);
        fireUntil(1795);
        // Finishing bonus level 5 moves the checkpoint to the next level and opens it.
        assertEquals(6, num("Progress", "checkpoint"));
        assertFalse((Boolean) call("LevelData", "isLocked", 6));
        assertEquals(3, stars()[5] >> 8);
    }

    @Test
    public void t2GameOverRecordsTheScoreAndRewindsToTheCheckpoint() throws Exception {
        mainMenu();
        set("Progress", "checkpoint", 12);
        call("Progress", "saveProgress");
        toMap();
        fireUntil(1797);
        fireUntil(1025);
        int total = num("LevelState", "totalScore");
        set("LevelState", "score", 700);
        set("LevelState", "ballsLeft", (short) 0);
        waitGsm(1792);
        fireUntil(1281);
        tap(-5);
        waitFor("main menu", () -> screen() == 4 && menu() == 0, 5000);
        // The 700 set on the level is added to the running total once, and the sum tops the
        // campaign table at index 0.
        assertEquals("the level's score counts once", total + 700, ((int[]) get("Progress", "highScores"))[0]);
        assertTrue((Boolean) call("LevelData", "isLocked", 1));
        assertFalse((Boolean) call("LevelData", "isLocked", 12));
        assertEquals(-256, stars()[12]);
        // Offset 20 of the saved record holds the highest open level, rewound to the checkpoint
        // 12.
        assertEquals(12, saved(20));
    }

    @Test
    public void t3OutOfBallsGoesOnWhileTheSecondSlotHoldsSome() throws Exception {
        toMap();
        fireUntil(1797);
        fireUntil(1025);
        ((short[]) get("LevelState", "slotBalls"))[2] = 3;
        set("LevelState", "ballsLeft", (short) 0);
        // Slot 2 still holds balls, so losing the last one leads back to level info (1797) instead
        // of game over.
        waitGsm(1792);
        fireUntil(1797);
        assertEquals(3, ((short[]) get("LevelState", "slotBalls"))[2]);
    }

}
