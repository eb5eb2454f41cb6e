package game;

/**
 * A falling piece on a 10-wide, 21-high grid, driven by Update() once per tick; GameScreen owns
 * the grid and decides when a new piece is spawned.
 */
public class Bloc {

	/* Pour la liste des blocs */
	static final byte BLOC_LIGNE=0;
	static final byte BLOC_L1=1;
	static final byte BLOC_L2=2;
	static final byte BLOC_S1=3;
	static final byte BLOC_S2=4;
	static final byte BLOC_T=5;
	static final byte BLOC_DIAMANT=6;
	static final byte BLOC_COFFRE=7;
	/**
	 * Type values are not in numeric order here: 8 is BLOC_BULLE, declared below.
	 */
	static final byte BLOC_CLE=9;
	static final byte BLOC_SERRURE=10;

	static final byte BLOC_BULLE=8;
	static final byte BLOC_JAIL1=11;
	static final byte BLOC_JAIL2=12;
	static final byte BLOC_MUR=13;
	static final byte BLOC_CRANE=14;

	static final byte BLOC_BOMBE=15;

	/* Pour l'etat du bloc */
	static final byte BL_INIT=0;
	static final byte BL_MOVE=1;
	static final byte BL_DEAD=3;

	static final byte CLEAR=-1; //Un trou dans la grille

	/* Les attributs utilises */
	int _posX,_posY;		//Sa position en pixel dans la grille
	byte _gridX,_gridY;		//Sa position dans la grille
	byte _rotation;			//Son Etat de rotation
	int _cptSpeed;			//Compteur de la vitesse
	int _speed;					//Vitesse du bloc
	byte _state;			//Etat du bloc au niveau de l'anim ou de situation
	byte _type;				//Le type du bloc a ajouter a la main
	byte _nb;		//Le numero du bloc a calculer random

	/* Valeur pour les collisions */
	boolean _colLeft;		//Le bloc est colle(One) a cote d'un bloc ou mur
	boolean _colRight;
	boolean _colDown;		//Le bloc est en collision(BAS/TOP) avec un autre bloc
	boolean _colUp;
	boolean _rotate;		//Si on peut effectuer une rotation - Pour la collision

	GameScreen _gs;

	public Bloc(GameScreen gs)
	{
		_gs=gs;
	}

