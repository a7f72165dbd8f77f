// Stand-in for the Nokia UI API's tone player, a device that this machine does not have: it only
// writes to standard output what would sound, or that it stopped.
package com.nokia.mid.sound;

public class Sound
{
	private final int length;
	
	// null data throws NullPointerException, as the device refuses a sound with no data
	public Sound(final byte[] data, final int type)
	{
		// Type is ignored; Nokia's class throws IllegalArgumentException for unsupported types.
		this.length = data.length;
	}
	
	public void play(final int loop)
	{
		System.out.println(new StringBuffer().append("Sound: ").append(this.length).append(" bytes, loop ").append(loop).toString());
	}
	
	public void stop()
	{
		System.out.println("Sound: stopped");
	}
}
