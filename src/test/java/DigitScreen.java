import java.awt.Graphics2D;

import javax.microedition.lcdui.Image;

import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/** Records the strings a paint draws, and the numbers drawn with the game's digit images as "#n"
 * (a number's digits lie 5 pixels apart on one line), each followed by '|'. */
final class DigitScreen extends J2SEDisplayGraphics {
    final StringBuffer text = new StringBuffer();
    private final StringBuffer digitsDrawn = new StringBuffer();
    private final Image[] digits;
    private int nextX, lastY;

    /** Records with the digit images of the game (GameState.digitImages, which may be unloaded). */
    DigitScreen(Image[] digits) {
        this(new J2SEMutableImage(240, 320), digits);
    }

    private DigitScreen(J2SEMutableImage image, Image[] digits) {
        // The graphics is clipped to the whole 240x320 image from the start, so every draw in a
        // paint lands on that image.
        super(clipped(image), image);
        this.digits = digits;
    }

    private static Graphics2D clipped(J2SEMutableImage image) {
        Graphics2D g = (Graphics2D) image.getImage().getGraphics();
        g.setClip(0, 0, image.getWidth(), image.getHeight());
        return g;
    }

    /**
     * A number drawn last stays in digitsDrawn until this is called, so whoever reads text calls
     * it first.
     */
    void flush() {
        if (digitsDrawn.length() > 0) {
            text.append('#').append(digitsDrawn).append('|');
            digitsDrawn.setLength(0);
        }
    }

    public void drawString(String s, int x, int y, int anchor) {
        flush();
        text.append(s).append('|');
        super.drawString(s, x, y, anchor);
    }

    public void drawImage(Image image, int x, int y, int anchor) {
        int digit = 0;
        // An image counts as a digit only when it is the same object as one of the ten digit
        // images. With image or digits null nothing matches, digit ends at 10, and the draw is
        // taken as a plain image.
        while (digit < 10 && (image == null || digits == null || image != digits[digit])) {
            digit++;
        }
        if (digit < 10) {
            // A digit starts a new number unless it sits 5 pixels right of the last digit on the
            // same y. Digits at x 10 and 15 read as "#12|"; at x 10 and 20 they read as "#1|#2|".
            if (x != nextX || y != lastY) {
                flush();
            }
            digitsDrawn.append(digit);
            nextX = x + 5;
            lastY = y;
        } else {
            flush();
        }
        super.drawImage(image, x, y, anchor);
    }
}
