/*
 * Runs a guessing minigame: one of 12 poses is shown, and the player moves a cursor over six slots
 * in a three-by-two grid and picks the one matching the pose. update drives a state machine (0,
 * play, reveal, then match or miss, then play again, until state 125). paint draws each state from
 * the fields update shares with it: pose, cursor, stateStart and now. load must run before start
 * and update, because it sets up the sprites and label arrays that paint reads.
 */
import javax.microedition.lcdui.Graphics;

public final class PairPickScreen extends BaseScreen implements Drawable {
    private static final byte STATE_PLAY = 1;
    private static final byte STATE_REVEAL = 2;
    private static final byte STATE_MATCH = 3;
    private static final byte STATE_MISS = 4;

    private Frame sprites;
    private Rect[] frames;
    private String[] swLabels;
    private String[] smLabels;
    /**
     * Poses 0 to 5 draw slots with the swLabels set and 6 to 11 with smLabels; after a match it
     * becomes 12 to 17, indexing the plain digit labels in LABELS.
     */
    private int pose;
    private byte cursor;
    private long stateStart;
    /**
     * Holds the pose from before a match rewrote it, so paint keeps the same slot label set and
     * the next round avoids repeating it.
     */
    private int lastPose;
    /**
     * Offset from frame 31 by a random pick, drawn inside the bubble during a miss.
     */
    private byte hintFrame;
    private int lastKey;

    private static String[] LABELS = {"1m", "2m", "3m", "4m", "5m", "6m", "1w", "2w", "3w", "4w", "5w", "6w", "1", "2", "3", "4", "5", "6", "1sm", "2sm", "3sm", "4sm", "5sm", "6sm", "1sw", "2sw", "3sw", "4sw", "5sw", "6sw", "serdce"};

