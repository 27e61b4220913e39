import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Records what one paint draws: the strings, one a line, in strings; the same strings and each
 * filled shape and line ("rect|round|arc rrggbb WxH", "line rrggbb") in drawing order in drawn;
 * and how often the image counted is drawn.
 */
final class Screen extends Graphics {
    final StringBuffer strings = new StringBuffer(), drawn = new StringBuffer();
    Image counted;
    int count;
    private Font font = Font.getDefaultFont();
    private int color;

    /** Paints the current screen once into a new Screen that counts the given image (or none): here,
     * or serially, on the display's own thread like a system repaint (no other paint comes between). */
    static Screen paint(Image counted, boolean serially) {
        final Screen screen = new Screen();
        screen.counted = counted;
        // Taken on the calling thread, so the screen current at the call is painted even if
        // another becomes current before the serial run.
        final Object current = Emulator.current();
        Runnable paint = new Runnable() {
            public void run() {
                // Any other displayable fails the cast to GameState.
                if (current instanceof ArmorCanvas) {
                    ((ArmorCanvas) current).paint(screen);
                } else {
                    ((GameState) current).paint(screen);
                }
            }
        };
        if (serially) {
            serially(paint);
        } else {
            paint.run();
        }
        return screen;
    }

    /** Runs the task on the display's own thread and waits for it (up to 3 s). */
    static void serially(final Runnable task) {
        // A one-element array, because the anonymous task can only reach final locals.
        final boolean[] done = {false};
        Armor.display.callSerially(new Runnable() {
            public void run() {
                task.run();
                done[0] = true;
            }
        });
        // The result of waitFor is ignored. After 3 s this returns anyway, and the screen may
        // still be empty.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return done[0];
            }
        }, 3000);
    }

    boolean shows(String s) {
        return strings.toString().indexOf(s) >= 0;
    }

    /** How many of the drawn lines are the given one. */
    int count(String line) {
        int n = 0;
        // Only whole lines match. split drops the trailing empty string after the last newline.
        for (String drawnLine : drawn.toString().split("\n")) {
            n += line.equals(drawnLine) ? 1 : 0;
        }
        return n;
    }

    private void shape(String kind, int w, int h) {
        // A negative width marks a line, which has no size. The colour is hex without leading
        // zeros, so 0x00ff00 is "ff00".
        drawn.append(kind + " " + Integer.toHexString(color) + (w < 0 ? "" : " " + w + "x" + h) + "\n");
    }

    public void drawString(String s, int x, int y, int anchor) {
        strings.append(s).append('\n');
        drawn.append(s).append('\n');
    }

    public void fillRect(int x, int y, int w, int h) {
        shape("rect", w, h);
    }

    public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {
        shape("round", w, h);
    }

    public void fillArc(int x, int y, int w, int h, int start, int angle) {
        shape("arc", w, h);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        shape("line", -1, 0);
    }

    public void drawImage(Image image, int x, int y, int anchor) {
        // A null image is never counted, even when no image is counted.
        if (image != null && image == counted) {
            count++;
        }
    }

    public void setColor(int r, int g, int b) {
        // Expects each part in 0-255: (73, 219, 0) gives 0x49db00.
        color = (r << 16) | (g << 8) | b;
    }

    public void setColor(int rgb) {
        // The alpha byte is dropped, so the colour recorded and returned is RGB only.
        color = rgb & 0xffffff;
    }

    public int getColor() {
        return color;
    }

    public void setFont(Font f) {
        font = f;
    }

    public Font getFont() {
        return font;
    }

    /**
     * Clipping, outlines and image regions are not recorded.
     */
    public void setClip(int x, int y, int w, int h) {
    }

    public void clipRect(int x, int y, int w, int h) {
    }

    public void drawArc(int x, int y, int w, int h, int start, int angle) {
    }

    public void drawRect(int x, int y, int w, int h) {
    }

    public void drawRegion(Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
    }
}
