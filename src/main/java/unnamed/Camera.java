package unnamed;

/**
 * The viewport: keeps the followed world position at the screen point given by its margins.
 */
final public class Camera {

    /**
     * The smallest y the view may take.
     */
    public int bottomLimit;
    /**
     * The world position followed, {x, height, depth} in world units.
     */
    public int[] target;

    private final MapRenderer renderer;
    private final int[] margins;
    /**
     * World pixel at the screen's left and top edges.
     */
    private final int[] view = new int[2];

    public Camera(MapRenderer renderer, int marginX, int marginY) {
        this.renderer = renderer;
        margins = new int[]{marginX, marginY};
    }

    public int coordinate(int axis) {
        return view[axis];
    }

    /**
     * Moves a quarter of the way to the target place, at least one pixel.
     */
    public void step() {
        for (int axis = 0; axis < 2; axis++) {
            int distance = place(axis) - view[axis];
            view[axis] += distance / 4 != 0 ? distance / 4 : distance > 0 ? 1 : distance < 0 ? -1 : 0;
        }
    }

    /**
     * Goes to the target place at once.
     */
    public void update() {
        view[0] = place(0);
        view[1] = place(1);
    }

    /**
     * Where the view goes: screen x follows world axis 0 and screen y world axis 2, the depth.
     */
    private int place(int axis) {
        int p = renderer.scaleComponent(axis * 2, target) - margins[axis];
        return axis == 1 ? Math.max(p, bottomLimit) : p;
    }
}
