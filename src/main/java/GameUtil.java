import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Main game canvas; also runs as a Runnable.
 */
public final class GameUtil extends Canvas implements Runnable {
    /**
     * Only a few fields are per instance: this one, dimensions, and those from frameDelayMs down
     * to hashWords. Everything else is static, so every GameUtil shares it, including those held
     * in boardCells, childCanvases, otherCanvas and activeCanvas. A write through one instance is
     * seen by all of them.
     */
    private Image image;

    private int dimensions;

    /**
     * Static arrays and objects start as null, and static numbers and booleans start as 0 and
     * false, until something assigns them. Any read that can come before loading has to allow for
     * that.
     */
    private static String[] lines;

    private static String[] hintTexts;

    private static int wordCount;

    private static boolean loaded;

    private static int lineCount;

    private static int tickCounter;

    private static int fpsCounter;

    private static Sprite fontSprite;

    private static int frameTick;

    private static Sprite background;

    private static Sprite cache;

    private static int cursorX;

    private static int activeMenuId;

    private static int panelY2;

    public static boolean soundEnabled;

    private static int cursorX2;

    private static int dragOffset2;

    private static int[][] levelData;

    private static Sprite effects;

    private static int[][] particles;

    private static Sprite hudLayer;

    private static int animTick2;

    private static int cursorRow;

    private static int frameCount;

    private static int particleFrameEnd;

    private static int lastSelected;

    private static int lastAction;

    private static int flagFrame;

    private static int moveTargetY;

    private static int moveStepX;

    private static int moveStepY;

    private static int moveMode;

    private static int moveMajorAxis;

    private static int level;

    private static int scoreX;

    private static int scoreY;

    private static int bestScore;

    private static int comboCount;

    private static int score;

    private static Sprite[] bullets;

    private static Sprite background2;

    private static int bannerFrameA;

    private static int bannerFrameB;

    private static int bannerFrameC;

    private static int bannerFrameD;

    private static int bannerWidthA;

    private static int bannerWidthB;

    private static int gridRows;

    private static int[][] bestScores;

    private static int speedLevel;

    private static int gridCols;

    private static int maxLives;

    private static int bonusScore;

    private static int bonusLimit;

    private static int gridStart;

    private static int gridHeight;

    private static int comboCount2;

    private static int baseSpeed;

    private static int gridTimer;

    private static int spriteY;

    private static int spriteVelX;

    private static int coinsCollected;

    private static int roundIndex;

    private static int spriteKind;

    private static int spriteFriction;

    private static int spriteFields;

    private static boolean effectsActive;

    private static int[][] sprites;

    public static int[][] colorPalette;

    private static int flashX;

    private static int flashY;

    private static int flashWidth;

    private static int flashHeight;

    private static int tweenR;

    private static int tweenG;

    private static int tweenB;

    private static int targetR;

    private static int targetG;

    private static int targetB;

    private static int tweenStep;

    private static int stepDirR;

    private static int stepDirG;

    private static int stepDirB;

    private static int scrollX;

    private static int scrollY;

    private static int scrollWidth;

    private static int scrollHeight;

    private static int scrollStep;

    private static int scrollSpeed;

    private static int[] cellWidths;

    private static DialogScreen dialogScreen;

    private static Sprite bannerSprite;

    private static boolean paused;

    private static int[] colorTable;

    private static int[] cookTimes;

    private static int[] hintCounts;

    private static int[] hitBoxes;

    private static int[] scoreValues;

    private static int[] dishPrices;

    private static int[] slotUsed;

    private static DisplayHost canvas;

    /**
     * Public static fields can be replaced by any class. A new assignment changes the value for
     * every reader at once.
     */
    public static Game_TST_2P game;

    private static int currentPlayer;

    public static Thread[] threads;

    private static boolean debugMode;

    private static boolean dirty;

    private static boolean paused2;

    public static Display display;

