/*
 * Tests scene 7 by calling update directly with a timestamp t and key codes, and by reading its
 * private fields through Handset.field. load steps t forward in 50 ms frames until the scene
 * reaches state 2, the picking state, and every test carries on from that t. Passing 1000 in both
 * key arguments means no key is pressed. pick moves the cursor with 6 and confirms with 5, while
 * pixelAt paints one frame into an image and reads a single pixel from it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Scene 7: after the shuffles, picking the plushie that blinked scores 45; another costs a try. */
public class PlushkaScreenTest
{
    private PlushkaScreen scene;
    private long t;

    @Before
    public void load()
    {
        scene = Handset.startScene(7);
        // Three seconds of showing, then five shuffles of a second each.
        for (t = 0; scene.state != 2; t += 50) {
            scene.update(t, 1000, 1000);
            // The 10 second bound stops load from looping forever; three seconds of showing and
            // five one-second shuffles should reach state 2 at about 8000.
            assertTrue(t < 10000);
        }
    }

    @After
    public void unload()
    {
        scene.unload();
    }

    private void pick(boolean target)
    {
        int goal = (Integer) Handset.field(scene, "targetIndex");
        // A wrong pick is simply the next of the three plushies, so a target of 2 gives a goal of
        // 0.
        if (!target) goal = (goal + 1) % 3;
        while ((Integer) Handset.field(scene, "cursor") != goal) scene.update(t, Handset.KEY_6, 1000);
        scene.update(t, Handset.KEY_5, 1000);
    }

    @Test
    public void pickingTheBlinkingPlushieScores()
    {
        pick(true);
        assertEquals(45, scene.getScore());
        // A right pick leaves limit at 10, and 2001 ms later the scene returns to state 1 for the
        // next round.
        assertEquals(10, scene.limit);
        scene.update(t + 2001, 1000, 1000);
        assertEquals(1, scene.state);
    }

    @Test
    public void pickingAnotherCostsATry()
    {
        pick(false);
        assertEquals(0, scene.getScore());
        // A wrong pick drops limit from 10 to 9 without adding to the score.
        assertEquals(9, scene.limit);
    }

    /** While shown, the plushie to follow is there for 250 ms and gone for the next 250 ms. */
    @Test
    public void theTargetBlinksWhileShown()
    {
        scene.setState((byte) 1);
        // Three cells side by side, so that no plushie covers another.
        int[] positions = (int[]) Handset.field(scene, "positions");
        for (int i = 0; i < 3; i++) {
            // positions holds an x, y pair for each plushie, so index i+i is x and i+i+1 is y;
            // this sets x to -30, 0 and 30 and y to -40 for all three.
            positions[i + i] = i * 30 - 30;
            positions[i + i + 1] = -40;
        }
        int target = (Integer) Handset.field(scene, "targetIndex");
        Rect view = Handset.start().getViewRect();
        // The sampled pixel is the target's offset from the bottom centre of the view, taken 22
        // pixels above the bottom edge.
        int x = view.x + view.width / 2 + positions[target + target];
        int y = view.y + view.height - 22 + positions[target + target + 1];
        // Rounds t down to a 500 ms period and adds 600, which lands 100 ms into a later period;
        // for t = 8050 that gives 8600, which is shown, and 8850, which is hidden.
        long shown = t - t % 500 + 600;
        assertEquals(0xe0a030, pixelAt(shown, x, y));
        assertNotEquals(0xe0a030, pixelAt(shown + 250, x, y));
    }

    private int pixelAt(long now, int x, int y)
    {
        scene.update(now, 1000, 1000);
        Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        scene.paint(image.getGraphics(), Handset.start().getViewRect());
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // Masks off the alpha byte so the pixel compares with a plain RGB value.
        return pixel[0] & 0xffffff;
    }

    @Test
    public void eachShuffleTakesASecond()
    {
        // The frame at t comes before state 3 is set, so each shuffle is counted from there; round
        // 5 ends at t + 5001.
        scene.update(t, 1000, 1000);
        scene.setState((byte) 3);
        for (int round = 1; round <= 5; round++) {
            scene.update(t + round * 1000 + 1, 1000, 1000);
        }
        assertEquals(2, scene.state);
    }

    /** The marker starts on the plushie that 5 picks, wherever the cursor starts. */
    @Test
    public void theMarkerStartsOnTheCursor()
    {
        for (int i = 0; i < 20; i++) {
            // setState(2) is repeated because the cursor's starting slot may differ each time, and
            // the marker must match that slot's pair every time.
            scene.setState((byte) 2);
            int cursor = (Integer) Handset.field(scene, "cursor");
            int[] positions = (int[]) Handset.field(scene, "positions");
            assertEquals(positions[cursor + cursor], Handset.field(scene, "targetX"));
            assertEquals(positions[cursor + cursor + 1], Handset.field(scene, "targetY"));
        }
    }

    @Test
    public void theLevelEndsWhenTimeRunsOut()
    {
        // Past the level's time, the next update returns true and the score is -1.
        scene.update(100001, 1000, 1000);
        assertTrue(scene.update(100010, 1000, 1000));
        assertEquals(-1, scene.getScore());
    }
}
