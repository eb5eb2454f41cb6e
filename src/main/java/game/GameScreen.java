/*
 * Runs a falling-block puzzle game on a 176x208 FullCanvas. A background thread repaints in a
 * loop, and paint() dispatches on _mainState through the intro, resource loading, menu and game
 * screens, then sleeps so each frame lasts at least 30 ms. Key callbacks only record press and
 * release values in _keyMap; keyUpdate ages them once per frame, and the menu and game code
 * running inside paint poll them. In play, a current and a next Bloc are drawn over a 10x21 int
 * grid, and Collisions and Fill_Grid reuse the cell offsets Draw_Bloc leaves in x1..y4; full rows
 * are flagged, animated, then removed. Adventure mode adds one rule per board through
 * Update_Adventure, and scores, names, unlocked boards and options persist in one 42-byte record.
 */
package game;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * All program state lives in this one canvas. The key callbacks touch only _keyMap, and everything
 * else is read and written from paint on the repaint thread started in the constructor.
 */
class GameScreen extends FullCanvas implements Runnable
{
  // Listes des images :
  static final byte BG=17,INTERFACE=16,FLAGS=20,CURSOR=23,FONT_1=21,INTRO=19;
  /**
   * Indices into _img. They share one index space with the BLOC_* types (0..15, drawn as
   * _img[BLOC_LIGNE+type]), CLEAR_LINE (18) and the character constants (40..52), so a new image
   * needs a free slot below NB_IMG.
   */
  static final byte MENU=22,FLECHE_G=24,FLECHE_D=25;
  static final byte MENU_SHIP=26,MENU_LVL1=27,MENU_LVL2=28,MENU_LVL3=29,MENU_LVL4=30,MENU_LVL5=31,MENU_SMOKE=32,MENU_BIRDS=33;
  static final byte CLOUD_1=34,CLOUD_2=35,CLOUD_3=36,CLOUD_4=37;
  static final byte CHAPITRE=38,ECRAN_STORY=39;
  /**
   * Length of _img. The highest image index used is MISS = 52, so this value must stay above every
   * image constant.
   */
  static final byte NB_IMG=53;
  // Liste des blocs :
  static final byte BLOC_LIGNE=0,BLOC_L1=1,BLOC_L2=2,BLOC_S1=3,BLOC_S2=4,BLOC_T=5,BLOC_DIAMANT=6,BLOC_COFFRE=7;
  /**
   * Types 0..5 are the four-cell pieces and 6..15 are 2x2 special blocks. A special block is
   * stored in the grid as 1000+(type-6)*10+corner, so BLOC_BOMBE (15) becomes 1090..1093. The
   * range 1040..1069 covers the lock and the two jail types, the cells the cannon leaves standing;
   * 1070..1089 covers the wall and skull, which keep a row from counting as full.
   */
  static final byte BLOC_BULLE=8,BLOC_CLE=9,BLOC_SERRURE=10,BLOC_JAIL1=11,BLOC_JAIL2=12,BLOC_MUR=13,BLOC_CRANE=14,BLOC_BOMBE=15;
  // Les etats tableau :
  static final byte AVAILABLE=0,LOCKED=1;
  // Les tableaux :
  static final byte BATAILLE=0,EPAVE=1,PARROT=2,CACHOT=3,ZAMBAR=4;
  // Les sorts :
  static final byte INVERSE=0,COMMAND=1,BLOC=2,BOLT=3;
  // Les blocs affiches :
  static final byte CUR_BLOC=0,NEXT_BLOC=1;
  //-----------------------------------------------
  // Listes des autres constantes
  static final byte CANON=41,BOULET=42,CROSSHAIR=43,XPLODE=44,JAUGE=45,OXYGENE=46;
  static final byte PERROQUET=48,SKELETON=49,MAGIC_CLOUD=50,VICTORY=51,CAPTAIN=47,MISS=52,GUILDO=40;
  /**
   * _mainState values. paint() switches on them, and keyPressed/keyReleased ignore input unless
   * the state is S_MENU or S_GAME.
   */
  static final byte S_INTRO=0,S_LOAD_BEGIN=1,S_LOAD_GAME=2,S_LOAD_MENU=3,S_MENU=4,S_GAME=5,S_EXIT=6;
  static final short TITLE_Y=12,LOAD_Y=95,PAUSE_X=2,PAUSE_Y=193;
  /**
   * Record layout shared by Load_Records and Save_Records: bytes 0..19 hold five scores as four
   * decimal digits each, 20..34 hold three letters per score, 35..39 hold the board lock flags, 40
   * the music flag and 41 the language.
   */
  static final short RECORD_SIZE=42;
  // etats bloc :
  static final byte BL_INIT=0,BL_MOVE=1,BL_XPLODE=2,BL_DEAD=3;
  // etats jeu :
  static final byte G_INIT=0,G_INTRO=1,G_PLAYING=2,G_PAUSE=3,G_WIN=4,G_LOOSE=5,G_CHANGE=6;
  // etats du menu :
  static final byte M_MAIN=0,M_HELP=1,M_SCORES=2,M_OPTIONS=3,M_CREDITS=4,M_ENTER_SCORE=5,M_CHOOSE_LANG=6,M_CHOOSE_MODE=7,M_CHOOSE_LVL=8,M_STORY=9;
  // modes de jeu :
  static final byte CLASSIC=0,ADVENTURE=1;
  // son :
  static final byte SND_INTRO=0,SND_FALL=1,SND_PAGE=2,SND_DISP=2,SND_XPLOSE=3,SND_SWORD=1,SND_INVERSE=4,SND_LAUGH=5,SND_SPELL=6,SND_VICTORY=0;
  /**
   * _isMusic holds one of these values, and the options page prints text id 9+_isMusic, so they
   * must stay 0 and 1.
   */
  static final byte MUSIC_ON=0,MUSIC_OFF=1;
  // Taille d'un bloc :
  static final byte BLOC_SIZE=8;
  // Taille globale de la grille :
  static final byte GRID_SIZE_X=10;
  /**
   * With GRID_X and GRID_Y at 24 and 8-pixel cells, cell (i,j) is drawn at (24+8i, 24+8j). The
   * mirrored view used while _inverse is set draws it at (96-8i, 184-8j), a half turn inside the
   * same 80x168 area, because 96 = 24+9*8 and 184 = 24+20*8.
   */
  static final byte GRID_SIZE_Y=21;
  // Position de la grille :
  static final byte GRID_X = 24,GRID_Y = 24;
  // Taille de la grille :
  static final int GRID_WIDTH = GRID_SIZE_X*BLOC_SIZE,GRID_HEIGHT = GRID_SIZE_Y*BLOC_SIZE;
  // Temps entre deux deplacements :
  static final int WAIT_TIME = 20;
  static final int SHAKE_TIME = 100;
  // Taille de l'ecran :
  static final int SCR_W = 176,SCR_H = 208;
  // Pour l'interface
  static final int INTER_X=110;
  // Positions des personnages :
  static final int CANON_X=120,CANON_Y=140;
  static final int GUILDO_X=131,GUILDO_Y=144;
  static final int GUILDO_WATER_X=129,GUILDO_WATER_Y=141;
  static final int ZAMBAR_X=126,ZAMBAR_Y=139;
  /**
   * Starting x of the parrot, just past the right edge of the 176-pixel screen. Update_Adventure
   * moves it 10 pixels left per frame and retires it once it is below -45.
   */
  static final int FLY_INIT=196;
  // Jauge d'oxygene :
  static final byte JAUGE_MAX=47,JAUGE_CRITIC=15,JAUGE_DECREASE=50;
  /**
   * The oxygen gauge starts at JAUGE_MAX (47) and loses one unit every JAUGE_DECREASE (50) frames,
   * so a full gauge lasts 2350 frames. Each removed row that holds a bubble's top-left cell adds
   * 10, capped at 47.
   */
  static final int JAUGE_X=86,JAUGE_Y=124;
  // Gestion des touches
  final static byte NB_KEY=19;
  /**
   * Slots in _keyMap (NB_KEY = 19, indices 0..18). keyPressed and keyReleased map device key codes
   * onto them.
   */
  final static byte KEY_NUM0=6;final static byte KEY_NUM1=7;final static byte KEY_NUM2=8;final static byte KEY_NUM3=9;final static byte KEY_NUM4=10;
  final static byte KEY_NUM5=11;final static byte KEY_NUM6=12;final static byte KEY_NUM7=13;final static byte KEY_NUM8=14;final static byte KEY_NUM9=15;
  final static byte KEY_STAR=16;final static byte KEY_POUND=17;final static byte KEY_OK=18;
  final static byte KEY_UP=2;final static byte KEY_RIGHT=5;final static byte KEY_DOWN=3;final static byte KEY_LEFT=4;
  final static byte KEY_SOFT1=0;final static byte KEY_SOFT2=1;
  // Pour le menu :
  static final short[] BACK_X={100,100,125,110,80,90};
  static final short BACK_Y=185;
  /**
   * LVL_X/LVL_Y give where each chapter's animated picture is drawn, indexed by the chapter cursor
   * 0..4. BACK_X above is indexed by _lang and has one entry per language 0..5.
   */
  static final int[] LVL_X={80,90,100,98,88};
  static final int[] LVL_Y={40,72,82,64,79};
  static final int ARROW_X1=1,ARROW_X2=175,ARROW_Y=18;
  static final int SHIP_X=10,SHIP_Y=42;
  static final int NAME_Y=135;
  //-----------------------------------------------
  // System object(s) :
  MultiOutPut _mu0=null;MultiOutPut _mu1=null;
  /**
   * Created in S_LOAD_BEGIN. At the end of each paint, the sound id left in _curMusic is passed to
   * it, so any state that sets _curMusic must run after that point.
   */
  Sound _snd;

  //-----------------------------------------------
  // Variables membres de GameScreen :
  // Grille :
  int _grid[][];
  /**
   * One flag per row, where 1 marks a full row waiting for removal. Check_Lines rewrites it,
   * Draw_Game hides the cells of flagged rows and plays the clear animation over them, and
   * Destroy_Lines shifts it along with the rows. _grid is indexed [column][row] and holds CLEAR, a
   * piece cell below 1000 (type*16+frame), or a special cell 1000+(type-6)*10+corner.
   */
  byte _dest[];
  /**
   * Base fall value given to the current Bloc's _speed, indexed by _level 0..24 (five levels per
   * board, _level = 5*_tableau + stage). Holding the drop key replaces it with 1. For example, the
   * third level of the second board is _level 7, which reads 12.
   */
  byte _speed[]={16,14,12,10,7,15,13,11,9,6,14,12,10,8,5,13,11,9,7,4,12,10,8,6,3};
  /**
   * Rows removed in the current level. Reset_Data zeroes it, and Update_Game ends the level once
   * it reaches _nbLines.
   */
  int _lines;
  /**
   * _cptDestroy times the row-clear animation, _cptHappy the character's pose after a clear,
   * _cptChange the two-step board change, and _cptChange2 the blinking level number. _cptMain is
   * the frame count kept by run(), and most animation frames are derived from it.
   */
  int _cptDestroy,_cptHappy,_cptChange,_cptChange2,_cptMain;
  /**
   * _new asks Update_Game to spawn the next block, _destroy says rows are flagged for removal, and
   * _paint keeps paint() from running twice at once.
   */
  boolean _new,_destroy,_paint;
  // Les images :
  Image2 _img[],_media;
  // Bloc(s) :
  Bloc _bloc[];
  /**
   * Type shown in the preview. New_Bloc copies it into the current block before Next_Bloc rolls a
   * new one, so writing it directly, as the last level does with the chest, decides the next piece
   * to fall.
   */
  byte _next;
  // Directional keys
  byte _keyMap[];
  // GUILDO's SHIP :
  byte _animGuildo;
  int _cptAngry;
  // OXYGENE :
  byte _jauge;
  /**
   * Frames counted toward the next one-unit drop of _jauge.
   */
  int _cptJauge;
  // PERROQUET :
  boolean _perroquet,_catch;
  int _cptCatch,_cptPerroquet;
  /**
   * _cptCatch is 1..4 while the parrot shows its catching frame, and 0 otherwise.
   */
  byte _animParrot;
  /**
   * Screen position of the parrot. The catch test compares it with the current block's position in
   * mirrored coordinates.
   */
  int _flyX, _flyY;
  // CANON :
  boolean _canonMode,_shoot,_Xplode;
  int _cptCanon, _cptXplode;
  /**
   * Crosshair position in screen pixels. Update_Canon limits it to x 34..94 and y 33..183, so
   * Canon's cell (target-24)/8 stays within columns 1..8 and rows 1..19. The bolt also reuses it
   * as the explosion centre.
   */
  int _targetX,_targetY;
  // GOLD :
  int _gold;
  // MISCS (menu, game, loop, etc...) :
  long _begin,_t;
  /**
   * Each loading state spends its first frame, with the value 0, only drawing the loading screen
   * and freeing memory. The heavy loading runs on the next frame, once that screen is visible.
   */
  int _cptLoad;
  /**
   * _mainState selects the screen in paint(), _menuState the page in Update_Menu, and _gameState
   * the phase in Update_Game.
   */
  int _gameState,_menuState,_mainState;
  int _fps,_cptFps;
  // INPUT STRING : (entree des scores)
  byte _nbLetter;
  /**
   * While a name is entered, _tmpLetter holds three letter indices 0..25, which are stored as
   * ASCII by adding 97. _curs is the cursor shared by the menu pages and the pause screen.
   */
  byte _tmpLetter[],_curs;
  /**
   * _cptLetter drives the blinking of the letter being edited.
   */
  int _cptLetter,_cptCurs;
  /**
   * _tableau is the board (chapter) 0..4, and _level is the overall level 0..24, five per board.
   */
  byte _tableau,_level;
  /**
   * _lang is 0..5, or -1 when no record existed at load, which sends the first launch to the
   * language screen.
   */
  byte _lang;
  /**
   * _isVibro gates Vibrate. _curMusic is the sound to start at the end of this paint, or -1 for
   * none; paint resets it at the start of each frame.
   */
  byte _isMusic,_curMusic,_isVibro;
  /**
   * CLASSIC or ADVENTURE, taken directly from the mode cursor value 0 or 1.
   */
  byte _mode;
  // MENU DIVERS :
  boolean _ok,_back,_goon;
  /**
   * _help is the help page 0..2. _story is the story page, 0..2, or 0..1 on the last chapter.
   */
  byte _help,_story;
  /**
   * Set to 1 by a left or right press in the menus. Draw_Arrows shows the pressed frame until the
   * counter passes 10.
   */
  int _cptArrowRight, _cptArrowLeft;
  // HIGH SCORES :
  boolean _enterScore;
  /**
   * Kept in ascending order: index 0 is the lowest stored score and index 4 the highest.
   */
  int _highScores[];
  /**
   * Three lowercase ASCII letters per score, at indices 3*i .. 3*i+2.
   */
  byte _names[];
  /**
   * Lock state per board, saved with the records. Only the first board starts available, and
   * finishing a board in adventure mode unlocks the next one.
   */
  byte _locked[] = {AVAILABLE,LOCKED,LOCKED,LOCKED,LOCKED};
  //Trames
  boolean _inverse;
  /**
   * Frames spent in the current mirrored or normal phase. PARROT flips the view every INVERSE_TIME
   * frames, and in ZAMBAR the inverse spell ends after the same count.
   */
  int _cptInverse;
  static final int INVERSE_TIME = 800;
  // Animations des personnages :
  final static byte ANIM_WAIT=0,ANIM_HAPPY=1,ANIM_ANGRY1=2,ANIM_ANGRY2=3,ANIM_SPELL=4,ANIM_DEATH=5;
  // CHAPITRE 5 : SORTS MAGICIEN
  static final int COMMAND_TIME = 400,SPELL_TIME=300;
  /**
   * Value of an empty grid cell. Reset_Data fills the grid with it, and every collision and
   * fullness test compares against it.
   */
  final static byte CLEAR = -1;
  /**
   * _spell is the last spell cast; the next one always differs from it. _nbCrane counts skull
   * blocks on the grid and is refreshed by Draw_Game.
   */
  byte _spell,_nbCrane;
  byte _animZambar,_animMiss;
  /**
   * _cptWin counts the death animation after the chest clears. While it is nonzero, New_Bloc
   * spawns nothing.
   */
  int _cptSpell,_cptWait,_cptRicane,_cptCommand,_cptWin;
  /**
   * _finalBloc means the chest has already been queued; _finalStage means the current level is 24.
   */
  boolean _command,_bolt,_magic,_finalBloc,_finalStage;
  /**
   * Segments in the current bolt. _boltX/_boltY hold _nbBolt+1 points, so the value must stay
   * below 10.
   */
  byte _nbBolt;
  /**
   * Cannonballs left. Firing spends one, and a removed row holding a bomb's top-left cell adds
   * one.
   */
  byte _nbBoulet;
  /**
   * _img slot of the row-clear animation, played with the frame index taken from _cptDestroy.
   */
  final static byte CLEAR_LINE=18;
  /**
   * _nbLines is the row target per level. _nbLock is 1 while Draw_Game still finds a lock or jail
   * cell, and the CACHOT level ends once it reads 0.
   */
  byte _nbLines, _nbLock;
  int[] _boltX,_boltY;
  int _cptBolt,_magicX,_magicY;
  // Clouds :
  int[] _cloudsX={-10,35, 85, 150};
  /**
   * Positions of the four menu clouds, moved by Draw_Clouds.
   */
  int[] _cloudsY={35, 50, 54, 57};
//------------------------------------
//------------------------------------
  byte x1,x2,x3,x4,y1,y2,y3,y4;
  /**
   * nextInt() can be negative, so each roll here is taken modulo n and passed through Abs, giving
   * 0..n-1.
   */
  Random _rand=null;
  int Abs(int n)
  {
    if (n>=0) return n;
    return -n;
  }

