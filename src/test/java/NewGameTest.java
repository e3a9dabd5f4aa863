import static org.junit.Assert.*;

import org.junit.Test;

/** Job 3: Continue resumes the saved level; New game asks first when a level is saved. */
public class NewGameTest
{
    @Test
    public void continueResumesTheSavedLevelAndNewGameAsksFirst()
    {
        // Quitting a level saves the progress, here with level 4 reached.
        Handset.newGame();
        Handset.toPlay();
        Midlet.savedLevel = 4;
        Handset.toMenu();
        assertEquals(25, GameCanvas.menu.items[0]);

        Handset.browseTo(25);
        Handset.press(Handset.KEY_5);
        Handset.waitFor("level 4", () -> GameCanvas.gameState == 4 && Handset.scene() instanceof FootballScreen);
        assertEquals(4, GameCanvas.levelIndex);
        Handset.toMenu();

        Handset.browseTo(2);
        Handset.press(Handset.KEY_5);
        Handset.waitForDialog(23);
        assertEquals(Assets.getText(136), GameCanvas.dialog.body);
        Handset.answer(true);
        Handset.waitFor("level 0", () -> GameCanvas.gameState == 4 && Handset.scene() instanceof LoseScene);
        assertEquals(0, GameCanvas.levelIndex);
        assertEquals(0, Midlet.savedLevel);

        // With no level saved, New game starts at once.
        Handset.toMenu();
        assertEquals(2, GameCanvas.menu.items[0]);
        Handset.press(Handset.KEY_5);
        Handset.waitFor("level 0", () -> GameCanvas.gameState == 4);
    }
}
