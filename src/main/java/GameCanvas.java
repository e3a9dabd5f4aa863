/*
 * Runs the game on one canvas. A loop thread advances the timers, reads the keys captured by the
 * key callbacks, acts on the answer to any open dialog and steps a state machine: boot, splash
 * images, menu, level loading and level play. It then asks paint to draw the frame and waits for
 * it. run and paint hand each frame over through frameDone under the canvas lock, and the key
 * callbacks write the key fields under the same lock, so each frame's logic sees one stable set of
 * keys, which is cleared afterwards. setState runs exit work for the old gameState and entry work
 * for the new one; inside play, repeated setState(4) calls walk sceneState through title card,
 * start, help and play. Progress is kept in one record-store record that saveProgress writes and
 * loadProgress reads.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Frames of interface.png from gfx.obj, set on the first splash; paint uses regions 3, 4 and 8
     * for the title card, 36 for the ground strip and 37 and 38 for the soft key icons.
     */
    static Frame sprites;
    static Midlet midlet;
    /**
     * The current level's scene, built by loadScene and unloaded by disposeScene when play is left
     * from sceneState 4 or the menu is entered.
     */
    private static Drawable scene;
    /**
     * Sub-state inside gameState 4: 0 loaded, 1 title card, 2 started, 3 help shown, 4 playing, 5
     * bonus result, 6 lost and offered a retry, 7 level result, 8 next-level message.
     */
    private static byte sceneState;
    /**
     * Screen area above the ground strip; built once on the first splash and also handed to
     * Dialog.
     */
    private static Rect viewRect;
    /**
     * At most one dialog is open; showDialog and showChoice replace it, and run drops it once
     * answered.
     */
    public static Dialog dialog;
    /**
     * Speeds for the title-card strip scroll and the wavy-text phase; both are passed to
     * Easing.multiply negated.
     */
    private static final long stripSpeed = 20 << 10;
    private static final long waveSpeed = 800 << 10;
    /**
     * One value per soft key, left in slot 0 and right in slot 1: a positive value lets the key
     * callbacks pass key 21 or 22, and a non-zero value draws its icon.
     */
    private static int[] softKeys = new int[2];
    /**
     * Fixed at 176 by 204 in the constructor; clipHeight is the clip every paint sets.
     */
    static short screenWidth, screenHeight, clipHeight,
                 centerX, centerY;
    /**
     * Frame handshake: run clears it and repaints, paint sets it after drawing and notifies, and
     * run waits for it before the next step. It is volatile because run first polls it without the
     * lock.
     */
    private static volatile boolean frameDone;
    private static boolean running;
    /**
     * Mapped key codes, with 1000 meaning none; pressed and released hold for one frame of logic,
     * while heldKey stays until that same key is released.
     */
    private static int pressedKey = 1000, releasedKey = 1000, heldKey = 1000;
    /**
     * gameTime at which the current splash or title card began; their timeouts compare against it.
     */
    private static long stateStartTime = 0L;
    /**
     * -1 before the first frame, 0 splash, 1 menu, 3 load a level, 4 play; these are the states
     * this file sets.
     */
    static byte gameState = -1;
    /**
     * While set, run adds each frame's time to realTime only, so gameTime stands still.
     */
    static boolean paused = false;
    static long startTime;
    /**
     * Time for game logic: 80% of the elapsed time of frames that are not paused and not over 2000
     * ms; realTime takes the rest.
     */
    static long gameTime;
    static long realTime;
    /**
     * Milliseconds since startTime already accounted for; dialogs and wavy text animate by it, so
     * they keep moving while paused.
     */
    private static long lastTickTime;
    private static boolean soundEnabled = true;
    private boolean overlayDrawn;
    Image background;
    /**
     * Index into imageNames of the splash on screen; each exit from state 0 increments it.
     */
    private static byte splashIndex;
    private static String[] imageNames = {
        "logo_shamrock",
        "cover"

    };
    /**
     * Added to SoundPlayer in this order on the first splash; run calls play(0) on entering the
     * menu, play(1) after a failed or zero-score result and play(2) after a scoring one.
     */
    private static String[] trackNames = {
        "MenuGame",
        "Loser",
        "Viigrish",
        "Negative",
        "Positive"
    };
    /**
     * Row of levelTable being played, or 70 plus a scene id for a single bonus run.
     */
    static byte levelIndex;
    static boolean transitioning;
    /**
     * One flag per scene id, set to 1 when the last of that scene's three rows is completed.
     */
    static byte[] medals = new byte[8];
    /**
     * Five descending high scores per table: row 0 for a full run, row n + 1 for bonus runs of
     * scene n.
     */
    static int[][] scores = new int[9][5];
    private static int delayFrames;
    /**
     * True while loadScene builds the scene; paint then skips the play view and the soft key
     * icons.
     */
    private static boolean loadingScene;
    /**
     * Column 0 is the scene id and column 1 the speed passed to the scene; no other column is read
     * here. Rows come in threes per scene at speeds 0, 1 and 2, and the last row is scene 8 alone.
     */
    private static int[][] levelTable = {
        { 1, 0, 0, 0, 0 },
        { 1, 1, 0, 0, 0 },
        { 1, 2, 0, 0, 0 },
        { 2, 0, 0, 0, 0 },
        { 2, 1, 0, 0, 0 },
        { 2, 2, 0, 0, 0 },
        { 3, 0, 0, 0, 0 },
        { 3, 1, 0, 0, 0 },
        { 3, 2, 0, 0, 0 },
        { 4, 0, 0, 0, 0 },
        { 4, 1, 0, 0, 0 },
        { 4, 2, 0, 0, 0 },
        { 5, 0, 0, 0, 0 },
        { 5, 1, 0, 0, 0 },
        { 5, 2, 0, 0, 0 },
        { 6, 0, 0, 0, 0 },
        { 6, 1, 0, 0, 0 },
        { 6, 2, 0, 0, 0 },
        { 7, 0, 0, 0, 0 },
        { 7, 1, 0, 0, 0 },
        { 7, 2, 0, 0, 0 },
        { 0, 0, 0, 0, 0 },
        { 0, 1, 0, 0, 0 },
        { 0, 2, 0, 0, 0 },
// briefing
        { 8, 0, 0, 0, 0 },
    };
    /**
     * Sum of the positive scene scores so far; submitScore files it into a table and resets it.
     */
    static int totalScore;
    /**
     * Set on each splash entry and cleared when sound dialog 21 is answered; while set, entering
     * the menu asks about sound instead of playing music.
     */
    private static boolean needsIntro;
    /**
     * Per scene id, 1 once that scene's help has been shown.
     */
    private static byte[] helpShown = new byte[9];
    static MenuController menu;

    /**
     * The resolution is fixed rather than read from the canvas, so the centre is 88, 102.
     */
    GameCanvas(Midlet midlet) {
        GameCanvas.midlet = midlet;
        softKeys[0] = softKeys[1] = 0;
        screenWidth = 176;
        centerX = (short)(screenWidth >> 1);
        screenHeight = 204;
        centerY = (short)(screenHeight >> 1);
        clipHeight = screenHeight;
    }

    public final void run() {
        try {
            setFullScreenMode(true);
            frameDone = false;
            startTime = System.currentTimeMillis();
            gameTime = realTime = lastTickTime = 0L;
            running = true;
            repaint();
            while (running) {
                // Busy-waits for the first paint, which sets frameDone when it finishes.
                if (!frameDone) {
                    continue;
                }

                // Real time since the previous step; lastTickTime then catches up to now.
                long frameTime = System.currentTimeMillis() - startTime - lastTickTime;
                lastTickTime += frameTime;

                // A gap over two seconds goes wholly to realTime so gameTime cannot jump.
                // Otherwise 80% rounded goes to gameTime: 50 ms gives (4000 + 50) / 100 = 40 ms of
                // game time and 10 ms of real time.
                if (paused || frameTime > 2000L) {
                    realTime += frameTime;
                } else {
                    long scaled = (frameTime * 80L + 50L) / 100L;
                    gameTime += scaled;
                    realTime += frameTime - scaled;
                }

                // Holding the canvas lock keeps the key callbacks and paint out while this frame's
                // logic runs.
                synchronized (this) {
                    try {
                        dialogKeys:
                        if (dialog != null && dialog.isReady()) {
                            int id = dialog.getId();
                            switch (pressedKey) {
                            // The right soft key strips the dialog's choices, makes it
                            // non-cancelable, updates it and resets the soft keys, then leaves the
                            // block so cursor and page keys are skipped.
                            case 22:
                                dialog.setCancelable(false);
                                dialog.setChoices(null, null);
                                dialog.update(lastTickTime);
                                setSoftKeys(2, 0);
                                break dialogKeys;

                            // The left soft key and '5' update the dialog; the cursor and page
                            // keys below are still checked.
                            case 21:
                            case 53:
                                dialog.update(lastTickTime);
                                break;
                            }

                            // With a selection active, '2' and '8' toggle it; without one they
                            // move the cursor back or forward.
                            if (dialog.getSelection() >= 0) {
                                switch (pressedKey) {
                                case 50:
                                case 56:
                                    dialog.toggle();
                                default:
                                    break;
                                }
                            } else {
                                switch (pressedKey) {
                                case 50:
                                    dialog.moveCursor(false);
                                    break;

                                case 56:
                                    dialog.moveCursor(true);
                                    break;
                                }
                            }

                            // Ids 24 to 32 are high-score pages, one per scores row; '4' and '6'
                            // step through them and wrap, e.g. '6' on 32 gives 24.
                            if (id >= 24 && id <= 32) {
                                switch (pressedKey) {
                                case 52:
                                    --id;
                                    if (id < 24) {
                                        id = 32;
                                    }
                                    break;

                                case 54:
                                    ++id;
                                    if (id > 32) {
                                        id = 24;
                                    }
                                    break;
                                }

                                // On a page change the body becomes that row's five scores, one
                                // per line, and the title is text 122 plus the row index, so page
                                // 24 shows row 0 under text 122.
                                if (id != dialog.getId()) {
                                    String bodyText = "";
                                    for (int j = 0; j < 5; ++j) {
                                        bodyText = bodyText + "" + scores[id - 24][j];
                                        if (j < 4) {
                                            bodyText = bodyText + '\n';
                                        }
                                    }

                                    dialog.setTitle(Assets.getText(id + 122 - 24));
                                    dialog.setBody(bodyText);
                                    dialog.setId((short)id);
                                }
                            }
                        }

                        // An answered dialog is acted on by its id. choice is 0 with no selection,
                        // 3 for selection 0 and 4 for any other, and the id cases treat 3 as yes.
                        if (isDialogAnswered()) {
                            int choice;
                            if (dialog.getSelection() < 0) {
                                choice = 0;
                            } else if (dialog.getSelection() == 0) {
                                choice = 3;
                            } else {
                                choice = 4;
                            }

                            setSoftKeys(2, 0);
                            switch (dialog.getId()) {
                            // Yes enables sound and starts the menu music only if sound was off
                            // and the menu is up; any other answer turns sound off and stops
                            // playback.
                            case 21:
                            {
                                boolean wasEnabled = SoundPlayer.isEnabled();
                                if (choice == 3) {
                                    SoundPlayer.setEnabled(true);
                                    if (!wasEnabled && gameState == 1) {
                                        SoundPlayer.play(0);
                                    }
                                } else {
                                    SoundPlayer.setEnabled(false);
                                    SoundPlayer.stop();
                                }
                                needsIntro = false;
                            }
                            break;

                            // getChoice returns the action id of the picked item. 1 restarts the
                            // level: setState(3) unloads the scene from sceneState 4 and the next
                            // frame reloads the row. 7 reopens the sound prompt, 27 asks to quit,
                            // and 25 has no case, so it only closes the menu.
                            case 33:
                                switch (dialog.getChoice()) {
                                case 1:
                                    setSoftKeys(2, 0);
                                    setState((byte)3);
                                    break;

                                case 4:
                                    if (scene != null) {
                                        scene.showHelp();
                                    }
                                    break;

                                case 7:
                                    showDialog((byte)1, (byte)21, Assets.getText(23), "");
                                    break;

                                case 26:
                                    if (scene != null) {
                                        scene.onShow();
                                    }
                                    break;

                                case 27:
                                    showDialog((byte)1, (byte)34, Assets.getText(27), "");
                                    break;

                                }
                                break;

                            // Yes saves and goes to the menu; the scene is unloaded on the way.
                            case 34:
                                if (choice == 3) {
                                    saveProgress();
                                    setState((byte)1);
                                }
                                break;

                            case 35:
                                if (dialog.getChoice() > -1) {
                                    // Picking a choice enters the bonus range, where getSceneId
                                    // maps 70 + n to scene n at speed 3.
                                    levelIndex = (byte)(70 + dialog.getChoice());
                                    setState((byte)3);
                                }
                                break;

                            // Yes sets sceneState 1, so setState(4) restarts the loaded scene
                            // without reloading it; no returns to the menu.
                            case 36:
                                if (gameState == 4 && sceneState == 6) {
                                    if (choice == 3) {
                                        sceneState = 1;
                                        setState((byte)4);
                                    } else {
                                        setState((byte)1);
                                    }
                                }
                                break;

                            // Ids without their own case, such as 20 from showMessage, are handled
                            // according to the current gameState.
                            default:
                                switch (gameState) {
                                case 1:
                                    switch (dialog.getId()) {
                                    // Yes ends the loop, after which run destroys the MIDlet.
                                    case 22:
                                        if (choice == 3) {
                                            running = false;
                                        }
                                        break;

                                    // Menu item 2 starts from row 0 and any other item from the
                                    // saved row; a start at row 0 also clears the saved row.
                                    case 23:
                                        if (choice == 3) {
                                            levelIndex = menu.items[menu.cursor] == 2 ? (byte)0 : Midlet.savedLevel;
                                            if (levelIndex == 0) {
                                                Midlet.savedLevel = 0;
                                            }

                                            setSoftKeys(2, 0);
                                            setState((byte)3);
                                        }
                                        break;
                                    }
                                    break;

                                case 4:
                                    // sceneState 5 is a closed bonus result, so play ends.
                                    if (sceneState == 5) {
                                        setState((byte)1);
                                    } else if (sceneState == 7) {
                                        String msg;

                                        if ((levelIndex + 1) % 3 == 0 && levelIndex > 0) {
                                            msg = Assets.getText(116);
                                            medals[getSceneId(levelIndex)] = 1;
                                        } else {
                                            msg = Assets.getText(120);
                                        }

                                        sceneState = 8;
                                        showMessage((byte)2, msg, Assets.getText(143));
                                    } else if (sceneState == 8) {
                                        levelIndex++;
                                        if (levelIndex % 3 != 0 || levelIndex <= 0) {
                                            sceneState = 1;
                                            setState((byte)4);
                                        } else {
                                            sceneState = 4;
                                            setState((byte)3);
                                        }
                                    }
                                    break;
                                }

                                break;
                            }
                        }

                        switch (gameState) {
                        // The first frame enters the first splash, which also loads the assets and
                        // saved progress.
                        case -1:
                            setState((byte)0);
                            break;

                        // Each splash lasts 2000 ms of gameTime, about 2.5 s of wall time at the
                        // 80% rate. While images remain, it re-enters state 0, whose exit step
                        // advances splashIndex.
                        case 0:
                            if (Math.abs(gameTime - stateStartTime) > 2000L) {
                                if (splashIndex < imageNames.length - 1) {
                                    setState((byte)0);
                                    break;
                                }

                                setState((byte)1);
                            }
                            break;

                        case 1:
                            // Menu keys are read only with no dialog open, since the dialog block
                            // above takes keys then; the cursor wraps at both ends.
                            if (pressedKey != 1000 && dialog == null) {
                                if (pressedKey == 21 || pressedKey == 53) {
                                    menu.activate();
                                } else if (pressedKey == 22) {
                                    menu.cancel();
                                } else {
                                    if (pressedKey == 52) { // '4'
                                        menu.cursor--;
                                    }

                                    if (pressedKey == 54) { // '6'
                                        menu.cursor++;
                                    }

                                    if (menu.cursor < 0) {
                                        menu.cursor = (byte)(menu.itemCount - 1);
                                    } else if (menu.cursor > menu.itemCount - 1) {
                                        menu.cursor = 0;
                                    }
                                }
                            }

                            if (menu != null) {
                                menu.tick();
                            }
                            break;

                        // Loading gets its own frame after setState(3); setState(4) then starts
                        // the title step from sceneState 0.
                        case 3:
                            loadScene(levelIndex);
                            setState((byte)4);
                            break;

                        case 4:
                            if (scene != null) {
                                int action = 0;
                                boolean completed = false;
                                // Without a dialog, the title card ends on any key or after 8000
                                // ms of gameTime. While playing, the left soft key opens the
                                // options menu, and otherwise the scene is updated and reports
                                // whether it has completed.
                                if (dialog == null) {
                                    switch (sceneState) {
                                    case 1:
                                        if (pressedKey != 1000 || gameTime - stateStartTime > 8000L) {
                                            setState((byte)4);
                                        }
                                        break;

                                    case 4:
                                        if (pressedKey == 21) {
                                            showOptionsMenu();
                                            action = 1;
                                        } else if ((completed = scene.update(gameTime, pressedKey, releasedKey))) {
                                            action = 1;
                                        }
                                        break;
                                    }
                                } else if (isDialogAnswered()) {
                                    switch (sceneState) {
                                    case 2:
                                    case 3:
                                        setState((byte)4);
                                        break;
                                    }
                                }

                                // After the options menu opens or the scene completes, the scene
                                // gets one more update with no pressed key and heldKey in the
                                // released slot.
                                if (action != 0) {
                                    scene.update(gameTime, 1000, heldKey);
                                }

                                if (completed) {
                                    // Only levels entered from 70 up take this branch. The score
                                    // goes into table row getSceneId + 1, and sceneState 5 returns
                                    // to the menu when the message closes.
                                    if (levelIndex >= 70) {
                                        if (sceneState == 4) {
                                            addScore(scene.getScore());
                                            submitScore(getSceneId(levelIndex) + 1);

                                            sceneState = 5;
                                            if (scene.getScore() <= 0) {
                                                showMessage((byte)2, Assets.getText(145), Assets.getText(143));
                                                SoundPlayer.play(1);
                                            } else {
                                                showMessage((byte)2, Assets.getText(144), Assets.getText(143));
                                                SoundPlayer.play(2);
                                            }
                                        }
                                    } else if (scene.getScore() < 0) {
                                        sceneState = 6;
                                        showDialog(
                                            (byte)1,
                                            (byte)36,
                                            Assets.getText(145) + '\n' + Assets.getText(146),
                                            Assets.getText(143));
                                        SoundPlayer.play(1);
                                    } else if (levelIndex + 1 < levelTable.length) {
                                        addScore(scene.getScore());
                                        Midlet.savedLevel = (byte)(levelIndex + 1);
                                        saveProgress();
                                        sceneState = 7;
                                        showMessage(
                                            (byte)2,
                                            Assets.getText(144) + '\n'
                                                            + Assets.replace(
                                                                Assets.getText(118),
                                                                '$',
                                                                "" + scene.getScore())
                                                            + '\n'
                                                            + Assets.replace(
                                                                Assets.getText(119),
                                                                '$',
                                                                "" + totalScore),
                                            Assets.getText(143));
                                        SoundPlayer.play(2);
                                    } else {
                                        Midlet.savedLevel = 0;
                                        levelIndex = 0;
                                        submitScore(0);
                                        setState((byte)1);
                                    }
                                }
                            }

                            if (menu != null) {
                                menu.tick();
                            }
                            break;
                        }
                    } catch (Exception excep) {
                    }

                    // Once a dialog is answered here, its result has already been handled above
                    // this frame. It is dropped, and resume unpauses the game. Back in the menu,
                    // the right soft key asks to exit again.
                    if (isDialogAnswered()) {
                        // The check reads the current dialog, so one opened while acting on an
                        // answer, such as the sound prompt from the options menu, replaces the
                        // answered one and stays unless it too reports answered.
                        dialog = null;
                        resume();
                        if (gameState == 1) {
                            setSoftKeys(2, 1);
                        }
                    }

                    // Keys are cleared after each frame's logic, so a press acts for one frame
                    // only.
                    releasedKey = pressedKey = 1000;
                }

                // Hands the frame to paint, then sleeps in 10 ms waits until paint sets frameDone
                // and notifies.
                frameDone = false;
                repaint();
                synchronized (this) {
                    for (; !frameDone; wait(10L)) {
                    }
                }
            }

            // Reached when running is cleared by the exit confirmation.
            midlet.destroyApp(false);
        } catch (InterruptedException excep) {
            // An interrupted wait ends the loop without destroying the MIDlet.
            running = false;
        } catch (MIDletStateChangeException excep) {
        }
    }

    protected final synchronized void keyPressed(int keyCode) {
        pressedKey = mapKey(keyCode);
        // Keys 21 and 22 are dropped unless their softKeys slot, 0 and 1 respectively, is positive.
        if (pressedKey == 22 && softKeys[1] <= 0 || pressedKey == 21 && softKeys[0] <= 0) {
            pressedKey = 1000;
        }
        // heldKey takes the first key pressed while none is held; a filtered soft key leaves it as
        // it was, because 1000 is assigned.
        if (heldKey == 1000) {
            heldKey = pressedKey;
        }
    }

    protected final synchronized void keyReleased(int keyCode) {
        releasedKey = mapKey(keyCode);
        // heldKey is compared before the soft-key filter, so releasing the held key clears it even
        // when that key is then filtered.
        if (releasedKey == heldKey) {
            heldKey = 1000;
        }
        if (releasedKey == 22 && softKeys[1] <= 0 || releasedKey == 21 && softKeys[0] <= 0) {
            releasedKey = 1000;
        }
    }

    public final synchronized void paint(Graphics graphics) {
        // A repaint outside run's handshake draws nothing and only wakes the waiter.
        if (frameDone) {
            notifyAll();
            return;
        }

        graphics.setClip(0, 0, screenWidth, clipHeight);
        graphics.translate(0, 0);
        overlayDrawn = false;
        switch (gameState) {
        // Splash: a white screen with the current image centred.
        case 0:
        {
            Graphics g = graphics;
            g.setClip(0, 0, screenWidth, clipHeight);
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, clipHeight);
            if (background != null) {
                g.drawImage(background, centerX, centerY, Graphics.VCENTER
                        | Graphics.HCENTER);
            }
            break;
        }

        case 1:
            menu.draw(graphics);
            break;

        case 4:
        // Play view: the scene draws into viewRect, the ground strip goes along the bottom, and
        // the scene may paint the area below viewRect.
        if (!loadingScene) {
            Graphics g = graphics;
            g.setColor(0xffffff);
            g.fillRect(viewRect.x, viewRect.y, viewRect.width, viewRect.height);
            if (scene != null) {
                    scene.paint(g, GameCanvas.viewRect);
                    drawGround(graphics);
                    scene.paintRegion(g, 0, GameCanvas.viewRect.height,
                        screenWidth, screenHeight - GameCanvas.viewRect.height);
                    switch (sceneState) {
                        case 1:
                            // The title card is a row of frame 3 tiles just wide enough to cover
                            // viewRect, centred horizontally: 176 pixels of 40-pixel tiles need 5
                            // tiles, 200 pixels, so the row starts 12 pixels left of viewRect. The
                            // row and strip together are centred vertically.
                            int tiles = GameCanvas.viewRect.width
                                / sprites.regions[3].width;
                            if (GameCanvas.viewRect.width
                                % sprites.regions[3].width
                                != 0) {
                                ++tiles;
                            }
                            int rowWidth = tiles * sprites.regions[3].width;
                            int spare = (rowWidth - GameCanvas.viewRect.width)
                                >> 1;
                            int tileX = GameCanvas.viewRect.x - spare;
                            int cardHeight = sprites.regions[3].height
                                + sprites.regions[4].height;
                            int rowY = (GameCanvas.viewRect.height - cardHeight)
                                    >> 1;
                            rowY += GameCanvas.viewRect.y;
                            for (; tileX < GameCanvas.viewRect.x
                                + GameCanvas.viewRect.width;
                                tileX += sprites.regions[3].width) {
                                Assets.drawFrame(
                                    graphics,
                                    sprites,
                                    3,
                                    false,
                                    tileX,
                                    rowY);
                            }

                            // Frame 8 is centred horizontally, with its bottom on the bottom of
                            // the tile row.
                            int left = GameCanvas.viewRect.width
                                - sprites.regions[8].width
                                >> 1;
                            Assets.drawFrame(
                                graphics,
                                sprites,
                                8,
                                false,
                                left + GameCanvas.viewRect.x,
                                rowY + sprites.regions[3].height
                                - sprites.regions[8].height);
                            // The frame 4 strip below the row scrolls with time since the card
                            // began; the remainder by its width keeps the start within one frame
                            // width, so the repeated frames cover the view without gaps.
                            long duration = gameTime - stateStartTime;
                            long txtScroll = Easing.toFixed(duration);
                            int scrollX = Easing.toInt(
                                Easing.multiply(txtScroll, -stripSpeed))
                                % sprites.regions[4].width;
                            int stripY = rowY + sprites.regions[3].height;
                            for (; scrollX < GameCanvas.viewRect.x
                                + GameCanvas.viewRect.width;
                                scrollX += sprites.regions[4].width) {
                                Assets.drawFrame(
                                    graphics,
                                    sprites,
                                    4,
                                    false,
                                    scrollX,
                                    stripY);
                            }

                            // The title's measured width, less its length plus one, is centred,
                            // its font is centred vertically in the strip, and it is drawn with a
                            // wave height of 3.
                            String title = scene.getTitle();
                            spare = GameCanvas.viewRect.width
                                - (Assets.stringWidth(title, (byte)1)
                                    - title.length()
                                    - 1);
                            left = spare >> 1;
                            stripY += (sprites.regions[4].height
                                    - Assets.fontHeights[1])
                                  >> 1;
                            drawWavyText(
                                graphics,
                                title,
                                left + GameCanvas.viewRect.x,
                                stripY,
                                (byte)3,
                                (byte)1);
                            break;
                        }
                    }
                    if (menu != null) {
                        menu.draw(g);
                    }
                    overlayDrawn = false;
                    if (menu != null) {
                        menu.draw(graphics);
                    }
                }
                break;
            }

            // The dialog goes over everything drawn so far, placed by centerY and animated by
            // lastTickTime.
            if (dialog != null) {
                dialog.draw(graphics, lastTickTime, centerY);
            }

            if (!overlayDrawn) {
                Graphics g = graphics;
                // Soft key icons appear once the menu or play is up and no load is running. The
                // ground is drawn first where nothing has drawn it yet: any state but play and the
                // dialog-free menu.
                if (gameState >= 1 && !loadingScene) {
                    if (softKeys[0] > 0 || softKeys[1] > 0) {
                        g.setClip(0, 0, screenWidth, clipHeight);
                        if (gameState != 4 && (gameState != 1 || dialog != null)) {
                            drawGround(graphics);
                        }

                        // Slot 0 uses frame 38 three pixels from the left edge and slot 1 frame 37
                        // three pixels from the right; a slot holding 0 draws nothing.
                        for (int side = 0; side < 2; side++) {
                            if ((side != 0 || softKeys[0] != 0) && (side != 1 || softKeys[1] != 0)) {
                                int icon = side == 0 ? 38 : 37;
                                int iconX = side == 0 ? 3 : screenWidth - 3 - sprites.regions[37].width;
                                // Places the icon's centre on the centre of the ground strip at
                                // the bottom of the screen.
                                int iconY = screenHeight - (sprites.regions[36].height + sprites.regions[icon].height) / 2;
                                Assets.drawFrame(g, sprites, icon, false, iconX, iconY);
                            }
                        }
                    }
                }
            }
            // Tells run that this frame is on screen.
            frameDone = true;
            notifyAll();
    }

    /**
     * Tiles frame 36 across the bottom of the screen; viewRect leaves out exactly this height.
     */
    static final void drawGround(Graphics graphics) {
        for (int x = 0; x < screenWidth; x += sprites.regions[36].width) {
            Assets.drawFrame(graphics, sprites, 36, false, x, screenHeight - sprites.regions[36].height);
        }
    }

    /**
     * Draws text one character at a time, each moved vertically by a sine of its index and the
     * phase. Its amplitude varies by a second sine at twice the per-character step (280 against
     * 140), so letters swell and shrink as the wave runs. The phase starts at x and moves with
     * lastTickTime, so it keeps animating while paused; each shift by 10 scales back a product
     * with Assets.sine.
     */
    static void drawWavyText(Graphics graphics, String text, int x, int y, byte waveHeight, byte fontSize) {
        int length = text.length();
        int waveTime = x + Easing.toInt(
            Easing.multiply(Easing.toFixed(lastTickTime), -waveSpeed));

        for (int i = 0; i < length; i++) {
            int angleOffset = (i * 140 << 1) + waveTime;
            int sine1 = (waveHeight * Assets.sine(angleOffset)) >> 10;
            int wave = waveHeight + sine1;
            int sineY = (wave * Assets.sine(i * 140 + waveTime)) >> 10;
            String ch = "" + text.charAt(i);
            Assets.drawText(graphics, x, y + sineY, ch, fontSize);
            x += Assets.stringWidth(ch, fontSize);
        }
    }

    /**
     * The item ids double as the action codes that run reads through getChoice, and each label is
     * the text with the same id.
     */
    private static void showOptionsMenu() {
        int[] ids = {
            25, 1, 4, 26, 7, 27
        };
        String[] items = {
            Assets.getText(ids[0]), Assets.getText(ids[1]), Assets.getText(ids[2]),
            Assets.getText(ids[3]), Assets.getText(ids[4]), Assets.getText(ids[5])
        };
        showChoice((byte)33, "", ids, items);
    }

    /**
     * Skips a zero total or a negative row. The carried value sinks through the row: [50, 30, 10,
     * 0, 0] with 40 becomes [50, 40, 30, 10, 0], the last carry, 0, is dropped, and the total is
     * reset and saved.
     */
    private static void submitScore(int row) {
        if (totalScore == 0 || row < 0) {
            return;
        }
        // insert the total into the descending score table, shifting lower entries down
        for (int i = 0; i < 5; i++) {
            if (scores[row][i] < totalScore) {
                int temp = scores[row][i];
                scores[row][i] = totalScore;
                totalScore = temp;
            }

        }

        totalScore = 0;
        saveProgress();
    }

    /**
     * Re-entering 0 or 4 is allowed; it is how splashes advance and how play's sub-states step.
     * Several cases call setState(4) again, so one call can pass several sub-states: a scene with
     * no title and no dialogs goes 0, 1, 2, then 3 on its first visit, and ends in 4.
     */
    final void setState(byte newState) {
        System.gc();
        transitioning = false;
        switch (gameState) {
        // Leaving a splash drops its image and moves splashIndex on to the next one.
        case 0:
            stateStartTime = 0L;
            background = null;
            splashIndex++;
            break;

        // Leaving the menu resets and drops it and unpauses.
        case 1:
            if (menu != null) {
                menu.reset();
                menu = null;
                paused = false;
            }
            break;

        case 4:
            // Play exits unload the scene only from sceneState 4; the retry and next-row paths
            // re-enter 4 with sceneState 1 and keep it.
            if (sceneState == 4) {
                disposeScene();
            }
            break;
        }
        gameState = newState;
        switch (newState) {
        // Only the first splash initialises the assets, loads progress and the interface sheets,
        // registers the tracks and builds viewRect. viewRect needs the ground frame's height, so
        // it comes after sprites is set.
        case 0:
            needsIntro = true;
            stateStartTime = gameTime;
            background = Assets.loadImage(imageNames[splashIndex]);
            if (splashIndex == 0) {
                Assets.init(midlet);
                loadProgress();
                Assets.loadPack("gfx.obj");
                Assets.loadSheet("gfx.obj", "shrift_big.png");
                Assets.loadSheet("gfx.obj", "interface.png");
                sprites = Assets.findFrame("gfx.obj", "interface.png");
                Assets.font = Assets.findFrame("gfx.obj", "shrift_big.png");
                Assets.flush();
                int totalTracks = trackNames.length;
                SoundPlayer.allocate(totalTracks);
                for (int i = 0; i < totalTracks; i++) {
                    SoundPlayer.addTrack("/" + trackNames[i], 0, 1);
                }

                Dialog.setViewRect(viewRect = new Rect(0, 0, screenWidth, screenHeight
                                                            - sprites.regions[36].height));
            }
            return;

        case 1:
            // Any scene is unloaded, and progress is reloaded from the store when a record exists,
            // replacing the in-memory values.
            disposeScene();

            if (menu == null) {
                menu = new MenuController(this);
            }
            loadProgress();
            // The menu's setState(0) enables the right soft key, which asks to exit.
            menu.setState((byte)0);
            if (needsIntro) {
                SoundPlayer.setEnabled(false);
                showDialog((byte)1, (byte)21, Assets.getText(23), "");
            } else {
                SoundPlayer.play(0);
            }
            return;

        case 3:
            // Only clears; run loads the level on the next frame.
            background = null;
            dialog = null;
            return;

        case 4:
            switch (sceneState) {
            case 0:
                // The title card is shown only when the scene has a title; otherwise it goes
                // straight on to the start step.
                if (scene.getTitle() != null && scene.getTitle().length() > 0) {
                    sceneState = 1;
                    stateStartTime = gameTime;
                } else {
                    sceneState = 1;
                    setState((byte)4);
                }
                return;

            case 1:
                // Starts the scene at the row's speed. onShow may open a dialog, and run advances
                // once that dialog is answered.
                sceneState = 2;
                scene.start(gameTime, getSpeed(levelIndex));
                scene.onShow();
                if (dialog == null) {
                    setState((byte)4);
                }
                break;

            case 2:
                // Help is shown only the first time a scene id is reached. The flag lives in
                // helpShown and is saved.
                if (helpShown[getSceneId(levelIndex)] == 0) {
                    sceneState = 3;
                    scene.showHelp();
                    helpShown[getSceneId(levelIndex)] = 1;
                    if (dialog == null) {
                        setState((byte)4);
                    }
                } else {
                    sceneState = 4;
                }
                break;

            case 3:
                // Help has closed, so play begins.
                sceneState = 4;
                break;
            }
            break;
        }
    }

    /**
     * Bonus indices map back by subtracting 70, e.g. 72 is scene 2 at speed 3; other indices read
     * levelTable, e.g. row 4 is scene 2 at speed 1.
     */
    private static int getSceneId(int levelIdx) {
        if (levelIdx >= 70) {
            return levelIdx - 70;
        }
        return levelTable[levelIdx][0];
    }
    private static int getSpeed(int levelIdx) {
        if (levelIdx >= 70) {
            return 3;
        }
        return levelTable[levelIdx][1];
    }

    /**
     * A creation error leaves scene as it was, and load gets the speed of levelIndex, which run
     * passes here as levelIdx. Progress is saved, and sceneState 0 sends setState(4) to the title
     * step.
     */
    private void loadScene(int levelIdx) {
        SoundPlayer.stop();

        loadingScene = true;

        try {
            scene = createScene(getSceneId(levelIdx));
        } catch (Exception e) {
        }

        scene.load(this, getSpeed(levelIndex));

        sceneState = 0;
        saveProgress();
        loadingScene = false;
        delayFrames = 100;
        transitioning = false;
    }

    /**
     * Maps scene ids 0 to 8 to their screens; any other id returns null.
     */
    public static Drawable createScene(int sceneId) {
        BaseScreen scene = null;
        switch (sceneId) {
        case 0:
            scene = new PairPickScreen();
            break;

        case 1:
            scene = new LoseScene();
            break;

        case 2:
            scene = new FootballScreen();
            break;

        case 3:
            scene = new DigitMatchScreen();
            break;

        case 4:
            scene = new SoldierLevel();
            break;

        case 5:
            scene = new ItemScene();
            break;

        case 6:
            scene = new RoadScreen();
            break;

        case 7:
            scene = new PlushkaScreen();
            break;

        case 8:
            scene = new BriefingScreen();
            break;

        }
        return scene;
    }

    private static void disposeScene() {
        if (scene != null) {
            scene.unload();
            scene = null;
        }
    }

    /**
     * index is not read. Slot 0, the left soft key, is always set to 2 and slot 1, the right
     * one, to right.
     */
    static void setSoftKeys(int index, int right) {
        softKeys[0] = 2;
        softKeys[1] = right;
    }

    /**
     * Digit, '*', '#' and 21 or 22 codes pass unchanged. Others go through getGameAction, where
     * FIRE, UP, DOWN, LEFT and RIGHT become '5', '2', '8', '4' and '6', so the logic reads one set
     * of codes. Other actions come back as the action number, and a code that getGameAction throws
     * on comes back as is.
     */
    private int mapKey(int keyCode) {
        if (keyCode >= 48 && keyCode <= 57 || keyCode == 35 || keyCode == 42 || keyCode == 21 || keyCode == 22) {
            return keyCode;
        }
        try
        {
            keyCode = getGameAction(keyCode);
            switch (keyCode)
            {
            default:
                break;

            case 8:
                keyCode = 53;
                break;

            case 1:
                keyCode = 50;
                break;

            case 6:
                keyCode = 56;
                break;

            case 2:
                keyCode = 52;
                break;

            case 5:
                keyCode = 54;
                break;
            }
        }
        catch (Throwable throwable)
            {
        }
        return keyCode;
    }

    /**
     * Unpauses only with no dialog open, so showNotify during a dialog leaves the game paused
     * until run drops the answered dialog.
     */
    private static synchronized void resume() {
        if (!paused || dialog != null) {
            return;
        } else {
            paused = false;
            return;
        }
    }

    private static synchronized void pause() {
        if (paused) {
            return;
        } else {
            paused = true;
            return;
        }
    }

    /**
     * When the canvas is hidden, game time stops and sound stops, and a level in play gets the
     * options menu, so it is still paused on return.
     */
    protected final synchronized void hideNotify() {
        pause();
        SoundPlayer.stop();
        if (dialog == null && gameState == 4) {
            if (sceneState == 4) {
                showOptionsMenu();
            }
        }
    }

    protected final void showNotify() {
        resume();
    }

    /**
     * Moves current toward target by |target - current| * elapsed / totalDur, stopping at target:
     * 0 to 100 over 1000 with 250 elapsed gives 25. Before startTime, or when the step rounds to
     * 0, it returns current unchanged.
     */
    static int approach(long dur, long startTime, int current, int target,
                        int totalDur) {
        int elapsedDur;
        if ((elapsedDur = (int)(dur - startTime)) < 0) {
            return current;
        }

        int step;
        if ((step = Math.abs(target - current) * elapsedDur / totalDur) > 0) {
            if (step >= Math.abs(target - current)) {
                current = target;
            } else {
                current += (target > current ? 1 : -1) * step;
            }
        }
        return current;
    }

    /**
     * startTime is not read. It returns true in the first 250 ms of every 500 ms of duration, e.g.
     * 1100 leaves 100, so it is on.
     */
    static boolean isBlinkOn(long duration, int startTime) {
        if (duration % 500L < 250L) {
            return true;
        }

        return false;
    }

    private static void addScore(int amount) {
        if (amount > 0) {
            totalScore += amount;
        }
    }

    public final Rect getViewRect() {
        return viewRect;
    }

    /**
     * priority is not read; it always opens a non-cancelable priority-2 dialog with id 20, which
     * run handles through its gameState branch.
     */
    public final void showMessage(byte priority, String message, String title) {
        showDialog((byte)2, (byte)20, message, title);
    }

    /**
     * Pauses first. Priorities 1 and 2 open a dialog from dialogBounds(204, 60), cancelable only
     * for priority 1; any other priority opens nothing.
     */
    public static void showDialog(byte priority, byte dialogId, String message, String title) {
        pause();
        switch (priority){
        case 1:
        case 2:
            dialog = new Dialog(priority, Assets.dialogBounds(204, 60));
            dialog.setTitle(title);
            dialog.setBody(message);
            dialog.setCancelable(priority == 1);
            dialog.setId(dialogId);
            dialog.start(lastTickTime);
            break;

        default:
            return;
        }
    }

    /**
     * A non-cancelable list whose actions array gives, item by item, the values run matches
     * against getChoice.
     */
    public static void showChoice(byte id, String title, int[] actions, String items[]) {
        pause();
        dialog = new Dialog((byte)2, Assets.dialogBounds(204, 60));
        dialog.setId(id);
        dialog.setTitle(title);
        dialog.setCancelable(false);
        dialog.setBody("");
        dialog.setChoices(actions, items);
        dialog.start(lastTickTime);
    }

    /**
     * Reads the first record in the order saveProgress writes. With no record the current values
     * stay, an error partway leaves the fields read so far updated, and an opened store is always
     * closed.
     */
    private static void loadProgress() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("fgt4_gfg_17", true);
            if (store.getNumRecords() <= 0) {
                return;
            }
            RecordEnumeration re = store.enumerateRecords
                                                        (null, null, false);
            byte data[] = re.nextRecord();
            int i;
            DataInputStream istr = new DataInputStream
                (new ByteArrayInputStream(data));
            soundEnabled = istr.readBoolean();
            Midlet.savedOption = istr.readByte();
            Midlet.savedLevel = istr.readByte();
            totalScore = istr.readInt();
            Assets.readBytes(helpShown, istr);
            Assets.readBytes(medals, istr);
            for (i = 0; i < scores.length; i++) {
                int[] levelScores = scores[i];
                for (int j1 = 0; j1 < levelScores.length; j1++) {
                    levelScores[j1] = istr.readInt();
                }
            }
            return;
        } catch (Exception ignored) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException ignored) {
                }
            }
        }
        return;

    }

    /**
     * Deleting and recreating the store leaves it holding a single record, the one that
     * loadProgress reads first.
     */
    private static void saveProgress() {
        try {
            RecordStore.deleteRecordStore("fgt4_gfg_17");
        } catch (RecordStoreException ignored) {
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("fgt4_gfg_17", true);
            ByteArrayOutputStream ostr = new ByteArrayOutputStream();
            DataOutputStream dstr = new DataOutputStream(ostr);
            // Record layout, which loadProgress must read in exactly this order: boolean, byte,
            // byte, int, 9 help-shown bytes, 8 medal bytes, then 9 x 5 ints. That is 204 bytes in
            // all.
            dstr.writeBoolean(soundEnabled);
            dstr.writeByte(Midlet.savedOption);
            dstr.writeByte(Midlet.savedLevel);
            dstr.writeInt(totalScore);
            dstr.write(helpShown);
            dstr.write(medals);
            for (int i = 0; i < scores.length; i++) {
                int[] levelScores = scores[i];
                for (int j = 0; j < levelScores.length; j++) {
                    dstr.writeInt(levelScores[j]);
                }
            }

            byte data[] = ostr.toByteArray();
            store.addRecord(data, 0, data.length);
        } catch (Exception ignored) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException ignored) {
                }
            }
        }
        return;
    }

    private static boolean isDialogAnswered() {
        if (dialog == null || !dialog.isAnswered()) {
            return false;
        }
        return true;
    }
}
