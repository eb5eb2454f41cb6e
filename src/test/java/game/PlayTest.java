/*
 * Plays the game through the emulator: each test enters a mode and chapter with Phone.play, then
 * sets the grid, the falling piece or a counter on the event thread and waits for frames to move
 * play on. Keys are held with keyPressed and released later where the test counts frames held, and
 * sent with press() where one tap is enough. Results are read from GameScreen fields and, after a
 * score entry, from the saved record.
 */
package game;

import static game.MenusTest.*;
import static game.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Classic play and the five chapters, played through the MIDlet in the emulator. */
public class PlayTest {

	/**
	 * MIDP key codes for the number keys 3 and 5, which equal their characters' codes.
	 */
	static final int KEY3 = 51, KEY5 = 53;

	@Test
	public void classicPieceFallsMovesRotatesLandsAndClearsRows() throws Exception
	{
		play(GameScreen.CLASSIC, 0);
		// The line piece placed near the top must have fallen within 20 frames.
		run(() -> piece(GameScreen.BLOC_LIGNE, 0, 4, 2));
		frames(20);
		assertTrue(gs._bloc[0]._gridY > 2);
		display().keyPressed(RIGHT);
		// Holding RIGHT counts frames in _keyMap; position and count are read in one event-thread
		// call so they belong to the same frame.
		until(() -> gs._keyMap[GameScreen.KEY_RIGHT] >= 9);
		int[] held = get(() -> new int[] {gs._bloc[0]._gridX, gs._keyMap[GameScreen.KEY_RIGHT]});
		display().keyReleased(RIGHT);
		// The piece moves one column per three frames held: at a count of 9 it stands at 4 + 3 =
		// 7.
		assertEquals(4 + held[1] / 3, held[0]);
		run(() -> piece(GameScreen.BLOC_T, 0, 4, 3));
		// KEY5 turns the T from rotation 0 to 1 and moves its origin one column right, from 4 to
		// 5.
		press(KEY5);
		assertEquals(1, gs._bloc[0]._rotation);
		assertEquals(5, gs._bloc[0]._gridX);
		// Held DOWN drops at speed 1; on release the speed goes back to the level's entry in
		// _speed, here level 0.
		display().keyPressed(DOWN);
		until(() -> gs._bloc[0]._speed == 1);
		display().keyReleased(DOWN);
		until(() -> gs._bloc[0]._speed == gs._speed[0]);

		run(() -> {
			gs._gold = 0;
			// -1 marks empty cells; columns 0 to 8 of rows 19 and 20 are filled, leaving column 9
			// for the vertical line, which covers rows 17 to 20.
			fill(0, 9, 0, 20, -1);
			fill(0, 8, 19, 20, 0);
			piece(GameScreen.BLOC_LIGNE, 0, 9, 17);
		});
		// Read before landing: the next piece to enter must be of this type.
		byte next = gs._bloc[1]._type;
		until(() -> gs._destroy);
		// Rows 19 and 20 are marked for clearing, and the landed piece is dead while they go.
		assertTrue(gs._dest[19] == 1 && gs._dest[20] == 1);
		assertEquals(GameScreen.BL_DEAD, gs._bloc[0]._state);
		until(() -> gs._lines == 2);
		// Two rows in chapter 0 give 15 gold, where RulesTest gets 45 for two rows in chapter 2.
		assertEquals(15, gs._gold);
		// The piece's upper two cells drop into rows 19 and 20 of column 9, and the rest of those
		// rows is emptied.
		assertEquals(0, gs._grid[9][19]);
		assertEquals(4, gs._grid[9][20]);
		assertEquals(-1, gs._grid[0][20]);
		until(() -> gs._bloc[0]._state == GameScreen.BL_MOVE);
		assertEquals(next, gs._bloc[0]._type);

		// Fifteen lines with _new set take classic play from level 0 to 1, and the new piece gets
		// the faster speed.
		run(() -> { gs._lines = 15; gs._new = true; });
		until(() -> gs._level == 1);
		assertEquals(gs._speed[1], gs._bloc[0]._speed);
		assertTrue(gs._cptChange2 > 0);
	}

