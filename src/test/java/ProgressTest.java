import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Job 13: progress saved in the record store comes back when the menu reads it again. */
public class ProgressTest
{
    @Test
    public void progressComesBackFromTheRecordStore()
    {
        GameCanvas canvas = Handset.toMenu();
        byte[] helpShown = (byte[]) Handset.field(GameCanvas.class, null, "helpShown");
        GameCanvas.totalScore = 123;
        GameCanvas.medals[4] = 1;
        GameCanvas.scores[3][0] = 77;
        helpShown[5] = 1;
        // Loading the level saves the progress.
        Handset.continueAt(1);
        Handset.toPlay();

        synchronized (canvas) {
            Midlet.savedLevel = 0;
            GameCanvas.totalScore = 0;
            Arrays.fill(GameCanvas.medals, (byte) 0);
            GameCanvas.scores[3][0] = 0;
            Arrays.fill(helpShown, (byte) 0);
        }
        // A lost level left without retrying returns to the menu, which reads the store.
        Handset.loseLoseScene();
        Handset.waitForDialog(36);
        Handset.answer(false);
        Handset.toMenu();

        assertEquals(1, Midlet.savedLevel);
        assertEquals(123, GameCanvas.totalScore);
        assertEquals(1, GameCanvas.medals[4]);
        assertEquals(77, GameCanvas.scores[3][0]);
        assertEquals(1, helpShown[5]);
        assertEquals(25, GameCanvas.menu.items[0]);
    }
}
