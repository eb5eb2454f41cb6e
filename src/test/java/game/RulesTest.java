/*
 * Checks single rules on the live GameScreen by calling its methods inside run() or get(), in the
 * main menu or with classic play paused so frames leave the grid and piece alone. turn() runs one
 * Bloc update apart from the screen, Drawn records what MultiOutPut and Image2 ask of Graphics,
 * and draws() samples Next_Bloc 400 times for one mode and chapter. Expected values are written as
 * the sums they come from where that helps to check them by hand.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules that play and the menus rest on, on the live GameScreen between frames, in the menu or in pause. */
public class RulesTest {

	/** Notes the clips and image positions that Image2 and MultiOutPut draw with. */
	static class Drawn extends Graphics {
		/**
		 * Each entry names the call and its numbers in order.
		 */
		final List<String> calls = new ArrayList<>();

		public void setClip(int x, int y, int w, int h)
		{
			calls.add("clip " + x + "," + y + "," + w + "," + h);
		}

		public void drawImage(Image img, int x, int y, int anchor)
		{
			calls.add("image " + x + "," + y);
		}
	}

	/** One tick of a piece asked to rotate: its rotation, x and y after. */
	static List<Integer> turn(int type, int rotation, int x, int y, boolean resting)
	{
		// A fresh Bloc, not the live screen's falling piece.
		Bloc b = place(new Bloc(null), type, rotation, x, y);
		// A large speed, with _cptSpeed at 0 from place, keeps this tick from moving the piece
		// down, so any change of y comes from the rotation.
		b._speed = 100;
		// A resting piece does not turn, as the T case at 4,5 shows.
		b._colDown = resting;
		b._rotate = true;
		b.Update();
		// Update clears the rotate request whether or not the piece turned.
		assertFalse(b._rotate);
		return Arrays.asList((int) b._rotation, (int) b._gridX, (int) b._gridY);
	}

	static List<Integer> at(int rotation, int x, int y)
	{
		return Arrays.asList(rotation, x, y);
	}

	@Test
	public void rotationShiftsTheOriginOrStopsAtWallsAndCycles()
	{
		// The line at 4,5 turns to 1 with its origin moved to 3,6; at x 0 or 8 a wall keeps it at
		// 0, and turned at row 19 it stays, the floor being too close.
		assertEquals(at(1, 3, 6), turn(Bloc.BLOC_LIGNE, 0, 4, 5, false));
		assertEquals(at(0, 0, 5), turn(Bloc.BLOC_LIGNE, 0, 0, 5, false));
		assertEquals(at(0, 8, 5), turn(Bloc.BLOC_LIGNE, 0, 8, 5, false));
		assertEquals(at(1, 4, 19), turn(Bloc.BLOC_LIGNE, 1, 4, 19, false));
		assertEquals(at(1, 4, 4), turn(Bloc.BLOC_L1, 0, 4, 5, false));
		assertEquals(at(0, 4, 0), turn(Bloc.BLOC_L1, 0, 4, 0, false));
		assertEquals(at(3, 0, 5), turn(Bloc.BLOC_L2, 3, 0, 5, false));
		assertEquals(at(1, 4, 20), turn(Bloc.BLOC_S1, 1, 4, 20, false));
		assertEquals(at(2, 6, 4), turn(Bloc.BLOC_S2, 1, 7, 3, false));
		// The T at rotation 3 cycles to 0 at x 7 but stays at x 8; the bomb turns even at x 9.
		assertEquals(at(3, 8, 5), turn(Bloc.BLOC_T, 3, 8, 5, false));
		assertEquals(at(0, 7, 5), turn(Bloc.BLOC_T, 3, 7, 5, false));
		assertEquals(at(2, 4, 5), turn(Bloc.BLOC_T, 2, 4, 5, true));
		assertEquals(at(1, 9, 5), turn(Bloc.BLOC_BOMBE, 0, 9, 5, false));
	}

