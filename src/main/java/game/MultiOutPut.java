/*
 * Draws text and numbers with a bitmap font sheet and holds the strings of one language, read from
 * a resource. The constructor picks the language code, loads the font sheet chosen by id, derives
 * glyph sizes, reads the strings and precomputes the pixel width of each. The aligned print
 * methods use those widths to place a string, then pass it to the string printer, which cuts each
 * glyph out of the sheet with a clip. The language code is static, so the latest instance sets it
 * for all instances.
 */
package game;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MultiOutPut {

	static final int MAXNOFTRADS=157;

	int iNofTrads;
	int iSpaceSize=0;
	int iIndex;
	String sName;
	int SCREENWIDTH;
	int SCREENHEIGHT;
	
	Image imFont=null;

	int iCharSizeX;
	int iCharSizeY;
	int iCharSpacingX;
	int iCharSpacingY;

	int iDrawCharDeltaSizeX=0;
	int iDrawCharDeltaSizeY=0;

	int[] iTradSize;

	static final String sGfx= "/gfx/";

	public String[] sTrad;
	static String sLanguage=null;

	/**
	 * l picks the language code that loadTrad looks for: 0 to 5 give fr, de, en, es, it and pt,
	 * and any other value falls back to en.
	 */
	public MultiOutPut(int screenwidth, int screenheight, int id,int dx, int l)
	{
		iNofTrads=0;		
		SCREENWIDTH = screenwidth;
		SCREENHEIGHT= screenheight;
		iDrawCharDeltaSizeX=dx;
		iIndex=id;
		sTrad=new String[MAXNOFTRADS];
		iTradSize=new int[MAXNOFTRADS];

		
		if(l == 0){	
			sLanguage = "fr";
		} else if(l == 1){
			sLanguage = "de";
		}else if(l == 2){
			sLanguage = "en";
		}else if(l == 3){
			sLanguage = "es";
		}else if(l == 4){
			sLanguage = "it";
		}else if(l == 5){
			sLanguage = "pt";
		}else{
			sLanguage = "en";
		}
		
		
		
		try 
		{
			imFont = Image.createImage( sGfx + "RegularFont" +id+  ".png" );
		} 
		catch(IOException e){  System.out.println("Didnt find the font file "+"RegularFont"+id+".png)");  }
		
		// The sheet holds 13 columns by 6 rows of glyphs, so a cell is a thirteenth of its width
		// and a sixth of its height.
		iCharSizeX = (imFont.getWidth()/13);
		iCharSizeY = (imFont.getHeight()/6);
		iCharSpacingX = iCharSizeX + iDrawCharDeltaSizeX;
		iCharSpacingY = iCharSizeY + iDrawCharDeltaSizeY;
		// Precomputes each string's pixel width for alignment: a space adds iSpaceSize, another
		// char iCharSpacingX (2 less for a-z, I and J), and the trailing spacing is removed unless
		// the last char is a space. E.g. "AB" with size 8 and delta 1: 9+9-1=17.
		iSpaceSize=iCharSpacingX/2+1;
		
		loadTrad();
		
		boolean bSpace=true;

		for(int iTrad=0;iTrad<iNofTrads;iTrad++)
		{
			iTradSize[iTrad]=0;
			  for(int iLetter=0;iLetter<sTrad[iTrad].length();iLetter++)
			  {
				bSpace=false;
				  if(sTrad[iTrad].charAt(iLetter)==' ')
				  {
					  iTradSize[iTrad]+=iSpaceSize;
					  bSpace=true;
				  }else{
					  iTradSize[iTrad]+=iCharSpacingX;
					  char c=sTrad[iTrad].charAt(iLetter);
					  if((c>='a'&&c<='z')||c=='I'||c=='J')
						  iTradSize[iTrad]-=2;
				  }
			  }
			  
			  if(!bSpace){
				  iTradSize[iTrad]-=iDrawCharDeltaSizeX;
			  }
		}
		
		System.gc();
	}

	void cheatPrint(Graphics grfx,int Xpos,int Ypos,String stext)
	{
		print(grfx,Xpos,Ypos,stext);
	}

	/**
	 * Reads the resource a byte at a time, looking for '[' followed by the language code, then
	 * skips to ']' and the two bytes after it. It then gathers that section's lines until the next
	 * '['. Each '\r' ends a string: the byte after it is skipped and the next byte starts the new
	 * string. Text after the section's last line end is not stored.
	 */
	boolean loadTrad()
	{
		int iLang=sLanguage.length();
		byte bCurrent[] = new byte[1];
		byte[] bLanguage=sLanguage.getBytes();

		iNofTrads=0;
		InputStream in= getClass().getResourceAsStream("/level/trad.txt");

		boolean bFound=false;
		String sToAdd="";

		try{
			while (!bFound)
			{
				in.read(bCurrent);
				if(bCurrent[0] == '[')
				{
					bFound=true;

					for(int b=0;b<iLang;b++)
					{
						in.read(bCurrent);
						if (bCurrent[0]!=bLanguage[b]){
							b=iLang;
							bFound=false;
						}
					}
					
					//Avance pour ]
					while (bCurrent[0]!=']')
						in.read(bCurrent);

				}
			}

			sToAdd=new String();
			in.read(bCurrent);in.read(bCurrent);

			while (bCurrent[0]!='[')
			{
				in.read(bCurrent);
				if (bCurrent[0]=='\r')
				{
					in.read(bCurrent);
					in.read(bCurrent);
					sTrad[iNofTrads]=sToAdd;
					sToAdd="";
					iNofTrads++;
				}
				if(bCurrent[0] != '[')
					sToAdd+=(char)bCurrent[0];
			}
		}catch(IOException e){System.out.println("ERROR: chargement trad.txt");return false;}
		finally{try{in.close();}catch(IOException e){}}

		return true;
	}

	/**
	 * RIGHT puts the string's right edge at the screen edge and BOTTOM puts its bottom at the
	 * screen bottom. VCENTER centres it across the screen and HCENTER centres it down the screen,
	 * and Xpos, Ypos are offsets from that spot. For example, on a 176-pixel screen a 40-pixel
	 * string centred across starts at x=68.
	 */
	public void print(Graphics grfx,int Xpos,int Ypos,int nb,int alignement)
	{
		int posx=0,posy=0;
		if(  (alignement & Graphics.RIGHT) != 0){
			posx = SCREENWIDTH  - iTradSize[nb];
		}
		if(  (alignement & Graphics.BOTTOM) != 0){
			posy = SCREENHEIGHT - iCharSizeY;
		}
		if( (alignement & Graphics.VCENTER) != 0){
			posx = (SCREENWIDTH  - iTradSize[nb])>>1;
		}
		if( (alignement & Graphics.HCENTER) != 0){
			posy = (SCREENHEIGHT - iCharSizeY)>>1;
		}
		print(grfx,posx+Xpos,posy+Ypos,nb);
	}

	public void print(Graphics grfx,int Xpos,int Ypos,int nb)
	{
		print(grfx,Xpos,Ypos,sTrad[nb]);
	}

	void print(Graphics grfx,int Xpos,int Ypos, String string)
	{
		int stringlength    = string.length();
		int currentLFID     = 0;
		int currentLFNumber = 0;
		int CharLFID        = 0;
		int drawx           = 0;
		int drawy           = 0;
		boolean bSpace      = false;
		boolean bLow	    = false;

		for (int current = 0; current < stringlength; current++)
		{
			currentLFID = string.charAt(current);

			if (string.charAt(current) == ' ')
				bSpace = true;
			else
				bSpace = false;

			if      ((currentLFID >= 97) && (currentLFID <= 122))
			{
				//Lettres decalees de 2 pixels vers le bas : f g p q y z
				if ((currentLFID==102)||(currentLFID==103)||(currentLFID==112)||
						(currentLFID==113)||(currentLFID==121)||(currentLFID==122))
					bLow=true;
				currentLFID-=97;CharLFID=2;
			}
			else if ((currentLFID >= 65) && (currentLFID <= 90))
			{
				if ((currentLFID==73)|| (currentLFID==74))
					CharLFID=2;
				currentLFID-=39;
			}
			else if ((currentLFID >= 48) && (currentLFID <= 57))
				currentLFID+=4;
			else
			{
				if      (iIndex == 1)
				{
					if( currentLFID == 45)  currentLFID=62; // -
					else if( currentLFID == 42)//*
					{ currentLFID=63;} 
					else if( currentLFID == 47)//'/'
					{ currentLFID=64;} 
					else if( currentLFID == 34)//"
					{ currentLFID=65;} 
					else if( currentLFID == 46)//.
					{ currentLFID=66;} 
					else if( currentLFID == 44)//,
					{ currentLFID=67;} 
					else if( currentLFID == 35)//#
					{ currentLFID=68;} 
					else if( currentLFID == 63)//?
					{ currentLFID=69;} 
					else if( currentLFID == 33)//!
					{ currentLFID=70;} 
					else if( currentLFID == 58)//:
					{ currentLFID=71;} 
					else if( currentLFID == 64)//@
					{ currentLFID=72;} 
					else if( currentLFID == 36)//$
					{ currentLFID=73;} 
						else if( currentLFID == 163)//£
					{ currentLFID=74;} 
					else if( currentLFID == 164)//¤
					{ currentLFID=75;} 
					else if( currentLFID == 249)//ù
					{ currentLFID=76;} 
					else if( currentLFID == 37) {// %
					currentLFID=77;
					} 
				}
				else if (iIndex == 2)
				{
					if( currentLFID == 34)//"
					{ currentLFID=62;}
					else if( currentLFID == 40)//(
					{ currentLFID=63;}
					else if( currentLFID == 41)//)
					{ currentLFID=64;}
					else if( currentLFID == 44)//,
					{ currentLFID=65;}
					else if( currentLFID == 46)//.
					{ currentLFID=66;}
					else if( currentLFID == 63)//?
					{ currentLFID=67;}
					else if( currentLFID == 33)//!
					{ currentLFID=68;}
					else if( currentLFID == 45)//-
					{ currentLFID=69;}
				}
			}


			// The 2-pixel drop applies to this glyph only and is undone after it is drawn.
			if (bLow)
				Ypos+=2;

			// The index picks the cell: 'B' is 66-39=27, so it sits in column 27%13=1 and row
			// 27/13=2.
			currentLFNumber = currentLFID % 13;
			drawx = currentLFNumber * iCharSizeX;
			currentLFNumber = currentLFID / 13;
			drawy = currentLFNumber * iCharSizeY;

			if (!bSpace)
			{
				// Clips to one cell, then draws the whole sheet shifted so that this cell lands at
				// Xpos, Ypos.
				grfx.setClip(Xpos,Ypos,iCharSizeX,iCharSizeY);
				grfx.drawImage(imFont,Xpos-drawx,Ypos-drawy,0);

				Xpos += iCharSpacingX-CharLFID;
			}
			else
			{
				Xpos += iSpaceSize;
			}

			if (bLow)
				{Ypos-=2;bLow=false;}

			CharLFID=0;
		}

	}



	public void printValue(Graphics grfx,int Xpos,int Ypos,int value,int alignement)
	{
		int posx=0,posy=0;
		int copy=value;
		// Estimates the width as one glyph plus one spacing for each further digit, so 345
		// measures iCharSizeX + 2*iCharSpacingX, then aligns the number the same way print does.
		int iSize=iCharSizeX;
		while (copy>9)
		{copy/=10;iSize+=iCharSpacingX;}
		if( (alignement & Graphics.RIGHT)   != 0){  posx = SCREENWIDTH  - iSize;	}
		if( (alignement & Graphics.BOTTOM)  != 0){  posy = SCREENHEIGHT - iCharSizeY;	}
		if( (alignement & Graphics.VCENTER) != 0){  posx = (SCREENWIDTH  - iSize)>>1;}
		if( (alignement & Graphics.HCENTER) != 0){  posy = (SCREENHEIGHT - iCharSizeY)>>1;}
		cheatPrint(grfx,posx+Xpos,posy+Ypos,value+"");
	}

	public void printValue(Graphics grfx,int x,int y,int nb){

		 print(grfx,x,y,nb+"");
	 } 
	 
	 
}
