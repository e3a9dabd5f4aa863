import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Midlet extends MIDlet {

    private GameCanvas screen; ///< Contains GameCanvas of current instance
    private Thread gameThread; ///< Game thread of MIDlet
    private static Display display; ///< Current display of the MIDlet
    static byte savedOption = 0;
    static byte savedLevel;

    /**
     * Method called by the system to start the MIDlet. The screen is created
     * only the first time.
     */
    protected void startApp() {
        // startApp is called again on every resume after pauseApp; the null check stops a second
        // canvas and game thread from being created.
        if (gameThread == null) {
            this.screen = new GameCanvas(this);
            this.display = Display.getDisplay(this);
            this.display.setCurrent(this.screen);

            this.gameThread = new Thread(this.screen);
            this.gameThread.start();
        }
    }

    /** Method for pause = does nothing. */
    protected void pauseApp() { }

    /**
     * Method for shutting down the MIDlet.
     * @param unconditional True if can be forced to shutdown.
     */
    protected synchronized void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        try {
            // The 200 ms wait runs before notifyDestroyed; an interrupt only ends the wait early.
            Thread.sleep(200);
        } catch (InterruptedException ex) { }
        this.notifyDestroyed();
    }
            
}
