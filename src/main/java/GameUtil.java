import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Main game canvas; also runs as a Runnable.
 *
 * Holds one decoded image, and also the shared static helpers for text paging, the intro, effects,
 * particles, movement, score, bullets and the banner. All static state is shared by every
 * instance.
 *
 * Nearly all state here is static, so every helper acts on one shared game state no matter which
 * instance calls it. Positions, velocities and colours marked as fixed point keep 10 fractional
 * bits, so 1024 stands for 1.0.
 *
 * Resource ids pack type flags in bits 24 to 28 (idMask), idBanked in bit 29, a bank number in
 * bits 16 to 23 and an index in the low 15 bits. All loader state below is static and shared by
 * every instance.
 *
 * The screens share all their state through static fields. The back stack keeps its entries in
 * stackEntries and their frame stamps in stackStamps, and stackDepth is its depth.
 *
 * It also holds the level and section data tables, section and image
 * caching, frame sequence stepping and small helpers.
 */
public final class GameUtil extends Canvas implements Runnable {
    /**
     * Only a few fields are per instance: this one, dimensions, and those from frameDelayMs down
     * to hashWords. Everything else is static, so every GameUtil shares it, including those held
     * in boardCells, childImages, logoImage and revealImage. A write through one instance is
     * seen by all of them.
     */
    private Image image;

    private int dimensions;

    /**
     * Static arrays and objects start as null, and static numbers and booleans start as 0 and
     * false, until something assigns them. Any read that can come before loading has to allow for
     * that.
     */

    private static int wordCount;

    private static int[][] particles;

    private static int frameCount;

    private static int moveX;

    private static int moveY;

    private static int moveTargetX;

    private static int moveTargetY;

    private static int moveStepX;

    private static int moveStepY;

    private static int moveMode;

    private static int moveMajorAxis;

    private static int yMajor;

    private static int scoreX;

    private static int scoreY;

    private static int bestScore;

    private static int comboCount;

    private static int score;

    private static Sprite[] bullets;

    private static Sprite particleBannerSprite;

    private static int bannerFrameA;

    private static int bannerFrameB;

    private static int bannerFrameC;

    private static int bannerFrameD;

    private static int bannerWidthA;

    private static int bannerWidthB;

    private static int particleSlotCount;

    private static int[][] particleSlots;

    private static int particleYCol;

    private static int particleStateCol;

    private static int particleSpeedCol;

    private static int particleFrameCol;

    private static int particleFieldCount;

    private static int spawnWidth;

    private static int spawnHeight;

    private static int gridLastIndex;

    private static int baseSpeed;

    private static int spawnTimer;

    private static int spriteY;

    private static int spriteVelX;

    private static int spriteVelY;

    private static int spriteActive;

    private static int spriteKind;

    private static int spriteFriction;

    private static int spriteFields;

    private static boolean particlesActive;

    private static int[][] sprites;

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

    private static SoundPlayer dialogEmitter;

    private static Sprite dialogBanner;

    private static boolean dialogShowing;

    private static int[] slotPosX;

    private static int[] slotPosY;

    private static int[] slotVelX;

    private static int[] slotVelY;

    private static int[] slotAccelX;

    private static int[] slotAccelY;

    private static int[] slotActive;

    static DisplayHost canvas;

    /**
     * Public static fields can be replaced by any class. A new assignment changes the value for
     * every reader at once.
     */
    public static Game_TST_2P game;

    private static boolean frameReady;

    private static boolean dirty = true;

    private static boolean paused;

    public static Display display;

    public static int canvasHeight;

    public static int canvasWidth;

    private static boolean canvasResizable;

    private static Image offscreenImage;

    /**
     * Millisecond timestamps go past the int range, so these timing fields are long and not int.
     */
    private static long frameStartMillis;

    private static long frameInterval;

    private static Thread gameThread;

    private static String demoUrl;

    private static String highScoreLine;

    private static int demoPlayLimit;

    private static int ammoCount;

    private static boolean autoFire;

    public static boolean demoMode;

    private static String demoModeFlag;

    private static String saveSlot;

    static boolean loading;

    private static int sizeVariance;

    private static String versionString;

    private static boolean needsClear;

    public static byte[] flagBytes;

    private static boolean[] slotUsed;

    public static byte[] slotCharacters;

    public static char[][] slotNames;

    static byte[][] slotStars;

    public static byte[][] slotPlayerStates;

    public static byte[][] ingredientStock;

    public static byte[] blockMap;

    public static byte blockSize;

    public static boolean musicEnabled;

    public static boolean musicOn;

    public static int difficulty;

    private static int currentMusicId;

    private static boolean musicLooping;

    private static int pendingScene;

    private static Player player;

    private static Random random;

    private static int[] highScores;

    private static String[] highScoreNames;

    private static boolean[] timerActive;

    private static int[] timerRemaining;

    private static int[] timerPeriod;

    private static int frameKeys;

    private static int pendingKeys;

    private static int heldKeys;

    private static int leftKeyCode;

    private static int rightKeyCode;

    private static int backKeyCode;

    public static boolean softKeysSwapped;

    private static Command leftCommand;

    private static Command rightCommand;

    private static char[] leftLabel;

    private static char[] rightLabel;

    private static char[] altLabel;

    private static GameUtil instance;

    private static Sprite leftIconSprite;

    private static Sprite rightIconSprite;

    private static int leftIconWidth;

    private static int leftIconHeight;

    private static int rightIconWidth;

    private static int rightIconHeight;

    private static int leftIconIndex;

    private static int rightIconIndex;

    private static int leftPriority;

    private static int rightPriority;

    /**
     * A static final field with no initializer here must be assigned exactly once while the class
     * is initialized. After that the reference stays fixed, but the array's elements can still be
     * written.
     */
    private static final char[] emptyChars;

    private static int softKeyHeight;

    private static int loadStep;

    private static int loadingStage;

    private static int stateAfterLoad;

    public static BaseCanvas currentScreen;

    private static boolean demoRunning;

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

    private static int requestedState;

    private static int animTick;

    public static int slotIndex;

    private static int[] areaMusicIds;

    public static int selectedArea;

    public static int listIndex;

    public static int currentState;

    public static int confirmTarget;

    public static int confirmFallback;

    public static String confirmAction;

    private static String nextUrl;

    private static Vector itemList;

    private static int[] stackEntries;

    private static int stackDepth;

    private static int[] stackStamps;

    private static String[] mainMenuItems;

    private static String[] confirmItems;

    private static String[] scoreItems;

    private static String[] levelItems;

    private static int revealX;

    private static int revealY;

    private static int logoRight;

    private static int logoTop;

    private static int wipeTime;

    private static int logoLeft;

    private static int logoY;

    private static GameUtil logoImage;

    private static GameUtil revealImage;

    private static GameUtil[] childImages;

    private static int screenStage;

    private static int loadedScreens;

    public static int characterIndex;

    private static int pickIndex;

    private static boolean characterChosen;

    public static boolean animating;

    private static Sprite menuArt;

    private static Sprite buttonDown;

    private static Sprite buttonLeft;

    private static Sprite buttonRight;

    private static Sprite buttonFire;

    private static Sprite buttonOk;

    private static Sprite selectionCursor;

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

    private static int itemSpacing;

    private static int headerY;

    private static int listX;

    private static int listY;

    private static int framePosX;

    private static int framePosY;

    private static int recordsPage;

    private static int recordsRow;

    private static boolean noMovesLeft;

    private static boolean bonusAvailable;

    private static int[][] labelKeys;

    private static int[] frameSets;

    private static int[] selectorX;

    private static int[] selectorY;

    private static int[] buttonX;

    private static int[][] buttonPositions;

    private static int[] buttonSlots;

    private static int[] buttonY;

    private static int[] buttonHeight;

    private static int letterIndex;

    private static int nameLength;

    public static char[] keyBuffer;

    private static char[] extraChars;

    /**
     * The same rule covers labelIds, gradientTop and gradientBottom: the reference is set once,
     * and the contents can still change.
     */
    private static final int[] labelIds;

    private static final int[] gradientTop;

    private static final int[] gradientBottom;

    public static int languageIndex;

    private static int flashSide;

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

    private static int movedX;

    private static int movedY;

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


    private static String[] wrappedLines;
    private static String[] words;
    private static boolean textDone;
    private static int wrappedLineCount;
    private static int firstLine;
    private static int linesPerPage;
    private static Sprite pageIndicator;
    private static int introStage;
    private static Sprite introSprite;
    private static Sprite introPanel;
    private static int introEndAnimation;
    private static int introTextX;
    private static int introTextY;
    public static boolean introFinished;
    private static int effectLifetime;
    private static int swayAmplitude;
    /**
     * Effect rows, by column: 0 base x, 1 y, 2 y velocity, 3 sway angle, 4 angle step, 5 live when
     * > 0, 6 frame, 7 distance travelled, 8 drawn x, 9 stage 0-3, 10 highest stage allowed. Rows
     * need at least 11 columns.
     */
    private static int[][] effectTable;
    private static Sprite effectSprite;
    /**
     * Particle rows, by column: 0 is -1 when dead, 1 x, 2 y, 3 x velocity, 4 y velocity, 5 x
     * acceleration, 6 y acceleration, 7 state (0 falling, 1 landed), 8 landed frame count, 9
     * landed frame limit.
     */
    private static int[][] particleTable;
    private static Sprite particleSprite;
    private static int particleGravity;
    private static int groundY;
    private static int landedAnimation;
    private static int fallingAnimation;
    public static int keyCode;

	// Dialog state
	private static int dialogType;
	private static int dialogPhase;
	private static int dialogW;
	private static int dialogH;
	private static int dialogTimer;
	private static int dialogSlot;
	/**
	 * Two elements, x then y, in whole pixels.
	 */
	private static int[] dialogPos;
	private static byte[] bestRecords;
  private static boolean alreadyShown;
  private static Sprite blinkPrompt;
  private static Sprite backPanel;
    private int frame;
    private static int[] colors;
    private static String title;
    private static String message;
    public static byte[] data;
    private static boolean[] flags;
    private static byte[] sineTable;
    private static int[] asinTable;
    public static int digitInput;
    private static int lastDigit;
    private static Sprite helpPanel;
    private static Sprite textCursor;
    private static Sprite frontPanel;
    private static String promptText;
    private static String storedUrl;
    private static int testScore;
    private static int registerFallback;
    private static Sprite loadingSprite;
    private static String[] menuItems;

    /**
     * 逐条解密进度索引。
     */
    private int decodeIndex = 0;

    /** Format byte expected at the start of an encrypted package. */
    private byte MAGIC = 2;

    private static long keyB = -1620181059L;
    private Image playerImage;

    // Storage that the code indexes and no method allocates, sized from its users.
    static {
        emptyChars = new char[0];
        buttonOffsets = new int[] { 64, 65, 66 };
        labelIds = new int[] { 570360321, 570360322, 570360323 };
        gradientTop = new int[] { 40, 60, 140 };
        gradientBottom = new int[] { 10, 10, 40 };
        words = new String[64];
        wrappedLines = new String[32];
        effectTable = new int[20][11];
        particleTable = new int[10][10];
        particleSlotCount = 15;
        particleStateCol = 1;
        particleYCol = 2;
        particleSpeedCol = 3;
        particleFrameCol = 4;
        particleFieldCount = 5;
        spriteY = 1;
        spriteVelX = 2;
        spriteVelY = 3;
        spriteActive = 4;
        spriteKind = 5;
        spriteFriction = 6;
        spriteFields = 7;
        slotPosX = new int[4];
        slotPosY = new int[4];
        slotVelX = new int[4];
        slotVelY = new int[4];
        slotAccelX = new int[4];
        slotAccelY = new int[4];
        slotActive = new int[4];
        dialogPos = new int[2];
        stackEntries = new int[16];
        stackStamps = new int[16];
        slotUsed = new boolean[3];
        slotCharacters = new byte[3];
        slotNames = new char[3][8];
        slotStars = new byte[3][4];
        slotPlayerStates = new byte[3][4];
        ingredientStock = new byte[3][4];
        keyBuffer = new char[8];
        extraChars = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8' };
        timerActive = new boolean[2];
        timerRemaining = new int[2];
        timerPeriod = new int[2];
        highScores = new int[2];
        highScoreNames = new String[] { "---", "---" };
        layoutResult = new int[2];
        buttonX = new int[3];
        buttonY = new int[3];
        buttonHeight = new int[3];
        buttonSlots = new int[3];
        buttonPositions = new int[3][3];
        labelKeys = new int[4][];
        for (int i = 0; i < 4; i++) {
            labelKeys[i] = new int[] { 570360324, 570360325, 570360326, 570360327, 570360328 };
        }
        frameSets = new int[] { 14, 14, 14, 14 };
        areaMusicIds = new int[] { 184549689, 184549689, 184549689, 184549689 };
        blockMap = new byte[20];
        blockSize = 5;
        bestRecords = new byte[20];
        cacheTable = new Hashtable();
        copyBuffer = new byte[1024];
        random = new Random();
        yMajor = 1;
        flagBytes = new byte[16];
        selectorX = new int[] { 30, 90, 150, 210 };
        selectorY = new int[] { 80, 80, 80, 80 };
        headerY = 120;
        framePosX = 60;
        framePosY = 200;
        listX = 160;
        listY = 150;
        itemSpacing = 8;
    }


	private int frameWidth() {
		// 12 bits for width ( 4096 max)
        return dimensions & 0xfff;
    }
	private int frameHeight() {
		// 12 bits for height (4096 max)
        return (dimensions & 0xfff000) >>> 12;
    }
	private void setDimensions(int width, int height) {
        // This assigns rather than ORs, so any flag bits are cleared. Flags must therefore be set
        // after this call.
        dimensions = width | (height << 12);
    }
	private void setLoadedFlag(int flag) {
        // Flag 0 sets bit 24, so flag must be 0-7. Java masks the shift to 5 bits, so flag 8 would
        // set bit 0 and change the width.
        dimensions |= 1 << (flag + 24);
    }
     	
	protected GameUtil() {
    }
	
    protected GameUtil(byte[] data) {
        loadImage(data, 0);
    }
    
    private GameUtil(GameUtil source, int param2, int param3, int width, int height) 
    {
        // Dimensions come first because frameWidth() below supplies the scan length, and
        // setDimensions would wipe a flag set earlier.
        setDimensions(width, height);
        setLoadedFlag(0);
        
        int[] pixelArray = new int[width * height];
        // Copies the width x height block at the source's top-left corner. param2 and param3 are
        // not read.
        source.image.getRGB(pixelArray, 0, frameWidth(), 0, 0, width, height);
        
        image = Image.createRGBImage(pixelArray, width, height, true);
    }
    private void loadImage(byte[] data, int flag) {
        // Only the first call decodes the image. Later calls only add a flag bit.
        if (image == null) {
            image = Image.createImage(data, 0, data.length);
            setDimensions(image.getWidth(), image.getHeight());
        }
        
        setLoadedFlag(flag);
    }
    public final void drawImage(Graphics g, int x, int y) {
        drawImageRegion(g, x, y, 20, 0);
    }
	public final void drawImageAlpha(Graphics g, int x, int y, int alphaTransform) {
        drawImageRegion(g, x, y, 20, alphaTransform);
    }
    
    /**
     * The anchor argument is not read; drawing is always anchored with 20, which is TOP | LEFT (16
     * | 4).
     */
    private void drawImageRegion(Graphics g, int x, int y, int anchor,  int alphaTransform) {
        if (alphaTransform != 0) {
            g.drawRegion(image, 0, 0, frameWidth(), frameHeight(), 
            		alphaTransform, x, y, 20);
        } else {
            g.drawImage(image, x, y, 20);
        }
    }
    
    private static int[] createBitSet(int bits) {
        // Rounds up to whole ints, so 33 bits need 2 ints.
        return new int[(bits + 31) / 32];
    }
    private static boolean testBit(int[] array, int bitIndex) {
        // The word is index / 32 and the bit is index % 32, so index 40 is word 1, bit 8.
        if((array[bitIndex / 32] & (1 << (bitIndex % 32))) != 0) {
        	return true;
        }
        return false;
    }
    
	 public static void drawDot(Graphics g, int xCenter, int yCenter, int size,
	            int filled, int unused1, int unused2) {
	        g.setColor(filled);
	        // Draws an outline only, with the top-left corner offset by half the size. The colour
	        // comes from filled.
	        g.drawArc(xCenter - (size / 2), yCenter - (size / 2), size, size, 0, 360);
	    }

    public static void computeVelocity( int unused1, int unused2, int minSpeed, int maxSpeed,
            int minAngle, int maxAngle, int[] velocity) {
        int angle = randomRange(minAngle, maxAngle);
        int speed = randomRange(minSpeed, maxSpeed);
        // Adding 90 to the angle gives the cosine term for x. The >> 10 divides each product by
        // 1024.
        velocity[0] = (sin(angle + 90) * speed) >> 10;
        velocity[1] = (sin(angle) * speed) >> 10;        
    }

    public static void computeOffset( int unused1, int unused2, int rangeX, int rangeY,
            int[] output) {
        output[0] = randomRange(0, rangeX);
        output[1] = randomRange(0, rangeY);        
    }

	/**
	 * Splits text on single spaces into words, cuts any word too wide for maxWidth, then packs the
	 * words into wrappedLines lines. Text must be non-empty, because charAt runs before the
	 * first length check. words and wrappedLines need room for every piece and every line.
	 */
	public static void wrapText(String text, int maxWidth, int height, Sprite indicator)
	{
        wordCount = 0;
		
        int wordStart = 0;
        int wordLen = 0;
        int currentWordIndex = 0;
        
        int currentLineWidth = 0;
        int currentWidth = 0;
        int wordWidth = 0;
        //*** Split the text into words, breaking words wider than maxWidth
        do {
        	
        	// If current char is a space
        	// Init the next and loop again
        	if (text.charAt(wordStart + wordLen) == ' ') 
        	{
	            // Two spaces in a row give an empty word.
	            words[currentWordIndex] = text.substring(wordStart, wordStart + wordLen);
	            
	            wordWidth = Sound.textFont.stringWidth(words[currentWordIndex]);
	            // A word at least maxWidth wide is cut wherever its growing prefix becomes wider
	            // than maxWidth. The pieces fill the following slots, and both counters advance so
	            // the next word lands after them.
	            if (wordWidth >= maxWidth) {
	                String temporaryString = words[currentWordIndex];
	                int currentIndexBeforeOverlimnit = currentWordIndex;
	                int a,b = 0;
	                a = b;
	                for(; a < temporaryString.length();a++)
	                {
	                	int y = 0;
	                	y = Sound.textFont.stringWidth(temporaryString.substring(b,  a+1));
	                	if(y >  maxWidth)
	                	{
		                	words[currentIndexBeforeOverlimnit] = temporaryString.substring(b, a);
		                	b = a;
		                	++currentIndexBeforeOverlimnit;
		                	++currentWordIndex;
		                	++wordCount;
	                	}
	                }
	                words[currentIndexBeforeOverlimnit] = temporaryString.substring(b, temporaryString.length());
	            }
            
	            wordStart += wordLen + 1;
	            wordLen = 0;
            
	            ++currentWordIndex;
	            ++wordCount;
	            
	            continue;
        	}
            
        	++wordLen;
        } while (wordStart + wordLen != text.length());
        // The last word has no trailing space, so it is stored and cut here, after the loop.
        words[currentWordIndex] = text.substring(wordStart, wordStart + wordLen);
        wordWidth = Sound.textFont.stringWidth(words[currentWordIndex]);
        if (wordWidth >= maxWidth) {
            String str = words[currentWordIndex];
            int con = currentWordIndex;
            int a,b = 0;
            a = b;
            for(; a < str.length();a++)
            {
            	int y = 0;
            	y = Sound.textFont.stringWidth(str.substring(b,  a+1));
            	if(y >  maxWidth)
            	{
                	words[con] = str.substring(b, a);
                	b = a;
                	++con;
                	++wordCount;
            	}
            }
            words[con] = str.substring(b, str.length());
        }
        ++wordCount;
        
		//*** Process paragraph to lines
		pageIndicator = indicator;
        
        currentWordIndex = 0;
        currentLineWidth = 0;
        currentWidth = 0;
        wordWidth = Sound.textFont.charWidth(' ');
        
        for (int i = 0; i < wordCount; i++) {
            currentLineWidth += Sound.textFont.stringWidth(words[i]);
                
            // A space width is counted before every word except the first on a line.
            if (i != currentWordIndex) {
                currentLineWidth += wordWidth;
            }
            
            // Append next word to line if possible
            if (currentLineWidth <= maxWidth) {
                if (i == currentWordIndex) {
                    wrappedLines[currentWidth] = words[i];
                } else {
                    StringBuffer sb = new StringBuffer();
                    wrappedLines[currentWidth] = sb.append( wrappedLines[currentWidth] )
                    		.append(' ').append(words[i]).toString();
                }
        	
            // New line
            } else {
                // On overflow the line is closed, and i-- re-runs the same word as the first word
                // of the next line.
                currentLineWidth = 0;
                currentWidth++;
                currentWordIndex = i;
                i--;
            }
        }
        
        // Turns the index of the last line into a line count.
        currentWidth++;
        
        textDone = false;
        wrappedLineCount = currentWidth;
        firstLine = 0;
        // Lines per page, keeping one line back. With height 55 and a line height of 11 this gives
        // 4. Below two line heights the page size is 0 or less, so paging never reaches the end
        // and textDone stays false.
        linesPerPage = height / Sound.textFont.getHeight() - 1;
	}
    
	public static boolean drawText(Graphics g, int x, int y) {
        // Only the current page is drawn. Rows past the last line are skipped.
        for (int i = firstLine; i < firstLine + linesPerPage; i++) {
            if (i < wrappedLineCount) {
                Sound.textFont.drawText(g, wrappedLines[i], x, 
                        y + ((i - firstLine) * Sound.textFont.getHeight()), Graphics.TOP | Graphics.LEFT);
            }
        }

		if (!textDone) {	
			if (pageIndicator != null) 
			{
					pageIndicator.draw(g);
			}
		}
        
		// Key 16 is polled only while currentScreen is 100 or more.
		if (currentState >= 100) {
			if (wasKeyPressed(16)) {
				if (!textDone) {
					firstLine += linesPerPage;

					// With 10 lines and 4 per page, firstLine goes 0, 4, 8, then 12, which steps
					// back to 8 and ends paging. The last page stays on screen.
					if (firstLine >= wrappedLineCount) {
						firstLine -= linesPerPage;

						textDone = true;
					}
				}
			}
		}
        
        return textDone;
    }
    
	public static boolean isTextDone() {
        return textDone;
    }
	
	 public static void computeSpin( int unused1, int unused2, int angle, int unused3,
	            int[] output) {
	        // Gives a point on a circle of radius 11 (22 / 2) around (211, 262).
	        output[0] = 211 + ((sin(angle + 90) * 22 / 2) >> 10);
	        output[1] = 262 + ((sin(angle) * 22 / 2) >> 10);
	    }
	
	public static void initIntro(Sprite imgIntro, Sprite imgCrystal, Sprite imgPanel, int unused1, int unused2,
			int unused3, String textData, int unused4, int unused5, int unused6, int unused7) {
        introStage = 0;
        
        pageIndicator = imgCrystal;
        introSprite = imgIntro;
        introEndAnimation = 1;
        introSprite.setAnimation(0, 0, false);

        introPanel = imgPanel;
        imgPanel.setAnimation(0, 0, false);
        
        // The text box is 100 wide and 55 high. drawIntro draws it at (introTextX, introTextY), which is
        // (77, 262).
        GameUtil.wrapText(textData, 100, 55, pageIndicator);
        introTextX = 77;
        introTextY = 262;
        introFinished = false;
    }
	
    public static boolean isTextFinished() {
        return textDone;
    }
    
    public static boolean drawIntro(Graphics g) {
        // introSprite is painted first so introPanel appears over it.
        introSprite.draw(g);
        introPanel.draw(g);
        
        // Stage 0 waits for the opening animation, stage 1 pages the text, and stage 2 waits for
        // the closing animation.
        switch (introStage) {
            case 0:
                if (introSprite.isFinished()) {
                    introStage = 1;

                    // The transition is optional and is skipped when null.
                    if (BaseCanvas.transition != null) {
                        BaseCanvas.transition.setAnimation(1, 0, true);
                    }
                }

                break;

            case 1:
                if (GameUtil.drawText(g, introTextX, introTextY)) {
                    introStage = 2;
                    introSprite.setAnimation(introEndAnimation, 0, false);

                    if (BaseCanvas.transition != null) {
                        BaseCanvas.transition.setAnimation(0, 0, true);
                    }
                }

                break;

            case 2:
                if (introSprite.isFinished()) {
                    introFinished = true;
                }

                break;
        }

        if (introFinished) {
            return true;
        }

        return false;
    }
    
    public static boolean updateIntro(int dt) {
        if (introFinished) {
            return true;
        }

        // Only introSprite and the indicator are advanced here; introPanel is not.
        introSprite.update(dt);

        if (pageIndicator != null) {
            pageIndicator.update(dt);
        }

        return false;        
    }
    
    /**
     * Picks numZeros distinct random slots that keep their values; every other slot becomes 0.
     * Out-of-range counts leave the array unchanged, and numZeros equal to the length changes
     * nothing.
     */
    public static void scatterZeros(int[] array, int numZeros, int unused)  {
        if (numZeros <= 0 || numZeros > array.length) {
        	return;
        }
        
        int[] flags = new int[array.length];
        // The sentinel only has to differ from 0, which marks a picked slot.
        int randomValue = -1234567; // Marks a slot that has not been picked yet
        for (int i = 0; i < flags.length; i++) {
            flags[i] = randomValue;
        } 
        
        for (int i = 0; i < numZeros; i++) {
            int pick;
            // Redraws until an unpicked slot comes up, so rejected draws increase as picks fill
            // the array.
            do {
                pick = randomRange(0, array.length);
            } while (flags[pick] != randomValue);
            
            flags[pick] = 0;
        }
        
        for (int i = 0; i < array.length; i++) {
            if (flags[i] != 0) {
                array[i] = 0;
            }
        }
    }
    
    /**
     * Sets num distinct random slots holding a non-zero value to 2. The array needs at least num
     * non-zero entries, otherwise the pick loop never ends.
     */
    public static void scatterTwos( int[] array, int num, int unused1, int unused2) {
        if (num <= 0 || num > array.length) {
            return;
        }
        
        int[] flags = new int[array.length];
        int unusedValue = -1234567;
        for (int i = 0; i < flags.length; i++) {
        	flags[i] = unusedValue; // Marks a slot that has not been picked yet
        }
        
        for (int i = 0; i < num; i++) {
            int pick;
            do {
                pick = randomRange(0, array.length);
            } while (flags[pick] != unusedValue || array[pick] == 0);
            
            flags[pick] = 0;
        }
        
        for (int i = 0; i < array.length; i++) {
            if (flags[i] == 0) {
                array[i] = 2;
            }
        }
        
    }
    
    /**
     * lifetime is the distance an effect travels before it dies. The sway amplitude, swayAmplitude, is
     * 25.
     */
    public static void initEffects(int totalEffects, int frameOffset, int lifetime) {
        if (effectSprite == null) {
        	effectSprite = new Sprite();
        }
        
        effectSprite.load(totalEffects, frameOffset);
        effectLifetime = lifetime;
        
        for (int i = 0; i < effectTable.length; i++) {
            effectTable[i][5] = -1;
            effectTable[i][7] = 0;
            effectTable[i][9] = 0;
            effectTable[i][8] = -100;
        }
        
        swayAmplitude = 25;
    }
    
    public static void clearEffects() {
    	effectSprite = null;
    }
    
    public static void initEffectsDefault(int unused1, int unused2, int unused3, int unused4) {
        if (effectSprite == null) {
        	effectSprite = new Sprite();
        }
        
        effectSprite.load(48, 1);
        effectLifetime = 100;
        
        for (int i = 0; i < effectTable.length; i++) {
            effectTable[i][5] = -1;
            effectTable[i][7] = 0;
            effectTable[i][9] = 0;
            effectTable[i][8] = -100;
        }
        
        swayAmplitude = 25;
    }
    
    public static void drawEffects(Graphics g) {
        for (int i = 0; i < effectTable.length; i++) {
            if (effectTable[i][5] > 0) {
            	effectSprite.setAnimation(effectTable[i][6], 0, true);
            	effectSprite.setPosition(effectTable[i][8], effectTable[i][1]);
            	effectSprite.draw(g);
            }
        }
    }
    
