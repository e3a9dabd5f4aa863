import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: the splash screens lead to the main menu, which asks about sound first. */
public class StartTest
{
    @Test
    public void splashLeadsToMenuWithSoundQuestion()
    {
        GameCanvas canvas = Handset.start();
        Handset.waitFor("the logo", () -> GameCanvas.gameState == 0 && canvas.background != null);
        Handset.waitFor("the main menu", () -> GameCanvas.gameState == 1);
        Handset.waitForDialog(21);
        assertEquals(Assets.getText(23), GameCanvas.dialog.body);
    }
}
