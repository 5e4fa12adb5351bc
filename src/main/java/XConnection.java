import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class XConnection extends MIDlet {
	private Fonts canvas;

	public XConnection() {
		canvas = new Fonts( this);
		Display.getDisplay(this).setCurrent(canvas);
		canvas.init();
	}

	public final void startApp() {

	}

	public final void pauseApp() {

	}

	public final void destroyApp(boolean unconditional) {
		
		if(canvas!=null)
			canvas.release();
			notifyDestroyed();
	}
	
	
	
	
}
