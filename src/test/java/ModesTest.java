/*
 * Plays the Story, Beat every fighter, Survival, Training and Tutorial modes on one emulated game,
 * checking fields read by reflection. The tests run in name order on the shared static session and
 * hand over where they stop. j07 leaves a fight that j08 quits, j08 ends in state 7 where j09
 * begins, and j09's fight is quit by j12. The helpers wait for states, key in cheat sequences from
 * FightTest.SEQUENCES and walk toward the dummy, while doLesson picks the move each lesson index
 * needs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The other modes on one game (jobs J7, J8, J9, J12, J13, J14, J15): a saved run resumed and
 * started over, the Story lessons, Beat every fighter, Survival, Training and the Tutorial.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModesTest {
    static Emulator game;

    @BeforeClass
    public static void start() throws Exception {
        game = Emulator.start();
        assertTrue(game.toMenu(true));
    }

    static int number(String field) throws Exception {
        return ((Number) game.get("AssetPak", field)).intValue();
    }

    /**
     * Index 0 is the player and index 1 the opponent or dummy, as the training checks use them.
     */
    static Object player(int i) throws Exception {
        return ((Object[]) game.get("AssetPak", "players"))[i];
    }

    /**
     * Waits for lesson state 46, then polls every 50 ms until animTick is below 20, so no key is
     * sent earlier.
     */
    static void awaitLesson() throws Exception {
        assertTrue(game.await(46, 30000));
        while (number("animTick") >= 20) {
            Thread.sleep(50);
        }
    }

    /** Keys in the hidden sequence k (see FightTest) in a fight. */
    static void cheat(int k) throws Exception {
        assertTrue(game.await(30, 30000));
        Thread.sleep(300);
        // Each digit d is sent as character code 48 + d, the ASCII code of '0'..'9', and a '5'
        // follows the sequence.
        for (int d : FightTest.SEQUENCES[k]) {
            game.key(48 + d, 0);
        }
        game.key(48 + 5, 1);
    }

    /** From a fight: pause menu, Main menu, Yes. */
    static void quitToMenu() throws Exception {
        assertTrue(game.await(30, 30000));
        // The pause menu is state 2. Four DOWN calls reach row 4, whose FIRE asks for confirmation
        // in state 64, and UP moves to Yes before the last FIRE.
        game.key(Emulator.SOFT_LEFT, 3);
        assertEquals(2, game.state());
        for (int i = 0; i < 4; i++) {
            game.key(Emulator.DOWN, 1);
        }
        game.key(Emulator.FIRE, 3);
        assertEquals(64, game.state());
        game.key(Emulator.UP, 1);
        game.key(Emulator.FIRE, 3);
        assertTrue(game.await(6, 10000));
    }

    static boolean saved(int record) throws Exception {
        Object canvas = game.get("GloftMCAG", "game");
        // loadGame(false, record) is invoked by reflection on the GloftMCAG canvas object; j08
        // reads its Boolean result as whether record 2 still holds a saved run.
        return (Boolean) canvas.getClass().getMethod("loadGame", boolean.class, int.class).invoke(canvas, false, record);
    }

    @Test
    public void j07SavedStoryRunResumes() throws Exception {
        // Menu 1 starts Story. SOFT_RIGHT skips the first lesson and cheat(0) wins one round,
        // reaching state 29, where the chosen fighters and first score are copied before quitting.
        game.menu(1);
        game.key(Emulator.FIRE, 6);
        game.key(Emulator.FIRE, 6);
        awaitLesson();
        game.key(Emulator.SOFT_RIGHT, 2);
        cheat(0);
        assertTrue(game.await(29, 20000));
        int[] chosen = ((int[]) game.get("AssetPak", "chosen")).clone();
        int score = ((int[]) game.get("AssetPak", "scores"))[0];
        quitToMenu();
        // With a saved run, Story opens state 58 first. FIRE on its default row resumes the run,
        // restoring chosen, the score, one round win, two credits and ladder step 0.
        game.menu(1);
        assertEquals(58, game.state());
        game.key(Emulator.FIRE, 4);
        assertTrue(game.await(30, 30000));
        assertEquals(Arrays.toString(chosen), Arrays.toString((int[]) game.get("AssetPak", "chosen")));
        assertEquals(score, ((int[]) game.get("AssetPak", "scores"))[0]);
        assertEquals(1, ((byte[]) game.canvas("roundWins"))[0]);
        assertEquals(2, game.canvas("creditsLeft"));
        assertEquals(0, number("ladderStep"));
    }

    @Test
    public void j08NewGameOverASaveWarnsAndErases() throws Exception {
        // j07 left a fight running, so it is quit first. In state 58, UP then FIRE asks to start
        // over in state 59. SOFT_RIGHT backs out with record 2 still saved, and SOFT_LEFT
        // confirms, erasing it and landing in state 7.
        quitToMenu();
        game.menu(1);
        assertEquals(58, game.state());
        game.key(Emulator.UP, 1);
        game.key(Emulator.FIRE, 3);
        assertEquals(59, game.state());
        game.key(Emulator.SOFT_RIGHT, 3);
        assertEquals(58, game.state());
        assertTrue(saved(2));
        game.key(Emulator.FIRE, 3);
        assertEquals(59, game.state());
        game.key(Emulator.SOFT_LEFT, 3);
        assertEquals(7, game.state());
        assertFalse(saved(2));
    }

    @Test
    public void j09StoryLessonsAreDoneByTheirMoves() throws Exception {
        // Continues from state 7 left by j08, so no menu call is made.
        game.key(Emulator.FIRE, 6);
        game.key(Emulator.FIRE, 6);
        awaitLesson();
        assertEquals(Boolean.TRUE, game.get("AssetPak", "isIntro"));
        assertEquals(0, number("outcome"));
        // Lesson 1 asks for a light attack: walk in and land one.
        for (int i = 0; i < 120 && number("outcome") == 0; i++) {
            game.key(i % 2 == 0 ? Emulator.RIGHT : Emulator.FIRE, 0);
        }
        assertEquals(1, number("outcome"));
        awaitLesson();
        // SOFT_LEFT at the second lesson moves outcome to 2 without its move, and SOFT_RIGHT then
        // leaves the intro lessons.
        game.key(Emulator.SOFT_LEFT, 3);
        assertEquals(2, number("outcome"));
        awaitLesson();
        game.key(Emulator.SOFT_RIGHT, 3);
        // Stage 1 is then fought; won, stage 2 starts with the advanced lessons.
        cheat(0);
        cheat(0);
        awaitLesson();
        assertEquals(Boolean.FALSE, game.get("AssetPak", "isIntro"));
        assertEquals(0, number("outcome"));
        // The first shows the key prompt by itself; the second asks for a counter.
        for (int lesson = 5; lesson < 7; lesson++) {
            // Each lesson gets at most 12 doLesson tries; retry turning TRUE is taken as the
            // lesson done.
            for (int i = 0; i < 12 && !(Boolean) game.get("AssetPak", "retry"); i++) {
                doLesson(lesson);
            }
            assertTrue("lesson " + lesson, (Boolean) game.get("AssetPak", "retry"));
            awaitLesson();
        }
        // After both advanced lessons outcome is at least 2, and leaving must reach a fight with
        // autoAdvance off.
        assertTrue(number("outcome") >= 2);
        game.key(Emulator.SOFT_RIGHT, 3);
        assertTrue(game.await(30, 30000));
        assertEquals(Boolean.FALSE, game.get("AssetPak", "autoAdvance"));
    }

    @Test
    public void j12BeatEveryFighterSkipsTheBeaten() throws Exception {
        quitToMenu();
        // Beat every fighter shows fighter select as state 10. Each pass picks a fighter with FIRE
        // and wins with cheat(2). It then polls for up to 30 s for state 9 after a win, the menu
        // (6) or an unlock screen (55 to 57).
        game.menu(2);
        game.key(Emulator.FIRE, 6);
        assertEquals(10, game.state());
        for (int won = 0; won < 5; won++) {
            game.key(Emulator.FIRE, 6);
            cheat(2);
            int s = 0;
            for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
                s = game.state();
                if (s == 9 || s == 6 || (s >= 55 && s <= 57)) {
                    break;
                }
            }
            // collectedBits gains one bit per beaten fighter, so after the first win bitCount is
            // 1; any state other than 9 ends the loop.
            int beaten = number("collectedBits");
            assertEquals(won + 1, Integer.bitCount(beaten));
            if (s != 9) {
                break;
            }
            Thread.sleep(300);
            game.key(Emulator.FIRE, 6);
            assertEquals(10, game.state());
            for (int i = 0; i < 4; i++) {
                game.key(Emulator.RIGHT, 1);
                int cursor = (Integer) game.canvas("cursor");
                // 1 << cursor binds tighter than &, so this tests the cursor's own bit. For
                // example, beaten 0b101 with cursor 2 gives 4 and fails, while cursor 1 gives 0
                // and passes; cursor 7 is exempt.
                assertTrue("cursor " + cursor + " on a beaten fighter", cursor == 7 || (beaten & 1 << cursor) == 0);
            }
        }
        // 31 is 0b11111, so the bits of fighters 0..4 must all be set.
        assertEquals(31, number("collectedBits") & 31);
        int s = game.state();
        assertTrue("unlock screen or menu: " + s, s == 6 || (s >= 55 && s <= 57));
        // On an unlock screen SOFT_LEFT reaches state 9, and SOFT_RIGHT then reaches the menu.
        if (s != 6) {
            game.key(Emulator.SOFT_LEFT, 6);
            assertTrue(game.await(9, 20000));
            game.key(Emulator.SOFT_RIGHT, 4);
            assertTrue(game.await(6, 5000));
        }
    }

    @Test
    public void j13SurvivalCountsWinsIntoTheSecondTable() throws Exception {
        // Survival (menu 3) passes through state 7. Each cheat(0) win reaches state 29 and raises
        // winCount and ladderStep by one, and cheat(1) ends the run at name entry (52).
        game.menu(3);
        assertEquals(7, game.state());
        game.key(Emulator.FIRE, 6);
        game.key(Emulator.FIRE, 6);
        cheat(0);
        assertTrue(game.await(29, 30000));
        assertEquals(1, number("winCount"));
        assertEquals(1, number("ladderStep"));
        cheat(0);
        assertTrue(game.await(29, 30000));
        assertEquals(2, number("winCount"));
        cheat(1);
        assertTrue("name entry", game.await(52, 30000));
        // Confirming the name opens high scores in listMode 2, where the rank at foundIndex is the
        // 2 wins.
        game.key(Emulator.SOFT_LEFT, 6);
        assertEquals(14, game.state());
        assertEquals(2, number("listMode"));
        assertEquals(2, (int) ((char[]) game.get("AssetPak", "itemRanks"))[number("foundIndex")]);
        game.key(Emulator.SOFT_RIGHT, 6);
        assertTrue(game.await(6, 5000));
    }

    /** Opens the training menu, picks category c and its action i, and goes back to the fight. */
    static void train(int c, int i) throws Exception {
        // Training menu is state 3. comboTimers[0] and [1] hold the chosen category and action, so
        // RIGHT is pressed until each matches before SOFT_RIGHT resumes the fight.
        game.key(Emulator.SOFT_LEFT, 3);
        assertEquals(3, game.state());
        game.key(Emulator.DOWN, 1);
        while (((int[]) game.get("AssetPak", "comboTimers"))[0] != c) {
            game.key(Emulator.RIGHT, 1);
        }
        game.key(Emulator.DOWN, 1);
        while (((int[]) game.get("AssetPak", "comboTimers"))[1] != i) {
            game.key(Emulator.RIGHT, 1);
        }
        game.key(Emulator.SOFT_RIGHT, 3);
        assertTrue(game.await(30, 20000));
    }

    @Test
    public void j14TrainingActionsDriveTheDummy() throws Exception {
        // The Tutorial left in its first lesson must not keep later hits from dealing damage.
        game.menu(5);
        awaitLesson();
        game.key(Emulator.SOFT_RIGHT, 3);
        assertTrue(game.await(6, 20000));
        game.menu(4);
        game.key(Emulator.FIRE, 6);
        game.key(Emulator.FIRE, 6);
        assertTrue("training menu", game.await(3, 30000));
        game.key(Emulator.SOFT_RIGHT, 3);
        assertTrue(game.await(30, 20000));
        // Six hits on the standing dummy: 60 damage, past the knockback threshold.
        for (int i = 0; i < 6; i++) {
            // closeIn(72) before every hit keeps the player within reach while the dummy moves.
            closeIn(72);
            game.key(Emulator.FIRE, 6);
        }
        assertTrue(playerField(1, "health") < 100);
        // Hits more than 100 frames apart do not add up toward a knockback.
        int[] built = new int[2];
        for (int i = 0; i < 2; i++) {
            // Each hit waits until frameCounter is more than 100 past its last value, so both hits
            // build from the same start and must leave the same accumulator.
            int last = number("frameCounter");
            while (number("frameCounter") <= last + 100) {
                Thread.sleep(100);
            }
            closeIn(72);
            game.key(Emulator.FIRE, 6);
            built[i] = playerField(1, "accumulator");
        }
        assertTrue(built[0] > 0);
        assertEquals(built[0], built[1]);
        // Category, action and the dummy's state: rush, dash, sidestep, long attack; guard, taunt;
        // jump, jump attack, jump dash; escape (backing off in IDLE while the player attacks), counter.
        int[][] actions = {{0, 1, 2}, {0, 2, 8}, {0, 3, 17}, {0, 4, 10}, {1, 0, 7}, {1, 1, 16}, {2, 0, 6}, {2, 1, 18},
            {2, 2, 19}, {3, 0, 1}, {3, 1, 2}};
        // For each entry, train sets the dummy's action, then up to 60 polls look for its expected
        // stateId. Category 3 needs the player to keep attacking, while the rest just wait 50 ms
        // per poll. Escape (state 1) also needs the player in state 2 and a positive pushSpeed on
        // the dummy.
        for (int[] a : actions) {
            train(a[0], a[1]);
            boolean seen = false;
            for (int t = 0; t < 60 && !seen; t++) {
                if (a[0] == 3) {
                    closeIn(72);
                    game.key(Emulator.FIRE, 0);
                } else {
                    Thread.sleep(50);
                }
                seen = playerField(1, "stateId") == a[2] && (a[2] != 1 || playerField(0, "stateId") == 2
                        && playerField(1, "pushSpeed") > 0);
            }
            assertTrue(Arrays.toString(a), seen);
        }
        // Training leaves remaining at -1. In its pause menu, row 3 asks to quit (state 64), and
        // UP then FIRE confirm.
        assertEquals(-1, number("remaining"));
        game.key(Emulator.SOFT_LEFT, 3);
        assertEquals(3, game.state());
        for (int i = 0; i < 3; i++) {
            game.key(Emulator.DOWN, 1);
        }
        game.key(Emulator.FIRE, 3);
        assertEquals(64, game.state());
        game.key(Emulator.UP, 1);
        game.key(Emulator.FIRE, 3);
        assertTrue(game.await(6, 10000));
    }

    @Test
    public void j15TutorialLessonsAreDoneByTheirMoves() throws Exception {
        // Each pass waits out the lesson start and maps it to a doLesson index: intro lessons use
        // outcome, and later ones use 5 + outcome, so outcome 1 outside the intro is lesson 6. It
        // tries up to 12 times until retry is TRUE, then waits for outcome, isIntro or the state
        // to change.
        game.menu(5);
        assertTrue(game.await(46, 30000));
        int done = 0;
        while (game.state() == 46) {
            awaitLesson();
            boolean intro = (Boolean) game.get("AssetPak", "isIntro");
            int outcome = number("outcome");
            for (int i = 0; i < 12 && !(Boolean) game.get("AssetPak", "retry"); i++) {
                doLesson(intro ? outcome : 5 + outcome);
            }
            assertTrue("lesson " + (intro ? outcome : 5 + outcome), (Boolean) game.get("AssetPak", "retry"));
            done++;
            while (game.state() == 46 && number("outcome") == outcome && (Boolean) game.get("AssetPak", "isIntro") == intro) {
                Thread.sleep(50);
            }
        }
        // At least eight lessons must be done before the Tutorial returns to the menu.
        assertTrue(done >= 8);
        assertTrue(game.await(6, 20000));
    }

    static int playerField(int i, String name) throws Exception {
        return ((Number) Emulator.field(player(i), name)).intValue();
    }

    /** Walks the player toward the dummy until they are at most the given distance apart. */
    static void closeIn(int within) throws Exception {
        // At most 40 RIGHT presses, stopping once distance is within the limit, so the player may
        // still be farther away on return.
        for (int i = 0; i < 40 && number("distance") > within; i++) {
            game.key(Emulator.RIGHT, 0);
        }
    }

    static void throwDummy() throws Exception {
        // Closes to 56, then taps '5' while RIGHT is held, and waits 600 ms before the next step.
        closeIn(56);
        game.press(Emulator.RIGHT);
        game.key('5', 0);
        game.release(Emulator.RIGHT);
        Thread.sleep(600);
    }

    /** One try at lesson n (0..8) by the move its text asks for. */
    static void doLesson(int n) throws Exception {
        // Cases follow each lesson's text. 0 and 8 are a light attack, 1 is key '8' within 80, and
        // 2 is two attacks then '0' held 400 ms. 3 is a throw, 4 is a throw followed by the
        // prompted keys, 5 just waits for the prompt, and the rest press LEFT once the dummy
        // reaches stateId 20.
        switch (n) {
            case 0:
            case 8:
                closeIn(72);
                game.key(Emulator.FIRE, 6);
                break;
            case 1:
                closeIn(80);
                game.key('8', 10);
                break;
            case 2:
                closeIn(72);
                game.key(Emulator.FIRE, 6);
                game.key(Emulator.FIRE, 6);
                game.press('0');
                Thread.sleep(400);
                game.release('0');
                Thread.sleep(800);
                break;
            case 3:
                throwDummy();
                break;
            case 4:
                throwDummy();
                // While player 0's selectedIndex stays non-negative, up to four masks from
                // textChars are answered with the direction key paired here, RIGHT for any other
                // mask.
                for (int k = 0; k < 4 && playerField(0, "selectedIndex") >= 0; k++) {
                    int mask = ((int[]) Emulator.field(player(0), "textChars"))[k];
                    game.key(mask == 512 ? Emulator.UP : mask == 32768 ? Emulator.DOWN : mask == 2048 ? Emulator.LEFT
                            : Emulator.RIGHT, 1);
                }
                Thread.sleep(300);
                break;
            case 5:
                Thread.sleep(500);
                break;
            default:
                // Waits up to 100 polls of 20 ms for the dummy's stateId 20, then presses LEFT.
                for (int i = 0; i < 100 && playerField(1, "stateId") != 20; i++) {
                    Thread.sleep(20);
                }
                game.key(Emulator.LEFT, 8);
                break;
        }
    }
}
