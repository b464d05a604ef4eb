import static org.junit.jupiter.api.Assertions.fail;

import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts ChicagoWars in MicroEmulator without a display, as the phone would, and waits on it. The
 * game's own timer drives it; tests press keys on its canvases and wait for what should follow.
 */
final class EmulatedGame
{
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    // rms is "memory" for a fresh save, or "file" for one kept under user.home.
    static ChicagoWars start(String rms)
    {
        final Object before = MIDletBridge.getCurrentMIDlet();
        final String args[] = {"--rms", rms, "--appclassloader", "system", "ChicagoWars"};
        new Thread(() -> Headless.main(args)).start();
        await("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() instanceof ChicagoWars && MIDletBridge.getCurrentMIDlet() != before);
        return (ChicagoWars)MIDletBridge.getCurrentMIDlet();
    }

    // Starts a fresh game and leaves the splash for the main menu.
    static ChicagoWars atMenu()
    {
        ChicagoWars game = start("memory");
        await("the splash", () -> game.splashReady == 5);
        game.menuCanvas.keyPressed(FIRE);
        await("the main menu", () -> game.screen == 2);
        return game;
    }

    static void await(String what, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 60000;
        while(!condition.getAsBoolean())
        {
            if(System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            try
            {
                Thread.sleep(20);
            }
            catch(InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        }
    }
}
