/*
 * Checks the two online paths, score submission and the global scorecard, against a local
 * ScoreServer that the JVM reaches as its HTTP proxy. Each test first points http.proxyHost and
 * http.proxyPort at a free local port. Requests therefore fail until a server is started there,
 * and each test sees the game's failure screen on one side of that start and its success screen on
 * the other. Every server is stopped in finally so that the next test's port starts out idle.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Map;

import javax.microedition.lcdui.Alert;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OnlineTest
{
    private int port;

    // The game's requests go to the score server's host through a proxy on a free local port, where
    // nothing listens until a test starts the stand-in there.
    @BeforeEach
    void proxyToAFreePort() throws Exception
    {
        // The socket is opened only to learn a free port and is closed at once.
        try(ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    @Test
    void submitPointsFailsWithoutTheServerAndTryAgainReachesIt() throws Exception
    {
        ChicagoWars game = EmulatedGame.atMenu(EmulatedGame.start("memory"));
        EmulatedGame.play(game);
        // Setting the score just before losing fixes the value the server should receive: 42.
        game.score = 42;
        EmulatedGame.lose(game);
        // FIRE at the submit prompt opens the score form. OK there leads to the submit points
        // form, screen 11.
        game.menuCanvas.keyPressed(EmulatedGame.FIRE);
        EmulatedGame.await("the score form", () -> game.display.getCurrent() == game.submitScoreForm);
        game.nameField.setString("Al Capone");
        game.emailField.setString("al@mail.example");
        game.countryField.setString("US");
        EmulatedGame.command(game.submitScoreForm, "OK");
        EmulatedGame.await("submit points", () -> game.screen == 11 && game.display.getCurrent() == game.submitPointsForm);
        // Nothing listens on the proxy port yet, so this OK fails. The form then shows Connection
        // Failed and offers Try Again.
        EmulatedGame.command(game.submitPointsForm, "OK");
        EmulatedGame.await("the failure", () -> EmulatedGame.text(game.submitPointsForm).contains("Connection Failed"));
        assertTrue(EmulatedGame.commands(game.submitPointsForm).contains("Try Again"));

        ScoreServer server = new ScoreServer(port);
        try
        {
            // The server is now up, so the retry succeeds and the game returns to the main menu.
            EmulatedGame.command(game.submitPointsForm, "Try Again");
            EmulatedGame.await("the main menu", () -> game.screen == 2 && game.display.getCurrent() == game.menuCanvas);
            assertEquals(1, server.entries.size());
            Map<String, String> entry = server.entries.get(0);
            // The server decodes %20 and + back to a space, so the underscore means the game
            // replaced the name's space itself before sending.
            assertEquals("Al_Capone", entry.get("name"));
            assertEquals("42", entry.get("score"));
            assertEquals("al@mail.example", entry.get("email"));
            assertEquals("US", entry.get("country"));
        }
        finally
        {
            server.server.stop(0);
        }
    }

    @Test
    void globalScorecardListsTheServersTopScoresOrAlertsWithoutIt() throws Exception
    {
        ScoreServer server = new ScoreServer(port);
        ChicagoWars game = EmulatedGame.atMenu(EmulatedGame.start("memory"));
        try
        {
            // These plain URL requests use the same proxy, so the URL's host is never resolved.
            // Their game and series values match those the game asks for, or the listing would
            // come back empty.
            for(String entry : new String[] {"name=Al&score=90", "name=Bo&score=120"})
                try(InputStream in = new URL("http://www.pufferworks.example/backend/scoresubmission.asp?game=CHICAGOWARS&series=N60&email=&country=&" + entry).openStream())
                {
                    // Reading the body to the end lets each request finish before the game asks
                    // for the list.
                    in.readAllBytes();
                }
            EmulatedGame.choose(game, 5);
            EmulatedGame.await("the scorecard notice", () -> game.screen == 5);
            game.menuCanvas.keyPressed(EmulatedGame.FIRE);
            // Back is added only once the list has arrived, so the wait checks for it along with
            // screen 12.
            EmulatedGame.await("the scores", () -> game.screen == 12 && EmulatedGame.commands(game.scorecardForm).contains("Back"));
            // The server sorts by score, so the 120 entry comes first. The form turns the
            // name~~score pairs into numbered lines under a heading.
            assertEquals("Top 10 scores\n1. Bo - 120\n2. Al - 90\n", EmulatedGame.text(game.scorecardForm));
            EmulatedGame.command(game.scorecardForm, "Back");
            assertEquals(2, game.screen);
        }
        finally
        {
            server.server.stop(0);
        }
        // With the highlight still on item 5, FIRE reopens the notice. Its left soft key also
        // starts the request, which now finds no server.
        game.menuCanvas.keyPressed(EmulatedGame.FIRE);
        EmulatedGame.await("the scorecard notice", () -> game.screen == 5);
        game.menuCanvas.keyPressed(EmulatedGame.SOFT_LEFT);
        EmulatedGame.await("the connection error", () -> game.screen == 2 && game.display.getCurrent() instanceof Alert);
        assertEquals("Connection Error", game.display.getCurrent().getTitle());
        // No key is pressed here: the alert gives way to the menu canvas without input.
        EmulatedGame.await("the main menu", () -> game.display.getCurrent() == game.menuCanvas);
    }
}
