/*
 * Turns the game model into a scrolling field view. The constructor creates a Camera and calls
 * buildSprites, which loads every image sheet and wraps it in a fixed array of 23 Actor objects:
 * 20 mirror game.sprites, two are per-side hint markers and the last is the cursor. update(),
 * which does nothing while the game is paused, steps the camera, chooses an image, frame sequence
 * and flip for each actor from its game type and facing, and pushes follow-up actions back into
 * Game when one-shot animations reach their last frame. paint() then draws the background, field
 * markings, glow, actors, hint, cursor, speech bubble and bottom fill from that prepared state.
 * World positions are divided by scaleDivisors and shifted by the camera coordinates before
 * drawing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Keeps the state that update and paint share: the actor array, pairedSprite, currentSlot,
 * activeSide, the glow values and the cursorDrawn flag. paint reads positions and frames that the
 * previous update prepared, so update should run at least once after buildSprites before the first
 * paint.
 */
final public class MapRenderer {

    /**
     * World units per screen pixel on axes 0, 1 and 2. A world x of 1185 becomes 118 on screen,
     * because integer division truncates. fieldSize uses entries 0 and 2; entry 1 is the axis
     * whose sign decides whether an actor is drawn.
     */
    private final int []scaleDivisors={10,10,10};

    /**
     * Camera for the view. coordinate(0) is subtracted from scaled x and coordinate(1) from scaled
     * axis 2 to turn world positions into screen positions.
     */
    public Camera viewport;

    /**
     * Image names for the character sheets, indexed by image slot and aligned with tileSizes[0].
     * An empty name marks a slot without an image, and loadImages stores null there.
     */
    private final String [] characterNames={"200","201","202","204","205","","","208","209","","241"};
    /**
     * Row 0 lists the image names for actor slot 0 (13 slots). Row 1 lists the images for its
     * paired overlay (9 slots), and every slot beyond row 1 gets a null paired image. A row-0 name
     * that matches characterNames at the same index reuses that character sheet.
     */
    private final String [][]iconNames={{"200","201","202","204","205","","","208","209","233","232","","231"},{"210","211","212","214","215","","","218","219"}};
    /**
     * Sheet grid per [image set][slot] as {columns, rows}; the product is the frame count given to
     * Actor. For example, {5,2} gives 10 frames. Empty entries line up with empty names.
     */
    private final int [][][] tileSizes={{{5,2},{5,2},{5,2},{3,2},{3,2},{},{},{3,2},{3,2},{},{3,1}},{{5,2},{5,2},{5,2},{3,2},{3,2},{},{},{3,2},{3,2},{3,2},{3,2},{},{3,2}}};
    /**
     * Offset of the paired overlay from the slot-0 actor, indexed by currentSlot, as {x, y}. Slot
     * 1 {16,5} puts the overlay 16 px in from the actor's left edge, or from its right edge when
     * flipped, and 5 px lower.
     */
    private final int [][]pairedOffsets={{16,0},{16,5},{25,0},{15,0},{7,0},{13,10},{35,0},{15,0},{10,0}};
    /**
     * Indexed as [image set][sequence]. Each entry is the frame list for that animation, and set 1
     * (sprite 0) has extra entries up to 21.
     */
    private final int [][][]frameSequences={{{8},{7},{0,1,2,3,5,6},{0,1,2,3,5,6},{},{8,7},{8,7},{0,1},{3,4,5},{0,1,2},{4},{9},{4,9,4},{8,8,8},{7,7,7},{0,1,2,3,4,5},{},{},{0},{1,2}},{{8},{7},{0,1,2,3,5,6},{0,1,2,3,5,6},{},{8,7},{8,7},{0,1},{3,4,5},{0,1,2},{4},{9},{4,9,4},{8,8,8},{7,7,7},{0,1,2,3,4,5},{0,1,2,3,4,5},{0,1,2,3,4,5},{},{},{},{0,1,2,3,4,5}}};
    /**
     * Cursor frame lists. Entry 0 is a still frame; entries 1 and 2 are two-frame loops chosen by
     * direction in positionSprite.
     */
    private final int [][]cursorFrames={{0},{0,1},{2,3}};
    /**
     * Hint sheet names per [side][variant]. Variant 0 is used for hint types 0, 1, 2, 7 and 8;
     * variant 1 for types 3–6, 9 and 10.
     */
    private final String [][]selectorNames={{"222","223"},{"220","221"}};
    /**
     * Hint sheet grid of 2 by 2, which gives 4 frames.
     */
    private final int []selectorSize={2,2};
    /**
     * Hint frame lists chosen by setSpriteType from the hint type; for example, type 4 and type 6
     * both use {0,2}.
     */
    private final int [][]hintFrames={{0},{0,2},{0,3},{0,1},{0,2},{3},{0,1}};
    /**
     * Margin in screen pixels around the field: 118 px on each side horizontally and 40 px
     * vertically. The upper land, side borders and bottom fill are drawn inside it.
     */
    private final int[] worldOffset={118,40};

    /**
     * Decoration sheets. Index 0 is the narrow top-land piece, index 1 the two-frame side border
     * (frame 0 on the left, frame 1 on the right), and index 2 the wide top-land piece, whose
     * height also sets the bottom fill height.
     */
    private Sprite[] backgroundStrips;
    /**
     * Two-frame banner: frame 0 above the field, frame 1 at its lower end.
     */
    private Sprite bannerImage;

    /**
     * Bubble shown for an off-screen actor other than slot 0, loaded as a 1 by 3 grid.
     */
    private Sprite speechBubble;
    /**
     * Character sheets indexed by [game variant][image slot].
     */
    private Sprite[][] characterImages;
    /**
     * Index 0 holds the slot-0 actor's sheets and index 1 its paired overlay sheets, both by image
     * slot.
     */
    private Sprite[][] iconImages;
    /**
     * Hint sheets indexed by [side][0 or 1].
     */
    private Sprite[][] selectorImages;

    /**
     * Cursor sheet loaded as a 2 by 2 grid.
     */
    private Sprite cursorImage;

    /**
     * Cursor grid columns and rows, then the frame count, which is 2 × 2 = 4.
     */
    private final int [] cursorSize={2,2,4};

    /**
     * Marker given only to the cursor actor.
     */
    private Sprite cursorMarker;

    /**
     * Marker shared by every actor except the cursor.
     */
    private Sprite markerImage;

    /**
     * Small image drawn centred above the slot-0 actor in the depth-sorted pass.
     */
    private Sprite hintImage;

    /**
     * Slots 0–19 mirror game.sprites by index, slot 20 is the side-0 hint, slot 21 the side-1 hint
     * and slot 22 the cursor. The index arithmetic throughout (length − 3, − 2, − 1) depends on
     * this layout.
     */
    private Actor[] sprites;

    /**
     * Overlay drawn with slot 0 from iconImages[1]. updateSpriteState configures and places it,
     * and drawSpriteWithHint draws it.
     */
    private Actor pairedSprite;
    /**
     * Image slot last chosen for actor 0. drawSpriteWithHint and the paired placement read it, so
     * it must match the slot that pairedSprite was configured with.
     */
    private int currentSlot;

    /**
     * field size in screen units
     */
    private final int[] fieldSize = {Game.baseSize[0] / scaleDivisors[0], Game.baseSize[1] / scaleDivisors[2]};
    /**
     * Stripe colours, chosen by the parity of the stripe index.
     */
    private final int stripeColors[] = {0x7CC601, 0x63AD00};
    /**
     * fieldSize is Game.baseSize scaled by the x and vertical divisors. The field is split into
     * 40 stripes, so a field 400 px tall gives 10 px stripes. A field shorter than 40 px gives 0
     * here and drawBackground would divide by zero.
     */
    private final int stripeHeight = fieldSize[1] / 40;

    /**
     * Set in the constructor and cleared by dispose; no method here checks for null, so nothing
     * may be called after dispose.
     */
    private GameCanvas canvas;
    private Game game;

    /**
     * Counts unpaused updates and is reset to 0 by buildSprites.
     */
    private int tickCount;

    /**
     * Side whose hint is updated and drawn: 1 while the player's axis-2 position is in the upper
     * half of the field, otherwise 0. The hint actor index is length − 3 + activeSide, so side 0
     * is slot 20 and side 1 is slot 21.
     */
    private int activeSide=1;
    /**
     * Reset at the start of paint. It is set by drawBackground, by paint's depth checks and in
     * advance when actor 0 has type 18, so that the later fallbacks skip the cursor.
     */
    private boolean cursorDrawn;
    /**
     * Cycles 0, 1, 2, 0 on each draw of the other-actor bubble.
     */
    private int bubbleCounter;
    /**
     * Percent of the canvas width and height given to the Camera; a 240 × 320 canvas gives 120 and
     * 160.
     */
    private final byte[] marginPercent={50,50};
    /**
     * Current glow ellipse width in pixels; its height is half of it. updateGlowColor cycles it
     * within glowRange.
     */
    private int glowSize=28;
    private int glowColor=0;
    /**
     * Growth per step of glowSize, indexed by the state passed to updateGlowColor, so that state
     * must be between 0 and 5.
     */
    private final int[] glowSteps={1,3,3,3,3,1};
    /**
     * Minimum and maximum glow width. Their midpoint, 28 + 10 / 2 = 33, is the fixed size for a
     * selected actor other than 0.
     */
    private final int[] glowRange={28,38};

