/*
 * Runs a shell-game minigame: a few plushies sit in cells of a fixed grid, one is marked, they are
 * shuffled, and the player must point at the marked one. setState(126) sizes the game by level and
 * enters state 1, which shows the target blinking for 3 s. State 3 then moves every plushie to a
 * new cell five times, one second per move, and state 2 lets the player move a cursor and choose.
 * State 4 shows the result for 2 s, then returns to state 1, or ends with state 125 once limit
 * reaches 0 or the overall time runs out. update advances these states, paint draws each of them
 * from the shared positions array, and load and unload pair the reference-counted animation set
 * with the retained sprite.
 */
import javax.microedition.lcdui.Graphics;

public final class PlushkaScreen extends BaseScreen implements Drawable {

    /**
     * Top-left corner of the background, computed in load.
     */
    private int imageX, imageY;

    /**
     * Исходное расположение. Ячейки сетки.
     */
    private static final byte[] cellTable = {
            -11, -68, -15, -19, -18, -30, 4, -75, 10, -8,
            15, -63, 0, -22, 0, -33, 10, -26, 9, -36,
            0, -41, 0, -3, -2, -60
    };

    /**
     * Кадры для счастливой минисвордеонны.
     */
    private static final short[] happyFrames = {
            14, 16
    };

    /**
     * Кадры для злой минисвордеонны.
     */
    private static final short[] angryFrames = {
            15
    };

    /**
     * Ячейки сетки, в которые должны поместиться минисвордеоны.
     */
    private int[] picks;

    /**
     * Прошлый набор ячеек сетки.
     */
    private int[] prevPicks;

    /**
     * Координаты минисвордеонов.
     */
    private int[] positions;

    /**
     * Время последней перестановки минисвордеонов.
     */
    private long lastTime;

    /**
     * Верная минисвордеонна.
     */
    private int targetIndex;

    /**
     * Номер текущей минисвордеонны.
     */
    private int cursor;

    /**
     * Координаты курсора выбора.
     */
    private int targetX, targetY;

    /**
     * Номер текущего шага в перемещении минисвордеонов.
     */
    private int round;

    /**
     * Выбрана верная минисвордеонна?
     */
    private boolean hit;

    /**
     * Кадр минисвордеонны после выбора.
     */
    private short mood;

    /**
     * X-координата центра минисвордеонов.
     */
    private int centerX;

    /**
     * Y-координата центра минисвордеонов.
     */
    private int centerY;

    /**
     * Анимация.
     */
    private Animation anim;

    /**
     * Анимированные спрайты.
     */
    private Frame sprite;

    /**
     * Время перемещения с одной позиции на другую.
     */
    private static final long tick = Easing.toFixed(1000L);

    public final String getTitle() {
        return Assets.getText(110);
    }

