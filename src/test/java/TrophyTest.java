/*
 * Starts a replay from menu item 3 with only the first medal set, records row 1 cleared and the
 * total score at 0. It accepts the default choice in dialog 35, then plays the pair-pick scene at
 * level 3 by moving the cursor to pose % 6 until the target score is reached. After the remaining
 * time runs out, it checks the closing message, the 450 filed in row 1 and the unchanged saved
 * level.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Job 7: a won game replays at speed 3 and files its score into its own records row. */
public class TrophyTest
{
    @Test
    public void aWonGameReplaysAtSpeedThreeAndFilesItsScore()
    {
        Handset.toMenu();
        Arrays.fill(GameCanvas.medals, (byte) 0);
        GameCanvas.medals[0] = 1;
        Arrays.fill(GameCanvas.scores[1], 0);
        GameCanvas.totalScore = 0;
        // The saved level is kept so the test can check that a replay leaves it alone.
        byte saved = Midlet.savedLevel;

        Handset.browseTo(3);
        Handset.press(Handset.KEY_5);
        Handset.waitForDialog(35);
        assertEquals(0, GameCanvas.dialog.getChoice());
        Handset.press(Handset.KEY_5);
        Handset.toPlay();
        // Level index 70 is where this replay starts.
        assertEquals(70, GameCanvas.levelIndex);
        PairPickScreen scene = (PairPickScreen) Handset.scene();
        assertEquals(3, scene.level);

        while (scene.getScore() < scene.targetScore) {
            Handset.waitFor("a pose", () -> scene.state == 1);
            int slot = (Integer) Handset.field(scene, "pose") % 6;
            while ((Byte) Handset.field(scene, "cursor") != slot) {
                Handset.press(Handset.KEY_6);
            }
            Handset.press(Handset.KEY_5);
            Handset.waitFor("the match", () -> scene.state == 3);
            // Three seconds let the match resolve before the next pose is awaited.
            Handset.advance(3000);
        }
        // Running out the remaining time ends the level and brings up the closing message.
        Handset.advance(scene.remaining);
        Handset.waitForDialog(20);
        assertEquals(Assets.getText(144), GameCanvas.dialog.body);
        Handset.press(Handset.KEY_5);
        Handset.waitFor("the menu", () -> GameCanvas.gameState == 1);
        assertEquals(450, GameCanvas.scores[1][0]);
        assertEquals(saved, Midlet.savedLevel);
    }
}
