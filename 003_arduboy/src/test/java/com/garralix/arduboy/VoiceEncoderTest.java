/*
 * Tests the voice encoder's command line and its playback. wav builds synthetic 8-bit voices in a
 * temporary folder. run calls VoiceEncoder.main in a fresh class loader and captures what it
 * prints, and stream parses the first printed array back into bytes. The checks cover the stream
 * header, the length for each quality, the pitch of each frame, error lines, the files of a
 * generated sketch and what was played. The playing tests set the system property stub.sound.file,
 * where the stubs' SourceDataLine saves everything written to it once it is closed.
 */
package com.garralix.arduboy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VoiceEncoderTest {

	/** 4000 samples: 22 whole frames, a partial one and the silent frame of the last read. */
	static final int FRAMES = 24;

	@TempDir
	Path dir;

	/** Runs main in a class loader of its own, so that its static options start afresh, and returns what it printed. */
	static String run(String... args) throws Exception {
		String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
		URL[] urls = new URL[path.length];
		for (int i = 0; i < path.length; i++)
			urls[i] = new File(path[i]).toURI().toURL();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The platform loader as parent makes VoiceEncoder load afresh from the class path each
		// run.
		try (URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader())) {
			Method main = loader.loadClass("com.garralix.arduboy.VoiceEncoder").getMethod("main", String[].class);
			System.setOut(new PrintStream(printed, true));
			main.invoke(null, (Object) args);
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	/** The bytes of the first printed C array. */
	static byte[] stream(String text) {
		Matcher m = Pattern.compile("PROGMEM \\w+\\[\\] =\\{([^}]*)\\}").matcher(text);
		assertTrue(m.find(), text);
		// The (byte) cast keeps the low 8 bits, so values above 127 come back negative and readers
		// mask them with 0xFF.
		String[] values = m.group(1).trim().split("\\s*,\\s*");
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			bytes[i] = (byte) (int) Integer.decode(values[i]);
		return bytes;
	}

	/** A 120 Hz voiced sound of 4000 samples, written as a WAV of the given format. */
	String wav(float rate, int bits, int channels) throws Exception {
		return wav(rate, bits, channels, 120, 0, 4000);
	}

	/** A voiced sound at hz, its amplitude falling by e every fade samples (0: steady), written as a WAV. */
	String wav(float rate, int bits, int channels, double hz, double fade, int samples) throws Exception {
		// Only the first byte of each sample frame is filled, so 16-bit or stereo files hold zeros
		// in their other bytes; those files only serve the format errors.
		int frameSize = bits / 8 * channels;
		byte[] data = new byte[samples * frameSize];
		for (int i = 0; i < samples; i++) {
			double v = 0;
			for (int k = 1; k < 6; k++)
				v += Math.sin(2 * Math.PI * hz * k * i / 8000.0) / k;
			data[i * frameSize] = (byte) (127 + v * 50 * (fade > 0 ? Math.exp(-i / fade) : 1));
		}
		// Rate, bits, channels and sample count go into the name, so the WAVs within one test do
		// not overwrite each other.
		File file = dir.resolve("voice" + (int) rate + "_" + bits + "_" + channels + "_" + samples + ".wav").toFile();
		// Signed only above 8 bits, so 8-bit files are PCM_UNSIGNED, the encoding the encoder
		// accepts.
		AudioFormat format = new AudioFormat(rate, bits, channels, bits > 8, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, samples), AudioFileFormat.Type.WAVE, file);
		return file.getPath();
	}

	@Test
	void versionStopsBeforeAnyAudio() throws Exception {
		assertEquals("Vocoder version: 0.1", run("-ver").trim());
		assertEquals("Vocoder version: 0.1", run("missing.wav", "-ver").trim());
	}

	@Test
	void voiceBecomesAnLpcStreamWithTheQualityInItsHeader() throws Exception {
		String path = wav(8000, 8, 1);
		// The quality is appended to the -anp name, giving hello_q6.
		String out = run(path, "-q", "6", "-anp", "hello");
		byte[] cod = stream(out);
		assertTrue(out.contains("const unsigned char PROGMEM hello_q6[] ={"));
		// The frame count is 12 bits, from cod[0] and the low nibble of cod[1]; the high nibble of
		// cod[1] holds the quality.
		assertEquals(FRAMES, (cod[0] & 0xFF) | (cod[1] & 0x0F) << 8);
		assertEquals(6, (cod[1] >> 4) & 0x0F);
		// Each frame takes 2 + quality bytes: 2 + 24 * 8 = 194 at quality 6, and 2 + 24 * 2 = 50
		// at quality 0.
		assertEquals(2 + FRAMES * (2 + 6), cod.length);
		assertTrue(out.contains("\n//File: " + path + "\n//Time: " + (int) (FRAMES * LPC10.PERIOD * 1000f) + " ms\n//Size: " + cod.length + " bytes\n//Quality: 6\n"));

		out = run(path, "-q", "0");
		// Without -anp the name is audio.
		assertTrue(out.contains("PROGMEM audio_q0[]"));
		assertEquals(2 + FRAMES * 2, stream(out).length);

		// A fading voice of a 140-sample period: each of its four frames keeps that pitch.
		byte[] fading = stream(run(wav(8000, 8, 1, 8000 / 140.0, 600, 720)));
		for (int i = 0; i < 4; i++)
			assertEquals(140, (fading[2 + i * 6] & 0xFF) + 20, 5, "frame " + i);
	}

	@Test
	void wrongFormatsAndQualitiesPrintTheirErrors() throws Exception {
		String[][] cases = {
				{ wav(11025, 8, 1), "Error: Sample rate must be 8000 Hz" },
				{ wav(8000, 8, 2), "Error: Audio must be mono" },
				{ wav(8000, 16, 1), "Error: Encoding must be PCM_UNSIGNED" } };
		for (String[] c : cases) {
			String out = run(c[0]);
			// Each wrong format ends the output with its error line and prints no array.
			assertTrue(out.endsWith("\n" + c[1] + "\n"), out);
			assertFalse(out.contains("PROGMEM"));
		}
		for (String quality : new String[] { "11", "-1", "high" })
			assertEquals("Unsupported quality: " + quality + " (Supported values: 0 - 10)", run("voice.wav", "-q", quality).trim());
		Path text = Files.writeString(dir.resolve("notes.wav"), "not audio");
		// A file that is not audio gives a single error line naming the path.
		assertEquals("Error with audio: " + text, run(text.toString()).trim());
	}

	@Test
	void sketchAndPlayerLibraryGoIntoTheFolder() throws Exception {
		Path folder = dir.resolve("sketches/VOICE");
		String out = run(wav(8000, 8, 1), "-gs", folder.toString());
		try (var files = Files.list(folder)) {
			// The folder holds VOICE.ino, voices.h and the two player library files.
			assertEquals(4, files.count());
		}
		String ino = Files.readString(folder.resolve("VOICE.ino"));
		assertTrue(ino.contains("#include \"ArdVoicelib.h\"\n#include \"voices.h\"\n"));
		// audio_q4 comes from the default name and the default quality 4.
		assertTrue(ino.contains("\tardvoice.playVoice(audio_q4);\n"));
		assertArrayEquals(stream(out), stream(Files.readString(folder.resolve("voices.h"))));
		for (String library : new String[] { "ArdVoicelib.h", "ArdVoicelib.cpp" })
			assertArrayEquals(getClass().getResourceAsStream("/" + library).readAllBytes(), Files.readAllBytes(folder.resolve(library)));
	}

	@Test
	void playingSendsTheDecodedVoiceToTheSoundDevice() throws Exception {
		Path played = dir.resolve("played.wav");
		System.setProperty("stub.sound.file", played.toString());
		byte[] cod = stream(run(wav(8000, 8, 1), "-v"));

		AudioInputStream sound = AudioSystem.getAudioInputStream(played.toFile());
		AudioFormat format = sound.getFormat();
		assertEquals(AudioFormat.Encoding.PCM_UNSIGNED, format.getEncoding());
		assertEquals(8000f, format.getSampleRate());
		assertEquals(8, format.getSampleSizeInBits());
		assertEquals(1, format.getChannels());
		byte[] samples = sound.readAllBytes();
		// The played sound holds every frame of the stream, LPC10.SAMPLES bytes each.
		assertEquals(FRAMES * LPC10.SAMPLES, samples.length);

		Vector<LPC10> decoded = VoiceUtils.decodify(cod);
		int voiced = 0;
		for (int i = 0; i < decoded.size(); i++)
			if (decoded.get(i).pitchPeriod != 0) {
				voiced++;
				assertArrayEquals(decoded.get(i).getPCMVocoder(), Arrays.copyOfRange(samples, i * LPC10.SAMPLES, (i + 1) * LPC10.SAMPLES));
			}
		assertTrue(voiced > FRAMES / 2);
	}

	@Test
	void pcmVoicePlaysTheFileAsItIs() throws Exception {
		Path played = dir.resolve("pcm.wav");
		System.setProperty("stub.sound.file", played.toString());
		File wav = new File(wav(8000, 8, 1));
		// Called directly, so the saved WAV must match the source file in both format and bytes.
		VoiceUtils.playPCMVoice(wav);
		AudioInputStream original = AudioSystem.getAudioInputStream(wav);
		AudioInputStream sound = AudioSystem.getAudioInputStream(played.toFile());
		assertTrue(sound.getFormat().matches(original.getFormat()));
		assertArrayEquals(original.readAllBytes(), sound.readAllBytes());
	}
}
