/*
 * Plays the three mini-games through Emulator's keys and 64 ms frames, from the level select (45)
 * into play (101) and back, and checks each round's score against a formula built from the playing
 * screen's own fields. A setup before every test reaches the level select with a seeded random
 * source and the top two high scores at zero, so score() reads the last round. start opens a
 * level, each game's loop presses when a target is in reach, and finish returns to the level
 * select. The remaining tests check pausing, quitting and the scoring, timing, box and drawing
 * helpers directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The three mini-games, played with keys from the level select to their result. */
public class GameTest {
    @Before
    public void atTheLevelSelect() throws Exception {
        Emulator.mainMenu();
        // A fixed seed makes the game's draws from this source repeat from run to run.
        Emulator.set("random", new java.util.Random(7));
        // The emulator starts once per test run, so slot 0 may already hold a game from an earlier
        // test; a new one is made only when it is empty.
        if (!((boolean[]) Emulator.get("slotUsed"))[0]) {
            MenuTest.newGame("P");
        } else {
            Emulator.open("Continue");
            Emulator.waitFor(52);
            Emulator.frames(10);
            Emulator.press(Emulator.SELECT);
        }
        assertEquals(45, Emulator.waitFor(45));
        // The high-score table at zero: a round's score lands in slot 0, which score() reads.
        int[] table = (int[]) Emulator.get("highScores");
        table[0] = table[1] = 0;
    }

    static int[] stars() throws Exception {
        // Read and written in place: index 0 is the first area's progress, raised by start to open
        // a level and by clearing one.
        return (int[]) Emulator.field("Navigator", "stars").get(null);
    }

    /** The playing stage's own field. */
    static int stage(String name) throws Exception {
        // getDeclaredField looks only at the screen's own class, not its superclasses, and throws
        // when the current screen lacks the field, so these reads belong inside a round.
        Object screen = Emulator.get("currentScreen");
        Field f = screen.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(screen);
    }

    static Object stageObject(String name) throws Exception {
        Object screen = Emulator.get("currentScreen");
        Field f = screen.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(screen);
    }

    static long phaseTime() throws Exception {
        return ((Long) Emulator.call("BaseCanvas", "getPhaseTime")).longValue();
    }

    /** Opens level (0..2 of the first area) and waits for its play. */
    static void start(int level) throws Exception {
        // Raising stars()[0] to level makes it selectable; DOWN is then pressed level - listIndex
        // times, so from listIndex 0 level 2 takes two presses, and a negative count presses
        // nothing.
        stars()[0] = Math.max(stars()[0], level);
        Emulator.press(Emulator.DOWN, level - Emulator.getInt("listIndex"));
        Emulator.press(Emulator.SELECT);
        assertEquals(101, Emulator.waitFor(101));
    }

    /** Runs the round out, then waits for the result and leaves with a held key. */
    static int finish() throws Exception {
        // At most 600 frames, about 38 s of game time, for the result to show.
        for (int i = 0; i < 600 && !((Boolean) Emulator.call("BaseCanvas", "isResultShown")).booleanValue(); i++) {
            Emulator.frames(1);
        }
        // SELECT goes down without a release and one frame runs with it held; the press that
        // follows downs and releases it again before the wait for the level select.
        Object canvas = Emulator.get("canvas");
        java.lang.reflect.Method down = canvas.getClass().getDeclaredMethod("keyPressed", new Class[] { int.class });
        down.setAccessible(true);
        down.invoke(canvas, new Object[] { Integer.valueOf(Emulator.SELECT) });
        Emulator.frames(1);
        Emulator.press(Emulator.SELECT);
        return Emulator.waitFor(45);
    }

    static int score() throws Exception {
        // With both slots zeroed before the round, the round's score, 0 or more, ends on top.
        return ((int[]) Emulator.get("highScores"))[0];
    }

