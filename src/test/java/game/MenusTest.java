/*
 * Drives the real MIDlet through its menus in the emulator and checks GameScreen's states, texts
 * and saved record after each key. Most tests start from Phone.menu(), which reuses the running
 * game when it can, so GameScreen fields are changed with run() on the event thread and read back
 * between frames. Printed replaces the screen's first font to note what a paint asks it to print,
 * and record() reads the saved record straight from the store. Quit and MIDletBridge destroyApp
 * end the MIDlet, so the next launch reloads that record.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** The menus, played through the MIDlet in the emulator. */
public class MenusTest {

	/** Font 1 that notes the texts a screen prints: indices, and strings by their y. */
	static class Printed extends MultiOutPut {
		/**
		 * Text indices passed to the index form of print, collected over every frame painted since
		 * this font was installed.
		 */
		final Set<Integer> indices = new HashSet<>();
		/**
		 * The last string printed at each y; a later print at the same y replaces the earlier one.
		 */
		final Map<Integer, String> byY = new HashMap<>();

		Printed()
		{
			// Reads the language from the live screen, so a launch must have set gs before this
			// runs.
			super(176, 208, 1, -2, gs._lang);
		}

		public void print(Graphics g, int x, int y, int nb)
		{
			indices.add(nb);
			super.print(g, x, y, nb);
		}

		void print(Graphics g, int x, int y, String s)
		{
			byY.put(y, s);
			super.print(g, x, y, s);
		}
	}

	static Printed printed() throws Exception
	{
		Printed p = new Printed();
		// Swapped on the event thread so no frame paints halfway through the change; the two
		// frames let the screen paint with the new font before the test reads it.
		run(() -> gs._mu0 = p);
		frames(2);
		return p;
	}

	static byte[] record() throws Exception
	{
		// Opens without creating the store, so the game must have saved at least once; record 1 is
		// the one whose bytes these tests check.
		RecordStore store = RecordStore.openRecordStore("PiratesRecord", false);
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return data;
	}

	@Test
	public void startShowsLogoSplashFlagsOnFirstLaunchThenMenuInSavedLanguage() throws Exception
	{
		launch(true);
		assertEquals(GameScreen.S_INTRO, gs._mainState);
		until(() -> gs._mainState != GameScreen.S_INTRO);
		// The intro is expected to last at least 2000 ms from _begin.
		assertTrue(System.currentTimeMillis() - gs._begin >= 2000);
		until(() -> gs._mainState == GameScreen.S_MENU);
		assertNotNull(gs._img[GameScreen.INTRO]);
		// The intro sound's player is no longer prefetched once the menu is up.
		assertNotEquals(Player.PREFETCHED, gs._snd._sp[GameScreen.SND_INTRO].getState());
		assertEquals(GameScreen.M_CHOOSE_LANG, gs._menuState);
		// No menu font is loaded while the language is still being chosen.
		assertNull(gs._mu0);
		// DOWN moves the language cursor from 0 to 1, whose texts are German here: entry 0 of both
		// fonts reads "Spielen".
		press(DOWN);
		press(SELECT);
		assertEquals(GameScreen.M_MAIN, gs._menuState);
		assertEquals("Spielen", gs._mu0.sTrad[0]);
		assertEquals("Spielen", gs._mu1.sTrad[0]);
		MIDletBridge.getMIDletAccess().destroyApp(true);
		// Relaunch without wiping the store: the saved language 1 skips the language choice and
		// opens the main menu.
		launch(false);
		until(() -> gs._mu0 != null);
		assertEquals(GameScreen.M_MAIN, gs._menuState);
		assertEquals(1, gs._lang);
		assertEquals("Spielen", gs._mu0.sTrad[0]);
	}

	@Test
	public void mainMenuCyclesSixEntriesWithArrowsAndPageSound() throws Exception
	{
		menu();
		gs._isMusic = GameScreen.MUSIC_ON;
		// With music on, each cursor move starts the page sound once; the probe counts those
		// starts.
		int[] page = probe(GameScreen.SND_PAGE);
		Printed p = printed();
		press(RIGHT);
		assertEquals(1, gs._curs);
		assertTrue(gs._cptArrowRight > 0);
		assertEquals(1, page[0]);
		// The cursor wraps from 1 to 0 to 5, so the menu has entries 0 to 5.
		press(LEFT);
		press(LEFT);
		assertEquals(5, gs._curs);
		assertTrue(gs._cptArrowLeft > 0);
		assertTrue(p.indices.contains(5));
		press(RIGHT);
		// Entry 0 leads to the mode choice.
		press(SELECT);
		assertEquals(GameScreen.M_CHOOSE_MODE, gs._menuState);
	}

