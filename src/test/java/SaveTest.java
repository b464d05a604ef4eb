/*
 * Follows a score from a lost round into the local table, and into a record store that outlives
 * the MIDlet. The first test uses the in-memory store. The second uses the file store under a
 * JUnit temporary folder set before any game starts, so it begins empty. After a round and a score
 * form, each test checks what the menu screens and a restarted MIDlet read back.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.microemu.MIDletBridge;

class SaveTest
{
    @TempDir
    static Path home;

    // MicroEmulator keeps a file record store under user.home.
    @BeforeAll
    static void keepSavesInATemporaryHome()
    {
        System.setProperty("user.home", home.toString());
    }

    @Test
    void noThenANameSavesTheScoreIntoTheTopFive()
    {
        ChicagoWars game = EmulatedGame.atMenu(EmulatedGame.start("memory"));
        EmulatedGame.play(game);
        game.score = 99;
        EmulatedGame.lose(game);
        // SOFT_RIGHT at the submit prompt also opens the score form. OK there returns to the main
        // menu rather than going on to the submit points form.
        game.menuCanvas.keyPressed(EmulatedGame.SOFT_RIGHT);
        EmulatedGame.await("the score form", () -> game.display.getCurrent() == game.submitScoreForm);
        // OK with an empty name does nothing: the form stays current until a name is entered.
        EmulatedGame.command(game.submitScoreForm, "OK");
        assertSame(game.submitScoreForm, game.display.getCurrent());
        game.nameField.setString("Vito");
        EmulatedGame.command(game.submitScoreForm, "OK");
        EmulatedGame.await("the main menu", () -> game.display.getCurrent() == game.menuCanvas && game.screen == 2);
        EmulatedGame.choose(game, 3);
        EmulatedGame.await("the top score", () -> game.screen == 4);
        // 99 tops the table and moves the others down one place, so the fifth score becomes 70.
        assertEquals("Vito", game.scoreNames[0]);
        assertEquals(99, game.scores[0]);
        assertEquals(70, game.scores[4]);
    }

    @Test
    void scoreProfileAndUnlockedLevelSurviveARestart()
    {
        // The file store keeps the record, so the second start below reads what this game saved.
        ChicagoWars game = EmulatedGame.atMenu(EmulatedGame.start("file"));
        game.spawnBlocked = true;
        EmulatedGame.play(game);
        // One win raises the level reached to 2 before the round is lost. The second FIRE
        // dismisses level 2's briefing.
        game.bossHealth = 1;
        EmulatedGame.shoot(game, "the boss destroyed", () -> game.gameState == 2);
        EmulatedGame.await("the end delay", () -> game.playCanvas.endDelay > 25);
        game.playCanvas.keyPressed(EmulatedGame.FIRE);
        game.playCanvas.keyPressed(EmulatedGame.FIRE);
        game.score = 120;
        EmulatedGame.lose(game);
        game.menuCanvas.keyPressed(EmulatedGame.SOFT_RIGHT);
        EmulatedGame.await("the score form", () -> game.display.getCurrent() == game.submitScoreForm);
        game.nameField.setString("Nina");
        game.emailField.setString("nina@mail.example");
        game.countryField.setString("IT");
        EmulatedGame.command(game.submitScoreForm, "OK");
        EmulatedGame.await("the main menu", () -> game.screen == 2);
        // Exit destroys the MIDlet, so the next start is a new one that reads the save from the
        // store.
        EmulatedGame.choose(game, 7);
        EmulatedGame.await("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != game);

        // The restarted game has the table by the time it reaches the menu and the profile fields
        // by level select. With level 2 unlocked, DOWN moves to it.
        ChicagoWars again = EmulatedGame.atMenu(EmulatedGame.start("file"));
        assertEquals("Nina", again.scoreNames[0]);
        assertEquals(120, again.scores[0]);
        EmulatedGame.choose(again, 1);
        EmulatedGame.await("level select", () -> again.screen == 8);
        assertEquals("Nina", again.nameField.getString());
        assertEquals("nina@mail.example", again.emailField.getString());
        assertEquals("IT", again.countryField.getString());
        again.menuCanvas.keyPressed(EmulatedGame.DOWN);
        EmulatedGame.await("level 2", () -> again.menuIndex == 2);
    }
}
