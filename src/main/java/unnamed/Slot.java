package unnamed;

/**
 * A side's slot, where that side's hint sprite stands.
 */
final public class Slot {

    public byte type;
    public byte frame;
    /**
     * {x, height, depth} in world units.
     */
    public int[] position;

    public Slot(int[] position) {
        this.position = position;
    }
}
