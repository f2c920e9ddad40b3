import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** The game as the MIDlet starts it, on its own frame thread. */
public class StartTest {
    @Test
    public void theGameStartedBehindTheCheckReachesItsFirstState() throws Exception {
        assertNotNull("the MIDlet started", Emulator.start());
        long end = System.currentTimeMillis() + 10000;
        while (Emulator.state() != 5 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertEquals(5, Emulator.state());
    }
}
