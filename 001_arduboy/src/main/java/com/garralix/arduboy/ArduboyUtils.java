/*
 * Static helpers for the encoder: thresholding a BufferedImage into Arduboy page bytes, sizing
 * run-length codes, rendering pages back to pixels, printing byte arrays as C source, comparing
 * arrays and showing an image in a window.
 */
package com.garralix.arduboy;

import java.awt.BorderLayout;
import java.awt.image.BufferedImage;
import java.util.Objects;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

public class ArduboyUtils {

	
	public static int[] imageToArduboyImage(BufferedImage image) {
		int w = image.getWidth();
		int h = image.getHeight();
		int h8 = h / 8;
		// One byte per column per 8-row page, rounding pages up: a 20x20 image gives 20 * 3 = 60
		// bytes.
		int[] array = new int[w * (h8 + ((h % 8 == 0) ? 0 : 1))];
		int val;
		int color;
		int bit; 
		final int LIMIT = 90;
		for (int s = 0; s < array.length; s++) {
			val = 0;
			// Byte s covers column s % w and rows from (s / w) * 8; rows past the image in the
			// last page stay 0.
			for (int l = 0; l < 8 && (s / w) * 8 + l < h; l++) {
				color = image.getRGB(s % w, (s / w) * 8 + l);
				// A pixel is set when blue, green or red exceeds 90; alpha is ignored.
				bit = ((color & 0xFF) > LIMIT || ((color >> 8) & 0xFF) > LIMIT || ((color >> 16) & 0xFF) > LIMIT) ? 1 : 0;
				val |= (bit << l);
			}
			array[s] = (val & 0xFF);
		}
		return array;
	}	
	
	public static int getNumberOfBits(int number) {
		// Smallest val of at least 1 with 2^val >= number: 1 and 2 give 1, 3 and 4 give 2, 6 gives
		// 3.
		int val = 1;
		while(Math.pow(2, val)<number)val++;
		return val;
	}
	
	public static BufferedImage arduboyImageToImage(int[] arduboyImage, int w, int h){
		BufferedImage img = new BufferedImage(w,h, BufferedImage.TYPE_INT_ARGB);
		for(int j = 0; j < h; j++)
			for(int i = 0; i < w; i++){
				int color = (((arduboyImage[(j/8)*w + i] >> j%8)&0x01) == 0)? 0xFF000000 : 0xFFFFFFFF;
				img.setRGB(i, j, color);
			}
		return img;
	}
	
	public static String format(String name, int[] array){
		StringBuffer buff = new StringBuffer();
		buff.append("const unsigned char PROGMEM "+name+"[] ={");
		buff.append("\n");
		for(int i = 0; i < array.length; i++){
			buff.append("0x"+String.format("%02x", array[i]) + ", ");
			if((i+1)%16 == 0)buff.append("\n");
		}
		// Drops the last character, the space after the final comma or the line break after a full
		// row of 16.
		buff.deleteCharAt(buff.length()-1);
		buff.append("\n};");
		return buff.toString();
	}
	
	public static boolean compare(int[] original, int[] decoded){
		if(original.length != decoded.length) return false;
		for(int i = 0; i<original.length; i++)
			if(original[i] != decoded[i])return false;
		return true;
	}

	public static int compare(Vector original, Vector decoded){
		System.out.println("Sizes "+original.size()+" - "+decoded.size());
		for(int i = 0; i<original.size(); i++)
			try{
				// A shorter decoded vector throws on get, reported as that index; -1 means every
				// index of original matched.
				if(!Objects.equals(original.get(i), decoded.get(i))) return i;
			}catch(Exception e){
				return i;
			}
		return -1;
	}

	public static void displayImage(BufferedImage img){
		int width = img.getWidth();
		int height = img.getHeight();
		ImageIcon icon = new ImageIcon(img);
		JFrame frame = new JFrame();
		frame.setLayout(new BorderLayout());
		frame.setSize(width+50, height+60);

		JLabel lbl = new JLabel();
		lbl.setHorizontalAlignment(SwingConstants.CENTER);
		lbl.setIcon(icon);
		frame.add(lbl);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		// Closing this window ends the whole program.
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
	}
}
