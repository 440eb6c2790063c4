/*
 * Stand-in for a sound device: a SourceDataLine that keeps what is written to it from open to
 * close, and on close saves it as a WAV file in the format the line was opened with. The file is
 * the system property stub.sound.file, or stub-sound.wav in the working directory.
 */
package stubs.sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.SourceDataLine;

class StubSourceDataLine extends StubLine implements SourceDataLine {

	private static final int BUFFER_SIZE = 4096;

	private AudioFormat format = new AudioFormat(8000, 8, 1, false, false);
	private final ByteArrayOutputStream played = new ByteArrayOutputStream();
	private boolean running;

	StubSourceDataLine(Line.Info info) {
		super(info);
	}

	/**
	 * bufferSize is ignored: getBufferSize and available stay at 4096, while a real line's
	 * available falls as written data waits to play.
	 */
	@Override
	public void open(AudioFormat format, int bufferSize) {
		open(format);
	}

	@Override
	public void open(AudioFormat format) {
		this.format = format;
		played.reset();
		open();
	}

	@Override
	public int write(byte[] b, int off, int len) {
		if (!open)
			return 0;
		played.write(b, off, len);
		return len;
	}

	@Override
	public void close() {
		if (!open)
			return;
		super.close();
		running = false;
		byte[] data = played.toByteArray();
		File file = new File(System.getProperty("stub.sound.file", "stub-sound.wav"));
		try {
			AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, data.length / format.getFrameSize()), AudioFileFormat.Type.WAVE, file);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Returns at once, where a real line blocks until its queued data has played.
	 */
	@Override
	public void drain() {
	}

	@Override
	public void flush() {
	}

	@Override
	public void start() {
		running = true;
	}

	@Override
	public void stop() {
		running = false;
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public boolean isActive() {
		return running;
	}

	@Override
	public AudioFormat getFormat() {
		return format;
	}

	@Override
	public int getBufferSize() {
		return BUFFER_SIZE;
	}

	@Override
	public int available() {
		return BUFFER_SIZE;
	}

	@Override
	public int getFramePosition() {
		return (int) getLongFramePosition();
	}

	@Override
	public long getLongFramePosition() {
		return played.size() / format.getFrameSize();
	}

	@Override
	public long getMicrosecondPosition() {
		return (long) (getLongFramePosition() * 1000000L / format.getFrameRate());
	}

	@Override
	public float getLevel() {
		return AudioSystem.NOT_SPECIFIED;
	}
}
