package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One animated actor: a sheet, the frame list it plays and its place on the screen, with a marker
 * image on its footprint.
 */
final public class Actor {

    /**
     * The type it shows.
     */
    public byte spriteType;
    /**
     * The direction it was last configured with, 4 to 7 on a turning frame.
     */
    public byte direction;
    /**
     * Position in the current frame list.
     */
    public int frameIndex;
    /**
     * 0 draws the marker beneath the frame, 1 over it.
     */
    public int overlay;

    private Sprite sheet;
    private int frames;
    private Sprite marker;
    private int[] frameList = {};
    private boolean flip;
    private boolean hidden;
    /**
     * Screen x, height above the ground, screen y of the frame's top.
     */
    private final int[] position = new int[3];

    public Actor(Sprite sheet, int frames, byte type, byte direction, Sprite marker) {
        this.sheet = sheet;
        this.frames = frames;
        spriteType = type;
        this.direction = direction;
        this.marker = marker;
    }

    public void setType(byte t) {
        spriteType = t;
    }

    /**
     * Restarts at the list's first entry only when it is another list.
     */
    public void setFrames(int[] list) {
        if (list != frameList) {
            frameList = list;
            restart();
        }
    }

    /**
     * Restarts the animation only when the type or direction changes.
     */
    public void configure(byte type, byte direction, Sprite sheet, int frames, boolean flip) {
        if (type != spriteType || direction != this.direction) {
            restart();
        }
        spriteType = type;
        this.direction = direction;
        this.sheet = sheet;
        this.frames = frames;
        this.flip = flip;
    }

    /**
     * Plays from the first entry, shown.
     */
    private void restart() {
        frameIndex = 0;
        hidden = false;
    }

    public int frameCount() {
        return frameList.length;
    }

    public void advance() {
        hidden = false;
        if (frameList.length > 0) {
            frameIndex = (frameIndex + 1) % frameList.length;
        }
    }

    public void hide() {
        hidden = true;
    }

    public void setPosition(int axis, int v) {
        position[axis] = v;
    }

    public int coordinate(int axis) {
        return position[axis];
    }

    public int width() {
        return sheet.width;
    }

    public int height() {
        return sheet.height;
    }

    /**
     * {x, y} of the middle of its footprint.
     */
    public int[] center() {
        return new int[]{position[0] + width() / 2, position[2] + height()};
    }

    public void draw(Graphics g) {
        draw(g, true);
    }

    /**
     * The frame is raised by its height above the ground. Nothing is drawn while hidden or with an
     * empty frame list.
     */
    public void draw(Graphics g, boolean withMarker) {
        if (hidden || frameList.length == 0) {
            return;
        }
        if (withMarker && overlay == 0) {
            drawMarker(g);
        }
        sheet.setFrame(frameList[frameIndex] % frames);
        sheet.setMirrored(flip);
        sheet.moveTo(position[0], position[2] - position[1]);
        sheet.draw(g);
        if (withMarker && overlay == 1) {
            drawMarker(g);
        }
    }

    private void drawMarker(Graphics g) {
        int[] footprint = center();
        marker.moveTo(footprint[0] - marker.width / 2, footprint[1] - marker.height / 2);
        marker.draw(g);
    }

    public void release() {
        sheet = null;
        marker = null;
    }
}