    public final boolean paint(Graphics g, Rect clip) {
        if (!active) {
            return false;
        }
        // background and the inherited limit counters come from the base class.
        g.drawImage(background, imageX, imageY, Graphics.TOP | Graphics.LEFT);

        drawItem(g, 28, limit, baseLimit, clip);

        boolean leftRight;
        // The clip loops in every state except 4, where the ok or angry clip plays once.
        switch (state) {
            case 4:
                leftRight = false;
                break;
            default:
                leftRight = true;
        }
        // Passing stateTime as the start makes each clip begin when its state was entered.
        Animation.draw(g, anim, false, centerX, centerY, now,
                stateTime, leftRight, false);

        switch (state) {
            case 1:
                for (int i = 0; i < positions.length; i += 2) {
                    // Every plushie but the target is drawn steadily; the target shows only in the
                    // first 250 ms of every 500 ms.
                    if ((i >> 1) != targetIndex) {
                        // Positions mark plushie centres relative to centerX and centerY, so half
                        // the frame size is subtracted.
                        Assets.drawFrame(g, sprite, 12, false, centerX + positions[i] - sprite.regions[12].width / 2,
                                centerY + positions[i + 1] - sprite.regions[12].height / 2);
                    }
                }
                if (now % 500 < 250) {
                    Assets.drawFrame(g, sprite, 12, false, centerX +
                            positions[targetIndex + targetIndex] - sprite.regions[12].width / 2,
                            centerY + positions[targetIndex + targetIndex + 1] - sprite.regions[12].height / 2);
                }

                drawSelection(g);

                break;
        }

        // In state 1 the plushies are drawn above, with the target blinking.
        if (state > 1) {
            // Each position holds an x and then a y, so the loop steps by 2.
            for (int i = 0; i < positions.length; i += 2) {
                Assets.drawFrame(g, sprite, 12, false, centerX + positions[i] -
                        sprite.regions[12].width / 2, centerY + positions[i + 1] - sprite.regions[12].height / 2);
            }
        }

        switch (state) {
            case 2:
                // Cursor frame 17 is centred on the cursor's x, with its top at the cursor's y.
                Assets.drawFrame(g, sprite, 17, false, centerX + targetX - (sprite.regions[17].width >> 1), centerY + targetY);
                // The same arrow clip is drawn twice at the clip centre, once mirrored, to make a
                // pair.
                Animation.drawByName(g, "strelka", "plushka.anm3", true,
                        clip.x + clip.width / 2, clip.y + clip.height / 2, now,
                        stateTime, true, false);
                Animation.drawByName(g, "strelka", "plushka.anm3", false,
                        clip.x + clip.width / 2, clip.y + clip.height / 2, now,
                        stateTime, true, false);
                break;
            case 4:
                drawSelection(g);

                // The result badge blinks every 400 ms. It is drawn at the left edge after a hit
                // or the right edge after a miss, vertically centred, with the mood frame centred
                // inside it.
                if (now % 400 < 200) {
                    int x = clip.x;
                    int y = clip.y + (clip.height - atlas.regions[12].height) / 2;
                    if (hit) {
                        Assets.drawFrame(g, atlas, 12, false, x, y);
                    } else {
                        x += clip.width - atlas.regions[12].width;
                        Assets.drawFrame(g, atlas, 12, false, x, y);
                    }
                    x += (atlas.regions[12].width - sprite.regions[mood].width) >> 1;
                    y += (atlas.regions[12].height - sprite.regions[mood].height) >> 1;
                    Assets.drawFrame(g, sprite, mood, false, x, y);
                }
                break;
        }

        drawHeader(g, clip);
        drawPopup(g, clip.height);
        return false;
    }

    private void drawSelection(Graphics g) {
        // For a frame 12 of 20x30, s is 20, giving a 40x40 square centred on the target.
        int s = Math.min(sprite.regions[12].width, sprite.regions[12].height);
        g.setColor(0x0f18fa);
        g.drawRect(centerX + positions[targetIndex + targetIndex] - s,
                centerY + positions[targetIndex + targetIndex + 1] - s, s << 1, s << 1);
    }