	@Test
	public void helpTurnsThreePagesThenReturns() throws Exception
	{
		menu();
		// Entry 1 is help; its first page prints texts 1, 35 and 39.
		press(RIGHT);
		press(SELECT);
		Printed p = printed();
		assertEquals(GameScreen.M_HELP, gs._menuState);
		assertTrue(p.indices.contains(1) && p.indices.contains(35) && p.indices.contains(39));
		// Each SELECT turns a page: after two, _help is 2 and text 49 shows; a third SELECT
		// returns to the main menu.
		press(SELECT);
		press(SELECT);
		assertEquals(2, gs._help);
		frames(2);
		assertTrue(p.indices.contains(49));
		press(SELECT);
		assertEquals(GameScreen.M_MAIN, gs._menuState);
		press(RIGHT);
		press(SELECT);
		// SOFT2 leaves help from its first page.
		press(SOFT2);
		assertEquals(GameScreen.M_MAIN, gs._menuState);
	}

	@Test
	public void optionsToggleMusicAndReloadTextsInTheChosenLanguage() throws Exception
	{
		menu();
		// Music on and language 1 are set together so the options page and the language chooser
		// open from a known state.
		run(() -> { gs._isMusic = GameScreen.MUSIC_ON; gs._lang = 1; });
		press(RIGHT);
		press(RIGHT);
		press(SELECT);
		assertEquals(GameScreen.M_OPTIONS, gs._menuState);
		Printed p = printed();
		// With music on, text 2 is printed and text 3 is not.
		assertTrue(p.indices.contains(2) && !p.indices.contains(3));
		press(SELECT);
		assertEquals(GameScreen.MUSIC_OFF, gs._isMusic);
		// The probe is put in after music goes off: moving down must not start the sword sound
		// then, and must start it once after music is back on.
		int[] sword = probe(GameScreen.SND_SWORD);
		press(DOWN);
		assertEquals(0, sword[0]);
		press(UP);
		press(SELECT);
		assertEquals(GameScreen.MUSIC_ON, gs._isMusic);
		press(DOWN);
		assertEquals(1, sword[0]);
		// The second option opens the language chooser with its cursor on the current language, so
		// DOWN from 1 picks 2 and the texts reload in English.
		press(SELECT);
		assertEquals(GameScreen.M_CHOOSE_LANG, gs._menuState);
		press(DOWN);
		press(SELECT);
		assertEquals(GameScreen.M_OPTIONS, gs._menuState);
		assertEquals(2, gs._lang);
		assertEquals("High scores", gs._mu0.sTrad[3]);
		assertEquals("Thank you for playing!", gs._mu1.sTrad[156]);
		// The flags image is released on leaving the chooser.
		assertNull(gs._img[GameScreen.FLAGS]);
	}

	@Test
	public void highScoresShowFiveScoresHighestOnTop() throws Exception
	{
		menu();
		run(() -> gs._highScores = new int[] {10, 20, 30, 40, 50});
		// Three LEFTs from 0 wrap to entry 3, the high scores.
		press(LEFT);
		press(LEFT);
		press(LEFT);
		press(SELECT);
		assertEquals(GameScreen.M_SCORES, gs._menuState);
		Printed p = printed();
		assertTrue(p.indices.contains(3));
		// Scores are printed from the highest down: 50 at y 50 to 10 at y 150.
		assertEquals("50", p.byY.get(50));
		assertEquals("10", p.byY.get(150));
		press(SELECT);
		assertEquals(GameScreen.M_MAIN, gs._menuState);
	}

	@Test
	public void creditsShowSixLinesAndReturn() throws Exception
	{
		menu();
		// Two LEFTs reach entry 4, whose page prints credits texts 11 to 16.
		press(LEFT);
		press(LEFT);
		press(SELECT);
		Printed p = printed();
		assertEquals(GameScreen.M_CREDITS, gs._menuState);
		for (int i = 11; i <= 16; i++) assertTrue(p.indices.contains(i));
		press(SOFT2);
		assertEquals(GameScreen.M_MAIN, gs._menuState);
	}

