/*
 * Plays the end of a campaign through. It seeds the saved progress so that level 29 is the next
 * open one and walks the map to it. It then clears that bonus field and taps through the closing
 * messages to the main menu. Finally it checks that the ending is recorded both in memory and in
 * the saved record.
 */
package com.obmebex;

import static com.obmebex.CampaignEndsTest.seedProgress;
import static com.obmebex.CampaignTest.*;
import static com.obmebex.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The ending: the last bonus level of a campaign written into the saved progress as
 * it would stand, continued from the menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignEndingTest {

    @BeforeClass
    public static void startTheGame() throws Exception {
        CampaignTest.startTheGame();
    }

    @Before
    public void noError() throws Exception {
        assertNull(get("GameScreen", "lastError"));
    }

    @Test
    public void t1LastBonusLevelShowsTheEnding() throws Exception {
        seedProgress(29);
        toMap();
        // Each -4 tap steps one open level forward on the map, so 29 taps from index 0 reach 29,
        // the level seedProgress left open.
        for (int i = 0; i < 29; i++) tap(-4);
        assertEquals(29, num("GameStateMachine", "levelIndex"));
        fireUntil(1797);
        fireUntil(1792);
        fireUntil(1025);
        launchBall();
        clearField(true);
        long end = System.currentTimeMillis() + 30000;
        while (!in(1792) && System.currentTimeMillis() < end) tap(-5); // past the genie's last hint
        fireUntil(1282);
        tap(-5);
        waitFor("main menu", () -> screen() == 4 && menu() == 0, 5000);
        assertEquals(1, num("Progress", "endingSeen"));
        // The saved record is read back from storage, so this passes only if the flag was written,
        // not just set.
        assertEquals(1, saved(204));
    }

}
