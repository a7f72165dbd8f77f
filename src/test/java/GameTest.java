/*
 * startGame launches the MIDlet, waits for the loaded canvas to be suspended, and resumes it with
 * a key; settle and press then drive input through the game's own loop and wait for it to act.
 * Each test checks one area (texts, sounds, the menu and saved settings, key mapping, pausing,
 * records, resources) and leaves state that later tests rely on.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

/**
 * Runs the game as the phone starts it, in MicroEmulator with no window. The game's state is
 * shared, so the tests run in the order of their names, and quitting comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest
{
	/**
	 * Taken from GameWorld.canvas once the game has loaded, and shared by every test.
	 */
	private static GameCanvas canvas;
	
	@BeforeClass
	public static void startGame()
			throws Exception
	{
		// With the system class loader, the game's classes are the test's own, so the statics read
		// here are the game's.
		Headless.main(new String[]{ "--appclassloader", "system", "GameMidlet" });
		// After 30 seconds the wait gives up; canvas may then be null, and the key press below
		// fails.
		long deadline = System.currentTimeMillis() + 30000;
		// the host hides the canvas once the game is loaded; the first key resumes it
		while ((GameWorld.canvas == null || !GameWorld.canvas.suspended) && System.currentTimeMillis() < deadline)
		{
			Thread.sleep(10);
		}
		canvas = GameWorld.canvas;
		canvas.keyPressed(53);
		canvas.keyReleased(53);
		settle();
	}
	
	// waits until the loop has taken the held keys and played the queued sound, and tells whether it did
	private static boolean settle()
			throws Exception
	{
		// Gives up after 5 seconds and returns false rather than failing; the 100 ms pause that
		// follows gives the loop extra time.
		long deadline = System.currentTimeMillis() + 5000;
		while ((canvas.pressedKeys != 0 || GameCanvas.pendingSound != -1) && System.currentTimeMillis() < deadline)
		{
			Thread.sleep(10);
		}
		Thread.sleep(100);
		return canvas.pressedKeys == 0 && GameCanvas.pendingSound == -1;
	}
	
	private static void press(final int keyCode)
			throws Exception
	{
		canvas.keyPressed(keyCode);
		// The key is released only after the loop has taken it, so a tick sees it as held.
		settle();
		canvas.keyReleased(keyCode);
	}
	
	@Test
	public void test1Start()
			throws Exception
	{
		assertEquals("Loading...", GameCanvas.getText(41));
		assertArrayEquals(new String[]{ "Music", "Sounds" }, GameCanvas.menuLabels);
		assertTrue(canvas.isShown());
		assertFalse(canvas.suspended);
		// the loop takes a held key
		canvas.keyPressed(50);
		assertTrue(settle());
		canvas.keyReleased(50);
	}
	
	@Test
	public void test2Sounds()
			throws Exception
	{
		for (int i = 0; i < 10; ++i)
		{
			assertNotNull(GameCanvas.sounds[i]);
		}
		assertSame(GameCanvas.sounds[0], GameCanvas.currentSound);
		GameCanvas.queueSound(7, 1);
		settle();
		assertSame(GameCanvas.sounds[7], GameCanvas.currentSound);
		GameCanvas.soundEnabled[0] = false;
		// With music off, this loop-0 request must leave sound 7 current.
		GameCanvas.queueSound(1, 0);
		settle();
		GameCanvas.soundEnabled[0] = true;
		assertSame(GameCanvas.sounds[7], GameCanvas.currentSound);
	}
	
	@Test
	public void test3Menu()
			throws Exception
	{
		// Key 56 selects entry 1 and key 53 toggles it; music is still on, so the saved record is
		// {1, 0}.
		press(56);
		press(53);
		assertFalse(GameCanvas.soundEnabled[1]);
		assertArrayEquals(new byte[]{ 1, 0 }, GameCanvas.loadRecord("settings"));
		press(53);
		assertTrue(GameCanvas.soundEnabled[1]);
		assertSame(GameCanvas.sounds[8], GameCanvas.currentSound);
	}
	
	@Test
	public void test4Keys()
	{
		// Key codes map to action bits; the right soft key, -7, gives 2048, the quit action.
		assertEquals(1, canvas.getGameAction(50));
		assertEquals(2048, canvas.getGameAction(-7));
		assertEquals(16, canvas.getGameAction(canvas.getKeyCode(Canvas.FIRE)));
		assertEquals(8192, canvas.getGameAction(35));
		canvas.keyPressed(52);
		canvas.keyPressed(54);
		// pressedKeys is a bit mask: keys 52 and 54 give 4 | 8 = 12, and each release clears only
		// its own bit.
		assertEquals(4 | 8, canvas.pressedKeys);
		canvas.keyReleased(52);
		assertEquals(8, canvas.pressedKeys);
		canvas.keyReleased(54);
	}
	
	@Test
	public void test5Pause()
			throws Exception
	{
		canvas.hideNotify();
		assertTrue(canvas.suspended);
		// A key pressed while suspended resumes the game without being recorded as held.
		canvas.keyPressed(54);
		assertFalse(canvas.suspended);
		assertEquals(0, canvas.pressedKeys);
		canvas.setScreen(new Form("dialog"));
		long deadline = System.currentTimeMillis() + 5000;
		// A dialog hides the canvas without marking it suspended.
		while (canvas.inDialog && System.currentTimeMillis() < deadline)
		{
			Thread.sleep(10);
		}
		assertFalse(canvas.isShown());
		assertFalse(canvas.suspended);
		// back on the canvas, the title music plays again
		Display.getDisplay(GameCanvas.midlet).setCurrent(canvas);
		// This wait shares the deadline above, so both waits together get 5 seconds.
		while (!canvas.isShown() && System.currentTimeMillis() < deadline)
		{
			Thread.sleep(10);
		}
		assertTrue(settle());
		assertSame(GameCanvas.sounds[0], GameCanvas.currentSound);
	}
	
	@Test
	public void test6Texts()
	{
		assertEquals("No text: 46", GameCanvas.getText(46));
		assertEquals("Music: On", GameCanvas.getFormattedText(26, new String[]{ "Music", "On" }));
	}
	
	@Test
	public void test7Records()
			throws Exception
	{
		GameCanvas.saveRecord("test", new byte[]{ 1 });
		GameCanvas.saveRecord("test", new byte[]{ 2 });
		// A second save replaces the record; loading a name that was never saved throws.
		assertArrayEquals(new byte[]{ 2 }, GameCanvas.loadRecord("test"));
		try
		{
			GameCanvas.loadRecord("never saved");
			fail();
		}
		catch (Exception expected)
		{
		}
	}
	
	@Test
	public void test8Resources()
			throws Exception
	{
		GameCanvas.getResource("kill.sound")[0] = 9;
		// Each getResource call gives a fresh array, so a write to one does not reach the next.
		assertEquals(0, GameCanvas.getResource("kill.sound")[0]);
		assertNull(GameCanvas.getResource("none"));
		try
		{
			GameCanvas.getResourceStream("none");
			fail();
		}
		catch (NullPointerException expected)
		{
		}
	}
	
	@Test
	public void test9Quit()
			throws Exception
	{
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
		// Key -7 maps to 2048, which stops the loop; the MIDlet then stops being current.
		press(-7);
		long deadline = System.currentTimeMillis() + 5000;
		while (MIDletBridge.getCurrentMIDlet() instanceof GameMidlet && System.currentTimeMillis() < deadline)
		{
			Thread.sleep(10);
		}
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
	}
}
