/** A value graded into tiers by GameUtil.updateTier. */
public final class Particles {
    public int value;

    /** How many tier thresholds apply. */
    public int tierCount;

    public int tier;

    public int objId;
}
