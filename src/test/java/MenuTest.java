/*
 * Drives the menu screens with Emulator's key presses and checks them by the state number the game
 * reports and by statics read back, such as the options, the save slot and the menu selection.
 * Every test starts at the main menu (22); newGame, shared with GameTest, fills slot 0 with a
 * chosen name.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The screens of the menus, driven with keys from the main menu. */
public class MenuTest {
    @Before
    public void atTheMainMenu() throws Exception {
        Emulator.mainMenu();
    }

    @Test
    public void theBootReachesTheMainMenu() throws Exception {
        assertEquals(22, Emulator.state());
        // "Continue" is there once a slot is used.
        java.util.Vector items = new java.util.Vector(java.util.Arrays.asList((String[]) Emulator.get("menuItems")));
        items.remove("Continue");
        assertEquals(java.util.Arrays.asList(new String[] { "New game", "Records", "Options", "Help", "About", "Exit" }), items);
    }

    @Test
    public void anOptionChangesAndSurvivesARestartOfTheGame() throws Exception {
        Emulator.open("Options");
        assertEquals(27, Emulator.waitFor(27));
        // Two DOWNs then SELECT change difficulty to 1.
        Emulator.press(Emulator.DOWN, 2);
        Emulator.press(Emulator.SELECT);
        assertEquals(1, Emulator.getInt("difficulty"));
        // The label and the value just set both stay in view.
        assertEquals(2, Emulator.getInt("visibleLines"));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(22, Emulator.waitFor(22));
        // A new start reads what leaving the options saved.
        Emulator.set("difficulty", Integer.valueOf(0));
        Emulator.restart();
        assertEquals(1, Emulator.getInt("difficulty"));
    }

    @Test
    public void helpAboutAndTheScoresOpenAndGoBack() throws Exception {
        Emulator.open("Help");
        assertEquals(28, Emulator.waitFor(28));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(22, Emulator.waitFor(22));
        Emulator.open("About");
        assertEquals(29, Emulator.waitFor(29));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(22, Emulator.waitFor(22));
        // Records (51) leads on SELECT to state 24, and each RIGHT_SOFT steps back one screen, to
        // 51 then 22.
        Emulator.open("Records");
        assertEquals(51, Emulator.waitFor(51));
        Emulator.press(Emulator.SELECT);
        assertEquals(24, Emulator.waitFor(24));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(51, Emulator.waitFor(51));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(22, Emulator.waitFor(22));
    }

    /** New game: slot 0, the second character, then the name typed on the keyboard. */
    static void newGame(String name) throws Exception {
        Emulator.open("New game");
        // Slot choice is state 48; when SELECT there brings a confirmation (33), a second SELECT
        // accepts it before the character pick (47).
        assertEquals(48, Emulator.waitFor(48));
        Emulator.frames(10);
        Emulator.press(Emulator.SELECT);
        if (Emulator.state() == 33) {
            Emulator.press(Emulator.SELECT);
        }
        assertEquals(47, Emulator.waitFor(47));
        Emulator.frames(20);
        // (4 - pickIndex) % 3 gives 1, 0 or 2 presses for pickIndex 0, 1 or 2, landing a three-way
        // choice that steps right on index 1, the character the save test expects.
        Emulator.press(Emulator.RIGHT, (4 - Emulator.getInt("pickIndex")) % 3);
        Emulator.press(Emulator.SELECT);
        assertEquals(49, Emulator.waitFor(49));
        Emulator.frames(10);
        for (int i = 0; i < name.length(); i++) {
            // letterIndex is set straight to the letter's offset from 'A', 'B' giving 1, and
            // SELECT types it.
            Emulator.set("letterIndex", Integer.valueOf(name.charAt(i) - 'A'));
            Emulator.press(Emulator.SELECT);
        }
        // The closing SELECT accepts the name and leaves 49; with no letters typed the screen
        // stays at 49.
        Emulator.press(Emulator.DOWN, 4);
        Emulator.press(Emulator.RIGHT, 9);
        Emulator.press(Emulator.SELECT);
    }

