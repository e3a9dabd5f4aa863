/*
 * Plays scene 2 frame by frame with a fixed 50 ms step. Each step both updates and paints, because
 * the clips only get their start time from a draw.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Scene 2: 5 while the catchable bubble shows scores 70; 5 without it costs one of ten tries. */
public class FootballScreenTest
{
    private FootballScreen scene;
    private Graphics g = Handset.graphics();

    @Before
    public void load()
    {
        scene = Handset.startScene(2);
    }

    @After
    public void unload()
    {
        scene.unload();
    }

    private void play(long t, int key)
    {
        scene.update(t, key, 1000);
        // Painting here lets the catchable bubble's clip take a start time, which the first test
        // waits for.
        scene.paint(g, Handset.start().getViewRect());
    }

    @Test
    public void catchingTheBubbleScoresThenTheScoreFalls()
    {
        long t = 0;
        Animation catchable = Animation.find("konyak.anm3", "fytb9");
        // The clip's start time stays at or below zero until the bubble is first drawn.
        for (; catchable.getStartTime() <= 0; t += 50) {
            play(t, 1000);
            assertTrue("no catchable bubble in time", t < 30000);
        }
        play(t, Handset.KEY_5);
        assertEquals(70, scene.getScore());
        assertEquals(10, scene.limit);
        play(t + 5000, 1000);
        // The score falls 2 points a second since the catch, so 5 seconds later 70 becomes 60.
        assertEquals(60, scene.getScore());
    }

    @Test
    public void pressingWithoutTheBubbleCostsATry()
    {
        play(100, Handset.KEY_5);
        assertEquals(9, scene.limit);
        assertEquals(0, scene.getScore());
    }

    @Test
    public void tenMissesLoseTheLevel()
    {
        play(0, 1000);
        long t = 50;
        for (; scene.limit > 0; t += 50) {
            // Pressing 5 only while no bubble is up makes every press a miss.
            play(t, (Boolean) Handset.field(scene, "bubbleActive") ? 1000 : Handset.KEY_5);
            assertTrue("ten misses in time", t < 60000);
        }
        // With no tries left, the next update ends the level as lost (-1).
        assertTrue(scene.update(t, 1000, 1000));
        assertEquals(-1, scene.getScore());
    }

    @Test
    public void theLevelEndsWhenTimeRunsOut()
    {
        play(0, 1000);
        play(60001, 1000);
        assertTrue(scene.update(60010, 1000, 1000));
        assertEquals(-1, scene.getScore());
    }
}
