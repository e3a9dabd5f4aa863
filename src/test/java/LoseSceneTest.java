/*
 * Plays scene 1 by stepping update in 10 ms ticks until the moving cursor is over the badge or off
 * it, then pressing 5 at that moment.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Scene 1: 5 over the badge scores, 5 elsewhere costs a life, the time limit ends the level. */
public class LoseSceneTest
{
    private LoseScene scene;

    @Before
    public void load()
    {
        scene = Handset.startScene(1);
    }

    @After
    public void unload()
    {
        scene.unload();
    }

    /** Waits from t for the cursor to be over the badge (or off it) and presses 5 there. */
    private long pressAt(long t, boolean overBadge)
    {
        for (scene.update(t, 1000, 1000); scene.cursorOverBadge() != overBadge; scene.update(t, 1000, 1000)) {
            t += 10;
        }
        scene.update(t, Handset.KEY_5, 1000);
        // Returns a time 10 ms later, so the next press never repeats this time.
        return t + 10;
    }

    @Test
    public void hitsOnTheBadgeScoreAndWin()
    {
        long t = 0;
        for (int i = 0; i < 5; i++) {
            t = pressAt(t, true);
        }
        // Each hit scores 30, so five hits make 150, and hits cost no lives.
        assertEquals(150, scene.getScore());
        assertEquals(5, scene.limit);
        assertFalse(scene.update(60001, 1000, 1000));
        // The level ends one update after the 60 s limit; 150 points count as a win, so the score
        // stays.
        assertTrue(scene.update(60010, 1000, 1000));
        assertEquals(150, scene.getScore());
    }

    @Test
    public void pressesOffTheBadgeCostLivesUntilTheLevelIsLost()
    {
        long t = pressAt(0, false);
        assertEquals(4, scene.limit);
        for (int i = 0; i < 4; i++) {
            t = pressAt(t, false);
        }
        // The fifth miss leaves no lives, and the next update ends the level as lost.
        assertTrue(scene.update(t, 1000, 1000));
        assertEquals(-1, scene.getScore());
    }

    @Test
    public void theLevelEndsWhenTimeRunsOut()
    {
        pressAt(0, true);
        assertFalse(scene.update(60001, 1000, 1000));
        assertTrue(scene.update(60010, 1000, 1000));
        // A single 30-point hit is not enough to win, so the timeout reports -1.
        assertEquals(-1, scene.getScore());
    }
}
