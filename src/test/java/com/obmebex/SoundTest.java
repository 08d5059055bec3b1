/*
 * Checks the music through MusicPlayer's first slot: which sound's bytes it holds, its playState,
 * and the state of the MIDP Player behind it. The first test starts the game, hears the menu
 * track, turns music off and on in Options, and enters the first level to hear sound 2 in a new
 * track. The second test, which runs after it by name order, returns to the main menu and breaks
 * the track id. It then uses the canvas's hideNotify and showNotify to interrupt and resume,
 * checking that a failed load ends the play thread and that a later resume plays the menu music
 * again.
 */
package com.obmebex;

import static com.obmebex.Emulator.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Music: menu track, play track, music off, and the interruption. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
    private static final int STARTED = 400; // javax.microedition.media.Player.STARTED

    private static Object track() throws Exception {
        return ((Object[]) get("MusicPlayer", "players"))[0];
    }

    private static Object field(Object track, String name) throws Exception {
        // The declared field is made accessible first, so private fields of the track can be read
        // too.
        Field f = track.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(track);
    }

    /** Waits until slot 0 holds sound id's data and its player has started; returns the track. */
    private static Object awaitPlaying(int id) throws Exception {
        byte[] data = (byte[]) call("ResourceLoader", "loadBytes", id);
        // A track counts as this sound only when its mediaData equals the bytes loaded for the id
        // and its playState is 2. Its Player must then report STARTED.
        waitFor("track " + id + " to play", () -> track() != null && (Integer) field(track(), "playState") == 2
                && Arrays.equals(data, (byte[]) field(track(), "mediaData")), 10000);
        assertEquals(STARTED, call(field(track(), "player"), "getState"));
        return track();
    }

    private static void awaitStopped() throws Exception {
        // playState 1 together with a Player no longer STARTED is the stopped case.
        waitFor("the music to stop", () -> (Integer) field(track(), "playState") == 1
                && (Integer) call(field(track(), "player"), "getState") != STARTED, 5000);
    }

    @Test
    public void menuTrackThenPlayTrackAndMusicOffStopsIt() throws Exception {
        start();
        waitFor("language menu", () -> screen() == 6, 20000);
        menuKey(-5);
        waitFor("music question", () -> screen() == 7, 10000);
        menuKey(-5); // music on
        waitFor("title", () -> screen() == 5, 10000);
        Thread.sleep(500);
        key(-5);
        waitFor("main menu", () -> screen() == 4, 10000);
        awaitPlaying(1);

        menuKeys(-2, -5, -5); // Options, item 0: music off
        assertFalse((Boolean) get("GameScreen", "musicOn"));
        awaitStopped();
        menuKeys(-5, -6); // music on, back to the main menu: the menu track comes back
        Object menuTrack = awaitPlaying(1);

        menuKeys(-1, -5, -5); // Play, Story
        waitFor("intro dialog", () -> num("GameStateMachine", "currentState") == 1792, 20000);
        // FIRE is pressed through the intro pages, up to ten times 700 ms apart, stopping once
        // state 1795 is reached.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(700);
            if (num("GameStateMachine", "currentState") == 1795) break;
            key(-5);
        }
        Thread.sleep(500);
        key(-5); // the first level
        // Waits for state 1797 with the dialog fully shown before the FIRE that starts the level.
        waitFor("level goals", () -> num("GameStateMachine", "currentState") == 1797
                && (Boolean) get("DialogBox", "isFullyShown"), 10000);
        key(-5);
        waitFor("the level", () -> num("GameStateMachine", "currentState") == 1025, 10000);
        // The level's track must be sound 2 and a different track object from the menu's.
        assertNotSame(menuTrack, awaitPlaying(2));
    }

    @Test
    public void missingTrackEndsItsThreadAndInterruptionRestartsMenuMusic() throws Exception {
        key(-6); // pause, Quit, Main menu
        menuKeys(-2, -2, -2, -2, -5, -5);
        waitFor("main menu", () -> screen() == 4 && num("MenuScreen", "currentScreen") == 0, 10000);
        awaitPlaying(1);

        Object canvas = get("GameHost", "canvas");
        int[] ids = (int[]) get("MusicPlayer", "trackIds");
        // hideNotify must stop the music, as an interruption does.
        call(canvas, "hideNotify");
        awaitStopped();
        ids[0] = 999; // no such sound: the track cannot load
        call(canvas, "showNotify");
        // playState -1 marks the failed load, and after it no PlayTrackThread may still be alive.
        waitFor("the failed load", () -> (Integer) field(track(), "playState") == -1, 8000);
        waitFor("the play thread to end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().equals("com.obmebex.PlayTrackThread")), 3000);

        // With the id restored, a second interruption and resume must start the menu track again.
        ids[0] = 1;
        call(canvas, "hideNotify");
        call(canvas, "showNotify");
        awaitPlaying(1);
    }
}