    /**
     * The argument must be a GameHolder whose canvas is a GameCanvas. The camera must exist before
     * buildSprites, because loadImages writes viewport.bottomLimit.
     */
    public  MapRenderer(Game game) {
        canvas=(GameCanvas)((GameHolder)game).canvas;
        this.game=game;
        // Camera margins come from the canvas size, for example 240 × 50 / 100 = 120 px
        // horizontally.
        viewport=new Camera(this,canvas.getWidth()*marginPercent[0]/100,canvas.getHeight()*marginPercent[1]/100);

        buildSprites();
    }

    /**
     * Releases the images and actors and nulls most references. Because viewport, game, canvas and
     * sprites become null, any later update or paint throws. The lookup tables are passed to
     * GameCanvas.clear, but the final fields still refer to the same arrays.
     */
    public final void dispose(){

        GameCanvas.release(speechBubble);
        speechBubble=null;

        GameCanvas.clear(characterNames);
        GameCanvas.clear(iconNames);
        GameCanvas.clear(selectorNames);
        GameCanvas.clear(tileSizes);
        GameCanvas.clear(pairedOffsets);
        GameCanvas.clear(frameSequences);
        GameCanvas.clear(hintFrames);
        GameCanvas.clear(cursorFrames);

        canvas=null;
        game=null;
        // The camera's update runs here, after canvas and game are nulled, and before the
        // reference to it is dropped.
        viewport.update();
        viewport=null;

        GameCanvas.release(bannerImage);
        bannerImage=null;

        pairedSprite.release();
        pairedSprite=null;

        // Walks all 23 actors, hints and cursor included; pairedSprite is released separately
        // above.
        for(int i=0;i<sprites.length;i++){
            sprites[i].release();
            sprites[i]=null;
        }
        sprites=null;

        GameCanvas.release(characterImages);
        characterImages=null;

        GameCanvas.release(iconImages);
        iconImages=null;

        GameCanvas.release(selectorImages);
        selectorImages=null;

        GameCanvas.release(backgroundStrips);
        backgroundStrips=null;

        GameCanvas.release(markerImage);
        markerImage=null;

        GameCanvas.release(hintImage);
        hintImage=null;

        GameCanvas.release(cursorImage);
        cursorImage=null;

        GameCanvas.release(cursorMarker);
        cursorMarker=null;

    }

    /**
     * Public so that the actors can be rebuilt. It reloads every image through loadImages, which
     * replaces the image arrays rather than reusing them, and resets tickCount.
     */
    public final void buildSprites() {
        tickCount = 0;
        loadImages();

        sprites = new Actor[23];

        // Slot 0 uses the icon set (set 1): 5*2 = 10 frames.
        sprites[0] = new Actor(iconImages[0][0], tileSizes[1][0][0] * tileSizes[1][0][1], (byte) 0, (byte) 0, markerImage);
        // Set 1 sequence 0 is the single frame {8}.
        sprites[0].setFrames(frameSequences[1][0]);
        sprites[0].setType((byte) 1);

        // Built with the same 10-frame count as slot 0 but from the paired sheet.
        // updateSpriteState reconfigures it each tick with the frame count of the chosen slot.
        pairedSprite = new Actor(iconImages[1][0], tileSizes[1][0][0] * tileSizes[1][0][1], (byte) 0, (byte) 0, markerImage);
        pairedSprite.setFrames(frameSequences[1][0]);
        pairedSprite.setType((byte) 1);

        currentSlot =0;

        for (int i = 1; i < sprites.length - 3; i++) {
            // Covers slots 1–19. Each uses its game actor's variant row and slot 0 of the
            // character sheets, so game.sprites needs at least 20 entries and each variant must be
            // a valid row of characterImages.
            sprites[i] = new Actor(characterImages[game.sprites[i].variant][0], tileSizes[0][0][0] * tileSizes[0][0][1], (byte) 0, (byte) 0, markerImage);
            sprites[i].setFrames(frameSequences[0][0]);
            sprites[i].setType((byte) 1);
        }

        // one hint sprite per side
        for (int i = sprites.length - 3; i < sprites.length - 1; i++) {
            // i % 2 maps slot 20 to side 0 and slot 21 to side 1, which matches the length − 3 +
            // activeSide lookup in updateHintSprite.
            sprites[i] = new Actor(selectorImages[i % 2][0], selectorSize[0] * selectorSize[1], (byte) 0, (byte) 0, markerImage);
            sprites[i].setFrames(hintFrames[0]);
            sprites[i].setType((byte) 1);
            sprites[i].overlay = 1;
        }

        // cursor
        sprites[sprites.length - 1] = new Actor(cursorImage, cursorSize[2], (byte) 0, (byte) 0, cursorMarker);
        // The cursor has its own marker, where every other actor uses markerImage.
        sprites[sprites.length - 1].setType((byte) 1);
        // cursorFrames[0] is the still frame {0}; positionSprite replaces it every update.
        sprites[sprites.length - 1].setFrames(cursorFrames[0]);
    }

    /**
     * updates animated sequences, frames and positions
     */
    public final void update() {

        // The closing brace of this if ends the method, so while paused nothing changes: no camera
        // step, no frame advance and no positioning.
        if (!game.paused) {
            tickCount++;

        // The camera steps before any actor is placed, so every position below uses this tick's
        // camera offset.
        viewport.step();

        for (int i = 0; i < sprites.length - 3; i++) {

            // Handles the end of a type-3 or type-19 animation during player mode 6, phase 0. The
            // check fires when the Actor's frameIndex reaches its last frame, which is frameCount
            // − 1.
            if (game.player.mode == 6 && game.phase == 0 && (game.sprites[i].type() == 3 || game.sprites[i].type() == 19) && sprites[i].frameIndex == sprites[i].frameCount() - 1) {
                if (game.player.sub == 0) {
                    if (game.sprites[i].type() == 3) {

                        // countStock is read twice; a value of 18 or 19 leads to setAction(3), and
                        // any other value moves the game to phase 2.
                        if ( (game.countStock()!=18&&game.countStock()!=19) ) {

                            game.setPhase((byte) 2);
                        }
                        else {

                            game.setAction((byte) 3);
                        }
                    }
                    else {

                        // For type 19 with player sub 0, pending is set to 3 before the actor is
                        // selected.
                        game.pending = 3;
                        game.selectSprite(i);
                    }
                } else {
                    // With a non-zero sub, only the actor the player controls (player.index) is
                    // selected, and never slot 0.
                    if (i != 0) {
                        if(game.player.index==i) {

                            game.selectSprite(i);
                        }
                    }
                }
            } else if (i == 0 && (game.player.mode == 6 && game.sprites[i].type() == 18 && sprites[i].spriteType == 18) && sprites[i].frameIndex == sprites[i].frameCount() - 1) {
                // When actor 0 finishes a type-18 animation in mode 6, the controller gets action
                // 1 and is locked. Both the game type and the Actor's spriteType must be 18.
                game.controller().setAction((byte) 1);
                game.controller().locked = true;
            } else {
                // Types 20 and 21 play once. While they run, the game actor's action is held at
                // the same type; on the last frame it goes back to action 0 and the actor is
                // deactivated.
                if (sprites[i].spriteType == 20 || sprites[i].spriteType == 21) {
                    if (sprites[i].frameIndex == sprites[i].frameCount() - 1) {
                        game.sprites[i].setAction((byte) 0);
                        game.sprites[i].active=false;
                    } else {
                        game.sprites[i].setAction(sprites[i].spriteType);
                    }
                } else if (sprites[i].spriteType == 22 || sprites[i].spriteType == 23 || sprites[i].spriteType == 24 || sprites[i].spriteType == 26) {
                    // Types 22, 23, 24 and 26 follow the same play-once rule as 20 and 21.
                    if (sprites[i].frameIndex == sprites[i].frameCount() - 1) {
                        game.sprites[i].setAction((byte) 0);
                        game.sprites[i].active=false;
                    } else {
                        game.sprites[i].setAction(sprites[i].spriteType);
                    }
                } else if (sprites[i].spriteType == 25 && sprites[i].frameIndex == sprites[i].frameCount() - 1) {
                    // Chained actions: 25 is followed by 26, and 27 by 28 and then 0. For example,
                    // a type-27 animation ends, setAction(28) starts sequence 19, and when that
                    // ends the actor returns to action 0.
                    game.sprites[i].setAction((byte) 26);
                } else if (sprites[i].spriteType == 27 && sprites[i].frameIndex == sprites[i].frameCount() - 1) {
                    game.sprites[i].setAction((byte) 28);
                } else if (sprites[i].spriteType == 28 && sprites[i].frameIndex == sprites[i].frameCount() - 1) {
                    game.sprites[i].setAction((byte) 0);
                }
            }

            // The state is refreshed before advance so this tick shows the new frames. Alternate
            // sprites advance twice, which plays them at double speed; slot 0's paired sprite
            // keeps in step with it.
            updateSpriteState(i);
            sprites[i].advance();
            if (game.sprites[i].alternate) {
                sprites[i].advance();
                if (i == 0) {
                    pairedSprite.advance();
                }
            }
        }
        // Runs after the actor loop so the hint uses this tick's camera offset.
        updateHintSprite();

        // cursor follows the player
        positionSprite(sprites.length - 1);

        }
    }

