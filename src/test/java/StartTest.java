import static org.junit.jupiter.api.Assertions.assertEquals;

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
}
