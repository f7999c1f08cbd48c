/*
 * Runs the game as the MIDlet assembles it on the emulator's device and checks the renderer by the
 * pixels it paints and by its state. Each test builds a fresh game, canvas and renderer through
 * GameMIDlet.join, drives them with renderer.update and, where needed, renderer.updateGlowColor,
 * then paints into an offscreen image and reads world pixels back through the camera. Private
 * renderer and actor state is read by reflection. Throughout, one world pixel is ten world units,
 * so the field's 3000 by 4000 units span 300 by 400 pixels.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * What the renderer does, run on the emulator's device through the classes as the start joins
 * them.
 */
public class MapRendererTest {

    /**
     * Compared with pixels whose alpha is masked off; BLUE and RED equal the two entries of
     * Game.variants.
     */
    private static final int WHITE = 0xFFFFFF, GREEN = 0x7CC601, DARK_GREEN = 0x63AD00, BLUE = 0x2040FF, RED = 0xFF3030;
    private static final int CURSOR = 0xFFFF00, STRIP = 0x707070, MID_STRIP = 0x505050, SIDE_STRIP = 0x606060, BANNER = 0x303080;

    private GameHolder game;
    private GameCanvas canvas;
    private MapRenderer renderer;
    private int[] screen;

    /**
     * Boots the headless emulator once with GameMIDlet as its application, so a current MIDlet,
     * its display and its running tick loop exist for every test; the guard keeps a second boot
     * from starting.
     */
    @BeforeClass
    public static void boot() {
        if (MIDletBridge.getCurrentMIDlet() == null) {
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "unnamed.GameMIDlet"});
        }
    }

    /**
     * The same join that startApp uses, so the camera's target is the player's own position array
     * and the view starts placed on it.
     */
    @Before
    public void start() {
        game = new GameHolder();
        canvas = new GameCanvas();
        renderer = GameMIDlet.join(game, canvas);
    }

    /**
     * canvas.paint is reachable from the same package; it does nothing once the canvas has no
     * renderer, leaving the image as created.
     */
    private void paint() {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        screen = new int[canvas.getWidth() * canvas.getHeight()];
        image.getRGB(screen, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
    }

    /**
     * One tick as the loop runs it, without the glow update, then a fresh screen.
     */
    private void frame() {
        renderer.update();
        paint();
    }

    /**
     * Drops the alpha byte so results compare with 0xRRGGBB constants.
     */
    private int pixel(int x, int y) {
        return screen[y * canvas.getWidth() + x] & 0xFFFFFF;
    }

    /**
     * The colour painted at a world pixel.
     */
    private int at(int x, int y) {
        // The view holds the world pixel at the screen's top left, so subtracting it gives the
        // screen pixel; with the view at (62, 112), world pixel (100, 205) is screen pixel (38,
        // 93).
        return pixel(x - renderer.viewport.coordinate(0), y - renderer.viewport.coordinate(1));
    }

    /**
     * Writing into the player's array moves the camera's target too, as both are the same array;
     * update then jumps the view there instead of stepping.
     */
    private void lookAt(int x, int depth) {
        game.player.position[0] = x;
        game.player.position[2] = depth;
        renderer.viewport.update();
    }

    /**
     * Finds only fields declared on the object's own class; any failure becomes an AssertionError
     * so the test fails instead of erroring.
     */
    private static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * In these tests 0 to 19 are the figures, 21 the hint sprite and 22 the cursor.
     */
    private Actor actor(int i) {
        return ((Actor[]) field(renderer, "sprites"))[i];
    }

    @Test
    public void startRunsTheGameInTheHost() throws Exception {
        GameMIDlet midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        assertSame(midlet.canvas, Display.getDisplay(midlet).getCurrent());
        // Switched to the booted MIDlet's objects so that paint and at read its screen and its
        // view.
        canvas = midlet.canvas;
        renderer = midlet.renderer;
        paint();
        assertEquals(GREEN, at(100, 205));

        int x = renderer.viewport.coordinate(0);
        // Paused under the canvas lock, which the tick loop also holds while it ticks, so no tick
        // is half done.
        synchronized (midlet.canvas) {
            midlet.pauseApp();
        }
        assertTrue(midlet.game.paused);
        midlet.game.player.position[0] += 400;
        // About five ticks at 80 ms each: the view must not move while paused, and must move after
        // startApp clears the flag.
        Thread.sleep(400);
        assertEquals(x, renderer.viewport.coordinate(0));
        midlet.startApp();
        assertFalse(midlet.game.paused);
        Thread.sleep(400);
        assertTrue(renderer.viewport.coordinate(0) > x);
        assertNotEquals(0, field(renderer, "glowColor"));

        // Dispose drops the camera, and the canvas stops painting.
        midlet.destroyApp(true);
        assertNull(renderer.viewport);
        assertNull(midlet.canvas.renderer);
    }

    @Test
    public void paintsTheFieldPlacedByTheCamera() {
        // Every figure gets height -10 before the field's pixels are checked.
        for (int i = 0; i < game.sprites.length; i++) {
            game.sprites[i].position[1] = -10;
        }
        // World pixel (150, 40), near the top goal line of the field.
        lookAt(1500, 400);
        frame();
        assertEquals(DARK_GREEN, at(80, 15));
        assertEquals(GREEN, at(80, 25));
        assertEquals(WHITE, at(100, 1));
        assertEquals(WHITE, at(112, 10));
        assertEquals(WHITE, at(100, 60));
        assertEquals(WHITE, at(150, 42));
        assertEquals(WHITE, at(150, 72));

        // World pixel (80, 203.5), just past the middle of the field's depth.
        lookAt(800, 2035);
        frame();
        assertEquals(GREEN, at(80, 185));
        assertEquals(DARK_GREEN, at(80, 175));
        assertEquals(WHITE, at(40, 200));
        assertEquals(WHITE, at(150, 166));
        assertEquals(WHITE, at(1, 150));
    }

    @Test
    public void paintsTheSurroundings() {
        // The view centres on the field's top-left corner, so negative world pixels show what lies
        // outside the field.
        lookAt(0, 0);
        frame();
        assertEquals(SIDE_STRIP, at(-85, -50));
        assertEquals(MID_STRIP, at(-50, -50));
        assertEquals(STRIP, at(-20, -50));
        assertEquals(BANNER, at(70, -10));
        assertEquals(SIDE_STRIP, at(-85, 80));

        // The bottom-right corner, world pixel (300, 400).
        lookAt(3000, 4000);
        frame();
        assertEquals(BANNER, at(230, 320));
        assertEquals(SIDE_STRIP, at(385, 420));
        assertEquals(0, at(250, 450));
        assertEquals(0, at(385, 450));
        assertEquals(GREEN, at(385, 465));
    }

    @Test
    public void paintsTheActorsInDepthOrder() {
        // At kick-off figure 0 stands at world (1400, 2000), pixel (140, 200); figure 11 at (1500,
        // 1700), pixel (150, 170); the player, and so the cursor, at pixel (150, 200).
        frame();
        assertEquals(BLUE, at(135, 185));
        assertEquals(WHITE, at(152, 180));
        assertEquals(0xFFA000, at(140, 170));
        assertEquals(RED, at(150, 160));
        assertEquals(CURSOR, at(150, 195));

        // Raising figure 11 and moving figure 1 from depth 2300 to 2010, behind the player's 2000,
        // must clear red from (150, 160) and put blue over the cursor's place.
        game.sprites[11].position[1] = -10;
        game.sprites[1].position[2] = 2010;
        frame();
        assertNotEquals(RED, at(150, 160));
        assertEquals(BLUE, at(150, 195));
    }

    @Test
    public void animatesEachTickUnlessPaused() {
        // Action 1 gives both figures sprite type 1 with a six-entry frame list.
        game.sprites[0].setAction((byte) 1);
        game.sprites[1].setAction((byte) 1);
        for (int i = 0; i < 3; i++) {
            renderer.update();
        }
        assertEquals(1, actor(1).spriteType);
        assertEquals(6, actor(1).frameCount());
        assertEquals(3, actor(1).frameIndex);

        // An alternate figure goes two entries a tick, 3 to 5, and the paired actor keeps figure
        // 0's frame index.
        game.sprites[1].alternate = true;
        renderer.update();
        assertEquals(5, actor(1).frameIndex);
        assertEquals(actor(0).frameIndex, ((Actor) field(renderer, "pairedSprite")).frameIndex);

        // Paused, the index stays at 5 instead of wrapping to 0.
        game.paused = true;
        renderer.update();
        assertEquals(5, actor(1).frameIndex);
    }

    @Test
    public void turnsShowATurningFrameForOneTick() {
        // {from facing, to facing, turning direction (-1: 5 or 7 at random), flip (-1: at random)}
        int[][] turns = {{0, 2, 5, 0}, {0, 3, 4, 1}, {1, 3, 6, 1}, {3, 0, 4, 1}, {2, 1, 7, 0}, {2, 3, -1, 0}, {0, 1, -1, -1}};
        // Two ticks at the starting facing settle the direction; one tick after the change shows
        // the turning direction and flip, and the next reaches the new facing. For {0, 2, 5, 0},
        // turning from 0 to 2 shows direction 5 unflipped.
        for (int t = 0; t < turns.length; t++) {
            game.sprites[1].facing = (byte) turns[t][0];
            renderer.update();
            renderer.update();
            assertEquals(turns[t][0], actor(1).direction);
            game.sprites[1].facing = (byte) turns[t][1];
            renderer.update();
            int direction = actor(1).direction;
            assertTrue("turn " + t, turns[t][2] == -1 ? direction == 5 || direction == 7 : direction == turns[t][2]);
            if (turns[t][3] != -1) {
                assertEquals("flip " + t, turns[t][3] == 1, field(actor(1), "flip"));
            }
            renderer.update();
            assertEquals(turns[t][1], actor(1).direction);
        }
    }

    @Test
    public void handsEventsBackAtTheLastFrame() {
        // In mode 6, action 3 on figure 3 sets game phase 2 in a single tick.
        game.player.mode = 6;
        game.sprites[3].setAction((byte) 3);
        renderer.update();
        assertEquals(2, game.phase);
    }

    @Test
    public void endOfAnimationBranches() {
        // With figures 18 and 19 inactive the same event leaves phase 0 and gives the controlled
        // figure, figure 0, action 3.
        game.player.mode = 6;
        game.sprites[18].active = false;
        game.sprites[19].active = false;
        game.sprites[3].setAction((byte) 3);
        renderer.update();
        assertEquals(0, game.phase);
        assertEquals(3, game.controller().type());

        game.sprites[3].setAction((byte) 19);
        // Capped at ten ticks so a branch that never fires fails instead of looping forever.
        for (int n = 0; n < 10 && game.pending != 3; n++) {
            renderer.update();
        }
        assertEquals(3, game.pending);
        assertEquals(3, game.selectedIndex);

        // With sub 1, the event from figure 4, now controlled, selects figure 4.
        game.player.sub = 1;
        game.player.index = 4;
        game.sprites[4].setAction((byte) 3);
        for (int n = 0; n < 10 && game.selectedIndex != 4; n++) {
            renderer.update();
        }
        assertEquals(4, game.selectedIndex);

        game.player.index = 0;
        // Action 18 on the controlled figure becomes action 1 with the figure locked after two
        // ticks.
        game.sprites[0].setAction((byte) 18);
        renderer.update();
        renderer.update();
        assertEquals(1, game.sprites[0].type());
        assertTrue(game.sprites[0].locked);

        game.player.mode = 0;
        // {type set, types the figure goes through on its own, ending at 0}
        byte[][] chains = {{20}, {24}, {25, 26}, {27, 28}};
        // Each step waits up to ten ticks for the figure to leave its current type; only the chain
        // starting at 27 leaves the figure active.
        for (int c = 0; c < chains.length; c++) {
            game.sprites[5].active = true;
            game.sprites[5].setAction(chains[c][0]);
            for (int step = 0; step < chains[c].length; step++) {
                for (int n = 0; n < 10 && game.sprites[5].type() == chains[c][step]; n++) {
                    renderer.update();
                }
                assertEquals(step + 1 < chains[c].length ? chains[c][step + 1] : 0, game.sprites[5].type());
            }
            assertEquals(chains[c][0] == 27, game.sprites[5].active);
        }
    }

    @Test
    public void placesTheHintSpriteOfThePlayersHalf() {
        // In the upper half the hint shows side 1's key colour by its slot at depth 0, pixel y 0;
        // in the lower half side 0's by its slot at depth 4000, pixel y 400.
        lookAt(1500, 400);
        frame();
        assertEquals(game.sideKeys[1], at(150, -8));
        lookAt(1500, 3600);
        frame();
        assertEquals(game.sideKeys[0], at(150, 392));
    }

    @Test
    public void hintTypeChoosesImageFramesFlipAndOverlay() {
        // Each case sets slot 1's type and checks the sheet, flip, frame-list length and overlay
        // of actor 21; type 11 gives sprite type 2.
        Sprite[][] selectors = (Sprite[][]) field(renderer, "selectorImages");
        // {slot type, selector image, flip, frames, overlay}
        int[][] cases = {{3, 1, 1, 2, 1}, {5, 1, 0, 2, 1}, {8, 0, 0, 2, 0}, {10, 1, 0, 1, 1}, {2, 0, 0, 2, 1}};
        for (int c = 0; c < cases.length; c++) {
            game.slot(1).type = (byte) cases[c][0];
            renderer.update();
            Actor hint = actor(21);
            assertSame("image " + c, selectors[1][cases[c][1]], field(hint, "sheet"));
            assertEquals("flip " + c, cases[c][2] == 1, field(hint, "flip"));
            assertEquals("frames " + c, cases[c][3], hint.frameCount());
            assertEquals("overlay " + c, cases[c][4], hint.overlay);
        }
        game.slot(1).type = 11;
        renderer.update();
        assertEquals(2, actor(21).spriteType);
    }

    @Test
    public void cursorFollowsThePlayerShownByFacingAndMode() {
        frame();
        assertEquals(CURSOR, at(150, 195));
        assertEquals(0, actor(22).frameIndex);

        // In mode 6 with kind 1 the cursor shows only for facings 0, 3, 4 and 5; kind 13 shows it
        // at facing 1.
        game.player.mode = 6;
        game.player.kind = 1;
        // facings 0 to 5: shown?
        boolean[] shown = {true, false, false, true, true, true};
        for (int f = 0; f < shown.length; f++) {
            game.sprites[0].facing = (byte) f;
            frame();
            assertEquals("facing " + f, shown[f], at(150, 195) == CURSOR);
        }
        game.sprites[0].facing = 1;
        frame();
        game.player.kind = 13;
        frame();
        assertEquals(CURSOR, at(150, 195));

        game.player.kind = 1;
        frame();
        // Mode 10 hides the cursor until the player is ready.
        game.player.mode = 10;
        frame();
        assertNotEquals(CURSOR, at(150, 195));
        game.player.ready = true;
        frame();
        assertEquals(CURSOR, at(150, 195));
    }

    @Test
    public void cameraFollowsThePlayer() {
        // The margins are half the screen, so the player's pixel (150, 200) starts at the screen's
        // centre.
        assertEquals(150 - canvas.getWidth() / 2, renderer.viewport.coordinate(0));
        assertEquals(200 - canvas.getHeight() / 2, renderer.viewport.coordinate(1));
        int x = renderer.viewport.coordinate(0);
        // 400 units is 40 pixels; one tick steps a quarter of that, 10, and later ticks take at
        // least one pixel each until the gap closes.
        game.player.position[0] += 400;
        renderer.update();
        assertEquals(x + 10, renderer.viewport.coordinate(0));
        for (int i = 0; i < 30; i++) {
            renderer.update();
        }
        assertEquals(x + 40, renderer.viewport.coordinate(0));

        // Depth -3000 would put the view far above the field; both stepping and update clamp it at
        // the limit of -184.
        game.player.position[2] = -3000;
        for (int i = 0; i < 60; i++) {
            renderer.update();
        }
        assertEquals(-184, renderer.viewport.coordinate(1));
        renderer.viewport.update();
        assertEquals(-184, renderer.viewport.coordinate(1));
    }

    @Test
    public void glowPulsesUnderTheSelectedActor() {
        // After ticks 0 to 9 the glow under figure 0 shows its row-0 second colour; tick 10
        // changes it.
        for (int t = 0; t < 10; t++) {
            renderer.updateGlowColor(t, 0);
        }
        frame();
        assertEquals(Game.glowColors[0][1], at(124, 202));
        renderer.updateGlowColor(10, 0);
        frame();
        assertNotEquals(Game.glowColors[0][0], at(124, 202));
        assertEquals(Game.glowColors[0][0], at(128, 200));

        // Selecting figure 1, at pixel (150, 230), moves the glow there.
        game.selectedIndex = 1;
        frame();
        assertEquals(Game.glowColors[0][0], at(136, 230));
    }

    @Test
    public void glowWrapsStepsAndKeepsItsStateOnMinusOne() {
        // With state 1 the size grows by 3 from 31 to 40, then wraps to 28, and the colour
        // switches within row 1; state -1 leaves the size at 28.
        int[] sizes = {31, 34, 37, 40, 28};
        int[] colors = {0, 1, 1, 1, 0};
        for (int i = 0; i < sizes.length; i++) {
            renderer.updateGlowColor(i, 1);
            assertEquals(sizes[i], field(renderer, "glowSize"));
            assertEquals(Game.glowColors[1][colors[i]], field(renderer, "glowColor"));
        }
        renderer.updateGlowColor(5, -1);
        assertEquals(28, field(renderer, "glowSize"));
    }

    @Test
    public void drawsOffScreenIndicatorsOnTheEdges() {
        int w = canvas.getWidth(), h = canvas.getHeight();
        game.focusIndex = 1;
        game.selectedIndex = -1;
        // Figure 0 at pixel (290, 250), off the right edge: its arrow lies 5 pixels in from that
        // edge at its own height.
        game.sprites[0].position = new int[]{2900, 0, 2500};
        frame();
        assertEquals(WHITE, pixel(w - 5, 250 - renderer.viewport.coordinate(1)));

        // A selected figure off screen gets the speech bubble, mirrored on the right, resting
        // above the bottom line of text.
        game.focusIndex = 12;
        game.selectedIndex = 5;
        frame();
        Sprite bubble = (Sprite) field(renderer, "speechBubble");
        assertEquals(WHITE, pixel(w - 5, h - Fonts.get(0).height() - 5 - bubble.height / 2));
        assertEquals(true, field(bubble, "mirrored"));

        // {x, depth, frame}: left, top, bottom edges
        int[][] edges = {{0, 2800, 0}, {1500, 0, 1}, {1500, 4000, 2}};
        for (int e = 0; e < edges.length; e++) {
            game.sprites[5].position = new int[]{edges[e][0], 0, edges[e][1]};
            frame();
            assertEquals("edge " + e, edges[e][2], bubble.frame);
            assertEquals(false, field(bubble, "mirrored"));
        }
        // off the top, 2 px from the left edge: the bubble stays on screen
        game.sprites[5].position = new int[]{(renderer.viewport.coordinate(0) + 2) * 10, 0, 0};
        frame();
        assertEquals(0, field(bubble, "x"));
    }

    @Test
    public void scalesWorldToScreen() {
        // Each component is divided by 10 and truncated toward zero: -15 gives -1 and 25 gives 2.
        assertArrayEquals(new int[]{118, -1, 2}, renderer.scaleVector(new int[]{1180, -15, 25}));
        assertEquals(400, renderer.scaleComponent(2, new int[]{0, 0, 4000}));
    }

    @Test
    public void disposeReleasesAndBuildSpritesRebuilds() throws Exception {
        // Sheets rebuilt after the change are expected to show the new variant colour in place of
        // the key colour.
        game.variants[0] = 0x000080;
        renderer.buildSprites();
        frame();
        assertEquals(0x000080, at(150, 215));
        assertEquals(23, ((Actor[]) field(renderer, "sprites")).length);

        Sprite banner = (Sprite) field(renderer, "bannerImage");
        Actor figure = actor(1);
        renderer.dispose();
        assertNull(banner.image);
        assertNull(field(figure, "sheet"));
        // After dispose every object field must be null and every array field emptied; primitives
        // and int or byte arrays are exempt.
        for (Field f : MapRenderer.class.getDeclaredFields()) {
            f.setAccessible(true);
            Object value = f.get(renderer);
            if (value instanceof Object[]) {
                for (Object entry : (Object[]) value) {
                    assertNull(f.getName(), entry);
                }
            } else if (!f.getType().isPrimitive() && !(value instanceof int[]) && !(value instanceof byte[])) {
                assertNull(f.getName(), value);
            }
        }
    }
}
