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

    static Object player(int i) throws Exception {
        return ((Object[]) game.get("AssetPak", "players"))[i];
    }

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
        for (int d : FightTest.SEQUENCES[k]) {
            game.key(48 + d, 0);
        }
        game.key(48 + 5, 1);
    }

    /** From a fight: pause menu, Main menu, Yes. */
    static void quitToMenu() throws Exception {
        assertTrue(game.await(30, 30000));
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
        return (Boolean) canvas.getClass().getMethod("loadGame", boolean.class, int.class).invoke(canvas, false, record);
    }

    @Test
    public void j07SavedStoryRunResumes() throws Exception {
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
        game.menu(1);
        assertEquals(58, game.state());
        game.key(Emulator.FIRE, 4);
        assertTrue(game.await(30, 30000));
        assertEquals(Arrays.toString(chosen), Arrays.toString((int[]) game.get("AssetPak", "chosen")));
        assertEquals(score, ((int[]) game.get("AssetPak", "scores"))[0]);
        assertEquals(1, ((byte[]) game.canvas("flags"))[0]);
        assertEquals(2, game.canvas("cursorRow"));
        assertEquals(0, number("energy"));
    }

    @Test
    public void j08NewGameOverASaveWarnsAndErases() throws Exception {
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
    public void j09StoryLessonsStepAndLeave() throws Exception {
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
        game.key(Emulator.SOFT_LEFT, 3);
        assertEquals(2, number("outcome"));
        awaitLesson();
        game.key(Emulator.SOFT_RIGHT, 3);
        assertTrue(game.await(30, 30000));
        assertEquals(Boolean.FALSE, game.get("AssetPak", "autoAdvance"));
    }

    @Test
    public void j12BeatEveryFighterSkipsTheBeaten() throws Exception {
        quitToMenu();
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
                assertTrue("cursor " + cursor + " on a beaten fighter", cursor == 7 || (beaten & 1 << cursor) == 0);
            }
        }
        assertEquals(31, number("collectedBits") & 31);
        int s = game.state();
        assertTrue("unlock screen or menu: " + s, s == 6 || (s >= 55 && s <= 57));
        if (s != 6) {
            game.key(Emulator.SOFT_LEFT, 6);
            assertTrue(game.await(9, 20000));
            game.key(Emulator.SOFT_RIGHT, 4);
            assertTrue(game.await(6, 5000));
        }
    }

    @Test
    public void j13SurvivalCountsWinsIntoTheSecondTable() throws Exception {
        game.menu(3);
        assertEquals(7, game.state());
        game.key(Emulator.FIRE, 6);
        game.key(Emulator.FIRE, 6);
        cheat(0);
        assertTrue(game.await(29, 30000));
        assertEquals(1, number("comboPower"));
        assertEquals(1, number("energy"));
        cheat(0);
        assertTrue(game.await(29, 30000));
        assertEquals(2, number("comboPower"));
        cheat(1);
        assertTrue("name entry", game.await(52, 30000));
        game.key(Emulator.SOFT_LEFT, 6);
        assertEquals(14, game.state());
        assertEquals(2, number("listMode"));
        assertEquals(2, (int) ((char[]) game.get("AssetPak", "itemRanks"))[number("foundIndex")]);
        game.key(Emulator.SOFT_RIGHT, 6);
        assertTrue(game.await(6, 5000));
    }

    @Test
    public void j14TrainingMenuDrivesTheDummy() throws Exception {
        game.menu(4);
        game.key(Emulator.FIRE, 6);
        game.key(Emulator.FIRE, 6);
        assertTrue("training menu", game.await(3, 30000));
        game.key(Emulator.DOWN, 1);
        game.key(Emulator.RIGHT, 1);
        game.key(Emulator.RIGHT, 1);
        game.key(Emulator.DOWN, 1);
        game.key(Emulator.RIGHT, 1);
        assertEquals("[2, 1]", Arrays.toString((int[]) game.get("AssetPak", "comboTimers")));
        game.key(Emulator.SOFT_RIGHT, 3);
        assertTrue(game.await(30, 20000));
        boolean jumped = false;
        for (int i = 0; i < 60 && !jumped; i++) {
            Thread.sleep(50);
            jumped = (Integer) Emulator.field(player(1), "posY") < 168;
        }
        assertTrue("the dummy jumps", jumped);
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
    public void j15TutorialRunsNineLessons() throws Exception {
        game.menu(5);
        for (int lesson = 0; lesson < 9; lesson++) {
            awaitLesson();
            assertEquals(lesson < 5, game.get("AssetPak", "isIntro"));
            assertEquals(lesson < 5 ? lesson : lesson - 5, number("outcome"));
            game.key(Emulator.SOFT_LEFT, 3);
        }
        assertTrue(game.await(6, 20000));
    }
}
