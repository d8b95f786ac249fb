/*
 * MIDlet entry point: construction creates the single Game screen, startApp shows it, pauseApp
 * hides it before reporting pause, and destroyApp clears the display and references.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftBEVO extends MIDlet
{
	public static GloftBEVO instance;
	private static Game mainScreen;

	public GloftBEVO()
	{
		instance = this;
		mainScreen = new Game();
	}

	public void startApp()
	{
		Display.getDisplay(this).setCurrent(mainScreen);
	}

	public void pauseApp()
	{
		mainScreen.hideNotify();
		notifyPaused();
	}

	public void destroyApp(boolean unconditional)
	{
		Display.getDisplay(this).setCurrent(null);
		mainScreen = null;
		notifyDestroyed();
		instance = null;
	}
}