	@Test
	public void collisionsFlagWallsFloorAndCells() throws Exception
	{
		paused();
		run(() -> {
			fill(0, 9, 0, 20, -1);
			// The vertical line at column 0, rows 5 to 8, touches only the left wall; cells at 1,7
			// and 0,9 then add right and down collisions.
			piece(GameScreen.BLOC_LIGNE, 0, 0, 5);
			gs.Collisions();
			assertTrue(gs._bloc[0]._colLeft);
			assertFalse(gs._bloc[0]._colRight || gs._bloc[0]._colDown);
			gs._grid[1][7] = 0;
			gs._grid[0][9] = 0;
			gs.Collisions();
			assertTrue(gs._bloc[0]._colRight && gs._bloc[0]._colDown);
			// At 9,17 the right wall and the floor below row 20 both count.
			piece(GameScreen.BLOC_LIGNE, 0, 9, 17);
			gs.Collisions();
			assertTrue(gs._bloc[0]._colRight && gs._bloc[0]._colDown);
			piece(GameScreen.BLOC_T, 0, 4, 5);
			// A filled cell at 3,6, beside the T, counts as a left collision.
			gs._grid[3][6] = 0;
			gs.Collisions();
			assertTrue(gs._bloc[0]._colLeft);
		});
	}

	@Test
	public void fullRowsClearButWallsAndSkullsStopThem() throws Exception
	{
		menu();
		run(() -> {
			fill(0, 9, 0, 20, -1);
			fill(0, 9, 20, 20, 0);
			// With 1040 and 1090 cells, row 20 still clears and row 19 does not; a 1070 or 1089
			// cell blocks the row, and Check_Lines returns false.
			gs._grid[3][20] = 1040;
			gs._grid[4][20] = 1090;
			assertTrue(gs.Check_Lines());
			assertEquals(1, gs._dest[20]);
			assertEquals(0, gs._dest[19]);
			gs._grid[5][20] = 1070;
			assertFalse(gs.Check_Lines());
			gs._grid[5][20] = 1089;
			assertFalse(gs.Check_Lines());
		});
	}

	@Test
	public void clearedRowsScoreByRankAndTriggerBombsBubblesAndTheChest() throws Exception
	{
		menu();
		run(() -> {
			fill(0, 9, 0, 20, -1);
			fill(0, 9, 19, 20, 0);
			// Rows 19 and 20 are full, with a 1090 cell in row 19, a 1020 cell in row 20 and a 7
			// above at 5,18, in chapter 2 with counters at zero.
			gs._grid[0][19] = 1090;
			gs._grid[1][20] = 1020;
			gs._grid[5][18] = 7;
			gs._tableau = 2;
			gs._gold = gs._lines = gs._nbBoulet = 0;
			gs._jauge = 40;
			gs._animZambar = GameScreen.ANIM_WAIT;
			gs.Check_Lines();
			gs.Destroy_Lines();
			// The cleared rows score 5·3 times their rank, 15 then 30; one ball is won, the gauge
			// goes to JAUGE_MAX, the 7 falls two rows to 5,20, and _dest is reset.
			assertEquals(5 * 3 * 1 + 5 * 3 * 2, gs._gold);
			assertEquals(2, gs._lines);
			assertEquals(1, gs._nbBoulet);
			assertEquals(GameScreen.JAUGE_MAX, gs._jauge);
			assertEquals(7, gs._grid[5][20]);
			assertEquals(-1, gs._grid[0][19]);
			assertEquals(0, gs._dest[20]);
			fill(0, 9, 19, 19, 0);
			// A second single row holding a 1010 cell adds 15 plus 100, and Zambar's animation
			// turns to ANIM_DEATH.
			gs._grid[2][19] = 1010;
			gs.Check_Lines();
			gs.Destroy_Lines();
			assertEquals(GameScreen.ANIM_DEATH, gs._animZambar);
			assertEquals(45 + 15 + 100, gs._gold);
		});
	}