	@Test
	public void quitSavesTheRecordsAndEndsTheMidlet() throws Exception
	{
		menu();
		// The first score is changed so the saved record can be told apart.
		run(() -> gs._highScores[0] = 7);
		press(LEFT);
		// One LEFT reaches entry 5, Quit.
		press(SELECT);
		waitFor(() -> gs.midlet._destroyed);
		// Byte 3 is the last of the first score's four bytes, where the 7 lands.
		assertEquals(7, record()[3]);
		// The emulator's launcher becomes current once the MIDlet has ended.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}

	@Test
	public void modeAndChapterChoiceLeadToClassicPlay() throws Exception
	{
		menu();
		press(SELECT);
		press(DOWN);
		// SOFT2 leaves the mode choice for the main menu.
		press(SOFT2);
		assertEquals(GameScreen.M_MAIN, gs._menuState);
		press(SELECT);
		press(DOWN);
		press(SELECT);
		assertEquals(GameScreen.M_CHOOSE_LVL, gs._menuState);
		assertEquals(GameScreen.ADVENTURE, gs._mode);
		Printed p = printed();
		// LEFT from chapter 0 wraps to 4; the page prints text 133 and text 33 plus chapter 4's
		// lock byte, so locked and available chapters print different texts.
		press(LEFT);
		assertEquals(4, gs._curs);
		frames(2);
		assertTrue(p.indices.contains(133) && p.indices.contains(33 + gs._locked[4]));
		press(RIGHT);
		press(RIGHT);
		assertEquals(1, gs._curs);
		press(SOFT2);
		assertEquals(GameScreen.M_CHOOSE_MODE, gs._menuState);
		// The mode choice reopens with its cursor back on classic.
		press(SELECT);
		assertEquals(GameScreen.CLASSIC, gs._mode);
		press(RIGHT);
		run(() -> gs._locked[1] = GameScreen.LOCKED);
		// A locked chapter ignores SELECT and the game stays in the menu.
		press(SELECT);
		assertEquals(GameScreen.S_MENU, gs._mainState);
		run(() -> gs._locked[1] = GameScreen.AVAILABLE);
		press(SELECT);
		until(() -> gs._mainState == GameScreen.S_GAME && gs._gameState == GameScreen.G_PLAYING);
		// Chapter 1 starts at level 5, and chapter 4 below at level 20.
		assertEquals(1, gs._tableau);
		assertEquals(5, gs._level);
	}

	@Test
	public void adventureStoryTurnsPagesThenLoadsTheChapter() throws Exception
	{
		menu();
		press(SELECT);
		press(DOWN);
		press(SELECT);
		// In adventure, choosing chapter 0 opens its story first and loads the chapter image.
		press(SELECT);
		assertEquals(GameScreen.M_STORY, gs._menuState);
		assertNotNull(gs._img[GameScreen.CHAPITRE]);
		press(SELECT);
		assertEquals(1, gs._story);
		// SOFT2 skips the story back to the chapter choice and releases the image.
		press(SOFT2);
		assertEquals(GameScreen.M_CHOOSE_LVL, gs._menuState);
		assertNull(gs._img[GameScreen.CHAPITRE]);
		run(() -> gs._locked[4] = GameScreen.AVAILABLE);
		press(LEFT);
		press(SELECT);
		// Chapter 4's story needs two SELECTs before play, where Phone.play uses three for
		// chapters 0 to 3.
		press(SELECT);
		assertEquals(GameScreen.M_STORY, gs._menuState);
		press(SELECT);
		until(() -> gs._mainState == GameScreen.S_GAME && gs._gameState == GameScreen.G_PLAYING);
		assertEquals(GameScreen.ADVENTURE, gs._mode);
		assertEquals(4, gs._tableau);
		assertEquals(20, gs._level);
	}

	@Test
	public void recordsComeBackOnTheNextLaunch() throws Exception
	{
		menu();
		// Each saved field gets a value that differs from its default.
		run(() -> {
			gs._highScores = new int[] {5, 60, 700, 8000, 9999};
			gs._names[14] = 'q';
			gs._locked[3] = GameScreen.AVAILABLE;
			gs._isMusic = GameScreen.MUSIC_OFF;
			gs._lang = 4;
		});
		// Quit saves them, and the relaunch reads them back.
		press(LEFT);
		press(SELECT);
		launch(false);
		until(() -> gs._mu0 != null);
		assertArrayEquals(new int[] {5, 60, 700, 8000, 9999}, gs._highScores);
		assertEquals('q', gs._names[14]);
		assertEquals(GameScreen.AVAILABLE, gs._locked[3]);
		assertEquals(GameScreen.MUSIC_OFF, gs._isMusic);
		assertEquals(GameScreen.M_MAIN, gs._menuState);
		// Language 4 reloads Italian texts.
		assertEquals("Gioca", gs._mu0.sTrad[0]);
	}

	@Test
	public void hidingTheScreenSavesTheRecordsAndEnds() throws Exception
	{
		menu();
		run(() -> gs._highScores[0] = 3);
		// Ending the MIDlet from outside saves the record too, as Quit does.
		MIDletBridge.getMIDletAccess().destroyApp(true);
		assertTrue(gs.midlet._destroyed);
		assertEquals(3, record()[3]);
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}
}
