package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The game's fonts. Font 0 is the small system font.
 */
final public class Fonts {

    private static final Fonts[] fonts = {new Fonts(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL))};

    private final Font font;

    private Fonts(Font font) {
        this.font = font;
    }

    public static Fonts get(int i) {
        return fonts[i];
    }

    public int height() {
        return font.getHeight();
    }
}
