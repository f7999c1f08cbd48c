package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The game's state as the renderer reads it. A new game holds the kick-off: side 0 (figures 0 to
 * 9, variant 0) in the lower half facing 0, side 1 (figures 10 to 19, variant 1) in the upper half
 * facing 1, and the player on the centre spot controlling figure 0.
 */
public class Game {

    /**
     * {width, depth} of the field in world units.
     */
    public static final int[] baseSize = {3000, 4000};
    /**
     * One row of 0xRRGGBB colours for each glow state.
     */
    public static final int[][] glowColors = {{0xFFFF80, 0xFFC040}, {0xFF8000, 0xFFC000}, {0xFF0000, 0xFF8080}, {0x0040FF, 0x80C0FF}, {0x00C000, 0x80FF80}, {0x808080, 0xC0C0C0}};
    /**
     * {x, y, width, height} of the corner at the top right that the edge hints keep clear of.
     */
    public static final int[] hudBounds = {136, 0, 40, 20};

    public Figure[] sprites = new Figure[20];
    /**
     * One colour per character set.
     */
    public int[] variants = {0x2040FF, 0xFF3030};
    /**
     * One colour per side.
     */
    public int[] sideKeys = {0xFFE000, 0x00E0FF};
    public Player player = new Player(new int[]{baseSize[0] / 2, 0, baseSize[1] / 2});

    public boolean paused;
    public boolean mirrored;
    public byte phase;
    public int pending;
    public int selectedIndex;
    public int focusIndex;
    /**
     * The figures' indexes ordered by depth.
     */
    public int[] drawOrder = new int[sprites.length];

    private final Slot[] slots = {new Slot(new int[]{baseSize[0] / 2, 0, baseSize[1]}), new Slot(new int[]{baseSize[0] / 2, 0, 0})};

    public Game() {
        for (int i = 0; i < sprites.length; i++) {
            int side = i / 10;
            int row = i % 10 / 3;
            sprites[i] = new Figure(side, (byte) side, new int[]{300 + i % 10 % 3 * 1200, 0, baseSize[1] / 2 + (side == 0 ? 1 : -1) * (300 + row * 500)});
        }
        sprites[0].position = new int[]{player.position[0] - 100, 0, player.position[2]};

        // insertion sort by depth
        for (int i = 0; i < drawOrder.length; i++) {
            int t = i;
            while (t > 0 && sprites[drawOrder[t - 1]].position[2] > sprites[i].position[2]) {
                drawOrder[t] = drawOrder[t - 1];
                t--;
            }
            drawOrder[t] = i;
        }
    }

    public void setPhase(byte p) {
        phase = p;
    }

    /**
     * Starts action a on the figure the player controls.
     */
    public void setAction(byte a) {
        controller().setAction(a);
    }

    public void selectSprite(int i) {
        selectedIndex = i;
    }

    public Figure controller() {
        return sprites[player.index];
    }

    /**
     * The number of figures still active.
     */
    public int countStock() {
        int n = 0;
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i].active) {
                n++;
            }
        }
        return n;
    }

    /**
     * Side 0's slot is at the bottom goal line, side 1's at the top one.
     */
    public Slot slot(int side) {
        return slots[side];
    }

    /**
     * A small arrow at (x, y) pointing out through the edge: 2 right, -2 left, 1 bottom, -1 top.
     */
    public void drawHint(Graphics g, int x, int y, byte edge) {
        int back = edge > 0 ? -8 : 8;
        g.setColor(0xFFFFFF);
        if (edge == 2 || edge == -2) {
            g.fillTriangle(x, y, x + back, y - 5, x + back, y + 5);
        } else {
            g.fillTriangle(x, y, x - 5, y + back, x + 5, y + back);
        }
    }
}
