/*
 * Stand-in for the sound card: one record of audio that a stand-in clip was started with.
 */
package org.bradelor.stubs.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

/**
 * The format, length and sample data of one played clip.
 */
public class Played {

	private final AudioFormat m_format;
	private final byte[] m_data;

	Played(AudioFormat format, byte[] data) {
		m_format = format;
		m_data = data.clone();
	}

	public AudioFormat getFormat() {
		return m_format;
	}

	/**
	 * The sample data, without any file header.
	 */
	public byte[] getData() {
		return m_data.clone();
	}

	public long getFrameLength() {
		return m_format.getFrameSize() > 0 ? m_data.length / m_format.getFrameSize() : AudioSystem.NOT_SPECIFIED;
	}

	public String toString() {
		return getFrameLength() + " frames of " + m_format;
	}
}
