/*
 * Drives the campaign through real key presses on the running MIDlet, using the Handset helpers to
 * reach the menu, start or continue at a level, and win or lose the LoseScene. The assertions read
 * the canvas statics for the dialog shown, the saved level, the medals, the score tables and the
 * menu entries after each step.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Job 4: a campaign level from its title card to the next level, a loss, and the briefing. */
public class CampaignTest
{
    @Test
    public void aWonLevelShowsItsScoreAndLeadsToTheNext()
    {
        Handset.newGame();
        Handset.waitFor("the title card", () -> Handset.sceneState() == 1 && GameCanvas.dialog == null);
        Handset.press(Handset.KEY_8);
        Handset.waitForDialog(20);
        assertEquals(Assets.getText(29), GameCanvas.dialog.title);
        Handset.toPlay();
        Handset.winLoseScene();
        // Five hits at 30 points give 150, and with no earlier score the total equals the level
        // score.
        assertEquals(Assets.getText(144) + "\nLevel score: 150\nTotal: 150", GameCanvas.dialog.body);
        // Progress is saved as the next level before the player moves on.
        assertEquals(1, Midlet.savedLevel);
        Handset.press(Handset.KEY_5);
        Handset.waitForDialog(20);
        assertEquals(Assets.getText(120), GameCanvas.dialog.body);
        Handset.press(Handset.KEY_5);

        // The same scene at the next speed: its goal again, but no help after the first visit.
        Handset.waitFor("level 1", () -> GameCanvas.levelIndex == 1);
        Handset.waitForDialog(20);
        assertEquals(Assets.getText(29), GameCanvas.dialog.title);
        Handset.press(Handset.KEY_5);
        Handset.waitFor("play", () -> Handset.sceneState() == 4);
        assertNull(GameCanvas.dialog);
    }

    @Test
    public void everyThirdLevelGivesATrophy()
    {
        Handset.toMenu();
        Arrays.fill(GameCanvas.medals, (byte) 0);
        // Level index 2 is the third level, so winning it files a trophy in medals[1] and leads to
        // a FootballScreen at index 3.
        Handset.continueAt(2);
        Handset.toPlay();
        Handset.winLoseScene();
        Handset.press(Handset.KEY_5);
        Handset.waitForDialog(20);
        assertEquals(Assets.getText(116), GameCanvas.dialog.body);
        assertEquals(1, GameCanvas.medals[1]);
        Handset.press(Handset.KEY_5);
        Handset.waitFor("the next scene", () -> GameCanvas.levelIndex == 3 && Handset.scene() instanceof FootballScreen);
    }

    @Test
    public void aLostLevelOffersARetry()
    {
        Handset.toMenu();
        Handset.continueAt(1);
        Handset.toPlay();
        Drawable first = Handset.scene();
        Handset.loseLoseScene();
        Handset.waitForDialog(36);
        Handset.answer(true);
        Handset.waitForDialog(20);
        assertEquals(Assets.getText(29), GameCanvas.dialog.title);
        // Yes to the retry question reuses the same scene object at the same level, with its lives
        // refilled to 4 and its goal shown again.
        assertSame(first, Handset.scene());
        assertEquals(4, ((BaseScreen) Handset.scene()).limit);
        assertEquals(1, GameCanvas.levelIndex);

        Handset.toPlay();
        Handset.loseLoseScene();
        Handset.waitForDialog(36);
        // No to the retry question ends the campaign; toMenu then waits for the main menu.
        Handset.answer(false);
        Handset.toMenu();
    }

    @Test
    public void theBriefingFilesTheCampaignScore()
    {
        Handset.toMenu();
        Arrays.fill(GameCanvas.scores[0], 0);
        GameCanvas.totalScore = 4321;
        Handset.continueAt(24);
        // Level 24 starts the briefing; 22 presses of 5 page through it to its end.
        Handset.waitFor("the briefing", () -> Handset.sceneState() == 4);
        for (int page = 0; page < 22; page++) {
            Handset.press(Handset.KEY_5);
        }
        Handset.toMenu();
        // The total is filed as the first record, the save is cleared, and the first menu entry
        // becomes the New Game entry (text 2) that newGame browses to.
        assertEquals(4321, GameCanvas.scores[0][0]);
        assertEquals(0, Midlet.savedLevel);
        assertEquals(2, GameCanvas.menu.items[0]);
    }
}
