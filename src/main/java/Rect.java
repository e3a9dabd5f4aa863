/*
 * A rectangle on the logical screen or in a sprite sheet.
 */
public final class Rect
{
    public int x, y, width, height;

    public Rect(final int x, final int y, final int width, final int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
