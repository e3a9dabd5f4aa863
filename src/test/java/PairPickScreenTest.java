import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Scene 0: choosing the slot of the shown pose scores 30; another slot costs a try. */
public class PairPickScreenTest
{
    private PairPickScreen scene;

    @Before
    public void load()
    {
        scene = Handset.startScene(0);
        scene.update(0, 1000, 1000);
    }

    @After
    public void unload()
    {
        scene.unload();
    }

    /** Moves the cursor with 6 to the slot and presses 5; the pick resolves a frame later. */
    private void choose(int slot)
    {
        while ((Byte) Handset.field(scene, "cursor") != slot) {
            scene.update(10, Handset.KEY_6, 1000);
        }
        scene.update(20, Handset.KEY_5, 1000);
        scene.update(30, 1000, 1000);
    }

    @Test
    public void choosingThePosesSlotScores()
    {
        choose((Integer) Handset.field(scene, "pose") % 6);
        assertEquals(30, scene.getScore());
        scene.update(3031, 1000, 1000);
        assertEquals(7, scene.limit);
    }

    @Test
    public void anotherSlotCostsATryAfterTheHint()
    {
        choose(((Integer) Handset.field(scene, "pose") + 1) % 6);
        assertEquals(7, scene.limit);
        scene.update(3031, 1000, 1000);
        assertEquals(6, scene.limit);
        assertEquals(0, scene.getScore());
    }

    @Test
    public void theLevelEndsWhenTimeRunsOut()
    {
        scene.update(90001, 1000, 1000);
        assertTrue(scene.update(90010, 1000, 1000));
        assertEquals(-1, scene.getScore());
    }
}
