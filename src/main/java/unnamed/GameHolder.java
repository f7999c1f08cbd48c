package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * A game with the screen it is shown on.
 */
public class GameHolder extends Game {

    public Canvas canvas;
}
