import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Scene 8: 5 turns the page, a page turns itself after ten seconds, the last page ends it. */
public class BriefingScreenTest
{
    private BriefingScreen scene;

    @Before
    public void load()
    {
        scene = Handset.startScene(8);
    }

    @After
    public void unload()
    {
        scene.unload();
    }

    @Test
    public void pagesTurnToTheEndWithoutATitle()
    {
        assertEquals("", scene.getTitle());
        scene.update(10001, 1000, 1000);
        assertEquals(1, Handset.field(scene, "index"));
        for (int page = 1; page < 22; page++) {
            assertFalse(scene.update(10010 + page, Handset.KEY_5, 1000));
        }
        assertTrue(scene.update(20000, 1000, 1000));
        assertEquals(0, scene.getScore());
    }
}
