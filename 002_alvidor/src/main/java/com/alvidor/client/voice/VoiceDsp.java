package com.alvidor.client.voice;

/**
 * Capture-side voice shaping: high-pass, adaptive noise gate with hangover,
 * and software AGC that lifts quiet mics towards a fixed speech level.
 * VAD off → ambience is attenuated to 0.12, never hard-cut.
 */
final class VoiceDsp {

    /**
     * A 640-sample frame gives 4 blocks. Samples past the last full block are not filtered.
     */
    private static final int BLOCK = 160;          // 10 ms blocks inside 40 ms frames
    private static final float MIN_FLOOR = 40f;    // lower bound of the noise floor
    private static final float MIN_SPEECH = 350f;  // absolute speech threshold

    private static final float SPEECH_OVER_FLOOR = 3.0f;  // open gate when block > floor × this
    private static final float TARGET_RMS = 3500f;        // AGC target

    /** Hold the gate open for this many quiet blocks (30×10 ms = 300 ms)
     *  so word tails aren't cut. */
    private static final int HANG_BLOCKS = 30;
    private float hpX, hpY;   // one-pole high-pass: removes DC and rumble
    private float floor = 150f;
    private float gain;
    private float agc = 1f;
    private int hang;
    private boolean open;
    volatile float inputLevel;   // 0..1, for the meter

    /** Processes the samples in place; returns whether the gate opened. */
    boolean process(short[] x, float sens, boolean vad, float micGain) {
        double energy = 0;
        boolean any = false;
        for (int b = 0; b + BLOCK <= x.length; b += BLOCK) {
            double sum = 0;
            for (int i = b; i < b + BLOCK; i++) {
                // one-pole DC/rumble high-pass
                hpY = 0.96f * (hpY + x[i] - hpX);
                hpX = x[i];
                x[i] = (short) Math.max(-32768, Math.min(32767, hpY));
                sum += hpY * hpY;
            }
            energy += sum;
            float rms = (float) Math.sqrt(sum / BLOCK);

            // Noise floor: falls fast, rises slowly, and even slower while
            // the gate is open.
            if (rms < floor) floor += (rms - floor) * 0.2f;
            else floor += (rms - floor) * (open ? 0.0003f : 0.002f);
            floor = Math.max(MIN_FLOOR, floor);

            // Example: floor 150 gives 450 × sens. A floor at 40 gives 120, so MIN_SPEECH 350 ×
            // sens applies.
            float threshold = Math.max(floor * SPEECH_OVER_FLOOR, MIN_SPEECH) * sens;
            boolean speech = rms > threshold;
            // Any speech block resets the hangover to a full 300 ms.
            hang = speech ? HANG_BLOCKS : Math.max(0, hang - 1);
            open = hang > 0;
            any |= open;
            // Open gate: attenuate by the floor/RMS ratio; closed: mute (VAD)
            // or duck ambience to 0.12.
            float target = !open ? (vad ? 0f : 0.12f)
                    : Math.max(0.4f, Math.min(1f, 1.0f - 1.2f * floor / Math.max(rms, 1f)));

            // AGC rides only while speech is present — room noise never buys gain.
            if (open) {
                // Example: rms 700 wants ×5. Any rms below 437.5 hits the ×8 ceiling.
                float want = Math.max(1f, Math.min(8f, TARGET_RMS / Math.max(rms, 1f)));
                agc += (want - agc) * 0.08f;
            }

            float eff = agc * micGain;
            // Per-sample gain smoothing: fast attack, slow release so pauses
            // taper instead of clicking.
            float coef = target > gain ? 0.05f : 0.006f;
            for (int i = b; i < b + BLOCK; i++) {
                gain += (target - gain) * coef;
                x[i] = (short) Math.max(-32768, Math.min(32767, x[i] * gain * eff));
            }
        }
        // Square root spreads the meter. Example: rms 1500 at micGain 1 gives 0.25, shown as 0.5.
        inputLevel = (float) Math.sqrt(Math.min(1, Math.sqrt(energy / x.length) * micGain / 6000.0));
        return any;
    }
}
