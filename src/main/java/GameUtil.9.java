import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameUtil extends Canvas implements Runnable {
    private static int fpsCounter;

    private static int frameTick;
    private static Sprite cache;
    private static int activeMenuId;
    private static int flagFrame;
    private static int moveTargetY;
    private static int moveStepX;
    private static int moveStepY;
    private static String highScoreLine;

    private static long frameDelta;
    private static boolean[] customerActive;
    static short[][] pairFirst;
    static int[][][] frameMap;
    private static boolean[][] entryLoaded;
    public static String confirmAction;
    private static Vector itemList;

    private static String[] errorMessages;
    private static byte[] dataTable;

    /**
     * 逐条解密进度索引。
     */
    private int decodeIndex = 0;

    /** Format byte expected at the start of an encrypted package. */
    private byte MAGIC = 2;

    // SHA-1 state: chaining values, processed bit count, pending block and word schedule.
    private int h0;
    private int h1;
    private int h2;
    private int h3;
    private int h4;
    private long bitCount;
    private int bufferLength;
    private byte[] blockBuffer;
    private int[] schedule;

    /** SHA-1 compression of one 64-byte block starting at offset. */
    private void processBlock(byte[] block, int offset) {
        int[] w = schedule;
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
        if (blockBuffer != null) {
            byte[] tmp = blockBuffer;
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
            blockBuffer = null;
            schedule = null;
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
                System.arraycopy(data, offset, blockBuffer, bufferLength, k);

                processBlock(blockBuffer, 0);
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
        System.arraycopy(data, offset, blockBuffer, bufferLength, len);
        bufferLength += len;
    }

    private static int frameCounter;

    private void countFinish() {
        frameCounter++;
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

    private static long keyB = -1620181059L;
    private static int keyA = 337966546;
    private static byte[] dataBytes;
    private Image playerImage;
    private static long elapsedMs;
    private int frameDelayMs;
    private long totalMs;
    private static MIDlet midlet;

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
        if (frameCounter >= 1) {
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

}
