/*
 * Exercises Exit on the main menu: the confirmation (state 33) is first declined, returning to the
 * main menu (22), then accepted, reaching state 42 and ending the frame loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        Emulator.mainMenu();
        Emulator.open("Exit");
        assertEquals(33, Emulator.waitFor(33));
        // DOWN then SELECT declines; the second visit accepts with SELECT alone.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
        assertEquals(22, Emulator.waitFor(22));
        Emulator.open("Exit");
        assertEquals(33, Emulator.waitFor(33));
        Emulator.press(Emulator.SELECT);
        assertEquals(42, Emulator.waitFor(42));
        Emulator.frames(1);
        assertNull("the frame loop stopped", Emulator.get("gameThread"));
    }
}
