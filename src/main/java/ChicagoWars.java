/*
 * Runs a three-lane car chase shooter as a MIDlet on a 176 by 208 screen. One canvas shows the
 * loading, splash and menu screens, one shows play, and three forms save a score, upload it and
 * download an online table. startApp loads save data, images and four MIDI players, then schedules
 * a single TimerTask; on each tick it calls update() or tick() on the object picked by the shared
 * screen field, and those calls repaint their own canvas. Key handlers write fields such as
 * selectPressed, upPressed, playerLane or screen, and the next tick acts on them. Nearly all state
 * lives in fields of the outer class, which every inner class reads and writes directly, and the
 * score table and player profile travel as one delimited string through SaveStore.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The outer instance owns every game, menu and save field, so the canvases and forms steer each
 * other by assigning these fields rather than by calling methods. The constructor builds the lane
 * paths, text tables and both canvases, and startApp does the loading and starts the timer.
 * pauseApp, destroyApp and soundStateChanged have empty bodies.
 */
public class ChicagoWars extends MIDlet
    implements SoundListener
{
    /**
     * Draws every screen except play by switching on screen, and moves between screens in
     * update(). keyPressed mostly records presses in upPressed, downPressed and selectPressed, and
     * update() reads those flags together with screen and menuIndex to choose the next screen. A
     * flag is cleared by the branch that consumes it, so a press that no branch matches stays
     * pending.
     */
    final class MenuCanvas extends FullCanvas
    {

        /**
         * Each case paints one screen and returns. Several also change state while painting: case
         * 0 advances the loading bar and moves to the splash, case 1 arms splashReady, case 7 ends
         * the app, case 10 hands the display to playCanvas and case 13 marks the game as over.
         * Labels get a one-pixel shadow: black text at (x+1, y+1) first, then white at (x, y).
         * Anchor 20 is TOP|LEFT and 17 is TOP|HCENTER.
         */
        public final void paint(Graphics g)
        {
            // Only the instructions screen uses this DirectGraphics view, to draw the page arrow
            // rotated.
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            // Counted per paint, not per timer tick, so the bar's speed follows how often repaints
            // are served; update() asks for one repaint per tick.
            loadingTicks++;
            switch(screen)
            {
            case 0:
                g.drawImage(loadingImage, 0, 0, 20);
                g.setColor(0xff, 0, 0);
                g.fillRect(39, 194, 105, 8);
                g.setColor(0, 0, 0);
                // The black fill grows 5 px per paint over a 105 px red track. At loadingTicks 21
                // the fill is 105 px, the full track, and the test below moves on to the splash in
                // that same paint.
                g.fillRect(39, 194, loadingTicks * 5, 8);
                if(loadingTicks > 20)
                {
                    // splashReady goes back to 0 so a select press during loading cannot skip the
                    // splash; case 1 sets it to 5 on its first paint.
                    screen = 1;
                    loadingTicks = 0;
                    splashReady = 0;
                }
                return;

            case 1:
                try
                {
                    // Music starts only with sound on and a player that is not closed, and
                    // exceptions are swallowed so that a missing player does not stop the splash.
                    if(soundOff == 0 && players[0].getState() != Player.CLOSED)
                        playMusic(0);
                }
                catch(Exception e) { }
                g.drawImage(splashImage, 0, 0, 20);
                // introFrames holds three images; MenuCanvas.update() wraps tickCount back to 0
                // once it reaches 3, so the index stays in 0..2 while the splash shows.
                g.drawImage(introFrames[tickCount], 0, 74, 20);
                // The bullet-hole set is picked from tickCount modulo 4, so each frame of the
                // intro animation gets its own pattern of holes.
                if(tickCount % 4 == 0)
                {
                    g.drawImage(bulletHole, 90, 119, 20);
                    g.drawImage(bulletHole, 105, 124, 20);
                } else
                if(tickCount % 4 == 1)
                {
                    g.drawImage(bulletHole, 105, 124, 20);
                    g.drawImage(bulletHole, 99, 142, 20);
                    g.drawImage(bulletHole, 90, 150, 20);
                } else
                if(tickCount % 4 == 2)
                {
                    g.drawImage(bulletHole, 99, 142, 20);
                    g.drawImage(bulletHole, 110, 145, 20);
                    g.drawImage(bulletHole, 109, 162, 20);
                } else
                if(tickCount % 4 == 3)
                {
                    g.drawImage(bulletHole, 109, 162, 20);
                    g.drawImage(bulletHole, 105, 169, 20);
                    g.drawImage(bulletHole, 90, 141, 20);
                }
                g.setColor(0);
                g.fillRect(2, 193, screenWidth - 4, 10);
                // The soft-key bar blinks by hiding when blinkCounter is a multiple of 5. The
                // counter runs 0..9 on the first pass and 2..9 after that, so once running the bar
                // is hidden on one tick in eight, at value 5.
                if(blinkCounter % 5 != 0)
                    g.drawImage(softkeyBar, 39, 194, 20);
                blinkCounter++;
                if(blinkCounter >= 10)
                    blinkCounter = 2;
                // splashReady 5 tells update() the splash has been painted, which its first select
                // branch waits for. Clearing selectPressed on every paint means a press counts
                // only if update() sees it before the next paint. startApp starts selectPressed at
                // 5, a value keyPressed does not overwrite, so presses during loading are dropped
                // until this first splash paint clears it.
                splashReady = 5;
                selectPressed = 0;
                return;

            case 2:
            {
                try
                {
                    // The menu music is stopped on every main-menu paint; a MediaException from
                    // stop() is ignored.
                    players[0].stop();
                }
                catch(MediaException me) { }
                g.drawImage(menuBackground, 0, 0, 20);
                if(flake2Active)
                    g.drawImage(snowflakes[2], flake2X, flake2Y, 20);
                if(flake3Active)
                    g.drawImage(snowflakes[2], flake3X, flake3Y, 20);
                // Seven buttons are stacked 22 px apart from y 30, centred on the canvas width, so
                // entry n sits at y 30 + 22*(n-1): 30, 52, 74, 96, 118, 140 and 162. The highlight
                // positions and the label rows below follow the same spacing.
                int buttonX = (getWidth() - buttonImage.getWidth()) / 2;
                int buttonY = 30;
                for(int n = 0; n < 7; n++)
                {
                    g.drawImage(buttonImage, buttonX, buttonY, 20);
                    buttonY += 22;
                }

                g.setColor(0);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                // The highlighted button is drawn over the plain one only when menuMode is 2, with
                // menuIndex 1 to 7 choosing its row.
                if(menuIndex == 1 && menuMode == 2)
                    g.drawImage(buttonSelected, buttonX, 30, 20);
                else
                if(menuIndex == 2 && menuMode == 2)
                    g.drawImage(buttonSelected, buttonX, 52, 20);
                else
                if(menuIndex == 3 && menuMode == 2)
                    g.drawImage(buttonSelected, buttonX, 74, 20);
                else
                if(menuIndex == 4 && menuMode == 2)
                    g.drawImage(buttonSelected, buttonX, 96, 20);
                else
                if(menuIndex == 5 && menuMode == 2)
                    g.drawImage(buttonSelected, buttonX, 118, 20);
                else
                if(menuIndex == 6 && menuMode == 2)
                    g.drawImage(buttonSelected, buttonX, 140, 20);
                else
                if(menuIndex == 7 && menuMode == 2)
                    g.drawImage(buttonSelected, buttonX, 162, 20);
                // The first entry reads labels[0] after a finished game (playAgain 1) and
                // labels[1] before the first one; while inGame is 1 no first label is drawn at
                // all.
                if(inGame != 1 && playAgain == 1)
                {
                    if(menuIndex == 1)
                    {
                        g.setColor(0);
                        g.drawString(labels[0], screenWidth / 2 + 1, 35, 17);
                        g.setColor(0xffffff);
                        g.drawString(labels[0], screenWidth / 2, 34, 17);
                    } else
                    {
                        g.setColor(0);
                        g.drawString(labels[0], screenWidth / 2 + 1, 35, 17);
                        g.setColor(0xffffff);
                        g.drawString(labels[0], screenWidth / 2, 34, 17);
                    }
                } else
                if(inGame != 1 && playAgain != 1)
                {
                    g.setColor(0);
                    g.drawString(labels[1], screenWidth / 2 + 1, 35, 17);
                    g.setColor(0xffffff);
                    g.drawString(labels[1], screenWidth / 2, 34, 17);
                }
                g.setColor(0);
                g.drawString(labels[2], screenWidth / 2 + 1, 57, 17);
                g.setColor(0xffffff);
                g.drawString(labels[2], screenWidth / 2, 56, 17);
                // The fourth entry shows labels[3] when soundOff is 0 and labels[4] when it is 1,
                // so it reflects the setting that select on menuIndex 4 toggles in update().
                if(menuIndex == 4)
                {
                    g.setColor(0);
                    if(soundOff == 0)
                        g.drawString(labels[3], screenWidth / 2 + 1, 101, 17);
                    else
                        g.drawString(labels[4], screenWidth / 2 + 1, 101, 17);
                    g.setColor(0xffffff);
                    if(soundOff == 0)
                        g.drawString(labels[3], screenWidth / 2, 100, 17);
                    else
                        g.drawString(labels[4], screenWidth / 2, 100, 17);
                } else
                {
                    g.setColor(0);
                    if(soundOff == 0)
                        g.drawString(labels[3], screenWidth / 2 + 1, 101, 17);
                    else
                        g.drawString(labels[4], screenWidth / 2 + 1, 101, 17);
                    g.setColor(0xffffff);
                    if(soundOff == 0)
                        g.drawString(labels[3], screenWidth / 2, 100, 17);
                    else
                        g.drawString(labels[4], screenWidth / 2, 100, 17);
                }
                // Labels are drawn out of array order but each sits on its own row: labels[5] on
                // row 3, labels[6] on row 5, labels[7] on row 6 and labels[12] on row 7. update()
                // maps those rows to screens 4, 5, 6 and 7.
                g.setColor(0);
                g.drawString(labels[5], screenWidth / 2 + 1, 79, 17);
                g.setColor(0xffffff);
                g.drawString(labels[5], screenWidth / 2, 78, 17);
                g.setColor(0);
                g.drawString(labels[6], screenWidth / 2 + 1, 123, 17);
                g.setColor(0xffffff);
                g.drawString(labels[6], screenWidth / 2, 122, 17);
                g.setColor(0);
                g.drawString(labels[7], screenWidth / 2 + 1, 145, 17);
                g.setColor(0xffffff);
                g.drawString(labels[7], screenWidth / 2, 144, 17);
                g.setColor(0);
                g.drawString(labels[12], screenWidth / 2 + 1, 167, 17);
                g.setColor(0xffffff);
                g.drawString(labels[12], screenWidth / 2, 166, 17);
                // The first snowflake is drawn after the labels, so it passes in front of the
                // buttons, while flakes two and three are drawn before them and pass behind.
                if(flake1Active)
                    g.drawImage(snowflakes[1], flake1X, flake1Y, 20);
                g.setColor(0);
                // A black strip clears the bottom 11 px before the soft-key image is drawn centred
                // on it; most menu screens end with the same two steps.
                g.fillRect(2, screenHeight - 15, screenWidth - 4, 11);
                g.drawImage(softkeyBar, screenWidth / 2, screenHeight - 14, 17);
                return;
            }

            case 3:
                g.drawImage(menuBackground, 0, 0, 20);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.setColor(0);
                g.drawString(labels[2], 86, 31, 17);
                g.setColor(0xff2200);
                g.drawString(labels[2], 85, 30, 17);
                g.setColor(0xffffff);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                // With page 0, drawTextBlock draws the lines that fit above y 184; with page 1 it
                // skips those and draws the rest starting again at y 55.
                drawTextBlock(instructions, g, 55, instructionPage);
                g.setColor(0);
                g.fillRect(2, screenHeight - 15, screenWidth - 4, 11);
                g.drawImage(softkeyBar, screenWidth / 2, screenHeight - 14, 17);
                // The arrow is drawn rotated 270 degrees on page 0 and 90 degrees on page 1;
                // update() moves to page 1 on down and back to page 0 on up.
                if(instructionPage == 0)
                {
                    dg.drawImage(arrowImage, 165, screenHeight - 14, 20, DirectGraphics.ROTATE_270);
                    return;
                }
                if(instructionPage == 1)
                    dg.drawImage(arrowImage, 165, screenHeight - 14, 20, DirectGraphics.ROTATE_90);
                return;

            case 4:
                g.drawImage(menuBackground, 0, 0, 20);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.setColor(0);
                g.drawString(labels[5], screenWidth / 2 + 1, 31, 17);
                g.setColor(0xff2200);
                g.drawString(labels[5], screenWidth / 2, 30, 17);
                g.setColor(0xffffff);
                g.drawRoundRect(10, 45, screenWidth - 20, screenHeight - 75, 30, 25);
                int pos = 80;
                g.drawString(labels[8], 20, 55, 20);
                g.drawString(labels[9], 55, 55, 20);
                g.drawString(labels[10], 125, 55, 20);
                // Only the first scores.length - 1 rows, five, are listed; index 5 is the spare
                // slot that SubmitScoreForm writes a new score into before sorting. Rows start at
                // y 80, 20 px apart, each with a rule 3 px above it.
                for(int i = 0; i < scores.length - 1; i++)
                {
                    g.drawLine(10, pos - 3, screenWidth - 10, pos - 3);
                    // The first row is drawn in 0xffbb44; the colour goes back to white after each
                    // row, so the later rules and rows are white.
                    if(i == 0)
                        g.setColor(0xffbb44);
                    g.drawString(labels[11] + (i + 1), 20, pos, 20);
                    g.drawString(labels[11] + scoreNames[i], 55, pos, 20);
                    g.drawString(labels[11] + scores[i], 125, pos, 20);
                    pos += 20;
                    g.setColor(0xffffff);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                }

                g.setColor(0);
                g.fillRect(2, screenHeight - 15, screenWidth - 4, 11);
                g.drawImage(softkeyBar, screenWidth / 2, screenHeight - 14, 17);
                return;

            case 5:
                g.drawImage(menuBackground, 0, 0, 20);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                g.setColor(0);
                g.drawString(labels[6], screenWidth / 2 + 1, 31, 17);
                g.setColor(0xff2200);
                g.drawString(labels[6], screenWidth / 2, 30, 17);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.setColor(0xffffff);
                // Text wraps at 28 characters from y 50. labels[13] is right-aligned and
                // labels[14] left-aligned at the bottom, over the soft keys: the right soft key
                // returns to the main menu, and select again on this entry opens ScorecardForm.
                drawWrappedText(infoTexts[0], 50, 28, g);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.drawString(labels[13], getWidth() - 4, getHeight() - 12, 24);
                g.drawString(labels[14], 2, getHeight() - 12, 20);
                return;

            case 6:
                g.drawImage(menuBackground, 0, 0, 20);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.setColor(0);
                g.drawString(labels[7], 81, 31, 17);
                g.setColor(0xff2200);
                g.drawString(labels[7], 80, 30, 17);
                g.setColor(0xffffff);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                // Text wraps at 30 characters from y 55; select or the right soft key returns to
                // the main menu.
                drawWrappedText(infoTexts[1], 55, 30, g);
                g.setColor(0);
                g.fillRect(2, screenHeight - 15, screenWidth - 4, 11);
                g.drawImage(softkeyBar, screenWidth / 2, screenHeight - 14, 17);
                return;

            case 7:
                // Reaching screen 7 ends the app on its next paint; destroyApp has an empty body,
                // so notifyDestroyed does the work.
                destroyApp(false);
                notifyDestroyed();
                return;

            case 8:
            {
                g.drawImage(menuBackground, 0, 0, 20);
                int buttonX = (getWidth() - buttonImage.getWidth()) / 2;
                int buttonY = 30;
                // Level select shows three buttons 25 px apart at y 30, 55 and 80, matching the
                // highlight rows below.
                for(int n = 0; n < 3; n++)
                {
                    g.drawImage(buttonImage, buttonX, buttonY, 20);
                    buttonY += 25;
                }

                if(menuIndex == 1 && menuMode == 2)
                    g.drawImage(buttonSelected, buttonX, 30, 20);
                else
                if(menuIndex == 2 && menuMode == 2)
                    g.drawImage(buttonSelected, buttonX, 55, 20);
                else
                if(menuIndex == 3 && menuMode == 2)
                    g.drawImage(buttonSelected, buttonX, 80, 20);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.setColor(0);
                g.drawString(labels[15], screenWidth / 2 + 1, 35, 17);
                g.setColor(0xffffff);
                g.drawString(labels[15], screenWidth / 2, 34, 17);
                // A locked entry gets only the black copy of its label, without the white text on
                // top. The second entry needs unlockedLevel 2 or more, the third needs exactly 3,
                // and update() keeps menuIndex off locked rows.
                if(unlockedLevel >= 2)
                {
                    g.setColor(0);
                    g.drawString(labels[16], screenWidth / 2 + 1, 60, 17);
                    g.setColor(0xffffff);
                    g.drawString(labels[16], screenWidth / 2, 59, 17);
                } else
                {
                    g.setColor(0);
                    g.drawString(labels[17], screenWidth / 2 + 1, 60, 17);
                }
                if(unlockedLevel == 3)
                {
                    g.setColor(0);
                    g.drawString(labels[18], screenWidth / 2 + 1, 85, 17);
                    g.setColor(0xffffff);
                    g.drawString(labels[18], screenWidth / 2, 84, 17);
                } else
                {
                    g.setColor(0);
                    g.drawString(labels[18], screenWidth / 2 + 1, 85, 17);
                }
                g.setColor(0);
                g.fillRect(2, screenHeight - 15, screenWidth - 4, 11);
                g.drawImage(softkeyBar, screenWidth / 2, screenHeight - 14, 17);
                g.setColor(0xffffff);
                return;
            }

            case 10:
                // Screen 10 is a hand-off: the first paint after a level is picked or Continue is
                // chosen switches the display to playCanvas, and the timer starts calling
                // playCanvas.update(). After a finished game (playAgain 1) the play state is
                // rebuilt first, while level keeps the value the level select put there.
                if(playAgain == 1)
                {
                    playAgain = 0;
                    startNewGame();
                    resetLevel();
                }
                // paintCount 0 keeps PlayCanvas.update() from auto-pausing until the play canvas
                // has painted five times, and paused false resumes a game that was paused with the
                // right soft key.
                paintCount = 0;
                paused = false;
                display.setCurrent(playCanvas);
                return;

            case 13:
                g.setColor(0);
                // Painting the prompt marks the game as over with playAgain 1 and inGame 0.
                // keyPressed answers it: FIRE or the left soft key opens SubmitScoreForm for an
                // online submit, the right soft key for a local save only.
                playAgain = 1;
                inGame = 0;
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(0xffffff);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                drawWrappedText(infoTexts[2], 10, 30, g);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                // Yes and No sit above the left and right soft keys, which keyPressed handles as
                // key codes -6 and -7.
                g.drawString("Yes", 5, getHeight() - 10, 20);
                g.drawString("No", getWidth() - 15, getHeight() - 10, 20);
                return;

            case 15:
            {
                g.drawImage(menuBackground, 0, 0, 20);
                if(flake2Active)
                    g.drawImage(snowflakes[2], flake2X, flake2Y, 20);
                if(flake3Active)
                    g.drawImage(snowflakes[2], flake3X, flake3Y, 20);
                // The pause menu has four buttons 25 px apart at y 30, 55, 80 and 105: Continue,
                // New Game, Main Menu and Exit, in menuIndex order 1 to 4.
                int buttonX = (getWidth() - buttonImage.getWidth()) / 2;
                int buttonY = 30;
                for(int n = 0; n < 4; n++)
                {
                    g.drawImage(buttonImage, buttonX, buttonY, 20);
                    buttonY += 25;
                }

                g.setColor(0);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                if(menuIndex == 1 && menuMode == 2)
                    g.drawImage(buttonSelected, buttonX, 30, 20);
                else
                if(menuIndex == 2 && menuMode == 2)
                    g.drawImage(buttonSelected, buttonX, 55, 20);
                else
                if(menuIndex == 3 && menuMode == 2)
                    g.drawImage(buttonSelected, buttonX, 80, 20);
                else
                if(menuIndex == 4 && menuMode == 2)
                    g.drawImage(buttonSelected, buttonX, 105, 20);
                g.setColor(0);
                g.drawString("Continue", screenWidth / 2 + 1, 35, 17);
                g.setColor(0xffffff);
                g.drawString("Continue", screenWidth / 2, 34, 17);
                g.setColor(0);
                g.drawString("New Game", screenWidth / 2 + 1, 60, 17);
                g.setColor(0xffffff);
                g.drawString("New Game", screenWidth / 2, 59, 17);
                g.setColor(0);
                g.drawString("Main Menu", screenWidth / 2 + 1, 85, 17);
                g.setColor(0xffffff);
                g.drawString("Main Menu", screenWidth / 2, 84, 17);
                g.setColor(0);
                g.drawString("Exit", screenWidth / 2 + 1, 110, 17);
                g.setColor(0xffffff);
                g.drawString("Exit", screenWidth / 2, 109, 17);
                return;
            }

            default:
                return;
            }
        }

        /**
         * Advances the menu screens by one tick: moves the snowflakes on the main menu, then
         * applies at most one pending up, one down and one select press, each through an if-else
         * chain where the first matching branch wins. It ends by advancing tickCount and asking
         * for a repaint.
         */
        public final void update()
        {
            if(screen == 2)
            {
                // The ten start points are shared by all three flakes; each respawn takes one
                // table index for x and one for y.
                int snowX[] = {
                    175, 98, 48, 168, 145, 158, 123, 108, 87, 37
                };
                int snowY[] = {
                    7, 15, 9, 22, 28, 32, 40, 8, 37, 17
                };
                // ran1 and ran2 are drawn once per tick and feed every respawn in that tick, so
                // flakes that respawn together start from the same table point.
                int ran1 = Math.abs(random.nextInt());
                int ran2 = Math.abs(random.nextInt());
                if(!flake1Active)
                {
                    flake1Active = true;
                    flake1Y = snowY[ran2 % 10];
                    flake1X = snowX[ran1 % 10];
                }
                if(!flake2Active)
                {
                    flake2Active = true;
                    flake2X = snowX[ran1 % 10] - 8;
                    flake2Y = snowY[ran2 % 10] - 24;
                }
                if(!flake3Active)
                {
                    flake3Active = true;
                    flake3X = snowX[ran1 % 10] - 28;
                    flake3Y = snowY[ran2 % 10] - 34;
                }
                if(flake1Active)
                {
                    // Flake one falls 1 to 3 px, chosen by its x modulo 3. Its drift uses
                    // nextInt() % 3, which lies in -2..2 because % keeps the sign, so the
                    // subtracted step is -1..3 and the flake mostly moves left, sometimes 1 px
                    // right.
                    flake1Y += flake1X % 3 + 1;
                    flake1X -= random.nextInt() % 3 + 1;
                }
                if(flake2Active)
                {
                    // The second flake's fall speed, 1 or 2 px per tick, comes from the first
                    // flake's x, while the third falls a steady 1 px.
                    flake2Y += flake1X % 2 + 1;
                    flake2X -= random.nextInt() % 3 + 1;
                }
                if(flake3Active)
                {
                    flake3Y++;
                    flake3X -= random.nextInt() % 3 + 1;
                }
                // A flake that leaves the 176 by 208 area is deactivated and respawns on the next
                // tick. The single | evaluates all three comparisons, which gives the same result
                // here since none has side effects.
                if(flake1Y > 207 | flake1X < 0 | flake1X > 176)
                    flake1Active = false;
                if(flake2Y > 207 | flake2X < 0 | flake2X > 176)
                    flake2Active = false;
                if(flake3Y > 207 | flake3X < 0 | flake3X > 176)
                    flake3Active = false;
            }
            // Up and down wrap around: the main menu cycles 1 to 7, the pause menu 1 to 4, and
            // level select 1 to 3 limited to unlocked levels. On the instructions screen they
            // switch between page 0 and page 1 instead.
            if(upPressed == 1 && screen == 2 && menuIndex > 1)
            {
                menuIndex--;
                upPressed = 0;
            } else
            if(upPressed == 1 && screen == 2 && menuIndex == 1)
            {
                menuIndex = 7;
                upPressed = 0;
            } else
            if(upPressed == 1 && screen == 15 && menuIndex > 1)
            {
                menuIndex--;
                upPressed = 0;
            } else
            if(upPressed == 1 && screen == 15 && menuIndex == 1)
            {
                menuIndex = 4;
                upPressed = 0;
            } else
            if(upPressed == 1 && screen == 8 && menuIndex > 1)
            {
                menuIndex--;
                upPressed = 0;
            } else
            if(upPressed == 1 && screen == 8 && menuIndex == 1)
            {
                // Wrapping up from the top lands on the highest unlocked level: unlockedLevel 1
                // keeps row 1, 2 gives row 2 and 3 keeps row 3.
                menuIndex = 3;
                upPressed = 0;
                if(unlockedLevel == 1)
                    menuIndex = 1;
                else
                if(unlockedLevel == 2)
                    menuIndex = 2;
            } else
            if(upPressed == 1 && screen == 3 && instructionPage == 1)
            {
                instructionPage = 0;
                upPressed = 0;
            }
            if(downPressed == 1 && screen == 2 && menuIndex < 7)
            {
                menuIndex++;
                downPressed = 0;
            } else
            if(downPressed == 1 && screen == 2 && menuIndex == 7)
            {
                menuIndex = 1;
                downPressed = 0;
            } else
            if(downPressed == 1 && screen == 15 && menuIndex < 4)
            {
                menuIndex++;
                downPressed = 0;
            } else
            if(downPressed == 1 && screen == 15 && menuIndex == 4)
            {
                menuIndex = 1;
                downPressed = 0;
            } else
            if(downPressed == 1 && screen == 8 && menuIndex < 3)
            {
                menuIndex++;
                downPressed = 0;
                // Down is clamped the same way: with one level unlocked menuIndex stays 1, and
                // with two unlocked a step onto row 3 wraps to row 1.
                if(unlockedLevel == 1)
                    menuIndex = 1;
                else
                if(unlockedLevel == 2 && menuIndex == 3)
                    menuIndex = 1;
            } else
            if(downPressed == 1 && screen == 8 && menuIndex == 3)
            {
                menuIndex = 1;
                downPressed = 0;
            } else
            if(downPressed == 1 && screen == 3 && instructionPage == 0)
            {
                instructionPage = 1;
                downPressed = 0;
            }
            // Select branches are tested in order and only the first match runs. The splash branch
            // comes first, so the first press after the splash is painted opens the main menu
            // whatever menuIndex holds.
            if(selectPressed == 1 && splashReady == 5)
            {
                screen = 2;
                splashReady = 0;
                selectPressed = 0;
            } else
            if(selectPressed == 1 && screen == 2 && menuIndex == 1)
            {
                // Start Game reloads the save string and lets SubmitScoreForm.prefill() read it,
                // which fills the text fields and sets unlockedLevel before level select is drawn.
                // showBriefing 1 makes the chosen level open with its briefing.
                screen = 8;
                saveData = SaveStore.load();
                submitScoreForm.prefill();
                showBriefing = 1;
                selectPressed = 0;
            } else
            if(selectPressed == 1 && screen == 15 && menuIndex == 1)
            {
                // Continue goes back to screen 10, which rebuilds the game only when playAgain is
                // 1.
                screen = 10;
                selectPressed = 0;
            } else
            if(selectPressed == 1 && screen == 15 && menuIndex == 2)
            {
                // New Game resets the level state through startNewGame() and goes to level select
                // with the briefing armed.
                showBriefing = 1;
                startNewGame();
                selectPressed = 0;
                screen = 8;
            } else
            if(selectPressed == 1 && screen == 15 && menuIndex == 4)
                screen = 7;
            else
            if(selectPressed == 1 && screen == 15 && menuIndex == 3)
            {
                // Main Menu marks the game as finished, so the main menu's first entry reads
                // labels[0] and the next start rebuilds the game.
                menuIndex = 1;
                playAgain = 1;
                inGame = 0;
                selectPressed = 0;
                screen = 2;
            } else
            if(selectPressed == 1 && screen == 2 && menuIndex == 2)
            {
                // Sub-screens close on a second select: menuIndex still holds the entry that
                // opened them, so screen 3 with menuIndex 2 leads back to the main menu. Screens 4
                // and 6 pair with their entries the same way.
                screen = 3;
                selectPressed = 0;
            } else
            if(selectPressed == 1 && screen == 3 && menuIndex == 2)
            {
                screen = 2;
                selectPressed = 0;
            } else
            if(selectPressed == 1 && screen == 2 && menuIndex == 3)
            {
                screen = 4;
                selectPressed = 0;
            } else
            if(selectPressed == 1 && screen == 4 && menuIndex == 3)
            {
                screen = 2;
                selectPressed = 0;
            } else
            if(selectPressed == 1 && screen == 2 && menuIndex == 4 && soundOff == 0)
            {
                // Select on the sound entry flips soundOff between 0 and 1; playMusic() checks it
                // before starting any player.
                soundOff = 1;
                selectPressed = 0;
            } else
            if(selectPressed == 1 && screen == 2 && menuIndex == 4 && soundOff == 1)
            {
                soundOff = 0;
                selectPressed = 0;
            } else
            if(selectPressed == 1 && screen == 2 && menuIndex == 6)
            {
                screen = 6;
                selectPressed = 0;
            } else
            if(selectPressed == 1 && screen == 6 && menuIndex == 6)
            {
                screen = 2;
                selectPressed = 0;
            } else
            if(selectPressed == 1 && screen == 2 && menuIndex == 5)
            {
                screen = 5;
                selectPressed = 0;
            } else
            if(selectPressed == 1 && screen == 5 && menuIndex == 5)
            {
                // A new ScorecardForm is made on each visit. Screen 12 routes the timer to its
                // tick(), and pollCounter 1 starts the countdown after which it downloads the
                // table.
                scorecardForm = new ScorecardForm();
                screen = 12;
                scorecardForm.pollCounter = 1;
                display.setCurrent(scorecardForm);
                selectPressed = 0;
            } else
            if(selectPressed == 1 && screen == 2 && menuIndex == 7)
            {
                screen = 7;
                selectPressed = 0;
            } else
            if(selectPressed == 1 && screen == 7 && menuIndex == 7)
            {
                screen = 2;
                selectPressed = 0;
            } else
            if(selectPressed == 1 && screen == 8 && menuIndex == 1)
            {
                // startApp already loads the level 1 images, so only levels 2 and 3 load theirs
                // here, behind the level2Loaded and level3Loaded checks.
                selectPressed = 0;
                level = 1;
                screen = 10;
            } else
            if(selectPressed == 1 && screen == 8 && menuIndex == 2)
            {
                if(!level2Loaded)
                    loadLevelImages(true, 2);
                selectPressed = 0;
                level = 2;
                // Level 2 rebuilds mode 1 weather paths, random drifting from random starts, drawn
                // with a snowflake image; level 3 builds mode 2 paths, straight diagonal falls
                // from fixed starts, drawn with rainImage.
                playCanvas.rainLength = playCanvas.buildWeatherPaths(1);
                screen = 10;
            } else
            if(selectPressed == 1 && screen == 8 && menuIndex == 3)
            {
                if(!level3Loaded)
                    loadLevelImages(true, 3);
                selectPressed = 0;
                level = 3;
                playCanvas.rainLength = playCanvas.buildWeatherPaths(2);
                screen = 10;
            }
            // Here tickCount wraps at 3 for the intro frames; PlayCanvas.update() uses the same
            // field but lets it run to 10000.
            tickCount++;
            if(tickCount >= 3)
                tickCount = 0;
            repaint();
        }

        /**
         * Menu keys: up and down set a flag only when none is pending and menuMode is 2, left and
         * right do nothing, and FIRE and the two soft keys handle selection and backing out.
         */
        public final void keyPressed(int keyCode)
        {
            int gameAction = getGameAction(keyCode);
            switch(gameAction)
            {
            case UP:
                if(upPressed == 0 && menuMode == 2)
                {
                    upPressed = 1;
                    return;
                }
                break;

            case LEFT:
                return;

            case RIGHT:
                return;

            case DOWN:
                if(downPressed == 0 && menuMode == 2)
                {
                    downPressed = 1;
                    return;
                }
                break;

            case FIRE:
                // FIRE records a select on every screen except the prompt, screen 13. On screens
                // above 2 other than 13 and 15 it also sets menuMode 2, which enables the button
                // highlight and the up and down flags.
                if(selectPressed == 0)
                {
                    if(selectPressed == 0 && screen != 13)
                        selectPressed = 1;
                    if(screen > 2 & screen != 15 && screen != 13)
                    {
                        menuMode = 2;
                        return;
                    }
                    // On the submit prompt FIRE does what the left soft key does: it opens
                    // SubmitScoreForm with submitOnline true, so its OK leads on to the upload.
                    if(screen == 13)
                    {
                        inGame = 0;
                        playAgain = 1;
                        submitScoreForm.prefill();
                        display.setCurrent(submitScoreForm);
                        submitOnline = true;
                        return;
                    }
                }
                break;

            default:
                // Key code -6, the left soft key, records a select like FIRE but does not touch
                // menuMode; on screen 13 it takes the same online-submit path.
                if(keyCode == -6)
                {
                    if(selectPressed == 0 && screen != 13)
                        selectPressed = 1;
                    if(screen == 13)
                    {
                        inGame = 0;
                        playAgain = 1;
                        submitScoreForm.prefill();
                        submitOnline = true;
                        display.setCurrent(submitScoreForm);
                        return;
                    }
                    break;
                }
                // Key code -7, the right soft key, backs out of the about, global scorecard and
                // level select screens directly, without waiting for update().
                if(keyCode == -7)
                {
                    if(screen == 6 || screen == 5)
                    {
                        screen = 2;
                        return;
                    }
                    if(screen == 13)
                    {
                        // The No answer keeps the score local: it puts the score in the spare
                        // slot, saves the reached level and shows SubmitScoreForm with
                        // submitOnline false, whose OK then returns to the menu. screen becomes 2
                        // so the timer keeps running the menu while the form is shown.
                        submitOnline = false;
                        scores[5] = score;
                        inGame = 0;
                        playAgain = 1;
                        submitScoreForm.saveLevel();
                        submitScoreForm.prefill();
                        screen = 2;
                        display.setCurrent(submitScoreForm);
                        return;
                    }
                    if(screen == 8)
                    {
                        screen = 2;
                        return;
                    }
                }
                break;
            }
        }

        MenuCanvas()
        {
            instructionPage = 0;
        }

        /**
         * Flake positions in pixels; update() gives them start points and paint() draws each only
         * while its active flag is set.
         */
        int flake1X;
        int flake2X;
        int flake3X;
        int flake1Y;
        int flake2Y;
        int flake3Y;
        boolean flake1Active;
        boolean flake2Active;
        boolean flake3Active;
        /**
         * Instructions page, 0 or 1, read by paint() and changed by up and down in update().
         */
        int instructionPage;
    }

    /**
     * Draws and runs a level. update() advances the boss and its shots, one NPC car per lane,
     * oncoming cars on levels 2 and 3, the player's single bullet and the end-of-level animations,
     * and paint() draws the result in layers. keyPressed moves the player between lanes 1 to 3,
     * fires, pauses and moves on after a level ends. All of this state sits in outer fields or in
     * the fields at the end of this class.
     */
    final class PlayCanvas extends FullCanvas
    {

        /**
         * Layers go back to front: background, oncoming cars, road, side strips, weather, boss,
         * player, NPC cars, health bars and HUD, then the briefing on top. After that comes one
         * overlay chosen by gameState: the player's explosion and game-over box for 1, the boss's
         * explosion and drive-off for 2, or the pause menu when paused with gameState 0.
         */
        public final void paint(Graphics g)
        {
            // inGame is set on every paint, so the main menu hides its first label while a game is
            // open; the menu paths that end a game set it back to 0.
            inGame = 1;
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            // While paused, all scene layers are skipped and only the pause menu below is drawn.
            if(!paused)
            {
                if(level < 3)
                    g.drawImage(mapImage, 0, backgroundY, 20);
                if(level == 3)
                    g.drawImage(wetMapImage, 0, backgroundY, 20);
                // Oncoming cars appear from level 2 on; a car is hidden while its crash is being
                // shown, and its debris is drawn instead.
                if(level > 1)
                {
                    if(leftOncoming == 1 && oncomingCrash != 1)
                        g.drawImage(oncomingCars[leftOncomingFrame], leftPathX[leftOncomingStep], leftPathY[leftOncomingStep], 20);
                    if(midOncoming == 1 && oncomingCrash != 1)
                        g.drawImage(oncomingCars[midOncomingFrame], midPathX[midOncomingStep], midPathY[midOncomingStep], 20);
                    if(rightOncoming == 1 && oncomingCrash != 1)
                        g.drawImage(oncomingCars[rightOncomingFrame], rightPathX[rightOncomingStep], rightPathY[rightOncomingStep], 20);
                    // Debris shows only once the crashed car has reached frame 3 or later. The
                    // pieces start from the car's x and update() moves them 30 px per tick; in the
                    // middle lane they split both ways and show on every third tick only.
                    if(playerLane == 3 && oncomingCrash == 1 && rightOncomingFrame > 2)
                    {
                        g.drawImage(crashLeft, debrisX, rightPathY[rightOncomingStep] + 5, 20);
                        g.drawImage(crashRight, rightPathX[rightOncomingStep] + 20, rightPathY[rightOncomingStep] + 5, 20);
                    }
                    if(playerLane == 2 && oncomingCrash == 1 && tickCount % 3 == 0 && midOncomingFrame > 2)
                    {
                        g.drawImage(crashLeft, debrisX, midPathY[midOncomingStep] + 5, 20);
                        g.drawImage(crashRight, debrisX2, midPathY[midOncomingStep] + 5, 20);
                    }
                    if(playerLane == 1 && oncomingCrash == 1 && leftOncomingFrame > 2)
                    {
                        g.drawImage(crashLeft, leftPathX[leftOncomingStep] - 10, leftPathY[leftOncomingStep] + 5, 20);
                        g.drawImage(crashRight, debrisX, leftPathY[leftOncomingStep] + 5, 20);
                    }
                }
                // The road alternates between two images as roadFrame flips in update().
                g.drawImage(roadImages[roadFrame], 0, 0, 20);
                if(level == 1)
                {
                    g.drawImage(level1Anim[sideFrameRight], screenWidth, 0, 24);
                    // The left strip is the right-strip image mirrored, and the right strip is
                    // anchored by its top-right corner at screenWidth.
                    dg.drawImage(level1Anim[sideFrame], 0, 0, 20, DirectGraphics.FLIP_HORIZONTAL);
                }
                if(level == 2)
                {
                    g.drawImage(level2Anim[sideFrameRight], screenWidth, 0, 24);
                    dg.drawImage(level2Anim[sideFrame], 0, 0, 20, DirectGraphics.FLIP_HORIZONTAL);
                }
                if(level == 3)
                {
                    g.drawImage(level3Anim[sideFrameRight], screenWidth, 0, 24);
                    dg.drawImage(level3Anim[sideFrame], 0, 0, 20, DirectGraphics.FLIP_HORIZONTAL);
                }
                if(level == 2)
                {
                    // Each of the nine particles is drawn at the point of its own path picked by
                    // rainIndex; level 2 uses snowflakes[2] and level 3 uses rainImage.
                    for(int n = 0; n < 9; n++)
                        g.drawImage(snowflakes[2], rainX[n][rainIndex[n]], rainY[n][rainIndex[n]], 20);

                }
                if(level == 3)
                {
                    for(int n = 0; n < 9; n++)
                        g.drawImage(rainImage, rainX[n][rainIndex[n]], rainY[n][rainIndex[n]], 20);

                }
                // The boss is drawn while gameState is 0 or 1, so it stays on screen behind the
                // game-over overlay. Anchor 6 is VCENTER|LEFT, so bossY is the vertical centre of
                // the sprite. The side lanes use the side sprite, mirrored for lane 3.
                if(bossLane == 2 && gameState <= 1)
                {
                    if(bossHit == 0)
                        g.drawImage(bossFront, bossX, bossY, 6);
                    if(bossHit == 1)
                    {
                        g.drawImage(bossFront, bossX, bossY, 6);
                        g.drawImage(bossHitEffect[tickCount % 2], bossX, bossY, 6);
                    }
                    if(bossFiring == 1)
                    {
                        g.drawImage(bossBullet, bossBulletX, bossBulletY, 6);
                        // The muzzle effect shows for the first 13 ticks of a shot, while
                        // bossFireFrames, counted in update(), is below 14.
                        if(bossFireFrames < 14)
                            g.drawImage(bossFireMid[tickCount % 3], bossX, bossY, 6);
                    }
                } else
                if(bossLane == 1 && gameState <= 1)
                {
                    if(bossHit == 0)
                        g.drawImage(bossSide, bossLeftX, bossY, 6);
                    if(bossHit == 1)
                    {
                        g.drawImage(bossSide, bossLeftX, bossY, 6);
                        g.drawImage(bossHitEffect[tickCount % 2], bossLeftX, bossY, 6);
                        // In the side lanes the hit flag is cleared right after one flashed frame;
                        // in the middle lane it is cleared by the player drawing for lane 2.
                        bossHit = 0;
                    }
                    if(bossFiring == 1)
                    {
                        if(bossFireFrames < 14)
                            dg.drawImage(bossFireSide[tickCount % 3], bossLeftX - 5, bossY, 6, DirectGraphics.FLIP_HORIZONTAL);
                        g.drawImage(bossBullet, bossBulletX, bossBulletY, 6);
                    }
                } else
                if(bossLane == 3 && gameState <= 1)
                {
                    if(bossHit == 0)
                        dg.drawImage(bossSide, bossRightX, bossY, 6, DirectGraphics.FLIP_HORIZONTAL);
                    if(bossHit == 1)
                    {
                        dg.drawImage(bossSide, bossRightX, bossY, 6, DirectGraphics.FLIP_HORIZONTAL);
                        g.drawImage(bossHitEffect[tickCount % 2], bossRightX, bossY, 6);
                        bossHit = 0;
                    }
                    if(bossFiring == 1)
                    {
                        if(bossFireFrames < 14)
                            g.drawImage(bossFireSide[tickCount % 3], bossRightX, bossY, 6);
                        g.drawImage(bossBullet, bossBulletX, bossBulletY, 6);
                    }
                }
                // The player is drawn only while gameState is 0. Side lanes are offsets from
                // playerX: 68 - 61 = 7 for lane 1 and 68 + 58 = 126 for lane 3, with the side
                // sprite mirrored for lane 3. During a briefing playerLane is -1 and no branch
                // draws the car.
                if(playerLane == 2 && gameState < 1)
                {
                    g.drawImage(playerFront[0], playerX, playerY, 20);
                    if(midShot == 1)
                    {
                        g.drawImage(playerFireEffect[tickCount % 3], playerX, playerY, 20);
                        g.drawImage(playerBullet, bulletX, bulletY, 6);
                    }
                    // The hit flash shows while playerHit is 1 and hitFlashTimer has started
                    // counting; update() ends it after 20 ticks.
                    if(playerHit == 1 && hitFlashTimer != 0)
                        g.drawImage(playerHitEffect[tickCount % 2], playerX, playerY, 20);
                    bossHit = 0;
                } else
                if(playerLane == 1 && gameState < 1)
                {
                    g.drawImage(playerSide[0], playerX - 61, playerY, 20);
                    if(leftShot >= 1)
                    {
                        dg.drawImage(playerFireEffect[tickCount % 3], playerX - 61, playerY, 20, DirectGraphics.FLIP_HORIZONTAL);
                        g.drawImage(playerBullet, bulletX, bulletY, 20);
                    }
                    if(playerHit == 1 && hitFlashTimer != 0)
                        g.drawImage(playerHitEffect[tickCount % 2], playerX - 61, playerY, 20);
                } else
                if(playerLane == 3 && gameState < 1)
                {
                    dg.drawImage(playerSide[0], playerX + 58, playerY, 20, DirectGraphics.FLIP_HORIZONTAL);
                    if(rightShot >= 1)
                    {
                        g.drawImage(playerFireEffect[tickCount % 3], playerX + 58, playerY, 20);
                        g.drawImage(playerBullet, bulletX, bulletY, 6);
                    }
                    if(playerHit == 1 && hitFlashTimer != 0)
                        g.drawImage(playerHitEffect[tickCount % 2], playerX + 58, playerY, 20);
                }
                // A middle-lane NPC is drawn on steps 0 to 21, one short of the path's last index
                // 22, and not at all while the boss holds the lane. Types 0, 1 and 2 pick one of
                // three car sets, 4 is the cop car, and 5 shows the explosion at blastX, blastY
                // instead.
                if(midNpcStep < midPathX.length - 1 && midNpcState >= 1 && bossLane != 2)
                    if(midNpcType == 0)
                        g.drawImage(npcFront[midNpcFrame], midPathX[midNpcStep], midPathY[midNpcStep], 20);
                    else
                    if(midNpcType == 1)
                        g.drawImage(npc3Front[midNpcFrame], midPathX[midNpcStep], midPathY[midNpcStep], 20);
                    else
                    if(midNpcType == 2)
                        g.drawImage(npc4Front[midNpcFrame], midPathX[midNpcStep], midPathY[midNpcStep], 20);
                    else
                    if(midNpcType == 4)
                        g.drawImage(copFront[midNpcFrame], midPathX[midNpcStep], midPathY[midNpcStep], 20);
                    else
                    if(midNpcType == 5)
                        try
                        {
                            // blastFrame 0 would give index -1; the catch skips the draw for that
                            // frame.
                            g.drawImage(enemyBlast[blastFrame - 1], blastX, blastY, 0);
                        }
                        catch(ArrayIndexOutOfBoundsException e) { }
                // The left lane uses the side sprites mirrored, and its explosion is drawn 6 px
                // further left.
                if(leftNpcStep < leftPathX.length && leftNpcState >= 1 && bossLane != 1)
                    if(leftNpcType == 0)
                        dg.drawImage(npcSide[leftNpcFrame], leftPathX[leftNpcStep], leftPathY[leftNpcStep], 20, DirectGraphics.FLIP_HORIZONTAL);
                    else
                    if(leftNpcType == 1)
                        dg.drawImage(npc3Side[leftNpcFrame], leftPathX[leftNpcStep], leftPathY[leftNpcStep], 20, DirectGraphics.FLIP_HORIZONTAL);
                    else
                    if(leftNpcType == 2)
                        dg.drawImage(npc4Side[leftNpcFrame], leftPathX[leftNpcStep], leftPathY[leftNpcStep], 20, DirectGraphics.FLIP_HORIZONTAL);
                    else
                    if(leftNpcType == 4)
                        dg.drawImage(copSide[leftNpcFrame], leftPathX[leftNpcStep], leftPathY[leftNpcStep], 20, DirectGraphics.FLIP_HORIZONTAL);
                    else
                    if(leftNpcType == 5)
                        try
                        {
                            g.drawImage(enemyBlast[blastFrame - 1], blastX - 6, blastY, 0);
                        }
                        catch(ArrayIndexOutOfBoundsException e) { }
                // The right lane uses the side sprites unmirrored.
                if(rightNpcStep < rightPathX.length && rightNpcState >= 1 && bossLane != 3)
                    if(rightNpcType == 0)
                        g.drawImage(npcSide[rightNpcFrame], rightPathX[rightNpcStep], rightPathY[rightNpcStep], 20);
                    else
                    if(rightNpcType == 1)
                        g.drawImage(npc3Side[rightNpcFrame], rightPathX[rightNpcStep], rightPathY[rightNpcStep], 20);
                    else
                    if(rightNpcType == 2)
                        g.drawImage(npc4Side[rightNpcFrame], rightPathX[rightNpcStep], rightPathY[rightNpcStep], 20);
                    else
                    if(rightNpcType == 4)
                        g.drawImage(copSide[rightNpcFrame], rightPathX[rightNpcStep], rightPathY[rightNpcStep], 20);
                    else
                    if(rightNpcType == 5)
                        try
                        {
                            g.drawImage(enemyBlast[blastFrame - 1], blastX, blastY, 0);
                        }
                        catch(ArrayIndexOutOfBoundsException e) { }
                g.drawImage(healthBarLeft, 0, 0, 20);
                g.drawImage(healthBarRight, 106, 0, 20);
                // Each health point is one unit, 9 px apart from x 18: the 4 points resetLevel
                // gives fill x 18 to 45. A single remaining point is drawn with healthLow instead.
                if(playerHealth == 5)
                {
                    g.drawImage(healthUnit, 18, 2, 20);
                    g.drawImage(healthUnit, 27, 2, 20);
                    g.drawImage(healthUnit, 36, 2, 20);
                    g.drawImage(healthUnit, 45, 2, 20);
                    g.drawImage(healthUnit, 54, 2, 20);
                } else
                if(playerHealth == 4)
                {
                    g.drawImage(healthUnit, 18, 2, 20);
                    g.drawImage(healthUnit, 27, 2, 20);
                    g.drawImage(healthUnit, 36, 2, 20);
                    g.drawImage(healthUnit, 45, 2, 20);
                } else
                if(playerHealth == 3)
                {
                    g.drawImage(healthUnit, 18, 2, 20);
                    g.drawImage(healthUnit, 27, 2, 20);
                    g.drawImage(healthUnit, 36, 2, 20);
                } else
                if(playerHealth == 2)
                {
                    g.drawImage(healthUnit, 18, 2, 20);
                    g.drawImage(healthUnit, 27, 2, 20);
                } else
                if(playerHealth == 1)
                    g.drawImage(healthLow, 18, 2, 20);
                // Boss health is shown in bands, right to left from x 156: above 30 six units,
                // 21-30 five, 16-20 four, 11-15 three, 6-10 two, and 1-5 the low marker. Level 1
                // starts at 30 and so shows five units; level 3 starts at 50 and shows six until
                // it drops to 30.
                if(bossHealth > 30)
                {
                    g.drawImage(healthUnit, 156, 2, 20);
                    g.drawImage(healthUnit, 147, 2, 20);
                    g.drawImage(healthUnit, 138, 2, 20);
                    g.drawImage(healthUnit, 129, 2, 20);
                    g.drawImage(healthUnit, 120, 2, 20);
                    g.drawImage(healthUnit, 111, 2, 20);
                } else
                if(bossHealth > 20 && bossHealth <= 30)
                {
                    g.drawImage(healthUnit, 156, 2, 20);
                    g.drawImage(healthUnit, 147, 2, 20);
                    g.drawImage(healthUnit, 138, 2, 20);
                    g.drawImage(healthUnit, 129, 2, 20);
                    g.drawImage(healthUnit, 120, 2, 20);
                } else
                if(bossHealth > 15 && bossHealth <= 20)
                {
                    g.drawImage(healthUnit, 156, 2, 20);
                    g.drawImage(healthUnit, 147, 2, 20);
                    g.drawImage(healthUnit, 138, 2, 20);
                    g.drawImage(healthUnit, 129, 2, 20);
                } else
                if(bossHealth > 10 && bossHealth <= 15)
                {
                    g.drawImage(healthUnit, 156, 2, 20);
                    g.drawImage(healthUnit, 147, 2, 20);
                    g.drawImage(healthUnit, 138, 2, 20);
                } else
                if(bossHealth > 5 && bossHealth <= 10)
                {
                    g.drawImage(healthUnit, 156, 2, 20);
                    g.drawImage(healthUnit, 147, 2, 20);
                } else
                if(bossHealth <= 5 && bossHealth > 0)
                    g.drawImage(healthLow, 156, 2, 20);
                // hudImages[3] goes at the top left on every level, and one of hudImages[0..2],
                // chosen by level, is right-aligned (anchor 24) at the screen edge.
                g.drawImage(hudImages[3], 0, 0, 0);
                if(level == 1)
                    g.drawImage(hudImages[0], screenWidth, 0, 24);
                else
                if(level == 2)
                    g.drawImage(hudImages[1], screenWidth, 0, 24);
                else
                if(level == 3)
                    g.drawImage(hudImages[2], screenWidth, 0, 24);
                // While a briefing is up, the scene is covered by blackImage, the level's portrait
                // at the top right and a black panel from y 134.
                if(showBriefing == 1)
                {
                    g.drawImage(blackImage, 0, 0, 0);
                    if(level == 1)
                        g.drawImage(level1Portrait, screenWidth, 0, 24);
                    if(level == 2)
                        g.drawImage(level2Portrait, screenWidth, 0, 24);
                    if(level == 3)
                        g.drawImage(level3Portrait, screenWidth, 0, 24);
                    g.setColor(0);
                    g.fillRect(0, 134, screenWidth, screenHeight);
                    g.setColor(0xffffff);
                    g.drawImage(softkeyBar, screenWidth / 2, screenHeight - 9, 17);
                    // The clip keeps the scrolling text inside the 65 px band from y 134;
                    // briefingY, lowered in update(), moves the text up through it, and the clip
                    // is restored right after.
                    g.setClip(0, 134, screenWidth, 65);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    // briefings is indexed by level - 1, so level must be 1 to 3 here.
                    drawWrappedText(briefings[level - 1], briefingY, 30, g);
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
            }
            // gameState 1 is the player's defeat: the alarm player is stopped on each paint, the
            // car's explosion plays through playerBlast frames 1 to 3, and from blastFrame 4 on
            // the game-over box is shown.
            if(gameState == 1)
            {
                try
                {
                    players[3].stop();
                }
                catch(MediaException e) { }
                g.setColor(0xffffff);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                if(playerLane == 2 && blastFrame < 4)
                    g.drawImage(playerBlast[blastFrame - 1], playerX, playerY, 20);
                else
                if(playerLane == 1 && blastFrame < 4)
                    g.drawImage(playerBlast[blastFrame - 1], playerX - 61, playerY, 20);
                else
                if(playerLane == 3 && blastFrame < 4)
                    g.drawImage(playerBlast[blastFrame - 1], playerX + 58, playerY, 20);
                if(blastFrame == 4)
                {
                    // The clip limits the black image, drawn centred with anchor 3
                    // (HCENTER|VCENTER), to a 116 by 76 box at (30, 36).
                    g.setClip(30, 36, 116, 76);
                    g.drawImage(blackImage, screenWidth / 2, screenHeight / 2 - 30, 3);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    g.setColor(0xffffff);
                    g.drawString("GAME OVER", screenWidth / 2, screenHeight / 2 - 55, 17);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    g.drawString("score:" + score, screenWidth / 2, screenHeight / 2 - 12, 17);
                    // gameOverText scrolls inside a 24 px band; messageY, lowered in update(),
                    // sets its position and wraps from 30 back to 95.
                    g.setClip(0, screenHeight / 2 - 40, screenWidth, 24);
                    drawWrappedText(gameOverText, messageY, 23, g);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0);
                    g.fillRect(0, screenHeight - 15, screenWidth, 11);
                    g.drawImage(softkeyBar, screenWidth / 2, screenHeight - 14, 17);
                }
                // blastSoundPlayed keeps the explosion sound to one play, and the state check and
                // catch keep a closed or null player from stopping the paint.
                if(blastSoundPlayed == 0 && soundOff == 0)
                {
                    blastSoundPlayed = 1;
                    try
                    {
                        if(players[1].getState() != Player.CLOSED)
                            playMusic(1);
                    }
                    catch(Exception error) { }
                }
                // Clearing bossFiring here keeps the boss's shot from being drawn on later frames
                // once the player is destroyed.
                bossFiring = 0;
            } else
            if(gameState == 2)
            {
                try
                {
                    players[3].stop();
                }
                catch(MediaException e) { }
                if(bossLane == 2 && !bossDestroyed && blastFrame < 4)
                    g.drawImage(enemyBlast[blastFrame - 1], bossX, bossY, 6);
                else
                if(bossLane == 1 && !bossDestroyed && blastFrame < 4)
                    g.drawImage(enemyBlast[blastFrame - 1], bossLeftX, bossY, 6);
                else
                if(bossLane == 3 && !bossDestroyed && blastFrame < 4)
                    g.drawImage(enemyBlast[blastFrame - 1], bossRightX, bossY, 6);
                // driveFrame 1 to 5 picks the sprite for each stage of the drive; -1, set when the
                // drive ends, matches no branch, so the car disappears.
                if(playerLane == 1)
                {
                    if(driveFrame == 1)
                        g.drawImage(playerSide[0], driveX, driveY, 20);
                    else
                    if(driveFrame == 2)
                        g.drawImage(playerSide[1], driveX, driveY, 20);
                    else
                    if(driveFrame == 3)
                        g.drawImage(playerSide[2], driveX, driveY, 20);
                    else
                    if(driveFrame == 4)
                        g.drawImage(playerSide[3], driveX, driveY, 20);
                    else
                    if(driveFrame == 5)
                        g.drawImage(playerSide[4], driveX, driveY, 20);
                } else
                if(playerLane == 2)
                {
                    if(driveFrame == 1)
                        g.drawImage(playerFront[0], driveX, driveY, 20);
                    else
                    if(driveFrame == 2)
                        g.drawImage(playerFront[1], driveX, driveY, 20);
                    else
                    if(driveFrame == 3)
                        g.drawImage(playerFront[2], driveX, driveY, 20);
                    else
                    if(driveFrame == 4)
                        g.drawImage(playerFront[3], driveX, driveY, 20);
                    else
                    if(driveFrame == 5)
                        g.drawImage(playerFront[4], driveX, driveY, 20);
                } else
                if(playerLane == 3)
                {
                    if(driveFrame == 1)
                        dg.drawImage(playerFront[0], driveX, driveY, 20, DirectGraphics.FLIP_HORIZONTAL);
                    else
                    if(driveFrame == 2)
                        dg.drawImage(playerFront[1], driveX, driveY, 20, DirectGraphics.FLIP_HORIZONTAL);
                    else
                    if(driveFrame == 3)
                        dg.drawImage(playerFront[2], driveX, driveY, 20, DirectGraphics.FLIP_HORIZONTAL);
                    else
                    if(driveFrame == 4)
                        dg.drawImage(playerFront[3], driveX, driveY, 20, DirectGraphics.FLIP_HORIZONTAL);
                    else
                    if(driveFrame == 5)
                        dg.drawImage(playerFront[4], driveX, driveY, 20, DirectGraphics.FLIP_HORIZONTAL);
                }
                if(blastSoundPlayed == 0 && soundOff == 0)
                {
                    blastSoundPlayed = 1;
                    try
                    {
                        players[1].stop();
                        playMusic(1);
                    }
                    catch(Exception error) { }
                }
                // On level 3 the victory text waits for the boss explosion to finish at blastFrame
                // 4; on levels 1 and 2 the level-complete text shows from the first frame.
                if(level == 3 && blastFrame == 4)
                {
                    g.setClip(30, 36, 116, 76);
                    g.drawImage(blackImage, screenWidth / 2, screenHeight / 2 - 30, 3);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    g.setColor(0xffffff);
                    g.drawString("score:" + score, screenWidth / 2, screenHeight / 2 - 12, 17);
                    g.setClip(0, screenHeight / 2 - 55, screenWidth, 38);
                    drawWrappedText(victoryText, messageY, 23, g);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0);
                    g.fillRect(0, screenHeight - 15, screenWidth, 11);
                    g.drawImage(softkeyBar, screenWidth / 2, screenHeight - 14, 17);
                } else
                if(level < 3)
                {
                    g.setColor(0xffffff);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    g.setClip(30, 36, 116, 76);
                    g.drawImage(blackImage, screenWidth / 2, screenHeight / 2 - 30, 3);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    g.setClip(0, screenHeight / 2 - 55, screenWidth, 50);
                    drawWrappedText(levelCompleteText, messageY, 20, g);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0);
                    g.fillRect(0, screenHeight - 15, screenWidth, 11);
                    g.drawImage(softkeyBar, screenWidth / 2, screenHeight - 14, 17);
                }
                // finalShown is set by a FIRE press on level 3 after the victory text, and
                // finalImage then covers the screen until the next press.
                if(finalShown)
                    g.drawImage(finalImage, 0, 0, 0);
            } else
            if(paused)
            {
                g.drawImage(buttonImage, screenWidth / 2, screenHeight / 2 + 11, 3);
                g.drawImage(buttonImage, screenWidth / 2, screenHeight / 2 - 11, 3);
                g.setColor(0);
                g.fillRect(0, screenHeight - 15, screenWidth, 11);
                g.drawImage(softkeyBar, screenWidth / 2, screenHeight - 14, 17);
                if(pauseIndex == 1)
                    g.drawImage(buttonSelected, screenWidth / 2, screenHeight / 2 + 11, 3);
                else
                if(pauseIndex == 2)
                    g.drawImage(buttonSelected, screenWidth / 2, screenHeight / 2 - 11, 3);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.setColor(0);
                g.drawString("Continue", screenWidth / 2 + 1, screenHeight / 2 + 7, 17);
                g.setColor(0xffffff);
                g.drawString("Continue", screenWidth / 2, screenHeight / 2 + 6, 17);
                g.setColor(0);
                g.drawString("Exit", screenWidth / 2 + 1, screenHeight / 2 - 13, 17);
                g.setColor(0xffffff);
                g.drawString("Exit", screenWidth / 2, screenHeight / 2 - 14, 17);
            }
            // paintCount counts paints up to 5; update() pauses a game whose canvas is not shown
            // only after the canvas has painted at least five times since the count was reset.
            paintCount++;
            if(paintCount >= 5)
                paintCount = 5;
        }

        /**
         * Hit test for the player's middle-lane shot against the boss: x from bossX to bossX + 40,
         * and y at or above bossY + 33. Only the bottom edge is tested for y.
         */
        private boolean inBossBox(int x, int y)
        {
            if(x >= bossX && x <= 40 + bossX && y <= bossY + 33)
                return true;
            else
                return false;
        }

        /**
         * True once bulletY is no more than 20 below copY.
         */
        private static boolean withinRange(int bulletY, int copY)
        {
            if(bulletY <= copY + 20)
                return true;
            else
                return false;
        }

        /**
         * Same test as carHitsPlayer with the parameters in the other order. The lane must be the
         * player's, and y must lie in playerY..playerY+20.
         */
        private boolean bulletHitsPlayer(int y, int lane)
        {
            if(playerLane == lane && y >= playerY && y <= playerY + 20)
                return true;
            return false;
        }

        /**
         * Used for oncoming cars with the car's current path y; with playerY 160, any y from 160
         * to 180 in the player's lane counts.
         */
        private boolean carHitsPlayer(int lane, int y)
        {
            if(lane == playerLane && y >= playerY && y <= playerY + 20)
                return true;
            return false;
        }

        // Precomputes the falling paths of the weather particles; returns the length of each path
        public final int[] buildWeatherPaths(int mode)
        {
            // Mode 1 start points: 15 x values and 15 y values, each picked on its own with
            // Math.abs(nextInt()) % 15.
            int startX[] = {
                175, 98, 48, 168, 145, 158, 123, 108, 87, 37, 
                14, 30, 55, 67, 78
            };
            int startY[] = {
                57, 15, 39, 22, 28, 32, 40, 8, 37, 17, 
                45, 58, 51, 66, 78
            };
            // Mode 2 start points are fixed: particle i always starts at entry i.
            int startX2[] = {
                50, 70, 100, 120, 150, 160, 125, 58, 88, 175, 
                90, 100, 110
            };
            int startY2[] = {
                10, 35, 40, 60, 80, 95, 105, 77, 45, 70, 
                20, 40, 30
            };
            // lengths[i] ends up as the index of the first point that has left the screen, so
            // advanceWeather wraps back to 0 before that point is ever drawn.
            int lengths[] = new int[9];
            int index = 0;
            for(int i = 0; i < 9; i++)
            {
                // A particle gets a new start point only when it is inactive. Every path is built
                // until it ends, which leaves all nine inactive, so each call builds fresh paths.
                if(!rainActive[i])
                {
                    rainActive[i] = true;
                    if(mode == 1)
                    {
                        rainIndex[i] = 0;
                        rainY[i][0] = startY[Math.abs(random.nextInt()) % 15];
                        rainX[i][0] = startX[Math.abs(random.nextInt()) % 15];
                    } else
                    if(mode == 2)
                    {
                        rainIndex[i] = 0;
                        rainY[i][0] = startY2[i];
                        rainX[i][0] = startX2[i];
                    }
                }
                // Extends the path one point at a time until a point leaves the screen; the catch
                // ends the loop on any exception.
                while(rainActive[i]) 
                    try
                    {
                        index++;
                        if(rainActive[i])
                        {
                            if(mode == 1)
                            {
                                // Mode 1 drifts x by nextInt() % 6, which lies in -5..5, and moves
                                // y down 1 to 4 px, since a 0 from Math.abs(...) % 5 is replaced
                                // by 1.
                                rainX[i][index] = rainX[i][index - 1] + random.nextInt() % 6;
                                int delta;
                                if((delta = Math.abs(random.nextInt()) % 5) == 0)
                                    delta = 1;
                                rainY[i][index] = rainY[i][index - 1] + delta;
                            } else
                            if(mode == 2)
                            {
                                // Mode 2 moves 2 px left and 14 px down per point. Particle 0
                                // starts at (50, 10), reaches y 206 at point 14 and leaves the
                                // screen at point 15 (y 220), so its length is 15.
                                rainX[i][index] = rainX[i][index - 1] - 2;
                                rainY[i][index] = rainY[i][index - 1] + 14;
                            }
                        }
                        // A point inside x 0..176 with y up to 207 keeps the path going; the first
                        // point outside ends it, and its index becomes the length.
                        if(rainY[i][index] <= 207 && rainX[i][index] >= 0 && rainX[i][index] <= 176)
                            continue;
                        rainActive[i] = false;
                        lengths[i] = index;
                    }
                    catch(Exception e)
                    {
                        // On any exception the message and index are printed, the particle is
                        // marked inactive, and null is returned in place of the lengths.
                        System.out.println(e.getMessage());
                        System.out.println(index);
                        rainActive[i] = false;
                        return null;
                    }

                // index starts again at 0 for the next particle's path.
                index = 0;
            }

            return lengths;
        }

        /**
         * Called by update() once per tick on levels 2 and 3, so each particle moves one
         * precomputed point per tick.
         */
        private void advanceWeather()
        {
            for(int i = 0; i < 9; i++)
            {
                // Each particle walks its own precomputed path and goes back to its first point
                // when it reaches the length from buildWeatherPaths. The weather therefore loops
                // without further random calls.
                rainIndex[i]++;
                if(rainIndex[i] == rainLength[i])
                    rainIndex[i] = 0;
            }

        }

        /**
         * Runs one tick of play. It advances weather and tickCount, pauses a hidden canvas, and,
         * while not paused and gameState is 0, moves the boss, oncoming cars, NPC cars, shots and
         * the briefing scroll. It then runs the end animations for gameState 1 or 2 and repaints.
         * Collisions write straight into gameState, which stops the play step from the following
         * tick on.
         */
        public final void update()
        {
            if(level > 1)
                advanceWeather();
            tickCount++;
            // tickCount runs 0..10000 here; code in this class reads it modulo 2, 3, 5 and 9 to
            // pace sprites, spawns and effects.
            if(tickCount > 10000)
                tickCount = 0;
            // When the play canvas is no longer the one shown, the game pauses and repaints once;
            // paintCount 5 requires that the canvas has painted enough since the last reset.
            if(!playCanvas.isShown() && paintCount == 5)
            {
                paused = true;
                repaint();
            } else
            if(!paused && gameState < 1)
            {
                // The boss can change lanes only while controls are unlocked and only on ticks
                // where spawnTimer is 0.
                if(controlsLocked == 0 && difficulty > 0 && gameState == 0)
                {
                    int ran = random.nextInt();
                    // ran must be positive, even and a multiple of 3, so about one in twelve spawn
                    // ticks moves the boss. It moves only into a lane whose NPC is idle: from 1 to
                    // 2, from 3 to 2, and from 2 to 1 first or else to 3.
                    if(Math.abs(ran % 2) == 0 && ran % 3 == 0 && spawnTimer == 0 && ran > 0)
                    {
                        if(bossLane == 1 && midNpcState == 0)
                            bossLane++;
                        else
                        if(bossLane == 2)
                        {
                            if(ran >= 0)
                            {
                                if(leftNpcState == 0)
                                    bossLane--;
                                else
                                if(rightNpcState == 0)
                                    bossLane++;
                            }
                        } else
                        if(bossLane == 3 && midNpcState == 0)
                            bossLane--;
                    }
                    try
                    {
                        // Oncoming cars run on levels 2 and 3. When oncomingTimer is 0 a lane from
                        // 1 to 3 is drawn, and a car starts there only if that lane has no car or
                        // NPC, the boss is elsewhere and tickCount is a multiple of 3. If that
                        // lane's car is already out, oncomingTimer -1 makes the ++ below return it
                        // to 0, so another lane is drawn on the next tick.
                        if(level > 1)
                        {
                            if(oncomingTimer == 0)
                            {
                                oncomingLane = Math.abs(random.nextInt() % 3);
                                oncomingLane++;
                                if(oncomingLane == 1)
                                {
                                    if(leftOncoming == 0 && tickCount % 3 == 0 && leftNpcState == 0 && bossLane != 1)
                                        leftOncoming = 1;
                                    else
                                    if(leftOncoming == 1)
                                        oncomingTimer = -1;
                                } else
                                if(oncomingLane == 2)
                                {
                                    if(midOncoming == 0 && tickCount % 3 == 0 && midNpcState == 0 && bossLane != 2)
                                        midOncoming = 1;
                                    else
                                    if(midOncoming == 1)
                                        oncomingTimer = -1;
                                } else
                                if(oncomingLane == 3)
                                {
                                    if(rightOncoming == 0 && tickCount % 3 == 0 && rightNpcState == 0 && bossLane != 3)
                                        rightOncoming = 1;
                                    else
                                    if(rightOncoming == 1)
                                        oncomingTimer = -1;
                                }
                            }
                            // With difficulty 7 spawnDelay is 14, so the timer cycles 0..18 and a
                            // lane is drawn every 19 ticks.
                            oncomingTimer++;
                            if(oncomingTimer >= spawnDelay + 5)
                                oncomingTimer = 0;
                            // The else-if chain moves only one oncoming car per tick: left first,
                            // then middle, then right.
                            if(leftOncoming == 1)
                            {
                                // A car advances one path step on even ticks, so its 22 steps take
                                // about 44 ticks.
                                if(tickCount % 2 == 0 && leftOncomingStep < leftPathY.length - 1)
                                    leftOncomingStep++;
                                // The sprite grows with the step: frame 0 below step 5, 1 for 6-8,
                                // 2 for 9-13, 3 for 14-19 and 4 from 20. Step 5 matches no branch
                                // and keeps the previous frame.
                                if(leftOncomingStep < 5)
                                    leftOncomingFrame = 0;
                                if(leftOncomingStep > 5 && leftOncomingStep < 9)
                                    leftOncomingFrame = 1;
                                else
                                if(leftOncomingStep >= 9 && leftOncomingStep < 14)
                                    leftOncomingFrame = 2;
                                else
                                if(leftOncomingStep >= 14 && leftOncomingStep < 20)
                                    leftOncomingFrame = 3;
                                else
                                if(leftOncomingStep >= 20)
                                    leftOncomingFrame = 4;
                                // carHitsPlayer is true when the player is in this lane and the
                                // car's y lies in playerY..playerY+20. With playerY 160 that is
                                // path steps 17 and 18 (y 164 and 173). Health drops only on the
                                // first crash tick, and oncomingCrash blocks the rest.
                                if(carHitsPlayer(1, leftPathY[leftOncomingStep]))
                                {
                                    if(oncomingCrash == 0)
                                        playerHealth--;
                                    if(playerHealth < 1)
                                        gameState = 1;
                                    oncomingCrash = 1;
                                }
                                // Once crashed, the left car's debris starts from the car's x and
                                // moves 30 px right per tick, with crashTicks counting those
                                // ticks.
                                if(oncomingCrash == 1)
                                {
                                    if(debrisX == 0)
                                        debrisX = leftPathX[leftOncomingStep];
                                    debrisX += 30;
                                    crashTicks++;
                                }
                                // After three crash ticks the car and its debris are cleared, so a
                                // crash shows for three ticks.
                                if(crashTicks == 3)
                                {
                                    leftOncomingStep = 0;
                                    leftOncomingFrame = 0;
                                    leftOncoming = 0;
                                    oncomingCrash = 0;
                                    debrisX = 0;
                                    crashTicks = 0;
                                }
                                // A car that reaches the last step, 22, is cleared the same way.
                                if(leftOncomingStep == leftPathY.length - 1)
                                {
                                    leftOncomingStep = 0;
                                    leftOncomingFrame = 0;
                                    leftOncoming = 0;
                                    oncomingCrash = 0;
                                    debrisX = 0;
                                }
                            } else
                            if(midOncoming == 1)
                            {
                                if(tickCount % 2 == 0 && midOncomingStep < midPathY.length - 1)
                                    midOncomingStep++;
                                if(midOncomingStep < 5)
                                    midOncomingFrame = 0;
                                if(midOncomingStep > 5 && midOncomingStep < 9)
                                    midOncomingFrame = 1;
                                else
                                if(midOncomingStep >= 9 && midOncomingStep < 14)
                                    midOncomingFrame = 2;
                                else
                                if(midOncomingStep >= 14 && midOncomingStep < 20)
                                    midOncomingFrame = 3;
                                else
                                if(midOncomingStep >= 20)
                                    midOncomingFrame = 4;
                                // The middle-lane car hits at the same path steps, 17 and 18,
                                // since all three lanes share the y values.
                                if(carHitsPlayer(2, midPathY[midOncomingStep]))
                                {
                                    if(oncomingCrash == 0)
                                        playerHealth--;
                                    oncomingCrash = 1;
                                    if(playerHealth < 1)
                                        gameState = 1;
                                }
                                // A middle crash splits: debrisX moves 30 px right and debrisX2 30
                                // px left per tick, both starting from the car's x.
                                if(oncomingCrash == 1)
                                {
                                    if(debrisX == 0)
                                    {
                                        debrisX = midPathX[midOncomingStep];
                                        debrisX2 = debrisX;
                                    }
                                    debrisX += 30;
                                    debrisX2 -= 30;
                                    crashTicks++;
                                }
                                if(crashTicks == 3)
                                {
                                    crashTicks = 0;
                                    midOncomingStep = 0;
                                    midOncomingFrame = 0;
                                    midOncoming = 0;
                                    oncomingCrash = 0;
                                    debrisX = 0;
                                    debrisX2 = 0;
                                }
                                if(midOncomingStep == midPathX.length - 1)
                                {
                                    midOncomingStep = 0;
                                    midOncomingFrame = 0;
                                    midOncoming = 0;
                                    oncomingCrash = 0;
                                    debrisX = 0;
                                    debrisX2 = 0;
                                }
                            } else
                            if(rightOncoming == 1)
                            {
                                if(tickCount % 2 == 0 && rightOncomingStep < rightPathY.length - 1)
                                    rightOncomingStep++;
                                if(rightOncomingStep < 5)
                                    rightOncomingFrame = 0;
                                if(rightOncomingStep > 5 && rightOncomingStep < 9)
                                    rightOncomingFrame = 1;
                                else
                                if(rightOncomingStep >= 9 && rightOncomingStep < 14)
                                    rightOncomingFrame = 2;
                                else
                                if(rightOncomingStep >= 14 && rightOncomingStep < 20)
                                    rightOncomingFrame = 3;
                                else
                                if(rightOncomingStep >= 20)
                                    rightOncomingFrame = 4;
                                // The right-lane car also hits at steps 17 and 18.
                                if(carHitsPlayer(3, rightPathY[rightOncomingStep]))
                                {
                                    if(oncomingCrash == 0)
                                        playerHealth--;
                                    oncomingCrash = 1;
                                    if(playerHealth < 1)
                                        gameState = 1;
                                }
                                if(oncomingCrash == 1)
                                {
                                    // Right-lane debris moves 30 px left per tick.
                                    if(debrisX == 0)
                                        debrisX = rightPathX[rightOncomingStep];
                                    debrisX -= 30;
                                    crashTicks++;
                                }
                                if(crashTicks == 3)
                                {
                                    rightOncomingStep = 0;
                                    rightOncomingFrame = 0;
                                    rightOncoming = 0;
                                    oncomingCrash = 0;
                                    debrisX = 0;
                                    crashTicks = 0;
                                }
                                if(rightOncomingStep == rightPathY.length - 1)
                                {
                                    rightOncomingStep = 0;
                                    rightOncomingFrame = 0;
                                    rightOncoming = 0;
                                    oncomingCrash = 0;
                                    debrisX = 0;
                                }
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        // An exception in the oncoming-car step is printed and the rest of the
                        // tick goes on.
                        System.out.print(e);
                    }
                    // animInterval is difficulty + 2 - difficulty, which is 2 for any difficulty,
                    // so road and side strips advance every second tick. sideFrameRight starts at
                    // 1 and sideFrame at 0, so the two strips cycle 0..2 one frame apart.
                    animCounter++;
                    animInterval = (difficulty + 2) - difficulty;
                    if(animCounter % animInterval == 0)
                    {
                        sideFrame++;
                        if(sideFrame == 3)
                            sideFrame = 0;
                        sideFrameRight++;
                        if(sideFrameRight == 3)
                            sideFrameRight = 0;
                        roadFrame++;
                        if(roadFrame == 2)
                            roadFrame = 0;
                    }
                    // spawnDelay, the NPC spawn interval in ticks, comes from difficulty: 6 or
                    // more gives 14, 4-5 gives 11 and 1-3 gives 8. resetLevel sets difficulty 7,
                    // so it is 14.
                    if(difficulty >= 6)
                        spawnDelay = 14;
                    else
                    if(difficulty >= 4 && difficulty < 6)
                        spawnDelay = 11;
                    else
                    if(difficulty >= 1 && difficulty < 4)
                        spawnDelay = 8;
                }
                // When spawnTimer is 0 a lane from 1 to 3 is drawn. An NPC starts there if the
                // lane has none and no oncoming car; if the lane's NPC is still driving,
                // spawnTimer -1 retries on the next tick. The type is tickCount % 3, one of the
                // three car sets.
                if(spawnTimer == 0)
                {
                    spawnLane = Math.abs(random.nextInt() % 3);
                    spawnLane++;
                    if(spawnLane == 1 && leftOncoming != 1 && !spawnBlocked)
                    {
                        if(leftNpcState == 0)
                        {
                            leftNpcState = 1;
                            leftNpcStep = 0;
                            leftNpcFrame = 0;
                            leftNpcType = tickCount % 3;
                            // On level 3 a spawn on a tick that is a multiple of 9 becomes a cop
                            // car, type 4, the only NPC type FIRE can target, and starts the alarm
                            // on players[3].
                            if(level == 3 && tickCount % 9 == 0)
                            {
                                leftNpcType = 4;
                                playMusic(3);
                            }
                        } else
                        if(leftNpcState == 1)
                            spawnTimer = -1;
                    } else
                    if(spawnLane == 2 && midOncoming != 1 && !spawnBlocked)
                    {
                        if(midNpcState == 0)
                        {
                            midNpcState = 1;
                            midNpcStep = 0;
                            midNpcFrame = 0;
                            midNpcType = tickCount % 3;
                            if(level == 3 && tickCount % 9 == 0)
                            {
                                midNpcType = 4;
                                playMusic(3);
                            }
                        } else
                        if(midNpcState == 1)
                            spawnTimer = -1;
                    } else
                    if(spawnLane == 3 && rightOncoming != 1 && !spawnBlocked)
                    {
                        if(rightNpcState == 0)
                        {
                            rightNpcState = 1;
                            rightNpcStep = 0;
                            rightNpcFrame = 0;
                            rightNpcType = tickCount % 3;
                            if(level == 3 && tickCount % 9 == 0)
                            {
                                rightNpcType = 4;
                                playMusic(3);
                            }
                        } else
                        if(rightNpcState == 1)
                            spawnTimer = -1;
                    }
                }
                if(gameState == 0 && controlsLocked == 0 && difficulty == 0)
                    controlsLocked = 1;
                // Spawning waits 13 ticks after a reset. spawnTimer starts at -1, reaches 0 on
                // tick 14 and spawns on tick 15; from then it counts up to spawnDelay and drops
                // back to 0, so with spawnDelay 14 a spawn is tried every 14 ticks.
                if(startCounter < 13)
                    startCounter++;
                else
                if(startCounter >= 13)
                    spawnTimer++;
                if(spawnTimer >= spawnDelay && gameState == 0 && controlsLocked == 0 && difficulty > 0)
                    spawnTimer = 0;
                // While no shot is out, bossFireTimer counts up and the boss fires on the tick it
                // passes 40, aimed at its own current lane; until then the shot's x follows the
                // boss's lane.
                if(bossFiring == 0)
                {
                    bossFireTimer++;
                    if(bossFireTimer > 40)
                    {
                        switch(bossLane)
                        {
                        case 1:
                            bossTargetLane = 1;
                            break;

                        case 2:
                            bossTargetLane = 2;
                            break;

                        case 3:
                            bossTargetLane = 3;
                            break;
                        }
                        bossFiring = 1;
                        bossFireFrames = 0;
                        bossFireTimer = 0;
                    }
                    // Start x of the boss's shot by lane: 40, 68 or 108.
                    if(bossLane == 1)
                        bossBulletX = 40;
                    else
                    if(bossLane == 2)
                        bossBulletX = 68;
                    else
                    if(bossLane == 3)
                        bossBulletX = 108;
                }
                // The shot falls 7 px per tick on level 1 and 10 px on later levels, and in lane 3
                // it also drifts 2 px right per tick.
                if(bossFiring == 1)
                {
                    bossFireFrames++;
                    if(level == 1)
                        bossBulletY += 7;
                    if(level > 1)
                        bossBulletY += 10;
                    // The player's hit flash is cut off whenever a new boss shot is in flight.
                    playerHit = 0;
                    hitFlashTimer = 0;
                    if(bossLane == 3)
                        bossBulletX += 2;
                }
                // bulletHitsPlayer compares the bullet's y with the player's 20 px band in the
                // target lane. A bullet that passes the band without a hit flies on until the range
                // check below.
                if(bulletHitsPlayer(bossBulletY, bossTargetLane))
                {
                    // After a hit the shot resets to y 90 and bossFireTimer to 0, so the next shot
                    // comes 41 ticks later. From y 90 a shot reaches the band at y 160 on its 10th
                    // tick on level 1 (90 + 7 * 10) and its 7th on later levels (90 + 10 * 7).
                    bossFiring = 0;
                    bossTargetLane = 0;
                    bossBulletY = 90;
                    if(bossLane == 1)
                        bossBulletX = 40;
                    else
                    if(bossLane == 2)
                        bossBulletX = 78;
                    else
                    if(bossLane == 3)
                        bossBulletX = 108;
                    playerHealth--;
                    playerHit = 1;
                    bossFireTimer = 0;
                    if(playerHealth < 1)
                    {
                        gameState = 1;
                        bossFiring = 0;
                    }
                }
                // A hit makes the player flash for 20 ticks.
                if(playerHit == 1)
                {
                    hitFlashTimer++;
                    if(hitFlashTimer >= 20)
                    {
                        playerHit = 0;
                        hitFlashTimer = 0;
                    }
                }
                // A missed shot is recalled once it passes y 350 on level 1 or y 250 later.
                // bossFireTimer restarts at 10, so the next shot comes 31 ticks later instead of
                // 41.
                if(level == 1)
                {
                    if(bossBulletY > 350)
                    {
                        bossBulletY = 90;
                        bossFiring = 0;
                        bossTargetLane = 0;
                        bossFireTimer = 10;
                        if(bossLane == 1)
                            bossBulletX = 40;
                        else
                        if(bossLane == 2)
                            bossBulletX = 78;
                        else
                        if(bossLane == 3)
                            bossBulletX = 108;
                    }
                } else
                if(bossBulletY > 250)
                {
                    bossBulletY = 90;
                    bossFiring = 0;
                    bossTargetLane = 0;
                    bossFireTimer = 10;
                    if(bossLane == 1)
                        bossBulletX = 40;
                    else
                    if(bossLane == 2)
                        bossBulletX = 78;
                    else
                    if(bossLane == 3)
                        bossBulletX = 108;
                }
                // The middle NPC moves one step per tick while the boss is not in that lane, so a
                // full pass takes 23 ticks.
                if(midNpcState == 1 && bossLane != 2)
                {
                    midNpcStep++;
                    if(midNpcStep > 5 && midNpcStep < 9)
                        midNpcFrame = 1;
                    else
                    if(midNpcStep >= 9 && midNpcStep < 14)
                        midNpcFrame = 2;
                    else
                    if(midNpcStep >= 14 && midNpcStep < 20)
                        midNpcFrame = 3;
                    else
                    if(midNpcStep >= 20)
                        midNpcFrame = 4;
                    // The player crashes into the car when it is on steps 13 to 19 (y 129 to 181)
                    // in the player's lane and not exploding. That ends the game, sets the NPC
                    // state to 2 so it stops moving, and locks the controls.
                    if(midNpcStep > midPathX.length - 11 && midNpcStep < midPathX.length - 3 && playerLane == 2 && midNpcType != 5)
                    {
                        gameState = 1;
                        bossFiring = 0;
                        midNpcState = 2;
                        controlsLocked = 1;
                    }
                    // An NPC that reaches step 23, one past the last index, becomes idle, and a
                    // cop car also stops the alarm.
                    if(midNpcStep == midPathX.length && midNpcType != 5)
                    {
                        midNpcStep = 0;
                        midNpcFrame = 0;
                        midNpcState = 0;
                        if(midNpcType == 4)
                            try
                            {
                                players[3].stop();
                            }
                            catch(MediaException e) { }
                    }
                }
                // The middle-lane shot step runs while a shot is out or the NPC is a cop or
                // exploding; the bullet rises 9 px per tick.
                if(midShot >= 1 || midNpcType >= 4)
                {
                    if(midShot >= 1)
                        bulletY -= 9;
                    // A middle shot destroys a cop once bulletY is at most the cop's y + 20; with
                    // the cop at step 10 (y 105) that is bulletY 125 or less. The NPC becomes type
                    // 5 and the explosion is placed where the cop was.
                    if(midNpcType == 4 && bossLane != 2 && midShot == 1 && withinRange(bulletY, midPathY[midNpcStep]))
                    {
                        midNpcType = 5;
                        blastX = midPathX[midNpcStep];
                        blastY = midPathY[midNpcStep];
                        midShot = 0;
                    }
                    if(midNpcType == 5)
                    {
                        // The explosion steps blastFrame from 1 to 4 on ticks that are multiples
                        // of 3; at 4 the NPC, the bullet and the frame are reset and the alarm
                        // stops.
                        if(tickCount % 3 == 0)
                            blastFrame++;
                        if(blastFrame == 0)
                            blastFrame++;
                        if(blastFrame == 4)
                        {
                            blastFrame = 0;
                            midNpcStep = 0;
                            midNpcFrame = 0;
                            midNpcState = 0;
                            midShot = 0;
                            bulletY = 160;
                            midNpcType = 0;
                            try
                            {
                                players[3].stop();
                            }
                            catch(MediaException e) { }
                        }
                    }
                    if(bossLane == 2)
                    {
                        // inBossBox tests the boss's box: x from bossX to bossX + 40, and y at
                        // most bossY + 33. A middle shot starts at (80, 160) and rises 9 px per
                        // tick, so it reaches y 115 on the fifth tick. Each hit takes 1 from the
                        // boss's health and scores 3.
                        if(inBossBox(bulletX, bulletY))
                        {
                            bossHit = 1;
                            bossHealth--;
                            score += 3;
                            bulletY = 160;
                            midShot = 0;
                        }
                    } else
                    if(bulletY < 80 && midNpcType != 5)
                    {
                        // A middle shot with no boss in the lane is recalled once it rises above y
                        // 80.
                        bulletY = 160;
                        midShot = 0;
                    }
                }
                // Left NPCs follow the same steps as the middle lane, with slightly different
                // frame ranges: 9-14, 15-18 and from 19.
                if(leftNpcState == 1 && bossLane != 1)
                {
                    leftNpcStep++;
                    if(leftNpcStep > 5 && leftNpcStep < 9)
                        leftNpcFrame = 1;
                    else
                    if(leftNpcStep >= 9 && leftNpcStep < 15)
                        leftNpcFrame = 2;
                    else
                    if(leftNpcStep >= 15 && leftNpcStep < 19)
                        leftNpcFrame = 3;
                    else
                    if(leftNpcStep >= 19)
                        leftNpcFrame = 4;
                    // The left lane's crash steps are the same, 13 to 19.
                    if(leftNpcStep > leftPathX.length - 11 && leftNpcStep < leftPathX.length - 3 && playerLane == 1 && leftNpcType != 5)
                    {
                        gameState = 1;
                        leftNpcState = 2;
                        bossFiring = 0;
                        controlsLocked = 1;
                    }
                    if(leftNpcStep == leftPathX.length && leftNpcType != 5)
                    {
                        leftNpcStep = 0;
                        leftNpcFrame = 0;
                        leftNpcState = 0;
                        if(leftNpcType == 4)
                            try
                            {
                                players[3].stop();
                            }
                            catch(MediaException e) { }
                    }
                }
                // A left shot moves 3 px right and 9 px up per tick, starting from x 26.
                if(leftShot >= 1 || leftNpcType >= 4)
                {
                    if(leftShot >= 1)
                    {
                        bulletX += 3;
                        bulletY -= 9;
                    }
                    if(leftNpcType == 4 && bossLane != 1 && leftShot >= 1 && withinRange(bulletY, leftPathY[leftNpcStep]))
                    {
                        leftNpcType = 5;
                        blastX = leftPathX[leftNpcStep];
                        blastY = leftPathY[leftNpcStep];
                        leftShot = 0;
                    }
                    if(leftNpcType == 5)
                    {
                        if(tickCount % 3 == 0)
                            blastFrame++;
                        if(blastFrame == 0)
                            blastFrame++;
                        if(blastFrame == 4)
                        {
                            blastFrame = 0;
                            leftNpcStep = 0;
                            leftNpcFrame = 0;
                            leftNpcState = 0;
                            leftShot = 0;
                            bulletY = 160;
                            bulletX = 26;
                            leftNpcType = 0;
                            try
                            {
                                players[3].stop();
                            }
                            catch(MediaException e) { }
                        }
                    }
                    // Side-lane shots have no box test: a left shot that rises above y 100, seven
                    // ticks from 160 (160 - 63 = 97), counts as a boss hit when the boss is in
                    // lane 1, taking one health point and adding 3 to score.
                    if(bulletY < 100 && leftNpcType != 5 && leftShot == 1)
                    {
                        bulletY = 160;
                        bulletX = 26;
                        leftShot = 0;
                        if(bossLane == 1)
                        {
                            bossHit = 1;
                            bossHealth--;
                            score += 3;
                        }
                    }
                }
                // Right NPCs follow the same steps and frame ranges as the left lane.
                if(rightNpcState == 1 && bossLane != 3)
                {
                    rightNpcStep++;
                    if(rightNpcStep > 5 && rightNpcStep < 9)
                        rightNpcFrame = 1;
                    else
                    if(rightNpcStep >= 9 && rightNpcStep < 15)
                        rightNpcFrame = 2;
                    else
                    if(rightNpcStep >= 15 && rightNpcStep < 19)
                        rightNpcFrame = 3;
                    else
                    if(rightNpcStep >= 19)
                        rightNpcFrame = 4;
                    if(rightNpcStep > rightPathX.length - 11 && rightNpcStep < rightPathX.length - 3 && playerLane == 3 && rightNpcType != 5)
                    {
                        gameState = 1;
                        rightNpcState = 2;
                        controlsLocked = 1;
                        bossFiring = 0;
                    }
                }
                // The right lane's end-of-path reset sits outside the block above, so it is
                // checked on every play tick.
                if(rightNpcStep == rightPathX.length && rightNpcType != 5)
                {
                    rightNpcStep = 0;
                    rightNpcFrame = 0;
                    rightNpcState = 0;
                    if(rightNpcType == 4)
                        try
                        {
                            players[3].stop();
                        }
                        catch(MediaException e) { }
                }
                // A right shot moves 3 px left and 7 px up per tick, starting from x 135.
                if(rightShot == 1 || rightNpcType >= 4)
                {
                    if(rightShot == 1)
                    {
                        bulletX -= 3;
                        bulletY -= 7;
                    }
                    if(rightNpcType == 4 && bossLane != 3 && rightShot >= 1 && withinRange(bulletY, rightPathY[rightNpcStep]))
                    {
                        rightNpcType = 5;
                        blastX = rightPathX[rightNpcStep];
                        blastY = rightPathY[rightNpcStep];
                        rightShot = 0;
                    }
                    if(rightNpcType == 5)
                    {
                        if(tickCount % 3 == 0)
                            blastFrame++;
                        if(blastFrame == 0)
                            blastFrame++;
                        if(blastFrame == 4)
                        {
                            blastFrame = 0;
                            rightNpcStep = 0;
                            rightNpcFrame = 0;
                            rightNpcState = 0;
                            rightShot = 0;
                            bulletY = 160;
                            bulletX = 135;
                            rightNpcType = -1;
                            try
                            {
                                players[3].stop();
                            }
                            catch(MediaException e) { }
                        }
                    }
                    // A right shot passes y 100 on its ninth tick (160 - 63 = 97) and then counts
                    // as a boss hit when the boss is in lane 3.
                    if(bulletY < 100 && rightNpcType != 5 && rightShot == 1)
                    {
                        bulletY = 160;
                        bulletX = 135;
                        rightShot = 0;
                        if(bossLane == 3)
                        {
                            bossHit = 1;
                            bossHealth--;
                            score += 3;
                        }
                    }
                }
                // A last cap returns any bullet above y 88 to y 160, leaving the shot flags as
                // they are.
                if(bulletY < 88)
                    bulletY = 160;
                // Boss health 0 wins the level. Setting it to -1 keeps this block from running
                // again, and all three NPC lanes are emptied.
                if(bossHealth == 0)
                {
                    gameState = 2;
                    messageY = 100;
                    bossHealth = -1;
                    bossFiring = 0;
                    leftNpcState = 0;
                    midNpcState = 0;
                    rightNpcState = 0;
                    // Bonus: 100 times the level when health is full at 5, plus 5 per remaining
                    // health point; winning level 2 with 3 health adds 15.
                    if(playerHealth == 5)
                        score += 100 * level;
                    score += 5 * playerHealth;
                }
                // During a briefing the level is held in state 0 with playerLane -1, so no lane
                // test matches the player, and the text scrolls up 1 px per tick. It restarts at y
                // 197 once it passes 40, 20 or 10 for levels 1, 2 and 3.
                if(showBriefing == 1)
                {
                    gameState = 0;
                    playerLane = -1;
                    briefingY--;
                    if(level == 1 && briefingY < 40)
                        briefingY = 197;
                    else
                    if(level == 2 && briefingY < 20)
                        briefingY = 197;
                    else
                    if(level == 3 && briefingY < 10)
                        briefingY = 197;
                }
            }
            // After a defeat the message moves up 1 px on two of every three ticks and wraps from
            // 30 to 95. endDelay counts to 30 and FIRE acts once it passes 25. blastFrame advances
            // every fifth tick and holds at 4, the frame that shows the game-over box.
            if(gameState == 1)
            {
                if(tickCount % 3 == 1 || tickCount % 3 == 2)
                    messageY--;
                if(messageY <= 30)
                    messageY = 95;
                if(endDelay < 30)
                    endDelay++;
                if(tickCount % 5 == 0)
                {
                    blastFrame++;
                    if(blastFrame == 5)
                        blastFrame = 4;
                }
                // Moving blastFrame from 0 to 1 at once keeps the blastFrame - 1 index used by
                // paint() at 0 or more.
                if(blastFrame == 0)
                    blastFrame++;
            }
            // After a win the shot sound is stopped on each tick, the message wraps from -3 to
            // 100, and the boss explosion ends with bossDestroyed set when blastFrame would reach
            // 5.
            if(gameState == 2)
            {
                try
                {
                    players[2].stop();
                }
                catch(MediaException e) { }
                if(tickCount % 3 == 1 || tickCount % 3 == 2)
                    messageY--;
                if(messageY <= -3)
                    messageY = 100;
                if(endDelay < 30)
                    endDelay++;
                if(tickCount % 5 == 0)
                {
                    blastFrame++;
                    if(blastFrame == 5)
                    {
                        blastFrame = 4;
                        bossDestroyed = true;
                    }
                }
                if(blastFrame == 0)
                    blastFrame++;
                // driveY 0, as set by resetLevel, means the victory drive has not started, so the
                // car is placed on the player's position once. -10 marks a finished drive and
                // keeps it from starting again.
                if(driveY <= 0 && driveY != -10)
                {
                    if(playerLane == 2)
                        driveX = playerX;
                    else
                    if(playerLane == 1)
                        driveX = playerX - 61;
                    else
                    if(playerLane == 3)
                        driveX = playerX + 58;
                    driveY = playerY;
                }
                // The car drives up 8 px per tick, and the drive ends once it is below y 30. From
                // y 160 that is 152, 144, ..., 32, then 24, which becomes -10. Frames 1 to 5 cover
                // y 150 and up, 120-149, 95-119, 65-94 and 30-64.
                if(driveY > 10)
                    driveY -= 8;
                if(driveY < 30)
                    driveY = -10;
                // Each band also nudges x toward the centre: lane 1 moves right 3 to 5 px, lane 3
                // left 1 to 3 px, and lane 2 1 px right from frame 3 on.
                if(driveY >= 150)
                {
                    driveFrame = 1;
                    if(playerLane == 1)
                        driveX += 4;
                    else
                    if(playerLane == 3)
                        driveX -= 3;
                } else
                if(driveY < 150 && driveY >= 120)
                {
                    driveFrame = 2;
                    if(playerLane == 1)
                        driveX += 5;
                    else
                    if(playerLane == 3)
                        driveX -= 2;
                } else
                if(driveY < 120 && driveY >= 95)
                {
                    if(playerLane == 2)
                        driveX++;
                    else
                    if(playerLane == 1)
                        driveX += 4;
                    else
                    if(playerLane == 3)
                        driveX -= 2;
                    driveFrame = 3;
                } else
                if(driveY < 95 && driveY >= 65)
                {
                    driveFrame = 4;
                    if(playerLane == 2)
                        driveX++;
                    else
                    if(playerLane == 1)
                        driveX += 3;
                    else
                    if(playerLane == 3)
                        driveX--;
                } else
                if(driveY < 65 && driveY >= 30)
                {
                    driveFrame = 5;
                    if(playerLane == 2)
                        driveX++;
                    else
                    if(playerLane == 1)
                        driveX += 3;
                    else
                    if(playerLane == 3)
                        driveX--;
                } else
                if(driveY < 0)
                    driveFrame = -1;
            }
            // One repaint per tick; paint() draws whatever state this tick left.
            repaint();
        }

        /**
         * Play keys: up and down move the pause selection, left and right change lanes, FIRE
         * starts a level, shoots, moves on after an end or picks a pause entry, and the soft keys
         * open the pause menu screen or pause in place.
         */
        public final void keyPressed(int keyCode)
        {
            int gameAction = getGameAction(keyCode);
            switch(gameAction)
            {
            case UP:
                // The pause selection wraps between 1 and 2.
                if(paused)
                {
                    pauseIndex--;
                    if(pauseIndex == 0)
                        pauseIndex = 2;
                    repaint();
                }
                return;

            case LEFT:
                // Lane moves are taken only during normal play with controls unlocked, and stay
                // within lanes 1 to 3.
                if(!paused && controlsLocked == 0 && gameState == 0 && playerLane > 1)
                    playerLane--;
                return;

            case RIGHT:
                if(!paused && controlsLocked == 0 && gameState == 0 && playerLane < 3)
                    playerLane++;
                return;

            case DOWN:
                if(paused)
                {
                    pauseIndex++;
                    if(pauseIndex == 3)
                        pauseIndex = 1;
                    repaint();
                }
                return;

            case FIRE:
                // The first FIRE during a briefing starts the level: resetLevel puts the player
                // back in lane 2 and restarts the spawn delay.
                if(showBriefing == 1)
                {
                    resetLevel();
                    showBriefing = 0;
                } else
                if(playerLane == 2 && (bossLane == 2 || midNpcType == 4) && midShot == 0)
                {
                    // A shot fires only in the player's lane, only when the boss or a cop is there
                    // and no shot of that lane is out. All three lanes share bulletX and bulletY,
                    // and the shot sound goes through playMusic, which checks soundOff.
                    if(players[2].getState() != Player.CLOSED)
                        playMusic(2);
                    midShot = 1;
                    bulletX = 80;
                    // A bullet left above y 87 by an earlier shot is moved back to its start at y
                    // 160.
                    if(bulletY < 87)
                    {
                        bulletY = 160;
                        bulletX = 80;
                    }
                } else
                if(playerLane == 1 && (bossLane == 1 || leftNpcType == 4) && leftShot == 0)
                {
                    if(players[2].getState() != Player.CLOSED)
                        playMusic(2);
                    leftShot = 1;
                    bulletX = 26;
                    if(bulletY < 87)
                    {
                        bulletY = 160;
                        bulletX = 26;
                    }
                } else
                if(playerLane == 3 && (bossLane == 3 || rightNpcType == 4) && rightShot == 0)
                {
                    if(players[2].getState() != Player.CLOSED)
                        playMusic(2);
                    rightShot = 1;
                    bulletX = 135;
                    if(bulletY < 87)
                    {
                        bulletY = 160;
                        bulletX = 135;
                    }
                }
                // After a defeat, FIRE past the delay ends the game and shows the submit prompt,
                // with the briefing flag set for the next game.
                if(!paused && gameState == 1 && endDelay > 25)
                {
                    inGame = 0;
                    showBriefing = 1;
                    endDelay = 0;
                    messageY = 95;
                    playAgain = 1;
                    showSubmitPrompt();
                    return;
                }
                // After the level 3 win the first FIRE only shows finalImage; the next one carries
                // on below.
                if(!paused && gameState == 2 && endDelay > 25 && level == 3 && !finalShown)
                {
                    finalShown = true;
                    return;
                }
                // A win moves to the next level: its images are loaded once, level 3 gets mode 2
                // rain paths, and the briefing opens it. Level 4 means all three levels are done,
                // so the game ends with the submit prompt instead.
                if(!paused && gameState == 2 && endDelay > 25)
                {
                    level++;
                    // Asks the VM to collect garbage before the next level's images are created.
                    System.gc();
                    messageY = 100;
                    if(level == 2 && !level2Loaded)
                        loadLevelImages(true, 2);
                    else
                    if(level == 3 && !level3Loaded)
                        loadLevelImages(true, 3);
                    if(level == 3)
                        rainLength = buildWeatherPaths(2);
                    finalShown = false;
                    showBriefing = 1;
                    endDelay = 0;
                    if(level == 4)
                    {
                        inGame = 0;
                        playAgain = 1;
                        showSubmitPrompt();
                        return;
                    }
                    screen = 10;
                    resetLevel();
                    return;
                }
                // In the pause overlay FIRE picks the entry: 1 resumes and 2 ends the app.
                if(paused)
                {
                    if(pauseIndex == 1)
                    {
                        paused = false;
                        return;
                    }
                    if(pauseIndex == 2)
                    {
                        destroyApp(false);
                        notifyDestroyed();
                        return;
                    }
                }
                return;

            default:
                // The left soft key, -6, ends a finished game with the submit prompt; during play
                // it opens the pause menu screen 15 on the menu canvas with its first entry
                // highlighted, after which the timer runs menuCanvas.update().
                if(keyCode == -6 && !paused)
                    if(gameState >= 1)
                    {
                        playAgain = 1;
                        showSubmitPrompt();
                    } else
                    {
                        screen = 15;
                        paintCount = 0;
                        menuIndex = 1;
                        menuMode = 2;
                        selectPressed = 0;
                        display.setCurrent(menuCanvas);
                    }
                // The right soft key, -7, pauses in place, except during a briefing.
                if(keyCode == -7 && !paused && showBriefing != 1)
                {
                    paused = true;
                    repaint();
                }
                return;
            }
        }

        PlayCanvas()
        {
            hitFlashTimer = 0;
            // Room for nine particles with up to 208 points each. buildWeatherPaths writes into
            // these arrays and relies on those sizes. Every step moves a particle at least 1 px
            // down, so no path needs more points than the screen is high.
            rainY = new int[9][208];
            rainActive = new boolean[9];
            rainX = new int[9][208];
            rainIndex = new int[9];
            // random must be assigned before buildWeatherPaths, which draws start points from it.
            // The menu snow in MenuCanvas.update() uses the same generator, so this canvas has to
            // be built before the timer starts.
            random = new Random();
            rainLength = buildWeatherPaths(1);
        }

        protected int hitFlashTimer;
        int driveX;
        int driveY;
        /**
         * One frame counter serves every explosion: the player's, the boss's and a cop car's.
         */
        int blastFrame;
        int driveFrame;
        int leftOncomingStep;
        int midOncomingStep;
        int blastX;
        int blastY;
        int leftOncomingFrame;
        int midOncomingFrame;
        int rightOncomingFrame;
        int leftNpcType;
        int midNpcType;
        int rightNpcType;
        int rightOncomingStep;
        /**
         * 1 while an oncoming car's crash is showing; it keeps health from dropping again on the
         * following crash ticks and hides the car.
         */
        int oncomingCrash;
        /**
         * Ticks since a level ended, capped at 30; FIRE needs more than 25.
         */
        int endDelay;
        /**
         * 0 means no debris yet; the first crash tick copies the car's x into it.
         */
        int debrisX;
        int debrisX2;
        /**
         * Y position of the scrolling end-of-level text.
         */
        int messageY;
        int crashTicks;
        /**
         * Lane of the boss's shot in flight, or 0 when none is out.
         */
        int bossTargetLane;
        boolean bossDestroyed;
        boolean finalShown;
        int rainY[][];
        boolean rainActive[];
        int rainX[][];
        int rainLength[];
        int rainIndex[];
    }

    /**
     * Sends the score to the server once the user confirms. OK starts a short countdown counted by
     * tick(), and when it reaches 10 submit() makes the request; on failure a Try Again command
     * repeats the countdown. The timer reaches tick() only while screen is 11.
     */
    final class SubmitPointsForm extends Form
        implements CommandListener
    {

        /**
         * pollCounter stays 0 until OK or Try Again sets it to 1, then counts one per timer tick
         * and keeps counting past 10, so submit() runs once per countdown, nine ticks after the
         * press.
         */
        public final void tick()
        {
            if(pollCounter > 0)
                pollCounter++;
            if(pollCounter == 10)
                submit();
        }

        /**
         * Runs on the timer thread, so no other tick runs until the request returns or fails. On
         * success it empties the form and returns to the main menu.
         */
        private void submit()
        {
            try
            {
                // Spaces in the name become underscores before encoding; email and country come
                // straight from the shared text fields.
                String url = "http://www.pufferworks.example/backend/scoresubmission.asp?game=CHICAGOWARS&name=" + encodeParam(name.replace(' ', '_')) + "&score=" + score + "&series=N60&email=" + encodeParam(emailField.getString()) + "&country=" + encodeParam(countryField.getString());
                System.out.println(url);
                connection = (HttpConnection)Connector.open(url);
                // getResponseCode() moves the connection to the connected state, which is what
                // sends the request, and throws when the server cannot be reached. The reply
                // itself is not read, and the connection is closed once the request is sent.
                connection.getResponseCode();
                connection.close();
                connection = null;
                // Removes every item from the form.
                for(; size() > 0; delete(size() - 1));
                removeCommand(okCommand);
                removeCommand(retryCommand);
                screen = 2;
                display.setCurrent(menuCanvas);
            }
            catch(Exception e)
            {
                // On failure the form shows only the failure text, OK is replaced by Try Again,
                // and attempts returns to 0 so the next press restarts the countdown.
                removeCommand(okCommand);
                addCommand(retryCommand);
                while(size() >= 1) 
                    delete(size() - 1);
                attempts = 0;
                append("Connection Failed\n");
                if(connection != null)
                {
                    try
                    {
                        connection.close();
                    }
                    catch(Exception ee) { }
                    connection = null;
                }
            }
        }

        /**
         * Cancel closes any open connection, empties the form, saves the reached level and returns
         * to the main menu. OK and Try Again start the countdown only on the first press after
         * attempts was reset.
         */
        public final void commandAction(Command c, Displayable displayable)
        {
            if(c == cancelCommand)
            {
                if(connection != null)
                {
                    try
                    {
                        connection.close();
                    }
                    catch(Exception ee) { }
                    connection = null;
                }
                for(; size() > 0; delete(size() - 1));
                removeCommand(okCommand);
                removeCommand(retryCommand);
                submitScoreForm.saveLevel();
                screen = 2;
                display.setCurrent(menuCanvas);
                attempts = 0;
            } else
            if(c == okCommand)
            {
                attempts++;
                if(attempts == 1)
                {
                    pollCounter = 1;
                    append("Submiting your score please wait...");
                }
            } else
            if(c == retryCommand)
            {
                attempts++;
                if(attempts == 1)
                {
                    pollCounter = 1;
                    // Try Again keeps the first item, the failure text, and appends the wait
                    // message below it.
                    while(size() > 1) 
                        delete(size() - 1);
                    append("Submiting your score please wait...");
                }
            }
        }

        /**
         * Shows a summary of name, email, country and the current score and adds OK; the countdown
         * starts only when OK is pressed.
         */
        public final void prepare(int points, String n)
        {
            pollCounter = 0;
            attempts = 0;
            name = new String(n);
            append("Name: " + n + "\nEmail: " + emailField.getString() + "\nContrystr: " + countryField.getString() + "\nScore: " + score + "\n");
            addCommand(okCommand);
        }

        private Command cancelCommand;
        private Command okCommand;
        private Command retryCommand;
        private String name;
        /**
         * Presses of OK or Try Again since the last reset; only the first starts a countdown.
         */
        private int attempts;
        public int pollCounter;
        HttpConnection connection;

        SubmitPointsForm()
        {
            super("Submit Points");
            okCommand = new Command("OK", Command.SCREEN, 1);
            retryCommand = new Command("Try Again", Command.SCREEN, 1);
            cancelCommand = new Command("Cancel", Command.CANCEL, 1);
            addCommand(cancelCommand);
            setCommandListener(this);
        }
    }

    /**
     * Collects a name, email and country, puts the score into the table, and saves table and
     * profile. prefill() reads the saved profile back into the same fields.
     */
    final class SubmitScoreForm extends Form
        implements CommandListener
    {

        /**
         * The profile part is the text after '$': name::email::country::^^level. For
         * "N::E::C::^^2" the loop fills fields with N, E and C, stops at "^^2", which has no "::",
         * and unlockedLevel becomes 2.
         */
        public final void prefill()
        {
            if(saveData != null && saveData != "")
            {
                profileRest = saveData.substring(saveData.indexOf("$") + 1, saveData.length());
                if(saveData.indexOf("^^") != -1)
                    unlockedLevel = Integer.parseInt(saveData.substring(saveData.indexOf("^^") + 2, saveData.length()));
                for(int i = 0; profileRest.indexOf("::") != -1; i++)
                {
                    fields[i] = profileRest.substring(0, profileRest.indexOf("::"));
                    profileRest = profileRest.substring(profileRest.indexOf("::") + 2);
                }

                nameField.setString(fields[0]);
                emailField.setString(fields[1]);
                countryField.setString(fields[2]);
            }
        }

        /**
         * Stores the furthest level reached in the profile's "^^" suffix. level itself is changed:
         * 4, the value after winning level 3, becomes 3, and a value below unlockedLevel is raised
         * to it.
         */
        protected final void saveLevel()
        {
            int tempLevel = -1;
            if(saveData != null)
                tempLevel = saveData.indexOf("^^");
            if(saveData != null && saveData != "" && tempLevel > 0)
            {
                if(level == 4)
                    level = 3;
                if(unlockedLevel > level)
                    level = unlockedLevel;
                // An existing profile keeps everything before "^^"; with level 2 and unlockedLevel
                // 1, "...^^1" becomes "...^^2".
                saveData = saveData.substring(0, tempLevel) + "^^" + level;
            } else
            {
                if(level == 4)
                    level = 3;
                if(unlockedLevel > level)
                    level = unlockedLevel;
                // Without a profile, one with empty name, email and country is appended after '$'.
                profile = "::::::^^" + level;
                saveData = saveData + "$" + profile;
            }
            SaveStore.save(saveData);
        }

        /**
         * OK saves the score and profile and then starts the upload or returns to the menu; Cancel
         * returns to the menu without saving.
         */
        public final void commandAction(Command c, Displayable displayable)
        {
            if(c == okCommand)
            {
                // An empty name keeps the form open.
                if(nameField.getString().length() == 0)
                    return;
                playerName = nameField.getString();
                // The new score goes into the spare sixth slot; sorting then moves it into place,
                // and the lowest of the six ends in slot 5, which the top-score screen does not
                // show.
                scores[5] = score;
                scoreNames[5] = playerName;
                playAgain = 1;
                inGame = 0;
                sortScores();
                // Score table in the format parseSaveData reads back: six name and score pairs,
                // each with its own separators.
                saveData = scoreNames[0] + "@" + scores[0] + "/" + scoreNames[1] + "*" + scores[1] + "~" + scoreNames[2] + "^" + scores[2] + "(" + scoreNames[3] + ")" + scores[3] + "!" + scoreNames[4] + "#" + scores[4] + "%" + scoreNames[5] + "&" + scores[5];
                if(level == 4)
                    level = 3;
                if(unlockedLevel > level)
                    level = unlockedLevel;
                // Profile in the format prefill() reads back: name::email::country::^^level.
                profile = nameField.getString() + "::" + emailField.getString() + "::" + countryField.getString() + "::^^" + level;
                saveData = saveData + "$" + profile;
                SaveStore.save(saveData);
                paintCount = 0;
                playAgain = 1;
                // Online submission hands over to SubmitPointsForm on screen 11; otherwise this
                // falls through to the menu. The form exists before screen becomes 11, because the
                // timer thread calls submitPointsForm.tick() as soon as it sees that value.
                if(submitOnline)
                {
                    playAgain = 1;
                    inGame = 0;
                    submitPointsForm = new SubmitPointsForm();
                    submitPointsForm.prepare(score, playerName);
                    screen = 11;
                    display.setCurrent(submitPointsForm);
                    return;
                }
            } else
            if(c != cancelCommand)
            {
                return;
            }
            // Reached by Cancel and by OK without online submission.
            screen = 2;
            playAgain = 1;
            inGame = 0;
            display.setCurrent(menuCanvas);
        }

        private Command cancelCommand;
        private Command okCommand;
        /**
         * Parsed profile fields: name, email and country, in that order.
         */
        String fields[] = {
            "", "", ""
        };

        SubmitScoreForm()
        {
            super("Submit Your Score");
            okCommand = new Command("OK", Command.SCREEN, 1);
            cancelCommand = new Command("Cancel", Command.CANCEL, 1);
            // The email and country fields are the ones SubmitPointsForm reads when it builds its
            // request.
            nameField = new TextField("Your name:", "", 15, TextField.ANY);
            emailField = new TextField("Email:", "", 40, TextField.EMAILADDR);
            countryField = new TextField("Country", "", 20, TextField.ANY);
            addCommand(okCommand);
            addCommand(cancelCommand);
            append(nameField);
            append(emailField);
            append(countryField);
            setCommandListener(this);
        }
    }

    /**
     * Downloads and lists the online top-ten table. tick() shows a wait message on the first tick
     * and calls fetchScores() on the tenth; fetchScores() reads the whole reply and parseScores()
     * splits it into rows. The timer reaches tick() only while screen is 12.
     */
    final class ScorecardForm extends Form
        implements CommandListener
    {

        /**
         * pollCounter 1 shows the wait text and 10 runs the fetch on the timer thread.
         * parseScores() sets pollCounter to 0 after a successful read, which stops the counting.
         */
        public final void tick()
        {
            if(pollCounter == 10)
                fetchScores();
            if(pollCounter == 1)
                append("Please wait while retrieving online scores...");
            if(pollCounter > 0)
                pollCounter++;
        }

        private void fetchScores()
        {
            HttpConnection connection = null;
            InputStream inputStream = null;
            try
            {
                rows = null;
                // Room for 11 name and score pairs, one more than the 10 listed.
                rows = new String[11][2];
                responseText = "";
                String url = "http://www.pufferworks.example/backend/globalhighscore.asp?game=CHICAGOWARS&series=N60&top=10";
                connection = (HttpConnection)Connector.open(url);
                inputStream = connection.openInputStream();
                connection.getType();
                // With a known length, the body is read in full; otherwise it is read byte by
                // byte to the end of the stream. Each byte becomes one char, so only single-byte
                // text comes through unchanged.
                int length = (int)connection.getLength();
                connection.getResponseCode();
                if(length > 0)
                {
                    byte data[] = new byte[length];
                    new DataInputStream(inputStream).readFully(data);
                    for(int x = 0; x < data.length; x++)
                        responseText = responseText + (char)data[x];

                } else
                {
                    int ch;
                    while((ch = inputStream.read()) != -1) 
                        responseText = responseText + (char)ch;
                }
                parseScores();
            }
            catch(Exception e)
            {
                screen = 2;
                // On failure the error alert shows for 3 seconds and then the main menu, and the
                // form is emptied.
                display.setCurrent(errorAlert, menuCanvas);
                while(size() > 0) 
                    delete(size() - 1);
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    // Stream and connection are closed whether or not the read worked.
                    if(inputStream != null)
                        inputStream.close();
                    if(connection != null)
                        connection.close();
                }
                catch(Exception ee) { }
            }
        }

        // Response rows are "name~~score~~name~~score..."
        private void parseScores()
        {
            try
            {
                // Removes the wait message appended by tick().
                delete(0);
                int section = 0, item = 0;
                rows[section][item] = "";
                // Each "~~" ends the current field: after a name comes the score, and after a
                // score the next row starts. "A~~10~~B~~7" gives rows {A, 10} and {B, 7}.
                for(int x = 0; x < responseText.length(); x++)
                    if(responseText.charAt(x) == '~' && responseText.charAt(x + 1) == '~')
                    {
                        if(item == 1)
                        {
                            section++;
                            item = 0;
                        } else
                        {
                            item++;
                        }
                        rows[section][item] = "";
                        x++;
                    } else
                    {
                        rows[section][item] = rows[section][item] + responseText.charAt(x);
                    }

                try
                {
                    while(size() > 0) 
                        delete(size() - 1);
                }
                catch(Exception ee) { }
                append("Top 10 scores\n");
                for(int x = 0; x < 10; x++)
                {
                    // Rows with no name, an empty name or the text "null" are skipped, and
                    // numbering follows the row index, so it can leave gaps.
                    if(rows[x][0] != null && rows[x][0].length() != 0 && !rows[x][0].equals("null"))
                        append((x + 1) + ". " + rows[x][0] + " - " + rows[x][1] + "\n");
                    pollCounter = 0;
                }

            }
            catch(Exception e) { }
            // Back is added even when parsing throws.
            addCommand(backCommand);
        }

        /**
         * Back returns to the main menu and empties the form.
         */
        public final void commandAction(Command c, Displayable displayable)
        {
            if(c == backCommand)
            {
                screen = 2;
                display.setCurrent(menuCanvas);
                for(; size() > 0; delete(size() - 1));
                removeCommand(backCommand);
            }
        }

        private String rows[][];
        private String responseText;
        private Command backCommand;
        private Alert errorAlert;
        int pollCounter;

        ScorecardForm()
        {
            super("Scorecard");
            backCommand = new Command("Back", Command.BACK, 1);
            errorAlert = new Alert("Connection Error");
            errorAlert.setString("Couldn't retirve data from the server.");
            errorAlert.setType(AlertType.ERROR);
            // The alert stays 3000 ms before display.setCurrent moves on to the menu canvas.
            errorAlert.setTimeout(3000);
            setCommandListener(this);
        }
    }


    /**
     * Sets up everything that needs no resources: lane paths, sprite arrays, the default score
     * table and texts, then MenuCanvas and PlayCanvas, and finally the Display.
     */
    public ChicagoWars()
    {
        // This timer is cancelled and replaced in startApp before any task runs on it.
        appTimer = new Timer();
        players = new Player[4];
        // The right strip starts one frame ahead of the left, so the two side animations run out
        // of step.
        sideFrameRight = 1;
        showBriefing = 1;
        level = 1;
        // resetLevel in startApp overwrites tickPeriod before the timer is scheduled.
        tickPeriod = 60;
        unlockedLevel = 1;
        // Three lane paths of 23 points each. All lanes share the y values, 6 px apart up to y 111
        // and 8 or 9 px apart after it, while x spreads outward: the left lane from 61 to -11, the
        // middle from 78 to 70, the right from 97 to 138.
        midPathX = new int[] {
            78, 78, 78, 76, 75, 75, 73, 70, 70, 70, 
            70, 70, 70, 70, 70, 70, 70, 70, 70, 70, 
            70, 70, 70
        };
        midPathY = new int[] {
            45, 51, 57, 63, 69, 75, 81, 87, 93, 99, 
            105, 111, 120, 129, 138, 147, 156, 164, 173, 181, 
            190, 199, 207
        };
        leftPathX = new int[] {
            61, 60, 59, 56, 55, 53, 50, 47, 44, 41, 
            39, 36, 33, 30, 27, 23, 18, 12, 10, -2, 
            -5, -8, -11
        };
        leftPathY = new int[] {
            45, 51, 57, 63, 69, 75, 81, 87, 93, 99, 
            105, 111, 120, 129, 138, 147, 156, 164, 173, 181, 
            190, 199, 207
        };
        rightPathX = new int[] {
            97, 98, 99, 100, 101, 104, 106, 109, 111, 113, 
            115, 117, 119, 120, 121, 123, 125, 128, 131, 133, 
            136, 137, 138
        };
        rightPathY = new int[] {
            45, 51, 57, 63, 69, 75, 81, 87, 93, 99, 
            105, 111, 120, 129, 138, 147, 156, 164, 173, 181, 
            190, 199, 207
        };
        // Each array is filled by loadLevelImages or loadMenuImages, which index it by frame
        // number.
        npcFront = new Image[5];
        npcSide = new Image[5];
        npc3Side = new Image[5];
        npc3Front = new Image[5];
        npc4Side = new Image[5];
        npc4Front = new Image[5];
        roadImages = new Image[2];
        level1Anim = new Image[4];
        level2Anim = new Image[4];
        level3Anim = new Image[4];
        introFrames = new Image[3];
        playerFireEffect = new Image[3];
        playerHitEffect = new Image[2];
        bossHitEffect = new Image[2];
        bossFireMid = new Image[3];
        playerBlast = new Image[3];
        enemyBlast = new Image[3];
        bossFireSide = new Image[3];
        snowflakes = new Image[3];
        oncomingCars = new Image[5];
        copFront = new Image[5];
        copSide = new Image[5];
        hudImages = new Image[4];
        playerFront = new Image[5];
        playerSide = new Image[5];
        playAgain = 0;
        inGame = 0;
        // Default table of six names and scores, kept wherever parseSaveData cannot read the saved
        // one.
        scoreNames = new String[] {
            "Carlo", "Rosa", "Sal", "Nina", "Lou", "Gina"
        };
        scores = new int[] {
            70, 70, 70, 70, 70, 70
        };
        briefings = new String[] {
            "\u2018Mad Dog\u2019 Madden has hired professional killers and has ordered a hit on Paulo Manzetti. Your instructions are clear. Stop him at all costs and rid Chicago of scum like Madden.", "The Gambini\u2019s have gunned down Philly mob boss Vito Del Rio at the corner of Washington and Pasadena Avenue, leaving the hooch operations in disarray. The syndicate has ordered a hit on Marco Gambini. Your orders are to carry it out", "Sam Nitti has taken over day-to-day operations of the Chicago underworld while Capone is in prison. You are now serving as underboss. Chicago has become virtually united under the new regime except for opposition from Lupo Luziano. Take care of him to finally unite all Mafiosi"
        };
        instructions = "The year is 1932. Prohibition and the political machine in Chicago have come together to create one of the most notorious criminal organizations in America's history. The Mafia.\rAs the main hit man for the Manzetti family, you need to brutally unite the Chicago Families by eliminating any dissenting voices. Pursue them on the streets of Chicago and blow them up \rPress 4 / Joystick left to move left \rPress 6 / Joystick right to move right \rPress 5 / Fire to shoot, avoid return fire";
        gameOverText = "You career with the Mafiosi has come to an abrupt end";
        labels = new String[] {
            "Play Again", "Start Game", "Instructions", "Sound ON", "Sound OFF", "Top Score", "Gobal Scorecard", "About Pufferworks", "top5", "Name", 
            "score", "", "Exit", "Back", "Continue", "Madden Hit", "Gambini Contract", "Gambini Contract", "Luziano Whack"
        };
        infoTexts = new String[] {
            "Retrieval of Global Scorecard will depend on carrier networks and handset compatibility", "Did you know that Puffer is a fatal delicacy? Now experience the same heart pounding but yet deliciously prepared menu of games @ www.pufferworks.example What r u  waiting for? Get Hooked!", "Submit your score to compete with gamers all round the globe. (This feature will depend on carrier networks and handset compatibility.)"
        };
        levelCompleteText = "The Hit has been successful, you have lived up to your reputation as an enforcer";
        victoryText = "All opposition has been wiped out. You are now the Capo di tutti Capi";
        // PlayCanvas is built after the text tables and before startApp runs, since its
        // constructor builds the weather paths with the shared random and resetLevel writes into
        // its fields.
        menuCanvas = new MenuCanvas();
        playCanvas = new PlayCanvas();
        display = Display.getDisplay(this);
    }

    /**
     * Ends a game and routes to the submit prompt, screen 13 of the menu canvas; paintCount 0
     * restarts the auto-pause count for the next game.
     */
    public final void showSubmitPrompt()
    {
        playAgain = 1;
        paintCount = 0;
        inGame = 0;
        screen = 13;
        display.setCurrent(menuCanvas);
    }

    /**
     * Draws text centred on x 88, half of the 176 px screen, in 13 px lines. It breaks at the last
     * space before character index spaceToBreak. Once no space follows, the whole rest goes on one
     * line, so the last line may be longer. Example with spaceToBreak 4: "aa bb cc" is drawn as
     * "aa" and "bb cc".
     */
    public static void drawWrappedText(String text, int yPos, int spaceToBreak, Graphics g)
    {
        int cur = 0;
        boolean run = true;
        while(run) 
        {
            int nextSpace = text.indexOf(" ", cur + 1);
            // The break test compares the space's index with spaceToBreak in the text that is
            // left, so each line is measured from its own start.
            if(nextSpace < spaceToBreak && nextSpace != -1)
            {
                cur = nextSpace;
            } else
            {
                if(nextSpace == -1)
                    cur = text.length();
                String line = text.substring(0, cur);
                // The space at the break is dropped from the remaining text.
                if(nextSpace != -1)
                    text = text.substring(cur + 1, text.length());
                g.drawString(line, 88, yPos, 17);
                yPos += 13;
                cur = 0;
            }
            if(nextSpace == -1)
                run = false;
        }
    }

    // Draws text broken at spaces and '\r'; page 1 draws only the part that overflows the first page
    public static void drawTextBlock(String text, Graphics g, int initialY, int page)
    {
        int cur = 0;
        int pos = initialY;
        boolean run = true;
        while(run) 
        {
            int nextSpace = text.indexOf(" ", cur + 1);
            // Lines break at the last space before index 30.
            if(nextSpace < 30 && nextSpace != -1)
            {
                cur = nextSpace;
            } else
            {
                if(nextSpace == -1)
                    cur = text.length();
                // Lines are drawn from initialY while pos is below 184; 13 px lines from y 55 give
                // ten lines per page, the last at y 172.
                if(pos < 184)
                {
                    String line = text.substring(0, cur);
                    int newLine = line.indexOf("\r");
                    // A '\r' at the start of the remaining text is dropped, and the loop goes on
                    // without drawing a line.
                    if(newLine == 0)
                    {
                        text = text.substring(1, text.length());
                        cur = 0;
                        continue;
                    }
                    if(newLine == -1)
                    {
                        if(page == 0)
                            g.drawString(line, 88, pos, 17);
                        if(nextSpace != -1)
                            text = text.substring(cur + 1, text.length());
                        pos += 13;
                        cur = 0;
                    } else
                    {
                        // A '\r' inside the line forces a break there. nextSpace is set to 0 so
                        // the end test below does not stop the loop on this pass.
                        line = line.substring(0, newLine);
                        if(page == 0)
                            g.drawString(line, 88, pos, 17);
                        pos += 13;
                        cur = 0;
                        text = text.substring(newLine + 1, text.length());
                        nextSpace = 0;
                    }
                } else
                {
                    // Once the page is full, page 1 draws the remaining text as a fresh page 0
                    // from initialY, so the second page shows only the overflow.
                    if(page == 1)
                        drawTextBlock(text, g, initialY, 0);
                    nextSpace = -1;
                }
            }
            if(nextSpace == -1)
                run = false;
        }
    }

    // Percent-encodes a value for use in a URL query
    static String encodeParam(String value)
    {
        StringBuffer encoded = new StringBuffer();
        for(int n = 0; n < value.length(); n++)
        {
            char ch = value.charAt(n);
            // Letters, digits and _ - . pass through unchanged.
            if(ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z' || ch >= '0' && ch <= '9' || ch == '_' || ch == '-' || ch == '.')
            {
                encoded.append(ch);
            } else
            {
                // Any other char becomes % and two hex digits from its low eight bits: a space
                // (0x20) gives %20 and '@' (0x40) gives %40.
                encoded.append('%');
                encoded.append("0123456789ABCDEF".charAt(ch >> 4 & 0xf));
                encoded.append("0123456789ABCDEF".charAt(ch & 0xf));
            }
        }

        return encoded.toString();
    }

    /**
     * Index 0 plays the menu music, 1 the explosion, 2 the shot and 3 the alarm, as loaded in
     * startApp. Nothing starts while soundOff is 1, and a MediaException from start() is ignored.
     */
    public final void playMusic(int musicid)
    {
        if(soundOff == 0)
            try
            {
                players[musicid].start();
            }
            catch(MediaException mediaexception) { }
    }

    /**
     * Bubble sort of the six scores, highest first, moving names along with scores. Equal scores
     * are not swapped, so a new score that ties an old one stays behind it, and a pass with no
     * swaps ends the sort early.
     */
    public final void sortScores()
    {
        for(int x = 0; x < scores.length; x++)
        {
            swapCount = 0;
            for(int y = 0; y < scores.length - x - 1; y++)
            {
                if(scores[y] < scores[y + 1])
                {
                    tempScore = scores[y];
                    tempName = scoreNames[y];
                    scores[y] = scores[y + 1];
                    scoreNames[y] = scoreNames[y + 1];
                    scores[y + 1] = tempScore;
                    scoreNames[y + 1] = tempName;
                    swapCount++;
                }
            }

            if(swapCount == 0)
                break;
        }

    }

    public final void startNewGame()
    {
        // blastSoundPlayed and score are cleared only here, not by resetLevel, so both carry
        // across the levels of one game. menuIndex is set after resetLevel, which sets it to 2,
        // so that level select opens on level 1.
        menuMode = 2;
        resetLevel();
        menuIndex = 1;
        blastSoundPlayed = 0;
        score = 0;
    }

    /**
     * Puts the current level back to its start: player in the middle lane with 4 health, boss in
     * the middle lane at full health for the level, shots, NPCs and oncoming cars cleared,
     * spawning restarted. score, blastSoundPlayed and level are left as they are.
     */
    public final void resetLevel()
    {
        // difficulty 7 gives spawnDelay 14 in update().
        difficulty = 7;
        animCounter = 1;
        pauseIndex = 1;
        controlsLocked = 0;
        animInterval = (difficulty + 2) - difficulty;
        roadFrame = 0;
        playerX = 68;
        playerY = 160;
        playerLane = 2;
        midNpcStep = 0;
        leftNpcStep = 0;
        rightNpcStep = 0;
        midNpcFrame = 0;
        leftNpcFrame = 0;
        rightNpcFrame = 0;
        leftNpcState = 0;
        midNpcState = 0;
        rightNpcState = 0;
        gameState = 0;
        // -1 together with startCounter 0 holds back the first spawn, as traced in update().
        spawnTimer = -1;
        leftOncoming = 0;
        midOncoming = 0;
        rightOncoming = 0;
        oncomingTimer = 0;
        sideFrame = 0;
        oncomingLane = 0;
        startCounter = 0;
        backgroundY = 0;
        bossLane = 2;
        bulletY = 160;
        bulletX = 80;
        bossX = 76;
        bossY = 90;
        bossHit = 0;
        leftShot = 0;
        midShot = 0;
        rightShot = 0;
        // Boss health and tick period per level: 30 and 66 ms for level 1, 40 and 66 ms for level
        // 2, 50 and 60 ms for level 3. tickPeriod takes effect only when startApp schedules the
        // timer.
        if(level == 1)
        {
            bossHealth = 30;
            tickPeriod = 66;
        } else
        if(level == 2)
        {
            bossHealth = 40;
            tickPeriod = 66;
        } else
        if(level == 3)
        {
            bossHealth = 50;
            tickPeriod = 60;
        }
        bossFiring = 0;
        briefingY = 197;
        bossBulletX = 78;
        bossBulletY = 90;
        bossLeftX = 43;
        playerHealth = 4;
        bossRightX = 104;
        bossFireFrames = 0;
        playCanvas.hitFlashTimer = 0;
        // driveY 0 lets the next win start the drive-off again.
        playCanvas.driveY = 0;
        playerHit = 0;
        playCanvas.bossDestroyed = false;
        playCanvas.blastFrame = 0;
        menuIndex = 2;
        playCanvas.rightOncomingStep = 0;
        playCanvas.leftOncomingStep = 0;
        playCanvas.midOncomingStep = 0;
        playCanvas.rightOncomingFrame = 0;
        playCanvas.midOncomingFrame = 0;
        playCanvas.leftOncomingFrame = 0;
        playCanvas.oncomingCrash = 0;
        playCanvas.debrisX = 0;
        playCanvas.crashTicks = 0;
    }


    /**
     * Loads image sets by stage: 0 the shared game images, 1 to 3 the extra images for each level,
     * each of which loads stage 0 first when commonLoaded is false. An exception is printed and
     * ends that call, leaving its remaining images unset.
     */
    private void loadLevelImages(boolean loadImage, int stage)
    {
        try
        {
            if(loadImage && stage == 1)
            {
                if(!commonLoaded)
                    loadLevelImages(true, 0);
                mapImage = Image.createImage("/lv1/ditu.png");
                level1Portrait = Image.createImage("/lv1/1.png");
                for(int x = 0; x < 3; x++)
                    level1Anim[x] = Image.createImage("/lv1/donghua-" + x + ".png");

                level1Loaded = true;
                return;
            }
            if(loadImage && stage == 2)
            {
                if(!commonLoaded)
                    loadLevelImages(true, 0);
                mapImage = Image.createImage("/lv1/ditu.png");
                level2Portrait = Image.createImage("/lv2/2.png");
                crashLeft = Image.createImage("/lv2/oc_LEFT.png");
                crashRight = Image.createImage("/lv2/oc_RIGHT.png");
                // One loop loads the five oncoming car frames and, on its first three passes, the
                // side-strip frames.
                for(int x = 0; x < 5; x++)
                {
                    oncomingCars[x] = Image.createImage("/lv2/oc" + x + ".png");
                    if(x < 3)
                        level2Anim[x] = Image.createImage("/lv2/donghua-" + x + ".png");
                }

                level2Loaded = true;
                return;
            }
            if(loadImage && stage == 3)
            {
                if(!commonLoaded)
                    loadLevelImages(true, 0);
                crashLeft = Image.createImage("/lv2/oc_LEFT.png");
                crashRight = Image.createImage("/lv2/oc_RIGHT.png");
                level3Portrait = Image.createImage("/lv3/3.png");
                rainImage = Image.createImage("/lv3/rain.png");
                wetMapImage = Image.createImage("/lv3/ditu_wet.png");
                finalImage = Image.createImage("/lv3/go_60.png");
                for(int x = 0; x < 5; x++)
                {
                    oncomingCars[x] = Image.createImage("/lv2/oc" + x + ".png");
                    if(x < 3)
                        level3Anim[x] = Image.createImage("/lv3/donghua-" + x + ".png");
                    copFront[x] = Image.createImage("/lv3/copcar/npc1_cop" + x + ".png");
                    copSide[x] = Image.createImage("/lv3/copcar/npc1-cop_right" + x + ".png");
                }

                return;
            }
            if(loadImage && stage == 0)
            {
                bossFront = Image.createImage("/game/bossCar/diren-zhengmian-2.png");
                bossSide = Image.createImage("/game/bossCar/diren-zuomian-3.png");
                healthBarLeft = Image.createImage("/game/xuecao.png");
                healthBarRight = Image.createImage("/game/xuecao2.png");
                healthLow = Image.createImage("/game/xue.png");
                healthUnit = Image.createImage("/game/xue2.png");
                playerBullet = Image.createImage("/game/xiao-zidan.png");
                bossBullet = Image.createImage("/game/zidan.png");
                blackImage = Image.createImage("/game/black_img.png");
                // One loop of five passes fills arrays of sizes 2, 3, 4 and 5 by testing x against
                // each size.
                for(int x = 0; x < 5; x++)
                {
                    if(x < 2)
                    {
                        roadImages[x] = Image.createImage("/game/daoxian-" + x + ".png");
                        playerHitEffect[x] = Image.createImage("/game/hiteffect/jinchu-zhongdan-" + x + ".png");
                        bossHitEffect[x] = Image.createImage("/game/hiteffect/yuanchu-zhongdan-" + x + ".png");
                    }
                    if(x < 3)
                    {
                        playerBlast[x] = Image.createImage("/game/carBlast/jinchu---che-baozha" + (x + 1) + ".png");
                        enemyBlast[x] = Image.createImage("/game/carBlast/yuanchu---che-baozha" + (x + 1) + ".png");
                        playerFireEffect[x] = Image.createImage("/game/hit/mycarLeftEffect" + x + ".png");
                        bossFireMid[x] = Image.createImage("/game/hit/bosscarMidEffect" + x + ".png");
                        bossFireSide[x] = Image.createImage("/game/hit/bosscarLeftEffect" + x + ".png");
                    }
                    if(x < 4)
                        hudImages[x] = Image.createImage("/game/s" + (x + 1) + ".png");
                    playerFront[x] = Image.createImage("/game/yourCar/zhengmian-" + (x + 1) + ".png");
                    playerSide[x] = Image.createImage("/game/yourCar/zuomian-" + (x + 1) + ".png");
                    npcFront[x] = Image.createImage("/game/NPC/npc1-zhengmian-" + x + ".png");
                    npcSide[x] = Image.createImage("/game/NPC/npc1-cemian-" + x + ".png");
                    npc3Side[x] = Image.createImage("/game/NPC/npc3/cemian-" + x + ".png");
                    npc3Front[x] = Image.createImage("/game/NPC/npc3/zhenmian-" + x + ".png");
                    npc4Side[x] = Image.createImage("/game/NPC/npc4/npc1-cemian-" + x + ".png");
                    npc4Front[x] = Image.createImage("/game/NPC/npc4/npc1-zhengmian-" + x + ".png");
                }

                commonLoaded = true;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Loads the intro and menu images when called with true and 1, as startApp does; any other
     * arguments load nothing.
     */
    private void loadMenuImages(boolean menuimages, int stage)
    {
        if(menuimages && stage == 1)
            try
            {
                if(stage < 2)
                {
                    loadingImage = Image.createImage("/intro/loading.png");
                    bulletHole = Image.createImage("/intro/danke.png");
                    introFrames[0] = Image.createImage("/intro/d0.png");
                    introFrames[1] = Image.createImage("/intro/d1.png");
                    introFrames[2] = Image.createImage("/intro/d2.png");
                    splashImage = Image.createImage("/intro/di-tu-.png");
                }
                buttonImage = Image.createImage("/intro/btns2.png");
                buttonSelected = Image.createImage("/intro/btns3.png");
                softkeyBar = Image.createImage("/intro/joystick.png");
                arrowImage = Image.createImage("/intro/arrow.png");
                menuBackground = Image.createImage("/intro/menubg.png");
                snowflakes[1] = Image.createImage("/intro/snowflake2.png");
                snowflakes[2] = Image.createImage("/intro/snowflake3.png");
                return;
            }
            catch(IOException ioe)
            {
                ioe.printStackTrace();
            }
    }

    /**
     * Loads save data before the form that parses it, fills and sorts the score table, sets the
     * start screen and play state, loads images and the four MIDI players, and starts the timer
     * with the menu canvas shown. screenWidth and screenHeight are fixed at 176 by 208.
     */
    public void startApp()
    {
        saveData = SaveStore.load();
        submitScoreForm = new SubmitScoreForm();
        parseSaveData(saveData);
        sortScores();
        menuIndex = 1;
        screen = 0;
        screenWidth = 176;
        screenHeight = 208;
        selectPressed = 5;
        menuMode = 2;
        // resetLevel runs before scheduling, so the tickPeriod it sets for level 1, 66 ms, becomes
        // the timer's period.
        resetLevel();
        try
        {
            loadMenuImages(true, 1);
            loadLevelImages(true, 1);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            // Each player is built from a MIDI resource and prefetched; if one throws an
            // IOException or MediaException, the later ones are not created.
            InputStream musicStream = getClass().getResourceAsStream("/chicagowars_bg.mid");
            players[0] = Manager.createPlayer(musicStream, "audio/midi");
            players[0].prefetch();
            players[0].realize();
            musicStream.close();
            InputStream blastStream = getClass().getResourceAsStream("/exp.mid");
            players[1] = Manager.createPlayer(blastStream, "audio/midi");
            players[1].prefetch();
            players[1].realize();
            blastStream.close();
            InputStream fireStream = getClass().getResourceAsStream("/fire3.mid");
            players[2] = Manager.createPlayer(fireStream, "audio/midi");
            players[2].prefetch();
            players[2].realize();
            fireStream.close();
            InputStream alarmStream = getClass().getResourceAsStream("/alarm.mid");
            players[3] = Manager.createPlayer(alarmStream, "audio/midi");
            players[3].prefetch();
            players[3].realize();
            alarmStream.close();
        }
        catch(IOException e)
        {
            System.out.println(e);
        }
        catch(MediaException mediaException)
        {
            mediaException.printStackTrace();
        }
        // A single timer task does the per-tick work for every screen. It calls update() or tick()
        // on whichever object matches screen, so setting screen is what moves that work from one
        // screen to another. Any value not listed, the pause menu included, goes to
        // menuCanvas.update(). startApp runs again when the app resumes, so the timer from the
        // constructor or the last start is cancelled before the new one is scheduled.
        TimerTask updater = new TimerTask() {
            public final void run()
            {
                if(screen == 10)
                    playCanvas.update();
                else
                if(screen == 12)
                    scorecardForm.tick();
                else
                if(screen == 11)
                    submitPointsForm.tick();
                else
                    menuCanvas.update();
            }
        };
        appTimer.cancel();
        appTimer = new Timer();
        // The period is read only here; later changes to tickPeriod by resetLevel do not change
        // the running timer.
        appTimer.schedule(updater, 0L, tickPeriod);
        display.setCurrent(menuCanvas);
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean flag)
    {
    }

    public void soundStateChanged(Sound sound, int i)
    {
    }

    // Save format: name@score/name*score~name^score(name)score!name#score%name&score
    final void parseSaveData(String inputString)
    {
        // Each value is cut between the first occurrences of its two separators:
        // "A@5/B*4~C^3(D)2!E#1%F&0" gives names A to F and scores 5 down to 0. An exception stops
        // the parse, keeping what was already read and the defaults for the rest.
        try
        {
            scoreNames[0] = inputString.substring(0, inputString.indexOf('@'));
            scores[0] = Integer.parseInt(inputString.substring(inputString.indexOf('@') + 1, inputString.indexOf('/')));
            scoreNames[1] = inputString.substring(inputString.indexOf('/') + 1, inputString.indexOf('*'));
            scores[1] = Integer.parseInt(inputString.substring(inputString.indexOf('*') + 1, inputString.indexOf('~')));
            scoreNames[2] = inputString.substring(inputString.indexOf('~') + 1, inputString.indexOf('^'));
            scores[2] = Integer.parseInt(inputString.substring(inputString.indexOf('^') + 1, inputString.indexOf('(')));
            scoreNames[3] = inputString.substring(inputString.indexOf('(') + 1, inputString.indexOf(')'));
            scores[3] = Integer.parseInt(inputString.substring(inputString.indexOf(')') + 1, inputString.indexOf('!')));
            scoreNames[4] = inputString.substring(inputString.indexOf('!') + 1, inputString.indexOf('#'));
            scores[4] = Integer.parseInt(inputString.substring(inputString.indexOf('#') + 1, inputString.indexOf('%')));
            scoreNames[5] = inputString.substring(inputString.indexOf('%') + 1, inputString.indexOf('&'));
            scores[5] = Integer.parseInt(inputString.substring(inputString.indexOf('&') + 1, inputString.length()));
        }
        catch(Exception e) { }
    }

    Display display;
    MenuCanvas menuCanvas;
    PlayCanvas playCanvas;
    SubmitPointsForm submitPointsForm;
    ScorecardForm scorecardForm;
    public boolean submitOnline;
    public boolean level1Loaded;
    public boolean level2Loaded;
    public boolean level3Loaded;
    public boolean commonLoaded;
    /**
     * Four MIDI players: menu music, explosion, shot and alarm.
     */
    Player players[];
    Timer appTimer;
    int difficulty;
    int animCounter;
    /**
     * 1 blocks lane changes and boss lane moves; an NPC crash that ends the game sets it.
     */
    int controlsLocked;
    int animInterval;
    int sideFrame;
    int roadFrame;
    int blastSoundPlayed;
    int playerX;
    int playerY;
    /**
     * 1 left, 2 middle, 3 right, and -1 during a briefing.
     */
    int playerLane;
    int midNpcStep;
    int leftNpcStep;
    int rightNpcStep;
    int midNpcFrame;
    int leftNpcFrame;
    int rightNpcFrame;
    /**
     * NPC lane state: 0 idle, 1 driving, 2 crashed into the player. The matching types are 0 to 2
     * for the car sets, 4 for a cop and 5 while exploding.
     */
    int leftNpcState;
    int midNpcState;
    int rightNpcState;
    // 0 playing, 1 player destroyed, 2 boss destroyed
    int gameState;
    int spawnLane;
    /**
     * Ticks since the last NPC spawn; -1 means a retry on the next tick.
     */
    int spawnTimer;
    int spawnDelay;
    int leftOncoming;
    int midOncoming;
    int rightOncoming;
    int oncomingTimer;
    int oncomingLane;
    int startCounter;
    int backgroundY;
    /**
     * Boss lane, 1 to 3; NPCs do not move in it and oncoming cars do not start in it.
     */
    int bossLane;
    int bossX;
    int bossY;
    /**
     * Position of the player's one bullet, shared by all three lanes; 160 is its resting y.
     */
    int bulletY;
    int bulletX;
    int bossHit;
    int leftShot;
    int midShot;
    int rightShot;
    /**
     * Boss health starts at 30, 40 or 50 by level; 0 ends the level and -1 marks that as handled.
     */
    int bossHealth;
    int playerHealth;
    int bossFiring;
    int bossBulletX;
    int briefingY;
    int bossBulletY;
    int bossFireTimer;
    int score;
    int playerHit;
    int tickCount;
    int sideFrameRight;
    /**
     * 1 while the level's briefing is shown; FIRE clears it.
     */
    int showBriefing;
    int bossLeftX;
    int bossRightX;
    int level;
    int bossFireFrames;
    int tickPeriod;
    /**
     * Highest level unlocked, read from the "^^" part of the profile; level select offers levels
     * up to it.
     */
    int unlockedLevel;
    private Random random;
    /**
     * Lane paths of 23 points, set in the constructor and shared by NPC and oncoming cars.
     */
    int midPathX[];
    int midPathY[];
    int leftPathX[];
    int leftPathY[];
    int rightPathX[];
    int rightPathY[];
    public Image mapImage;
    public Image npcFront[];
    public Image npcSide[];
    public Image npc3Side[];
    public Image npc3Front[];
    public Image npc4Side[];
    public Image npc4Front[];
    public Image roadImages[];
    public Image level1Anim[];
    public Image level2Anim[];
    public Image level3Anim[];
    public Image introFrames[];
    public Image playerFireEffect[];
    public Image playerHitEffect[];
    public Image bossHitEffect[];
    public Image bossFireMid[];
    public Image playerBlast[];
    public Image enemyBlast[];
    public Image bossFireSide[];
    public Image snowflakes[];
    public Image oncomingCars[];
    public Image copFront[];
    public Image copSide[];
    public Image hudImages[];
    public Image playerFront[];
    public Image playerSide[];
    // 0 loading, 1 splash, 2 main menu, 3 instructions, 4 top scores, 5 global scorecard,
    // 6 about, 7 exit, 8 level select, 10 playing, 11 score upload, 12 scorecard download,
    // 13 submit prompt, 15 pause menu
    int screen;
    int loadingTicks;
    int blinkCounter;
    int splashReady;
    int menuIndex;
    /**
     * Pending menu key presses, 0 or 1, set by MenuCanvas.keyPressed and cleared by update().
     */
    int upPressed;
    int downPressed;
    int selectPressed;
    /**
     * 0 for sound on, 1 for off.
     */
    int soundOff;
    /**
     * 1 after a game has ended; the next screen 10 rebuilds the game first.
     */
    int playAgain;
    int screenWidth;
    int screenHeight;
    int paintCount;
    /**
     * 1 while the play canvas has painted an open game; it hides the main menu's first entry.
     */
    int inGame;
    /**
     * 2 enables the menu highlight and the up and down flags; startApp, startNewGame and FIRE on
     * sub-screens set it.
     */
    int menuMode;
    int pauseIndex;
    public Image splashImage;
    public Image softkeyBar;
    public Image loadingImage;
    public Image arrowImage;
    public Image level1Portrait;
    public Image level2Portrait;
    public Image bossFront;
    public Image bossSide;
    public Image level3Portrait;
    public Image buttonImage;
    public Image buttonSelected;
    public Image healthBarLeft;
    public Image healthBarRight;
    public Image healthLow;
    public Image healthUnit;
    public Image playerBullet;
    public Image bossBullet;
    public Image bulletHole;
    public Image rainImage;
    public Image menuBackground;
    public Image crashLeft;
    public Image crashRight;
    public Image finalImage;
    public Image wetMapImage;
    public Image blackImage;
    /**
     * Save string: the score table, followed by '$' and the profile once one has been saved.
     */
    String saveData;
    String tempName;
    String playerName;
    String profile;
    String profileRest;
    /**
     * Six names and scores; slots 0 to 4 form the shown table and slot 5 takes a new score.
     */
    String scoreNames[];
    int scores[];
    String briefings[];
    String instructions;
    String gameOverText;
    String labels[];
    String infoTexts[];
    String levelCompleteText;
    String victoryText;
    public int tempScore;
    public int swapCount;
    public SubmitScoreForm submitScoreForm;
    public TextField nameField;
    public TextField emailField;
    public TextField countryField;
    boolean spawnBlocked;
    public boolean paused;
}
