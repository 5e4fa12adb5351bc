// Stand-in for the Nokia UI API, written for MicroEmulator (which lacks it): only what the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
	int FLIP_HORIZONTAL = 0x2000;
	int FLIP_VERTICAL = 0x4000;
	/** Turns are counter-clockwise. */
	int ROTATE_90 = 90;
	int ROTATE_180 = 180;
	int ROTATE_270 = 270;

	/** Draws img flipped first, then turned, as manipulation says; anchor 0 means TOP | LEFT. */
	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
