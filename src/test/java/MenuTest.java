/*
 * Uses the main menu on the live MIDlet. It browses entries by their text ids and opens the
 * records, help, about and trophy dialogs. Before opening a dialog it sets up the score and medal
 * tables, then checks each dialog's id, title and body. Every test returns to the menu with no
 * dialog, so the tests after it start from there.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Jobs 2, 8, 9 and 10: the main menu, its records, help and about entries. */
public class MenuTest
{
    @Test
    public void browsingWrapsAndRightSoftKeyAsksToExit()
    {
        Handset.toMenu();
        // Going to the first entry means the next 4 press must wrap.
        Handset.browseTo(GameCanvas.menu.items[0]);
        Handset.press(Handset.KEY_4);
        assertEquals(GameCanvas.menu.itemCount - 1, GameCanvas.menu.cursor);
        Handset.press(Handset.KEY_6);
        assertEquals(0, GameCanvas.menu.cursor);

        Handset.press(Handset.SOFT_RIGHT);
        Handset.waitForDialog(22);
        // A second right soft key dismisses the exit question without exiting, so the game stays
        // in the menu.
        Handset.press(Handset.SOFT_RIGHT);
        Handset.waitFor("the menu again", () -> GameCanvas.dialog == null);
        assertEquals(1, GameCanvas.gameState);
    }

    @Test
    public void helpOpensWithTheLeftSoftKey()
    {
        Handset.toMenu();
        Handset.browseTo(4);
        Handset.press(Handset.SOFT_LEFT);
        Handset.waitForDialog(20);
        assertEquals(Assets.getText(34), GameCanvas.dialog.body);
        assertEquals(Assets.getText(149), GameCanvas.dialog.title);
        Handset.press(Handset.KEY_5);
        Handset.waitFor("the menu again", () -> GameCanvas.dialog == null);
    }

    @Test
    public void aboutShowsTheSuiteVersion()
    {
        Handset.toMenu();
        Handset.browseTo(8);
        Handset.press(Handset.KEY_5);
        Handset.waitForDialog(20);
        // The version comes from the suite manifest that Handset passes to the emulator as the
        // application properties.
        assertEquals(Assets.getText(121) + "1.0.0", GameCanvas.dialog.body);
        Handset.press(Handset.KEY_5);
    }

    @Test
    public void recordsPageWithWrapAround()
    {
        Handset.toMenu();
        Arrays.fill(GameCanvas.scores[0], 0);
        GameCanvas.scores[1][0] = 90;
        Handset.browseTo(5);
        Handset.press(Handset.KEY_5);
        Handset.waitForDialog(24);
        assertEquals(Assets.getText(122), GameCanvas.dialog.title);
        // The first table was zeroed, so all five of its rows read 0.
        assertEquals("0\n0\n0\n0\n0", GameCanvas.dialog.body);

        Handset.press(Handset.KEY_6);
        assertEquals(25, GameCanvas.dialog.getId());
        assertEquals(Assets.getText(123), GameCanvas.dialog.title);
        // Key 6 pages to the next table, which starts with the 90 placed in scores[1][0].
        assertTrue(GameCanvas.dialog.body.startsWith("90\n"));

        Handset.press(Handset.KEY_4);
        Handset.press(Handset.KEY_4);
        // Two presses of 4 from the second table go past the first and wrap to the last page.
        assertEquals(32, GameCanvas.dialog.getId());
        assertEquals(Assets.getText(130), GameCanvas.dialog.title);
        Handset.press(Handset.KEY_5);
        Handset.waitFor("the menu again", () -> GameCanvas.dialog == null);
    }

    @Test
    public void trophiesWithNoneWonSaySo()
    {
        Handset.toMenu();
        Arrays.fill(GameCanvas.medals, (byte) 0);
        Handset.browseTo(3);
        Handset.press(Handset.KEY_5);
        Handset.waitForDialog(20);
        // With every medal cleared, the trophies entry shows this text instead of a list.
        assertEquals(Assets.getText(158), GameCanvas.dialog.body);
        Handset.press(Handset.KEY_5);
    }
}