	@Test
	public void chapterChangeGoesOnWhenUnlockedElseToTheMenuAndAdventureUnlocks() throws Exception
	{
		play(GameScreen.CLASSIC, 0);
		// Level 4 with 15 lines ends chapter 0; with chapter 1 available, play goes on there at
		// level 5.
		run(() -> { gs._locked[1] = GameScreen.AVAILABLE; gs._level = 4; gs._lines = 15; gs._new = true; });
		until(() -> gs._tableau == 1 && gs._gameState == GameScreen.G_PLAYING);
		assertEquals(5, gs._level);
		// Level 9 ends chapter 1, and a locked chapter 2 sends classic play back to the main menu.
		run(() -> { gs._locked[2] = GameScreen.LOCKED; gs._level = 9; gs._lines = 15; gs._new = true; });
		until(() -> gs._mainState == GameScreen.S_MENU && gs._menuState == GameScreen.M_MAIN);
		play(GameScreen.ADVENTURE, 0);
		// In adventure, 10 lines at level 4 end chapter 0, unlock chapter 1 although it was
		// locked, and return to the chapter choice.
		run(() -> { gs._locked[1] = GameScreen.LOCKED; gs._level = 4; gs._lines = 10; gs._new = true; });
		until(() -> gs._mainState == GameScreen.S_MENU && gs._menuState == GameScreen.M_CHOOSE_LVL);
		assertEquals(GameScreen.AVAILABLE, gs._locked[1]);
	}

	@Test
	public void pauseContinuesOrLeavesForTheMenuCheckingTheScore() throws Exception
	{
		play(GameScreen.CLASSIC, 0);
		// SOFT1 and SOFT2 both open the pause menu; entry 0 resumes and entry 1 leaves.
		press(SOFT1);
		assertEquals(GameScreen.G_PAUSE, gs._gameState);
		press(DOWN);
		assertEquals(1, gs._curs);
		press(UP);
		press(SELECT);
		assertEquals(GameScreen.G_PLAYING, gs._gameState);
		press(SOFT2);
		assertEquals(GameScreen.G_PAUSE, gs._gameState);
		// Gold 60 beats the lowest score of 50, so leaving asks for a name.
		run(() -> { gs._highScores = new int[] {50, 100, 150, 200, 250}; gs._gold = 60; });
		press(DOWN);
		press(SELECT);
		until(() -> gs._mainState == GameScreen.S_MENU);
		assertEquals(GameScreen.M_ENTER_SCORE, gs._menuState);
	}

	@Test
	public void gameOverThenNameEntryInsertsTheScoreInOrderAndSaves() throws Exception
	{
		play(GameScreen.CLASSIC, 0);
		run(() -> {
			// Columns 4 to 6 filled from row 2 down leave the T at row 0 no room to fall, so play
			// is lost.
			fill(4, 6, 2, 20, 0);
			piece(GameScreen.BLOC_T, 0, 4, 0);
			gs._highScores = new int[] {50, 100, 150, 200, 250};
			gs._gold = 160;
		});
		until(() -> gs._gameState == GameScreen.G_LOOSE);
		press(SELECT);
		until(() -> gs._mainState == GameScreen.S_MENU);
		assertEquals(GameScreen.M_ENTER_SCORE, gs._menuState);
		// DOWN turns the first letter from a to b; UP on the second wraps from a to z; the third
		// stays a.
		press(DOWN);
		press(SELECT);
		press(UP);
		press(SELECT);
		press(SELECT);
		assertEquals(GameScreen.M_SCORES, gs._menuState);
		// 160 goes in at index 2 of the ascending scores and 50 drops out; names move with their
		// scores, the new one at bytes 6 to 8.
		assertArrayEquals(new int[] {100, 150, 160, 200, 250}, gs._highScores);
		assertEquals("bza", new String(gs._names, 6, 3));
		byte[] data = record();
		// Each score takes four bytes, one decimal digit each: 160 at index 2 reads 0,1,6,0 at
		// bytes 8 to 11; names follow the 20 score bytes at three bytes each, so index 2's name is
		// at 26 to 28.
		assertArrayEquals(new byte[] {0, 1, 6, 0, 'b', 'z', 'a'},
				new byte[] {data[8], data[9], data[10], data[11], data[26], data[27], data[28]});
	}

