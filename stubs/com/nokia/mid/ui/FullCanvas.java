// Stand-in for the Nokia UI API's FullCanvas (no registry serves it): a
// full-screen MIDP Canvas, so that the soft keys reach keyPressed as -6 and -7,
// with the phone's keypad game actions (2, 4, 6, 8 move, 5 fires).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }

    public int getGameAction(int keyCode) {
        switch (keyCode) {
            case KEY_NUM2:
                return UP;
            case KEY_NUM4:
                return LEFT;
            case KEY_NUM5:
                return FIRE;
            case KEY_NUM6:
                return RIGHT;
            case KEY_NUM8:
                return DOWN;
            default:
                return super.getGameAction(keyCode);
        }
    }
}
