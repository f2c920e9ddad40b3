/*
 * Spawns short sprite animations at random points inside rectangles. Each rectangle row holds x,
 * y, width, height, an on flag and an x offset. On each update every sprite advances, and once
 * every period plus one calls each rectangle that is on emits one sprite. emit reuses the first
 * finished sprite and does nothing when all are busy. The constructor loads every sprite from one
 * section entry, which release unloads.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * A sprite emitter (not sound): while one of its rectangles is on, it spawns its animation at
 * random points of that rectangle, every few frames.
 */
public final class SoundPlayer {
    private static final Random random = new Random();

    private final int section;

    private final int entry;

    private final int animation;

    private final int period;

    private final Sprite[] sprites;

    private final int[][] areas = new int[4][];

    private int areaCount;

    private int timer;

    public SoundPlayer(int section, int entry, int animation, int count, int period) {
        this.section = section;
        this.entry = entry;
        this.animation = animation;
        this.period = period;
        sprites = new Sprite[count];
        for (int i = 0; i < count; i++) {
            sprites[i] = new Sprite();
            sprites[i].load(section, entry);
        }
    }

    /** Adds a rectangle, off unless loop is set; returns its id. */
    public int addArea(int x, int y, int width, int height, int a, int b, int c, boolean loop) {
        areas[areaCount] = new int[] { x, y, width, height, loop ? 1 : 0, 0 };
        return areaCount++;
    }

    public void toggle(int id) {
        areas[id][4] ^= 1;
    }

    /** Moves the rectangle right by dx. */
    public void setOffset(int id, int dx) {
        areas[id][5] = dx;
    }

    /** Emits once from the rectangle. */
    public void emit(int id) {
        int[] area = areas[id];
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i].isFinished()) {
                // The random offsets include the far edge: for a width of 10, x lands anywhere
                // from x plus the offset up to 10 more.
                sprites[i].setPosition(area[0] + area[5] + random.nextInt(area[2] + 1), area[1] + random.nextInt(area[3] + 1));
                sprites[i].setAnimation(animation, 0, false);
                return;
            }
        }
    }

    public void start() {
        for (int i = 0; i < areaCount; i++) {
            areas[i][4] = 1;
        }
    }

    public void update(int dt) {
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].update(dt);
        }
        // The timer starts at 0, so the first update emits. With a period of 2, emission happens
        // on calls 1, 4, 7 and so on.
        if (--timer < 0) {
            timer = period;
            for (int i = 0; i < areaCount; i++) {
                if (areas[i][4] != 0) {
                    emit(i);
                }
            }
        }
    }

    public void draw(Graphics g) {
        for (int i = 0; i < sprites.length; i++) {
            if (!sprites[i].isFinished()) {
                sprites[i].draw(g);
            }
        }
    }

    public void release() {
        areaCount = 0;
        GameUtil.unloadSection(section, entry);
    }
}
