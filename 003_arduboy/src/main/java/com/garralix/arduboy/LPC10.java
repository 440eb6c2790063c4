package com.garralix.arduboy;

import java.util.Arrays;
import java.util.Random;

public class LPC10 {

	/**
	 * Shared by every instance; each constructor overwrites it, so the most recently built frame
	 * sets the coefficient count for all frames.
	 */
	public static short M = 4; //Number of coefficients	
	public static int SAMPLE_RATE = 8000; //Sample rate 8Khz
	
	public static int SAMPLES = 180; //Samples per frame (~22ms)
	/**
	 * 180 / 8000 = 0.0225 s, so each frame covers 22.5 ms.
	 */
	public static float PERIOD = (float)SAMPLES / SAMPLE_RATE; //Time per chunk (~22ms)
		
	/**
	 * More sign changes than this in one 180-sample frame marks it unvoiced. 100 crossings in 22.5
	 * ms is about 4400 per second, roughly a 2.2 kHz tone.
	 */
	private static final int UNVOICED_CROSSES = 100;
	
	Random rand = new Random();
	
	public double[] coeffs; //Filter coeffs
	public double gain; //Innovation gain	
	public int pitchPeriod; //Period or 0 if unvoiced
	
	private double[]PCM = new double[SAMPLES]; 
	private double[]PCMVocoder = new double[SAMPLES]; //Vocoder PCM
	
	/**
	 * pcm must hold at least SAMPLES bytes of unsigned 8-bit audio; only the first SAMPLES bytes
	 * are read.
	 */
	public LPC10(byte[] pcm, int encodingQuality){	
		//Encode the audio	
		this(encodingQuality);
				
		//Convert to -1.0 to 1.0 doubles
		double avg = 0;
		for(int i=0; i < SAMPLES; i++){ 
			// Maps an unsigned byte to about -1..1: 0 gives -1.0, 127 gives 0.0, 255 gives about
			// 1.008.
			PCM[i] = ((pcm[i] & 0xFF) - 127) / 127.0F;
			avg += PCM[i];
		}		
		avg = avg / SAMPLES;
		
		if(VoiceEncoder.DEBUG_MODE)
			System.out.println("Bias: " + avg);
		
		//Remove bias
		for(int i=0; i < SAMPLES; i++)
			PCM[i] -= avg;		
		
		//Vocoding process
		getVocoderParams();
		
		//Apply Filter + pitch period
		setPCMVocoder();	
	}	
	
	public LPC10(int encodingQuality){
		M = (short)encodingQuality;
		// Index 0 holds the leading 1 of the error filter; indices 1..M hold the predictor terms.
		coeffs = new double[M + 1];
	}
	
	/** Quantize Coeffs & gain */
	private void quant(){
		for(int i = 0; i < M; i++){
			//Inverse filter to avoid instability
			boolean inv = false;
			if(Math.abs(coeffs[i + 1]) > 1.0d){
				coeffs[i + 1] = 1.0d / coeffs[i + 1];
				inv = true;
			}
			
			int temp = (int) (coeffs[i + 1] * 64.0d + 64.0d);
			if(temp < 0) temp = 0;
			if(temp > 127) temp = 127;			
			
			if(inv){
				coeffs[i + 1] = 64.0d / (temp - 64.0d);
			}
			else{
				coeffs[i + 1] = (temp - 64.0d) / 64.0d;
			}
		}		
		
		int temp = (int) (gain * 32.0d);
		if(temp < 0) temp = 0;
		if(temp > 255) temp = 255;
		gain = (temp / 32.0f);
	}
	
	/**Calculate the vocoding paremeters**/
	private void getVocoderParams(){
		//Get the LPC coeff
		if(M > 0){
			// Coefficients must exist before the gain step, which filters PCM with them. The
			// zero-cross check runs after the AMDF so it can clear pitchPeriod.
			levinson(getAutocorrelation(), coeffs, new double[M]);
			if(VoiceEncoder.DEBUG_MODE)
				System.out.println("Coeff: " + Arrays.toString(coeffs));
		}
		
		//Get the period
		getAMDF();
		//Get the crossings to make Unvoiced frames
		getZeroCrosses();
		
		if(VoiceEncoder.DEBUG_MODE)
			System.out.println("pitchPeriod: " + pitchPeriod);
		
		//Get the Gain
		getInnovationAutoCorrelation();		
		if(VoiceEncoder.DEBUG_MODE)
			System.out.println("Gain: " + gain);
	}	
	
	/**
	 * Build the audio based on Coeffs, gain and period
	 */
	void setPCMVocoder(){
		for (int i = 0; i < PCMVocoder.length; i++){
			// Unvoiced frames use random noise scaled by gain. Voiced frames use one pulse of
			// height gain every pitchPeriod samples, starting at sample 0.
			PCMVocoder[i] = (pitchPeriod == 0? (gain * (Math.abs(rand.nextInt()) % 256 - 127) / 127.0d) : 
				((i % pitchPeriod != 0)? 0 : gain));
			
			//Apply Coeff
			for(int j = 0; j < M; j++){
				// Filter memory starts at zero in every frame, so samples before index 0 count as
				// silence.
				if(i - j - 1 >= 0)
					PCMVocoder[i] -= coeffs[j+1] * PCMVocoder[i - j - 1];
			}
			
			// Clamping keeps the byte conversion in getPCMVocoder within 0..254.
			if(PCMVocoder[i] < -1.0d) PCMVocoder[i] = -1.0d;
			if(PCMVocoder[i] > 1.0d) PCMVocoder[i] = 1.0d;
		}
	}
	
