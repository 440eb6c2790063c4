/*
 * Stand-in for a sound device: a mixer that hands out a SourceDataLine for any PCM format. It has
 * no target lines and keeps no list of the lines it gave.
 */
package stubs.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

class StubMixer extends StubLine implements Mixer {

	private static final Mixer.Info INFO = new Mixer.Info("Sound stub", "garralix", "Stand-in for a sound device: saves what it plays to a WAV file", "1.0") {
	};
	private static final Line.Info SOURCE = new Line.Info(SourceDataLine.class);

	StubMixer() {
		super(new Line.Info(Mixer.class));
	}

	@Override
	public Mixer.Info getMixerInfo() {
		return INFO;
	}

	@Override
	public Line.Info[] getSourceLineInfo() {
		return new Line.Info[] { SOURCE };
	}

	@Override
	public Line.Info[] getTargetLineInfo() {
		return new Line.Info[0];
	}

	@Override
	public Line.Info[] getSourceLineInfo(Line.Info info) {
		return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
	}

	@Override
	public Line.Info[] getTargetLineInfo(Line.Info info) {
		return new Line.Info[0];
	}

	@Override
	public boolean isLineSupported(Line.Info info) {
		if (!info.getLineClass().isAssignableFrom(SourceDataLine.class))
			return false;
		if (info instanceof DataLine.Info)
			for (AudioFormat format : ((DataLine.Info) info).getFormats())
				if (!AudioFormat.Encoding.PCM_SIGNED.equals(format.getEncoding()) && !AudioFormat.Encoding.PCM_UNSIGNED.equals(format.getEncoding()))
					return false;
		return true;
	}

	/**
	 * Never throws LineUnavailableException, which a real mixer may throw when its lines are in
	 * use; each call gives a new, closed line.
	 */
	@Override
	public Line getLine(Line.Info info) throws LineUnavailableException {
		if (!isLineSupported(info))
			throw new IllegalArgumentException("Line not supported: " + info);
		return new StubSourceDataLine(info);
	}

	@Override
	public int getMaxLines(Line.Info info) {
		return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
	}

	@Override
	public Line[] getSourceLines() {
		return new Line[0];
	}

	@Override
	public Line[] getTargetLines() {
		return new Line[0];
	}

	@Override
	public void synchronize(Line[] lines, boolean maintainSync) {
		throw new IllegalArgumentException("Synchronization not supported");
	}

	@Override
	public void unsynchronize(Line[] lines) {
		throw new IllegalArgumentException("Synchronization not supported");
	}

	@Override
	public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
		return false;
	}
}
