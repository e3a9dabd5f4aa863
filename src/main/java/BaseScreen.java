/*
 * Shared base for timed screens. It loads and retains the "interface.png" frame atlas, keeps the
 * score as a fixed-point value with its "score/target" text, and draws a countdown bar, item
 * meters, a score header and a rising number that disappears after a few seconds. load must run
 * before start, because start calls setState and every draw method reads atlas regions. All timing
 * reads the now field, and setState stamps stateTime with it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseScreen
implements Drawable
{
    protected Frame atlas;

    protected long startTime = -1L,
                   now;

    protected byte state;

    protected long stateTime;

    /**
     * remaining is the span of the countdown bar, in the units of now; targetScore is the score
     * text's denominator and the target that isComplete checks.
     */
    protected int remaining,
                 targetScore,
                 offset,
                 level,
                 limit,
                 baseLimit;

    protected boolean active;

    protected GameCanvas host;

    private String popupText;

    protected Image background;

    private int fixedWidth = 0,
                scoreWidth = 0;

    // progressValue and popupOffset are fixed point with 10 fractional bits
    private long progressValue = 0,
                popupStart,
                popupOffset;

    private int popupX;

    private String scoreText = "";

    private static final int PADDING = 2;

    public final void paintRegion(final Graphics g, final int x, final int y, final int w, final int h)
    {
        int screenY;

        // centred on a 176 px wide screen
        int oLeft = (0 + ((176 - getWidth(false)) >> 1));

        screenY = y + ((h - (atlas.regions[10].height)) >> 1);
        Assets.drawFrame(g, atlas, 10, false, (oLeft - ((atlas.regions[10].width))), screenY);

        screenY = y + ((h - (getHeight(false))) >> 1);
        // With no time left an empty bar is drawn. Otherwise the bar shows the elapsed share of
        // remaining. It stays steady while more than 15000 is left, and after that it shows only
        // in the first 250 of every 500. Example: remaining 220000 with 210000 elapsed leaves
        // 10000, so the bar blinks.
        if(remaining < 1)
            drawBar(g, oLeft, screenY, 0, false, 0x547082);

        else if (remaining > 0 && ((remaining - now + startTime) > 15000 || (now % 500) < 250))
            drawBar(g, oLeft, y + ((h - (getHeight(false))) >> 1), Assets.percent((int)(now - startTime) , remaining), false, 0x547082);
    }


    protected final void setProgress(long value)
    {
        progressValue = value;
        refresh(0);
    }


    /**
     * setScore(3) sets the counter to 3072, and refresh then rebuilds the text.
     */
    protected final void setScore(int score)
    {
        setProgress(score << 10);
    }


    /**
     * Adds delta points and rebuilds the header text, where a negative counter shows as score 0.
     * fixedWidth is measured on a seven-character sample, so the header keeps its size as the
     * digits change.
     */
    protected void refresh(final int delta)
    {
        progressValue += delta << 10;
        int score = Easing.toInt(progressValue);
        if(score < 0) score = 0;

        scoreText = score + "/" + targetScore;
        scoreWidth = Assets.stringWidth(scoreText, 3);
        fixedWidth = Assets.stringWidth("000/000", 3);
    }


    protected final long getProgress()
    {
        return progressValue;
    }


    /**
     * setState runs before limit is copied from baseLimit, so a setState override still sees the
     * old limit.
     */
    public void start(long time, final int mode)
    {
        startTime = now = time;
        level = mode;

        init();
        hidePopup();

        setScore(0);
        setState((byte) 126);
        limit = baseLimit;
    }


    /**
     * Returns early when the atlas is already loaded, so repeated calls retain it once. A missing
     * frame triggers loading the pack and a second lookup.
     */
    public void load(final GameCanvas host, final int level)
    {
        if (atlas != null && atlas.image != null) return;

        atlas = Assets.findFrame("gfx.obj", "interface.png");
        if (atlas == null) {
            Assets.loadPack("gfx.obj");
            atlas = Assets.findFrame("gfx.obj", "interface.png");
        }
        Assets.retain(atlas);
        this.host = host;
        this.level = level;

        init();
    }


    public void unload()
    {
        if (atlas == null) return;

        popupText = null;
        Assets.release(atlas);
        atlas = null;
    }


    protected final int getWidth(final boolean upright)
    {
        return atlas.regions[2].width;
    }

    protected final int getHeight(final boolean upright)
    {
        return atlas.regions[2].height;
    }


    protected final void drawBar(final Graphics g, final int x, final int y, final int p, final boolean position, final int color)
    {
        g.setColor(color);

        final int iw = Assets.percentOf(atlas.regions[6].width, p);

        Assets.drawFrame(g, atlas, 2, false, x, y);

        g.fillRect(
            (x + ((atlas.regions[2].width) - (atlas.regions[6].width)) / 2),
            (y + (((atlas.regions[2].height) - (atlas.regions[6].height)) >> 1)),
            iw,
            (atlas.regions[6].height));
    }


    /**
     * Entering 125 while isComplete is false sets the counter to -1024, which refresh shows as
     * score 0.
     */
    protected void setState(final byte state)
    {
        switch(state) {
            case 125: {
                if (!isComplete())
                    setScore(-1);
                break;
            }
        }

        this.state = state;
        stateTime = now;
    }

    protected boolean isComplete()
    {
        if (Easing.toInt(progressValue) >= targetScore && limit > 0)

            return true;
        return false;
    }


    /**
     * The text starts at the y given to showPopup and drifts by up to the negated 20 percent share
     * of offset as Easing.ease(delta) grows. It is still drawn on the frame where 3000 is passed,
     * then cleared.
     */
    protected final void drawPopup(final Graphics g, int offset)
    {
        if (popupText == null) return;

        final long delta = now - popupStart;
        final long LIFETIME = 3000;
        long xPos;

        offset = -Assets.percentOf(offset, 20);

        xPos = Easing.multiply(Easing.ease(delta), offset << 10) + popupOffset;

        Assets.drawText(g, popupX, Easing.toInt(xPos), popupText, 2);

        if (now - popupStart > LIFETIME)
            hidePopup();
    }


    protected final void showPopup(final int offset, final int x, final int y)
    {
        popupText = offset + "";
        popupStart = now;

        popupX = x;
        popupOffset = y << 10;
    }


    private void hidePopup()
    {
        popupText = null;
        popupStart = -1L;
    }


    /**
     * With max below 1 or a negative current, only the empty meter frame 53 is drawn under the
     * type frame. Otherwise frame 41 is clipped to the filled share of frame 53's width, and at 20
     * percent or less the meter blinks like the timer bar.
     */
    protected final void drawItem(final Graphics g, final int type, final int current, final int max, final Rect rect)
    {
        Assets.drawFrame(g, atlas, 34, false, rect.x, rect.y);
        Assets.drawFrame(g, atlas, type, false, rect.x, rect.y);

        if (max < 1 || current < 0) {
            Assets.drawFrame(g, atlas, 53, false, rect.x, rect.y + (atlas.regions[type].height));
            return;
        }

        final int value = Assets.percent(current, max);
        final int fullWidth = Assets.percentOf((atlas.regions[53].width), value);

        if (value > 20 || ((now % 500) < 250))
        {
            Assets.drawFrame(g, atlas, 53, false, rect.x, rect.y + (atlas.regions[type].height));

            Assets.drawFrameClipped(g, atlas, 41, false, rect.x, rect.y + (atlas.regions[type].height), rect.x, rect.y, fullWidth, rect.height);
        }
    }

    public final int getScore()
    {
        return Easing.toInt(progressValue);
    }


    /**
     * Builds a box against rect's right edge from cap 44, repeated tile 45 and cap 46, wide enough
     * for fixedWidth plus 2 px padding on each side. Cap 46 is drawn after the tiles so it covers
     * any overhang.
     */
    protected final void drawHeader(final Graphics g, final Rect rect)
    {
        final int PADDING = BaseScreen.PADDING << 1;

        final int totalWidth = PADDING + fixedWidth + (atlas.regions[46].width) + (atlas.regions[44].width);

        final int Y = rect.y;
        final int X = rect.x + rect.width - totalWidth;

        Assets.drawFrame(g, atlas, 44, false, X, Y);

        for (int i = X + (atlas.regions[44].width); i < X + totalWidth - (atlas.regions[46].width); i += atlas.regions[45].width)
        {
            Assets.drawFrameClipped(g, atlas, 45, false, i, Y, X, Y, totalWidth, (atlas.regions[44].height));
        }

        Assets.drawFrame(g, atlas, 46, false, X + totalWidth - (atlas.regions[46].width), Y);

        Assets.drawText(g, X + (totalWidth - scoreWidth) / 2, Y + ((atlas.regions[46].height) - Assets.fontHeights[3]) / 2, scoreText, 3);
    }


    public void onShow() {}
    protected void init() {}
}
