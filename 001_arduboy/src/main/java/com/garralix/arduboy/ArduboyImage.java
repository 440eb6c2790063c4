/*
 * Holds a 1-bit image in Arduboy page layout, where each int is one byte of eight vertically
 * stacked pixels, and converts it to and from a run-length bit stream. One constructor thresholds
 * a BufferedImage through ArduboyUtils, another wraps raw page bytes, and a third rebuilds the
 * pages from a stream made by getEncodedImage. The stream is a two-byte header (width, height,
 * first pixel's colour and two scan flags) followed by alternating runs of clear and set pixels,
 * packed least significant bit first. getBufferedImage turns the pages back into black and white
 * pixels.
 */
package com.garralix.arduboy;

import java.awt.image.BufferedImage;
import java.util.Vector;

public class ArduboyImage { 

	/**
	 * Height is rounded up to a multiple of 8 by the BufferedImage and compressed constructors;
	 * the raw constructor keeps h as given.
	 */
	public int				imageWidth, imageHeight;
	/**
	 * Byte (y / 8) * imageWidth + x holds pixel (x, y) in bit y % 8, so the length is imageWidth *
	 * imageHeight / 8 once the height is a multiple of 8.
	 */
	public int[]			arduboyImage;

	/**
	 * Creates an ArduboyImage from a standard image
	 */
	public ArduboyImage(BufferedImage image) {
		imageWidth = image.getWidth();
		imageHeight = image.getHeight();
		arduboyImage = ArduboyUtils.imageToArduboyImage(image);
		// Rounded after conversion so a partial last page counts as full rows, e.g. height 20
		// becomes 24.
		imageHeight = (imageHeight % 8 == 0) ? imageHeight : (imageHeight / 8 + 1) * 8;
	}

	/**
	 * Creates an ArduboyImage from raw Arduboy image data
	 */
	public ArduboyImage(int w, int h, int[] image) {
		imageWidth = w;
		imageHeight = h;
		arduboyImage = image;
	}

	public ArduboyImage(int[] compressedImage) {
		decodeImage(compressedImage);
	}

	private void decodeImage(int[] compressedImage) {
		// Byte 0 holds width - 1 in its low 7 bits (so 1 to 128) and the first run's colour in bit
		// 7. Byte 1 holds height - 1 in 6 bits, the zigzag flag in bit 7 and the inverted flag in
		// bit 6.
		imageWidth = (compressedImage[0] & 0x7F) + 1;
		imageHeight = (compressedImage[1] & 0x3F) + 1;
		if (imageHeight % 8 != 0) imageHeight = (imageHeight / 8 + 1) * 8;
		// The fresh array is all zero, which the |= writes below rely on.
		arduboyImage = new int[imageWidth * imageHeight / 8];
		// Stream bits start after the two header bytes and are read from bit 0 upward within each
		// byte.
		int posEnc = 16;
		int posDec = 0;
		int actualBit = (compressedImage[0] >> 7) & 0x01;
		boolean zig_zag = (((compressedImage[1] >> 7) & 0x01) == 1);
		// mode true fills each byte from bit 0; an inverted stream starts from bit 7.
		boolean mode = (((compressedImage[1] >> 6) & 0x01) == 0);
		int sizeCounter = 1;
		while (true) {
			sizeCounter = 1;
			// Each leading 1 adds one to sizeCounter; the 0 that ends them is skipped below.
			while ((((compressedImage[posEnc / 8] >> posEnc % 8) & 0x01) == 1)) {
				sizeCounter += 1;
				posEnc++;
			}
			posEnc++;
			// A field of n = sizeCounter - 1 bits follows, and the run is 2^n + 1 plus its value:
			// bits 1,1,0 then 1,0 give n = 2 and a run of 5 + 1 = 6.
			int times = (int) (Math.pow(2, sizeCounter - 1) + 1);
			if (sizeCounter != 1)
				for (int i = 0; i < sizeCounter - 1; i++) {
					if (((compressedImage[posEnc / 8] >> posEnc % 8) & 0x01) == 1) times += (int) Math.pow(2, i);
					posEnc++;
				}
			else {
				// With no leading 1s a single bit picks a run of 1 (bit 0) or 2 (bit 1).
				times = (((compressedImage[posEnc / 8] >> posEnc % 8) & 0x01) == 1) ? 2 : 1;
				posEnc++;
			}
			for (int i = 0; i < times; i++) {
				// Only set bits change the output; runs of 0 just advance posDec.
				arduboyImage[posDec / 8] |= (actualBit << (mode ? (posDec % 8) : (7 - (posDec % 8))));
				posDec++;
				// Zigzag flips the fill direction after every byte, which agrees with the
				// encoder's per-column choice only for an even width.
				if ((posDec % 8) == 0)
					if (zig_zag) mode = !mode;
				// Stops once every bit of the page array is written; a stream that ends sooner
				// indexes past compressedImage and throws ArrayIndexOutOfBoundsException.
				if (posDec >= arduboyImage.length * 8) return;
			}
			// Runs alternate colour, so no colour is stored per run.
			actualBit = (actualBit + 1) % 2;
		}
	}

