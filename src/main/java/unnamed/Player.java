package unnamed;

/**
 * The player that the camera and the cursor follow.
 */
final public class Player {

    /**
     * {x, height, depth} in world units.
     */
    public int[] position;
    public int mode;
    public int sub;
    /**
     * The figure it controls.
     */
    public int index;
    public int kind;
    public boolean ready;
    public int stateCode;

    public Player(int[] position) {
        this.position = position;
    }
}