    public static void updateEffects(int dt) {
        int stageReached;

        for (int i = 0; i < effectTable.length; i++) {
            if (effectTable[i][5] > 0) {
                effectTable[i][1] += effectTable[i][2];
                effectTable[i][3] += effectTable[i][4];
                // x swings around the base x: base + (cos(angle) * 25 >> 10).
                effectTable[i][8] = effectTable[i][0] + ((sin(effectTable[i][3] + 90) * swayAmplitude) >> 10);
                effectTable[i][7] += Math.abs(effectTable[i][2]);
                stageReached = 0;

                // Stages advance at quarter marks of effectLifetime; with 100 these are 25, 50 and 75, and
                // the effect dies past 100. Because of the else-if chain, at most one stage
                // advances per update.
                if (effectTable[i][7] > effectLifetime / 4 && effectTable[i][9] == 0) {
                    effectTable[i][9]++;
                    effectTable[i][6]++;
                    stageReached = 1;
                }else if (effectTable[i][7] > (effectLifetime / 4) << 1 && effectTable[i][9] == 1) {
                    effectTable[i][9]++;
                    effectTable[i][6]++;
                    stageReached = 2;
                }else if (effectTable[i][7] > (effectLifetime / 4) * 3 && effectTable[i][9] == 2) {
                    effectTable[i][9]++;
                    effectTable[i][6]++;
                    stageReached = 3;
                } else if (effectTable[i][7] > effectLifetime && effectTable[i][9] == 3) {
                    effectTable[i][5] = -1;
                    stageReached = 4;
                }
                
                // Column 10 caps the stage. spawnEffect's 4 never ends an effect early. A cap of 1
                // allows one frame step, and the effect dies at the second mark.
                if(stageReached > effectTable[i][10])
            	{
                	effectTable[i][5] = -1;
            	}               
            }
        }
    }
    
    public static void spawnEffect(int x, int y, int unused, int speedY, int speedX, int frameNumber) {
        // Scaled from a 240 x 320 base: canvasWidth 480 with speedX 4 gives 480 / 60 = 8. speedX must
        // be 1-240 and speedY 1-320, or a divisor becomes 0. The x value becomes the angle step
        // and the y value the vertical velocity.
        int angleStep = canvasWidth / (240 / speedX);
        int mutiplier4 = canvasHeight / (320 / speedY);
        for (int i = 0; i < effectTable.length; i++) {
            // The first free row is taken. When every row is live, the spawn is dropped.
            if (effectTable[i][5] <= 0) {
                effectTable[i][0] = x;
                effectTable[i][1] = y;
                effectTable[i][3] = 90;
                effectTable[i][2] = mutiplier4;
                effectTable[i][4] = angleStep;
                effectTable[i][6] = frameNumber;
                effectTable[i][5] = 1;
                effectTable[i][7] = 0;
                effectTable[i][9] = 0;
                effectTable[i][10] = 4;
                effectTable[i][8] = effectTable[i][0] + ((sin(effectTable[i][3] + 90) * swayAmplitude) >> 10);
                
                return;
            }
        }
    }
    
    public static void spawnEffectWithLife(int x, int y, int unused1, int unused2, int angleStep, int frameNumber, int frame2) {
        for (int i = 0; i < effectTable.length; i++) {
            if (effectTable[i][5] <= 0) {
                effectTable[i][0] = x;
                effectTable[i][1] = y;
                effectTable[i][3] = 90;
                effectTable[i][2] = -5; //go up
                effectTable[i][4] = angleStep;
                effectTable[i][6] = frameNumber;
                effectTable[i][5] = 1;
                effectTable[i][7] = 0;
                effectTable[i][9] = 0;
                effectTable[i][10] = frame2;
                effectTable[i][8] = effectTable[i][0] + ((sin(effectTable[i][3] + 90) * swayAmplitude) >> 10);

                break;
            }
        }
    }
    
    public static void initParticles(int unused1, int unused2, int unused3, int unused4, int unused5, int unused6,
            int unused7, int lineNo, int unused8, int unused9) {
        if (particleSprite == null) {
        	particleSprite = new Sprite();
        }
        
        particleSprite.load(47, 1);
        particleSprite.setAnimation(18, 0, true);

        landedAnimation = 19;
        fallingAnimation = 18;
        groundY = 131;
        
        for (int i = 0; i < particleTable.length; i++) {
        	// lineNo drops by one per row, so the first lineNo rows are live and each sits in an x
        	// band 19 further left. With lineNo 3, rows 0-2 get 69-88, 50-69 and 31-50, and later
        	// rows are dead.
        	particleTable[i][1] = randomRange(31 + 19 * (lineNo - 1), 31 + lineNo * 19);
        	particleTable[i][2] = randomRange(31, 131);
            
        	particleTable[i][3] = 0;
        	particleTable[i][4] = 0;
        	particleTable[i][5] = 0;
            particleTable[i][8] = 0;
            particleTable[i][9] = 6;
            particleTable[i][7] = 0;
            // This column is the vertical acceleration added to column 4 on each update.
            particleTable[i][6] = particleGravity;

            if (lineNo > 0) {
            	particleTable[i][0] = 1;
            } else {
            	particleTable[i][0] = -1;
            }
            
            --lineNo;
        }
    }
    
    public static void updateParticles(int dt) {
	
    	for (int i = 0; i < particleTable.length; i++) {
            if (particleTable[i][0] != -1) {
            	switch (particleTable[i][7]) {
                    case 0:
                    	particleTable[i][1] += particleTable[i][3];
                    	particleTable[i][2] += particleTable[i][4];
                    	particleTable[i][3] += particleTable[i][5];
                    	particleTable[i][4] += particleTable[i][6];
                        
                    	boolean collision = false;
            
                    	// Landing clamps y to the ground and switches to counting landed frames.
                    	if (particleTable[i][2] > groundY) {
                    		particleTable[i][2] = groundY;
                            collision = true;
                    	}
                        
                    	if (collision) {
                    		particleTable[i][8] = 0;
                    		particleTable[i][7] = 1;
                    	}
                        
                    	break;
                        
                    case 1:
                    	particleTable[i][8]++;
                        
                    	// The particle dies after the landed frame limit, 6 frames.
                    	if (particleTable[i][8] >= particleTable[i][9]) {
                    		particleTable[i][0] = -1;
                    	}
                        
                    	break;
            	}
            }
    	}
    }
    
    public static void drawParticles(Graphics g) {
        for (int i = 0; i < particleTable.length; i++) {
            if (particleTable[i][0] != -1) {
            	switch (particleTable[i][7]) {
                    case 0:
                    	// One shared sprite is used, so each live particle sets its animation and
                    	// position just before painting.
                    	particleSprite.setAnimation(fallingAnimation, 0, true);
                        
                    	break;
                        
                    case 1:
                    	particleSprite.setAnimation(landedAnimation, 0, true);
                    	particleSprite.setFrame(particleTable[i][8]);
                        
                    	break;
            	}
            	
            	particleSprite.setPosition(particleTable[i][1], particleTable[i][2]);
            	particleSprite.draw(g);
            }
    	}
    }
    /**
     * Positions are fixed point, with 1024 per pixel. The major axis moves unit pixels per step,
     * and the minor step is scaled so both axes arrive together. For (0,0) to (40,10) with unit 4,
     * that is 10 steps, stepX 4096 and stepY 1024. unit must be non-zero. A distance shorter than
     * unit sets mode 0, which jumps straight to the target.
     */
    public static void startMove(int x1, int y1, int x2, int y2, int unit)
    {
    		moveX = x1 << 10;
            moveY = y1 << 10;
        
            moveTargetX = x2 << 10;
            moveTargetY = y2 << 10;
        
            int dirX = 0;
            int dirY = 0;
        
            int diffX = Math.abs(x2 - x1);
            int diffY = Math.abs(y2 - y1);
        
            int move = 0;
            int moveStepNum = 0;
        
            if (x2 - x1 > 0) {
            	dirX = 1;
            } else if (x2 - x1 < 0) {
            	dirX = -1;
            }
        
            if (y2 - y1 > 0) {
            	dirY = 1;
            } else if (y2 - y1 < 0) {
            	dirY = -1;
            }
        
            // Ties go to the y axis.
            if(diffX > diffY) {
            	moveStepNum = diffX;
            	moveMajorAxis = 0;
            } else {
            	moveStepNum = diffY;
            	// A y-major move is recorded as the value of level, and updateMove compares
            	// against the same field.
            	moveMajorAxis = yMajor;
            }
        
            move = moveStepNum / unit;
            if(move != 0) {
            	if(moveMajorAxis == 0) {
            		moveStepX = unit << 10;
            		moveStepY = (diffY << 10) / move;
            	} else {
            		moveStepX = (diffX << 10) / move;
            		moveStepY = unit << 10;
            	}
            	
            	moveStepX *= dirX;
            	moveStepY *= dirY;
            	moveMode = 1;
            } else {
            	moveMode = 0;
            }
    }

	public static void startMoveWithSteps(int x1, int y1, int x2, int y2, int unused, int[] moveSteps)
	{
		moveX = x1 << 10;
		moveY = y1 << 10;
	
		moveTargetX = x2 << 10;
		moveTargetY = y2 << 10;
	
		int dirX = 0;
		int dirY = 0;
	
		int diffX = Math.abs(x2 - x1);
		int diffY = Math.abs(y2 - y1);
	
		int move = 0;
		int moveStepNum = 0;
	
		if (x2 - x1 > 0) {
			dirX = 1;
		} else if (x2 - x1 < 0) {
			dirX = -1;
		}
	
		if (y2 - y1 > 0) {
			dirY = 1;
		} else if (y2 - y1 < 0) {
			dirY = -1;
		}
	
		if (diffX > diffY) {
			moveStepNum = diffX;
			moveMajorAxis = 0;
		} else {
			moveStepNum = diffY;
			moveMajorAxis = yMajor;
		}
	
		// The unit is fixed at 8. The steps are also copied to moveSteps in fixed point.
		int unit = 8;
		move = moveStepNum / unit;
	
		if (move != 0) {
			if (moveMajorAxis == 0) {
				moveStepX = unit << 10;
				moveStepY = (diffY << 10) / move;
			} else {
				moveStepX = (diffX << 10) / move;
				moveStepY = unit << 10;
			}
	
			moveStepX *= dirX;
			moveStepY *= dirY;
	
			moveMode = 1;
		} else {
			moveMode = 0;
		}
	
		moveSteps[0] = moveStepX;
		moveSteps[1] = moveStepY;
	}

	/**
	 * Writes the pixel position and returns true once the move is complete.
	 */
	public static boolean updateMove(int[] position) {
		boolean complete = false;
	
		switch (moveMode) {
		case 0:
			position[0] = moveTargetX >> 10;
			position[1] = moveTargetY >> 10;
	
			return true;
	
		case 1:
			moveX += moveStepX;
	
			// Each axis is clamped at its target so it never overshoots.
			if (moveStepX > 0) {
				if (moveX >= moveTargetX) {
					moveX = moveTargetX;
				}
			} else {
				if (moveX <= moveTargetX) {
					moveX = moveTargetX;
				}
			}
	
			moveY += moveStepY;
	
			if (moveStepY > 0) {
				if (moveY >= moveTargetY) {
					moveY = moveTargetY;
				}
			} else {
				if (moveY <= moveTargetY) {
					moveY = moveTargetY;
				}
			}
	
			// Completion is judged on the major axis only. The snap to the target below absorbs
			// truncation of the minor step: diffY 10 over 3 steps gives 3413 each, and 3 steps
			// total 10239, one short of 10240.
			if (moveMajorAxis == 0) {
				if (moveX == moveTargetX) {
					complete = true;
				}
			}
			if (moveMajorAxis == yMajor) {
				if (moveY == moveTargetY) {
					complete = true;
				}
			}
	
			if (complete) {
				position[0] = moveTargetX >> 10;
				position[1] = moveTargetY >> 10;
	
				return true;
			} else {
				break;
			}
		}
	
		position[0] = moveX >> 10;
		position[1] = moveY >> 10;
	
		return complete;
	}

	public static void initScore(int x, int y, int signType) {
		switch(signType)
		{
		// Both sign types use the same position. Any other value keeps the previous position.
		case 0:
		{
			scoreX = x;
			scoreY = y;
			break;
		}
		case 1:
		{
			scoreX = x;
			scoreY = y;
			break;
		}
			
		}
    
		bestScore = 0;
		score = 0;
		comboCount = 0;
	}

	public static void drawScore(Graphics g) {
	    // A score of 0 is not drawn.
	    if (score != 0)
	    {
	    	Sound.textLabel.drawText(g, String.valueOf(score), scoreX, scoreY + Sound.textLabel.getHeight() / 2, Graphics.HCENTER | Graphics.BOTTOM);
	    }
	}

	public static void addScore() {
	    ++score;
	    ++comboCount;
	
	    // The score is capped at 99; comboCount is not capped.
	    if (score > 99) {
	    	score = 99;
	    }
	}

	public static int getRoundScore() {
	    return score;
	}

	public static void resetScore() 
	{
	    // The best score is kept before the reset.
	    if (score > bestScore) {
	    	bestScore = score;
	    }
	
	    score = 0;
	}

	public static void initBullets(int maxBullets) {
		// Any previous pool is dropped before the new one is built.
		if (bullets != null) {
			clearBullets();
		}
	
		bullets = new Sprite[maxBullets];
	
		for (int i = 0; i < bullets.length; i++) {
			bullets[i] = new Sprite();
			// A slot of -1 marks a free bullet.
			bullets[i].animation = -1;
		}
	}

	/**
	 * Leaves the entries null, so initBullets must run again before any update, draw or fire.
	 */
	public static void clearBullets() {
	    for (int i = 0; i < bullets.length; i++) {
	    	bullets[i] = null;
	    }
	}

	public static void updateBullets(int dt)
	{
		for (int i = 0; i < bullets.length; i++) {
		   // Finished sprites are returned to the pool.
		   if(bullets[i].animation != -1 ){
			   if(bullets[i].isFinished()) {
				   bullets[i].animation = -1;
			   } else {
				   bullets[i].update(dt);
			   }
		  }
		}
	}

	public static void drawBullets(Graphics g) 
	{
		for (int i = 0; i < bullets.length; i++) {
		   if(bullets[i].animation != -1 ){
			   bullets[i].draw(g);
		   }
		}
	}

	public static void fireBullet(int x, int y, int patternId, int frame2, int animId)
	{
		// The first free bullet is used. When the pool is full, the shot is ignored.
		for (int i = 0; i < bullets.length; i++) { 		
			if (bullets[i].animation == -1) {
				bullets[i].load(patternId, frame2);
				bullets[i].setAnimation(animId, 0,false);
				bullets[i].setPosition(x, y);
				 break;
			}
		}
	}

	public static void fireBulletDelayed(int x, int y, int frame1, int frame2, int frame3,int delay) {
		for (int i = 0; i < bullets.length; i++) { 		
			if (bullets[i].animation == -1) {
				int patternID = 57;
				bullets[i].load(patternID, 0);
				int animID = 9;
				// delay becomes the starting frame of animation 9. frame1 to frame3 are not read.
				int animFrame = delay;
			
				bullets[i].setAnimation(animID, animFrame,false);
				bullets[i].setPosition(x, y);
				 break;
			}
		}
	}

	public static void initBanner(int buttonNum, int rightLoop, int upLoop, int sizeUP, int downLoop, int sizeleft,
			int sizeRight, int sizeDOWN, int interval, int BUTTON_BOTTOM_CENTER, int BUTTON_BOTTOM_LEFT
			, int BUTTON_BOTTOM_RIGHT,int AnimDefault, int speed)
	{
        particleBannerSprite = new Sprite();
        particleBannerSprite.load(55,0);
        
        
        bannerFrameA = 8;
        bannerFrameD = 11;
        bannerFrameB = 9;
        bannerFrameC = 10;
        
        particleBannerSprite.setAnimation(bannerFrameA,0,false);
		particleBannerSprite.update();
		// Sprite.bounds is static and shared, so each width is read right after its own reset,
		// before the next animation is set. The +1 makes the width inclusive: bounds 10 to 19 give
		// 10.
		bannerWidthA = (Sprite.bounds[2]-Sprite.bounds[0]) + 1 ;
   		particleBannerSprite.setAnimation(bannerFrameD,0,false);
		particleBannerSprite.update();
		bannerWidthB = (Sprite.bounds[2]-Sprite.bounds[0]) + 1 ;
    
		// particleSlotCount, particleFieldCount and particleStateCol must already be set. A state of -1 marks a
		// free slot.
		particleSlots = new int[particleSlotCount][particleFieldCount];
        
		for(int i = 0; i < particleSlots.length; ++i)
		{
			particleSlots[i][particleStateCol] = -1;
		}
		
		spawnWidth = interval;
		spawnHeight = 224;
		gridLastIndex = 3;
		baseSpeed = 4;
		spawnTimer = 0;
		particlesActive = false;
	}


	/**
	 * Only slots whose state is not -1 are drawn, and only while effects are active.
	 */
	public static void paintParticles(Graphics g) {
		if (!particlesActive)
			return;
		for (int i = 0; i < particleSlots.length; ++i) {
			if (particleSlots[i][particleStateCol] != -1) {
				particleBannerSprite.setPosition(particleSlots[i][0], particleSlots[i][particleYCol]);
				particleBannerSprite.setAnimation(particleSlots[i][particleFrameCol], 0, false);
				particleBannerSprite.draw(g);
			}
		}
	}

	public static void updateParticles2(int delta) {
		if (!particlesActive)
			return;
		for (int i = 0; i < particleSlots.length; ++i) {
			if (particleSlots[i][particleStateCol] != -1) {
				particleSlots[i][0] += particleSlots[i][particleSpeedCol];
				int particleSize = 0;
				if (particleSlots[i][particleFrameCol] == bannerFrameA || particleSlots[i][particleFrameCol] == bannerFrameB)
					particleSize = bannerWidthA;
				else
					particleSize = bannerWidthB;
				// Column 0 is the centre, so a particle is freed only once its left edge is past
				// the right side of the canvas.
				if (particleSlots[i][0] - particleSize / 2 > canvasWidth)
					particleSlots[i][particleStateCol] = -1;
			}
		}
		// The timer is pinned at 0, so once it expires every later frame tries to spawn again.
		// Each row gets its own random roll.
		if (--spawnTimer < 0) {
			spawnTimer = 0;
			final int divisions = gridLastIndex + 1;
			final int sx = -bannerWidthB / 2;
			// For example, spawnHeight 240 with gridLastIndex 2 gives 3 rows of 80 pixels.
			final int rowHeight = spawnHeight / divisions;
			for (int row = 0; row < divisions; ++row) {
				if (randomRange(0, 3) == 0)
					spawnParticle(sx, rowHeight * row, 0, rowHeight);
			}
		}
	}

	public static void clearParticles() {
		for (int i = 0; i < particleSlots.length; ++i) {
			// This nulls the rows. Any later call that indexes particleSlots[i] needs the rows
			// allocated again first.
			particleSlots[i] = null;
		}
		particleBannerSprite = null;
	}

	private static void spawnParticle(final int baseX, final int baseY, final int rangeX, final int rangeY) {
		int spawnX = randomRange(baseX, baseX + (rangeX));
		int spawnY = randomRange(baseY, baseY + (rangeY));
		int variant = randomRange(0, 4);
		int sprite = 0;
		int moveSpeed = 0;
		// Variants below 2 use frames A or B at baseSpeed. The others use C or D at twice that
		// speed.
		if (variant < 2) {
			sprite = (variant == 0) ? (bannerFrameA) : (bannerFrameB);
			moveSpeed = baseSpeed;
		} else {
			sprite = (variant == 2) ? (bannerFrameC) : (bannerFrameD);
			moveSpeed = baseSpeed << 1;
		}
		// The first free slot is taken. When the pool is full the spawn is dropped without notice.
		for (int i = 0; i < particleSlots.length; ++i) {
			if (particleSlots[i][particleStateCol] == -1) {
				particleSlots[i][particleStateCol] = 1;
				particleSlots[i][0] = spawnX;
				particleSlots[i][particleYCol] = spawnY;
				particleSlots[i][particleFrameCol] = sprite;
				particleSlots[i][particleSpeedCol] = moveSpeed;
				return;
			}
		}
	}

	public static void initParticles() {
		// This guard keeps repeated calls from filling the pool again.
		if (particlesActive)
			return;
		final int gridSize = gridLastIndex + 1;
		// One cell of the grid is left empty. For example, gridLastIndex 2 gives a 3x3 grid and 8
		// particles.
		final int particleCount = gridSize * gridSize - 1;
		final int gridWidth = spawnWidth / gridSize;
		final int cellHeight = spawnHeight / gridSize;
		int cellX = 0;
		int cellY = 0;
		for (int i = 0; i < particleCount; ++i) {
			cellX = i % gridSize * gridWidth;
			cellY = i / gridSize * cellHeight;
			spawnParticle(cellX, cellY, gridWidth, cellHeight);
		}
		particlesActive = true;
	}

	public static void stopParticles() {
		if (particlesActive) {
			for (int i = 0; i < particleSlots.length; ++i) {
				particleSlots[i][particleStateCol] = -1;
			}
			particlesActive = false;
		}
	}

	public static void allocSprites(final int count) {
		if (sprites != null)
			sprites = null;
		// Every slot starts out inactive.
		sprites = new int[count][spriteFields];
		clearSprites();
	}

	private static void clearSprites() {
		if (sprites != null) {
			for (int i = 0; i < sprites.length; ++i)
				sprites[i][spriteActive] = 0;
		}
	}

	public static void releaseSprites() {
		clearSprites();
		sprites = null;
	}

	public static void paintSprites(Graphics g) {
		for (int i = 0; i < sprites.length; ++i) {
			if (sprites[i][spriteActive] != 0) {
				String str = null;
				switch (sprites[i][spriteKind]) {
				case 1:
					str = readString(570360315);
					break;
				case 0:
					str = readString(570360279);
					break;
				case 2:
					str = readString(570360169);
					break;
				case 3:
					str = readString(570360296);
					break;
				}
				Sound.textRenderer.drawText(g, str, sprites[i][0] >> 10, sprites[i][spriteY] >> 10, 33);
			}
		}
	}

	/**
	 * Velocities and friction are fixed point. The x velocity decays first. The y velocity decays
	 * only once x reaches 0. A sprite switches off on the first frame both are 0.
	 */
	public static void updateSprites() {
		for (int i = 0; i < sprites.length; ++i) {
			if (sprites[i][spriteActive] != 0) {
				sprites[i][0] += sprites[i][spriteVelX];
				sprites[i][spriteY] += sprites[i][spriteVelY];
				if (sprites[i][spriteVelX] != 0) {
					if (sprites[i][spriteVelX] > 0) {
						sprites[i][spriteVelX] -= sprites[i][spriteFriction];
						if (sprites[i][spriteVelX] < 0)
							sprites[i][spriteVelX] = 0;
					} else if (sprites[i][spriteVelX] < 0) {
						sprites[i][spriteVelX] += sprites[i][spriteFriction];
						if (sprites[i][spriteVelX] > 0)
							sprites[i][spriteVelX] = 0;
					} else
						sprites[i][spriteActive] = 0;
				} else if (sprites[i][spriteVelY] != 0) {
					if (sprites[i][spriteVelY] > 0) {
						sprites[i][spriteVelY] -= sprites[i][spriteFriction];
						if (sprites[i][spriteVelY] < 0)
							sprites[i][spriteVelY] = 0;
					} else if (sprites[i][spriteVelY] < 0) {
						sprites[i][spriteVelY] += sprites[i][spriteFriction];
						if (sprites[i][spriteVelY] > 0)
							sprites[i][spriteVelY] = 0;
					} else
						sprites[i][spriteActive] = 0;
				} else
					sprites[i][spriteActive] = 0;
			}
		}
	}

	/**
	 * Text codes 0 to 3 pick the label. If no slot is free, nothing is spawned.
	 */
	public static void spawnSprite(final int x, final int y, final int velX, final int velY, final int speedMod,
			final int text) {
		for (int i = 0; i < sprites.length; ++i) {
			if (sprites[i][spriteActive] == 0) {
				sprites[i][spriteActive] = 1;
				sprites[i][0] = x << 10;
				sprites[i][spriteVelX] = velX << 10;
				sprites[i][spriteY] = y << 10;
				// This is -8 px per frame, shrinking by 1 px per frame (1024). With no x velocity
				// the text rises 8+7+...+1 = 36 px over 8 frames and then switches off.
				sprites[i][spriteVelY] = -8192;
				sprites[i][spriteFriction] = 1024;
				switch (text) {
				case 1:
					sprites[i][spriteKind] = 1;
					break;
				case 0:
					sprites[i][spriteKind] = 0;
					break;
				case 2:
					sprites[i][spriteKind] = 2;
					break;
				case 3:
					sprites[i][spriteKind] = 3;
					break;
				}
				return;
			}
		}
	}

	/**
	 * There must be at least two colours, and h must be at least colors.length - 1, or the band
	 * height is 0 and the division fails. For example, h 90 with 3 colours gives two bands of 45
	 * lines. Rows left over by the integer division are not drawn.
	 */
	public static void paintGradient(Graphics g, final int x, final int y, final int w, final int h,
			final int[][] colors) {
		final int height = h / (colors.length - 1);
		int gradY = 0;
		int rgb = 0;
		// The colour accumulates across bands from colors[0], so rounding in one band carries into
		// the next.
		int startColorR = colors[0][0] << 10;
		int startColorG = colors[0][1] << 10;
		int startColorB = colors[0][2] << 10;
		for (int i = 0; i < colors.length - 1; ++i) {
			final int dR = (colors[i + 1][0] - colors[i][0] << 10) / height;
			final int dG = (colors[i + 1][1] - colors[i][1] << 10) / height;
			final int dB = (colors[i + 1][2] - colors[i][2] << 10) / height;
			for (int j = 0; j < height; ++j) {
				startColorR += dR;
				startColorG += dG;
				startColorB += dB;
				g.setColor(startColorR >> 10, startColorG >> 10, startColorB >> 10);
				g.drawLine(x, y + i * height + j, x + w, y + i * height + j);
			}
		}
	}

	public static void setupTween(int fromX, int fromY, int fromW, int fromH, int toX, int toY, int toW, int toH,
			int speed, int r, int g) {
		flashX = fromX;
		flashY = fromY;
		flashWidth = fromW;
		flashHeight = fromH;
		tweenR = 185 << 10;
		tweenG = 188 << 10;
		tweenB = 114 << 10;
		targetR = 151 << 10;
		targetG = 151 << 10;
		targetB = 151 << 10;
		// This is 10 colour units per step in fixed point. With these start and target colours,
		// every channel reaches its target after 4 steps, for example R goes 175, 165, 155, 151.
		tweenStep = 10240;
		// Each channel moves toward its own target. The sign is chosen once here.
		stepDirR = tweenR - targetR > 0 ? -1 : 1;
		stepDirG = tweenG - targetG > 0 ? -1 : 1;
		stepDirB = tweenB - targetB > 0 ? -1 : 1;
	}

	/**
	 * Each channel is clamped so it cannot pass its target. Returns true only once all three
	 * match.
	 */
	public static boolean stepTween() {
		tweenR += tweenStep * stepDirR;
		if (stepDirR == 1) {
			if (tweenR > targetR)
				tweenR = targetR;
		} else if (tweenR < targetR)
			tweenR = targetR;
		tweenG += tweenStep * stepDirG;
		if (stepDirG == 1) {
			if (tweenG > targetG)
				tweenG = targetG;
		} else if (tweenG < targetG)
			tweenG = targetG;
		tweenB += tweenStep * stepDirB;
		if (stepDirB == 1) {
			if (tweenB > targetB)
				tweenB = targetB;
		} else if (tweenB < targetB)
			tweenB = targetB;
		if (tweenR == targetR && tweenG == targetG && tweenB == targetB)
			return true;
		return false;
	}

	public static void paintFlash(Graphics g) {
		g.setColor(tweenR >> 10, tweenG >> 10, tweenB >> 10);
		g.fillRect(flashX, flashY, flashWidth, flashHeight);
	}

	public static int hitSide(final int x, final int y, final int collMgrId, final int rx, final int ry, final int rw,
			final int rh) {
		final int leftX = rx - 0;
		final int rightX = rx + rw + 0;
		final int topY = ry - 0;
		final int bottomY = ry + rh + 0;
		if (leftX <= x && x <= rightX && topY <= y && y <= bottomY)
			return 5;
		int hitSide = 0;
		// The point is placed in a 3x3 grid around the rectangle. Code 1 to 3 is the row above, 4
		// to 6 is level with it, 7 to 9 is below, and 5 is inside. Results are 1 left, 2 right, 3
		// top, 4 bottom, 5 inside, 0 none.
		final int col = (x <= leftX) ? 1 : ((x >= rightX) ? 3 : 2);
		final int row = (y <= topY) ? 1 : ((y >= bottomY) ? 3 : 2);
		switch ((col + (row - 1) * 3)) {
		case 7:
			if (sqrt((x - leftX) * (x - leftX) + (y - bottomY) * (y - bottomY)) <= 0) {
				return 1;
			}
			break;
		case 8:
			if (Math.abs(y - bottomY) <= 0) {
				return 4;
			}
			break;
		case 9:
			if (sqrt((x - rightX) * (x - rightX) + (y - bottomY) * (y - bottomY)) <= 0) {
				return 2;
			}
			break;
		case 4:
			if (Math.abs(x - leftX) <= 0) {
				return 1;
			}
			break;
		case 5:
			return 5;
		case 6:
			if (Math.abs(x - rightX) <= 0) {
				return 2;
			}
			break;
		case 1:
			if (sqrt((x - leftX) * (x - leftX) + (y - topY) * (y - topY)) <= 0) {
				return 1;
			}
			break;
		case 2:
			if (Math.abs(y - topY) <= 0) {
				return 3;
			}
			break;
		case 3:
			if (sqrt((x - rightX) * (x - rightX) + (y - topY) * (y - topY)) <= 0) {
				return 2;
			}
			break;
		}
		return 0;
	}

	// A box is given by its edges: left, right, top, bottom.
	public static boolean isInsideBox(final int x, final int y, final int bx, final int by, final int bw,
			final int bh) {
		if (x >= bx && x <= by && y >= bw && y <= bh)
			return true;
		return false;
	}

