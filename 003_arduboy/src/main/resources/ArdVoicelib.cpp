/*
 * ArdVoicelib: LPC voice player for the Arduboy (ATmega32u4 at 16 MHz). See ArdVoicelib.h for the
 * stream format.
 *
 * Each sample is the excitation (noise scaled by the gain when the frame is unvoiced, else a
 * pulse of height gain every period samples from the frame's first sample) through the all-pole
 * filter y[n] = e[n] - sum(a[j] * y[n - 1 - j]), whose memory starts at zero in each frame. y is
 * clamped to -1..1 and sent as the level 127 + y * 127.
 *
 * Fixed point: coefficients in Q12, held within +-8 (only a filter far from stable has larger
 * ones); excitation and y in Q14; the filter sums in Q24, which the largest terms still fit.
 */
#include <stdint.h>
#include <avr/io.h>
#include <avr/interrupt.h>
#include <avr/pgmspace.h>

#include "ArdVoicelib.h"

#define SAMPLES			180		// samples a frame
#define MAX_COEFFS		15		// the header's 4-bit coefficient count
#define PWM_TOP			249		// 16 MHz / 250 = 64 kHz carrier
#define TICKS			8		// carrier periods a sample: 64 kHz / 8 = 8 kHz
#define ONE				16384	// 1.0 in Q14

// 64 / d in Q12 for d = 0..64, held at 32767 (8.0) up to d = 8.
#define RECIPROCAL(d)	((d) <= 8 ? 32767 : (int16_t)((262144L + (d) / 2) / (d)))
#define RECIPROCALS8(d)	RECIPROCAL(d), RECIPROCAL(d + 1), RECIPROCAL(d + 2), RECIPROCAL(d + 3), \
						RECIPROCAL(d + 4), RECIPROCAL(d + 5), RECIPROCAL(d + 6), RECIPROCAL(d + 7)
static const int16_t reciprocals[65] PROGMEM = {
	RECIPROCALS8(0), RECIPROCALS8(8), RECIPROCALS8(16), RECIPROCALS8(24),
	RECIPROCALS8(32), RECIPROCALS8(40), RECIPROCALS8(48), RECIPROCALS8(56), RECIPROCAL(64)
};

static const unsigned char *frame;		// next frame in the stream
static uint16_t framesLeft;				// frames not started yet
static uint8_t coeffCount;
static uint8_t sample;					// next sample of the current frame
static uint8_t period;					// pitch period, 0 when unvoiced
static uint8_t pulse;					// samples to the next pitch pulse
static uint8_t gain;					// gain * 32
static int16_t coeffs[MAX_COEFFS];		// Q12
static int16_t history[MAX_COEFFS];		// last outputs, newest first, Q14
static uint16_t noise = 1;
static volatile uint8_t level;			// compare value of the next sample
static volatile uint8_t tick;

// A coefficient byte in Q12: (c - 64) / 64, or with bit 7 set 64 / (c - 64).
static int16_t decodeCoeff(uint8_t c) {
	int8_t d = (int8_t)(c & 0x7F) - 64;
	if (!(c & 0x80))
		return d * 64;
	int16_t r = pgm_read_word(&reciprocals[d < 0 ? -d : d]);
	return d < 0 ? -r : r;
}

// Works out the next sample's level; false once the last frame has played.
static bool advance() {
	uint8_t j;
	if (sample == SAMPLES) {
		if (framesLeft == 0)
			return false;
		uint8_t p = pgm_read_byte(frame);
		period = (p & 0x80) ? 0 : p + 20;
		pulse = 0;
		gain = pgm_read_byte(frame + 1);
		for (j = 0; j < coeffCount; j++) {
			coeffs[j] = decodeCoeff(pgm_read_byte(frame + 2 + j));
			history[j] = 0;
		}
		frame += 2 + coeffCount;
		framesLeft--;
		sample = 0;
	}

	int32_t e = 0;
	if (period == 0) {
		noise ^= noise << 7;
		noise ^= noise >> 9;
		noise ^= noise << 8;
		// gain * (n - 127) / 127 for a random byte n
		e = (int32_t)(gain * ((int16_t)(noise & 0xFF) - 127)) << 2;
	} else {
		if (pulse == 0) {
			e = (int32_t)gain << 9;
			pulse = period;
		}
		pulse--;
	}

	int32_t y = e << 10;
	for (j = coeffCount; j-- > 0;) {
		y -= ((int32_t)coeffs[j] * history[j]) >> 2;
		if (j > 0)
			history[j] = history[j - 1];
	}
	y >>= 10;
	if (y < -ONE) y = -ONE;
	if (y > ONE) y = ONE;
	history[0] = (int16_t)y;

	uint8_t out = 127 + ((y * 127) >> 14);
	level = ((uint16_t)out * (PWM_TOP + 1)) >> 8;
	sample++;
	return true;
}

static void stop() {
	TIMSK4 &= ~((1 << TOIE4) | (1 << OCIE4D));
	TCCR4B = 0;
	TCCR4A = 0;
}

// Carrier tick: every TICKS ticks the next sample goes out, and TIMER4_COMPD, whose flag is set
// once a carrier period, works it out. This keeps the 7 other ticks short.
ISR(TIMER4_OVF_vect) {
	if (++tick % TICKS)
		return;
	OCR4A = level;
	TIMSK4 |= (1 << OCIE4D);
}

// Works out the next sample with interrupts on, so that the carrier ticks meanwhile are counted.
ISR(TIMER4_COMPD_vect) {
	TIMSK4 &= ~(1 << OCIE4D);
	sei();
	if (!advance()) {
		cli();
		stop();
	}
}

void ArdVoicelib::playVoice(const unsigned char *audio) {
	stop();
	framesLeft = ((pgm_read_byte(audio + 1) & 0x0F) << 8) | pgm_read_byte(audio);
	coeffCount = pgm_read_byte(audio + 1) >> 4;
	frame = audio + 2;
	sample = SAMPLES;
	if (!advance())
		return;

	tick = 0;
	PLLFRQ &= ~((1 << PLLTM1) | (1 << PLLTM0));	// timer 4 on the 16 MHz system clock
	DDRC |= (1 << 6) | (1 << 7);
	TC4H = 0;
	OCR4C = PWM_TOP;
	OCR4A = PWM_TOP / 2;
	OCR4D = 0;									// TIMER4_COMPD flag at each period's start
	TCNT4 = 0;
	TCCR4D = 0;									// fast PWM
	TCCR4A = (1 << COM4A0) | (1 << PWM4A);		// OC4A and its complement
	TIMSK4 |= (1 << TOIE4);
	TCCR4B = (1 << CS40);						// no prescaler
}

void ArdVoicelib::stopVoice() {
	stop();
}
