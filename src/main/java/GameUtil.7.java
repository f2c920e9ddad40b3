import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The screens share all their state through static fields. The back stack keeps its entries in
 * itemCounts and their frame stamps in itemPrices, and bonusCounter is its depth.
 */
public final class GameUtil extends Canvas implements Runnable {
    private int localState;
    private static String[] textLines;
    private static int screenState;
    private static int frameTick;
    private static int animTick;
    private static Sprite background;
    private static int animFrameEnd;
    private static int particleFrameEnd;
    private static int roundIndex;
    private static int comboCount;
    private static int maxLives;
    private static Sprite backgroundOverlay;
    private static Sprite activeMenu;
    private static int coinsCollected;
    private static int gridStart;
    private static int gridHeight;
    private static Sprite[] effects;
    private static Sprite hudLayer;
    private static int bonusScore;
    private static int cursorX;
    private static int panelTop;
    private static int panelBottom;
    private static int dragOffset;
    private static int baseSpeed;
    private static int dragIndex;
    private static int countdown;
    private static boolean debugMode;
    private static boolean paused;
    private static boolean ignoreNotify;
    public static Display display;
    public static int canvasHeight;
    public static int canvasWidth;
    private static Thread gameThread;
    private static String demoUrl;
    private static String highScoreLine;
    private static String promptText;
    private static String cheatCode;
    private static int demoPlayLimit;
    private static int ammoCount;
    private static boolean autoFire;
    public static boolean demoMode;
    private static String registrationFlag;
    private static String continueCode;
    private static String saveSlot;
    private static String storedUrl;
    private static boolean loading;
    public static boolean dirty;
    private static String versionString;
    private static boolean needsClear;
    public static byte[] saveData;
    private static byte cryptSeed;
    private static boolean[] flagArray;
    public static byte[] recordBytes;
    private static byte[][] recordTable;
    public static byte[] playerData;
    public static boolean musicEnabled;
    public static boolean musicOn;
    public static int difficulty;
    private static Random random;
    private static int[] pointerX;
    private static String[] customerNames;
    private static int[] customerOrder;
    private static int fadeStep;
    private static Sprite buttonSprite;
    private static int dotCount;
    public static BaseCanvas currentScreen;
    private static boolean screenReady;
    private static int testScore;
    private static Hashtable cacheTable;
    private static String[] bankPaths;
    static short[] lookupShorts;
    private static int poppedState;
    public static int selectedSlot;
    private static int[] levelIds;
    public static int currentPlayer;
    public static int currentScreen2;
    private static boolean alreadyShown;
    public static int confirmTarget;
    public static int confirmFallback;
    public static String confirmAction;
    private static int registerFallback;
    private static String nextUrl;
    private static Vector itemList;
    private static int[] itemCounts;
    private static int bonusCounter;
    private static int[] itemPrices;
    private static String[] mainMenuItems;
    private static String[] confirmItems;
    private static String[] scoreItems;
    private static String[] levelItems;
    private static int boxX;
    private static int boxY;
    private static int boardX;
    private static int boardY;
    private static int barScale;
    private static int boardCenterX;
    private static int boardCenterY;
    private static GameUtil activeCanvas;
    private static GameUtil nextScreen;
    private static GameUtil[] childCanvases;
    private static int tickCounter;
    private static boolean confirmExit;
    public static boolean animating;
    private static Sprite buttonDown;
    private static Sprite buttonLeft;
    private static Sprite loadingSprite;
    private static Sprite buttonMenu;
    private static Sprite buttonBack;
    private static Sprite buttonCancel;
    private static Sprite[] tiles;
    private static Sprite bannerSprite;
    public static final int[] buttonOffsets;
    private static int startPlayer;
    private static boolean otherPlayerIdle;
    private static boolean bonusAvailable;
    private static int[] buttonX;
    private static int[][] buttonPositions;
    private static int[] buttonSlots;
    private static int[] buttonY;
    private static int letterIndex;
    private static int animTotal;
    public static char[] keyBuffer;
    private static final int[] gradientTop;
    private static final int[] gradientBottom;
    public static int selectedLevel;
    private static int flashSide;
    private static String[] activeMenu2;
    private static int[] activeMenuIds;
    public static boolean inputLocked;
    private static int frameStamp;
    private static int lastStackTag;
    private static boolean frameDone;
    private static int animationTicks;

