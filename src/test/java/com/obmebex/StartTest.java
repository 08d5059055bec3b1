/*
 * Drives the running game through the emulator as one ordered story. Tests run in name order, so
 * each starts where the previous one left off: a starts the MIDlet by keys, b restarts it and uses
 * the pointer, c rotates the display, d hides, pauses and resumes, e checks that preferences
 * survive in the record store, and z exits. The helpers send pointer events to the canvas with set
 * pauses between them, find menu item centres, and resize the display. The only shared state is
 * the single running emulator and its MIDlet.
 */
package com.obmebex;

import static com.obmebex.Emulator.*;
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/** Start (by keys and by pointer), rotation, interruptions, and the stores they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    static Object midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static Object canvas() throws Exception {
        return get("GameHost", "canvas");
    }

    /** A finger on the screen for a few frames. */
    static void touch(int x, int y, long millis) throws Exception {
        // Holds the press for the given time, then waits 150 ms after the release so the next
        // press starts clear of this one.
        call(canvas(), "pointerPressed", x, y);
        Thread.sleep(millis);
        call(canvas(), "pointerReleased", x, y);
        Thread.sleep(150);
    }

    /** Two presses under 300 ms apart; a press less than 450 ms after an earlier one would pair with that one. */
    static void doubleTap(int x, int y) throws Exception {
        Thread.sleep(500);
        call(canvas(), "pointerPressed", x, y);
        // The first press comes at 0 ms and touch presses again at about 120 ms, well under the
        // 300 ms limit.
        Thread.sleep(60);
        call(canvas(), "pointerReleased", x, y);
        Thread.sleep(60);
        touch(x, y, 250);
    }

    static int[] itemCentre(int item) throws Exception {
        int[] b = (int[]) get("MenuScreen", "itemBounds");
        // Each item takes five ints in itemBounds, and entries 1 to 3 are used here. For item 1,
        // with b[6]=20, b[7]=50 and b[8]=100, this gives (20+50, 50+6) = (70, 56).
        return new int[] {b[item * 5 + 1] + b[item * 5 + 3] / 2, b[item * 5 + 2] + 6};
    }

    static void settle() throws Exception {
        waitFor("the menu to settle", () -> (Boolean) get("MenuScreen", "itemsSettled"), 5000);
        // The extra 300 ms is a margin after the settled flag turns true and before input is sent.
        Thread.sleep(300);
    }

    static int frames() throws Exception {
        return num("GameScreen", "totalFrames");
    }

    static void rotate(int width, int height) throws Exception {
        ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, width, height));
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
        Thread.sleep(300);
    }

    @Test
    public void a_firstStartByKeysReachesTheMainMenu() throws Exception {
        start();
        // The first start gets 20 s, longer than the later waits.
        waitFor("language menu", () -> screen() == 6, 20000);
        menuKey(-5);
        waitFor("music question", () -> screen() == 7, 10000);
        menuKey(53);
        waitFor("title", () -> screen() == 5, 10000);
        Thread.sleep(300);
        key(-5);
        waitFor("main menu", () -> screen() == 4, 10000);
        assertEquals(0, num("MenuScreen", "currentScreen"));
        assertEquals("no WAP-LINK: six items", 6, num("MenuScreen", "itemCount"));
        assertTrue((Boolean) get("GameScreen", "musicOn"));
        // The assert below checks that back leaves the main menu in place.
        menuKey(-6);
        assertEquals("back does nothing on the main menu", 0, num("MenuScreen", "currentScreen"));
    }

    /** A second launch finds the saved language and asks only about music; the pointer then drives every step. */
    @Test
    public void b_restartSkipsLanguageAndPointerReachesTheMainMenu() throws Exception {
        call(midlet(), "destroyApp", true);
        call(midlet(), "startApp");
        // Screen 6 is accepted too, so a language menu that appears again fails the clear assert
        // below instead of timing out.
        waitFor("music question", () -> screen() == 7 || screen() == 6, 20000);
        assertEquals("the language menu is skipped", 7, screen());
        settle();
        int[] off = itemCentre(1);
        // A single press only moves the highlight. The item is not chosen.
        touch(off[0], off[1], 250);
        assertEquals("a press highlights", 1, num("MenuScreen", "selectedIndex"));
        int[] on = itemCentre(0);
        doubleTap(on[0], on[1]);
        waitFor("title", () -> screen() == 5, 5000);
        assertTrue((Boolean) get("GameScreen", "musicOn"));
        // The presses come at 0 and 400 ms: a 100 ms hold, then 150 ms inside touch, then 150 ms
        // here. That is above 300 ms, so the title stays.
        touch(180, 200, 100);
        Thread.sleep(150);
        touch(180, 200, 100);
        assertEquals("presses 400 ms apart are no tap", 5, screen());
        // The 500 ms wait inside doubleTap keeps its first press from pairing with the press at
        // 400 ms.
        doubleTap(180, 200);
        waitFor("main menu", () -> screen() == 4, 5000);
        settle();
        // This presses where the screen draws its left soft-key icon, taken from the game's own
        // coordinates.
        touch(num("GameScreen", "leftKeyX"), num("GameScreen", "leftKeyY"), 250);
        waitFor("the play menu from the OK icon", () -> num("MenuScreen", "currentScreen") == 14, 5000);
        settle();
        touch(num("GameScreen", "rightKeyX"), num("GameScreen", "rightKeyY"), 250);
        waitFor("back to the main menu from the back icon", () -> num("MenuScreen", "currentScreen") == 0, 5000);
    }

    @Test
    public void c_landscapeShowsTheWarningAndIgnoresKeys() throws Exception {
        settle();
        rotate(480, 360);
        // The count is taken after the rotation, so any frame drawn during the change is excluded.
        int before = frames();
        key(-2);
        assertTrue((Boolean) get("GameScreen", "landscape"));
        assertEquals("no screen logic runs", before, frames());
        assertEquals(0, num("MenuScreen", "selectedIndex"));
        rotate(360, 480);
        // The timeout is twice the 3 s hold, which leaves a margin.
        waitFor("frames again (the menu music restart holds one for 3 s)", () -> frames() > before + 3, 6000);
        assertFalse((Boolean) get("GameScreen", "landscape"));
        menuKey(-2);
        assertEquals(1, num("MenuScreen", "selectedIndex"));
        menuKey(-1);
    }

    @Test
    public void d_interruptionStopsAndResumes() throws Exception {
        waitFor("menu music", () -> (Boolean) call("MusicPlayer", "isPlaying"), 8000);
        call(canvas(), "hideNotify");
        waitFor("music to stop", () -> !(Boolean) call("MusicPlayer", "isPlaying"), 3000);
        call(canvas(), "showNotify");
        waitFor("music back", () -> (Boolean) call("MusicPlayer", "isPlaying"), 8000);

        call(midlet(), "pauseApp");
        // Waiting first keeps a late repaint from being counted as a frame drawn while paused.
        Thread.sleep(200); // a repaint the loop asked for just before may still land
        int paused = frames();
        Thread.sleep(400);
        assertEquals("no frames while paused", paused, frames());
        call(midlet(), "startApp");
        waitFor("frames again", () -> frames() > paused, 3000);

        menuKeys(-5, -5);
        // A state other than -1 shows that gameplay has begun, not just that screen 2 is up.
        waitFor("the campaign", () -> screen() == 2 && num("GameStateMachine", "currentState") != -1, 30000);
        call(midlet(), "pauseApp");
        // Pausing during play and resuming should land on the pause menu, not back in the game.
        call(midlet(), "startApp");
        waitFor("the pause menu", () -> screen() == 4 && num("MenuScreen", "currentScreen") == 10, 5000);
        assertTrue((Boolean) get("GameScreen", "paused"));
    }

    @Test
    public void e_preferencesSurviveInTheRmsRecord() throws Exception {
        set("GameScreen", "musicOn", false);
        set("GameScreen", "soundOn", true);
        ((int[]) get("GameScreen", "slotScore"))[2] = 77;
        ((String[][]) get("GameScreen", "slotNames"))[1][3] = "ABC";
        // Everything saved is then overwritten with other values, so the load below must restore
        // it from the record.
        call("PrefStore", "savePref");
        set("GameScreen", "languageCode", "XX");
        set("GameScreen", "musicOn", true);
        set("GameScreen", "soundOn", false);
        ((int[]) get("GameScreen", "slotScore"))[2] = 0;
        ((String[][]) get("GameScreen", "slotNames"))[1][3] = "";
        assertTrue((Boolean) call("PrefStore", "loadPref"));
        // The language comes back as the saved "EN", not the "XX" set after saving.
        assertEquals("EN", get("GameScreen", "languageCode"));
        assertFalse((Boolean) get("GameScreen", "musicOn"));
        assertTrue((Boolean) get("GameScreen", "soundOn"));
        assertEquals(77, ((int[]) get("GameScreen", "slotScore"))[2]);
        assertEquals("ABC", ((String[][]) get("GameScreen", "slotNames"))[1][3]);

        byte[] record = (byte[]) call("RmsStorage", "read", "RMS");
        // Only the first 10 bytes are kept, and loadPref must then report failure.
        call("RmsStorage", "write", "RMS", java.util.Arrays.copyOf(record, 10));
        assertFalse("a cut record counts as no preferences", (Boolean) call("PrefStore", "loadPref"));
        // The full record is written back so that z starts with valid preferences.
        call("RmsStorage", "write", "RMS", record);
    }

    @Test
    public void z_exitEndsTheMidlet() throws Exception {
        // Going through the quit question and answering with -5 must return to the main menu
        // without exiting.
        menuKeys(-2, -2, -2, -5);
        waitFor("quit question", () -> num("MenuScreen", "currentScreen") == 12, 5000);
        menuKey(-5);
        waitFor("main menu", () -> screen() == 4 && num("MenuScreen", "currentScreen") == 0, 5000);
        menuKeys(56, 56, 56, 56, 56, -5);
        waitFor("exit question", () -> num("MenuScreen", "currentScreen") == 4, 5000);
        menuKey(-7);
        // A null game field shows that the MIDlet has finished.
        waitFor("the MIDlet to end", () -> get("ObmeBex", "game") == null, 5000);
        int last = frames();
        Thread.sleep(300);
        // Equal counts 300 ms apart show that the frame loop has stopped.
        assertEquals("the frame loop is stopped", last, frames());
    }
}
