import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameCanvas extends FullCanvas {
    /**
     * This midlet instance
     */
    public static Joe midlet;
    /**
     * Sound effects are enabled if this is true, disabled otherwise.
     */
    public static boolean soundEnabled = true;
    /**
     * Vibration is enabled if this is true, disabled otherwise.
     */
    public static boolean vibrationEnabled = true;
    public static DirectGraphics directGraphics;
    /**
     * Loaded sounds
     */
    private Sound[] sounds;
    private int currentSound;
    // Graphics object for which directGraphics was last obtained.
    public static Graphics currentGraphics;

    /**
     * Loads five sounds from consecutive records; indices given to playSound must be 0 to 4.
     */
    public GameCanvas() {
        // load sounds
        ResourceReader r = new ResourceReader("/res/sd");
        sounds = new Sound[5];
        for (int i = 0; i < 5; i++) {
            r.readRecord();
            sounds[i] = new Sound(r.buffer, 1);
        }
    }

    protected void paint(Graphics g) {
    }

    public final void playSound(int sound) {
        if (soundEnabled) {
            // Remembered so stopSound halts the sound started last.
            currentSound = sound;
            sounds[sound].play(1);
        }
    }

    public void stopSound() {
        if (soundEnabled) {
            sounds[currentSound].stop();
        }
    }

    public static final void vibrate(int intensity, int length) {
        if (vibrationEnabled) {
            try {
                // Intensity is capped at 100 before it reaches DeviceControl.
                if (intensity > 100) {
                    intensity = 100;
                }
                DeviceControl.startVibra(intensity, length);
            } catch (IllegalStateException e) {
                // A device that rejects vibration has it switched off for the rest of the run, so
                // later calls return at once.
                vibrationEnabled = false;
            }
        }
    }

    public static final void drawRotatedImage(Graphics g, Image sprite,
            int x, int y, int anchor, int rotation) {
        // Rotation is a DirectGraphics transform; 0 draws through plain Graphics with no
        // DirectGraphics lookup.
        if (rotation != 0) {
            // DirectGraphics is fetched again only for a new Graphics object; draws to the same
            // one reuse the cached wrapper.
            boolean addressUsed = (g != currentGraphics);

            if (addressUsed) // Refresh the screen graphics address cache
            {
                currentGraphics = g;
            }
            // Make sure the directGraphics object is created if there is no valid one
            if (addressUsed || directGraphics == null) {
                directGraphics = DirectUtils.getDirectGraphics(g);
            }
            directGraphics.drawImage(sprite, x, y, anchor, rotation);
        } else {
            g.drawImage(sprite, x, y, anchor);
        }
    }

    public void showMessage(String message) {
    }
}