	/**
	 * Clear bits become opaque black and set bits opaque white, always reading bit 0 as the top
	 * row of each page.
	 */
	public BufferedImage getBufferedImage() {
		BufferedImage img = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
		for (int j = 0; j < imageHeight; j++)
			for (int i = 0; i < imageWidth; i++) {
				int color = (((arduboyImage[(j / 8) * imageWidth + i] >> j % 8) & 0x01) == 0) ? 0xFF000000 : 0xFFFFFFFF;
				img.setRGB(i, j, color);
			}
		return img;
	}

	/**
	 * Gets the compressed image
	 * 
     * @param zigzag true if compressed in ZIGZAG
     * @param inverted true if bit order inverted
	 * 
	 * @return Compressed image encoded image
	 */
	public int[] getEncodedImage(boolean zigzag, boolean inverted) {
		// Scans all page bits in order, counting equal neighbours in counter and emitting a run
		// whenever the colour changes; character collects output bits from bit 0 up and is
		// appended once 8 are filled.
		Vector<Integer> vect = new Vector<Integer>();
		int size = arduboyImage.length * 8;
		int character = 0;
		int characterPos = 0;
		int bit = 0;
		int counter = 0;
		for (int i = 0; i < size; i++) {
			// In zigzag mode the direction follows the column, (i / 8) % imageWidth: even columns
			// read from bit 0, odd ones from bit 7.
			boolean mode = (zigzag) ? (((i / 8) % imageWidth) % 2 == 0) : true;
			if (inverted)
				mode = !mode;
			int actualBit = (arduboyImage[i / 8] >> (mode ? (i % 8) : (7 - (i % 8)))) & 0x01;
			// counter is 0 only at the first pixel, where the header is written with that pixel's
			// colour.
			if (counter == 0) {
				bit = actualBit;
				if (i == 0) {
					vect.add(((imageWidth - 1) | (bit << 7)));
					vect.add(((imageHeight - 1) | ((zigzag ? 1 : 0) << 7) | ((inverted ? 1 : 0) << 6)));
				}
			}
			if (actualBit != bit) {
				// The code is numberBits - 1 ones, a 0, then counter - 1 - 2^(numberBits - 1) in
				// numberBits - 1 bits, which decodeImage reverses; e.g. counter 6 gives 1,1,0,1,0.
				int numberBits = ArduboyUtils.getNumberOfBits(counter);
				for (int j = 0; j < numberBits - 1; j++) {
					character |= (1 << characterPos);
					characterPos++;
					if (characterPos == 8) {
						vect.add(character);
						character = 0;
						characterPos = 0;
					}
				}
				// Skipping a position leaves the terminating 0 bit.
				characterPos++;
				if (characterPos == 8) {
					vect.add(character);
					character = 0;
					characterPos = 0;
				}
				int counterMod = (int) (counter - 1 - Math.pow(2, numberBits - 1));
				for (int j = 0; j < numberBits - 1; j++) {
					character |= ((counterMod >> j) & 0x01) << characterPos;
					characterPos++;
					if (characterPos == 8) {
						vect.add(character);
						character = 0;
						characterPos = 0;
					}
				}
				// Runs of 1 or 2 have no prefix and store one bit, counter >> 1, so 1 gives 0 and
				// 2 gives 1.
				if (numberBits == 1) {
					character |= ((counter >> 1) & 0x01) << characterPos;
					characterPos++;
					if (characterPos == 8) {
						vect.add(character);
						character = 0;
						characterPos = 0;
					}
				}
				// The pixel that broke the run starts the next one.
				counter = 1;
				bit = actualBit;
			} else counter++;
		}

		// encode the last run and flush the pending byte
		if (counter > 0) {
			int numberBits = ArduboyUtils.getNumberOfBits(counter);
			for (int j = 0; j < numberBits - 1; j++) {
				character |= (1 << characterPos);
				characterPos++;
				if (characterPos == 8) {
					vect.add(character);
					character = 0;
					characterPos = 0;
				}
			}
			characterPos++;
			if (characterPos == 8) {
				vect.add(character);
				character = 0;
				characterPos = 0;
			}
			int counterMod = (int) (counter - 1 - Math.pow(2, numberBits - 1));
			for (int j = 0; j < numberBits - 1; j++) {
				character |= ((counterMod >> j) & 0x01) << characterPos;
				characterPos++;
				// On the last length bit the partial byte is appended even when not full, so the
				// stream ends on a byte boundary.
				if (characterPos == 8 || j == numberBits - 2) {
					vect.add(character);
					character = 0;
					characterPos = 0;
				}
			}
			if (numberBits == 1) {
				character |= ((counter >> 1) & 0x01) << characterPos;
				characterPos++;
				vect.add(character);
				character = 0;
				characterPos = 0;
			}
		}

		int count = 0;
		int[] ints = new int[vect.size()];
		for (int i : vect)
			ints[count++] = i;
		return ints;
	}

}
