/*
 * GameCanvas's one message, question and list box. start opens it; while it is ready it takes
 * keys, and update answers it. Once open (answered), GameCanvas reads getSelection or getChoice in
 * that frame and drops the dialog. A cancelable dialog asks yes (selection 0) or no (1); one with
 * choices lists its labels and answers the action at the cursor.
 */
import javax.microedition.lcdui.Graphics;

public final class Dialog
{

    private static final int PADDING = 4;

    /** The area above the ground strip that dialogs may use. */
    private static Rect viewRect;

    private final Rect bounds;

    String title = "", body = "";

    private short id;

    private boolean cancelable, multiline;

    /** The body as drawn, wrapped once until the body changes. */
    private String[] lines;

    private int[] actions;

    private String[] labels;

    private byte selection;

    private int cursor;

    private boolean started, answered;


    /**
     * priority 1 is a question and 2 a message; GameCanvas makes the question cancelable.
     */
    public Dialog(final byte priority, final Rect bounds)
    {
        this.bounds = bounds;
    }


    static void setViewRect(final Rect rect)
    {
        viewRect = rect;
    }


    public final void setTitle(final String title) { this.title = title; }

    public final void setBody(final String body) { this.body = body; lines = null; }

    public final void setId(final short id) { this.id = id; }

    public final short getId() { return id; }

    public final void setCancelable(final boolean cancelable) { this.cancelable = cancelable; }

    /** One value a line: the body is broken at '\n' only. */
    public final void setMultiline(final boolean multiline) { this.multiline = multiline; lines = null; }


    /**
     * actions[i] is what choosing labels[i] answers; null, null clears the list.
     */
    public final void setChoices(final int[] actions, final String[] labels)
    {
        this.actions = actions;
        this.labels = labels;
        cursor = 0;
    }


    public final void start(final long time)
    {
        started = true;
        answered = false;
    }


    /** True while the dialog is open and takes keys. */
    public final boolean isReady()
    {
        return started && !answered;
    }


    /** Answers the dialog with its current selection or choice. */
    public final void update(final long time)
    {
        if (isReady()) answered = true;
    }


    /** True once the dialog has been answered. */
    public final boolean isAnswered()
    {
        return answered;
    }


    /** -1 unless cancelable; else 0 for yes and 1 for no. */
    public final int getSelection()
    {
        return cancelable ? selection : -1;
    }


    public final void toggle()
    {
        selection ^= 1;
    }


    /** Moves through the choices, wrapping at both ends. */
    public final void moveCursor(final boolean down)
    {
        if (labels == null) return;
        cursor = (cursor + (down ? 1 : labels.length - 1)) % labels.length;
    }


    /** The action at the cursor, -1 without choices. */
    public final int getChoice()
    {
        return actions == null ? -1 : actions[cursor];
    }


    /**
     * Draws the box centred on centerY within the view area: the title, the body, then the yes/no
     * answer or the list, where the selection or the cursor is marked in font 3.
     */
    public final void draw(final Graphics g, final long time, final int centerY)
    {
        final int h = Math.min(bounds.height, viewRect.height);
        final int top = Math.max(viewRect.y, Math.min(centerY - h / 2, viewRect.y + viewRect.height - h));
        final int x = bounds.x + PADDING, width = bounds.width - PADDING - PADDING, bottom = top + h - PADDING;

        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0xf4ecd0);
        g.fillRect(bounds.x, top, bounds.width, h);
        g.setColor(0x303030);
        g.drawRect(bounds.x, top, bounds.width - 1, h - 1);

        int y = top + PADDING;
        if (title.length() > 0) {
            Assets.drawLines(g, new String[] { title }, x, y, width, Assets.fontHeights[1], 1, 0, true, null);
            y += Assets.fontHeights[1] + PADDING;
        }

        String[] answers = labels;
        int marked = cursor;
        if (answers == null && getSelection() >= 0) {
            answers = new String[] { Assets.getText(10), Assets.getText(11) };
            marked = selection;
        }

        // Answers are drawn in font 0, the marked one in font 3. The list keeps the cursor in sight
        // by starting late enough.
        int answerHeight = 0, first = 0;
        if (answers != null) {
            final int lineHeight = Math.max(Assets.fontHeights[0], Assets.fontHeights[3]);
            final int shown = Math.min(answers.length, (bottom - y) / lineHeight);
            answerHeight = shown * lineHeight;
            first = Math.max(0, marked - shown + 1);
        }

        if (body.length() > 0) {
            if (lines == null) lines = Assets.wrapText(body, 0, multiline ? Integer.MAX_VALUE : width);
            Assets.drawLines(g, lines, x, y, width, bottom - answerHeight - y, 0, 0, true, null);
        }

        if (answers != null) {
            final int[] fonts = new int[answers.length];
            fonts[marked] = 3;
            Assets.drawLines(g, answers, x, bottom - answerHeight, width, answerHeight, 0, first, true, fonts);
        }
    }
}
