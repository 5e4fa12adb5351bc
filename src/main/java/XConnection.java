import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class XConnection extends MIDlet {
	private PetGameCanvas canvas;
	private static final String[] WAP_PAGES = {"http://download.example/g/center", "http://download.example/g/pk"};

	public XConnection() {
		canvas = new PetGameCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
		canvas.startThread();
	}

	public final void startApp() {

	}

	public final void pauseApp() {

	}

	public final void destroyApp(boolean unconditional) {
		
		if(canvas!=null)
			canvas.pauseGame();
			notifyDestroyed();
	}

	/** Opens a page in the browser: kind 0 the game centre, 1 the score board, 2 url as given; title is the page's name. */
	public final void wap(int kind, String url, String title) {
		if (url == null)
			url = WAP_PAGES[kind];
		try {
			platformRequest(url);
		} catch (ConnectionNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	
	
	
}
