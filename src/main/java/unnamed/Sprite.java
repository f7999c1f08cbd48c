package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image cut into equal frames, read left to right and then top to bottom.
 */
final public class Sprite {

    /**
     * Dropped by GameCanvas.release.
     */
    Image image;

    /**
     * Size of one frame.
     */
    public int width;
    public int height;
    public int frame;

    private final int columns;
    private int x;
    private int y;
    private boolean mirrored;

    Sprite(Image image, int columns, int rows) {
        this.image = image;
        this.columns = columns;
        width = image.getWidth() / columns;
        height = image.getHeight() / rows;
    }

    public void moveTo(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setFrame(int n) {
        frame = n;
    }

    public void setMirrored(boolean b) {
        mirrored = b;
    }

    public void draw(Graphics g) {
        drawClipped(g, 0, 0, width, height);
    }

    /**
     * Draws the part (x, y, w, h) of the current frame at its place offset by (x, y). The part is
     * trimmed to the frame, and nothing is drawn when it is empty.
     */
    public void drawClipped(Graphics g, int x, int y, int w, int h) {
        w = Math.min(w, width - x);
        h = Math.min(h, height - y);
        if (w <= 0 || h <= 0) {
            return;
        }
        g.drawRegion(image, frame % columns * width + (mirrored ? width - x - w : x), frame / columns * height + y, w, h,
                mirrored ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE,
                this.x + x, this.y + y, Graphics.TOP | Graphics.LEFT);
    }
}
