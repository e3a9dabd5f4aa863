/*
 * Checks Assets against the running game. Frames from a pack are reused, and a sheet's image
 * follows its user count. Text is wrapped to a pixel width measured with the same font, and one
 * marker character is replaced.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Packs read once, counted sheet images, text wrapping and the '$' marker. */
public class AssetsTest
{
    @Test
    public void aPackIsReadOnce()
    {
        Handset.toMenu();
        Frame sheet = Assets.findFrame("gfx.obj", "brifing.png");
        Assets.loadPack("gfx.obj");
        // Loading an already read pack hands back the same Frame object, so counts held on it
        // survive.
        assertSame(sheet, Assets.findFrame("gfx.obj", "brifing.png"));
        assertEquals("gfx.obj", sheet.container);
        assertEquals(40, sheet.regions[5].width);
        assertNull(Assets.findFrame("none.obj", "brifing.png"));
    }

    @Test
    public void aSheetImageLivesWhileRetained()
    {
        Handset.toMenu();
        Frame sheet = Assets.findFrame("gfx.obj", "brifing.png");
        assertNull(sheet.image);
        Assets.loadSheet("gfx.obj", "brifing.png");
        assertNotNull(sheet.image);
        Assets.retain(sheet);
        // After retain the count is one higher, so this release keeps the image and the next one
        // drops it.
        Assets.release(sheet);
        assertNotNull(sheet.image);
        Assets.release(sheet);
        assertNull(sheet.image);
        // An extra release leaves the count at zero rather than going below.
        Assets.release(sheet);
        assertEquals(0, sheet.users);
    }

    @Test
    public void theInterfaceSheetOutlivesAScreen()
    {
        GameCanvas canvas = Handset.toMenu();
        Frame atlas = Assets.findFrame("gfx.obj", "interface.png");
        int users = atlas.users;
        Drawable scene = GameCanvas.createScene(7);
        scene.load(canvas, 0);
        assertEquals(users + 1, atlas.users);
        scene.unload();
        assertEquals(users, atlas.users);
        // Unload gives back only the scene's user, and the image is still present afterwards.
        assertNotNull(atlas.image);
    }

    @Test
    public void textWrapsAtSpacesAndLineBreaks()
    {
        Handset.toMenu();
        int width = Assets.stringWidth("one two", 0);
        // The width is exactly that of "one two", so "three" goes to a second line; a word wider
        // than the limit gets a line of its own and is not split.
        assertArrayEquals(new String[] { "one two", "three" }, Assets.wrapText("one two three", 0, width));
        assertArrayEquals(new String[] { "one", "two three" }, Assets.wrapText("one\ntwo three", 0, width * 2));
        assertArrayEquals(new String[] { "one", "unbreakable", "two" }, Assets.wrapText("one unbreakable two", 0, width / 2));
    }

    @Test
    public void theMarkerTakesTheValue()
    {
        assertEquals("Total: 120", Assets.replace("Total: $", '$', "120"));
        assertEquals("no marker", Assets.replace("no marker", '$', "1"));
    }
}
