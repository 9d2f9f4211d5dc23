/**
 * Holds one step of an actor's script in a singly linked chain. Activating a step runs its action
 * on the owner, then either activates the next step at once (repeat 0) or becomes
 * globals.activeEvent until tick sees its deadline pass or, for an open-ended step, the owner
 * reach its target; its effect is then undone and the next step activates. Record timings are
 * quarter seconds, turned into milliseconds here.
 */
public final class ScriptEvent {
    public byte opcode;
    public int delayMs;
    public int repeatMs;
    public int param;
    public byte param2;
    public ScriptEvent next;
    public Actor owner;
    public long deadline;

    public ScriptEvent() {
    }

    public ScriptEvent(Actor owner, byte[] data, int pos) {
        this.owner = owner;
        this.opcode = data[pos++];
        this.repeatMs = data[pos++];
        this.delayMs = data[pos++] * 250;
        this.param = data[pos++];
        this.param2 = data[pos];
        // A repeat of -1 stays as the open-ended marker; other values become milliseconds, e.g. 4
        // gives 1000, and 0 stays instant.
        if (repeatMs != -1) {
            repeatMs *= 250;
        }
        if (opcode == 9) {
            param *= 100;
        }
    }

    /**
     * nextScriptTime is pushed forward to now + delayMs but never moved back; execute gets
     * Globals.currentActor as its target actor.
     */
    public void activate(Globals globals, long now) {
        if (now + delayMs > owner.nextScriptTime) {
            owner.nextScriptTime = now + delayMs;
        }
        this.execute(Globals.currentActor);
        // Instant steps chain recursively in this same call, so a run of zero-repeat steps all
        // execute at once.
        if (repeatMs == 0) {
            deadline = 0;
            if (next != null) {
                next.activate(globals, now);
            }
        } else {
            globals.activeEvent = this;
            if (repeatMs == -1) {
                deadline = Long.MAX_VALUE;
            } else {
                deadline = now + repeatMs;
            }
        }
    }

    /**
     * An open-ended step ends when its opcode is above 18 or the owner has reached its target; its
     * deadline is Long.MAX_VALUE, so time never ends it.
     */
    public void tick(Globals globals, long now) {
        if ((repeatMs == -1 && (opcode > 18 || owner.reachedTarget)) || now > deadline) {
            globals.activeEvent = null;
            this.stopEffect();
            if (next != null) {
                next.activate(globals, now);
            }
        }
    }

    public void execute(Actor act) {
        switch (opcode) {
            case 0:
            case 4:
            case 10:
            case 11:
                owner.setMode(opcode, null, 0, 0);
                break;
            case 1:
            case 2:
            case 5:
            case 7:
            case 8:
                owner.setMode(opcode, act, param, param2);
                break;
            case 3:
                placeOnFreeTile();
                break;
            case 6:
                owner.setMode(6, null,
                        GameScreen.toPixelX(param), GameScreen.toRowPixels(param2));
                break;
            case 9:
                owner.setMode(opcode, act,
                        Math.abs(Actor.player.posX - owner.posX), param2);
                break;
            case 14:
                if (repeatMs == 0) {
                    owner.fireAttack();
                } else {
                    owner.wantsAttack = true;
                }
                break;
            case 15:
                owner.trySpecialAttack((byte) param);
                break;
            case 16:
                owner.wantsAttack = false;
                break;
            default:
                break;
        }
    }

    /**
     * Picks a column within about 10 of the player's, clamped to the map, climbs from the bottom
     * row past blocked tiles to free row r, climbs the free run to blocked row q, and chooses a
     * random row from q to r-1; it repeats until that cell is free.
     */
    private void placeOnFreeTile() {
        int c, r;

        do {
            c = GameScreen.toTileColumn(Actor.player.posX) + (Math.abs(Globals.random.nextInt()) % 20 - 10);
            if (c < 0) {
                c = 0;
            }
            if (c > GameScreen.tileView.tileMap[0].length - 1) {
                c = GameScreen.tileView.tileMap[0].length - 1;
            }
            r = GameScreen.tileView.mapRows - 1;

            while (GameScreen.tileView.tileBlocked[GameScreen.tileView.tileMap[r][c] & 0xFF] != 0
                    && r > 0) {
                r--;
            }
            
            int q = r;
            
            while (GameScreen.tileView.tileBlocked[GameScreen.tileView.tileMap[q][c] & 0xFF] == 0
                    && q > 0) {
                q--;
            }
            
            if (r > q) {
                r = q + (Math.abs(Globals.random.nextInt()) % (r - q));
            }
        } while (GameScreen.tileView.tileBlocked[GameScreen.tileView.tileMap[r][c] & 0xff] != 0);
        // looop until free tile found
        owner.setMode(6, null,
                GameScreen.toPixelX(c), GameScreen.toRowPixels(r));
    }

    public void stopEffect() {
        if (opcode >= 1 && opcode < 11) {
            owner.setMode(4, null, 0, 0);
        } else if (opcode >= 14 && opcode <= 16) {
            owner.wantsAttack = false;
        }
    }

    /**
     * Copies the whole remaining chain recursively, each step owned by the new actor.
     */
    public ScriptEvent copyFor(Actor owner) {
        ScriptEvent event = new ScriptEvent();
        event.owner = owner;
        event.opcode = opcode;
        event.repeatMs = repeatMs;
        event.delayMs = delayMs;
        event.param = param;
        event.param2 = param2;
        event.next = (next == null) ? null : next.copyFor(owner);
        return event;
    }
}
