import java.util.Random;

/*
 * A script trigger: a condition of 4 bytes and the chain of events it starts.
 * Byte 0: the test (0 always, 1 the player nearer than the range, 2 the player
 * farther than the range); byte 1: the chance in percent that a holding test is
 * taken (0: always); byte 2: unused; byte 3: the range in tiles.
 */
public final class Globals {
    public static Random random = new Random();
    public static Actor player;
    // The actor that the events of a triggered chain act on
    public static Actor currentActor;

    public ScriptEvent firstEvent;
    public ScriptEvent activeEvent;
    public Actor owner;
    private byte test;
    private byte chance;
    private byte range;

    public Globals(byte[] data, int pos) {
        this.test = data[pos];
        this.chance = data[pos + 1];
        this.range = data[pos + 3];
    }

    public boolean isOpenAt(int x, int y) {
        int distance = player.distanceTo(x, y);
        int reach = GameScreen.toPixelX(this.range);
        boolean holds = this.test == 0 || this.test == 1 && distance < reach || this.test == 2 && distance > reach;
        if (holds && this.chance > 0) {
            holds = Math.abs(random.nextInt()) % 100 < this.chance;
        }
        if (holds) {
            currentActor = player;
        }
        return holds;
    }

    public boolean isTriggeredAt(int x, int y) {
        if (x == -1 && y == -1) {
            x = this.owner.posX;
            y = this.owner.posY;
        }
        return this.isOpenAt(x, y);
    }

    public Globals copyFor(Actor owner) {
        Globals copy = new Globals(new byte[] {this.test, this.chance, 0, this.range}, 0);
        copy.owner = owner;
        if (this.firstEvent != null) {
            copy.firstEvent = this.firstEvent.copyFor(owner);
        }
        return copy;
    }
}