    /**
     * Plays the aiming game to its end: the first lane shoots when its aim crosses the target at
     * (66, 179), angle 62..76, and once, if wide is set, far from it; the second lane shoots at its
     * target (170, 179), angle 108..119. Returns whether the wide shot was made.
     */
    static boolean aim(boolean wide) throws Exception {
        // missed limits the wide shot to one per round.
        boolean missed = false;
        while (!((Boolean) Emulator.call("BaseCanvas", "isTimeUp")).booleanValue()) {
            // Only phase 2 of the first lane is acted on; press runs one frame and frames(3) three
            // more before the counter is read.
            if (stage("phase") == 2) {
                int angle = stage("angle");
                // The wide shot is taken the first time the aim is below 45, far outside 62..76,
                // and must add exactly one miss.
                if (wide && !missed && angle < 45) {
                    int misses = stage("missCount");
                    Emulator.press(Emulator.LEFT);
                    Emulator.frames(3);
                    assertEquals(misses + 1, stage("missCount"));
                    missed = true;
                } else if (angle >= 62 && angle <= 76) {
                    int hits = stage("hits");
                    Emulator.press(Emulator.LEFT);
                    Emulator.frames(3);
                    assertEquals(hits + 1, stage("hits"));
                }
            }
            // The second lane fires with RIGHT whenever its aim is in range; its hits are not
            // checked.
            if (stage("phase2") == 2 && stage("angle2") >= 108 && stage("angle2") <= 119) {
                Emulator.press(Emulator.RIGHT);
            }
            if (stage("phase") == 7) {
                Emulator.press(Emulator.SELECT);
            }
            Emulator.frames(1);
        }
        return missed;
    }

    @Test
    public void theAimingGameScoresAHitForAShotAtTheTargetAndThirteenOffForAMiss() throws Exception {
        start(0);
        assertTrue(aim(true));
        // Read before finish leaves play. For example 1 miss, bonus 2, 3 target hits and 2 hits
        // give 100 - 13 + 10 - 15 = 82.
        int expected = 100 - 13 * stage("missCount") + 5 * stage("bonus") - 15 * Math.max(0, stage("targetHits") - stage("hits"));
        assertEquals(45, finish());
        // The same 0..100 clamp that clampScore applies.
        assertEquals(Math.max(0, Math.min(100, expected)), score());
    }

