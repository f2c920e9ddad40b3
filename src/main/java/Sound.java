import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's three bitmap fonts. Each one is a strip of glyphs (an image of the data) and its
 * metrics (a data entry: the line height, the glyph count, then for each character from ' ' on
 * its x in the strip and its width).
 */
public final class Sound {
    /** Large: titles, dialog, score. */
    public static final Sound textLabel = new Sound();

    /** Medium: menus, header and footer, names, soft keys. */
    public static final Sound textRenderer = new Sound();

    /** Small: body text, keyboard. */
    public static final Sound textFont = new Sound();

    private Image glyphs;

    private int height;

    private short[] glyphX;

    private byte[] glyphWidth;

    public void load(int imageId, int metricsId) {
        try {
            byte[] data = GameUtil.loadResource(imageId);
            glyphs = Image.createImage(data, 0, data.length);
            DataInputStream in = GameUtil.openResource(metricsId);
            height = in.readByte();
            int count = in.readShort();
            glyphX = new short[count];
            glyphWidth = new byte[count];
            for (int i = 0; i < count; i++) {
                glyphX[i] = in.readShort();
                glyphWidth[i] = in.readByte();
            }
            in.close();
        } catch (Exception e) {
        }
    }

    public int getHeight() {
        return height;
    }

    public int charWidth(char c) {
        if (c == '\u0002') {
            return 1;
        }
        int i = c - ' ';
        return glyphWidth == null || i < 0 || i >= glyphWidth.length ? 0 : glyphWidth[i];
    }

    public int stringWidth(String s) {
        return measureChars(s.toCharArray());
    }

    public int measureChars(char[] chars) {
        return width(chars, 0, chars.length);
    }

    private int width(char[] chars, int offset, int length) {
        int w = 0;
        for (int i = offset; i < offset + length; i++) {
            w += charWidth(chars[i]);
        }
        return w;
    }

    public void drawText(Graphics g, String s, int x, int y, int anchor) {
        drawCharsClipped(g, s.toCharArray(), 0, s.length(), x, y, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), anchor);
    }

    public void drawFont(Graphics g, String s, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, int anchor) {
        drawCharsClipped(g, s.toCharArray(), 0, s.length(), x, y, clipX, clipY, clipWidth, clipHeight, anchor);
    }

    public void drawChars(Graphics g, char[] chars, int x, int y, int anchor) {
        drawCharsClipped(g, chars, 0, chars.length, x, y, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), anchor);
    }

    public void drawCharsClipped(Graphics g, char[] chars, int offset, int length, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, int anchor) {
        if (glyphs == null) {
            return;
        }
        int w = width(chars, offset, length);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        }
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldWidth = g.getClipWidth();
        int oldHeight = g.getClipHeight();
        g.clipRect(clipX, clipY, clipWidth, clipHeight);
        for (int i = offset; i < offset + length; i++) {
            int c = chars[i] - ' ';
            int cw = charWidth(chars[i]);
            if (c >= 0 && c < glyphX.length && cw > 0) {
                g.drawRegion(glyphs, glyphX[c], 0, cw, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
            }
            x += cw;
        }
        g.setClip(oldX, oldY, oldWidth, oldHeight);
    }

    /**
     * Breaks s into lines no wider than width. Rows: [0] the chars, [1] line starts, [2] line
     * lengths, [3] line widths. '\n' ends a line and is in no line; a trailing '\n' opens none.
     * A leading '\u000b' or '\u000c' stays first on its line and measures 0.
     */
    public char[][] wrapText(String s, int width) {
        char[] chars = s.toCharArray();
        StringBuffer starts = new StringBuffer();
        StringBuffer lengths = new StringBuffer();
        StringBuffer widths = new StringBuffer();
        int start = 0;
        while (start < chars.length) {
            int end = start;
            int lineWidth = 0;
            int breakAt = -1;
            while (end < chars.length && chars[end] != '\n') {
                int cw = charWidth(chars[end]);
                if (lineWidth + cw > width && end > start) {
                    break;
                }
                if (chars[end] == ' ') {
                    breakAt = end;
                }
                lineWidth += cw;
                end++;
            }
            int next = end;
            if (end < chars.length && chars[end] != '\n') {
                if (breakAt > start) {
                    end = breakAt;
                    next = breakAt + 1;
                }
            } else {
                next = end + 1;
            }
            starts.append((char) start);
            lengths.append((char) (end - start));
            widths.append((char) width(chars, start, end - start));
            start = next;
        }
        return new char[][] { chars, starts.toString().toCharArray(), lengths.toString().toCharArray(), widths.toString().toCharArray() };
    }
}