    public final boolean update(long now, int key, int keyRepeat) {
        if (!active) {
            return true;
        }
        // The stored time is what paint and setState use.
        this.now = now;

        switch (state) {
            case 1:
                // After 3 s of showing the target, the shuffle begins.
                if (now - stateTime > 3000) {
                    setState((byte) 3);
                }
                break;
            case 2:
                switch (key) {
                    // Codes 52, 53 and 54 are the characters '4', '5' and '6'. The cursor wraps
                    // around, so with 4 plushies, moving left from 0 gives 3.
                    case 52:
                        // Ячейка сетки слева.
                        cursor--;
                        if (cursor < 0) {
                            cursor = picks.length - 1;
                        }
                        targetX = positions[cursor + cursor];
                        targetY = positions[cursor + cursor + 1];
                        break;
                    case 53:
                        // Выбор минисвордеонны.
                        hit = cursor == targetIndex;
                        // A miss lowers limit; state 4 ends the game when limit reaches 0.
                        if (!hit) {
                            limit--;
                        }
                        setState((byte) 4);
                        break;
                    case 54:
                        // Ячейка сетки справа.
                        cursor++;
                        if (cursor == picks.length) {
                            cursor = 0;
                        }
                        targetX = positions[cursor + cursor];
                        targetY = positions[cursor + cursor + 1];
                        break;
                }
                break;
            case 3:
                // Round r ends once more than r + 1 seconds have passed since the state began; for
                // example, round 2 ends after 3000 ms. During a move, picks holds the cells being
                // left and prevPicks the destinations, so on completion picks takes the
                // destinations.
                if (Easing.toFixed(now - stateTime) - round * tick > tick) {
                    // Если перемещение завершено.

                    System.arraycopy(prevPicks, 0, picks, 0, picks.length);

                    // Positions snap exactly to the destination cells, dropping any interpolation
                    // leftover.
                    for (int i = 0; i < prevPicks.length; i++) {
                        positions[i + i] = cellTable[prevPicks[i] << 1];
                        positions[i + i + 1] = cellTable[(prevPicks[i] << 1) + 1];
                    }

                    round++;
                    if (round == 5) {
                        // 5 раз прошли все минисвордеонны.

                        setState((byte) 2);
                        break;
                    }

                    // Each new destination differs from the plushie's current cell, so every
                    // plushie moves each round; lastTime restarts the movement clock.
                    pickDistinct(prevPicks, picks);
                    lastTime = now;
                } else {
                    // Плавное перемещение минисвордеонов к новым ячейкам.
                    long elapsed = Easing.toFixed(now - lastTime);
                    for (int i = 0; i < picks.length; i++) {
                        int xi = i + i;
                        // Cell coordinates are shifted left 10 bits to match Easing's fixed-point
                        // values. Each coordinate moves from its start cell by step times elapsed
                        // and is clamped at the destination in its direction of travel, so a late
                        // frame cannot overshoot.
                        long stepX = Easing.divide((cellTable[prevPicks[i] << 1] - cellTable[picks[i] << 1]) << 10, tick);
                        positions[xi] = Easing.toInt((cellTable[picks[i] << 1] << 10) + Easing.multiply(stepX, elapsed));
                        if (stepX < 0 && positions[xi] < cellTable[prevPicks[i] << 1]
                                || stepX > 0 && positions[xi] > cellTable[prevPicks[i] << 1]) {
                            positions[xi] = cellTable[prevPicks[i] << 1];
                        }

                        int yi = xi + 1;
                        long stepY = Easing.divide((cellTable[(prevPicks[i] << 1) + 1] - cellTable[(picks[i] << 1) + 1]) << 10, tick);
                        positions[yi] = Easing.toInt((cellTable[(picks[i] << 1) + 1] << 10) + Easing.multiply(stepY, elapsed));
                        if (stepY < 0 && positions[yi] < cellTable[(prevPicks[i] << 1) + 1]
                                || stepY > 0 && positions[yi] > cellTable[(prevPicks[i] << 1) + 1]) {
                            positions[yi] = cellTable[(prevPicks[i] << 1) + 1];
                        }
                    }
                }
                break;
            case 4:
                // After 2 s the result is done: the game ends if limit is 0, otherwise a new
                // target is shown.
                if (now - stateTime > 2000) {
                    // Если выбор завершен.

                    if (limit == 0) {
                        setState((byte) 125);
                    } else {
                        setState((byte) 1);
                    }
                }
                break;
            case 125:
                return true;
        }

        // Once the game is under way, exceeding remaining ms since startTime ends it from any
        // state.
        if (state != 0 && this.now - startTime > remaining) {
            setState((byte) 125);
        }

        return false;
    }

    public final void load(GameCanvas canvas, int puzzleLevel) {
        // A repeated load while active is ignored.
        if (active) {
            return;
        }
        super.load(canvas, puzzleLevel);

        Rect view = canvas.getViewRect();

        // This load is balanced by the release in unload.
        Animation.load("plushka.anm3");

        background = Assets.loadImage("plushka_back.png");
        // The background is centred horizontally and aligned to the bottom of the view.
        imageX = (view.width - background.getWidth()) >> 1;
        imageX += view.x;
        imageY = view.y + view.height - background.getHeight();

        centerX = view.x + (view.width >> 1);
        // The plushie grid is centred horizontally, with its origin 22 px above the bottom of the
        // view.
        centerY = view.y + view.height - 22;

        sprite = Assets.findFrame("gfx.obj", "plushka.png");
        // This retain is balanced by the release in unload.
        Assets.retain(sprite);

        active = true;

        anim = Animation.find("plushka.anm3", "simple");
    }

