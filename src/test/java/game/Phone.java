package game;

import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Test helper: the real game_2 in MicroEmulator's headless mode (one per JVM), keys sent through
 * the emulator, and GameScreen read or set up on the emulator's event thread, between frames.
 */
final class Phone {

	/**
	 * Key codes the emulator sends for the arrows, the select key and the two soft keys.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT1 = -6, SOFT2 = -7;

	static GameScreen gs;

	/** Starts game_2 (the emulator on the first call), from an empty record store if fresh. */
	static void launch(boolean fresh) throws Exception
	{
		// The emulator starts once per JVM; later launches restart the MIDlet inside it.
		if (MIDletBridge.getMicroEmulator() == null)
			Headless.main(new String[] {"--usesystemclassloader", "game.game_2"});
		else
		{
			// A new start has to wait until the previous MIDlet is back at the launcher.
			if (gs.midlet._destroyed) waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
			// Deleting the store makes the game take its first-launch path.
			if (fresh) MIDletBridge.getRecordStoreManager().deleteRecordStore("PiratesRecord");
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		// Must differ from the old gs, else the screen of the MIDlet that just ended would be
		// taken.
		waitFor(() -> display() != null && display().getCurrent() instanceof GameScreen && display().getCurrent() != gs);
		gs = (GameScreen) display().getCurrent();
	}

	/** The main menu, its cursor on entry 0; starts the game if it is not running. */
	static void menu() throws Exception
	{
		// _paint still set means a frame threw, so the MIDlet is started again.
		if (gs == null || gs.midlet._destroyed || get(() -> gs._paint)) launch(false);
		until(() -> gs._mainState >= GameScreen.S_MENU);
		// Picks the default language on a first launch.
		if (gs._menuState == GameScreen.M_CHOOSE_LANG) press(SELECT);
		// Forces a menu reload from any state, without going to score entry.
		run(() -> { gs._enterScore = false; gs._goon = false; gs._mainState = GameScreen.S_LOAD_MENU; gs._cptLoad = 0; });
		until(() -> gs._mainState == GameScreen.S_MENU && gs._menuState == GameScreen.M_MAIN);
	}

	/** Goes from the main menu into play: mode 0 classic or 1 adventure, chapter 0..4. */
	static void play(int mode, int chapter) throws Exception
	{
		menu();
		// Unlocked first so that choosing the chapter starts it.
		run(() -> gs._locked[chapter] = GameScreen.AVAILABLE);
		press(SELECT);
		if (mode == 1) press(DOWN);
		press(SELECT);
		for (int i = 0; i < chapter; i++) press(RIGHT);
		press(SELECT);
		// The story SELECTs: three for chapters 0 to 3, two for chapter 4.
		if (mode == 1) for (int i = chapter < 4 ? 3 : 2; i > 0; i--) press(SELECT);
		until(() -> gs._mainState == GameScreen.S_GAME && gs._gameState == GameScreen.G_PLAYING);
	}

	/** A piece of that type and rotation, moving at a grid cell. */
	static Bloc place(Bloc b, int type, int rotation, int x, int y)
	{
		b._type = (byte) type;
		b._rotation = (byte) rotation;
		b._gridX = (byte) x;
		b._gridY = (byte) y;
		b._state = GameScreen.BL_MOVE;
		b._cptSpeed = 0;
		b._colDown = false;
		return b;
	}

	/** Puts the falling piece at a grid cell with its shape's offsets; on the event thread. */
	static void piece(int type, int rotation, int x, int y)
	{
		place(gs._bloc[0], type, rotation, x, y);
		// Drawing once sets the shape's offsets; the 1x1 image only takes the pixels.
		gs.Draw_Bloc(Image.createImage(1, 1).getGraphics(), 0);
	}

	/** Sets the grid cells of columns x0..x1 and rows y0..y1; on the event thread. */
	static void fill(int x0, int x1, int y0, int y1, int value)
	{
		for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) gs._grid[x][y] = value;
	}

	/** Puts a player that counts its starts in a sound slot. */
	static int[] probe(int slot)
	{
		int[] starts = {0};
		gs._snd._sp[slot] = (Player) Proxy.newProxyInstance(Phone.class.getClassLoader(), new Class[] {Player.class},
				(p, m, a) -> {
					if (m.getName().equals("start")) starts[0]++;
					// getState answers PREFETCHED so the game starts the player; other calls do
					// nothing.
					return m.getName().equals("getState") ? Player.PREFETCHED : null;
				});
		return starts;
	}

	/** Classic play, paused: the pieces' images are loaded and the frames leave the grid alone. */
	static void paused() throws Exception
	{
		play(GameScreen.CLASSIC, 0);
		press(SOFT1);
	}

	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases a key, each held over frames as a player's would be. */
	static void press(int key) throws Exception
	{
		// Each half is held two frames so the game's key map sees both the press and the release.
		display().keyPressed(key);
		frames(2);
		display().keyReleased(key);
		frames(2);
	}

	static void frames(int n) throws Exception
	{
		int end = gs._cptMain + n;
		// Also stops when the MIDlet has ended, as _cptMain no longer rises then.
		waitFor(() -> gs._cptMain >= end || gs.midlet._destroyed);
	}

	static void waitFor(Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call())
		{
			// 20 seconds on any wait.
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(5);
		}
	}

	/** Waits for a condition read on the event thread, between frames, failing if a frame threw. */
	static void until(Callable<Boolean> condition) throws Exception
	{
		waitFor(() -> get(() -> {
			// A frame that threw leaves _paint set, which would otherwise look like an endless
			// wait.
			if (gs._paint) throw new AssertionError("a frame stopped on an exception");
			return condition.call();
		}));
	}

	interface Step { void run() throws Exception; }

	/** Runs on the emulator's event thread, where the frames are painted, and waits for it. */
	static void run(Step step) throws Exception
	{
		get(() -> { step.run(); return null; });
	}

	static <T> T get(Callable<T> call) throws Exception
	{
		Object[] result = new Object[2];
		CountDownLatch done = new CountDownLatch(1);
		// callSerially runs the call on the event thread after the current paint, never during a
		// frame.
		display().getDisplay().callSerially(() -> {
			try { result[0] = call.call(); } catch (Throwable e) { result[1] = e; }
			done.countDown();
		});
		if (!done.await(20, TimeUnit.SECONDS)) throw new AssertionError("event thread busy");
		// Errors, assertion failures among them, are rethrown as they are so the test fails on
		// them.
		if (result[1] instanceof Error) throw (Error) result[1];
		if (result[1] != null) throw (Exception) result[1];
		@SuppressWarnings("unchecked") T t = (T) result[0];
		return t;
	}
}
