/*
 * Plays one game session through several tests that share the static emulator, so each test begins
 * in whatever state the previous one left. NAME_ASCENDING fixes that order, and the names j05 <
 * j05b < j06 < j10 < j11 < j20 sort into the story order. Every helper reads the game through
 * reflection on AssetPak's static fields, and the numbers compared with state() are that field's
 * values. Progress mostly waits on state changes, with until() or await(), rather than on fixed
 * sleeps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A Story run played in order on one game (jobs J5, J24, J6, J10, J11, J20): a match won by real
 * hits, the hidden key sequences, a lost match with a continue, a bonus stage, the stage-9 ending,
 * name entry and the high-score list.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {
    static Emulator game;
    /**
     * cheat keys each digit d as key code 48 + d, the digit's character code; for example, 7 is
     * sent as 55.
     */
    static final int[][] SEQUENCES = {{7, 9, 2, 8, 1, 3}, {1, 3, 8, 2, 7, 9}, {6, 7, 1, 4, 9, 3}, {4, 9, 3, 6, 7, 1}};

    @BeforeClass
    public static void start() throws Exception {
        // A single emulator serves the whole class, and toMenu(true) picks the "yes" row of the
        // sound question.
        game = Emulator.start();
        assertTrue(game.toMenu(true));
        // The two FIRE presses each run six frames to pass the screens after menu item 1, before
        // state 46 is expected.
        game.menu(1);
        game.key(Emulator.FIRE, 6);
        game.key(Emulator.FIRE, 6);
        assertTrue("lessons before stage 1", game.await(46, 20000));
        skipLessons();
    }

    static void skipLessons() throws Exception {
        // Polls every 50 ms with no time limit, and presses the right soft key only once animTick
        // is below 20.
        while (number("animTick") >= 20) {
            Thread.sleep(50);
        }
        game.key(Emulator.SOFT_RIGHT, 2);
    }

    static int number(String field) throws Exception {
        return ((Number) game.get("AssetPak", field)).intValue();
    }

    static Object player(int i) throws Exception {
        return ((Object[]) game.get("AssetPak", "players"))[i];
    }

    static int health(int i) throws Exception {
        return (Integer) Emulator.field(player(i), "health");
    }

    /** Waits for the fight state, then keys in hidden sequence k and one more key. */
    static void cheat(int k) throws Exception {
        assertTrue(game.await(30, 30000));
        Thread.sleep(300);
        for (int d : SEQUENCES[k]) {
            // A zero frame count still holds each key for 150 ms, so the six digits arrive one
            // after another; the closing 5 (code 53) then runs one frame.
            game.key(48 + d, 0);
        }
        game.key(48 + 5, 1);
    }

    /** Lets the game run until one of the states, pressing FIRE now and then to pass screens. */
    static int until(int... states) throws Exception {
        // Gives the game 60 seconds. The only input it sends is skipLessons when state 46 appears.
        // On time-out it returns the state it last saw, so the caller's assertEquals reports that
        // state.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            int s = game.state();
            for (int t : states) {
                if (s == t) {
                    return s;
                }
            }
            if (s == 46) {
                skipLessons();
            }
            Thread.sleep(100);
        }
        return game.state();
    }

    @Test
    public void j05StoryMatchEndsByKoFromRealHits() throws Exception {
        assertTrue(game.await(30, 30000));
        boolean cpuActed = false;
        // Every third press is RIGHT and the rest are FIRE (i = 0 is RIGHT, 1 and 2 are FIRE), for
        // at most 300 presses while the state stays 30.
        for (int i = 0; i < 300 && game.state() == 30; i++) {
            game.key(i % 3 == 0 ? Emulator.RIGHT : Emulator.FIRE, 0);
            // In the generic fighter script, state 2 is JAB and state 7 is GUARD, so this records
            // whether the CPU started either by itself.
            int cpuState = (Integer) Emulator.field(player(1), "stateId");
            cpuActed |= cpuState == 2 || cpuState == 7;
        }
        assertEquals(32, game.state());
        assertEquals("a knockout, not a time-up", 0, game.canvas("cursor"));
        assertTrue("the CPU attacks or guards by itself", cpuActed);
        assertTrue(health(1) <= 0);
        assertTrue(number("remaining") > 0);
        assertEquals(45, until(45));
        assertTrue(((int[]) game.get("AssetPak", "scores"))[0] > 0);
        assertEquals(1, ((byte[]) game.canvas("roundWins"))[0]);
    }

    /** J24: the first two sequences knock out the player, then the CPU (3 and 2 in j06, j11). */
    @Test
    public void j05bHiddenSequencesKnockOutEitherFighter() throws Exception {
        // The opponent is read before the two rounds so that, after the win, the ladder can be
        // shown to have moved on.
        int opponent = ((int[]) game.get("AssetPak", "chosen"))[1];
        cheat(1);
        assertEquals(32, until(32));
        assertTrue(health(0) <= 0);
        assertEquals(29, until(29));
        assertEquals(1, ((byte[]) game.canvas("roundWins"))[1]);
        cheat(0);
        assertEquals(32, until(32));
        assertTrue(health(1) <= 0);
        assertEquals(30, until(30));
        assertEquals(1, number("ladderStep"));
        assertFalse("the next opponent of the ladder", opponent == ((int[]) game.get("AssetPak", "chosen"))[1]);
    }

    @Test
    public void j06LostMatchOffersAContinue() throws Exception {
        cheat(3);
        assertEquals(35, until(35));
        int opponent = ((int[]) game.get("AssetPak", "chosen"))[1];
        // The expected creditsLeft of 1 is read before FIRE uses the continue.
        assertEquals(1, game.canvas("creditsLeft"));
        game.key(Emulator.FIRE, 4);
        assertEquals(30, until(30));
        assertEquals(opponent, ((int[]) game.get("AssetPak", "chosen"))[1]);
        assertEquals(1, number("ladderStep"));
    }

    @Test
    public void j10BonusStageAddsItsTally() throws Exception {
        // Two wins in a row, with a three-second gap for the next fight to load, lead to bonus
        // state 38 at ladder step 2.
        cheat(0);
        Thread.sleep(3000);
        cheat(0);
        assertEquals(38, until(38));
        assertEquals(2, number("ladderStep"));
        int score = ((int[]) game.get("AssetPak", "scores"))[0];
        int hits = 0;
        while (game.state() == 38) {
            game.key(Emulator.FIRE, 0);
            // Keeps the largest hitCount read while the stage runs, since the loop stops as soon
            // as the state leaves 38.
            hits = Math.max(hits, number("hitCount"));
        }
        assertEquals(0, number("remaining"));
        assertEquals(39, until(39));
        assertEquals(30, until(30));
        assertEquals(3, number("ladderStep"));
        assertTrue(hits > 0);
        assertTrue(((int[]) game.get("AssetPak", "scores"))[0] > score);
    }

    @Test
    public void j11StageNineUnlocksAndEnds() throws Exception {
        cheat(2);
        assertEquals(55, until(55, 56, 57));
        game.key(Emulator.SOFT_LEFT, 4);
        assertEquals(53, until(53));
        game.key(Emulator.DOWN, 2);
        game.key(Emulator.SOFT_LEFT, 4);
        assertEquals(52, until(52));
        int unlockFlags = ((Number) game.canvas("unlockFlags")).intValue();
        // 6 is binary 0110: bits 1 and 2 are set, and bits 0 and 3 are clear.
        assertEquals("fighter 5 unlocked and new, fighter 6 still locked", 6, unlockFlags & 15);
    }

    @Test
    public void j20NameEntryAddsTheHighScore() throws Exception {
        // The expected name "BBAAA" depends on exactly these five keys in this order.
        game.key(Emulator.DOWN, 2);
        game.key(Emulator.RIGHT, 2);
        game.key(Emulator.DOWN, 2);
        game.key(Emulator.DOWN, 2);
        game.key(Emulator.UP, 2);
        assertEquals("BBAAA", game.get("AssetPak", "message"));
        game.key(Emulator.SOFT_LEFT, 6);
        assertEquals(14, until(14));
        int rank = (Integer) game.get("AssetPak", "foundIndex");
        assertEquals("BBAAA", ((String[]) game.get("AssetPak", "itemNames"))[rank].trim());
        assertEquals(((int[]) game.get("AssetPak", "scores"))[0], ((int[]) game.get("AssetPak", "highScores"))[rank]);
        // restart keeps the in-memory record stores of this JVM, so the score entry and unlock
        // flags must still be there after the main menu.
        game.restart();
        assertTrue(game.toMenu(true));
        assertEquals("BBAAA", ((String[]) game.get("AssetPak", "itemNames"))[rank].trim());
        assertEquals(6, ((Number) game.canvas("unlockFlags")).intValue() & 15);
    }
}
