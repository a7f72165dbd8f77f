/*
 * Runs the game's display, input, timing, sound and data loading on one full-screen canvas. The
 * constructor loads the text table, records screen size and starts a thread whose run method
 * builds the GameWorld, then ticks it about every 65 ms. Key events are turned into bit flags in
 * pressedKeys for the game to poll. Sounds are queued from any thread and played on the loop
 * thread. Packed resources, texts and saved records come in through static helpers, and the
 * resource table must be loaded before getResource or loadSounds is used.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class GameCanvas
		extends FullCanvas
		implements Runnable
{
	private boolean running = false;
	// while set, paint() shows the loading text instead of the game
	private boolean loading = true;
	public GameWorld game;
	public static int canvasWidth;
	public static int canvasHeight;
	/**
	 * Bit set of the action flags returned by getGameAction; pressKey and releaseKey set and clear
	 * bits, and showNotify and hideNotify clear all of them.
	 */
	public int pressedKeys;
	private static Random random;
	public static boolean[] soundEnabled;
	public static String[] menuLabels;
	public static GameMidlet midlet;
	/**
	 * Set by setScreen so the next hideNotify treats the hide as a screen change made by the game
	 * rather than the app being sent to the background.
	 */
	public boolean inDialog;
	public boolean wasHidden;
	public boolean suspended;
	public boolean needsRepaint;
	public static final Font italicFont;
	public static final Font boldFont;
	public static final int italicFontHeight;
	public static final int italicFontBaseline;
	public static final int boldFontHeight;
	public static final int boldFontBaseline;
	public static final String[] soundNames;
	// 1 plays only when soundEnabled[0] is set, 0 only when soundEnabled[1] is set
	public static final byte[] soundTypes;
	public static final byte[] soundVolumes;
	private static boolean[] soundLoaded;
	public static final short[] softKeyCodes = { 43, 48 };
	public static final short[] alternateKeyCodes = { 90, 57 };
	public static int viewWidth;
	public static int viewHeight;
	public static int centerX;
	public static int centerY;
	public static Sound[] sounds;
	public static Sound currentSound;
	/**
	 * -1 means nothing is queued; run plays the queued index on the loop thread and then resets it
	 * to -1.
	 */
	public static int pendingSound = -1;
	public static int pendingSoundLoops = -1;
	//    sounds: [title, stg1, stg2, stg3, boss1, boss23, fanfare, damage, sword, kill]
	public static byte[][] resourceData;
	public static String[] resourceNames;
	public static String[] texts;
	public static final byte[][] keyMap;
	private static Display display;
	
	static
	{
		italicFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL);
		boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		italicFontHeight = GameCanvas.italicFont.getHeight();
		italicFontBaseline = GameCanvas.italicFont.getBaselinePosition();
		boldFontHeight = GameCanvas.boldFont.getHeight();
		boldFontBaseline = GameCanvas.boldFont.getBaselinePosition();
		
		random = new Random();
		soundEnabled = new boolean[]{ true, true };
		
		soundNames = new String[]{
				"title", "stg1", "stg2", "stg3", "boss1", "boss23", "fanfare", "damage", "sword", "kill"
		};
		soundTypes = new byte[]{ 1, 1, 1, 1, 1, 1, 0, 0, 0, 0 };
		soundVolumes = new byte[]{ 50, 50, 50, 50, 50, 50, 100, 100, 100, 100 };
		soundLoaded = new boolean[10];
		keyMap = new byte[][]{ {
				26, -1, 25, -1, -1, 14, 27, 28, 29, 30, 31, 32, 33, 34, 35, -1, -1, -1, -1, -1, -1, -1, 0, 1, 2,
				3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, -1
		}, new byte[0] };
	}
	
	/**
	 * On any exception the error alert is shown and the midlet is destroyed, so the loop thread is
	 * never started.
	 */
	public GameCanvas(GameMidlet midlet)
	{
		this.inDialog = false;
		try
		{
			GameCanvas.display = Display.getDisplay(midlet);
			GameCanvas.midlet = midlet;
			// Must come first: getText reads texts.length, so the menu labels on the next line
			// depend on this load.
			loadTexts("/lang.dat");
			menuLabels = new String[]{ getText(24), getText(25) };
			canvasWidth = this.getWidth();
			canvasHeight = this.getHeight();
			GameCanvas.viewWidth = canvasWidth;
			GameCanvas.viewHeight = canvasHeight;
			centerX = GameCanvas.viewWidth >> 1;
			centerY = GameCanvas.viewHeight >> 1;
			
			new Thread(this).start();
		}
		catch (Exception ex)
		{
			showFatalError(ex.toString());
			midlet.notifyDestroyed();
		}
	}
	
	/**
	 * Keeps a single record per store: the first save adds it, and later saves overwrite record id
	 * 1, which is the id given to the first record added to a new store.
	 */
	public static void saveRecord(String recordName, byte[] recordData)
			throws Exception
	{
		RecordStore rs = RecordStore.openRecordStore(recordName, true);
		try
		{
			if (rs.getNumRecords() == 0)
			{
				rs.addRecord(recordData, 0, recordData.length);
			}
			else
			{
				rs.setRecord(1, recordData, 0, recordData.length);
			}
		}
		finally
		{
			rs.closeRecordStore();
		}
	}
	
	public static byte[] loadRecord(String recordName)
			throws Exception
	{
		// The store is not created here, so loading a name that was never saved throws to the
		// caller.
		RecordStore rs = RecordStore.openRecordStore(recordName, false);
		try
		{
			byte[] data = rs.getRecord(1);
			return data;
		}
		finally
		{
			rs.closeRecordStore();
		}
	}
	
	/**
	 * Draws the text in a light blue, then draws it again in white clipped to a horizontal band
	 * across the glyphs; each darknessLevel step halves every channel, so level 1 gives blue
	 * 76,100,124 and white 127.
	 */
	public static void drawHighlightedText(final Graphics g, final String text, final int x, final int y, final int anchor, final int darknessLevel)
	{
		g.setColor(152 >> darknessLevel, 200 >> darknessLevel, 248 >> darknessLevel);
		
		g.drawString(text, x, y, anchor);
		
		int oldCX = g.getClipX();
		int oldCY = g.getClipY();
		int oldCW = g.getClipWidth();
		int oldCH = g.getClipHeight();
		// For a baseline of 14 this gives third=4 and remainder=2, so the white band starts 4 px
		// below y and is 6 px tall.
		int third = g.getFont().getBaselinePosition() / 3;
		int remainder = g.getFont().getBaselinePosition() % 3;
		// The clip spans the full canvas width because only the vertical band matters; the
		// caller's clip is restored afterwards so later drawing is not cut off.
		g.clipRect(0, y + third, GameCanvas.canvasWidth, third + remainder);
		g.setColor(255 >> darknessLevel, 255 >> darknessLevel, 255 >> darknessLevel);
		g.drawString(text, x, y, anchor);
		g.setClip(oldCX, oldCY, oldCW, oldCH);
	}
	
	public static void drawDimText(final Graphics g, final String text, final int x, final int y, final int anchor, final int darknessLevel)
	{
		// Grey by shifting: level 0 is white 255, level 1 is 127, level 2 is 63.
		int darkAmount = 255 >> darknessLevel;
		
		g.setColor(darkAmount, darkAmount, darkAmount);
		g.drawString(text, x, y, anchor);
	}
	
	public void setScreen(final Displayable displayable)
	{
		this.inDialog = true;
		GameCanvas.display.setCurrent(displayable);
	}
	
	/**
	 * Clears held keys because any release that happened while hidden was never delivered, and a
	 * held bit would otherwise stay stuck.
	 */
	public void showNotify()
	{
		this.inDialog = false;
		this.pressedKeys = 0;
		if (this.game != null)
		{
			this.game.onShow();
		}
		this.wasHidden = false;
	}
	
	/**
	 * A hide the game did not cause through setScreen suspends play; suspended stays set until the
	 * next key press, and paint shows text 45 in the meantime.
	 */
	public void hideNotify()
	{
		this.pressedKeys = 0;
		if (this.game != null)
		{
			if (!this.inDialog)
			{
				this.game.onHide(true);
				this.wasHidden = true;
				this.suspended = true;
			}
			else
			{
				this.game.onHide(false);
			}
		}
		this.inDialog = false;
	}
	
	/**
	 * paint draws the game only while needsRepaint is set, so repaint calls from the system alone
	 * draw nothing; serviceRepaints waits until the paint has run.
	 */
	public void requestRepaint()
	{
		this.needsRepaint = true;
		this.repaint();
		this.serviceRepaints();
	}
	
	public void paint(final Graphics g)
	{
		if (this.loading)
		{
			g.setColor(0);
			g.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
			g.setFont(GameCanvas.italicFont);
			drawHighlightedText(g, getText(41), GameCanvas.centerX, GameCanvas.centerY, Graphics.HCENTER | Graphics.TOP, 0);
		}
		else if (this.suspended)
		{
			g.setColor(0);
			g.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
			g.setFont(GameCanvas.italicFont);
			drawHighlightedText(g, getText(45), GameCanvas.centerX, GameCanvas.centerY, Graphics.HCENTER | Graphics.TOP, 0);
		}
		else
		{
			if (this.running && this.needsRepaint)
			{
				this.needsRepaint = false;
				this.game.draw(g);
			}
		}
	}
	
	/**
	 * Maps keys to single-bit action flags: keypad digits first (2 gives 1, the same flag as UP),
	 * then -6 and -7 to 1024 and 2048, then the platform's game action; any other key gives 8192.
	 */
	public int getGameAction(final int keyCode)
	{
		switch (keyCode)
		{
			case Canvas.KEY_NUM2:
				return 1;
			case Canvas.KEY_NUM8:
				return 2;
			case Canvas.KEY_NUM4:
				return 4;
			case Canvas.KEY_NUM7:
				return 256;
			case Canvas.KEY_NUM3:
				return 128;
			case Canvas.KEY_NUM9:
				return 512;
			case Canvas.KEY_NUM6:
				return 8;
			case Canvas.KEY_NUM0:
				return 32;
			case Canvas.KEY_NUM5:
				return 16;
			case Canvas.KEY_NUM1:
				return 64;
			case Canvas.KEY_STAR:
				return 4096;
			case -6:
				return 1024;
			case -7:
				return 2048;
		}
		final int rc = super.getGameAction(keyCode);
		switch (rc)
		{
			case Canvas.UP:
				return 1;
			case Canvas.DOWN:
				return 2;
			case Canvas.LEFT:
				return 4;
			case Canvas.RIGHT:
				return 8;
			case Canvas.FIRE:
				return 16;
			default:
				return 8192;
		}
	}
	
	/**
	 * The first press after a suspension only resumes play and is otherwise dropped, so it never
	 * reaches pressedKeys.
	 */
	public void keyPressed(final int keyCode)
	{
		if (this.suspended)
		{
			this.suspended = false;
			return;
		}
		final int gameAction = this.getGameAction(keyCode);
		this.pressKey(gameAction);
	}
	
	public boolean isKeyHeld(final int key)
	{
		return (this.pressedKeys & key) != 0x0;
	}
	
	public boolean anyKeyHeld()
	{
		return this.pressedKeys != 0;
	}
	
	/**
	 * Releases are handled even while suspended, so a bit set before the suspension can still be
	 * cleared.
	 */
	public void keyReleased(final int keyCode)
	{
		final int gameAction = this.getGameAction(keyCode);
		this.releaseKey(gameAction);
	}
	
	public void pressKey(final int gameAction)
	{
		this.pressedKeys |= gameAction;
	}
	
	public void releaseKey(final int gameAction)
	{
		// Clears only the given bits; for example pressedKeys 17 (UP and FIRE) released with 16
		// leaves 1.
		this.pressedKeys &= ~gameAction;
	}
	
	public void clearKeys()
	{
		this.pressedKeys = 0;
	}
	
	public void stopLoop()
	{
		this.running = false;
	}
	
	public void showFatalError(final String message)
	{
		this.stopLoop();
		final Alert alert = new Alert("Fatal error!", message, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		GameCanvas.display.setCurrent(alert);
	}
	
	/**
	 * GameWorld.canvas is set before the world is built so its constructor and init can reach the
	 * canvas; loading is cleared only after init, so paint shows the loading text until then.
	 */
	public void run()
	{
		try
		{
			GameWorld.canvas = this;
			this.game = new GameWorld(GameCanvas.midlet);
			this.game.init();
			GameCanvas.display.setCurrent(this);
			this.running = true;
			this.loading = false;
			while (this.running)
			{
				final long startTimestamp = System.currentTimeMillis();
				// While hidden or suspended the loop still runs but does not tick, and a queued
				// sound stays queued until play resumes.
				if (this.isShown() && !this.suspended)
				{
					if (GameCanvas.pendingSound != -1)
					{
						playSound(GameCanvas.pendingSound, GameCanvas.pendingSoundLoops);
						GameCanvas.pendingSound = -1;
					}
					game.tick();
				}
				// frame time of 65 ms, sleeping at least 10 ms
				int sleepTime = 65 - (int) (System.currentTimeMillis() - startTimestamp);
				if (sleepTime < 10)
				{
					sleepTime = 10;
				}
				if (sleepTime > 0)
				{
					try
					{
						Thread.sleep(sleepTime);
					}
					catch (Exception ex)
					{
					}
				}
			}
			// The loop ends only after stopLoop clears running, and then the midlet is shut down.
			if (GameCanvas.midlet != null)
			{
				GameCanvas.midlet.notifyDestroyed();
				GameCanvas.midlet.destroyApp(true);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			this.showFatalError(ex.toString());
		}
	}
	
	public static void emptyHook(int n)
	{
	}
	
	/**
	 * Defers playback to the loop thread; a second call before the next tick replaces the first
	 * request.
	 */
	public static void queueSound(int sound, int times)
	{
		GameCanvas.setPendingSound(sound, times);
	}
	
	public static void silenceSound()
	{
		GameCanvas.stopCurrentSound();
	}
	
	/**
	 * Exceptions from stopping are swallowed, so currentSound may stay set if stop throws.
	 */
	public static void stopCurrentSound()
	{
		try
		{
			if (GameCanvas.currentSound != null)
			{
				GameCanvas.currentSound.stop();
				GameCanvas.currentSound = null;
			}
		}
		catch (Exception ex)
		{
		}
	}
	
	/**
	 * Relies on loadResourceTable having filled the table; each entry "<name>.sound" that fails to
	 * load leaves its soundLoaded flag false, and playSound then skips that index.
	 */
	public void loadSounds()
	{
		GameCanvas.sounds = new Sound[10];
		for (int i = 0; i < 10; ++i)
		{
			soundLoaded[i] = false;
			try
			{
				GameCanvas.sounds[i] = new Sound(getResource(new StringBuffer().append(soundNames[i]).append(".sound").toString()), 1);
				soundLoaded[i] = true;
			}
			catch (Exception ex)
			{
			}
		}
	}
	
	public static void setPendingSound(final int soundIndex, final int loopCount)
	{
		GameCanvas.pendingSound = soundIndex;
		GameCanvas.pendingSoundLoops = loopCount;
	}
	
	/**
	 * Index 7 ("damage") has type 0, so it plays only while soundEnabled[1] is set; the played
	 * Sound is kept in currentSound so stopCurrentSound can stop it.
	 */
	public static void playSound(final int soundIndex, final int loopCount)
	{
		try
		{
			if (!soundLoaded[soundIndex])
			{
				return;
			}
			if (((GameCanvas.soundTypes[soundIndex] == 0 && GameCanvas.soundEnabled[1]) || (GameCanvas.soundTypes[soundIndex] == 1 && GameCanvas.soundEnabled[0])))
			{
				GameCanvas.currentSound = GameCanvas.sounds[soundIndex];
				GameCanvas.currentSound.play(loopCount);
			}
		}
		catch (Exception ex)
		{
		}
	}
	
	/**
	 * Reads the table once per run: a short base offset and a short count, then a UTF name, an int
	 * offset and a short size per entry; the blobs then follow back to back in table order and are
	 * read by size.
	 */
	public void loadResourceTable(String filename)
			throws Exception
	{
		if (resourceNames == null)
		{
			InputStream input = null;
			DataInputStream dataStream = null;
			input = GameCanvas.midlet.getClass().getResourceAsStream(filename);
			dataStream = new DataInputStream(input);
			short baseOffset = dataStream.readShort();
			short resCount = dataStream.readShort();
			resourceNames = new String[resCount];
			int[] resourceOffsets = new int[resCount];
			int[] resourceSizes = new int[resCount];
			for (int i = 0; i < resCount; ++i)
			{
				resourceNames[i] = dataStream.readUTF();
				resourceOffsets[i] = dataStream.readInt() + baseOffset;
				resourceSizes[i] = dataStream.readShort();
			}
			resourceData = new byte[resourceSizes.length][];
			for (int j = 0; j < resourceSizes.length; ++j)
			{
				resourceData[j] = new byte[resourceSizes[j]];
				dataStream.readFully(resourceData[j]);
			}
			dataStream.close();
			
		}
	}
	
	/**
	 * Linear search by exact name that returns a fresh copy, so callers can change the bytes
	 * without affecting the table; an unknown name gives null.
	 */
	public static byte[] getResource(final String resourceName)
			throws Exception
	{
		for (int i = 0; i < resourceNames.length; ++i)
		{
			if (resourceNames[i].equals(resourceName))
			{
				byte[] result = new byte[resourceData[i].length];
				System.arraycopy(resourceData[i], 0, result, 0, resourceData[i].length);
				return result;
			}
		}
		return null;
	}
	
	public static InputStream getResourceStream(final String resourceName)
			throws Exception
	{
		// An unknown name makes the ByteArrayInputStream constructor fail with a
		// NullPointerException.
		return new ByteArrayInputStream(getResource(resourceName));
	}
	
	public static void noop()
	{
	}
	
	/**
	 * Format is an int count followed by that many UTF strings; returns the number read, which
	 * equals the count when no exception occurs.
	 */
	public static int loadTexts(String filename)
			throws Exception
	{
		InputStream input = null;
		DataInputStream dataInput = null;
		texts = null;
		input = GameCanvas.midlet.getClass().getResourceAsStream(filename);
		dataInput = new DataInputStream(input);
		texts = new String[dataInput.readInt()];
		int i;
		for (i = 0; i < texts.length; ++i)
		{
			texts[i] = dataInput.readUTF();
		}
		dataInput.close();
		return i;
	}
	
	/**
	 * An index past the end gives a "No text: n" string instead of failing, but a negative index
	 * still throws.
	 */
	public static String getText(final int index)
	{
		if (index < texts.length)
		{
			return texts[index];
		}
		else
		{
			return new StringBuffer().append("No text: ").append(index).toString();
		}
	}
	
	/**
	 * Each value replaces the first remaining "%U" in order, so "%U of %U" with {"3","5"} gives "3
	 * of 5"; a value that itself holds "%U" is filled in by the next value.
	 */
	public static String getFormattedText(final int index, final String[] values)
	{
		String formattedText = getText(index);
		if (values.length == 1)
		{
			formattedText = replacePlaceholder(formattedText, "%U", values[0]);
		}
		else
		{
			for (int j = 0; j < values.length; ++j)
			{
				formattedText = replacePlaceholder(formattedText, "%U", values[j]);
			}
		}
		return formattedText;
	}
	
	/**
	 * Replaces only the first occurrence: ("a%Ub", "%U", "7") finds index 1 and joins "a", "7" and
	 * "b" into "a7b"; with no match the pattern is returned unchanged.
	 */
	public static String replacePlaceholder(String pattern, String placeholder, String value)
	{
		String before = "";
		String newString = "";
		int index = (pattern).indexOf(placeholder);
		if (index >= 0)
		{
			before = pattern.substring(0, index);
			newString = before + value;
			before = pattern.substring(index + placeholder.length());
			newString = newString + before;
		}
		else
		{
			newString = pattern;
		}
		return newString;
	}
}
