/*
 * Loads the road map. It draws the view at the bottom of the map onto a white image and probes the
 * pixels on each side of the view's lower edge, then resets the map.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The road map: its size, drawing the tiles under the view, and letting the tiles go. */
public class CameraTest
{
    @Test
    public void theMapDrawsUnderTheViewUntilReset() throws Exception
    {
        Handset.toMenu();
        Frame tiles = Assets.findFrame("gfx.obj", "doroga.png");
        Camera.load("/doroga.dmp2");
        assertEquals(176, Camera.width);
        assertEquals(1024, Camera.height);
        // Loading the map takes one user on the tile sheet, and reset gives it back.
        assertEquals(1, tiles.users);

        Image image = Image.createImage(176, 204);
        Graphics g = image.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, 176, 204);
        Camera.setSize(176, 100);
        Camera.setPosition(0, Camera.height - 100);
        Camera.drawBackground(g, 0, 0, 0);
        int[] pixels = new int[2];
        // Row 99 is the view's last row and row 100 lies just below it. The tile colour stops at
        // the view's height, and the white fill shows beneath.
        image.getRGB(pixels, 0, 1, 0, 99, 1, 2);
        assertEquals(0x707070, pixels[0] & 0xffffff);
        assertEquals(0xffffff, pixels[1] & 0xffffff);

        Camera.reset();
        assertEquals(0, Camera.height);
        assertEquals(0, tiles.users);
    }
}
