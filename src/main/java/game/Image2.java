/*
 * Loads an image resource as a sheet of px columns by py rows of equal frames, then draws either
 * the whole image or one frame. Before drawing from the top-left corner, it moves the given point
 * by frame size according to the anchor flags.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Image2 {

	static final int SCREENWIDTH = 176;
	static final int SCREENHEIGHT =208;
	String name;
	int px=1,py=1;
	Image im;
	Image im2=null;
	int _width;			//Largeur totale
	int _height;		//Hauteur totale
	int _width_2;		//Largeur totale / 2
	int _height_2;		//Hauteur totale / 2

	public Image2(String name,int px,int py) {
		this.name = name;
		this.px = px;
		this.py = py;
		Load();				//Chargement
	}

	void Load()
	{
		try
		{
			im=Image.createImage(name);
			_width=im.getWidth()/px;
			_height=im.getHeight()/py;
			_width_2=_width/2;
			_height_2=_height/2;
		}
		catch (Exception e)
		{
		}
	}

	public void draw(Graphics g, int x,int y, int anchor)		//Affichage
	{
		if  ((anchor & Graphics.BOTTOM)!= 0 ) {
			y-=_height;
		} else if ((anchor & Graphics.HCENTER)!= 0 ) {
			y-=_height_2;
		}
		if  ((anchor & Graphics.RIGHT)!= 0 ) {
			x-=_width;
		} else if ((anchor & Graphics.VCENTER)!= 0 ) {
			x-=_width_2;
		}
		g.drawImage(im,x,y,Graphics.TOP|Graphics.LEFT);
	}

	/**
	 * Clips to one frame, then offsets the sheet so that frame z appears in the clip: its column
	 * is z%px and its row is z/px. With px=4 and 16-pixel frames, z=6 gives column 2 and row 1, so
	 * the sheet is drawn at x-32, y-_height.
	 */
	void drawFrame(Graphics g,int x,int y,int z, int anchor)
	{

		if  ((anchor & Graphics.BOTTOM)!= 0 ) {
			y-=_height;
		}else if ((anchor & Graphics.HCENTER)!= 0 ) {
			y-=_height_2;
		}
		if  ((anchor & Graphics.RIGHT)!= 0 ) {
			x-=_width;
		} else if ((anchor & Graphics.VCENTER)!= 0 ) {
			x-=_width_2;
		}
		
		g.setClip(	x,
				y,
				_width,
				_height);


		int p=z%px;
		if (p<0) p=-p;		//Indice negatif : on prend la valeur absolue


		g.drawImage(im,
						x-(p*_width),
						y-((z/px)*_height),
						0);
	}
}
