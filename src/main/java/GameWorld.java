/*
 * Runs the menu through GameCanvas statics, and canvas must be assigned before any method here
 * runs: init loads resources, sounds and the saved flags and starts the title music; tick acts on
 * at most one held key, then requests a repaint; draw paints both entries, highlighting the
 * selected one.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The game's menu: entry 0 switches the music (soundEnabled[0]), entry 1 the sound effects
 * (soundEnabled[1]). Both flags are kept in the record store "settings", one byte each.
 */
public class GameWorld
{
	public static GameCanvas canvas;
	private int selected;
	
	public GameWorld(final GameMidlet midlet)
	{
	}
	
	public void init()
			throws Exception
	{
		canvas.loadResourceTable("/res.dat");
		canvas.loadSounds();
		try
		{
			// A missing or short record throws, and the catch leaves the flags as they were.
			byte[] flags = GameCanvas.loadRecord("settings");
			GameCanvas.soundEnabled[0] = flags[0] != 0;
			GameCanvas.soundEnabled[1] = flags[1] != 0;
		}
		catch (Exception ex)
		{
		}
		playTitleMusic();
	}
	
	// a loop count of 0 plays the title music endlessly
	private static void playTitleMusic()
	{
		if (GameCanvas.soundEnabled[0])
		{
			GameCanvas.queueSound(0, 0);
		}
	}
	
	public void tick()
			throws Exception
	{
		// Only the first held key in this order acts; clearKeys follows so the same key is not
		// handled again while still held.
		if (canvas.isKeyHeld(1))
		{
			this.selected = 0;
			canvas.clearKeys();
		}
		else if (canvas.isKeyHeld(2))
		{
			this.selected = 1;
			canvas.clearKeys();
		}
		else if (canvas.isKeyHeld(16))
		{
			boolean on = !GameCanvas.soundEnabled[this.selected];
			GameCanvas.soundEnabled[this.selected] = on;
			// With music on and sounds off, this saves {1, 0}.
			GameCanvas.saveRecord("settings", new byte[]{ (byte) (GameCanvas.soundEnabled[0] ? 1 : 0), (byte) (GameCanvas.soundEnabled[1] ? 1 : 0) });
			if (this.selected == 0 && !on)
			{
				GameCanvas.silenceSound();
			}
			else if (this.selected == 0)
			{
				playTitleMusic();
			}
			else if (on)
			{
				// Turning sounds off plays nothing; turning them on plays sound 8 once.
				GameCanvas.queueSound(8, 1);
			}
			canvas.clearKeys();
		}
		else if (canvas.isKeyHeld(2048))
		{
			canvas.stopLoop();
			canvas.clearKeys();
		}
		canvas.requestRepaint();
	}
	
	public void draw(final Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
		g.setFont(GameCanvas.italicFont);
		for (int i = 0; i < 2; ++i)
		{
			String text = GameCanvas.getFormattedText(26, new String[]{ GameCanvas.menuLabels[i], GameCanvas.getText(GameCanvas.soundEnabled[i] ? 27 : 28) });
			// Entry 0 starts one font height above centerY, and entry 1 starts at centerY.
			int y = GameCanvas.centerY + (i - 1) * GameCanvas.italicFontHeight;
			if (i == this.selected)
			{
				GameCanvas.drawHighlightedText(g, text, GameCanvas.centerX, y, Graphics.HCENTER | Graphics.TOP, 0);
			}
			else
			{
				GameCanvas.drawDimText(g, text, GameCanvas.centerX, y, Graphics.HCENTER | Graphics.TOP, 1);
			}
		}
	}
	
	public void onShow()
	{
		playTitleMusic();
	}
	
	public void onHide(final boolean suspended)
	{
		GameCanvas.silenceSound();
	}
}
