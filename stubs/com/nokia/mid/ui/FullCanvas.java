// Stand-in for the phone's Nokia UI API, which no registry serves: a Canvas that takes the whole
// screen, so the game's 128x128 drawing area is the display.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