    @Test
    public void clearingALevelOpensTheNextAndSurvivesARestart() throws Exception {
        // With progress 0 only level 0 is open; clearing it must raise progress to 1, and a DOWN
        // then reaching listIndex 1 shows the next level can be chosen.
        stars()[0] = 0;
        start(0);
        aim(false);
        assertEquals(45, finish());
        assertEquals(1, stars()[0]);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, Emulator.getInt("listIndex"));
        // A new start, then continue: the progress comes back from the slot's store.
        stars()[0] = 0;
        Emulator.restart();
        Emulator.mainMenu();
        Emulator.open("Continue");
        Emulator.waitFor(52);
        Emulator.frames(10);
        Emulator.press(Emulator.SELECT);
        assertEquals(45, Emulator.waitFor(45));
        assertEquals(1, stars()[0]);
    }

    @Test
    public void theRulesBeneath() throws Exception {
        // -5 gives 0, 150 gives 100, 55 is kept.
        assertEquals(0, ((Integer) Emulator.call("BaseCanvas", "clampScore", -5)).intValue());
        assertEquals(55, ((Integer) Emulator.call("BaseCanvas", "clampScore", 55)).intValue());
        assertEquals(100, ((Integer) Emulator.call("BaseCanvas", "clampScore", 150)).intValue());
        // Each pair straddles a grade boundary: grades rise at 40, 60, 75 and 90, so 39 is grade 0
        // and 90 grade 4.
        int[] scores = { 39, 40, 59, 60, 74, 75, 89, 90 };
        int[] grades = { 0, 1, 1, 2, 2, 3, 3, 4 };
        for (int i = 0; i < scores.length; i++) {
            assertEquals("grade of " + scores[i], grades[i], ((Integer) Emulator.call("BaseCanvas", "gradeFor", scores[i])).intValue());
        }
        // The round clock runs only from the entry into play, and stops when the time is up.
        Emulator.call("BaseCanvas", "prepareScene", 2);
        // 500 ms before play adds nothing; after handleState(101), 1500 ms reads 1500 and the time
        // is not up, 600 more make it up at 2100, and a further 600 leave 2100.
        Emulator.call("BaseCanvas", "updateTimer", 500);
        assertEquals(0L, phaseTime());
        Emulator.call(Emulator.make("GameScene2"), "handleState", 101);
        Emulator.call("BaseCanvas", "updateTimer", 1500);
        assertEquals(1500L, phaseTime());
        assertTrue(!((Boolean) Emulator.call("BaseCanvas", "isTimeUp")).booleanValue());
        Emulator.call("BaseCanvas", "updateTimer", 600);
        assertTrue(((Boolean) Emulator.call("BaseCanvas", "isTimeUp")).booleanValue());
        Emulator.call("BaseCanvas", "updateTimer", 600);
        assertEquals(2100L, phaseTime());
        Emulator.call("BaseCanvas", "releaseStage");
        // The high-score table keeps the two best, the better on top.
        int[] table = (int[]) Emulator.get("highScores");
        // Traced: 100 gives 100 over 0; 25 takes the second slot; the second 25 changes nothing;
        // 60 pushes 25 out; 120 goes on top, moving 100 down and dropping 60.
        int[] results = { 100, 25, 25, 60, 120 };
        int[][] tables = { { 100, 0 }, { 100, 25 }, { 100, 25 }, { 100, 60 }, { 120, 100 } };
        for (int i = 0; i < results.length; i++) {
            Emulator.call("GameUtil", "insertHighScore", results[i], "AB");
            assertEquals("after " + results[i], tables[i][0] + " over " + tables[i][1], table[0] + " over " + table[1]);
        }
        // A box is given as left, right, top, bottom; a point in its x range but above or below it is
        // outside and touches no side.
        assertTrue(((Boolean) Emulator.call("GameUtil", "isInsideBox", 66, 179, 60, 70, 170, 190)).booleanValue());
        assertTrue(!((Boolean) Emulator.call("GameUtil", "isInsideBox", 66, 100, 60, 70, 170, 190)).booleanValue());
        assertEquals(5, ((Integer) Emulator.call("GameUtil", "hitSide", 105, 5, 1, 100, 0, 10, 10)).intValue());
        assertEquals(0, ((Integer) Emulator.call("GameUtil", "hitSide", 105, 50, 1, 100, 0, 10, 10)).intValue());
        // A gradient and a flash are drawn where they are placed.
        Image image = Image.createImage(100, 60);
        Class type = Emulator.type("GameUtil");
        type.getMethod("paintGradient", new Class[] { Graphics.class, int.class, int.class, int.class, int.class, int[][].class })
                .invoke(null, new Object[] { image.getGraphics(), 50, 0, 20, 10, new int[][] { { 255, 0, 0 }, { 255, 0, 0 } } });
        Emulator.call("GameUtil", "setupTween", 30, 40, 5, 5, 0, 0, 0, 0, 0, 0, 0);
        type.getMethod("paintFlash", new Class[] { Graphics.class }).invoke(null, new Object[] { image.getGraphics() });
        int[] pixels = new int[4];
        int[][] at = { { 20, 5 }, { 60, 5 }, { 12, 12 }, { 32, 42 } };
        for (int i = 0; i < at.length; i++) {
            // With offset i each 1 x 1 sample lands in pixels[i].
            image.getRGB(pixels, i, 1, at[i][0], at[i][1], 1, 1);
        }
        assertEquals("white, red, white, the flash", "ffffff ff0000 ffffff b9bc72",
                Integer.toHexString(pixels[0] & 0xffffff) + " " + Integer.toHexString(pixels[1] & 0xffffff) + " "
                        + Integer.toHexString(pixels[2] & 0xffffff) + " " + Integer.toHexString(pixels[3] & 0xffffff));
    }

    @Test
    public void theMarkerGameScoresTheShotsInsideTheBand() throws Exception {
        start(1);
        int shots = 0;
        while (!((Boolean) Emulator.call("BaseCanvas", "isTimeUp")).booleanValue() && stage("state") != 6) {
            if (stage("state") == 2) {
                int[][] entities = (int[][]) stageObject("entities");
                // The entity's second entry keeps 10 fraction bits, so >> 10 turns 128000 into
                // 125.
                int y = entities[stage("spawnIndex")][1] >> 10;
                // Inside the band 95..155 around 125 a shot hits; the first shot waits for it.
                if (Math.abs(y - 125) <= 20) {
                    int hits = stage("hitCount");
                    // press runs the frame, so the hit must already be counted.
                    Emulator.press(Emulator.SELECT);
                    assertEquals(hits + 1, stage("hitCount"));
                    shots++;
                }
            }
            Emulator.frames(1);
        }
        assertEquals(0, stage("missCount"));
        // For example no misses, 5 hits and 4 spawns give 100 + 20 - 40 = 80; 6 or more spawns
        // cost nothing.
        int expected = 100 - 25 * stage("missCount") + 4 * stage("hitCount") - 20 * Math.max(0, 6 - stage("spawnCount"));
        assertEquals(45, finish());
        assertEquals(Math.max(0, Math.min(100, expected)), score());
        assertTrue(shots > 0);
    }

    @Test
    public void theCatchingGameScoresItsCatchesAndItsSwing() throws Exception {
        start(2);
        // swung ends the scan after the first swing, so a round has one.
        boolean swung = false;
        while (!((Boolean) Emulator.call("BaseCanvas", "isTimeUp")).booleanValue()) {
            Emulator.frames(1);
            int[][] fires = (int[][]) stageObject("fires");
            for (int i = 0; i < 3 && !swung; i++) {
                // A thrown thing entering the ring around the button (10, 142), radius 78, is hit
                // by the swing: a yellow one (19, 21) scores 1, any other costs 20.
                int d = (int) Math.sqrt((fires[i][0] - 10) * (fires[i][0] - 10) + (fires[i][1] - 142) * (fires[i][1] - 142));
                // The int cast truncates the distance, so the ring taken is 79..91 units out; the
                // other checks are the fire's row entries and the character's state, as given.
                if (fires[i][2] != 0 && fires[i][9] == 1 && fires[i][12] == 0 && d > 78 && d < 92 && stage("charState") == 1) {
                    int kind = fires[i][8];
                    // press plus five frames give the swing six frames before shot and miss are
                    // read.
                    Emulator.press(Emulator.SELECT);
                    Emulator.frames(5);
                    boolean yellow = kind == 19 || kind == 21;
                    assertEquals(yellow ? 1 : 0, stage("shot"));
                    assertEquals(yellow ? 0 : 1, stage("miss"));
                    swung = true;
                }
            }
        }
        assertTrue(swung);
        // For example 2 caught, no miss and 1 shot give 100 - 30 + 1 = 71.
        int expected = 100 - 15 * stage("caught") - 20 * stage("miss") + stage("shot");
        assertEquals(45, finish());
        assertEquals(Math.max(0, Math.min(100, expected)), score());
    }

    @Test
    public void pausingDoesNotCountThePausedTime() throws Exception {
        // Ten frames into play LEFT_SOFT opens the pause menu (32); the clock must then stay put
        // for 50 frames.
        start(0);
        Emulator.frames(10);
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(32, Emulator.waitFor(32));
        long dialogShowing = phaseTime();
        Emulator.frames(50);
        assertEquals(dialogShowing, phaseTime());
        // The pause menu opens on Resume, so SELECT returns to play, where the clock moves again.
        assertEquals("Resume", Emulator.call("GameUtil", "getSelectedText"));
        Emulator.press(Emulator.SELECT);
        assertEquals(101, Emulator.waitFor(101));
        Emulator.frames(10);
        assertTrue(phaseTime() > dialogShowing);
    }

    @Test
    public void quittingFromThePauseMenuReturnsToTheLevelSelectWithoutAResult() throws Exception {
        // Score and progress are kept first; quitting must change neither.
        int before = score();
        int[] starsBefore = (int[]) stars().clone();
        start(0);
        Emulator.frames(10);
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(32, Emulator.waitFor(32));
        // One UP from Resume selects Quit, as Emulator.mainMenu also relies on.
        Emulator.press(Emulator.UP);
        assertEquals("Quit", Emulator.call("GameUtil", "getSelectedText"));
        Emulator.press(Emulator.SELECT);
        assertEquals(33, Emulator.waitFor(33));
        Emulator.press(Emulator.SELECT);
        assertEquals(45, Emulator.waitFor(45));
        assertEquals(before, score());
        assertEquals(starsBefore[0], stars()[0]);
    }
}