    private void updateHintSprite(){
        // A player axis-2 position exactly at half of Game.baseSize[1] counts as the upper half
        // and selects side 1.
        if (game.player.position[2] <= Game.baseSize[1] / 2) {activeSide=1;} else {activeSide=0;}

        // Hint tooltip
        setSpriteType(sprites.length - 3 +activeSide,game.slot(activeSide).type,game.slot(activeSide).frame);
        // The hint is centred on the slot position horizontally and its bottom edge sits on it
        // vertically. Axis 1 is only scaled, not shifted by the camera.
        sprites[sprites.length - 3 +activeSide].setPosition(0, scaleComponent(0,game.slot(activeSide).position) - sprites[sprites.length - 3 +activeSide].width() / 2 - viewport.coordinate(0));
        sprites[sprites.length - 3 +activeSide].setPosition(1, scaleComponent(1,game.slot(activeSide).position));
        sprites[sprites.length - 3 +activeSide].setPosition(2, scaleComponent(2,game.slot(activeSide).position) - sprites[sprites.length - 3 +activeSide].height() - viewport.coordinate(1));
        // Only the active side's hint is updated and advanced; the other keeps whatever state it
        // had.
        sprites[sprites.length - 3 +activeSide].advance();
    }

    /**
     * Reconfigures a hint only when its type changes, so the frame argument only matters on a
     * change. The image row follows activeSide, not the slot index. Types above 10 change neither
     * image nor frames, but still set overlay to 1.
     */
    private void setSpriteType(int i, byte type,byte frame){
        if(type!=sprites[i].spriteType){

            switch (type){
                case 0:
                case 1:
                case 2:
                case 7:
                case 8:
                    // Types 0, 1, 2, 7 and 8 use selector image 0 unflipped; types 3, 4 and 9 use
                    // image 1 flipped; types 5, 6 and 10 use image 1 unflipped.
                    sprites[i].configure(type,frame,selectorImages[activeSide][0],selectorSize[0] * selectorSize[1],false);
                    break;
                case 3:
                case 4:
                case 9:
                    sprites[i].configure(type,frame,selectorImages[activeSide][1],selectorSize[0] * selectorSize[1],true);
                    break;
                case 5:
                case 6:
                case 10:
                    sprites[i].configure(type,frame,selectorImages[activeSide][1],selectorSize[0] * selectorSize[1],false);
                    break;
                default:
                    break;
            }
            // Frame lists by type: for example, type 3 and type 5 both take {0,1}, and types 7, 9
            // and 10 share the still frame {3}.
            switch (type) {
                case 0:
                    sprites[i].setFrames(hintFrames[0]);
                    break;
                case 1:
                    sprites[i].setFrames(hintFrames[1]);
                    break;
                case 2:
                    sprites[i].setFrames(hintFrames[2]);
                    break;
                case 3:
                case 5:
                    sprites[i].setFrames(hintFrames[3]);
                    break;
                case 4:
                case 6:
                    sprites[i].setFrames(hintFrames[4]);
                    break;
                case 7:
                case 9:
                case 10:
                    sprites[i].setFrames(hintFrames[5]);
                    break;
                case 8:
                    sprites[i].setFrames(hintFrames[6]);
                    break;
            }

            // Type 8 is the only hint type that clears overlay.
            if (type == 8) {

                sprites[i].overlay = 0;
            } else {

                sprites[i].overlay = 1;
            }
        }
    }

    /**
     * Positions the focus indicator at the player position
     */
    private void positionSprite(int i) {
        // Same anchoring as the hint: centred horizontally and bottom-aligned on the player
        // position, with the camera offset taken off both screen axes.
        sprites[i].setPosition(0, scaleComponent(0,game.player.position) - viewport.coordinate(0) - sprites[i].width() / 2);
        sprites[i].setPosition(1, scaleComponent(1,game.player.position));
        sprites[i].setPosition(2, scaleComponent(2,game.player.position) - viewport.coordinate(1) - sprites[i].height());

        // In mode 6 with a kind other than 0, 10, 13 or 17, the cursor follows the controlled
        // actor's facing. Facings 2 and 3 pick frames {2,3}; the rest pick {0,1}. The cursor
        // animates only for facings 0, 3, 4 and 5 and is hidden otherwise, so facing 2 chooses
        // {2,3} but is hidden.
        if (game.player.mode == 6 &&game.player.kind!=0 &&game.player.kind!=13 &&game.player.kind!=17&&game.player.kind!=10) {

            if (game.sprites[game.player.index].facing != 3 && game.sprites[game.player.index].facing != 2) {
                sprites[i].setFrames(cursorFrames[1]);
            } else {
                sprites[i].setFrames(cursorFrames[2]);
            }
            if (game.sprites[game.player.index].facing == 3 || game.sprites[game.player.index].facing == 0 ||game.sprites[game.player.index].facing ==4||game.sprites[game.player.index].facing ==5) {
                sprites[i].advance();
            } else {
                sprites[i].hide();
            }
        } else if (game.player.mode == 0 || game.player.mode == 6 ||game.player.mode==8||game.player.mode==9||game.player.mode==3||game.player.mode==4||game.player.mode==5) {
            sprites[i].setFrames(cursorFrames[0]);
            sprites[i].frameIndex = 0;
        } else {

            sprites[i].setFrames(cursorFrames[1]);
            // Mode 10 before the player is ready returns after setting the frames, so the cursor
            // is neither advanced nor hidden this tick.
            if (game.player.mode == 10 && !game.player.ready) {

                return;
            }

            // This branch tests the cursor actor's own direction field, not a game actor's facing.
            if (sprites[i].direction == 3 || sprites[i].direction == 0 || sprites[i].direction==4 || sprites[i].direction==5) {
                sprites[i].advance();
            } else {
                sprites[i].hide();
            }
        }
    }

