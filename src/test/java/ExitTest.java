/*
 * Runs the exit path on the live MIDlet; once it is destroyed no other test can run.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 12: Exit asks, then the MIDlet is destroyed. */
public class ExitTest
{
    @Test
    public void exitAsksThenDestroysTheMidlet()
    {
        Handset.toMenu();
        Handset.browseTo(9);
        Handset.press(Handset.KEY_5);
        Handset.waitForDialog(22);
        Handset.answer(true);
        // The emulator drops the MIDlet's context when the MIDlet is destroyed.
        Handset.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(GameCanvas.midlet) == null);
    }
}