  /**
   * All buffers are built and the saved records read before the paint thread starts, so the first
   * paint already sees _begin and the stored options.
   */
  public GameScreen(game_2 midlet)
  {
    super();
    this.midlet=midlet;
    // First screen :
    _mainState = S_INTRO;
    GameInit();
    new Thread(this).start();
  }

  /**
   * Resolves a shot once the cannon animation reaches frame 5. If the crosshair falls inside the
   * moving block's box, only that block dies and a new one is requested. Otherwise the 3x3 cells
   * around the target are cleared, except lock and jail cells. Example: a target at (67,114) hits
   * column (67-24)/8 = 5 and row (114-24)/8 = 11, and clears columns 4..6, rows 10..12. The
   * explosion starts in both cases.
   */
  void Canon()
  {
    int tempX,tempY;
    _cptCanon=0;
    _shoot=false;
    _cptXplode=0;
    _Xplode=true;_curMusic=SND_XPLOSE;
    if(_bloc[CUR_BLOC]._state==BL_MOVE)
    {
      tempX = GRID_X + (_bloc[CUR_BLOC]._gridX)*BLOC_SIZE;
      tempY = GRID_Y + (_bloc[CUR_BLOC]._gridY)*BLOC_SIZE;
      // The box covers the block's origin cell plus 16 pixels right and down, that is two cells
      // each way, measured in normal, unmirrored screen coordinates.
      if(_targetX>=tempX&&_targetX<=tempX+16&&_targetY>=tempY&&_targetY<=tempY+16)
      {
        _bloc[CUR_BLOC]._state=BL_DEAD;
        _new=true;
        return;
      }
    }

    // Effet canon (les serrures et prisons resistent)
    tempX = (_targetX - GRID_X) / BLOC_SIZE;
    tempY = (_targetY - GRID_Y) / BLOC_SIZE;
    // Any value outside 1040..1069 becomes CLEAR, which includes piece cells, walls, skulls and
    // bombs.
    if((_grid[tempX][tempY]<1040||_grid[tempX][tempY]>=1070)) _grid[tempX][tempY] = CLEAR;
    if(tempY>0&&(_grid[tempX][tempY-1]<1040||_grid[tempX][tempY-1]>=1070)) _grid[tempX][tempY-1] = CLEAR;
    if(tempY<GRID_SIZE_Y-1&&(_grid[tempX][tempY+1]<1040||_grid[tempX][tempY+1]>=1070)) _grid[tempX][tempY+1] = CLEAR;
    if(tempX>0)
    {
      if((_grid[tempX-1][tempY]<1040||_grid[tempX-1][tempY]>=1070)) _grid[tempX-1][tempY] = CLEAR;
      if(tempY>0&&(_grid[tempX-1][tempY-1]<1040||_grid[tempX-1][tempY-1]>=1070)) _grid[tempX-1][tempY-1] = CLEAR;
      if(tempY<GRID_SIZE_Y-1&&(_grid[tempX-1][tempY+1]<1040||_grid[tempX-1][tempY+1]>=1070)) _grid[tempX-1][tempY+1] = CLEAR;
    }
    if(tempX<GRID_SIZE_X-1)
    {
      if((_grid[tempX+1][tempY]<1040||_grid[tempX+1][tempY]>=1070)) _grid[tempX+1][tempY] = CLEAR;
      if(tempY>0&&(_grid[tempX+1][tempY-1]<1040||_grid[tempX+1][tempY-1]>=1070)) _grid[tempX+1][tempY-1] = CLEAR;
      if(tempY<GRID_SIZE_Y-1&&(_grid[tempX+1][tempY+1]<1040||_grid[tempX+1][tempY+1]>=1070)) _grid[tempX+1][tempY+1] = CLEAR;
    }
  }

  /**
   * A row is full when none of its cells is CLEAR and none holds a wall or skull (1070..1089).
   * Every row's flag is rewritten from scratch. Any full row also switches the characters to their
   * reaction poses, which the _cptHappy countdown in Update_Game resets after six frames.
   */
  boolean Check_Lines()
  {
    boolean _check = false;
    for(byte i=0;i<GRID_SIZE_Y;i++)
    {
      _dest[i] = 1;
      for(byte j=0;j<GRID_SIZE_X;j++)
      {
        // Les murs et cranes empechent la ligne
        if(_grid[j][i]==CLEAR||(_grid[j][i]>=1070&&_grid[j][i]<1090)) _dest[i] = 0;
      }
    }
    for(byte i=0;i<GRID_SIZE_Y;i++)
    {
      if(_dest[i]==1)
      {
        _check = true;
        _cptHappy=0;
        _animGuildo=ANIM_HAPPY;
        _animMiss=ANIM_HAPPY;
        _animParrot=ANIM_ANGRY2;
        if(_animZambar!=ANIM_DEATH) _animZambar=ANIM_ANGRY2;
      }
    }
    // Renvoie vrai si au moins une ligne existe :
    return _check;
  }

  /**
   * Recomputes the moving block's four contact flags from the offsets x1..y4 that Draw_Bloc left
   * for it on the previous frame. A side is blocked when a cell sits at the grid edge or the cell
   * beside it is not CLEAR. The block's own cells are not in _grid until Fill_Grid, so they never
   * block themselves.
   */
  void Collisions()
  {
    if(_bloc[CUR_BLOC]._state!=BL_MOVE) return;
    _bloc[CUR_BLOC]._colLeft = false;
    _bloc[CUR_BLOC]._colRight = false;
    _bloc[CUR_BLOC]._colDown = false;
    _bloc[CUR_BLOC]._colUp = false;
    // Collisions
    if(_bloc[CUR_BLOC]._gridX==0)
    {
      _bloc[CUR_BLOC]._colLeft = true;
    }
    else if(x1==0&&_grid[_bloc[CUR_BLOC]._gridX-1][_bloc[CUR_BLOC]._gridY+y1]!=CLEAR)
    {
      _bloc[CUR_BLOC]._colLeft = true;
    }
    else if(x2==0&&_grid[_bloc[CUR_BLOC]._gridX-1][_bloc[CUR_BLOC]._gridY+y2]!=CLEAR)
    {
      _bloc[CUR_BLOC]._colLeft = true;
    }
    else if(x3==0&&_grid[_bloc[CUR_BLOC]._gridX-1][_bloc[CUR_BLOC]._gridY+y3]!=CLEAR)
    {
      _bloc[CUR_BLOC]._colLeft = true;
    }
    else if(x4==0&&_grid[_bloc[CUR_BLOC]._gridX-1][_bloc[CUR_BLOC]._gridY+y4]!=CLEAR)
    {
      _bloc[CUR_BLOC]._colLeft = true;
    }
    // The edge tests come first in the else-if chain, so the neighbour lookups after them never
    // index past column 9. The same ordering protects the lower edge at row 20.
    if(_bloc[CUR_BLOC]._gridX+x1==GRID_SIZE_X-1) _bloc[CUR_BLOC]._colRight = true;
    else if(_bloc[CUR_BLOC]._gridX+x2==GRID_SIZE_X-1) _bloc[CUR_BLOC]._colRight = true;
    else if(_bloc[CUR_BLOC]._gridX+x3==GRID_SIZE_X-1) _bloc[CUR_BLOC]._colRight = true;
    else if(_bloc[CUR_BLOC]._gridX+x4==GRID_SIZE_X-1) _bloc[CUR_BLOC]._colRight = true;
    else if(_grid[_bloc[CUR_BLOC]._gridX + x1 + 1][_bloc[CUR_BLOC]._gridY + y1]!=CLEAR)
    {
      _bloc[CUR_BLOC]._colRight = true;
    }
    else if(_grid[_bloc[CUR_BLOC]._gridX + x2 + 1][_bloc[CUR_BLOC]._gridY + y2]!=CLEAR)
    {
      _bloc[CUR_BLOC]._colRight = true;
    }
    else if(_grid[_bloc[CUR_BLOC]._gridX + x3 + 1][_bloc[CUR_BLOC]._gridY + y3]!=CLEAR)
    {
      _bloc[CUR_BLOC]._colRight = true;
    }
    else if(_grid[_bloc[CUR_BLOC]._gridX + x4 + 1][_bloc[CUR_BLOC]._gridY + y4]!=CLEAR)
    {
      _bloc[CUR_BLOC]._colRight = true;
    }
    // At the top row no lookup above is made, which avoids row index -1.
    if(_bloc[CUR_BLOC]._gridY==0)
    {
      _bloc[CUR_BLOC]._colUp = true;
    }
    else if(_grid[_bloc[CUR_BLOC]._gridX + x1][_bloc[CUR_BLOC]._gridY + y1 - 1]!=CLEAR)
    {
      _bloc[CUR_BLOC]._colUp = true;
    }
    else if(_grid[_bloc[CUR_BLOC]._gridX + x2][_bloc[CUR_BLOC]._gridY + y2 - 1]!=CLEAR)
    {
      _bloc[CUR_BLOC]._colUp = true;
    }
    else if(_grid[_bloc[CUR_BLOC]._gridX + x3][_bloc[CUR_BLOC]._gridY + y3 - 1]!=CLEAR)
    {
      _bloc[CUR_BLOC]._colUp = true;
    }
    else if(_grid[_bloc[CUR_BLOC]._gridX + x4][_bloc[CUR_BLOC]._gridY + y4 - 1]!=CLEAR)
    {
      _bloc[CUR_BLOC]._colUp = true;
    }
    if(_bloc[CUR_BLOC]._gridY+y1==GRID_SIZE_Y-1) _bloc[CUR_BLOC]._colDown = true;
    else if(_bloc[CUR_BLOC]._gridY + y2 == GRID_SIZE_Y - 1) _bloc[CUR_BLOC]._colDown = true;
    else if(_bloc[CUR_BLOC]._gridY + y3 == GRID_SIZE_Y - 1) _bloc[CUR_BLOC]._colDown = true;
    else if(_bloc[CUR_BLOC]._gridY + y4 == GRID_SIZE_Y - 1) _bloc[CUR_BLOC]._colDown = true;
    else if(_grid[_bloc[CUR_BLOC]._gridX + x1][_bloc[CUR_BLOC]._gridY + y1 + 1]!=CLEAR)
    {
      _bloc[CUR_BLOC]._colDown = true;
    }
    else if(_grid[_bloc[CUR_BLOC]._gridX + x2 ][_bloc[CUR_BLOC]._gridY + y2 + 1]!=CLEAR)
    {
      _bloc[CUR_BLOC]._colDown = true;
    }
    else if(_grid[_bloc[CUR_BLOC]._gridX + x3 ][_bloc[CUR_BLOC]._gridY + y3 + 1]!=CLEAR)
    {
      _bloc[CUR_BLOC]._colDown = true;
    }
    else if(_grid[_bloc[CUR_BLOC]._gridX + x4 ][_bloc[CUR_BLOC]._gridY + y4 + 1]!=CLEAR)
    {
      _bloc[CUR_BLOC]._colDown = true;
    }
  }

  /**
   * Removes every flagged row, scores it, applies adventure effects and requests the next block.
   * add counts the rows removed in this call, so each further row is worth more. Example on board
   * 0: two rows give 5*1*1 + 5*1*2 = 15 gold; on board 2 the same two rows give 15 + 30 = 45.
   */
  void Destroy_Lines()
  {
    byte add=0;
    _cptDestroy = 0;
    _destroy = false;
    _new = true;

    // Scanning from the bottom, each full row is removed by copying every row above it one step
    // down and clearing row 0. Because _dest moves with the rows, the while loop re-tests the same
    // index, which catches stacked full rows.
    for(byte i=GRID_SIZE_Y-1;i>=0;i--)
    {
      while(_dest[i]==1) // Il se peut qu'il y ait plusieurs lignes : on boucle jusqu'a egalite
      {
        add++;
        for(byte j=i;j>0;j--)
        {
          for(byte k=0;k<GRID_SIZE_X;k++)
          {
            // Only the row being removed is checked, and only for top-left corner values (1090,
            // 1020, 1010). A 2x2 special therefore counts once, and only when its upper half lies
            // in the removed row.
            if(j==i) // Mode aventure : effets des blocs speciaux detruits
            {
              if(_grid[k][j]==1090) _nbBoulet++; // bombe
              else if(_grid[k][j]==1020) // bulle : recharge la jauge
              {
                _jauge += 10;
                if(_jauge>JAUGE_MAX) _jauge=JAUGE_MAX;
              }
              else if(_grid[k][j]==1010) // coffre
              {
                _cptWin = 0;
                _animZambar = ANIM_DEATH;
              }
            }
            _grid[k][j] = _grid[k][j - 1];
            _dest[j] = _dest[j - 1];
          }
        }
        for(byte k=0;k<GRID_SIZE_X;k++)
        {
          _grid[k][0] = CLEAR;
        }
        _dest[0] = 0;
        _lines++;
        _gold += 5 * (_tableau+1) * add; // score selon le tableau
        // After the chest has put Zambar in his death pose, each removed row also adds 100 gold.
        if(_animZambar==ANIM_DEATH) _gold += 100;
      }
    }
  }

  /**
   * Draws both menu arrows and advances their flash counters. A counter set to 1 by a menu key
   * press shows the alternate frame and counts up each call until it passes 10, then returns to 0.
   */
  void Draw_Arrows(Graphics g)
  {
    // Draw :
    if(_cptArrowLeft==0) _img[FLECHE_G].drawFrame(g, ARROW_X1, ARROW_Y, 0, Graphics.TOP | Graphics.LEFT);
    else _img[FLECHE_G].drawFrame(g,ARROW_X1,ARROW_Y, 1, Graphics.TOP | Graphics.LEFT);
    if(_cptArrowRight==0) _img[FLECHE_D].drawFrame(g, ARROW_X2, ARROW_Y, 1, Graphics.TOP | Graphics.RIGHT);
    else _img[FLECHE_D].drawFrame(g,ARROW_X2, ARROW_Y, 0, Graphics.TOP | Graphics.RIGHT);
    // Logique
    if(_cptArrowLeft>0)
    {
      _cptArrowLeft++;
      if(_cptArrowLeft>10) _cptArrowLeft=0;
    }
    if(_cptArrowRight>0)
    {
      _cptArrowRight++;
      if(_cptArrowRight>10) _cptArrowRight=0;
    }
  }

