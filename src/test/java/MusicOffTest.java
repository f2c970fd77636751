import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Sound off at the prompt: tracks still change, but none is started. */
public class MusicOffTest {

    @Test
    public void noAtThePromptKeepsEveryTrackSilent() throws Exception {
        Emulator.start();
        assertTrue(Emulator.waitFor(21, -1, 15000));
        Emulator.press(-7);
        assertTrue(Emulator.waitFor(4, 1, 5000));
        assertEquals("8 muted held", MusicTest.waitMusic("8 muted held"));
        Emulator.call(Emulator.screen, "playStageMusic");
        assertEquals("6 muted held", MusicTest.music());
    }
}