    private static void runStateMachine(int target) {
        // --- cleanup of the state being replaced ---
        switch (currentScreen2) {
            // currentScreen2 still holds the state being left, so this is its exit step. Leaving
            // options (27) saves the flags, and leaving the confirm dialog (33) resets its fields
            // to target 0 and fallback 1.
            case 27: saveFlags(); break;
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
                int entry = itemCounts[--bonusCounter];
                lastStackTag = itemPrices[bonusCounter];
                poppedState = target = entry & 0xffff;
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
                if (bannerSprite != null) {
                    bannerSprite.setAnimation(21, 0, false);
                }
                break;
            default:
                break;
        }

        // Ids of 100 and up empty the back stack and set currentScreen2 before the screen is
        // built, so the stage code already sees the new id. Ids below 100 get frameDone and
        // needsClear set afterwards.
        if (target >= 100) {
            bonusCounter = 0;
            currentScreen2 = target;
            int screenId = target;
            screenReady = false;
            switch (screenId) {
                case 100: {
                    alreadyShown = true;
                    switch (BaseCanvas.stageId) {
                        case 1: currentScreen = new Stage1(); break;
                        case 2: currentScreen = new Stage2(); break;
                        case 4: currentScreen = new Stage4(); break;
                        case 5: currentScreen = new Stage5(); break;
                        case 6: currentScreen = new Stage6(); break;
                        // Stage 7 is served by Navigator and is the only stage that starts no
                        // music below. Stage 17 picks its layout from Navigator.trackIndex.
                        case 7: currentScreen = new Navigator(); break;
                        case 8: currentScreen = new Stage8(); break;
                        case 9: currentScreen = new Stage9(); break;
                        case 10: currentScreen = new Stage10(); break;
                        case 11: currentScreen = new Stage11(); break;
                        case 12: currentScreen = new Stage12(); break;
                        case 13: currentScreen = new Stage13(); break;
                        case 14: currentScreen = new Stage14(); break;
                        case 15: currentScreen = new Stage15(); break;
                        case 16: currentScreen = new Stage16(); break;
                        case 17:
                            if (Navigator.trackIndex == 0) {
                                currentScreen = new Stage17(Stage17.firstLayout);
                                break;
                            }
                            currentScreen = new Stage17(Stage17.secondLayout);
                            break;
                        case 18: currentScreen = new Stage18(); break;
                        case 19: currentScreen = new Stage19(); break;
                        case 20: currentScreen = new Stage20(); break;
                        case 21: currentScreen = new Stage21(); break;
                        case 22: currentScreen = new Stage22(); break;
                        case 23: currentScreen = new Stage23(); break;
                        case 24: currentScreen = new Stage24(); break;
                        default: break;
                    }
                    currentScreen.init();
                    if (BaseCanvas.stageId != 7) {
                        playMusic(Navigator.trackIds[Navigator.trackIndex], true);
                    }
                    break;
                }
                case 101:
                    currentScreen.handleState(screenId);
                    break;
                case 104:
                    testScore = randomInt(0, 20000);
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
                    int h = activeCanvas.frameHeight();
                    // The first two children are new canvases 60 and 79 wide at the active canvas
                    // height. The third slot reuses activeCanvas itself.
                    childCanvases = new GameUtil[3];
                    childCanvases[0] = new GameUtil(activeCanvas, 0, 0, 60, h);
                    childCanvases[1] = new GameUtil(activeCanvas, 0, 0, 79, h);
                    childCanvases[2] = activeCanvas;
                    barScale = 0;
                    // boardX is the right edge and boardCenterX the left edge of the frame centred
                    // horizontally, and boardY centres it vertically. Example: canvas 240x320 with
                    // frame 100x200 gives boardX 170, boardCenterX 70, boardY 60.
                    boardX = (canvasWidth + activeCanvas.frameWidth()) >> 1;
                    boardY = (canvasHeight - h) / 2;
                    boardCenterX = (canvasWidth - activeCanvas.frameWidth()) / 2;
                    boardCenterY = boardY;
                    break;
                }
                case 10: {
                    barScale = 0;
                    boxX = boardCenterX;
                    boxY = boardCenterY;
                    startTimer(1, 250);
                    customerOrder[1] = 250;
                    break;
                }
                case 11: {
                    nextScreen = activeCanvas;
                    startTimer(1, 800);
                    break;
                }
                case 12: {
                    String head = readString(570360093);
                    initText(3);
                    setHeaderFooter(head, null);
                    buildText();
                    // The caption sits one caption-font line plus 10 pixels below the board.
                    setRegion(canvasWidth / 2,
                            boardCenterY + activeCanvas.frameHeight() + Fonts.captionFont.getHeight() + 10,
                            activeCanvas.frameWidth(), 10, 16);
                    startGame(1, 13);
                    break;
                }
                case 13:
                    barScale = 0;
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
                    stopMusic();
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
                        activeMenu2 = vectorToArray(itemList);
                        buildText();
                    }
                    initMenu(mainMenuItems, null, null);
                    setRegion(canvasWidth / 2, 210, 0, 0, 432);
                    nextUrl = null;
                    bonusCounter = 0;
                    if (musicEnabled) playMusic(184549686, true);
                    buttonMenu.setAnimation(23, 0, false);
                    break;
                }
                case 24: {
                    String[] names = customerNames;
                    int[] ints = pointerX;
                    initText(5);
                    activeMenu2 = names;
                    activeMenuIds = ints;
                    setHeaderFooter(null, null);
                    buildText();
                    setRegion(canvasWidth / 2, canvasHeight / 2,
                            (canvasWidth * 3) / 4, 0, 176);
                    // currentScreen2 still holds the previous state, so the stack is emptied only
                    // when arriving from state 31.
                    if (currentScreen2 == 31) bonusCounter = 0;
                    break;
                }
                case 27:
                    // Emptying the stack and then pushing 22 makes back from options return to the
                    // main menu.
                    bonusCounter = 0;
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
                    bonusCounter = 0;
                    pushScreen(22);
                    setRegion(35, 69, 181, 218, 5);
                    break;
                case 30:
                    if (autoFire && demoPlayLimit > 0) {
                        ammoCount--;
                        // The count is written as a single byte, so values outside -128..127 wrap.
                        writeRecord(2, 1, new byte[] { (byte) ammoCount });
                    }
                    bonusCounter = 0;
                    fadeStep = 0;
                    break;
                case 32:
                    // The comparison sees the previous state, so re-entering 32 from 32 keeps the
                    // current menu unchanged.
                    if ((currentScreen2 != 32)) {
                        lastStackTag = 0;
                        initMenu(scoreItems, null, null);
                        setRegion(canvasWidth / 2, 120, 0, 0, 432);
                        if (BaseCanvas.stageId == 7) {
                            activeMenu2 = buildScoreMenu();
                            buildText();
                        } else {
                            activeMenu2 = buildHighScoreMenu();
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
                    bonusCounter = 0;
                    // Back leads to 42 from state 38, and to the main menu from 34 and 37.
                    if (target == 38) pushScreen(42);
                    else pushScreen(22);
                    alreadyShown = false;
                    if (target == 34) {
                        setTitle(readString(570360217), 120, 32);
                    } else {
                        setTitle(readString(570360297), 120, 32);
                    }
                    if (registrationFlag.equals("2")) {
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
                    bonusCounter = 0;
                    pushScreen(22);
                    setRegion(35, 69, 181, 218, 5);
                    break;
                case 36: {
                    String body = replaceAll(highScoreLine, "|", "\n");
                    initSingleText(formatMessage(body, new String[] { demoUrl }), null, null);
                    setRegion(canvasWidth / 2, canvasHeight / 2, 0, 0, 240);
                    bonusCounter = 0;
                    break;
                }
                case 39:
                    setTitle(readString(570360215), 120, 32);
                    initSingleText(readString(570360200), null, null);
                    bonusCounter = 0;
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
                    bonusCounter = 0;
                    break;
                case 43:
                    initMenu(levelItems, null, null);
                    setRegion(canvasWidth / 2, canvasHeight / 2, 0, 0, 240);
                    break;
                case 45:
                    alreadyShown = false;
                    bonusCounter = 0;
                    pushScreen(22);
                    buttonBack.setAnimation(13, 0, false);
                    buttonDown.setAnimation(24, 0, false);
                    if (musicEnabled) playMusic(levelIds[currentPlayer], false);
                    inputLocked = false;
                    // set when any player other than player 0 still has a non-negative state
                    bonusAvailable = false;
                    for (int wi = 0; wi < 4; wi++) {
                        // The loop visits all four players starting after currentPlayer. The
                        // starting point does not change the result.
                        int wp = (currentPlayer + wi + 1) % 4;
                        if (Navigator.playerStates[wp] + 1 > 0 && wp != 0) bonusAvailable = true;
                    }
                    break;
                case 46: bonusCounter = 0; stopMusic(); break;
                case 47: {
                    layoutButtons();
                    for (int i = 0; i < buttonSlots.length; i++) {
                        buttonSlots[i] = buttonX[i];
                        // buttonX, tiles and buttonOffsets need at least buttonSlots.length
                        // entries.
                        tiles[i].load(buttonOffsets[i], 0);
                        tiles[i].setAnimation(0, 0, true);
                    }
                    tickCounter = 0;
                    confirmExit = false;
                    animationTicks = 0;
                    inputLocked = false;
                    bonusCounter = 0;
                    pushScreen(22);
                    break;
                }
                case 48:
                case 52: {
                    if (target != 48) {
                        // State 52 selects the first set flag, and if no flag is set, selectedSlot
                        // keeps its previous value. State 48 always starts at 0.
                        for (int i = 0; i < flagArray.length; i++) {
                            if (flagArray[i]) {
                                selectedSlot = i;
                                break;
                            }
                        }
                    } else {
                        selectedSlot = 0;
                    }
                    tickCounter = 0;
                    animationTicks = 0;
                    inputLocked = false;
                    bonusCounter = 0;
                    pushScreen(22);
                    buttonMenu.setAnimation(23, 0, false);
                    buttonCancel.setAnimation(1, 0, false);
                    break;
                }
                case 49:
                    bonusCounter = 0;
                    pushScreen(22);
                    // The stack is last in, first out, so back returns to 47 first and then to 22.
                    pushScreen(47);
                    tickCounter = 0;
                    buttonLeft.setAnimation(9, 0, false);
                    int n = keyBuffer.length;
                    for (int i = 0; i < n; i++) keyBuffer[i] = 0;
                    animTotal = 0;
                    letterIndex = 0;
                    break;
                case 51: {
                    inputLocked = false;
                    bonusCounter = 0;
                    pushScreen(22);
                    otherPlayerIdle = false;
                    for (int i = 0; i < 4; i++) {
                        int plr = (startPlayer + i) % 4;
                        // Each player takes five bytes in playerData, and only the first is
                        // tested. The flag is set when any player other than 0 has that byte at 0,
                        // whatever the starting player.
                        if (playerData[plr * 5] != 0 || plr == 0) continue;
                        otherPlayerIdle = true;
                        break;
                    }
                    break;
                }
                case 53:
                    selectedLevel = 0;
                    flashSide = 0;
                    break;
                default:
                    break;
            }

            // Every state below 100 requests a new frame and a full clear.
            frameDone = true;
            needsClear = true;
        }
        // currentScreen2 is assigned last so that the cases above can compare against the state
        // being left.
        currentScreen2 = target;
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
        loadingSprite.paint(g);
        loadingSprite.setAnimation(1, 0, false);
        // The width minus the 18-pixel margin is split into ten steps, and odd dots drop by a
        // quarter sprite height. Example: width 240 gives steps of 22.
        int stepX = (canvasWidth - 18) / 10;
        for (i = 0; i < dotCount; i++) {
            int offsetY = i % 2 == 0 ? 0 : h / 4;
            loadingSprite.setPosition(18 + stepX * i, 266 + offsetY);
            loadingSprite.paint(g);
        }
        Fonts.menuFont.drawInBox(g, readString(570360093), canvasWidth / 2, 285, 0, 0, canvasWidth, canvasHeight, 17);
    }

