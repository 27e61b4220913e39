// Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves: only the
// image drawing with a manipulation (flip and counter-clockwise rotation) that the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