    /**
     * Chooses the image slot, frame sequence, direction and flip for one actor, then places it.
     * Slot 0 draws from image set 1 and the others from set 0. The defaults are slot 1, sequence 0,
     * and flip only for facing 3.
     */
    private void updateSpriteState(int index) {

        // Only slot 0 uses image set 1, which has the paired overlays and the extra sequences
        // 16–21.
        int imageSet=index==0?1:0;
        int imageSlot=1;
        int sequence=0;
        byte direction=game.sprites[index].facing;
        boolean flip=game.sprites[index].facing==3;

        // Both overlay flags are cleared first. The type cases below set them again, and
        // pairedSprite's flag is only set when a paired image exists for the chosen slot.
        sprites[index].overlay =0;
        pairedSprite.overlay=0;

        // A turn is animated only for types 0, 1, 13 and 14, when the last drawn direction differs
        // from the game facing. The last direction must not be 4, 5, 6 or 7, which are the values
        // this block chooses for turns.
        if (sprites[index].direction != game.sprites[index].facing && sprites[index].direction!=5 && sprites[index].direction!=4 && sprites[index].direction!=6 && sprites[index].direction!=7 && (game.sprites[index].type() == 0 || game.sprites[index].type() == 1 || game.sprites[index].type() == 13 || game.sprites[index].type() == 14)) {
            // turning from the previous direction
            if ((direction == 3 || direction == 2) && (sprites[index].direction == 3 || sprites[index].direction == 2)) {
                // A reversal between 2 and 3 picks slot 0 with direction 5, or slot 1 with
                // direction 7, at random.
                imageSlot = GameCanvas.random(2) == 0 ? 0 : 1;
                sequence = 0;
                direction = imageSlot == 0 ? (byte) 5 : (byte) 7;
                flip = false;
            } else {
                // Every turn except a 2/3 reversal uses image slot 2.
                imageSlot = 2;
                if ((direction == 0 || direction == 1) && (sprites[index].direction == 0 || sprites[index].direction == 1)) {
                    // A reversal between 0 and 1 picks direction 5 or 7 and flip at random, using
                    // sequence 1.
                    direction = GameCanvas.random(2) == 0 ? (byte) 5 : (byte) 7;
                    sequence = 1;
                    flip = GameCanvas.random(2) == 0;
                } else if ((direction == 0 || direction == 1) && (sprites[index].direction == 3 || sprites[index].direction == 2)) {
                    // The new facing decides the sequence: 0 gives 10 and 1 gives 11. From a
                    // previous 3, direction becomes 4 or 6 with flip on; from a previous 2, it
                    // becomes 5 or 7 unflipped. For example, 3 to 0 gives direction 4, flip on and
                    // sequence 10.
                    sequence = direction == 0 ? 10 : 11;
                    direction = sprites[index].direction == 3 ? direction == 0 ? (byte) 4 : (byte) 6 : direction == 0 ? (byte) 5 : (byte) 7;
                    flip = sprites[index].direction == 3;
                } else {
                    // The remaining turns take the sequence from the previous direction and flip
                    // from the new one. For example, 0 to 3 gives flip on, direction 4 and
                    // sequence 10; 1 to 2 gives flip off, direction 7 and sequence 11.
                    flip = direction == 3;
                    direction = sprites[index].direction == 0 ? direction == 3 ? (byte) 4 : (byte) 5 : direction == 3 ? (byte) 6 : (byte) 7;
                    sequence = sprites[index].direction == 0 ? 10 : 11;
                }
            }
        } else {
            // Facings 0, 4 and 5 use slot 0, facings 2 and 3 use slot 2, and any other facing
            // keeps the default slot 1.
            switch (game.sprites[index].facing) {
                case 0:
                case 4:
                case 5:
                    imageSlot=0;
                    break;
                case 2:
                case 3:
                    imageSlot=2;
                    break;
            }

            switch (game.sprites[index].type()) {
                case 0:
                case 10:
                case 13:
                case 17:
                    // Facings 2 and 3 add one to the base sequence, so these types play sequence 0
                    // or 1.
                    sequence = 0 + (game.sprites[index].facing == 2 || game.sprites[index].facing == 3 ? 1 : 0);
                    break;
                case 1:
                case 14:
                    sequence = 2 + (game.sprites[index].facing == 2 || game.sprites[index].facing == 3 ? 1 : 0);

                    // Alternate actors of types 1 and 14 switch to slot 11 only when that icon
                    // sheet is loaded. Sequence 18 is used for facing 0, 19 for facing 1 and 20
                    // otherwise.
                    if (game.sprites[index].alternate && iconImages[0][11] != null) {
                        imageSlot = 11;
                        sequence = game.sprites[index].facing == 0 ? 18 : game.sprites[index].facing == 1 ? 19 : 20;
                    }
                    break;
                case 2:
                    sequence = 4;
                    break;
                case 3:
                case 19:
                    sprites[index].overlay = 1;
                    // Adding 3 and capping at 4 maps slot 0 to 3 and slots 1 and 2 to 4.
                    imageSlot = Math.min(imageSlot + 3, 4);
                    if (iconImages[1][imageSlot] != null) {
                        pairedSprite.overlay=1;
                    }

                    sequence = 7;
                    break;
                case 4:
                case 26:
                    sprites[index].overlay = 1;
                    imageSlot = Math.min(imageSlot + 3, 4);
                    if (iconImages[1][imageSlot] != null) {
                        pairedSprite.overlay=1;
                    }

                    sequence = 8;
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 11:
                    sprites[index].overlay = 1;
                    imageSlot = Math.min(imageSlot + 3, 4);
                    if (iconImages[1][imageSlot] != null) {
                        pairedSprite.overlay=1;
                    }

                    sequence = 9;
                    break;
                case 15:
                case 16:
                    sprites[index].overlay = 1;
                    imageSlot = 2;

                    if (iconImages[1][imageSlot] != null) {
                        pairedSprite.overlay=1;
                    }

                    // Type 15 plays sequence 5 and type 16 plays sequence 6, both from slot 2.
                    sequence = game.sprites[index].type() == 15 ? 5 : 6;
                    break;
                case 18:
                    // Phases 1, 2 and 3 of type 18 use slots 10, 9 and 12 with sequences 17, 16
                    // and 21. Any other phase keeps the slot chosen from facing and sequence 0.
                    if (game.sprites[index].phase == 1) {
                        sprites[index].overlay = 1;
                        imageSlot = 10;

                        if (iconImages[1][imageSlot] != null) {
                            pairedSprite.overlay = 1;
                        }

                        sequence = 17;
                    } else if (game.sprites[index].phase == 2) {
                        sprites[index].overlay = 1;
                        imageSlot = 9;

                        if (iconImages[1][imageSlot] != null) {
                            pairedSprite.overlay = 1;
                        }

                        sequence = 16;
                    } else if (game.sprites[index].phase == 3) {
                        sprites[index].overlay = 1;
                        imageSlot = 12;

                        if (iconImages[1][imageSlot] != null) {
                            pairedSprite.overlay = 1;
                        }

                        sequence = 21;
                    }
                    break;
                case 20:
                    // Type 20 forces flip on and then falls through into 21. Type 21 keeps the
                    // flip chosen from facing 3.
                    flip = true;
                case 21:
                    sprites[index].overlay = 1;
                    imageSlot = game.sprites[index].facing == 0 ? 0 : 1;

                    sequence = 12;
                    break;
                case 22:
                    sprites[index].overlay = 1;
                    // Type 22 keeps the slot chosen from facing and plays sequence 13, or 14 for
                    // facings 2 and 3.
                    sequence = 13 + (game.sprites[index].facing == 2 || game.sprites[index].facing == 3 ? 1 : 0);
                    break;
                case 23:
                case 24:
                    sprites[index].overlay = 1;
                    // Slot 8 for facing 0, slot 7 otherwise. Only type 24 is flipped.
                    imageSlot = game.sprites[index].facing == 0 ? 8 : 7;
                    flip = game.sprites[index].type() != 23;
                    sequence = 15;
                    break;
                case 25:
                    // Rewrites the game's facing to 1 in the upper half and 0 otherwise. imageSlot
                    // was already chosen from the old facing, so the change shows from the next
                    // update.
                    game.sprites[index].facing=game.sprites[index].position[2]<Game.baseSize[1]/2?(byte) 1:(byte) 0;
                    sprites[index].overlay = 1;
                    imageSlot = Math.min(imageSlot + 3, 4);
                    if (iconImages[1][imageSlot] != null) {
                        pairedSprite.overlay=1;
                    }

                    sequence = 7;
                    break;
                case 27:
                case 28:
                    sprites[index].overlay = 1;
                    // Type 27 plays sequence 18 and type 28 plays sequence 19, both from slot 10.
                    imageSlot = 10;

                    if (game.sprites[index].type() == 27) {
                        sequence = 18;
                    } else {
                        sequence = 19;
                    }
                    break;
                default:
                    break;
            }
        }

        //base animation computed : frame and image
         if (imageSet == 1) {

            // For slot 0, types 18 and 2 take flip from game.mirrored. Alternate actors of types 1
            // and 14 are configured with type −1, so update's spriteType tests do not match them.
            // All other types pass their own type and the computed flip.
            if(game.sprites[index].type()!=18&&game.sprites[index].type()!=2){
            if(game.sprites[index].alternate&&(game.sprites[index].type()==1||game.sprites[index].type()==14)) {sprites[index].configure((byte) -1, direction, iconImages[0][imageSlot], tileSizes[imageSet][imageSlot][0] * tileSizes[imageSet][imageSlot][1], flip);} else {sprites[index].configure(game.sprites[index].type(), direction, iconImages[0][imageSlot], tileSizes[imageSet][imageSlot][0] * tileSizes[imageSet][imageSlot][1], flip);}}else{sprites[index].configure(game.sprites[index].type(),direction, iconImages[0][imageSlot], tileSizes[imageSet][imageSlot][0] * tileSizes[imageSet][imageSlot][1], game.mirrored);}
            // assign paired picture
            if (iconImages[1][imageSlot] != null) {
                // The paired overlay gets the same direction, sequence and frame count as actor 0
                // and is advanced here. update advances it again only for alternate actors.
                if(game.sprites[index].alternate&&(game.sprites[index].type()==1||game.sprites[index].type()==14)){pairedSprite.configure((byte) -1, direction, iconImages[1][imageSlot], tileSizes[imageSet][imageSlot][0] * tileSizes[imageSet][imageSlot][1], flip);}else

                if(game.sprites[index].type()!=18&&game.sprites[index].type()!=2){pairedSprite.configure(game.sprites[index].type(), direction, iconImages[1][imageSlot], tileSizes[imageSet][imageSlot][0] * tileSizes[imageSet][imageSlot][1], flip);}else{pairedSprite.configure(game.sprites[index].type(), direction, iconImages[1][imageSlot], tileSizes[imageSet][imageSlot][0] * tileSizes[imageSet][imageSlot][1], game.mirrored);}
                pairedSprite.setFrames(frameSequences[imageSet][sequence]);
                pairedSprite.advance();
            } else {if(game.sprites[index].alternate){pairedSprite.spriteType=-1;}else {pairedSprite.spriteType=game.sprites[index].type();}}
            // Only actor 0 updates currentSlot, so it always holds slot 0's latest image slot.
            currentSlot=imageSlot;
        } else {
            // Set-0 actors draw from their own variant row. Type 2 flips with the opposite of
            // game.mirrored; the other types use the computed flip.
            if(game.sprites[index].type()==2){sprites[index].configure(game.sprites[index].type(), direction, characterImages[game.sprites[index].variant][imageSlot], tileSizes[imageSet][imageSlot][0] * tileSizes[imageSet][imageSlot][1], !game.mirrored);}else {sprites[index].configure(game.sprites[index].type(), direction, characterImages[game.sprites[index].variant][imageSlot], tileSizes[imageSet][imageSlot][0] * tileSizes[imageSet][imageSlot][1], flip);}
        }
        sprites[index].setFrames(frameSequences[imageSet][sequence]);

        // Actors are centred on their x position and stand on their axis-2 position; axis 1 is
        // kept in scaled form and later decides visibility.
        sprites[index].setPosition(0, scaleComponent(0,game.sprites[index].position) - sprites[index].width() / 2 - viewport.coordinate(0));
        sprites[index].setPosition(1, scaleComponent(1,game.sprites[index].position));
        sprites[index].setPosition(2, scaleComponent(2,game.sprites[index].position) - sprites[index].height() - viewport.coordinate(1));


        // Places the overlay relative to actor 0. Unflipped, x = actor x + offset. Flipped, or
        // mirrored for types 2 and 18, it is measured from the right edge. For example, with actor
        // x 50, width 40, overlay width 10 and offset 16, unflipped gives 66 and flipped gives 50
        // + 40 − 16 − 10 = 64. The y offset is added in both cases.
        if (imageSet == 1&&iconImages[1][imageSlot] != null) {
            if(game.mirrored&&(game.sprites[index].type()==2||game.sprites[index].type()==18) ){
                pairedSprite.setPosition(0,sprites[index].coordinate(0)+sprites[index].width()-pairedOffsets[currentSlot][0]-pairedSprite.width());
            } else {
                pairedSprite.setPosition(0, flip ?sprites[index].coordinate(0)+sprites[index].width()-pairedOffsets[currentSlot][0]-pairedSprite.width(): sprites[index].coordinate(0) + pairedOffsets[currentSlot][0] );
            }
            pairedSprite.setPosition(2, sprites[index].coordinate(2)+pairedOffsets[currentSlot][1]);
        }

    }

