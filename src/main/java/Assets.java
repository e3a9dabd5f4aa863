/*
 * Static helpers that every screen shares: resource streams and the binary readers of the data
 * files, the text table, packs of sprite sheets with counted images, drawing of sheet regions,
 * the five fonts, text layout and small number helpers.
 *
 * A pack (gfx.obj, Edit2.obj) lists its sheets: readLength sheet count, then for each sheet
 * readString its PNG name, readLength its region count and four readShort values a region (x, y,
 * width, height). The text table text.txt holds text id N on line N, counting from 0.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public final class Assets
{

    /** The shrift_big.png sheet, set by GameCanvas at start-up. */
    static Frame font;

    private static final Font[] fonts = {
        // 0 body and menu, 1 titles, 2 popups and digits, 3 score header and right answers, 4
        // wrong answers
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM)
    };

    private static final int[] colors = {
        0x202020, 0x102060, 0x603000, 0x006020, 0xa00000
    };

    /** The height of each font id. */
    static final int[] fontHeights = new int[fonts.length];

    static {
        for (int i = 0; i < fonts.length; i++) {
            fontHeights[i] = fonts[i].getHeight();
        }
    }

    private static String[] texts;

    /** Pack name to a table of its sheets by PNG name. */
    private static Hashtable packs = new Hashtable(4);

    private static Random random = new Random();


    // Streams and the binary readers

    /**
     * A classpath resource, with or without a leading "/", or null when there is none.
     */
    static DataInputStream openStream(final String path)
    {
        final InputStream is = Assets.class.getResourceAsStream(path.startsWith("/") ? path : "/" + path);
        if (is == null) return null;
        return new DataInputStream(is);
    }

    static int readLength(final DataInputStream in) throws IOException
    {
        return in.readUnsignedShort();
    }

    static short readShort(final DataInputStream in) throws IOException
    {
        return in.readShort();
    }

    static String readString(final DataInputStream in) throws IOException
    {
        return in.readUTF();
    }

    /** The big-endian short at pos. */
    static short readShortAt(final byte[] data, final int pos)
    {
        return (short) ((data[pos] << 8) | (data[pos + 1] & 0xff));
    }

    static int toUnsigned(final byte b)
    {
        return b & 0xff;
    }

    static void readBytes(final byte[] data, final DataInputStream in) throws IOException
    {
        in.readFully(data);
    }


    // Texts

    /**
     * Reads the text table from the suite's jar.
     */
    static void init(final MIDlet midlet)
    {
        final Vector lines = new Vector(200);
        try {
            final InputStream is = midlet.getClass().getResourceAsStream("/text.txt");
            final ByteArrayOutputStream data = new ByteArrayOutputStream();
            final byte[] buffer = new byte[512];
            for (int n; (n = is.read(buffer)) > 0; ) {
                data.write(buffer, 0, n);
            }
            is.close();

            final String table = new String(data.toByteArray(), "UTF-8");
            int start = 0;
            for (int end; (end = table.indexOf('\n', start)) >= 0; start = end + 1) {
                lines.addElement(table.substring(start, end));
            }
            lines.addElement(table.substring(start));
        } catch (IOException e) {
        }
        texts = new String[lines.size()];
        lines.copyInto(texts);
    }

    static String getText(final int id)
    {
        return texts[id];
    }

    /**
     * Puts value where each marker stands: "Total: $" with 120 gives "Total: 120".
     */
    static String replace(final String text, final char marker, final String value)
    {
        final StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c == marker) out.append(value);
            else out.append(c);
        }
        return out.toString();
    }


    // Images, packs and sheets

    /**
     * Loads "/name", adding ".png" when the name has no extension; null when it can't be read.
     */
    static Image loadImage(String name)
    {
        if (name.indexOf('.') < 0) name += ".png";
        try {
            return Image.createImage("/" + name);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads the pack's list of sheets once; a second call changes nothing.
     */
    static void loadPack(final String pack)
    {
        if (packs.get(pack) != null) return;

        final DataInputStream in = openStream(pack);
        if (in == null) return;
        try {
            final int sheetCount = readLength(in);
            final Hashtable sheets = new Hashtable(sheetCount);
            for (int i = 0; i < sheetCount; i++) {
                final Frame frame = new Frame();
                frame.container = pack;
                frame.name = readString(in);
                frame.regions = new Rect[readLength(in)];
                for (int j = 0; j < frame.regions.length; j++) {
                    frame.regions[j] = new Rect(readShort(in), readShort(in), readShort(in), readShort(in));
                }
                sheets.put(frame.name, frame);
            }
            packs.put(pack, sheets);
        } catch (IOException e) {
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * The sheet's Frame, null while its pack isn't read.
     */
    static Frame findFrame(final String pack, final String sheet)
    {
        final Hashtable sheets = (Hashtable) packs.get(pack);
        if (sheets == null) return null;
        return (Frame) sheets.get(sheet);
    }

    /**
     * Counts one more holder of the sheet's image and loads the image for the first.
     */
    static void retain(final Frame frame)
    {
        if (frame.users++ == 0) frame.image = loadImage(frame.name);
    }

    static void loadSheet(final String pack, final String sheet)
    {
        retain(findFrame(pack, sheet));
    }

    /**
     * Counts one holder less and drops the image when none is left.
     */
    static void release(final Frame frame)
    {
        if (frame.users > 0 && --frame.users == 0) frame.image = null;
    }

    /**
     * Ends start-up loading: drops every sheet image that no holder counts and collects garbage.
     */
    static void flush()
    {
        for (Enumeration p = packs.elements(); p.hasMoreElements(); ) {
            for (Enumeration s = ((Hashtable) p.nextElement()).elements(); s.hasMoreElements(); ) {
                final Frame frame = (Frame) s.nextElement();
                if (frame.users == 0) frame.image = null;
            }
        }
        System.gc();
    }


    // Drawing

    /**
     * Draws region index of the sheet with its top-left at x, y, mirrored when asked.
     */
    static void drawFrame(final Graphics g, final Frame frame, final int index, final boolean mirror, final int x, final int y)
    {
        final Rect r = frame.regions[index];
        g.drawRegion(frame.image, r.x, r.y, r.width, r.height, mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
                     x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the region cut to the clip rectangle and leaves the clip as it found it.
     */
    static void drawFrameClipped(final Graphics g, final Frame frame, final int index, final boolean mirror, final int x, final int y,
                                 final int clipX, final int clipY, final int clipW, final int clipH)
    {
        final int oldX = g.getClipX(), oldY = g.getClipY(), oldW = g.getClipWidth(), oldH = g.getClipHeight();
        g.clipRect(clipX, clipY, clipW, clipH);
        drawFrame(g, frame, index, mirror, x, y);
        g.setClip(oldX, oldY, oldW, oldH);
    }

    /**
     * The box a dialog takes: the screen width less 6 px each side, percent of height tall and
     * centred in it.
     */
    static Rect dialogBounds(final int height, final int percent)
    {
        final int h = percentOf(height, percent);
        return new Rect(6, (height - h) >> 1, 176 - 12, h);
    }


    // Fonts and text

    static int stringWidth(final String text, final int font)
    {
        return fonts[font].stringWidth(text);
    }

    /**
     * Draws text in the font's face and colour with its top-left at x, y.
     */
    static void drawText(final Graphics g, final int x, final int y, final String text, final int font)
    {
        g.setFont(fonts[font]);
        g.setColor(colors[font]);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The lines of text that fit width, broken at spaces and '\n'. A word wider than width keeps
     * a line of its own.
     */
    static String[] wrapText(final String text, final int font, final int width)
    {
        final Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int start = 0;
        while (start <= text.length()) {
            int end = start;
            while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') end++;

            final String word = text.substring(start, end);
            if (line.length() > 0 && stringWidth(line.toString() + ' ' + word, font) > width) {
                lines.addElement(line.toString());
                line = new StringBuffer();
            }
            if (line.length() > 0) line.append(' ');
            line.append(word);

            if (end >= text.length() || text.charAt(end) == '\n') {
                lines.addElement(line.toString());
                line = new StringBuffer();
            }
            start = end + 1;
        }
        final String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Draws lines from index first downward as long as they fit into height. Centred lines are
     * centred in width, the others start at x. lineFonts, when given, holds a font id a line
     * that replaces font, such as a marked answer.
     */
    static void drawLines(final Graphics g, final String[] lines, final int x, int y, final int width, final int height,
                          final int font, final int first, final boolean centered, final int[] lineFonts)
    {
        final int bottom = y + height;
        for (int i = first; i < lines.length; i++) {
            final int f = lineFonts == null ? font : lineFonts[i];
            if (y + fontHeights[f] > bottom) break;

            drawText(g, centered ? x + (width - stringWidth(lines[i], f)) / 2 : x, y, lines[i], f);
            y += fontHeights[f];
        }
    }


    // Numbers

    /** 0 to n - 1. */
    static int random(final int n)
    {
        return random.nextInt(n);
    }

    /**
     * base varied by up to spread percent either way, never below min: 7000 with 50 gives 3500
     * to 10500.
     */
    static int randomRange(final int base, final int spread, final int min)
    {
        final int delta = percentOf(base, spread);
        final int value = base - delta + random(delta + delta + 1);
        return value < min ? min : value;
    }

    static int percent(final int part, final int whole)
    {
        return part * 100 / whole;
    }

    static int percentOf(final int value, final int pct)
    {
        return value * pct / 100;
    }

    /** The sine of degrees times 1024. */
    static int sine(final int degrees)
    {
        return (int) (Math.sin(Math.toRadians(degrees)) * 1024);
    }
}
