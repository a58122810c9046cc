package com.bradelor.bundle.event;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.sound.midi.Instrument;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Synthesizer;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bradelor.utils.html.Select;

/**
 * Plays audio clips from the sounds directory and simple MIDI beeps
 */
public class SimpleAudioPlayer implements LineListener
{
	private static final Log m_logger = LogFactory.getLog(SimpleAudioPlayer.class);

	private static final String AUDIO_FILES_DIR = "./sounds";
	private static final String WAVE_EXT = ".wav";
	private static final String AU_EXT = ".au";
	
	private static SimpleAudioPlayer m_instance = null;
	
	private MidiChannel m_channel = null;

	/**
	 * Opens the default synthesizer and picks the MIDI channel used for beeps
	 */
	private SimpleAudioPlayer()
	{
		try
		{
			Synthesizer syn = MidiSystem.getSynthesizer();
			syn.open();
			
			Soundbank sb = syn.getDefaultSoundbank();
			if (sb != null)
			{
				Instrument[] instruments = syn.getDefaultSoundbank().getInstruments();
				syn.loadInstrument(instruments[0]);
				
				syn.getVoiceStatus();
			}
			
			MidiChannel[] chans = syn.getChannels();
			if (chans[4] != null) m_channel = chans[4];
		}
		catch (MidiUnavailableException e)
		{
		}
	}
	
	/**
	 * Gets an instance of the audio player
	 * 
	 * @return SimpleAudioPlayer
	 */
	public static synchronized SimpleAudioPlayer getInstance()
	{
		if (m_instance == null)
		{
			m_instance = new SimpleAudioPlayer();
		}
		
		return m_instance;
	}

	/**
	 * Gets a list of audio files in the audio directory
	 * @return List of files
	 */
	public List getAudioFiles()
	{
		List list = new ArrayList();
		
		File soundsdir = new File(AUDIO_FILES_DIR);
		if (! soundsdir.exists()) soundsdir.mkdirs();
		
		File[] files = soundsdir.listFiles();
		if ((files != null) && (files.length > 0))
		{
			for (int i = 0; i < files.length; i++) 
			{
				if ((files[i].getName().endsWith(WAVE_EXT)) || (files[i].getName().endsWith(AU_EXT)))
				{
					list.add(files[i].getName());
				}
			}
		}
				
		return list;
	}
	
	/**
	 * Plays the spcified auido clips
	 * @param filename clip name in audio directory
	 */
	public void play(String filename)
	{
		Clip clip = null;
		AudioInputStream in = null;
		
		try
		{
			File file = new File(AUDIO_FILES_DIR, filename);
			if (file.exists())
			{
				// Get a sound clip resource.
				in = AudioSystem.getAudioInputStream(file);

				// Open audio clip and load samples from the audio input stream.
				DataLine.Info info = new DataLine.Info(Clip.class, in.getFormat());
				clip = (Clip) AudioSystem.getLine(info);
				clip.addLineListener(this);
				clip.open(in);
				clip.start();
			}
		}
		catch (Exception e)
		{
			m_logger.fatal("Failed to play audio clip", e);
		}
		finally
		{
			// The clip holds its samples once opened, so the file is closed either way.
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}
	
	/**
	 * Simple beep
	 */
	public void playBeep()
	{
		try
		{
			if (m_channel != null)
			{
				m_channel.noteOn(81, 127);
				m_channel.noteOff(81);
			}
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Builds a select box listing the available audio files
	 */
	public Select getAudioFileSelect(String name, String curVal)
	{
		Object[] curVals = null;
		if (curVal != null)
		{
			curVals = new Object[1];
			curVals[0] = curVal;
		}
		
		List files = getAudioFiles();
		String[] vals = new String[files.size()];
		
		int count = 0;
		Iterator iter = files.iterator();
		while (iter.hasNext())
		{
			String filename = (String) iter.next();
			vals[count] = filename;
			count++;
		}
		
		Select sel = new Select(name, false, curVals, vals);
		return sel;
	}
	
	/**
	 * Closes a clip once it has stopped playing
	 * @see javax.sound.sampled.LineListener#update(javax.sound.sampled.LineEvent)
	 */
	public void update(LineEvent event)
	{
		LineEvent.Type soundEvt = event.getType();
		if (soundEvt.equals(LineEvent.Type.STOP))
		{
			Clip clip = (Clip) event.getSource();
			if (clip != null) clip.close();
		}
	}
}