    /**
     * A state of −1 leaves size and colour unchanged. Otherwise glowSize grows by glowSteps[state]
     * and restarts at 28 once it reaches 38 or more. For state 1 the sizes run 28, 31, 34, 37, 40
     * and back to 28. The colour is the first of the state's n colours whose band, (size − 28) ≤
     * 10 × (i + 1) / n, holds the size. With two colours, 31 gives colour 0 and 37 gives colour 1,
     * while 40 matches no band and keeps the previous colour.
     */
    public final void updateGlowColor(int t,int state){
        if(state!=-1) {

            if (glowSize >= glowRange[1] || glowSize < glowRange[0]) {
                glowSize = glowRange[0];
            } else {
                glowSize += glowSteps[state];
            }

            for (int i = 0; i < Game.glowColors[state].length; i++) {
                if (glowSize - glowRange[0] <= (glowRange[1] - glowRange[0]) * (i + 1) / Game.glowColors[state].length) {

                    glowColor = Game.glowColors[state][i];

                    break;
                }
            }
        }
    }

    /**
     * Returns a new array; Java's division truncates toward zero, so {1185, −7, 400} becomes {118,
     * 0, 40}.
     */
    public final int [] scaleVector(int [] v){return new int []{ v[0]/scaleDivisors[0] , v[1]/scaleDivisors[1] , v[2]/scaleDivisors[2]};}
    /**
     * Scales one axis with the same truncation as scaleVector, without allocating.
     */
    public final int scaleComponent(int axis,int [] v){return  v[axis] /scaleDivisors[axis] ;}

    /**
     * Painting order matters. The background, lines and glow come first, then every actor, the
     * hint and the cursor. Then a second depth-sorted pass redraws them, and the cursor is drawn
     * once at its depth, guarded by cursorDrawn.
     */
    public final void paint(Graphics g) {

        // Type 18 on actor 0 marks the cursor as drawn up front, which suppresses every later
        // cursor draw in this paint. The one exception is drawBackground, which draws the cursor
        // regardless of the flag.
        cursorDrawn=false;

        if(game.sprites[0].type()==18){cursorDrawn=true;}

        // Draw background
        drawBackground(g);

        // Draw field lines
        drawBorder(g);

        // A selectedIndex of 0 gets the animated glow, an ellipse glowSize wide and half as tall,
        // centred on the actor. Any other selected actor gets a fixed 33 × 16 ellipse in the first
        // colour of state 0. If actor 0 is selected but its axis-1 value is negative, the else
        // branch tests the same actor and draws nothing.
        if(game.selectedIndex>=0) {
            if (game.sprites[0].position[1] >= 0 && game.selectedIndex == 0) {
                g.setColor(glowColor);
                g.fillArc(sprites[0].center()[0] - glowSize / 2, sprites[0].center()[1] - glowSize / 4, glowSize, glowSize / 2, 0, 360);
            } else if (game.sprites[game.selectedIndex].position[1] >= 0 ) {
                g.setColor(Game.glowColors[0][0]);
                g.fillArc(sprites[game.selectedIndex].center()[0] - (glowRange[0] + (glowRange[1] - glowRange[0]) / 2) / 2, sprites[game.selectedIndex].center()[1] - (glowRange[0] + (glowRange[1] - glowRange[0]) / 2) / 4, glowRange[0] + (glowRange[1] - glowRange[0]) / 2, (glowRange[0] + (glowRange[1] - glowRange[0]) / 2) / 2, 0, 360);
            }
        }
        // Draw game objects
        for (int i=0;i<game.drawOrder.length;i++) {
            // First pass: every actor in drawOrder is drawn with the one-argument draw, skipping
            // those off screen or with a negative axis-1 value.
            drawSprite(g, sprites[game.drawOrder[i]]);
        }

        // Draw hint sprite
        drawSprite(g,activeSide==1?sprites[sprites.length - 2]:sprites[sprites.length - 3]);
        // Draw cursor
        drawSprite(g,sprites[sprites.length - 1]);

    // The cursor can be drawn before the second pass when the player's axis-2 value is smaller
    // than the side-1 hint slot's.
    if(!cursorDrawn&&game.player.position[2]<game.slot(1).position[2]) {

        sprites[sprites.length-1].draw(g,false);
        cursorDrawn=true;
    }
        // Draw characters
        int hintDraw=0;
        // Second pass: the hint is inserted just before the first actor whose axis-2 value exceeds
        // the hint slot's, and the cursor just before the first actor deeper than the player.
        // Items with smaller axis-2 values are drawn earlier and appear behind.
        for (int i=0;i<game.drawOrder.length;i++) {

            if(hintDraw==0&&game.slot(activeSide).position[2]<game.sprites[game.drawOrder[i]].position[2]) {

                hintDraw=1;
                // The third argument compares slot 21 or 20 with 0, so with 23 actors it is false
                // and the hint never gets the overlay or hint image.
                drawSpriteWithHint(g, activeSide == 1 ? sprites[sprites.length - 2] : sprites[sprites.length - 3], activeSide == 1 ? sprites.length - 2 == 0 : sprites.length - 3 == 0);
            }

            if(!cursorDrawn&&game.player.position[2]<game.sprites[game.drawOrder[i]].position[2]) {
                sprites[sprites.length-1].draw(g,false);
                cursorDrawn=true;
            }

            drawSpriteWithHint(g, sprites[game.drawOrder[i]], game.drawOrder[i]==0);
        }

        // If no actor was deeper than the player, the cursor is drawn here once the player is at
        // or above the side-0 slot.
        if(!cursorDrawn&&game.player.position[2]<=game.slot(0).position[2]) {
            sprites[sprites.length-1].draw(g,false);
            cursorDrawn=true;
        }

        // A side-0 hint whose slot is at or beyond the last actor in drawOrder is drawn last.
        if(hintDraw==0&&activeSide==0&&game.slot(activeSide).position[2]>=game.sprites[game.drawOrder[game.drawOrder.length-1]].position[2]) {

            drawSpriteWithHint(g,sprites[sprites.length-3],sprites.length-3==0);
        }

// A player with stateCode 4 skips this draw and is left to drawBottomFill, unless drawBackground
// already drew the cursor above the field.
if(!cursorDrawn&&game.player.stateCode!=4) {
sprites[sprites.length-1].draw(g,false);
cursorDrawn=true;
}

        // Draw character status
        if(game.sprites[game.focusIndex].variant==0&&game.selectedIndex!=0) {
            // A focused variant-0 actor with a selection other than 0 shows actor 0's bubble. A
            // positive selection shows that actor's bubble. Variant 1, or mode 10, with actor 0
            // selected also shows actor 0's. drawSpeechBubble draws nothing when focusIndex is 0.
            drawSpeechBubble(g,game.focusIndex,0);
        }
        else if (game.selectedIndex>=0&&game.selectedIndex!=0) {
            drawSpeechBubble(g,game.focusIndex,game.selectedIndex);
        } else if ((game.sprites[game.focusIndex].variant==1||game.player.mode==10)&&game.selectedIndex==0) {
            drawSpeechBubble(g,game.focusIndex,0);
        }

        // Runs last so the lower banner, the remaining cursor and the black fill cover everything
        // drawn before.
        drawBottomFill(g);
    }

