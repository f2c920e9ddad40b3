import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Main game canvas. This part holds the level and section data tables, section and image
 * caching, frame sequence stepping and small helpers.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    private Image image;
    private int dimensions;
    private static Overlay primaryOverlay;
    private static int gameMode;
    private static Overlay secondaryOverlay;
    private static int tickCount;
    private static int[] workBuffer;
    private static long lastTime;
    private static String statusText;
    public static boolean paused;
    private static Player player;
    private static Command softCommand;
    private static GameCanvas instance;
    public static GameLogic game;
    private static DataInputStream resourceStream;

    /**
     * Unloads entry {@code ag} of section {@code afl}: drops the section tables once no entry of
     * the section is loaded, and clears the loaded flags of tile entries no longer needed by any
     * loaded section entry (a cell with no flags left is removed).
     */
    public static void unloadSection(int afl , int ag)
    {
        // Does nothing unless both the section and this entry are loaded, so a repeated unload
        // changes nothing.
        if(sectionLoaded[afl] != false && entryLoaded[afl][ag] != false)
        {
            entryLoaded[afl][ag] = false;
            // agEmpty becomes true when some other entry of this section is still loaded. The
            // section tables are dropped only when no entry is loaded.
            boolean agEmpty = false;
            for(int k = 0; k < flagCounts[afl]; k++)
                if(entryLoaded[afl][k] != false)
                {
                    agEmpty = true;
                    break;
                }

            if(!agEmpty)
            {
                // sectionLoaded is cleared along with the tables. The scan below checks
                // sectionLoaded before reading entryLoaded[l], so it never reads the nulled
                // tables.
                sectionLoaded[afl] = false;
                groupKinds[afl] = null;
                groupFirst[afl] = null;
                frameMap[afl] = null;
                secondaryKinds[afl] = null;
                secondaryFirst[afl] = null;
                secondaryPacked[afl] = null;
                tertiaryKinds[afl] = null;
                tertiaryFirst[afl] = null;
                tertiaryScaled[afl] = null;
                entryLoaded[afl] = null;
                entryBits[afl] = null;
                entryKinds[afl] = null;
            }
            // A tile entry keeps its flag bit while any loaded entry of any loaded section still
            // has its id in the bitset. The entry just unloaded is already cleared, so it does not
            // count.
            for(int id = 0; id < 1486; id++)
            {
                int elm1 = lookupShorts[id];
                GameCanvas elm2;
                if((elm2 = boardCells[elm1][subIndexes[id]]) == null)
                    continue;
                boolean nuseId = false;
                for(int l = 0; l < 71 && !nuseId; l++)
                {
                    if(sectionLoaded[l] != true)
                        continue;
                    for(int r = 0; r < flagCounts[l]; r++)
                    {
                        if((entryLoaded[l][r] != true) || (testBit(entryBits[l][r], id) != true))
                            continue;
                        nuseId = true;
                        break;
                    }

                }

                if(!nuseId)
                {
                    byte sfl = flagBytes2[id];
                    // The top byte of dimensions holds one loaded bit per flag value, at bit 24 +
                    // sfl. For example, sfl 2 clears bit 26. The cell is removed once all eight
                    // bits are clear.
                    elm2.dimensions &= ~(1 << (24 + sfl));
                    if((elm2.dimensions & 0xff000000) == 0)
                        boardCells[elm1][subIndexes[id]] = null;
                }
            }

            return;
        }
    }

    /** Frame sequence: [0] holds the 12-int state, [1] the frame durations. */
    public static final int[][] newStateArray()
    {
        int[][] as = new int[2][];
        // State slots: 0 running, 1 loop, 3 direction, 4 position, 5 and 6 the current frame's
        // bounds, 7 frame count, 8 frame index, 9 offset in frame, 10 frame duration, 11 total
        // duration.
        as[0] = new int[12];
        return as;
    }

    /**
     * ai must hold at least one duration, since resetDirection reads ai[0]. as[1] refers to ai
     * itself, so later changes to ai show up in the sequence. For example, {100, 50, 150} gives a
     * count of 3 and a total of 300, running forward from frame 0.
     */
    public static final int[][] initSequence(int[][] as, int[] ai, int sa, int lo, boolean rlt)
    {
        int[] si = as[0];
        as[1] = ai;
        si[7] = ai.length;
        si[11] = 0;
        for(int i = 0; i < si[7]; i++)
            si[11] += ai[i];

        si[1] = rlt ? 1 : 0;
        si[0] = 1;
        si[2] = 0;
        prepareSeek(as, 1);
        return as;
    }

    /**
     * Moves to the first frame in direction sct (1 forward, any other value backward). The
     * position is set to that frame's start edge: 0 forward, the total backward.
     */
    private static final int[][] prepareSeek(int[][] as, int sct)
    {
        int[] si = as[0];
        resetDirection(as, sct);
        si[4] = si[5];
        si[3] = sct;
        updateCursor(as);
        return as;
    }

    /**
     * Seeks to the start of frame pos in the current direction by advancing by the summed
     * durations of the frames before it. For example, with {100, 50, 150}, seeking forward to
     * frame 2 advances 150, and seeking backward to frame 0 goes from 300 down to 100. A stopped
     * sequence stays on the start frame, because the step is scaled by slot 0.
     */
    public static final int[][] skipFrames(int[][] as, int pos)
    {
        int[] si = as[0];
        int dir = si[3];
        int lst = si[2];
        // Slot 2 is held at 0 during the seek and restored afterwards.
        si[2] = 0;
        prepareSeek(as, dir);
        int elm = 0;
        int se = dir > 0 ? 0 : si[7] - 1;
        for(int k = 0; k < dir * (pos - se); k++)
        {
            int j = dir * (k - se);
            elm += as[1][j];
        }

        advancePosition(as, elm);
        si[2] = lst;
        return as;
    }

    /**
     * Moves pos time units along the slot 3 direction, crossing frame bounds as needed. A position
     * exactly on a bound belongs to the next frame. For example, with {100, 50, 150}, moving 120
     * from 0 lands in frame 1 at offset 20.
     */
    public static void advancePosition(int[][] as, int pos)
    {
        int[] si = as[0];
        int dir = si[3];
        int dlt;
        // Nothing to do for a zero step or a stopped sequence.
        if((dlt = dir * si[0] * pos) == 0)
            return;
        si[4] += dlt;
        for(;dir > 0 && si[4] >= si[6] || dir < 0 && si[4] <= si[6];)
        {
            if(si[8] == (dir > 0 ? si[7] - 1 : 0))
            {
                // Without looping, the position clamps to the end in this direction and slot 0
                // stops the sequence. The frame index stays on the last frame.
                if(si[1] != 1)
                {
                    si[4] = dir > 0 ? si[11] : 0;
                    si[0] = 0;
                    break;
                }
                // Looping wraps by one total per pass, so a step longer than the sequence wraps
                // several times. For example, 320 from 0 ends at 20 in frame 0.
                si[4] -= dir * si[11];
                resetDirection(as, dir);
                continue;
            }
            si[8] += dir;
            si[5] = si[6];
            si[6] += dir * as[1][si[8]];
        }

        updateCursor(as);
    }

    private static final void resetDirection(int[][] as, int sct)
    {
        int[] si = as[0];
        if(sct == 1)
        {
            si[8] = 0;
            si[5] = 0;
            si[6] = as[1][0];
        } else
        {
            // Backward, slot 5 is the frame's upper bound and slot 6 its lower bound, the reverse
            // of forward.
            si[8] = si[7] - 1;
            si[5] = si[11];
            si[6] = si[11] - as[1][si[7] - 1];
        }
    }

    private static final void updateCursor(int[][] as)
    {
        int[] si = as[0];
        // Slot 9 is the position minus the frame's lower bound in both directions. That lower
        // bound is slot 5 forward and slot 6 backward.
        si[9] = si[3] > 0 ? si[4] - si[5] : si[4] - si[6];
        si[10] = as[1][si[8]];
    }

    private static short[] levelSizes;
    private static byte[][] tileTypes;
    static GameCanvas[][] boardCells;
    static short[] lookupShorts;
    static byte[] subIndexes;
    static byte[] flagBytes2;
    private static byte[][] spriteData;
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
    private static Hashtable cacheTable;

    /**
     * Loads the static tables from the data resource: sprite data blocks, level sizes, the tile
     * types of each cell group, the per-entry lookup tables, coordinates and pair lists, and
     * allocates the per-section tables.
     */
    private static void loadTables()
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
                special.read(spriteData[i]);
            }

            levelSizes = new short[14];
            for(int i = 0; i < 14; i++)
                levelSizes[i] = special.readShort();

            tileTypes = new byte[665][];
            boardCells = new GameCanvas[665][];
            for(int i = 0; i < 665; i++)
            {
                // readByte is signed, so a count above 127 reads as negative and the allocation
                // throws.
                int j = special.readByte();
                tileTypes[i] = new byte[j];
                boardCells[i] = new GameCanvas[j];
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
     * Loads section {@code afl} if needed, then loads the images of the tile entries flagged in
     * the bitset of its entry {@code ag}.
     */
    public static void loadSection(int afl , int ag)
    {
        try
        {
            // deserialize the section tables
            if(!sectionLoaded[afl])
            {
                // The section is marked loaded before reading, so if reading throws it stays
                // marked with partly filled tables.
                sectionLoaded[afl] = true;
                DataInputStream tileset;
                // Section resources follow the tables resource, so section 0 reads id 50332165.
                short sq5 = (tileset = new DataInputStream(openResource(afl + 50332165))).readShort();
                entryCounts[afl] = sq5;
                groupKinds[afl] = new byte[sq5];
                groupFirst[afl] = new short[sq5][];
                frameMap[afl] = new int[sq5][];
                for(int m = 0; m < sq5; m++)
                {
                    int sq_2 = tileset.readByte();
                    groupKinds[afl][m] = (byte)sq_2;
                    groupFirst[afl][m] = new short[sq_2];
                    frameMap[afl][m] = new int[sq_2];
                    for(int j2 = 0; j2 < sq_2; j2++)
                    {
                        groupFirst[afl][m][j2] = tileset.readShort();
                        // The first short fills the high half and the second the low half. The
                        // mask stops the second short's sign from spreading. For example, 3 and -1
                        // give 0x0003FFFF.
                        frameMap[afl][m][j2] = tileset.readShort() << 16 | 0xffff & tileset.readShort();
                    }
                }
                short vn = tileset.readShort();
                secondaryCounts[afl] = vn;
                secondaryKinds[afl] = new byte[vn];
                secondaryFirst[afl] = new short[vn][];
                secondaryPacked[afl] = new int[vn][];
                for(int n = 0; n < vn; n++)
                {
                    int vn_2 = tileset.readByte();
                    secondaryKinds[afl][n] = (byte)vn_2;
                    secondaryFirst[afl][n] = new short[vn_2];
                    secondaryPacked[afl][n] = new int[vn_2];
                    for(int k2 = 0; k2 < vn_2; k2++)
                    {
                        secondaryFirst[afl][n][k2] = tileset.readShort();
                        secondaryPacked[afl][n][k2] = tileset.readShort() << 16 | 0xffff & tileset.readShort();
                    }
                }
                short tn = tileset.readShort();
                tertiaryCounts[afl] = tn;
                tertiaryKinds[afl] = new short[tn];
                tertiaryFirst[afl] = new short[tn][];
                tertiaryScaled[afl] = new int[tn][];
                for(int o = 0; o < tn; o++)
                {
                    int tn_2 = tileset.readByte();
                    tertiaryKinds[afl][o] = (short)tn_2;
                    tertiaryFirst[afl][o] = new short[tn_2];
                    tertiaryScaled[afl][o] = new int[tn_2];
                    for(int l2 = 0; l2 < tn_2; l2++)
                    {
                        tertiaryFirst[afl][o][l2] = tileset.readShort();
                        // Stored times ten, so 25 becomes 250.
                        tertiaryScaled[afl][o][l2] = 10 * tileset.readShort();
                    }
                }
                int in4;
                in4 = tileset.readByte();
                flagCounts[afl] = (byte)in4;
                entryLoaded[afl] = new boolean[in4];
                entryBits[afl] = new int[in4][];
                entryKinds[afl] = new byte[in4];
                for(int p = 0; p < in4; p++)
                {
                    // 47 ints give 1504 bits, the fewest words covering the 1486 tile entry ids;
                    // 46 would give only 1472.
                    int ist[] = createBitSet(0x5a6);
                    for(int k2 = 0; k2 < 47; k2++)
                        ist[k2] = tileset.readInt();

                    entryBits[afl][p] = ist;
                    entryKinds[afl][p] = (byte)tileset.readByte();
                }

                tileset.close();
            }
            if(!entryLoaded[afl][ag])
            {
                entryLoaded[afl][ag] = true;
                // One bit per cell group (665), so each group's resource is queued once however
                // many entries share it.
                int ist1[] = createBitSet(0x299);
                int j2 = 0;
                int ars[] = null;
                // first pass collects the resources to load, second pass builds the images
                for(int k2 = 0; k2 < 2; k2++)
                {
                    for(int l2 = 0; l2 < 0x5a6; l2++)
                    {
                        if(!testBit(entryBits[afl][ag], l2))
                            continue;
                        short sq2 = lookupShorts[l2];
                        byte vr = subIndexes[l2];
                        int elm = tileTypes[sq2][vr];
                        // Cells are created only in the first pass, and the second pass relies on
                        // them existing.
                        if(k2 == 0 && boardCells[sq2][vr] == null)
                            boardCells[sq2][vr] = new GameCanvas();
                        GameCanvas r2 = boardCells[sq2][vr];
                        byte sfl = flagBytes2[l2];
                        // Flags already loaded on this cell are skipped in both passes.
                        if((r2.dimensions & 1 << 24 + sfl) != 0)
                            continue;
                        if(k2 == 0)
                        {
                            if(r2.image == null)
                            {
                                if(!testBit(ist1, sq2))
                                {
                                    j2++;
                                    int id = sq2;
                                    ist1[id / 32] |= 1 << id % 32;
                                }
                            } else
                            {
                                // A cell that already has an image is given null bytes instead of
                                // being queued.
                                r2.loadImage((byte[])null, sfl);
                            }
                        } else
                        {
                            byte abyte0[] = readResource(encodeIndex(sq2));
                            // A type of -1 means no sprite data block applies. Otherwise
                            // spriteData[elm] is applied before loadImage and again after it.
                            if(elm != -1)
                                swapBytes(abyte0, spriteData[elm]);
                            r2.loadImage(abyte0, sfl);
                            if(elm != -1)
                                swapBytes(abyte0, spriteData[elm]);
                        }
                    }

                    if(k2 == 0)
                    {
                        // ars holds j2 resource ids in ascending group order.
                        ars = new int[j2];
                        int i3 = 0;
                        for(int j3 = 0; j3 < 665; j3++)
                            if(testBit(ist1, j3))
                                ars[i3++] = encodeIndex(j3);

                        loadResources(ars);
                    } else
                    {
                        // Once the images are built, queued resources without bit 30 are evicted
                        // from the cache.
                        removeUnflaggedEntries(ars);
                    }
                }
            }
        }
        catch(Exception f) { }
    }

    /** Evicts the cached resources whose id does not have bit 30 set. */
    private static void removeUnflaggedEntries(int[] ars)
    {
        for(int j = 0; j < ars.length; j++)
        {
            if((ars[j] & 0x40000000) != 0)
                continue;
            evictEntry(ars[j]);
        }
    }

    private static void evictEntry(int i)
    {
        cacheTable.remove(new Integer(i));
    }

    /** Maps a cell group index to its image resource id, with the level number in bits 16 and up. */
    private static int encodeIndex(int i)
    {
        int j = 0;
        int k;
        // Finds the level holding group i by subtracting level sizes. i must be below the sum of
        // all 14 sizes, or the scan runs past levelSizes. For example, with sizes 10 and 20, group
        // 25 is in level 1 and the result is the base plus 65536 plus 25.
        for(k = i; k >= levelSizes[j]; j++)
            k -= levelSizes[j];

        return 570950220 + (j << 16) + i;
    }

    /**
     * Packs the size of entry {@code j} into a single int: {@code width << 16 | height}.
     * Tile entries swap width and height when flag bit 2 is set; higher indices read the
     * coordinate tables.
     */
    static int packCoords(int j)
    {
        int k;
        int l;
        // 0x5a6 is 1486, the number of tile entries. Higher ids index the 36 coordinate entries.
        if(j < 0x5a6)
        {
            short sq = lookupShorts[j];
            // A tile entry's cell must be loaded, or r2 is null.
            GameCanvas r2 = boardCells[sq][subIndexes[j]];
            if((flagBytes2[j] & 4) == 0)
            {
                k = r2.frameWidth();
                l = r2.frameHeight();
            } else
            {
                k = r2.frameHeight();
                l = r2.frameWidth();
            }
        } else
        {
            k = coordX[j -= 0x5a6];
            l = coordY[j];
        }
        // For example, 16 by 8 packs to 0x00100008. A negative height would sign-extend over the
        // width half.
        return k << 16 | l;
    }

}