    // the entry keeps the frame stamp in its high half
    public static void pushState() {
        // Example of the packing: state 22 with stamp 3 gives 3 << 16 | 22 = 196630, and state 1
        // recovers 196630 & 0xffff = 22. The id must fit in 16 bits or it mixes with the stamp.
        itemCounts[bonusCounter] = currentScreen2 | (frameStamp << 16);
        itemPrices[bonusCounter] = frameStamp;
        // There is no bounds check, so callers must keep the depth below itemCounts.length and
        // itemPrices.length.
        bonusCounter++;
    }

    /**
     * Unlike pushState, the entry is the bare screen id, so popping it yields the id unchanged.
     * The stamp goes only to itemPrices.
     */
    private static void pushScreen(int screenId) {
        itemCounts[bonusCounter] = screenId;
        itemPrices[bonusCounter] = frameStamp;
        bonusCounter++;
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
        int top = bonusCounter - 1;
        if (top > 0 && itemCounts[top] == 48) return true;
        return false;
    }

    private static void paintMenuItems(Graphics g) {
        fillScreen(g, 6182262);
        int n = bankPaths.length;
        int spacing = canvasHeight / 40;
        // Example: 4 items, font height 16 and canvas height 320 give spacing 8, list height 4*16
        // + 3*8 = 88, and the first item at 160 - 44 = 116.
        int listHeight = n * Fonts.menuFont.getHeight() + (n - 1) * spacing;
        int y = canvasHeight / 2 - listHeight / 2;
        for (int i = 0; i < n; i++) {
            int itemY = y + i * (spacing + Fonts.menuFont.getHeight());
            if (i == selectedLevel) {
                // -1 sets every colour bit, so the highlight bar is white.
                g.setColor(-1);
                g.fillRect(0, itemY, canvasWidth, Fonts.menuFont.getHeight());
            }
            Fonts.menuFont.drawString(g, bankPaths[i], canvasWidth / 2, itemY, 17);
        }
    }
}
