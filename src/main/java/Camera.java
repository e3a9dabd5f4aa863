/*
 * A view over a tile map (RoadScreen's scrolling road). x, y is the view's top-left on the map;
 * width and height are the map's size in pixels once it is loaded.
 *
 * A map file holds readString its pack and readString its tile sheet, readLength columns and
 * readLength rows, then one readShort region index a tile, row by row. Every tile has the size of
 * the first tile's region.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Camera
{

    static int x, y, width, height;

    private static int viewWidth, viewHeight;

    private static Frame tiles;

    private static short[] map;

    private static int columns, tileWidth, tileHeight;

    private static boolean following;

    private static long startTime;


    /**
     * Reads the map and retains its tile sheet until reset.
     */
    static void load(final String path) throws IOException
    {
        final DataInputStream in = Assets.openStream(path);
        try {
            final String pack = Assets.readString(in);
            final String sheet = Assets.readString(in);
            columns = Assets.readLength(in);
            map = new short[columns * Assets.readLength(in)];
            for (int i = 0; i < map.length; i++) {
                map[i] = Assets.readShort(in);
            }

            Assets.loadPack(pack);
            tiles = Assets.findFrame(pack, sheet);
            Assets.retain(tiles);

            tileWidth = tiles.regions[map[0]].width;
            tileHeight = tiles.regions[map[0]].height;
            width = columns * tileWidth;
            height = map.length / columns * tileHeight;
        } finally {
            in.close();
        }
    }


    /** Forgets the map and releases its tile sheet. */
    static void reset()
    {
        if (tiles != null) Assets.release(tiles);
        tiles = null;
        map = null;
        x = y = width = height = 0;
    }


    static void setSize(final int w, final int h)
    {
        viewWidth = w;
        viewHeight = h;
    }


    static void setPosition(final int x, final int y)
    {
        Camera.x = x;
        Camera.y = y;
    }


    static void setFollowing(final boolean follow)
    {
        following = follow;
    }


    static void setStartTime(final long time)
    {
        startTime = time;
    }


    /**
     * Draws the tiles under the view, with the view's top-left at vx, vy on the screen.
     */
    static void drawBackground(final Graphics g, final int vx, final int vy, final long now)
    {
        if (tiles == null) return;

        final int rows = map.length / columns;
        for (int row = Math.max(0, y / tileHeight); row < rows && row * tileHeight < y + viewHeight; row++) {
            for (int col = Math.max(0, x / tileWidth); col < columns && col * tileWidth < x + viewWidth; col++) {
                Assets.drawFrame(g, tiles, map[row * columns + col], false, vx + col * tileWidth - x, vy + row * tileHeight - y);
            }
        }
    }
}
