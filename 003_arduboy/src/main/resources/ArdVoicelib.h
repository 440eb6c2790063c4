/*
 * ArdVoicelib: plays the voice streams that the voice encoder writes into voices.h on the Arduboy
 * speaker, in the background.
 *
 * A stream is 2 header bytes (a 12-bit frame count, then a 4-bit coefficient count) and, for each
 * frame, a pitch byte (0x80 unvoiced, else the period less 20), a gain byte (gain * 32) and one
 * byte per coefficient ((c - 64) / 64, or with bit 7 set its reciprocal 64 / (c - 64)). Each frame
 * is 180 samples at 8000 samples a second.
 *
 * Timer 4 drives the speaker (OC4A on PC7 and its complement on PC6) with a 64 kHz PWM carrier,
 * and its own interrupts give the 8 kHz sample clock. The timer 1 and timer 3 vectors are
 * left to the board's library.
 */
#ifndef ARDVOICELIB_H
#define ARDVOICELIB_H

class ArdVoicelib {
public:
	// Starts playing a PROGMEM stream from its beginning; a stream already playing is dropped.
	void playVoice(const unsigned char *audio);
	// Stops playing and frees the speaker pins.
	void stopVoice();
};

#endif
