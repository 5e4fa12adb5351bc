/*
 * Full-screen abstract canvas that turns raw key codes into the program's own codes. Keys 2, 4, 6
 * and 8 and the up, left, right and down game actions become negative direction codes. Fire
 * becomes the character code of '5', and anything unmatched passes through unchanged.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class KeyMappedCanvas extends Canvas {

    static {
        Font.getFont(0, 0, 8);
    }

    protected KeyMappedCanvas() {
        this.setFullScreenMode(true);
    }

    protected void paint(Graphics graphics) {}

    // Maps number keys and game actions to directional codes; soft keys 21/22 map to -7/-6.
    public final int mapKeyCode(int keyCode, boolean flag) {
        int mapped;
        // with flag false the digits pass through as typed (QQ-number entry)
        if(!flag && keyCode >= '0' && keyCode <= '9')
            return keyCode;
        if(keyCode == '2' || keyCode == getKeyCode(Canvas.UP)) {
            mapped = -1;
            return mapped;
        } else if(keyCode == '4' || keyCode == getKeyCode(Canvas.LEFT)) {
            mapped = -3;
            return mapped;
        } else if(keyCode == '6' || keyCode == getKeyCode(Canvas.RIGHT)) {
            mapped = -4;
            return mapped;
        } else if(keyCode == '8' || keyCode == getKeyCode(Canvas.DOWN)) {
            mapped = -2;
            return mapped;
        } else if(keyCode == getKeyCode(Canvas.FIRE)) {
            mapped = '5';
            return mapped;
        } else if(Math.abs(keyCode) == 22) {
            mapped = -6;
            return mapped;
        } else if(Math.abs(keyCode) == 21) {
            mapped = -7;
            return mapped;
        } else {
            // Any code that none of the tests above matched comes back as given, so callers must
            // handle raw codes too.
            mapped = keyCode;
            return mapped;
        }
    }
}
