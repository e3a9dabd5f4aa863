import javax.microedition.lcdui.Graphics;

/**
 * Timing mini-game. The cursor sweeps left and right across the view, faster with the level, and
 * the badge stands at a random place on its path. Key 5 while the cursor is over the badge scores
 * and moves the badge; key 5 anywhere else costs a life.
 */
public final class LoseScene extends BaseScreen implements Drawable {

    /**
     * Left edge of the badge, from the left end of the cursor's path.
     */
    int badgeX;

    /**
     * Time for one sweep from one end of the path to the other.
     */
    private int sweepTime;

    /**
     * The path's left end and length: the view's width less the cursor's.
     */
    private int pathX, pathLength;

    private int pathY;

    public final String getTitle() {
        return Assets.getText(108);
    }

    public final void load(GameCanvas canvas, int level) {
        if (active) {
            return;
        }
        super.load(canvas, level);

        Rect view = canvas.getViewRect();
        pathX = view.x;
        pathLength = view.width - atlas.regions[27].width;
        pathY = view.y + view.height / 2;

        active = true;
    }

    public final void unload() {
        if (!active) {
            return;
        }
        super.unload();
        active = false;
    }

    /**
     * The cursor's left edge on the path: it runs to the right end in sweepTime, then back.
     */
    private int cursorX() {
        int travel = (int) ((now - startTime) * pathLength / sweepTime % (pathLength << 1));
        return travel < pathLength ? travel : (pathLength << 1) - travel;
    }

    /**
     * True while the cursor's centre is over the badge.
     */
    final boolean cursorOverBadge() {
        int center = cursorX() + atlas.regions[27].width / 2;
        return center >= badgeX && center < badgeX + atlas.regions[12].width;
    }

    private void moveBadge() {
        badgeX = Assets.random(pathLength + atlas.regions[27].width - atlas.regions[12].width + 1);
    }

    public final boolean update(long now, int key, int keyRelease) {
        if (!active) {
            return true;
        }
        this.now = now;

        switch (state) {
            case 126:
                if (key == 53) {
                    if (cursorOverBadge()) {
                        SoundPlayer.play(4);
                        showPopup(30, pathX + badgeX, pathY - atlas.regions[12].height);
                        refresh(30);
                        moveBadge();
                    } else {
                        SoundPlayer.play(3);
                        if (--limit <= 0) {
                            limit = 0;
                            setState((byte) 125);
                        }
                    }
                }
                break;
            case 125:
                return true;
        }

        if (now - startTime > remaining) {
            setState((byte) 125);
        }
        return false;
    }

    public final boolean paint(Graphics g, Rect clip) {
        if (!active) {
            return false;
        }
        g.setColor(0x547082);
        g.drawLine(clip.x, pathY, clip.x + clip.width, pathY);

        Assets.drawFrame(g, atlas, 12, false, pathX + badgeX, pathY - atlas.regions[12].height / 2);
        if (state == 126) {
            Assets.drawFrame(g, atlas, 27, false, pathX + cursorX(), pathY - atlas.regions[27].height / 2);
        }

        drawItem(g, 28, limit, baseLimit, clip);
        drawHeader(g, clip);
        drawPopup(g, clip.height);
        return false;
    }

    /**
     * Level 0 gives 5 lives in 60 s and a 2 s sweep; each level after takes a life and 400 ms of
     * the sweep, and levels from 2 up have 75 s.
     */
    protected final void setState(byte state) {
        switch (state) {
            case 126:
                switch (level) {
                    case 0:
                        baseLimit = 5;
                        remaining = 60000;
                        break;
                    case 1:
                        baseLimit = 4;
                        remaining = 60000;
                        break;
                    default:
                        baseLimit = 3;
                        remaining = 75000;
                        break;
                }
                sweepTime = 2000 - 400 * level;
                moveBadge();
                break;
        }
        super.setState(state);
    }

    protected final void init() {
        switch (level) {
            case 0:
                targetScore = 150;
                break;
            case 1:
                targetScore = 250;
                break;
            default:
                targetScore = 350;
                break;
        }
    }

    public final void showHelp() {
        host.showMessage((byte) 2, Assets.getText(35), Assets.getText(149));
    }

    public final void onShow() {
        // Levels above 2 share texts 69 and 100. '$' is replaced with targetScore.
        host.showMessage((byte) 2,
                Assets.replace(Assets.getText(level > 2 ? 69 : 44 + level) + '\n' +
                        Assets.getText(level > 2 ? 100 : 76 + level),
                        '$', targetScore + ""), Assets.getText(29));
    }
}
