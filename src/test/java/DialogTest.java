/*
 * Builds Dialogs directly, with no canvas, and checks the answers they report.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Dialog answers: yes/no selection, list choices, and when it takes keys. */
public class DialogTest
{
    @Test
    public void aQuestionAnswersYesOrNo()
    {
        Dialog dialog = new Dialog((byte) 1, new Rect(6, 40, 164, 122));
        dialog.setCancelable(true);
        assertFalse(dialog.isReady());
        dialog.start(0);
        // The dialog takes keys only after start and stops taking them once it has been answered.
        assertTrue(dialog.isReady());
        assertEquals(0, dialog.getSelection());
        dialog.toggle();
        assertEquals(1, dialog.getSelection());
        dialog.update(10);
        assertTrue(dialog.isAnswered());
        assertFalse(dialog.isReady());

        dialog.setCancelable(false);
        // Clearing cancelable makes the selection read -1.
        assertEquals(-1, dialog.getSelection());
    }

    @Test
    public void aListAnswersTheActionAtTheCursor()
    {
        Dialog dialog = new Dialog((byte) 2, new Rect(6, 40, 164, 122));
        assertEquals(-1, dialog.getChoice());
        dialog.setChoices(new int[] { 25, 1, 4 }, new String[] { "a", "b", "c" });
        assertEquals(25, dialog.getChoice());
        // Moving the cursor back from the first choice wraps to the last, action 4; two steps
        // forward pass action 25 and stop on action 1.
        dialog.moveCursor(false);
        assertEquals(4, dialog.getChoice());
        dialog.moveCursor(true);
        dialog.moveCursor(true);
        assertEquals(1, dialog.getChoice());
        dialog.setChoices(null, null);
        assertEquals(-1, dialog.getChoice());
    }
}
