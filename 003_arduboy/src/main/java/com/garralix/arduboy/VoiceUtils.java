package com.garralix.arduboy;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class VoiceUtils{

	/** Play PCM PURE (no compresion) **/	
	public static void playPCMVoice(File soundFile) {		
		
		AudioInputStream audioStream = null;
		try {
			audioStream = AudioSystem.getAudioInputStream(soundFile);
		} catch (Exception e) {
			return;
		}
 
		// Create a SourceDataLine for play back (throws
		// LineUnavailableException).
		SourceDataLine sourceLine = null;
		DataLine.Info info = new DataLine.Info(
				SourceDataLine.class,
				audioStream.getFormat());
		try {
			sourceLine = (SourceDataLine) AudioSystem.getLine(info);
			sourceLine.open(audioStream.getFormat());
		} catch (LineUnavailableException e) {
			e.printStackTrace();
			// A line that cannot be opened ends the whole program with status 1.
			System.exit(1);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
 
		// Plays what's been read from audio stream (by buffer)
		int readBytes = 0;
		byte[] audioBuffer = new byte[1024];
 
		sourceLine.start();
 
		// Continue pumping data to audio device until it's all gone...
		while (readBytes != -1) {
			try {
				readBytes = audioStream.read(audioBuffer, 0,
						audioBuffer.length);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (readBytes >= 0) {
				sourceLine.write(audioBuffer, 0, readBytes);
			}
		}
 
		// Drain bytes in line buffer so can terminate...
		sourceLine.drain();
		sourceLine.close();
	}	
	
	/** Play vocoder vector **/
	public static void playVoice(Vector<LPC10> vect, boolean vocoder){
		SourceDataLine sourceLine = null;
		// 8 kHz, 8-bit, mono, unsigned: the same layout that getPCM and getPCMVocoder produce.
		AudioFormat audioFormat = new AudioFormat(LPC10.SAMPLE_RATE, 8, 1, false, false);
		DataLine.Info info = new DataLine.Info(SourceDataLine.class, audioFormat);
		try {
			sourceLine = (SourceDataLine) AudioSystem.getLine(info);			
			sourceLine.open(audioFormat);
		} catch (LineUnavailableException e) {
			e.printStackTrace();
			System.exit(1);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}		
		
		//Start playback
		sourceLine.start();
		
		//Write chunks
		for(int i = 0; i < vect.size(); i++){
			LPC10 lpc = vect.elementAt(i);
			sourceLine.write(vocoder? lpc.getPCMVocoder() : lpc.getPCM(), 0, LPC10.SAMPLES);
		}

		// Drain bytes in line buffer so can terminate...
		sourceLine.drain();
		sourceLine.close();
	}
		
	/**Get the ammount of unvoiced chunks**/
	public static int getUnvoicedChunks(Vector<LPC10>vect){
		int val = 0;
		for(int i = 0; i < vect.size(); i++)
			if(vect.get(i).pitchPeriod == 0)
				val++;
		return val;
	}
	
	/**Gets the max, min and gain of the vector**/
	public static void getLimitCoeffs(Vector<LPC10> vect){
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		double maxGain = Double.MIN_VALUE;
		for(int i = 0; i < vect.size(); i++){
			LPC10 lpc = vect.get(i);			
			if(lpc.gain > maxGain)
				maxGain = lpc.gain;
			
			// Uses the shared LPC10.M, so every frame must have that many coefficients.
			for(int j = 0; j < LPC10.M; j++){
				if(lpc.coeffs[j + 1] > max){
					max = lpc.coeffs[j + 1];
				}
				
				if(lpc.coeffs[j + 1] < min){
					min = lpc.coeffs[j + 1];
				}
			}
		}
		System.out.println("Max coeff: " + max);
		System.out.println("Min coeff: " + min);
		System.out.println("Max gain: " + maxGain);
	}
	

	/********************************** CODIFICATION ****************************/
	
	/**Get the binary aplication array for the Arduino**/
	public static byte[] codify(Vector<LPC10> vect){
		// The count has 12 bits, so frames beyond 4095 (about 92 s) are dropped.
		int chunkCount = vect.size() > 4095? 4095 : vect.size(); //12 Bits to count chunks
		// vect must hold at least one frame.
		LPC10 temp = vect.get(0);
		int coeffCount = temp.M; //4 bits for coeff ammount
		// Two header bytes, then per frame a pitch byte, a gain byte and one byte per coefficient.
		// Example: 300 frames at M = 4 take 2 + 300 * 6 = 1802 bytes.
		byte[] array = new byte[2 + chunkCount * (2 + coeffCount)];
		
		//Info byte
		array[0] = (byte)(chunkCount & 0xFF);
		array[1] = (byte)((chunkCount >> 8) & 0x0F);
		// Example: 300 frames (0x12C) with 4 coefficients give header bytes 0x2C, 0x41.
		array[1] |= (coeffCount << 4) & 0xF0;
		
		//Add the chunks
		for(int i = 0; i < chunkCount; i++){
			// Voiced pitch is stored as pitchPeriod - 20 in 7 bits, so AMDF lags 20..147 fit (80
			// becomes 60). Unvoiced is 128, with bit 7 alone.
			LPC10 lpc = vect.get(i);
			
			//Pitch period
			array[2 + i * (2 + coeffCount)] = (byte) (lpc.pitchPeriod == 0? 128 : (lpc.pitchPeriod - 20) & 0x7F); //(0 - 127 Values 20 - 148) //Will consider 0 as unvoiced			
			
			//Gain
			int quantized = (int) (lpc.gain * 32.0d);
			// Gain has 1/32 steps; 255 / 32 ≈ 7.97 is the largest value kept.
			if(quantized < 0) quantized = 0;
			if(quantized > 255) quantized = 255;
			array[3 + i * (2 + coeffCount)] = (byte) quantized; //Gain scaled by 32 (0 - 255)
			
			//Coeffs		
			for(int j = 0; j < coeffCount; j++){
				// Magnitudes above 1 are stored as their reciprocal with bit 7 set, and lpc.coeffs
				// is rewritten in place. Example: 2.0 becomes 0.5, then 96 | 0x80 = 0xE0; -0.5
				// becomes 32.
				boolean isInv = false;
				if(Math.abs(lpc.coeffs[j + 1]) >  1.0){
					lpc.coeffs[j + 1] = 1.0d / lpc.coeffs[j + 1];
					isInv = true;
				}
				
				// 1.0 gives 128, which is clamped to 127 and decodes to about 0.984.
				quantized = (int) (lpc.coeffs[j + 1] * 64.0d + 64.0d);
				if(quantized < 0) quantized = 0;
				if(quantized > 127) quantized = 127;
								
				array[4 + j + i * (2 + coeffCount)] = (byte) (quantized | (isInv? 0x80 : 0x00)); 
			}
		}
		
		return array;
	}

	/**Get the PCM Array from the voice**/
	public static Vector<LPC10> decodify(byte[] buffer){
		Vector<LPC10> vect = new Vector<LPC10>();
		
		//Get Info
		int chunkCount = ((buffer[1] & 0x0F) << 8) | (buffer[0] & 0xFF);
		// & 0xF drops the sign bits that >> carries in from a negative byte.
		int coeffCount = (buffer[1] >> 4) & 0xF;
				
		//Extract Data
		for(int i = 0; i < chunkCount; i++){
			// Constructing the frame also sets the shared LPC10.M to coeffCount. Bit 7 of the
			// pitch byte marks an unvoiced frame.
			LPC10 lpc = new LPC10(coeffCount);
			
			//Pitch
			if((buffer[2 + (2 + coeffCount) * i] & 0x80) == 0x00) //Unvoiced Flag
				lpc.pitchPeriod = (buffer[2 + (2 + coeffCount) * i] & 0xFF) + 20;
			else
				lpc.pitchPeriod = 0;
			
			//Gain
			lpc.gain = (buffer[3 + (2 + coeffCount) * i] & 0xFF) / 32.0F;
						
			//Coeffs
			if(coeffCount > 0)
				lpc.coeffs[0] = 1;
			for(int j = 0; j < coeffCount; j++){
				// Flagged bytes decode as 64 / (v - 64): 0xE0 gives v = 96 and 2.0.
				boolean isInv = ((buffer[4 + j + (2 + coeffCount) * i] & 0x80) != 0x00);
				if(!isInv)
					lpc.coeffs[j + 1] = ((buffer[4 + j + (2 + coeffCount) * i] & 0xFF) - 64) / 64.0f;
				else{
					lpc.coeffs[j + 1] = 64.0f / ((buffer[4 + j + (2 + coeffCount) * i] & 0x7F) - 64);
				}
			}
			// Rebuilds audio from the quantized parameters, so playback matches what the stored
			// bytes produce.
			lpc.setPCMVocoder();
			vect.add(lpc);
		}
		
		return vect;
	}		
	
	//Format the array in C format
	public static String format(String variableName, byte[] buffer ){
		StringBuffer buff = new StringBuffer();
		// PROGMEM places the array in AVR flash rather than RAM.
		buff.append("const unsigned char PROGMEM " + variableName + "[] ={");
		buff.append("\n");
		
		for(int i = 0; i < buffer.length; i++){
			buff.append("0x" + String.format("%02x", buffer[i] & 0xFF) + ", ");
			if((i+1) % 16 == 0)
				buff.append("\n");
		}
		//Deleting last character
		buff.deleteCharAt(buff.length() - 1);  
		buff.append("\n};");
		return buff.toString();
	}
}
