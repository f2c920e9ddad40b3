import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Build-time generator of the game's resource data, run by Maven: reads the plain sources in
 * this folder and writes the resource files the game opens by numeric id into the classpath.
 * A resource id that is not banked is the file "/" + hex of its low 15 bits; a banked id is an
 * entry of the bank file "/" + hex of its bank number.
 */
public class BuildData {
    /** The strings bank of the one language. */
    static final int STRINGS_BANK = 0x50;

    /** Sections, animations a section, entries a section, tile ids. */
    static final int SECTIONS = 71, ANIMATIONS = 48, ENTRIES = 6, TILES = 1486, GROUPS = 665;

    /** The first tile image: GameUtil.encodeIndex gives bank 8, entry 0x24C + group. */
    static final int TILE_IMAGES = 0x2208024C;

    static final Map<Integer, Map<Integer, byte[]>> banks = new TreeMap<>();

    /** Tile sizes (w << 16 | h) and colours, by tile id. */
    static final List<int[]> tiles = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        File src = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        // The strings: one line an id, then its text; "\n" in the text is a line break.
        for (String line : Files.readAllLines(new File(src, "strings.txt").toPath(), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            int id = Integer.parseInt(line.substring(0, space));
            String text = line.substring(space + 1).replace("\\n", "\n").replace("\\v", "\u000b");
            bank(STRINGS_BANK, id & 0x7fff, text.getBytes(StandardCharsets.UTF_8));
        }
        // The header 538312965: no indexed ids, one language whose flags name its strings bank.
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(0);
        h.writeByte(1);
        h.writeUTF("en");
        h.writeUTF("English");
        h.writeInt(STRINGS_BANK);
        add(538312965, header.toByteArray(), out);
        // The preload lists (empty) and the child images of the logo.
        add(622199040, intArray(), out);
        add(622199044, intArray(), out);
        add(622199041, intArray(0x02000200, 0x02000201), out);
        add(0x02000200, png(rectangle(60, 100, 0xd0a040)), out);
        add(0x02000201, png(rectangle(79, 100, 0xd0a040)), out);
        add(33554897, png(rectangle(160, 100, 0xd0a040)), out);
        // The three fonts: glyph strip and metrics.
        font(33554794, 50332060, new Font(Font.SANS_SERIF, Font.BOLD, 15), out);
        font(33554737, 50331948, new Font(Font.SANS_SERIF, Font.BOLD, 12), out);
        font(33554731, 50331999, new Font(Font.SANS_SERIF, Font.PLAIN, 11), out);
        // Silent music: the menu theme, the stages' tracks and the level select's.
        for (int id : new int[] { 184549686, 184549687, 184549688, 184549689 }) {
            add(id, midi(), out);
        }
        sections(new File(src, "sections.txt"), out);
        for (Map.Entry<Integer, Map<Integer, byte[]>> bank : banks.entrySet()) {
            writeBank(new File(out, Integer.toHexString(bank.getKey())), bank.getValue());
        }
    }

    static byte[] intArray(int... values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeShort(values.length);
        for (int v : values) {
            d.writeInt(v);
        }
        return bytes.toByteArray();
    }

