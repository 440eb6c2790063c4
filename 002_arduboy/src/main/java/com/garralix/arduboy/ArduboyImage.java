/*
 * Holds a 1-bit image as one int per byte, packed in bands of eight rows: the pixel at column i
 * and row j is bit j%8 of element (j/8)*width+i. An instance is built from a BufferedImage through
 * ArduboyUtils.imageToArduboyImage, from an already packed array, or by decoding the run-length
 * stream that getEncodedImage writes. getBufferedImage turns the packed bits back into pixels.
 * decodeImage and getEncodedImage share the header layout, the run-length code and the per-byte
 * bit order, so a change to one has to be made in the other as well.
 */
package com.garralix.arduboy;

import java.awt.image.BufferedImage;
import java.util.Vector;

public class ArduboyImage {
	
	public int [] arduboyImage;	
	public int imageWidth;	
	public int imageHeight;
	
	public ArduboyImage(BufferedImage image)
	{
		
		imageWidth = image.getWidth();
		imageHeight = image.getHeight();
		arduboyImage = ArduboyUtils.imageToArduboyImage(image);
		// Height is rounded up to whole bands of eight so it matches the packed array, for example
		// 13 becomes 16.
		imageHeight = (imageHeight % 8 == 0)? imageHeight : (imageHeight / 8 + 1) * 8; 
	}
	
	public ArduboyImage(int w, int h, int [] image)
	{
		imageWidth = w;
		imageHeight = h;
		arduboyImage = image;
	}
	
	public ArduboyImage(int [] compressedImage)
	{
		decodeImage(compressedImage);
	}
	
	// Two header bytes (width, height and flags), then run lengths of alternating bits
	private void decodeImage(int [] compressedImage)
	{
		
		// Byte 0 holds the first run's bit in bit 7 and width-1 in its low 7 bits; byte 1 holds
		// the zigzag flag in bit 7, the inverted flag in bit 6 and height-1 in its low 6 bits.
		imageWidth = (compressedImage[0] & 0x7F) + 1;
		imageHeight = (compressedImage[1] & 0x3F) + 1;
		
		// The new array starts at zero, so runs of 0 need no writes and only 1 bits are ORed in
		// below.
		arduboyImage = new int [imageWidth * imageHeight / 8];
		
		// Run data starts at bit 16, right after the header, and each stream byte is read least
		// significant bit first.
		int posEnc = 16;
		int posDec = 0;
		
		int actualBit = (compressedImage[0] >> 7) & 0x01;
		boolean zig_zag = ((compressedImage[1] >> 7) & 0x01) == 1;
		boolean mode = ((compressedImage[1] >> 6) & 0x01) == 0;
		
		while(true)
		{
			int sizeCounter = 1;
			while(((compressedImage[posEnc / 8] >> (posEnc % 8)) & 0x01) == 1){
				sizeCounter++;
				posEnc++;
			}
			posEnc ++;
			// With a prefix of k ones the run length is 2^k+1 plus k more bits read LSB first,
			// e.g. prefix 1,0 then suffix 1 gives 3+1 = 4; with no ones a single bit chooses 1 or
			// 2.
			int times = ((int) Math.pow(2,sizeCounter-1)) + 1;
			if (sizeCounter != 1)
			{
				for(int i = 0; i < sizeCounter - 1; i++)
				{
					if (((compressedImage[posEnc / 8] >> (posEnc % 8)) & 0x01) == 1)
						times += ((int) Math.pow(2,i));
					posEnc ++;
				}
			}
			else
			{
				times = ((compressedImage[posEnc / 8] >> (posEnc % 8)) & 0x01) == 1? 2:1;
				posEnc ++;
			}
			for (int i = 0; i < times; i++)
			{	
				arduboyImage[posDec/8] |= (actualBit << ((mode)? (posDec % 8) : (7 - posDec % 8)));
				
				// In zigzag streams the bit order flips after every eight decoded pixels, that is
				// once per output byte.
				if ((++posDec % 8) == 0 && zig_zag)
					mode = !mode;
				
				// Decoding stops as soon as the array is full, so padding bits in the last stream
				// byte are never read as a run.
				if (posDec >= (arduboyImage.length * 8))
					return;
			}
			actualBit = (actualBit + 1) % 2; 
		}
	}
	
	public BufferedImage getBufferedImage()
	{
		BufferedImage img = new BufferedImage(imageWidth,imageHeight,BufferedImage.TYPE_INT_ARGB);
		
		for (int j = 0; j < imageHeight; j ++)
		{
			for (int i = 0; i < imageWidth; i++)
			{
				// Bit 0 becomes opaque black and bit 1 opaque white.
				int color = ((arduboyImage[(j/8) * imageWidth + i] >> (j % 8)) & 0x01) == 0 ? 0xFF000000 : 0xFFFFFFFF;
				img.setRGB(i, j, color);
			}
		}
		
		return img;
		
	}
	