    /**
     * Draws only for an actor that is wholly off screen, and never when focus is 0. Actor 0 gets
     * an edge arrow from game.drawHint; other actors get the speechBubble sprite clamped onto the
     * screen.
     */
    private void drawSpeechBubble(Graphics g, int focus, int index){

        // only for sprites outside the screen
        if(focus!=0&&!isVisible(sprites[index].coordinate(0), sprites[index].coordinate(2), sprites[index].width(), sprites[index].height())){
            if(index==0) {
                // The actor's centre x is clamped to 30 px from either side and its bottom y to
                // between 33 and the height minus the font height minus 7. On a 240 px canvas, a
                // centre at 300 becomes 210 = 240 − 30 and selects the right-edge arrow.
                int bubbleX = sprites[index].coordinate(0) + sprites[index].width() / 2 < 30 ? 30 : sprites[index].coordinate(0) + sprites[index].width() / 2 >= canvas.getWidth() - 30 ? canvas.getWidth() - 30 : sprites[index].coordinate(0) + sprites[index].width() / 2;
                int bubbleY = sprites[index].coordinate(2) + sprites[index].height() < 33 ? 33 : sprites[index].coordinate(2) + sprites[index].height() >= canvas.getHeight() - Fonts.get(0).height() - 7 ? canvas.getHeight() - Fonts.get(0).height() - 7 : sprites[index].coordinate(2) + sprites[index].height();

                // The edges are tested in the order right, left, bottom, top, so a corner shows
                // only the first match. The right arrow is kept at least 30 px below the HUD's
                // lower edge (hudBounds[1] + hudBounds[3]).
                if (bubbleX ==  canvas.getWidth()- 30) {
                    game.drawHint(g, canvas.getWidth(),Math.max(bubbleY,Game.hudBounds[1]+Game.hudBounds[3]+30),(byte)2);
                }
                else if (bubbleX == 30) {
                    game.drawHint(g, 0,bubbleY,(byte)-2);
                }else if(bubbleY==canvas.getHeight()-Fonts.get(0).height()-7){
                    game.drawHint(g,bubbleX,canvas.getHeight()-Fonts.get(0).height()-5,(byte)1);
                }else if(bubbleY==33) {
                    game.drawHint(g,Math.min(bubbleX,Game.hudBounds[0]-7),26,(byte)-1);
                }
            }else {

                // The left edge is the centre minus half the bubble width, clamped at 0. At the
                // right, the centre is compared with width − bubble width. With a 240 px canvas
                // and a 60 px bubble, a centre of 200 gives 180 and a centre of 170 gives 140.
                int bubbleX=sprites[index].coordinate(0)+sprites[index].width()/2-speechBubble.width/2<0?0:sprites[index].coordinate(0)+sprites[index].width()/2>=canvas.getWidth()-speechBubble.width?canvas.getWidth()-speechBubble.width:sprites[index].coordinate(0)+sprites[index].width()/2 - speechBubble.width/2;
                // A bottom above 26 clamps to 26 and a bottom past the lower limit clamps to it.
                // Otherwise the bubble is centred vertically on the actor's bottom edge.
                int bubbleY=sprites[index].coordinate(2)+sprites[index].height()<26?26:sprites[index].coordinate(2)+sprites[index].height()>=canvas.getHeight()-Fonts.get(0).height()-speechBubble.height-5?canvas.getHeight()-Fonts.get(0).height()-speechBubble.height-5:sprites[index].coordinate(2)+sprites[index].height()-speechBubble.height/2;
                if(bubbleCounter>=2){bubbleCounter=0;}else{bubbleCounter++;}
                // Mirroring is reset on each draw and turned on only at the right edge.
                speechBubble.setMirrored(false);
                // Each edge keeps the current frame if it is already in that edge's group and
                // otherwise sets its own frame. When neither coordinate is on an edge, nothing
                // moves the bubble, so it is drawn where the last move left it.
                if(bubbleX==0) {
                    if(speechBubble.frame!=0&&speechBubble.frame!=1&&speechBubble.frame!=2){speechBubble.setFrame(0);}
                    speechBubble.moveTo(bubbleX,bubbleY);
                }
                else if(bubbleX==canvas.getWidth()-speechBubble.width) {
                    if(speechBubble.frame!=0&&speechBubble.frame!=1&&speechBubble.frame!=2){speechBubble.setFrame(0);}
                    speechBubble.setMirrored(true);
                    speechBubble.moveTo(bubbleX,bubbleY);
                } else if(bubbleY==26) {
                    if(speechBubble.frame!=3&&speechBubble.frame!=4&&speechBubble.frame!=5){speechBubble.setFrame(1);}
                    speechBubble.moveTo(bubbleX,bubbleY);
                } else if(bubbleY==canvas.getHeight()-Fonts.get(0).height()-speechBubble.height-5) {
                    if(speechBubble.frame!=6&&speechBubble.frame!=7&&speechBubble.frame!=8){speechBubble.setFrame(2);}
                    speechBubble.moveTo(bubbleX,bubbleY);
                }

                speechBubble.draw(g);
            }

        }

    }


    private void drawBackground(Graphics g) {

        // Draw background stripes
        int visibleStripe = Math.max(viewport.coordinate(1) / stripeHeight, 0);
        // Finds the first stripe at or above the top of the screen. With a stripe height of 10 and
        // camera y 25, that is stripe 2 at offset −5. With camera y −25 the index clamps to 0 at
        // offset 25, and the loop below steps up to −5 with index 3. Counting up rather than down
        // keeps the same parity, so the colours still alternate correctly.
        int offset = stripeHeight * visibleStripe - viewport.coordinate(1);
        while (offset > 0) {
            offset -= stripeHeight;
            visibleStripe++;
        }
        // Fills stripes down to the bottom edge of the canvas; fillClipped trims the first and
        // last stripe.
        while (offset < canvas.getHeight()) {
            g.setColor(stripeColors[visibleStripe % 2]);
            fillClipped(g, 0, offset, canvas.getWidth(), stripeHeight);
            offset += stripeHeight;
            visibleStripe++;
        }

        // Draw upper land backgrounds
        if (viewport.coordinate(1) < -worldOffset[1]) {

            // The upper land repeats in periods of two narrow pieces plus one wide piece. With
            // widths 50 and 100 the period is 200, so camera x 300 starts at period (300 + 118) /
            // 200 = 2, at screen x 2 × 200 − 300 − 118 = −18. The bottom of the land lies 40 px
            // above the field.
            visibleStripe = Math.max((viewport.coordinate(0) + worldOffset[0]) / (backgroundStrips[0].width * 2 + backgroundStrips[2].width), 0);
            offset = (backgroundStrips[0].width * 2 + backgroundStrips[2].width) * visibleStripe - viewport.coordinate(0) -worldOffset[0];
            // Screen pixels left before the right end of the right margin, at world x fieldSize[0]
            // + 118. Each piece subtracts its width, and the last piece is clipped to what
            // remains.
            int endWidth =  fieldSize[0] + worldOffset[0] - viewport.coordinate(0)-offset;
            while (offset < canvas.getWidth() && endWidth > 0) {
                if (endWidth > 0) { // left
                    drawImageStrip(g,offset, -worldOffset[1] - backgroundStrips[0].height - viewport.coordinate(1), backgroundStrips[0], visibleStripe, 0, endWidth);
                    offset += backgroundStrips[0].width;
                    endWidth -= backgroundStrips[0].width;
                }
                if (endWidth > 0) { // mid
                    backgroundStrips[2].moveTo(offset, -worldOffset[1] - backgroundStrips[0].height - viewport.coordinate(1));
                    if (endWidth > backgroundStrips[2].width) {
                        backgroundStrips[2].draw(g);
                    } else {
                        backgroundStrips[2].drawClipped(g, 0, 0, endWidth, backgroundStrips[2].height);
                    }
                    offset += backgroundStrips[2].width;
                    endWidth -= backgroundStrips[2].width;
                }
                if (endWidth > 0) { // right
                    drawImageStrip(g,offset, -worldOffset[1] - backgroundStrips[0].height - viewport.coordinate(1), backgroundStrips[0], visibleStripe, 1, endWidth);
                    offset += backgroundStrips[0].width;
                    endWidth -= backgroundStrips[0].width;
                }
                visibleStripe++;
            }
        }


        // A player above the field (negative axis 2) with stateCode 4 gets the cursor drawn here,
        // under the banner and all the actors.
        if(game.player.position[2]<0&&game.player.stateCode==4){
            sprites[sprites.length - 1].draw(g,false);
            cursorDrawn=true;

        }

        // The top banner is needed only when the camera shows space above the field.
        if (viewport.coordinate(1) < 0) {
            drawBanner(g, true);
        }

        // Draw sidebar borders
        if (viewport.coordinate(0)    < -worldOffset[0] + backgroundStrips[1].width || viewport.coordinate(0)    + canvas.getWidth() > fieldSize[0] + worldOffset[0] - backgroundStrips[1].width  - viewport.coordinate(0)) {
            // Side borders repeat at a pitch of border height minus narrow-piece height, so
            // consecutive tiles overlap by the narrow piece's height. The first tile is found from
            // the camera y measured from the top of the upper land. Frame 0 is drawn on the left;
            // when both sides are in view, only the left border is drawn.
            visibleStripe = Math.max((viewport.coordinate(1) + worldOffset[1] + backgroundStrips[0].height) / (backgroundStrips[1].height - backgroundStrips[0].height), 0);
            offset = (backgroundStrips[1].height - backgroundStrips[0].height) * visibleStripe - viewport.coordinate(1) - worldOffset[1]- backgroundStrips[0].height;
            if ( viewport.coordinate(0) < -worldOffset[0] + backgroundStrips[1].width) {
                backgroundStrips[1].setFrame(0);
            }else{backgroundStrips[1].setFrame(1);}


            while (offset < canvas.getHeight()) {

                if (viewport.coordinate(0) < -worldOffset[0] + backgroundStrips[1].width) {
                    backgroundStrips[1].moveTo( -worldOffset[0] - viewport.coordinate(0), offset);
                }else {backgroundStrips[1].moveTo( fieldSize[0] + worldOffset[0] - backgroundStrips[1].width - viewport.coordinate(0), offset);}

                // The last tile is clipped so that it stops 40 px below the field, at fieldSize[1]
                // + worldOffset[1].
                if((offset+(backgroundStrips[1].height-backgroundStrips[0].height))>(fieldSize[1]  +worldOffset[1] -viewport.coordinate(1))){
                    backgroundStrips[1].drawClipped(g,0,0,backgroundStrips[1].width,(fieldSize[1]+worldOffset[1])-viewport.coordinate(1)-offset);
                }else{backgroundStrips[1].draw(g);}



                offset += (backgroundStrips[1].height-backgroundStrips[0].height);
            }
        }
    }