    protected final void setState(byte state) {
        switch (state) {
            case 1:
                // Picks distinct cells without requiring them to differ from any earlier cells.
                pickDistinct(picks, null);
                for (int i = 0; i < picks.length; i++) {
                    positions[i + i] = cellTable[picks[i] << 1];
                    positions[i + i + 1] = cellTable[(picks[i] << 1) + 1];
                }

                // targetIndex is a slot in picks, not a cell; positions move by slot during
                // shuffles, so it keeps following the same plushie.
                targetIndex = Assets.random(picks.length);

                anim = Animation.find("plushka.anm3", "simple");
                break;
            case 2:
                anim = Animation.find("plushka.anm3", "simple");
                // The cursor starts on a random slot.
                cursor = Assets.random(picks.length);
                targetX = positions[cursor + cursor];
                targetY = positions[cursor + cursor + 1];
                break;
            case 3:
                lastTime = now;
                round = 0;

                // prevPicks receives the first destinations; update state 3 moves plushies toward
                // them.
                pickDistinct(prevPicks, picks);

                anim = Animation.find("plushka.anm3", "glaza");
                break;
            case 4:
                if (hit) {
                    SoundPlayer.play(4);
                    mood = happyFrames[Assets.random(happyFrames.length)];
                    anim = Animation.find("plushka.anm3", "ok");
                    // A hit passes 45 to refresh.
                    refresh(45);
                } else {
                    SoundPlayer.play(3);
                    mood = angryFrames[Assets.random(angryFrames.length)];
                    anim = Animation.find("plushka.anm3", "zloi");
                    // The miss penalty is the current score capped at 15, e.g. 9 gives -9 and
                    // 20 gives -15. No penalty is applied at 0.
                    if (getScore() != 0) {
                        if (getScore() < 15) {
                            showPopup(-getScore(), centerX + targetX, centerY + targetY);
                            refresh(-getScore());
                        } else {
                            showPopup(-15, centerX + targetX, centerY + targetY);
                            refresh(-15);
                        }
                    }
                }
                break;
            case 126:
                int size;

                // Level 0 uses 3 plushies, limit 10 and 100 s; level 1 uses 4, 8 and 120 s; higher
                // levels use 5, 6 and 150 s.
                switch (level) {
                    case 0:
                        size = 3;
                        baseLimit = 10;
                        remaining = 100000;
                        break;
                    case 1:
                        size = 4;
                        baseLimit = 8;
                        remaining = 120000;
                        break;
                    default:
                        size = 5;
                        baseLimit = 6;
                        remaining = 150000;
                        break;
                }

                picks = new int[size];
                prevPicks = new int[picks.length];
                // positions holds an x and a y for each slot.
                positions = new int[picks.length << 1];

                // State 126 is not passed to the base class; it goes straight on to state 1.
                setState((byte) 1);
                return;
        }
        // Every other state is handed to the base class after its own setup.
        super.setState(state);
    }

    public final void unload() {
        if (!active) {
            return;
        }
        super.unload();

        // Clearing active first makes paint and update return early from now on.
        active = false;

        if (sprite != null) {
            Assets.release(sprite);
        }
        sprite = null;

        anim = null;

        // Releases this screen's load of the set; the set is dropped when its count reaches zero.
        Animation.release("plushka.anm3");

        background = null;
        positions = null;
        prevPicks = null;
        picks = null;
    }

    /**
     * Each slot repeats random draws until its cell differs from every earlier slot and, when
     * source is given, from source at the same slot. With 13 cells and at most 5 slots, a valid
     * draw always exists.
     */
    private static void pickDistinct(int[] dest, int[] source) {
        for (int i = 0; i < dest.length; i++) {
            boolean distinct;
            do {
                distinct = true;
                // cellTable holds an x and a y per cell, so halving its length gives 13 cells.
                dest[i] = Assets.random(cellTable.length >> 1);
                for (int j = 0; j < i; j++) {
                    if (dest[j] == dest[i]) {
                        distinct = false;
                        break;
                    }
                }
                if (distinct && source != null) {
                    distinct = dest[i] != source[i];
                }
            } while (!distinct);
        }
    }

    public final void showHelp() {
        host.showMessage((byte) 2, Assets.getText(38), Assets.getText(149));
    }

    public final void onShow() {
        super.onShow();

        // Levels above 2 share the texts at offsets 6 and 12. '$' is replaced with targetScore.
        host.showMessage((byte) 2,
                Assets.replace(Assets.getText(62 + (level > 2 ? 6 : level)) + '\n' +
                        Assets.getText(94 + (level > 2 ? 12 : level)),
                        '$', targetScore + ""), Assets.getText(29));
    }

    protected final void init() {
        // The target score replaces '$' in the intro text shown by onShow.
        switch (level) {
            case 0:
                targetScore = 250;
                break;
            case 1:
                targetScore = 350;
                break;
            default:
                targetScore = 450;
                break;
        }
    }

}
