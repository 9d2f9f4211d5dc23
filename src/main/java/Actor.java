/*
 * Models one on-map entity, either the player (slot 0) or an enemy, with a position in map units,
 * health, attack and cooldown state, AI routing over the tile map, and an animation made of
 * stacked layers that each carry their own frame state. The static `screen`, `mapView` and (for
 * enemies) `player` must be set before `init`. `setAnimation` must follow `init` before any
 * update, since it allocates the per-layer frame arrays. Each frame, `update` runs scripts,
 * advances frames, settles a finished death, then applies input (player) or AI movement (enemies),
 * and finally fires a requested attack; `draw` renders the layers and counts down the blink timer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor {
    /**
     * Unique per actor, taken from the static `nextId` counter on every `init`.
     */
    public int id;
    /**
     * Index used for draw-order calls; slot 0 marks the player.
     */
    public int slot;
    public static GameScreen screen;
    public static TileMapView mapView;
    public int spawnType;
    public boolean isPlayer;
    public boolean alive = true;
    /**
     * Owner that gets the actor back through `release` when an enemy finishes dying or is retired;
     * null for actors not created by one.
     */
    public Spawner spawner;
    /**
     * `posX` is the left edge and `posY` the bottom (feet) of the collision footprint, in map
     * units; the footprint spans `posY - height` to `posY`.
     */
    public int posX;
    public int posY;
    public int width;
    /**
     * Footprint depth, derived as a third of the width in `setAnimation`; not the sprite height,
     * which is kept in `depth`.
     */
    public int height;
    public int depth;
    /**
     * Effect kind used by `fireAttack`; -1 disables attacking. Kinds 8, 9 and 12 are not fired at
     * once but marked through `attackActive` and delivered from `advanceFrames`.
     */
    public byte attackKind = -1;
    /**
     * Time in `screen.now` units before which `fireAttack` and `trySpecialAttack` refuse to act.
     */
    public long cooldownEnd;
    /**
     * Read by `update` each frame; while true the actor calls `fireAttack`, which is itself
     * rate-limited by `cooldownEnd`.
     */
    public boolean wantsAttack;
    /**
     * Set when a deferred attack starts; cleared by `resolveHit` or `spawnHitEffect` whether or
     * not a hit lands.
     */
    public boolean attackActive;
    /**
     * Blink counter: while odd, `draw` skips the sprite, and while nonzero `takeDamage` ignores
     * hits. `draw` decrements it once per call outside menus.
     */
    public int hurtTimer;

    /**
     * Set on entering mode 13 and cleared by `update` once the death animation has finished, so
     * death is settled only once.
     */
    public boolean deathPending;
    /**
     * Edge detector for the stance-toggle input bit, so holding the key flips the stance only
     * once.
     */
    public boolean toggleLatch;
    /**
     * Earliest time the hazard-tile damage may hit this actor again; each hit pushes it 500 later.
     */
    public long nextHazardTime;
    /**
     * Shared by all actors: throttles contact damage to the player in `moveStep` to one hit per
     * 250. Every `init` resets it to zero.
     */
    public static long nextContactDamageTime;
    public short health;
    public short initialHealth;
    /**
     * Velocity in map units per second; `moveStep` scales it by `screen.frameDelta / 1000`, so 200
     * with a delta of 50 moves 10 units.
     */
    public int velX;
    public int velY;
    /**
     * AI destination chosen by `updateAi`, as opposed to `routeX`/`routeY`, the nearer waypoint
     * produced by `routeTo`/`steerToward` that `aimAt` actually steers to.
     */
    public int targetX;
    public int targetY;
    /**
     * Mode seen on the previous `updateAi` pass; a mismatch forces a new route.
     */
    public int lastMode;
    public boolean reachedTarget;
    /**
     * `updateMovement` re-runs the AI only after this time, giving a 250 re-plan interval while
     * movement itself runs every frame.
     */
    public long nextMoveTime;
    public int routeX;
    public int routeY;
    /**
     * Results of the last collision test in `moveStep` or `applyInput`; both true means the actor
     * is stuck, which `updateAi` treats as arrival.
     */
    public boolean blockedY;
    public boolean blockedX;
    public Actor target;
    /**
     * Only the X offset is read, by mode 9, as the distance to keep from the target; both are set
     * by `setMode` when a target is given.
     */
    public int followOffsetX;
    public int followOffsetY;
    /**
     * Target position at the last AI pass; `setMode` sets -1 so the next `updateAi` sees a change
     * and replans.
     */
    public int seenTargetX;
    public int seenTargetY;
    /**
     * Input bits consumed by the player: 1 fire, 2 and 4 move along Y (2 increases Y), 8 move
     * left, 16 move right, 32 toggle stance, 64 cycle the selected slot.
     */
    public byte inputFlags;

    /**
     * Scratch proposed position shared between the collision tests and the commit step of
     * `moveStep` and `applyInput`.
     */
    private int nextX;
    private int nextY;
    public long nextScriptTime;

    /**
     * Per-layer step index within the current frame; it indexes the bank's offset tables in
     * `drawLayers` and counts repeats in `advanceFrames`.
     */
    public byte[] playCount;

    public static int nextId = 0;
    public static Actor player;
    /**
     * Spacing between collision sample points along the width, computed once from
     * `GameScreen.toPixelX(1)` by the first `init`.
     */
    private static int sampleStep = -1;
    /**
     * Running offset that staggers each new actor's first script check, wrapping within 125.
     */
    public static int scriptPhase;

    public Globals[] scripts;

    public Actor() {
    }

    /**
     * Resets every per-spawn flag, timer and route so a pooled actor can be reused. It sets `mode`
     * directly rather than through `setMode`, because the frame arrays may not exist yet. Enemies
     * start facing the player, so `player` must already be set; health 10 is a default that
     * `setAnimation` replaces.
     */
    public void init(int type, int x, int y, int slotIndex) {
        this.attackActive = false;
        this.reachedTarget = false;
        this.wantsAttack = false;
        this.toggleLatch = false;
        this.deathPending = false;
        this.inputFlags = 0;
        this.hurtTimer = 0;
        this.seenTargetY = 0;
        this.seenTargetX = 0;
        this.followOffsetY = 0;
        this.followOffsetX = 0;
        this.routeY = 0;
        this.routeX = 0;
        this.nextHazardTime = 0L;
        // This clears the shared contact-damage throttle for every actor, not only this one.
        nextContactDamageTime = 0L;
        this.cooldownEnd = 0L;
        this.nextMoveTime = 0L;
        this.target = null;
        this.id = nextId++;
        this.slot = slotIndex;
        this.spawnType = type;
        this.isPlayer = slotIndex == 0;
        this.posX = x;
        this.posY = y;
        this.mode = 4;
        if (this.isPlayer) {
            this.facing = 1;
        } else {
            // Facing 1 points towards increasing X: an actor left of the player faces right.
            this.facing = this.posX < player.posX ? 1 : 0;
        }

        this.health = 10;
        this.initialHealth = 10;
        if (sampleStep < 0) {
            sampleStep = GameScreen.toPixelX(1);
        }

    }

    /**
     * Binds a sprite and derives the footprint from it, e.g. a sprite 300 map units wide gives
     * width 300 and height 100. The player keeps the attack kind of its selected slot, while
     * enemies take the sprite's. `initArrays` must run before `setMode`, which writes
     * `restFrames`; since `init` already set mode 4, this `setMode` call only clears the target
     * and sets the route to (0, 0).
     */
    public void setAnimation(AnimationHeader sprite) {
        this.anim = sprite;
        this.width = GameScreen.toMapUnits(this.anim.width);
        this.height = this.width / 3;
        this.depth = GameScreen.toMapUnits(this.anim.height);
        this.health = this.initialHealth = this.anim.health;
        if (!this.isPlayer) {
            this.attackKind = this.anim.attackKind;
        }

        this.initArrays();
        this.setMode(4, null, 0, 0);
    }

    /**
     * Per-frame driver. Scripts run before frames advance so they can change state this frame.
     * While `screen.titleShown` is set, only scripts and animation run. Death is settled before
     * movement, so a dead enemy is removed before it can move or attack again.
     */
    public final void update() {
        if (this.alive) {
            if (this.scripts != null) {
                this.runScripts();
            }

            // Focus layer 0 decides whether the animation counts as complete for death handling.
            boolean animationComplete = this.advanceFrames(0);
            if (!screen.titleShown) {
                if (this.health <= 0) {
                    // Without a death animation the death is settled on the same frame it is
                    // noticed.
                    if (!this.anim.hasDeathAnimation) {
                        animationComplete = true;
                    }

                    if (this.deathPending && animationComplete) {
                        this.deathPending = false;
                        if (this.isPlayer) {
                            // Lives are not lost while a menu is open, but the death is still
                            // settled.
                            if (!screen.inMenu) {
                                screen.lives--;
                            }

                            screen.redrawNeeded = true;
                            // Game over: switch to screen mode 6, record the score and build the
                            // banner, appending the rank text only when `recordScore` returns a
                            // rank other than -1.
                            if (screen.lives < 0) {
                                screen.screenMode = 6;
                                int rank = screen.recordScore();
                                if (rank != -1) {
                                    String position = Integer.toString(rank);
                                    String rankText = GameScreen.fillPlaceholder(screen.texts[33], position);
                                    GameScreen.bannerText = (new StringBuffer()).append(screen.texts[2]).append("           ").append(rankText).toString();
                                } else {
                                    GameScreen.bannerText = screen.texts[2];
                                }

                                screen.saveData();
                            } else {
                                // Respawn blink: 60 drawn frames during which `takeDamage` ignores
                                // hits.
                                this.hurtTimer = 60;
                            }

                            // The player always revives in place with 10 health and idle mode;
                            // after game over this only leaves a clean state behind the game-over
                            // screen.
                            this.health = 10;
                            this.setMode(4, null, 0, 0);
                        } else {
                            this.alive = false;
                            screen.removeDrawOrder(this.slot);
                            if (this.spawner != null) {
                                this.spawner.release(this);
                            }
                        }
                    }
                }

                if (this.isPlayer) {
                    // The cycle request is held until no toast is showing, and the bit is cleared
                    // only when it is acted on.
                    if ((this.inputFlags & 64) == 64 && !screen.isToastActive()) {
                        this.inputFlags = (byte) (this.inputFlags & -65);

                        // Cycle to the next slot that still has uses left.
                        do {
                            // Steps forward and wraps to 0 at `slotIds.length`, skipping slots
                            // whose state is 0; e.g. with 7 slots, slot 5 selected and slot 6
                            // empty, the selection lands on 0.
                            ++screen.selectedSlot;
                            if (screen.selectedSlot == GameScreen.slotIds.length) {
                                screen.selectedSlot = 0;
                            }
                        } while (screen.slotStates[screen.selectedSlot] == 0);

                        // The slot index doubles as the player's attack kind.
                        this.attackKind = screen.selectedSlot;
                        screen.redrawNeeded = true;
                        screen.showToast(screen.texts[GameScreen.slotIds[screen.selectedSlot]], false);
                    }

                    int inputResult = this.applyInput();
                    // `applyInput` returns 1 for a door tile and 2 for the screen edge; any
                    // nonzero result, or standing within 50 of either horizontal edge, requests
                    // state 7 with no pending scene.
                    screen.atDoor = inputResult == 1;
                    if (inputResult != 0 || this.posX <= 50 || this.posX + this.width + 50 > screen.viewWidth) {
                        screen.pendingScene = -1;
                        screen.nextState = 7;
                    }
                } else {
                    this.updateMovement();
                }

                if (this.wantsAttack) {
                    this.fireAttack();
                }

            }
        }
    }

    /**
     * Starts an attack when alive, armed and off cooldown, and returns true only when a projectile
     * effect was accepted. Cooldown is 500 by default, 1000 for kinds 1 and 8, 2000 for kind 9,
     * and 150 for enemies on the last scene when `levelIndex` is -1. The cooldown is stamped
     * before the player's ammo check, so an empty slot still blocks a retry until it expires.
     */
    public boolean fireAttack() {
        if (this.health > 0 && this.attackKind != -1 && screen.now > this.cooldownEnd) {
            int cooldown = 500;
            if (this.attackKind == 8) {
                cooldown = 1000;
            } else if (this.attackKind == 9) {
                cooldown = 2000;
            } else if (this.attackKind == 1) {
                cooldown = 1000;
            }

            if (screen.levelIndex == -1 && screen.mapIndex == screen.sceneCount - 1 && !this.isPlayer) {
                cooldown = 150;
            }

            this.cooldownEnd = screen.now + cooldown;
            if (!this.isPlayer) {
                this.facing = this.posX < player.posX ? 1 : 0;
            } else {
                // Slot state 0 means no charges; negative states are never decremented, so they
                // allow unlimited use.
                if (screen.slotStates[screen.selectedSlot] == 0) {
                    return false;
                }

                if (screen.slotStates[screen.selectedSlot] > 0) {
                    --screen.slotStates[screen.selectedSlot];
                    screen.redrawNeeded = true;
                }
            }

            int action = 4;
            // Mode 11 is the stance, which has its own attack frames (action 7 instead of 4).
            if (this.mode == 11) {
                action = 7;
            }

            this.applyLayerFrames(action, true, true);
            // Kinds 8, 9 and 12 only arm `attackActive`; the hit is delivered when the attack
            // frame finishes in `advanceFrames`, and false is returned.
            if (this.attackKind != 8) {
                if (this.attackKind != 12 && this.attackKind != 9) {
                    int speed = GameScreen.toMapUnitsY(this.mode == 11 ? this.anim.stanceShotSpeed : this.anim.shotSpeed);
                    // Effects start at the front edge (right edge when facing 1) and three
                    // quarters of the footprint height above the feet, matching where `draw`
                    // places the sprite.
                    int effectY = this.posY - (this.height >> 1) - (this.height >> 2);
                    boolean added = screen.renderer.addEffect(this.attackKind, this.posX + (this.facing == 1 ? this.width : 0), effectY, this.facing == 1, speed, this.anim.power, this.isPlayer);
                    // After the last charge is spent, selection falls back to slot 0 with a toast.
                    if (this.isPlayer && screen.slotStates[screen.selectedSlot] == 0) {
                        screen.selectedSlot = 0;
                        screen.showToast(screen.texts[GameScreen.slotIds[screen.selectedSlot]], false);
                        this.attackKind = screen.selectedSlot;
                    }

                    return added;
                }
            }

            this.attackActive = true;
        }

        return false;
    }

    /**
     * Delivers a deferred melee hit (kind 8) to `screen.cameraTarget` when its centre is within a
     * squared distance of 48400 (220 units) of this actor's footprint centre, using `anim.power`.
     * The attack flag is always cleared, so one swing hits at most once.
     */
    public void resolveHit() {
        if (this.attackActive && this.health > 0) {
            if (this.attackActive && this.distanceSq(screen.cameraTarget.posX + (screen.cameraTarget.width >> 1), screen.cameraTarget.posY + (screen.cameraTarget.height >> 1)) <= 48400) {
                screen.cameraTarget.takeDamage(this.anim.power, false);
            }

            this.attackActive = false;
        } else {
            this.attackActive = false;
        }

    }

    /**
     * Delivers a deferred ranged attack: the same effect as `fireAttack` spawns, but from half the
     * footprint height instead of three quarters. It runs once per armed attack, because the flag
     * is cleared either way.
     */
    public void spawnHitEffect() {
        if (this.attackActive && this.health > 0) {
            int speed = GameScreen.toMapUnitsY(this.mode == 11 ? this.anim.stanceShotSpeed : this.anim.shotSpeed);
            screen.renderer.addEffect(this.attackKind, this.posX + (this.facing == 1 ? this.width : 0), this.posY - (this.height >> 1), this.facing == 1, speed, this.anim.power, this.isPlayer);
            this.attackActive = false;
        } else {
            this.attackActive = false;
        }

    }

    /**
     * Enemy-only special shot that faces the player and plays the attack frames whenever off
     * cooldown. Only levels 2 and 3 spawn anything; elsewhere it returns false without setting a
     * cooldown. Level 2 fires a hostile effect with power 0 and a 500 cooldown; level 3 fires kind
     * 12 with power 16 and a 1000 cooldown.
     */
    public boolean trySpecialAttack(byte effectType) {
        if (this.health > 0 && screen.now > this.cooldownEnd) {
            this.facing = this.posX < player.posX ? 1 : 0;
            int action = 4;
            if (this.mode == 11) {
                action = 7;
            }

            this.applyLayerFrames(action, true, true);
            int speed = GameScreen.toMapUnitsY(this.mode == 11 ? this.anim.stanceShotSpeed : this.anim.shotSpeed);
            if (screen.levelIndex == 2) {
                this.cooldownEnd = screen.now + 500L;
                byte effect = effectType;
                // Kinds outside 2..6 are replaced by a random one: e.g. `nextInt() & 255` = 7
                // gives 7 % 5 + 2 = 4, which the next step turns into 5. Kind 4 is therefore never
                // produced.
                if (effectType < 2 || effectType > 6) {
                    effect = (byte) ((EffectManager.random.nextInt() & 255) % 5 + 2);
                }

                if (effect == 4) {
                    ++effect;
                }

                return screen.renderer.addEffect(effect, this.posX + (this.facing == 1 ? this.width : 0), this.posY - (this.height >> 1), this.facing == 1, speed, 0, false);
            }

            if (screen.levelIndex == 3) {
                this.cooldownEnd = screen.now + 1000L;
                this.facing = this.posX < player.posX ? 1 : 0;
                this.applyLayerFrames(action, true, true);
                return screen.renderer.addEffect((byte) 12, this.posX + (this.facing == 1 ? this.width : 0), this.posY - (this.height >> 1), this.facing == 1, speed, 16, false);
            }
        }

        return false;
    }

    /**
     * Applies the frame each animation layer defines for an action, skipping layers whose bank
     * flag bit for that action is clear. With `highPriority` the frame starts now (see
     * `setFrame`); otherwise it is queued and swapped in when the current frame ends.
     */
    public void applyLayerFrames(int action, boolean highPriority, boolean immediate) {
        for (int layerIndex = this.anim.count - 1; layerIndex >= 0; --layerIndex) {
            BackgroundBank bank = screen.backgroundBanks[this.anim.bankIds[layerIndex]];
            if ((bank.flags & 1 << action) != 0) {
                byte frame = bank.frameIds[action];
                if (highPriority) {
                    this.setFrame(layerIndex, frame, immediate);
                } else {
                    this.queueFrame(layerIndex, frame);
                }
            }
        }

    }

    /**
     * Once a non-player actor is dying (mode 13) it ignores all further mode changes; the player
     * is exempt so it can revive. With a target, the offsets are stored and `updateAi` replans at
     * once, still under the old mode because the switch happens below. Without a target, the
     * offsets become a fixed destination and waypoint. Frames change only on a real mode change.
     */
    public void setMode(int newMode, Actor target, int offsetX, int offsetY) {
        if (this.isPlayer || this.mode != 13) {
            this.target = target;
            if (target != null) {
                this.followOffsetX = offsetX;
                this.followOffsetY = offsetY;
                this.seenTargetX = -1;
                this.seenTargetY = -1;
                this.updateAi();
            } else {
                this.targetX = offsetX;
                this.routeX = offsetX;
                this.targetY = offsetY;
                this.routeY = offsetY;
            }

            if (this.mode != newMode) {
                this.mode = newMode;
                this.reachedTarget = false;
                // Action 1 (moving frames) is the default for every mode not handled below.
                int action = 1;
                boolean setImmediate = false;
                BackgroundBank layerBank;
                short effectId = 1058;
                int animIndex;
                switch (newMode) {
                    case 4:
                        action = 0;

                        for (animIndex = this.anim.count - 1; animIndex >= 0; --animIndex) {
                            layerBank = screen.backgroundBanks[this.anim.bankIds[animIndex]];
                            // Idle returns each layer to its frame for action 0 once other frames
                            // finish.
                            this.restFrames[animIndex] = layerBank.frameIds[0];
                        }
                        break;
                    case 11:
                        action = 2;
                        setImmediate = true;

                        for (animIndex = this.anim.count - 1; animIndex >= 0; --animIndex) {
                            layerBank = screen.backgroundBanks[this.anim.bankIds[animIndex]];
                            // In stance, finished frames fall back to the stance frame (action 2)
                            // instead of idle.
                            this.restFrames[animIndex] = layerBank.frameIds[2];
                        }

                        if (!this.isPlayer) {
                            this.facing = this.posX < player.posX ? 1 : 0;
                        }
                        break;
                    case 13:
                        // Sprites without a death animation leave a 10-piece effect group at the
                        // body; kind 6 supplies its own images, 10 copies of the first layer's
                        // first frame image.
                        if (!this.anim.hasDeathAnimation) {
                            int offsetRow;
                            if (this.anim.kind == 6) {
                                layerBank = screen.backgroundBanks[this.anim.bankIds[0]];
                                Image image = GameScreen.spriteImages[this.anim.imageBases[0] + layerBank.imageOffsets[0][0]];
                                Image[] imageList = new Image[10];

                                for (int i = 0; i < 10; ++i) {
                                    imageList[i] = image;
                                }

                                offsetRow = GameScreen.fromMapRow(mapView.pixelHeight - (this.anim.height >> 1));
                                screen.renderer.addGroupFull(effectId, 10, this.posX + GameScreen.toMapUnits(this.anim.width >> 1), this.posY + offsetRow, (short) offsetRow, imageList, 65536);
                            } else {
                                offsetRow = GameScreen.fromMapRow(mapView.pixelHeight - (this.anim.height >> 1));
                                screen.renderer.addGroup(effectId, 10, this.posX + GameScreen.toMapUnits(this.anim.width >> 1), this.posY + offsetRow, (short) offsetRow);
                            }
                        }

                        action = 5;
                        setImmediate = true;
                        // Marks the death for `update` to settle and stops any motion.
                        this.deathPending = true;
                        this.velX = 0;
                        this.velY = 0;
                        // falls through
                    default:
                        for (animIndex = this.anim.count - 1; animIndex >= 0; --animIndex) {
                            layerBank = screen.backgroundBanks[this.anim.bankIds[animIndex]];
                            this.restFrames[animIndex] = layerBank.frameIds[0];
                        }
                        break;
                }

                // An enemy stuck on both axes shows idle frames instead of walking in place.
                if (!this.isPlayer && action == 1 && this.blockedX && this.blockedY) {
                    action = 0;
                }

                this.applyLayerFrames(action, setImmediate, false);
            }
        }
    }

    /**
     * Enemy movement: the AI re-plans at most every 250, while the current velocity is applied
     * every frame. On arrival the actor stops and, unless in stance, queues its idle frames;
     * otherwise it aims at the current waypoint at the sprite's speed.
     */
    public void updateMovement() {
        if (screen.now > this.nextMoveTime) {
            boolean done = this.updateAi();
            this.nextMoveTime = screen.now + 250L;
            if (done) {
                this.reachedTarget = true;
                if (this.mode != 11) {
                    this.applyLayerFrames(0, false, false);
                }

                this.velX = 0;
                this.velY = 0;
            } else {
                this.aimAt(this.routeX, this.routeY, this.anim.speed);
            }
        }

        if (this.velX != 0 || this.velY != 0) {
            this.moveStep(true);
        }

        if (this.velX != 0) {
            boolean attacking = false;
            // In modes 2 and 9, or while attacking, the actor keeps facing the player even when
            // moving away; otherwise it faces its direction of travel.
            if (this.mode == 2 || this.mode == 9 || this.wantsAttack) {
                attacking = true;
            }

            if (attacking) {
                this.facing = player.posX < this.posX ? 0 : 1;
            } else {
                this.facing = this.velX < 0 ? 0 : 1;
            }
        }

    }

    /**
     * Two-pass move. The probe pass tests the next position against tiles, other actors and
     * negative coordinates, then redirects velocity to slide along a blocked axis and calls itself
     * once without probe; that pass re-tests with the new velocity and commits each free axis.
     * Horizontal tests sample the feet and top rows of the leading edge; vertical tests sample the
     * leading row every `sampleStep` units plus the right edge.
     */
    public void moveStep(boolean probe) {
        this.nextX = this.posX + this.velX * screen.frameDelta / 1000;
        this.nextY = this.posY + this.velY * screen.frameDelta / 1000;
        this.blockedX = false;
        this.blockedY = false;
        if (this.velX < 0) {
            this.blockedX = mapView.isBlocked(GameScreen.toTileRow(this.posY), GameScreen.toTileColumn(this.nextX)) || mapView.isBlocked(GameScreen.toTileRow(this.posY - this.height), GameScreen.toTileColumn(this.nextX));
        }

        if (this.velX > 0) {
            this.blockedX = mapView.isBlocked(GameScreen.toTileRow(this.posY), GameScreen.toTileColumn(this.nextX + this.width)) || mapView.isBlocked(GameScreen.toTileRow(this.posY - this.height), GameScreen.toTileColumn(this.nextX + this.width));
        }

        if (this.velY < 0) {
            for (int i = 0; i < this.width; i += sampleStep) {
                this.blockedY = this.blockedY || mapView.isBlocked(GameScreen.toTileRow(this.nextY - this.height), GameScreen.toTileColumn(this.posX + i));
            }

            this.blockedY = this.blockedY || mapView.isBlocked(GameScreen.toTileRow(this.nextY - this.height), GameScreen.toTileColumn(this.posX + this.width));
        }

        if (this.velY > 0) {
            for (int i = 0; i < this.width; i += sampleStep) {
                this.blockedY = this.blockedY || mapView.isBlocked(GameScreen.toTileRow(this.nextY), GameScreen.toTileColumn(this.posX + i));
            }

            this.blockedY = this.blockedY || mapView.isBlocked(GameScreen.toTileRow(this.nextY), GameScreen.toTileColumn(this.posX + this.width));
        }

        // The diagonal case blocks both axes on any actor contact, since it cannot tell which axis
        // caused it.
        if (this.posX != this.nextX && this.posY != this.nextY) {
            if (this.nextX < 0 || this.nextY < 0 || this.hitsAnyActor(this.nextX, this.nextY)) {
                this.blockedX = true;
                this.blockedY = true;
                // On the last scene of level 3, an enemy bumping into an actor during the probe
                // pass damages the player by 1, at most once per 250 across all actors.
                if (screen.mapIndex == screen.sceneCount - 1 && screen.levelIndex == 3 && probe && screen.now > nextContactDamageTime) {
                    nextContactDamageTime = screen.now + 250L;
                    GameScreen.player.takeDamage(1, false);
                }
            }
        } else if (this.posX != this.nextX) {
            if (this.nextX < 0 || this.hitsAnyActor(this.nextX, this.posY)) {
                this.blockedX = true;
                if (screen.mapIndex == screen.sceneCount - 1 && screen.levelIndex == 3 && probe && screen.now > nextContactDamageTime) {
                    nextContactDamageTime = screen.now + 250L;
                    GameScreen.player.takeDamage(1, false);
                }
            }
        } else if (this.posY != this.nextY && (this.nextY < 0 || this.hitsAnyActor(this.posX, this.nextY))) {
            this.blockedY = true;
            if (screen.mapIndex == screen.sceneCount - 1) {
                // On the last scene with `levelIndex` -1, actors do not block vertical movement.
                if (screen.levelIndex == -1) {
                    this.blockedY = false;
                } else if (screen.levelIndex == 3 && probe && screen.now > nextContactDamageTime) {
                    nextContactDamageTime = screen.now + 250L;
                    GameScreen.player.takeDamage(1, false);
                }
            }
        }

        if (probe) {
            // Slide along the blocked axis towards the route point, then move for real.
            if (this.blockedY) {
                // Blocked on Y: move along X towards the waypoint instead, stopping when exactly
                // level with it.
                this.velY = 0;
                this.velX = this.posX - this.routeX < 0 ? this.anim.speed : -this.anim.speed;
                if (this.posX == this.routeX) {
                    this.velX = 0;
                }
            }

            // Blocked on X: move along Y towards the waypoint unless Y is blocked too, stopping
            // when level with it.
            if (this.blockedX) {
                this.velX = 0;
                if (!this.blockedY) {
                    this.velY = this.posY - this.routeY < 0 ? this.anim.speed : -this.anim.speed;
                }

                if (this.posY == this.routeY) {
                    this.velY = 0;
                }
            }

            this.moveStep(false);
        } else {
            if (!this.blockedX) {
                this.posX = this.nextX;
            }

            if (!this.blockedY && this.nextY != this.posY) {
                this.posY = this.nextY;
                // Vertical moves change depth order, so the draw list is re-sorted only then.
                screen.sortDrawOrder(this.slot);
            }
        }

        // Hazard tiles (flag 8 on the tile under the footprint centre) hurt unless the sprite has
        // flag 4. The check runs on both passes but is throttled to once per 500. It is skipped on
        // the last scene of level 3.
        if (screen.levelIndex != 3 || screen.mapIndex != screen.sceneCount - 1) {
            int tileColumn = GameScreen.toTileColumn(this.posX + (this.width >> 1));
            int tileRow = GameScreen.toTileRow(this.posY - (this.height >> 1));
            if ((mapView.tileFlags[mapView.tileMap[tileRow][tileColumn] & 255] & 8) == 8 && (this.anim.flags & 4) != 4 && screen.now > this.nextHazardTime) {
                this.takeDamage(1, true);
                this.nextHazardTime = screen.now + 500L;
            }
        }

    }

    /**
     * Moves the player by one frame of input and returns 0, 1 when moving along the Y bit-2
     * direction into door tile 25, 250 or 251, or 2 when the next X comes within 50 of either
     * screen edge. Dying players do not move. Diagonal movement is slowed by a quarter, e.g. a
     * step of 40 becomes 30. Mode becomes 10 while moving and 4 when still unless in stance.
     */
    public int applyInput() {
        if (this.mode == 13) {
            return 0;
        } else {
            int step = this.anim.speed * screen.frameDelta / 1000;
            boolean hInput = (this.inputFlags & 2) == 2 || (this.inputFlags & 4) == 4;
            boolean vInput = (this.inputFlags & 8) == 8 || (this.inputFlags & 16) == 16;
            if (hInput && vInput) {
                step -= step >> 2;
            }

            this.blockedX = false;
            this.blockedY = false;
            int result = 0;
            this.nextX = this.posX;
            this.nextY = this.posY;
            int nextMode = this.mode;

            int tileRow;
            int tileColumn;
            int tileIndex;
            if ((this.inputFlags & 2) == 2) {
                nextMode = 10;
                this.nextY += step;

                // Samples the leading row every 96 units across the width, then the right edge
                // below, so a wide sprite cannot slip past a narrow wall.
                for (int i = 0; i < this.width; i += 96) {
                    tileRow = GameScreen.toTileRow(this.nextY);
                    tileColumn = GameScreen.toTileColumn(this.posX + i);
                    this.blockedX |= this.blockedX || mapView.isBlocked(GameScreen.toTileRow(this.posY), GameScreen.toTileColumn(this.nextX + i));
                    this.blockedY |= this.blockedY || mapView.isBlocked(tileRow, tileColumn);
                    if (this.blockedY) {
                        tileIndex = mapView.tileMap[tileRow][tileColumn] & 255;
                        if (tileIndex == 25 || tileIndex == 251 || tileIndex == 250) {
                            result = 1;
                        }
                    }
                }

                this.blockedY |= this.blockedY || mapView.isBlocked(GameScreen.toTileRow(this.nextY), GameScreen.toTileColumn(this.posX + this.width));
            } else if ((this.inputFlags & 4) == 4) {
                nextMode = 10;
                this.nextY -= step;

                for (int i = 0; i < this.width; i += 96) {
                    this.blockedX |= this.blockedX || mapView.isBlocked(GameScreen.toTileRow(this.posY - this.height), GameScreen.toTileColumn(this.nextX + i));
                    this.blockedY |= this.blockedY || mapView.isBlocked(GameScreen.toTileRow(this.nextY - this.height), GameScreen.toTileColumn(this.posX + i));
                }

                this.blockedX |= this.blockedX || mapView.isBlocked(GameScreen.toTileRow(this.posY - this.height), GameScreen.toTileColumn(this.nextX + this.width));
                this.blockedY |= this.blockedY || mapView.isBlocked(GameScreen.toTileRow(this.nextY - this.height), GameScreen.toTileColumn(this.posX + this.width));
            }

            if ((this.inputFlags & 8) == 8) {
                this.facing = 0;
                nextMode = 10;
                this.nextX -= step;
                this.blockedX |= mapView.isBlocked(GameScreen.toTileRow(this.posY), GameScreen.toTileColumn(this.nextX)) || mapView.isBlocked(GameScreen.toTileRow(this.posY - this.height), GameScreen.toTileColumn(this.nextX)) || this.nextX < 0;
                this.blockedY |= mapView.isBlocked(GameScreen.toTileRow(this.nextY), GameScreen.toTileColumn(this.posX)) || mapView.isBlocked(GameScreen.toTileRow(this.nextY - this.height), GameScreen.toTileColumn(this.posX)) || this.posX < 0;
                if (this.nextX < 50) {
                    result = 2;
                }
            } else if ((this.inputFlags & 16) == 16) {
                this.facing = 1;
                nextMode = 10;
                this.nextX += step;
                this.blockedX |= mapView.isBlocked(GameScreen.toTileRow(this.posY), GameScreen.toTileColumn(this.nextX + this.width)) || mapView.isBlocked(GameScreen.toTileRow(this.posY - this.height), GameScreen.toTileColumn(this.nextX + this.width));
                this.blockedY |= mapView.isBlocked(GameScreen.toTileRow(this.nextY), GameScreen.toTileColumn(this.posX + this.width)) || mapView.isBlocked(GameScreen.toTileRow(this.nextY - this.height), GameScreen.toTileColumn(this.posX + this.width));
                if (this.nextX + this.width + 50 > screen.viewWidth) {
                    result = 2;
                }
            }

            // No proposed movement drops to idle, but the stance is kept.
            if (this.mode != 11 && this.nextX == this.posX && this.nextY == this.posY) {
                nextMode = 4;
            }

            // Fire input attacks directly, separate from `wantsAttack`; the cooldown in
            // `fireAttack` limits the rate.
            if ((this.inputFlags & 1) == 1) {
                this.fireAttack();
            }

            // Bit 32 flips between stance and idle once per press, because `toggleLatch` holds
            // until the bit is released.
            if ((this.inputFlags & 32) == 32) {
                if (!this.toggleLatch) {
                    this.toggleLatch = true;
                    if (this.mode == 11) {
                        nextMode = 4;
                    } else {
                        nextMode = 11;
                    }
                }
            } else if (this.toggleLatch) {
                this.toggleLatch = false;
            }

            if (nextMode != this.mode) {
                this.setMode(nextMode, null, 0, 0);
            }

            this.updateScrollOffset();
            // Actor collisions are tested only if at least one axis is still free, using the same
            // diagonal, X-only and Y-only split as `moveStep`.
            if (!this.blockedX || !this.blockedY) {
                if (this.nextX != this.posX && this.nextY != this.posY) {
                    boolean actorBlocks = this.hitsAnyActor(this.nextX, this.nextY);
                    this.blockedX |= actorBlocks;
                    this.blockedY |= actorBlocks;
                } else if (this.nextX != this.posX) {
                    this.blockedX |= this.hitsAnyActor(this.nextX, this.posY);
                } else {
                    this.blockedY |= this.hitsAnyActor(this.posX, this.nextY);
                }
            }

            if (!this.blockedX) {
                this.posX = this.nextX;
            }

            if (!this.blockedY && this.nextY != this.posY) {
                this.posY = this.nextY;
                // The player is always slot 0 in the draw order.
                screen.sortDrawOrder(0);
            }

            // Pickups and hazards are checked only when the player may have moved on at least one
            // axis.
            if (!this.blockedX || !this.blockedY) {
                this.applyTileEffects();
            }

            return result;
        }
    }

    /**
     * Applies the tile under the footprint centre: hazard damage throttled to 500 (no sprite
     * immunity for the player), then pickups. Tile 30 restores health to 10 for 2 points, tile 31
     * adds a life up to 9 for 10 points, and tiles 32 to 36 refill slots 3, 6, 2, 5 and 4 to 6
     * charges with a toast for 5 points. Each pickup is erased from the map.
     */
    private void applyTileEffects() {
        int tileColumn = GameScreen.toTileColumn(this.posX + (this.width >> 1));
        int tileRow = GameScreen.toTileRow(this.posY - (this.height >> 1));
        int tileIndex = mapView.tileMap[tileRow][tileColumn] & 255;
        if ((mapView.tileFlags[tileIndex] & 8) == 8 && screen.now > this.nextHazardTime) {
            this.takeDamage(1, true);
            this.nextHazardTime = screen.now + 500L;
        }

        int slot = -1;
        int labelSlot = 0;
        switch (tileIndex) {
            case 30:
                this.health = 10;
                screen.score += 2;
                this.clearTile(tileRow, tileColumn);
                break;
            case 31:
                if (screen.lives < 9) {
                    screen.lives++;
                }

                screen.score += 10;
                this.clearTile(tileRow, tileColumn);
                break;
            case 32:
                slot = 3;
                labelSlot = 3;
                break;
            case 33:
                slot = 6;
                labelSlot = 6;
                break;
            case 34:
                slot = 2;
                labelSlot = 2;
                break;
            case 35:
                slot = 5;
                labelSlot = 5;
                break;
            case 36:
                slot = 4;
                labelSlot = 4;
                break;
            default:
                break;
        }

        if (slot != -1) {
            screen.slotStates[slot] = 6;
            screen.showToast(screen.texts[GameScreen.slotIds[labelSlot]], true);
            screen.score += 5;
            this.clearTile(tileRow, tileColumn);
        }

    }

    /**
     * Erases a tile by copying its left neighbour, so `col` must be at least 1, then marks the
     * tile for redraw.
     */
    public void clearTile(int row, int col) {
        mapView.tileMap[row][col] = mapView.tileMap[row][col - 1];
        mapView.markDirty(row, col);
        screen.redrawNeeded = true;
    }

    /**
     * Re-plans the destination for the current AI mode and reports arrival; modes 4, 11 and 13
     * always report done. A new route is computed only when the target has moved or the mode
     * changed since the last pass, so the modes that read `target` below need one set. Distances
     * compare squared values, where 4096 is 64 units.
     */
    public boolean updateAi() {
        if (this.mode != 4 && this.mode != 11 && this.mode != 13) {
            boolean routeChanged = false;
            if (this.target != null && (this.seenTargetX != this.target.posX || this.seenTargetY != this.target.posY)) {
                routeChanged = true;
            }

            if (this.lastMode != this.mode) {
                routeChanged = true;
            }

            this.lastMode = this.mode;
            boolean done = false;
            if (this.target != null) {
                this.seenTargetX = this.target.posX;
                this.seenTargetY = this.target.posY;
            }

            switch (this.mode) {
                case 1:
                case 2:
                    if (routeChanged) {
                        // Modes 1 and 2 approach a point 1000 units short of the target on the
                        // actor's side, keeping the actor's own Y; e.g. actor at 500 and target at
                        // 2000 gives 1000.
                        this.targetX = this.target.posX + (this.posX < this.target.posX ? -1000 : 1000);
                        this.targetY = this.posY;
                    }

                    done = Math.abs(this.targetX - this.posX) < 64;
                    break;
                case 5:
                    if (routeChanged) {
                        this.targetY = this.target.posY;
                        this.alignBesideTarget();
                    }

                    done = this.distanceSq(this.targetX, this.targetY) < 4096;
                    break;
                case 6: {
                    // Mode 6 heads to a fixed point. It stops within 64 units or as soon as the
                    // last frame's step increased the distance, which catches overshooting.
                    int distance = this.distanceSq(this.targetX, this.targetY);
                    if (distance < 4096) {
                        done = true;
                        break;
                    }

                    // Stop once the last step moved away from the target.
                    int previousX = this.posX - this.velX * screen.frameDelta / 1000;
                    // The previous position is rebuilt from the current velocity and frame delta,
                    // and the real position is restored after measuring.
                    int previousY = this.posY - this.velY * screen.frameDelta / 1000;
                    int savedX = this.posX;
                    int savedY = this.posY;
                    this.posX = previousX;
                    this.posY = previousY;
                    int previousDistance = this.distanceSq(this.targetX, this.targetY);
                    this.posX = savedX;
                    this.posY = savedY;
                    if (distance > previousDistance) {
                        done = true;
                    }
                    break;
                }
                case 7: {
                    if (routeChanged) {
                        // Mode 7 lines up on the target's row: it keeps X when not overlapping
                        // horizontally, otherwise moves beside the target, and nudges a blocked
                        // destination. It is done once the footprint centres are less than half
                        // the target's height apart vertically, or Y is blocked.
                        if (!this.overlapsHorizontally(this.posX, this.target)) {
                            this.targetX = this.posX;
                        } else {
                            this.alignBesideTarget();
                        }

                        this.targetY = this.target.posY;
                        this.adjustTarget();
                    }

                    int rowGap = Math.abs(this.posY - (this.height >> 1) - (this.target.posY - (this.target.height >> 1)));
                    if (!this.blockedY && rowGap >= this.target.height >> 1) {
                        break;
                    }

                    done = true;
                    break;
                }
                case 8:
                    if (routeChanged) {
                        this.targetX = this.posX;
                        // Mode 8 evades along Y: when within two heights of the target's row, it
                        // aims four heights up or down, choosing by bit 6 of the clock, so the
                        // side alternates every 64 time units.
                        if (Math.abs(this.posY - this.target.posY) < this.height << 1) {
                            this.targetY = this.posY + ((screen.now >> 6 & 1L) == 1L ? this.height << 2 : -(this.height << 2));
                            this.adjustTarget();
                        } else {
                            this.targetY = this.posY;
                        }
                    }

                    if (!this.blockedY && Math.abs(this.posY - this.target.posY) <= this.height << 1) {
                        break;
                    }

                    done = true;
                    break;
                case 9:
                    if (routeChanged) {
                        // Mode 9 is like modes 1 and 2 but keeps `followOffsetX` as the gap.
                        this.targetX = this.target.posX + (this.posX < this.target.posX ? -this.followOffsetX : this.followOffsetX);
                        this.targetY = this.posY;
                    }

                    done = Math.abs(this.targetX - this.posX) < 64;
                    break;
                case 3:
                case 4:
                case 10:
                case 11:
                case 12:
                default:
                    break;
            }

            if (this.blockedX && this.blockedY) {
                done = true;
            }

            if (done) {
                this.velX = 0;
                this.velY = 0;
            } else if (routeChanged || this.routeX == 0 || this.distanceSq(this.routeX, this.routeY) < 4096) {
                this.steerToward(this.targetX, this.targetY);
            }

            return done;
        } else {
            return true;
        }
    }

    /**
     * Inclusive overlap of footprints in Y, with `y` taken as this actor's bottom; touching edges
     * count as overlapping.
     */
    public final boolean overlapsVertically(int y, Actor other) {
        return y - this.height <= other.posY && y >= other.posY - other.height;
    }

    public final boolean overlapsHorizontally(int x, Actor other) {
        return x + this.width >= other.posX && x <= other.posX + other.width;
    }

    /**
     * Distance from the footprint centre (`posX + width/2`, `posY - height/2`) to a point, using
     * `isqrt`.
     */
    public int distanceTo(int x, int y) {
        int dx = this.posX - x + (this.width >> 1);
        int dy = this.posY - y - (this.height >> 1);
        return isqrt(dx * dx + dy * dy);
    }

    /**
     * Squared distance from the footprint centre to a point; callers compare it against squares
     * such as 4096 (64 units) or 48400 (220 units).
     */
    public final int distanceSq(int targetX, int targetY) {
        int dx = this.posX - targetX + (this.width >> 1);
        int dy = this.posY - targetY - (this.height >> 1);
        return dx * dx + dy * dy;
    }

    /**
     * Sets velocity along the line to (tx, ty) at `speed`; e.g. dx 300, dy 400 at speed 100 gives
     * dist 500 and velocity (60, 80). Within 64 units the velocity is left unchanged unless in
     * mode 7. Each component is capped at twice the remaining offset, so dx 80 at speed 1000
     * yields 160 instead of 1000.
     */
    public void aimAt(int tx, int ty, int speed) {
        int dx = tx - this.posX;
        int dy = ty - this.posY;
        int distSq = dx * dx + dy * dy;
        if (distSq >= 4096 || this.mode == 7) {
            int dist = isqrt(distSq);
            // A zero distance can occur only in mode 7; forcing it to 1 avoids division by zero.
            if (dist == 0) {
                dist = 1;
            }

            this.velX = dx * speed / dist;
            this.velY = dy * speed / dist;
            if (Math.abs(this.velX) > Math.abs(dx * 2)) {
                this.velX = dx * 2;
            }

            if (Math.abs(this.velY) > Math.abs(dy * 2)) {
                this.velY = dy * 2;
            }

        }
    }

    public final void draw(Graphics g) {
        // Odd `hurtTimer` values skip drawing, which makes the sprite blink.
        if ((this.hurtTimer & 1) == 0) {
            int screenX = mapView.toScreenX(GameScreen.toScreenX(this.posX));
            // Sprites are anchored three quarters of the footprint height above the feet, the same
            // point projectiles start from.
            int screenY = mapView.toScreenY(GameScreen.toScreenY(this.posY - (this.height >> 1) - (this.height >> 2)));
            // On the last scene of level 1 enemies are always drawn facing 0.
            if (!this.isPlayer && screen.levelIndex == 1 && screen.mapIndex == screen.sceneCount - 1) {
                this.facing = 0;
            }

            this.drawLayers(g, screenX, screenY, this.facing);
        }

        if (this.hurtTimer > 0 && !screen.inMenu) {
            --this.hurtTimer;
        }

    }

    /**
     * Checks the first 10 entries of `screen.actors` for any other live actor whose footprint the
     * given position would overlap.
     */
    public boolean hitsAnyActor(int x, int y) {
        for (int i = 0; i < 10; ++i) {
            Actor other = screen.actors[i];
            if (other != null && other.alive && other != this && this.hitsActor(x, y, other)) {
                return true;
            }
        }

        return false;
    }

    public boolean hitsActor(int x, int y, Actor other) {
        // Dying or dead enemies no longer block, but the player always does.
        return this.overlapsHorizontally(x, other) && this.overlapsVertically(y, other) && (other.isPlayer || other.alive && other.health > 0);
    }

    /**
     * Asks `routeTo` for a tile waypoint towards (tx, ty), then refines it to exact coordinates.
     * In the target's column, the X is shifted so the actor lines up against a collision tile
     * directly below or above the target row; in the target's row the waypoint takes the exact Y.
     * Returns `routeTo`'s result, false when already in the target tile or when the retry also hit
     * a wall.
     */
    public final boolean steerToward(int tx, int ty) {
        int col = GameScreen.toTileColumn(tx);
        int row = GameScreen.toTileRow(ty);
        boolean result = this.routeTo(row, col, false);
        if (col == GameScreen.toTileColumn(this.routeX)) {
            if (tileCollisionDepth(row + 1, col) > 0) {
                this.routeX = tx + GameScreen.toPixelX(1) - this.width;
            } else if (tileCollisionDepth(row - 1, col) > 0) {
                this.routeX = tx - this.width;
            } else {
                this.routeX = tx;
            }
        }

        if (row == GameScreen.toTileRow(this.routeY)) {
            this.routeY = ty;
        }

        return result;
    }

    /**
     * True when the point lies in the middle half of the width (from a quarter to three quarters)
     * and between 1.5 heights above the feet and half a height below them.
     */
    public boolean inWideRange(int px, int py) {
        return px > this.posX + (this.width >> 2) && px < this.posX + (this.width >> 1) + (this.width >> 2) && py < this.posY + (this.height >> 1) && py > this.posY - (this.height + (this.height >> 1));
    }

    /**
     * Same horizontal band as `inWideRange`, but vertically limited to the footprint itself.
     */
    public boolean inNarrowRange(int px, int py) {
        return px > this.posX + (this.width >> 2) && px < this.posX + (this.width >> 1) + (this.width >> 2) && py < this.posY && py > this.posY - this.height;
    }

    // Walks a tile line towards (row, col); on a wall it retries once from a cell beside the obstacle.
    public final boolean routeTo(int row, int col, boolean probe) {
        // Bresenham walk in tile units with doubled deltas, so the error stays integral; e.g. from
        // (0, 0) to column 4, row 2 it visits rows 1, 1, 2, 2 at columns 1 to 4. On a collision
        // tile the X-major walk moves down the column to the first free row, and the Y-major walk
        // does the same unless it was about to step sideways. The single retry runs with `probe`
        // set, so a second wall returns false and keeps the old waypoint. A clear line sets the
        // waypoint 50 units inside the target tile.
        int curCol = GameScreen.toTileColumn(this.posX);
        int curRow = GameScreen.toTileRow(this.posY);
        if (curCol == col && curRow == row) {
            return false;
        } else {
            int dx = col - curCol;
            int dy = row - curRow;
            int stepY;
            if (dy < 0) {
                dy = -dy;
                stepY = -1;
            } else {
                stepY = 1;
            }

            int stepX;
            if (dx < 0) {
                dx = -dx;
                stepX = -1;
            } else {
                stepX = 1;
            }

            dy <<= 1;
            dx <<= 1;
            int error;
            if (dx >= dy) {
                error = dy - (dx >> 1);

                while (curCol != col) {
                    if (error >= 0) {
                        curRow += stepY;
                        error -= dx;
                    }

                    curCol += stepX;
                    error += dy;
                    if (tileCollisionDepth(curRow, curCol) != 0) {
                        while (curRow < mapView.tileMap.length && tileCollisionDepth(curRow, curCol) != 0) {
                            ++curRow;
                        }

                        if (curCol - stepX != GameScreen.toTileColumn(this.posX) || curRow != GameScreen.toTileRow(this.posY)) {
                            curCol -= stepX;
                        }

                        if (probe) {
                            return false;
                        }

                        return this.routeTo(curRow, curCol, true);
                    }
                }
            } else {
                error = dx - (dy >> 1);

                while (curRow != row) {
                    if (error > 0) {
                        curCol += stepX;
                        error -= dy;
                    }

                    curRow += stepY;
                    error += dx;
                    if (tileCollisionDepth(curRow, curCol) != 0) {
                        // In the Y-major walk, a negative `error - dx` means the line had not yet
                        // stepped sideways, so the retry goes to the tile beside the start
                        // instead.
                        if (error - dx < 0) {
                            if (probe) {
                                return false;
                            }

                            return this.routeTo(GameScreen.toTileRow(this.posY), GameScreen.toTileColumn(this.posX) + stepX, true);
                        }

                        while (curRow < mapView.tileMap.length && tileCollisionDepth(curRow, curCol) != 0) {
                            ++curRow;
                        }

                        if (curCol - stepX != GameScreen.toTileColumn(this.posX) || curRow != GameScreen.toTileRow(this.posY)) {
                            curCol += stepX;
                        }

                        if (probe) {
                            return false;
                        }

                        return this.routeTo(curRow, curCol, true);
                    }
                }
            }

            this.routeX = GameScreen.toPixelX(col) + 50;
            this.routeY = GameScreen.toRowPixels(row) - 50;
            return true;
        }
    }

    /**
     * Applies a hit and returns true only for the killing one. Hits are ignored when already dead,
     * while blinking, when the amount is 0 unless environmental, or when `screen.screenMode` is
     * not -1. The player gets feedback and stops moving. Survivors play hurt frames (stance
     * variant 6) only for non-environmental hits. A kill clamps health to 0, enters mode 13 and
     * awards the sprite's score only for spawned actors.
     */
    public final boolean takeDamage(int amount, boolean environmental) {
        if (this.health > 0 && this.hurtTimer == 0 && (amount != 0 || environmental) && screen.screenMode == -1) {
            this.health -= amount;
            if (this.isPlayer) {
                screen.redrawNeeded = true;
                if (this.health > 0) {
                    GameScreen.vibrate(300, 200);
                } else {
                    screen.playSound(2);
                    GameScreen.vibrate(75, 500);
                }

                this.velY = 0;
                this.velX = 0;
            }

            if (this.health > 0) {
                if (!environmental) {
                    int action = 3;
                    if (this.mode == 11) {
                        action = 6;
                    }

                    this.applyLayerFrames(action, true, true);
                }

                return false;
            } else {
                this.health = 0;
                this.setMode(13, null, 0, 0);
                if (this.spawner != null) {
                    screen.score += this.anim.score;
                    screen.redrawNeeded = true;
                }

                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Removes a live actor as collected rather than killed: it leaves the draw order, goes back to
     * its spawner (which must be set) and bumps the collected count.
     */
    public final void retire() {
        this.alive = false;
        screen.removeDrawOrder(this.slot);
        this.spawner.release(this);
        screen.collectedCount++;
        screen.redrawNeeded = true;
        this.deathPending = false;
    }

    /**
     * Collision weight of a map cell used by routing: 7 outside the map, 0 for a tile with neither
     * layer bits 96 nor blocked type 2. Otherwise it scans that column upward from the bottom row
     * at index `bottom - depth`; each tile other than 6 with blocked type 2 and layer bits other
     * than 32 adds 2 to `depth`, and any other tile lowers `bottom`. Half the final `depth` is
     * returned, which can still be 0.
     */
    public static final int tileCollisionDepth(int row, int col) {
        if (row >= 0 && col >= 0 && row < mapView.mapRows && col < mapView.mapCols) {
            if ((mapView.tileFlags[mapView.tileMap[row][col] & mapView.tileIndexMask] & 96) == 0 && mapView.tileBlocked[mapView.tileMap[row][col] & mapView.tileIndexMask] != 2) {
                return 0;
            } else {
                int bottom = mapView.mapRows - 1;
                int depth = 0;

                while (depth <= bottom && bottom >= row) {
                    int tile = mapView.tileMap[bottom - depth][col] & mapView.tileIndexMask;
                    int layerBits = mapView.tileFlags[tile] & 96;
                    if (tile != 6 && mapView.tileBlocked[tile] == 2 && layerBits != 32) {
                        depth += 2;
                        continue;
                    }

                    --bottom;
                }

                return depth >> 1;
            }
        } else {
            return 7;
        }
    }

    // Integer square root.
    public static int isqrt(long value) {
        // Shifts the input down by 4 per step until it fits 16 bits, takes the digit-by-digit
        // root, then scales it back by 2 per step. The low bits are lost, e.g. 100000 becomes
        // 25000 with one shift, giving root 158 and result 316. Each trial equals (root + bit)² −
        // root², so `value` holds the remainder.
        int scale = 0;

        while (value >= 65536L) {
            value >>= 2;
            ++scale;
        }

        int root = 0;
        int bit = 32768;
        int shift = 15;

        do {
            int trial = (root << 1) + bit << shift--;
            if (value >= trial) {
                root += bit;
                value -= trial;
            }
        } while ((bit >>= 1) != 0);

        return (1 << scale) * root;
    }

    public void updateScrollOffset() {
        // Offsets the view 40 screen units ahead of the facing side, allowing for the sprite width
        // when facing 0.
        screen.scrollX = this.facing == 1 ? -40 : 40 - GameScreen.toScreenX(this.width);
        screen.scrollY = 0;
    }

    /**
     * Gives this actor its own copy of each script and staggers its first check: offsets run 0,
     * 17, 34 … 119, then 11, wrapping past 125. This spreads the checks of many actors across the
     * 125 script period.
     */
    public void attachScripts(Globals[] scriptList) {
        this.nextScriptTime = screen.now + scriptPhase;
        scriptPhase += 17;
        if (scriptPhase > 125) {
            scriptPhase -= 125;
        }

        this.scripts = new Globals[scriptList.length];

        for (int i = scriptList.length - 1; i >= 0; --i) {
            this.scripts[i] = scriptList[i].copyFor(this);
        }

    }

    /**
     * Active events tick every frame. Every 125 the scripts are checked in order for a new
     * trigger, but the check stops at the first script that already has an active event, and at
     * most one script is started per period.
     */
    public void runScripts() {
        long now = screen.now;
        int count = this.scripts.length;

        int i;
        Globals script;
        for (i = 0; i < count; ++i) {
            script = this.scripts[i];
            if (script.activeEvent != null) {
                script.activeEvent.tick(script, now);
            }
        }

        if (this.nextScriptTime <= now) {
            this.nextScriptTime = now + 125L;

            for (i = 0; i < count; ++i) {
                script = this.scripts[i];
                if (script.activeEvent != null) {
                    return;
                }

                if (script.isTriggeredAt(-1, -1)) {
                    script.firstEvent.activate(script, now);
                    return;
                }
            }

        }
    }

    /**
     * Allocates one entry per animation layer; all layers start on frame 0 with it as rest frame
     * and nothing queued (-1). Must run before `setMode`, `setFrame` or `advanceFrames` touch the
     * arrays.
     */
    public void initArrays() {
        this.frameDeadlines = new long[this.anim.count];
        this.playCount = new byte[this.anim.count];
        this.restFrames = new byte[this.anim.count];
        this.currentFrames = new byte[this.anim.count];
        this.queuedFrames = new byte[this.anim.count];

        for (int i = this.anim.count - 1; i >= 0; --i) {
            this.currentFrames[i] = this.restFrames[i] = 0;
            this.queuedFrames[i] = -1;
        }

    }

    /**
     * Steps each layer's animation and reports whether layer `focusIndex` (or, for -1, every
     * layer) has finished its current frame. A duration of 0 or less marks a static frame that
     * always counts as finished. Otherwise a step passes when its deadline expires, four times the
     * duration (duration 5 holds for 20). A frame ends after `repeats` steps unless its bit in
     * `holdMask` is set, in which case it loops and never finishes.
     */
    public boolean advanceFrames(int focusIndex) {
        boolean allFinished = true;
        boolean focusFinished = false;

        for (int i = this.anim.count - 1; i >= 0; --i) {
            BackgroundBank bank = screen.backgroundBanks[this.anim.bankIds[i]];
            byte frameIndex = this.currentFrames[i];
            boolean finished = bank.durations[frameIndex] <= 0;
            boolean wrappedFrame = false;
            if (bank.durations[frameIndex] > 0 && screen.now > this.frameDeadlines[i] && ((bank.holdMask & 1 << frameIndex) != 0 || this.playCount[i] < bank.repeats[frameIndex])) {
                this.playCount[i]++;
                wrappedFrame = this.playCount[i] == bank.repeats[frameIndex];
                this.frameDeadlines[i] = screen.now + (bank.durations[frameIndex] << 2);
                finished = (bank.holdMask & 1 << frameIndex) == 0 && wrappedFrame;
            }

            // With nothing queued, a finished frame falls back to the layer's rest frame. A queued
            // frame takes over when the current one is static, wraps, or reaches its `limits`
            // count.
            if (this.queuedFrames[i] == -1) {
                if (finished && frameIndex != this.restFrames[i]) {
                    this.currentFrames[i] = this.restFrames[i];
                    this.playCount[i] = 0;
                    wrappedFrame = false;
                }
            } else if (bank.durations[frameIndex] <= 0 || wrappedFrame || this.playCount[i] == bank.limits[frameIndex]) {
                this.currentFrames[i] = this.queuedFrames[i];
                this.queuedFrames[i] = -1;
                this.playCount[i] = 0;
                this.frameDeadlines[i] = screen.now + (bank.durations[this.currentFrames[i]] << 2);
                wrappedFrame = false;
                focusFinished = false;
            }

            if (wrappedFrame) {
                this.playCount[i] = 0;
            }

            if (focusIndex == i) {
                focusFinished = finished;
            }

            allFinished = allFinished && finished;
            // Deferred attacks land when the attack frame (action 4, or stance action 7) finishes
            // and every layer checked so far has finished too. Kind 8 resolves as melee; kinds 9,
            // 11 and 12 spawn an effect.
            if (allFinished && (this.attackKind == 12 || this.attackKind == 11 || this.attackKind == 9 || this.attackKind == 8) && (frameIndex == bank.frameIds[4] || frameIndex == bank.frameIds[7])) {
                if (this.attackKind == 8) {
                    this.resolveHit();
                } else {
                    this.spawnHitEffect();
                }
            }
        }

        if (focusIndex == -1) {
            return allFinished;
        } else {
            return focusFinished;
        }
    }

    /**
     * Draws the layers in order as a chain: each layer's per-step offsets accumulate into x and y,
     * so later layers are placed relative to earlier ones. X offsets are mirrored when facing 0.
     * Anchor 36 is bottom-left and 40 is bottom-right; facing 0 also shifts x by the sprite width
     * and passes flag 8192 to `GameCanvas.drawRotatedImage`.
     */
    public void drawLayers(Graphics g, int x, int y, int facing) {
        int anchor = 36;
        int groupOffset = 0;
        if (facing == 0) {
            anchor = 40;
            groupOffset = this.anim.width;
        }

        for (int i = 0; i < this.anim.count; ++i) {
            byte frameIndex = this.currentFrames[i];
            byte frameStep = this.playCount[i];
            BackgroundBank bank = screen.backgroundBanks[this.anim.bankIds[i]];
            int offsetX = bank.xOffsets[frameIndex][frameStep];
            x += facing == 1 ? offsetX : -offsetX;
            y -= bank.yOffsets[frameIndex][frameStep];
            byte imageOffset = bank.imageOffsets[frameIndex][frameStep];
            // A negative image offset is an absolute index into `spriteImages`; otherwise it is
            // added to the layer's base read as an unsigned byte.
            int imageIndex = imageOffset < 0 ? -imageOffset : (this.anim.imageBases[i] & 255) + imageOffset;
            GameCanvas.drawRotatedImage(g, GameScreen.spriteImages[imageIndex], x + groupOffset, y, anchor, facing == 0 ? 8192 : 0);
            // Optional extra offsets are applied after drawing, so they move only the layers that
            // follow.
            if (bank.extraX[frameIndex] != null) {
                if (facing == 1) {
                    x += bank.extraX[frameIndex][frameStep];
                } else {
                    x -= bank.extraX[frameIndex][frameStep];
                }

                y -= bank.extraY[frameIndex][frameStep];
            }
        }

    }

    /**
     * The frame replaces anything already queued and starts when `advanceFrames` ends the current
     * one.
     */
    public void queueFrame(int layer, byte frame) {
        this.queuedFrames[layer] = frame;
    }

    /**
     * Starts `frame` at step 0. With `immediate`, the queued frame is kept, or if none the
     * interrupted current frame is queued, so the layer resumes it afterwards; otherwise the queue
     * is cleared. The first step lasts eight times the duration, twice as long as later steps in
     * `advanceFrames`.
     */
    public void setFrame(int layer, byte frame, boolean immediate) {
        byte queuedFrame = -1;
        if (immediate) {
            queuedFrame = this.queuedFrames[layer];
            if (queuedFrame == -1) {
                queuedFrame = this.currentFrames[layer];
            }
        }

        this.queuedFrames[layer] = queuedFrame;
        this.currentFrames[layer] = frame;
        this.playCount[layer] = 0;
        this.frameDeadlines[layer] = screen.now + (screen.backgroundBanks[this.anim.bankIds[layer]].durations[frame] << 3);
    }

    /**
     * Picks a destination X beside the target on the target's row, preferring the side this actor
     * approaches from and falling back to the other side, then to the target's own X. The
     * clear-span checks scan columns next to this actor's own column.
     */
    public void alignBesideTarget() {
        int targetTile = GameScreen.toTileColumn(this.target.posX);
        int rowTile = GameScreen.toTileRow(this.target.posY);
        int dir;
        int leftWidth;
        int rightWidth;
        if (this.posX < this.target.posX) {
            dir = -1;
            leftWidth = this.width;
            rightWidth = this.target.width;
        } else {
            dir = 1;
            leftWidth = this.target.width;
            rightWidth = this.width;
        }

        if (this.isClearSpan(rowTile, this.posX, this.width, dir)) {
            this.targetX = GameScreen.toPixelX(targetTile + (dir == 1 ? 1 : 0)) + dir * leftWidth;
        } else if (this.isClearSpan(rowTile, this.posX, this.width, -dir)) {
            this.targetX = GameScreen.toPixelX(targetTile + (dir == -1 ? 1 : 0)) - dir * rightWidth;
        } else {
            this.targetX = this.target.posX;
        }

    }

    /**
     * True when no tile is blocked from the column next to `x` in direction `dir` through the
     * column `width` units further on; e.g. `x` in column 5 with `dir` 1 scans from column 6
     * onward.
     */
    public boolean isClearSpan(int rowTile, int x, int width, int dir) {
        int startCol = GameScreen.toTileColumn(x) + dir;
        int endCol = GameScreen.toTileColumn(GameScreen.toPixelX(startCol) + width * dir);

        for (int col = startCol; dir > 0 ? col <= endCol : col >= endCol; col += dir) {
            if (mapView.isBlocked(rowTile, col)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Leaves `targetY` alone unless its tile is blocked. Otherwise it builds one candidate
     * stepping a tile up per scanned row and one stepping a tile down per row, keeps the one
     * closer to the actor's Y, and applies it only if a candidate was found.
     */
    public void adjustTarget() {
        if (!mapView.isBlocked(GameScreen.toTileRow(this.targetY), GameScreen.toTileColumn(this.targetX))) {
            return;
        }

        int best = -1;
        int tileSize = GameScreen.toPixelX(1);
        int offsetUp = this.targetY - tileSize;
        int rowUp = GameScreen.toTileRow(offsetUp);
        int col = GameScreen.toTileColumn(this.targetX);

        for (; rowUp < mapView.mapRows; ++rowUp) {
            if (!mapView.isBlocked(rowUp, col)) {
                best = offsetUp;
                break;
            }

            offsetUp -= tileSize;
        }

        int offsetDown = this.targetY + tileSize;
        int rowDown = GameScreen.toTileRow(offsetDown);

        while (rowDown >= 0) {
            if (mapView.isBlocked(rowDown, col)) {
                offsetDown += tileSize;
                --rowDown;
            } else {
                if (Math.abs(this.posY - best) > Math.abs(this.posY - offsetDown)) {
                    best = offsetDown;
                }
                break;
            }
        }

        if (best != -1) {
            this.targetY = best;
        }

    }

    /**
     * 1 faces increasing X and 0 decreasing X; it selects projectile origin, drawing anchor and
     * mirroring.
     */
    public int facing;
    public AnimationHeader anim;
    /**
     * Known values: 4 idle, 10 player walking, 11 stance, 13 dying; 1, 2 and 5 to 9 are AI
     * approach modes handled in `updateAi`.
     */
    public int mode;
    /**
     * Per-layer time at which the current animation step ends.
     */
    public long[] frameDeadlines;

    /**
     * Per-layer frame to switch to when the current one ends; -1 means none.
     */
    public byte[] queuedFrames;
    public byte[] restFrames;
    public byte[] currentFrames;
}
