// Stand-in for the Nokia UI API's full-screen canvas, which no registry serves: a plain MIDP 2
// Canvas in full-screen mode, so the whole screen is the game's and the soft keys reach
// keyPressed as -6 and -7.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas
		extends Canvas
{
	protected FullCanvas()
	{
		this.setFullScreenMode(true);
	}
}
