import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Mahjong
	extends MIDlet
{
	private static Display display;
	private static MahjongGame canvas;
	private static Thread gameThread;
	private static boolean paused;

	/**
	 * Runs the setup while the MIDlet is being built, so the canvas exists before the first
	 * startApp call.
	 */
	public Mahjong()
		// PUBLIC CONSTRUCTOR ////////////////////////////////////////////////
	{
		display = Display.getDisplay(this);
		canvas = new MahjongGame(this);
		paused = false;

		// The canvas is shown only once startApp has set it, so the game thread waits for that
		// itself before it reads the size.
		gameThread = new Thread(canvas);
		gameThread.start();
	}

	public final void startApp()
		// STARTAPP //////////////////////////////////////////////////////////
	{
		// Setting the canvas again while it is current makes MicroEmulator post a late hideNotify.
		if(display.getCurrent() != canvas) display.setCurrent(canvas);

		// Sends showNotify only when resuming after pauseApp, not on the first start.
		if(paused)
		{
			canvas.showNotify();
		}
		paused = false;
	}

	public final void pauseApp()
		// PAUSEAPP //////////////////////////////////////////////////////////
	{
		paused = true;
		canvas.hideNotify();
	}

	public final void destroyApp(boolean unconditional)
		// DESTROYAPP ////////////////////////////////////////////////////////
	{
	}
}
