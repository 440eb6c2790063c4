/*
 * Tests the bitmap encoder's command line, where the array name is a second positional argument.
 * Each test writes images into a temporary folder and runs BitmapEncoder.main through run, which
 * loads it in a fresh class loader and captures System.out. The printed arrays are checked by
 * decoding them with ArduboyImage and comparing pixels with the source. Without a name the array
 * is called out. -af turns a GIF into one array per frame, and -v shows the decoded image.
 */
package com.garralix.arduboy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.madgag.gif.fmsware.AnimatedGifEncoder;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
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
		// The platform loader as parent makes this loader define BitmapEncoder anew from the class
		// path, with fresh static fields each run.
		try (URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader())) {
			Method main = loader.loadClass("com.garralix.arduboy.BitmapEncoder").getMethod("main", String[].class);
			System.setOut(new PrintStream(printed, true));
			main.invoke(null, (Object) args);
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	/** The printed C arrays by name. */
	static Map<String, int[]> arrays(String text) {
		Map<String, int[]> found = new LinkedHashMap<>();
		// For PROGMEM logo[] ={0x10, 0x02,} this gives logo -> [16, 2]; the empty entry after the
		// trailing comma is dropped and hex or decimal both decode.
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
		// Masks off alpha, so images of different types compare by colour alone.
		return Arrays.stream(rgb).map(c -> c & 0xFFFFFF).toArray();
	}

	static void assertDecodesTo(BufferedImage expected, int[] encoded) {
		assertArrayEquals(pixels(expected), pixels(new ArduboyImage(encoded).getBufferedImage()));
	}

	String png(BufferedImage img) throws Exception {
		File file = dir.resolve("image" + img.hashCode() + ".png").toFile();
		ImageIO.write(img, "png", file);
		return file.getPath();
	}

	@Test
	void imagePrintsShortestEncodingUnderItsName() throws Exception {
		BufferedImage img = pattern(16, 8, 1);
		String path = png(img);
		String out = run(path, "logo");
		int[] array = arrays(out).get("logo");
		assertDecodesTo(img, array);
		// The printed array must be as short as the best of the four encodings that the two flags
		// select.
		ArduboyImage image = new ArduboyImage(img);
		int shortest = Math.min(Math.min(image.getEncodedImage(false, false).length, image.getEncodedImage(false, true).length),
				Math.min(image.getEncodedImage(true, false).length, image.getEncodedImage(true, true).length));
		assertEquals(shortest, array.length);
		// Encoded is the chosen array's length, and 16x8 at one bit per pixel is 16 bytes.
		assertTrue(out.contains("// File: " + path + "\n// Size: 16x8px (16 bytes)\n// Encoded: " + array.length + " bytes\n// Ratio: " + (array.length / 16f) + "\n"));
		assertEquals(List.of("out"), List.copyOf(arrays(run(path)).keySet()));

		BufferedImage odd = pattern(16, 12, 6);
		// The 12-row image should decode as 16 rows: a whole 8-row page, with black rows below.
		BufferedImage padded = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		padded.getGraphics().drawImage(odd, 0, 0, null);
		assertDecodesTo(padded, arrays(run(png(odd), "odd")).get("odd"));

		// Odd width over two bands, where zigzag is the shortest encoding.
		BufferedImage stripes = new BufferedImage(15, 16, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 16; y++)
			for (int x = 0; x < 15; x++)
				stripes.setRGB(x, y, y % 8 < 4 ? 0xFFFFFF : 0);
		assertDecodesTo(stripes, arrays(run(png(stripes), "st")).get("st"));
	}

	@Test
	void allFramesEncodesEveryGifFrame() throws Exception {
		BufferedImage[] frames = { pattern(16, 8, 2), pattern(16, 8, 3), pattern(16, 8, 4) };
		String gif = dir.resolve("anim.gif").toString();
		AnimatedGifEncoder encoder = new AnimatedGifEncoder();
		encoder.start(gif);
		encoder.setDelay(100);
		for (BufferedImage frame : frames)
			encoder.addFrame(frame);
		encoder.finish();

		// -af names the frames walk_0 to walk_2 in GIF order; without it the GIF gives a single
		// array named out.
		String out = run(gif, "walk", "-af");
		Map<String, int[]> arrays = arrays(out);
		assertEquals(List.of("walk_0", "walk_1", "walk_2"), List.copyOf(arrays.keySet()));
		for (int i = 0; i < frames.length; i++)
			assertDecodesTo(frames[i], arrays.get("walk_" + i));
		assertTrue(out.contains("anim.gif (3 frames)\n// Size: 3x16x8px (48 bytes)"));
		assertEquals(List.of("out"), List.copyOf(arrays(run(gif)).keySet()));
	}

	@Test
	void viewShowsTheImageDecoded() throws Exception {
		BufferedImage img = pattern(16, 16, 5);
		run(png(img), "-v");
		// main returns with the window open; the first showing frame is the one -v opened,
		// disposed in finally so no window is left for later tests.
		JFrame frame = (JFrame) Arrays.stream(Frame.getFrames()).filter(Frame::isShowing).findFirst().orElseThrow();
		try {
			JLabel label = (JLabel) frame.getContentPane().getComponent(0);
			assertArrayEquals(pixels(img), pixels((BufferedImage) ((ImageIcon) label.getIcon()).getImage()));
		} finally {
			frame.dispose();
		}
	}

	@Test
	void mistakesPrintTheirLines() throws Exception {
		String big = run(png(pattern(130, 64, 6)));
		// 130 columns exceed the 128 limit and only these two lines are printed; 72 rows exceed 64
		// and again no array appears.
		assertEquals("Image size too big: 130x64 px\nMax size: 128x64 px\n", big);
		assertFalse(run(png(pattern(128, 72, 7))).contains("PROGMEM"));
		assertTrue(run("logo.png", "-x").startsWith("Syntax: java -jar encoder.jar image [array_name_prefix] [-options]"));
		// A name given after an option is refused with the syntax text, as is an empty argument
		// list.
		assertTrue(run("logo.png", "-v", "logo").startsWith("Syntax: "));
		assertTrue(run().startsWith("Syntax: "));
		assertTrue(run(dir.resolve("none.png").toString()).endsWith("Image not found: " + dir.resolve("none.png") + "\n"));
	}
}