    public final boolean paint(Graphics g, Rect area) {
        if (!active) return false;
        g.setClip(area.x, area.y, area.width, area.height);
        g.drawImage(background, area.x + (area.width - background.getWidth()) / 2, area.y + (area.height - background.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        // Example: with a width of 176, slotW is 52 and firstX is 36, so the column centres are
        // 36, 88 and 140.
        int slotW = (GameCanvas.screenWidth - 20) / 3;
        int firstX = 10 + ((GameCanvas.screenWidth - 20) % 3) / 2 + slotW / 2;
        int baseY = area.y + area.height * 3 / 4 - 2;
        // During a match, pose is 12 or more and would wrongly pick smLabels, so lastPose decides
        // the label set.
        int displayPose = (state == STATE_MATCH) ? lastPose : pose;
        for (int i = 0; i < 6; ++i) {
            String anim = displayPose < 6 ? swLabels[i] : smLabels[i];
            // the matched slot is hidden; during reveal the selected slot blinks
            if (state != STATE_REVEAL && (state != STATE_MATCH || i != cursor) || state == STATE_REVEAL && (i != cursor || GameCanvas.isBlinkOn(now - stateStart, 250))) {
                // Column comes from i % 3 and row from i / 3; the second row sits a quarter of the
                // area height lower.
                Animation.drawByName(g, anim, "kamasytra.anm3", false, firstX + slotW * (i % 3), baseY + i / 3 * area.height / 4, now, startTime, true, false);
            }
        }
        drawPopup(g, area.height);
        // Excludes state 0 and the end state 125, so no pose is drawn before the first update or
        // after the game ends.
        if (state == STATE_PLAY || state == STATE_REVEAL || state == STATE_MATCH || state == STATE_MISS) {
            Animation.drawByName(g, LABELS[pose], "kamasytra.anm3", false, GameCanvas.centerX, baseY - area.height / 4 + 2, now, now, false, false);
        }
        if (state == STATE_MATCH) {
            for (int i = 0; i < 3; ++i) {
                // Draws three copies of the last label, with the middle one raised 25 pixels.
                Animation.drawByName(g, LABELS[LABELS.length - 1], "kamasytra.anm3", false, GameCanvas.centerX - 25 + i * 25, baseY - area.height / 4 - 26 - (i == 1 ? 25 : 0), now, stateStart, true, false);
            }
        } else if ((state == STATE_MISS) && (GameCanvas.isBlinkOn(now - stateStart, 250))) {
            Assets.drawFrame(g, atlas, 12, false, GameCanvas.centerX - atlas.regions[12].width / 2, baseY - area.height / 4 - atlas.regions[12].height);
            Assets.drawFrame(g, sprites, hintFrame, false, GameCanvas.centerX - frames[hintFrame].width / 2, baseY - area.height / 4 - atlas.regions[12].height / 2 - frames[hintFrame].height / 2);
        }
        if (state == STATE_PLAY) {
            int curY = baseY + cursor / 3 * area.height / 4 - atlas.regions[27].height / 2 - 2;
            // Keeps the cursor frame inside the area when the second row is near the bottom edge.
            if (curY + atlas.regions[27].height > area.y + area.height) {
                curY = area.y + area.height - atlas.regions[27].height;
            }
            Assets.drawFrame(g, atlas, 27, false, firstX + slotW * (cursor % 3) - atlas.regions[27].width / 2, curY);
        }
        drawItem(g, 28, limit, baseLimit, area);
        drawHeader(g, area);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        return false;
    }

    public final void load(GameCanvas host, int level) {
        // unload does nothing unless the screen is active, so a first load skips it.
        unload();
        background = Assets.loadImage("kamasytra_back.png");
        Animation.load("kamasytra.anm3");
        Assets.loadSheet("gfx.obj", "kamasytra.png");
        sprites = Assets.findFrame("gfx.obj", "kamasytra.png");
        frames = sprites.regions;
        swLabels = new String[6];
        smLabels = new String[6];
        swLabels[0] = "1sw";
        swLabels[1] = "2sw";
        swLabels[2] = "3sw";
        swLabels[3] = "4sw";
        swLabels[4] = "5sw";
        swLabels[5] = "6sw";
        smLabels[0] = "1sm";
        smLabels[1] = "2sm";
        smLabels[2] = "3sm";
        smLabels[3] = "4sm";
        smLabels[4] = "5sm";
        smLabels[5] = "6sm";
        setLevel(level);
        // State 0 makes the next update choose a pose and enter play.
        state = 0;
        super.load(host, level);
        active = true;
    }

    /**
     * Any level above 1 gets the hardest settings; remaining is a time limit in milliseconds.
     */
    private void setLevel(int level) {
        this.level = level;
        switch (level) {
            case 0:
                targetScore = 150;
                baseLimit = 7;
                remaining = 90000;
                return;
            case 1:
                baseLimit = 5;
                targetScore = 300;
                remaining = 90000;
                return;
            default:
                targetScore = 450;
                baseLimit = 3;
                remaining = 135000;
                return;
        }
    }

    public final void start(long start, int level) {
        setLevel(level);
        super.start(start, level);
        state = 0;
    }

    public final void unload() {
        if (!active) return;
        background = null;
        Animation.release("kamasytra.anm3");
        if (sprites != null) Assets.release(sprites);
        sprites = null;
        frames = null;
        swLabels = null;
        smLabels = null;
        super.unload();
        active = false;
    }

    public final boolean update(long time, int pressedKey, int releasedKey) {
        // A negative startTime means the round has not started, so nothing advances.
        if (startTime < 0 || !active) return false;
        now = time;
        lastKey = pressedKey;
        switch (state) {
            case STATE_PLAY:
                // key codes: 4 left, 6 right, 2 up, 8 down, 5 select
                switch (lastKey) {
                    case 52:
                        // Adding 6 before subtracting keeps the modulus non-negative: left from
                        // slot 0 gives (0+6-1)%6 = 5.
                        cursor = (byte) (((cursor + 6) - 1) % 6);
                        break;
                    case 54:
                        cursor = (byte) ((cursor + 1) % 6);
                        break;
                    case 50:
                        // Moving by 3 switches rows in the same column, so up and down act the
                        // same: from 1, (1+6-3)%6 = 4.
                        cursor = (byte) (((cursor + 6) - 3) % 6);
                        break;
                    case 56:
                        cursor = (byte) ((cursor + 3) % 6);
                        break;
                    case 53:
                        state = STATE_REVEAL;
                        stateStart = now;
                        break;
                }
                break;
        }
        // Clears the stored key once the same key is reported as released.
        if (releasedKey == lastKey) lastKey = 0;
        // This switch runs in the same call as the key switch, but REVEAL resolves only when now
        // has moved past stateStart, so at the earliest on a later update.
        switch (state) {
            case 0:
                state = STATE_PLAY;
                pose = Assets.random(12);
                cursor = 0;
                break;
            case STATE_REVEAL:
                if (now - stateStart > 0) {
                    // Folds both label sets onto the six slots: pose 8 gives s = 2, a match when
                    // cursor is 2.
                    int s = pose < 6 ? pose : pose - 6;
                    if (s == cursor) {
                        state = STATE_MATCH;
                        stateStart = now;
                        lastPose = pose;
                        // Moves pose to 12 to 17 so the header shows the plain digit label for the
                        // matched slot.
                        pose = s + 12;
                        showPopup(30, GameCanvas.centerX, GameCanvas.centerY);
                        refresh(30);
                        SoundPlayer.play(4);
                    } else {
                        state = STATE_MISS;
                        hintFrame = (byte) (31 + Assets.random(3));
                        stateStart = now;
                        SoundPlayer.play(3);
                    }
                }
                break;
            case STATE_MATCH:
                if (now - stateStart > 3000) {
                    state = STATE_PLAY;
                    // Redraws until the pose differs from lastPose, which changes only on a match,
                    // so after a miss it avoids the last matched pose.
                    do {
                        pose = Assets.random(12);
                    } while (pose == lastPose);
                    cursor = 0;
                }
                break;
            case STATE_MISS:
                if (now - stateStart > 3000) {
                    state = STATE_PLAY;
                    do {
                        pose = Assets.random(12);
                    } while (pose == lastPose);
                    cursor = 0;
                    // Each miss spends one of the limit tries set from baseLimit; at zero it
                    // clamps and ends through state 125.
                    if (--limit <= 0) {
                        limit = 0;
                        setState((byte) 125);
                    }
                }
                break;
            case 125:
                // State 125 is the end state; returning true reports it to the caller.
                return true;
        }
        // Ends the round once more than remaining milliseconds have passed since startTime, in any
        // state.
        if (now - startTime > remaining) {
            setState((byte) 125);
        }
        return false;
    }

    public final void showHelp() {
        host.showMessage((byte) 2, Assets.getText(39), Assets.getText(149));
    }

    public final void onShow() {
        // Levels above 2 use texts 72 and 107; lower levels use 65 and 97 plus the level.
        String rules = Assets.getText(level > 2 ? 72 : 65 + level) + '\n' + Assets.getText(level > 2 ? 107 : 97 + level);
        // Each '$' in the rules text is replaced by the level's target score.
        String details = Assets.replace(rules, '$', "" + targetScore);
        host.showMessage((byte) 2, details, Assets.getText(29));
    }

    public final String getTitle() {
        return Assets.getText(112);
    }
}
