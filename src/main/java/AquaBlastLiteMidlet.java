import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Our midlet class
// The base class of all midlet is MIDlet
public class AquaBlastLiteMidlet extends MIDlet
{
	public GameScreen canvas = new GameScreen(this); 				// The custom canvas
	public Display disp = Display.getDisplay(this);

	/**
	 * Runs again on resume, so the canvas is set only once.
	 */
	public void startApp()
	{
		// Set current diplayable
		if (disp.getCurrent() == null)
			disp.setCurrent(canvas);
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
	}
	
	/* Inform platform that we are done */
	public void exitApplication()
	{
		// notifyDestroyed does not call destroyApp, so call it first.
		destroyApp(true);
		notifyDestroyed();
	}
}
