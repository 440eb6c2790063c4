/*
 * Command-line tool that reads an image, or every frame of a GIF when -af is given, encodes each
 * frame in the four run-length variants of ArduboyImage, and prints the shortest as a C array
 * followed by size and ratio figures. main parses the arguments, loads the image, checks the
 * 128x64 limit that the header's 7-bit width and 6-bit height fields allow, and then passes each
 * frame to compressBufferedImage. With -v the first frame's chosen encoding is decoded again and
 * shown in a window.
 */
package com.garralix.arduboy;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class BitmapEncoder 
{
	
	private static String imagePath;
	private static String arrayName = "out";
	public static boolean showImage = false;
	public static boolean allFrames = false;
	
	public static void main(String[] args) {
		
		boolean error = false;
		
		if (args.length >= 1)
		{
			imagePath = args[0];
			// After the path, only the second argument may be a bare array name; any other
			// argument that is not a known flag sets error.
			for (int i = 1; i < args.length; i++)
			{
				if ("-v".compareToIgnoreCase(args[i]) == 0)
					showImage = true;
				else if ("-af".compareToIgnoreCase(args[i]) == 0)
					allFrames = true;
				else if (i==1 && !args[i].startsWith("-"))
					arrayName = args[i];
				else
					error = true;
			}
		}
		else
			error = true;
		
		if (error)
		{
			System.out.println("Syntax: java -jar encoder.jar image [array_name_prefix] [-options]");
			System.out.println("\n-options:");
			System.out.println("\t-v View decoded image");
			System.out.println("\t-af Encode all frames (animated gif)");
			return;
		}
		
		BufferedImage img = null;
		
		int noi = 1;
		ImageReader reader = null;

		try{
			// GIFs are read through an ImageReader so later frames can be fetched by index; noi
			// stays 1 unless -af is given.
			if (imagePath.endsWith(".gif") || imagePath.endsWith(".GIF"))
			{
				reader = ImageIO.getImageReadersByFormatName("gif").next();
				File input = new File(imagePath);
		  		ImageInputStream stream = ImageIO.createImageInputStream(input);
		  		reader.setInput(stream);
		  		noi = allFrames? reader.getNumImages(true): 1;
		  		img = reader.read(0);
			}
			else
				img = ImageIO.read(new File(imagePath));
		}
		catch(IOException e)
		{
			System.out.println("Error: image not found: " + imagePath);
		}
		
		if(img == null)
		{
			System.out.println("Image not found: " + imagePath);
			return;
		}
		
		// The size limit is checked against the first frame only.
		if(img.getWidth() > 128 || img.getHeight() > 64)
		{
			System.out.println("Image size too big: " + img.getWidth() + "x" + img.getHeight() + " px");
			System.out.println("Max size: 128x64 px");
			return;
		}
		
		// The suffix _0, _1 and so on is added only when there are several frames.
		int [] comp = compressBufferedImage(img,(noi > 1)? (arrayName + "_0"):arrayName);
		
		int compSize = comp.length;
		
		if (noi > 1)
		{
			for(int i = 1; i < noi; i++)
			{
				try {
					img = reader.read(i);
				} catch (IOException e) {
					// A frame that cannot be read ends the run rather than repeat the last one.
					e.printStackTrace();
					return;
				} 
				compSize += compressBufferedImage(img,(arrayName + "_" + i)).length;
			}
		}
		
		// Every frame is read, so the GIF's stream is closed and its reader released.
		if (reader != null)
		{
			try {
				((ImageInputStream) reader.getInput()).close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			reader.dispose();
		}
		
		System.out.println("\n// File: " + imagePath + ((noi>1)? (" (" + noi + " frames)") : "")); 
		
		// The raw size counts eight pixels per byte using the last read frame's width and its
		// height divided down to whole bands, e.g. 128x64 gives 1024 bytes per frame.
		int totalOriginalSize = (noi * img.getWidth() * (img.getHeight()/8));
		System.out.println("// Size: " + ((noi>1)? (noi + "x") : "") + img.getWidth() + "x" + img.getHeight() + "px (" + totalOriginalSize + " bytes)");
		System.out.println("// Encoded: " + compSize  + " bytes"); 
		System.out.println("// Ratio: " + ((float) compSize / totalOriginalSize)); 
		
		if(showImage)
		{
			// Only the first frame's encoding is decoded for display.
			ArduboyImage finalImage = new ArduboyImage(comp);
			ArduboyUtils.displayImage(finalImage.getBufferedImage());
		}
	}

	// Encodes the image in all four modes and prints the shortest result
	private static int [] compressBufferedImage(BufferedImage img, String name)
	{
		ArduboyImage ardImage = new ArduboyImage(img);
		
		int comp[][] = 
		{
			ardImage.getEncodedImage(false, false), 	//Normal
			ardImage.getEncodedImage(false, true), 		//Normal Inverted
			ardImage.getEncodedImage(true, false), 		//ZigZag
			ardImage.getEncodedImage(true, true) 		//ZigZag Inverted
		};
		
		// The variant is chosen separately for each frame, so frames of one GIF can use different
		// modes.
		int [] result = comp[getMin(comp)];
		
		System.out.println(ArduboyUtils.format(name,result) + "\n");
		
		return result;
	}
	
	private static int getMin(int [] [] compArray)
	{
		
		int pos = 0;
		// A later array has to be strictly shorter to replace the current choice, so ties keep the
		// earliest variant in the listed order.
		int min = compArray[0].length;
		
		for (int i = 1; i < compArray.length; i++)
		{
			if (compArray[i].length < min)
			{
				min = compArray[i].length;
				pos = i;
			}
		}
		
		return pos;
	}

}
