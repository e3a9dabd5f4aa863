import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Scene 6: 5 starts the car; running into a man scores 30, into a granny crashes for a life. */
public class RoadScreenTest
{
    private RoadScreen scene;
    private Graphics g = Handset.graphics();

    @Before
    public void load()
    {
        scene = (RoadScreen) GameCanvas.createScene(6);
        scene.load(Handset.toMenu(), 0);
    }

    @After
    public void unload()
    {
        scene.unload();
    }

    @Test
    public void menScoreAndGranniesCrash()
    {
        boolean scored = false, crashed = false;
        // Walkers cross the road; the car swerves to the left edge, where it meets some of them.
        for (long start = 0; !(scored && crashed); start += 100000) {
            assertTrue("no hit in time", start < 1000000);
            scene.start(start, 0);
            assertEquals(0, scene.state);
            scene.update(start, Handset.KEY_5, 1000);
            scene.update(start + 10, 1000, 1000);
            scene.update(start + 20, Handset.KEY_4, 1000);
            for (long t = start + 50; !scene.update(t, 1000, 1000); t += 50) {
                scene.paint(g, Handset.start().getViewRect());
                scored |= scene.getScore() > 0;
                crashed |= scene.limit < 8;
            }
        }
    }

    @Test
    public void theCarWaitsForFiveAndTheLevelEndsWhenTimeRunsOut()
    {
        scene.start(0, 0);
        scene.update(100, 1000, 1000);
        assertEquals(0, scene.state);
        scene.update(90001, 1000, 1000);
        assertTrue(scene.update(90010, 1000, 1000));
        assertEquals(-1, scene.getScore());
    }
}