	// Both boxes are given by their edges, as in isInsideBox: left, right, top, bottom.
	public static boolean rectsIntersect(final int x1, final int y1, final int w1, final int h1, final int x2,
			final int y2, final int w2, final int h2) {
		if (x1 <= y2 && y1 >= x2 && w1 <= h2 && h1 >= w2)
			return true;
		return false;
	}

	public static void resetMenu() {
		dialogShowing = false;
		clearDialogSlots();
	}

	/**
	 * Ignored while a dialog is already showing, or when no physics slot is free.
	 */
	public static void startDialog(Sprite sprite, SoundPlayer emitter, int type) {
		if (dialogShowing)
			return;

		if (findFreeSlot() < 0)
			return;
		dialogSlot = findFreeSlot();

		switch (type) {
		case 2:
			sprite.setAnimation(6, 0, true);
			break;
		case 1:
			sprite.setAnimation(6, 0, true);
			break;
		case 0:
			sprite.setAnimation(7, 0, true);
			break;
		case 3:
			sprite.setAnimation(6, 0, true);
			break;
		case 4:
			sprite.setAnimation(7, 0, true);
			break;
		}
		sprite.update();

		// Bounds are inclusive, so left 0 and right 99 give a width of 100.
		dialogW = Sprite.bounds[2] - Sprite.bounds[0] + 1;
		dialogH = Sprite.bounds[3] - Sprite.bounds[1] + 1;

		dialogType = type;
		dialogPhase = 0;
		dialogEmitter = emitter;
		dialogBanner = sprite;

		// Set dialog starting position
		dialogPos[0] = canvasWidth / 2;
		dialogPos[1] = 0;

		// The dialog starts at the top centre and at rest, then falls under the slot gravity.
		addDialogSlot(dialogSlot, dialogPos[0], dialogPos[1], 0, 0, 0, 4);

		dialogEmitter.start();
		dialogShowing = true;
	}

	public static boolean updateDialog(int delta) {
		if (!dialogShowing)
			return false;

		// Update all dialog slot physics
		for (int i = 0; i < slotActive.length; ++i) {
			if (slotActive[i] != 0) {
				// Position is advanced with the old velocity, then the velocity with the
				// acceleration. Values are fixed point.
				slotPosX[i] += slotVelX[i];
				slotPosY[i] += slotVelY[i];
				slotVelX[i] += slotAccelX[i];
				slotVelY[i] += slotAccelY[i];
			}
		}

		switch (dialogPhase) {
		case 0: // opening
		case 1:
		case 2:
			readSlotPos(dialogSlot, dialogPos);
			if (dialogPos[1] > 128) {
				// This borrows dialogPos to hold the slot velocity, so only y > 0 (still falling)
				// starts a bounce. readSlotPos restores the position before it is used.
				dialogPos[0] = slotVelX[dialogSlot] >> 10;
				dialogPos[1] = slotVelY[dialogSlot] >> 10;
				if (dialogPos[1] > 0) {
					readSlotPos(dialogSlot, dialogPos);
					addDialogSlot(dialogSlot, dialogPos[0], dialogPos[1],
							0, -(10 / (dialogPhase + 1)), 0, 4);
					++dialogPhase;
					if (dialogPhase == 3) {
						dialogPos[1] = 128;
						dialogTimer = 40;
						switch (dialogType) {
						case 2:
						case 3:
							dialogEmitter.addArea(dialogPos[0] - dialogW / 2,
									dialogPos[1] - dialogH / 2,
									dialogW, dialogH, 5, 0, 0, false);
							break;
						}
					}
				}
			}
			break;
		case 3: // shown until the timer runs out or the key is pressed
			// The post-decrement lets a timer of 40 run 41 updates. The dialog closes on the next
			// call, or earlier when key bit 4 is pressed.
			if (dialogTimer-- >= 0 && !wasKeyPressed(1 << 4)) {
				dialogEmitter.update(delta);
			} else {
				clearDialogSlots();
				dialogShowing = false;
			}
			// Returns true only in the shown phase, including the frame it closes.
			return true;
		}
		return false;
	}

	public static void paintDialog(Graphics g) {
		if (!dialogShowing)
			return;

		String title = null;
		String subtitle = null;

		switch (dialogType) {
		case 0:
			title = readString(570360318);
			break;
		case 1:
			title = readString(570360213);
			subtitle = readString(570360157);
			break;
		case 2:
			title = readString(570360075);
			break;
		case 3:
			title = readString(570360242);
			subtitle = readString(570360160);
			break;
		case 4:
			title = readString(570360143);
			subtitle = readString(570360246);
			break;
		}

		switch (dialogPhase) {
		case 0: // opening
		case 1:
		case 2:
			readSlotPos(dialogSlot, dialogPos);
			dialogBanner.setPosition(dialogPos[0], dialogPos[1]);
			dialogBanner.draw(g);
			// Two lines sit above and below the anchor. A single line is centred on it by half the
			// font height.
			if (title != null && subtitle != null) {
				Sound.textLabel.drawText(g, title, dialogPos[0], dialogPos[1],
						Graphics.BOTTOM | Graphics.HCENTER);
				Sound.textLabel.drawText(g, subtitle, dialogPos[0], dialogPos[1],
						Graphics.TOP | Graphics.HCENTER);
			} else {
				Sound.textLabel.drawText(g, title, dialogPos[0], dialogPos[1] - Sound.textLabel.getHeight() / 2,
						Graphics.TOP | Graphics.HCENTER);
			}
			break;
		case 3: // showing
		{
			int ox = 0, oy = 0; // shake offset
			switch (dialogType) {
			case 0:
			case 4:
				// Types 0 and 4 shake by up to 5 px each way, redrawn at random every frame.
				ox = randomRange(-5, 5);
				oy = randomRange(-5, 5);
				break;
			}
			dialogBanner.setPosition(dialogPos[0] + ox, dialogPos[1] + oy);
			dialogBanner.draw(g);
			if (title != null && subtitle != null) {
				Sound.textLabel.drawText(g, title, dialogPos[0] + ox, dialogPos[1] + oy,
						Graphics.BOTTOM | Graphics.HCENTER);
				Sound.textLabel.drawText(g, subtitle, dialogPos[0] + ox, dialogPos[1] + oy,
						Graphics.TOP | Graphics.HCENTER);
			} else {
				Sound.textLabel.drawText(g, title, dialogPos[0] + ox, dialogPos[1] - Sound.textLabel.getHeight() / 2 + oy,
						Graphics.TOP | Graphics.HCENTER);
			}
			dialogEmitter.draw(g);
		}
		break;
		}
	}

	private static void clearDialogSlots() {
		for (int i = 0; i < slotActive.length; ++i) {
			slotActive[i] = 0;
		}
	}

	private static int findFreeSlot() {
		for (int i = 0; i < slotActive.length; ++i) {
			if (slotActive[i] == 0)
				return i;
		}
		return -1;
	}

	/**
	 * Only x, y and vy are stored. Horizontal motion is always zero, and gravity is always 4 px
	 * per frame per frame.
	 */
	private static void addDialogSlot(int slot, int x, int y,
			int vx, int vy, int vxDelta, int vyDelta) {
		slotActive[slot] = 1;
		slotPosX[slot] = x << 10;
		slotPosY[slot] = y << 10;
		slotVelX[slot] = 0;
		slotVelY[slot] = vy << 10;
		slotAccelX[slot] = 0;
		slotAccelY[slot] = 4 << 10;
	}

	private static void readSlotPos(int slot, int[] out) {
		out[0] = slotPosX[slot] >> 10;
		out[1] = slotPosY[slot] >> 10;
	}

	public static DisplayHost createCanvas() {
		canvas = new DisplayHost();
		display = Display.getDisplay(game);
		// Needs game to be set first. A non-numeric property value makes parseInt throw
		// NumberFormatException.
		sizeVariance = Integer.parseInt(game.getProperty(
				"Glu-Canvas-Variance", "0"));
		setCanvasSize(canvas.getWidth(), canvas.getHeight());
		return canvas;
	}

	static void loadSlots() {
		// With no store 6 yet, the current defaults are written instead of read.
		if (!hasRecord(6)) {
			saveSlots();
			return;
		}
		try {
			byte[] rsData = loadSave(6, 1);
			DataInputStream in = new DataInputStream(
					new ByteArrayInputStream(rsData));
			// The read order must match saveSlots field for field. Trailing zero padding is
			// never read.
			for (int i = 0; i < 3; ++i) {
				slotUsed[i] = in.readBoolean();
				slotCharacters[i] = in.readByte();
				// Read string
				for (int j = 0; j < slotNames[i].length; ++j) {
					slotNames[i][j] = in.readChar();
				}
				for (int j = 0; j < 4; ++j) {
					slotStars[i][j] = in.readByte();
					slotPlayerStates[i][j] = in.readByte();
					ingredientStock[i][j] = in.readByte();
				}
			}
			Navigator.loadLevel(slotIndex);
		} catch (IOException ex) {
			// A damaged record is deleted before failing, so the next load writes defaults.
			deleteSave(6);
			throw new RuntimeException("Control:  Could not load settings");
		}
	}

