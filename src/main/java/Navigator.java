/**
 * The level progress GameUtil reads: four areas of three levels, each level one of the three
 * mini-games, with the sections it loads and its music.
 */
public final class Navigator {
    /** Per area: -1 locked, else the number of levels cleared. */
    public static final int[] stars = { 0, -1, -1, -1 };

    public static final int[] levelSizes = { 3, 3, 3, 3 };

    /** The area shown in the level select. */
    public static int currentLevel;

    /** area * 3 + level. */
    public static int levelIndex;

    /** Section and entry pairs each level loads, by level index. */
    public static final int[] levelStarts = { 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40 };

    public static final int[] levelFlags = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };

    public static final int[] levelCounts = { 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11 };

    public static final int[] levelCodes = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /** Music ids, type 0x0B000000. */
    public static final int[] trackIds = { 184549687, 184549688 };

    public static int trackIndex;

    public static final int[] playerStates = { -1, -1, -1, -1 };

    static void clear() {
        trackIndex = 0;
    }

    /** The stage and the music of the level at levelIndex: the three stages in turn. */
    static void computeLevels() {
        BaseCanvas.stageId = 15 + levelIndex % 3;
        trackIndex = levelIndex % 2;
    }

    static void loadLevel(int slot) {
        for (int p = 0; p < 4; p++) {
            stars[p] = GameUtil.slotStars[slot][p];
            playerStates[p] = GameUtil.slotPlayerStates[slot][p];
        }
    }

    static void storeLevel(int slot) {
        for (int p = 0; p < 4; p++) {
            GameUtil.slotStars[slot][p] = (byte) stars[p];
            GameUtil.slotPlayerStates[slot][p] = (byte) playerStates[p];
        }
    }

    static void flushAll() {
        GameUtil.saveSlots();
    }
}