    /**
     * Draws the piece at (x, y), clipped to widthLeft when less than its full width remains.
     */
    private void drawImageStrip(Graphics g,int x, int y, Sprite asset, int index, int lateralOffset, int widthLeft){
        asset.moveTo(x,y);
        if (widthLeft < asset.width) {
            asset.drawClipped(g, 0, 0, widthLeft, asset.height);
        } else {
            asset.draw(g);
        }
    }

    /**
     * Draws the field markings
     */
    private void drawBorder(Graphics g){

        // All field markings are 3 px wide white lines drawn with fillClipped, or 1 px arcs
        // repeated for thickness.
        g.setColor(0xffffff);

        // left
        fillClipped(g,-viewport.coordinate(0),-viewport.coordinate(1),3,fieldSize[1]);
        // right
        fillClipped(g,fieldSize[0]-3-viewport.coordinate(0),-viewport.coordinate(1),3,fieldSize[1]);
        // upper line
        fillClipped(g,-viewport.coordinate(0),-viewport.coordinate(1),fieldSize[0],3);
        // lower line
        fillClipped(g,-viewport.coordinate(0),fieldSize[1]-3-viewport.coordinate(1),fieldSize[0],3);
        // internal line
        fillClipped(g,-viewport.coordinate(0),fieldSize[1]/2-1-viewport.coordinate(1),fieldSize[0],3);
        // drawBox takes left, right, top of the sides, y of the joining line, line length and side
        // height. For a 400 × 600 field, the small upper box runs from x 150 to 250 and is 30 px
        // deep with its line at y 29. The large box runs from 90 to 310, 220 px wide and 90 deep.
        drawBox(g,fieldSize[0]*3/8,fieldSize[0]*5/8,1,fieldSize[1]/20-1,fieldSize[0]/4,fieldSize[1]/20);
        // The lower boxes repeat the upper ones with their sides ending at the bottom line and the
        // joining line above them.
        drawBox(g,fieldSize[0]*3/8,fieldSize[0]*5/8,fieldSize[1]-fieldSize[1]/20-1,fieldSize[1]-fieldSize[1]/20-1,fieldSize[0]/4,fieldSize[1]/20);
        drawBox(g,fieldSize[0]*9/40,fieldSize[0]*31/40,1,fieldSize[1]*3/20-1,fieldSize[0]*11/20,fieldSize[1]*3/20);
        drawBox(g,fieldSize[0]*9/40,fieldSize[0]*31/40,fieldSize[1]-fieldSize[1]*3/20-1,fieldSize[1]-fieldSize[1]*3/20-1,fieldSize[0]*11/20,fieldSize[1]*3/20);

        // Draw arcs in front of the boxes
        if(viewport.coordinate(0)+canvas.getWidth()>=fieldSize[0]*3/8-1&&viewport.coordinate(0)<fieldSize[0]*5/8+1){
            // The arcs belong to an ellipse of radii W/8 and H/12 centred on the box axis. The
            // upper arc spans 217° to 323°, the lower part of its ellipse, drawn twice one pixel
            // apart. The lower arc uses 37° to 143°. Because of the else, only one arc is tested
            // per frame, and the upper one wins.
            if(viewport.coordinate(1)+canvas.getHeight()>=fieldSize[1]*9/60-1&&viewport.coordinate(1)<fieldSize[1]*11/60+1){
                for(int i=-1;i<1;i++){g.drawArc(fieldSize[0]/2-fieldSize[0]/8-viewport.coordinate(0),fieldSize[1]/60-viewport.coordinate(1)-i,fieldSize[0]/8*2,fieldSize[1]/12*2,217,106);}
            }else
            if(viewport.coordinate(1)+canvas.getHeight()>=fieldSize[1]*49/60-1&&viewport.coordinate(1)<fieldSize[1]*51/60+1){
                for(int i=-1;i<1;i++){g.drawArc(fieldSize[0]/2-fieldSize[0]/8-viewport.coordinate(0)-i,fieldSize[1]*49/60-viewport.coordinate(1)-i,(fieldSize[0]/8+i)*2,(fieldSize[1]/12+i)*2,37,106);}
            }
        }




        // Draw spots
        if(viewport.coordinate(0)+canvas.getWidth()>=fieldSize[0]/2-3&&viewport.coordinate(0)<fieldSize[0]/2+3){
            // Two 6 px filled spots on the centre line, at 1/10 and 9/10 of the field height, each
            // drawn only when its square is in view.
            if(viewport.coordinate(1)+canvas.getHeight()>=fieldSize[1]/10-3&&viewport.coordinate(1)<fieldSize[1]/10+3) {
                g.fillArc(fieldSize[0]/2-3-viewport.coordinate(0),fieldSize[1]/10-3-viewport.coordinate(1),6,6,0,360);
            }

            if(viewport.coordinate(1)+canvas.getHeight()>=fieldSize[1]*9/10-3&&viewport.coordinate(1)<fieldSize[1]*9/10+3) {
                g.fillArc(fieldSize[0]/2-3-viewport.coordinate(0),fieldSize[1]*9/10-3-viewport.coordinate(1),6,6,0,360);
            }
        }
        // Draw center circle
        if(viewport.coordinate(1)+canvas.getHeight()>=fieldSize[1]/2-fieldSize[1]/12-1&&viewport.coordinate(1)<fieldSize[1]/2+fieldSize[1]/12+1){
            if(viewport.coordinate(0)+canvas.getWidth()>=fieldSize[0]/2-fieldSize[0]/8-1&&viewport.coordinate(0)<fieldSize[0]/2+fieldSize[0]/8+1){
                // Three concentric ellipses, each 1 px larger than the last, make a 3 px ring of
                // radii W/8 and H/12 around the field centre.
                for(int i=0;i<3;i++){g.drawArc(fieldSize[0]/2-fieldSize[0]/8-viewport.coordinate(0)-i,fieldSize[1]/2-fieldSize[1]/12-viewport.coordinate(1)-i,(fieldSize[0]/8+i)*2,(fieldSize[1]/12+i)*2,0,360);}
            }
        }
        // Draw round corners
        //left upper corner
        if((viewport.coordinate(1)    +canvas.getHeight())>=0&&viewport.coordinate(1)<fieldSize[1]/90+1&&(viewport.coordinate(0)+canvas.getWidth())>=0&&viewport.coordinate(0)<fieldSize[0]/60+1){
            // Each corner draws a quarter of an ellipse of radii W/60 and H/90 centred on the
            // corner, three rings thick. The 90° sweep faces into the field, for example 270° to
            // 360° at the upper left.
            for(int i=0;i<3;i++){g.drawArc(-fieldSize[0]/60-viewport.coordinate(0)-i+1,-fieldSize[1]/90-viewport.coordinate(1)-i+1,(fieldSize[0]/60+i)*2,(fieldSize[1]/90+i)*2,270,90);}
        }
        //right upper corner
        if((viewport.coordinate(1)    +canvas.getHeight())>=0&&viewport.coordinate(1)<fieldSize[1]/90+1&&(viewport.coordinate(0)+canvas.getWidth())>=fieldSize[0]-fieldSize[0]/60-1&&viewport.coordinate(0)<fieldSize[0]){
            for(int i=0;i<3;i++){g.drawArc(fieldSize[0]-fieldSize[0]/60-viewport.coordinate(0)-i-1,-fieldSize[1]/90-viewport.coordinate(1)-i+1,(fieldSize[0]/60+i)*2,(fieldSize[1]/90+i)*2,180,90);}
        }
        //right lower corner
        if((viewport.coordinate(1)    +canvas.getHeight())>=fieldSize[1]-fieldSize[1]/90-1&&viewport.coordinate(1)<fieldSize[1]&&(viewport.coordinate(0)+canvas.getWidth())>=fieldSize[0]-fieldSize[0]/60-1&&viewport.coordinate(0)<fieldSize[0]){
            for(int i=0;i<3;i++){g.drawArc(fieldSize[0]-fieldSize[0]/60-viewport.coordinate(0)-i-1,fieldSize[1]-fieldSize[1]/90-viewport.coordinate(1)-i-1,(fieldSize[0]/60+i)*2,(fieldSize[1]/90+i)*2,90,90);}
        }
        //left lower corner
        if((viewport.coordinate(1)    +canvas.getHeight())>=fieldSize[1]-fieldSize[1]/90-1&&viewport.coordinate(1)<fieldSize[1]&&(viewport.coordinate(0)+canvas.getWidth())>=0&&viewport.coordinate(0)<fieldSize[0]/60+1){
            for(int i=0;i<3;i++){g.drawArc(-fieldSize[0]/60-viewport.coordinate(0)-i+1,fieldSize[1]-fieldSize[1]/90-viewport.coordinate(1)-i-1,(fieldSize[0]/60+i)*2,(fieldSize[1]/90+i)*2,0,90);}
        }

    }

