/*
 * Shows the briefing as a sequence of pages, each a text id with an optional picture, below an
 * animation. selectPage wraps the page text to the width left beside the picture, update scrolls
 * or advances, and paint lays out the current page. Passing the last page enters
 * state 125. startTime is set back 10000 per page, so the inherited countdown bar tracks the whole
 * briefing.
 */
import javax.microedition.lcdui.Graphics;

public final class BriefingScreen
extends BaseScreen
implements Drawable
{

    /**
     * Pairs of text id and picture region index, where -1 means no picture; there are 22 pages.
     */
    private static final short[] itemTable =
    {
    /*    TEXT   ICON */
        159,    -1,
        160,    -1,
        161,    -1,
        162,    7,
        163,    -1,
        164,    -1,
        165,    -1,
        166,    5,
        167,    -1,
        168,    9,
        169,    -1,
        172,    13,
        170,    11,
        171,    -1,
        173,    12,
        174,    -1,
        175,    -1,
        172,    10,
        176,    -1,
        177,    8,
        178,    -1,
        179,    -1,
    };

    private Frame briefingImage;

    private static final long BRIEFING_DURATION = 10000l;

    private int index, lineWidth, scroll;

    private String[] lines;

    private byte scrollDir;

    public final boolean paint(final Graphics g, final Rect rect) {
    int screenY = rect.y;

    g.setColor(0x010203);
    g.fillRect(rect.x, rect.y, rect.width, rect.height);

    Animation.drawByName(g, "mylt", "gruzovik.anm3", false, rect.x + (rect.width / 2), screenY, now, startTime, true, false);

    switch(state) {

        // The panel starts 124 px below rect.y and is raised when the picture plus strip 48 would
        // not fit below that.
        case 126:
            screenY += 124;
            int new_h = rect.height - screenY;
            final short resIndex = itemTable[(index << 1) + 1];

            int X = rect.x + rect.width;

            if(resIndex >= 0 && briefingImage.regions[resIndex].height + (atlas.regions[48].height) > new_h) {

               screenY -= (((briefingImage.regions[resIndex].height) + (atlas.regions[48].height)) - new_h);
            }

            for (int pos = rect.x; pos < rect.x + rect.width; pos += atlas.regions[48].width)
            {
                Assets.drawFrame(g, atlas, 48, false, pos, screenY);
            }

            screenY += (atlas.regions[48].height);
            new_h = rect.height - screenY;
            g.setColor(0xd610b8);
            g.fillRect(rect.x, screenY, rect.width, new_h);
            // Trims the panel to whole lines, and l is how many lines fit. Example: 76 px left
            // with 14 px lines leaves 6 over, giving new_h 70 and l 5.
            int oldlines = (rect.height - screenY) % Assets.fontHeights[0], l;
            new_h -= oldlines;
            l = (new_h / Assets.fontHeights[0]);
            if(resIndex >= 0) {

               X -= briefingImage.regions[resIndex].width;
               Assets.drawFrame(g, briefingImage, resIndex, false, X, screenY + (rect.height - screenY - briefingImage.regions[resIndex].height) / 2);
            }
            Assets.drawLines(g, lines, rect.x, screenY + ((rect.height - screenY - new_h) / 2), lineWidth, new_h, 0, scroll, false, null);
            if(lines.length > new_h / Assets.fontHeights[0]) {


                // A pending scroll moves a full page of l lines once and is then cleared.
                // Scrolling up stops at 0, and a move down that would pass the last line is
                // undone.
                if (scrollDir < 0) {
                    if ((scroll -= l) < 0) scroll = 0;
                    scrollDir = 0;

                }
                else if (scrollDir > 0) {
                    if ((scroll += l) >= lines.length)
                        scroll -= l;
                    scrollDir = 0;
                }
                if (scroll != 0)
                    Assets.drawFrame(g, atlas, 23, false, X - (atlas.regions[23].width), screenY);
                if ((scroll + l) < lines.length)
                    Assets.drawFrame(g, atlas, 24, false, X - (atlas.regions[24].width), screenY + (rect.height - screenY) -(atlas.regions[24].height));
            }
            break;

    }

        return false;
    }


    public final String getTitle() { return ""; }


    public final boolean update(final long timestamp, final int button, final int action) {
        now = timestamp;

        switch(state) {
            case 125:
                return true;

            case 126:
                boolean next = false;
            // numeric keys 2, 5 and 8
            switch(button)
            {
                case 50:
                    scrollDir = -1;
                break;
                case 53:
                    next = true;
                break;
                case 56:
                    scrollDir = 1;
                break;
            }
            // The timeout is checked only when update runs.
            if(now - stateTime > BRIEFING_DURATION) next = true;

            if (next) {
                // itemTable.length >> 1 is the page count, 22.
                if (++index == (itemTable.length >> 1))  setState((byte) 125);
                else selectPage(index);
            }
        }

        return false;
    }


    public final void onShow() {}


    public final void showHelp() {}


    public final void onPause() {}


    public final void load(final GameCanvas host, final int level) {
        if (active) return;
        super.load(host, level);
        this.host = host;
        Animation.load("gruzovik.anm3");
        briefingImage = Assets.findFrame("gfx.obj", "brifing.png");
        if (briefingImage == null) {
            Assets.loadPack("gfx.obj");
            briefingImage = Assets.findFrame("gfx.obj", "brifing.png");
        }
        Assets.retain(briefingImage);

        // 22 pages at 10000 each give 220000, the span of the bar.
        remaining = ((itemTable.length / 2) * 10000);

        active = true;
    }


    public final void unload() {
        if (!active) return;
        super.unload();

        Animation.release("gruzovik.anm3");

        Assets.release(briefingImage);
        briefingImage = null;
        active = false;

    }


    private void selectPage(int i) {
        index = i;
        stateTime = now;
        lineWidth = host.getViewRect().width;

        // Narrows the text by the picture width less 3 and by region 23's width less 2. Example:
        // 176 view, 40 picture, 10 marker gives 176 - 37 - 8 = 131.
        if(itemTable[(i << 1) + 1] >= 0)
            lineWidth -= (briefingImage.regions[itemTable[(i << 1) + 1]].width) - 3;

        lineWidth -= (atlas.regions[23].width) - 2;
        lines = Assets.wrapText(Assets.getText(itemTable[i << 1]), 0, lineWidth);
        scroll = 0;

        // Elapsed time starts at 10000 per earlier page, e.g. 30000 at index 3.
        startTime = now - (10000 * index);
        scrollDir = 0;
    }


    protected final void setState(byte state) {
        switch (state) {
            case 126:
                selectPage(0);
                setScore(0);
                break;
        }
        super.setState(state);
    }


    /**
     * Always complete, so the base never rolls the counter back on entering 125.
     */
    protected final boolean isComplete() { return true; }
}
