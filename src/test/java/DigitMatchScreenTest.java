import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Scene 3: typing a row's digits at the label scores 30; a row that scrolls past costs a life. */
public class DigitMatchScreenTest
{
    private DigitMatchScreen scene;

    @Before
    public void load()
    {
        scene = Handset.startScene(3);
    }

    @After
    public void unload()
    {
        scene.unload();
    }

    @Test
    public void typingTheRowScores()
    {
        // Wrong digits cost nothing, so every digit is typed while the row passes the label.
        for (long t = 0; t <= 12000; t += 100) {
            for (int key = '1'; key <= '9'; key++) {
                scene.update(t, key, 1000);
            }
        }
        assertEquals(30, scene.getScore());
        assertEquals(8, scene.limit);
    }

    @Test
    public void aRowThatScrollsPastCostsALife()
    {
        for (long t = 0; t <= 12000; t += 100) {
            scene.update(t, 1000, 1000);
        }
        assertEquals(7, scene.limit);
        assertEquals(0, scene.getScore());
    }

    @Test
    public void theRoundEndsWhenTimeRunsOut()
    {
        scene.update(0, 1000, 1000);
        assertFalse(scene.update(90001, 1000, 1000));
        assertTrue(scene.update(90010, 1000, 1000));
        assertEquals(-1, scene.getScore());
    }
}
