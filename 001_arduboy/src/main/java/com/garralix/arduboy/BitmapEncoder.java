/*
 * Command-line tool that turns a still image or each frame of a GIF into Arduboy bitmap data,
 * printed as C arrays and optionally written out as a sketch. main parses options into static
 * fields, reads the image and passes each frame to compressBufferedImage, which shrinks it to fit
 * the 128x64 screen, encodes it four ways with ArduboyImage and keeps the shortest, or the raw
 * page bytes with -u. main then rebuilds the first frame for the preview and size figures and,
 * with -gs, writes the .ino and bitmaps.h files. frameWidth and frameHeight are overwritten by
 * every compressBufferedImage call, so main sees the last frame's size.
 */
package com.garralix.arduboy;

import com.madgag.gif.fmsware.GifDecoder;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

class BitmapEncoder {

	static final String VERSION = "2.0.0";
	/**
	 * Screen size, used as the upper bound when resizing frames.
	 */
	private static final int			ARDUBOY_WIDTH	= 128;
	private static final int			ARDUBOY_HEIGHT	= 64;

	private static String imagePath;
	private static String sketchFolder = null;
	private static String sketchName = null;
	/**
	 * Set by -gs; sketch files are written only then.
	 */
	private static boolean writeFile = false;
	/**
	 * Prefix for every array name; frame i is named prefix_i.
	 */
	private static String arrayName = "OUT";
	public static boolean showImage = false;
	/**
	 * 0 means no -fr was given, so the GIF's own timing is used.
	 */
	public static int forcedFrameRate = 0;
	/**
	 * Cleared by -u to emit raw page bytes instead of the shortest encoding.
	 */
	public static boolean compress = true;
	// Size of the last frame after any resize, which raw (-u) data needs to be read back.
	private static int frameWidth, frameHeight;

