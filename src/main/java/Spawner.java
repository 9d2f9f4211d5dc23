/**
 * Spawns actors at a fixed pixel position on a timer, taking them from a static pool of ten
 * reusable Actor objects that every spawner shares. On each update call, a boss spawner whose boss
 * has died switches the game to mode 3. The spawn point becomes ready at once when finder is null;
 * otherwise finder is polled every 500 ms. Once ready, an actor is placed in a free game slot at
 * most once per delay. An actor that collides on placement is returned through release. The static
 * game field must be set before update or release runs.
 */
public final class Spawner {
    public static int count = 0;
    public static GameScreen game;
    public static Actor[] pool;
    public static boolean[] inUse;

    public boolean spawning;
    public boolean spawnsBoss;
    public boolean ready;
    public byte spriteKind;
    public short pixelX;
    public short pixelY;
    public byte pendingLimit;
    public byte pending;
    public byte spawnLimit;
    public byte spawned;
    public short delay;
    public long nextTime;
    public Globals finder;
    public Globals[] routes;
    public long nextCheck;

    // Shared pool of actors handed out to all spawners.
    static {
        pool = new Actor[10];
        inUse = new boolean[10];
        for (int i = 0; i < pool.length; i++) {
            pool[i] = new Actor();
            inUse[i] = false;
        }
    }

    public void update(long now) {
        if (spawnsBoss && spawned == spawnLimit && pending <= 0 && EffectManager.idle && !game.boss.alive) {
            game.screenMode = 3;
            game.cueIndex = 0;
            game.advanceDialogue(true);
            // Difficulty only ever rises. For example, levelIndex 3 raises a lower difficulty to 5
            // and saves it; a difficulty already at 5 or above is left alone.
            if (game.levelIndex + 2 > game.difficulty) {
                game.difficulty = (byte) (game.levelIndex + 2);
                game.saveData();
            }
        }
        if (!spawning) {
            return;
        }
        if (ready) {
            if (now > nextTime) {
                // Because nextTime advances only after it passes, there is at most one spawn
                // attempt per delay milliseconds, even when the attempt places nothing.
                nextTime = now + delay;
                AnimationHeader anim = game.spriteBanks[spriteKind];
                if (pending < pendingLimit && (GameScreen.tileView.isOutsideView(this.pixelX, pixelY, anim.width, anim.height) || GameScreen.tileView.clampVertical)) {
                    Actor actor = acquire();
                    if (actor == null) {
                        return;
                    }
                    actor.init(spriteKind, GameScreen.toMapUnits(this.pixelX), GameScreen.fromMapRow(pixelY), 99);
                    actor.width = GameScreen.toMapUnits(anim.width);
                    // Integer division applies, so a width of 30 gives a height of 10.
                    actor.height = actor.width / 3;
                    if (!actor.hitsAnyActor(actor.posX, actor.posY)) {
                        // Place the actor in the first free slot of the game's actor table.
                        int index = 1;
                        // Only slots 1 through 10 are searched, and a null or dead entry counts as
                        // free.
                        while (index < 11) {
                            if (game.actors[index] != null && game.actors[index].alive) {
                                index++;
                                continue;
                            }
                            game.actors[index] = actor;
                            actor.slot = index;
                            actor.attachScripts(routes);
                            actor.setAnimation(anim);
                            actor.spawner = this;
                            game.insertDrawOrder(index);
                            actor.alive = true;
                            if (spawnsBoss) {
                                game.boss = actor;
                                game.screenMode = 2;
                                game.cueIndex = 0;
                                game.advanceDialogue(true);
                                // The score is multiplied on the shared sprite bank entry, not on
                                // the actor.
                                anim.score *= 100;
                            }
                            break;
                        }
                        pending++;
                        spawned++;
                    } else {
                        // Pending is incremented before release so that release's decrement leaves
                        // the count unchanged.
                        pending++;
                        release(actor);
                    }
                    if (spawned >= spawnLimit) {
                        spawning = false;
                    }
                }
            }
        } else if (this.finder == null) {
            ready = true;
        } else if (now > this.nextCheck) {
            // The 500 ms interval limits how often the finder is queried while the spawner is not
            // yet ready.
            this.nextCheck = now + 500L;
            int mapX = GameScreen.toMapUnits(this.pixelX);
            ready = this.finder.isOpenAt(mapX, GameScreen.fromMapRow(pixelY));
        }
    }

    // Takes the highest free actor from the pool, or null when all are in use.
    public static Actor acquire() {
        for (int i = pool.length - 1; i >= 0; i--) {
            if (!inUse[i]) {
                inUse[i] = true;
                return pool[i];
            }
        }
        return null;
    }

    /**
     * This only clears the in-use flags; the pending counts of spawners are not changed.
     */
    public static void releaseAll() {
        for (int i = pool.length - 1; i >= 0; i--) {
            inUse[i] = false;
        }
    }

    public void release(Actor actor) {
        // Pending drops even when the actor is not found in the pool.
        pending--;
        int i = pool.length - 1;
        while (i >= 0) {
            // Matching is by identity, so only the exact pooled object is freed.
            if (pool[i] != actor) {
                i--;
                continue;
            }
            if (game.activeActor == actor) {
                game.activeActor = null;
            }
            inUse[i] = false;
            break;
        }
    }
}
