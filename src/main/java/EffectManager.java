/*
 * Runs short-lived combat effects in two pools: up to 16 projectile slots kept in parallel arrays,
 * and up to 20 particle groups sharing a ring of 100 particles. Each frame, updateAll moves every
 * occupied slot by its kind: straight flight in sub-steps, homing flight, or a gravity arc with a
 * fuse. It then resolves hits on tiles and actors and ages the particles. Impacts spawn particle
 * groups, deal area damage through applyRadialForce and can break terrain; breakTile's debris
 * group can later trigger more breaks. Drawing walks orderList and groupOrder, both sorted by
 * descending y, using cursors that only reset rewinds. Height, facing, target or spawn tick, and
 * vertical speed share one int per slot. tempX, tempY, targetRow and targetCol carry results from
 * the method that writes them to the one that reads them right after.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EffectManager {

    /**
     * Attack power for actions 0 to 6; when non-null, addEffect takes the power from here instead
     * of its power argument.
     */
    public static byte[] weaponPowers;

    /**
     * loadImages fills these. effectFrames holds 8 images that alternate between the drip sprite
     * and one extra loaded image. animFrames holds the two frames that kind-128 particles flip
     * between. captureIcons holds the single icon raised over a captured actor.
     */
    public Image[] effectFrames, animFrames, captureIcons;

    // particle and group capacities
    private static final int MAX_PARTICLES = 100;
    /**
     * A group that cannot get a free group slot or a free particle range is simply not created.
     */
    private static final int MAX_GROUPS = 20;
    /**
     * Slot count; slot indices are stored in byte arrays, so they must stay below 128.
     */
    private static final int ORDER_SIZE = 16;

    // fixed-point shift of particle positions
    private static final int FP_SHIFT = 4;

    // terrain property flags read from TileMapView.tileFlags per tile
    private static final int TERRAIN_TYPE_MASK = 0x60;
    /**
     * TERRAIN_TYPE_MASK keeps two bits, so a tile's type is 0, water (0x20), fire (0x40) or both
     * bits set.
     */
    private static final int TERRAIN_TYPE_WATER = 0x20;
    /**
     * A tile with this bit can be removed by classifyMove hits, explodeSlot and triggerNeighbors.
     */
    private static final int TERRAIN_DESTRUCTIBLE = 0x10;
    private static final int TERRAIN_TYPE_FIRE = 0x40;

    // indices into GameScreen.images for effect sprites
    private static final int IMG_PROJECTILE_ARROW = 18;
    private static final int IMG_PROJECTILE_BOLT = 19;
    private static final int IMG_PARTICLE_SPARK = 20;
    private static final int IMG_EXPLOSION_RING = 21;
    private static final int IMG_FLASH_RING = 22;
    private static final int IMG_DAMAGE_FLASH = 23;
    private static final int IMG_TILE_FADE = 24;
    private static final int IMG_DEATH_ANIM = 25;
    private static final int IMG_SPIN_EFFECT = 26;
    private static final int IMG_HEAL_EFFECT = 27;
    private static final int IMG_FIRE_EFFECT = 28;
    private static final int IMG_TILE_DRIP = 29;
    private static final int IMG_DOOR_ANIM = 30;
    private static final int IMG_KNOCKBACK = 31;

    // effect kinds
    private static final int ACT_MOVE = 0;
    private static final int ACT_HIT = 2;
    private static final int ACT_ATTACK = 3;
    private static final int ACT_FLY = 4;
    private static final int ACT_PUSH = 6;
    private static final int ACT_BOMB = 12;

    // bit layout of a slot's flags
    private static final int FLAG_Y_BIT = 0;            // height above ground, 9 bits
    /**
     * Nine bits give heights from 0 to 511; setBits clamps larger values to 511.
     */
    private static final int FLAG_Y_BITS = 9;
    /**
     * Read as a signed actor index for kind 4 (where -1 means no target), as the last damaged
     * actor for kind 3, and as the 7-bit spawn tick for kinds 9 and 12.
     */
    private static final int FLAG_OWNER_BIT = 16;       // target actor or spawn tick, 7 bits
    private static final int FLAG_OWNER_BITS = 7;
    /**
     * These bits reach bit 31, the int sign bit, which is why getBits shifts with >>> and decodes
     * the sign itself.
     */
    private static final int FLAG_GRAVITY_BIT = 23;     // signed vertical speed, 9 bits
    private static final int FLAG_GRAVITY_BITS = 9;
    /**
     * Bit 9 sits between the height and owner fields, so field writes through setBits never touch
     * it.
     */
    private static final int DIR_RIGHT = 0x200;         // facing right
    private static final int PROPS_HITS_ACTORS = 0x800; // hits any actor instead of only the player
    private static final int PROPS_DAMAGE = 0x1000;     // currently overlapping a target

    // results of classifyMove
    private static final int HIT_NONE = 0;
    private static final int HIT_WALL = 1;
    private static final int HIT_TILE = 2;

    // ---- slot data (capacity = ORDER_SIZE) ----
    private byte[] orderList;    // sorted draw order, -1 terminated
    /**
     * -1 marks a free slot; findFreeSlot and updateAll test for it.
     */
    private byte[] kinds;
    /**
     * Ground position in map units; ys is also the draw sort key when a slot is inserted into
     * orderList.
     */
    private int[]  xs, ys;
    /**
     * Layout is given by the FLAG_ constants; updated in place by updateSlot, trackTarget,
     * tryAttack and moveSlot.
     */
    private int[]  flags;           // bit-packed state
    /**
     * Damage passed to takeDamage on a direct hit and used as the power of explodeSlot's area
     * damage.
     */
    private byte[] powers;          // attack power per slot

    // shared working variables
    private int tempX, tempY;
    /**
     * Index of the slot handed out last; findFreeSlot starts searching just after it, so slots are
     * reused round-robin.
     */
    private int nextSlot;
    private int capacity;

    // draw cursors
    private int drawCursor, drawIndex;

    // model references
    private static GameScreen game;
    /**
     * Tile of the last HIT_TILE result from classifyMove, read straight afterwards by breakTile in
     * applyAction and steerSlot.
     */
    private int targetRow, targetCol;
    /**
     * Becomes true only after loadImages has built every frame array.
     */
    public boolean ready = false;

    // cleared when a particle group is added, set again when the last one is removed
    public static boolean idle;

    // ---- particle pool (pre-allocated, reused across groups) ----
    private byte[]  particleGroup;                      // owning group per particle
    /**
     * Positions are relative to the group's origin in 1/16 pixels (FP_SHIFT 4); for example, 48
     * means 3 pixels.
     */
    private short[] particleX, particleY;               // fixed-point positions
    private byte[]  particleVelX, particleVelY;         // fixed-point velocities
    /**
     * A particle is alive while this is above 0; updateParticles counts it down once per update.
     */
    private byte[]  particleFrames;                     // remaining lifetime per particle
    private short[] groupKind;                          // particle group type
    /**
     * For bouncing groups, the particle y (fixed-point) past which velocity is reversed.
     */
    private short[] groupParam;                         // behavior parameter
    private int[]   groupSeed;
    private Image[][] groupImages;                      // optional sprite array
    private int[]   groupX, groupY;                     // emission origin
    /**
     * Start of a group's particle range. The range may run past index 99, and every reader maps
     * indices of 100 and above back by subtracting 100.
     */
    private int[]   groupStart;                         // first particle index
    private int[]   groupLength;                        // particle count per group
    private byte[]  groupOrder;                         // sorted render order per group
    /**
     * Bump cursor over the ring of 100 particles; allocateParticles advances it and wraps it at
     * 100.
     */
    private int     particleCursor;                     // next free particle index in pool

    /**
     * Shared source of the random bits used by initParticles to spread particle velocities and
     * lifetimes.
     */
    public static Random random = new Random();

    /**
     * Starts with an empty draw order and particle pool and marks the particle system idle; images
     * still need loadImages.
     */
    public EffectManager(GameScreen model) {
        orderList = new byte[ORDER_SIZE];
        for (int i = ORDER_SIZE - 1; i >= 0; i--)
            orderList[i] = -1;
        kinds = new byte[ORDER_SIZE];
        xs = new int[ORDER_SIZE];
        ys = new int[ORDER_SIZE];
        flags = new int[ORDER_SIZE];
        powers = new byte[ORDER_SIZE];
        game = model;
        capacity = ORDER_SIZE;
        initArrays();
        idle = true;
    }

    /**
     * Reads records in a fixed order from one resource: 14 sprites into GameScreen.images 18 to
     * 31, then one extra effect image, then the two animation frames. Reordering the reads changes
     * which picture each index holds. Each record is decoded using reader.buffer.length as its
     * length.
     */
    public void loadImages() {
        ResourceReader reader = new ResourceReader("/res/aC");
        // The IMG_ constants index into this range.
        for (int i = 18; i <= 31; i++) {
            GameScreen.images[i] = Image.createImage(reader.readRecord(), 0, reader.buffer.length);
            System.gc();
        }

        captureIcons = new Image[1];
        captureIcons[0] = GameScreen.images[IMG_KNOCKBACK];

        effectFrames = new Image[8];

        // With a single extra image, idx wraps back to 0 every time, so all four odd entries of
        // effectFrames get the same picture.
        Image[] tempImages = new Image[1];
        for (int i = 0; i < tempImages.length; i++) {
            tempImages[i] = Image.createImage(reader.readRecord(), 0, reader.buffer.length);
        }
        int idx = 0;
        // Even entries are the drip sprite and odd entries the extra image: k = 2 fills indices 4
        // and 5.
        for (int k = 0; k < 4; k++) {
            effectFrames[k << 1] = GameScreen.images[IMG_TILE_DRIP];
            effectFrames[(k << 1) + 1] = tempImages[idx++];
            idx %= tempImages.length;
        }
        // drawParticles picks between these two using a particle's vertical velocity (0 or 1) as
        // the frame number.
        animFrames = new Image[2];
        for (int i = 0; i < animFrames.length; i++) {
            animFrames[i] = Image.createImage(reader.readRecord(), 0, reader.buffer.length);
        }
        reader.close();
        ready = true;
    }

    /**
     * Advances every occupied slot from index 15 down to 0, then the particles. Kinds 9 and 12
     * follow a gravity arc here, kind 4 homes through steerSlot, kind 8 does not move, and every
     * other kind flies straight through moveSlot. time scales each movement step.
     */
    public void updateAll(int time, TileMapView tileModel) {
        for (int idx = ORDER_SIZE - 1; idx >= 0; idx--) {
            byte kind = kinds[idx];
            if (kind == -1)
                continue;
            // Kinds 9 and 12 take the else branch below.
            if (kind != 9 && kind != ACT_BOMB) {
                if (kind == ACT_FLY)
                    steerSlot(idx, time, tileModel);
                else if (kind != 8)
                    moveSlot(tileModel, idx, kind, time);
            } else {

                // falling kinds: gravity arc with terrain collision
                tempX = xs[idx];
                tempY = ys[idx];
                // The height before the step tells the two cases apart below: hitting a wall from
                // the side, or landing on ground from above.
                int prevHeight = getBits(flags[idx], FLAG_Y_BIT, FLAG_Y_BITS, false);
                // updateSlot writes the new height and speed into flags straight away, but leaves
                // the position in tempX and tempY until the ground checks below have passed.
                updateSlot(idx, time);

                int flag = flags[idx];

                // ground height at the new position's column
                int row = GameScreen.toTileRow(tempY);
                // Ground height is taken at the candidate column and converted to pixels so it can
                // be compared with the height field.
                int col = GameScreen.toTileColumn(tempX);
                int gnd = Actor.tileCollisionDepth(row, col);
                gnd = GameScreen.toPixelY(gnd);
                int pixelY = getBits(flag, FLAG_Y_BIT, FLAG_Y_BITS, false);
                // A ground height of 0 means flat floor; then only tile index 6 blocks the step.
                if (gnd > 0) {
                    if (gnd >= pixelY) {
                        // Both branches keep the old xs and ys, so the slot loses this frame's
                        // horizontal move.
                        if (gnd >= prevHeight) {
                            // ground was already higher before the step: treat as a wall and turn around
                            flags[idx] = flags[idx] ^ DIR_RIGHT;
                        } else {
                            // landed from above: rest on the ground and bounce back with half the vertical speed
                            int lastY = -getBits(flag, FLAG_GRAVITY_BIT, FLAG_GRAVITY_BITS, true) >> 1;
                            // Example: vertical speed -40 gives lastY = 40 >> 1 = 20. The height
                            // is set one pixel above the ground so that the next updateSlot still
                            // sees it airborne.
                            int clampedY = setBits(flag, gnd + 1, FLAG_Y_BIT, FLAG_Y_BITS, true);
                            flags[idx] = setBits(clampedY, lastY, FLAG_GRAVITY_BIT, FLAG_GRAVITY_BITS, true);
                        }
                    } else {
                        // still above the ground: commit the new position
                        xs[idx] = tempX;
                        ys[idx] = tempY;
                    }
                } else {
                    int colTile = GameScreen.toTileColumn(tempX);
                    int rowTile = GameScreen.toTileRow(tempY);
                    // The row is clamped so that positions below the map still index its last row.
                    if (rowTile >= tileModel.mapRows)
                        rowTile = tileModel.mapRows - 1;
                    if ((tileModel.tileMap[rowTile][colTile] & tileModel.tileIndexMask) == 6)
                        flags[idx] = flags[idx] ^ DIR_RIGHT;
                    else {
                        xs[idx] = tempX;
                        ys[idx] = tempY;
                    }
                }
            }
        }
        updateParticles(tileModel);
    }

    /**
     * Reacts to a slot ending its flight. fireAction true means classifyMove reported a wall or
     * tile, with tileAction holding HIT_WALL or HIT_TILE. fireAction false means tryAttack found a
     * target, and tileAction is -1. Kinds 2, 6 and 5 show their burst. Kind 1 captures the active
     * actor once its health is below 1 and its anim flags have bit 0 set. The slot is removed
     * except for a kind-3 slot on a non-fire call.
     */
    public void applyAction(TileMapView tileModel, int idx, int kind, boolean fireAction, int tileAction) {
        // kind 1 without impact: mark the active actor with the capture icon
        if (!fireAction && kind == 1 && game.activeActor != null && (game.activeActor.anim.flags & 1) == 1) {
            // The icon group is centred on the actor's middle and raised by its height plus the
            // icon height; kind 256 makes its one particle rise 8/16 pixel per update for 35
            // updates.
            if (game.activeActor != null && game.activeActor.health < 1) {
                int bx = game.activeActor.posX + (game.activeActor.width >> 1);
                addGroupWithImages((short) 256, 1, bx - GameScreen.toMapUnits(captureIcons[0].getWidth() >> 1),
                        game.activeActor.posY + GameScreen.toMapUnits(captureIcons[0].getHeight()) + game.activeActor.height,
                        captureIcons, 0);
                game.activeActor.retire();
            }
        } else if (kind == ACT_HIT)
            showHit(idx);
        else if (kind == ACT_PUSH)
            showPush(idx);
        else if (kind == 5)
            showFlash(idx);

        // hit a destructible tile: break it
        if (fireAction && tileAction == HIT_TILE)
            breakTile(targetRow, targetCol, tileModel);

        // A kind-3 slot survives target overlaps so it can pass through several actors; moveSlot
        // tracks that overlap itself.
        if (fireAction || kind != ACT_ATTACK)
            removeSlot(idx);
    }

    /**
     * Draws first the particle groups, then the slots, with y at or below startLine in descending
     * y order. drawCursor and drawIndex persist, so a later call with a smaller startLine
     * continues where this one stopped. orderList reflects each slot's y at insertion only,
     * because nothing re-sorts it as slots move.
     */
    public void drawEffects(Graphics g, TileMapView tileModel, int startLine) {
        drawParticles(g, tileModel, startLine);
        byte idx = orderList[drawCursor];
        // Entries are only read up to index 14; the loop stops at the -1 terminator or at the
        // first slot above startLine.
        while (drawCursor < orderList.length - 1 && idx >= 0 && ys[idx] >= startLine) {
            boolean skip = false;
            int frameIdx = -1;
            int shadowHeight = 1;

            switch (kinds[idx]) {
                case ACT_MOVE:
                case 7:
                    frameIdx = IMG_PROJECTILE_ARROW;
                    shadowHeight = 1;
                    break;
                case 1:
                    frameIdx = IMG_SPIN_EFFECT;
                    break;
                case ACT_HIT:
                    frameIdx = IMG_FLASH_RING;
                    break;
                case ACT_ATTACK:
                    // A kind-3 slot is hidden while it overlaps a target.
                    skip = (flags[idx] & PROPS_DAMAGE) == PROPS_DAMAGE;
                    frameIdx = IMG_DEATH_ANIM;
                    break;
                case ACT_FLY:
                    frameIdx = IMG_EXPLOSION_RING;
                    break;
                case 5:
                    frameIdx = IMG_DAMAGE_FLASH;
                    break;
                case ACT_PUSH:
                    frameIdx = IMG_TILE_FADE;
                    break;
                case 9:
                    frameIdx = IMG_PROJECTILE_BOLT;
                    shadowHeight = 2;
                    break;
                case 10:
                    frameIdx = IMG_FIRE_EFFECT;
                    break;
                case 11:
                case ACT_BOMB:
                    frameIdx = IMG_PARTICLE_SPARK;
                    shadowHeight = 2;
                    break;
                case 13:
                    frameIdx = IMG_HEAL_EFFECT;
                    break;
                default:
                    break;
            }
            // The mirror flag is set when the slot faces left.
            if (!skip) {
                int imgW = GameScreen.images[frameIdx].getWidth();
                drawSprite(GameScreen.images[frameIdx], imgW, shadowHeight, idx, g, tileModel,
                        (flags[idx] & DIR_RIGHT) != DIR_RIGHT);
            }
            // The cursor advances past skipped slots too, so they are not revisited later in the
            // frame.
            drawCursor++;
            if (drawCursor < orderList.length - 1)
                idx = orderList[drawCursor];
        }
    }

    /**
     * Draws a flat shadow strip imgW wide and shadowHeight tall at the ground level under the
     * slot. It then draws the sprite lifted by the slot's height field, with the top-left anchor
     * (20 = TOP | LEFT).
     */
    public void drawSprite(Image srcImg, int imgW, int shadowHeight, int idx, Graphics g, TileMapView tileModel, boolean mirrorFlag) {
        int col = GameScreen.toTileColumn(xs[idx]);
        int ground = Actor.tileCollisionDepth(GameScreen.toTileRow(ys[idx]), col);
        // Ground depth in tiles converts to screen pixels at twice the tile height per level,
        // matching the shadow's offset to the terrain drawing.
        int groundHeight = ground * (GameScreen.tileView.tileHeight << 1);
        int tileX = tileModel.toScreenX(GameScreen.toScreenX(xs[idx]));
        int tileY = tileModel.toScreenY(GameScreen.toScreenY(ys[idx]));
        // Fixed shadow colour.
        g.setColor(209715);
        g.fillRect(tileX, tileY - groundHeight, imgW, shadowHeight);
        // The transform argument is 8192 when mirrorFlag is set and 0 otherwise.
        GameCanvas.drawRotatedImage(g, srcImg, tileX, tileY - GameScreen.toTileCoord(getBits(flags[idx], FLAG_Y_BIT, FLAG_Y_BITS, false)), 20, mirrorFlag ? 8192 : 0);
    }

    /**
     * Computes the horizontal candidate into tempX and copies ys into tempY, so flight is purely
     * horizontal. covered is the distance already moved this frame. Example for kinds up to 6 with
     * time 100: 2560 * 100 >> 11 = 125, split into calls returning 50 (false), 50 (false), then 25
     * (true). Kinds above 6 move 1024 * 100 >> 11 = 50 in one call.
     */
    public boolean stepPosition(int idx, int kind, int time, int covered) {
        boolean done = true;
        tempY = ys[idx];
        int speed;
        // The 50-unit cap keeps one sub-step short enough that tile and actor checks do not skip
        // over thin obstacles.
        if (kind <= 6) {
            // kinds up to 6 advance in sub-steps of at most 50; false means another sub-step is needed
            speed = (2560 * time >> 11) - covered;
            if (speed > 50) {
                speed = 50;
                done = false;
            }
        } else
            speed = (1024 * time) >> 11;
        // mirror depending on facing direction
        if ((flags[idx] & DIR_RIGHT) != DIR_RIGHT)
            speed = -speed;
        // xs is updated between sub-steps by moveSlot, so each step adds to the previous one.
        tempX = xs[idx] + speed;
        return done;
    }

    /**
     * Moves a straight-flying slot in sub-steps of up to 50 units until stepPosition reports the
     * whole distance done. Each sub-step stops the slot at a wall or breakable tile, removes it
     * when it leaves the horizontal screen range -24..120, and tests actors. The removal calls end
     * the loop through break.
     */
    public void moveSlot(TileMapView tileModel, int idx, int kind, int time) {
        int retry = 0;
        boolean check = false;
        while (!check) {
            check = stepPosition(idx, kind, time, retry);
            // retry tracks the distance covered, matching the 50-unit cap in stepPosition.
            retry += 50;
            int ty = getBits(flags[idx], FLAG_Y_BIT, FLAG_Y_BITS, false);
            int result = classifyMove(tempX, tempY, ty, tileModel);
            if (result == HIT_WALL || result == HIT_TILE) {
                applyAction(tileModel, idx, kind, true, result);
                break;
            }
            // off-screen: remove projectile
            int screenX = tileModel.toScreenX(GameScreen.toScreenX(tempX));
            if (screenX < -24 || screenX > 120) {
                removeSlot(idx);
                break;
            }
            // tryAttack reads xs and ys before they are updated below, so the hit test uses the
            // position before this sub-step.
            boolean gate = tryAttack(idx, (flags[idx] & PROPS_HITS_ACTORS) != 0);
            xs[idx] = tempX;
            ys[idx] = tempY;
            // Other kinds stop at the first overlap; applyAction removes them because fireAction
            // is false.
            if (kind == ACT_ATTACK) {
                // keeps flying through targets; remember whether it overlaps one right now
                if (gate)
                    flags[idx] = flags[idx] | PROPS_DAMAGE;
                else
                    flags[idx] = flags[idx] & ~PROPS_DAMAGE;
            } else if (gate) {
                applyAction(tileModel, idx, kind, false, -1);
                break;
            }
        }
    }

    /**
     * Applies one frame of the gravity arc to a kind-9 or kind-12 slot and checks its fuse. The
     * slot moves only while its height is not 0. The new height and vertical speed are written to
     * flags, while the horizontal candidate goes to tempX. Example with time 100: horizontal step
     * 512 * 100 >> 11 = 25.
     */
    public void updateSlot(int idx, int time) {
        int ty = flags[idx];

        int height = getBits(ty, FLAG_Y_BIT, FLAG_Y_BITS, false);
        int action = kinds[idx];
        if (height != 0) {
            // airborne: move horizontally
            int hvel = 512 * time >> 11;
            if ((flags[idx] & DIR_RIGHT) != DIR_RIGHT)
                hvel = -hvel;
            tempX = xs[idx] + hvel;

            // vertical velocity: update and apply
            int vy = getBits(ty, FLAG_GRAVITY_BIT, FLAG_GRAVITY_BITS, true);
            // The vertical speed is stored ten times larger than the height change; from height 10
            // with speed 150, fx = 10 + 15 = 25.
            int fx = height + vy / 10;
            if (fx <= 0) {
                // reached the ground: kind 12 explodes, others bounce with a quarter of the speed
                if (action == ACT_BOMB) {
                    explodeSlot(idx);
                    return;
                }
                // Bounce: with vy -100, -vy >> 2 = 25, so the slot keeps flying; with vy -40 it
                // gets 10, which is under 15, so the height becomes 0 and the slot stops moving.
                fx = 1;
                vy = -vy >> 2;
                if (vy < 15)
                    fx = 0;
            }
            // Gravity: with time 100, the speed drops by 28 per frame.
            vy = vy - 28 * time / 100;
            // -255 is the largest magnitude the 9-bit sign-magnitude field holds.
            if (vy < -255)
                vy = -255;
            ty = setBits(setBits(ty, vy, FLAG_GRAVITY_BIT, FLAG_GRAVITY_BITS, true), fx, FLAG_Y_BIT, FLAG_Y_BITS, false);
            flags[idx] = ty;
        }
        // explode 30 ticks after the spawn tick (7-bit wrap-around)
        int tick = getBits(ty, FLAG_OWNER_BIT, FLAG_OWNER_BITS, false);
        // Example: spawn tick 20 gives br 50, so the slot explodes once the tick passes 50.
        int br = tick + 30;
        int bb = currentTick();
        // Ticks wrap at 128. With spawn tick 110, br is 140, so the slot explodes for ticks from
        // 14 to 109 once the counter has wrapped.
        if (br >= 127) {
            if (bb < tick && bb > br - 127)
                explodeSlot(idx);
        } else if (bb > br) {
            explodeSlot(idx);
        }
    }

    /**
     * Ends a slot with a particle burst, area damage, breaking of any destructible tiles in the
     * 3x3 tile block around it, and removal. The slot is removed last, because the burst and
     * damage read its position and power.
     */
    public void explodeSlot(int idx) {
        byte kind = kinds[idx];
        // 1058 is PAR_GROUND_BOUNCE | 32 | PAR_GRAVITY: particles start moving upwards, fall, and
        // reverse below the group's parameter line.
        int burstKind = 1058;
        if (kind == ACT_BOMB) {
            Image[] grayImgs = new Image[6];
            for (int i = 0; i < grayImgs.length; i++)
                grayImgs[i] = GameScreen.images[IMG_PARTICLE_SPARK];
            // The bomb uses 6 spark sprites, and its velocities are scaled by 50000 / 65536 (about
            // 0.76) in initParticles.
            addGroupFull((short) burstKind, 6, xs[idx], ys[idx], (short) 0, grayImgs, 50000);
            applyRadialForceAt(idx, 150, powers[idx], 128, kind);
        } else {
            addGroup((short) burstKind, 20, xs[idx], ys[idx], (short) 0);
            // Larger blast: radius 300 with divisor 256, against radius 150 with divisor 128 for
            // the bomb. For example, power 10 at distance 50 from a bomb deals 10 * 100 / 128 = 7.
            applyRadialForceAt(idx, 300, powers[idx], 256, kind);
        }

        // break destructible tiles in the surrounding 3x3 block
        int tileRow = GameScreen.toTileRow(ys[idx]);
        int tileCol = GameScreen.toTileColumn(xs[idx]);
        byte[] tc = GameScreen.tileView.tileFlags;
        TileMapView tm = GameScreen.tileView;
        int trRows = tm.mapRows;
        int trCols = tm.mapCols;
        byte[][] trTiles = tm.tileMap;
        for (int r = tileRow - 1; r < tileRow + 2; r++) {
            for (int c = tileCol - 1; c < tileCol + 2; c++) {
                // Bounds are checked here; breakTile itself also reads the two to three rows above
                // each tile it breaks.
                if (r >= 0 && r < trRows && c >= 0 && c < trCols
                        && (tc[trTiles[r][c] & 0xFF] & TERRAIN_DESTRUCTIBLE) == TERRAIN_DESTRUCTIBLE) {
                    breakTile(r, c, GameScreen.tileView);
                }
            }
        }
        removeSlot(idx);
    }

    // pushes all active actors within radius of the point;
    // the applied amount is power * (radius - distance) / maxDist.
    // actionType 6 only affects actors whose sprite flags have bit 2 set.
    public void applyRadialForceAt(int slotIdx, int radius, int power, int maxDist, int actionType) {
        // Centres the effect on the slot's ground position, ignoring its height.
        applyRadialForce(xs[slotIdx], ys[slotIdx], radius, power, maxDist, actionType);
    }

    /**
     * Each living actor closer than radius takes power * (radius - distance) / maxDist through
     * takeDamage. The division truncates, so edge hits can deal 0. Example from breakTile: power
     * 1, radius 300, divisor 12 gives 25 at distance 0 and 0 at distance 290. An actionType other
     * than 6, such as -1, skips the anim-flag filter.
     */
    public void applyRadialForce(int px, int py, int radius, int power, int maxDist, int actionType) {
        for (int i = game.actors.length - 1; i >= 0; i--) {
            Actor actor = game.actors[i];
            if (actor != null && actor.alive && (actionType != 6 || (actor.anim.flags & 2) == 2)) {
                int d = actor.distanceTo(px, py);
                if (d < radius)
                    actor.takeDamage(power * (radius - d) / maxDist, false);
            }
        }
    }

    /**
     * Moves a kind-4 slot for one frame. It is removed outside the wider screen range -96..192.
     * With a living tracked actor, it flies toward that actor at 512 units per 1000 time and
     * adjusts its height through trackTarget. Within 64 units it hits the actor directly. Without
     * a target, it flies horizontally away from the player's centre and keeps its height.
     */
    public void steerSlot(int idx, int time, TileMapView tileModel) {
        int screenX = tileModel.toScreenX(GameScreen.toScreenX(xs[idx]));
        if (screenX < -96 || screenX > 192) {
            removeSlot(idx);
            return;
        }

        // tracked actor index; negative means no target
        int targetIdx = getBits(flags[idx], FLAG_OWNER_BIT, FLAG_OWNER_BITS, true);
        Actor target = null;
        // A negative index, stored by addEffect when findNearestUnit finds nothing or by
        // trackTarget when it drops the target, leaves target null.
        if (targetIdx >= 0)
            target = game.actors[targetIdx];
        if (target != null && target.alive) {
            // build unit direction toward the tracked actor
            int rx = target.posX - xs[idx];
            int ry = target.posY - ys[idx];
            int rmag = Actor.isqrt(rx * rx + ry * ry);
            if (rmag >= 64) {
                // The direction is scaled to length 512: rx 300 and ry 400 give rmag 500, ux 307
                // and uy 409, so time 100 moves by dx 30 and dy 40.
                int ux = rx * 512 / rmag;
                int uy = ry * 512 / rmag;
                int dx = ux * time / 1000;
                int dy = uy * time / 1000;
                xs[idx] += dx;
                ys[idx] += dy;
                int result = classifyMove(xs[idx], ys[idx], getBits(flags[idx], FLAG_Y_BIT, FLAG_Y_BITS, false), tileModel);
                if (result == HIT_WALL) {
                    removeSlot(idx);
                } else if (result == HIT_TILE) {
                    removeSlot(idx);
                    breakTile(targetRow, targetCol, tileModel);
                } else {
                    // clear the facing bit, then face along the horizontal step
                    flags[idx] = flags[idx] & ~DIR_RIGHT;
                    if (dx > 0)
                        flags[idx] = flags[idx] | DIR_RIGHT;
                    trackTarget(idx, xs[idx], ys[idx], target, dx, dy);
                }
            } else {
                // close enough to target: hit it and remove the projectile
                target.takeDamage(powers[idx], false);
                // The hit actor becomes the active actor, the same as a hit in tryAttack.
                game.activeActor = target;
                removeSlot(idx);
            }
        } else {
            // no tracked actor: fly away from the player
            int dx = 512 * time / 1000;
            // If the player's centre lies left of the slot, the slot moves right, and the other
            // way round.
            xs[idx] += (GameScreen.player.posX + (GameScreen.player.width >> 1) < xs[idx]) ? dx : -dx;
            int result = classifyMove(xs[idx], ys[idx], getBits(flags[idx], FLAG_Y_BIT, FLAG_Y_BITS, false), tileModel);
            if (result == HIT_WALL)
                removeSlot(idx);
            else if (result == HIT_TILE) {
                removeSlot(idx);
                breakTile(targetRow, targetCol, tileModel);
            }
        }
    }

    // walks the tiles between the projectile and its target and adjusts the flight height
    public void trackTarget(int slotIdx, int px, int py, Actor target, int dx, int dy) {
        // p is the horizontal step this frame, used to turn tile distances into a number of
        // frames; it is kept non-zero to avoid division by zero.
        int p = dx;
        if (p == 0)
            p = 1;
        int startCol = GameScreen.toTileColumn(px);
        int startRow = GameScreen.toTileRow(py);
        int col = GameScreen.toTileColumn(target.posX);
        int row = GameScreen.toTileRow(target.posY);
        // The tile walk is a Bresenham line from the slot's tile to the target's tile, covering
        // major + 1 tiles including both ends.
        int bx = col - startCol;
        int by = row - startRow;
        int ax = (bx >= 0) ? 1 : -1;
        int ay = (by >= 0) ? 1 : -1;
        int major, steps, minorStep, diagCol, diagRow;
        // The dominant axis always steps. The other axis moves by its ±1 step each time the error
        // passes major, and the error is then lowered by twice major.
        if (ax * bx > ay * by) {
            // x is dominant: step x each iteration
            major = bx * ax;
            steps = major + 1;
            minorStep = by * ay << 1;
            diagCol = 0;
            diagRow = ay;
            ay = 0;
        } else {
            // y is dominant: step y each iteration
            major = by * ay;
            steps = major + 1;
            minorStep = bx * ax << 1;
            diagRow = 0;
            diagCol = ax;
            ax = 0;
        }
        int walkCol = startCol;
        int walkRow = startRow;
        int error = 0;
        // Current height above ground, raised or lowered by at most 10 per call.
        int ta = getBits(flags[slotIdx], FLAG_Y_BIT, FLAG_Y_BITS, false);
        while (steps-- > 0) {
            int ground = GameScreen.toPixelY(Actor.tileCollisionDepth(walkRow, walkCol));
            if (ground > ta) {
                // Frames to reach the blocking tile, at least 1: a tile 150 units ahead with p 30
                // gives 5.
                int n = GameScreen.toPixelX(walkCol - startCol);
                if (n == 0)
                    n = 1;
                int vi = n / p;
                if (vi == 0)
                    vi = 1;
                // The climb is spread over those frames: ground 60, height 20 and 5 frames give dt
                // 8, so the new height is 28.
                int dt = (ground - ta) / vi;
                // Climbing is attempted only while ground plus height is at most 500. Higher
                // obstacles clear the target bits to -1 and the walk goes on.
                if (ground + ta <= 500) {
                    // terrain ahead: climb over it
                    if (dt > 10)
                        dt = 10;
                    flags[slotIdx] = setBits(flags[slotIdx], ta + dt, FLAG_Y_BIT, FLAG_Y_BITS, false);
                    return;
                }
                // obstacle too high: drop the target
                flags[slotIdx] = setBits(flags[slotIdx], -1, FLAG_OWNER_BIT, FLAG_OWNER_BITS, true);
            }
            walkCol += ax;
            walkRow += ay;
            // The error accumulator decides when the minor axis takes its step.
            error += minorStep;
            if (error > major) {
                walkCol += diagCol;
                walkRow += diagRow;
                error -= major << 1;
            }
        }
        // free path: move the height toward 100, staying above the ground
        int n = GameScreen.toPixelX(col - startCol);
        if (n == 0)
            n = 1;
        int vi = n / p;
        if (vi == 0)
            vi = 1;
        int dt = (100 - ta) / vi;
        if (dt > 10)
            dt = 10;
        if (dt < -10)
            dt = -10;
        // walkRow and walkCol now point one step past the target tile, and the new height is kept
        // only if it stays above the ground there.
        if (ta + dt > GameScreen.toPixelY(Actor.tileCollisionDepth(walkRow, walkCol)))
            ta += dt;
        flags[slotIdx] = setBits(flags[slotIdx], ta, FLAG_Y_BIT, FLAG_Y_BITS, false);
    }

    /**
     * Burst for a kind-2 impact: 10 bouncing particles at the slot's raised position with the
     * height as their bounce line. Area damage uses power 1 and divisor 25, so an actor at
     * distance 0 takes 200 / 25 = 8.
     */
    public void showHit(int idx) {
        int height = getBits(flags[idx], FLAG_Y_BIT, FLAG_Y_BITS, false);
        int screenY = ys[idx] + height;
        addGroup((short) 1058, 10, xs[idx], screenY, (short) height);
        // Passing the slot kind as actionType means the kind-6 anim-flag filter never applies
        // here.
        applyRadialForceAt(idx, 200, 1, 25, kinds[idx]);
    }

    /**
     * Burst for a kind-6 impact. Kind 64 gives slow particles living up to 127 updates, which
     * apply area damage every 16 updates in updateParticles and are drawn with the door sprite.
     */
    public void showPush(int idx) {
        int height = getBits(flags[idx], FLAG_Y_BIT, FLAG_Y_BITS, false);
        int screenY = ys[idx] + height;
        addGroup((short) PAR_INTERMITTENT, 10, xs[idx], screenY, (short) height);
    }

    /**
     * Kind 128 scatters particles around the slot with no physics; updateParticles counts them
     * down and applies a small area damage, and drawParticles animates them with animFrames.
     */
    public void showFlash(int idx) {
        addGroup((short) 128, 10, xs[idx], ys[idx], (short) 0);
    }

    /**
     * Classifies a position and height against the map. Below the ground height of its tile it
     * returns HIT_TILE for a destructible tile, recording it in targetRow and targetCol, or
     * HIT_WALL for any other tile. Off the map on the left it returns HIT_WALL. Above the ground
     * it returns HIT_WALL only for tile index 6, and HIT_NONE otherwise.
     */
    public int classifyMove(int px, int py, int height, TileMapView tileModel) {
        // tile row and column of the projectile's current (x, y)
        int col = GameScreen.toTileColumn(px);
        int row = GameScreen.toTileRow(py);

        if (col < 0)
            return HIT_WALL;

        // The ground depth is read before the bounds check that follows.
        if (height < GameScreen.toPixelY(Actor.tileCollisionDepth(row, col))) {
            // below the ground height: bounds-check before array access
            if (row < 0 || col < 0 || row >= tileModel.mapRows || col >= tileModel.mapCols)
                return HIT_WALL;
            byte td = tileModel.tileFlags[tileModel.tileMap[row][col] & tileModel.tileIndexMask];
            if ((td & TERRAIN_DESTRUCTIBLE) == TERRAIN_DESTRUCTIBLE) {
                targetRow = row;
                targetCol = col;
                return HIT_TILE;
            }
            return HIT_WALL;
        }

        // The row is clamped to the last map row, the same as in updateAll.
        int checkRow = GameScreen.toTileRow(py);
        if (checkRow >= tileModel.mapRows) checkRow = tileModel.mapRows - 1;
        if ((tileModel.tileMap[checkRow][col] & tileModel.tileIndexMask) == 6)
            return HIT_WALL;
        return HIT_NONE;
    }

    /**
     * Returns the index of the closest living actor, other than the player, that is on the side
     * the player faces (facing 1 compared with greater x, facing 0 with smaller x). It returns -1
     * when none qualifies. The loop stops before index 0, so that entry is never picked.
     */
    public int findNearestUnit(int px, int py) {
        int bestDist = Integer.MAX_VALUE;
        int bestIdx = -1;
        // Ties keep the higher index, because the scan runs downward and only a strictly smaller
        // distance replaces the best.
        for (int i = game.actors.length - 1; i > 0; i--) {
            Actor actor = game.actors[i];
            // only living actors in front of the player
            if (actor != null && actor.alive && actor != GameScreen.player && actor.health > 0
                    && ((actor.posX > GameScreen.player.posX && GameScreen.player.facing == 1)
                            || (actor.posX < GameScreen.player.posX && GameScreen.player.facing == 0))) {
                int d = actor.distanceTo(px, py);
                if (d < bestDist) {
                    bestDist = d;
                    bestIdx = i;
                }
            }
        }
        return bestIdx;
    }

    /**
     * Reports whether the slot overlaps a target. broadcast checks every actor; otherwise only the
     * player is checked. The slot's height must not exceed the target's height, or half of it in
     * mode 11. For kind 3, the owner bits hold the last damaged actor (0 for the player), so the
     * same actor is not damaged again on the next contact, yet true is still returned so moveSlot
     * keeps marking the overlap.
     */
    public boolean tryAttack(int slotIdx, boolean broadcast) {
        if (broadcast) {
            // iterate actors to find one in hit range of the projectile
            for (int i = game.actors.length - 1; i >= 0; i--) {
                // addEffect starts kind-3 slots with owner 127, so their first hit always deals
                // damage.
                boolean update = (kinds[slotIdx] != ACT_ATTACK || getBits(flags[slotIdx], FLAG_OWNER_BIT, FLAG_OWNER_BITS, false) != i);
                Actor actor = game.actors[i];
                if (actor != null && actor.alive && actor.mode != 13
                        && actor.inWideRange(xs[slotIdx], ys[slotIdx])
                        && (getBits(flags[slotIdx], FLAG_Y_BIT, FLAG_Y_BITS, false)
                                <= ((actor.mode == 11) ? (actor.height >> 1) : actor.height))) {
                    // The first matching actor found from the highest index down is the only one
                    // affected.
                    if (update) {
                        actor.takeDamage(powers[slotIdx], false);
                        if (kinds[slotIdx] == ACT_ATTACK)
                            flags[slotIdx] = setBits(flags[slotIdx], i, FLAG_OWNER_BIT, FLAG_OWNER_BITS, false);
                        // The camera target is never made the active actor by a hit.
                        if (actor != game.cameraTarget)
                            game.activeActor = actor;
                    }
                    return true;
                }
            }
        } else {
            // only the player can be hit
            boolean update = (kinds[slotIdx] != ACT_ATTACK || getBits(flags[slotIdx], FLAG_OWNER_BIT, FLAG_OWNER_BITS, false) != 0);
            // The player uses inNarrowRange, unlike the inWideRange test for other actors.
            if (GameScreen.player.inNarrowRange(xs[slotIdx], ys[slotIdx])) {
                int distance = getBits(flags[slotIdx], FLAG_Y_BIT, FLAG_Y_BITS, false);
                int n = (GameScreen.player.mode == 11) ? (GameScreen.player.height >> 1) : GameScreen.player.height;
                if (distance <= n) {
                    if (update) {
                        GameScreen.player.takeDamage(powers[slotIdx], false);
                        if (kinds[slotIdx] == ACT_ATTACK)
                            flags[slotIdx] = setBits(flags[slotIdx], 0, FLAG_OWNER_BIT, FLAG_OWNER_BITS, false);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Looks for water-type destructible tiles in columns col-1 to col+1 and rows row-1 down to
     * row-3, column by column. It breaks each match in the first column that has any, then
     * returns. It passes row + 2 to breakTile so that breakTile's own row - 2 lands on the matched
     * tile.
     */
    public void triggerNeighbors(int row, int col, TileMapView model) {
        // scan the 3x3 block around (row - 2, col) for destructible tiles of type 0x20
        int row1 = row - 2;
        boolean found = false;
        // Here rr walks columns and rc walks rows.
        for (int rr = col - 1; rr <= col + 1; rr++) {
            for (int rc = row1 + 1; rc >= row1 - 1; rc--) {
                if (rc >= 0 && rr >= 0 && rc < model.mapRows && rr < model.mapCols) {
                    byte prop = model.tileFlags[model.tileMap[rc][rr] & model.tileIndexMask];
                    if ((prop & TERRAIN_DESTRUCTIBLE) == TERRAIN_DESTRUCTIBLE && (prop & TERRAIN_TYPE_MASK) == TERRAIN_TYPE_WATER) {
                        // A chain results when the broken tile's debris group has PAR_GROUND_STOP
                        // and calls this again when it ends.
                        breakTile(rc + 2, rr, model);
                        found = true;
                    }
                }
            }
            // Remaining columns are skipped once any tile has been broken.
            if (found)
                return;
        }
    }

    /**
     * Replaces the tiles at row, row - 1 and row - 2 of col with surrounding terrain, chosen by
     * the current tile indices and the terrain type of the tile at row - 3. It then redraws them,
     * spawns debris and applies a small area damage. row must be at least 3, because rows down to
     * row - 3 are read without checks. Each call adds one to game.bonusCount.
     */
    public void breakTile(int row, int col, TileMapView model) {
        game.bonusCount++;
        model.findFreeCell(row, col);
        // The replacement tile is whatever sits in the first cell reported by findFreeCell.
        byte terrain = model.tileMap[model.cellRows[0]][model.cellColumns[0]];

        // sample neighbor properties to decide how to place
        int aboveNeighbor = model.tileMap[row - 2][col] & model.tileIndexMask;
        // The tile at row - 3 picks the replacement style through its terrain type bits.
        int left2Neighbor = model.tileMap[row - 3][col] & model.tileIndexMask;
        int orientation = model.tileFlags[left2Neighbor] & TERRAIN_TYPE_MASK;
        // The tile at row itself is replaced only for indices 4 and -10.
        int leftNeighbor = model.tileMap[row][col] & model.tileIndexMask;
        if (leftNeighbor == 4 || leftNeighbor == -10)
            model.tileMap[row][col] = terrain;

        // replace the tile at (row - 1)
        int leftNeighbor1 = model.tileMap[row - 1][col] & model.tileIndexMask;
        // The tile at row - 1 is replaced only for indices 2, -8, 3 and -9.
        if (leftNeighbor1 == 2 || leftNeighbor1 == -8 || leftNeighbor1 == 3 || leftNeighbor1 == -9) {
            byte tileKind1;
            if (orientation == TERRAIN_TYPE_WATER) {
                if (left2Neighbor == 7)
                    tileKind1 = 9;
                else
                    tileKind1 = 4;
            } else if (left2Neighbor == 9 && (aboveNeighbor == 0 || aboveNeighbor == -6))
                tileKind1 = 9;
            else
                tileKind1 = terrain;
            model.tileMap[row - 1][col] = tileKind1;
        }

        // replace the tile at (row - 2)
        int leftNeighbor2 = model.tileMap[row - 2][col] & model.tileIndexMask;
        // The tile at row - 2 is replaced for indices 0 to 5 and -11 to -6.
        if ((leftNeighbor2 >= 0 && leftNeighbor2 <= 5) || (leftNeighbor2 >= -11 && leftNeighbor2 <= -6)) {
            byte tileKind2 = terrain;
            if (orientation == TERRAIN_TYPE_WATER) {
                if (left2Neighbor == 7)
                    tileKind2 = 8;
                else
                    tileKind2 = 3;
            } else if (orientation == TERRAIN_TYPE_FIRE) {
                if (left2Neighbor == 8)
                    tileKind2 = 9;
                else if (left2Neighbor == 9 && (aboveNeighbor == 0 || aboveNeighbor == -6))
                    tileKind2 = 8;
                else if (left2Neighbor == 2 || left2Neighbor == -8 || left2Neighbor == 3 || left2Neighbor == -9)
                    tileKind2 = 4;
            }
            // spreadTile runs before the overwrite, so it still sees the old tile at row - 2.
            spreadTile(row - 2, col, terrain, model);
            model.tileMap[row - 2][col] = tileKind2;
        }

        // mark affected tiles for re-render, spawn debris and push nearby actors
        model.markDirty(row, col);
        model.markDirty(row - 1, col);
        model.markDirty(row - 2, col);
        // 9 particles: the first 8 draw the effectFrames images, and the last one stays still for
        // 2 updates and uses the drip sprite.
        int count = effectFrames.length + 1;
        int dx = GameScreen.toPixelX(col) + 50;
        // 1538 is PAR_GROUND_STOP | PAR_GROUND_BOUNCE | 512 | PAR_GRAVITY, so the debris falls and
        // bounces. When its still last particle expires, triggerNeighbors runs at the group
        // origin.
        addGroupWithImages((short) 1538, count, dx, GameScreen.toRowPixels(row) - 25, effectFrames, 65536);
        // Power 1 with divisor 12 over radius 300 deals at most 25, and actionType -1 hits every
        // living actor.
        applyRadialForce(GameScreen.toPixelX(col) + 50, GameScreen.toRowPixels(row) - 25, 300, 1, 12, -1);
    }

    /**
     * If the tile at (row, col) has index 0, -6, 1, -7, 5 or -11, copies tileId two rows down and
     * one column right, provided that tile is in bounds and its tileBlocked entry is 0.
     */
    public void spreadTile(int row, int col, byte tileId, TileMapView tileModel) {
        int prop = tileModel.tileMap[row][col] & tileModel.tileIndexMask;
        if (prop == 0 || prop == -6 || prop == 1 || prop == -7 || prop == 5 || prop == -11) {
            int downRow = row + 2;
            int downCol = col + 1;

            // bounds-check, then fill the diagonal neighbour if it is not blocked
            if (downCol < tileModel.mapCols && downRow < tileModel.mapRows) {
                int downProp = tileModel.tileMap[downRow][downCol] & tileModel.tileIndexMask;
                // A non-zero tileBlocked entry keeps the diagonal tile as it is.
                if (tileModel.tileBlocked[downProp] == 0) {
                    tileModel.tileMap[downRow][downCol] = tileId;
                    tileModel.markDirty(downRow, downCol);
                }
            }
        }
    }

    /**
     * Claims a slot and fills its position, power, draw order and packed flags. It returns false
     * without changes when findFreeSlot finds no slot. height goes into the low bits unchanged, so
     * it must fit in 9 bits. Kinds 9 and 12 only move while their height is not 0.
     */
    public boolean addEffect(byte action, int startX, int startY, boolean facingRight, int height, int power, boolean byPlayer) {
        if (findFreeSlot()) {
            // Actions 0 to 6 ignore the power argument whenever weaponPowers is set.
            if (action >= 0 && action <= 6 && weaponPowers != null)
                powers[nextSlot] = weaponPowers[action];
            else
                powers[nextSlot] = (byte) power;
            xs[nextSlot] = startX;
            ys[nextSlot] = startY;
            // insert into the draw order, sorted by descending y
            int n = 0;
            // Insertion keeps descending ys. With entries of y 200 and 100, a new slot at y 150
            // goes between them: the slot of y 100 moves one place down, carried in tmp until the
            // -1 terminator is pushed along.
            byte tmp = -1;
            for (int i = 0; i < ORDER_SIZE; i++) {
                byte entry = orderList[i];
                if (n != 0) {
                    byte prev = tmp;
                    tmp = entry;
                    orderList[i] = prev;
                    if (tmp == -1)
                        break;
                } else {
                    if (entry == -1) {
                        orderList[i] = (byte) nextSlot;
                        break;
                    }
                    // The n == 0 test here always holds because this branch runs only when n is 0.
                    if (n == 0 && ys[entry] < startY) {
                        tmp = entry;
                        n = 1;
                        orderList[i] = (byte) nextSlot;
                    }
                }
            }
            kinds[nextSlot] = action;
            // The facing bit is bit 9, outside the height bits.
            int dir = height;
            if (facingRight)
                dir |= DIR_RIGHT;
            // Owner bits: the nearest unit ahead (signed, -1 when none) for kind 4, and 127 for
            // kind 3 so that no actor index matches before the first hit.
            if (action != 9 && action != ACT_BOMB) {
                if (action == ACT_FLY)
                    dir = setBits(dir, findNearestUnit(startX, startY), FLAG_OWNER_BIT, FLAG_OWNER_BITS, true);
                else if (action == ACT_ATTACK) {
                    // Stored unsigned because 127 fills all 7 bits.
                    dir = setBits(dir, 127, FLAG_OWNER_BIT, FLAG_OWNER_BITS, false);
                }
            } else {
                // initial upward speed and spawn tick
                dir = setBits(setBits(dir, 150, FLAG_GRAVITY_BIT, FLAG_GRAVITY_BITS, true), currentTick(), FLAG_OWNER_BIT, FLAG_OWNER_BITS, false);
            }
            // Kind 4 picks its own target, so it never gets PROPS_HITS_ACTORS; for other kinds,
            // only effects created by the player can hit actors other than the player.
            if (action != ACT_FLY)
                dir |= byPlayer ? PROPS_HITS_ACTORS : 0;
            flags[nextSlot] = dir;
            return true;
        }
        return false;
    }

    /**
     * Frees the slot and closes the gap in orderList by shifting each later entry one place
     * forward until the -1 terminator has moved. If idx is not in the list, only the kind is
     * cleared.
     */
    private void removeSlot(int idx) {
        kinds[idx] = -1;
        int n = 0;
        int i = 0;
        for (i = 0; i < orderList.length - 1; i++) {
            if (n != 0 || orderList[i] == idx) {
                orderList[i] = orderList[i + 1];
                n = 1;
                if (orderList[i] == -1)
                    break;
            }
        }
        // Clears the last entry when the terminator was reached at index 14.
        if (i == orderList.length - 2)
            orderList[orderList.length - 1] = -1;
    }

    /**
     * Frees every slot whose kind is not -1 and drops it from the draw order.
     */
    public void removeAll() {
        for (int i = 0; i < kinds.length; i++)
            if (kinds[i] != -1)
                removeSlot(i);
    }

    /**
     * Round-robin search from the slot after nextSlot, wrapping at capacity, that leaves the free
     * slot in nextSlot. It gives up when it comes back to the starting slot, which it never tests
     * itself.
     */
    private boolean findFreeSlot() {
        int n = nextSlot;
        nextSlot++;
        if (nextSlot == capacity)
            nextSlot = 0;
        while (kinds[nextSlot] != -1 && nextSlot != n) {
            nextSlot++;
            if (nextSlot == capacity)
                nextSlot = 0;
        }
        return nextSlot != n;
    }

    /**
     * Writes value into width bits at bitPos and keeps the other bits. Unsigned negatives are
     * stored as their absolute value. Signed negatives are stored as magnitude plus the top bit:
     * -1 in 7 bits becomes 1 + 64 = 65. Anything at or above 1 << width is clamped to all ones, so
     * an unsigned 600 in 9 bits becomes 511.
     */
    private static final int setBits(int dst, int value, int bitPos, int width, boolean signed) {
        if (!signed && value < 0)
            value = -value;
        int mask = ((1 << width) - 1) << bitPos;
        int out = dst & ~mask;
        // Sign-magnitude encoding, decoded by getBits: -5 in 9 bits is stored as 261.
        if (signed && value < 0)
            value = -value + (1 << (width - 1));
        if (value >= (1 << width))
            value = (1 << width) - 1;
        return out | (value << bitPos);
    }

    public static final int getBits(int src, int bitPos, int width, boolean signed) {
        int mask = (1 << width) - 1;
        // The unsigned shift keeps the field at bits 23 to 31 from picking up the int's sign.
        int value = (src & (mask << bitPos)) >>> bitPos;
        if (signed) {
            int sign = 1 << (width - 1);
            // 65 in a 7-bit signed field decodes as -(65 - 64) = -1.
            if (value >= sign)
                value = -(value - sign);
        }
        return value;
    }

    /**
     * A 7-bit clock counting game.now in steps of 100 and wrapping from 127 to 0; the fuse in
     * updateSlot compares against it.
     */
    public static final int currentTick() {
        int t = (int) (game.now / 100L);
        return t & 127;
    }

    /**
     * Allocates the particle pool and group tables. Every groupKind starts at 0, which marks a
     * free group, and groupOrder is emptied with -1.
     */
    public void initArrays() {
        particleGroup = new byte[MAX_PARTICLES];
        particleX = new short[MAX_PARTICLES];
        particleY = new short[MAX_PARTICLES];
        particleVelX = new byte[MAX_PARTICLES];
        particleVelY = new byte[MAX_PARTICLES];
        particleFrames = new byte[MAX_PARTICLES];
        groupKind = new short[MAX_GROUPS];
        groupParam = new short[MAX_GROUPS];
        groupSeed = new int[MAX_GROUPS];
        groupImages = new Image[MAX_GROUPS][];
        groupX = new int[MAX_GROUPS];
        groupY = new int[MAX_GROUPS];
        groupStart = new int[MAX_GROUPS];
        groupLength = new int[MAX_GROUPS];
        groupOrder = new byte[MAX_GROUPS];
        for (int i = MAX_GROUPS - 1; i >= 0; i--)
            groupOrder[i] = -1;
    }

    // ================================================================
    // Particle system: pool-based particle groups with per-type update
    // and render routines.
    // ================================================================

        // flags stored in a group's kind field
        private static final int PAR_GRAVITY = 2;            // particles accelerate downwards
        private static final int PAR_INTERMITTENT = 64;            // particles periodically push nearby actors
        private static final int PAR_GROUND_BOUNCE = 0x400;            // particles bounce once below the group's parameter line
        private static final int PAR_GROUND_STOP = 0x200;            // when the last particle expires, neighbouring tiles are triggered

    /**
     * Adds a group without sprites, with velocity scale 65536 (1.0 in 16.16 fixed point, used only
     * by pattern 32).
     */
    public boolean addGroup(short kind, int amount, int x, int y, short param) {
        return addGroupFull(kind, amount, x, y, param, null, 65536);
    }

    public boolean addGroupWithImages(short kind, int amount, int x, int y, Image[] frames, int gravity) {
        return addGroupFull(kind, amount, x, y, (short) 0, frames, gravity);
    }

    /**
     * Starts a particle group at (x, y). Bits 0 to 3 of kind choose motion such as PAR_GRAVITY,
     * bits 4 to 9 choose the start pattern in initParticles, bit 10 adds bouncing, and bit 6 and
     * bit 9 are the PAR_INTERMITTENT and PAR_GROUND_STOP flags. It returns false when no group or
     * particle range is free; a failed particle allocation leaves the chosen group unused.
     */
    public boolean addGroupFull(short kind, int amount, int x, int y, short param, Image[] images, int gravity) {
        byte slot = findFreeGroup();
        if (slot < 0) return false;

        // Particles are placed at the group origin, and initParticles then spreads them out.
        int start = allocateParticles(amount);
        if (start < 0) return false;

        groupStart[slot] = start;
        groupLength[slot] = amount;
        groupKind[slot] = kind;
        groupX[slot] = x;
        groupY[slot] = y;
        groupImages[slot] = images;
        groupParam[slot] = param;

        // Particle positions start at 0 relative to the origin; only pattern 128 adds an offset.
        initParticles(kind, start, amount, slot, 0, 0, gravity);

        // insert into draw order
        int n = 0;
        byte tmp = -1;
        // Same insertion as orderList in addEffect: the new group goes before the first one with a
        // smaller groupY.
        for (int i = 0; i < MAX_GROUPS; i++) {
            byte entry = groupOrder[i];
            if (n == 0 && entry == -1) {
                groupOrder[i] = slot;
                break;
            }
            if (n != 0) {
                byte prev = tmp;
                tmp = groupOrder[i];
                groupOrder[i] = prev;
                if (tmp == -1) break;
            }
            if (n == 0 && groupY[entry] < y) {
                tmp = groupOrder[i];
                n = 1;
                groupOrder[i] = slot;
            }
        }
        // Marks the particle system busy until removeGroup finds no group left.
        idle = false;
        return true;
    }

    /**
     * Seeds particles start + amount - 1 down to start, mapping indices of 100 and above back into
     * the ring. Each uses fresh random bits for velocity (1/16 pixel per update) and lifetime.
     */
    private void initParticles(short kind, int start, int amount, byte slot, int localX, int localY, int gravity) {
        for (int idx = start + amount - 1; idx >= start; idx--) {
            int i = (idx > particleFrames.length - 1) ? idx - particleFrames.length : idx;
            particleX[i] = (short) (localX << FP_SHIFT);
            particleY[i] = (short) (localY << FP_SHIFT);
            int rv = Math.abs(random.nextInt());
            particleGroup[i] = slot;
            // The range of each pattern follows from its masks.
            switch (kind & 0x3f0) {
                // Pattern 16: velocity -32..31 on both axes and lifetime 0..63.
                case 16:
                    particleVelX[i] = (byte) (((rv & 63) >> 0) - 32);
                    particleVelY[i] = (byte) (((rv & 4032) >> 6) - 32);
                    particleFrames[i] = (byte) ((rv & 258048) >> 12);
                    break;
                // Pattern 32: x speed -32..31 and y speed -84..-21, so mostly upwards. Both are
                // scaled by gravity / 65536, and the lifetime is 0..63.
                case 32:
                    particleVelX[i] = (byte) ((byte) (((rv & 63) >> 0) - 32) * gravity >> 16);
                    particleVelY[i] = (byte) ((byte) (((rv & 4032) >> 6) - 84) * gravity >> 16);
                    particleFrames[i] = (byte) ((rv & 258048) >> 12);
                    break;
                // Pattern 64: slow drift of -8..7 horizontally and -4..3 vertically, with lifetime
                // 0..127.
                case 64:
                    particleVelX[i] = (byte) (((rv & 15) >> 0) - 8);
                    particleVelY[i] = (byte) (((rv & 112) >> 4) - 4);
                    particleFrames[i] = (byte) ((rv & 32512) >> 8);
                    break;
                // Pattern 128: offset -32..31 pixels across and -4..3 pixels down, no motion. The
                // y velocity of 0 or 1 serves as the animation frame in drawParticles, and the
                // lifetime is 0..127.
                case 128:
                    {
                        particleX[i] += (short) ((byte) (((rv & 63) >> 0) - 32) << FP_SHIFT);
                        particleY[i] += (short) ((byte) (((rv & 896) >> 7) - 4) << FP_SHIFT);
                        particleVelX[i] = 0;
                        int vy = Math.abs(random.nextInt());
                        particleVelY[i] = (byte) (vy % 2);
                        particleFrames[i] = (byte) ((vy & 520192) >> 12);
                        break;
                    }
                // Pattern 256: a steady rise of 8/16 pixel for 35 updates.
                case 256:
                    particleVelX[i] = 0;
                    particleVelY[i] = -8;
                    particleFrames[i] = 35;
                    break;
                // Pattern 512: like pattern 32 but unscaled, except the last particle, which stays
                // still for 2 updates and acts as the group's timer for PAR_GROUND_STOP.
                case 512:
                    if (idx != start + amount - 1) {
                        particleVelX[i] = (byte) (((rv & 63) >> 0) - 32);
                        particleVelY[i] = (byte) (((rv & 4032) >> 6) - 84);
                        particleFrames[i] = (byte) ((rv & 258048) >> 12);
                        break;
                    }
                    particleVelX[i] = 0;
                    particleVelY[i] = 0;
                    particleFrames[i] = 2;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Updates each live group once. Non-128 groups move their particles, apply gravity, bounce,
     * count lifetimes down, and can trigger tiles or area damage. Kind-128 groups only count down
     * and damage. A group is removed when no particle was alive at the start of the update, so
     * removal comes one update after the last particle expires.
     */
    public void updateParticles(TileMapView model) {
        for (int i = MAX_GROUPS - 1; i >= 0; i--) {
            short kind = groupKind[i];
            int activeCount = 0;
            // Groups with kind 0 are free and skip the particle loops through the kind != 0 test.
            if (kind != 128) {
                int pstart = groupStart[i];
                int frames = groupLength[i] >> 2;
                for (int idx = pstart + groupLength[i] - 1; idx >= pstart && kind != 0; idx--) {
                    int p = (idx >= MAX_PARTICLES) ? idx - MAX_PARTICLES : idx;
                    // The particle is counted before its lifetime drops, so a particle reaching 0
                    // now still keeps the group alive for this update.
                    if (particleFrames[p] > 0) activeCount++;
                    short spawnMode = groupParam[i];
                    if (particleFrames[p] <= 0) continue;
                    int px = particleX[p] + particleVelX[p];
                    int py = particleY[p] + particleVelY[p];
                    // Bounds in fixed point: x within ±48 pixels and y from -48 to 32 pixels
                    // around the origin; outside them a particle dies at once.
                    if (px > 768 || px < -768 || py > 512 || py < -768) {
                        particleFrames[p] = 0;
                        // The group's last particle firing PAR_GROUND_STOP counts both when it
                        // leaves the bounds and when its lifetime runs out.
                        if ((kind & PAR_GROUND_STOP) == PAR_GROUND_STOP && idx == pstart + groupLength[i] - 1)
                            triggerNeighbors(GameScreen.toTileRow(groupY[i]), GameScreen.toTileColumn(groupX[i]), model);
                    } else {
                        particleX[p] = (short) px;
                        particleY[p] = (short) py;
                        // Gravity adds 3/16 pixel per update to the downward speed.
                        if ((kind & 15) == PAR_GRAVITY)
                            particleVelY[p] += 3;
                        // The speed is reversed on every update that the particle spends past the
                        // parameter line.
                        if ((kind & 0xc00) == PAR_GROUND_BOUNCE && py > spawnMode)
                            particleVelY[p] = (byte) - particleVelY[p];
                        particleFrames[p]--;
                        if ((kind & PAR_GROUND_STOP) == PAR_GROUND_STOP && particleFrames[p] == 0 && idx == pstart + groupLength[i] - 1)
                            triggerNeighbors(GameScreen.toTileRow(groupY[i]), GameScreen.toTileColumn(groupX[i]), model);
                        // Once every 16 updates (lifetime 15, 31, …), each such particle deals
                        // area damage near its position. Power 3 over radius 200 with divisor 150
                        // gives 4 at distance 0, and only actors whose anim flags have bit 1 set
                        // are hit.
                        if ((kind & PAR_INTERMITTENT) == PAR_INTERMITTENT && (particleFrames[p] & 15) == 15) {
                            int originX = groupX[i] + GameScreen.toMapUnits(px >> FP_SHIFT) + 75;
                            int originY = groupY[i];
                            applyRadialForce(originX, originY + GameScreen.fromMapRow(GameScreen.tileView.pixelHeight - (py >> FP_SHIFT)) + 50,
                                    200, 3, 150, 6);
                        }
                    }
                }
            } else {
                // count lifetimes down without physics
                int pstart = groupStart[i];
                for (int idx = pstart + groupLength[i] - 1; idx >= pstart && kind != 0; idx--) {
                    int p = (idx >= MAX_PARTICLES) ? idx - MAX_PARTICLES : idx;
                    if (particleFrames[p] > 0) {
                        particleFrames[p]--;
                        activeCount++;
                    }
                    // Kind-128 particles deal smaller area damage on the same 16-update rhythm:
                    // radius 100 gives 3 * 100 / 150 = 2 at distance 0, with no anim-flag filter.
                    if ((particleFrames[p] & 15) == 15) {
                        int originX = groupX[i] + GameScreen.toMapUnits(particleX[p] >> FP_SHIFT);
                        int originY = groupY[i];
                        applyRadialForce(originX, originY + GameScreen.fromMapRow(GameScreen.tileView.pixelHeight - (particleY[p] >> FP_SHIFT)),
                                100, 3, 150, 5);
                    }
                }
            }
            // removeGroup also recomputes idle.
            if (activeCount == 0 && kind != 0)
                removeGroup(i);
        }
    }

    /**
     * Draws groups in groupOrder whose origin y is at or below startLine. drawIndex carries over
     * between calls the same way drawCursor does in drawEffects. Each live particle is drawn at
     * its fixed-point offset shifted to pixels plus the group's screen position.
     */
    public void drawParticles(Graphics g, TileMapView model, int startLine) {
        int i, p;
        // The loop stops at the first free entry or the first group above startLine.
        for (; drawIndex < MAX_GROUPS && groupOrder[drawIndex] >= 0
                && groupY[groupOrder[drawIndex]] >= startLine; drawIndex++) {
            i = groupOrder[drawIndex];
            if (groupKind[i] != 0) {
                int idx = groupStart[i];
                int groupScrX = model.toScreenX(GameScreen.toScreenX(groupX[i]));
                int groupScrY = model.toScreenY(GameScreen.toScreenY(groupY[i]));
                for (int n = idx + groupLength[i] - 1; n >= idx; n--) {
                    p = (n > MAX_PARTICLES - 1) ? n - MAX_PARTICLES : n;
                    if (particleFrames[p] > 0) {
                        int x1 = (particleX[p] >> FP_SHIFT) + groupScrX;
                        int y1 = (particleY[p] >> FP_SHIFT) + groupScrY;
                        // Sprite choice for each particle: the group's own image if it has one at
                        // that index, then the door sprite for PAR_INTERMITTENT groups, then the
                        // drip sprite, and for kind 128 the two animFrames.
                        if (groupImages[i] != null && n - groupStart[i] < groupImages[i].length)
                            g.drawImage(groupImages[i][n - groupStart[i]], x1, y1, Graphics.TOP | Graphics.LEFT);
                        else if ((groupKind[i] & PAR_INTERMITTENT) == PAR_INTERMITTENT)
                            g.drawImage(GameScreen.images[IMG_DOOR_ANIM], x1, y1, Graphics.BOTTOM | Graphics.LEFT);
                        else if (groupKind[i] != 128)
                            g.drawImage(GameScreen.images[IMG_TILE_DRIP], x1, y1, Graphics.BOTTOM | Graphics.LEFT);
                        else {
                            // On odd lifetimes, the y velocity, which kind 128 never uses for
                            // motion, flips between 0 and 1 to pick the frame. The animation
                            // therefore advances only when the particle is drawn.
                            if ((particleFrames[p] & 1) == 1) {
                                particleVelY[p]++;
                                if (particleVelY[p] >= 2) particleVelY[p] = 0;
                            }
                            g.drawImage(animFrames[particleVelY[p]], x1, y1, Graphics.BOTTOM | Graphics.LEFT);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the highest free group index, or -1 when all 20 are in use.
     */
    private byte findFreeGroup() {
        for (int i = MAX_GROUPS - 1; i >= 0; i--)
            if (groupKind[i] == 0)
                return (byte) i;
        return -1;
    }

    /**
     * Bump allocation in the ring: it claims amount particles from particleCursor and moves the
     * cursor to the end, wrapping at 100. Example: cursor 95 and amount 10 return 95 and set the
     * cursor to 5. The request fails with -1, leaving the cursor unchanged, when the end position
     * falls inside a live group's range.
     */
    private int allocateParticles(int amount) {
        // Only the unwrapped end position is tested against the stored, unwrapped group ranges.
        int start = particleCursor + amount;
        for (int i = MAX_GROUPS - 1; i >= 0; i--) {
            if (groupKind[i] != 0
                    && start >= groupStart[i]
                    && start < groupStart[i] + groupLength[i])
                return -1;
        }
        // The wrapped value becomes the next start; particle indices past 99 are mapped back by
        // the readers.
        if (start >= MAX_PARTICLES)
            start -= MAX_PARTICLES;
        int result = particleCursor;
        particleCursor = start;
        return result;
    }

    /**
     * Frees the group and closes its gap in groupOrder by shifting later entries forward to the
     * terminator. It then sets idle to true only when no group kind is left, which replaces the
     * value set inside the shift loop.
     */
    private void removeGroup(int idx) {
        groupKind[idx] = 0;
        int n = 0;
        int i;
        // The shift only runs up to index 17, and the entry after the last shifted one is set to
        // -1 afterwards.
        for (i = 0; i < MAX_GROUPS - 2; i++) {
            if (n != 0 || groupOrder[i] == idx) {
                groupOrder[i] = groupOrder[i + 1];
                n = 1;
                if (groupOrder[i] == -1) {
                    idle = (i == 0);
                    break;
                }
            }
        }
        groupOrder[i + 1] = -1;
        boolean free = true;
        // A full scan decides idle, because free groups are not always at the end of groupKind.
        for (i = 0; i < groupKind.length; i++) {
            if (groupKind[i] != 0) {
                free = false;
                break;
            }
        }
        idle = free;
    }

    /**
     * Rewinds both draw cursors. The cursors only move forward in drawEffects and drawParticles,
     * so this must run before a frame's first drawEffects call, or drawing resumes where the last
     * frame stopped.
     */
    public void reset() {
        drawCursor = 0;
        drawIndex = 0;
    }
}