    public static int canvasHeight;

    public static int canvasWidth;

    private static boolean canvasResizable;

    private static Image offscreenImage;

    private static String pendingMessage;

    /**
     * Millisecond timestamps go past the int range, so these timing fields are long and not int.
     */
    private static long frameStartMillis;

    private static long frameInterval;

    private static long accumulatedMillis;

    public static int frameCount2;

    public static int frameCounter;

    private static Thread gameThread;

    private static Thread loaderThread;

    private static String demoUrl;

    private static String highScoreLine;

    private static String lastSaveData;

    private static String demoMenuText;

    private static String cheatCode;

    private static int demoPlayLimit;

    private static int ammoCount;

    private static boolean autoFire;

    public static boolean demoMode;

    private static String demoModeFlag;

    private static String demoPageUrl;

    private static String saveSlot;

    private static String continueCode;

    private static boolean loading;

    public static boolean ignoreNotify;

    private static int sizeVariance;

    private static String versionString;

    private static boolean needsClear;

    private static long frameStartTicks;

    private static long frameDelta;

    public static byte[] flagBytes;

    private static byte defaultByte;

    public static byte emptyByte;

    private static boolean[] flagArray;

    public static byte[] fontBytes;

    public static char[][] slotNames;

    private static byte[][] animFrames;

    public static byte[][] ingredientNeeds;

    public static byte[][] ingredientStock;

    public static byte[] blockMap;

    private static byte[] flagData;

    public static byte blockSize;

    public static boolean musicEnabled;

    public static boolean musicOn;

    public static int difficulty;

    private static int currentMusicId;

    private static boolean hasSave;

    private static int pendingScene;

    private static Player player;

    private static byte[] sineTable;

    private static int[] arcTable;

    private static Random random;

    private static int[] pointerX;

    private static int[] bestTimes;

    private static String[] customerNames;

    private static boolean[] customerActive;

    private static int[] customerPatience;

    private static int[] customerOrder;

    private static int lastInputCount;

    private static int heldKeys;

    private static int fadeStep;

    private static int leftKeyCode;

    private static int rightKeyCode;

    private static int backKeyCode;

    public static boolean hardMode;

    private static Command leftCommand;

    private static Command rightCommand;

    private static char[] leftLabel;

    private static char[] rightLabel;

    private static char[] altLabel;

    private static GameUtil instance;

    private static Sprite activeMenu;

    private static Sprite activeDialog;

    private static int leftArrowX;

    private static int leftArrowY;

    private static int panelWidthB;

    private static int panelHeightB;

    private static int leftArrowIndex;

    private static int rightArrowIndex;

    private static int leftPriority;

    private static int rightPriority;

    /**
     * A static final field with no initializer here must be assigned exactly once while the class
     * is initialized. After that the reference stays fixed, but the array's elements can still be
     * written.
     */
    private static final char[] emptyChars;

    private static int arrowTimer;

    public static int passcode;

    private static int digitIndex;

    private static int dotCount;

    private static int originX;

    private static int originY;

    public static BaseCanvas currentScreen;

    private static boolean demoRunning;

    private static int cheatScore;

    private static String generatedName;

    private static int lastResourceSize;

    private static boolean localizationTest;

    private static boolean preloadMode;

    private static int loadIndex;

    private static boolean interrupted;

    private static int currentBank;

    private static int bankOffset;

    private static int[] bankEntryIds;

    private static int[] bankEntryOffsets;

    private static DataInputStream dataStream;

    private static byte[] lastResourceBytes;

    private static byte[] copyBuffer;

    private static Hashtable cacheTable;

    private static String[] bankNames;

    private static String[] bankPaths;

    private static int[] bankFlags;

    private static int[] resourceIndex;

    private static int activeBank;

    private static short[] levelSizes;

    private static byte[][] spriteData;

    private static byte[][] tileTypes;

    static GameUtil[][] boardCells;

