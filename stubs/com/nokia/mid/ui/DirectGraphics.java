// Stand-in for the Nokia UI API's DirectGraphics (no registry serves it):
// only the image drawing that the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;

    /** Draws the image turned counter-clockwise by 90, 180 or 270 degrees, or flipped. */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
