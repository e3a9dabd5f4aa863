import static org.junit.Assert.*;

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
        if (!target) goal = (goal + 1) % 3;
        while ((Integer) Handset.field(scene, "cursor") != goal) scene.update(t, Handset.KEY_6, 1000);
        scene.update(t, Handset.KEY_5, 1000);
    }

    @Test
    public void pickingTheBlinkingPlushieScores()
    {
        pick(true);
        assertEquals(45, scene.getScore());
        assertEquals(10, scene.limit);
        scene.update(t + 2001, 1000, 1000);
        assertEquals(1, scene.state);
    }

    @Test
    public void pickingAnotherCostsATry()
    {
        pick(false);
        assertEquals(0, scene.getScore());
        assertEquals(9, scene.limit);
    }

    @Test
    public void theLevelEndsWhenTimeRunsOut()
    {
        scene.update(100001, 1000, 1000);
        assertTrue(scene.update(100010, 1000, 1000));
        assertEquals(-1, scene.getScore());
    }
}