	public static void main(String[] args) {

		boolean error = false;

		if (args.length >= 1) {
			// As the first argument -ver prints the version instead of being taken as the image
			// path.
			if ("-ver".compareToIgnoreCase(args[0])==0) {
				System.out.println("Compressor version: "+VERSION);
				return;
			}
			imagePath = args[0];
			// Options are case-insensitive; those with a value advance i past it, and any unknown
			// word sets error so the usage text is printed.
			for (int i = 1; i < args.length; i++) {
				if("-v".compareToIgnoreCase(args[i]) == 0) 
					showImage = true;
				else if("-gs".compareToIgnoreCase(args[i]) == 0) {
					//
					// sketch folder
					//
					i++;
					writeFile = true;
					if (i >= args.length) {
						System.out.println("No sketch folder");
						return;
					}
					sketchFolder = args[i];
				}
				else if("-anp".compareToIgnoreCase(args[i]) == 0) {
					//
					// array name prefix
					//
					i++;
					// A missing value leaves the prefix null.
					arrayName = (i < args.length ? args[i] : null);
				}				
				else if("-fr".compareToIgnoreCase(args[i]) == 0) {
					//
					// frame rate
					//
					i++;
					try {
						// A missing value gives 0, which the range check below rejects; a
						// non-number is rejected here.
						forcedFrameRate = (i < args.length ? Integer.parseInt(args[i]) : 0);
					} catch (Exception e) {
						System.out.println("Unsupported frame rate: " + args[i] + " (Supported values: 1 - 60)");
						return;
					}
					if (forcedFrameRate < 1 || forcedFrameRate > 60) {
						System.out.println("Unsupported frame rate: " + (i < args.length ? args[i] : "") + " (Supported values: 1 - 60)");
						return;
					}
				}
				else if("-u".compareToIgnoreCase(args[i]) == 0) {
					//
					// uncompressed
					//
					compress = false;
				}else if ("-ver".compareToIgnoreCase(args[i])==0) {
					System.out.println("Encoder version: "+VERSION);
					return;
				} else
					error = true;
					
			}
		} else
			error = true;

		if (error) {
			System.out.println("Syntax: java -jar compressor.jar image [-options]");
			System.out.println("\n-options:");
			System.out.println("\t-gs SKETCH_FOLDER\tGenerate sketch code");
			System.out.println("\t-fr VALUE\t\tChange frame rate (only animated gifs)");
			System.out.println("\t-v\t\t\tView compressed image");
			System.out.println("\t-anp PREFIX\t\tArray name prefix");
			System.out.println("\t-u\t\t\tUncompressed output");
			System.out.println("\t-ver\t\t\tShow encoder version");
			System.out.println("\n-examples:");
			System.out.println("\tjava -jar compressor.jar dog.gif -gs DOG -fr 15");
			System.out.println("\tjava -jar compressor.jar dance.png -v");
			return;
		}

		int noi = 1;
		ImageReader reader = null;
		BufferedImage img = null;
		GifDecoder decoder = new GifDecoder();
		try {
			// Files not ending in .gif are read as one frame by ImageIO, which returns null when
			// no reader accepts the file.
			if (!imagePath.endsWith(".gif") && !imagePath.endsWith(".GIF")) img =  ImageIO.read(new File(imagePath));
            else {
            	try {
					// The decoder's read(String) lower-cases the path, so the file is opened here.
					decoder.read(new FileInputStream(imagePath));
				} catch (Exception e1) {
					// A failed GIF read is only reported; the count and frame 0 are then taken
					// from the decoder as it is, and a null frame ends the run below.
					System.out.println("Exception reading " + e1);
				}
            	noi= decoder.getFrameCount();
            	img = decoder.getFrame(0);
            }

		} catch (IOException e) {
			// A missing file prints this and then the not-found message below, since img stays
			// null.
			System.out.println("Error: image not found: " + imagePath);
		}

		if (img == null) {
			System.out.println("Image not found: " + imagePath);
			return;
		}

		// Compressed frames
		Vector<int[]> compArray = new Vector<int[]>();
		// The printed name gets the _0 suffix only for animations.
		int[] comp = compressBufferedImage(img, (noi>1)?(arrayName+"_0"):arrayName);
		compArray.add(comp);
		int compSize = comp.length;

			if (noi > 1) {
				//
				// Remaining frames
				//
				for (int i = 1; i < noi; i++) {
					try {
						img = decoder.getFrame(i);
					} catch (Exception e) {
						// When a frame cannot be fetched, img still holds the previous frame,
						// which is then compressed again under this index.
						e.printStackTrace();
					}
					compArray.add(compressBufferedImage(img, arrayName + "_" + i));
					// compSize sums every frame's output for the size report.
					compSize += compArray.get(i).length;

				}
			}

		if (noi > 1) {
			// Pointer table of all frames, so C code can pick a frame by index.
			System.out.println("\nconst unsigned char *" + arrayName + "[] = {");
			for (int i = 0; i < noi; i++)
				System.out.println(arrayName + "_" + i + ",");
			System.out.println("};");
		}

		// Preview and size figures come from decoding the first frame's compressed data, so -v
		// shows the round-trip result. With -u they read the first frame's raw data.
		ArduboyImage finalImage = compress ? new ArduboyImage(comp) : new ArduboyImage(frameWidth, frameHeight, comp);

		if (showImage)
			ArduboyUtils.displayImage(finalImage.getBufferedImage());

		System.out.println("\n// File: " + imagePath + ((noi > 1) ? (" (" + noi + " frames)") : ""));
		// Assumes each frame has the first frame's size: 3 frames of 128x64 give 3 * 128 * 8 =
		// 3072 bytes.
		int totalOriginalSize = noi * finalImage.imageWidth * ((finalImage.imageHeight / 8));
		System.out.println("// Size: " + ((noi > 1) ? (noi + "x") : "") + finalImage.imageWidth + "x" + finalImage.imageHeight + "px (" + (totalOriginalSize) + " bytes)");
		System.out.println("// Compressed: " + compSize + " bytes");
		// A ratio below 1 means the output is smaller than the raw pages.
		System.out.println("// Ratio: " + ((float) compSize / (totalOriginalSize)));
		int frameRate = 30;
		// Turns the second frame's delay into a rate, e.g. 50 gives 20; a delay of 0 keeps 30. -fr
		// overrides it.
		if (noi > 1) frameRate = (forcedFrameRate > 0) ? forcedFrameRate : (decoder.getDelay(1) > 0 ? 1000 / decoder.getDelay(1) : frameRate);

		if (writeFile) {
			//
			// Write
			//
			File dir = new File(sketchFolder);
			// mkdirs creates the sketch folder and any missing parents; the sketch name is the
			// folder's last name component.
			dir.mkdirs();
			sketchName = (dir != null ? dir.getName() : null);

			//
			// Write the main file
			//
			Writer writer = null;
			try {
				// The .ino is named after its folder, e.g. folder DOG gives DOG/DOG.ino.
				writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(sketchFolder + File.separator + sketchName + ".ino"), "utf-8"));
				writer.write("#include <Arduboy2.h>\n");
				writer.write("#include \"bitmaps.h\"\n\n");
				writer.write("#define FRAME_RATE " + frameRate + "\n\n");
				if (noi > 1) writer.write("#define ARRAY_LEN(a) (sizeof(a) / sizeof((a)[0]))\n\n");
				writer.write("// make an instance of the Arduboy2 class used for many functions\n");
				writer.write("Arduboy2 arduboy;\n\n");
				// Defined before ArdBitmap.h is included so the header sees the macro when it is
				// processed.
				writer.write("#define ARDBITMAP_SBUF arduboy.getBuffer()\n");
				writer.write("#include <ArdBitmap.h>\n");
				writer.write("ArdBitmap<WIDTH, HEIGHT> ardbitmap;\n\n");				
				// frames is the pointer table's element count, which counter % frames cycles
				// through, one image per displayed frame.
				if (noi > 1) writer.write("uint16_t frames = ARRAY_LEN(" + arrayName + ");\n");
				writer.write("unsigned long counter = 0;\n\n");
				writer.write("void setup() {\n");
				writer.write("\tarduboy.begin();\n");
				writer.write("\tarduboy.setFrameRate(FRAME_RATE);\n");
				writer.write("}\n\n");
				writer.write("void loop() {\n");
				writer.write("\tif (!(arduboy.nextFrame()))\n");
				writer.write("\t\treturn;\n\n");
				writer.write("\tarduboy.clear();\n\n");
				// A single image refers to the _0 array because bitmaps.h always uses suffixed
				// names. Raw frames (-u) are drawn centred with their own width and height.
				String frame = arrayName + (noi > 1 ? "[counter % frames]" : "_0");
				if (compress) writer.write("\tardbitmap.drawCompressed(WIDTH / 2, HEIGHT / 2, " + frame + ", WHITE, ALIGN_CENTER, MIRROR_NONE);\n\n");
				else writer.write("\tarduboy.drawBitmap((WIDTH - " + frameWidth + ") / 2, (HEIGHT - " + frameHeight + ") / 2, " + frame + ", " + frameWidth + ", " + frameHeight + ", WHITE);\n\n");
				writer.write("\tarduboy.display();\n\n");				
				writer.write("\tcounter++;\n\n");
				writer.write("}\n\n");

				writer.close();

				//
				// Write header code
				//
				writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(sketchFolder + File.separator + "bitmaps.h"), "utf-8"));
				// Frame arrays come first so the pointer table after them refers to declared
				// names.
				for (int i = 0; i < noi; i++) {
					writer.write("\n" + ArduboyUtils.format((arrayName+ "_"+ i), compArray.get(i)) + "\n");
				}

				if (noi > 1) {
					writer.write("\nconst unsigned char *" + arrayName + "[] = {\n");
					for (int i = 0; i < noi; i++)
						writer.write(arrayName + "_" + i + ",\n");
					writer.write("};\n");
				}
				writer.close();

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// After an error the open writer is closed here.
				try {
					if (writer != null) writer.close();
				} catch (IOException e) {
				}
			}
		} 
	}

	private static int[] compressBufferedImage(BufferedImage img, String name) {
		// Resizes frames wider than 128, taller than 64 or of odd width; the odd-width case keeps
		// the size but makes both sides even. Even width keeps zigzag streams decodable, since
		// decodeImage flips direction every byte while getEncodedImage picks it by column.
		if (img.getWidth() % 2 != 0 || img.getWidth() > ARDUBOY_WIDTH || img.getHeight() > ARDUBOY_HEIGHT) {
			int wOri = img.getWidth();
			int hOri = img.getHeight();
			int newW = wOri;
			int newH = hOri;
			if (img.getWidth() > ARDUBOY_WIDTH || img.getHeight() > ARDUBOY_HEIGHT) {
				// An aspect above 2 makes width the limiting side: 300x100 becomes 128x42, while
				// 200x200 becomes 64x64.
				if (((float) wOri / hOri) > 2) {
					// resize to ARDUBOY_WIDTH
					newW = ARDUBOY_WIDTH;
					newH = (int) (ARDUBOY_WIDTH / ((float) wOri / hOri));
				} else {
					// resize to ARDUBOY_HEIGHT
					newH = ARDUBOY_HEIGHT;
					newW = (int) (ARDUBOY_HEIGHT * ((float) wOri / hOri));
				}
			}
			// Rounding up never passes 128x64, because the scaled side is truncated to at most 127
			// wide or 63 high before this.
			if (newW % 2 != 0) newW++;
			if (newH % 2 != 0) newH++;

			// A custom type, such as a 16-bit PNG's, cannot be created, so such an image is drawn
			// into ARGB.
			BufferedImage resized = new BufferedImage(newW, newH, img.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : img.getType());
			Graphics2D g = resized.createGraphics();
			// Nearest-neighbour sampling copies source pixels instead of blending them, so the
			// threshold later sees original colours.
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
			g.drawImage(img, 0, 0, newW, newH, 0, 0, img.getWidth(), img.getHeight(), null);
			g.dispose();
			img = resized;
		}

		ArduboyImage ardImage = new ArduboyImage(img);
		// Kept for main, which needs the size to read back and draw raw (-u) frames; the height
		// here is already a multiple of 8.
		frameWidth = ardImage.imageWidth;
		frameHeight = ardImage.imageHeight;
		// All four pairings of scan order and starting bit are encoded; the header flags of
		// whichever is kept tell the decoder which one it is.
		int[][] compArray = new int[][] { 
			ardImage.getEncodedImage(false, false), 
			ardImage.getEncodedImage(false, true), 
			ardImage.getEncodedImage(true, false), 
			ardImage.getEncodedImage(true, true) 
		};
		
		int[] comp = compress ? compArray[getMin(compArray)] : ardImage.arduboyImage;
		System.out.println(ArduboyUtils.format(name, comp ) + "\n");
		return comp;
	}

	/**
	 * Index of the shortest array, the earliest one on a tie.
	 */
	private static int getMin(int[][] compArray) {
		int pos = 0;
		int min = compArray[0].length;
		for (int i = 1; i < compArray.length; i++)
			if (compArray[i].length < min) {
				pos = i;
				min = compArray[i].length;
			}
		return pos;
	}

	/**
	 * Copies a classpath resource to a file in 1024-byte chunks; a missing resource makes
	 * getResourceAsStream return null, so the read throws NullPointerException.
	 */
	public static void copyFile(String inputPath, String outputPath) throws IOException {

		InputStream inputStream = null;
		OutputStream outputStream = null;

		try {

			// read this file into InputStream
			inputStream = BitmapEncoder.class.getResourceAsStream(inputPath);

			// write the inputStream to a FileOutputStream
			outputStream = new FileOutputStream(outputPath);

			int read = 0;
			byte[] bytes = new byte[1024];

			// read returns -1 at the end of the stream, which ends the loop.
			while ((read = inputStream.read(bytes)) > 0) {
				outputStream.write(bytes, 0, read);
			}

		} finally {
			inputStream.close();
			outputStream.close();
		}

	}
}
