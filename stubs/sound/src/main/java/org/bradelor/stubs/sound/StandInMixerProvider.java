/*
 * Stand-in for the sound card, which this machine lacks: a Java Sound mixer provider, found on the
 * JVM class path through META-INF/services, whose one mixer hands out clips that take the audio,
 * record what was played and report it on standard output instead of sounding it.
 */
package org.bradelor.stubs.sound;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Offers the stand-in mixer and keeps the record of every clip started on it.
 */
public class StandInMixerProvider extends MixerProvider {

	private static final List<Played> PLAYED = new ArrayList<Played>();

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { StandInMixer.INFO };
	}

	public Mixer getMixer(Mixer.Info info) {
		if (StandInMixer.INFO.equals(info)) {
			return StandInMixer.INSTANCE;
		}
		throw new IllegalArgumentException("Mixer not supported: " + info);
	}

	/**
	 * What was played so far, oldest first.
	 */
	public static synchronized List<Played> getPlayed() {
		return new ArrayList<Played>(PLAYED);
	}

	public static synchronized void clearPlayed() {
		PLAYED.clear();
	}

	static synchronized void record(Played played) {
		PLAYED.add(played);
		System.out.println("Sound stand-in played " + played);
	}
}
