/*
 * Test helper: starts the packaged suite once in MicroEmulator's Headless device with the
 * handset descriptor, presses keys on the running GameCanvas and waits for its state.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarFile;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

final class Handset
{
    static final int SOFT_LEFT = 21, SOFT_RIGHT = 22, KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56;

    private static GameCanvas canvas;

    static synchronized GameCanvas start()
    {
        if (canvas == null) {
            // The MIDlet class comes from the class path, so the test shares its statics; the
            // suite's manifest gives the application properties, as a JAD would.
            Headless.main(new String[] {
                "--device", "org/microemu/device/default/handset.xml",
                "--appclassloader", "system",
                "--propertiesjad", suiteManifest(),
                "Midlet"
            });
            waitFor("the MIDlet to start", () -> GameCanvas.midlet != null
                    && Display.getDisplay(GameCanvas.midlet).getCurrent() instanceof GameCanvas);
            canvas = (GameCanvas) Display.getDisplay(GameCanvas.midlet).getCurrent();
        }
        return canvas;
    }

    private static String suiteManifest()
    {
        try (JarFile jar = new JarFile(System.getProperty("suite.jar"))) {
            File file = File.createTempFile("suite", ".jad");
            file.deleteOnExit();
            try (InputStream in = jar.getInputStream(jar.getEntry("META-INF/MANIFEST.MF"))) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return file.getPath();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The main menu with no dialog: a level in play is quit through the options menu, and the
     * sound question is answered with no.
     */
    static GameCanvas toMenu()
    {
        start();
        if (GameCanvas.gameState == 3 || GameCanvas.gameState == 4) {
            toPlay();
            press(SOFT_LEFT);
            waitForDialog(33);
            for (int i = 0; i < 5; i++) press(KEY_8);
            press(KEY_5);
            waitForDialog(34);
            answer(true);
        }
        waitFor("the main menu", () -> GameCanvas.gameState == 1 && GameCanvas.menu != null);
        if (GameCanvas.dialog != null && GameCanvas.dialog.getId() == 21) press(SOFT_RIGHT);
        waitFor("no dialog", () -> GameCanvas.dialog == null);
        return canvas;
    }

    /** Moves the menu cursor with 6 to the entry with this text id. */
    static void browseTo(int textId)
    {
        for (int i = 0; i < 10 && GameCanvas.menu.items[GameCanvas.menu.cursor] != textId; i++) press(KEY_6);
        if (GameCanvas.menu.items[GameCanvas.menu.cursor] != textId) throw new AssertionError("no menu entry " + textId);
    }

    static void waitForDialog(int id)
    {
        waitFor("dialog " + id, () -> GameCanvas.dialog != null && GameCanvas.dialog.getId() == id
                && GameCanvas.dialog.isReady());
    }

    /** Answers the open yes/no question: 5 takes yes, 2 then 5 takes no. */
    static void answer(boolean yes)
    {
        if (!yes) press(KEY_2);
        press(KEY_5);
    }

    /** The scene GameCanvas plays. */
    static Drawable scene()
    {
        return (Drawable) field(GameCanvas.class, null, "scene");
    }

    static byte sceneState()
    {
        return (Byte) field(GameCanvas.class, null, "sceneState");
    }

    /** Waits for play of the current level, passing the title card and the opening messages. */
    static void toPlay()
    {
        waitFor("the level", () -> GameCanvas.gameState == 4 && scene() != null && sceneState() >= 1);
        waitFor("play", () -> {
            if (sceneState() == 4 && GameCanvas.dialog == null) return true;
            if (GameCanvas.dialog != null ? GameCanvas.dialog.isReady() : sceneState() == 1) press(KEY_5);
            return false;
        });
    }

    /**
     * A mini-game created, loaded and started at time 0 as GameCanvas does, at speed 0, while
     * the running game waits in the menu.
     */
    @SuppressWarnings("unchecked")
    static <T extends Drawable> T startScene(int sceneId)
    {
        Drawable scene = GameCanvas.createScene(sceneId);
        scene.load(toMenu(), 0);
        scene.start(0, 0);
        return (T) scene;
    }

    /** New game from the menu, saying yes when it asks about the saved level. */
    static void newGame()
    {
        toMenu();
        browseTo(2);
        press(KEY_5);
        waitFor("the first level", () -> GameCanvas.gameState == 4 || GameCanvas.dialog != null);
        if (GameCanvas.gameState == 1) {
            waitForDialog(23);
            answer(true);
        }
        waitFor("level 0", () -> GameCanvas.levelIndex == 0 && GameCanvas.gameState == 4);
    }

    /** Starts the campaign from the menu at a level, as Continue does with that level saved. */
    static void continueAt(int level)
    {
        toMenu();
        synchronized (canvas) {
            Midlet.savedLevel = (byte) level;
            GameCanvas.menu.setState((byte) 0);
        }
        browseTo(25);
        press(KEY_5);
        waitFor("level " + level, () -> GameCanvas.levelIndex == level && GameCanvas.gameState == 4);
    }

    /** Plays the running LoseScene: 5 over the badge (a hit) or off it (a miss). */
    static void pressOnBadge(boolean hit)
    {
        LoseScene scene = (LoseScene) scene();
        int score = scene.getScore(), lives = scene.limit;
        waitFor("the cursor", () -> scene.cursorOverBadge() == hit);
        press(KEY_5);
        waitFor("the press", () -> scene.getScore() != score || scene.limit != lives);
    }

    /** Wins the running LoseScene: hits to the target, then the time runs out. */
    static void winLoseScene()
    {
        LoseScene scene = (LoseScene) scene();
        while (scene.getScore() < scene.targetScore) {
            pressOnBadge(true);
        }
        advance(scene.remaining);
        waitFor("the result", () -> GameCanvas.dialog != null);
    }

    static void loseLoseScene()
    {
        LoseScene scene = (LoseScene) scene();
        while (scene.limit > 0) {
            pressOnBadge(false);
        }
    }

    /** Moves the game clock on, as if ms of game time had passed. */
    static void advance(long ms)
    {
        synchronized (canvas) {
            GameCanvas.gameTime += ms;
        }
    }

    static Object field(Object owner, String name)
    {
        return field(owner.getClass(), owner, name);
    }

    static Object field(Class<?> type, Object owner, String name)
    {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Graphics graphics()
    {
        start();
        return Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight).getGraphics();
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition)
    {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!condition.holds()) {
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Presses and releases a key, each held for a few frames. */
    static void press(int keyCode)
    {
        canvas.keyPressed(keyCode);
        sleep(60);
        canvas.keyReleased(keyCode);
        sleep(60);
    }

    static void sleep(long ms)
    {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