	public static void saveBestRecords() {
		if (demoMode)
			return;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
			DataOutputStream out = new DataOutputStream(baos);
			// The arrays are written raw with no length prefix. A reader has to know both sizes.
			out.write(blockMap);
			out.write(bestRecords);
			// Fill to 1024
				final int bytesToAdd = 1024 - baos.size();
				for (int i = 0; i < bytesToAdd; ++i) {
					baos.write(0);
				}
			baos.close();
			writeSave(5, 1, baos.toByteArray());
		} catch (IOException ex) {
			return;
		}
	}

	public static void saveSlots() {
		if (demoMode)
			return;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(3072);
			DataOutputStream out = new DataOutputStream(baos);
			Navigator.storeLevel(slotIndex);
			// Each slot takes 14 + 2n bytes, where n is slotNames[i].length. With n 8, three slots
			// take 90 bytes, then 934 zero bytes follow.
			for (int i = 0; i < 3; ++i) {
				out.writeBoolean(slotUsed[i]);
				out.writeByte(slotCharacters[i]);
				// Write string
				for (int j = 0; j < slotNames[i].length; ++j) {
					out.writeChar(slotNames[i][j]);
				}
				for (int j = 0; j < 4; ++j) {
					out.writeByte(slotStars[i][j]);
					out.writeByte(slotPlayerStates[i][j]);
					out.writeByte(ingredientStock[i][j]);
				}
			}
			// Fill to 1024
				final int bytesToAdd = 1024 - baos.size();
				for (int i = 0; i < bytesToAdd; ++i) {
					baos.write(0);
				}
			baos.close();
			writeSave(6, 1, baos.toByteArray());
		} catch (IOException ex) {
			return;
		}
	}

	/**
	 * Unlike the other savers, this one has no demo-mode check.
	 */
	public static void saveHighScore() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
			DataOutputStream out = new DataOutputStream(baos);
			out.write(flagBytes);
			// Fill to 1024
				final int bytesToAdd = 1024 - baos.size();
				for (int i = 0; i < bytesToAdd; ++i) {
					baos.write(0);
				}
			baos.close();
			writeSave(3, 1, baos.toByteArray());
		} catch (IOException ex) {
			return;
		}
	}

	private static void saveOptions() {
		if (demoMode)
			return;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
			DataOutputStream out = new DataOutputStream(baos);
			// Only 5 bytes of content: a boolean and an int. The rest is padding.
			out.writeBoolean(musicOn);
			out.writeInt(difficulty);
			Navigator.flushAll();
			// Fill to 1024
				final int bytesToAdd = 1024 - baos.size();
				for (int i = 0; i < bytesToAdd; ++i) {
					baos.write(0);
				}
			baos.close();
			writeSave(0, 1, baos.toByteArray());
		} catch (IOException ex) {
			return;
		}
	}
	
	/**
	 * The stored height includes sizeVariance. For example, 300 plus 20 gives 320.
	 */
	public static void setCanvasSize(final int width, final int height) {
		final int height2 = height + sizeVariance;
		if (canvasResizable) {
			// The offscreen image is only rebuilt when the size grows, so it may stay larger than
			// the canvas after a shrink.
			if (height2 > canvasHeight || width > canvasWidth) {
				offscreenImage = null;
				offscreenImage = Image.createImage(width, height2);
			}
		}
		canvasWidth = width;
		canvasHeight = height2;
	}


  // Draws the current screen, then the panel overlay and the soft-key labels.
  public static void render(Graphics graphics) {
    // Nothing is drawn unless frameReady is set; it acts as the repaint request for one frame.
    if (!frameReady) {
      return;
    }
    try {
      Graphics target;
      // When the canvas is resizable, the frame is built in offscreenImage and copied to the
      // screen in one drawImage at the end.
      if (canvasResizable && offscreenImage != null) {
        target = offscreenImage.getGraphics();
      } else {
        target = graphics;
      }
      // The full clear runs once and resets itself. Screens 9-13 set it again, so the next frame
      // starts from a cleared canvas.
      if (needsClear) {
        resetClip(target);
        fillScreen(target, 6182262);
        needsClear = false;
      }
      // Drawing holds the monitor of game, so code synchronized on the same object waits until the
      // frame is drawn.
      synchronized (game) {
        Graphics gfx = target;
      drawScene: {
          // Screens below 100 draw here, except 32, and except 33 once alreadyShown is set. Those
          // two, and 100, 101 and 106, are drawn by the else branch. Any other value of 100 or
          // more draws no scene.
          if (currentState < 100 && currentState != 32 && (currentState != 33 || !alreadyShown)) {
            switch (currentState) {
              case 2:
              case 3:
              case 5:
                {
                  resetClip(gfx);
                  fillScreen(gfx, 6182262);
                  gfx.setColor(16777215);
                  String dots = ".";
                  // This yields loadStep + 1 dots; loadStep 2 draws "...".
                  for (int i1 = 0; i1 < loadStep; i1++) {
                    dots = new StringBuffer().append(dots).append(".").toString();
                  }
                  gfx.drawString(dots, canvasWidth / 2, canvasHeight / 2, 17);
                  break;
                }
              case 9:
              case 10:
              case 11:
                fillScreen(gfx, 6182262);
                needsClear = true;
                if (revealImage != null) {
                  revealImage.drawImage(gfx, revealX, revealY);
                }
                break;
              case 12:
                fillScreen(gfx, 6182262);
                needsClear = true;
                logoImage.drawImage(gfx, logoLeft, logoY);
                break;
              case 13:
                {
                  fillScreen(gfx, 6182262);
                  needsClear = true;
                  gfx.setColor(6182262);
                  logoImage.drawImage(gfx, logoLeft, logoY);
                  // Shifting binds looser than multiplying, so this is ((height * wipeTime) * 4) /
                  // 30000 + 1. For height 150 and wipeTime 500 it gives 11 lines per band;
                  // wipeTime 0 still draws one line.
                  int steps = (logoImage.frameHeight() * wipeTime << 2) / 1000 / 10 / 3 + 1;
                  for (int row = 0; row < 10; row++) {
                    int lineWidth = logoImage.frameWidth();
                    int rowY = revealY + logoImage.frameHeight() * row / 10;
                    for (int step = 0; step < steps; step++) {
                      gfx.drawLine(revealX, rowY + step, revealX + lineWidth, rowY + step);
                    }
                  }
                  break;
                }
              case 33:
              case 48:
              case 52:
                {
                  if (currentState == 33 && !isPreviousStateSet()) {
                    break;
                  }
                  menuArt.setPosition(0, 0);
                  menuArt.setAnimation(0, 0, true);
                  menuArt.draw(gfx);
                  Sound.textLabel.drawText(gfx, readString(570360109), canvasWidth / 2, 20, 17);
                  if (!isPreviousStateSet()) {
                    buttonBack.setPosition(0, 0);
                    buttonBack.draw(gfx);
                  }
                  if (screenStage == 1) {
                    gfx.setColor(16777215);
                    buttonBack.update();
                    // Sprite.bounds is read right after buttonBack.update(): index 0 is left and
                    // index 2 is right, minus 12 px of margin.
                    int barWidth = Sprite.bounds[2] - Sprite.bounds[0] - 12;
                    gfx.fillRect(canvasWidth / 2 - barWidth / 2, 185 + (10 + Sound.textRenderer.getHeight()) * slotIndex, barWidth, Sound.textRenderer.getHeight());
                    for (int slot = 0; slot < 3; slot++) {
                      if (slotUsed[slot]) {
                        // Names are zero-terminated inside a fixed-size buffer
                        int length = 0;
                        char[] name = slotNames[slot];
                        for (int c = 0; c < name.length; c++) {
                          if (name[c] == '\0') {
                            length = c;
                            break;
                          }
                        }
                        Sound.textRenderer.drawFont(gfx, String.valueOf(slotNames[slot]).substring(0, length), canvasWidth / 2, 185 + (10 + Sound.textRenderer.getHeight()) * slot, 0, 0, canvasWidth, canvasHeight, 17);
                      } else {
                        Sound.textRenderer.drawFont(gfx, readString(570360199), canvasWidth / 2, 185 + (10 + Sound.textRenderer.getHeight()) * slot, 0, 0, canvasWidth, canvasHeight, 17);
                      }
                    }
                    selectionCursor.setPosition(canvasWidth / 2, 185 + (10 + Sound.textRenderer.getHeight()) * slotIndex + Sound.textRenderer.getHeight());
                    selectionCursor.draw(gfx);
                  }
                  break;
                }
              case 45:
                {
                  menuArt.setPosition(0, 0);
                  menuArt.setAnimation(0, 0, true);
                  menuArt.draw(gfx);
                  bannerSprite2.setPosition(0, 0);
                  bannerSprite2.draw(gfx);
                  for (int p = 0; p < 4; p++) {
                    // A negative star count draws locked frame 15 over that selector.
                    if (Navigator.stars[p] < 0) {
                      menuArt.setPosition(selectorX[p], selectorY[p]);
                      menuArt.setAnimation(15, 0, true);
                      menuArt.draw(gfx);
                    }
                  }
                  menuArt.setPosition(0, 0);
                  menuArt.setAnimation(17 + selectedArea, 0, true);
                  menuArt.draw(gfx);
                  Sound.textLabel.drawText(gfx, readString(570360240), canvasWidth / 2, 20, 17);
                  if (animating) {
                    buttonDown.setPosition(selectorX[selectedArea], selectorY[selectedArea]);
                    buttonDown.draw(gfx);
                    if (buttonDown.isFinished()) {
                      animating = false;
                    }
                  }
                  if (bannerSprite2.isFinished()) {
                    if (bonusAvailable) {
                      buttonRight.setPosition(canvasWidth / 2, headerY + Sound.textRenderer.getHeight() / 2);
                      buttonRight.draw(gfx);
                    }
                    String title = null;
                    // A selectedArea outside 0-3 leaves title null for the calls below.
                    switch (selectedArea) {
                      case 0:
                        title = readString(570360307);
                        break;
                      case 1:
                        title = readString(570360183);
                        break;
                      case 2:
                        title = readString(570360210);
                        break;
                      case 3:
                        title = readString(570360306);
                        break;
                    }
                    Sound.textRenderer.drawFont(gfx, title, canvasWidth / 2, headerY, 0, 0, canvasWidth, canvasHeight, 17);
                    arrowSprite.load(buttonOffsets[characterIndex], 0);
                    arrowSprite.setPosition(framePosX, framePosY);
                    arrowSprite.setAnimation(0, 0, true);
                    arrowSprite.draw(gfx);
                    int itemX = listX;
                    int itemY = listY;
                    // Only levels up to one past the earned stars are unlocked
                    int min = Math.min(Navigator.stars[selectedArea] + 1, 3);
                    // Locked and unlocked entries advance itemY by the same amount, so spacing
                    // stays even.
                    for (int i = 0; i < Navigator.levelSizes[Navigator.currentLevel]; i++) {
                      if (i >= min) {
                        menuArt.setPosition(itemX, itemY + Sound.textFont.getHeight() / 2);
                        menuArt.setAnimation(16, 0, true);
                        menuArt.draw(gfx);
                        itemY += itemSpacing + Sound.textFont.getHeight();
                      } else {
                        Sound.textFont.drawFont(gfx, new StringBuffer().append(readString(570360105)).append(" ").append(i + 1).toString(), itemX, itemY, 0, 0, canvasWidth, canvasHeight, 17);
                        itemY += itemSpacing + Sound.textFont.getHeight();
                      }
                    }
                    selectionCursor.setPosition(listX, listY + Sound.textFont.getHeight() + (itemSpacing + Sound.textFont.getHeight()) * listIndex);
                    selectionCursor.draw(gfx);
                  }
                  break;
                }
              case 46:
                paintBackground(gfx);
                inputLocked = false;
                break;
              case 47:
                {
                  menuArt.setPosition(0, 0);
                  menuArt.setAnimation(0, 0, true);
                  menuArt.draw(gfx);
                  menuArt.setPosition(0, 0);
                  menuArt.setAnimation(4, 0, true);
                  menuArt.draw(gfx);
                  Sound.textLabel.drawText(gfx, readString(570360308), canvasWidth / 2, 20, 17);
                  if (matchesTarget()) {
                    if (!buttonSound.isFinished()) {
                      buttonSound.setPosition(0, 0);
                      buttonSound.draw(gfx);
                    } else {
                      menuArt.setPosition(0, 0);
                      menuArt.setAnimation(6 + pickIndex, 0, true);
                      menuArt.draw(gfx);
                      buttonSound.update();
                      int left = Sprite.bounds[0] + 10;
                      int top = Sprite.bounds[1] + 10;
                      int width = Sprite.bounds[2] - Sprite.bounds[0] - 20;
                      int height = Sprite.bounds[3] - Sprite.bounds[1] - 20;
                      // The text box is inset 10 px on every side, hence minus 20 in each size.
                      wrapText(readString(labelIds[pickIndex]), width, height, null);
                      drawText(gfx, left, top);
                    }
                  }
                  for (int idx = 0; idx < 3; idx++) {
                    // The confirm button is drawn only over the selected slot, and only while
                    // characterChosen is set.
                    if (characterIndex == idx && characterChosen) {
                      buttonList[idx].setPosition(buttonSlots[idx], 280);
                      buttonList[idx].draw(gfx);
                      confirmButton.setPosition(buttonSlots[idx], 280);
                      confirmButton.draw(gfx);
                    } else {
                      buttonList[idx].setPosition(buttonSlots[idx], 280);
                      buttonList[idx].draw(gfx);
                    }
                  }
                  break;
                }
              case 49:
                {
                  menuArt.setPosition(0, 0);
                  menuArt.setAnimation(0, 0, true);
                  menuArt.draw(gfx);
                  menuArt.setPosition(0, 0);
                  menuArt.setAnimation(4, 0, true);
                  menuArt.draw(gfx);
                  buttonLeft.draw(gfx);
                  arrowSprite.load(buttonOffsets[characterIndex], 0);
                  arrowSprite.setPosition(buttonSlots[characterIndex], 280);
                  if (arrowSprite.animation != 0) {
                    arrowSprite.setAnimation(0, 0, true);
                  }
                  arrowSprite.draw(gfx);
                  switch (screenStage) {
                    case 0:
                    case 2:
                      // screenStage values 0 and 2 leave the whole drawScene block here. That
                      // skips the panel overlay below, but the soft keys after the block are still
                      // drawn.
                      break drawScene;
                    default:
                      {
                        // On-screen keyboard: A-Z, extra characters, then delete and OK
                        Sound.textFont.drawFont(gfx, readString(570360300), canvasWidth / 2, 39, 0, 0, canvasWidth, canvasWidth, 17);
                        int x = 53;
                        int y = 86;
                        // The grid has 35 cells, 10 per row, with 4 extra pixels after every fifth
                        // cell. Cells 0-25 are 'A' plus i, and cells 26-34 read extraChars[0..8],
                        // so extraChars needs at least 9 entries. After the loop x is 127 and y is
                        // 140, so "^" (index 35) sits at 127,140 and "OK" (index 36) at 162,140.
                        for (int i = 0; i < 35; i++) {
                          if (i == letterIndex) {
                            caret.setPosition(x + 3, y + 6);
                            caret.draw(gfx);
                          }
                          if (i < 26) {
                            Sound.textFont.drawFont(gfx, String.valueOf((char) (i + 65)), x, y, 0, 0, canvasWidth, canvasWidth, 20);
                          } else {
                            Sound.textFont.drawFont(gfx, String.valueOf(extraChars[i - 26]), x, y, 0, 0, canvasWidth, canvasWidth, 20);
                          }
                          if ((i + 1) % 5 == 0) {
                            x += 18;
                          } else {
                            x += 14;
                          }
                          if ((i + 1) % 10 == 0) {
                            x = 53;
                            y += 18;
                          }
                        }
                        if (35 == letterIndex) {
                          caret.setPosition(x + 8, y + 6);
                          caret.draw(gfx);
                        }
                        Sound.textFont.drawFont(gfx, String.valueOf("^"), x, y, 0, 0, canvasWidth, canvasHeight, 20);
                        x += 35;
                        if (36 == letterIndex) {
                          caret.setPosition(x + 6, y + 6);
                          caret.draw(gfx);
                        }
                        Sound.textFont.drawFont(gfx, String.valueOf("OK"), x, y, 0, 0, canvasWidth, canvasWidth, 20);
                        Sound.textRenderer.drawFont(gfx, String.valueOf(keyBuffer), canvasWidth >> 1, 58, 0, 0, canvasWidth, canvasWidth, 17);
                        break;
                      }
                  }
                  break;
                }
              case 51:
                {
                  int offset = 0;
                  menuArt.setPosition(0, 0);
                  menuArt.setAnimation(0, 0, true);
                  menuArt.draw(gfx);
                  menuArt.setPosition(0, 0);
                  menuArt.setAnimation(25, 0, true);
                  menuArt.draw(gfx);
                  menuArt.update();
                  // Rows repeat every 48 px from y 65, and the highlight box is 28 px tall.
                  int rowTop = 65 + recordsRow * 48;
                  int boxLeft = Sprite.bounds[0] + 5;
                  int boxWidth = Sprite.bounds[2] - Sprite.bounds[0] + 1 - 10;
                  if (noMovesLeft) {
                    buttonRight.setPosition(canvasWidth / 2, 30 + Sound.textRenderer.getHeight() / 2);
                    buttonRight.draw(gfx);
                  }
                  String title = null;
                  switch (recordsPage) {
                    case 0:
                      title = readString(570360307);
                      break;
                    case 1:
                      title = readString(570360183);
                      break;
                    case 2:
                      title = readString(570360210);
                      break;
                    case 3:
                      title = readString(570360306);
                      break;
                  }
                  Sound.textRenderer.drawFont(gfx, title, canvasWidth / 2, 30, 0, 0, canvasWidth, canvasHeight, 17);
                  // setColor ignores the high byte, so this draws as 0xFFFFFF.
                  gfx.setColor(268435455);
                  gfx.fillRect(boxLeft, rowTop, boxWidth, 28);
                  for (int row = 0; row < countEmptyCells(recordsPage); row++) {
                    int ingredient = remapIndex(recordsPage, row);
                    buttonOk.load(frameSets[recordsPage], 0);
                    buttonOk.setAnimation(0, 0, false);
                    buttonOk.setPosition(60, 65 + row * 48 + 14);
                    buttonOk.update();
                    buttonOk.setAnimation(ingredient, 0, false);
                    int center = (Sprite.bounds[2] - Sprite.bounds[0] + 1) / 2;
                    Sound.textFont.drawFont(gfx, readString(labelKeys[recordsPage][ingredient]), center + 60 + canvasWidth / 20, 65 + row * 48, 0, 0, canvasWidth, canvasHeight, 20);
                    // The y here equals 65 + row * 48 + 28, the bottom of the 28 px row box.
                    // Anchor 36 is BOTTOM|LEFT.
                    Sound.textFont.drawFont(gfx, readString(570360216), center + 60 + canvasWidth / 20, 65 + (row + 1) * 28 + row * 20, 0, 0, canvasWidth, canvasHeight, 36);
                    // bestRecords is flat, with blockSize entries per group. For blockSize 6,
                    // recordsPage 2 and ingredient 3 it reads index 15.
                    Sound.textFont.drawFont(gfx, String.valueOf(bestRecords[recordsPage * blockSize + ingredient]), center + 60 + canvasWidth / 20 + canvasWidth / 10 + Sound.textFont.stringWidth(readString(570360216)), 65 + (row + 1) * 28 + row * 20, 0, 0, canvasWidth, canvasHeight, 36);
                    buttonOk.draw(gfx);
                  }
                  selectionCursor.setPosition(canvasWidth / 2, rowTop + 28);
                  selectionCursor.draw(gfx);
                  break;
                }
              case 53:
                paintMenuItems(gfx);
                break;
              case 55:
                paintMenu(gfx);
                break;
            }
          } else {
            Graphics layer = gfx;
            switch (currentState) {
              case 32:
              case 33:
              case 100:
              case 101:
                currentScreen.draw(layer);
                break;
              case 106:
                BaseCanvas.drawTransition(layer);
                break;
            }
          }
          Graphics layer = gfx;
          if (inputLocked) {
            if (!frameDone) {
              // When the panel is not ready, this sleeps inside the synchronized block, so game
              // stays locked for the whole 85 ms.
              long sleepMillis = 85L;
              try {
                Thread.sleep(sleepMillis);
              } catch (InterruptedException e) {
              }
            } else {
              int px = panelX;
              int py = panelY;
              int pw = panelWidth;
              int ph = panelHeight;
              int sideY = py;
              int footerY = py;
              int gap = Sound.textRenderer.getHeight() + 2;
              int maxWidth = pw;
              if (footerChars != null) {
                // The footer goes one line (lineHeight + 2) above the panel and the header one
                // more line above. For py 200 and lineHeight 14 that gives 184 and 168.
                footerY -= gap;
                maxWidth = Math.max(maxWidth, Sound.textRenderer.measureChars(footerChars));
              }
              if (headerChars != null) {
                sideY = footerY - gap;
                Math.max(maxWidth, Sound.textRenderer.measureChars(headerChars));
              }
              switch (inputMode) {
                case 1:
                  if (currentState != 32 && currentState != 33) {
                    paintCurrentScreen(layer, px, py, pw, ph);
                    paintTextLines(layer, px, py, pw, ph);
                    if (currentState == 22 && demoMode) {
                      Sound.textLabel.drawFont(layer, readString(570360320), canvasWidth >> 1, canvasHeight >> 2, 0, 0, canvasWidth, canvasHeight, 17);
                    }
                  } else if (currentState == 32) {
                    if (!BaseCanvas.effect.isFinished()) {
                      BaseCanvas.effect.setPosition(0, 0);
                      BaseCanvas.effect.draw(layer);
                    } else {
                      paintCurrentScreen(layer, px, py, pw, ph);
                      paintTextLines(layer, px, py, pw, ph);
                      paintHeaderFooter(layer, sideY, footerY);
                    }
                  } else if (currentState == 33 && !alreadyShown) {
                    if (!backPanel.isFinished()) {
                      paintCurrentScreen(layer, px, py, pw, ph);
                    } else {
                      paintCurrentScreen(layer, px, py, pw, ph);
                      paintTextLines(layer, px, py, pw, ph);
                      paintHeaderFooter(layer, sideY, footerY);
                    }
                  } else {
                    paintCurrentScreen(layer, px, py, pw, ph);
                    paintTextLines(layer, px, py, pw, ph);
                    paintHeaderFooter(layer, sideY, footerY);
                  }
                  break;
                case 2:
                case 5:
                  {
                    if (!alreadyShown) {
                      paintMainMenu(layer);
                    } else {
                      currentScreen.draw(layer);
                    }
                    fadeOverlay.draw(layer);
                    Graphics textGfx = layer;
                    if (messageText != null) {
                      if (currentState != 37 && currentState != 34 && currentState != 35) {
                        Sound.textLabel.drawText(textGfx, messageText, messageX, messageY, 17);
                      } else {
                        Sound.textRenderer.drawText(textGfx, messageText, messageX, messageY, 17);
                      }
                    }
                    paintTextLines(layer, px, py, pw, ph);
                    break;
                  }
                case 3:
                  // Progress bar
                  layer.setColor(15906560);
                  layer.drawRect(px, py, pw - 1, ph - 1);
                  // The fill is inset 2 px. Multiplying before dividing keeps precision: pw 104 at
                  // 50% gives 50 px.
                  layer.fillRect(px + 2, py + 2, (pw - 4) * progressPercent / 100, ph - 4);
                  // Once drawn, later frames skip the 85 ms wait.
                  frameDone = true;
                  break;
                case 4:
                  paintMainMenu(layer);
                  if (demoMode) {
                    Sound.textLabel.drawFont(layer, readString(570360320), canvasWidth >> 1, canvasHeight >> 2, 0, 0, canvasWidth, canvasHeight, 17);
                  }
                  // The prompt shows for 5 ticks, then hides for 5.
                  if (blinkPrompt.isFinished() && animTick / 5 % 2 == 0) {
                    Sound.textFont.drawFont(layer, readString(570360282), canvasWidth / 2, canvasHeight - (Sound.textFont.getHeight() << 1), 0, 0, canvasWidth, canvasHeight, 17);
                  }
                  break;
              }
            }
          }
        }
        // Screens 34, 37 and 38 get text soft keys, and 14, 21 and 46 get none. Other screens get
        // icons while softKeyHeight is above 0. An index of -1 means no icon on that side.
        if (currentState < 100) {
          if (currentState != 37 && currentState != 38 && currentState != 34) {
            if (currentState != 14 && currentState != 21) {
              Graphics layer = target;
              if (currentState != 46 && softKeyHeight > 0) {
                resetClip(layer);
                // Soft-key icons swap sides in hard mode
                if ((softKeysSwapped ? rightIconIndex : leftIconIndex) != -1) {
                  Sprite arrow;
                  (arrow = softKeysSwapped ? rightIconSprite : leftIconSprite).setPosition(leftIconWidth / 2, canvasHeight - leftIconHeight / 2);
                  arrow.draw(layer);
                }
                if ((softKeysSwapped ? leftIconIndex : rightIconIndex) != -1) {
                  Sprite arrow;
                  (arrow = softKeysSwapped ? leftIconSprite : rightIconSprite).setPosition(canvasWidth - rightIconWidth / 2, canvasHeight - rightIconHeight / 2);
                  arrow.draw(layer);
                }
              }
            }
          } else {
            Graphics layer = target;
            String leftText = "";
            Object placeholder = null;
            // The left label appears only when demoModeFlag is "2"; otherwise it is empty. Anchor
            // 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, and hard mode swaps the sides.
            if (demoModeFlag.equals("2")) {
              leftText = readString(570360262);
            }
            String rightText;
            if (currentState == 38) {
              rightText = readString(570360241);
            } else {
              rightText = readString(570360198);
            }
            Sound.textRenderer.drawText(layer, softKeysSwapped ? rightText : leftText, 0, canvasHeight, 36);
            Sound.textRenderer.drawText(layer, softKeysSwapped ? leftText : rightText, canvasWidth, canvasHeight, 40);
          }
        }
      }
      // While paused is set, the target is painted white and the offscreen copy is not drawn to
      // the screen.
      if (paused) {
        resetClip(target);
        fillScreen(target, 16777215);
      } else if (canvasResizable && offscreenImage != null) {
        graphics.drawImage(offscreenImage, 0, 0, 0);
      }
      // This is cleared only after a frame finishes, so each time the flag is set, one frame is
      // painted. If an exception is thrown, this is skipped and the flag stays set.
      frameReady = false;
    } catch (Exception e) {
      // Any exception during drawing drops the thread reference instead of being rethrown.
      gameThread = null;
    }
  }

  protected static void stopGame(boolean killThread) {
    // The body runs only while dirty is false. Only killThread sets dirty, so calls with false
    // repeat the body every time, while paused is set on every call.
    if (!dirty) {
      if (killThread) {
        gameThread = null;
        dirty = true;
        interrupted = true;
      }
      // The playing music id is kept in pendingScene so resumeGame can restart it; this happens
      // only when musicLooping is set.
      if (currentMusicId != -1 && musicLooping) {
        pendingScene = currentMusicId;
        stopSound();
      }
      demoRunning = true;
      heldKeys = 0;
      needsClear = true;
      frameDone = true;
    }
    paused = true;
  }

  protected static void resumeGame() {
    frameDone = true;
    // Resuming does anything only after stopGame(true) has set dirty.
    if (dirty) {
      dirty = false;
      interrupted = false;
      // The white screen of a stop ends with it.
      paused = false;
      // On screen 32 the music is not restarted, and pendingScene keeps its value.
      if (currentState != 32 && pendingScene != -1) {
        playSound(pendingScene, true);
        pendingScene = -1;
      }
      Object placeholder = null;
      long startValue = 0L;
      Object placeholder2 = null;
      // Frame timing restarts from now, with a 1000 ms interval, before the new thread runs.
      frameStartMillis = getTimeMillis();
      frameInterval = 1000L;
      (gameThread = new Thread(canvas)).start();
    }
  }


    // Counts the empty cells in one row of the grid.
    private static int countEmptyCells(int row) {
        int count = 0;
        int start;
        // Cells are stored row by row, blockSize per row, so a row starts at row * blockSize.
        for (int index = start = row * blockSize; index < start + blockSize; index++) {
            if (blockMap[index] == 0) {
                count++;
            }
        }
        return count;
    }

    private static Player createPlayer(int soundId) {
        Player player = null;
        String mimeType;
        int type = soundId & 0x1f000000;
        if (type == 184549376) {
            mimeType = "audio/midi";
        } else if (type == 167772160) {
            mimeType = "audio/mpeg";
        } else {
            mimeType = "audio/x-wav";
        }

        try {
            // Returns null if the stream or player cannot be created; callers must handle that.
            player = Manager.createPlayer(openResource(soundId), mimeType);
        } catch (Exception e) {
            ;
        }

        return player;
    }

    public static void playSound(int soundId, boolean loop) {
        // A sound id of 0 plays nothing.
        if (musicEnabled && soundId != 0) {
            stopSound();
            Player player;
            // If createPlayer returned null, the call below throws and is caught. currentMusicId
            // then stays -1 from stopSound, because the id is recorded only after start succeeds.
            GameUtil.player = player = createPlayer(soundId);
            try {
                if (loop) {
                    player.setLoopCount(-1);
                }

                player.start();
                currentMusicId = soundId;
                musicLooping = loop;
            } catch (Exception e) {
                ;
            }
        }
    }

    private static void stopSound() {
        // The id is cleared even when no player exists, so a stale id never survives a stop.
        currentMusicId = -1;
        Player player = GameUtil.player;
        if (player == null) {
            return;
        }

        try {
            player.stop();
            player.deallocate();
        } catch (Exception e) {
            ;
        }

        player.close();
        GameUtil.player = null;
    }

    private static byte[] readBytes(DataInputStream is, int length) throws IOException {
        byte[] buffer = new byte[length];
        // Throws if the stream ends before length bytes are read.
        is.readFully(buffer);
        return buffer;
    }

    // Resources of this type may be a base resource with a patch copied in at offset 41.
    public static byte[] loadResource(int resourceId) {
        // The base is loaded through this method, so it may itself be merged. The patch must fit
        // within the base: 41 + patch length must not exceed base length, or arraycopy throws.
        if ((resourceId & 0x1f000000) == 100663296) {
            int index = resourceId & 0x7fff;
            if ((resourceId & 0xff0000) == 0) {
                int baseId = resourceIndex[index];
                int patchId = resourceIndex[index + 2];
                byte[] base = loadResource(baseId);
                byte[] patch = readResource(patchId);
                if (patch == null) {
                    return base;
                }

                // The patch goes into a new array, so the array returned for the base is not
                // written to.
                byte[] merged = new byte[base.length];
                System.arraycopy(base, 0, merged, 0, base.length);
                System.arraycopy(patch, 0, merged, 41, patch.length);
                return merged;
            }
        }

        return readResource(resourceId);
    }

    // Sine of an angle in degrees, in fixed point where 1024 is 1.0.
    public static final int sin(int angle) {
        int mirrored = 0;
        boolean negative = false;
        if (angle < 0) {
            angle = -angle;
            negative = true;
        }

        while (angle >= 360) {
            angle -= 360;
        }

        // Angles from 181 to 359 use the sine of 360 - angle with the sign flipped. The next step
        // folds 91..180 onto 0..89, so the table index is always 0..90.
        if (angle > 180) {
            angle = 360 - angle;
            mirrored = 1;
        }

        if (angle > 90 && angle <= 180) {
            angle = 180 - angle;
        }

        int index = angle;
        int value;
        if (index >= 90) {
            value = 256;
        } else {
            if (sineTable == null) {
                sineTable = new byte[]{0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61, 66, 70, 74, 79, 83, 87, 91, 95, 100, 104, 108, 112, 116, 120, 124, -128, -125, -121, -117, -113, -110, -106, -102, -99, -95, -92, -89, -85, -82, -79, -75, -72, -69, -66, -63, -60, -58, -55, -52, -49, -47, -44, -42, -39, -37, -35, -33, -30, -28, -26, -24, -23, -21, -19, -18, -16, -14, -13, -12, -10, -9, -8, -7, -6, -5, -4, -4, -3, -2, -2, -1, -1, -1, -1, -1, -1};
            }

            value = sineTable[index];
            if (value < 0) {
                value += 256;
            }
        }

        if (mirrored != 0) {
            value = -value;
        }

        if (negative) {
            value = -value;
        }

        // value is in 0..256 here and the shift scales it to 0..1024. For example, 270 degrees
        // folds to 90, gives 256, is negated as mirrored and returns -1024.
        return value << 2;
    }

    // Cosine of an angle in degrees, in the same fixed point as the sine.
    public static final int cos(int angle) {
        return sin(angle + 90);
    }

    // Arc sine in degrees of a fixed point value between -1024 and 1024.
    public static final int asin(int value) {
        boolean negative = false;
        int clamped = value;
        if (value < -1024) {
            clamped = -1024;
        } else if (clamped > 1024) {
            clamped = 1024;
        }

        int magnitude = clamped;
        if (clamped < 0) {
            magnitude = -magnitude;
            negative = true;
        }

        if (asinTable == null) {
            asinTable = new int[]{0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 15, 16, 17, 18, 19, 21, 22, 23, 24, 26, 27, 28, 30, 31, 32, 34, 35, 36, 38, 39, 41, 42, 44, 46, 47, 49, 51, 53, 55, 57, 59, 61, 64, 66, 70, 73, 78, 90};
        }

        // magnitude is 0..1024 after clamping, so the index is 0..50 (1024 * 50 >> 10 = 50).
        // Without the clamp, the index could leave the table.
        int result = asinTable[magnitude * (asinTable.length - 1) >> 10];
        if (negative) {
            result = -result;
        }

        return result;
    }

    // Arc cosine in degrees of a fixed point value between -1024 and 1024.
    public static final int acos(int value) {
        return 90 - asin(value);
    }

    // Integer square root by Newton's method.
    public static final int sqrt(int value) {
        if (value < 0) {
            return 65535;
        } else if (value == 0) {
            return 0;
        } else {
            int previous = 0;
            // The root is taken of 4 * value and then halved. For example, 10 gives scaled 40, the
            // estimates run 20, 11, 7, 6, 6, and 6 >>> 1 returns 3. The value must be below 2^29
            // or the shift overflows.
            int scaled = value << 2;
            int estimate = scaled;

            do {
                previous = estimate;
                // The loop stops once an estimate no longer decreases, which is the floor root of
                // scaled.
                estimate = (estimate + scaled / previous) / 2;
            } while (previous > estimate);

            return estimate >>> 1;
        }
    }

    public static int randomRange(int min, int max) {
        if (max - min == 0) {
            return min;
        }

        // The result lies in min..max - 1.
        return min + Math.abs(random.nextInt()) % (max - min);
    }

    // Binary search in a sorted array; a negative high bound searches the whole array.
    public static int binarySearch(int[] values, int key, int low, int high) {
        if (high < 0) {
            high = values.length - 1;
        }

        low = 0;

        while (low <= high) {
            // Shift binds looser than plus, so this is (low + high) >> 1. A match returns its
            // index; otherwise -1 is returned. The values must be in ascending order.
            int middle = low + high >> 1;
            int current;
            if ((current = values[middle]) == key) {
                return middle;
            }

            if (key < current) {
                high = middle - 1;
            } else if (key > current) {
                low = middle + 1;
            }
        }

        return -1;
    }

    private static String recordStoreName(int slot) {
        return new StringBuffer().append("cook.1p").append("_").append(String.valueOf(slot)).toString();
    }

    private static void deleteSave(int slot) {
        try {
            RecordStore.deleteRecordStore(recordStoreName(slot));
        } catch (Exception e) {
            ;
        }

    }

    private static boolean hasRecord(int slot) {
        int numRecords = 0;
        RecordStore rs = null;

        try {
            // Opening without create means a missing store counts as no save, and no empty store
            // is left behind.
            rs = RecordStore.openRecordStore(recordStoreName(slot), false);
            numRecords = rs.getNumRecords();
        } catch (Exception e) {
            ;
        }

        closeStore(rs);
        return numRecords != 0;
    }

    /**
     * Always reads record 1 of the slot's store. Returns null when the store or that record is
     * missing.
     */
    private static byte[] loadSave(int slot, int recordId) {
        byte[] record = null;
        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore(recordStoreName(slot), false);
            record = rs.getRecord(1);
        } catch (Exception e) {
            ;
        }

        closeStore(rs);
        return record;
    }

    private static boolean writeSave(int slot, int recordId, byte[] data) {
        boolean regenerate = false;
        RecordStore rs = null;
        String name = recordStoreName(slot);

        try {
            try {
                rs = RecordStore.openRecordStore(name, false);
            } catch (Exception e) {
                closeStore(null);
                rs = RecordStore.openRecordStore(name, true);
            }

            rs.setRecord(1, data, 0, data.length);
            regenerate = true;
        } catch (InvalidRecordIDException e) {
            try {
                rs.addRecord(data, 0, data.length);
                regenerate = true;
            } catch (Exception e2) {
                ;
            }
        } catch (Exception e) {
            ;
        }

        closeStore(rs);
        return regenerate;
    }

    private static void closeStore(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
                ;
            }
        }

    }

    public static int getScore() {
        return highScores[0];
    }

    public static void setTopScore(int score) {
        highScores[0] = score;
    }

    public static void setSecondScore(int score) {
        highScores[1] = score;
    }

    public static void updateTier(int value, Particles grade) {
        grade.value = value;
        // tierCount sets how many thresholds apply, so tier ends in 0..tierCount. For example,
        // tierCount 3 with value 70 gives tier 2. Any other tierCount leaves tier unchanged but
        // still stores the value.
        switch (grade.tierCount) {
            case 1:
                if (value < 80) {
                    grade.tier = 0;
                } else {
                    grade.tier = 1;
                }
                break;
            case 2:
                if (value < 60) {
                    grade.tier = 0;
                } else if (value < 90) {
                    grade.tier = 1;
                } else {
                    grade.tier = 2;
                }
                break;
            case 3:
                if (value < 40) {
                    grade.tier = 0;
                } else if (value < 60) {
                    grade.tier = 1;
                } else if (value < 90) {
                    grade.tier = 2;
                } else {
                    grade.tier = 3;
                }
                break;
            case 4:
                if (value < 40) {
                    grade.tier = 0;
                } else if (value < 60) {
                    grade.tier = 1;
                } else if (value < 75) {
                    grade.tier = 2;
                } else if (value < 90) {
                    grade.tier = 3;
                } else {
                    grade.tier = 4;
                }
                break;
            case 5:
                if (value < 20) {
                    grade.tier = 0;
                } else if (value < 40) {
                    grade.tier = 1;
                } else if (value < 60) {
                    grade.tier = 2;
                } else if (value < 75) {
                    grade.tier = 3;
                } else if (value < 90) {
                    grade.tier = 4;
                } else {
                    grade.tier = 5;
                }
        }

    }

    // Updates the first of five entries with the given id, or the first entry if none matches.
    public static void updateTierById(int value, Particles[] particlesList, int objId) {
        int found = 0;

        // The list must hold at least five entries.
        for (int index = 0; index < 5; ++index) {
            if (particlesList[index].objId == objId) {
                found = index;
                break;
            }
        }

        updateTier(value, particlesList[found]);
    }

    public static int scaleByTier(int value, int tier, int tierCount) {
        int result = 0;
        // tier is expected to be 0..tierCount; any other pair returns 0. For example, tierCount 4
        // with tier 1 and value 50 gives 100 / 10 = 10, which is 20 percent.
        switch (tierCount) {
            case 1:
                switch (tier) {
                    case 0:
                        result = value * 20 / 100;
                        break;
                    case 1:
                        result = value;
                }
                break;
            case 2:
                switch (tier) {
                    case 0:
                        result = value * 20 / 100;
                        break;
                    case 1:
                        result = value;
                        break;
                    case 2:
                        result = value;
                }
                break;
            case 3:
                switch (tier) {
                    case 0:
                        result = -value;
                        break;
                    case 1:
                        result = value;
                        break;
                    case 2:
                        result = value;
                        break;
                    case 3:
                        result = value * 12 / 10;
                }
                break;
            case 4:
                switch (tier) {
                    case 0:
                        result = -value;
                        break;
                    case 1:
                        result = (value << 1) / 10;
                        break;
                    case 2:
                        result = value;
                        break;
                    case 3:
                        result = value * 12 / 10;
                        break;
                    case 4:
                        result = value * 15 / 10;
                }
                break;
            case 5:
                switch (tier) {
                    case 0:
                        result = value * -2;
                        break;
                    case 1:
                        result = -value;
                        break;
                    case 2:
                        result = (value << 1) / 10;
                        break;
                    case 3:
                        result = value;
                        break;
                    case 4:
                        result = value * 15 / 10;
                        break;
                    case 5:
                        result = value << 1;
                }
        }

        return result;
    }

    public static void setScore(int amount) {
        highScores[0] += amount;
        // The score never drops below zero.
        if (highScores[0] < 0) {
            highScores[0] = 0;
        }

    }

    static void insertHighScore(int score, String name) {
        int candidate = 1;
        int position;

        while (true) {
            if (candidate <= 0) {
                if (score <= highScores[0]) {
                    return;
                }
                position = 0;
                break;
            }

            // A score above slot 1 and not above slot 0 goes into slot 1. A score above slot 0
            // takes slot 0, moving the old slot 0 down to slot 1 and dropping the old slot 1; any
            // other score leaves the table as it is.
            if (score > highScores[1] && score <= highScores[0]) {
                position = 1;
                break;
            }

            candidate--;
        }

        for (int index = 1; index > position; index--) {
            highScores[1] = highScores[0];
            highScoreNames[1] = highScoreNames[0];
        }

        highScores[position] = score;
        highScoreNames[position] = name;
    }

    // Replaces %0s, %1s, ... with the arguments, then any remaining %s with "s".
    private static String format(String text, String[] args) {
        // For example, "%0s of %1s" with {"3", "5"} becomes "3 of 5".
        for (int index = 0; index < args.length; ++index) {
            text = replaceAll(text, (new StringBuffer()).append("%").append(index).append("s").toString(), args[index]);
        }

        return replaceAll(text, "%s", "s");
    }

    private static String replaceAll(String text, String target, String replacement) {
        if (replacement == null) {
            replacement = "";
        }

        int index;
        // The loop ends only if the replacement does not contain the target and the target is not
        // empty. Otherwise indexOf keeps finding a match.
        while ((index = text.indexOf(target)) != -1) {
            text = new StringBuffer().append(text.substring(0, index)).append(replacement).append(text.substring(index + target.length())).toString();
        }

        return text;
    }

    private static String[] vectorToArray(Vector vector) {
        String[] array = new String[vector.size()];
        vector.copyInto(array);
        return array;
    }

    private static boolean parseBoolean(String value) {
        boolean result = false;
        // Only the exact strings "true" and "1" count; null gives false.
        if ("true".equals(value) || "1".equals(value)) {
            result = true;
        }

        return result;
    }

    private static void startTimer(int timer, int duration) {
        // A zero period makes this timer one-shot.
        timerPeriod[1] = 0;
        timerRemaining[1] = duration;
        timerActive[1] = true;
    }

    // Returns true when the timer runs out; a periodic timer is then restarted.
    private static boolean tickTimer(int timer, int elapsed) {
        boolean expired = false;
        if (timerActive[1]) {
            // A periodic timer carries the overshoot. With 10 remaining, 25 elapsed and a period
            // of 50, the next expiry is -15 + 50 = 35 away. A period of 0 makes it one-shot.
            if ((timerRemaining[1] -= elapsed) <= 0) {
                if (timerPeriod[1] > 0) {
                    timerRemaining[1] += timerPeriod[1];
                } else {
                    timerActive[1] = false;
                }

                expired = true;
            }
        }

        return expired;
    }

    private static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
    }

    private static void resetClip(Graphics g) {
        g.setClip(0, 0, canvasWidth, canvasHeight);
    }

    public static void handleKey(int keyCode, boolean pressed) {
        // mapKey runs first, so a digit press records lastDigit even if the key is then handled as
        // a soft key.
        int keyMask = mapKey(keyCode);
        if (pressed) {
            boolean isSoftKey = true;
            int direction = 1;
            int opposite = -1;
            if (softKeysSwapped) {
                direction = -1;
                opposite = 1;
            }

            boolean handled = false;
            Command command;
            char[] label;
            // Soft key codes match with either sign. The right key takes the opposite direction of
            // the left, and softKeysSwapped flips both.
            if (keyCode != leftKeyCode && keyCode != -leftKeyCode) {
                if (keyCode != rightKeyCode && keyCode != -rightKeyCode) {
                    isSoftKey = false;
                } else {
                    direction = opposite;
                }
            }

            if (isSoftKey) {
                command = leftCommand;
                label = leftLabel;
                if (direction == -1) {
                    command = rightCommand;
                    label = rightLabel;
                }

                // emptyChars is compared by reference, so a hidden soft key must hold that exact
                // array. Such a key is still swallowed here without sending a command.
                if (label != emptyChars) {
                    commandAction(command, canvas);
                }

                handled = true;
            }

            if (handled) {
                return;
            }

            if (keyCode != backKeyCode) {
                // These two bits are the ones commandAction queues for the soft keys. They may be
                // queued but are never kept in heldKeys.
                if (keyMask != 4194304 && keyMask != 2097152) {
                    heldKeys |= keyMask;
                }

                queueKeys(keyMask);
                return;
            }
        } else {
            // On release, the last digit pressed shifts into a five-digit number: 12345 after a
            // '6' becomes 123450 % 100000 + 6 = 23456. Every release also clears all held keys,
            // not only this one, and releasing a non-digit key appends a 0 because lastDigit is
            // reset here.
            digitInput = (digitInput = (digitInput *= 10) % 100000) + lastDigit;
            lastDigit = 0;
            heldKeys = 0;
        }

    }

    // Maps a key code to its key bit mask; digit keys also record the digit.
    private static int mapKey(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_POUND:
                return 1024;
            case Canvas.KEY_STAR:
                return 512;
            case Canvas.KEY_NUM0:
                lastDigit = 0;
                return 1048576;
            case Canvas.KEY_NUM1:
                lastDigit = 1;
                return 524288;
            case Canvas.KEY_NUM2:
                lastDigit = 2;
                // The digit masks for 2, 4, 5, 6 and 8 carry a second bit that matches a game
                // action below: 262400 is 262144 | 256 (UP), 65600 is 65536 | 64 (LEFT), 32784 is
                // 32768 | 16 (the bit inside FIRE), 16416 is 16384 | 32 (RIGHT) and 4224 is 4096 |
                // 128 (DOWN). These digits therefore also count as directions or fire.
                return 262400;
            case Canvas.KEY_NUM3:
                lastDigit = 3;
                return 131072;
            case Canvas.KEY_NUM4:
                lastDigit = 4;
                return 65600;
            case Canvas.KEY_NUM5:
                lastDigit = 5;
                return 32784;
            case Canvas.KEY_NUM6:
                lastDigit = 6;
                return 16416;
            case Canvas.KEY_NUM7:
                lastDigit = 7;
                return 8192;
            case Canvas.KEY_NUM8:
                lastDigit = 8;
                return 4224;
            case Canvas.KEY_NUM9:
                lastDigit = 9;
                return 2048;
        }

        int action = 0;
        try {
            action = canvas.getGameAction(keyCode);
        } catch (Exception e) {
            ;
        }

        switch (action) {
            case Canvas.UP:
                return 256;
            case Canvas.LEFT:
                return 64;
            case Canvas.RIGHT:
                return 32;
            case Canvas.DOWN:
                return 128;
            case Canvas.FIRE:
                return 16777232;
            case Canvas.GAME_A:
                return 8;
            case Canvas.GAME_B:
                return 4;
            case Canvas.GAME_C:
                return 2;
            case Canvas.GAME_D:
                return 1;
            default:
                return 0;
        }
    }

    public static boolean isKeyHeld(int keyMask) {
        // True only when every bit of the mask is held.
        return (heldKeys & keyMask) == keyMask;
    }

    public static boolean wasKeyPressed(int keyMask) {
        return (frameKeys & keyMask) == keyMask;
    }

    private static void queueKeys(int keyMask) {
        pendingKeys |= keyMask;
    }

    public static void releaseKeys(int keyCode) {
        heldKeys = 0;
    }

    public static void commandAction(Command command, Displayable displayable) {
        if (command != null) {
            int priority;
            // A command is matched by priority, not identity. Any command sharing a soft key's
            // priority queues that key's bits.
            if ((priority = command.getPriority()) == leftPriority) {
                queueKeys(20971520);
            } else if (priority == rightPriority) {
                queueKeys(10485760);
            }

        }
    }

    static void updateSoftKeys(int softKeyFlags) {
        // Bit 1 alone shows the default left label and bit 4 alone shows a null label. Neither
        // bit, or both, hides the left key with emptyChars.
        switch (softKeyFlags & 5) {
            case 1:
                leftLabel = altLabel;
                leftIconIndex = 0;
                break;
            case 4:
                leftLabel = null;
                leftIconIndex = 0;
                break;
            default:
                leftLabel = emptyChars;
                leftIconIndex = -1;
        }

        switch (softKeyFlags & 2) {
            case 2:
                rightLabel = null;
                rightIconIndex = 1;
                break;
            default:
                rightLabel = emptyChars;
                rightIconIndex = -1;
        }

        // The soft key height is recomputed only once the canvas instance exists.
        if (instance != null) {
            softKeyHeight = instance.frameHeight();
        }

    }

    public static void switchScreen(int screen, int screenArg) {
        Navigator.clear();
        BaseCanvas.releaseStage();
        resetMenus();
        loadStep = 0;
        // The switch is only recorded here, and loadStep restarts from zero for the new screen.
        loadingStage = screen;
        stateAfterLoad = screenArg;
        requestedState = 46;
    }

    /** Starts loading stage in steps, one a frame; when it ends, next is requested. */
    private static void startGame(int stage, int next) {
        loadingStage = stage;
        stateAfterLoad = next;
        loadStep = 0;
        loading = true;
    }

    /** The start-up loads, then the request for the first state. */
    static void initMain() {
        saveSlot = game.getProperty("Save-Slot", "0");
        demoModeFlag = game.getProperty("Demo-Mode", "0");
        versionString = game.getProperty("MIDlet-Version", "1.0");
        // The soft keys: MIDP's usual codes, each with the command whose priority it queues.
        leftKeyCode = -6;
        rightKeyCode = -7;
        leftPriority = 1;
        rightPriority = 2;
        leftCommand = new Command("", Command.SCREEN, leftPriority);
        rightCommand = new Command("", Command.BACK, rightPriority);
        readHeader();
        selectBank(bankNames[0]);
        loadTables();
        // The soft keys' icons, and the height of the bar they stand in.
        (leftIconSprite = new Sprite()).load(6, 0);
        leftIconSprite.setAnimation(2, 0, true);
        leftIconSprite.update();
        leftIconWidth = Sprite.bounds[2] - Sprite.bounds[0] + 1;
        leftIconHeight = softKeyHeight = Sprite.bounds[3] - Sprite.bounds[1] + 1;
        (rightIconSprite = new Sprite()).load(6, 0);
        rightIconSprite.setAnimation(3, 0, true);
        rightIconSprite.update();
        rightIconWidth = Sprite.bounds[2] - Sprite.bounds[0] + 1;
        rightIconHeight = Sprite.bounds[3] - Sprite.bounds[1] + 1;
        loadSlots();
        // The options saved by saveOptions (store 0).
        if (hasRecord(0)) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(loadSave(0, 1)));
                musicOn = in.readBoolean();
                difficulty = in.readInt();
            } catch (IOException e) {
            }
        }
        requestedState = 5;
    }

    /** One frame: keys, the state's own frame, the pending state, a loading step, then a repaint. */
    static boolean runFrame(int dt) {
        if (gameThread != Thread.currentThread()) {
            return false;
        }
        synchronized (game) {
            frameKeys = pendingKeys;
            pendingKeys = 0;
            updateState(dt);
            // A state requested by the frame is built before the repaint, so nothing is drawn
            // from what a switch of screens has unloaded.
            if (requestedState != 0) {
                int target = requestedState;
                runStateMachine(target);
                updateSoftKeys(currentState < 22 || currentState == 46 ? 0 : currentState == 22 || currentState >= 53 && currentState <= 55 ? 1 : 3);
                if (target == 46) {
                    loading = true;
                }
                if (requestedState == target) {
                    requestedState = 0;
                }
            }
            if (loading && advanceStage()) {
                loading = false;
            }
            progressPercent = loadStep * 10;
            frameReady = true;
        }
        // A frame that ended the game (exit) paints nothing more.
        if (gameThread != Thread.currentThread()) {
            return false;
        }
        canvas.repaint();
        canvas.serviceRepaints();
        return true;
    }

    /** The sprites that render polls with isFinished: time moves them on, render only draws. */
    private static void advanceSprites(int dt) {
        Sprite[] polled = { blinkPrompt, backPanel, bannerSprite2, buttonDown, buttonSound, buttonLeft, buttonBack, BaseCanvas.effect, BaseCanvas.transition };
        for (int i = 0; i < polled.length; i++) {
            if (polled[i] != null) {
                polled[i].update(dt);
            }
        }
    }

    /** The current state's frame: its timers and its keys (menu keys: 256 up, 128 down, 64 left, 32 right). */
    private static void updateState(int dt) {
        ++animTick;
        advanceSprites(dt);
        boolean select = wasKeyPressed(16) || wasKeyPressed(16777216);
        boolean back = wasKeyPressed(8388608);
        int vertical = wasKeyPressed(128) ? 1 : wasKeyPressed(256) ? -1 : 0;
        int horizontal = wasKeyPressed(32) ? 1 : wasKeyPressed(64) ? -1 : 0;
        switch (currentState) {
            case 53:
                languageIndex = (languageIndex + vertical + bankPaths.length) % bankPaths.length;
                if (select) {
                    selectBank(bankNames[languageIndex]);
                    requestedState = 55;
                }
                break;
            case 55:
                flashSide = (flashSide + vertical) & 1;
                if (select) {
                    musicEnabled = flashSide == 0;
                    requestedState = 9;
                }
                break;
            case 9:
                requestedState = 10;
                break;
            case 10:
                if (tickTimer(1, dt)) {
                    // A left-to-right reveal of the logo, then 11.
                    int k = 0;
                    while (k < 3 && childImages[k] != revealImage) {
                        k++;
                    }
                    if (k == 2) {
                        requestedState = 11;
                    } else {
                        revealImage = childImages[k == 3 ? 0 : k + 1];
                    }
                }
                break;
            case 11:
                if (tickTimer(1, dt)) {
                    requestedState = 12;
                }
                break;
            case 13:
                wipeTime += dt;
                if (tickTimer(1, dt)) {
                    switchScreen(2, 14);
                }
                break;
            case 14:
                if (frameKeys != 0) {
                    requestedState = 21;
                }
                break;
            case 21:
                requestedState = 22;
                break;
            case 22:
                if (vertical != 0) {
                    moveSelection(frameStamp + vertical);
                }
                if (select) {
                    openMenuEntry(getSelectedText());
                }
                break;
            case 24:
            case 28:
            case 29:
            case 35:
            case 39:
                firstVisibleLine = Math.max(0, Math.min(menuSize - 1, firstVisibleLine + vertical));
                if (back || select && currentState == 24) {
                    requestedState = stackDepth > 0 ? 1 : 22;
                }
                break;
            case 27:
                if (vertical != 0) {
                    moveSelection(frameStamp + 2 * vertical);
                }
                if (select || horizontal != 0) {
                    if (frameStamp == 1) {
                        musicEnabled = !musicEnabled;
                        if (musicEnabled) {
                            playSound(184549686, true);
                        } else {
                            stopSound();
                        }
                    } else if (frameStamp == 3) {
                        musicOn = !musicOn;
                    } else {
                        difficulty = (difficulty + (horizontal < 0 ? 2 : 1)) % 3;
                    }
                    menuItems = buildOptionsMenu();
                    buildText();
                }
                if (back) {
                    requestedState = 1;
                }
                break;
            case 32:
                if (vertical != 0) {
                    moveSelection(frameStamp + vertical);
                }
                if (select) {
                    String entry = getSelectedText();
                    if (entry.equals(readString(570360176))) {
                        requestedState = 28;
                    } else if (entry.startsWith(readString(570360175))) {
                        musicEnabled = !musicEnabled;
                        menuItems = buildHighScoreMenu();
                        buildText();
                    } else if (entry.equals(readString(570360079))) {
                        pushState();
                        confirm(readString(570360079), 45, 1);
                    } else if (entry.equals(readString(570360153))) {
                        BaseCanvas.releaseStage();
                        requestedState = 100;
                    } else {
                        requestedState = 101;
                    }
                } else if (back) {
                    requestedState = 101;
                }
                // Back in play, the menu's panel is no longer drawn.
                inputLocked = requestedState != 100 && requestedState != 101;
                break;
            case 33:
                if (vertical != 0) {
                    moveSelection(frameStamp + vertical);
                }
                if (select && frameStamp == 0) {
                    // In a stage the yes leaves it, through a reload of the menus.
                    requestedState = alreadyShown ? BaseCanvas.changeState(confirmTarget) : confirmTarget;
                } else if (select || back) {
                    requestedState = confirmFallback;
                }
                break;
            case 34:
            case 37:
            case 38:
                if (wasKeyPressed(2097152)) {
                    requestedState = 1;
                } else if (wasKeyPressed(4194304) && demoModeFlag.equals("2")) {
                    requestedState = 36;
                }
                break;
            case 36:
                if (select) {
                    nextUrl = demoUrl;
                    requestedState = 41;
                } else if (back) {
                    requestedState = 22;
                }
                break;
            case 41:
            case 42:
                try {
                    if (nextUrl != null) {
                        game.platformRequest(nextUrl);
                    }
                } catch (Exception e) {
                }
                stopGame(true);
                game.notifyDestroyed();
                break;
            case 45:
                if (horizontal != 0) {
                    int area = selectedArea;
                    do {
                        area = (area + horizontal + 4) % 4;
                    } while (Navigator.stars[area] < 0);
                    if (area != selectedArea) {
                        selectedArea = area;
                        listIndex = 0;
                        animating = true;
                        buttonDown.setAnimation(24, 0, false);
                        buttonDown.setFrame(0);
                    }
                }
                int open = Math.min(Navigator.stars[selectedArea] + 1, 3);
                listIndex = (listIndex + vertical + open) % open;
                if (select) {
                    Navigator.currentLevel = selectedArea;
                    Navigator.levelIndex = selectedArea * 3 + listIndex;
                    switchScreen(3, 106);
                } else if (back) {
                    requestedState = 1;
                }
                break;
            case 47:
                updatePick(horizontal, select, back);
                break;
            case 48:
            case 52:
                if (screenStage == 0 && buttonBack.isFinished()) {
                    screenStage = 1;
                }
                if (screenStage == 1) {
                    slotIndex = (slotIndex + vertical + 3) % 3;
                    if (select && currentState == 48) {
                        if (slotUsed[slotIndex]) {
                            pushScreen(48);
                            confirm(readString(570360197), 47, 1);
                        } else {
                            requestedState = 47;
                        }
                    } else if (select && slotUsed[slotIndex]) {
                        loadSlots();
                        characterIndex = slotCharacters[slotIndex];
                        requestedState = 45;
                    }
                }
                if (back) {
                    requestedState = 1;
                }
                break;
            case 49:
                updateNameEntry(horizontal + 10 * vertical, select, back);
                break;
            case 51:
                recordsPage = (recordsPage + horizontal + 4) % 4;
                int rows = Math.max(1, countEmptyCells(recordsPage));
                recordsRow = (recordsRow + vertical + rows) % rows;
                if (select) {
                    pushState();
                    requestedState = 24;
                } else if (back) {
                    requestedState = 1;
                }
                break;
            case 100:
                requestedState = 101;
                break;
            case 101:
                if (wasKeyPressed(4194304) || wasKeyPressed(2097152) || demoRunning) {
                    demoRunning = false;
                    requestedState = 32;
                } else {
                    int next = currentScreen.update(dt);
                    if (next != 101) {
                        requestedState = next;
                    }
                }
                break;
            case 104:
                if (frameKeys != 0) {
                    requestedState = 22;
                }
                break;
            case 106:
                // The stage's own sections load while the transition shows, then 100.
                if (!loading && requestedState == 0) {
                    startGame(BaseCanvas.stageId == 17 ? 6 : BaseCanvas.stageId, 100);
                }
                break;
        }
    }

    /** The main menu: each entry by its text. */
    private static void openMenuEntry(String entry) {
        int[] ids = { 570360197, 570360130, 570360272, 570360215, 570360212, 570360181, 570360071, 570360217, 570360301 };
        int[] states = { 48, 52, 51, 39, 27, 28, 29, 34, 30 };
        for (int i = 0; i < ids.length; i++) {
            if (entry.equals(readString(ids[i]))) {
                requestedState = states[i];
                return;
            }
        }
        pushState();
        confirm(entry, 42, 1);
    }

    /** Asks a yes/no question; yes requests target, no fallback. The caller pushes the state to go back to. */
    private static void confirm(String question, int target, int fallback) {
        confirmItems = new String[] { readString(570360232), readString(570360244) };
        confirmAction = question;
        confirmTarget = target;
        confirmFallback = fallback;
        requestedState = 33;
    }

    /** The pick (47): the buttons slide in, left and right browse, select slides the chosen one to the centre. */
    private static void updatePick(int horizontal, boolean select, boolean back) {
        incrementAnimTicks();
        for (int i = 0; i < 3; i++) {
            if (characterChosen) {
                moveTowardTarget(0, 8, buttonY[i], 280, buttonPositions[characterIndex][i], 280, buttonSlots[i], 280);
            } else {
                moveTowardTarget(0, 8, buttonX[i], 280, buttonY[i], 280, buttonSlots[i], 280);
            }
            buttonSlots[i] = movedX;
        }
        if (characterChosen) {
            if (matchesSolutionRow(characterIndex)) {
                requestedState = 49;
            }
        } else if (matchesTarget()) {
            pickIndex = (pickIndex + horizontal + 3) % 3;
            if (select) {
                characterIndex = pickIndex;
                characterChosen = true;
                animationTicks = 0;
            }
        }
        if (back) {
            requestedState = 1;
        }
    }

    /**
     * The name entry (49): the cursor moves over the 37 cells, select types a letter, deletes
     * ("^", cell 35) or, on "OK" (36) with a name, starts the slot's game and saves it.
     */
    private static void updateNameEntry(int move, boolean select, boolean back) {
        if (screenStage == 0 && buttonLeft.isFinished()) {
            screenStage = 1;
        }
        if (screenStage == 1) {
            letterIndex = Math.max(0, Math.min(36, letterIndex + move));
            if (select && letterIndex < 35 && nameLength < keyBuffer.length - 1) {
                keyBuffer[nameLength++] = letterIndex < 26 ? (char) ('A' + letterIndex) : extraChars[letterIndex - 26];
            } else if (select && letterIndex == 35 && nameLength > 0) {
                keyBuffer[--nameLength] = 0;
            } else if (select && letterIndex == 36 && nameLength > 0) {
                System.arraycopy(keyBuffer, 0, slotNames[slotIndex], 0, keyBuffer.length);
                slotUsed[slotIndex] = true;
                slotCharacters[slotIndex] = (byte) characterIndex;
                for (int p = 0; p < 4; p++) {
                    slotStars[slotIndex][p] = (byte) (p == 0 ? 0 : -1);
                    slotPlayerStates[slotIndex][p] = -1;
                }
                Navigator.loadLevel(slotIndex);
                saveSlots();
                requestedState = 45;
            }
        }
        if (back) {
            requestedState = 1;
        }
    }


    /**
     * Runs one loading step per call: loadingStage picks the stage and loadStep the step within it.
     * Steps not listed in a stage do nothing but still count, so every stage takes eleven calls,
     * steps 0 to 10, before it returns true.
     */
    private static boolean advanceStage() {
        switch (loadingStage) {
            case 0:
                {

                    switch (loadStep) {
                        case 0:
                            {

                                // The returned arrays are discarded; this call is made for its
                                // effect on the cache.
                                loadResources(readIntArray(622199040));

                                logoImage = new GameUtil(loadResource(33554897));
                                evictEntry(33554897);
                                break;
                            }
                        case 1:

                            Sound.textLabel.load(33554794, 50332060);
                            break;
                        case 2:

                            Sound.textRenderer.load(33554737, 50331948);
                            break;
                        case 3:

                            Sound.textFont.load(33554731, 50331999);
                            break;
                        case 5:

                            loadSection(63, 0);
                            break;
                        case 6:
                            {

                                loadSection(6, 0);
                                (infoPanel = new Sprite()).load(6, 0);
                                infoPanel.setAnimation(1, 0, false);
                                (fadeOverlay = new Sprite()).load(6, 0);
                                fadeOverlay.setAnimation(0, 0, false);
                                break;
                            }
                    }
                    break;
                }
            case 1:
                {

                    switch (loadStep) {
                        case 0:
                            {

                                // These ids are read into the cache before preloadMode is turned
                                // on. The child screens are then built in preload mode, so the
                                // data they read is not kept in the cache. loadedScreens counts
                                // the screens built so far.
                                int[] ids = readIntArray(622199044);
                                int[] childIds = readIntArray(622199041);
                                loadedScreens = 0;
                                loadResources(ids);
                                preloadMode = true;
                                childImages = new GameUtil[childIds.length];
                                for (int i = 0; i < childIds.length; i++) {
                                    childImages[i] = new GameUtil(loadResource(childIds[i]));
                                    loadedScreens++;
                                }
                                preloadMode = false;
                                readString(570360136);
                                break;
                            }
                    }
                    break;
                }
            case 2:
                {

                    switch (loadStep) {
                        case 0:

                            loadSection(5, 0);
                            break;
                        case 1:

                            // Maps languageIndex to a section: 0 and 5 to 0, 1 to 2, 2 to 4, 3 to 3,
                            // 4 to 1. The blinkPrompt choice at step 9 uses the same mapping and
                            // must stay in step with it.
                            switch (languageIndex) {
                                case 0: // fall through
                                case 5:

                                    loadSection(0, 0);
                                    break;
                                case 1:

                                    loadSection(2, 0);
                                    break;
                                case 2:

                                    loadSection(4, 0);
                                    break;
                                case 3:

                                    loadSection(3, 0);
                                    break;
                                case 4:

                                    loadSection(1, 0);
                                    break;
                            }
                            break;
                        case 2:

                            loadSection(buttonOffsets[0], 0);
                            break;
                        case 3:

                            loadSection(buttonOffsets[1], 0);
                            break;
                        case 4:

                            loadSection(buttonOffsets[2], 0);
                            break;
                        case 5:

                            loadSection(67, 0);
                            break;
                        case 6:

                            loadSection(64, 0);
                            break;
                        case 7:

                            loadSection(65, 0);
                            break;
                        case 8:

                            loadSection(66, 0);
                            break;
                        case 9:
                            {

                                (menuArt = new Sprite()).load(5, 0);
                                (buttonFire = new Sprite()).load(5, 0);
                                buttonFire.setAnimation(25, 0, true);
                                (buttonDown = new Sprite()).load(5, 0);
                                (buttonLeft = new Sprite()).load(5, 0);
                                (buttonRight = new Sprite()).load(5, 0);
                                buttonRight.setAnimation(14, 0, true);
                                (buttonOk = new Sprite()).load(5, 0);
                                (confirmButton = new Sprite()).load(5, 0);
                                confirmButton.setAnimation(22, 0, false);
                                GameUtil.buttonList = new Sprite[3];
                                for (int i = 0; i < GameUtil.buttonList.length; i++) {
                                    GameUtil.buttonList[i] = new Sprite();
                                }
                                (bannerSprite2 = new Sprite()).load(5, 0);
                                (buttonSprite = new Sprite()).load(5, 0);
                                (selectionCursor = new Sprite()).load(5, 0);
                                selectionCursor.setAnimation(23, 0, false);
                                (buttonSound = new Sprite()).load(5, 0);
                                buttonSound.setAnimation(5, 0, false);
                                (buttonBack = new Sprite()).load(5, 0);
                                GameUtil.arrowSprite = new Sprite();
                                (caret = new Sprite()).load(5, 0);
                                caret.setAnimation(11, 0, true);
                                (helpPanel = new Sprite()).load(5, 0);
                                blinkPrompt = new Sprite();
                                // Same mapping as the section loaded at step 1; the two must
                                // match.
                                switch (languageIndex) {
                                    case 0: // fall through
                                    case 5:

                                        blinkPrompt.load(0, 0);
                                        break;
                                    case 1:

                                        blinkPrompt.load(2, 0);
                                        break;
                                    case 2:

                                        blinkPrompt.load(4, 0);
                                        break;
                                    case 3:

                                        blinkPrompt.load(3, 0);
                                        break;
                                    case 4:

                                        blinkPrompt.load(1, 0);
                                        break;
                                }
                                blinkPrompt.setAnimation(0, 0, false);
                                (backPanel = new Sprite()).load(5, 0);
                                backPanel.setAnimation(1, 0, false);
                                // cursorWidth is taken from Sprite.bounds straight after
                                // backPanel.update(). For example, bounds[0] = 10 and bounds[2] =
                                // 130 give 130 - 10 - 12 = 108.
                                backPanel.update();
                                GameUtil.cursorWidth = Sprite.bounds[2] - Sprite.bounds[0] - 12;
                                (frontPanel = new Sprite()).load(5, 0);
                                frontPanel.setAnimation(2, 0, true);
                                (textCursor = new Sprite()).load(5, 0);
                                textCursor.setAnimation(23, 0, false);
                                break;
                            }
                    }
                    break;
                }
            case 3:
                {

                    switch (loadStep) {
                        case 0:

                            // Both sections come from Navigator's tables at levelIndex, so
                            // levelIndex must be set before this stage starts.
                            loadSection(Navigator.levelStarts[Navigator.levelIndex], Navigator.levelFlags[Navigator.levelIndex]);
                            break;
                        case 1:

                            loadSection(Navigator.levelCounts[Navigator.levelIndex], Navigator.levelCodes[Navigator.levelIndex]);
                            break;
                        case 2:

                            loadSection(40, 0);
                            break;
                        case 3:

                            // characterIndex must be a valid index into buttonOffsets.
                            loadSection(buttonOffsets[characterIndex], 0);
                            break;
                        case 4:

                            loadSection(11, 0);
                            break;
                        case 5:

                            loadSection(10, 0);
                            break;
                        case 6:

                            for (int i = 0; i < 4; i++) {
                                loadSection(14, i);
                            }
                            break;
                        case 7:

                            loadSection(68, 0);
                            break;
                        case 8:

                            Navigator.computeLevels();
                            break;
                        case 9:

                            loadSection(39, 0);
                            break;
                        case 10:

                            createMenus();
                            break;
                    }
                    break;
                }
            case 4:
                {
                    switch (loadStep) {
                        case 0: // fall through
                        case 1: // fall through
                        case 2: // fall through
                        case 3: // fall through
                        case 4:

                            // Steps 0 to 4 of stages 4 and above pass the step number to setLoadingFrame,
                            // one page per step.
                            BaseCanvas.setLoadingFrame(loadStep);
                            break;
                        case 5:

                            loadSection(46, 0);
                            break;
                        case 6:

                            loadSection(46, 2);
                            break;
                        case 7:

                            loadSection(46, 3);
                            break;
                        case 8:

                            loadSection(46, 4);
                            break;
                        case 9:

                            loadSection(46, 5);
                            break;
                    }
                    break;
                }
            case 5:
                {
                    switch (loadStep) {
                        case 0: // fall through
                        case 1: // fall through
                        case 2: // fall through
                        case 3: // fall through
                        case 4:

                            BaseCanvas.setLoadingFrame(loadStep);
                            break;
                        case 5:

                            loadSection(41, 0);
                            break;
                        case 6:

                            loadSection(41, 1);
                            break;
                    }
                    break;
                }
            case 6:
                {
                    switch (loadStep) {
                        case 0: // fall through
                        case 1: // fall through
                        case 2: // fall through
                        case 3: // fall through
                        case 4:

                            BaseCanvas.setLoadingFrame(loadStep);
                            break;
                        case 5:

                            loadSection(50, 1);
                            break;
                    }
                    break;
                }
            case 7:
                {
                    switch (loadStep) {
                        case 0: // fall through
                        case 1: // fall through
                        case 2: // fall through
                        case 3: // fall through
                        case 4:

                            BaseCanvas.setLoadingFrame(loadStep);
                            break;
                        case 5:

                            loadSection(48, 1);
                            break;
                    }
                    break;
                }
            case 8:
                {
                    switch (loadStep) {
                        case 0: // fall through
                        case 1: // fall through
                        case 2: // fall through
                        case 3: // fall through
                        case 4:

                            BaseCanvas.setLoadingFrame(loadStep);
                            break;
                        case 5:

                            loadSection(59, 1);
                            break;
                    }
                    break;
                }
            case 9:
                {
                    switch (loadStep) {
                        case 0: // fall through
                        case 1: // fall through
                        case 2: // fall through
                        case 3: // fall through
                        case 4:

                            BaseCanvas.setLoadingFrame(loadStep);
                            break;
                        case 5:

                            loadSection(43, 0);
                            break;
                    }
                    break;
                }
            case 10:
                {
                    switch (loadStep) {
                        case 0: // fall through
                        case 1: // fall through
                        case 2: // fall through
                        case 3: // fall through
                        case 4:

                            BaseCanvas.setLoadingFrame(loadStep);
                            break;
                        case 5:

                            loadSection(56, 1);
                            break;
                        case 6:

                            loadSection(56, 2);
                            break;
                    }
                    break;
                }
            case 11:
                {
                    switch (loadStep) {
                        case 0: // fall through
                        case 1: // fall through
                        case 2: // fall through
                        case 3: // fall through
                        case 4:

                            BaseCanvas.setLoadingFrame(loadStep);
                            break;
                        case 5:

                            loadSection(42, 0);
                            break;
                        case 6:

                            loadSection(42, 1);
                            break;
                    }
                    break;
                }
            case 12:
                {
                    switch (loadStep) {
                        case 0: // fall through
                        case 1: // fall through
                        case 2: // fall through
                        case 3: // fall through
                        case 4:

                            BaseCanvas.setLoadingFrame(loadStep);
                            break;
                        case 5:

                            loadSection(47, 1);
                            break;
                    }
                    break;
                }
            case 13:
                {
                    switch (loadStep) {
                        case 0: // fall through
                        case 1: // fall through
                        case 2: // fall through
                        case 3: // fall through
                        case 4:

                            BaseCanvas.setLoadingFrame(loadStep);
                            break;
                        case 5:

                            loadSection(45, 0);
                            break;
                        case 6:

                            loadSection(45, 1);
                            break;
                    }
                    break;
                }
            case 14:
                {
                    switch (loadStep) {
                        case 0: // fall through
                        case 1: // fall through
                        case 2: // fall through
                        case 3: // fall through
                        case 4:

                            BaseCanvas.setLoadingFrame(loadStep);
                            break;
                        case 5:

                            loadSection(55, 0);
                            break;
                    }
                    break;
                }
            case 15:
                {
                    switch (loadStep) {
                        case 0: // fall through
                        case 1: // fall through
                        case 2: // fall through
                        case 3: // fall through
                        case 4:

                            BaseCanvas.setLoadingFrame(loadStep);
                            break;
                        case 5:

                            loadSection(57, 0);
                            break;
                    }
                    break;
                }
            case 16:
                {
                    switch (loadStep) {
                        case 0: // fall through
                        case 1: // fall through
                        case 2: // fall through
                        case 3: // fall through
                        case 4:

                            BaseCanvas.setLoadingFrame(loadStep);
                            break;
                        case 5:

                            loadSection(61, 1);
                            break;
                    }
                    break;
                }
            case 17:
                {
                    switch (loadStep) {
                        case 0: // fall through
                        case 1: // fall through
                        case 2: // fall through
                        case 3: // fall through
                        case 4:

                            BaseCanvas.setLoadingFrame(loadStep);
                            break;
                        case 5:

                            loadSection(49, 1);
                            break;
                    }
                    break;
                }
            case 18:
                {
                    switch (loadStep) {
                        case 0: // fall through
                        case 1: // fall through
                        case 2: // fall through
                        case 3: // fall through
                        case 4:

                            BaseCanvas.setLoadingFrame(loadStep);
                            break;
                        case 5:

                            loadSection(44, 0);
                            break;
                    }
                    break;
                }
            case 19:
                {
                    switch (loadStep) {
                        case 0: // fall through
                        case 1: // fall through
                        case 2: // fall through
                        case 3: // fall through
                        case 4:

                            BaseCanvas.setLoadingFrame(loadStep);
                            break;
                        case 5:

                            loadSection(60, 1);
                            break;
                    }
                    break;
                }
            case 20:
                {
                    switch (loadStep) {
                        case 0: // fall through
                        case 1: // fall through
                        case 2: // fall through
                        case 3: // fall through
                        case 4:

                            BaseCanvas.setLoadingFrame(loadStep);
                            break;
                        case 5:

                            loadSection(58, 1);
                            break;
                    }
                    break;
                }
            case 21:
                {
                    switch (loadStep) {
                        case 0: // fall through
                        case 1: // fall through
                        case 2: // fall through
                        case 3: // fall through
                        case 4:

                            BaseCanvas.setLoadingFrame(loadStep);
                            break;
                        case 5:

                            loadSection(51, 1);
                            break;
                    }
                    break;
                }
            case 22:
                {
                    switch (loadStep) {
                        case 0: // fall through
                        case 1: // fall through
                        case 2: // fall through
                        case 3: // fall through
                        case 4:

                            BaseCanvas.setLoadingFrame(loadStep);
                            break;
                        case 5:

                            loadSection(52, 1);
                            break;
                    }
                    break;
                }
            case 23:
                {
                    switch (loadStep) {
                        case 0: // fall through
                        case 1: // fall through
                        case 2: // fall through
                        case 3: // fall through
                        case 4:

                            BaseCanvas.setLoadingFrame(loadStep);
                            break;
                        case 5:

                            loadSection(62, 0);
                            break;
                    }
                    break;
                }
            case 24:
                {
                    switch (loadStep) {
                        case 0: // fall through
                        case 1: // fall through
                        case 2: // fall through
                        case 3: // fall through
                        case 4:

                            BaseCanvas.setLoadingFrame(loadStep);
                            break;
                        case 5:

                            loadSection(54, 1);
                            break;
                    }
                    break;
                }
            case 25:
                {
                    switch (loadStep) {
                        case 0: // fall through
                        case 1: // fall through
                        case 2: // fall through
                        case 3: // fall through
                        case 4:

                            BaseCanvas.setLoadingFrame(loadStep);
                            break;
                        case 5:

                            loadSection(53, 0);
                            break;
                    }
                    break;
                }
        }

        // Clamped at 10, so any further call repeats step 10 and returns true again. stateAfterLoad is
        // copied into requestedState when the stage completes.
        if (++loadStep > 10) {
            loadStep = 10;
            heldKeys = 0;
            requestedState = stateAfterLoad;
            return true;
        }
        return false;
    }

    /**
     * Exchanges values.length bytes of target, starting at offset 41, with the contents of values.
     * Afterwards values holds the old bytes, so a second call with the same arrays restores both.
     * target needs at least 41 + values.length bytes.
     */
    private static void swapBytes(byte[] target, byte[] values) {
        int targetOffset = 41;
        int valuesOffset = 0;
        for (int i = 0; i < values.length; i++) {
            byte temp = target[targetOffset + i];
            target[targetOffset + i] = values[valuesOffset + i];
            values[valuesOffset + i] = temp;
        }
    }

    static void readHeader() {
        try {
            DataInputStream stream;
            // Layout: an int count and that many ints for resourceIndex, then an unsigned byte
            // bank count and, for each bank, a UTF name, a UTF path and an int of flags. An
            // IOException leaves the arrays partly filled. This must run before any idIndexed or
            // bank-255 lookup, since those read resourceIndex and bankFlags.
            resourceIndex = new int[(stream = openResource(538312965)).readInt()];
            for (int i = 0; i < resourceIndex.length; i++) {
                resourceIndex[i] = stream.readInt();
            }

            int count;
// Banks info
            bankNames = new String[count = stream.readUnsignedByte()];
            bankPaths = new String[count];
            bankFlags = new int[count];

            for (int i = 0; i < count; i++) {
                bankNames[i] = stream.readUTF();
                bankPaths[i] = stream.readUTF();
                bankFlags[i] = stream.readInt();
            }
        } catch (IOException err) {
        }
    }

    private static void selectBank(String name) {
        // An unknown name falls back to bank 0, and "multi" selects -1.
        activeBank = 0;
        if ("multi".equals(name)) {
            activeBank = -1;
        } else {
            for (int i = 0; i < bankNames.length; i++) {
                if (bankNames[i].equals(name)) {
                    activeBank = i;
                    break;
                }
            }
        }
        // Cache keys are ids before the bank is resolved. If the table were kept, ids using bank
        // 255 would return data from the previous bank.
        cacheTable.clear();
    }

    private static byte[] readResource(int id) {
        // idIndexed ids are indirect: the low 15 bits select an entry in resourceIndex, and lookup
        // continues with that id.
        if ((id & 0x1f000000/* idMask */) == 100663296/* idIndexed */) {
            id = resourceIndex[id & 0x7fff/* idIndexMask */];
        }

        byte[] bytes = null;
        Integer key = new Integer(id);

        // idUncached ids skip the cache lookup and are always read again.
        if ((id & 0x1f000000/* idMask */) != 16777216/* idUncached */) {
            bytes = (byte[]) cacheTable.get(key);
        }

        DataInputStream stream;
        if (bytes == null && (stream = openResource(id)) != null) {
            try {
                // Banked data was already read in full by openResource, so it is reused rather
                // than read from the stream again.
                if (lastResourceBytes != null) {
                    bytes = lastResourceBytes;
                } else if (lastResourceSize >= 0) {
                    bytes = readBytes(stream, lastResourceSize);
                } else {
// Unknown size: copy the stream through the buffer
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    int read;
                    // copyBuffer must be allocated and non-empty before this path runs.
                    while ((read = stream.read(copyBuffer)) != -1) {
                        out.write(copyBuffer, 0, read);
                    }
                    stream.close();
                    bytes = out.toByteArray();
                }

                if (bytes != null) {
                    cacheTable.put(key, bytes);
                }
            } catch (IOException err) {
            }
        }
        // Preloading also drops any copy cached before this call, so data read during preload is
        // never left in the table.
        if (preloadMode) // Preloading: don't keep in cache
        {
            cacheTable.remove(key);
        }
        return bytes;
    }

    /**
     * Opens a resource by id from the cache, a bank file or a separate resource file. Returns null
     * when the file is missing or reading fails.
     */
    public static DataInputStream openResource(int id) {
        if ((id & 0x1f000000/* idMask */) == 100663296/* idIndexed */) {
            id = resourceIndex[id & 0x7fff/* idIndexMask */];
        }
        // Reset on every call, so readResource sees only what this call produced: the whole bytes
        // for banked data, a known length for cached data, or -1 when the length is unknown.
        lastResourceBytes = null;
        lastResourceSize = -1;
        try {
            Integer key = new Integer(id);
            byte[] bytes = null;
            if ((id & 0x1f000000/* idMask */) != 16777216/* idUncached */) {
                bytes = (byte[]) cacheTable.get(key);
            }
            if (preloadMode) {
// Preloading: don't keep in cache
                cacheTable.remove(key);
            }
            if (bytes != null) // Cached data
            {
                lastResourceSize = bytes.length;
                return new DataInputStream(new ByteArrayInputStream(bytes));
            }

            if ((id & 0x20000000/* idBanked */) != 0) // Bank data
            {
                int bank;
                int index = id & 0x7fff/* idIndexMask */;
                // Bits 16 to 23 name the bank. The value 255 stands for the bank chosen by
                // selectBank, taken from the low 15 bits of its flags. For example, 0x20FF0003
                // reads entry 3 of the active bank.
                if ((bank = id >>> 16 & 0xff) == 255) {
                    bank = bankFlags[activeBank] & 0x7fff;
                }
                if (bank != currentBank) {
                    loadIndexTable(bank);
                }
                int entry;
                // Linear search on the low 15 bits. If the index is absent, entry ends at count
                // and bankEntryOffsets[count + 1] throws ArrayIndexOutOfBoundsException, which the
                // IOException handler does not catch.
                for (entry = 0; entry < bankEntryIds.length
                        && (bankEntryIds[entry] & 0x7fff/*
                                         * idIndexMask
                                         */) != index; entry++) {
                }
                // Offsets are absolute positions in the bank file, and the size is the gap to the
                // next offset. With offsets {20, 140, 320}, entry 1 starts at 140 and holds 180
                // bytes. The trailing offset read last by loadIndexTable gives the last entry its
                // size.
                int start = bankEntryOffsets[entry];
                int size = bankEntryOffsets[entry + 1] - start;
                int skip;
                // The bank stream only moves forward. An entry that starts before the current
                // position forces the bank to be reopened, which resets bankOffset to the header
                // length before the skip is computed.
                if (start < bankOffset) {
                    loadIndexTable(bank);
                }
                if ((skip = start - bankOffset) > 0) {
                    dataStream.skip(skip);
                }
                lastResourceBytes = readBytes(dataStream, size);
                DataInputStream bankStream = new DataInputStream(new ByteArrayInputStream(lastResourceBytes));
                // Keeps bankOffset equal to the stream position, so the next lookup can skip
                // forward from here.
                bankOffset += skip + size;
                return bankStream;
            }

// Resource file
            String path = "/" + Integer.toHexString(id & 0x7fff/* idIndexMask */);
            InputStream stream = getResource(path.getClass(), path);
            if (stream == null) {
                return null;
            }
            return new DataInputStream(stream);
        } catch (IOException err) {
        }

        return null;
    }

    /**
     * Opens a bank and reads its entry table, leaving dataStream positioned at the first entry's
     * data.
     */
    private static void loadIndexTable(int bank) {
        try {
            if (dataStream != null) {
                dataStream.close();
            }
            // Only one bank stream is open at a time. currentBank is set before the header is
            // read, so it changes even if reading fails. The bank number carries no flag bits, so
            // it opens from the cache or as a plain resource file.
            dataStream = openResource(currentBank = bank & 0x7fff/* idIndexMask */);

            int header;
            // Bit 15 of the header means entry ids run consecutively from one stored base instead
            // of being listed one by one. Bit 14 means offsets are 4-byte ints instead of unsigned
            // shorts.
            boolean shared = ((header = dataStream.readUnsignedShort()) & 0x8000) != 0;
            boolean wide = (header & 0x4000) != 0;

            int count;
            bankEntryIds = new int[count = dataStream.readUnsignedShort()];
            bankEntryOffsets = new int[count + 1];
            // Byte position of the first entry's data within the bank stream, counting the header
            // just read: 2 bytes of flags and 2 of count, 2 bytes per narrow offset, and 4 for the
            // closing end offset. Wide offsets add 2 more per entry, a shared base adds 2, and
            // listed ids add 2 each. For 3 narrow, unshared entries this gives 4 + 6 + 4 + 6 = 20.
            bankOffset = 4 + (count << 1) + 4;
            if (wide) {
                bankOffset += count << 1;
            }

            int sharedBase = 0;
            if (shared) {
                sharedBase = dataStream.readUnsignedShort();
                bankOffset += 2;
            }

            for (int j = 0; j < count; j++) {
                if (shared) {
                    bankEntryIds[j] = sharedBase + j;
                } else {
                    bankEntryIds[j] = dataStream.readUnsignedShort();
                    bankOffset += 2;
                }

                // Tags each id with its bank number and idBanked, giving it the same form that
                // openResource matches and that readIntArray hands back as loadable ids.
                bankEntryIds[j] |= currentBank << 16 | 0x20000000/* idBanked */;
                bankEntryOffsets[j] = wide ? dataStream.readInt() : dataStream.readUnsignedShort();
            }

            // The final int is the end offset of the last entry.
            bankEntryOffsets[count] = dataStream.readInt();
        } catch (IOException err) {
        }
    }

    public static String readString(int id) {
        // In localization test mode, banked strings that use bank 255 come back as their decimal
        // id instead of their text.
        if (localizationTest && (id & 0x20000000/* idBanked */) != 0 && (id >> 16 & 0xff) == 255) {
            return String.valueOf(id);
        }

        // 0 and idNone are treated as no string and give null.
        if (id != 0 && id != 32767/* idNone */) {
            try {
                Integer key = new Integer(id);
                Object cached;

                // The table may hold a byte[] under the same key, stored by readResource. Only a
                // String that was already decoded is returned here.
                if ((cached = cacheTable.get(key)) instanceof String) {
                    return (String) cached;
                }

                // A missing resource makes readResource return null and the String constructor
                // throw. The catch below turns that into a null result.
                String text = new String(readResource(id), "UTF-8");

                if (preloadMode) {
// Preloading: don't keep in cache
                    cacheTable.remove(key);
                } else {
                    cacheTable.put(key, text);
                }
                return text;
            } catch (Exception err) {
                return null;
            }
        }
        return null;
    }

    private static int[] readIntArray(int id) {
        if ((id & 0x1f000000/* idMask */) == 83886080/* idArray */) {
            try {
                DataInputStream stream;
                // Format: an unsigned short count followed by that many ints.
                int[] values = new int[(stream = openResource(id)).readUnsignedShort()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = stream.readInt();
                }

                return values;
            } catch (IOException err) {
            }
        }

        // Returns every entry id of the bank, tagged as in loadIndexTable. The array is the bank
        // table itself, and the next bank load replaces it rather than refilling it.
        if ((id & 0x1f000000/* idMask */) == 134217728/* idLoadAll */) {
            loadIndexTable(id);
            return bankEntryIds;
        }
        // Any other id, or an idArray that failed to read, becomes a one-element list so callers
        // can load it like an array.
        return new int[]{id};
    }

    /**
     * Reads each id in order. A slot stays null when its resource is absent.
     */
    private static byte[][] loadResources(int[] ids) {
        byte[][] results = new byte[ids.length][];

        // loadIndex is static, so another thread can read loading progress. Before each resource,
        // loading waits while interrupted is set, polling every 100 ms.
        loadIndex = 0;
        while (loadIndex < ids.length) {
            while (interrupted) {
                long delay = 100;

                try {
                    Thread.sleep(delay);
                } catch (InterruptedException err) {
                }
            }

            results[loadIndex] = readResource(ids[loadIndex]);
            loadIndex++;
        }

        return results;
    }


    private static void runStateMachine(int target) {
        // --- cleanup of the state being replaced ---
        switch (currentState) {
            // currentState still holds the state being left, so this is its exit step. Leaving
            // options (27) saves the flags, and leaving the confirm dialog (33) resets its fields
            // to target 0 and fallback 1.
            case 27: saveOptions(); break;
            case 33:
                confirmAction = null; confirmTarget = 0; confirmFallback = 1;
                break;
            case 45: animating = false; break;
            default: break;
        }

        // --- entry resolution ---
        switch (target) {
            case 1: {
                // pop the saved state from the stack
                int entry = stackEntries[--stackDepth];
                lastStackTag = stackStamps[stackDepth];
                requestedState = target = entry & 0xffff;
                break;
            }
            case 6:
                // State 6 is redirected. While loading, it becomes 9 with music disabled.
                // Otherwise it becomes confirm dialog 33 with target 7 and fallback 8, and case 33
                // further down builds that dialog in this same call.
                if (loading) {
                    musicEnabled = false;
                    target = 9;
                } else {
                    confirmItems = new String[] {
                        readString(570360232), readString(570360244)
                    };
                    confirmTarget = 7;
                    confirmFallback = 8;
                    confirmAction = readString(570360123);
                    target = 33;
                }
                break;
            case 36:
                // "2".equals tolerates a null saveSlot, unlike the saveSlot.equals calls in case
                // 21. For slot "2" the screen becomes confirm dialog 33, leading to 41.
                if ("2".equals(saveSlot)) {
                    nextUrl = demoUrl;
                    confirmAction = promptText;
                    confirmTarget = 41;
                    confirmFallback = registerFallback;
                    target = 33;
                }
                break;
            case 40:
                if ("2".equals(saveSlot)) {
                    nextUrl = storedUrl;
                    confirmAction = readString(0);
                    confirmTarget = 41;
                    target = 33;
                }
                break;
            case 54:
                if (buttonSprite != null) {
                    buttonSprite.setAnimation(21, 0, false);
                }
                break;
            default:
                break;
        }

        // Ids of 100 and up empty the back stack and set currentState before the screen is
        // built, so the stage code already sees the new id. Ids below 100 get frameDone and
        // needsClear set afterwards.
        if (target >= 100) {
            stackDepth = 0;
            currentState = target;
            int screenId = target;
            demoRunning = false;
            switch (screenId) {
                case 100: {
                    alreadyShown = true;
                    switch (BaseCanvas.stageId) {
                        // Stage 17 picks its layout from Navigator.trackIndex.
                        case 15: currentScreen = new GameScene2(); break;
                        case 16: currentScreen = new GameScreen(); break;
                        case 17:
                            if (Navigator.trackIndex == 0) {
                                currentScreen = new GameScene(GameScene.MODE_FOUR);
                                break;
                            }
                            currentScreen = new GameScene(GameScene.MODE_EIGHT);
                            break;
                        default: break;
                    }
                    currentScreen.init();
                    if (BaseCanvas.stageId != 7) {
                        playSound(Navigator.trackIds[Navigator.trackIndex], true);
                    }
                    break;
                }
                case 101:
                    currentScreen.handleState(screenId);
                    break;
                case 104:
                    testScore = randomRange(0, 20000);
                    inputLocked = true;
                    initSingleText((String) null + " : " + testScore, null, null);
                    setRegion(canvasWidth / 2, canvasHeight / 2, 0, 0, 432);
                    needsClear = true;
                    break;
                default:
                    break;
            }
        } else {
            switch (target) {
                case 4: {
                    initMenu(bankPaths, null, null);
                    setRegion(canvasWidth / 2, canvasHeight / 2, 0, 0, 240);
                    break;
                }
                case 5: {
                    startGame(0, 53);
                    break;
                }
                case 9: {
                    inputLocked = false;
                    int h = logoImage.frameHeight();
                    // The first two children are new canvases 60 and 79 wide at the logo image
                    // height. The third slot reuses logoImage itself.
                    childImages = new GameUtil[3];
                    childImages[0] = new GameUtil(logoImage, 0, 0, 60, h);
                    childImages[1] = new GameUtil(logoImage, 0, 0, 79, h);
                    childImages[2] = logoImage;
                    wipeTime = 0;
                    // logoRight is the right edge and logoLeft the left edge of the frame centred
                    // horizontally, and logoTop centres it vertically. Example: canvas 240x320 with
                    // frame 100x200 gives logoRight 170, logoLeft 70, logoTop 60.
                    logoRight = (canvasWidth + logoImage.frameWidth()) >> 1;
                    logoTop = (canvasHeight - h) / 2;
                    logoLeft = (canvasWidth - logoImage.frameWidth()) / 2;
                    logoY = logoTop;
                    break;
                }
                case 10: {
                    wipeTime = 0;
                    revealX = logoLeft;
                    revealY = logoY;
                    startTimer(1, 250);
                    timerPeriod[1] = 250;
                    break;
                }
                case 11: {
                    revealImage = logoImage;
                    startTimer(1, 800);
                    break;
                }
                case 12: {
                    String head = readString(570360093);
                    initText(3);
                    setTexts(head, null);
                    buildText();
                    // The caption sits one caption-font line plus 10 pixels below the board.
                    setRegion(canvasWidth / 2,
                            logoY + logoImage.frameHeight() + Sound.textRenderer.getHeight() + 10,
                            logoImage.frameWidth(), 10, 16);
                    startGame(1, 13);
                    break;
                }
                case 13:
                    wipeTime = 0;
                    inputLocked = false;
                    startTimer(1, 1000);
                    break;
                case 14: {
                    initText(4);
                    buildText();
                    setRegion(canvasWidth / 2, canvasHeight / 2, 0, 0, 240);
                    break;
                }
                case 21: {
                    stopSound();
                    // itemList is created only here. States 22 and 27 and the build*Menu helpers
                    // clear and refill it, so state 21 must have run before any of them.
                    itemList = new Vector(20);
                    if (!demoMode) {
                        itemList.addElement(readString(570360197));
                        if (hasPendingRedraw()) itemList.addElement(readString(570360130));
                        itemList.addElement(readString(570360272));
                    } else {
                        itemList.addElement(readString(570360217));
                        itemList.addElement(readString(570360301));
                    }
                    // saveSlot must be non-null here. Slots "1" and "2" add one extra entry.
                    if (saveSlot.equals("2") || saveSlot.equals("1")) {
                        itemList.addElement(readString(570360215));
                    }
                    itemList.addElement(readString(570360212));
                    itemList.addElement(readString(570360181));
                    itemList.addElement(readString(570360071));
                    itemList.addElement(readString(570360241));
                    mainMenuItems = vectorToArray(itemList);
                    String[] defaultLabels = { readString(0), readString(0) };
                    (new String[1])[0] = "Scores";
                    itemList = new Vector(5);
                    itemList.addElement(readString(570360132));
                    itemList.addElement(readString(570360153));
                    itemList.addElement(readString(570360175) + "    " +
                            (musicEnabled ? readString(570360221) : readString(570360078)));
                    itemList.addElement(readString(570360176));
                    itemList.addElement(readString(570360079));
                    vectorToArray(itemList);
                    itemList = new Vector(5);
                    itemList.addElement(readString(570360132));
                    itemList.addElement(readString(570360111));
                    itemList.addElement(readString(570360175) + "    " +
                            (musicEnabled ? readString(570360221) : readString(570360078)));
                    itemList.addElement(readString(570360176));
                    itemList.addElement(readString(570360079));
                    scoreItems = vectorToArray(itemList);
                    break;
                }
                case 22: {
                    alreadyShown = false;
                    if (!demoMode) {
                        // In demo mode nothing is rebuilt, and the menu from state 21 is shown as
                        // it was.
                        itemList.removeAllElements();
                        itemList.addElement(readString(570360197));
                        if (hasPendingRedraw()) itemList.addElement(readString(570360130));
                        itemList.addElement(readString(570360272));
                        itemList.addElement(readString(570360212));
                        itemList.addElement(readString(570360181));
                        itemList.addElement(readString(570360071));
                        itemList.addElement(readString(570360241));
                        mainMenuItems = vectorToArray(itemList);
                        menuItems = vectorToArray(itemList);
                        buildText();
                    }
                    initMenu(mainMenuItems, null, null);
                    setRegion(canvasWidth / 2, 210, 0, 0, 432);
                    nextUrl = null;
                    stackDepth = 0;
                    if (musicEnabled) playSound(184549686, true);
                    selectionCursor.setAnimation(23, 0, false);
                    break;
                }
                case 24: {
                    String[] names = highScoreNames;
                    int[] ints = highScores;
                    initText(5);
                    menuItems = names;
                    activeMenuIds = ints;
                    setTexts(null, null);
                    buildText();
                    setRegion(canvasWidth / 2, canvasHeight / 2,
                            (canvasWidth * 3) / 4, 0, 176);
                    // currentState still holds the previous state, so the stack is emptied only
                    // when arriving from state 31.
                    if (currentState == 31) stackDepth = 0;
                    break;
                }
                case 27:
                    // Emptying the stack and then pushing 22 makes back from options return to the
                    // main menu.
                    stackDepth = 0;
                    pushScreen(22);
                    initMenu(buildOptionsMenu(), null, null);
                    setRegion(canvasWidth / 2, 215, 0, 0, 432);
                    moveSelection(1);
                    break;
                case 28:
                    initSingleText(readString(570360311), null, null);
                    setTitle(readString(570360176), 120, 32);
                    setRegion(35, 69, 181, 218, 5);
                    // alreadyShown is set on entering state 100 and cleared by 22, 34, 37, 38 and
                    // 45. During play, back therefore leads to state 32, and otherwise to the main
                    // menu.
                    if (alreadyShown) pushScreen(32);
                    else pushScreen(22);
                    break;
                case 29:
                    initSingleText("Get Cookin'\n\nv" + versionString + "\n\nExample Studio\n\n" +
                            readString(570360171) + "\n" + readString(570360182) + "\n" +
                            readString(570360120), null, null);
                    setTitle(readString(570360071), 120, 32);
                    stackDepth = 0;
                    pushScreen(22);
                    setRegion(35, 69, 181, 218, 5);
                    break;
                case 30:
                    if (autoFire && demoPlayLimit > 0) {
                        ammoCount--;
                        // The count is written as a single byte, so values outside -128..127 wrap.
                        writeSave(2, 1, new byte[] { (byte) ammoCount });
                    }
                    stackDepth = 0;
                    heldKeys = 0;
                    break;
                case 32:
                    // The comparison sees the previous state, so re-entering 32 from 32 keeps the
                    // current menu unchanged.
                    if ((currentState != 32)) {
                        lastStackTag = 0;
                        initMenu(scoreItems, null, null);
                        setRegion(canvasWidth / 2, 120, 0, 0, 432);
                        if (BaseCanvas.stageId == 7) {
                            menuItems = buildScoreMenu();
                            buildText();
                        } else {
                            menuItems = buildHighScoreMenu();
                            buildText();
                        }
                    }
                    break;
                case 33: {
                    // text before '|' is the title, the rest the message
                    String title = confirmAction;
                    String message = null;
                    if (confirmAction != null) {
                        // 124 is '|'. Without it the whole text is the title and message stays
                        // null, and a null confirmAction also gives a null title.
                        int i = confirmAction.indexOf(124);
                        if (i != -1) {
                            title = confirmAction.substring(0, i);
                            message = confirmAction.substring(i + 1);
                        }
                    }
                    initMenu(confirmItems, title, message);
                    setRegion(canvasWidth / 2, 161, 0, 0, 432);
                    break;
                }
                case 34:
                case 37:
                case 38:
                    stackDepth = 0;
                    // Back leads to 42 from state 38, and to the main menu from 34 and 37.
                    if (target == 38) pushScreen(42);
                    else pushScreen(22);
                    alreadyShown = false;
                    if (target == 34) {
                        setTitle(readString(570360217), 120, 32);
                    } else {
                        setTitle(readString(570360297), 120, 32);
                    }
                    if (demoModeFlag.equals("2")) {
                        initSingleText(readString(570360106), null, null);
                        setRegion(35, 69, 181, 218, 5);
                    } else {
                        initSingleText(readString(570360254), null, null);
                        setRegion(35, 69, 181, 218, 5);
                    }
                    break;
                case 35:
                    initSingleText(readString(570360289), null, null);
                    setTitle(readString(570360320), 120, 32);
                    stackDepth = 0;
                    pushScreen(22);
                    setRegion(35, 69, 181, 218, 5);
                    break;
                case 36: {
                    String body = replaceAll(highScoreLine, "|", "\n");
                    initSingleText(format(body, new String[] { demoUrl }), null, null);
                    setRegion(canvasWidth / 2, canvasHeight / 2, 0, 0, 240);
                    stackDepth = 0;
                    break;
                }
                case 39:
                    setTitle(readString(570360215), 120, 32);
                    initSingleText(readString(570360200), null, null);
                    stackDepth = 0;
                    pushScreen(22);
                    setRegion(35, 69, 181, 218, 5);
                    break;
                case 40: {
                    String body = replaceAll(readString(0), "|", "\n");
                    initSingleText(replaceAll(body, "%0s", nextUrl), null, null);
                    setRegion(canvasWidth / 2, canvasHeight / 2, 0, 0, 240);
                    break;
                }
                case 41:
                case 42:
                    inputLocked = false;
                    stackDepth = 0;
                    break;
                case 43:
                    initMenu(levelItems, null, null);
                    setRegion(canvasWidth / 2, canvasHeight / 2, 0, 0, 240);
                    break;
                case 45:
                    alreadyShown = false;
                    stackDepth = 0;
                    pushScreen(22);
                    bannerSprite2.setAnimation(13, 0, false);
                    buttonDown.setAnimation(24, 0, false);
                    if (musicEnabled) playSound(areaMusicIds[selectedArea], false);
                    inputLocked = false;
                    // set when any player other than player 0 still has a non-negative state
                    bonusAvailable = false;
                    for (int wi = 0; wi < 4; wi++) {
                        // The loop visits all four players starting after currentPlayer. The
                        // starting point does not change the result.
                        int wp = (selectedArea + wi + 1) % 4;
                        if (Navigator.playerStates[wp] + 1 > 0 && wp != 0) bonusAvailable = true;
                    }
                    break;
                case 46: stackDepth = 0; stopSound(); break;
                case 47: {
                    layoutButtons();
                    for (int i = 0; i < buttonSlots.length; i++) {
                        buttonSlots[i] = buttonX[i];
                        // buttonX, tiles and buttonOffsets need at least buttonSlots.length
                        // entries.
                        buttonList[i].load(buttonOffsets[i], 0);
                        buttonList[i].setAnimation(0, 0, true);
                    }
                    screenStage = 0;
                    characterChosen = false;
                    animationTicks = 0;
                    inputLocked = false;
                    stackDepth = 0;
                    pushScreen(22);
                    break;
                }
                case 48:
                case 52: {
                    if (target != 48) {
                        // State 52 selects the first set flag, and if no flag is set, slotIndex
                        // keeps its previous value. State 48 always starts at 0.
                        for (int i = 0; i < slotUsed.length; i++) {
                            if (slotUsed[i]) {
                                slotIndex = i;
                                break;
                            }
                        }
                    } else {
                        slotIndex = 0;
                    }
                    screenStage = 0;
                    animationTicks = 0;
                    inputLocked = false;
                    stackDepth = 0;
                    pushScreen(22);
                    selectionCursor.setAnimation(23, 0, false);
                    buttonBack.setAnimation(1, 0, false);
                    break;
                }
                case 49:
                    stackDepth = 0;
                    pushScreen(22);
                    // The stack is last in, first out, so back returns to 47 first and then to 22.
                    pushScreen(47);
                    screenStage = 0;
                    buttonLeft.setAnimation(9, 0, false);
                    int n = keyBuffer.length;
                    for (int i = 0; i < n; i++) keyBuffer[i] = 0;
                    nameLength = 0;
                    letterIndex = 0;
                    break;
                case 51: {
                    inputLocked = false;
                    stackDepth = 0;
                    pushScreen(22);
                    noMovesLeft = false;
                    for (int i = 0; i < 4; i++) {
                        int plr = (recordsPage + i) % 4;
                        // Each player takes five bytes in blockMap, and only the first is
                        // tested. The flag is set when any player other than 0 has that byte at 0,
                        // whatever the starting player.
                        if (blockMap[plr * 5] != 0 || plr == 0) continue;
                        noMovesLeft = true;
                        break;
                    }
                    break;
                }
                case 53:
                    languageIndex = 0;
                    flashSide = 0;
                    break;
                default:
                    break;
            }

            // Every state below 100 requests a new frame and a full clear.
            frameDone = true;
            needsClear = true;
        }
        // currentState is assigned last so that the cases above can compare against the state
        // being left.
        currentState = target;
    }

    private static boolean matchesTarget() {
        boolean ok = true;
        // All three slots are compared without stopping early. buttonSlots and buttonY need at
        // least three entries, and the result is true only when every slot matches.
        for (int i = 0; i < 3; i++) {
            int stackValue = buttonSlots[i];
            if (stackValue != buttonY[i]) ok = false;
        }
        return ok;
    }

    /**
     * This is the same test against one row of buttonPositions, so row must be a valid index.
     */
    private static boolean matchesSolutionRow(int row) {
        boolean ok = true;
        for (int i = 0; i < 3; i++) {
            int stackValue = buttonSlots[i];
            if (stackValue != buttonPositions[row][i]) ok = false;
        }
        return ok;
    }

    private static void paintBackground(Graphics g) {
        int i;
        if (loadingSprite == null) {
            loadingSprite = new Sprite();
        }
        // The sprite is created once, but its frame is reloaded on every paint.
        loadingSprite.load(63, 0);
        loadingSprite.setAnimation(1, 0, false);
        loadingSprite.update();
        // bounds is inclusive, hence the +1. It is read after update() so it reflects the
        // animation just set.
        int h = Sprite.bounds[3] - Sprite.bounds[1] + 1;
        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        g.setColor(0xffffff);
        g.fillRect(3, 3, canvasWidth - 6, canvasHeight - 6);
        for (i = 10; i < canvasHeight - 10; i++) {
            // Each colour channel is interpolated in integers, multiplying before dividing so no
            // precision is lost. Example: a channel from 0 to 255 at row 160 of 320 gives
            // 255*160/320 = 127.
            int r = gradientTop[0] + (gradientBottom[0] - gradientTop[0]) * i / canvasHeight;
            int gc = gradientTop[1] + (gradientBottom[1] - gradientTop[1]) * i / canvasHeight;
            int b = gradientTop[2] + (gradientBottom[2] - gradientTop[2]) * i / canvasHeight;
            g.setColor(r, gc, b);
            g.fillRect(10, i, canvasWidth - 20, 1);
        }
        g.setColor(0xffffff);
        // The white band is twice the sprite height and sits behind the row of dots drawn below.
        g.fillRect(3, 263 - h, canvasWidth - 6, h << 1);
        loadingSprite.setAnimation(0, 0, false);
        loadingSprite.setPosition(0, 0);
        loadingSprite.draw(g);
        loadingSprite.setAnimation(1, 0, false);
        // The width minus the 18-pixel margin is split into ten steps, and odd dots drop by a
        // quarter sprite height. Example: width 240 gives steps of 22.
        int stepX = (canvasWidth - 18) / 10;
        for (i = 0; i < loadStep; i++) {
            int offsetY = i % 2 == 0 ? 0 : h / 4;
            loadingSprite.setPosition(18 + stepX * i, 266 + offsetY);
            loadingSprite.draw(g);
        }
        Sound.textRenderer.drawFont(g, readString(570360093), canvasWidth / 2, 285, 0, 0, canvasWidth, canvasHeight, 17);
    }

    // the entry keeps the frame stamp in its high half
    public static void pushState() {
        // Example of the packing: state 22 with stamp 3 gives 3 << 16 | 22 = 196630, and state 1
        // recovers 196630 & 0xffff = 22. The id must fit in 16 bits or it mixes with the stamp.
        stackEntries[stackDepth] = currentState | (frameStamp << 16);
        stackStamps[stackDepth] = frameStamp;
        // There is no bounds check, so callers must keep the depth below stackEntries.length and
        // stackStamps.length.
        stackDepth++;
    }

    /**
     * Unlike pushState, the entry is the bare screen id, so popping it yields the id unchanged.
     * The stamp goes only to stackStamps.
     */
    private static void pushScreen(int screenId) {
        stackEntries[stackDepth] = screenId;
        stackStamps[stackDepth] = frameStamp;
        stackDepth++;
    }

    private static String[] buildOptionsMenu() {
        itemList.removeAllElements();
        // Items alternate label and current value.
        itemList.addElement(readString(570360084));
        itemList.addElement(musicEnabled ? readString(570360221) : readString(570360078));
        itemList.addElement(readString(570360092));
        itemList.addElement(musicOn ? readString(570360221) : readString(570360078));
        String diff = null;
        switch (difficulty) {
            case 0: diff = readString(570360140); break;
            case 1: diff = readString(570360088); break;
            case 2: diff = readString(570360269); break;
            // A difficulty outside 0..2 leaves diff null, and that null is added as the value.
            default: break;
        }
        itemList.addElement(readString(570360218));
        itemList.addElement(diff);
        return vectorToArray(itemList);
    }

    /**
     * This list differs from buildHighScoreMenu only in its second entry.
     */
    private static String[] buildScoreMenu() {
        itemList.removeAllElements();
        itemList.addElement(readString(570360132));
        itemList.addElement(readString(570360111));
        itemList.addElement(readString(570360175) + "    " +
                (musicEnabled ? readString(570360221) : readString(570360078)));
        itemList.addElement(readString(570360176));
        itemList.addElement(readString(570360079));
        return vectorToArray(itemList);
    }

    private static String[] buildHighScoreMenu() {
        itemList.removeAllElements();
        itemList.addElement(readString(570360132));
        itemList.addElement(readString(570360153));
        itemList.addElement(readString(570360175) + "    " +
                (musicEnabled ? readString(570360221) : readString(570360078)));
        itemList.addElement(readString(570360176));
        itemList.addElement(readString(570360079));
        return vectorToArray(itemList);
    }

    private static boolean isPreviousStateSet() {
        // Returns true only when the stack holds at least two entries and the top one equals 48.
        // Index 0 is never examined, and an entry from pushState matches only when its stamp is 0.
        int top = stackDepth - 1;
        if (top > 0 && stackEntries[top] == 48) return true;
        return false;
    }

    private static void paintMenuItems(Graphics g) {
        fillScreen(g, 6182262);
        int n = bankPaths.length;
        int spacing = canvasHeight / 40;
        // Example: 4 items, font height 16 and canvas height 320 give spacing 8, list height 4*16
        // + 3*8 = 88, and the first item at 160 - 44 = 116.
        int listHeight = n * Sound.textRenderer.getHeight() + (n - 1) * spacing;
        int y = canvasHeight / 2 - listHeight / 2;
        for (int i = 0; i < n; i++) {
            int itemY = y + i * (spacing + Sound.textRenderer.getHeight());
            if (i == languageIndex) {
                // -1 sets every colour bit, so the highlight bar is white.
                g.setColor(-1);
                g.fillRect(0, itemY, canvasWidth, Sound.textRenderer.getHeight());
            }
            Sound.textRenderer.drawText(g, bankPaths[i], canvasWidth / 2, itemY, 17);
        }
    }


    private static void resetMenus() {
        unloadSection(5, 0);
        switch (languageIndex) {
            default: {
                break;
            }
            case 0:
            case 5: {
                unloadSection(0, 0);
                break;
            }
            case 1: {
                unloadSection(2, 0);
                break;
            }
            case 2: {
                unloadSection(4, 0);
                break;
            }
            case 3: {
                unloadSection(3, 0);
                break;
            }
            case 4: {
                unloadSection(1, 0);
                break;
            }
        }
        unloadSection(buttonOffsets[0], 0);
        unloadSection(buttonOffsets[1], 0);
        unloadSection(buttonOffsets[2], 0);

        unloadSection(67, 0);
        unloadSection(64, 0);
        unloadSection(65, 0);
        unloadSection(66, 0);

        menuArt = null;
        buttonDown = null;
        buttonLeft = null;
        buttonRight = null;
        buttonOk = null;
        confirmButton = null;
        if (buttonList != null) {
            for (int i = 0; i < buttonList.length; ++i) {
                buttonList[i] = null;
            }
        }
        buttonList = null;
        bannerSprite2 = null;
        selectionCursor = null;
        buttonSound = null;
        buttonBack = null;
        arrowSprite = null;
        caret = null;

        buttonSprite = null;
        releaseMenus();
    }

    private static void layoutButtons() {
        for (int j = 0; j < buttonSlots.length; ++j) {
            switch (j) {
                case 0: {
                    buttonX[j] = 0 - canvasWidth / 8;
                    buttonY[j] = canvasWidth / 8;
                    buttonHeight[j] = 280;
                    for (int i = 0; i < buttonPositions[j].length; ++i) {
                        switch (i) {
                            case 0: {
                                buttonPositions[j][i] = canvasWidth / 2;
                                break;
                            }
                            case 1:
                            case 2: {
                                buttonPositions[j][i] = canvasWidth + canvasWidth / 8;
                                break;
                            }
                        }
                    }
                    break;
                }
                case 1: {
                    buttonX[j] = canvasWidth + canvasWidth / 8;
                    buttonY[j] = canvasWidth - canvasWidth / 8;
                    buttonHeight[j] = 280;
                    for (int i = 0; i < buttonPositions[j].length; ++i) {
                        switch (i) {
                            case 0:
                            case 2: {
                                buttonPositions[j][i] = 0 - canvasWidth / 8;
                                break;
                            }
                            case 1: {
                                buttonPositions[j][i] = canvasWidth / 2;
                                break;
                            }
                        }
                    }
                    break;
                }
                case 2: {
                    buttonX[j] = 0 - canvasWidth / 8;
                    buttonY[j] = canvasWidth / 2;
                    buttonHeight[j] = 280;
                    for (int i = 0; i < buttonPositions[j].length; ++i) {
                        switch (i) {
                            case 0: {
                                buttonPositions[j][i] = 0 - canvasWidth / 8;
                                break;
                            }
                            case 1: {
                                buttonPositions[j][i] = canvasWidth + canvasWidth / 8;
                                break;
                            }
                            case 2: {
                                buttonPositions[j][i] = canvasWidth / 2;
                                break;
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    public static int remapIndex(final int page, final int index) {
        switch (page) {
            default: {
                break;
            }
            case 0: {
                switch (index) {
                    default: {
                        break;
                    }
                    case 0: {
                        return 2;
                    }
                    case 4: {
                        return 3;
                    }
                    case 3: {
                        return 0;
                    }
                    case 2: {
                        return 1;
                    }
                    case 1: {
                        return 4;
                    }
                }
                break;
            }
            case 1: {
                switch (index) {
                    default: {
                        break;
                    }
                    case 0: {
                        return 4;
                    }
                    case 4: {
                        return 2;
                    }
                    case 2: {
                        return 3;
                    }
                    case 3: {
                        return 1;
                    }
                    case 1: {
                        GameState.selection = 0;
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (index) {
                    default: {
                        break;
                    }
                    case 3: {
                        return 1;
                    }
                    case 4: {
                        return 3;
                    }
                    case 0: {
                        return 0;
                    }
                    case 1: {
                        return 4;
                    }
                    case 2: {
                        return 2;
                    }
                }
                break;
            }
            case 3: {
                switch (index) {
                    default: {
                        break;
                    }
                    case 4: {
                        return 3;
                    }
                    case 3: {
                        return 2;
                    }
                    case 2: {
                        return 4;
                    }
                    case 0: {
                        return 1;
                    }
                    case 1: {
                        return 0;
                    }
                }
                break;
            }
        }
        return 0;
    }

    // ---------------------------------------------------------------------
    // Menu / text / button helpers
    // ---------------------------------------------------------------------
    private static boolean hasPendingRedraw() {
        for (int i = 0; i < slotUsed.length; ++i) {
            if (slotUsed[i]) {
                return true;
            }
        }
        return false;
    }

    private static void paintMenu(final Graphics graphics) {
        fillScreen(graphics, 6182262);
        final int height = canvasHeight / 40;
        final int totalTextHeight = 3 * Sound.textRenderer.getHeight() + (height << 1);
        int y = canvasHeight / 2 - totalTextHeight / 2;
        for (int i = 0; i < 3; ++i, y += height + Sound.textRenderer.getHeight()) {
            switch (i) {
                case 0: {
                    Sound.textRenderer.drawText(graphics, readString(570360123), canvasWidth / 2, y, 17);
                    break;
                }
                case 1: {
                    if (flashSide == 0) {
                        graphics.setColor(-1);
                        graphics.fillRect(0, y, canvasWidth, Sound.textRenderer.getHeight());
                    }
                    Sound.textRenderer.drawText(graphics, readString(570360232), canvasWidth / 2, y, 17);
                    break;
                }
                default: {
                    if (flashSide == 1) {
                        graphics.setColor(-1);
                        graphics.fillRect(0, y, canvasWidth, Sound.textRenderer.getHeight());
                    }
                    Sound.textRenderer.drawText(graphics, readString(570360244), canvasWidth / 2, y, 17);
                    break;
                }
            }
        }
    }

    public static int mixBits(final int bits, final int shift) {
        return shift ^ (bits & 0x4 | bits << (shift >> 2) & 0x2 | bits >> (shift >> 2) & 0x1);
    }

    private static void moveTowardTarget(final int fromX, final int duration, final int originX, final int originY, final int targetX, final int targetY, final int boundX, final int boundY) {
        if (!((boundX - targetX) * (targetX - originX) >= 0) || !((280 - targetY) * (targetY - 280) >= 0)) {
            movedX = targetX - (targetX - originX) + (targetX - originX) * animationTicks * animationTicks / (duration * duration);
            movedY = targetY - (targetY - 280) + (targetY - 280) * animationTicks * animationTicks / (duration * duration);
            final boolean xReached = (movedX - targetX) * (targetX - originX) >= 0;
            final boolean yReached = (movedY - targetY) * (targetY - 280) >= 0;
            if (xReached) {
                movedX = targetX;
            }
            if (yReached) {
                movedY = targetY;
            }
        } else {
            movedX = targetX;
            movedY = targetY;
        }
    }

    public static void initText(final int inputMode) {
        GameUtil.inputMode = inputMode;
        inputLocked = false;
        GameUtil.panelX = 0;
        panelY = 0;
        GameUtil.panelWidth = canvasWidth;
        panelHeight = canvasHeight;
        regionFlags = 0;
        menuItems = null;
        textLines = null;
        setTexts(null, null);
    }

    private static void initMenu(final String[] menuItems, final String header, final String footer) {
        initText(1);
        GameUtil.menuItems = menuItems;
        frameStamp = 0;
        setTexts(header, footer);
        buildText();
    }

    private static void setTexts(final String header, final String footer) {
        headerChars = null;
        footerChars = null;
        if (header != null) {
            headerChars = header.toCharArray();
        }
        if (footer != null) {
            footerChars = footer.toCharArray();
        }
    }

    private static void initSingleText(final String text, final String header, final String footer) {
        initText(2);
        menuItems = new String[]{text};
        setTexts(header, footer);
        buildText();
    }

    private static void buildText() {
        String text = null;
        switch (inputMode) {
            default: {
                break;
            }
            case 2: {
                text = menuItems[0];
                break;
            }
            case 1: {
                final StringBuffer buffer = new StringBuffer(500);
                for (int i = 0; i < menuItems.length; ++i) {
                    buffer.append('\u000b').append(menuItems[i]).append('\n');
                }
                text = buffer.toString();
                break;
            }
            case 5: {
                text = formatNumberedList();
                break;
            }
            case 3: {
                layoutRegions(panelWidth, panelHeight);
                break;
            }
        }
        if (text != null) {
            layoutText(text);
        }
        inputLocked = true;
    }

    // Builds "N. name ... value" rows, padded with spaces and \u0002 filler to the panel width.
    private static String formatNumberedList() {
        final int spaceWidth = Sound.textFont.charWidth(' ');
        final StringBuffer buffer = new StringBuffer(500);
        final String[] numbers = new String[activeMenuIds.length];
        int numberWidth = 0;
        for (int i = 0; i < activeMenuIds.length; ++i) {
            numbers[i] = String.valueOf(i + 1);
            numberWidth = Math.max(numberWidth, Sound.textFont.stringWidth(numbers[i]));
        }
        final int prefixWidth = numberWidth + Sound.textFont.stringWidth(". ");
        for (int j = 0; j < activeMenuIds.length; ++j) {
            final String value = String.valueOf(activeMenuIds[j]);
            final int gap = panelWidth - 4 - 4 - 1 - prefixWidth - Sound.textFont.stringWidth(menuItems[j]) - Sound.textFont.stringWidth(value);
            int padding = numberWidth - Sound.textFont.stringWidth(numbers[j]);
            while (--padding >= 0) {
                buffer.append('\u0002');
            }
            buffer.append(numbers[j]).append(". ").append(menuItems[j]);
            int spaces = gap / spaceWidth;
            int remainder = gap - spaces * spaceWidth;
            while (--spaces >= 0) {
                buffer.append(' ');
            }
            while (--remainder >= 0) {
                buffer.append('\u0002');
            }
            buffer.append(value).append('\n');
        }
        return buffer.toString();
    }

    private static void layoutText(final String text) {
        if (text != null) {
            textLines = Sound.textFont.wrapText(text, panelWidth - 4 - 4);
            int length = textLines[1].length;
            if (requestedState == 27) {
                if (length > 2) {
                    length = 2;
                }
            } else if (requestedState == 32) {
                if (length > 5) {
                    length = 5;
                }
            } else if (requestedState != 28 && requestedState != 29 && requestedState != 35 && requestedState != 37 && requestedState != 38 && requestedState != 39 && requestedState != 34 && length > 3) {
                length = 3;
            }
            final int maxLines = length;
            int availableHeight = panelHeight - 4;
            if (headerChars != null) {
                availableHeight -= Sound.textRenderer.getHeight() + 2;
            }
            if (footerChars != null) {
                availableHeight -= Sound.textRenderer.getHeight() + 2;
            }
            // Menu lines are counted at their drawn height, but the options screen lays its rows out
            // again in the panel sized below, at the text font's height, after each change.
            visibleLines = Math.min(maxLines, availableHeight / (inputMode != 2 && currentState != 27 ? Sound.textRenderer.getHeight() + 5 : Sound.textFont.getHeight()));
            menuSize = length - visibleLines + 1;
            if (currentState == 27 && frameStamp != 1) {
                if (requestedState != 27 && requestedState != 0) {
                    firstVisibleLine = 0;
                }
            } else {
                firstVisibleLine = 0;
            }
            int contentWidth = 0;
            if ((regionFlags & 0x40) != 0x0) {
                for (int i = 0; i < textLines[3].length; ++i) {
                    contentWidth = Math.max(textLines[3][i], contentWidth);
                }
            } else {
                contentWidth = panelWidth;
            }
            layoutRegions(contentWidth + 4 + 4, visibleLines * Sound.textFont.getHeight() + 4);
        }
    }

    private static String getSelectedText() {
        String text = null;
        if (inputMode == 1) {
            text = menuItems[frameStamp];
        }
        return text;
    }

    private static void moveSelection(final int index) {
        if (currentState == 32) {
            BaseCanvas.transition.setAnimation(5, 0, false);
        }
        if (inputMode == 1) {
            if (currentState == 27) {
                if ((frameStamp = (index + menuItems.length) % menuItems.length) < firstVisibleLine) {
                    firstVisibleLine = frameStamp - 1;
                } else if (frameStamp >= firstVisibleLine + visibleLines) {
                    firstVisibleLine = frameStamp - visibleLines + 1;
                }
            } else if ((frameStamp = (index + menuItems.length) % menuItems.length) < firstVisibleLine) {
                firstVisibleLine = frameStamp;
            } else if (frameStamp >= firstVisibleLine + visibleLines) {
                firstVisibleLine = frameStamp - visibleLines + 1;
            }
        }
    }

    private static void incrementAnimTicks() {
        ++animationTicks;
    }

    private static void paintHeaderFooter(final Graphics graphics, final int headerY, final int footerY) {
        if (headerChars != null) {
            Sound.textRenderer.drawChars(graphics, headerChars, canvasWidth / 2, headerY, 17);
        }
        if (footerChars != null) {
            Sound.textRenderer.drawChars(graphics, footerChars, canvasWidth / 2, footerY, 17);
        }
    }

    private static void paintCurrentScreen(final Graphics graphics, final int x, final int y, final int width, final int height) {
        if (currentState == 32 || currentState == 100) {
            BaseCanvas.effect.setPosition(0, 0);
            BaseCanvas.effect.draw(graphics);
        } else if (currentState == 33) {
            if (!alreadyShown) {
                paintMainMenu(graphics);
            }
            infoPanel.draw(graphics);
        } else {
            paintMainMenu(graphics);
            if (!backPanel.isFinished()) {
                backPanel.setPosition(0, 0);
                backPanel.draw(graphics);
            } else if (currentState == 33) {
                backPanel.draw(graphics);
            } else {
                frontPanel.draw(graphics);
            }
            graphics.setColor(15906560);
        }
    }

    private static void paintMainMenu(final Graphics graphics) {
        if (currentState == 22 || currentState == 14 || currentState == 21) {
            if (currentState == 22) {
                blinkPrompt.setAnimation(1, 0, false);
            }
            blinkPrompt.setPosition(0, 0);
            blinkPrompt.draw(graphics);
        } else {
            helpPanel.setPosition(0, 0);
            helpPanel.setAnimation(0, 0, true);
            helpPanel.draw(graphics);
        }
    }

    private static void paintTextLines(final Graphics graphics, final int x, final int y, final int width, final int height) {
        if (currentState == 100) {
            return;
        }
        if (backPanel != null && !backPanel.isFinished() && (currentState == 22 || (currentState == 33 && !alreadyShown))) {
            return;
        }
        if (textLines == null) {
            return;
        }
        int lineY = y;
        int cursorY = 0;
        for (int line = firstVisibleLine; line < firstVisibleLine + visibleLines; ++line) {
            int anchor = 20;
            int skip = 0;
            int lineX = x;
            final char[] chars = textLines[0];
            final char[] starts = textLines[1];
            final char[] lengths = textLines[2];
            // a leading \u000b centres the line, \f aligns it right
            switch (chars[starts[line]]) {
                case 11: {
                    anchor = 17;
                    lineX = x + width / 2 - 2 * (width % 2);
                    skip = 1;
                    break;
                }
                case 12: {
                    anchor = 24;
                    lineX += panelWidth - 4 - 4;
                    skip = 1;
                    break;
                }
            }
            if (currentState == 22 || currentState == 32 || currentState == 27 || currentState == 33) {
                graphics.setColor(16777215);
                if (currentState == 27) {
                    if (frameStamp == line || frameStamp == line - 1) {
                        graphics.fillRect(lineX - cursorWidth / 2, lineY, cursorWidth, Sound.textRenderer.getHeight());
                    }
                } else if (frameStamp == line) {
                    graphics.fillRect(lineX - (cursorWidth - cursorWidth % 2) / 2, lineY, cursorWidth - 1 - cursorWidth % 2, Sound.textRenderer.getHeight());
                }
                if (frameStamp == line) {
                    cursorY = lineY + Sound.textRenderer.getHeight();
                }
            }
            if (inputMode != 2) {
                Sound.textRenderer.drawCharsClipped(graphics, chars, starts[line] + skip, lengths[line] - skip, lineX, lineY, 0, 0, canvasWidth, canvasHeight, anchor);
                lineY += Sound.textRenderer.getHeight() + 5;
            } else {
                Sound.textFont.drawCharsClipped(graphics, chars, starts[line] + skip, lengths[line] - skip, lineX, lineY, 0, 0, canvasWidth, canvasHeight, anchor);
                lineY += Sound.textFont.getHeight();
            }
        }
        if (inputMode == 1 && textCursor != null) {
            textCursor.setPosition(canvasWidth / 2, cursorY);
            textCursor.draw(graphics);
        }
        if (inputMode == 2) {
            // scroll bar step in 22.10 fixed point
            final int trackHeight = 183 << 10;
            final int step = trackHeight / ((menuSize - 1 > 0) ? (menuSize - 1) : 1);
            if (menuSize - 1 > 0) {
                graphics.setColor(4511933);
                graphics.fillRect(20, 75 + (step * firstVisibleLine >> 10), 9, 24);
            }
        }
    }

    private static void setRegion(final int panelX, final int panelY, final int panelWidth, final int panelHeight, final int regionFlags) {
        GameUtil.panelX = panelX;
        GameUtil.panelY = panelY;
        GameUtil.panelWidth = panelWidth;
        GameUtil.panelHeight = panelHeight;
        GameUtil.regionFlags = regionFlags;
        boolean center = (regionFlags & 0x10) != 0x0;
        boolean alignEnd = (regionFlags & 0x2) != 0x0;
        boolean fill = (regionFlags & 0x100) != 0x0;
        boolean fitContent = (regionFlags & 0x40) != 0x0;
        layoutAxis(GameUtil.panelX, GameUtil.panelWidth, canvasWidth, center, alignEnd, fill, fitContent);
        GameUtil.panelX = layoutResult[0];
        GameUtil.panelWidth = layoutResult[1];
        center = ((regionFlags & 0x20) != 0x0);
        alignEnd = ((regionFlags & 0x8) != 0x0);
        fill = ((regionFlags & 0x200) != 0x0);
        fitContent = ((regionFlags & 0x80) != 0x0);
        layoutAxis(GameUtil.panelY, GameUtil.panelHeight, canvasHeight, center, alignEnd, fill, fitContent);
        GameUtil.panelY = layoutResult[0];
        GameUtil.panelHeight = layoutResult[1];
        buildText();
        if (lastStackTag != 0) {
            moveSelection(frameStamp = lastStackTag);
            lastStackTag = 0;
        }
    }

    private static void layoutRegions(final int width, final int height) {
        layoutAxisFixed(panelX, panelWidth, width, (regionFlags & 0x10) != 0x0, (regionFlags & 0x2) != 0x0, (regionFlags & 0x40) != 0x0);
        panelX = layoutResult[0];
        panelWidth = layoutResult[1];
        layoutAxisFixed(panelY, panelHeight, height, (regionFlags & 0x20) != 0x0, (regionFlags & 0x8) != 0x0, (regionFlags & 0x80) != 0x0);
        panelY = layoutResult[0];
        panelHeight = layoutResult[1];
        regionFlags = 0;
    }

    // Resolves position and size along one axis; the result is left in layoutResult.
    private static void layoutAxis(int pos, int size, final int total, final boolean center, final boolean alignEnd, final boolean fill, final boolean fitContent) {
        if (fill || fitContent) {
            if (center) {
                size = total;
            } else if (alignEnd) {
                size = pos;
            } else {
                size = total - pos;
            }
        }
        if (center) {
            pos -= size / 2;
        } else if (alignEnd) {
            pos -= size;
        }
        layoutResult[0] = pos;
        layoutResult[1] = size;
    }

    // Shrinks an axis to the given content size, keeping its alignment; the result is left in layoutResult.
    private static void layoutAxisFixed(int pos, int size, final int content, final boolean center, final boolean alignEnd, final boolean fixed) {
        if (fixed) {
            if (center) {
                pos += (size - content) / 2;
            } else if (alignEnd) {
                pos += size - content;
            }
            size = content;
        }
        layoutResult[0] = pos;
        layoutResult[1] = size;
    }

    public static void releaseMenus() {
        helpPanel = null;
        blinkPrompt = null;
        backPanel = null;
        frontPanel = null;
        textCursor = null;
    }

    public static void createMenus() {
        (backPanel = new Sprite()).load(10, 0);

        if (softKeysSwapped) {
            backPanel.setAnimation(9, 0, false);
        } else {
            backPanel.setAnimation(4, 0, false);
        }
        (textCursor = new Sprite()).load(10, 0);
        textCursor.setAnimation(5, 0, false);
    }

    private static void setTitle(final String title, final int x, final int y) {
        messageText = title.toUpperCase();
        messageX = 120;
        messageY = 32;
    }

    private void initRc4Key(final byte[] key) {
        for (int i = 0; i < 256; ++i) {
            rc4Sbox[i] = (byte) i;
        }
        int index = 0;
        for (int j = 0; j < 256; ++j) {
            index = (index + rc4Sbox[j] + key[j % key.length]) & 0xFF;
            final byte swap = rc4Sbox[j];
            rc4Sbox[j] = rc4Sbox[index];
            rc4Sbox[index] = swap;
        }
        rc4I = 0;
        rc4J = 0;
    }

    private static final int hashString(final String s) {
        final byte[] bytes = s.getBytes();
        int hash = 147;
        try {
            int length = bytes.length;
            while (length > 0) {
                --length;
                hash = hash * 147 ^ bytes[length];
            }
            return hash;
        } catch (Exception ex) {
            return hash;
        }
    }

    public static long getTimeMillis() {
        if (scrambleIndex >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    public static InputStream getResource(final Class clazz, String path) {
        if (scrambleIndex >= 1) {
            if (clazz != null) {
                return clazz.getResourceAsStream(path);
            }
            if (!path.startsWith("/")) {
                path = new StringBuffer().append("/").append(path).toString();
            }
            return "".getClass().getResourceAsStream(path);
        } else {
            return null;
        }
    }

    private String transformString(final String s) {
        final char[] chars = new char[s.length()];
        s.getChars(0, s.length(), chars, 0);
        char c = '\0';
        for (int i = 0; i < chars.length; ++i) {
            chars[i] = (char) (chars[i] - '\u0001' ^ c++);
        }
        return new String(chars);
    }

    private void rc4Crypt(final byte[] input, final int inOffset, final byte[] output, final int outOffset, final int length) {
        int indexI = this.rc4I;
        int indexJ = this.rc4J;
        for (int k = 0; k < length; ++k) {
            indexI = (indexI + 1 & 0xFF);
            indexJ = (indexJ + rc4Sbox[indexI] & 0xFF);
            final byte swap = rc4Sbox[indexI];
            rc4Sbox[indexI] = rc4Sbox[indexJ];
            rc4Sbox[indexJ] = swap;
            final int keyByte = rc4Sbox[rc4Sbox[indexI] + rc4Sbox[indexJ] & 0xFF];
            output[outOffset + k] = (byte) (input[inOffset + k] ^ keyByte);
        }
        this.rc4I = indexI;
        this.rc4J = indexJ;
    }

    private final void initHashState() {
        h0 = 1732584193;
        h1 = -271733879;
        h2 = -1732584194;
        h3 = 271733878;
        h4 = 0;
        bitCount = 0L;
        bufferLength = 0;
        h4 = -1009589776;
        buffer = new byte[64];
        hashWords = new int[80];
    }

    private static void writeIntBigEndian(final byte[] bytes, final int offset, final int value) {
        bytes[offset] = (byte) (value >>> 24);
        bytes[offset + 1] = (byte) (value >>> 16);
        bytes[offset + 2] = (byte) (value >>> 8);
        bytes[offset + 3] = (byte) value;
    }


    /** SHA-1 compression of one 64-byte block starting at offset. */
    private void processBlock(byte[] block, int offset) {
        int[] w = hashWords;
        int t = 0;
        // Packs four bytes big-endian; the first byte needs no mask because its sign bits are
        // shifted out by << 24.
        for (int pos = offset; t < 16; pos += 4) {
            w[t] = block[pos] << 24 | (block[pos + 1] & 0xff) << 16 | (block[pos + 2] & 0xff) << 8 | block[pos + 3] & 0xff;
            t++;
        }

        for (int n = 16; n < 80; n++) {
            int x = w[n - 3] ^ w[n - 8] ^ w[n - 14] ^ w[n - 16];
            // Expands the 16 words to 80, each rotated left by 1 as SHA-1 requires.
            w[n] = x << 1 | x >>> 31;
        }

        int a = h0;
        int b = h1;
        int c = h2;
        int d = h3;
        int e = h4;
        int round = 0;
        while (round < 20) {
            int rotA = a << 5 | a >>> 27;
            int sum = (b & c | ~b & d) + e + w[round] + 0x5a827999;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = rotA + sum;
            round++;
        }
        while (round < 40) {
            int rotA = a << 5 | a >>> 27;
            int sum = (b ^ c ^ d) + e + w[round] + 0x6ed9eba1;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = rotA + sum;
            round++;
        }
        while (round < 60) {
            int rotA = a << 5 | a >>> 27;
            // Subtracting 0x70e44324 equals adding 0x8f1bbcdc modulo 2^32, the third SHA-1 round
            // constant.
            int sum = (b & c | b & d | c & d) + e + w[round] - 0x70e44324;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = rotA + sum;
            round++;
        }
        while (round < 80) {
            int rotA = a << 5 | a >>> 27;
            // Subtracting 0x359d3e2a equals adding 0xca62c1d6 modulo 2^32, the fourth round
            // constant.
            int sum = (b ^ c ^ d) + e + w[round] - 0x359d3e2a;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = rotA + sum;
            round++;
        }
        h0 += a;
        h1 += b;
        h2 += c;
        h3 += d;
        h4 += e;
        // Counts only whole processed blocks; pending bytes are added in writeDigest.
        bitCount += 512L;
    }

    /** Pads the pending data once, then writes the 20-byte digest into out. */
    private final void writeDigest(byte[] out, int offset) {
        if (buffer != null) {
            byte[] tmp = buffer;
            int k = bufferLength;
            // Converts pending bytes to bits, e.g. two blocks done plus 3 bytes gives 1024 + 24 =
            // 1048.
            long bits = bitCount + (k << 3);
            tmp[k++] = (byte) -128;
            // After the 0x80 marker, more than 56 bytes leaves no room for the 8-byte length, so
            // an extra block is needed; 55 pending bytes still fit.
            if (k > 56) {
                for (; k < 64; k++) {
                    tmp[k] = 0;
                }
                processBlock(tmp, 0);
                k = 0;
            }
            for (; k < 56; k++) {
                tmp[k] = 0;
            }
            writeIntBigEndian(tmp, 56, (int) (bits >> 32));
            writeIntBigEndian(tmp, 60, (int) bits);
            processBlock(tmp, 0);
            // Clearing the buffer makes later calls return the same digest without padding again;
            // hashing more data needs initHashState first.
            buffer = null;
            hashWords = null;
        }
        writeIntBigEndian(out, offset, h0);
        writeIntBigEndian(out, offset + 4, h1);
        writeIntBigEndian(out, offset + 8, h2);
        writeIntBigEndian(out, offset + 12, h3);
        writeIntBigEndian(out, offset + 16, h4);
    }

    private final byte[] digest() {
        byte[] result = new byte[20];
        writeDigest(result, 0);
        return result;
    }

    private final void update(byte[] data, int offset, int len) {
        if (bufferLength > 0) {
            int k = 64 - bufferLength;
            // When len is below k the bytes only join the buffer at the final copy.
            if (len >= k) {
                System.arraycopy(data, offset, buffer, bufferLength, k);

                processBlock(buffer, 0);
                bufferLength = 0;
                offset += k;
                len -= k;
            }
        }
        while (len >= 64) {
            processBlock(data, offset);
            offset += 64;
            len -= 64;
        }
        // Fewer than 64 bytes remain here and are kept for the next update or the padding.
        System.arraycopy(data, offset, buffer, bufferLength, len);
        bufferLength += len;
    }

    private void countFinish() {
        scrambleIndex++;
    }

    private static int readInt2(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 24 |
                (data[offset + 1] & 0xFF) << 16 |
                (data[offset + 2] & 0xFF) << 8 |
                (data[offset + 3] & 0xFF);
    }

    /**
     * Decrypts a package made of an 8-byte header and an encrypted body that ends
     * with a 20-byte SHA-1 check value; the body starts with the plain length and a marker.
     */
    private byte[] decryptPayload(byte[] keyMat, byte[] pkg) {
        int total = pkg.length;
        int hdrLen = 8;
        int macLen = 20;
        // Needs at least 36 bytes: 8 header, 8 for length and marker, 20 check value.
        if (total < hdrLen + macLen + 8 || pkg[0] != MAGIC) {
            throw new IllegalArgumentException();
        }
        initHashState();
        // The stream key comes from header bytes 1..7 plus the key material.
        update(pkg, 1, 7);
        update(keyMat, 0, keyMat.length);
        initRc4Key(digest());
        byte[] clear = new byte[total - hdrLen];
        rc4Crypt(pkg, hdrLen, clear, 0, clear.length);
        initHashState();
        update(pkg, 0, hdrLen);
        // The check covers the header and the plain body, excluding the stored 20-byte tail.
        update(clear, 0, clear.length - macLen);
        byte[] tail = digest();
        for (int j = 0; j < macLen; j++) {
            if (tail[j] != clear[clear.length - macLen + j]) {
                throw new IllegalArgumentException();
            }
        }
        int length = readInt2(clear, 0);
        int marker = readInt2(clear, 4);
        // The stated length must be at least the body size minus 28, or the copy below throws.
        byte[] res = new byte[length];
        if (marker == 0xffffffff) {
            System.arraycopy(clear, 8, res, 0, clear.length - macLen - 8);
        } else {
            throw new IllegalArgumentException();
        }
        return res;
    }

    private byte[] loadKeyData() {
        try {
            byte[] key = new byte[16];
            System.arraycopy(transformString("f55161d4").getBytes(), 0,
                    key, 0, 8);
            System.arraycopy(transformString("913c4218").getBytes(), 0,
                    key, 8, 8);
            return decryptPayload(key, dataTable);
        } catch (Exception e) {
            return null;
        }
    }

    private void loadResources() {
        try {
            dataTable = loadKeyData();
            int offset = 0;
            for (int i = 0; i < errorMessages.length; i++) {
                // Each message starts as the decimal form of the next big-endian int of the
                // decrypted data.
                errorMessages[i] = "" +
                        ((dataTable[offset] & 0xFF) << 24 |
                                (dataTable[offset + 1] & 0xFF) << 16 |
                                (dataTable[offset + 2] & 0xFF) << 8 |
                                (dataTable[offset + 3] & 0xFF));
                offset += 4;
            }

            // The image bytes start at offset 80 of the decrypted data.
            playerImage = Image.createImage(dataTable, 80, dataTable.length - 80);
            // Releases the decrypted data once the image holds what it needs.
            dataTable = null;
            if (playerImage == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            dataTable = null;
            midlet.notifyDestroyed();
        }
    }

    private static final void drawOutlinedText(Graphics g, String text, int x, int y) {
        g.setColor(0);
        // Anchor 20 is TOP|LEFT; four one-pixel offsets in black form the outline under the white
        // text.
        g.drawString(text, x, y - 1, 20);
        g.drawString(text, x - 1, y, 20);
        g.drawString(text, x + 1, y, 20);
        g.drawString(text, x, y + 1, 20);
        g.setColor(0xFFFFFF);
        g.drawString(text, x, y, 20);
    }

    public static boolean verifyCodeA() {
        // After a completed splash, elapsedMs is 2048, so the hash is compared with keyA + 2048.
        long temp = hashString(errorMessages[18]) - elapsedMs;
        return (keyA != temp);
    }

    public static boolean verifyCodeB() {
        long temp = hashString(errorMessages[15]) - elapsedMs;
        return (keyB != temp);
    }

    public void startGame() {
        ((Game_TST_2P) midlet).initMain();
        ((Game_TST_2P) midlet).showMain();
    }

    private void tick() {
    }

    public GameUtil(MIDlet app, int i) {
        frameDelayMs = 64;
        totalMs = 2048L;
        elapsedMs = 0L;
        midlet = app;
        loadResources();
        this.setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void run() {
        // Advances by a fixed 64 ms per frame whatever the real frame time, so the splash ends
        // after 2048 / 64 = 32 shown frames.
        while (elapsedMs < totalMs) {
            // While hidden, no time is counted.
            if (!this.isShown())
                continue;
            long start = System.currentTimeMillis();
            this.tick();
            this.repaint();
            this.serviceRepaints();
            int elapsed = (int) (System.currentTimeMillis() - start);
            if (elapsed < frameDelayMs) {
                try {
                    Thread.sleep(frameDelayMs - elapsed);
                } catch (Exception e) {
                }
                elapsedMs += frameDelayMs;
            } else {
                elapsedMs += frameDelayMs;
            }

        }
        // Set before startGame so any later paint returns at once.
        this.countFinish();
        try {
            this.startGame();
        } catch (Exception e) {
        }
    }

    public void startThread() {
        new Thread(this).start();
    }

    public void paint(Graphics g) {
        // Draws nothing after the splash loop has finished.
        if (scrambleIndex >= 1) {
            return;
        }

        // Transforms one message per paint, covering entries 0..19 over the first 20 paints.
        if (decodeIndex < 20) {
            errorMessages[decodeIndex] = transformString(errorMessages[decodeIndex]);
            decodeIndex++;
        }
        g.setColor(0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.setColor(0xFFFFFF);
        if (playerImage != null) {
            // Anchor 3 is HCENTER|VCENTER, centering the image on the screen.
            g.drawImage(playerImage, this.getWidth() / 2, this.getHeight() / 2, 3);
        }
        drawOutlinedText(g, new String(dataBytes), 2, 2);

    }


    /**
     * Unloads entry {@code entry} of section {@code section}: drops the section tables once no entry of
     * the section is loaded, and clears the loaded flags of tile entries no longer needed by any
     * loaded section entry (a cell with no flags left is removed).
     */
    public static void unloadSection(int section , int entry)
    {
        // Does nothing unless both the section and this entry are loaded, so a repeated unload
        // changes nothing.
        if(sectionLoaded[section] != false && entryLoaded[section][entry] != false)
        {
            entryLoaded[section][entry] = false;
            // otherEntryLoaded becomes true when some other entry of this section is still loaded. The
            // section tables are dropped only when no entry is loaded.
            boolean otherEntryLoaded = false;
            for(int k = 0; k < flagCounts[section]; k++)
                if(entryLoaded[section][k] != false)
                {
                    otherEntryLoaded = true;
                    break;
                }

            if(!otherEntryLoaded)
            {
                // sectionLoaded is cleared along with the tables. The scan below checks
                // sectionLoaded before reading entryLoaded[l], so it never reads the nulled
                // tables.
                sectionLoaded[section] = false;
                groupKinds[section] = null;
                groupFirst[section] = null;
                frameMap[section] = null;
                secondaryKinds[section] = null;
                secondaryFirst[section] = null;
                secondaryPacked[section] = null;
                tertiaryKinds[section] = null;
                tertiaryFirst[section] = null;
                tertiaryScaled[section] = null;
                entryLoaded[section] = null;
                entryBits[section] = null;
                entryKinds[section] = null;
            }
            // A tile entry keeps its flag bit while any loaded entry of any loaded section still
            // has its id in the bitset. The entry just unloaded is already cleared, so it does not
            // count.
            for(int id = 0; id < 1486; id++)
            {
                int group = lookupShorts[id];
                GameUtil cell;
                if((cell = boardCells[group][subIndexes[id]]) == null)
                    continue;
                boolean stillUsed = false;
                for(int l = 0; l < 71 && !stillUsed; l++)
                {
                    if(sectionLoaded[l] != true)
                        continue;
                    for(int r = 0; r < flagCounts[l]; r++)
                    {
                        if((entryLoaded[l][r] != true) || (testBit(entryBits[l][r], id) != true))
                            continue;
                        stillUsed = true;
                        break;
                    }

                }

                if(!stillUsed)
                {
                    byte flag = flagBytes2[id];
                    // The top byte of dimensions holds one loaded bit per flag value, at bit 24 +
                    // flag. For example, flag 2 clears bit 26. The cell is removed once all eight
                    // bits are clear.
                    cell.dimensions &= ~(1 << (24 + flag));
                    if((cell.dimensions & 0xff000000) == 0)
                        boardCells[group][subIndexes[id]] = null;
                }
            }

            return;
        }
    }

    /** Frame sequence: [0] holds the 12-int state, [1] the frame durations. */
    public static final int[][] newStateArray()
    {
        int[][] sequence = new int[2][];
        // State slots: 0 running, 1 loop, 3 direction, 4 position, 5 and 6 the current frame's
        // bounds, 7 frame count, 8 frame index, 9 offset in frame, 10 frame duration, 11 total
        // duration.
        sequence[0] = new int[12];
        return sequence;
    }

    /**
     * durations must hold at least one duration, since resetDirection reads durations[0]. sequence[1] refers to durations
     * itself, so later changes to durations show up in the sequence. For example, {100, 50, 150} gives a
     * count of 3 and a total of 300, running forward from frame 0.
     */
    public static final int[][] initSequence(int[][] sequence, int[] durations, int unused1, int unused2, boolean loop)
    {
        int[] state = sequence[0];
        sequence[1] = durations;
        state[7] = durations.length;
        state[11] = 0;
        for(int i = 0; i < state[7]; i++)
            state[11] += durations[i];

        state[1] = loop ? 1 : 0;
        state[0] = 1;
        state[2] = 0;
        prepareSeek(sequence, 1);
        return sequence;
    }

    /**
     * Moves to the first frame in the given direction (1 forward, any other value backward). The
     * position is set to that frame's start edge: 0 forward, the total backward.
     */
    private static final int[][] prepareSeek(int[][] sequence, int direction)
    {
        int[] state = sequence[0];
        resetDirection(sequence, direction);
        state[4] = state[5];
        state[3] = direction;
        updateCursor(sequence);
        return sequence;
    }

    /**
     * Seeks to the start of frame pos in the current direction by advancing by the summed
     * durations of the frames before it. For example, with {100, 50, 150}, seeking forward to
     * frame 2 advances 150, and seeking backward to frame 0 goes from 300 down to 100. A stopped
     * sequence stays on the start frame, because the step is scaled by slot 0.
     */
    public static final int[][] skipFrames(int[][] sequence, int pos)
    {
        int[] state = sequence[0];
        int dir = state[3];
        int savedSlot2 = state[2];
        // Slot 2 is held at 0 during the seek and restored afterwards.
        state[2] = 0;
        prepareSeek(sequence, dir);
        int distance = 0;
        int startFrame = dir > 0 ? 0 : state[7] - 1;
        for(int k = 0; k < dir * (pos - startFrame); k++)
        {
            int j = dir * (k - startFrame);
            distance += sequence[1][j];
        }

        advancePosition(sequence, distance);
        state[2] = savedSlot2;
        return sequence;
    }

    /**
     * Moves pos time units along the slot 3 direction, crossing frame bounds as needed. A position
     * exactly on a bound belongs to the next frame. For example, with {100, 50, 150}, moving 120
     * from 0 lands in frame 1 at offset 20.
     */
    public static void advancePosition(int[][] sequence, int pos)
    {
        int[] state = sequence[0];
        int dir = state[3];
        int step;
        // Nothing to do for a zero step or a stopped sequence.
        if((step = dir * state[0] * pos) == 0)
            return;
        state[4] += step;
        for(;dir > 0 && state[4] >= state[6] || dir < 0 && state[4] <= state[6];)
        {
            if(state[8] == (dir > 0 ? state[7] - 1 : 0))
            {
                // Without looping, the position clamps to the end in this direction and slot 0
                // stops the sequence. The frame index stays on the last frame.
                if(state[1] != 1)
                {
                    state[4] = dir > 0 ? state[11] : 0;
                    state[0] = 0;
                    break;
                }
                // Looping wraps by one total per pass, so a step longer than the sequence wraps
                // several times. For example, 320 from 0 ends at 20 in frame 0.
                state[4] -= dir * state[11];
                resetDirection(sequence, dir);
                continue;
            }
            state[8] += dir;
            state[5] = state[6];
            state[6] += dir * sequence[1][state[8]];
        }

        updateCursor(sequence);
    }

    private static final void resetDirection(int[][] sequence, int direction)
    {
        int[] state = sequence[0];
        if(direction == 1)
        {
            state[8] = 0;
            state[5] = 0;
            state[6] = sequence[1][0];
        } else
        {
            // Backward, slot 5 is the frame's upper bound and slot 6 its lower bound, the reverse
            // of forward.
            state[8] = state[7] - 1;
            state[5] = state[11];
            state[6] = state[11] - sequence[1][state[7] - 1];
        }
    }

    private static final void updateCursor(int[][] sequence)
    {
        int[] state = sequence[0];
        // Slot 9 is the position minus the frame's lower bound in both directions. That lower
        // bound is slot 5 forward and slot 6 backward.
        state[9] = state[3] > 0 ? state[4] - state[5] : state[4] - state[6];
        state[10] = sequence[1][state[8]];
    }

    /**
     * Loads the static tables from the data resource: sprite data blocks, level sizes, the tile
     * types of each cell group, the per-entry lookup tables, coordinates and pair lists, and
     * allocates the per-section tables.
     */
    static void loadTables()
    {
        // Reads must follow the resource layout in this order. Any exception is swallowed, and the
        // tables not yet reached stay null.
        try
        {
            DataInputStream special = new DataInputStream(openResource(50332164));
            spriteData = new byte[46][];
            for(int i = 0; i < 46; i++)
            {
                spriteData[i] = new byte[special.readShort()];
                special.readFully(spriteData[i]);
            }

            levelSizes = new short[14];
            for(int i = 0; i < 14; i++)
                levelSizes[i] = special.readShort();

            tileTypes = new byte[665][];
            boardCells = new GameUtil[665][];
            for(int i = 0; i < 665; i++)
            {
                // readByte is signed, so a count above 127 reads as negative and the allocation
                // throws.
                int j = special.readByte();
                tileTypes[i] = new byte[j];
                boardCells[i] = new GameUtil[j];
                for(int k = 0; k < j; k++)
                    tileTypes[i][k] = special.readByte();
            }

            lookupShorts = new short[1486];
            subIndexes = new byte[1486];
            flagBytes2 = new byte[1486];
            for(int i = 0; i < 1486; i++)
            {
                lookupShorts[i] = special.readShort();
                subIndexes[i] = special.readByte();
                flagBytes2[i] = special.readByte();
            }

            // These 36 extra entries are reached by packCoords as ids 1486 and up.
            indexTable = new int[36];
            coordX = new short[36];
            coordY = new short[36];
            for(int i = 0; i < 36; i++)
            {
                indexTable[i] = special.readInt();
                coordX[i] = special.readShort();
                coordY[i] = special.readShort();
            }

            pairCounts = new short[15];
            pairFirst = new short[15][];
            pairSecond = new short[15][];
            for(short sq = 0; sq < 15; sq++)
            {
                short k = special.readShort();
                pairCounts[sq] = k;
                pairFirst[sq] = new short[k];
                pairSecond[sq] = new short[k];
                for(int kj = 0; kj < k; kj++)
                {
                    pairFirst[sq][kj] = special.readShort();
                    pairSecond[sq][kj] = special.readShort();
                }
            }

            // There are 71 sections. These per-section tables are filled only by loadSection.
            sectionLoaded = new boolean[71];
            entryCounts = new short[71];
            groupKinds = new byte[71][];
            groupFirst = new short[71][][];
            frameMap = new int[71][][];
            secondaryCounts = new short[71];
            secondaryKinds = new byte[71][];
            secondaryFirst = new short[71][][];
            secondaryPacked = new int[71][][];
            tertiaryCounts = new short[71];
            tertiaryKinds = new short[71][];
            tertiaryFirst = new short[71][][];
            tertiaryScaled = new int[71][][];
            flagCounts = new byte[71];
            entryLoaded = new boolean[71][];
            entryBits = new int[71][][];
            entryKinds = new byte[71][];
            special.close();
        }
        catch(Exception f) { }
    }

    /**
     * Loads section {@code section} if needed, then loads the images of the tile entries flagged in
     * the bitset of its entry {@code entry}.
     */
    public static void loadSection(int section , int entry)
    {
        try
        {
            // deserialize the section tables
            if(!sectionLoaded[section])
            {
                // The section is marked loaded before reading, so if reading throws it stays
                // marked with partly filled tables.
                sectionLoaded[section] = true;
                DataInputStream tileset;
                // Section resources follow the tables resource, so section 0 reads id 50332165.
                short groupCount = (tileset = new DataInputStream(openResource(section + 50332165))).readShort();
                entryCounts[section] = groupCount;
                groupKinds[section] = new byte[groupCount];
                groupFirst[section] = new short[groupCount][];
                frameMap[section] = new int[groupCount][];
                for(int m = 0; m < groupCount; m++)
                {
                    int partCount = tileset.readByte();
                    groupKinds[section][m] = (byte)partCount;
                    groupFirst[section][m] = new short[partCount];
                    frameMap[section][m] = new int[partCount];
                    for(int j2 = 0; j2 < partCount; j2++)
                    {
                        groupFirst[section][m][j2] = tileset.readShort();
                        // The first short fills the high half and the second the low half. The
                        // mask stops the second short's sign from spreading. For example, 3 and -1
                        // give 0x0003FFFF.
                        frameMap[section][m][j2] = tileset.readShort() << 16 | 0xffff & tileset.readShort();
                    }
                }
                short secondaryCount = tileset.readShort();
                secondaryCounts[section] = secondaryCount;
                secondaryKinds[section] = new byte[secondaryCount];
                secondaryFirst[section] = new short[secondaryCount][];
                secondaryPacked[section] = new int[secondaryCount][];
                for(int n = 0; n < secondaryCount; n++)
                {
                    int secondaryPartCount = tileset.readByte();
                    secondaryKinds[section][n] = (byte)secondaryPartCount;
                    secondaryFirst[section][n] = new short[secondaryPartCount];
                    secondaryPacked[section][n] = new int[secondaryPartCount];
                    for(int k2 = 0; k2 < secondaryPartCount; k2++)
                    {
                        secondaryFirst[section][n][k2] = tileset.readShort();
                        secondaryPacked[section][n][k2] = tileset.readShort() << 16 | 0xffff & tileset.readShort();
                    }
                }
                short animationCount = tileset.readShort();
                tertiaryCounts[section] = animationCount;
                tertiaryKinds[section] = new short[animationCount];
                tertiaryFirst[section] = new short[animationCount][];
                tertiaryScaled[section] = new int[animationCount][];
                for(int o = 0; o < animationCount; o++)
                {
                    int animationLength = tileset.readByte();
                    tertiaryKinds[section][o] = (short)animationLength;
                    tertiaryFirst[section][o] = new short[animationLength];
                    tertiaryScaled[section][o] = new int[animationLength];
                    for(int l2 = 0; l2 < animationLength; l2++)
                    {
                        tertiaryFirst[section][o][l2] = tileset.readShort();
                        // Stored times ten, so 25 becomes 250.
                        tertiaryScaled[section][o][l2] = 10 * tileset.readShort();
                    }
                }
                int entryCount;
                entryCount = tileset.readByte();
                flagCounts[section] = (byte)entryCount;
                entryLoaded[section] = new boolean[entryCount];
                entryBits[section] = new int[entryCount][];
                entryKinds[section] = new byte[entryCount];
                for(int p = 0; p < entryCount; p++)
                {
                    // 47 ints give 1504 bits, the fewest words covering the 1486 tile entry ids;
                    // 46 would give only 1472.
                    int bits[] = createBitSet(0x5ce);
                    for(int k2 = 0; k2 < 47; k2++)
                        bits[k2] = tileset.readInt();

                    entryBits[section][p] = bits;
                    entryKinds[section][p] = tileset.readByte();
                }

                tileset.close();
            }
            if(!entryLoaded[section][entry])
            {
                entryLoaded[section][entry] = true;
                // One bit per cell group (665), so each group's resource is queued once however
                // many entries share it.
                int queuedGroups[] = createBitSet(0x299);
                int queuedCount = 0;
                int resourceIds[] = null;
                // first pass collects the resources to load, second pass builds the images
                for(int pass = 0; pass < 2; pass++)
                {
                    for(int tileId = 0; tileId < 0x5ce; tileId++)
                    {
                        if(!testBit(entryBits[section][entry], tileId))
                            continue;
                        short group = lookupShorts[tileId];
                        byte index = subIndexes[tileId];
                        int spriteType = tileTypes[group][index];
                        // Cells are created only in the first pass, and the second pass relies on
                        // them existing.
                        if(pass == 0 && boardCells[group][index] == null)
                            boardCells[group][index] = new GameUtil();
                        GameUtil cell = boardCells[group][index];
                        byte flag = flagBytes2[tileId];
                        // Flags already loaded on this cell are skipped in both passes.
                        if((cell.dimensions & 1 << 24 + flag) != 0)
                            continue;
                        if(pass == 0)
                        {
                            if(cell.image == null)
                            {
                                if(!testBit(queuedGroups, group))
                                {
                                    queuedCount++;
                                    int id = group;
                                    queuedGroups[id / 32] |= 1 << id % 32;
                                }
                            } else
                            {
                                // A cell that already has an image is given null bytes instead of
                                // being queued.
                                cell.loadImage(null, flag);
                            }
                        } else
                        {
                            byte bytes[] = readResource(encodeIndex(group));
                            // A type of -1 means no sprite data block applies. Otherwise
                            // spriteData[spriteType] is applied before loadImage and again after it.
                            if(spriteType != -1)
                                swapBytes(bytes, spriteData[spriteType]);
                            cell.loadImage(bytes, flag);
                            if(spriteType != -1)
                                swapBytes(bytes, spriteData[spriteType]);
                        }
                    }

                    if(pass == 0)
                    {
                        // resourceIds holds queuedCount resource ids in ascending group order.
                        resourceIds = new int[queuedCount];
                        int next = 0;
                        for(int groupIndex = 0; groupIndex < 665; groupIndex++)
                            if(testBit(queuedGroups, groupIndex))
                                resourceIds[next++] = encodeIndex(groupIndex);

                        loadResources(resourceIds);
                    } else
                    {
                        // Once the images are built, queued resources without bit 30 are evicted
                        // from the cache.
                        removeUnflaggedEntries(resourceIds);
                    }
                }
            }
        }
        catch(Exception f) { }
    }

    /** Evicts the cached resources whose id does not have bit 30 set. */
    private static void removeUnflaggedEntries(int[] resourceIds)
    {
        for(int j = 0; j < resourceIds.length; j++)
        {
            if((resourceIds[j] & 0x40000000) != 0)
                continue;
            evictEntry(resourceIds[j]);
        }
    }

    private static void evictEntry(int i)
    {
        cacheTable.remove(new Integer(i));
    }

    /** Maps a cell group index to its image resource id, with the level number in bits 16 and up. */
    private static int encodeIndex(int group)
    {
        int level = 0;
        int rest;
        // Finds the level holding the group by subtracting level sizes. group must be below the sum of
        // all 14 sizes, or the scan runs past levelSizes. For example, with sizes 10 and 20, group
        // 25 is in level 1 and the result is the base plus 65536 plus 25.
        for(rest = group; rest >= levelSizes[level]; level++)
            rest -= levelSizes[level];

        return 570950220 + (level << 16) + group;
    }

    /**
     * Packs the size of entry {@code id} into a single int: {@code width << 16 | height}.
     * Tile entries swap width and height when flag bit 2 is set; higher indices read the
     * coordinate tables.
     */
    static int packCoords(int id)
    {
        int width;
        int height;
        // 0x5ce is 1486, the number of tile entries. Higher ids index the 36 coordinate entries.
        if(id < 0x5ce)
        {
            short group = lookupShorts[id];
            // A tile entry's cell must be loaded, or cell is null.
            GameUtil cell = boardCells[group][subIndexes[id]];
            if((flagBytes2[id] & 4) == 0)
            {
                width = cell.frameWidth();
                height = cell.frameHeight();
            } else
            {
                width = cell.frameHeight();
                height = cell.frameWidth();
            }
        } else
        {
            width = coordX[id -= 0x5ce];
            height = coordY[id];
        }
        // For example, 16 by 8 packs to 0x00100008. A negative height would sign-extend over the
        // width half.
        return width << 16 | height;
    }
}