    /**
     * Draws a box outline: two vertical lines joined by a horizontal one
     */
    private void drawBox(Graphics g,int left,int right,int sidesTop,int lineY,int lineWidth,int sidesHeight){
        //left
        fillClipped(g,left-1-viewport.coordinate(0),sidesTop-viewport.coordinate(1),3,sidesHeight+1);
        //horizontal
        fillClipped(g,left-viewport.coordinate(0),lineY-viewport.coordinate(1),lineWidth,3);
        //right
        fillClipped(g,right-1-viewport.coordinate(0),sidesTop-viewport.coordinate(1),3,sidesHeight+1);
    }

    /**
     * Draws the lower banner, any cursor still pending, then a black band below the lower margin.
     */
    private void drawBottomFill(Graphics g){

        // The lower banner is drawn once the screen reaches within 100 px of the field's end,
        // since it hangs 100 px up from that end.
        if((viewport.coordinate(1)+canvas.getHeight()) > fieldSize[1]-100){
            drawBanner(g,false);
        }

      if(!cursorDrawn) {sprites[sprites.length-1].draw(g,false);}

        // Fill the area below the field
        if((viewport.coordinate(1)+canvas.getHeight()) > fieldSize[1]+worldOffset[1]-backgroundStrips[2].height){
          // The band runs from the left margin to the right margin, fieldSize[0] + 236 px in all;
          // a 400 px field gives 636. It starts at the outer edge of the lower margin and is as
          // tall as the wide top piece.
          int offset=-viewport.coordinate(0)-worldOffset[0];
          int endWidth=fieldSize[0]+worldOffset[0]-viewport.coordinate(0)-offset;

          g.setColor(0x000000);
          g.fillRect(offset,  fieldSize[1]+worldOffset[1]-viewport.coordinate(1), endWidth, backgroundStrips[2].height);
        }



    }

    private void drawBanner(Graphics g, boolean top){

        // The top banner ends exactly at the field's upper edge. The lower banner starts 100 px
        // above the field's lower end. Both are centred on the field horizontally.
        int posY=top?0:fieldSize[1];
        int above=top?bannerImage.height:100;

        // The visibility test uses the same position the banner is then moved to, so an off-screen
        // banner is neither moved nor given a new frame.
        if (isVisible((fieldSize[0] - bannerImage.width) / 2- viewport.coordinate(0), posY - above -viewport.coordinate(1), bannerImage.width, bannerImage.height)) {

            bannerImage.setFrame(top?0:1);

            bannerImage.moveTo((fieldSize[0] - bannerImage.width) / 2- viewport.coordinate(0), posY - above -viewport.coordinate(1));
            bannerImage.draw(g);
        }
    }

    /**
     * Fills a rectangle clipped to the screen
     */
    private void fillClipped(Graphics g,int x,int y,int w,int h){

        // Clamps the rectangle to the canvas and skips it when nothing is left. For example, x −5
        // with width 3 gives width −2, and nothing is drawn.
        if(x<0){w+=x;x=0;}
        if(y<0){h+=y;y=0;}
        if(x+w>canvas.getWidth()){w=canvas.getWidth()-x;}
        if(y+h>canvas.getHeight()){h=canvas.getHeight()-y;}
        if(w<=0){return;}
        if(h<=0){return;}

        g.fillRect(x,y,w,h);

    }
    /**
     * Fills every image table and sets the camera's bottomLimit. The constructor must create
     * viewport before this runs, and game.variants and game.sideKeys must already be set.
     */
    private void loadImages() {

        characterImages = new Sprite[game.variants.length][characterNames.length];

        // Each named slot is loaded once per variant with that variant's value as the last
        // argument. An empty name writes null to rows 0 and 1, so at least two variants are
        // required.
        for(int i=0;i<characterNames.length;i++) {if(characterNames[i].equals("")){characterImages[0][i]=null;characterImages[1][i]=null;}else{for(int t=0;t<game.variants.length;t++) {characterImages[t][i]=canvas.loadSprite(characterNames[i], ".png", tileSizes[0][i][0], tileSizes[0][i][1],game.variants[t]);}}}

        // Sized from row 0, so both icon rows have 13 slots and slots 9 and above have no paired
        // image.
        iconImages = new Sprite[2][iconNames[0].length];// icon, paired icon
        for (int i = 0; i < iconNames[0].length; i++) {
            if (iconNames[0][i].equals("")) {
                iconImages[0][i]=null;
                iconImages[1][i]=null;
            } else {
                if (i < characterNames.length) {
                    // Slots whose names match share the variant-0 character sheet object instead
                    // of loading it again.
                    if (characterNames[i].equals(iconNames[0][i])) {
                            iconImages[0][i]=characterImages[0][i];
                    } else {
                        iconImages[0][i]=canvas.loadSprite(iconNames[0][i], ".png", tileSizes[1][i][0], tileSizes[1][i][1],game.variants[0]);
                    }
                } else {
                    iconImages[0][i]=canvas.loadSprite(iconNames[0][i], ".png", tileSizes[1][i][0], tileSizes[1][i][1],game.variants[0]);
                }

                if(i<iconNames[1].length){
                    // Paired sheets are loaded without the variant argument that the main sheets
                    // receive.
                    iconImages[1][i] = canvas.loadSprite(iconNames[1][i], ".png", tileSizes[1][i][0],tileSizes[1][i][1]);
                }else{
                    iconImages[1][i]= null;
                }
            }
        }
        // One row per side key with a name from selectorNames[side]; selectorNames has two rows,
        // so game.sideKeys can hold at most two entries.
        selectorImages = new Sprite[game.sideKeys.length][selectorNames[0].length];
        for (int i = 0; i < selectorNames[0].length; i++) {
            for (int side = 0; side < game.sideKeys.length; side++) {
                selectorImages[side][i] = canvas.loadSprite(selectorNames[side][i], ".png", selectorSize[0], selectorSize[1],game.sideKeys[side]);
            }
        }

        cursorMarker = canvas.loadSprite("418", ".png");
        cursorImage = canvas.loadSprite("420", ".png", cursorSize[0], cursorSize[1]);
        markerImage = canvas.loadSprite("419", ".png");

        // With worldOffset[1] = 40 this evaluates to −40 − 40 − 80 − 26 + 2 = −184.
        viewport.bottomLimit =  -worldOffset[1] - 40 - 80 - 26 + 2;

        backgroundStrips = new Sprite[3];
        backgroundStrips[0] = canvas.loadSprite("402", ".png");
        // The side border sheet is split into 2 frames across, the banner into 2 down and the
        // speech bubble into 3 down.
        backgroundStrips[1] = canvas.loadSprite("403", ".png",2,1);
        backgroundStrips[2] = canvas.loadSprite("401", ".png");
        bannerImage = canvas.loadSprite("400", ".png",1,2);
        speechBubble=canvas.loadSprite("421", ".png",1,3);

        hintImage=canvas.loadSprite("mn", ".png");

    }

    /**
     * Used in the depth-sorted pass. It draws with the two-argument draw and, for actor 0, adds
     * the paired overlay when the current slot has one, then the hint image centred above the
     * actor's top edge.
     */
    private void drawSpriteWithHint(Graphics g, Actor sprite, boolean slotZero) {

        if (isVisible(sprite.coordinate(0), sprite.coordinate(2), sprite.width(), sprite.height())) {

            if (sprite.coordinate(1) >= 0) {
                sprite.draw(g,false);


                if(slotZero){
                    if (iconImages[1][currentSlot] != null) {
                        pairedSprite.draw(g,false);
                    }

                    hintImage.moveTo(sprite.coordinate(0) + sprite.width() / 2 - hintImage.width / 2, sprite.coordinate(2) - hintImage.height);
                    hintImage.draw(g);
                }

            }
        }

    }


    /**
     * Used for the first, unsorted pass and for the hint and cursor before the depth pass. It
     * draws with the one-argument draw and skips actors off screen or with a negative axis-1
     * value.
     */
    private void drawSprite(Graphics g, Actor sprite) {

        if (isVisible(sprite.coordinate(0), sprite.coordinate(2), sprite.width(), sprite.height())) {

            if (sprite.coordinate(1) >= 0) {

                sprite.draw(g);
            }
        }
    }



    /**
     * True when the rectangle overlaps the canvas by at least one pixel on each axis. For example,
     * left −30 with width 20 leaves width −10, so it returns false.
     */
    private boolean isVisible(int left, int top, int width, int height) {

        if(left<0){width+=left;left=0;}
        if(top<0){height+=top;top=0;}
        if((left+width)>canvas.getWidth()){width=canvas.getWidth()-left;}
        if((top+height)>canvas.getHeight()){height=canvas.getHeight()-top;}
        if(width<=0){return false;}
        if(height<=0){return false;}
        return true;
    }

}
