/*
 * Stand-in for the phone's Nokia UI API, which no registry serves: a canvas that covers the
 * whole screen. Only the members the game calls are here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
