import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

/**
 * Build-time generator of the game's resource data, run by Maven: reads the plain sources in
 * this folder and writes the resource files the game opens by numeric id into the classpath.
 * A resource id that is not banked is the file "/" + hex of its low 15 bits; a banked id is an
 * entry of the bank file "/" + hex of its bank number.
 */
public class BuildData {
    /** The strings bank of the one language. */
    static final int STRINGS_BANK = 0x50;

    static final Map<Integer, Map<Integer, byte[]>> banks = new TreeMap<>();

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
        for (Map.Entry<Integer, Map<Integer, byte[]>> bank : banks.entrySet()) {
            writeBank(new File(out, Integer.toHexString(bank.getKey())), bank.getValue());
        }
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
