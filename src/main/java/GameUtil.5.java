import java.io.DataInputStream;
import java.io.IOException;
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
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class GameUtil extends Canvas implements Runnable {
    private int frame;
    private static boolean paused;
    private static int viewX;
    private static int viewY;
    private static int viewMode;
    private static Entity activeEntity;
    private static boolean dirty;
    private static Entity selectedEntity;
    private static int[] rowOffsets;
    private static int[] columnOffsets;
    private static int[] palette;
    private static int[] colors;
    private static MainCanvas canvas;
    private static boolean loaded;
    public static Display display;
    public static int screenHeight;
    public static int screenWidth;
    private static Image splashImage;
    private static String title;
    private static long startTime;
    private static long lastFrameTime;
    private static long elapsedTime;
    public static int frameCount;
    public static int gameState;
    private static Thread thread;
    private static String message;
    private static String statusText;
    public static byte[] data;
    public static byte dataType;
    private static boolean[] flags;
    public static char[][] texts;
    public static byte[] grid;
    public static byte gridWidth;
    public static boolean soundEnabled;
    private static int currentSoundId;
    private static boolean currentSoundLooping;
    private static Player currentPlayer;
    private static byte[] hasData;
    private static int[] angleTable;
    private static Random rng;
    private static int[] scores;
    private static String[] scoreNames;
    private static boolean[] timerActive;
    private static int[] timerRemaining;
    private static int[] timerPeriod;
    private static int frameKeys;
    private static int pendingKeys;
    private static int heldKeys;
    private static int leftSoftKeyCode;
    private static int rightSoftKeyCode;
    private static int ignoredKeyCode;
    public static boolean softKeysSwapped;
    private static Command leftCommand;
    private static Command rightCommand;
    private static char[] leftSoftLabel;
    private static char[] rightSoftLabel;
    private static char[] defaultLeftLabel;
    private static GameUtil instance;
    private static int leftSoftKeyState;
    private static int rightSoftKeyState;
    private static int leftCommandPriority;
    private static int rightCommandPriority;
    private static final char[] emptyLabel;
    private static int softKeyHeight;
    public static int digitInput;
    private static int lastDigit;
    private static int screenTicks;
    private static int nextScreen;
    private static int nextScreenArg;
    private static int[] resourceIndex;
    private static int loadStep;

    // Counts the empty cells in one row of the grid.
    private static int countEmptyCells(int row) {
        int count = 0;
        int start;
        // Cells are stored row by row, gridWidth per row, so a row starts at row * gridWidth.
        for (int index = start = row * gridWidth; index < start + gridWidth; index++) {
            if (grid[index] == 0) {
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
            player = Manager.createPlayer(openResourceStream(soundId), mimeType);
        } catch (Exception e) {
            ;
        }

        return player;
    }

    public static void playSound(int soundId, boolean loop) {
        // A sound id of 0 plays nothing.
        if (soundEnabled && soundId != 0) {
            stopSound();
            Player player;
            // If createPlayer returned null, the call below throws and is caught. currentSoundId
            // then stays -1 from stopSound, because the id is recorded only after start succeeds.
            currentPlayer = player = createPlayer(soundId);
            try {
                if (loop) {
                    player.setLoopCount(-1);
                }

                player.start();
                currentSoundId = soundId;
                currentSoundLooping = loop;
            } catch (Exception e) {
                ;
            }
        }
    }

    private static void stopSound() {
        // The id is cleared even when no player exists, so a stale id never survives a stop.
        currentSoundId = -1;
        Player player = currentPlayer;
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
        currentPlayer = null;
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
    public static final int init(int angle) {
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

        int index = angle * 90 / 90;
        int value;
        if (index >= 90) {
            value = 256;
        } else {
            if (hasData == null) {
                hasData = new byte[]{0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61, 66, 70, 74, 79, 83, 87, 91, 95, 100, 104, 108, 112, 116, 120, 124, -128, -125, -121, -117, -113, -110, -106, -102, -99, -95, -92, -89, -85, -82, -79, -75, -72, -69, -66, -63, -60, -58, -55, -52, -49, -47, -44, -42, -39, -37, -35, -33, -30, -28, -26, -24, -23, -21, -19, -18, -16, -14, -13, -12, -10, -9, -8, -7, -6, -5, -4, -4, -3, -2, -2, -1, -1, -1, -1, -1, -1};
            }

            value = hasData[index];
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
    public static final int update(int angle) {
        return init(angle + 90);
    }

    // Arc sine in degrees of a fixed point value between -1024 and 1024.
    public static final int layout(int value) {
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

        if (angleTable == null) {
            angleTable = new int[]{0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 15, 16, 17, 18, 19, 21, 22, 23, 24, 26, 27, 28, 30, 31, 32, 34, 35, 36, 38, 39, 41, 42, 44, 46, 47, 49, 51, 53, 55, 57, 59, 61, 64, 66, 70, 73, 78, 90};
        }

        // magnitude is 0..1024 after clamping, so the index is 0..50 (1024 * 50 >> 10 = 50).
        // Without the clamp, the index could leave the table.
        int result = angleTable[magnitude * (angleTable.length - 1) >> 10];
        if (negative) {
            result = -result;
        }

        return result;
    }

    // Arc cosine in degrees of a fixed point value between -1024 and 1024.
    public static final int random(int value) {
        return 90 - layout(value);
    }

    // Integer square root by Newton's method.
    public static final int put(int value) {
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
        return min + Math.abs(rng.nextInt()) % (max - min);
    }

    // Binary search in a sorted array; a negative high bound searches the whole array.
    public static int select(int[] values, int key, int low, int high) {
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

    private static boolean handleGameLoss(int slot) {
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
                closeStore((RecordStore) null);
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
        return scores[0];
    }

    public static void waitForInput(int score) {
        scores[0] = score;
    }

    public static void clear(int score) {
        scores[1] = score;
    }

    public static void updateTier(int value, Particles particles) {
        particles.reload = value;
        // posY sets how many thresholds apply, so tier ends in 0..posY. For example, posY 3 with
        // value 70 gives tier 2. Any other posY leaves tier unchanged but still stores the value.
        switch (particles.posY) {
            case 1:
                if (value < 80) {
                    particles.tier = 0;
                } else {
                    particles.tier = 1;
                }
                break;
            case 2:
                if (value < 60) {
                    particles.tier = 0;
                } else if (value < 90) {
                    particles.tier = 1;
                } else {
                    particles.tier = 2;
                }
                break;
            case 3:
                if (value < 40) {
                    particles.tier = 0;
                } else if (value < 60) {
                    particles.tier = 1;
                } else if (value < 90) {
                    particles.tier = 2;
                } else {
                    particles.tier = 3;
                }
                break;
            case 4:
                if (value < 40) {
                    particles.tier = 0;
                } else if (value < 60) {
                    particles.tier = 1;
                } else if (value < 75) {
                    particles.tier = 2;
                } else if (value < 90) {
                    particles.tier = 3;
                } else {
                    particles.tier = 4;
                }
                break;
            case 5:
                if (value < 20) {
                    particles.tier = 0;
                } else if (value < 40) {
                    particles.tier = 1;
                } else if (value < 60) {
                    particles.tier = 2;
                } else if (value < 75) {
                    particles.tier = 3;
                } else if (value < 90) {
                    particles.tier = 4;
                } else {
                    particles.tier = 5;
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
        scores[0] += amount;
        // The score never drops below zero.
        if (scores[0] < 0) {
            scores[0] = 0;
        }

    }

    private static void insertHighScore(int score, String name) {
        int candidate = 1;
        int position;

        while (true) {
            if (candidate <= 0) {
                position = 0;
                break;
            }

            // A score above slot 1 and not above slot 0 goes into slot 1. Any other score takes
            // slot 0, moving the old slot 0 down to slot 1 and dropping the old slot 1.
            if (score > scores[1] && score <= scores[0]) {
                position = 1;
                break;
            }

            candidate--;
        }

        for (int index = 1; index > position; index--) {
            scores[1] = scores[0];
            scoreNames[1] = scoreNames[0];
        }

        scores[position] = score;
        scoreNames[position] = name;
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
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    private static void resetClip(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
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
            if (keyCode != leftSoftKeyCode && keyCode != -leftSoftKeyCode) {
                if (keyCode != rightSoftKeyCode && keyCode != -rightSoftKeyCode) {
                    isSoftKey = false;
                } else {
                    direction = opposite;
                }
            }

            if (isSoftKey) {
                command = leftCommand;
                label = leftSoftLabel;
                if (direction == -1) {
                    command = rightCommand;
                    label = rightSoftLabel;
                }

                // emptyLabel is compared by reference, so a hidden soft key must hold that exact
                // array. Such a key is still swallowed here without sending a command.
                if (label != emptyLabel) {
                    commandAction(command, canvas);
                }

                handled = true;
            }

            if (handled) {
                return;
            }

            if (keyCode != ignoredKeyCode) {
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
            case 35: // '#'
                return 1024;
            case 42: // '*'
                return 512;
            case 48:
                lastDigit = 0;
                return 1048576;
            case 49:
                lastDigit = 1;
                return 524288;
            case 50:
                lastDigit = 2;
                // The digit masks for 2, 4, 5, 6 and 8 carry a second bit that matches a game
                // action below: 262400 is 262144 | 256 (UP), 65600 is 65536 | 64 (LEFT), 32784 is
                // 32768 | 16 (the bit inside FIRE), 16416 is 16384 | 32 (RIGHT) and 4224 is 4096 |
                // 128 (DOWN). These digits therefore also count as directions or fire.
                return 262400;
            case 51:
                lastDigit = 3;
                return 131072;
            case 52:
                lastDigit = 4;
                return 65600;
            case 53:
                lastDigit = 5;
                return 32784;
            case 54:
                lastDigit = 6;
                return 16416;
            case 55:
                lastDigit = 7;
                return 8192;
            case 56:
                lastDigit = 8;
                return 4224;
            case 57:
                lastDigit = 9;
                return 2048;
        }

        int action = 0;
        try {
            action = ((Canvas) canvas).getGameAction(keyCode);
        } catch (Exception e) {
            ;
        }

        switch (action) {
            case 1:
                return 256;
            case 2:
                return 64;
            case 5:
                return 32;
            case 6:
                return 128;
            case 8:
                return 16777232;
            case 9:
                return 8;
            case 10:
                return 4;
            case 11:
                return 2;
            case 12:
                return 1;
            default:
                return 0;
        }
    }

    public static boolean lastInputCount(int keyMask) {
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
            if ((priority = command.getPriority()) == leftCommandPriority) {
                queueKeys(20971520);
            } else if (priority == rightCommandPriority) {
                queueKeys(10485760);
            }

        }
    }

    private static void updateSoftKeys(int softKeyFlags) {
        // Bit 1 alone shows the default left label and bit 4 alone shows a null label. Neither
        // bit, or both, hides the left key with emptyLabel.
        switch (softKeyFlags & 5) {
            case 1:
                leftSoftLabel = defaultLeftLabel;
                leftSoftKeyState = 0;
                break;
            case 4:
                leftSoftLabel = null;
                leftSoftKeyState = 0;
                break;
            default:
                leftSoftLabel = emptyLabel;
                leftSoftKeyState = -1;
        }

        switch (softKeyFlags & 2) {
            case 2:
                rightSoftLabel = null;
                rightSoftKeyState = 1;
                break;
            default:
                rightSoftLabel = emptyLabel;
                rightSoftKeyState = -1;
        }

        // The soft key height is recomputed only once the canvas instance exists.
        if (instance != null) {
            softKeyHeight = instance.frameHeight();
        }

    }

    public static void switchScreen(int screen, int screenArg) {
        Navigator.clear();
        BaseCanvas.refreshBackgroundIfNeeded();
        resetMenus();
        screenTicks = 0;
        // The switch is only recorded here, and screenTicks restarts from zero for the new screen.
        nextScreen = screen;
        nextScreenArg = screenArg;
        loadStep = 46;
    }

}
