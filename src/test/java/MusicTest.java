/*
 * Answers the sound prompt once for the whole class with the select key, then walks through the
 * title, the Sound screen, the story and stage 0, reading after each step which track the game
 * holds and the state of its player. The methods share one running emulator and run in name order,
 * so each starts where the one before stopped, and t4 expects t3's stage track to still be
 * playing. music() builds a short string from the audio object's fields, and waitMusic polls that
 * string so that asynchronous track changes can settle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Sound on at the prompt: the title, stage and Sound screen music, as game.Battle holds it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MusicTest {

    /**
     * Player.STARTED of the Mobile Media API; a player in any other state counts as not playing.
     */
    static final int STARTED = 400;

    @BeforeClass
    public static void yesAtThePrompt() throws Exception {
        Emulator.start();
        assertTrue(Emulator.waitFor(21, -1, 15000));
        assertTrue(Emulator.pressOn(-5, 5000) && Emulator.waitFor(4, 1, 5000));
        for (int i = 0; i < 150 && Emulator.var(73) != 1; i++) {
            Thread.sleep(20);
        }
    }

    /** Which track the game and Battle hold as current, and whether its player was started. */
    static String music() throws Exception {
        Object audio = Emulator.get("audio");
        int id = ((int[][]) Emulator.get("musicIds"))[0][0];
        Object p = Emulator.get(audio, "current");
        // A track counts only when the audio object's current player is the very tracks entry for
        // the game's current id; otherwise, for example with id 8 and no current player, the
        // result is "8 none".
        if (p == null || p != ((Object[]) Emulator.get("tracks"))[id]) {
            return id + " none";
        }
        boolean muted = ((boolean[]) Emulator.get(audio, "muted"))[1];
        boolean held = (Boolean) Emulator.get(audio, "heldByMute");
        boolean started = (Integer) Emulator.call(p, "getState") == STARTED;
        // Example: track 8 current, not started, muted[1] and heldByMute both true gives "8 muted
        // held".
        return id + (started ? " playing" : "") + (muted ? " muted" : "") + (held ? " held" : "");
    }

    static String waitMusic(String want) throws Exception {
        // Polls for up to about 2 s (100 × 20 ms), then reads once more, so a failed assertion
        // shows the state actually reached rather than the wanted one.
        for (int i = 0; i < 100 && !music().equals(want); i++) {
            Thread.sleep(20);
        }
        return music();
    }

    @Test
    public void t1TitlePlaysTrack8() throws Exception {
        assertEquals("8 playing", waitMusic("8 playing"));
    }

    @Test
    public void t2SoundScreenTurnsMusicOffAndOn() throws Exception {
        TitleMenuTest.open(6);
        assertTrue(Emulator.waitFor(4, 3, 3000));
        assertEquals("menus stop it", "8 none", music());
        Emulator.press(-4);
        assertTrue(Emulator.pressOn(-7, 5000) && Emulator.waitFor(4, 1, 3000));
        assertEquals("off: kept silent", "8 muted held", waitMusic("8 muted held"));
        TitleMenuTest.open(6);
        assertTrue(Emulator.waitFor(4, 3, 3000));
        Emulator.press(-3);
        assertTrue(Emulator.pressOn(-7, 5000) && Emulator.waitFor(4, 1, 3000));
        assertEquals("on again", "8 playing", waitMusic("8 playing"));
    }

    @Test
    public void t3PlayStartsTheStageTrackPauseStopsItResumeRestartsIt() throws Exception {
        TitleMenuTest.open(0);
        assertTrue(Emulator.waitFor(4, 18, 10000));
        assertEquals("story", "8 playing", waitMusic("8 playing"));
        assertTrue(Emulator.pressOn(48, 5000) && Emulator.waitFor(7, 0, 3000));
        assertEquals("stage 0 plays track 6", "6 playing", waitMusic("6 playing"));
        assertTrue(Emulator.pressOn(-6, 5000) && Emulator.waitFor(7, 2, 2000));
        assertEquals("pause stops it", "6 none", music());
        assertTrue(Emulator.pressOn(-7, 5000) && Emulator.waitFor(7, 0, 2000));
        assertEquals("resume", "6 playing", waitMusic("6 playing"));
    }

    @Test
    public void t4MissingTrackIsSkipped() throws Exception {
        Object audio = Emulator.get("audio");
        Object none = Emulator.call(audio, "load", "/data/music/music_10.mid", 1);
        assertNull(none);
        // Starting the null result of a missing file must leave the current stage track as it was.
        Emulator.call(audio, "start", none, 1, 1, -1, 1);
        assertEquals("6 playing", music());
    }
}
