import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.media.Player;

/**
 * Resource ids pack type flags in bits 24 to 28 (idMask), idBanked in bit 29, a bank number in
 * bits 16 to 23 and an index in the low 15 bits. All loader state below is static and shared by
 * every instance.
 */
public final class GameUtil extends Canvas implements Runnable {

    private static int tickCounter;
    private static Sprite cache;
    private static int activeMenuId;
    private static int animTick2;
    private static Sprite[] bullets;
    private static Sprite background2;
    private static int[] cookTimes;
    private static int[] hintCounts;
    public static int canvasHeight;
    private static long frameInterval;
    private static Thread loaderThread;
    private static long frameStartTicks;
    private static long frameDelta;
    private static byte defaultByte;
    public static byte[][] ingredientNeeds;
    private static byte[] bestRecords;
    private static Player player;
    private static Random random;
    private static int fadeStep;
    private static Command leftCommand;
    /**
     * Step within the current loading stage, 0 to 10.
     */
    private static int dotCount;
    private static int originX;
    private static int originY;
    /**
     * -1 when the size of the last opened resource is unknown.
     */
    private static int lastResourceSize;
    private static boolean localizationTest;
    private static boolean preloadMode;
    private static int loadIndex;
    private static boolean interrupted;
    private static int currentBank;
    /**
     * Current byte position in dataStream, counted from the start of the bank file.
     */
    private static int bankOffset;
    private static int[] bankEntryIds;
    private static int[] bankEntryOffsets;
    private static DataInputStream dataStream;
    private static byte[] lastResourceBytes;
    private static byte[] copyBuffer;
    /**
     * Keyed by Integer id. Values are byte[] from readResource or String from readString.
     */
    private static Hashtable cacheTable;
    private static String[] bankNames;
    private static String[] bankPaths;
    private static int[] bankFlags;
    private static int[] resourceIndex;
    private static int activeBank;
    private static byte[][] spriteData;
    private static int finishedStep;
    private static GameUtil nextScreen;
    private static GameUtil[] childCanvases;
    private static int loadedScreens;
    public static int currentBankIndex;
    private static Sprite background3;
    private static Sprite buttonDown;
    private static Sprite buttonLeft;
    private static Sprite buttonRight;
    private static Sprite buttonFire;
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
    public static int difficulty2;
    private static Sprite infoPanel;
    private static Sprite fadeOverlay;
    private static Sprite helpPanel;
    private static Sprite blinkPrompt;
    private static Sprite layerC;
    private static Sprite backPanel;
    private static Sprite frontPanel;
    private static int cursorWidth;

