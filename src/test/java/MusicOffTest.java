/*
 * Answers the sound prompt with the right soft key and checks that track 8 on the title and story
 * screens and track 6 in stage 0 each become current but stay unstarted, muted and held, using
 * MusicTest's reader of the audio state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Sound off at the prompt: tracks still change, but none is started. */
public class MusicOffTest {

    @Test
    public void noAtThePromptKeepsEveryTrackSilent() throws Exception {
        Emulator.start();
        assertTrue(Emulator.waitFor(21, -1, 15000));
        assertTrue(Emulator.pressOn(-7, 5000) && Emulator.waitFor(4, 1, 5000));
        assertEquals("8 muted held", MusicTest.waitMusic("8 muted held"));
        // Waits up to 3 s (150 × 20 ms) for var 73 to reach 1, which SaveTest's title helper
        // treats as the title accepting keys.
        for (int i = 0; i < 150 && Emulator.var(73) != 1; i++) {
            Thread.sleep(20);
        }
        TitleMenuTest.open(0);
        assertTrue(Emulator.waitFor(4, 18, 10000));
        assertEquals("story", "8 muted held", MusicTest.waitMusic("8 muted held"));
        assertTrue(Emulator.pressOn(48, 5000) && Emulator.waitFor(7, 0, 3000));
        assertEquals("6 muted held", MusicTest.waitMusic("6 muted held"));
    }
}
