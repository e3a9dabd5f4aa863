/*
 * Drives scene 5 by calling update directly. Catcher moves happen at time 10, and the item lands
 * at 3000.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Scene 5: the catcher under the falling item scores, elsewhere the item costs a life. */
public class ItemSceneTest
{
    private ItemScene scene;

    @Before
    public void load()
    {
        scene = Handset.startScene(5);
    }

    @After
    public void unload()
    {
        scene.unload();
    }

    private void moveCatcherTo(int column)
    {
        while (scene.catcherColumn != column) {
            // Key 6 moves the catcher one column right and 4 one column left, repeated until it
            // reaches the target column.
            scene.update(10, scene.catcherColumn < column ? Handset.KEY_6 : Handset.KEY_4, 1000);
        }
    }

    @Test
    public void catchingTheItemScores()
    {
        moveCatcherTo(scene.itemColumn);
        scene.update(2999, 1000, 1000);
        // The item lands at 3000 ms exactly, so nothing is scored one millisecond earlier.
        assertEquals(0, scene.getScore());
        scene.update(3000, 1000, 1000);
        assertEquals(30, scene.getScore());
        assertEquals(5, scene.limit);
    }

    @Test
    public void anItemLandingBesideTheCatcherCostsALife()
    {
        // Column 2 when the item is in column 0, otherwise column 0, so the catcher is never under
        // the item.
        moveCatcherTo(scene.itemColumn == 0 ? 2 : 0);
        scene.update(3000, 1000, 1000);
        assertEquals(0, scene.getScore());
        assertEquals(4, scene.limit);
    }

    @Test
    public void theLevelEndsWhenTimeRunsOut()
    {
        // The end is reported one update after the 60 s limit has passed, and with no score it
        // counts as a loss (-1).
        assertFalse(scene.update(60001, 1000, 1000));
        assertTrue(scene.update(60010, 1000, 1000));
        assertEquals(-1, scene.getScore());
    }
}
