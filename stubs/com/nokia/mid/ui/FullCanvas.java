// Stand-in for the Nokia UI API's FullCanvas, which no package registry serves: a MIDP 2.0
// Canvas in full-screen mode. Only what the game uses is here.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands are still accepted here, unlike Nokia's FullCanvas, whose addCommand throws.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