	@Test
	public void battleCannonAimsCancelsAndBlastsThreeByThreeCells() throws Exception
	{
		play(GameScreen.ADVENTURE, 0);
		// Adventure chapter 0 starts with two cannonballs.
		assertEquals(2, gs._nbBoulet);
		run(() -> fill(4, 7, 10, 12, 0));
		// KEY3 turns aiming on and off; held LEFT moves the target until x 34, where it stays over
		// three more frames.
		press(KEY3);
		assertTrue(gs._canonMode);
		display().keyPressed(LEFT);
		until(() -> gs._targetX == 34);
		frames(3);
		display().keyReleased(LEFT);
		assertEquals(34, gs._targetX);
		press(KEY3);
		assertFalse(gs._canonMode);
		press(KEY3);
		// KEY5 fires and uses one ball; the blast empties columns 4 to 6 of rows 10 to 12 and
		// leaves column 7.
		press(KEY5);
		assertEquals(1, gs._nbBoulet);
		until(() -> !gs._shoot);
		assertEquals(-1, gs._grid[4][10]);
		assertEquals(-1, gs._grid[6][12]);
		assertEquals(0, gs._grid[7][11]);
	}

	@Test
	public void wreckOxygenRunsOutAndEndsPlay() throws Exception
	{
		play(GameScreen.ADVENTURE, 1);
		// With the counter two frames short of JAUGE_DECREASE the gauge soon drops from 2 to 1;
		// reaching 0 loses the game.
		run(() -> { gs._jauge = 2; gs._cptJauge = GameScreen.JAUGE_DECREASE - 2; });
		until(() -> gs._jauge == 1);
		until(() -> gs._gameState == GameScreen.G_LOOSE);
		assertEquals(0, gs._jauge);
	}

	@Test
	public void parrotChapterFlipsTheViewAndTheParrotStealsThePiece() throws Exception
	{
		play(GameScreen.ADVENTURE, 2);
		// One frame short of INVERSE_TIME, the counter flips the view; in it, held UP is the fast
		// drop.
		run(() -> gs._cptInverse = GameScreen.INVERSE_TIME - 1);
		until(() -> gs._inverse);
		display().keyPressed(UP);
		until(() -> gs._bloc[0]._speed == 1);
		display().keyReleased(UP);
		// The parrot placed at 70,142 meets the T at the top, takes it and flies off, then a new
		// piece enters.
		run(() -> {
			piece(GameScreen.BLOC_T, 0, 4, 0);
			gs._perroquet = true;
			gs._catch = false;
			gs._flyX = 70;
			gs._flyY = 142;
		});
		until(() -> gs._catch);
		assertEquals(GameScreen.BL_DEAD, gs._bloc[0]._state);
		until(() -> !gs._perroquet);
		until(() -> gs._bloc[0]._state == GameScreen.BL_MOVE);
		// The same counter flips the view back.
		run(() -> gs._cptInverse = GameScreen.INVERSE_TIME - 1);
		until(() -> !gs._inverse);
	}

	@Test
	public void dungeonCannonBreaksWallsNotLocksAndOpenLocksEndTheLevel() throws Exception
	{
		play(GameScreen.ADVENTURE, 3);
		// Chapter 3's grid starts with 1040 at column 4 and 1070 at column 2 of row 19.
		assertEquals(1040, gs._grid[4][19]);
		assertEquals(1070, gs._grid[2][19]);
		run(() -> gs._nbBoulet = 1);
		press(KEY3);
		// With the target set directly, the shot clears cells 2,19 and 3,20 but leaves the 1040
		// and 1042 cells.
		run(() -> { gs._targetX = 52; gs._targetY = 180; });
		press(KEY5);
		until(() -> !gs._shoot);
		assertEquals(-1, gs._grid[2][19]);
		assertEquals(-1, gs._grid[3][20]);
		assertEquals(1040, gs._grid[4][19]);
		assertEquals(1042, gs._grid[4][20]);
		// Emptying those four cells and setting _new takes play from level 15 to 16, whose grid
		// has a 1070 cell at 6,18.
		run(() -> fill(4, 5, 19, 20, -1));
		frames(2);
		run(() -> gs._new = true);
		until(() -> gs._level == 16);
		assertEquals(1070, gs._grid[6][18]);
	}

