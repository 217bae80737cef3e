/*
 * Drives one emulated game session through the main-menu screens and checks stored records by
 * reading game fields through game.get and game.state. The tests run in name order and share the
 * static session, so each one builds on what earlier tests stored. j02 restarts and answers the
 * sound question with no, j18 and j22 restart again to prove their changes were saved, and j23
 * sorts last because it ends the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Menus and records (jobs J2, J3, J4, J18, J19, J21, J22, J23), played on one game that starts
 * with an empty record store. Each test starts and ends on the main menu (J4).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    static Emulator game;

    @BeforeClass
    public static void start() throws Exception {
        game = Emulator.start();
        // toMenu(true) answers the sound question with yes, which j02 then reads back as
        // audioOnSaved and musicOn both TRUE.
        assertTrue(game.toMenu(true));
    }

    /**
     * AssetPak fields may be boxed as any Number type, so the value is widened to int here.
     */
    private int number(String field) throws Exception {
        return ((Number) game.get("AssetPak", field)).intValue();
    }

    @Test
    public void j02SoundQuestionSetsSoundAndMusic() throws Exception {
        assertEquals(Boolean.TRUE, game.get("AssetPak", "audioOnSaved"));
        assertEquals(Boolean.TRUE, game.get("AssetPak", "musicOn"));
        // After a restart, answering no must turn both flags FALSE, so the answer given at start
        // decides them rather than the earlier TRUE.
        game.restart();
        assertTrue(game.toMenu(false));
        assertEquals(Boolean.FALSE, game.get("AssetPak", "audioOnSaved"));
        assertEquals(Boolean.FALSE, game.get("AssetPak", "musicOn"));
    }

    @Test
    public void j03FirstRunWritesTheDefaultRecords() throws Exception {
        // Record 1 was written at the first confirm; the restart in j02 read it back.
        String[] names = (String[]) game.get("AssetPak", "itemNames");
        int[] scores = (int[]) game.get("AssetPak", "highScores");
        assertEquals("ALPHA", names[0]);
        assertEquals("JAGUA", names[9]);
        assertEquals(50000, scores[0]);
        assertEquals(5000, scores[9]);
        // The default time limit index is 2, which j18 moves from.
        assertEquals(2, number("timeLimitIndex"));
    }

    @Test
    public void j18OptionsAreSavedOrDiscarded() throws Exception {
        // Menu entry 6 opens state 13, the options screen. Each RIGHT call raises timeLimitIndex
        // by one, so two calls take it from 2 to 4. DOWN then moves to the rounds row, and LEFT
        // lowers roundsOption.
        game.menu(6);
        assertEquals(13, game.state());
        game.key(Emulator.RIGHT, 2);
        game.key(Emulator.RIGHT, 2);
        game.key(Emulator.DOWN, 1);
        game.key(Emulator.LEFT, 2);
        // SOFT_LEFT keeps the changes and returns to the main menu (state 6); the restart proves
        // they were written, since 4 and 0 are read back.
        game.key(Emulator.SOFT_LEFT, 6);
        assertTrue(game.await(6, 3000));
        game.restart();
        assertTrue(game.toMenu(true));
        assertEquals(4, number("timeLimitIndex"));
        assertEquals(0, number("roundsOption"));
        game.menu(6);
        // LEFT changes the index from 4 to 3 at once, but SOFT_RIGHT discards the change, so 4 is
        // read again.
        game.key(Emulator.LEFT, 2);
        assertEquals(3, number("timeLimitIndex"));
        game.key(Emulator.SOFT_RIGHT, 6);
        assertTrue(game.await(6, 3000));
        assertEquals(4, number("timeLimitIndex"));
    }

    @Test
    public void j19HighScoresPageOnAndReturn() throws Exception {
        // Entry 8 opens high scores (state 14) in listMode 0; SOFT_LEFT pages to list 1 and
        // SOFT_RIGHT leaves.
        game.menu(8);
        assertEquals(14, game.state());
        assertEquals(0, number("listMode"));
        game.key(Emulator.SOFT_LEFT, 4);
        assertEquals(1, number("listMode"));
        game.key(Emulator.SOFT_RIGHT, 6);
        assertTrue(game.await(6, 3000));
    }

    @Test
    public void j21AboutShowsTheVersion() throws Exception {
        game.menu(9);
        assertEquals(16, game.state());
        // stringData holds text pages as raw bytes, decoded here with the platform default
        // charset; page 1 carries the version suffix.
        byte[][] pages = (byte[][]) game.get("AssetPak", "stringData");
        assertTrue(new String(pages[1]).endsWith(" 1.0.0"));
        game.key(Emulator.SOFT_RIGHT, 6);
        assertTrue(game.await(6, 3000));
    }

    @Test
    public void j22MoreGamesOpensPagesAndLeaves() throws Exception {
        // engine is only reached by reflection, so isFirstRun is called through getMethod; it is
        // still TRUE because the more-games pages have not been left yet.
        Object engine = game.get("AssetPak", "engine");
        assertEquals(Boolean.TRUE, engine.getClass().getMethod("isFirstRun").invoke(engine));
        game.menu(7);
        // Entry 7 switches to state -2, and the sleep gives the pages time to show before RIGHT
        // moves currentPage to 1.
        assertEquals(-2, game.state());
        Thread.sleep(800);
        game.key(Emulator.RIGHT, 2);
        assertEquals(1, Emulator.field(engine, "currentPage"));
        // FIRE on a page records a platform request for that page's address in
        // game.platformRequests.
        game.key(Emulator.FIRE, 2);
        assertTrue(game.platformRequests.contains("http://localhost/game2"));
        // SOFT_RIGHT, DOWN and FIRE leave the pages for the main menu, which clears isFirstRun;
        // the restart then shows the cleared flag was stored.
        game.key(Emulator.SOFT_RIGHT, 2);
        game.key(Emulator.DOWN, 2);
        game.key(Emulator.FIRE, 6);
        assertTrue(game.await(6, 3000));
        assertEquals(Boolean.FALSE, engine.getClass().getMethod("isFirstRun").invoke(engine));
        game.restart();
        assertTrue(game.toMenu(true));
        engine = game.get("AssetPak", "engine");
        assertEquals(Boolean.FALSE, engine.getClass().getMethod("isFirstRun").invoke(engine));
    }

    @Test
    public void j23ExitAsksAndEnds() throws Exception {
        // Entry 10 opens the exit dialog (state 50). FIRE on its default answer returns to the
        // menu, and a second FIRE there reopens the dialog because the menu cursor stays on exit.
        game.menu(10);
        assertEquals(50, game.state());
        game.key(Emulator.FIRE, 4);
        assertTrue(game.await(6, 3000));
        // The running MIDlet is kept so the last check can see that UP then FIRE ended it: it is
        // no longer the current MIDlet.
        Object midlet = game.midlet;
        game.key(Emulator.FIRE, 4);
        assertEquals(50, game.state());
        game.key(Emulator.UP, 1);
        game.key(Emulator.FIRE, 10);
        assertNotSame(midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
