import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The sprites, the fonts and the resource data, as the game loads them. */
public class DataTest {
    @BeforeClass
    public static void boot() throws Exception {
        Emulator.mainMenu();
    }

    @Test
    public void aSpriteFromAShippedSectionAnimatesFinishesAndHasTheBoundsOfItsData() throws Exception {
        Object sprite = Emulator.make("Sprite");
        Emulator.call(sprite, "load", 5, 0);
        // sections.txt: section 5, animation 1 is 16 100 208 200, three frames of 100 ms.
        Emulator.call(sprite, "setAnimation", 1, 0, false);
        Emulator.call(sprite, "update", 150);
        assertFalse(((Boolean) Emulator.call(sprite, "isFinished")).booleanValue());
        Emulator.call(sprite, "update", 200);
        assertTrue(((Boolean) Emulator.call(sprite, "isFinished")).booleanValue());
        Emulator.call(sprite, "update");
        assertArrayEquals(new int[] { 16, 100, 223, 299 }, (int[]) Emulator.field("Sprite", "bounds").get(null));
    }

    @Test(timeout = 10000)
    public void aFontMeasuresAndWrapsAsTheTextLayoutNeeds() throws Exception {
        Object font = Emulator.field("Sound", "textFont").get(null);
        int a = ((Integer) Emulator.call(font, "charWidth", Character.valueOf('a'))).intValue();
        assertTrue(a > 0);
        assertEquals(3 * a, ((Integer) Emulator.call(font, "stringWidth", "aaa")).intValue());
        // '\n' ends a line, a trailing '\n' opens none, '\u000b' stays first and measures 0,
        // and a line too wide breaks at its last space.
        char[][] rows = (char[][]) Emulator.call(font, "wrapText", "\u000baa\naaa aaa\n", Integer.valueOf(5 * a));
        assertEquals("\u000baa\naaa aaa\n", new String(rows[0]));
        assertArrayEquals(new char[] { 0, 4, 8 }, rows[1]);
        assertArrayEquals(new char[] { 3, 3, 3 }, rows[2]);
        assertArrayEquals(new char[] { (char) (2 * a), (char) (3 * a), (char) (3 * a) }, rows[3]);
        // The text box's wrap: a word exactly as wide as the box fills a line of its own.
        Emulator.call("GameUtil", "wrapText", "aaa aaaa", 4 * a, 55, Emulator.make("Sprite"));
        assertEquals(2, Emulator.getInt("wrappedLineCount"));
        assertEquals("aaaa", ((String[]) Emulator.get("wrappedLines"))[1]);
    }

    @Test
    public void theHeaderAStringAndASectionLoadByTheirIds() throws Exception {
        assertArrayEquals(new String[] { "English" }, (String[]) Emulator.get("bankPaths"));
        assertEquals("Loading...", Emulator.call("GameUtil", "readString", 570360093));
        assertNotNull(Emulator.call("GameUtil", "openResource", 50332165 + 63));
        Emulator.call("GameUtil", "unloadSection", 63, 0);
        assertFalse(((boolean[]) Emulator.get("sectionLoaded"))[63]);
        Emulator.call("GameUtil", "loadSection", 63, 0);
        assertTrue(((boolean[]) Emulator.get("sectionLoaded"))[63]);
        // Its frame 1 is a 12 x 12 tile.
        assertEquals(12 << 16 | 12, ((Integer) Emulator.call("GameUtil", "packCoords", Integer.valueOf(((short[][][]) Emulator.get("groupFirst"))[63][1][0]))).intValue());
    }
}