  /**
   * Sets x1..y4 to the four cells' offsets, in cells, for the block's type and rotation, then
   * draws each cell. Piece cells use frame rotation+0/4/8/12 of the piece image, so each of the
   * four tiles has its own art per rotation. Special blocks use frames 0..3 for the corners of a
   * 2x2 square. The offsets stay in the fields after return, and Collisions and Fill_Grid read
   * them, so Draw_Game draws the current block after the next one.
   */
  void Draw_Bloc(Graphics g,int _b)
  {
    // A dead block returns before the offsets are reset, so they keep the values from the block
    // drawn before it.
    if(_bloc[_b]._state==BL_DEAD) return;
    x1=y1=x2=y2=x3=y3=x4=y4=0;
    // Ligne
    if(_bloc[_b]._type==BLOC_LIGNE)
    {
      if(_bloc[_b]._rotation==0)
      {
        y2=1;
        y3=2;
        y4=3;
      }
      else if(_bloc[_b]._rotation==1)
      {
        x2=1;
        x3=2;
        x4=3;
      }
      else if(_bloc[_b]._rotation==2)
      {
        y1=3;
        y2=2;
        y3=1;
      }
      else if(_bloc[_b]._rotation==3)
      {
        x3=1;
        x2=2;
        x1=3;
      }
    }
    // L1
    else if(_bloc[_b]._type==BLOC_L1)
    {
      if(_bloc[_b]._rotation==0)
      {
        x2=1;
        x3=2;
        x4=2;
        y4=1;
      }
      else if(_bloc[_b]._rotation==1)
      {
        x1=1;
        x2=1;
        x3=1;
        y2=1;
        y3=2;
        y4=2;
      }
      else if(_bloc[_b]._rotation==2)
      {
        x1=2;
        x2=1;
        y1=1;
        y2=1;
        y3=1;
      }
      else if(_bloc[_b]._rotation==3)
      {
        x4=1;
        y1=2;
        y2=1;
      }
    }
    // L2
    else if(_bloc[_b]._type==BLOC_L2)
    {
      if(_bloc[_b]._rotation==0)
      {
        x1=2;
        x2=1;
        y4=1;
      }
      else if(_bloc[_b]._rotation==1)
      {
        x1=1;
        x2=1;
        x3=1;
        y1=2;
        y2=1;
      }
      else if(_bloc[_b]._rotation==2)
      {
        x2=1;
        x3=2;
        x4=2;
        y1=1;
        y2=1;
        y3=1;
      }
      else if(_bloc[_b]._rotation==3)
      {
        x4=1;
        y2=1;
        y3=2;
        y4=2;
      }
    }
    // S1
    else if(_bloc[_b]._type==BLOC_S1)
    {
      if(_bloc[_b]._rotation==0)
      {
        x1=2;
        x2=1;
        x3=1;
        y3=1;
        y4=1;
      }
      else if(_bloc[_b]._rotation==1)
      {
        x3=1;
        x4=1;
        y2=1;
        y3=1;
        y4=2;
      }
      else if(_bloc[_b]._rotation==2)
      {
        x2=1;
        x3=1;
        x4=2;
        y1=1;
        y2=1;
      }
      else if(_bloc[_b]._rotation==3)
      {
        x1=1;
        x2=1;
        y1=2;
        y2=1;
        y3=1;
      }
    }
    // S2
    else if(_bloc[_b]._type==BLOC_S2)
    {
      if(_bloc[_b]._rotation==0)
      {
        x2=1;
        x3=1;
        x4=2;
        y3=1;
        y4=1;
      }
      else if(_bloc[_b]._rotation==1)
      {
        x1=1;
        x2=1;
        y2=1;
        y3=1;
        y4=2;
      }
      else if(_bloc[_b]._rotation==2)
      {
        x1=2;
        x2=1;
        x3=1;
        y1=1;
        y2=1;
      }
      else if(_bloc[_b]._rotation==3)
      {
        x3=1;
        x4=1;
        y1=2;
        y2=1;
        y3=1;
      }
    }
    // T
    else if(_bloc[_b]._type==BLOC_T)
    {
      // Rotation 0 puts the cells at (1,0), (0,1), (1,1) and (2,1): one cell on top of a row of
      // three.
      if(_bloc[_b]._rotation==0)
      {
        x1=1;
        x3=1;
        x4=2;
        y2=1;
        y3=1;
        y4=1;
      }
      else if(_bloc[_b]._rotation==1)
      {
        x1=1;
        y1=1;
        y3=1;
        y4=2;
      }
      else if(_bloc[_b]._rotation==2)
      {
        x3=1;
        x2=2;
        x1=1;
        y1=1;
      }
      else if(_bloc[_b]._rotation==3)
      {
        x2=1;
        x3=1;
        x4=1;
        y1=1;
        y2=2;
        y3=1;
      }
    }
    // Blocs speciaux (carre 2x2)
    else if(_bloc[_b]._type>=BLOC_DIAMANT)
    {
      x2=1;
      x4=1;
      y3=1;
      y4=1;
    }
    if(_bloc[_b]._type<BLOC_DIAMANT)
    {
      if(_b==CUR_BLOC)
      {
        if(!_inverse)
        {
          _img[BLOC_LIGNE+_bloc[_b]._type].drawFrame(g , GRID_X+(_bloc[_b]._gridX+x1)*BLOC_SIZE , GRID_Y+(_bloc[_b]._gridY+y1)*BLOC_SIZE , _bloc[_b]._rotation+0 , Graphics.TOP | Graphics.LEFT);
          _img[BLOC_LIGNE+_bloc[_b]._type].drawFrame(g , GRID_X+(_bloc[_b]._gridX+x2)*BLOC_SIZE , GRID_Y+(_bloc[_b]._gridY+y2)*BLOC_SIZE , _bloc[_b]._rotation+4 , Graphics.TOP | Graphics.LEFT);
          _img[BLOC_LIGNE+_bloc[_b]._type].drawFrame(g , GRID_X+(_bloc[_b]._gridX+x3)*BLOC_SIZE , GRID_Y+(_bloc[_b]._gridY+y3)*BLOC_SIZE , _bloc[_b]._rotation+8 , Graphics.TOP | Graphics.LEFT);
          _img[BLOC_LIGNE+_bloc[_b]._type].drawFrame(g , GRID_X+(_bloc[_b]._gridX+x4)*BLOC_SIZE , GRID_Y+(_bloc[_b]._gridY+y4)*BLOC_SIZE , _bloc[_b]._rotation+12 , Graphics.TOP | Graphics.LEFT);
        }
        else
        {
          _img[BLOC_LIGNE+_bloc[_b]._type].drawFrame(g , 96-(_bloc[_b]._gridX+x1)*BLOC_SIZE , 184-(_bloc[_b]._gridY+y1)*BLOC_SIZE , _bloc[_b]._rotation+0 , Graphics.TOP | Graphics.LEFT);
          _img[BLOC_LIGNE+_bloc[_b]._type].drawFrame(g , 96-(_bloc[_b]._gridX+x2)*BLOC_SIZE , 184-(_bloc[_b]._gridY+y2)*BLOC_SIZE , _bloc[_b]._rotation+4 , Graphics.TOP | Graphics.LEFT);
          _img[BLOC_LIGNE+_bloc[_b]._type].drawFrame(g , 96-(_bloc[_b]._gridX+x3)*BLOC_SIZE , 184-(_bloc[_b]._gridY+y3)*BLOC_SIZE , _bloc[_b]._rotation+8 , Graphics.TOP | Graphics.LEFT);
          _img[BLOC_LIGNE+_bloc[_b]._type].drawFrame(g , 96-(_bloc[_b]._gridX+x4)*BLOC_SIZE , 184-(_bloc[_b]._gridY+y4)*BLOC_SIZE , _bloc[_b]._rotation+12 , Graphics.TOP | Graphics.LEFT);
        }
      }
      else // NEXT BLOC
      {
        // Preview origin at x = 140, y = 22, always drawn in rotation 0. The line piece is shifted
        // 7 pixels right and 7 up to fit the box.
        int r1=INTER_X+30;int r2=22;
        if(_bloc[_b]._type==BLOC_LIGNE)
        {
          r1+=7;r2-=7;
        }
        _img[BLOC_LIGNE+_bloc[_b]._type].drawFrame(g , r1+x1*BLOC_SIZE , r2+y1*BLOC_SIZE , 0 , Graphics.TOP | Graphics.LEFT);
        _img[BLOC_LIGNE+_bloc[_b]._type].drawFrame(g , r1+x2*BLOC_SIZE , r2+y2*BLOC_SIZE , 4 , Graphics.TOP | Graphics.LEFT);
        _img[BLOC_LIGNE+_bloc[_b]._type].drawFrame(g , r1+x3*BLOC_SIZE , r2+y3*BLOC_SIZE , 8 , Graphics.TOP | Graphics.LEFT);
        _img[BLOC_LIGNE+_bloc[_b]._type].drawFrame(g , r1+x4*BLOC_SIZE , r2+y4*BLOC_SIZE , 12 , Graphics.TOP | Graphics.LEFT);
      }
    }
    else
    {
      if(_b==CUR_BLOC)
      {
        if(!_inverse)
        {
          _img[BLOC_LIGNE+_bloc[_b]._type].drawFrame(g , GRID_X+(_bloc[_b]._gridX+x1)*BLOC_SIZE , GRID_Y+(_bloc[_b]._gridY+y1)*BLOC_SIZE , 0 , Graphics.TOP | Graphics.LEFT);
          _img[BLOC_LIGNE+_bloc[_b]._type].drawFrame(g , GRID_X+(_bloc[_b]._gridX+x2)*BLOC_SIZE , GRID_Y+(_bloc[_b]._gridY+y2)*BLOC_SIZE , 1 , Graphics.TOP | Graphics.LEFT);
          _img[BLOC_LIGNE+_bloc[_b]._type].drawFrame(g , GRID_X+(_bloc[_b]._gridX+x3)*BLOC_SIZE , GRID_Y+(_bloc[_b]._gridY+y3)*BLOC_SIZE , 2 , Graphics.TOP | Graphics.LEFT);
          _img[BLOC_LIGNE+_bloc[_b]._type].drawFrame(g , GRID_X+(_bloc[_b]._gridX+x4)*BLOC_SIZE , GRID_Y+(_bloc[_b]._gridY+y4)*BLOC_SIZE , 3 , Graphics.TOP | Graphics.LEFT);
        }
        else
        {
          _img[BLOC_LIGNE+_bloc[_b]._type].drawFrame(g , 96-(_bloc[_b]._gridX+x1)*BLOC_SIZE , 184-(_bloc[_b]._gridY+y1)*BLOC_SIZE , 0 , Graphics.TOP | Graphics.LEFT);
          _img[BLOC_LIGNE+_bloc[_b]._type].drawFrame(g , 96-(_bloc[_b]._gridX+x2)*BLOC_SIZE , 184-(_bloc[_b]._gridY+y2)*BLOC_SIZE , 1 , Graphics.TOP | Graphics.LEFT);
          _img[BLOC_LIGNE+_bloc[_b]._type].drawFrame(g , 96-(_bloc[_b]._gridX+x3)*BLOC_SIZE , 184-(_bloc[_b]._gridY+y3)*BLOC_SIZE , 2 , Graphics.TOP | Graphics.LEFT);
          _img[BLOC_LIGNE+_bloc[_b]._type].drawFrame(g , 96-(_bloc[_b]._gridX+x4)*BLOC_SIZE , 184-(_bloc[_b]._gridY+y4)*BLOC_SIZE , 3 , Graphics.TOP | Graphics.LEFT);
        }
      }
      else // NEXT BLOC
      {
        // Special-block previews sit at x = 144, y = 22.
        _img[BLOC_LIGNE+_bloc[_b]._type].drawFrame(g , INTER_X+34+x1*BLOC_SIZE , 22+y1*BLOC_SIZE , 0 , Graphics.TOP | Graphics.LEFT);
        _img[BLOC_LIGNE+_bloc[_b]._type].drawFrame(g , INTER_X+34+x2*BLOC_SIZE , 22+y2*BLOC_SIZE , 1 , Graphics.TOP | Graphics.LEFT);
        _img[BLOC_LIGNE+_bloc[_b]._type].drawFrame(g , INTER_X+34+x3*BLOC_SIZE , 22+y3*BLOC_SIZE , 2 , Graphics.TOP | Graphics.LEFT);
        _img[BLOC_LIGNE+_bloc[_b]._type].drawFrame(g , INTER_X+34+x4*BLOC_SIZE , 22+y4*BLOC_SIZE , 3 , Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  /**
   * Fixed screen point where Zambar's bolt starts.
   */
  static final int BOLT_X = 130, BOLT_Y = 177;

  /**
   * Builds a jagged line from BOLT_X/BOLT_Y to the centre of the current block and draws it.
   * Example: a block at gridX 2, gridY 10 gives target (48,112) and a difference of (82,65).
   * Sqrt(6724+4225 = 10949) is 104, so 104/20 = 5 segments. Inner points 1..4 step by 82/5 = 16
   * and 65/5 = 13 pixels before jitter is added.
   */
  void Draw_Bolt(Graphics g)
  {
    int targX,targY,diffX,diffY;
    g.setClip(0, 0, SCR_W, SCR_H);
    // Centre du bloc courant :
    targX = GRID_X + BLOC_SIZE + (_bloc[CUR_BLOC]._gridX)*BLOC_SIZE;
    targY = GRID_Y + BLOC_SIZE + (_bloc[CUR_BLOC]._gridY)*BLOC_SIZE;
    if(_inverse)
    {
      targX = 104 - (_bloc[CUR_BLOC]._gridX)*BLOC_SIZE;
      targY = 192 - (_bloc[CUR_BLOC]._gridY)*BLOC_SIZE;
    }
    diffX = BOLT_X - targX;
    diffY = BOLT_Y - targY;
    // One segment per 20 pixels of straight-line distance.
    _nbBolt = (byte)(Sqrt(diffX*diffX+diffY*diffY) / 20);
    for(byte i=1;i<_nbBolt;i++)
    {
      // Inner points are spaced evenly along the line, then moved by nextInt()%10 horizontally and
      // nextInt()%20 vertically, each of which may be negative. They are rebuilt every frame, so
      // the bolt flickers while it lasts.
      _boltX[i] = BOLT_X-(diffX / _nbBolt) * i + _rand.nextInt()%10;
      _boltY[i] = BOLT_Y-(diffY / _nbBolt) * i + _rand.nextInt()%20;
    }
    // End points are written after the loop. Under 40 pixels of distance there are no inner
    // points; under 20, _nbBolt is 0, point 0 becomes the target and nothing is drawn.
    _boltX[0] = BOLT_X;
    _boltY[0] = BOLT_Y;
    _boltX[_nbBolt] = targX;
    _boltY[_nbBolt] = targY;
    // Afficher :
    for(byte i=0;i<_nbBolt;i++)
    {
      g.setColor(0xffffffff);
      g.drawLine(_boltX[i],_boltY[i],_boltX[i+1],_boltY[i+1]);
      g.drawLine(_boltX[i],_boltY[i]-1,_boltX[i+1],_boltY[i+1]-1);
      g.drawLine(_boltX[i],_boltY[i]+1,_boltX[i+1],_boltY[i+1]+1);
      g.setColor(0xff002de0);
      g.drawLine(_boltX[i],_boltY[i]-1,_boltX[i+1],_boltY[i+1]-2);
      g.drawLine(_boltX[i],_boltY[i]+1,_boltX[i+1],_boltY[i+1]+2);
    }
  }

  /**
   * Each cloud moves one pixel right per call and restarts at x = -70 once it passes x = 176. The
   * movement happens while drawing, so cloud speed follows the frame rate.
   */
  void Draw_Clouds(Graphics g)
  {
    g.setClip(0, 0, SCR_W, SCR_H);
    for(byte i=0;i<4;i++)
    {
      _img[CLOUD_1+i].draw(g,_cloudsX[i],_cloudsY[i],Graphics.TOP | Graphics.LEFT);
      _cloudsX[i]++;
      if(_cloudsX[i]>SCR_W) _cloudsX[i]=-70;
    }
  }

  /**
   * Draws one game frame and, on the way, recounts skulls into _nbCrane and locks into _nbLock.
   * Next_Bloc and the CACHOT level test in Update_Game read those counts on later frames.
   */
  void Draw_Game(Graphics g)
  {
    g.setClip(0, 0, SCR_W, SCR_H);
    _img[BG].draw(g,GRID_X,GRID_Y,Graphics.TOP | Graphics.LEFT);
    _img[INTERFACE].draw(g,0,0,Graphics.TOP | Graphics.LEFT);
    // Draw bloc(s)
    Draw_Bloc(g , NEXT_BLOC);
    Draw_Bloc(g , CUR_BLOC);
    // Draw Grid
    _nbCrane = 0; // Decompte du nombre de cranes / verrous
    _nbLock = 0;
    for(byte i=0;i<GRID_SIZE_X;i++)
    {
      for(byte j=0;j<GRID_SIZE_Y;j++)
      {
        // Cells of rows flagged for removal are skipped; the clear animation drawn below covers
        // those rows until Destroy_Lines runs.
        if(_grid[i][j]!=CLEAR&&_dest[j]==0)
        {
          if(_grid[i][j]<1000)
          {
            if(!_inverse)
            {
              // Piece cell: image = value/16, frame = value%16. Example: an L1 cell (type 1)
              // stored as the third cell of rotation 2 holds 16+2+8 = 26 and is drawn with image
              // 1, frame 10.
              _img[BLOC_LIGNE+_grid[i][j]/16].drawFrame(g , GRID_X+i*BLOC_SIZE , GRID_Y+j*BLOC_SIZE , _grid[i][j]%16 , Graphics.TOP | Graphics.LEFT);
            }
            else
            {
              _img[BLOC_LIGNE+_grid[i][j]/16].drawFrame(g , 96-i*BLOC_SIZE , 184-j*BLOC_SIZE , _grid[i][j]%16 , Graphics.TOP | Graphics.LEFT);
            }
          }
          else
          {
            // Special cell: 1000 + 10*(type-6) + corner. Example: 1091 gives bl_type 9, so image
            // BLOC_DIAMANT+9 = BLOC_BOMBE, and corner frame 1.
            int bl_type = (_grid[i][j]-1000)/10;
            int bl_curs = (_grid[i][j]-1000)%10;
            if(!_inverse)
            {
              _img[BLOC_DIAMANT+bl_type].drawFrame(g , GRID_X+i*BLOC_SIZE , GRID_Y+j*BLOC_SIZE , bl_curs , Graphics.TOP | Graphics.LEFT);
            }
            else
            {
              _img[BLOC_DIAMANT+bl_type].drawFrame(g , 96-i*BLOC_SIZE , 184-j*BLOC_SIZE , bl_curs , Graphics.TOP | Graphics.LEFT);
            }
            // Secondary effects
            if(_grid[i][j]==1080) _nbCrane++; // Mode aventure
            if(_grid[i][j]>=1040&&_grid[i][j]<1070) _nbLock=1; // Mode aventure
          }
        }
      }
    }
    // Draw clear line(s)
    for(byte i=0;i<GRID_SIZE_Y;i++)
    {
      if(_dest[i]==1)
      {
        if(!_inverse)
        {
          _img[CLEAR_LINE].drawFrame(g, GRID_X, GRID_Y+i*BLOC_SIZE, _cptDestroy, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
          _img[CLEAR_LINE].drawFrame(g, GRID_X, 184-i*BLOC_SIZE, _cptDestroy, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
    // Draw SpecialEffects(s)
    if(_canonMode)
    {
      g.setClip(0, 0, SCR_W, SCR_H);
      _img[CROSSHAIR].draw(g,_targetX,_targetY,Graphics.HCENTER | Graphics.VCENTER);
    }
    if(_Xplode)
    {
      // _cptXplode is 1..8 while this is drawn, which selects frames 0..7.
      _img[XPLODE].drawFrame(g , _targetX,_targetY , _cptXplode-1 , Graphics.HCENTER | Graphics.VCENTER);
    }
    if(_perroquet)
    {
      if(_cptCatch==0)_img[PERROQUET].drawFrame(g, _flyX, _flyY, _cptMain%2, Graphics.TOP | Graphics.LEFT);
      else _img[PERROQUET].drawFrame(g, _flyX, _flyY, 2, Graphics.TOP | Graphics.LEFT);
    }
    if(_bolt) Draw_Bolt(g);
    if(_magic) _img[MAGIC_CLOUD].drawFrame(g, _magicX, _magicY, (_cptMain%6)/2, Graphics.HCENTER | Graphics.VCENTER);
    // PNJ(s) :
    if(_mode==CLASSIC||(_mode==ADVENTURE&&_tableau==PARROT&&!_inverse))
    {
      if(_animGuildo==ANIM_WAIT)_img[GUILDO].drawFrame(g, GUILDO_X, GUILDO_Y, 0, Graphics.TOP | Graphics.LEFT);
      else if(_animGuildo==ANIM_HAPPY)_img[GUILDO].drawFrame(g, GUILDO_X, GUILDO_Y, _cptHappy/3, Graphics.TOP | Graphics.LEFT);
      else if(_animGuildo==ANIM_ANGRY1)_img[GUILDO].drawFrame(g, GUILDO_X, GUILDO_Y, 3, Graphics.TOP | Graphics.LEFT);
      else if(_animGuildo==ANIM_ANGRY2)_img[GUILDO].drawFrame(g, GUILDO_X, GUILDO_Y, 4, Graphics.TOP | Graphics.LEFT);
    }
    else
    {
      if(_tableau==BATAILLE)
      {
        if(!_shoot)_img[CANON].drawFrame(g, CANON_X, CANON_Y, 0, Graphics.TOP | Graphics.LEFT);
        else _img[CANON].drawFrame(g, CANON_X, CANON_Y, _cptCanon, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, SCR_W, SCR_H);
        _img[BOULET].draw(g, JAUGE_X, 191, Graphics.TOP | Graphics.LEFT);
        _mu0.print(g, 131, 193, "" + _nbBoulet);
      }
      else if(_tableau==EPAVE)
      {
        _img[GUILDO].drawFrame(g, GUILDO_WATER_X, GUILDO_WATER_Y, (JAUGE_MAX - _jauge)/5, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, SCR_W, SCR_H);
        _img[JAUGE].draw(g, JAUGE_X, JAUGE_Y, Graphics.TOP | Graphics.LEFT);
        // Clips to a band _jauge pixels tall ending at y = 188, so the oxygen bar fills from the
        // bottom in proportion to the gauge. The underwater frame advances one step per 5 units
        // lost; _jauge 37, for example, gives frame (47-37)/5 = 2.
        g.setClip(0, SCR_H - 20 - _jauge, SCR_W, _jauge);
        _img[OXYGENE].draw(g, GUILDO_WATER_X-8, GUILDO_WATER_Y, Graphics.TOP | Graphics.LEFT);
      }
      else if(_tableau==PARROT&&_inverse)
      {
        if(_animParrot==ANIM_WAIT) _img[CAPTAIN].drawFrame(g, GUILDO_X, 140, 0, Graphics.TOP | Graphics.LEFT);
        else if(_animParrot==ANIM_HAPPY) _img[CAPTAIN].drawFrame(g, GUILDO_X, 140, (_cptMain % 6)/3, Graphics.TOP | Graphics.LEFT);
        else if(_animParrot==ANIM_ANGRY1) _img[CAPTAIN].drawFrame(g, GUILDO_X, 140, 3, Graphics.TOP | Graphics.LEFT);
        else if(_animParrot==ANIM_ANGRY2) _img[CAPTAIN].drawFrame(g, GUILDO_X, 140, 4, Graphics.TOP | Graphics.LEFT);
      }
      else if(_tableau==CACHOT) // Miss Parrot + Canon
      {
        // While aiming, the cannon shows its rest frame; while shooting, its firing frames.
        // Otherwise the prisoner idles and animates during the first 10 of every 30 frames.
        if(_canonMode)_img[CANON].drawFrame(g, CANON_X, CANON_Y, 0, Graphics.TOP | Graphics.LEFT);
        else if(_shoot)_img[CANON].drawFrame(g, CANON_X, CANON_Y, _cptCanon, Graphics.TOP | Graphics.LEFT);
        else if(_animMiss==ANIM_WAIT)
        {
          if(_cptMain % 30<10) _img[MISS].drawFrame(g, ZAMBAR_X, ZAMBAR_Y, (_cptMain % 10)/2, Graphics.TOP | Graphics.LEFT);
          else  _img[MISS].drawFrame(g, ZAMBAR_X, ZAMBAR_Y, 0, Graphics.TOP | Graphics.LEFT);
        }
        else if(_animMiss==ANIM_HAPPY) _img[MISS].drawFrame(g, ZAMBAR_X, ZAMBAR_Y, 9 + (_cptMain % 6)/2, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, SCR_W, SCR_H);
        _img[BOULET].draw(g, JAUGE_X, 191, Graphics.TOP | Graphics.LEFT);
        _mu0.print(g, 131, 193, "" + _nbBoulet);
      }
      else if(_tableau==ZAMBAR)
      {
        if(_animZambar==ANIM_WAIT) _img[SKELETON].drawFrame(g, ZAMBAR_X, ZAMBAR_Y, 0, Graphics.TOP | Graphics.LEFT);
        else if(_animZambar==ANIM_ANGRY2) _img[SKELETON].drawFrame(g, ZAMBAR_X, ZAMBAR_Y, 2, Graphics.TOP | Graphics.LEFT);
        else  if(_animZambar==ANIM_HAPPY) _img[SKELETON].drawFrame(g, ZAMBAR_X, ZAMBAR_Y, 3 + (_cptMain % 6) / 2, Graphics.TOP | Graphics.LEFT);
        else  if(_animZambar==ANIM_SPELL) _img[SKELETON].drawFrame(g, ZAMBAR_X, ZAMBAR_Y, 6 + (_cptMain % 6) / 2, Graphics.TOP | Graphics.LEFT);
        else  if(_animZambar==ANIM_DEATH) _img[SKELETON].drawFrame(g, ZAMBAR_X, ZAMBAR_Y, 9 + (_cptWin-1), Graphics.TOP | Graphics.LEFT);
      }
    }
    // Numero du niveau clignotant
    if(_cptChange2>0)
    {
      if(_cptMain%6<3)_mu0.print(g, 20, 80, "Level " + (_level + 1));
    }
    // Interface :
    _mu0.print(g, INTER_X, 44, 26, Graphics.TOP | Graphics.LEFT);
    _mu0.printValue(g, INTER_X + 20, 62, _lines); //Lignes
    _mu0.print(g, INTER_X, 75, 25, Graphics.TOP | Graphics.LEFT); //Level
    _mu0.printValue(g, INTER_X + 20, 91, _level+1); //Level
    _mu0.printValue(g, INTER_X + 20, 119, _gold); //Gold
    _mu0.print(g, PAUSE_X, PAUSE_Y, 17);
  }

  /**
   * Prints minutes, a separator and two-digit seconds. For 125 s it prints 2, then "0" and "5" as
   * 05.
   */
  void Draw_Time(Graphics g, int nbSec, int _x, int _y)
  {
    int count;

    _mu0.print(g,_x,_y,Integer.toString(nbSec/60));
    _mu0.print(g,_x+3,_y," : ");
    count=nbSec%60;
    if(count>=10) _mu0.print(g,_x+20,_y,Integer.toString(count));
    else
    {
      _mu0.print(g,_x+20,_y,"0");
      _mu0.print(g,_x+20+13,_y,Integer.toString(count));
    }
  }

  /**
   * Writes the settled current block into _grid, then flags full rows. The landing sound is
   * replaced by the clear sound when a row is full. _magic is cleared here, so the magic-cloud
   * spell ends when its block lands.
   */
  void Fill_Grid()
  {
    _magic = false;
    if(_bloc[CUR_BLOC]._type<=BLOC_T)
    {
      // Each cell of a piece keeps its own frame (rotation + 0/4/8/12) so Draw_Game can redraw it
      // after it settles. The offsets x1..y4 must still hold this bloc's shape, as last set by
      // Draw_Bloc(g,CUR_BLOC).
      _grid[_bloc[CUR_BLOC]._gridX+x1][_bloc[CUR_BLOC]._gridY+y1]=_bloc[CUR_BLOC]._type*16+_bloc[CUR_BLOC]._rotation+0;
      _grid[_bloc[CUR_BLOC]._gridX+x2][_bloc[CUR_BLOC]._gridY+y2]=_bloc[CUR_BLOC]._type*16+_bloc[CUR_BLOC]._rotation+4;
      _grid[_bloc[CUR_BLOC]._gridX+x3][_bloc[CUR_BLOC]._gridY+y3]=_bloc[CUR_BLOC]._type*16+_bloc[CUR_BLOC]._rotation+8;
      _grid[_bloc[CUR_BLOC]._gridX+x4][_bloc[CUR_BLOC]._gridY+y4]=_bloc[CUR_BLOC]._type*16+_bloc[CUR_BLOC]._rotation+12;
    }
    else
    {
      // The chest (type 7), for example, writes 1010..1013. Only the top-left value is checked
      // later, by Destroy_Lines and Draw_Game.
      _grid[_bloc[CUR_BLOC]._gridX+x1][_bloc[CUR_BLOC]._gridY+y1] = 1000+(_bloc[CUR_BLOC]._type-BLOC_DIAMANT)*10;
      _grid[_bloc[CUR_BLOC]._gridX+x2][_bloc[CUR_BLOC]._gridY+y2] = 1001+(_bloc[CUR_BLOC]._type-BLOC_DIAMANT)*10;
      _grid[_bloc[CUR_BLOC]._gridX+x3][_bloc[CUR_BLOC]._gridY+y3] = 1002+(_bloc[CUR_BLOC]._type-BLOC_DIAMANT)*10;
      _grid[_bloc[CUR_BLOC]._gridX+x4][_bloc[CUR_BLOC]._gridY+y4] = 1003+(_bloc[CUR_BLOC]._type-BLOC_DIAMANT)*10;
    }
    _curMusic = SND_FALL;
    _destroy = Check_Lines();
    if(_destroy) _curMusic = SND_DISP;
  }

//---------------------------------------------------------------------------------------------
// LOAD/INIT/EXIT/RESET METHODS
//----------------------------------------------------------------------
  void GameExit()
  {
    // Drops the image, text and sound references before the MIDlet is destroyed.
    int i;

    for(i=0;i<NB_IMG;i++) if(_img[i]!=null) _img[i]=null;
    _mu0 = null;_mu1 = null;_snd = null;
  }

  /**
   * Allocates fixed-size buffers: 5 scores, 15 name bytes, a 10x21 grid, 10 bolt points, and two
   * Blocs (index 0 current, 1 next). The stored records then replace the defaults.
   */
  void GameInit()
  {
    int i;
    _rand = new Random();
    _keyMap = new byte[NB_KEY];
    _img = new Image2[NB_IMG];
    _highScores = new int[5];_names = new byte[15];_tmpLetter = new byte[3];
    _grid = new int[GRID_SIZE_X][GRID_SIZE_Y];
    _dest = new byte[GRID_SIZE_Y];
    _boltX = new int[10];_boltY = new int[10];
    _bloc = new Bloc[2];
    for(i=0;i<2;i++) _bloc[i]=new Bloc(this);
    Load_Records();

    _begin=System.currentTimeMillis();
  }

  /**
   * Starts a run: gold and the score-entry and chapter-return flags are cleared, the row target is
   * 10 per level in adventure mode and 15 in classic, and a fresh level is set up.
   */
  void Init_Data()
  {
    _gold=0;_enterScore=false;_goon=false;
    if(_mode==ADVENTURE) _nbLines=10;
    else if(_mode==CLASSIC) _nbLines=15;
    // Reset level
    Reset_Data();
  }

  /**
   * Loads the background for _tableau and, in adventure mode, the images that board's rule draws.
   * S_LOAD_MENU later releases all of them. CACHOT loads the lock, jail and wall images that
   * Reset_Data places on its levels.
   */
  void Load_Level()
  {
    if(_tableau==BATAILLE)
    {
      _img[BG] = new Image2("/gfx/bg_01.png",1,1);
      if(_mode==ADVENTURE)
      {
        _img[BOULET] = new Image2("/gfx/compteur_boulet.png",1,1);
        _img[CANON] = new Image2("/gfx/anim_canon.png",5,1);
        _img[BLOC_BOMBE] = new Image2("/gfx/piece_bombe.png",2,2);
        _img[BLOC_CRANE] = new Image2("/gfx/piece_crane.png",2,2);
        _img[CROSSHAIR] = new Image2("/gfx/sprite_cible.png",1,1);
        _img[XPLODE] = new Image2("/gfx/explosion_canon.png",4,2);
      }
    }
    else if(_tableau==EPAVE)
    {
      _img[BG] = new Image2("/gfx/bg_02.png",1,1);
      if(_mode==ADVENTURE)
      {
        _img[GUILDO] = new Image2("/gfx/anim_guildo_underwater.png",3,3);
        _img[OXYGENE] = new Image2("/gfx/jauge_oxg.png",1,1);
        _img[JAUGE] = new Image2("/gfx/jauge.png",1,1);
        _img[BLOC_BULLE] = new Image2("/gfx/piece_bulle.png",2,2);
      }
    }
    else if(_tableau==PARROT)
    {
      _img[BG] = new Image2("/gfx/bg_03.png",1,1);
      if(_mode==ADVENTURE)
      {
        _img[PERROQUET] = new Image2("/gfx/anim_perroquet.png",3,1);
        _img[CAPTAIN] = new Image2("/gfx/anim_cpt_parrot.png",3,2);
        _img[GUILDO] = new Image2("/gfx/anim_guildo.png",3,2);
      }
    }
    else if(_tableau==CACHOT)
    {
      _img[BG] = new Image2("/gfx/bg_04.png",1,1);
      if(_mode==ADVENTURE)
      {
        _img[MISS] = new Image2("/gfx/anim_miss_parrot.png",4,3);
        _img[CROSSHAIR] = new Image2("/gfx/sprite_cible.png",1,1);
        _img[XPLODE] = new Image2("/gfx/explosion_canon.png",4,2);
        _img[BOULET] = new Image2("/gfx/compteur_boulet.png",1,1);
        _img[CANON] = new Image2("/gfx/anim_canon.png",5,1);
        _img[BLOC_BOMBE] = new Image2("/gfx/piece_bombe.png",2,2);
        _img[BLOC_SERRURE] = new Image2("/gfx/piece_serrure.png",2,2);
        _img[BLOC_JAIL2] = new Image2("/gfx/piece_prison2.png",2,2);
        _img[BLOC_MUR] = new Image2("/gfx/piece_mur.png",2,2);
      }
    }
    else if(_tableau==ZAMBAR)
    {
      _img[BG] = new Image2("/gfx/bg_05.png",1,1);
      if(_mode==ADVENTURE)
      {
        _img[SKELETON] = new Image2("/gfx/anim_zambar.png",3,5);
        _img[XPLODE] = new Image2("/gfx/explosion_canon.png",4,2);
        _img[MAGIC_CLOUD] = new Image2("/gfx/nuage_magic.png",3,1);
        _img[BLOC_COFFRE] = new Image2("/gfx/piece_coffre.png",2,2);
        _img[VICTORY] = new Image2("/gfx/anim_guldo_endgame.png",5,1);
      }
    }
  }

  void Load_Records()
  {
    RecordStore store;
    byte data[] = new byte[RECORD_SIZE];
    try
    {
      // High scores :
      for(byte i=0;i<5;i++) _highScores[i] = 50*(i+1);
      // Names :
      for(byte i=0;i<15;i++) _names[i] = 122;
      // Opt
      _lang = -1;
      _isMusic = MUSIC_ON;
      // Defaults are set first (ascending scores 50..250, names of ASCII 122 'z', _lang -1) and
      // survive only when no record exists or reading fails. On a first run a zeroed record is
      // added, so Save_Records, which opens without creating, has record 1 to update. Any
      // exception is swallowed and leaves whatever values were already set.
      store = RecordStore.openRecordStore("PiratesRecord", true);
      if(store.getNumRecords()>0)
      {
        store.getRecord(1,data,0);
        // High scores :
        for(byte i=0;i<5;i++)
        {
          // Four decimal digits per score: the bytes 1, 2, 3, 4 give 1*1000 + 2*100 + 3*10 + 4 =
          // 1234.
          _highScores[i] = data[i*4]*1000+data[i*4+1]*100+data[i*4+2]*10+data[i*4+3];
        }
        // Names :
        for(byte i=0;i<15;i++) _names[i] = data[20+i];
        // Tableaux debloques :
        for(byte i=0;i<5;i++) _locked[i] = data[35+i];
        // Opt :
        _isMusic = data[40];
        _lang = data[41];
      }
      else store.addRecord(data,0,RECORD_SIZE);
      store.closeRecordStore();
    }
    catch(Exception e) {}
    System.gc();
  }

  /**
   * Makes the previewed type the current block and previews another. It does nothing while the
   * chest death animation runs.
   */
  void New_Bloc()
  {
    if(_cptWin>0) return; // Animation de victoire (Zambar)
    Reset_Direction_Keys();
    // Rotation : eviter la repetition sur le nouveau bloc
    _keyMap[KEY_NUM5] = -1;
    _keyMap[KEY_OK] = -1;
    _bloc[CUR_BLOC]._type = _next;
    _bloc[CUR_BLOC]._state=BL_INIT;
    _new = false;
    _bloc[CUR_BLOC]._speed = _speed[_level];
    // On the PARROT board while mirrored, and only when no parrot is flying, each new block has a
    // one-in-five roll to launch the parrot from x = 196, y = 142.
    if(_mode==ADVENTURE&&_tableau==PARROT&&_inverse&&!_perroquet&&Abs(_rand.nextInt() % 5)==0)
    {
      _animParrot=ANIM_HAPPY;
      _perroquet = true;_catch = false;_flyX=FLY_INIT;_flyY=142;
    }
    Next_Bloc();
  }

  void Next_Bloc()
  {
    // Rolls 0..6, where 6 is BLOC_DIAMANT. In adventure mode each board swaps the diamond or
    // overrides the roll with its own special block, using a second roll _r in 0..9.
    _next = (byte)Abs(_rand.nextInt()%7);
    if(_mode==ADVENTURE)
    {
      int _r = Abs(_rand.nextInt()%10);
      if(_tableau==BATAILLE)
      {
        if(_next==BLOC_DIAMANT) _next=BLOC_BOMBE;
        // A skull is drawn on a roll of 9 out of 0..9, only while fewer than two skulls are on the
        // grid. _nbCrane is counted in Draw_Game.
        if(_r==9&&_nbCrane<2) _next = BLOC_CRANE;
      }
      else if(_tableau==EPAVE)
      {
        if(_next==BLOC_DIAMANT) _next=BLOC_BULLE;
        if(_next != BLOC_BULLE) if(Abs(_rand.nextInt()%7)==7) _next = BLOC_BULLE;
      }
      else if(_tableau==CACHOT)
      {
        // On CACHOT a bomb comes on a roll of 8 or 9, and only while no cannonball is left.
        if(_r>=8&&_nbBoulet<1) _next = BLOC_BOMBE;
      }
    }
    _bloc[NEXT_BLOC]._type = _next;
  }

  /**
   * Starts a level: resets counters and every spell, animation and effect flag, empties the grid
   * and row flags, places the CACHOT obstacles, then previews and spawns the first block.
   * _cptChange2 = 1 starts the blinking level number. Adventure mode starts with 2 cannonballs on
   * BATAILLE and 0 on every other board.
   */
  void Reset_Data()
  {
    int i,j;

    _lines = 0;
    _new = false;
    _cptDestroy = 0;
    _destroy = false;
    _animGuildo=ANIM_WAIT; // Wait
    // Canon reset
    _canonMode=false;_shoot=false;_Xplode=false;
    _cptCanon=0;_cptXplode=0;
    // Jauge reset
    _jauge=JAUGE_MAX;_cptJauge=0;
    // Perroquet reset
    _cptPerroquet=0;_cptInverse=0;_inverse=false;
    _perroquet=false;_catch=false;_cptCatch=0;_animParrot=ANIM_WAIT;
    _animMiss=ANIM_WAIT;
    _animZambar=ANIM_WAIT;
    // Spells mngr
    _command=false;_bolt=false;_cptSpell=0;_cptWait=0;_cptCommand=0;_cptRicane=0;_cptBolt=0;
    // Magic cloud
    _magic = false;
    // Win animation
    _cptWin = 0;
    // Level number change
    _cptChange2 = 1;
    for(i=0;i<GRID_SIZE_X;i++)
    {
      for(j=0;j<GRID_SIZE_Y;j++)
      {
        _grid[i][j] = CLEAR;
      }
    }
    for(i=0;i<GRID_SIZE_Y;i++)
    {
      _dest[i] = 0;
    }
    // Cachot : serrures (1040) et murs (1070) places d'avance
    if(_mode==ADVENTURE&&_tableau==CACHOT)
    {
      // CACHOT levels 15..19 each start with one lock block at columns 4..5, rows 19..20 (level 19
      // uses a jail, 1060, instead), plus one or more wall blocks. The level ends when Draw_Game
      // no longer finds any cell in 1040..1069.
      _nbLock = 1;
      if(_level==15)
      {
        _grid[4][19] = 1040;
        _grid[5][19] = 1041;
        _grid[4][20] = 1042;
        _grid[5][20] = 1043;
        _grid[2][19] = 1070;
        _grid[3][19] = 1071;
        _grid[2][20] = 1072;
        _grid[3][20] = 1073;
      }
      else if(_level==16)
      {
        _grid[4][19] = 1040;
        _grid[5][19] = 1041;
        _grid[4][20] = 1042;
        _grid[5][20] = 1043;
        _grid[6][18] = 1070;
        _grid[7][18] = 1071;
        _grid[6][19] = 1072;
        _grid[7][19] = 1073;
      }
      else if(_level==17)
      {
        _grid[4][19] = 1040;
        _grid[5][19] = 1041;
        _grid[4][20] = 1042;
        _grid[5][20] = 1043;
        _grid[2][19] = 1070;
        _grid[4][17] = 1070;
        _grid[3][19] = 1071;
        _grid[5][17] = 1071;
        _grid[2][20] = 1072;
        _grid[4][18] = 1072;
        _grid[3][20] = 1073;
        _grid[5][18] = 1073;
      }
      else if(_level==18)
      {
        _grid[4][19] = 1040;
        _grid[5][19] = 1041;
        _grid[4][20] = 1042;
        _grid[5][20] = 1043;
        _grid[2][19] = 1070;
        _grid[0][19] = 1070;
        _grid[6][19] = 1070;
        _grid[3][19] = 1071;
        _grid[1][19] = 1071;
        _grid[7][19] = 1071;
        _grid[2][20] = 1072;
        _grid[0][20] = 1072;
        _grid[6][20] = 1072;
        _grid[3][20] = 1073;
        _grid[1][20] = 1073;
        _grid[7][20] = 1073;
      }
      else if(_level==19)
      {
        _grid[4][19] = 1060;
        _grid[5][19] = 1061;
        _grid[4][20] = 1062;
        _grid[5][20] = 1063;
        _grid[0][19] = 1070;
        _grid[4][17] = 1070;
        _grid[6][19] = 1070;
        _grid[1][19] = 1071;
        _grid[5][17] = 1071;
        _grid[7][19] = 1071;
        _grid[0][20] = 1072;
        _grid[4][18] = 1072;
        _grid[6][20] = 1072;
        _grid[1][20] = 1073;
        _grid[5][18] = 1073;
        _grid[7][20] = 1073;
      }
    }
    // Next_Bloc runs first so New_Bloc has a type to copy into the current block.
    Next_Bloc(); // Tirage du prochain bloc
    New_Bloc(); // Initialise aussi _state
    _finalBloc = false;
    _finalStage = false;
    if(_mode==ADVENTURE)
    {
      // Level 24 is the last. There, reaching the row target queues the chest instead of ending
      // the level.
      if(_level==24) _finalStage = true;
      if(_tableau==BATAILLE) _nbBoulet=2;
      else  _nbBoulet=0;
    }
  }

  /**
   * Marks every direction key as just released, so a key still held stops acting until it is
   * pressed again.
   */
  void Reset_Direction_Keys()
  {
    _keyMap[KEY_UP] = -1;
    _keyMap[KEY_DOWN] = -1;
    _keyMap[KEY_LEFT] = -1;
    _keyMap[KEY_RIGHT] = -1;
    _keyMap[KEY_NUM2] = -1;
    _keyMap[KEY_NUM8] = -1;
    _keyMap[KEY_NUM4] = -1;
    _keyMap[KEY_NUM6] = -1;
  }
  /**
   * Writes the same 42-byte layout back to record 1. If no record exists nothing is written, and
   * any exception is swallowed.
   */
  void Save_Records()
  {
    RecordStore store;
    byte data[] = new byte[RECORD_SIZE];
    try
    {
      store = RecordStore.openRecordStore("PiratesRecord", false);
      if(store.getNumRecords()>0)
      {
        for(byte i=0;i<5;i++)
        {
          // Splits the score into decimal digits: 1234 gives 1, (1234-1000)/100 = 2,
          // (1234-1000-200)/10 = 3 and 1234%10 = 4.
          byte c3=(byte)(_highScores[i]/1000);
          byte c2=(byte)((_highScores[i]-1000*c3)/100);
          byte c1=(byte)((_highScores[i]-1000*c3-100*c2)/10);
          byte c0=(byte)(_highScores[i]%10);
          data[i*4] = c3;
          data[i*4+1] = c2;
          data[i*4+2] = c1;
          data[i*4+3] = c0;
        }
        // Names :
        for(byte i=0;i<15;i++) data[20+i] = _names[i];
        // Tableaux debloques :
        for(byte i=0;i<5;i++) data[35+i] = _locked[i];
        // Opt :
        data[40] = _isMusic;
        data[41] = _lang;
        store.setRecord(1,data,0,RECORD_SIZE);
      }
      store.closeRecordStore();
    }
    catch(Exception e) {}
    System.gc();
  }

  // Racine carree entiere
  int Sqrt(int a)
  {
    // Bit-by-bit integer square root, which returns the floor for inputs below 4^9 (262144); the
    // bolt distances stay well under that. Trace for 25: steps 65536 down to 64 exceed a, so
    // nothing changes. At 16, a becomes 9 and res 16. At 4, res halves to 8 and 20 > 9 is skipped.
    // At 1, res halves to 4, 9 <= 9 sets a to 0 and res to 5, and 5 is returned.
    int res=0;
    for(int one=1 << 16;one!=0;one >>= 2)
    {
      int tmp=res+one;
      res >>= 1;
      if (tmp<=a)
      {
        a -= tmp;
        res += one;
      }
    }
    return res;
  }

  /**
   * Applies the current board's adventure rule once per frame, before the block moves.
   */
  void Update_Adventure()
  {
    if(_tableau==BATAILLE)
    {
      Update_Canon();
    }
    else if(_tableau==EPAVE) // BULLE
    {
      // EPAVE: from a full gauge the game is lost after 47*50 = 2350 frames unless bubble rows
      // refill it.
      _cptJauge++;
      if(_cptJauge==JAUGE_DECREASE)
      {
        _cptJauge = 0;
        _jauge--;
        if(_jauge==0) _gameState=G_LOOSE;
      }
    }
    else if(_tableau==PARROT) // PERROQUET
    {
      // PARROT: the view flips between normal and mirrored every 800 frames, with the jingle.
      _cptInverse++;
      if(_cptInverse==INVERSE_TIME)
      {
        _cptInverse = 0;
        _inverse = !_inverse;
        _curMusic = SND_INVERSE;
      }
      if(_perroquet)
      {
        _flyX -= 10;
        // Block position in the mirrored view, the only view in which New_Bloc launches the
        // parrot.
        int diffX = 96 - (_bloc[CUR_BLOC]._gridX)*BLOC_SIZE;
        int diffY = 184 - (_bloc[CUR_BLOC]._gridY)*BLOC_SIZE;
        // The block is caught when its mirrored position lies 16..44 pixels below the parrot and
        // from 4 pixels left to 19 pixels right of it. The block dies at once, but the next one
        // only comes when the parrot leaves the screen.
        if(!_catch&&diffY>_flyY+15&&diffY<_flyY+45&&diffX>_flyX-5&&diffX<_flyX+20)
        {
          _catch=true;
          _cptCatch=1;
          _bloc[CUR_BLOC]._state=BL_DEAD;
        }
        if(_flyX<-45)
        {
          _animParrot=ANIM_WAIT;
          _perroquet = false;
          _cptCatch = 0;
          if(_catch) _new=true;
          _catch = false;
        }
        // Animations :
        if(_cptCatch>0)
        {
          _cptCatch++;
          if(_cptCatch>4) _cptCatch=0;
        }
      }
    }
    else if (_tableau==CACHOT) // MISS PARROT
    {
      Update_Canon();
    }
    else if(_tableau==ZAMBAR) // SKELETON
    {
      // ZAMBAR: once _cptSpell reaches SPELL_TIME (300), the casting pose holds for WAIT_TIME (20)
      // frames. Then a new spell takes effect and the count restarts, so one spell is cast every
      // 319 frames.
      _cptSpell++;
      if(_cptSpell>=SPELL_TIME)
      {
        if(_cptSpell==SPELL_TIME) _curMusic=SND_SPELL; // Lancement du sort
        if (_animZambar != ANIM_DEATH) _animZambar = ANIM_SPELL;
        _cptWait++;
        if(_cptWait==WAIT_TIME)
        {
          _cptSpell=0;
          if (_animZambar != ANIM_DEATH)
          {
            _animZambar = ANIM_HAPPY;_curMusic=SND_LAUGH;
          }
          _cptRicane = 0;_cptWait=0;
          byte old_spell = _spell;
          // Re-rolls until the spell differs from the previous one.
          while(_spell==old_spell) // Tirer un sort different du precedent
          {
            _spell = (byte)Abs(_rand.nextInt()%4);
          }
          if(_spell==INVERSE)
          {
            _inverse = true;
            _curMusic = SND_INVERSE;
          }
          else if(_spell==COMMAND)
          {
            _command = true;
          }
          else if(_spell==BLOC)
          {
            _magic = true;
          }
          else if(_spell==BOLT)
          {
            _bolt = true;
          }
        }
      }
      // Duree des sorts
      if(_inverse)
      {
        _cptInverse++;
        if(_cptInverse==INVERSE_TIME)
        {
          _cptInverse = 0;
          _inverse = false;
          _curMusic = SND_INVERSE;
        }
      }
      if(_command)
      {
        _cptCommand++;
        if(_cptCommand==COMMAND_TIME)
        {
          _cptCommand=0;
          _command=false;
        }
      }
      if(_magic)
      {
        // The magic cloud follows the block's centre every frame, in whichever view is shown,
        // until Fill_Grid clears _magic on landing.
        _magicX = GRID_X + BLOC_SIZE + (_bloc[CUR_BLOC]._gridX)*BLOC_SIZE;
        _magicY = GRID_Y + BLOC_SIZE + (_bloc[CUR_BLOC]._gridY)*BLOC_SIZE;
        if(_inverse)
        {
          _magicX = 104 - (_bloc[CUR_BLOC]._gridX)*BLOC_SIZE;
          _magicY = 192 - (_bloc[CUR_BLOC]._gridY)*BLOC_SIZE;
        }
      }
      if(_bolt)
      {
        // Draw_Bolt construit un tableau contenant x,y ds _boltX[] _boltY[]
        _cptBolt++;
        // After 15 frames the bolt ends in an explosion at its last drawn point, and the current
        // block dies. When that explosion finishes, Update_Game requests the next block.
        if(_cptBolt==15)
        {
          _cptBolt=0;
          _bolt=false;
          // Explosion au bout de l'eclair :
          _Xplode = true;_curMusic=SND_XPLOSE;_cptXplode=0;
          _targetX=_boltX[_nbBolt];
          _targetY=_boltY[_nbBolt];
          // Le bloc courant est detruit
          _bloc[CUR_BLOC]._state = BL_DEAD;
        }
      }
      // The laugh pose lasts 30 frames after a spell is cast.
      if(_animZambar==ANIM_HAPPY)
      {
        _cptRicane++;
        if(_cptRicane==30) _animZambar = ANIM_WAIT;
      }
      // Destroy_Lines sets the death pose when the chest's row is removed. Six frames later the
      // win screen starts.
      if(_animZambar==ANIM_DEATH)
      {
        _cptWin++;
        if(_cptWin==6)
        {
          _curMusic=SND_VICTORY;
          _gameState = G_WIN;
        }
      }
    }
  }

  /**
   * Key 3 arms the cannon when a ball is left and places the crosshair at (67,114). While armed,
   * the direction keys move it 3 pixels per frame, select fires (the shot resolves in Canon five
   * frames later), and key 3 again cancels without spending a ball.
   */
  void Update_Canon()
  {
    if(!_canonMode&&_nbBoulet>0&&_keyMap[KEY_NUM3]>0)
    {
      // Writing 0 consumes the press: keyUpdate only changes positive or negative values, so the
      // slot stays 0 until the key is pressed again.
      _keyMap[KEY_NUM3] = 0;
      _canonMode=true;
      _targetX = 67;
      _targetY = 114;
    }
    else if(_canonMode)
    {
      if((_keyMap[KEY_NUM4]>0||_keyMap[KEY_LEFT]>0)&&_targetX>34)
      {
        _targetX-=3;
      }
      else if((_keyMap[KEY_NUM6]>0||_keyMap[KEY_RIGHT]>0)&&_targetX<94)
      {
        _targetX+=3;
      }
      if((_keyMap[KEY_NUM2]>0||_keyMap[KEY_UP]>0)&&_targetY>34)
      {
        _targetY-=3;
      }
      else if((_keyMap[KEY_NUM8]>0||_keyMap[KEY_DOWN]>0)&&_targetY<182)
      {
        _targetY+=3;
      }
      if(_keyMap[KEY_NUM5]>0||_keyMap[KEY_OK]>0)
      {
        _keyMap[KEY_NUM5] = -1;
        _keyMap[KEY_OK] = -1;
        _canonMode=false;
        _shoot=true;_nbBoulet--;
      }
      // Annulation
      if(_keyMap[KEY_NUM3]>0)
      {
        _keyMap[KEY_NUM3] = 0;
        _canonMode=false;
      }
    }
  }

  void Update_Game(Graphics g)
  {
    keyUpdate();
    switch(_gameState)
    {
      // G_INIT falls through into G_PLAYING after Init_Data, so the first frame of a game is
      // already played.
      case G_INIT:
        _gameState = G_PLAYING;
        Init_Data();
      case G_PLAYING:
        // Either soft key pauses. Both are set to -1 so the same press does not also confirm in
        // the pause screen, where SOFT1 selects.
        if(_keyMap[KEY_SOFT1]>0||_keyMap[KEY_SOFT2]>0)
        {
          _keyMap[KEY_SOFT1]=-1;_keyMap[KEY_SOFT2]=-1;
          _gameState=G_PAUSE;_curs=0;
          break;
        }
        // Contact flags are refreshed before the keys are read, so movement this frame uses the
        // block's current position.
        Collisions();
        if(!_canonMode)
        {
          // keyUpdate runs first each frame, so a held key reads 2 on the frame after its press,
          // and the block moves when the count hits 3, 6, 9 and so on. The count stops at 21,
          // which is divisible by 3, so after about 20 frames the block moves every frame. A tap
          // released before the count reaches 3 does not move it.
          if(_keyMap[KEY_NUM4]>0&&_keyMap[KEY_NUM4]%3==0||_keyMap[KEY_LEFT]>0&&_keyMap[KEY_LEFT]%3==0)
          {
            if(!_command)
            {
              if(!_bloc[CUR_BLOC]._colLeft) _bloc[CUR_BLOC]._gridX--;
            }
            else if(!_bloc[CUR_BLOC]._colRight) _bloc[CUR_BLOC]._gridX++;
          }
          else if(_keyMap[KEY_NUM6]>0&&_keyMap[KEY_NUM6]%3==0||_keyMap[KEY_RIGHT]>0&&_keyMap[KEY_RIGHT]%3==0)
          {
            if(!_command)
            {
              if(!_bloc[CUR_BLOC]._colRight) _bloc[CUR_BLOC]._gridX++;
            }
            else if(!_bloc[CUR_BLOC]._colLeft) _bloc[CUR_BLOC]._gridX--;
          }
          // Rotation is only requested here; the Bloc applies it in its own Update.
          if(_keyMap[KEY_NUM5]>0||_keyMap[KEY_OK]>0)
          {
            _keyMap[KEY_NUM5]=-1;_keyMap[KEY_OK]=-1;
            _bloc[CUR_BLOC]._rotate=true;
          }
          // Soft drop: the key pointing down on screen sets speed 1. In the mirrored view that is
          // the up key, and _command swaps it again. While the magic cloud is active, the base
          // speed is always used.
          if(!_inverse)
          {
            if (_magic || ((!_command && _keyMap[KEY_NUM8] <= 0 && _keyMap[KEY_DOWN] <= 0 ) || ( _command && _keyMap[KEY_NUM2] <= 0 && _keyMap[KEY_UP] <= 0 )))
            {
              _bloc[CUR_BLOC]._speed = _speed[_level]; // Vitesse de base du niveau
            }
            else
            {
              _bloc[CUR_BLOC]._speed = 1;
            }
          }
          else
          {
            if(_magic || (( !_command && _keyMap[KEY_NUM2]<=0 && _keyMap[KEY_UP]<=0) || (_command && _keyMap[KEY_NUM8]<=0 && _keyMap[KEY_DOWN]<=0)))
            {
              _bloc[CUR_BLOC]._speed = _speed[_level]; // Vitesse de base du niveau
            }
            else
            {
              _bloc[CUR_BLOC]._speed = 1;
            }
          }
        }
        if(_new)
        {
          // Level complete: the row target is reached on any board but adventure CACHOT, which
          // instead ends when no lock remains.
          if((_lines >= _nbLines && (_mode!=ADVENTURE || _tableau!=CACHOT)) )
          {
            if(!_finalStage)
            {
              // _level%5 == 4 is the last of a board's five levels; level 9, for example, ends
              // board 1. The board change then runs in G_CHANGE.
              if(_level%5==4)
              {
                _curMusic=SND_VICTORY;
                _gameState = G_CHANGE;_cptChange=0;
              }
              else
              {
                _level++;
                Reset_Data();
              }
            }
            else if(!_finalBloc)// Bloc de fin stage :
            {
              // On level 24 the chest becomes the next piece. Removing the row that holds its
              // top-left corner starts Zambar's death.
              _next=BLOC_COFFRE;_finalBloc=true;
            }
          }
          else if(_mode==ADVENTURE && _tableau==CACHOT && _nbLock==0) // Toutes les serrures sont ouvertes
          {
            if(_level%5==4)
            {
              _curMusic=SND_VICTORY;
              _gameState = G_CHANGE;_cptChange=0;
            }
            else
            {
              _level++;
              Reset_Data();
            }
          }
          // The loss test runs right after the spawn: the game is lost if any of columns 4..6 of
          // the top row is filled.
          New_Bloc();
          // DETECTION LOOSE
          if(_grid[4][0]!=CLEAR || _grid[5][0]!=CLEAR || _grid[6][0]!=CLEAR)
          {
            _gameState = G_LOOSE;
            break;
          }
        }
        if(_mode==ADVENTURE) Update_Adventure();
        _bloc[CUR_BLOC].Update();
        // Rows are removed on the fifth frame after they are flagged; until then _cptDestroy
        // selects the clear animation frame.
        if(_destroy)
        {
          _cptDestroy++;
          if(_cptDestroy==5) Destroy_Lines();
        }
        if(_shoot)
        {
          _cptCanon++;
          if(_cptCanon==5) Canon();
        }
        if(_Xplode)
        {
          // The explosion advances on every other frame, and on the first frame right away, so its
          // 8 frames take about 16 frames.
          if (_cptMain % 2 == 0 || _cptXplode==0) _cptXplode++;
          if(_cptXplode==9)
          {
            _Xplode = false;
            // In ZAMBAR the bolt has already killed the current block, so the end of its explosion
            // requests the next one.
            if (_mode == ADVENTURE && _tableau == ZAMBAR) _new=true;
          }
        }
        // Change level
        if(_cptChange2>0)
        {
          _cptChange2++;
          if(_cptChange2>30)_cptChange2=0;
        }
        // Change Bonhomme d'animation
        if(_animGuildo==ANIM_HAPPY)
        {
          // The post-clear pose lasts six frames. Then every character returns to waiting, except
          // Zambar once he is in his death pose.
          _cptHappy++;
          if(_cptHappy>5)
          {
            _animGuildo=ANIM_WAIT;
            _animParrot=ANIM_WAIT;
            if (_animZambar != ANIM_DEATH) _animZambar = ANIM_WAIT;
            _animMiss=ANIM_WAIT;
          }
        }
        Draw_Game(g);
        break;
      case G_PAUSE:
        // Fond pause :
        g.setColor(0xfffed66c);g.fillRect(5,40,166,128);
        g.setColor(0xffffffff);g.fillRect(10,45,156,118);
        // Menu :
        _mu0.print(g, 5, 60, 17, Graphics.VCENTER); //CONTINUER
        _mu0.print(g, 5, 60 + 40, 18, Graphics.VCENTER); //MENU PRINCIPAL
        _mu0.print(g, 5, 60 + 65, 19, Graphics.VCENTER); //QUITTER
        if(_keyMap[KEY_UP]>0 || _keyMap[KEY_NUM2]>0 || _keyMap[KEY_DOWN]>0 || _keyMap[KEY_NUM8]>0)
        {
          Reset_Direction_Keys();
          // The pause cursor toggles between 0 (continue) and 1 (back to the main menu).
          _curs=(byte)(1-_curs);
        }
        g.setClip(0, 0, SCR_W, SCR_H);
        _img[CURSOR].draw(g, 5 + 5,60 + 35 + 25*_curs, Graphics.TOP | Graphics.LEFT);
        if(_keyMap[KEY_NUM5]>0 || _keyMap[KEY_OK]>0 || _keyMap[KEY_SOFT1]>0)
        {
          _keyMap[KEY_NUM5]=-1;_keyMap[KEY_OK]=-1;_keyMap[KEY_SOFT1]=-1;
          if(_curs==0) _gameState=G_PLAYING;
          else
          {
            // Leaving goes through S_LOAD_MENU. Gold above any stored score routes it to name
            // entry instead of the main menu.
            _mainState=S_LOAD_MENU; // Retour au menu
            _cptLoad=0;
            for(byte i=0;i<5;i++)
            {
              if(_gold>_highScores[i]){_enterScore=true;break;}
            }
          }
        }
        break;
      case G_WIN:
        if(_keyMap[KEY_NUM5]>0 || _keyMap[KEY_OK]>0 || _keyMap[KEY_SOFT1]>0)
        {
          _keyMap[KEY_NUM5]=-1;_keyMap[KEY_OK]=-1;_keyMap[KEY_SOFT1]=-1;
          _mainState=S_LOAD_MENU; // Retour au menu
          _cptLoad=0;
          for(byte i=0;i<5;i++)
          {
            if(_gold>_highScores[i])
            {
              _enterScore=true;
              break;
            }
          }
        }
        g.setClip(0, 0, SCR_W, SCR_H);
        _img[ECRAN_STORY].draw(g,0,0,Graphics.TOP | Graphics.LEFT);
        _img[VICTORY].drawFrame(g,2, 2,(_cptMain % 10)/2,Graphics.TOP | Graphics.LEFT);
        _mu0.print(g, 75, 15, 149);
        _mu1.print(g, 68, 50,150);
        for(byte i=0;i<6;i++)_mu1.print(g, 2+3, 50+25+i*15, 151+i);
        _mu1.print(g, 2+3, 175, 50);
        _mu1.print(g, 2+3, 190, 51);
        break;
      case G_LOOSE:
        // Fond game over :
        g.setColor(0xfffed66c);g.fillRect(20,40,136,128);
        g.setColor(0xffffffff);g.fillRect(25,45,126,118);
        // Menu :
        _mu0.print(g, 5, 70 + 20, 20, Graphics.VCENTER); //GAME OVER..
        if(_keyMap[KEY_NUM5]>0 || _keyMap[KEY_OK]>0 || _keyMap[KEY_SOFT1]>0)
        {
          _keyMap[KEY_NUM5]=-1;_keyMap[KEY_OK]=-1;_keyMap[KEY_SOFT1]=-1;
          _mainState=S_LOAD_MENU; // Retour au menu
          _cptLoad=0;
          for(byte i=0;i<5;i++)
          {
            if(_gold>_highScores[i])
            {
              _enterScore=true;
              break;
            }
          }
        }
        break;
      // Runs over two frames. The first only draws the loading screen. The second moves to the
      // next board (wrapping from ZAMBAR back to BATAILLE), resets the level and loads its images.
      case G_CHANGE:
        if(_cptChange==0) _cptChange++;
        else if(_cptChange==1)
        {
          _img[BG] = null;
          System.gc();
          _tableau++;
          // Classic mode continues on the next board if it is unlocked, and otherwise returns to
          // the menu. Adventure mode unlocks it and returns to chapter selection through _goon;
          // _cptChange = 2 keeps this step from running again.
          if(_tableau>ZAMBAR) _tableau=BATAILLE;
          if(_mode==ADVENTURE) _locked[_tableau]=AVAILABLE; // debloquage
          _level = (byte)(5*_tableau);
          Reset_Data();
          Load_Level();
          System.gc();
          if(_mode==CLASSIC)
          {
            // Tableau verrouille : retour au menu
            if(_locked[_tableau]!=AVAILABLE)
            {
              _mainState=S_LOAD_MENU;
              _cptLoad=0;
              for(byte i=0;i<5;i++) if(_gold>_highScores[i]) {_enterScore=true;break;}
            }
            else _gameState=G_PLAYING;
          }
          // ADVENTURE
          else
          {
            _cptChange=2;_mainState=S_LOAD_MENU;_cptLoad=0;_goon=true;
          }
        }
        g.setClip(0, 0, SCR_W, SCR_H);
        g.setColor(0xfffed66c);g.fillRect(0,0,SCR_W,SCR_H);
        g.setColor(0xffffffff);g.fillRect(10, 10, SCR_W-20, SCR_H-20);
        _mu0.print(g, 5, 60 + 35, 23, Graphics.VCENTER); //CHARGEMENT..
        break;
    }
  }

  void Update_Menu(Graphics g)
  {
    keyUpdate();
    _ok = false;
    _back = false;
    // _ok and _back are derived once per frame from the confirm keys and the right soft key, which
    // are consumed, so one press acts on only one page.
    if(_keyMap[KEY_SOFT1]>0||_keyMap[KEY_OK]>0||_keyMap[KEY_NUM5]>0)
    {
      _keyMap[KEY_SOFT1]=-1;_keyMap[KEY_OK]=-1;_keyMap[KEY_NUM5]=-1;
      _ok=true;
    }
    else if(_keyMap[KEY_SOFT2]>0)
    {
      _keyMap[KEY_SOFT2]=-1;
      _back=true;
    }
    // Dessin global;
    _img[MENU].draw(g,0,0,Graphics.TOP | Graphics.LEFT);

    switch(_menuState)
    {
      case M_MAIN:
        // Event :
        if(_keyMap[KEY_NUM4]>0||_keyMap[KEY_LEFT]>0)
        {
          _curs--;
          if(_curs<0) _curs=5;
          _cptArrowLeft = 1;
          _curMusic=SND_PAGE;
        }
        else if(_keyMap[KEY_NUM6]>0||_keyMap[KEY_RIGHT]>0)
        {
          _curs++;
          if(_curs>5) _curs=0;
          _cptArrowRight = 1;
          _curMusic=SND_PAGE;
        }
        Reset_Direction_Keys();
        // Dessin choix :
        Draw_Clouds(g);
        _img[MENU_SHIP].drawFrame(g, SHIP_X, SHIP_Y, (_cptMain % 15)/5, Graphics.TOP | Graphics.LEFT);
        _img[MENU_LVL1].drawFrame(g, LVL_X[0], LVL_Y[0], ((_cptMain + 2) % 15)/5, Graphics.TOP | Graphics.LEFT);
        // The cursor wraps over 0..5, and the title printed is text id _curs.
        _mu0.print(g, ARROW_X1 + 4, TITLE_Y, _curs, Graphics.VCENTER);
        // Dessin fleches :
        Draw_Arrows(g);
        _mu0.print(g, ARROW_X1 + 9, BACK_Y, 29, Graphics.VCENTER);
        switch(_curs)
        {
          case 0: // START
            if(_ok)_menuState=M_CHOOSE_MODE;
            break;
          case 1: // HELP
            if(_ok) {_menuState=M_HELP;_help=0;}
            break;
          case 2: // OPTIONS
            if(_ok) {_menuState=M_OPTIONS;_curs=0;}
            break;
          case 3: // HIGH SCORES
            if(_ok)_menuState=M_SCORES;
            break;
          case 4: // CREDIT(S)
            if(_ok)_menuState=M_CREDITS;
            break;
          case 5: // QUIT...
            if(_ok)_mainState=S_EXIT;
            break;
        }
        break;
      case M_HELP:
        _mu0.print(g, ARROW_X1 + 4, BACK_Y, 6, Graphics.VCENTER); //BACK
        Draw_Clouds(g);
        _mu0.print(g, ARROW_X1 + 4, TITLE_Y, 1, Graphics.VCENTER);
        for(byte i=0;i<5;i++)
        {
          // Help page _help shows text ids 35+5*_help .. 39+5*_help. OK on page 2, or back on any
          // page, returns to the main menu.
          _mu0.print(g, ARROW_X1 + 4, TITLE_Y+53 + i*20, 35+i+_help*5, Graphics.VCENTER);
        }
        if(_back||(_ok&&_help==2))
        {
          _menuState=M_MAIN;
          _curs=0;
        }
        else if(_ok)_help++;
        break;
      case M_SCORES:
        _mu0.print(g, ARROW_X1 + 4, BACK_Y, 6, Graphics.VCENTER); //BACK
        Draw_Clouds(g);
        _mu0.print(g, ARROW_X1 + 4, TITLE_Y, 3, Graphics.VCENTER);
        // Scores are drawn bottom-up, index 0 at y = 150 and index 4 at y = 50, so the highest
        // appears on top.
        for(byte i=0;i<5;i++)
        {
          _mu0.printValue(g, 100, 150-i*25, _highScores[i]);
        }
        for(byte i=0;i<5;i++)
        {
          // Font frame = ASCII letter - 97, so 'a' is frame 0.
          _img[FONT_1].drawFrame(g, 30, 150-i*25, _names[i*3]-97, Graphics.TOP | Graphics.LEFT);
          _img[FONT_1].drawFrame(g, 40, 150-i*25, _names[i*3+1]-97, Graphics.TOP | Graphics.LEFT);
          _img[FONT_1].drawFrame(g, 50, 150-i*25, _names[i*3+2]-97, Graphics.TOP | Graphics.LEFT);
        }
        if(_ok||_back)
        {
          _menuState=M_MAIN;
          _curs=0;
        }
        break;
      case M_OPTIONS:
        _mu0.print(g, ARROW_X1 + 4, BACK_Y, 6, Graphics.VCENTER); //BACK
        Draw_Clouds(g);
        _mu0.print(g, ARROW_X1 + 4, TITLE_Y, 2, Graphics.VCENTER);
        // Options
        _mu0.print(g, ARROW_X1 + 4, TITLE_Y + 58, 7, Graphics.VCENTER);
        // MUSIC_ON (0) prints text 9 and MUSIC_OFF (1) prints text 10.
        _mu0.print(g, ARROW_X1 + 4, TITLE_Y + 78, 9+_isMusic, Graphics.VCENTER); // MUSIC
        _mu0.print(g, ARROW_X1 + 4, TITLE_Y + 108, 28, Graphics.VCENTER); // LANGAGE
        // Event + arrows management
        if(_keyMap[KEY_NUM2]>0||_keyMap[KEY_UP]>0||_keyMap[KEY_NUM8]>0||_keyMap[KEY_DOWN]>0)
        {
          Reset_Direction_Keys();
          _curs=(byte)(1-_curs);
          _curMusic=SND_SWORD;
        }
        g.setClip(0, 0, SCR_W, SCR_H);
        _img[CURSOR].draw(g,ARROW_X1,85+30*_curs,Graphics.TOP | Graphics.LEFT);
        if(_ok)
        {
          if(_curs==0) _isMusic=(byte)(1-_isMusic);
          else // Choisir langue...
          {
            // The flags image is loaded only for the language page and released when the page is
            // left.
            _img[FLAGS] = new Image2("/gfx/flags.png",2,6);
            _menuState=M_CHOOSE_LANG;
          }
        }
        else if(_back){_menuState=M_MAIN;_curs=0;}
        break;
      case M_CREDITS:
        _mu0.print(g, ARROW_X1 + 4, BACK_Y, 6, Graphics.VCENTER);
        Draw_Clouds(g);
        _mu0.print(g, ARROW_X1 + 4, TITLE_Y, 4, Graphics.VCENTER);
        for(byte i=0;i<6;i++)
        {
          _mu0.print(g, ARROW_X1 + 4, TITLE_Y + 38+i*20, 11+i, Graphics.VCENTER);
        }
        if(_ok||_back)
        {
          _menuState=M_MAIN;
          _curs=0;
        }
        break;
      case M_CHOOSE_LANG:
        if(_keyMap[KEY_NUM2]>0||_keyMap[KEY_UP]>0)
        {
          // Languages wrap over 0..5. The chosen flag uses frame 2*i and the others frame 2*i+1.
          _lang--;
          if(_lang<0) _lang=5;
          _curMusic=SND_SWORD;
        }
        else if(_keyMap[KEY_NUM8]>0||_keyMap[KEY_DOWN]>0)
        {
          _lang++;
          if(_lang>5) _lang=0;
          _curMusic=SND_SWORD;
        }
        Reset_Direction_Keys();
        // Dessin
        Draw_Clouds(g);
        for(byte i=0;i<6;i++)
        {
          if(_lang==i) _img[FLAGS].drawFrame(g, 88, 45+i*22, i*2, Graphics.VCENTER);
          else _img[FLAGS].drawFrame(g, 88, 45+i*22, 1+i*2, Graphics.VCENTER);
        }
        g.setClip(0, 0, SCR_W, SCR_H);
        _img[CURSOR].draw(g, 20, 45+_lang*22, Graphics.TOP | Graphics.LEFT);
        // Event :
        if(_ok||_back)
        {
          // Reset des fonts pour bon affichage si changement langue.
          if(_mu0 != null)
          {
            _mu0=null;
            _mu1=null;
            _menuState=M_OPTIONS;
          }
          else _menuState=M_MAIN;
          // Reached both on first launch, where _mu0 was null and the menu continues to M_MAIN,
          // and from options, where it returns to M_OPTIONS. Either way both text objects are
          // rebuilt for the selected _lang. This page prints no text, so it works before _mu0
          // exists.
          _mu0 = new MultiOutPut(SCR_W, SCR_H, 1, -2, _lang);
          _mu1 = new MultiOutPut(SCR_W, SCR_H, 2, -2, _lang);
          _img[FLAGS]=null;
        }
        break;
      case M_CHOOSE_MODE:
        _mu0.print(g, ARROW_X1 + 4, BACK_Y, 6, Graphics.VCENTER); //BACK
        Draw_Clouds(g);
        _mu0.print(g, ARROW_X1 + 4, TITLE_Y + 38, 30, Graphics.VCENTER); //CHOISISSEZ MODE
        // Options
        _mu0.print(g, ARROW_X1 + 49, TITLE_Y + 78, 31); // CLASSIQUE
        _mu0.print(g, ARROW_X1 + 49, TITLE_Y + 103, 32); //AVENTURE
        // Event + arrows management
        if(_keyMap[KEY_NUM2]>0||_keyMap[KEY_UP]>0||_keyMap[KEY_NUM8]>0||_keyMap[KEY_DOWN]>0)
        {
          Reset_Direction_Keys();
          _curs=(byte)(1-_curs);
          _curMusic=SND_SWORD;
        }
        g.setClip(0, 0, SCR_W, SCR_H);
        _img[CURSOR].draw(g,ARROW_X1,85+25*_curs, Graphics.TOP | Graphics.LEFT);
        if(_ok)
        {
          _menuState=M_CHOOSE_LVL;
          // The mode cursor value becomes _mode directly: 0 is CLASSIC, 1 is ADVENTURE.
          _mode = _curs;_curs=0;
        }
        else if(_back){_menuState=M_MAIN;_curs=0;}
        break;
      case M_STORY: // Histoire du chapitre choisi
        // Each chapter has story pages 0..2 (ZAMBAR has 0..1). Page 0 adds the chapter picture,
        // and later pages show the back label at BACK_X[_lang].
        _img[ECRAN_STORY].draw(g,0,0,Graphics.TOP | Graphics.LEFT);
        if(_story==0) _img[CHAPITRE].draw(g,0,0,Graphics.TOP | Graphics.LEFT);
        if(_tableau==BATAILLE)
        {
          if(_story==0)
          {
            _mu0.print(g, 70, 10, 52);
            _mu0.print(g, 80, 30, 53);
            _mu1.print(g, 68, 80,54);
            for(byte i=0;i<6;i++)_mu1.print(g, 2+3, 50+60+i*15, 55+i);
          }
          else if(_story==1)
          {
            for(byte i=0;i<5;i++)_mu1.print(g, 2+3, 25+i*15, 61+i);
            _mu1.print(g, 2+3, 115, 50);
            _mu1.print(g, 2+3, 130, 51);
            _mu0.print(g, BACK_X[_lang], BACK_Y, 6);
          }
          else
          {
            _mu0.print(g, 0, 10, 1, Graphics.VCENTER);
            for(byte i=0;i<8;i++)_mu1.print(g, 2+3, 50-5+i*15, 66+i);
            _mu0.print(g, BACK_X[_lang], BACK_Y, 6);
          }
        }
        else if(_tableau==EPAVE)
        {
          if(_story==0)
          {
            _mu0.print(g, 75, 15, 74);
            _mu1.print(g, 68, 80,75);
            for(byte i=0;i<6;i++)_mu1.print(g, 2+3, 50+60+i*15, 76+i);
          }
          else if(_story==1)
          {
            for(byte i=0;i<4;i++)_mu1.print(g, 10, 25+i*15, 82+i);
            _mu1.print(g, 2+3, 100, 50);
            _mu1.print(g, 2+3, 115, 51);
            _mu0.print(g, BACK_X[_lang], BACK_Y, 6);
          }
          else
          {
            _mu0.print(g, 0, 10, 1, Graphics.VCENTER);
            for(byte i=0;i<5;i++)_mu1.print(g, 2+3, 50-5+i*15, 86+i);
            _mu0.print(g, BACK_X[_lang], BACK_Y, 6);
          }
        }
        else if(_tableau==PARROT)
        {
          if(_story==0)
          {
            _mu0.print(g, 70, 10, 91);
            _mu0.print(g, 75, 30, 92);
            _mu1.print(g, 68, 80,93);
            for(byte i=0;i<6;i++)_mu1.print(g, 2+3, 50+60+i*15, 94+i);
          }
          else if(_story==1)
          {
            for(byte i=0;i<6;i++)_mu1.print(g, 2+3, 25+i*15, 100+i);
            _mu1.print(g, 2+3, 130, 50);
            _mu1.print(g, 2+3, 145, 51);
            _mu0.print(g, BACK_X[_lang], BACK_Y, 6);
          }
          else
          {
            _mu0.print(g, 0, 10, 1, Graphics.VCENTER);
            for(byte i=0;i<3;i++)_mu1.print(g, 2+3, 50-5+i*15, 106+i);
            _mu0.print(g, BACK_X[_lang], BACK_Y, 6);
          }
        }
        else if(_tableau==CACHOT)
        {
          if(_story==0)
          {
            _mu0.print(g, 58, 10, 109);
            _mu0.print(g, 63, 30, 110);
            _mu1.print(g, 68, 80,111);
            for(byte i=0;i<6;i++)_mu1.print(g, 2+3, 50+60+i*15, 112+i);
          }
          else if(_story==1)
          {
            for(byte i=0;i<6;i++)_mu1.print(g, 2+3, 25+i*15,118+i);
            _mu1.print(g, 2+3, 130, 50);
            _mu1.print(g, 2+3, 145, 51);
            _mu0.print(g, BACK_X[_lang], BACK_Y, 6);
          }
          else
          {
            _mu0.print(g, 0, 10, 1, Graphics.VCENTER);
            for(byte i=0;i<9;i++)_mu1.print(g, 2+3, 50-5+i*15, 124+i);
            _mu0.print(g, BACK_X[_lang], BACK_Y, 6);
          }
        }
        else if(_tableau==ZAMBAR)
        {
          if(_story==0)
          {
            _mu0.print(g, 70, 10, 133);
            _mu0.print(g, 75, 30, 134);
            _mu1.print(g, 62, 80,135);
            for(byte i=0;i<6;i++)_mu1.print(g, 2+3, 50+60+i*15, 136+i);
          }
          else
          {
            _mu0.print(g, 0, 10, 1, Graphics.VCENTER);
            for(byte i=0;i<7;i++)_mu1.print(g, 2+3, 50-5+i*15, 142+i);
            _mu0.print(g, BACK_X[_lang], BACK_Y, 6);
          }
        }
        // Event
        if(_back)
        {
          _menuState=M_CHOOSE_LVL;
          _img[CHAPITRE]=null;
          System.gc();
        }
        else if(_ok)
        {
          _curMusic=SND_PAGE;
          // OK advances through the pages; on the last page it starts loading the game and
          // releases the chapter picture.
          if((_tableau<ZAMBAR&&_story<2)||(_tableau==ZAMBAR&&_story<1)) _story++;
          else
          {
            _mainState=S_LOAD_GAME;
            _cptLoad=0;
            _img[CHAPITRE]=null;
            System.gc();
          }
        }
        break;
      case M_CHOOSE_LVL: // Choix du chapitre
        // Event :
        if(_keyMap[KEY_NUM4]>0||_keyMap[KEY_LEFT]>0)
        {
          // The chapter cursor wraps over 0..4.
          _curs--;
          if(_curs<0) _curs=4;
          _cptArrowLeft = 1;
          _curMusic=SND_PAGE;
        }
        else if(_keyMap[KEY_NUM6]>0||_keyMap[KEY_RIGHT]>0)
        {
          _curs++;
          if(_curs>4) _curs=0;
          _cptArrowRight = 1;
          _curMusic=SND_PAGE;
        }
        Reset_Direction_Keys();

        // Dessin choix :
        Draw_Arrows(g);
        Draw_Clouds(g);
        _img[MENU_SHIP].drawFrame(g, SHIP_X, SHIP_Y, (_cptMain % 15)/5, Graphics.TOP | Graphics.LEFT);
        if(_curs==0) _img[MENU_LVL1].drawFrame(g, LVL_X[0], LVL_Y[0], ((_cptMain + 2) % 15)/5, Graphics.TOP | Graphics.LEFT);
        else if(_curs==1) _img[MENU_LVL2].drawFrame(g, LVL_X[1], LVL_Y[1], ((_cptMain + 2) % 15)/5, Graphics.TOP | Graphics.LEFT);
        else if(_curs==2)
        {
          g.setClip(0, 0, SCR_W, SCR_H);
          _img[MENU_LVL3].draw(g, LVL_X[2], LVL_Y[2], Graphics.TOP | Graphics.LEFT);
          _img[MENU_BIRDS].drawFrame(g,LVL_X[2] + 20,LVL_Y[2] - 20, ((_cptMain + 2) % 12)/4, Graphics.TOP | Graphics.LEFT);
        }
        else if(_curs==3) _img[MENU_LVL4].drawFrame(g, LVL_X[3], LVL_Y[3], ((_cptMain + 2) % 12)/4, Graphics.TOP | Graphics.LEFT);
        else if(_curs==4)
        {
          g.setClip(0, 0, SCR_W, SCR_H);
          _img[MENU_LVL5].draw(g, LVL_X[4], LVL_Y[4], Graphics.TOP | Graphics.LEFT);
          _img[MENU_SMOKE].drawFrame(g,LVL_X[3] + 25,LVL_Y[3] - 25, ((_cptMain + 2) % 15)/5, Graphics.TOP | Graphics.LEFT);
        }

        // Titre du chapitre :
        if(_curs==0)
        {
          _mu0.print(g, 5, 126, 52, Graphics.VCENTER);
          _mu0.print(g, 5, 144, 53, Graphics.VCENTER);
        }
        else if(_curs==1)
        {
          _mu0.print(g, 0, 135, 74, Graphics.VCENTER);
        }
        else if(_curs==2)
        {
          _mu0.print(g, 5, 126, 91, Graphics.VCENTER);
          _mu0.print(g, 5, 144, 92, Graphics.VCENTER);
        }
        else if(_curs==3)
        {
          _mu0.print(g, 5, 126, 109, Graphics.VCENTER);
          _mu0.print(g, 5, 144, 110, Graphics.VCENTER);
        }
        else if(_curs==4)
        {
          _mu0.print(g, 5, 126, 133, Graphics.VCENTER);
          _mu0.print(g, 5, 144, 134, Graphics.VCENTER);
        }

        // Mode de jeu
        _mu0.print(g, ARROW_X1 + 4, TITLE_Y, 31 + _mode, Graphics.VCENTER);
        // LOCK / UNLOCK
        _mu0.print(g, ARROW_X1 + 9, BACK_Y, 33+_locked[_curs], Graphics.VCENTER);

        // Only available chapters start, at level 5*_tableau, the first level of that board.
        // Classic loads the game directly; adventure first loads the chapter picture and shows the
        // story.
        if(_ok&&_locked[_curs]==AVAILABLE)
        {
          // LVLS
          _tableau = _curs;
          _level = (byte)(5*_tableau);
          if(_mode==CLASSIC)
          {
            _mainState=S_LOAD_GAME;
            _cptLoad=0;
          }
          // ADVENTURE
          else if(_mode==ADVENTURE)
          {
            if(_tableau==BATAILLE)
            {
              _img[CHAPITRE] = new Image2("/gfx/chapitre1.png",1,1);
            }
            else if(_tableau==EPAVE)
            {
              _img[CHAPITRE] = new Image2("/gfx/chapitre2.png",1,1);
            }
            else if(_tableau==PARROT)
            {
              _img[CHAPITRE] = new Image2("/gfx/chapitre3.png",1,1);
            }
            else if(_tableau==CACHOT)
            {
              _img[CHAPITRE] = new Image2("/gfx/chapitre4.png",1,1);
            }
            else if(_tableau==ZAMBAR)
            {
              _img[CHAPITRE] = new Image2("/gfx/chapitre5.png",1,1);
            }
            _menuState=M_STORY;
            _story=0;
          }
        }
        else if(_back)
        {
          _menuState=M_CHOOSE_MODE;
          _curs=0;
        }
        break;
      case M_ENTER_SCORE:
        Draw_Clouds(g);
        _mu0.print(g, 5, LOAD_Y, 22, Graphics.VCENTER);
        if(_keyMap[KEY_NUM8]>0||_keyMap[KEY_DOWN]>0)
        {
          _keyMap[KEY_NUM8] = -1;_keyMap[KEY_DOWN] = -1;
          // Down and up cycle the current letter over 0..25, wrapping at both ends. Each press is
          // consumed, so holding a key does not repeat.
          _tmpLetter[_nbLetter]++;
          if(_tmpLetter[_nbLetter]>25) _tmpLetter[_nbLetter]=0; // ascii offset pr 97
        }
        else if(_keyMap[KEY_NUM2]>0||_keyMap[KEY_UP]>0)
        {
          _keyMap[KEY_NUM2] = -1;_keyMap[KEY_UP] = -1;
          _tmpLetter[_nbLetter]--;
          if(_tmpLetter[_nbLetter]<0) _tmpLetter[_nbLetter]=25;
        }
        else if(_ok)
        {
          _ok=false;
          // The first two OKs move to the next letter; the third inserts the score, saves and
          // shows the table.
          if(_nbLetter>=2)
          {
            // Insertion du nouveau score (tableau trie par ordre croissant)
            byte valid_i = 0;
            // valid_i ends as the highest index whose score is at most _gold. Entries below it
            // shift down one place, dropping index 0. Example: scores {50,100,150,200,250} and 160
            // gold give valid_i 2, so the table becomes {100,150,160,200,250}.
            for(byte i=0;i<5;i++)
            {
              if(_gold>=_highScores[i]) valid_i = i;
            }
            if(valid_i>0)
            {
              for(byte i=0;i<valid_i;i++)
              {
                _highScores[i] = _highScores[i+1];
                _names[i*3] = _names[(i+1)*3];
                _names[i*3+1] = _names[(i+1)*3+1];
                _names[i*3+2] = _names[(i+1)*3+2];
              }
            }
            _highScores[valid_i] = _gold;
            _names[valid_i*3] = (byte)(_tmpLetter[0]+97);
            _names[valid_i*3+1] = (byte)(_tmpLetter[1]+97);
            _names[valid_i*3+2] = (byte)(_tmpLetter[2]+97);
            _menuState = M_SCORES;
            Save_Records();
          }
          else _nbLetter++;
        }
        if(_nbLetter==0)
        {
          // The letter being edited shows for 5 frames out of every 10; letters already chosen
          // stay visible.
          if(_cptLetter%10<5) _img[FONT_1].drawFrame(g, 65,130, _tmpLetter[0], Graphics.TOP | Graphics.LEFT);
        }
        else if(_nbLetter==1)
        {
          _img[FONT_1].drawFrame(g, 65,130, _tmpLetter[0], Graphics.TOP | Graphics.LEFT);
          if(_cptLetter%10<5) _img[FONT_1].drawFrame(g, 79,130, _tmpLetter[1], Graphics.TOP | Graphics.LEFT);
        }
        else
        {
          _img[FONT_1].drawFrame(g, 65,130, _tmpLetter[0], Graphics.TOP | Graphics.LEFT);
          _img[FONT_1].drawFrame(g, 79,130, _tmpLetter[1], Graphics.TOP | Graphics.LEFT);
          if(_cptLetter%10<5) _img[FONT_1].drawFrame(g, 93,130, _tmpLetter[2], Graphics.TOP | Graphics.LEFT);
        }
        _cptLetter++;
        break;
    }
  }

  void Vibrate(int duration, int power)
  {
    // Vibration runs only while _isVibro is 0, and a failure from the device call is ignored.
    if(_isVibro==0)
    {
      try
      {
        DeviceControl.startVibra(duration,power);
      }
      catch(Exception e)
      {
      }
    }
  }

  protected void hideNotify()
  {
    // Any hide of the canvas saves the records, releases resources and ends the application.
    Save_Records();
    GameExit();
    System.gc();
    midlet.destroyApp(false);
  }

  // Touches (format NOKIA) :
  protected void keyPressed(int keyCode)
  {
    // Input is dropped outside the menu and game states. A press sets the slot to 1, and keyUpdate
    // then counts the frames it is held.
    if (_mainState != S_MENU && _mainState != S_GAME) return;
    switch (keyCode)
    {
      case Canvas.KEY_POUND:
        _keyMap[KEY_POUND] = 1;
        break;
      case Canvas.KEY_STAR:
        _keyMap[KEY_STAR] = 1;
        break;
      case Canvas.KEY_NUM0:
        _keyMap[KEY_NUM0] = 1;
        break;
      case Canvas.KEY_NUM1:
        _keyMap[KEY_NUM1] = 1;
        break;
      case Canvas.KEY_NUM2:
        _keyMap[KEY_NUM2] = 1;
        break;
      case Canvas.KEY_NUM3:
        _keyMap[KEY_NUM3] = 1;
        break;
      case Canvas.KEY_NUM4:
        _keyMap[KEY_NUM4] = 1;
        break;
      case Canvas.KEY_NUM5:
        _keyMap[KEY_NUM5] = 1;
        break;
      case Canvas.KEY_NUM6:
        _keyMap[KEY_NUM6] = 1;
        break;
      case Canvas.KEY_NUM7:
        _keyMap[KEY_NUM7] = 1;
        break;
      case Canvas.KEY_NUM8:
        _keyMap[KEY_NUM8] = 1;
        break;
      case Canvas.KEY_NUM9:
        _keyMap[KEY_NUM9] = 1;
        break;
      // Negative codes are the device's direction, select and soft keys, as labelled.
      case -1: // UP
        _keyMap[KEY_UP] = 1;
        break;
      case -2: // DOWN
        _keyMap[KEY_DOWN] = 1;
        break;
      case -3: // LEFT
        _keyMap[KEY_LEFT] = 1;
        break;
      case -4: // RIGHT
        _keyMap[KEY_RIGHT] = 1;
        break;
      case -5: // SELECT
        _keyMap[KEY_OK] = 1;
        break;
      case -6: // SOFT1
        _keyMap[KEY_SOFT1] = 1;
        break;
      case -7: // SOFT2
        _keyMap[KEY_SOFT2] = 1;
        break;
      default:
        break;
    }
  }
  protected void keyReleased(int keyCode)
  {
    // A release sets -1, which keyUpdate turns into -2 and then 0 over the next two frames.
    if (_mainState != S_MENU && _mainState != S_GAME) return;
    switch(keyCode)
    {
      case -5: // SELECT
        _keyMap[KEY_OK]=-1;
        break;
      case Canvas.KEY_NUM0:
        _keyMap[KEY_NUM0] = -1;
        break;
      case Canvas.KEY_NUM1:
        _keyMap[KEY_NUM1] = -1;
        break;
      case Canvas.KEY_NUM2:
        _keyMap[KEY_NUM2] = -1;
        break;
      case Canvas.KEY_NUM3:
        _keyMap[KEY_NUM3] = -1;
        break;
      case Canvas.KEY_NUM4:
        _keyMap[KEY_NUM4] = -1;
        break;
      case Canvas.KEY_NUM5:
        _keyMap[KEY_NUM5] = -1;
        break;
      case Canvas.KEY_NUM6:
        _keyMap[KEY_NUM6] = -1;
        break;
      case Canvas.KEY_NUM7:
        _keyMap[KEY_NUM7] = -1;
        break;
      case Canvas.KEY_NUM8:
        _keyMap[KEY_NUM8] = -1;
        break;
      case Canvas.KEY_NUM9:
        _keyMap[KEY_NUM9] = -1;
        break;
      case Canvas.KEY_POUND:
        _keyMap[KEY_POUND] = -1;
        break;
      case Canvas.KEY_STAR:
        _keyMap[KEY_STAR] = -1;
        break;
      case -1: // UP
        _keyMap[KEY_UP] = -1;
        break;
      case -2: // DOWN
        _keyMap[KEY_DOWN] = -1;
        break;
      case -3: // LEFT
        _keyMap[KEY_LEFT] = -1;
        break;
      case -4: // RIGHT
        _keyMap[KEY_RIGHT] = -1;
        break;
      case -6: // SOFT1
        _keyMap[KEY_SOFT1] = -1;
        break;
      case -7: // SOFT2
        _keyMap[KEY_SOFT2] = -1;
        break;
      default:
        break;
    }
  }

  // Duree d'appui des touches ; -1 puis -2 puis 0 apres relachement
  void keyUpdate()
  {
    for(byte i=0;i<NB_KEY;i++)
    {
      // Example: a held key reads 1, 2, 3 and so on up to 21, where it stays; after release it
      // reads -1, then -2, then 0. Code tests > 0 for "held", and writing -1 lets one press act
      // only once, since a key still physically held gets no new keyPressed.
      if(_keyMap[i]>0&&_keyMap[i]<21) _keyMap[i]++;
      else if(_keyMap[i]==-1) _keyMap[i] = -2;
      else if(_keyMap[i]==-2) _keyMap[i] = 0;
    }
  }

  /**
   * Set by run() just before each repaint and used by paint to pad the frame to 30 ms.
   */
  long last_paint = 0;

  // PAINT
  public void paint(Graphics g)
  {
    // Guards against a second paint starting while one is still running.
    if (_paint) return;
    _paint = true;
    // Sounds are edge-triggered: each frame starts with none, and only a state that sets _curMusic
    // during this frame plays something.
    _curMusic=-1;
    switch(_mainState)
    {
      case S_INTRO: // 0
        g.setClip(0, 0, SCR_W, SCR_H);
        g.setColor(0xffffffff);
        g.fillRect(0, 0, SCR_W, SCR_H);
        if(_media==null) _media = new Image2("/gfx/mediaplazza.png",1,1);
        // The logo stays for 2 seconds after _begin, which GameInit set.
        if(System.currentTimeMillis()-_begin<2000) _media.draw(g, SCR_W/2, SCR_H/2, Graphics.HCENTER | Graphics.VCENTER); // Logo pendant 2 sec
        else
        {
          _mainState = S_LOAD_BEGIN;
          _cptLoad=0;
        }
        break;
      case S_LOAD_BEGIN: // 1
        // First frame: shows the splash screen. Second frame: holds it 1 s, then loads the menu
        // images and sounds.
        if(_cptLoad==0)
        {
          _cptLoad=1;
          _media = null;
          _img[INTRO] = new Image2("/gfx/splash_screen.png",1,1);
          System.gc();
        }
        else
        {
          try
          {
            Thread.sleep(1000);
          }
          catch(Exception e) {}
          // Load menu ressources
          _img[FONT_1] = new Image2("/gfx/RegularFont1.png",13,6);
          _img[CURSOR] = new Image2("/gfx/curseur_menu.png",1,1);
          _img[MENU] = new Image2("/gfx/menuscreen.png",1,1);
          _img[FLECHE_G] = new Image2("/gfx/flecheG_menu.png",2,1);
          _img[FLECHE_D] = new Image2("/gfx/flecheD_menu.png",2,1);
          _img[CLOUD_1] = new Image2("/gfx/cloud_01.png",1,1);
          _img[CLOUD_2] = new Image2("/gfx/cloud_02.png",1,1);
          _img[CLOUD_3] = new Image2("/gfx/cloud_03.png",1,1);
          _img[CLOUD_4] = new Image2("/gfx/cloud_04.png",1,1);
          _img[ECRAN_STORY] = new Image2("/gfx/ecran_story.png",1,1);
          _img[MENU_SHIP] = new Image2("/gfx/anim_menu_guildoship.png",3,1);
          _img[MENU_LVL1] = new Image2("/gfx/anim_menu_lvl1.png",3,1);
          _img[MENU_LVL2] = new Image2("/gfx/anim_menu_lvl2.png",3,1);
          _img[MENU_LVL3] = new Image2("/gfx/anim_menu_lvl3_02.png",1,1);
          _img[MENU_LVL4] = new Image2("/gfx/anim_menu_lvl4.png",3,1);
          _img[MENU_LVL5] = new Image2("/gfx/anim_menu_lvl5.png",1,1);
          _img[MENU_BIRDS] = new Image2("/gfx/anim_menu_lvl3_01.png",3,1);
          _img[MENU_SMOKE] = new Image2("/gfx/anim_menu_lvl5_smoke.png",3,1);
          // Load sound
          _snd = new Sound(this);
          _snd.Load("/level/title.mid",true,false,SND_INTRO);
          _snd.Load("/level/epee.wav",false,false,SND_SWORD);
          _snd.Load("/level/froissement2.wav",false,false,SND_PAGE);
          _curMusic=SND_INTRO;

          // To menu
          _mainState = S_MENU;
          // Premier lancement : choix de la langue
          if(_lang==-1)
          {
            // A fresh record leaves _lang at -1, so the first launch goes to the language page,
            // and the text objects are created only once a language is chosen.
            _img[FLAGS] = new Image2("/gfx/flags.png",2,6);
            _lang=0;
            _menuState=M_CHOOSE_LANG;
          }
          else{
            _mu0 = new MultiOutPut(SCR_W, SCR_H, 1, -2, _lang);
            _mu1 = new MultiOutPut(SCR_W, SCR_H, 2, -2, _lang);
            _menuState = M_MAIN;
          }
          System.gc();
        }
        _img[INTRO].draw(g, 0, 0, Graphics.TOP | Graphics.LEFT);
        break;
      case S_LOAD_GAME: // 2
        if(_cptLoad==0)
        {
          // First frame: frees the splash image and menu music. The next frame loads the pieces,
          // the board images and the game sounds, then enters G_INIT.
          _img[INTRO] = null;
          _snd.Free_Music();
          System.gc();
          _cptLoad=1;
        }
        else
        {
          // Game ressources :
          _img[INTERFACE] = new Image2("/gfx/interface.png",1,1);
          _img[BLOC_LIGNE] = new Image2("/gfx/piece_6.png",4,4);
          _img[BLOC_L1] = new Image2("/gfx/piece_1.png",4,4);
          _img[BLOC_L2] = new Image2("/gfx/piece_2.png",4,4);
          _img[BLOC_S1] = new Image2("/gfx/piece_3.png",4,4);
          _img[BLOC_S2] = new Image2("/gfx/piece_4.png",4,4);
          _img[BLOC_T] = new Image2("/gfx/piece_5.png",4,4);
          _img[BLOC_DIAMANT] = new Image2("/gfx/piece_diamant.png",2,2);
          _img[CLEAR_LINE] = new Image2("/gfx/anim_clear_line.png",5,1);
          if(_mode==CLASSIC) _img[GUILDO] = new Image2("/gfx/anim_guildo.png",3,2);
          Load_Level();
          // Load sounds
          _snd.Load("/level/explosion.wav",false,false,SND_XPLOSE);
          _snd.Load("/level/victoire.mid",true,false,SND_VICTORY);
          _snd.Load("/level/laugh.wav",false,false,SND_LAUGH);
          _snd.Load("/level/blocimpact.wav",false,false,SND_FALL);
          _snd.Load("/level/jingle_pieces.mid",true,false,SND_INVERSE);
          _snd.Load("/level/disparition.wav",false,false,SND_DISP);
          _snd.Load("/level/sort.wav",false,false,SND_SPELL);

          // To game
          _mainState = S_GAME;
          _gameState=G_INIT;
          System.gc();
        }
        g.setClip(0, 0, SCR_W, SCR_H);
        g.setColor(0xfffed66c);g.fillRect(0,0,SCR_W,SCR_H);
        g.setColor(0xffffffff);g.fillRect(10,10,SCR_W-20,SCR_H-20);
        _mu0.print(g, 5, 60 + 35, 23, Graphics.VCENTER);
        break;
      case S_LOAD_MENU: // 3
        // First frame: frees the music. The next frame releases every game image, reloads the menu
        // sounds and picks the page: name entry first, then chapter selection when _goon is set,
        // else the main menu.
        if(_cptLoad==0)
        {
          _cptLoad++;
          _snd.Free_Music();
          System.gc();
        }
        else
        {
          // Empty game ram
          _img[INTERFACE] = null;
          _img[BLOC_LIGNE] = null;
          _img[BLOC_L1] = null;
          _img[BLOC_L2] = null;
          _img[BLOC_S1] = null;
          _img[BLOC_S2] = null;
          _img[BLOC_T] = null;
          _img[BLOC_DIAMANT] = null;
          _img[CLEAR_LINE] = null;
          _img[GUILDO] = null;
          _img[BG] = null;
          _img[BLOC_BOMBE] = null;
          _img[BLOC_CRANE] = null;
          _img[CROSSHAIR] = null;
          _img[XPLODE] = null;
          _img[OXYGENE] = null;
          _img[JAUGE] = null;
          _img[CAPTAIN] = null;
          _img[PERROQUET] = null;
          _img[SKELETON] = null;
          _img[MAGIC_CLOUD] = null;
          _img[BLOC_COFFRE] = null;
          _img[VICTORY] = null;
          _img[MISS] = null;
          _img[BLOC_SERRURE] = null;
          _img[BLOC_JAIL2] = null;
          _img[BLOC_MUR] = null;
          System.gc();

          // Load menu sounds
          _snd.Load("/level/title.mid",true,false,SND_INTRO);
          _snd.Load("/level/epee.wav",false,false,SND_SWORD);
          _snd.Load("/level/froissement2.wav",false,false,SND_PAGE);
          // To menu
          _mainState = S_MENU;
          if(_enterScore)
          {
            _menuState = M_ENTER_SCORE;_nbLetter=0;_cptLetter=0;
            for(byte i=0;i<3;i++) _tmpLetter[i] = 0;
          }
          else if(_goon) _menuState=M_CHOOSE_LVL;
          else _menuState = M_MAIN;
          _curs = 0;
        }
        g.setClip(0, 0, SCR_W, SCR_H);
        g.setColor(0xfffed66c);g.fillRect(0,0,SCR_W,SCR_H);
        g.setColor(0xffffffff);g.fillRect(10, 10, SCR_W-20, SCR_H-20);
        _mu0.print(g, 5, 60 + 35, 23, Graphics.VCENTER);
        break;
      case S_MENU: // 4
        Update_Menu(g);
        break;
      case S_GAME: // 5
        Update_Game(g);
        break;
    }
    // Starts the sound chosen during this frame, after drawing.
    if(_curMusic != -1) _snd.Start_Music(_curMusic);
    // Maitrise FPS
    if(System.currentTimeMillis() - last_paint < 30)
    {
      try
      {
        // Pads the frame to 30 ms counted from last_paint; a paint that took 12 ms sleeps 18 ms.
        Thread.sleep(30-(System.currentTimeMillis() - last_paint));
      }
      catch (Exception e){}
    }
    _paint = false;
  }

  // THREAD 2:
  game_2 midlet;
  public void run()
  {
    // Each pass asks for a repaint and waits in serviceRepaints until paint returns, then counts
    // the frame in _cptMain. Selecting quit (S_EXIT) ends the loop, saves and shuts down.
    while(_mainState!=S_EXIT)
    {
      last_paint = System.currentTimeMillis();
      repaint();
      serviceRepaints();
      _cptMain++;
    }
    Save_Records();
    GameExit();
    System.gc();
    midlet.destroyApp(false);
  }
}