    @Test
    public void aNewGameTakesANameAndReachesTheLevelSelectWithTheSlotSaved() throws Exception {
        newGame("AB");
        assertEquals(45, Emulator.waitFor(45));
        assertEquals("AB", new String(((char[][]) Emulator.get("slotNames"))[0]).trim());
        assertEquals(1, ((byte[]) Emulator.get("slotCharacters"))[0]);
        // The record store holds the slot: in use, the character, then the name.
        byte[] saved = (byte[]) Emulator.call("GameUtil", "loadSave", 6, 1);
        assertArrayEquals(new byte[] { 1, 1, 0, 'A', 0, 'B' }, new byte[] { saved[0], saved[1], saved[2], saved[3], saved[4], saved[5] });
    }

    @Test
    public void continueLoadsTheSavedSlot() throws Exception {
        newGame("CD");
        assertEquals(45, Emulator.waitFor(45));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(22, Emulator.waitFor(22));
        // What the game holds is lost, as in a new start; the slot is read back from the store.
        ((char[][]) Emulator.get("slotNames"))[0][0] = 'X';
        Emulator.set("characterIndex", Integer.valueOf(0));
        Emulator.open("Continue");
        assertEquals(52, Emulator.waitFor(52));
        Emulator.frames(10);
        Emulator.press(Emulator.SELECT);
        assertEquals(45, Emulator.waitFor(45));
        assertEquals("CD", new String(((char[][]) Emulator.get("slotNames"))[0]).trim());
        assertEquals(1, Emulator.getInt("characterIndex"));
    }

    @Test
    public void anEmptyNameIsNotAccepted() throws Exception {
        char[] before = (char[]) ((char[][]) Emulator.get("slotNames"))[0].clone();
        // An empty name types no letter before the closing SELECT.
        newGame("");
        Emulator.frames(5);
        assertEquals(49, Emulator.state());
        assertArrayEquals(before, ((char[][]) Emulator.get("slotNames"))[0]);
    }

    @Test
    public void eachPressIsSeenOnExactlyOneFrame() throws Exception {
        Object canvas = Emulator.get("canvas");
        java.lang.reflect.Method down = canvas.getClass().getDeclaredMethod("keyPressed", new Class[] { int.class });
        down.setAccessible(true);
        // DOWN goes down and is never released: wasKeyPressed(128) is true on the next frame only,
        // and frameStamp, which open() reads as the menu position, stays 1, so the held key does
        // not step again.
        down.invoke(canvas, new Object[] { Integer.valueOf(Emulator.DOWN) });
        Emulator.frames(1);
        assertTrue(((Boolean) Emulator.call("GameUtil", "wasKeyPressed", 128)).booleanValue());
        assertEquals(1, Emulator.getInt("frameStamp"));
        Emulator.frames(1);
        assertFalse(((Boolean) Emulator.call("GameUtil", "wasKeyPressed", 128)).booleanValue());
        assertEquals(1, Emulator.getInt("frameStamp"));
    }

    @Test
    public void backReturnsToTheMenuEntryItLeftFrom() throws Exception {
        Emulator.open("About");
        assertEquals(29, Emulator.waitFor(29));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(22, Emulator.waitFor(22));
        assertEquals("About", Emulator.call("GameUtil", "getSelectedText"));
    }

    @Test
    public void theMenuWrapsAroundAtBothEnds() throws Exception {
        // UP from New game goes to Exit, and DOWN from Exit back to New game.
        Emulator.press(Emulator.UP);
        assertEquals("Exit", Emulator.call("GameUtil", "getSelectedText"));
        Emulator.press(Emulator.DOWN);
        assertEquals("New game", Emulator.call("GameUtil", "getSelectedText"));
    }

    @Test
    public void aLoadTakesElevenFramesThenRequestsItsNextState() throws Exception {
        // startGame(1, 29) starts a load from the main menu: after 10 frames the state is still
        // 22, and the 11th requests 29.
        Emulator.call("GameUtil", "startGame", 1, 29);
        Emulator.frames(10);
        assertEquals(22, Emulator.state());
        Emulator.frames(1);
        assertEquals(29, Emulator.waitFor(29));
    }
}
