/** A value graded into tiers by GameUtil.updateTier. */
public final class Particles {
    public int reload;

    /** How many tier thresholds apply. */
    public int posY;

    public int tier;

    public int objId;
}
