/*
 * Tests scene 4 through play, which advances t by 50 ms, passes a pressed key and a released key
 * to update, and paints every frame. The scoring test reads the private fields states, xPositions
 * and playerX to find a soldier who is out, walks to him and fires. The other tests check what a
 * shot at nobody costs and where the time limit falls.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Scene 4: shooting a soldier who steps out scores 30; shooting at a hidden one costs a life. */
public class SoldierLevelTest
{
    private SoldierLevel scene;
    private Graphics g = Handset.graphics();
    private long t;

    @Before
    public void load()
    {
        scene = Handset.startScene(4);
    }

    @After
    public void unload()
    {
        scene.unload();
    }

    private void play(int key, int released)
    {
        t += 50;
        scene.update(t, key, released);
        // Painting each frame runs the drawing code alongside the logic.
        scene.paint(g, Handset.start().getViewRect());
    }

    private int slotOut()
    {
        byte[] states = (byte[]) Handset.field(scene, "states");
        for (int slot = 0; slot < states.length; slot++) {
            // States 8 and 7 are the ones counted as a soldier being out; -1 means no slot is out
            // yet.
            if (states[slot] == 8 || states[slot] == 7) return slot;
        }
        return -1;
    }

    @Test
    public void shootingASoldierWhoStepsOutScores()
    {
        while (scene.getScore() == 0) {
            // Forty seconds is the bound for finding and hitting a soldier; a miss keeps looping.
            assertTrue("no hit in time", t < 40000);
            int slot = slotOut();
            if (slot < 0) {
                play(1000, 1000);
                continue;
            }
            // Walks to the soldier, stops there and fires.
            int x = ((int[]) Handset.field(scene, "xPositions"))[slot];
            // Walks toward the soldier, holds the key until the player is within 6 pixels,
            // releases it by passing it as the released key, then fires with 5.
            int key = x < (Integer) Handset.field(scene, "playerX") ? Handset.KEY_4 : Handset.KEY_6;
            play(key, 1000);
            while (Math.abs((Integer) Handset.field(scene, "playerX") - x) > 6) play(1000, 1000);
            play(1000, key);
            play(Handset.KEY_5, 1000);
            // Forty frames give the shot two seconds to resolve before the score is checked again.
            for (int i = 0; i < 40; i++) play(1000, 1000);
        }
        assertEquals(30, scene.getScore());
    }

    @Test
    public void shootingAtAHiddenSoldierCostsALife()
    {
        play(Handset.KEY_5, 1000);
        for (int i = 0; i < 20; i++) play(1000, 1000);
        // Firing with no soldier out costs a life, leaving limit at 6 with no score.
        assertEquals(6, scene.limit);
        assertEquals(0, scene.getScore());
    }

    @Test
    public void theLevelEndsWhenTimeRunsOut()
    {
        scene.update(45001, 1000, 1000);
        // At 45001 ms the time is up, so the next update ends the level and the score reads -1.
        assertTrue(scene.update(45010, 1000, 1000));
        assertEquals(-1, scene.getScore());
    }
}
