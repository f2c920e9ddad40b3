import javax.microedition.lcdui.Graphics;

/**
 * Base of the stage screens (the mini-games): the lifecycle GameUtil drives, the round clock,
 * the result banner and the statics every screen calls.
 */
public abstract class BaseCanvas {
    public static int stageId;

    public static Sprite effect = new Sprite();

    public static Sprite transition = new Sprite();

    private static int duration;

    private static long phaseTime;

    private static boolean running;

    private static boolean result;

    private static boolean resultShown;

    private static Sprite banner;

    private static SoundPlayer emitter;

    public abstract boolean init();

    public abstract void draw(Graphics g);

    /** Returns 101 to stay, else the next state. */
    public abstract int update(int elapsedMs);

    public abstract void release();

    public abstract void onKey(int key);

    /** Entering 101, after 100 or back from the pause menu, starts or resumes the round clock. */
    public void handleState(int state) {
        if (state == 101) {
            running = true;
        }
    }

    /** Sets the round length and resets every per-round static. */
    public static void prepareScene(int seconds) {
        duration = seconds * 1000;
        phaseTime = 0;
        running = false;
        result = false;
        resultShown = false;
    }

    /** The mini-game level, 1..5: the level picked in the level select plus the difficulty. */
    public static int getLevel() {
        return Math.min(5, Navigator.levelIndex % 3 + 1 + GameUtil.difficulty);
    }

    public static void updateTimer(int ms) {
        if (running && !isTimeUp()) {
            phaseTime += ms;
        }
        if (result && GameUtil.updateDialog(ms)) {
            resultShown = true;
        }
    }

    public static long getPhaseTime() {
        return phaseTime;
    }

    public static boolean isRunning() {
        return running;
    }

    public static boolean isTimeUp() {
        return phaseTime >= duration;
    }

    public static boolean hasResult() {
        return result;
    }

    public static boolean isResultShown() {
        return resultShown;
    }

    public static void showResult(int grade) {
        result = true;
        if (banner == null) {
            banner = new Sprite();
            banner.load(6, 0);
            emitter = new SoundPlayer(6, 0, 5, 4, 2);
        }
        GameUtil.startDialog(banner, emitter, grade);
    }

    public static int gradeFor(int score) {
        Particles grade = new Particles();
        grade.tierCount = 4;
        GameUtil.updateTier(score, grade);
        return grade.tier;
    }

    /** Records the result and returns the state to go to: the level select. */
    public static int submitScore(int score, boolean save) {
        int area = Navigator.levelIndex / 3;
        int level = Navigator.levelIndex % 3;
        if (gradeFor(score) >= 2) {
            Navigator.stars[area] = Math.max(Navigator.stars[area], level + 1);
            if (level + 1 == Navigator.levelSizes[area] && area + 1 < Navigator.stars.length && Navigator.stars[area + 1] < 0) {
                Navigator.stars[area + 1] = 0;
            }
        }
        GameUtil.insertHighScore(score, new String(GameUtil.slotNames[GameUtil.slotIndex]).trim());
        if (save) {
            GameUtil.saveSlots();
            GameUtil.saveHighScore();
        }
        return 45;
    }

    /** Leaves the stage for target, through a reload of the menus. */
    public static int changeState(int target) {
        GameUtil.switchScreen(2, target);
        return 46;
    }

    /** True only in demo mode, once the result has been shown. */
    public static boolean isSkipRequested() {
        return GameUtil.demoMode && resultShown;
    }

    /** Time left, then the result banner. */
    public static void drawOverlay(Graphics g) {
        long left = Math.max(0, duration - phaseTime);
        Sound.textLabel.drawText(g, String.valueOf((left + 999) / 1000), GameUtil.canvasWidth / 2, 2, Graphics.TOP | Graphics.HCENTER);
        GameUtil.paintDialog(g);
    }

    public static int clampScore(int score) {
        return Math.max(0, Math.min(100, score));
    }

    public static void drawTransition(Graphics g) {
        transition.setPosition(GameUtil.canvasWidth / 2, GameUtil.canvasHeight / 2);
        transition.draw(g);
    }

    /** Loading step 0..4 of a stage: picks the frame drawTransition shows. */
    public static void setLoadingFrame(int step) {
        transition.load(7, 0);
        transition.setAnimation(0, 0, false);
        transition.setFrame(step);
    }

    /** Releases the stage that was playing, if any. */
    public static void releaseStage() {
        if (GameUtil.currentScreen != null) {
            GameUtil.currentScreen.release();
            GameUtil.currentScreen = null;
        }
        running = false;
    }
}
