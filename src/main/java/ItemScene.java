import javax.microedition.lcdui.Graphics;

/**
 * Catching mini-game. An item falls from the top in one of three columns, faster with the level,
 * and the catcher at the bottom moves between the columns with 4 and 6. An item that reaches the
 * catcher's row in the catcher's column is caught and scores; one that reaches it elsewhere costs
 * a life. Then the next item starts.
 */
public final class ItemScene extends BaseScreen implements Drawable {

    /**
     * Columns 0 to 2 of the falling item and of the catcher.
     */
    int itemColumn, catcherColumn;

    /**
     * When the item started falling, and how long it takes to reach the catcher's row.
     */
    private long dropTime;
    private int fallTime;

    private Rect view;

    public final String getTitle() {
        return Assets.getText(111);
    }

    public final void load(GameCanvas canvas, int level) {
        if (active) {
            return;
        }
        super.load(canvas, level);
        view = canvas.getViewRect();
        active = true;
    }

    public final void unload() {
        if (!active) {
            return;
        }
        super.unload();
        view = null;
        active = false;
    }

    private void dropItem() {
        itemColumn = Assets.random(3);
        dropTime = now;
    }

    public final boolean update(long now, int key, int keyRelease) {
        if (!active) {
            return true;
        }
        this.now = now;

        switch (state) {
            case 126:
                switch (key) {
                    case 52:
                        if (catcherColumn > 0) {
                            catcherColumn--;
                        }
                        break;
                    case 54:
                        if (catcherColumn < 2) {
                            catcherColumn++;
                        }
                        break;
                }
                if (now - dropTime >= fallTime) {
                    if (itemColumn == catcherColumn) {
                        SoundPlayer.play(4);
                        showPopup(30, columnX(itemColumn), catcherY() - atlas.regions[12].height);
                        refresh(30);
                    } else {
                        SoundPlayer.play(3);
                        if (--limit <= 0) {
                            limit = 0;
                            setState((byte) 125);
                        }
                    }
                    dropItem();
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

    /**
     * The centre of a column: the view is split into three equal columns.
     */
    private int columnX(int column) {
        return view.x + view.width * (column + column + 1) / 6;
    }

    private int catcherY() {
        return view.y + view.height - atlas.regions[27].height - 4;
    }

    public final boolean paint(Graphics g, Rect clip) {
        if (!active) {
            return false;
        }
        if (state == 126) {
            // The item's bottom edge moves from the top of the view to the catcher's row.
            int fallen = (int) ((catcherY() - view.y) * (now - dropTime) / fallTime);
            Assets.drawFrame(g, atlas, 12, false, columnX(itemColumn) - atlas.regions[12].width / 2,
                    view.y + fallen - atlas.regions[12].height);
        }
        Assets.drawFrame(g, atlas, 27, false, columnX(catcherColumn) - atlas.regions[27].width / 2, catcherY());

        drawItem(g, 28, limit, baseLimit, clip);
        drawHeader(g, clip);
        drawPopup(g, clip.height);
        return false;
    }

    /**
     * Level 0 gives 5 lives in 60 s and a 3 s fall; each level after takes a life and 600 ms of
     * the fall, and levels from 2 up have 75 s.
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
                fallTime = 3000 - 600 * level;
                catcherColumn = 1;
                dropItem();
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
        host.showMessage((byte) 2, Assets.getText(37), Assets.getText(149));
    }

    public final void onShow() {
        // Levels above 2 share texts 71 and 104. '$' is replaced with targetScore.
        host.showMessage((byte) 2,
                Assets.replace(Assets.getText(level > 2 ? 71 : 56 + level) + '\n' +
                        Assets.getText(level > 2 ? 104 : 88 + level),
                        '$', targetScore + ""), Assets.getText(29));
    }
}
