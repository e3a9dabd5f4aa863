import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;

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
        assertEquals(users + 1, sheet.users);

        Animation fire = Animation.find("soldier.anm3", "tfy");
        assertEquals(300, fire.getLength());
        assertFalse(Animation.draw(g, fire, false, 88, 100, 1000, 1000, false, false));
        assertTrue(Animation.draw(g, fire, false, 88, 100, 1301, 1000, false, false));
        assertFalse(Animation.draw(g, fire, false, 88, 100, 1301, 1000, true, false));

        Animation.reset(fire);
        assertTrue(fire.getStartTime() < 0);
        Animation.draw(g, fire, false, 88, 100, 5000, -1, false, false);
        assertEquals(5000, fire.getStartTime());

        Animation.release("soldier.anm3");
        assertEquals(users, sheet.users);
        assertNull(Animation.find("soldier.anm3", "tfy"));
    }
}
