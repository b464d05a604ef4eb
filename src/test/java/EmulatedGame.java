/*
 * Test helpers that run ChicagoWars headless in MicroEmulator on a thread of its own and steer it
 * from the test thread. They press raw key codes on the game's canvases and commands on its forms,
 * then poll the game's public fields until the expected state shows. The game handles keys on its
 * own timer, not inside keyPressed. So nearly every step is a press followed by await, which polls
 * every 20 ms and fails the test after 60 s. The helpers build on each other: start, then atMenu,
 * then choose and play, then shoot and loseRound, then lose.
 */
import static org.junit.jupiter.api.Assertions.fail;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts ChicagoWars in MicroEmulator without a display, as the phone would, and waits on it. The
 * game's own timer drives it; tests press keys on its canvases and commands on its forms, and wait
 * for what should follow.
 */
final class EmulatedGame
{
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    // rms is "memory" for a fresh save, or "file" for one kept under user.home.
    static ChicagoWars start(String rms)
    {
        // The MIDlet current before the start is kept so that one left over from an earlier test,
        // also a ChicagoWars, does not end the wait early.
        final Object before = MIDletBridge.getCurrentMIDlet();
        // The system class loader makes the MIDlet an instance of the same ChicagoWars class the
        // tests cast to and read fields from.
        final String args[] = {"--rms", rms, "--appclassloader", "system", "ChicagoWars"};
        // The emulator runs on its own thread so the test thread stays free to poll.
        new Thread(() -> Headless.main(args)).start();
        await("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() instanceof ChicagoWars && MIDletBridge.getCurrentMIDlet() != before);
        return (ChicagoWars)MIDletBridge.getCurrentMIDlet();
    }

    // Leaves the splash of a started game for the main menu.
    static ChicagoWars atMenu(ChicagoWars game)
    {
        // FIRE is pressed only once splashReady has reached 5, the same state StartTest waits for
        // on screen 1.
        await("the splash", () -> game.splashReady == 5);
        game.menuCanvas.keyPressed(FIRE);
        await("the main menu", () -> game.screen == 2);
        return game;
    }

    // Moves the main menu's highlight down to item and selects it.
    static void choose(ChicagoWars game, int item)
    {
        // Each DOWN waits for the highlight to change before the next press, so the timer takes
        // every press. A target above the current item is reached by wrapping past 7: from 5 to 2
        // the highlight goes 6, 7, 1, 2.
        while(game.menuIndex != item)
        {
            int before = game.menuIndex;
            game.menuCanvas.keyPressed(DOWN);
            await("the highlight to move", () -> game.menuIndex != before);
        }
        game.menuCanvas.keyPressed(FIRE);
    }

    // From the main menu: Start Game, level 1, and the briefing dismissed.
    static void play(ChicagoWars game)
    {
        // On the main menu, item 1 opens level select (screen 8). FIRE there starts the
        // highlighted level, level 1 on a fresh save, on screen 10.
        choose(game, 1);
        await("level select", () -> game.screen == 8);
        game.menuCanvas.keyPressed(FIRE);
        await("play", () -> game.screen == 10 && game.display.getCurrent() == game.playCanvas);
        // This FIRE dismisses the level's briefing, so play is running when the method returns.
        game.playCanvas.keyPressed(FIRE);
    }

    // Moves the player one lane toward the boss's, so that shots meet it and its shots meet him.
    static void steer(ChicagoWars game)
    {
        // When the lanes are already equal, no key is pressed.
        if(game.playerLane < game.bossLane)
            game.playCanvas.keyPressed(RIGHT);
        else
        if(game.playerLane > game.bossLane)
            game.playCanvas.keyPressed(LEFT);
    }

    // Follows the boss and fires at it until the condition holds.
    static void shoot(ChicagoWars game, String what, BooleanSupplier until)
    {
        // The supplier runs once per 20 ms poll, so each poll steers one lane and fires once until
        // the condition holds.
        await(what, () -> {
            steer(game);
            game.playCanvas.keyPressed(FIRE);
            return until.getAsBoolean();
        });
    }

    // Lets the round in play be lost: one health left, and the boss followed into its fire.
    static void loseRound(ChicagoWars game)
    {
        // With health 1, the first boss hit ends the round. The steering keeps the player in the
        // boss's line of fire until gameState turns 1.
        game.playerHealth = 1;
        await("the round to be lost", () -> {
            steer(game);
            return game.gameState == 1;
        });
    }

    // Loses the round and leaves the game-over panel for the submit prompt.
    static void lose(ChicagoWars game)
    {
        loseRound(game);
        // FIRE is pressed only after blastFrame reaches 4 and endDelay passes 25. It leads to
        // screen 13 on the menu canvas.
        await("the game-over panel", () -> game.playCanvas.blastFrame == 4 && game.playCanvas.endDelay > 25);
        game.playCanvas.keyPressed(FIRE);
        await("the submit prompt", () -> game.screen == 13 && game.display.getCurrent() == game.menuCanvas);
    }

    /**
     * Reads the command labels in the order of the Vector returned by Displayable's non-public
     * getCommands.
     */
    static List<String> commands(Displayable displayable)
    {
        List<String> labels = new ArrayList<>();
        for(Object c : (Vector<?>)call(displayable, "getCommands"))
            labels.add(((Command)c).getLabel());
        return labels;
    }

    // Runs the displayable's own handler for its command with this label, as its soft key would.
    static void command(Displayable displayable, String label)
    {
        // The displayable must be its own CommandListener, or the cast throws. Only the first
        // command with a matching label runs, and no match fails the test.
        for(Object c : (Vector<?>)call(displayable, "getCommands"))
            if(((Command)c).getLabel().equals(label))
            {
                ((CommandListener)displayable).commandAction((Command)c, displayable);
                return;
            }
        fail("no command " + label + " on " + displayable.getTitle());
    }

    // The text of the form's string items, run together.
    static String text(Form form)
    {
        StringBuilder text = new StringBuilder();
        // Items that are not StringItems, such as text fields, are skipped. No separator is added,
        // so expected text carries its own line breaks.
        for(int n = 0; n < form.size(); n++)
            if(form.get(n) instanceof StringItem)
                text.append(((StringItem)form.get(n)).getText());
        return text.toString();
    }

    /**
     * Calls a no-argument method declared on Displayable itself, whatever its access. Reflection
     * failures are rethrown unchecked so that callers need no throws clause.
     */
    private static Object call(Displayable displayable, String name)
    {
        try
        {
            Method method = Displayable.class.getDeclaredMethod(name);
            method.setAccessible(true);
            return method.invoke(displayable);
        }
        catch(ReflectiveOperationException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * The condition is checked before each sleep, so one that already holds returns at once.
     * Conditions with side effects, as in shoot and loseRound, act once per poll.
     */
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
