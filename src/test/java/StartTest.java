/*
 * Checks the start sequence (loading bar at screen 0, then the splash, then the main menu) and
 * that a pause and resume restart it from screen 0 with only one game timer running.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartTest
{
    @Test
    void loadingBarLeadsToTheSplashAndFireToTheMainMenu()
    {
        ChicagoWars game = EmulatedGame.start("memory");
        assertEquals(0, game.screen);
        EmulatedGame.await("the splash", () -> game.screen == 1 && game.splashReady == 5);
        game.menuCanvas.keyPressed(EmulatedGame.FIRE);
        EmulatedGame.await("the main menu", () -> game.screen == 2);
    }

    @Test
    void aResumedGameStartsOverAtItsOwnPace() throws InterruptedException
    {
        ChicagoWars game = EmulatedGame.atMenu(EmulatedGame.start("memory"));
        // pauseApp and startApp are called here from the test thread, in the order the platform
        // uses for a suspend and a resume.
        game.pauseApp();
        game.startApp();
        // startApp returns to the loading bar at once, even though the game had reached the menu.
        assertEquals(0, game.screen);
        EmulatedGame.atMenu(game);
        game.spawnBlocked = true;
        EmulatedGame.play(game);
        int before = game.tickCount;
        Thread.sleep(1000);
        // One timer with a period of 66 ms ticks at most 16 times a second.
        assertTrue(game.tickCount - before <= 20, "ticks in a second: " + (game.tickCount - before));
    }
}
