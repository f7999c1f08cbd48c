package unnamed;

/**
 * The drawing surface's size in pixels. GameCanvas gives its own Canvas size.
 */
public interface Screen {

    int getWidth();

    int getHeight();
}
