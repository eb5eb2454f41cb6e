package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the one GameScreen, which calls destroyApp after Quit and when it is hidden.
 */
public class game_2 extends MIDlet {

	GameScreen _gs=null;
	boolean _destroyed=false;

	protected void startApp()
	{
		// Created only on the first start, so a later startApp shows the same screen with its
		// state.
		if (_gs==null) _gs=new GameScreen(this);
		Display.getDisplay(this).setCurrent(_gs);
	}

	protected void pauseApp()
	{
	}

	// notifyDestroyed hides the screen, whose hideNotify calls destroyApp again: the MIDlet ends
	// once.
	protected void destroyApp(boolean unconditional)
	{
		if (_destroyed) return;
		_destroyed=true;
		notifyDestroyed();
	}
}