	/**
	 * Calculate the Levinson coeffs
	 * @param r Autocorrelation data
	 * @param a Initial set of coeffs (Must be M)
	 * @param rc Intermediate reflexion coeffs
	 * @return Coding error
	 */
	double levinson(double[] r, double[] a, double[] rc){		
		
		// r and a need M + 1 entries and rc needs M.
		double err;
		double s;
		
		// r[0] is zero for a frame with no variation, which makes rc[0] and every coefficient NaN.
		rc[0] = (-r[1]) / r[0];
		a[0] = 1.0F;
		a[1] = rc[0];
		err = r[0] + r[1] * rc[0];
		
		//Use Levinson-Durbin recursion
		for(int i = 2; i <= M; i++){
			s = 0;
			for(int j = 0; j < i; j++){
				s += r[i-j] * a[j];
			}
			rc[i-1] = (-s) / err;
			for(int j = 1; j <= i/2; j++){
				// temp holds the new a[j], so a[i-j] is updated from the old a[j]. When j equals
				// i-j, both updates give the same value.
				double temp = a[j] + rc[i-1] * a[i-j];
				a[i-j] += rc[i-1] * a[j];
				a[j] = temp;
			}
			a[i] = rc[i-1];
			// With rc = -s/err this equals err - s*s/err. Example: err 2 and s 1 give rc -0.5 and
			// a new err of 1.5.
			err = err + rc[i - 1] * s; //Evaluating Error   
			
			// The floor keeps the next division by err finite.
			if(err <= 0) err = 0.001f;
		}
		return err;		
	}
	
	/**
	 * Generates an AutoCorrelation Function for the input
	 * @return acf
	 */
	private double[] getAutocorrelation(){
		//Calculate Rff
		double[] acf = new double[M + 1];
		for(int k = 0; k < acf.length; k++){
			double temp = 0;
			// Lag k sums SAMPLES - k products, with no wrap-around.
			int size = SAMPLES - k;			
			for(int j = 0; j < size; j++){
				temp += PCM[j] * PCM[j + k];
			}
			acf[k] = temp;
		}
		
		return acf;
	}
		
	/** Get the period of signal by using Average Magnitude Difference Function (AMDF).
	 * Finds the shift with the smallest difference between the signal and signal+shift.
	 */
	private void getAMDF(){
		double min = Double.MAX_VALUE;
		double temp = 0;
		// Lags 20..147 samples, i.e. 8000/20 = 400 Hz down to about 54 Hz.
		for(int i = 20; i < 148; i++){ //Major and minor human voice frequency
			temp = 0;
			for(int j = i; j < SAMPLES; j++){
				temp += Math.abs(PCM[j] - PCM[j - i]);
			}
			
			temp = temp / (SAMPLES - i);
			// The strict comparison keeps the shortest lag on ties.
			if(temp < min){ 
				min = temp;
				pitchPeriod = i;
			}
		}
	}
	
	private void getZeroCrosses(){
		//Find crossing points
		int crosses = 0;
		for(int i = 1; i < PCM.length; i++){
			// Using <= 0 also counts a sample that is exactly zero, once with each neighbour.
			if (PCM[i] * PCM[i - 1] <= 0){
				crosses++;
			}
		}
		if(VoiceEncoder.DEBUG_MODE)
			System.out.println("Crosses:  " + crosses);
		
		//If there are too much crossings then make an unvoiced frame
		if(crosses > UNVOICED_CROSSES){
			pitchPeriod = 0;
		}
	}
	
	/**Calculate the gain from the innovation autocorrelation**/
	private void getInnovationAutoCorrelation(){
		//Obtain innovation parameter 
		double[] u = new double[SAMPLES]; //LPC filter output
		for(int n = 0; n < u.length; n++){
			double temp = PCM[n];
			
			for(int i = 1; i < M + 1; i++){
				if(n - i < 0) break;
				// The sign is plus because levinson produces error-filter terms with a[0] = 1, so
				// u is the prediction residual.
				temp += coeffs[i] * PCM[n - i];
			}
			u[n] = temp;
		}
		
		//Calculate Acorr for LPC excitation Uk
		double[]ur = new double[SAMPLES];
		for(int k = 0; k < ur.length; k++){
			double temp = 0;
			int size = SAMPLES - k;
			
			for(int j = 0; j < size; j++){						
				temp += u[j] * u[j + k];				
			}
			ur[k] = temp;
		}
		
		// Only lag 0 is used: the residual energy, a sum of squares not divided by SAMPLES.
		gain = ur[0];
		
	}
	    
	/*********** Getters ***********/
	
	//Get original version
	public byte[] getPCM(){
		byte[] temp = new byte[SAMPLES]; 
		for(int i=0; i < SAMPLES; i++)
			temp[i] = (byte) (127 + PCM[i] * 127);
		return temp;
	}
	
	//Get vocoder version
	public byte[] getPCMVocoder(){
		byte[] temp = new byte[SAMPLES]; 
		for(int i=0; i < SAMPLES; i++)
			temp[i] = (byte) (127 + PCMVocoder[i] * 127);
		return temp;
	}	
}
