/*
 * Drives the game's menus end to end through the emulator, starting it once with a generated JAD
 * so the game's name, version and link are known. The tests run in name order and share one
 * running game: each test leaves it on the main menu (menu 0) for the next, and z_ runs last
 * because it ends the MIDlet. Game state is read and altered by reflection through the Emulator
 * helpers, and most steps wait on the screen and menu numbers rather than on fixed delays. A
 * message listener records the texts the emulator reports, and the last test searches them for the
 * opened link.
 */
package com.obmebex;

import static com.obmebex.Emulator.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.app.ui.Message;

/**
 * The menus, with a JAD that names the game and sets WAP-LINK, so the
 * main menu is Play, More games, Options, Help, High scores, About, Exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Filled by the listener registered in startWithJad; static, so it keeps every message for the
     * whole class run.
     */
    static final List<String> messages = new ArrayList<>();

    @BeforeClass
    public static void startWithJad() throws Exception {
        File jad = new File("target/menu-test.jad");
        try (FileWriter w = new FileWriter(jad)) {
            w.write("MIDlet-Name: ObmeBex\nMIDlet-Version: 1.0\nMIDlet-Vendor: obmebex\nWAP-LINK: example.com/games\n");
        }
        // Registered before the start so that messages sent during the launch are caught too.
        Message.addListener((level, title, text, t) -> messages.add(text));
        startWith("--propertiesjad", jad.getAbsolutePath());
        // Screen 6 is the first-run language menu; the long timeout covers the emulator's
        // start-up.
        waitFor("language menu", () -> screen() == 6, 20000);
    }

    static String savedLanguage() throws Exception {
        // The RMS record is read through RmsStorage, and its first item is a modified-UTF string
        // holding the language code.
        byte[] record = (byte[]) call("RmsStorage", "read", "RMS");
        return new DataInputStream(new ByteArrayInputStream(record)).readUTF();
    }

    static boolean musicPlaying() throws Exception {
        return (Boolean) call("MusicPlayer", "isPlaying");
    }

    static int menu() throws Exception {
        return num("MenuScreen", "currentScreen");
    }

    /**
     * Screen 4 is the menu screen, and the menu id tells the pages within it apart.
     */
    static void waitMenu(int id) throws Exception {
        waitFor("menu " + id, () -> screen() == 4 && menu() == id, 5000);
    }

    /** The lines of the text page, decoded from glyph indices. */
    static List<String> pageText() throws Exception {
        // BitmapFont.regions holds one char array per line, and each char is an index into the
        // font's charset. Each index is mapped back through the charset and the line trimmed, so
        // blank lines come out as empty strings.
        Object font = get("GameScreen", "fontMap");
        String charset = (String) font.getClass().getField("charset").get(font);
        List<String> lines = new ArrayList<>();
        for (char[] line : (char[][]) get("BitmapFont", "regions")) {
            StringBuilder b = new StringBuilder();
            for (char c : line) b.append(charset.charAt(c));
            lines.add(b.toString().trim());
        }
        return lines;
    }

    /**
     * Holds the key on the canvas for the given time so repeating actions such as scrolling get
     * frames to act; the 200 ms after release lets the last frame settle.
     */
    static void hold(int code, long millis) throws Exception {
        Object canvas = get("GameHost", "canvas");
        call(canvas, "keyPressed", code);
        Thread.sleep(millis);
        call(canvas, "keyReleased", code);
        Thread.sleep(200);
    }

    @Test
    public void a_firstRunLanguageIsLoadedAndSaved() throws Exception {
        set("GameScreen", "languageCode", "XX");
        // XX is stored as an unknown code and the labels are dropped, so picking a language must
        // both load the labels and save the code again.
        call("PrefStore", "savePref");
        set("GameScreen", "labels", null);
        menuKeys(-2, -2, -7);
        // Screen 7 is the music question that follows the language choice.
        waitFor("music question", () -> screen() == 7, 5000);
        assertEquals("EN", get("GameScreen", "languageCode"));
        assertNotNull(get("GameScreen", "labels"));
        assertEquals("EN", savedLanguage());
    }

    @Test
    public void b_musicAnswerOffKeepsTheMenuSilent() throws Exception {
        // 56 and 53 are the MIDP codes for the digit keys 8 and 5; with them the music question is
        // answered off, as the assert checks.
        menuKeys(56, 53);
        waitFor("title", () -> screen() == 5, 5000);
        assertFalse((Boolean) get("GameScreen", "musicOn"));
        // The pause lets the title accept the key, and the 1.5 s wait below gives the menu time in
        // which music would have started.
        Thread.sleep(300);
        key(-5);
        waitMenu(0);
        Thread.sleep(1500);
        assertFalse(musicPlaying());
    }

    @Test
    public void c_optionsTogglesMusic() throws Exception {
        // From Play, two DOWN presses reach Options, menu 3. Its first item toggles music, and it
        // is pressed three times so both directions are checked.
        menuKeys(-2, -2, -5);
        waitMenu(3);
        menuKey(-5);
        assertTrue((Boolean) get("GameScreen", "musicOn"));
        menuKey(-5);
        assertFalse((Boolean) get("GameScreen", "musicOn"));
        menuKey(-5);
        assertTrue((Boolean) get("GameScreen", "musicOn"));
        // -6 leaves Options for the main menu; music was left on, so the menu track must start
        // within 8 s.
        menuKey(-6);
        waitMenu(0);
        waitFor("menu music", MenuTest::musicPlaying, 8000);
    }

    @Test
    public void d_languageChangeLoadsAndSavesAtOnce() throws Exception {
        menuKeys(-2, -2, -5);
        waitMenu(3);
        // One DOWN and FIRE in Options open the language list, menu 5.
        menuKeys(-2, -5);
        waitMenu(5);
        set("GameScreen", "languageCode", "XX");
        call("PrefStore", "savePref");
        ((String[]) get("GameScreen", "labels"))[9] = "";
        // Three DOWN presses and FIRE pick a language in the list; the asserts show the pick is
        // English and the menu stays open instead of going back.
        menuKeys(-2, -2, -2, -5);
        assertEquals("the menu stays open", 5, menu());
        assertEquals("EN", get("GameScreen", "languageCode"));
        assertEquals("EN", savedLanguage());
        assertNotEquals("labels reloaded", "", call("GameScreen", "getLabel", 9));
        menuKey(-6);
        waitMenu(3);
        menuKey(-6);
        waitMenu(0);
    }

    @Test
    public void e_helpPageScrolls() throws Exception {
        String[] labels = (String[]) get("GameScreen", "labels");
        StringBuilder longText = new StringBuilder();
        // Sixty copies of label 34 are joined, each ended by char 1; the page then has 60 lines,
        // enough to need scrolling.
        for (int i = 0; i < 60; i++) longText.append(labels[34]).append((char) 1);
        labels[34] = longText.toString();
        // Three DOWN presses reach Help (menu 8), and FIRE opens its text page, menu 203.
        menuKeys(-2, -2, -2, -5);
        waitMenu(8);
        menuKey(-5);
        waitMenu(203);
        Thread.sleep(300);
        assertEquals(60, pageText().size());
        assertEquals(0, num("BitmapFont", "scrollOffset"));
        // Holding DOWN for 800 ms must raise the offset. A shorter UP hold must bring it back only
        // part of the way, so the check is just that it is smaller.
        hold(-2, 800);
        int scrolled = num("BitmapFont", "scrollOffset");
        assertTrue("held DOWN scrolls", scrolled > 0);
        hold(-1, 300);
        Thread.sleep(500);
        assertTrue("held UP scrolls back", num("BitmapFont", "scrollOffset") < scrolled);
        key(-6);
        waitMenu(8);
        menuKey(-6);
        waitMenu(0);
    }

    @Test
    public void f_highScoresShowTheChosenTable() throws Exception {
        int[] scores = (int[]) get("Progress", "highScores");
        // Writes six scores into the table array in place; the test expects the second table to
        // show the last three, 70, 60 and 50.
        System.arraycopy(new int[] {300, 200, 100, 70, 60, 50}, 0, scores, 0, 6);
        menuKeys(-2, -2, -2, -2, -5);
        waitMenu(9);
        // One DOWN and FIRE in the high-score menu (9) open the second table, page 204. Its first
        // text line is the title, label 21, and empty lines are dropped before the scores are
        // compared.
        menuKeys(-2, -5);
        waitMenu(204);
        List<String> text = pageText();
        assertEquals(label(21), text.get(0));
        assertEquals("[70, 60, 50]", text.subList(1, text.size()).stream().filter(s -> !s.isEmpty()).collect(java.util.stream.Collectors.toList()).toString());
        key(-6);
        waitMenu(9);
        menuKey(-6);
        waitMenu(0);
    }

    static String label(int id) throws Exception {
        Object font = get("GameScreen", "fontMap");
        // Decodes the label id through the same font map the page uses, trimmed, so it can be
        // compared with a pageText line.
        return ((String) call(font, "decode", id)).trim();
    }

    @Test
    public void g_aboutShowsNameAndVersion() throws Exception {
        // Five DOWN presses reach About, page 200. Its first two lines are the JAD's MIDlet-Name
        // and its MIDlet-Version with a V in front.
        menuKeys(-2, -2, -2, -2, -2, -5);
        waitMenu(200);
        List<String> text = pageText();
        assertEquals("ObmeBex", text.get(0));
        assertEquals("V1.0", text.get(1));
        assertTrue(text.contains(label(22)));
        key(-6);
        waitMenu(0);
    }

    @Test
    public void h_galleryPagesFollowTheLevelsReached() throws Exception {
        set("Progress", "maxLevel", 12);
        // With maxLevel at 12, FIRE on Play opens menu 14, and two DOWN presses and FIRE open the
        // gallery page 205, which must then count 9 pages.
        menuKey(-5);
        waitMenu(14);
        menuKeys(-2, -2, -5);
        waitMenu(205);
        assertEquals("two steps of five pictures", 9, num("MenuScreen", "pageCount"));
        Thread.sleep(300);
        // 54 and 52 are the MIDP codes for the digit keys 6 and 4. Pressing 6 and then RIGHT
        // reaches page 2, and 4 turns back to page 1.
        key(54);
        key(-4);
        assertEquals(2, num("MenuScreen", "pageNumber"));
        key(52);
        assertEquals(1, num("MenuScreen", "pageNumber"));
        Object canvas = get("GameHost", "canvas");
        // A 50 px drag from x 250 to 200, with pauses between the events, is a left swipe. It must
        // turn from page 1 to 2 and leave a preview image for the page.
        call(canvas, "pointerPressed", 250, 200);
        Thread.sleep(100);
        call(canvas, "pointerDragged", 200, 200);
        Thread.sleep(200);
        call(canvas, "pointerReleased", 200, 200);
        Thread.sleep(200);
        assertEquals("a swipe to the left turns forward", 2, num("MenuScreen", "pageNumber"));
        assertNotNull(get("MenuScreen", "pagePreview"));
        key(-6);
        waitMenu(14);
        menuKey(-6);
        waitMenu(0);
    }

    @Test
    public void z_moreGamesOpensTheLinkAndQuits() throws Exception {
        // Seven items confirm that WAP-LINK added More games to the menu.
        assertEquals(7, num("MenuScreen", "itemCount"));
        // One DOWN reaches More games, page 202. Pressing -7 there must end the MIDlet, and the
        // recorded messages must then hold the full URL.
        menuKeys(-2, -5);
        waitMenu(202);
        assertNotNull("the page's picture", get("MenuScreen", "linkImage"));
        Thread.sleep(300);
        key(-7);
        waitFor("the MIDlet to end", () -> get("ObmeBex", "game") == null, 5000);
        assertTrue(messages.toString(), messages.stream().anyMatch(m -> m.contains("http://example.com/games")));
    }
}