    static short[] lookupShorts;

    static byte[] subIndexes;

    static byte[] flagBytes2;

    static int[] indexTable;

    private static short[] coordX;

    private static short[] coordY;

    private static short[] pairCounts;

    static short[][] pairFirst;

    static short[][] pairSecond;

    private static boolean[] sectionLoaded;

    private static short[] entryCounts;

    static byte[][] groupKinds;

    static short[][][] groupFirst;

    static int[][][] frameMap;

    private static short[] secondaryCounts;

    static byte[][] secondaryKinds;

    static short[][][] secondaryFirst;

    static int[][][] secondaryPacked;

    private static short[] tertiaryCounts;

    private static short[][] tertiaryKinds;

    static short[][][] tertiaryFirst;

    static int[][][] tertiaryScaled;

    private static byte[] flagCounts;

    private static boolean[][] entryLoaded;

    private static int[][][] entryBits;

    static byte[][] entryKinds;

    private static int finishedStep;

    private static int animTick;

    public static int selectedLevel;

    private static int[] levelIds;

    public static int currentPlayer2;

    public static int listIndex;

    public static int currentScreen2;

    private static boolean confirmShown;

    private static boolean confirmChosen;

    public static int confirmTarget;

    public static int confirmFallback;

    public static String confirmAction;

    private static int helpLinkIndex;

    private static String nextUrl;

    private static Vector itemList;

    private static int[] itemCounts;

    private static int bonusCounter;

    private static int[] itemPrices;

    private static String[] mainMenuItems;

    private static String[] confirmItems;

    private static String[] scoreItems;

    private static String[] levelItems;

    private static int scoreAccum;

    private static int boxX;

    private static int boxY;

    private static int boardX;

    private static int boardY;

    private static int barScale;

    private static int boardCenterX;

    private static int boardCenterY;

    private static GameUtil otherCanvas;

    private static GameUtil activeCanvas;

    private static GameUtil[] childCanvases;

    private static int comboCount3;

    private static int loadedScreens;

    public static int currentBankIndex;

    private static int charIndex;

    private static boolean confirmExit;

    public static boolean animating;

    private static Sprite background3;

    private static Sprite buttonDown;

    private static Sprite buttonLeft;

    private static Sprite buttonRight;

    private static Sprite buttonFire;

    private static Sprite buttonOk;

    private static Sprite buttonCancel;

    private static Sprite buttonMenu;

    private static Sprite arrowSprite;

    private static Sprite bannerSprite2;

    private static Sprite buttonSound;

    private static Sprite buttonBack;

    private static Sprite[] buttonList;

    private static Sprite confirmButton;

    private static Sprite caret;

    private static Sprite buttonSprite;

    /**
     * Final fixes only the reference. Because the field is public, any class can still overwrite
     * the offsets stored in the array.
     */
    public static final int[] buttonOffsets;

    private static int cookSpeed;

    private static int headerY;

    private static int listX;

    private static int listY;

    private static int framePosX;

    private static int framePosY;

    private static int dragIndex;

    private static int dropIndex;

    private static boolean noMovesLeft;

    private static boolean bonusAvailable;

    private static int[][] labelKeys;

    private static int[] frameSets;

    private static int[] selectorX;

    private static int[] selectorY;

    private static int[] buttonX;

    private static int[][] buttonPositions;

    private static int[] buttonSlots;

    /**
     * Like emptyChars, cellLeft and cellTop are assigned once at class initialization, and their
     * elements stay writable.
     */
    private static final int[] cellLeft;

    private static final int[] cellTop;

    private static int[] buttonY;

    private static int[] buttonHeight;

    private static int letterIndex;

    private static int animTotal;

    public static char[] keyBuffer;

    private static char[] extraChars;

    /**
     * The same rule covers labelIds, gradientTop and gradientBottom: the reference is set once,
     * and the contents can still change.
     */
    private static final int[] labelIds;