    /**
     * Runs one loading step per call: originX picks the stage and dotCount the step within it.
     * Steps not listed in a stage do nothing but still count, so every stage takes eleven calls,
     * steps 0 to 10, before it returns true.
     */
    private static boolean advanceStage() {
        switch (originX) {
            case 0:
                {

                    switch (dotCount) {
                        case 0:
                            {

                                // The returned arrays are discarded; this call is made for its
                                // effect on the cache.
                                loadResources(readIntArray(622199040));

                                nextScreen = new GameUtil(loadResource(33554897));
                                evictEntry(33554897);
                                break;
                            }
                        case 1:

                            TextFont.large.load(33554794, 50332060);
                            break;
                        case 2:

                            TextFont.medium.load(33554737, 50331948);
                            break;
                        case 3:

                            TextFont.small.load(33554731, 50331999);
                            break;
                        case 5:

                            loadSection(63, 0);
                            break;
                        case 6:
                            {

                                loadSection(6, 0);
                                (infoPanel = new Sprite()).load(6, 0);
                                infoPanel.load(1, 0, false);
                                (fadeOverlay = new Sprite()).load(6, 0);
                                fadeOverlay.load(0, 0, false);
                                break;
                            }
                    }
                    break;
                }
            case 1:
                {

                    switch (dotCount) {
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
                                childCanvases = new GameUtil[childIds.length];
                                for (int i = 0; i < childIds.length; i++) {
                                    childCanvases[i] = new GameUtil(loadResource(childIds[i]));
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

                    switch (dotCount) {
                        case 0:

                            loadSection(5, 0);
                            break;
                        case 1:

                            // Maps difficulty2 to a section: 0 and 5 to 0, 1 to 2, 2 to 4, 3 to 3,
                            // 4 to 1. The blinkPrompt choice at step 9 uses the same mapping and
                            // must stay in step with it.
                            switch (difficulty2) {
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

                                (background3 = new Sprite()).load(5, 0);
                                (buttonFire = new Sprite()).load(5, 0);
                                buttonFire.load(25, 0, true);
                                (buttonDown = new Sprite()).load(5, 0);
                                (buttonLeft = new Sprite()).load(5, 0);
                                (buttonRight = new Sprite()).load(5, 0);
                                buttonRight.load(14, 0, true);
                                (buttonOk = new Sprite()).load(5, 0);
                                (confirmButton = new Sprite()).load(5, 0);
                                confirmButton.load(22, 0, false);
                                GameUtil.buttonList = new Sprite[3];
                                for (int i = 0; i < GameUtil.buttonList.length; i++) {
                                    GameUtil.buttonList[i] = new Sprite();
                                }
                                (bannerSprite2 = new Sprite()).load(5, 0);
                                (buttonSprite = new Sprite()).load(5, 0);
                                (buttonMenu = new Sprite()).load(5, 0);
                                buttonMenu.load(23, 0, false);
                                (buttonSound = new Sprite()).load(5, 0);
                                buttonSound.load(5, 0, false);
                                (buttonBack = new Sprite()).load(5, 0);
                                GameUtil.arrowSprite = new Sprite();
                                (caret = new Sprite()).load(5, 0);
                                caret.load(11, 0, true);
                                (helpPanel = new Sprite()).load(5, 0);
                                blinkPrompt = new Sprite();
                                // Same mapping as the section loaded at step 1; the two must
                                // match.
                                switch (difficulty2) {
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
                                blinkPrompt.load(0, 0, false);
                                (backPanel = new Sprite()).load(5, 0);
                                backPanel.load(1, 0, false);
                                // cursorWidth is taken from Sprite.bounds straight after
                                // backPanel.refresh(). For example, bounds[0] = 10 and bounds[2] =
                                // 130 give 130 - 10 - 12 = 108.
                                backPanel.refresh();
                                GameUtil.cursorWidth = Sprite.bounds[2] - Sprite.bounds[0] - 12;
                                (frontPanel = new Sprite()).load(5, 0);
                                frontPanel.load(2, 0, true);
                                (layerC = new Sprite()).load(5, 0);
                                layerC.load(23, 0, false);
                                break;
                            }
                    }
                    break;
                }
            case 3:
                {

                    switch (dotCount) {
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

                            // currentBankIndex must be a valid index into buttonOffsets.
                            loadSection(buttonOffsets[currentBankIndex], 0);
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
                    switch (dotCount) {
                        case 0: // fall through
                        case 1: // fall through
                        case 2: // fall through
                        case 3: // fall through
                        case 4:

                            // Steps 0 to 4 of stages 4 and above pass the step number to drawPage,
                            // one page per step.
                            BaseCanvas.drawPage(dotCount);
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
                    switch (dotCount) {
                        case 0: // fall through
                        case 1: // fall through
                        case 2: // fall through
                        case 3: // fall through
                        case 4:

                            BaseCanvas.drawPage(dotCount);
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
                    switch (dotCount) {
                        case 0: // fall through
                        case 1: // fall through
                        case 2: // fall through
                        case 3: // fall through
                        case 4:

                            BaseCanvas.drawPage(dotCount);
                            break;
                        case 5:

                            loadSection(50, 1);
                            break;
                    }
                    break;
                }
            case 7:
                {
                    switch (dotCount) {
                        case 0: // fall through
                        case 1: // fall through
                        case 2: // fall through
                        case 3: // fall through
                        case 4:

                            BaseCanvas.drawPage(dotCount);
                            break;
                        case 5:

                            loadSection(48, 1);
                            break;
                    }
                    break;
                }
            case 8:
                {
                    switch (dotCount) {
                        case 0: // fall through
                        case 1: // fall through
                        case 2: // fall through
                        case 3: // fall through
                        case 4:

                            BaseCanvas.drawPage(dotCount);
                            break;
                        case 5:

                            loadSection(59, 1);
                            break;
                    }
                    break;
                }
            case 9:
                {
                    switch (dotCount) {
                        case 0: // fall through
                        case 1: // fall through
                        case 2: // fall through
                        case 3: // fall through
                        case 4:

                            BaseCanvas.drawPage(dotCount);
                            break;
                        case 5:

                            loadSection(43, 0);
                            break;
                    }
                    break;
                }
            case 10:
                {
                    switch (dotCount) {
                        case 0: // fall through
                        case 1: // fall through
                        case 2: // fall through
                        case 3: // fall through
                        case 4:

                            BaseCanvas.drawPage(dotCount);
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
                    switch (dotCount) {
                        case 0: // fall through
                        case 1: // fall through
                        case 2: // fall through
                        case 3: // fall through
                        case 4:

                            BaseCanvas.drawPage(dotCount);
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
                    switch (dotCount) {
                        case 0: // fall through
                        case 1: // fall through
                        case 2: // fall through
                        case 3: // fall through
                        case 4:

                            BaseCanvas.drawPage(dotCount);
                            break;
                        case 5:

                            loadSection(47, 1);
                            break;
                    }
                    break;
                }
            case 13:
                {
                    switch (dotCount) {
                        case 0: // fall through
                        case 1: // fall through
                        case 2: // fall through
                        case 3: // fall through
                        case 4:

                            BaseCanvas.drawPage(dotCount);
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
                    switch (dotCount) {
                        case 0: // fall through
                        case 1: // fall through
                        case 2: // fall through
                        case 3: // fall through
                        case 4:

                            BaseCanvas.drawPage(dotCount);
                            break;
                        case 5:

                            loadSection(55, 0);
                            break;
                    }
                    break;
                }
            case 15:
                {
                    switch (dotCount) {
                        case 0: // fall through
                        case 1: // fall through
                        case 2: // fall through
                        case 3: // fall through
                        case 4:

                            BaseCanvas.drawPage(dotCount);
                            break;
                        case 5:

                            loadSection(57, 0);
                            break;
                    }
                    break;
                }
            case 16:
                {
                    switch (dotCount) {
                        case 0: // fall through
                        case 1: // fall through
                        case 2: // fall through
                        case 3: // fall through
                        case 4:

                            BaseCanvas.drawPage(dotCount);
                            break;
                        case 5:

                            loadSection(61, 1);
                            break;
                    }
                    break;
                }
            case 17:
                {
                    switch (dotCount) {
                        case 0: // fall through
                        case 1: // fall through
                        case 2: // fall through
                        case 3: // fall through
                        case 4:

                            BaseCanvas.drawPage(dotCount);
                            break;
                        case 5:

                            loadSection(49, 1);
                            break;
                    }
                    break;
                }
            case 18:
                {
                    switch (dotCount) {
                        case 0: // fall through
                        case 1: // fall through
                        case 2: // fall through
                        case 3: // fall through
                        case 4:

                            BaseCanvas.drawPage(dotCount);
                            break;
                        case 5:

                            loadSection(44, 0);
                            break;
                    }
                    break;
                }
            case 19:
                {
                    switch (dotCount) {
                        case 0: // fall through
                        case 1: // fall through
                        case 2: // fall through
                        case 3: // fall through
                        case 4:

                            BaseCanvas.drawPage(dotCount);
                            break;
                        case 5:

                            loadSection(60, 1);
                            break;
                    }
                    break;
                }
            case 20:
                {
                    switch (dotCount) {
                        case 0: // fall through
                        case 1: // fall through
                        case 2: // fall through
                        case 3: // fall through
                        case 4:

                            BaseCanvas.drawPage(dotCount);
                            break;
                        case 5:

                            loadSection(58, 1);
                            break;
                    }
                    break;
                }
            case 21:
                {
                    switch (dotCount) {
                        case 0: // fall through
                        case 1: // fall through
                        case 2: // fall through
                        case 3: // fall through
                        case 4:

                            BaseCanvas.drawPage(dotCount);
                            break;
                        case 5:

                            loadSection(51, 1);
                            break;
                    }
                    break;
                }
            case 22:
                {
                    switch (dotCount) {
                        case 0: // fall through
                        case 1: // fall through
                        case 2: // fall through
                        case 3: // fall through
                        case 4:

                            BaseCanvas.drawPage(dotCount);
                            break;
                        case 5:

                            loadSection(52, 1);
                            break;
                    }
                    break;
                }
            case 23:
                {
                    switch (dotCount) {
                        case 0: // fall through
                        case 1: // fall through
                        case 2: // fall through
                        case 3: // fall through
                        case 4:

                            BaseCanvas.drawPage(dotCount);
                            break;
                        case 5:

                            loadSection(62, 0);
                            break;
                    }
                    break;
                }
            case 24:
                {
                    switch (dotCount) {
                        case 0: // fall through
                        case 1: // fall through
                        case 2: // fall through
                        case 3: // fall through
                        case 4:

                            BaseCanvas.drawPage(dotCount);
                            break;
                        case 5:

                            loadSection(54, 1);
                            break;
                    }
                    break;
                }
            case 25:
                {
                    switch (dotCount) {
                        case 0: // fall through
                        case 1: // fall through
                        case 2: // fall through
                        case 3: // fall through
                        case 4:

                            BaseCanvas.drawPage(dotCount);
                            break;
                        case 5:

                            loadSection(53, 0);
                            break;
                    }
                    break;
                }
        }

        // Clamped at 10, so any further call repeats step 10 and returns true again. originY is
        // copied into finishedStep when the stage completes.
        if (++dotCount > 10) {
            dotCount = 10;
            fadeStep = 0;
            fadeStep = 0;
            finishedStep = originY;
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

    private static void readHeader() {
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

}
