/*
 * Plays one audio resource at a time through a single shared MMAPI Player. allocate sizes the
 * track tables, addTrack fills them in order, and play closes the previous player before building
 * and starting the next one from the tables. Every failure is swallowed, which leaves silence.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer
{

    private static boolean enabled = true;

    private static Player player;

    private static int current = 0;
    private static int count = 0;

    private static String[] names;
    private static int[] types;
    private static int[] loops;


    /**
     * Must run before addTrack; adding more than numTracks tracks throws
     * ArrayIndexOutOfBoundsException.
     */
    static void allocate(int numTracks) {
        names = new String[numTracks];
        types = new int[numTracks];
        loops = new int[numTracks];
    }

    /**
     * Every track is stored as a ".mid" file with type 0, to be played once.
     */
    static void addTrack(final String name, final int type, int loopCount) {
        final String filename = name + ".mid";
        names[count] = filename;
        types[count] = 0;
        loops[count] = 1;

        count++;
    }


    /**
     * Types 0 and 1 both map to MIDI, and any other unlisted type yields null. The stream is
     * closed whether or not creation succeeded.
     */
    private static Player createPlayer(final String res, final int type, final int loop) {
        Player player = null;

        final InputStream is = Assets.openStream(res);
        if(is == null) return null;

        try {
            if (type == 0)
                player = Manager.createPlayer(is, "audio/midi");
            else if (type == 1)
                player = Manager.createPlayer(is, "audio/midi");
            else if (type == 2)
                player = Manager.createPlayer(is, "audio/sp-midi");
            else if (type == 3)
                player = Manager.createPlayer(is, "audio/x-wav");
            else if (type == 10)
                player = Manager.createPlayer(is, "audio/mp3");
            else if (type == 4)
                player = Manager.createPlayer(is, "audio/amr");

            if (player != null) {
                player.setLoopCount(loop);
                player.prefetch();
            }
        } catch (Exception error) {
            if (player != null) player.close();
            player = null;
        }
        try {
            is.close();
        } catch (Exception error) {}

        return player;
    }


    static void play(int index) {
        if (!enabled) return;

        try {
            current = index;
            if (player != null) {
                // State 0 is Player.CLOSED, so a player that is already closed is only dropped.
                if (player.getState() != 0) {
                    player.stop();
                    player.deallocate();
                    player.close();
                }

                player = null;
                System.gc();
            }
            // If creation failed, player is null and start throws NullPointerException. The outer
            // catch takes it, so nothing plays.
            player = createPlayer(names[current], types[current], loops[current]);
            try {
                player.start();
            } catch (MediaException error) {}
        } catch (Exception error) {}
    }


    static void stop() {
        if (player == null) return;

        try {
            player.stop();
            player.deallocate();
            player.close();
            player = null;
        } catch(Exception error) { error.printStackTrace(); }
    }


    /**
     * Affects only later play calls; a track that is already playing keeps going.
     */
    static void setEnabled(final boolean enable)
    {
        enabled = enable;
    }


    static boolean isEnabled() { return enabled; }
}
