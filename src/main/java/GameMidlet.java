/*
 * Makes one canvas current on the first startApp; pauseApp and destroyApp do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: the phone calls startApp, and the first call shows the canvas, which loads the game
 * and runs its loop.
 */
public class GameMidlet
		extends MIDlet
{
	private GameCanvas canvas;
	
	public void startApp()
	{
		// startApp runs again on each resume; this check keeps a single canvas.
		if (this.canvas == null)
		{
			this.canvas = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(this.canvas);
		}
	}
	
	public void pauseApp()
	{
	}
	
	public void destroyApp(final boolean unconditional)
	{
	}
}
