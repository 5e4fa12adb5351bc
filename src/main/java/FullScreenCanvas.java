/*
 * Abstract canvas that enters full-screen mode in its constructor and paints nothing unless a
 * subclass overrides paint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class FullScreenCanvas extends Canvas {

    static {
        Font.getFont(0, 0, 8);
    }

    protected FullScreenCanvas() {
        this.setFullScreenMode(true);
    }

    protected void paint(Graphics graphics) {}
}
