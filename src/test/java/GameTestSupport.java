import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.microemu.MIDletBridge;

/** Runs the game in-process on MicroEmulator's headless device, as Joe joins it, one frame at a time. */
public abstract class GameTestSupport {
    /**
     * Static, so the headless emulator starts once for the whole test run rather than before every
     * test.
     */
    private static boolean started;
    protected GameScreen screen;

    @Before
    public void startGame() throws Exception {
        if (!started) {
            org.microemu.app.Headless.main(new String[0]);
            started = true;
        }
        Joe joe = new Joe();
        MIDletBridge.setCurrentMIDlet(joe);
        joe.display = Display.getDisplay(joe);
        // Each test starts without saved data. The exception is ignored because the store may not
        // exist yet.
        try {
            RecordStore.deleteRecordStore("joerms");
        } catch (Exception e) {
        }
        // These statics outlive a GameScreen, so they are reset here or one test's state would
        // leak into the next.
        GameScreen.player = null;
        GameScreen.tileView = null;
        GameCanvas.soundEnabled = true;
        GameCanvas.vibrationEnabled = true;
        screen = new GameScreen(joe);
        joe.engine = screen;
        frames(2);
        paint();
    }

    /** Runs n frames of 40 ms game time each. */
    protected void frames(int n) {
        for (int i = 0; i < n; i++) {
            // The game clock leaves paused time out, so lowering the paused total by 40 moves game
            // time 40 ms ahead without waiting in real time.
            screen.pausedTotal -= 40;
            screen.run();
        }
    }

    protected void press(int key) {
        screen.keyPressed(key);
        screen.keyReleased(key);
    }

    /** Holds a key for n frames. */
    protected void hold(int key, int n) {
        screen.keyPressed(key);
        frames(n);
        screen.keyReleased(key);
    }

    /** Starts a level from the title's Level item and plays through its opening dialogue. */
    protected void playLevel(int level) {
        // difficulty bounds the Level choice (3 allows choices 0 to 2), so 4 lets any of the four
        // levels be picked.
        screen.difficulty = 4;
        screen.menuCursor = 3;
        screen.menuChoice[3] = (byte) level;
        press(-6);
        frames(1);
        skipDialogue();
    }

    protected void skipDialogue() {
        // screenMode -1 means no dialogue is showing. The cap of 20 presses keeps a dialogue that
        // never closes from hanging the test.
        for (int i = 0; i < 20 && screen.screenMode != -1; i++) {
            press(53);
            frames(1);
        }
    }

    /** Puts an actor on a map tile. */
    protected static void place(Actor actor, int row, int col) {
        actor.posX = GameScreen.toPixelX(col);
        actor.posY = GameScreen.toRowPixels(row);
    }

    protected Actor player() {
        return GameScreen.player;
    }

    protected void paint() {
        screen.paint(Image.createImage(96, 65).getGraphics());
    }
}
