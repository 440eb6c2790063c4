/*
 * Reads an 8 kHz mono unsigned 8-bit audio file named on the command line, cuts it into
 * LPC10.SAMPLES-byte frames that each become an LPC10 analysis, then packs those frames into a
 * byte array with VoiceUtils.codify and unpacks it again with VoiceUtils.decodify. The packed
 * array is printed as a C PROGMEM declaration followed by summary lines. With -gs it also writes
 * an Arduboy sketch and a voices.h header, and copies the library sources out of the classpath.
 * Options live in static fields that main's argument loop sets and the later steps of the same run
 * read.
 */
package com.garralix.arduboy;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Voice Encoder
 *
 */
public class VoiceEncoder 
{
	/**
	 * Read here and by LPC10 to print per-frame and summary diagnostics; false limits output to
	 * the array and its summary.
	 */
	static boolean DEBUG_MODE = false;
	static final String VERSION = "0.1";
	
	static String audioPath = "";		
	
	static String arrayName = "audio";
	private static String sketchFolder = null, sketchName = null;
	private static boolean writeFile = false;
	
	/**
	 * Passed to every LPC10 as its coefficient count (it overwrites the static LPC10.M) and
	 * appended to the array name; default 4.
	 */
	static int quality = 4;
	
	static boolean playVoice = false;
	