	@Test
	public void zambarCastsSpellsAndTheChestRowWinsTheGame() throws Exception
	{
		play(GameScreen.ADVENTURE, 4);
		// With BOLT as the last spell and the counter one short of SPELL_TIME, Zambar casts and
		// looks happy, and the new spell is not BOLT.
		run(() -> { gs._spell = GameScreen.BOLT; gs._cptSpell = GameScreen.SPELL_TIME - 1; });
		until(() -> gs._animZambar == GameScreen.ANIM_HAPPY);
		// Ordered so that a spell value indexes its own flag, as the next assertion needs.
		boolean[] cast = get(() -> new boolean[] {gs._inverse, gs._command, gs._magic, gs._bolt});
		assertTrue(gs._spell != GameScreen.BOLT && cast[gs._spell]);

		// Command reverses the arrows: held LEFT moves the piece right.
		run(() -> { gs._inverse = gs._magic = gs._bolt = false; gs._command = true; piece(GameScreen.BLOC_T, 0, 4, 3); });
		display().keyPressed(LEFT);
		until(() -> gs._keyMap[GameScreen.KEY_LEFT] >= 4);
		display().keyReleased(LEFT);
		assertTrue(gs._bloc[0]._gridX > 4);
		// Magic replaces the fast drop's speed 1 with _speed[20].
		run(() -> { gs._command = false; gs._magic = true; });
		display().keyPressed(DOWN);
		frames(3);
		assertEquals(gs._speed[20], gs._bloc[0]._speed);
		display().keyReleased(DOWN);
		// The bolt counter at 10 ends the bolt soon; it kills the falling piece, and a new one
		// enters.
		run(() -> { gs._magic = false; gs._bolt = true; gs._cptBolt = 10; });
		until(() -> !gs._bolt);
		assertEquals(GameScreen.BL_DEAD, gs._bloc[0]._state);
		until(() -> gs._bloc[0]._state == GameScreen.BL_MOVE);

		// The spell counter is reset so no spell disturbs the ending; 10 lines at level 23 reach
		// level 24 and the final stage, and 10 more bring the chest.
		run(() -> { gs._cptSpell = 0; gs._level = 23; gs._lines = 10; gs._new = true; });
		until(() -> gs._level == 24 && gs._finalStage);
		run(() -> { gs._cptSpell = 0; gs._lines = 10; gs._new = true; });
		until(() -> gs._bloc[0]._type == GameScreen.BLOC_COFFRE && gs._bloc[0]._state == GameScreen.BL_MOVE);
		// The chest dropped into the two-column gap completes rows 19 and 20, which wins.
		run(() -> {
			fill(0, 9, 0, 20, -1);
			fill(0, 9, 19, 20, 0);
			fill(4, 5, 19, 20, -1);
			piece(GameScreen.BLOC_COFFRE, 0, 4, 17);
		});
		until(() -> gs._gameState == GameScreen.G_WIN);
		press(SELECT);
		until(() -> gs._mainState == GameScreen.S_MENU);
	}

	@Test
	public void soundEventsStartTheirSlotsPlayers() throws Exception
	{
		play(GameScreen.CLASSIC, 0);
		// Each slot holds the emulator's own player before probes replace two of them.
		for (int i = 0; i < Sound._nbFiles; i++)
			assertEquals("javax.microedition.media", gs._snd._sp[i].getClass().getPackage().getName());
		gs._isMusic = GameScreen.MUSIC_ON;
		int[] fall = probe(GameScreen.SND_FALL);
		int[] clear = probe(GameScreen.SND_DISP);
		// A line landing on the empty floor starts the fall sound once and no clearing sound.
		run(() -> { fill(0, 9, 0, 20, -1); piece(GameScreen.BLOC_LIGNE, 0, 0, 17); });
		until(() -> fall[0] == 1 && gs._bloc[0]._state == GameScreen.BL_MOVE);
		assertEquals(0, clear[0]);
		// Row 20 then lacks only column 9, which the second line fills, starting the clearing
		// sound.
		run(() -> { fill(1, 8, 20, 20, 0); piece(GameScreen.BLOC_LIGNE, 0, 9, 17); });
		until(() -> clear[0] == 1);
		run(() -> { gs._snd.Free_Music(); gs._snd.Start_Music(GameScreen.SND_FALL); });
	}
}
