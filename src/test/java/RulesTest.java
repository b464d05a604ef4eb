/*
 * Calls the game's rule methods directly on one MIDlet that @BeforeAll starts once for all tests
 * and never takes to the menu. The methods cover score sorting, save-string parsing, profile
 * prefill and level saving, weather paths, URL encoding and text wrapping. The tests share that
 * MIDlet, so each one sets every field it reads before calling the method it checks.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RulesTest
{
    private static ChicagoWars game;

    @BeforeAll
    static void startTheGame()
    {
        game = EmulatedGame.start("memory");
    }

    @Test
    void sortScoresPutsTheHighestFirstWithItsNameAndAnEqualNewScoreBelowTheOld()
    {
        // The sixth slot holds the new score. The tie at 70 places it after the older b, and each
        // name moves with its score.
        game.scores = new int[] {80, 70, 60, 50, 40, 70};
        game.scoreNames = new String[] {"a", "b", "c", "d", "e", "new"};
        game.sortScores();
        assertArrayEquals(new int[] {80, 70, 70, 60, 50, 40}, game.scores);
        assertArrayEquals(new String[] {"a", "b", "new", "c", "d", "e"}, game.scoreNames);
    }

    @Test
    void parseSaveDataReadsTheSixEntriesAndKeepsTheNewScoreSlotWhenAProfileFollows()
    {
        // Each of the six pairs puts a name and a score between separator characters fixed by
        // position, so the parse depends on each separator being in its place.
        game.parseSaveData("A@90/B*80~C^70(D)60!E#50%F&40");
        assertArrayEquals(new String[] {"A", "B", "C", "D", "E", "F"}, game.scoreNames);
        assertArrayEquals(new int[] {90, 80, 70, 60, 50, 40}, game.scores);
        game.scores[5] = 7;
        // When a $ profile follows, the sixth score keeps its value (7) while the sixth name is
        // still read; without a profile, all six scores are read.
        game.parseSaveData("G@95/B*80~C^70(D)60!E#50%H&40$Bo::bo.mail::UK::^^2");
        assertEquals("G", game.scoreNames[0]);
        assertEquals(95, game.scores[0]);
        assertEquals("H", game.scoreNames[5]);
        assertEquals(7, game.scores[5]);
    }

    @Test
    void prefillReadsTheProfileAndSaveScoreStoresTheLevelReachedNeverBelowTheUnlocked()
    {
        String table = "A@90/B*80~C^70(D)60!E#50%F&40";
        // The profile follows the table after $: name, email and country joined by ::, then ^^ and
        // the unlocked level.
        game.saveData = table + "$Bo::bo.mail::UK::^^2";
        game.submitScoreForm.prefill();
        assertEquals("Bo", game.nameField.getString());
        assertEquals("bo.mail", game.emailField.getString());
        assertEquals("UK", game.countryField.getString());
        assertEquals(2, game.unlockedLevel);
        game.level = 4;
        // saveLevel writes through SaveStore, so load returns the new string. Level 4 with 2
        // unlocked is written as 3, while level 1 keeps the unlocked 2.
        game.submitScoreForm.saveLevel();
        assertEquals(table + "$Bo::bo.mail::UK::^^3", SaveStore.load());
        game.level = 1;
        game.submitScoreForm.saveLevel();
        assertEquals(table + "$Bo::bo.mail::UK::^^2", SaveStore.load());
        game.saveData = "";
        game.level = 1;
        game.unlockedLevel = 1;
        game.submitScoreForm.saveLevel();
        assertEquals("$::::::^^1", SaveStore.load());
    }

    @Test
    void everyWeatherPathEndsAtItsFirstPointOffTheScreen()
    {
        // The paths are random, so each mode is built 200 times. Each of the 9 paths must stay on
        // the 176 by 207 screen up to its length and leave it at the index that length names.
        for(int mode = 1; mode <= 2; mode++)
            for(int run = 0; run < 200; run++)
            {
                int length[] = game.playCanvas.buildWeatherPaths(mode);
                assertNotNull(length);
                for(int n = 0; n < 9; n++)
                {
                    int x[] = game.playCanvas.rainX[n], y[] = game.playCanvas.rainY[n];
                    assertTrue(y[length[n] - 1] <= 207 && x[length[n] - 1] >= 0 && x[length[n] - 1] <= 176);
                    assertTrue(y[length[n]] > 207 || x[length[n]] < 0 || x[length[n]] > 176);
                }
            }
    }

    @Test
    void encodeParamKeepsLettersDigitsAndMarksAndEncodesTheLowByteOfTheRest()
    {
        assertEquals("Al_Capone-1.0", ChicagoWars.encodeParam("Al_Capone-1.0"));
        // Characters outside the kept set become %XY of their low byte: ü (U+00FC) gives %FC, and
        // Ł (U+0141) gives %41.
        assertEquals("a%20b%40c%2F%FC%41", ChicagoWars.encodeParam("a b@c/\u00fc\u0141"));
    }

    @Test
    void drawWrappedTextBreaksAtTheLastSpaceBeforeTheLimitAndKeepsTheRestWhole()
    {
        List<String> lines = new ArrayList<>();
        Graphics g = new Graphics() {
            public void drawString(String text, int x, int y, int anchor)
            {
                lines.add(text + " @" + x + "," + y);
            }
        };
        // With a limit of 6, the last space before the limit falls after "ab cd", so the line
        // breaks there. The rest, "ef gh ij", is drawn whole though it is longer than the limit.
        // Lines share x 88 and are 13 apart, from y 10 to 23.
        ChicagoWars.drawWrappedText("ab cd ef gh ij", 10, 6, g);
        assertEquals(List.of("ab cd @88,10", "ef gh ij @88,23"), lines);
    }
}
