/*
 * Drives the main menu of a fresh in-memory game. JUnit creates a new instance for each test, so
 * the field initializer starts a new MIDlet each time and leaves it at screen 2. Each test selects
 * an item, waits for the screen number or state the game sets, and checks that a key leads back.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

class MenuTest
{
    private final ChicagoWars game = EmulatedGame.atMenu(EmulatedGame.start("memory"));

    /**
     * Presses a menu key and waits for its effect, because the game's timer takes the key some
     * time after keyPressed returns.
     */
    private void press(int keyCode, String what, java.util.function.BooleanSupplier then)
    {
        game.menuCanvas.keyPressed(keyCode);
        EmulatedGame.await(what, then);
    }

    @Test
    void upAndDownWrapAroundTheSevenItemsAndSoundToggles()
    {
        // Steps up one item at a time to item 1, so that the next UP shows the wrap to 7.
        while(game.menuIndex != 1)
        {
            int before = game.menuIndex;
            press(EmulatedGame.UP, "the highlight to move up", () -> game.menuIndex == before - 1);
        }
        press(EmulatedGame.UP, "Exit", () -> game.menuIndex == 7);
        press(EmulatedGame.DOWN, "the first item", () -> game.menuIndex == 1);
        // Item 4 toggles sound without leaving screen 2. The highlight stays on it, so a further
        // FIRE toggles soundOff back from 1 to 0.
        EmulatedGame.choose(game, 4);
        EmulatedGame.await("sound off", () -> game.soundOff == 1);
        press(EmulatedGame.FIRE, "sound on", () -> game.soundOff == 0);
        assertEquals(2, game.screen);
    }

    @Test
    void instructionsTurnTheirPageAndFireGoesBack()
    {
        EmulatedGame.choose(game, 2);
        EmulatedGame.await("the instructions", () -> game.screen == 3);
        press(EmulatedGame.DOWN, "page 2", () -> game.menuCanvas.instructionPage == 1);
        press(EmulatedGame.UP, "page 1", () -> game.menuCanvas.instructionPage == 0);
        press(EmulatedGame.FIRE, "the main menu", () -> game.screen == 2);
    }

    @Test
    void topScoreShowsAndFireGoesBack()
    {
        EmulatedGame.choose(game, 3);
        EmulatedGame.await("the top score", () -> game.screen == 4);
        press(EmulatedGame.FIRE, "the main menu", () -> game.screen == 2);
    }

    @Test
    void aboutShowsAndTheRightSoftKeyGoesBack()
    {
        EmulatedGame.choose(game, 6);
        EmulatedGame.await("about", () -> game.screen == 6);
        press(EmulatedGame.SOFT_RIGHT, "the main menu", () -> game.screen == 2);
    }

    @Test
    void exitDestroysTheMidlet()
    {
        EmulatedGame.choose(game, 7);
        EmulatedGame.await("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != game);
    }
}
