/*
 * Exercises the Animation registry against the running emulator. Loading a set adds one user to
 * its sheet, and releasing the set gives that user back and forgets its clips. The draw calls show
 * when a clip reports that it has ended, and how a reset clip takes its start time from the next
 * draw.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Reading an animation set, ending and restarting a clip, and releasing the set's sheet. */
public class AnimationTest
{
    @Test
    public void aClipEndsAfterItsLengthAndRestartsOnReset()
    {
        Handset.toMenu();
        Graphics g = Handset.graphics();
        Frame sheet = Assets.findFrame("gfx.obj", "soldier.png");
        int users = sheet.users;
        Animation.load("soldier.anm3");
        // One load adds exactly one user to soldier.png, whatever count earlier tests left behind.
        assertEquals(users + 1, sheet.users);

        Animation fire = Animation.find("soldier.anm3", "tfy");
        assertEquals(300, fire.getLength());
        // Started at 1000 with a 300 ms length, the clip has not ended at 1000 but has at 1301;
        // the same call with the eighth argument true returns false.
        assertFalse(Animation.draw(g, fire, false, 88, 100, 1000, 1000, false, false));
        assertTrue(Animation.draw(g, fire, false, 88, 100, 1301, 1000, false, false));
        assertFalse(Animation.draw(g, fire, false, 88, 100, 1301, 1000, true, false));

        Animation.reset(fire);
        assertTrue(fire.getStartTime() < 0);
        // After the reset, this draw at time 5000 becomes the clip's start.
        Animation.draw(g, fire, false, 88, 100, 5000, -1, false, false);
        assertEquals(5000, fire.getStartTime());

        Animation.release("soldier.anm3");
        assertEquals(users, sheet.users);
        assertNull(Animation.find("soldier.anm3", "tfy"));
    }

    /**
     * nest.anm3 holds "inner", one plushka.png frame, and "outer", whose one part draws
     * nest.anm3's "inner" four frames late.
     */
    @Test
    public void aNestedClipComesFromTheSetItNamesOnceItsDelayHasPassed()
    {
        Handset.toMenu();
        Image image = Image.createImage(20, 20);
        int[] pixel = new int[1];
        Animation.load("nest.anm3");
        Animation outer = Animation.find("nest.anm3", "outer");

        // At 100 ms the nested part has not drawn yet, so the probed pixel keeps the new image's
        // white; by 300 ms it has been drawn over.
        Animation.draw(image.getGraphics(), outer, false, 5, 5, 100, 0, false, false);
        image.getRGB(pixel, 0, 1, 10, 10, 1, 1);
        assertEquals(0xffffff, pixel[0] & 0xffffff);
        Animation.draw(image.getGraphics(), outer, false, 5, 5, 300, 0, false, false);
        image.getRGB(pixel, 0, 1, 10, 10, 1, 1);
        assertEquals(0xe0a030, pixel[0] & 0xffffff);
        Animation.release("nest.anm3");
    }
}
