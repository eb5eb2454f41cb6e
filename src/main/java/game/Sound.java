package game;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Holds up to 7 preloaded players, one per slot index, shared under GameScreen's music setting.
 */
public class Sound {

	public Sound(GameScreen gs)
	{
		_gs=gs;
		_sp = new Player[_nbFiles];
		_in = new InputStream[_nbFiles];	
	}
	
	int _curMusic=0;

	InputStream[] _in=null;
	final static byte _nbFiles=7;
	Player[] _sp=null;

	GameScreen _gs;

	void Free_Music()
	{
		// Closes the players, releasing their resources, and drops them.
		for (byte b=0;b!=_nbFiles;b++)
		{if (_sp[b]!=null) _sp[b].close();_sp[b]=null;}
		System.gc();
	}

	void Load(String file,boolean midi,boolean loop,int nb)
	{
		try
		{
			_in[nb]=this.getClass().getResourceAsStream(file);

			if (midi)
				_sp[nb] = Manager.createPlayer(_in[nb],"audio/midi");
			else
				_sp[nb] = Manager.createPlayer(_in[nb],"audio/x-wav");

			_sp[nb].realize();

			// -1 loops without end.
			if (loop)
				_sp[nb].setLoopCount(-1);
			else
				_sp[nb].setLoopCount(1);

			_sp[nb].prefetch();
		} catch (MediaException e) {
		} catch (IOException e) {}
	}

	void Start_Music(int nb)
	{		
		// With the music off, both start and stop do nothing.
		if (_gs._isMusic == GameScreen.MUSIC_OFF)	return;
		
		// Only one player may play at a time: a start request is ignored while any slot is
		// playing.
		for (byte b=0;b!=_nbFiles;b++)
		{
			if (_sp[b] != null)
			{
				if (_sp[b].getState() == Player.STARTED)
					return;
			}
		}

		// The emulator closes a MIDI player at its end, and starting it again throws.
		try
		{
			if (_sp[nb] !=null)
				_sp[nb].start();
		}catch (MediaException e) {}
		catch (IllegalStateException e) {}
	}

	void Stop_Music(int nb)
	{
		if (_gs._isMusic == GameScreen.MUSIC_OFF)	return;
		try
		{
			if (_sp[nb] !=null)
			{
				_sp[nb].stop();
			}
		}catch (MediaException e) {}
	}


	
}