    private static final int[] gradientTop;

    private static final int[] gradientBottom;

    public static int difficulty2;

    private static int flashSide;

    private static String[] menuNames;

    private static int[] activeMenuIds;

    private static int inputMode;

    private static int progressPercent;

    private static char[] headerChars;

    private static char[] footerChars;

    private static Sprite infoPanel;

    private static Sprite fadeOverlay;

    private static int panelX;

    private static int panelY;

    private static int panelWidth;

    private static int panelHeight;

    private static int regionFlags;

    public static boolean inputLocked;

    private static int[] layoutResult;

    private static int frameStamp;

    private static int lastStackTag;

    private static char[][] textLines;

    private static int visibleLines;

    private static int menuSize;

    private static int firstVisibleLine;

    private static boolean frameDone;

    private static int animationTicks;

    private static int lastDrawnY;

    private static int posY;

    private static Sprite titleSprite;

    private static Sprite logoSprite;

    private static Sprite frameSprite;

    private static Sprite iconSprite;

    private static Sprite shadowSprite;

    private static int cursorWidth;

    private static int messageX;

    private static int messageY;

    private static String messageText;

    private static String[] errorMessages;

    private static byte[] dataTable;

    /**
     * The explicit 0 is the same as Java's default. Each instance gets its own delay, so changing
     * it on one canvas leaves the others alone.
     */
    private int frameDelayMs = 0;

    private int tickCount;

    private long totalMs;

    private static long elapsedMs;

    private static MIDlet midlet;

    private Image image2;

    /**
     * Every new instance starts with 2. A byte field holds only -128..127, so larger values stored
     * here wrap.
     */
    private byte version = 2;

    /**
     * Each instance allocates its own 256-entry table when constructed. Final stops the array from
     * being swapped, but not its entries from changing. Java bytes are signed, so any entry of 128
     * or more reads back negative, for example 200 reads as -56, unless it is masked with 0xFF
     * before being used as a number or an index.
     */
    private final byte[] rc4Sbox = new byte[256];

    /**
     * Both counters start at 0 for every new instance and are never shared between instances.
     */
    private int rc4I;

    private int rc4J;

    /**
     * These five words, the bit count and the buffers belong to the instance. Two instances keep
     * fully separate state, and neither sees the other's progress.
     */
    private int h0;

    private int h1;

    private int h2;

    private int h3;

    private int h4;

    /**
     * A long can count past 2^31 - 1. An int bit count would overflow after 2^31 bits, which is
     * 256 MiB of input.
     */
    private long bitCount;

    private int bufferLength;

    private byte[] buffer;

    private int[] hashWords;

    private static int scrambleIndex;

    private static byte[] dataBytes;

    /**
     * These static values are set once when the class loads and are shared by all instances. Any
     * write to them lasts for the rest of the run. The long fields are given int-sized literals,
     * so each starts within the signed 32-bit range.
     */
    private static int seedA = -598366446;

    private static long seedB = 3172254;

    private static int seedC = -1938690742;

    private static long seedD = 163930757;

    private static int seedE = -93731927;

    private static long seedF = -285784458;

    private static int seedG = 456141970;

    private static long seedH = -1757983097;

    private static int seedI = 2080603819;

    private static long seedJ = 1788025160;

    private static int seedK = 19526;

    private static long seedL = 1333439271;

    private static int seedM = -746064438;

    private static long seedN = 808758534;

    private static int seedO = 1402502940;

    private static long seedP = -1620181059;

    /**
     * seedQ starts with the same value as seedC, but the two are separate fields, so changing one
     * does not change the other.
     */
    private static int seedQ = -1938690742;

    private static long seedR = 2041162680;

    private static int keyA = 337966546;

    /**
     * seedT starts with the same value as seedD. As with seedQ, editing either one leaves the
     * other unchanged.
     */
    private static long seedT = 163930757;

}
