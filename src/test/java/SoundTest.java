import static org.junit.Assert.*;

import org.junit.Test;

/** Job 11: the menu's Sound entry asks, and the answer turns the sound on or off. */
public class SoundTest
{
    @Test
    public void theSoundEntryTurnsSoundOnAndOff()
    {
        Handset.toMenu();
        Handset.browseTo(7);
        Handset.press(Handset.KEY_5);
        Handset.waitForDialog(21);
        Handset.answer(true);
        Handset.waitFor("the menu", () -> GameCanvas.dialog == null);
        assertTrue(SoundPlayer.isEnabled());

        Handset.press(Handset.KEY_5);
        Handset.waitForDialog(21);
        Handset.answer(false);
        Handset.waitFor("the menu", () -> GameCanvas.dialog == null);
        assertFalse(SoundPlayer.isEnabled());
    }
}
