/*
 * Static helpers for the encoder: packing a BufferedImage into eight-row bands, sizing run-length
 * prefixes, unpacking to an image, printing a packed array as a C declaration, comparing arrays
 * and showing an image in a window.
 */
package com.garralix.arduboy;

import java.awt.BorderLayout;
import java.awt.image.BufferedImage;
import java.util.Objects;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class ArduboyUtils{
	
	
	/**
	 * A pixel is 1 when its low 8 bits (blue) exceed 0x7F. Rows of a partial last band that lie
	 * below the image stay 0.
	 */
	public static int [] imageToArduboyImage(BufferedImage image){
		
		int w = image.getWidth();
		int h = image.getHeight();
		int h8 = (h/8);
		
		// One element per column for each band, with the band count rounded up, e.g. a 10x13 image
		// gives 10*2 = 20 elements.
		int [] array = new int[w * (h8 + ((h%8 == 0)? 0 : 1))];
		
		for (int s = 0; s < array.length ; s ++)
		{
			int val = 0;	
			// Element s covers column s%w of band s/w, with the band's top row in bit 0.
			for (int l = 0; l < 8 && (s/w)*8 + l < h; l++)
			{			
				int bit = ((image.getRGB(s%w, (s/w)*8 + l) & 0xFF) > 0x7F)? 1 : 0;
				val |= (bit << l);
			}
			
			array[s] = (val & 0xFF);
		}
		
		return array;
	}
	
	/**
	 * Returns the smallest val of at least 1 with 2^val >= number, so 1 and 2 give 1, 3 and 4 give
	 * 2, and 5 gives 3.
	 */
	public static int getNumberOfBits(int number)
	{
		int val = 1;
		while(Math.pow(2, val) < number)
			val ++;
		
		return val;
	}
	
	public static BufferedImage arduboyImageToImage(int [] arduboyImage, int w, int h)
	{
		BufferedImage img = new BufferedImage(w, h,BufferedImage.TYPE_INT_ARGB);
		
		for (int j = 0; j < h; j ++)
		{
			for (int i = 0; i < w; i++)
			{
				// Same band packing and colours as ArduboyImage.getBufferedImage.
				int color = ((arduboyImage[(j/8) * w + i] >> (j % 8)) & 0x01) == 0 ? 0xFF000000 : 0xFFFFFFFF;
				img.setRGB(i, j, color);
			}
		}
		
		return img;
	}
	
	public static String format(String name, int [] array)
	{

		StringBuffer buff = new StringBuffer();		
		buff.append("const unsigned char PROGMEM " + name + "[] ={");
		buff.append("\n");
		
		for (int i = 0; i < array.length; i++)
		{
			// Each value is printed as two lowercase hex digits followed by a comma and a space,
			// with a newline after every 16 values.
			buff.append("0x" + String.format("%02x", array[i]) + ", ");
			if ((i + 1) % 16 == 0)
				buff.append("\n");
			
		}
		// Drops the last character, which is the trailing space, or the newline when the count is
		// a multiple of 16.
		buff.deleteCharAt(buff.length()-1);
		buff.append("\n};");
		return buff.toString();
		
	}
	
	public static boolean compare(int[] original, int [] decoded)
	{
		if (original.length != decoded.length)
			return false;
		
		for(int i = 0; i < original.length; i++)
			if (original[i] != decoded[i])
				return false;
		
		return true;
	}
	
	public static int compare(Vector original, Vector decoded)
	{
		System.out.println("Sizes " + original.size() + " - " + decoded.size() );
		// Returns the first index where the vectors differ, or where get on decoded throws, else
		// -1; elements of decoded beyond original's size are not checked.
		for(int i = 0; i < original.size(); i ++)
		{
			try
			{
				if (!Objects.equals(original.get(i), decoded.get(i)))
					return i;
			}
			catch(Exception e){return i; }
		}
		
		return -1;
	}
	
	public static void displayImage(BufferedImage img)
	{
		int width = img.getWidth();
		int height = img.getHeight();
		
		ImageIcon icon = new ImageIcon(img);
		JFrame frame = new JFrame();
		frame.setLayout(new BorderLayout());
		// The window is 50 px wider and 60 px taller than the image, and closing it exits the
		// program.
		frame.setSize(width + 50,height + 60);
		
		JLabel lbl = new JLabel();
		lbl.setHorizontalAlignment(JLabel.CENTER);
		lbl.setIcon(icon);
		
		frame.add(lbl);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}
	
}
