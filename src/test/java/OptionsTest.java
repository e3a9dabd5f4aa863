/*
 * Drives the in-game options through the Handset helper and checks where each entry leads. The
 * left soft key opens dialog 33, each press of 8 moves one entry down, and 5 confirms. The first
 * test walks the entries in an order where each one returns to play before the next opens the
 * options again. The second test calls hideNotify and showNotify on the canvas directly and
 * expects the same dialog, with the game paused.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 6: the in-game options, from the left soft key or when the game is hidden. */
public class OptionsTest
{
    /** Opens the options and chooses the entry at index: continue, restart, help, task, sound, quit. */
    private void choose(int index)
    {
        Handset.press(Handset.SOFT_LEFT);
        Handset.waitForDialog(33);
        for (int i = 0; i < index; i++) {
            Handset.press(Handset.KEY_8);
        }
        Handset.press(Handset.KEY_5);
    }

    private void closeMessage(String start)
    {
        Handset.waitForDialog(20);
        // Only the start of the body is compared, so any text after it does not matter; the task
        // message is text 44 with its '$' replaced by 150.
        assertTrue(GameCanvas.dialog.body.startsWith(start));
        Handset.press(Handset.KEY_5);
        Handset.waitFor("play", () -> GameCanvas.dialog == null && !GameCanvas.paused);
    }

    @Test
    public void eachEntryActs()
    {
        Handset.newGame();
        Handset.toPlay();
        choose(0);
        Handset.waitFor("play", () -> GameCanvas.dialog == null && !GameCanvas.paused);

        choose(2);
        closeMessage(Assets.getText(35));
        choose(3);
        closeMessage(Assets.replace(Assets.getText(44), '$', "150"));

        choose(4);
        Handset.waitForDialog(21);
        // Answering no to the sound question turns the sound off, which the assertion below
        // checks.
        Handset.answer(false);
        Handset.waitFor("play", () -> GameCanvas.dialog == null);
        assertFalse(SoundPlayer.isEnabled());

        // The current scene is kept so that a restart shows up as a different scene object in
        // state 1.
        Drawable before = Handset.scene();
        choose(1);
        Handset.waitFor("the level again", () -> Handset.scene() != before && Handset.sceneState() == 1);
        Handset.toPlay();

        choose(5);
        Handset.waitForDialog(34);
        // Declining the quit question returns to play in scene state 4; only the second, accepted
        // answer leads to game state 1, the menu.
        Handset.answer(false);
        Handset.waitFor("play", () -> GameCanvas.dialog == null && Handset.sceneState() == 4);
        choose(5);
        Handset.waitForDialog(34);
        Handset.answer(true);
        Handset.waitFor("the menu", () -> GameCanvas.gameState == 1);
    }

    @Test
    public void hidingTheGameOpensTheOptions()
    {
        GameCanvas canvas = Handset.start();
        Handset.newGame();
        Handset.toPlay();
        // Calling hideNotify opens dialog 33 and pauses the game; showNotify alone leaves the
        // dialog up until 5 closes it.
        canvas.hideNotify();
        Handset.waitForDialog(33);
        assertTrue(GameCanvas.paused);
        canvas.showNotify();
        Handset.press(Handset.KEY_5);
        Handset.waitFor("play", () -> GameCanvas.dialog == null && !GameCanvas.paused);
    }
}