    /** A flat rectangle of one colour with a darker edge. */
    static BufferedImage rectangle(int w, int h, int rgb) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(rgb).darker().darker());
        g.drawRect(0, 0, w - 1, h - 1);
        g.dispose();
        return image;
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** A MIDI file of one empty track. */
    static byte[] midi() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeBytes("MThd");
        d.writeInt(6);
        d.writeShort(0);
        d.writeShort(1);
        d.writeShort(96);
        d.writeBytes("MTrk");
        d.writeInt(4);
        d.write(new byte[] { 0, (byte) 0xff, 0x2f, 0 });
        return bytes.toByteArray();
    }

    /**
     * A font drawn from a system font: a strip of the glyphs ' ' to '\u00ff', white with a dark
     * outline, and its metrics: the line height, the glyph count, each glyph's x and width.
     */
    static void font(int imageId, int metricsId, Font font, File out) throws IOException {
        Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        probe.setFont(font);
        FontMetrics m = probe.getFontMetrics();
        int count = 0x100 - ' ';
        int height = m.getHeight() + 2;
        int[] x = new int[count + 1];
        for (int i = 0; i < count; i++) {
            x[i + 1] = x[i] + m.charWidth((char) (' ' + i)) + 2;
        }
        BufferedImage strip = new BufferedImage(x[count], height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = strip.createGraphics();
        g.setFont(font);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        for (int i = 0; i < count; i++) {
            String c = String.valueOf((char) (' ' + i));
            int baseline = 1 + m.getAscent();
            g.setColor(new Color(0x202020));
            for (int d = 0; d < 4; d++) {
                g.drawString(c, x[i] + 1 + (d == 0 ? -1 : d == 1 ? 1 : 0), baseline + (d == 2 ? -1 : d == 3 ? 1 : 0));
            }
            g.setColor(Color.WHITE);
            g.drawString(c, x[i] + 1, baseline);
        }
        g.dispose();
        add(imageId, png(strip), out);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeByte(height);
        d.writeShort(count);
        for (int i = 0; i < count; i++) {
            d.writeShort(x[i]);
            d.writeByte(x[i + 1] - x[i]);
        }
        add(metricsId, bytes.toByteArray(), out);
    }

    /** The tile of this size and colour, made once. */
    static int tile(int w, int h, int rgb) {
        for (int t = 0; t < tiles.size(); t++) {
            int[] tile = tiles.get(t);
            if (tile[0] == w && tile[1] == h && tile[2] == rgb) {
                return t;
            }
        }
        tiles.add(new int[] { w, h, rgb });
        return tiles.size() - 1;
    }

    /**
     * The tables (50332164) and one resource a section (50332165 + s), as GameUtil.loadTables and
     * loadSection read them, and the tiles' images.
     */
    static void sections(File source, File out) throws IOException {
        int[][][] rects = new int[SECTIONS][][];
        int[] colours = new int[SECTIONS];
        int section = -1;
        for (String line : Files.readAllLines(source.toPath(), StandardCharsets.UTF_8)) {
            String[] w = line.trim().split("\\s+");
            if (w[0].isEmpty() || w[0].startsWith("#")) {
                continue;
            }
            if (w[0].equals("section")) {
                section = Integer.parseInt(w[1]);
                colours[section] = Integer.parseInt(w[2], 16);
                rects[section] = new int[ANIMATIONS][];
                for (int a = 0; a < ANIMATIONS; a++) {
                    rects[section][a] = rect(w, 3);
                }
            } else {
                rects[section][Integer.parseInt(w[0])] = rect(w, 1);
            }
        }
        for (int s = 0; s < SECTIONS; s++) {
            if (rects[s] == null) {
                // Sections the front end does not describe: small squares in a colour of their own.
                colours[s] = Color.HSBtoRGB(s * 0.13f, 0.6f, 0.8f) & 0xffffff;
                rects[s] = new int[ANIMATIONS][];
                for (int a = 0; a < ANIMATIONS; a++) {
                    rects[s][a] = new int[] { -12, -12, 24, 24, 1, 300 };
                }
            }
            writeSection(s, rects[s], colours[s], out);
        }
        if (tiles.size() >= GROUPS) {
            throw new IllegalStateException(tiles.size() + " tiles: at most " + (GROUPS - 1));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        for (int i = 0; i < 46; i++) {
            d.writeShort(0);
        }
        // One level of cells, so every tile image is in bank 8.
        d.writeShort(GROUPS);
        for (int i = 1; i < 14; i++) {
            d.writeShort(0);
        }
        // Cell group g holds one cell, with no sprite data block.
        for (int i = 0; i < GROUPS; i++) {
            d.writeByte(1);
            d.writeByte(-1);
        }
        // Tile t is the cell of group t; the ids past the last group share its empty group.
        for (int t = 0; t < TILES; t++) {
            d.writeShort(Math.min(t, GROUPS - 1));
            d.writeByte(0);
            d.writeByte(0);
        }
        for (int i = 0; i < 36; i++) {
            d.writeInt(0);
            d.writeShort(0);
            d.writeShort(0);
        }
        for (int i = 0; i < 15; i++) {
            d.writeShort(0);
        }
        add(50332164, bytes.toByteArray(), out);
        for (int t = 0; t < tiles.size(); t++) {
            int[] tile = tiles.get(t);
            add(TILE_IMAGES + t, png(rectangle(tile[0], tile[1], tile[2])), out);
        }
    }

    /** x y w h [frames n] [ms t] from w[i] on, as x, y, w, h, frames, ms. */
    static int[] rect(String[] w, int i) {
        int[] r = { Integer.parseInt(w[i]), Integer.parseInt(w[i + 1]), Integer.parseInt(w[i + 2]), Integer.parseInt(w[i + 3]), 1, 300 };
        for (int k = i + 4; k + 1 < w.length; k += 2) {
            r[w[k].equals("frames") ? 4 : 5] = Integer.parseInt(w[k + 1]);
        }
        return r;
    }

    /**
     * Frames: animation a shows frame a first, then its extra frames after the last animation's;
     * a frame is one part, the tile of its size, at its offset.
     */
    static void writeSection(int s, int[][] rects, int rgb, File out) throws IOException {
        List<int[]> frames = new ArrayList<>();
        int[][] sequences = new int[ANIMATIONS][];
        for (int a = 0; a < ANIMATIONS; a++) {
            frames.add(rects[a]);
        }
        for (int a = 0; a < ANIMATIONS; a++) {
            sequences[a] = new int[rects[a][4]];
            sequences[a][0] = a;
            for (int f = 1; f < sequences[a].length; f++) {
                sequences[a][f] = frames.size();
                frames.add(rects[a]);
            }
        }
        int[] bits = new int[47];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeShort(frames.size());
        for (int[] r : frames) {
            int t = tile(r[2], r[3], rgb);
            bits[t / 32] |= 1 << (t % 32);
            d.writeByte(1);
            d.writeShort(t);
            d.writeShort(r[0]);
            d.writeShort(r[1]);
        }
        d.writeShort(0);
        d.writeShort(ANIMATIONS);
        for (int a = 0; a < ANIMATIONS; a++) {
            d.writeByte(sequences[a].length);
            for (int f : sequences[a]) {
                d.writeShort(f);
                d.writeShort(rects[a][5] / 10);
            }
        }
        d.writeByte(ENTRIES);
        for (int e = 0; e < ENTRIES; e++) {
            for (int b : bits) {
                d.writeInt(b);
            }
            d.writeByte(0);
        }
        add(50332165 + s, bytes.toByteArray(), out);
    }

    static void bank(int bank, int entry, byte[] data) {
        banks.computeIfAbsent(bank, b -> new TreeMap<>()).put(entry, data);
    }

    /** Adds a resource by its id: an entry of its bank, or a file of its own. */
    static void add(int id, byte[] data, File out) throws IOException {
        if ((id & 0x20000000) != 0) {
            bank(id >>> 16 & 0xff, id & 0x7fff, data);
        } else {
            Files.write(new File(out, Integer.toHexString(id & 0x7fff)).toPath(), data);
        }
    }

    /** A bank: flags (wide offsets), count, each entry's id and absolute offset, the end offset. */
    static void writeBank(File file, Map<Integer, byte[]> entries) throws IOException {
        DataOutputStream d = new DataOutputStream(new FileOutputStream(file));
        d.writeShort(0x4000);
        d.writeShort(entries.size());
        int offset = 8 + 6 * entries.size();
        for (Map.Entry<Integer, byte[]> e : entries.entrySet()) {
            d.writeShort(e.getKey());
            d.writeInt(offset);
            offset += e.getValue().length;
        }
        d.writeInt(offset);
        for (byte[] data : entries.values()) {
            d.write(data);
        }
        d.close();
    }
}