	@Test
	public void cannonKillsAHitPieceElseClearsThreeByThreeSparingLocksAndJails() throws Exception
	{
		paused();
		run(() -> {
			fill(0, 9, 0, 20, -1);
			// Target 60,30 falls on the T at the top: the piece is killed, a new one is asked for,
			// and the explosion flag is set.
			piece(GameScreen.BLOC_T, 0, 4, 0);
			gs._new = false;
			gs._targetX = 60;
			gs._targetY = 30;
			gs.Canon();
			assertEquals(GameScreen.BL_DEAD, gs._bloc[0]._state);
			assertTrue(gs._new && gs._Xplode);
			piece(GameScreen.BLOC_T, 0, 4, 0);
			fill(4, 7, 10, 12, 0);
			gs._grid[5][10] = 1040;
			gs._grid[4][12] = 1065;
			gs._grid[6][11] = 1070;
			// Target 67,114 centres the blast on cell 5,11: columns 4 to 6 of rows 10 to 12 are
			// emptied except the 1040 and 1065 cells, the 1070 cell breaks, column 7 is untouched,
			// and the distant piece lives.
			gs._targetX = 67;
			gs._targetY = 114;
			gs.Canon();
			assertEquals(GameScreen.BL_MOVE, gs._bloc[0]._state);
			assertEquals(-1, gs._grid[4][10]);
			assertEquals(-1, gs._grid[6][11]);
			assertEquals(1040, gs._grid[5][10]);
			assertEquals(1065, gs._grid[4][12]);
			assertEquals(0, gs._grid[7][11]);
		});
	}

	@Test
	public void nameEntryInsertsAtTheTopOrTheBottomInOrder() throws Exception
	{
		menu();
		// Each case holds the gold, then the five scores expected after entry.
		int[][] cases = {{300, 100, 150, 200, 250, 300}, {60, 60, 100, 150, 200, 250}};
		String[] names = {"defghijklmnoabc", "abcdefghijklmno"};
		for (int c = 0; c < 2; c++)
		{
			int gold = cases[c][0];
			run(() -> {
				gs._highScores = new int[] {50, 100, 150, 200, 250};
				gs._names = "abcdefghijklmno".getBytes();
				// Letters 0, 1, 2 with the last letter being entered, so one SELECT finishes the
				// entry.
				gs._tmpLetter = new byte[] {0, 1, 2};
				gs._nbLetter = 2;
				gs._gold = gold;
				gs._menuState = GameScreen.M_ENTER_SCORE;
			});
			press(SELECT);
			assertEquals(GameScreen.M_SCORES, gs._menuState);
			// 300 goes on top at index 4, the rest shift down and 50 drops, so the names shift
			// three bytes and the new one ends the array; 60 replaces 50 at index 0, and since its
			// letters match the old ones the names stay as they were.
			assertArrayEquals(Arrays.copyOfRange(cases[c], 1, 6), gs._highScores);
			assertEquals(names[c], new String(gs._names));
		}
	}

	@Test
	public void recordsRoundTripThroughTheStore() throws Exception
	{
		menu();
		run(() -> {
			// Values from one to four digits and both lock values go through Save_Records, the
			// fields are cleared, and Load_Records must bring them back.
			gs._highScores = new int[] {0, 7, 65, 1234, 9999};
			gs._names = "abcdefghijklmno".getBytes();
			gs._locked = new byte[] {0, 0, 1, 0, 1};
			gs._isMusic = GameScreen.MUSIC_OFF;
			gs._lang = 3;
			gs.Save_Records();
			gs._highScores = new int[5];
			gs._names = new byte[15];
			gs._locked = new byte[5];
			gs._isMusic = GameScreen.MUSIC_ON;
			gs.Load_Records();
			assertArrayEquals(new int[] {0, 7, 65, 1234, 9999}, gs._highScores);
			assertEquals("abcdefghijklmno", new String(gs._names));
			assertArrayEquals(new byte[] {0, 0, 1, 0, 1}, gs._locked);
			assertEquals(GameScreen.MUSIC_OFF, gs._isMusic);
			assertEquals(3, gs._lang);
		});
	}

