import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    /** The MIDlet starts on the splash screen and moves on by itself to the slides and loading. */
    @Test
    public void leavesSplashByItself() throws Exception {
        Emulator.start();
        // The splash may already have handed over to the slides when the state is first read.
        assertTrue("splash", Emulator.state() == 0 || Emulator.state() == 25);
        assertTrue("slides", Emulator.waitFor(25, -1, 5000));
        assertTrue("loading", Emulator.waitFor(1, -1, 5000));
    }
}
