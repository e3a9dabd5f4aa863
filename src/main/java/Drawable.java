/*
 * One mini-game as GameCanvas drives it: load once, start for each try, update every frame until
 * it reports the game over, paint the view and the strip below it, and unload when play is left.
 */
import javax.microedition.lcdui.Graphics;

public interface Drawable
{
    void load(GameCanvas host, int level);

    void start(long time, int level);

    void unload();

    /**
     * Returns true once the game is over; getScore then holds the result, -1 for a loss.
     */
    boolean update(long time, int pressedKey, int releasedKey);

    boolean paint(Graphics g, Rect viewRect);

    void paintRegion(Graphics g, int x, int y, int w, int h);

    int getScore();

    String getTitle();

    void onShow();

    void showHelp();
}