	@Test
	public void textsLoadTheirSectionAndMeasureAndMapGlyphs() throws Exception
	{
		menu();
		// Language 2 gives English texts, the table filled up to MAXNOFTRADS.
		MultiOutPut en = new MultiOutPut(176, 208, 1, -2, 2);
		assertEquals(MultiOutPut.MAXNOFTRADS, en.iNofTrads);
		assertEquals("Play", en.sTrad[0]);
		assertEquals("Thank you for playing!", en.sTrad[156]);
		// Language 0 gives French and language 5 Portuguese.
		assertEquals("Jouer", new MultiOutPut(176, 208, 2, -2, 0).sTrad[0]);
		assertEquals("Jogar", new MultiOutPut(176, 208, 1, -2, 5).sTrad[0]);
		// The widths are kept as sums to check by hand: 28 for entry 0 and 69 for entry 3.
		assertEquals(4 * 8 + 2 - 3 * 2, en.iTradSize[0]);
		assertEquals(10 * 8 + 5 + 2 - 9 * 2, en.iTradSize[3]);
		Drawn g = new Drawn();
		// Each glyph is a clip of a 10 by 12 cell at the pen, with the font image shifted so the
		// glyph's place in it falls inside the clip; the space draws nothing but moves the pen, so
		// x goes 0, 8, 19.
		en.print(g, 0, 0, "Bf -");
		assertEquals(Arrays.asList("clip 0,0,10,12", "image -10,-24", "clip 8,2,10,12", "image -42,2",
				"clip 19,0,10,12", "image -81,-48"), g.calls);
		g.calls.clear();
		en.print(g, 5, 0, 0, Graphics.VCENTER);
		assertEquals("clip 79,0,10,12", g.calls.get(0));
		g.calls.clear();
		// Font 2 takes "(" from another place in its image.
		new MultiOutPut(176, 208, 2, -2, 2).print(g, 0, 0, "(");
		assertEquals("image -88,-40", g.calls.get(1));
	}

	@Test
	public void imageFramesAreCutRowMajorWithCrossedCentres() throws Exception
	{
		menu();
		// With a 4 by 4 grid of frames, _width is one frame's width, 8, and _height_2 half its
		// height, 4.
		Image2 piece = new Image2("/gfx/piece_1.png", 4, 4);
		assertEquals(8, piece._width);
		assertEquals(4, piece._height_2);
		Drawn g = new Drawn();
		// Frames run row-major, so frame 6 is column 2, row 1: the clip sits at 10,20 and the
		// image at 10 − 2·8, 20 − 1·8, which is −6,12; centred, frame 0's clip moves back 4 each
		// way, and BOTTOM|RIGHT moves it back 8.
		piece.drawFrame(g, 10, 20, 6, Graphics.TOP | Graphics.LEFT);
		piece.drawFrame(g, 10, 20, 0, Graphics.HCENTER | Graphics.VCENTER);
		piece.drawFrame(g, 10, 20, -1, Graphics.BOTTOM | Graphics.RIGHT);
		piece.draw(g, 10, 20, Graphics.HCENTER);
		assertEquals(Arrays.asList("clip 10,20,8,8", "image -6,12", "clip 6,16,8,8", "image 6,16",
				"clip 2,12,8,8", "image -6,12", "image 10,16"), g.calls);
		// A missing resource leaves im null instead of throwing.
		assertNull(new Image2("/gfx/none.png", 1, 1).im);
	}

