import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void theGameStartedBehindTheCheckReachesItsFirstState() throws Exception {
        assertNotNull("the MIDlet started", Emulator.start());
        assertEquals(5, Emulator.waitFor("currentScreen2", 5, 10000));
    }
}