    public static void main( String[] args ){
    	boolean error = false;
    	// args[0] is the audio path unless it is -ver; options are parsed from index 1.
    	if(args.length >= 1){
    		if("-ver".compareToIgnoreCase(args[0]) == 0){
    			System.out.println("Vocoder version: " + VoiceEncoder.VERSION);
    			return;
    		}
    		else
    			audioPath = args[0];

    		//Check arguments
			for(int i=1; i < args.length; i++){
				if("-q".compareToIgnoreCase(args[i]) == 0){
					// Consumes the value argument; when -q is last, quality becomes 0 instead of
					// an error.
					i++;
					try{
						quality = i < args.length? Integer.parseInt(args[i]) : 0;
					}
					catch(Exception ex){
						System.out.println("Unsupported quality: " + args[i] + " (Supported values: 0 - 10)");
						return;
					}
					// The 0–10 range fits the 4 bits codify uses to store the coefficient count.
					if(quality < 0 || quality > 10){
						System.out.println("Unsupported quality: " + args[i] + " (Supported values: 0 - 10)");
						return;
					}						
				}
				else if("-gs".compareToIgnoreCase(args[i]) == 0){
					i++;
					writeFile = true;
					if(i >= args.length){
						System.out.println("No sketch folder");
						return;
					}
					sketchFolder = args[i];
				}
				else if("-v".compareToIgnoreCase(args[i]) == 0){
					playVoice = true;
				}
				else if("-anp".compareToIgnoreCase(args[i]) == 0){
					i++;
					arrayName = i < args.length? args[i] : null;
				}
				else if("-ver".compareToIgnoreCase(args[i]) == 0){
	    			System.out.println("Vocoder version: " + VoiceEncoder.VERSION);
	    			return;
	    		}
				else{
					// An unknown option only sets the flag, so a later -ver in the same list still
					// prints the version and returns before the usage text.
					error = true;
				}
			}
    	}
    	else
    		error = true;
    	if(error){
    		System.out.println("Syntax: java -jar vocoder.jar audio.wav [-options]");
    		System.out.println("\n-options:");
    		System.out.println("\t-q VALUE\t\tQuality (0 - 10) default: 4");
    		System.out.println("\t-gs SKETCH_FOLDER\tGenerate sketch code");
    		System.out.println("\t-v\t\t\tPlay compressed voice");
			System.out.println("\t-anp PREFIX\t\tArray name prefix");
			System.out.println("\t-ver\t\t\tShow vocoder version");
			
    		return;
    	}
    	
    	//Try to open file
    	File soundFile = null;
    	try{
    		// A File object does not check existence; a missing file is reported by the catch
    		// around getAudioInputStream below.
    		soundFile = new File(audioPath);
    	}
    	catch(Exception ex){
    		System.out.println("Audio not found: " + audioPath);
    		return;
    	}    	
    	
    	//Get audio stream and format
    	AudioInputStream audioStream = null;
		try {
			audioStream = AudioSystem.getAudioInputStream(soundFile);
		} catch (Exception e) {
			System.out.println("Error with audio: " + audioPath);
			return;
		}
		AudioFormat format = audioStream.getFormat();
		
		//Show audio Information
		System.out.println("//Audio file: " + audioPath);
		System.out.println("//Sample rate: " + format.getSampleRate());
		System.out.println("//Channels: " + format.getChannels());
		System.out.println("//Encoding: " + format.getEncoding());
		System.out.println("//Frame size: " + format.getFrameSize() + " byte/s");			
		System.out.println("");
		
		//Check format
		if(format.getSampleRate() != LPC10.SAMPLE_RATE){
			System.out.println("Error: Sample rate must be 8000 Hz");
    		return;
		}
		// These checks match what LPC10 assumes: one unsigned byte per sample, which it centres by
		// subtracting 127, at SAMPLE_RATE.
		if(format.getChannels() != 1){
			System.out.println("Error: Audio must be mono");
    		return;
		}
		if(!"PCM_UNSIGNED".equalsIgnoreCase(format.getEncoding().toString())){
			System.out.println("Error: Encoding must be PCM_UNSIGNED");
    		return;
		}
		if(format.getFrameSize() != 1){
			System.out.println("Error: Frame size must be 1 byte");
    		return;
		}
		
		//Get the info from file
		Vector<LPC10> vect = new Vector<LPC10>();
		int bytesRead = 0;
		byte[] pcm = new byte[LPC10.SAMPLES];		
		// The buffer is refilled with 127 (zero after LPC10's centring) before each read, so a
		// short read is padded with silence. The read that returns -1 still adds a frame. For
		// example, a 400-byte file reads 180, 180, 40, then -1, giving four frames, the last one
		// all 127.
		while(bytesRead != -1){
			try {
				Arrays.fill(pcm, (byte)127); //If not enought data to fill the chunk, fill with middle value (silence)
				bytesRead = audioStream.read(pcm, 0, LPC10.SAMPLES);
				//Vocode
				vect.add(new LPC10(pcm, quality));
				
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		//Show vocoder information
		if(DEBUG_MODE){
			// Each chunk takes a pitch byte, a gain byte and M coefficient bytes; the 2-byte
			// header is not counted.
			System.out.println("Chunks: " + vect.size() + " (" + (vect.size() * (LPC10.M + 2)) + " bytes)");
			System.out.println("Time: " + (int)(vect.size() * LPC10.PERIOD * 1000f) + " ms");			
			System.out.println("Unvoiced: " + VoiceUtils.getUnvoicedChunks(vect));
			VoiceUtils.getLimitCoeffs(vect);
		}
			
		//Codify voice
		byte[] cod = VoiceUtils.codify(vect);
		
		//Decodify
		Vector<LPC10> decoded = VoiceUtils.decodify(cod);
		if(DEBUG_MODE){
			VoiceUtils.getLimitCoeffs(decoded);
		}
		
		//Print formated Data		
		System.out.println(VoiceUtils.format(arrayName + "_q" + quality, cod));		
		System.out.println("\n//File: " + audioPath);
		System.out.println("//Time: " + (int)(vect.size() * LPC10.PERIOD * 1000f) + " ms");
		System.out.println("//Size: " + cod.length + " bytes");
		System.out.println("//Quality: " + quality);		
		
		//Create sketch code
		if(writeFile){

	    	// sketchName is the folder's last path element, so the .ino file shares the folder's
	    	// name, as the Arduino IDE expects.
	    	File fd = new File(sketchFolder);
	    	fd.mkdirs();
	    	sketchName = fd != null? fd.getName() : null;
	    	
			BufferedWriter writer = null;
			try{				
			    // The generated sketch plays the voice once in setup, replays it while B is
			    // pressed and stops it while A is pressed.
			    writer = new BufferedWriter(new OutputStreamWriter(
			          new FileOutputStream(sketchFolder + File.separator + sketchName + ".ino"), "utf-8"));
			    
			    //Write sketch
			    writer.write("#include <Arduboy.h>\n");
			    writer.write("#include \"ArdVoicelib.h\"\n");
			    writer.write("#include \"voices.h\"\n\n");
			    
			    writer.write("Arduboy arduboy;\n");
			    writer.write("ArdVoicelib ardvoice;\n\n");
			    
			    writer.write("void setup() {\n");
			    writer.write("\tarduboy.begin();\n");
			    writer.write("\tarduboy.setFrameRate(30);\n");
			    writer.write("\tardvoice.playVoice(" + arrayName + "_q" + quality + ");\n");
			    writer.write("}\n\n");

			    writer.write("\nvoid loop() {\n");
			    
				writer.write("\tif (!(arduboy.nextFrame()))\n");
				writer.write("\t\treturn;\n\n");
				
				writer.write("\tif (arduboy.pressed(B_BUTTON)){\n");
				writer.write("\t\tardvoice.playVoice(" + arrayName + "_q" + quality + ");");
				writer.write("\n\t}\n\n");
					
				writer.write("\tif (arduboy.pressed(A_BUTTON)){\n");
				writer.write("\t\tardvoice.stopVoice();");
				writer.write("\n\t}\n");			    	
				
				writer.write("}\n\n");			    
			    // writer is reassigned below, so this one must be closed here; the finally block
			    // only sees the last writer.
			    writer.close();
			    
			    //Write header file
			    writer = new BufferedWriter(new OutputStreamWriter(
				          new FileOutputStream(sketchFolder + File.separator + "voices.h"), "utf-8"));
			    writer.write(VoiceUtils.format(arrayName + "_q" + quality, cod));
			    writer.write("\n\n//File: " + audioPath);
			    writer.write("\n//Time: " + (int)(vect.size() * LPC10.PERIOD * 1000f) + " ms");
				writer.write("\n//Size: " + cod.length + " bytes");
				writer.write("\n//Quality: " + quality);			    
			    writer.close();			      
			} 
			catch(Exception ex){
				ex.printStackTrace();
			}
			finally{
				// After an error the open writer is closed here.
				try{
					if(writer != null) writer.close();
				}
				catch(IOException ex){
				}
			}
			
			//Copy Arduino Lib
			try{
				// The leading slash resolves each name from the classpath root, so both library
				// files must be packaged there.
				copyFile("/ArdVoicelib.h", sketchFolder + File.separator + "ArdVoicelib.h");
				copyFile("/ArdVoicelib.cpp", sketchFolder + File.separator + "ArdVoicelib.cpp");
			}
			catch(Exception ex){
				//Copy errors are ignored
			}
		}		
		
		//Play
		if(playVoice)
			VoiceUtils.playVoice(decoded, true);		
		
    }
    
    //Copy a resource file to the given path
  	 public static void copyFile(String from, String to) throws IOException{
  		InputStream inStream = null;
  	    OutputStream outStream = null;	    
  	      	   
  		    try{	    	 
  	    	   // Returns null when the resource is absent; the read below then throws, and main's
  	    	   // catch ignores it.
  	    	   inStream = VoiceEncoder.class.getResourceAsStream(from);
  	      	   outStream = new FileOutputStream(to);
  	      	    
  	    	   byte[] buffer = new byte[1024];
  	      	    
  	    	   int length;
  	    	   //copy the file content in bytes 
  	    	   while ((length = inStream.read(buffer)) > 0){
  	    		   outStream.write(buffer, 0, length);
  	    	   }	      	    
  	      	     	 
  	    	}
  	    	finally{	    	  
  	    	   // Runs on success or failure, so both streams are released even when the copy
  	    	   // throws.
  	    	   if(inStream != null) inStream.close();
  	    	   if(outStream != null) outStream.close();	      	    
  	    	}    	 
  	 }
}
