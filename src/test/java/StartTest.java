import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job J1: the game starts, loads, asks about sound, shows the title and reaches the main menu. */
public class StartTest {
    @Test
    public void startsAndReachesTheMainMenu() throws Exception {
        Emulator game = Emulator.start();
        assertTrue("sound question", game.await(1, 20000));
        // States 1, 65 and 6 are the sound question, the title and the main menu, in that order;
        // each FIRE moves to the next.
        Thread.sleep(300);
        game.save("j1-sound");
        game.key(Emulator.FIRE);
        assertTrue("title screen", game.await(65, 5000));
        Thread.sleep(500);
        game.save("j1-title");
        game.key(Emulator.FIRE);
        assertTrue("main menu", game.await(6, 5000));
        game.key(Emulator.DOWN);
        game.save("j1-menu");
    }
}
