package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the game, its canvas and the renderer, shows the canvas and runs a tick loop
 * that updates the renderer and its glow, then repaints.
 */
public class GameMIDlet extends MIDlet implements Runnable {

    public GameHolder game;
    public GameCanvas canvas;
    public MapRenderer renderer;

    private boolean running;

    protected void startApp() {
        if (game == null) {
            game = new GameHolder();
            canvas = new GameCanvas();
            renderer = join(game, canvas);
            Display.getDisplay(this).setCurrent(canvas);
            running = true;
            new Thread(this).start();
        }
        game.paused = false;
    }

    /**
     * Puts the game on the canvas and the renderer between them, with the camera on the player.
     */
    static MapRenderer join(GameHolder game, GameCanvas canvas) {
        game.canvas = canvas;
        MapRenderer renderer = new MapRenderer(game);
        canvas.renderer = renderer;
        renderer.viewport.target = game.player.position;
        renderer.viewport.update();
        return renderer;
    }

    protected void pauseApp() {
        game.paused = true;
    }

    protected void destroyApp(boolean unconditional) {
        synchronized (canvas) {
            running = false;
            canvas.renderer = null;
            renderer.dispose();
        }
    }

    public void run() {
        for (int tick = 0; ; tick++) {
            synchronized (canvas) {
                if (!running) {
                    return;
                }
                renderer.update();
                renderer.updateGlowColor(tick, game.paused ? -1 : 0);
            }
            canvas.repaint();
            try {
                Thread.sleep(80);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
