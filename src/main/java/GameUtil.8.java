import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameUtil extends Canvas implements Runnable {
    private static int tickCounter;
    private static int frameTick;

    private static Sprite cache;
    private static int currentScreen;
    private static Sprite effects;

    private static int frameCount;
    private static int particleFrameEnd;
    private static int lastSelected;
    private static int lastAction;
    private static int flagFrame;
    private static Sprite bannerSprite;

    private static boolean paused;
    private static boolean dirty;

    // cached canvas dimensions
    public static int canvasHeight;
    public static int canvasWidth;

    private static String demoPageUrl;

    public static boolean ignoreNotify;
    private static boolean[] flagArray;
    public static byte[][] ingredientStock;
    public static byte blockSize;
    private static Random random;
    public static boolean hardMode;
    static GameUtil[][] boardCells;

    static short[] lookupShorts;
    static int[] indexTable;
    static short[][] pairFirst;
    static short[][][] groupFirst;
    static int[][][] frameMap;
    private static int finishedStep;
    public static int currentScreen2;
    private static boolean alreadyShown;
    private static Sprite background3;
    private static Sprite buttonDown;
    private static Sprite buttonLeft;
    private static Sprite buttonRight;
    private static Sprite buttonOk;
    private static Sprite buttonMenu;
    private static Sprite arrowSprite;

    private static Sprite bannerSprite2;

    private static Sprite buttonSound;

    private static Sprite buttonBack;
    private static Sprite[] buttonList;

    private static Sprite confirmButton;

    private static Sprite caret;
    private static Sprite buttonSprite;
    public static final int[] buttonOffsets;

    private static int[] buttonX;
    private static int[][] buttonPositions;
    private static int[] buttonSlots;
    private static int[] buttonY;
    private static int[] buttonHeight;

    public static int difficulty2;
    private static int flashSide;
    private static String[] activeMenu2;

    private static int[] activeMenuIds;
    private static int inputMode;

    private static char[] headerChars;
    private static char[] footerChars;
    private static Sprite infoPanel;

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
    private static int animationTicks;
    private static int lastDrawnY;
    private static int posY;
    private static Sprite helpPanel;
    private static Sprite blinkPrompt;
    private static Sprite layerC;
    private static Sprite backPanel;

    private static Sprite frontPanel;
    private static int cursorWidth;
    private static String messageText;

    private static int messageX;

    private static int messageY;

    private static void resetMenus() {
        unloadSection(5, 0);
        switch (difficulty2) {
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

        background3 = null;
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
        buttonMenu = null;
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

    public static int remapIndex(final int difficulty, final int index) {
        switch (difficulty) {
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
        for (int i = 0; i < flagArray.length; ++i) {
            if (flagArray[i]) {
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
                    Sound.textRenderer.drawString(graphics, readString(570360123), canvasWidth / 2, y, 17);
                    break;
                }
                case 1: {
                    if (flashSide == 0) {
                        graphics.setColor(-1);
                        graphics.fillRect(0, y, canvasWidth, Sound.textRenderer.getHeight());
                    }
                    Sound.textRenderer.drawString(graphics, readString(570360232), canvasWidth / 2, y, 17);
                    break;
                }
                default: {
                    if (flashSide == 1) {
                        graphics.setColor(-1);
                        graphics.fillRect(0, y, canvasWidth, Sound.textRenderer.getHeight());
                    }
                    Sound.textRenderer.drawString(graphics, readString(570360244), canvasWidth / 2, y, 17);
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
            lastDrawnY = targetX - (targetX - originX) + (targetX - originX) * animationTicks * animationTicks / (duration * duration);
            posY = targetY - (targetY - 280) + (targetY - 280) * animationTicks * animationTicks / (duration * duration);
            final boolean xReached = (lastDrawnY - targetX) * (targetX - originX) >= 0;
            final boolean yReached = (posY - targetY) * (targetY - 280) >= 0;
            if (xReached) {
                lastDrawnY = targetX;
            }
            if (yReached) {
                posY = targetY;
            }
        } else {
            lastDrawnY = targetX;
            posY = targetY;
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
        activeMenu2 = null;
        textLines = null;
        setTexts(null, null);
    }

    private static void initMenu(final String[] activeMenu2, final String header, final String footer) {
        initText(1);
        GameUtil.activeMenu2 = activeMenu2;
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
        activeMenu2 = new String[]{text};
        setTexts(null, null);
        buildText();
    }

    private static void buildText() {
        String text = null;
        switch (inputMode) {
            default: {
                break;
            }
            case 2: {
                text = activeMenu2[0];
                break;
            }
            case 1: {
                final StringBuffer buffer = new StringBuffer(500);
                for (int i = 0; i < activeMenu2.length; ++i) {
                    buffer.append('\u000b').append(activeMenu2[i]).append('\n');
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
            final int gap = panelWidth - 4 - 4 - 1 - prefixWidth - Sound.textFont.stringWidth(activeMenu2[j]) - Sound.textFont.stringWidth(value);
            int padding = numberWidth - Sound.textFont.stringWidth(numbers[j]);
            while (--padding >= 0) {
                buffer.append('\u0002');
            }
            buffer.append(numbers[j]).append(". ").append(activeMenu2[j]);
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
            if (finishedStep == 27) {
                if (length > 2) {
                    length = 2;
                }
            } else if (finishedStep == 32) {
                if (length > 5) {
                    length = 5;
                }
            } else if (finishedStep != 28 && finishedStep != 29 && finishedStep != 35 && finishedStep != 37 && finishedStep != 38 && finishedStep != 39 && finishedStep != 34 && length > 3) {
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
            visibleLines = Math.min(maxLines, availableHeight / Sound.textFont.getHeight());
            menuSize = length - visibleLines + 1;
            if (currentScreen2 == 27 && frameStamp != 1) {
                if (finishedStep != 27 && finishedStep != 0) {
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
            text = activeMenu2[frameStamp];
        }
        return text;
    }

    private static void moveSelection(final int index) {
        if (currentScreen2 == 32) {
            BaseCanvas.transition.setAnimation(5, 0, false);
        }
        if (inputMode == 1) {
            if (currentScreen2 == 27) {
                if ((frameStamp = (index + activeMenu2.length) % activeMenu2.length) < firstVisibleLine) {
                    firstVisibleLine = frameStamp - 1;
                } else if (frameStamp >= firstVisibleLine + visibleLines) {
                    firstVisibleLine = frameStamp - visibleLines + 1;
                }
            } else if ((frameStamp = (index + activeMenu2.length) % activeMenu2.length) < firstVisibleLine) {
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
        if (currentScreen2 == 32 || currentScreen2 == 100) {
            BaseCanvas.effect.setPosition(0, 0);
            BaseCanvas.effect.paint(graphics);
        } else if (currentScreen2 == 33) {
            if (!alreadyShown) {
                paintMainMenu(graphics);
            }
            infoPanel.paint(graphics);
        } else {
            paintMainMenu(graphics);
            if (!backPanel.isFinished()) {
                backPanel.setPosition(0, 0);
                backPanel.paint(graphics);
            } else if (currentScreen2 == 33) {
                backPanel.paint(graphics);
            } else {
                frontPanel.paint(graphics);
            }
            graphics.setColor(15906560);
        }
    }

    private static void paintMainMenu(final Graphics graphics) {
        if (currentScreen2 == 22 || currentScreen2 == 14 || currentScreen2 == 21) {
            if (currentScreen2 == 22) {
                blinkPrompt.setAnimation(1, 0, false);
            }
            blinkPrompt.setPosition(0, 0);
            blinkPrompt.paint(graphics);
        } else {
            helpPanel.setPosition(0, 0);
            helpPanel.setAnimation(0, 0, true);
            helpPanel.paint(graphics);
        }
    }

    private static void paintTextLines(final Graphics graphics, final int x, final int y, final int width, final int height) {
        if (currentScreen2 == 100) {
            return;
        }
        if (backPanel != null && !backPanel.isFinished() && (currentScreen2 == 22 || (currentScreen2 == 33 && !alreadyShown))) {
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
            if (currentScreen2 == 22 || currentScreen2 == 32 || currentScreen2 == 27 || currentScreen2 == 33) {
                graphics.setColor(16777215);
                if (currentScreen2 == 27) {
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
        if (inputMode == 1 && layerC != null) {
            layerC.setPosition(canvasWidth / 2, cursorY);
            layerC.paint(graphics);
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
                pos = size - content;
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
        layerC = null;
    }

    public static void createMenus() {
        (backPanel = new Sprite()).load(10, 0);

        if (hardMode) {
            backPanel.setAnimation(9, 0, false);
        } else {
            backPanel.setAnimation(4, 0, false);
        }
        (layerC = new Sprite()).load(10, 0);
        layerC.setAnimation(5, 0, false);
    }

    private static void setTitle(final String title, final int x, final int y) {
        messageText = title.toUpperCase();
        messageX = 120;
        messageY = 32;
    }

    // ---------------------------------------------------------------------
    // RC4 key scheduling
    // ---------------------------------------------------------------------
    private final byte[] rc4Sbox = new byte[256];

    private int rc4I;

    private int rc4J;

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
        if (dataIndex >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    public static InputStream getResource(final Class clazz, String path) {
        if (dataIndex >= 1) {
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

    private int h0;

    private int h1;

    private int h2;

    private int h3;

    private int h4;

    private long bitCount;

    private int bufferLength;

    private byte[] buffer;

    private int[] hashWords;

    private static int dataIndex;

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
}
