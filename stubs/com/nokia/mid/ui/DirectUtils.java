// Stand-in for the Nokia UI API, written for MicroEmulator (which lacks it): only what the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {
	/** Sprite transforms by clockwise quarter turns, without and with a mirror first. */
	private static final int[] TURNED = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270};
	private static final int[] MIRRORED = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270};

	private DirectUtils() {
	}

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y,
						anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
			}
		};
	}

	/** A vertical flip is a horizontal one turned by 180 degrees; Nokia turns counter-clockwise. */
	static int transform(int manipulation) {
		boolean h = (manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0;
		boolean v = (manipulation & DirectGraphics.FLIP_VERTICAL) != 0;
		int ccw = ((manipulation & 0x1FFF) + (v ? DirectGraphics.ROTATE_180 : 0)) % 360;
		int quarters = (360 - ccw) % 360 / 90;
		return (h != v ? MIRRORED : TURNED)[quarters];
	}
}
