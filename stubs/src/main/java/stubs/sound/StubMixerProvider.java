/*
 * Stand-in for a sound device: hands Java Sound one mixer, whose lines save what they play to a
 * WAV file instead of sounding it.
 */
package stubs.sound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class StubMixerProvider extends MixerProvider {

	private static final StubMixer MIXER = new StubMixer();

	@Override
	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { MIXER.getMixerInfo() };
	}

	@Override
	public Mixer getMixer(Mixer.Info info) {
		if (info == null || info.equals(MIXER.getMixerInfo()))
			return MIXER;
		throw new IllegalArgumentException("Mixer not supported: " + info);
	}
}