	/**
	 * Run-length encodes into the format decodeImage reads. Zigzag alternates bit order on every
	 * byte, as decodeImage does; inverted reads each byte MSB first. An empty image yields no
	 * bytes, not even the header.
	 */
	public int [] getEncodedImage(boolean zigzag, boolean inverted)
	{
		
		Vector<Integer> vect = new Vector<Integer>();
		
		int size = arduboyImage.length * 8;
		int character = 0;
		int characterPos = 0;
		int bit = 0;
		int counter = 0;
		
		for(int i = 0; i < size; i ++)
		{
			// Under zigzag, even bytes are read LSB first and odd bytes MSB first, matching the
			// flips in decodeImage; inverted swaps both.
			boolean mode =  zigzag ? ((i/8) % 2) == 0 : true;
			
			if (inverted)
				mode = !mode;
			
			int actualBit = ((arduboyImage[i/8] >> (mode? (i%8) : (7-i%8))) & 0x01);
			
			// counter is 0 only at i == 0, so this opens the first run and writes the two header
			// bytes exactly once.
			if (counter == 0)
			{
				bit = actualBit;
				
				if (i == 0)
				{
					vect.add((bit << 7 | (imageWidth-1)));
					vect.add(((zigzag? 1:0) << 7 ) | ((inverted? 1:0) << 6) | (imageHeight-1));
				}
			}
			
			if (actualBit != bit) {
				
				// A change of bit closes the run; numberBits is the prefix length the decoder
				// recovers as sizeCounter, e.g. counter 3 or 4 gives 2.
				int numberBits = ArduboyUtils.getNumberOfBits(counter);
				
				for(int j = 0; j < numberBits-1; j++)
				{
					character |= (1 << characterPos);
					characterPos ++;
					if (characterPos == 8)
					{
						vect.add(character);
						character = 0;
						characterPos = 0;
					}
				}
				// Advancing without setting a bit leaves the 0 that ends the unary prefix.
				characterPos ++;
				if (characterPos == 8)
				{
					vect.add(character);
					character = 0;
					characterPos = 0;
				}
				
				// The suffix is what the decoder adds to 2^(numberBits-1)+1, e.g. counter 4 with
				// numberBits 2 gives 1.
				int counterMod = (int) (counter - 1 -  (Math.pow(2, numberBits-1)));
				
				for(int j = 0; j < numberBits-1; j++)
				{
					character |= ((counterMod >> j) & 0x01) << characterPos;
					characterPos ++;
					if (characterPos == 8)
					{
						vect.add(character);
						character = 0;
						characterPos = 0;
					}
				}
				
				// Runs of 1 or 2 use a single bit: (counter>>1)&1 is 0 for 1 and 1 for 2.
				if (numberBits == 1)
				{
					character |= (((counter >> 1) & 0x01) << characterPos);
					characterPos ++;
					if(characterPos == 8)
					{
						vect.add(character);
						character = 0;
						characterPos = 0;
					}
				}
				
				counter = 1;
				bit = actualBit;
				
			}
			else
				counter ++;
			
		}
		
		// The last run never meets a change of bit, so it is written here in the same layout.
		if (counter>0)
		{
			
			int numberBits = ArduboyUtils.getNumberOfBits(counter);
			
			for(int j = 0; j < numberBits-1; j++)
			{
				character |= (1 << characterPos);
				characterPos ++;
				if (characterPos == 8)
				{
					vect.add(character);
					character = 0;
					characterPos = 0;
				}
			}
			characterPos ++;
			if (characterPos == 8)
			{
				vect.add(character);
				character = 0;
				characterPos = 0;
			}
			
			int counterMod = (int) (counter - 1 -  (Math.pow(2, numberBits-1)));
			
			for(int j = 0; j < numberBits-1; j++)
			{
				character |= ((counterMod >> j) & 0x01) << characterPos;
				characterPos ++;
				// The partial byte is pushed on the last suffix bit so the stream ends on a whole
				// byte; the numberBits == 1 branch below does the same.
				if (characterPos == 8 || j == numberBits-2)
				{
					vect.add(character);
					character = 0;
					characterPos = 0;
				}
			}
			
			if (numberBits == 1)
			{
				character |= (((counter >> 1) & 0x01) << characterPos);
				characterPos ++;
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
