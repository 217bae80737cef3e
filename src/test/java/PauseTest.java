/*
 * Checks the pause menu and interruptions in one Story fight, which start reaches by skipping the
 * opening lesson. The helpers read AssetPak fields and the opponent's arena frameIndex, and call
 * no-argument canvas methods such as hideNotify and showNotify by reflection. j16 sorts first and
 * leaves the fight resumed; j17 waits for the fight again and ends at the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Pause and interruptions during play (jobs J16, J17), on one Story fight. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    static Emulator game;

    @BeforeClass
    public static void start() throws Exception {
        game = Emulator.start();
        assertTrue(game.toMenu(true));
        game.menu(1);
        game.key(Emulator.FIRE, 6);
        game.key(Emulator.FIRE, 6);
        assertTrue(game.await(46, 30000));
        // Keys are held back until animTick is below 20; SOFT_RIGHT then skips to the fight, state
        // 30.
        while (number("animTick") >= 20) {
            Thread.sleep(50);
        }
        game.key(Emulator.SOFT_RIGHT, 2);
        assertTrue(game.await(30, 30000));
    }

    static int number(String field) throws Exception {
        return ((Number) game.get("AssetPak", field)).intValue();
    }

    static int frameIndex(int player) throws Exception {
        Object fighter = ((Object[]) game.get("AssetPak", "players"))[player];
        // Follows the fighter's arena field to its frameIndex; the same value seen over time means
        // its animation is not advancing.
        return (Integer) Emulator.field(Emulator.field(fighter, "arena"), "frameIndex");
    }

    static void call(String method) throws Exception {
        // Finds a public no-argument method by name on the GloftMCAG canvas object and invokes it.
        Object canvas = game.get("GloftMCAG", "game");
        canvas.getClass().getMethod(method).invoke(canvas);
    }

    /** From the pause menu (row 0), moves down to a row and selects it. */
    static void row(int row) throws Exception {
        // Each DOWN call moves one row before FIRE selects.
        for (int i = 0; i < row; i++) {
            game.key(Emulator.DOWN, 1);
        }
        game.key(Emulator.FIRE, 3);
    }

    @Test
    public void j16PauseFreezesTogglesAndResumes() throws Exception {
        // SOFT_LEFT opens pause (state 2); after 1.5 s, neither the clock nor fighter 1's frame
        // may have moved.
        game.key(Emulator.SOFT_LEFT, 3);
        assertEquals(2, game.state());
        int remaining = number("remaining");
        int frame = frameIndex(1);
        Thread.sleep(1500);
        assertEquals(remaining, number("remaining"));
        assertEquals(frame, frameIndex(1));
        // Row 1 toggles music off with FIRE, then row 2 toggles sound and row 3 toggles hints with
        // RIGHT.
        row(1);
        assertEquals(Boolean.FALSE, game.get("AssetPak", "musicOn"));
        game.key(Emulator.DOWN, 1);
        game.key(Emulator.RIGHT, 2);
        assertEquals(Boolean.FALSE, game.get("AssetPak", "audioOnSaved"));
        game.key(Emulator.DOWN, 1);
        game.key(Emulator.RIGHT, 2);
        assertEquals(Boolean.TRUE, game.get("AssetPak", "hints"));
        // Row 4 asks to leave (state 64), and FIRE on its default answer returns to pause. Row 5
        // opens the exit dialog (state 50), and two SOFT_RIGHT calls back out of it and then out
        // of pause.
        game.key(Emulator.DOWN, 1);
        game.key(Emulator.FIRE, 3);
        assertEquals(64, game.state());
        game.key(Emulator.FIRE, 3);
        assertEquals("No returns to the pause menu", 2, game.state());
        game.key(Emulator.DOWN, 1);
        game.key(Emulator.FIRE, 3);
        assertEquals(50, game.state());
        game.key(Emulator.SOFT_RIGHT, 3);
        assertEquals(2, game.state());
        game.key(Emulator.SOFT_RIGHT, 3);
        assertEquals("Back returns to the fight", 30, game.state());
        // After 2.5 s the clock must have dropped, unless the fight has already left state 30.
        Thread.sleep(2500);
        assertTrue("the fight does not fall back into the menu", game.state() != 2);
        assertTrue(number("remaining") < remaining || game.state() != 30);
    }

    @Test
    public void j17InterruptionsPauseTheFight() throws Exception {
        // A knockout in the meantime only means the next round or a continue.
        for (long end = System.currentTimeMillis() + 30000; game.state() != 30 && System.currentTimeMillis() < end;) {
            game.key(game.state() == 35 ? Emulator.FIRE : 0, 2);
        }
        assertEquals(30, game.state());
        // hideNotify, then showNotify after 2 s, must open the pause menu with remaining
        // unchanged; SOFT_RIGHT then resumes.
        call("hideNotify");
        int remaining = number("remaining");
        Thread.sleep(2000);
        call("showNotify");
        assertTrue(game.await(2, 3000));
        assertEquals("the clock did not advance", remaining, number("remaining"));
        game.key(Emulator.SOFT_RIGHT, 3);
        assertEquals(30, game.state());
        // The emulator's pauseApp and startApp lifecycle calls must also open pause. FIRE on row 0
        // resumes, and the fight must stay in state 30 for 1.5 s.
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep(2500);
        org.microemu.MIDletBridge.getMIDletAccess().startApp();
        assertTrue("the emulator's pause and resume also open the pause menu", game.await(2, 3000));
        game.key(Emulator.FIRE, 3);
        assertEquals(30, game.state());
        Thread.sleep(1500);
        assertEquals(30, game.state());
        // Row 4, then UP and FIRE, leave for the menu.
        game.key(Emulator.SOFT_LEFT, 3);
        row(4);
        game.key(Emulator.UP, 1);
        game.key(Emulator.FIRE, 3);
        assertTrue(game.await(6, 10000));
        // In the exit dialog UP sets menuIndex 0. After hideNotify and showNotify it is back at 1,
        // so FIRE chooses No and returns to the menu.
        game.menu(10);
        assertEquals(50, game.state());
        game.key(Emulator.UP, 1);
        assertEquals(0, number("menuIndex"));
        call("hideNotify");
        call("showNotify");
        Thread.sleep(300);
        assertEquals("the dialog comes back with No selected", 1, number("menuIndex"));
        game.key(Emulator.FIRE, 3);
        assertTrue(game.await(6, 3000));
    }
}
