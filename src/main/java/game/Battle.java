package game;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * 背景音乐：载入、播放、停止与静音
 */
public class Battle {

    /**
     * Mute flag per channel; channel 1 is the music channel, the only one the game uses. The
     * sound settings page reads it.
     */
    public static boolean[] muted = new boolean[2];
    /**
     * The track started last, with the channel and loop count it was started with, so that flush
     * can stop it on mute and start it again on unmute.
     */
    protected static Player current = null;
    /**
     * Read only while current is not null, since flush returns early otherwise.
     */
    protected static int currentChannel = 1;
    protected static int currentLoops = 1;
    /**
     * True while current was stopped by a mute rather than by stop.
     */
    protected static boolean heldByMute = false;

    public Battle() {
    }

    /**
     * Creates a player for a resource; kind 1 is a MIDI file. Returns null when the file is
     * missing or cannot be played, so a missing track is simply skipped.
     */
    public Object load(String path, int kind) {
        // A missing resource returns before any player is made.
        InputStream in = getClass().getResourceAsStream(path);
        if (in == null) return null;
        try {
            // Any kind other than 1 is treated as WAV.
            Player player = Manager.createPlayer(in, kind == 1 ? "audio/midi" : "audio/x-wav");
            // realize can throw. The catch below turns that into null, just like a failed
            // createPlayer.
            player.realize();
            return player;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Plays a track loaded by load, loops times (-1 forever, 1 once). mode and step are passed as
     * 1 by every caller and change nothing. A null track is ignored; on a muted channel the track
     * is only remembered, and flush starts it once the channel is unmuted.
     */
    public void start(Object track, int channel, int mode, int loops, int step) {
        // A null or foreign track fails instanceof, so current and its settings keep their old
        // values.
        if (!(track instanceof Player)) return;
        current = (Player) track;
        currentChannel = channel;
        currentLoops = loops;
        // This must be set before the start below. On a muted channel it marks the track so that
        // flush starts it on unmute. channel must be 0 or 1 to index muted.
        heldByMute = muted[channel];
        if (!heldByMute) startPlayer(current, loops);
    }

    /**
     * Stops a track; null or an unplayable track is ignored.
     */
    public static void stop(Object track, int channel) {
        if (!(track instanceof Player)) return;
        stopPlayer((Player) track);
        // current is cleared only when it is this track, so stopping some other player leaves the
        // remembered track for flush.
        if (track == current) {
            current = null;
            heldByMute = false;
        }
    }

    /**
     * Sound off for a channel; flush applies it.
     */
    public static void muteChannel(int channel) {
        setMuted((byte) channel, true);
    }

    /**
     * Sound on for a channel; flush applies it.
     */
    public void unmuteChannel(int channel) {
        // Nothing is restarted here. flush must run for the track to play again.
        muted[channel] = false;
    }

    /**
     * Same as unmuteChannel.
     */
    public void play(int channel) {
        unmuteChannel(channel);
    }

    public static void setMuted(byte channel, boolean mute) {
        muted[channel] = mute;
    }

    /**
     * Applies the mute flags to the current track: a muted channel stops it, and an unmuted one
     * starts it again if the mute had stopped it.
     */
    public static void flush() {
        if (current == null) return;
        if (muted[currentChannel]) {
            // heldByMute stops the track only once and marks it as stopped by the mute. A track
            // stopped through stop is never restarted.
            if (!heldByMute) {
                stopPlayer(current);
                heldByMute = true;
            }
        } else if (heldByMute) {
            heldByMute = false;
            // The saved loop count is used again. A stopped MMAPI player resumes from where it was
            // stopped.
            startPlayer(current, currentLoops);
        }
    }

    /**
     * A loop count of 0 is refused by the player and leaves it silent.
     */
    protected static void startPlayer(Player player, int loops) {
        try {
            // setLoopCount throws IllegalStateException on a started player, so a running one is
            // stopped first.
            if (player.getState() == Player.STARTED) player.stop();
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
            // An unplayable track stays silent.
        }
    }

    protected static void stopPlayer(Player player) {
        try {
            if (player.getState() == Player.STARTED) player.stop();
        } catch (Exception e) {
            // A player that cannot stop is left as it is.
        }
    }
}
