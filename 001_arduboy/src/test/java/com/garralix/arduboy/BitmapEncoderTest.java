/*
 * Tests the bitmap encoder's command line end to end. Each test writes images into a temporary
 * folder and runs BitmapEncoder.main through run, which loads the encoder in a fresh class loader
 * and captures System.out. The test then checks the printed C arrays, the summary lines, the
 * sketch files or the view window. Arrays are checked by decoding them with ArduboyImage and
 * comparing pixels with the source image, so a test does not depend on which encoding the encoder
 * picked. Images come from pattern, which gives the same picture for the same seed.
 */
package com.garralix.arduboy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.madgag.gif.fmsware.AnimatedGifEncoder;

import java.awt.Frame;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BitmapEncoderTest {

	/**
	 * JUnit makes a fresh empty folder for each test; png, gif and the sketch folders all go
	 * inside it.
	 */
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
		// The parent is the platform loader, not the application loader, so BitmapEncoder and the
		// classes it uses are defined anew from these URLs and carry no static state from earlier
		// runs.
		try (URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader())) {
			Method main = loader.loadClass("com.garralix.arduboy.BitmapEncoder").getMethod("main", String[].class);
			// In this loader the encoder sits in a different runtime package from the test, so
			// without this a non-public BitmapEncoder class could not be invoked.
			main.setAccessible(true);
			// The real System.out was saved above and is put back in finally, even when main
			// throws.
			System.setOut(new PrintStream(printed, true));
			main.invoke(null, (Object) args);
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	/** The printed C arrays by name. */
	static Map<String, int[]> arrays(String text) {
		// LinkedHashMap keeps the arrays in printed order, which the frame-order checks rely on.
		Map<String, int[]> found = new LinkedHashMap<>();
		// For PROGMEM OUT[] ={0x10, 0x02,} this captures OUT and the values; Integer.decode reads
		// hex and decimal alike, and the empty entry after the trailing comma is dropped, giving
		// OUT -> [16, 2].
		Matcher m = Pattern.compile("PROGMEM (\\w+)\\[\\] =\\{([^}]*)\\}").matcher(text);
		while (m.find())
			found.put(m.group(1), Arrays.stream(m.group(2).split(",")).map(String::trim).filter(s -> !s.isEmpty()).mapToInt(Integer::decode).toArray());
		return found;
	}

	static BufferedImage pattern(int w, int h, long seed) {
		Random random = new Random(seed);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, random.nextInt(3) == 0 ? 0xFFFFFF : 0);
		return img;
	}

	static int[] pixels(BufferedImage img) {
		int[] rgb = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
		// Drops the alpha byte, so images of different types compare by colour alone.
		return Arrays.stream(rgb).map(c -> c & 0xFFFFFF).toArray();
	}

	static void assertDecodesTo(BufferedImage expected, int[] compressed) {
		assertArrayEquals(pixels(expected), pixels(new ArduboyImage(compressed).getBufferedImage()));
	}

	String png(BufferedImage img) throws Exception {
		File file = dir.resolve("image" + img.hashCode() + ".png").toFile();
		ImageIO.write(img, "png", file);
		return file.getPath();
	}

	/** The image as a 16-bit RGB PNG, which ImageIO reads back with a custom type. */
	String png16(BufferedImage img) throws Exception {
		ComponentColorModel model = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false, Transparency.OPAQUE, DataBuffer.TYPE_USHORT);
		BufferedImage deep = new BufferedImage(model, model.createCompatibleWritableRaster(img.getWidth(), img.getHeight()), false, null);
		deep.getGraphics().drawImage(img, 0, 0, null);
		return png(deep);
	}

	String gif(int delay, BufferedImage... frames) {
		// The file name is fixed, so a second call in one test overwrites the earlier GIF; delay
		// is in milliseconds per frame.
		String path = dir.resolve("anim.gif").toString();
		AnimatedGifEncoder encoder = new AnimatedGifEncoder();
		encoder.start(path);
		encoder.setDelay(delay);
		for (BufferedImage frame : frames)
			encoder.addFrame(frame);
		encoder.finish();
		return path;
	}

	String read(Path file) throws Exception {
		return Files.readString(file);
	}

	@Test
	void versionStopsBeforeAnyImage() throws Exception {
		// -ver prints only the version, even after an image path that does not exist.
		assertEquals("Compressor version: 2.0.0", run("-ver").trim());
		assertTrue(run("missing.png", "-ver").trim().matches("\\w+ version: 2\\.0\\.0"));
	}

	@Test
	void stillImagePrintsShortestEncodingAndSummary() throws Exception {
		BufferedImage img = pattern(16, 8, 1);
		String path = png(img);
		String out = run(path);
		int[] array = arrays(out).get("OUT");
		assertDecodesTo(img, array);
		ArduboyImage image = new ArduboyImage(img);
		// Builds all four encodings that the two flags select and expects the printed array to be
		// as short as the best of them.
		int shortest = Math.min(Math.min(image.getEncodedImage(false, false).length, image.getEncodedImage(false, true).length),
				Math.min(image.getEncodedImage(true, false).length, image.getEncodedImage(true, true).length));
		assertEquals(shortest, array.length);
		// 16x8 pixels at one bit each make 16 bytes; the ratio is the compressed length over 16,
		// printed as a float.
		assertTrue(out.contains("// File: " + path + "\n// Size: 16x8px (16 bytes)\n// Compressed: " + array.length + " bytes\n// Ratio: " + (array.length / 16f) + "\n"));

		BufferedImage odd = pattern(16, 12, 13);
		// A 16x12 image should decode as 16x16: the height rounds up to a whole 8-row page, and
		// the added rows are black like this zero-filled image.
		BufferedImage padded = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		padded.getGraphics().drawImage(odd, 0, 0, null);
		assertDecodesTo(padded, arrays(run(png(odd))).get("OUT"));
	}

	@Test
	void oddWidthAndOversizeImagesAreResizedFirst() throws Exception {
		// Width 15 rounds up to 16. 256x64 halves to fit 128 pixels of width: 128x32 / 8 = 512
		// bytes. 100x100 scales down to 64 rows: 64x64 / 8 = 512 bytes.
		assertTrue(run(png(pattern(15, 8, 2))).contains("// Size: 16x8px (16 bytes)"));
		assertTrue(run(png(pattern(256, 64, 3))).contains("// Size: 128x32px (512 bytes)"));
		assertTrue(run(png(pattern(100, 100, 4))).contains("// Size: 64x64px (512 bytes)"));
		assertTrue(run(png16(pattern(15, 8, 14))).contains("// Size: 16x8px (16 bytes)"));
	}

	@Test
	void animatedGifPrintsEveryFrameAndTheTable() throws Exception {
		BufferedImage[] frames = { pattern(16, 8, 5), pattern(16, 8, 6), pattern(16, 8, 7) };
		String gif = gif(50, frames);
		String out = run(gif);
		Map<String, int[]> arrays = arrays(out);
		assertEquals(List.of("OUT_0", "OUT_1", "OUT_2"), List.copyOf(arrays.keySet()));
		for (int i = 0; i < frames.length; i++)
			assertDecodesTo(frames[i], arrays.get("OUT_" + i));
		assertTrue(out.contains("const unsigned char *OUT[] = {\nOUT_0,\nOUT_1,\nOUT_2,\n};"));
		// Three frames of 16x8 at 16 bytes each make 48 bytes.
		assertTrue(out.contains("anim.gif (3 frames)\n// Size: 3x16x8px (48 bytes)"));
		// The upper-case .GIF name checks that the extension is matched regardless of case.
		Path upper = Files.copy(Path.of(gif), dir.resolve("Walk.GIF"));
		assertTrue(run(upper.toString()).contains("Walk.GIF (3 frames)"));
	}

	@Test
	void prefixNamesTheArrays() throws Exception {
		assertEquals(List.of("BALL"), List.copyOf(arrays(run(png(pattern(8, 8, 8)), "-anp", "BALL")).keySet()));
	}

	@Test
	void sketchGoesIntoItsFolderWithTheFrameRate() throws Exception {
		BufferedImage[] frames = { pattern(16, 8, 9), pattern(16, 8, 10) };
		String gif = gif(50, frames);
		// The .ino takes its name from the folder's last part, DOG.
		Path folder = dir.resolve("sketches/DOG");
		run(gif, "-gs", folder.toString(), "-anp", "DOG");
		String ino = read(folder.resolve("DOG.ino"));
		// A 50 ms frame delay gives 1000 / 50 = 20 frames per second.
		assertTrue(ino.contains("#define FRAME_RATE 20\n"));
		assertTrue(ino.contains("ardbitmap.drawCompressed(WIDTH / 2, HEIGHT / 2, DOG[counter % frames], WHITE, ALIGN_CENTER, MIRROR_NONE);"));
		String header = read(folder.resolve("bitmaps.h"));
		assertDecodesTo(frames[0], arrays(header).get("DOG_0"));
		assertDecodesTo(frames[1], arrays(header).get("DOG_1"));
		assertTrue(header.contains("const unsigned char *DOG[] = {\nDOG_0,\nDOG_1,\n};"));

		// -fr overrides the rate taken from the GIF; a GIF with zero delay falls back to 30.
		run(gif, "-gs", folder.toString(), "-fr", "15");
		assertTrue(read(folder.resolve("DOG.ino")).contains("#define FRAME_RATE 15\n"));
		run(gif(0, frames), "-gs", folder.toString());
		assertTrue(read(folder.resolve("DOG.ino")).contains("#define FRAME_RATE 30\n"));

		Path still = dir.resolve("BALL");
		// A single image still gets a sketch at 30 frames per second, which draws OUT_0 directly
		// rather than through a table.
		run(png(frames[0]), "-gs", still.toString());
		ino = read(still.resolve("BALL.ino"));
		assertTrue(ino.contains("#define FRAME_RATE 30\n") && ino.contains("HEIGHT / 2, OUT_0, WHITE"));
		assertDecodesTo(frames[0], arrays(read(still.resolve("bitmaps.h"))).get("OUT_0"));

		// Zero, 61 and a non-number are each refused with this one line as the whole output.
		for (String rate : new String[] { "0", "61", "fast" })
			assertEquals("Unsupported frame rate: " + rate + " (Supported values: 1 - 60)", run(gif, "-fr", rate).trim());
	}

	@Test
	void viewShowsTheFirstFrameDecoded() throws Exception {
		BufferedImage img = pattern(16, 16, 11);
		run(png(img), "-v");
		// main returns with the window still open; the first showing frame is the one -v opened,
		// and its label holds the decoded image.
		JFrame frame = (JFrame) Arrays.stream(Frame.getFrames()).filter(Frame::isShowing).findFirst().orElseThrow();
		try {
			JLabel label = (JLabel) frame.getContentPane().getComponent(0);
			assertArrayEquals(pixels(img), pixels((BufferedImage) ((ImageIcon) label.getIcon()).getImage()));
		} finally {
			frame.dispose();
		}
	}

	@Test
	void uncompressedPrintsRawPagesAndSketchDrawsThem() throws Exception {
		BufferedImage img = pattern(16, 16, 12);
		Path folder = dir.resolve("RAW");
		String out = run(png(img), "-u", "-gs", folder.toString());
		// -u prints the raw page bytes, 16 x 16 / 8 = 32, so the ratio is 1.0.
		int[] pages = new ArduboyImage(img).arduboyImage;
		assertArrayEquals(pages, arrays(out).get("OUT"));
		assertTrue(out.contains("// Size: 16x16px (32 bytes)\n// Compressed: 32 bytes\n// Ratio: 1.0"));
		assertArrayEquals(pages, arrays(read(folder.resolve("bitmaps.h"))).get("OUT_0"));
		assertTrue(read(folder.resolve("RAW.ino")).contains("\tarduboy.drawBitmap((WIDTH - 16) / 2, (HEIGHT - 16) / 2, OUT_0, 16, 16, WHITE);"));
	}

	@Test
	void mistakesPrintTheirLines() throws Exception {
		// The syntax text appears with no arguments and with an unknown option; for missing files
		// endsWith lets other lines come before the message.
		assertTrue(run().startsWith("Syntax: java -jar compressor.jar image [-options]"));
		assertTrue(run("dog.gif", "-x").startsWith("Syntax: "));
		assertEquals("No sketch folder", run("dog.gif", "-gs").trim());
		assertTrue(run(dir.resolve("none.png").toString()).endsWith("Image not found: " + dir.resolve("none.png") + "\n"));
		assertTrue(run(dir.resolve("none.gif").toString()).endsWith("Image not found: " + dir.resolve("none.gif") + "\n"));
	}
}
