import javax.microedition.lcdui.Graphics;

/**
 * One animated picture from a section of the game's data. A frame is a row of GameUtil's group
 * tables: parts (tile ids) at packed offsets. An animation is a row of the tertiary tables: the
 * frames it shows and how long each one stays, stepped by GameUtil's frame-sequence helpers.
 */
public final class Sprite {
    /** Left, top, right, bottom of the current frame, inclusive, relative to the anchor. */
    static final int[] bounds = new int[4];

    /** The current animation id, -1 when none is set. */
    public int animation = -1;

    /** The second argument of the last setAnimation. */
    public int variant;

    private int section;

    private int x;

    private int y;

    private int[][] sequence;

    public void load(int section, int entry) {
        this.section = section;
        GameUtil.loadSection(section, entry);
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setAnimation(int anim, int variant, boolean loop) {
        this.variant = variant;
        // Menus set their animation on every paint: a running one is not restarted.
        if (anim == animation && sequence != null && sequence[0][1] == (loop ? 1 : 0) && !isFinished()) {
            return;
        }
        animation = anim;
        sequence = GameUtil.initSequence(GameUtil.newStateArray(), GameUtil.tertiaryScaled[section][anim], 0, 0, loop);
    }

    public void setFrame(int n) {
        if (sequence != null) {
            GameUtil.skipFrames(sequence, Math.max(0, Math.min(n, sequence[0][7] - 1)));
        }
    }

    public void update(int dt) {
        if (sequence != null) {
            GameUtil.advancePosition(sequence, dt);
        }
    }

    public boolean isFinished() {
        return sequence == null || sequence[0][0] == 0;
    }

    private int frame() {
        return GameUtil.tertiaryFirst[section][animation][sequence[0][8]];
    }

    /** Fills bounds with the current frame's extent. */
    public void update() {
        bounds[0] = bounds[1] = bounds[2] = bounds[3] = 0;
        if (sequence == null) {
            return;
        }
        int f = frame();
        short[] parts = GameUtil.groupFirst[section][f];
        for (int k = 0; k < parts.length; k++) {
            int offset = GameUtil.frameMap[section][f][k];
            int size = GameUtil.packCoords(parts[k]);
            int left = offset >> 16;
            int top = (short) offset;
            int right = left + (size >> 16) - 1;
            int bottom = top + (short) size - 1;
            if (k == 0 || left < bounds[0]) {
                bounds[0] = left;
            }
            if (k == 0 || top < bounds[1]) {
                bounds[1] = top;
            }
            if (k == 0 || right > bounds[2]) {
                bounds[2] = right;
            }
            if (k == 0 || bottom > bounds[3]) {
                bounds[3] = bottom;
            }
        }
    }

    public void draw(Graphics g) {
        if (sequence == null) {
            return;
        }
        int f = frame();
        short[] parts = GameUtil.groupFirst[section][f];
        for (int k = 0; k < parts.length; k++) {
            int t = parts[k];
            // Ids from 1486 on are extents only: they count for bounds and draw nothing.
            if (t < 1486) {
                int offset = GameUtil.frameMap[section][f][k];
                GameUtil.boardCells[GameUtil.lookupShorts[t]][GameUtil.subIndexes[t]].drawImageAlpha(g,
                        x + (offset >> 16), y + (short) offset, GameUtil.flagBytes2[t]);
            }
        }
    }
}
