/*
 * Plays rounds through the game's real timer and key handling, in a fresh in-memory game for each
 * test. Several tests set spawnBlocked to keep NPCs off the road, and the level-three test clears
 * it again to get a cop. Tests set bossHealth or playerHealth directly to reach a win or a loss
 * quickly. They read the outcome from the game's fields: gameState 2 for a won round, 1 for a lost
 * one, then level, showBriefing and bossHealth after the FIRE that follows.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.media.Player;

import org.junit.jupiter.api.Test;

class RoundTest
{
    private final ChicagoWars game = EmulatedGame.atMenu(EmulatedGame.start("memory"));

    @Test
    void levelSelectOffersOnlyTheUnlockedLevelAndStartsItsBriefing()
    {
        EmulatedGame.choose(game, 1);
        EmulatedGame.await("level select", () -> game.screen == 8);
        // A fresh save unlocks only level 1. The DOWN is taken, since downPressed returns to 0,
        // yet the highlight stays on 1.
        game.menuCanvas.keyPressed(EmulatedGame.DOWN);
        EmulatedGame.await("the down key to be taken", () -> game.downPressed == 0);
        assertEquals(1, game.menuIndex);
        game.menuCanvas.keyPressed(EmulatedGame.SOFT_RIGHT);
        EmulatedGame.await("the main menu", () -> game.screen == 2);
        EmulatedGame.choose(game, 1);
        EmulatedGame.await("level select", () -> game.screen == 8);
        game.menuCanvas.keyPressed(EmulatedGame.FIRE);
        EmulatedGame.await("play", () -> game.display.getCurrent() == game.playCanvas);
        assertEquals(1, game.level);
        // The level starts with its briefing shown; play() dismisses it with one more FIRE.
        assertEquals(1, game.showBriefing);
    }

    @Test
    void aRoundMovesShootsAndWinsIntoTheNextLevel()
    {
        game.spawnBlocked = true;
        EmulatedGame.play(game);
        assertEquals(0, game.showBriefing);
        // The player starts in lane 2 of three. Two LEFTs stop at 1 and three RIGHTs stop at 3, so
        // lane moves are clamped, not wrapped, and take effect within keyPressed.
        assertEquals(2, game.playerLane);
        game.playCanvas.keyPressed(EmulatedGame.LEFT);
        game.playCanvas.keyPressed(EmulatedGame.LEFT);
        assertEquals(1, game.playerLane);
        for(int n = 0; n < 3; n++)
            game.playCanvas.keyPressed(EmulatedGame.RIGHT);
        assertEquals(3, game.playerLane);
        game.playCanvas.keyPressed(EmulatedGame.LEFT);
        // The boss starts level 1 with 30 health. Waiting until no shot is in flight keeps a
        // pending hit from changing the score after the check.
        EmulatedGame.shoot(game, "a hit on the boss", () -> game.bossHealth < 30);
        EmulatedGame.await("the shot to end", () -> game.leftShot + game.midShot + game.rightShot == 0);
        // Each point of boss health lost is worth 3: at 28 health the score is 6.
        assertEquals(3 * (30 - game.bossHealth), game.score);
        int before = game.score;
        game.bossHealth = 1;
        EmulatedGame.shoot(game, "the boss destroyed", () -> game.gameState == 2);
        // The killing shot adds its 3, and the win adds 5 for each health point left: with 20
        // left, that is before + 3 + 100.
        assertEquals(before + 3 + 5 * game.playerHealth, game.score);
        EmulatedGame.await("the end delay", () -> game.playCanvas.endDelay > 25);
        // FIRE after the end delay moves to level 2 within keyPressed, as the unwaited asserts
        // show: the briefing is on, the boss has 40 health and level 2's data is loaded.
        game.playCanvas.keyPressed(EmulatedGame.FIRE);
        assertEquals(2, game.level);
        assertEquals(1, game.showBriefing);
        assertEquals(40, game.bossHealth);
        assertTrue(game.level2Loaded);
    }

    @Test
    void aCopEnteringTheRoadOnLevelThreeStartsTheAlarm()
    {
        game.spawnBlocked = true;
        EmulatedGame.play(game);
        // Two wins bring the game to level 3. The second FIRE of each pass dismisses the next
        // level's briefing.
        for(int won = 1; won <= 2; won++)
        {
            game.bossHealth = 1;
            EmulatedGame.shoot(game, "the boss destroyed", () -> game.gameState == 2);
            EmulatedGame.await("the end delay", () -> game.playCanvas.endDelay > 25);
            game.playCanvas.keyPressed(EmulatedGame.FIRE);
            game.playCanvas.keyPressed(EmulatedGame.FIRE);
        }
        assertEquals(3, game.level);
        // Following the boss, the player stays in the lane where NPCs stand still; the health takes its fire.
        game.playerHealth = 1000;
        game.spawnBlocked = false;
        EmulatedGame.await("a cop on the road", () -> {
            EmulatedGame.steer(game);
            // Any of the three lanes counts: an NPC whose state is 1 and whose type is 4.
            return game.leftNpcState == 1 && game.playCanvas.leftNpcType == 4 || game.midNpcState == 1 && game.playCanvas.midNpcType == 4
                || game.rightNpcState == 1 && game.playCanvas.rightNpcType == 4;
        });
        // players[3] must have started by the time a cop is on the road.
        assertEquals(Player.STARTED, game.players[3].getState());
    }

    @Test
    void aCopInTheLeftLaneLeavesTheIdleBulletWhereItStands()
    {
        game.spawnBlocked = true;
        EmulatedGame.play(game);
        // A cop type is forced into the left slot while no NPC is spawned. Over ten ticks the left
        // shot never starts, and the bullet keeps its coordinates.
        game.playCanvas.leftNpcType = 4;
        int x = game.bulletX, y = game.bulletY, ticks = game.tickCount;
        EmulatedGame.await("ticks to go by", () -> game.tickCount > ticks + 10);
        assertEquals(0, game.leftShot);
        assertEquals(x, game.bulletX);
        assertEquals(y, game.bulletY);
    }

    @Test
    void runningOutOfHealthEndsTheRoundInTheSubmitPrompt()
    {
        EmulatedGame.play(game);
        // At this point the round is lost but the panel is not ready, and FIRE leaves the game on
        // screen 10. lose() then calls loseRound again, which returns at once because gameState is
        // already 1.
        EmulatedGame.loseRound(game);
        game.playCanvas.keyPressed(EmulatedGame.FIRE);
        assertEquals(10, game.screen);
        EmulatedGame.lose(game);
    }

    @Test
    void pauseOverlayAndPauseMenuLeadBackToPlayToLevelSelectAndToTheMenu()
    {
        game.spawnBlocked = true;
        EmulatedGame.play(game);
        // Once the play canvas has been painted, showing another displayable over it pauses the
        // game.
        EmulatedGame.await("the game canvas painted", () -> game.paintCount == 5);
        game.display.setCurrent(game.submitScoreForm);
        EmulatedGame.await("a hidden game to pause", () -> game.paused);
        game.display.setCurrent(game.playCanvas);
        EmulatedGame.await("the game shown again", () -> game.playCanvas.isShown());
        // Resume, pause and resume by key all happen within keyPressed, so the asserts need no
        // wait.
        game.playCanvas.keyPressed(EmulatedGame.FIRE);
        assertTrue(!game.paused);
        game.playCanvas.keyPressed(EmulatedGame.SOFT_RIGHT);
        assertTrue(game.paused);
        game.playCanvas.keyPressed(EmulatedGame.FIRE);
        assertTrue(!game.paused);

        // The pause menu is screen 15 on the menu canvas. Item 1 returns to play, item 2 goes to
        // level select with level 1 highlighted, and item 3 goes to the main menu.
        game.playCanvas.keyPressed(EmulatedGame.SOFT_LEFT);
        EmulatedGame.await("the pause menu", () -> game.screen == 15 && game.display.getCurrent() == game.menuCanvas);
        game.menuCanvas.keyPressed(EmulatedGame.FIRE);
        EmulatedGame.await("play", () -> game.screen == 10 && game.display.getCurrent() == game.playCanvas);

        game.playCanvas.keyPressed(EmulatedGame.SOFT_LEFT);
        EmulatedGame.await("the pause menu", () -> game.screen == 15);
        game.menuCanvas.keyPressed(EmulatedGame.DOWN);
        EmulatedGame.await("New Game", () -> game.menuIndex == 2);
        game.menuCanvas.keyPressed(EmulatedGame.FIRE);
        EmulatedGame.await("level select", () -> game.screen == 8);
        assertEquals(1, game.menuIndex);
        game.menuCanvas.keyPressed(EmulatedGame.FIRE);
        EmulatedGame.await("play", () -> game.screen == 10 && game.display.getCurrent() == game.playCanvas);
        game.playCanvas.keyPressed(EmulatedGame.FIRE);

        game.playCanvas.keyPressed(EmulatedGame.SOFT_LEFT);
        EmulatedGame.await("the pause menu", () -> game.screen == 15);
        // DOWN twice, each press waited for, moves from item 1 to item 3.
        for(int item = 2; item <= 3; item++)
        {
            int next = item;
            game.menuCanvas.keyPressed(EmulatedGame.DOWN);
            EmulatedGame.await("the next item", () -> game.menuIndex == next);
        }
        game.menuCanvas.keyPressed(EmulatedGame.FIRE);
        EmulatedGame.await("the main menu", () -> game.screen == 2);
    }
}