	@Test
	public void nextPieceIsSubstitutedPerChapter() throws Exception
	{
		menu();
		// Classic draws types 0 to 6; adventure swaps type 6 for 15 with two skulls and for 8 in
		// chapter 1, and adds 14 in chapter 0 without skulls; in chapter 3, 15 shows only with no
		// cannonball left.
		assertEquals(set(0, 1, 2, 3, 4, 5, 6), draws(GameScreen.CLASSIC, 0, 0, 0));
		assertEquals(set(0, 1, 2, 3, 4, 5, 15), draws(GameScreen.ADVENTURE, 0, 2, 0));
		assertTrue(draws(GameScreen.ADVENTURE, 0, 0, 0).contains(14));
		assertEquals(set(0, 1, 2, 3, 4, 5, 8), draws(GameScreen.ADVENTURE, 1, 0, 0));
		assertEquals(set(0, 1, 2, 3, 4, 5, 6), draws(GameScreen.ADVENTURE, 3, 0, 1));
		assertTrue(draws(GameScreen.ADVENTURE, 3, 0, 0).contains(15));
	}

	static Set<Integer> set(Integer... values)
	{
		return new HashSet<>(Arrays.asList(values));
	}

	static Set<Integer> draws(byte mode, int chapter, int skulls, int cannonballs) throws Exception
	{
		return get(() -> {
			Set<Integer> seen = new HashSet<>();
			gs._mode = mode;
			gs._tableau = (byte) chapter;
			gs._nbCrane = (byte) skulls;
			gs._nbBoulet = (byte) cannonballs;
			// 400 draws make each possible type all but certain to show up; each draw must also be
			// copied into _bloc[1].
			for (int i = 0; i < 400; i++)
			{
				gs.Next_Bloc();
				assertEquals(gs._next, gs._bloc[1]._type);
				seen.add((int) gs._next);
			}
			return seen;
		});
	}

	@Test
	public void heldKeysCountFramesUpToTwentyOneAndReleaseDecays() throws Exception
	{
		menu();
		run(() -> {
			// A pressed key's count grows by one per update and stops at 21; a released key at −1
			// goes to −2, then reaches 0 two updates later.
			gs._keyMap[GameScreen.KEY_NUM4] = 1;
			for (int i = 0; i < 25; i++) gs.keyUpdate();
			assertEquals(21, gs._keyMap[GameScreen.KEY_NUM4]);
			gs._keyMap[GameScreen.KEY_NUM4] = -1;
			gs.keyUpdate();
			assertEquals(-2, gs._keyMap[GameScreen.KEY_NUM4]);
			gs.keyUpdate();
			gs.keyUpdate();
			assertEquals(0, gs._keyMap[GameScreen.KEY_NUM4]);
		});
	}

	@Test
	public void lightningRunsFromZambarToThePieceCentreInTwentyPixelSegments() throws Exception
	{
		paused();
		// Sqrt is an integer root rounded down: 99 gives 9.
		assertEquals(10, gs.Sqrt(100));
		assertEquals(9, gs.Sqrt(99));
		run(() -> {
			piece(GameScreen.BLOC_T, 0, 4, 0);
			gs._inverse = false;
			gs.Draw_Bolt(Image.createImage(1, 1).getGraphics());
			// From Zambar to the T's centre at 64,32 is Sqrt(66² + 145²) = Sqrt(25381) = 159
			// pixels, which makes 7 segments of 20; with the view flipped the end point moves to
			// 72,192.
			assertEquals(gs.Sqrt(66 * 66 + 145 * 145) / 20, gs._nbBolt);
			assertEquals(64, gs._boltX[gs._nbBolt]);
			assertEquals(32, gs._boltY[gs._nbBolt]);
			gs._inverse = true;
			gs.Draw_Bolt(Image.createImage(1, 1).getGraphics());
			assertEquals(72, gs._boltX[gs._nbBolt]);
			assertEquals(192, gs._boltY[gs._nbBolt]);
			gs._inverse = false;
		});
	}
}
