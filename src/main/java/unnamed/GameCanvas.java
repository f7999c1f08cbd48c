package unnamed;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's screen. It loads the art and hands every frame to the renderer.
 */
public class GameCanvas extends Canvas {

    /**
     * Pixels of this colour take the variant's colour when a sheet loads with a variant.
     */
    private static final int keyColor = 0xFF00FF;

    private static final Random random = new Random();

    /**
     * Paints each frame while set.
     */
    public MapRenderer renderer;

    public Sprite loadSprite(String name, String ext) {
        return loadSprite(name, ext, 1, 1);
    }

    public Sprite loadSprite(String name, String ext, int cols, int rows) {
        try {
            return new Sprite(Image.createImage("/" + name + ext), cols, rows);
        } catch (IOException e) {
            throw new RuntimeException(name + ext);
        }
    }

    /**
     * Loads a sheet whose key-coloured pixels take the variant's colour, an int 0xRRGGBB.
     */
    public Sprite loadSprite(String name, String ext, int cols, int rows, int variant) {
        Image image = loadSprite(name, ext).image;
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) == keyColor) {
                rgb[i] = (rgb[i] & 0xFF000000) | variant;
            }
        }
        return new Sprite(Image.createRGBImage(rgb, image.getWidth(), image.getHeight(), true), cols, rows);
    }

    /**
     * x is a Sprite or a nested array of them: their images are dropped and the arrays emptied.
     */
    public static void release(Object x) {
        if (x instanceof Sprite) {
            ((Sprite) x).image = null;
        } else if (x instanceof Object[]) {
            clear((Object[]) x);
        }
    }

    /**
     * Empties every entry of a nested array, releasing the sprites in it.
     */
    public static void clear(Object[] table) {
        for (int i = 0; i < table.length; i++) {
            release(table[i]);
            table[i] = null;
        }
    }

    /**
     * An int from 0 to n-1.
     */
    public static int random(int n) {
        return random.nextInt(n);
    }

    protected synchronized void paint(Graphics g) {
        if (renderer != null) {
            renderer.paint(g);
        }
    }
}
