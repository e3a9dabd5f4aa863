/*
 * One sprite sheet of a pack: its image, while retained, and its regions.
 */
import javax.microedition.lcdui.Image;

public final class Frame
{
    /** The sheet's PNG name and the name of the pack that lists it. */
    public String name, container;

    /** Loaded while users is above 0. */
    public Image image;

    public Rect[] regions;

    /** How many holders retain the image; Assets counts it up and down. */
    int users;
}
