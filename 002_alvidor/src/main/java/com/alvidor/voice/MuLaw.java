package com.alvidor.voice;

/**
 * Кодек речи — μ-law: 16-битный PCM сжимается вдвое, до одного байта на отсчёт.
 */
public final class MuLaw {

    /** Герцы: частота, на которой пишет микрофон. Все PCM-буферы — в ней. */
    public static final int RATE = 16_000;
    /** Байт 16-битного PCM на 20 мс звука. */
    public static final int FRAME = RATE * 2 * 20 / 1000;

    private MuLaw() {}

    /** 16-битный PCM-отсчёт → байт μ-law. */
    public static byte encode(short pcm) {
        int s = pcm;
        // Bit 7 of s >> 8 is the sign bit of the sample, so sign is 0x80 exactly for negative
        // input.
        int sign = (s >> 8) & 0x80;
        if (sign != 0) {
            // s is an int, so -32768 becomes 32768 without overflow. The clip on the next line
            // then brings it in range.
            s = -s;
        }
        // The clip keeps s + BIAS within 15 bits: 32635 + 132 = 32767.
        s = Math.min(s, CLIP) + BIAS;
        int exp = 7;
        // This finds the highest set bit from bit 14 down to bit 7. Anything below 256 ends with
        // exp 0.
        for (int mask = 0x4000; (s & mask) == 0 && exp > 0; exp--, mask >>= 1) {
            // подбираем степень; без действий
        }
        int mant = (s >> (exp + 3)) & 0x0F;
        return (byte) ~(sign | (exp << 4) | mant);
    }

    /** Байт μ-law → 16-битный PCM-отсчёт. */
    public static short decode(byte b) {
        int u = ~b & 0xFF;
        int sign = u & 0x80;
        int exp = (u >> 4) & 0x07;
        int mant = u & 0x0F;
        // For example, byte 0xFF inverts to u = 0, and ((0 << 3) + 132) << 0 − 132 gives 0.
        int s = (((mant << 3) + BIAS) << exp) - BIAS;
        return (short) (sign != 0 ? -s : s);
    }

    /** Громкость кадра по пику, 0..1. */
    public static float level(byte[] frame) {
        int peak = 0;
        for (byte b : frame) {
            peak = Math.max(peak, Math.abs(decode(b)));
        }
        // A peak of 12000 or more reads as 1. The square root lifts quiet frames: peak 3000 gives
        // 0.25, which becomes 0.5.
        return (float) Math.sqrt(Math.min(1f, peak / 12000f));
    }

    private static final int BIAS = 132;
    private static final int CLIP = 32635;
}
