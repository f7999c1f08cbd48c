package unnamed;

/**
 * One figure on the field.
 */
final public class Figure {

    /**
     * The character set it is drawn with.
     */
    public int variant;
    public byte facing;
    /**
     * {x, height, depth} in world units.
     */
    public int[] position;
    public int phase;
    public boolean active = true;
    public boolean alternate;
    public boolean locked;

    private byte action;

    public Figure(int variant, byte facing, int[] position) {
        this.variant = variant;
        this.facing = facing;
        this.position = position;
    }

    public void setAction(byte a) {
        action = a;
    }

    /**
     * The action last set.
     */
    public byte type() {
        return action;
    }
}
