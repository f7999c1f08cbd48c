package unnamed;

/**
 * A game with the screen it is shown on.
 */
public class GameHolder extends Game {

    public Screen canvas;
}
