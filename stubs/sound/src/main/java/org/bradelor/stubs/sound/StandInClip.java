/*
 * Stand-in for the sound card: a clip that takes the audio it is opened with and, when started,
 * records it as played and reports START and STOP at once to its listeners.
 */
package org.bradelor.stubs.sound;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;

/**
 * One clip of the stand-in mixer.
 */
public class StandInClip implements Clip {

	private final List<LineListener> m_listeners = new ArrayList<LineListener>();
	private AudioFormat m_format = null;
	private byte[] m_data = null;
	private int m_position = 0;

	public void open(AudioFormat format, byte[] data, int offset, int bufferSize)
			throws LineUnavailableException {
		if (m_data != null) {
			throw new IllegalStateException("Clip is already open");
		}
		m_format = format;
		m_data = new byte[bufferSize];
		System.arraycopy(data, offset, m_data, 0, bufferSize);
		m_position = 0;
		notify(LineEvent.Type.OPEN);
	}

	public void open(AudioInputStream stream) throws LineUnavailableException, IOException {
		byte[] data = stream.readAllBytes();
		open(stream.getFormat(), data, 0, data.length);
	}

	public void open() throws LineUnavailableException {
		throw new IllegalArgumentException("A clip is opened with its audio");
	}

	/**
	 * Records the audio from the current position to the end as played, then leaves the position
	 * at the end.
	 */
	public void start() {
		if (m_data == null) {
			return;
		}
		int from = m_position * frameSize();
		byte[] rest = new byte[m_data.length - from];
		System.arraycopy(m_data, from, rest, 0, rest.length);
		notify(LineEvent.Type.START);
		StandInMixerProvider.record(new Played(m_format, rest));
		m_position = getFrameLength();
		notify(LineEvent.Type.STOP);
	}

	public void loop(int count) {
		// The count is ignored and the audio is recorded once, whereas a Java Sound clip plays the
		// loop that many extra times.
		start();
	}

	/**
	 * Does nothing, unlike a Java Sound clip, which halts playback that is in progress.
	 */
	public void stop() {
	}

	public void drain() {
	}

	public void flush() {
	}

	public void close() {
		if (m_data != null) {
			m_data = null;
			notify(LineEvent.Type.CLOSE);
		}
	}

	private int frameSize() {
		return m_format.getFrameSize() > 0 ? m_format.getFrameSize() : 1;
	}

	private void notify(LineEvent.Type type) {
		List<LineListener> listeners;
		synchronized (m_listeners) {
			listeners = new ArrayList<LineListener>(m_listeners);
		}
		LineEvent event = new LineEvent(this, type, m_position);
		for (LineListener l : listeners) {
			l.update(event);
		}
	}

	public boolean isOpen() {
		return m_data != null;
	}

	public boolean isRunning() {
		// Always false, whereas a Java Sound clip reports true while it is playing.
		return false;
	}

	public boolean isActive() {
		return false;
	}

	public AudioFormat getFormat() {
		return m_format;
	}

	public int getBufferSize() {
		return m_data != null ? m_data.length : 0;
	}

	public int available() {
		return 0;
	}

	public int getFrameLength() {
		return m_data != null ? m_data.length / frameSize() : AudioSystem.NOT_SPECIFIED;
	}

	public long getMicrosecondLength() {
		return m_data != null ? (long) (getFrameLength() * 1000000L / m_format.getFrameRate())
				: AudioSystem.NOT_SPECIFIED;
	}

	public int getFramePosition() {
		return m_position;
	}

	public long getLongFramePosition() {
		return m_position;
	}

	public long getMicrosecondPosition() {
		return m_format != null ? (long) (m_position * 1000000L / m_format.getFrameRate()) : 0;
	}

	public void setFramePosition(int frames) {
		m_position = frames;
	}

	public void setMicrosecondPosition(long microseconds) {
		m_position = (int) (microseconds * m_format.getFrameRate() / 1000000L);
	}

	public void setLoopPoints(int start, int end) {
	}

	public float getLevel() {
		return AudioSystem.NOT_SPECIFIED;
	}

	public javax.sound.sampled.Line.Info getLineInfo() {
		return new DataLine.Info(Clip.class, m_format);
	}

	public Control[] getControls() {
		return new Control[0];
	}

	public boolean isControlSupported(Control.Type control) {
		return false;
	}

	public Control getControl(Control.Type control) {
		throw new IllegalArgumentException("Control not supported: " + control);
	}

	public void addLineListener(LineListener listener) {
		synchronized (m_listeners) {
			m_listeners.add(listener);
		}
	}

	public void removeLineListener(LineListener listener) {
		synchronized (m_listeners) {
			m_listeners.remove(listener);
		}
	}
}