	/**
	 * Runs one tick of the state machine: BL_INIT resets the piece to grid (4,0) and moves to
	 * BL_MOVE; BL_MOVE applies a pending rotation, then gravity. BL_DEAD does nothing.
	 */
	void Update()
	{		
		switch (_state)
		{
			case BL_INIT:
				_rotation=0;		//Aucune modif de position
				_posY=0;			//On se place en haut de l'ecran
				_posX=0;
				_gridX=4;			// X:4 Y=_gy
				_gridY=0;
				_cptSpeed=0;		//On le met a 0 pour recommencer
				_rotate=false;			//On se met a false
				_colLeft=false;
				_colRight=false;
				_colDown=false;
				_colUp=false;
				_rotation=0;
				_state=BL_MOVE;		//Passage a l'etat MOVE
			break;

			case BL_MOVE:
				// A rotation request is dropped when the piece already rests on something;
				// otherwise each shape/rotation case either rejects it at a wall or shifts the
				// grid origin so the rotated shape stays anchored.
				if (_rotate == true)
				{					
					if (_colDown == true)
					{
						_rotate= false;
					}
					else
					{
						//Regarder si on est pas en collision avec le min ou max droite/gauche/bas et suivant chaque cas
						//On verifie si oui ou non le mouvement est possible
						//La grille fait 10 cases de large et 21 de haut
						switch (_type)
						{
							case BLOC_L1:
								if (_rotation == 0)
								{
									if (_gridY == 0)		//Mur(Haut)
										{_rotate= false;break;}
									_gridY--;	//La rotation est autorisee
									break;
								}
								else if (_rotation == 1)
								{
									// No origin shift for this rotation, only the right-wall
									// check; the same holds for BLOC_L2 rotation 1 and BLOC_T
									// rotation 3.
									if (_gridX >= GameScreen.GRID_SIZE_X-2)				//Mur(Droit)
										{_rotate= false;break;}
								}
								else if (_rotation == 2)
								{
									// The break in each accepted branch leaves only the switch, so
									// _rotate stays true and the rotation is counted below.
									if (_gridY >= GameScreen.GRID_SIZE_Y-2)				//Mur(Bas)
										{_rotate= false;break;}
									_gridX++;
									break;
								}
								else if (_rotation == 3)
								{
									if (_gridX == 0)			//Mur(Gauche)
										{_rotate= false;break;}
									_gridX--; _gridY++;
								}
							break;

							case BLOC_L2:
								if (_rotation == 0)
								{
									if (_gridY == 0)		//Mur(Haut)
										{_rotate= false;break;}
									_gridY--;
									break;
								}
								else if (_rotation == 1)
								{
									if (_gridX >= GameScreen.GRID_SIZE_X-2)				//Mur(Droit)
										{_rotate= false;break;}
								}
								else if (_rotation == 2)
								{
									if (_gridY >= GameScreen.GRID_SIZE_Y-2)				//Mur(Bas)
										{_rotate= false;break;}
									_gridX++;
									break;
								}
								else if (_rotation == 3)
								{
									if (_gridX == 0 || _gridY >= GameScreen.GRID_SIZE_Y-1)	//Mur(Gauche&Bas)
										{_rotate= false;break;}
									_gridX--; _gridY++;
								}
							break;					

							case BLOC_S1:
								if (_rotation == 0 || _rotation == 2)		//Mur(Haut&Droit)
								{
									if (_gridX >= GameScreen.GRID_SIZE_X-1 || _gridY == 0)
										{_rotate= false;break;}
									_gridX++; _gridY--;
								}
								else if (_rotation == 1 || _rotation == 3)
								{
									if (_gridX == 0 || _gridY >= GameScreen.GRID_SIZE_Y-1)		//Mur(Gauche&Bas)
										{_rotate= false;break;}
									_gridX--; _gridY++;
								}
							break;

							case BLOC_S2:
								if (_rotation == 0 || _rotation == 2)		//Mur(Haut&Droit)
								{
									if (_gridX >= GameScreen.GRID_SIZE_X-1 || _gridY == 0)
										{_rotate= false;break;}
									_gridX++; _gridY--;
								}
								else if (_rotation == 1 || _rotation == 3)
								{
									if (_gridX ==0 || _gridY >= GameScreen.GRID_SIZE_Y-1)		//Mur(Gauche&Bas)
										{_rotate= false;break;}
									_gridX--; _gridY++;
								}
							break;

							case BLOC_T:
								if (_rotation == 0)				//Mur(Droit)
								{
									if (_gridX >= GameScreen.GRID_SIZE_X-1)
										{_rotate= false;break;}
									_gridX++;
								}
								else if (_rotation == 1)		//Mur(Gauche&Bas)
								{
									if (_gridX == 0 || _gridY >= GameScreen.GRID_SIZE_Y-1)
										{_rotate= false;break;}
									_gridX--; _gridY++;
								}
								else if (_rotation == 2)		//Mur(Haut)
								{
									if (_gridY == 0)
										{_rotate= false;break;}
									_gridY--;
								}
								else if (_rotation == 3)		//Mur(Droit)
								{
									if (_gridX >= GameScreen.GRID_SIZE_X-2)
										{_rotate= false;break;}
								}
							break;

							// Types not listed (diamond, chest, bomb...) fall through with _rotate
							// still true, so _rotation advances with no wall check.
							case BLOC_LIGNE:
								if (_rotation == 0 || _rotation == 2)
								{
									if (_gridX == 0 || _gridX >= GameScreen.GRID_SIZE_X-2)
										{_rotate= false;break;}
									_gridX--; _gridY++;
								}
								else if (_rotation == 1 || _rotation == 3)
								{
									if (_gridY >= GameScreen.GRID_SIZE_Y-2)
										{_rotate= false;break;}
									_gridX++; _gridY--;
								}
							break;					
						}
					}

					// _rotate still true means no case rejected it; _rotation cycles 0..3.
					if (_rotate == true)			//Si on a pu appliquer la rotation on peut incrementer
					{
						_rotate=false;				//Reset du systeme
						_rotation++;				//On tourne le bloc (0:DEB - 4:FIN)
						if (_rotation == 4)			//Si la fin est atteinte on retourne a 0
							_rotation=0;
					}
				}					
				
				//Application de la gravite
				_cptSpeed++;

				//Deplacement du bloc vers le bas
				if (_cptSpeed >= _speed)
				{
					//Disparition des lignes
					if (_colDown == true)		//Collision en haut = Disparition
					{
						// A landed piece is merged only once the speed counter expires, so the
						// player keeps one gravity delay to slide it. _cptSpeed is not reset here;
						// BL_INIT resets it.
						_gs.Fill_Grid();	
						_colDown= false;
						_state= BL_DEAD;
						//New Pieces que si pas de disparition
						if (_gs._destroy == false)	
							_gs._new=true;
					}
					else
					{
						_cptSpeed=0;
						_gridY++;
					}
				}
			break;
		}
	}
}
