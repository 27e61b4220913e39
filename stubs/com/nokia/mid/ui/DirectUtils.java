// Stand-in for the Nokia UI API's DirectUtils, which no package registry serves: draws Nokia
// manipulations through MIDP 2.0's Graphics.drawRegion with the matching Sprite transform.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {
    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), toTransform(manipulation), x, y, anchor);
            }
        };
    }

    /** A mutable image filled with the colour argb (MIDP mutable images are opaque). */
    public static Image createImage(int width, int height, int argb) {
        Image img = Image.createImage(width, height);
        Graphics g = img.getGraphics();
        // Alpha is dropped here, unlike Nokia's createImage, whose image keeps the colour's
        // transparency.
        g.setColor(argb & 0xFFFFFF);
        g.fillRect(0, 0, width, height);
        return img;
    }

    // Nokia rotates counter-clockwise, then flips vertically, then horizontally; a vertical flip
    // is a horizontal flip after a half turn. Sprite mirrors first and then turns clockwise, so a
    // counter-clockwise turn r followed by a mirror is Sprite's mirror turned by r.
    static int toTransform(int manipulation) {
        boolean mirror = (manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0;
        int rotation = manipulation & 0x1FFF;
        if ((manipulation & DirectGraphics.FLIP_VERTICAL) != 0) {
            rotation += 180;
            mirror = !mirror;
        }
        switch (rotation % 360) {
        case 90:
            return mirror ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT270;
        case 180:
            return mirror ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
        case 270:
            return mirror ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT90;
        default:
            return mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        }
    }
}
