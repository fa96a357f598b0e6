package com.alvidor.client.sky.cloud;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Pack the per-slot sky-light uniforms, derived from the sky gradient the
 * renderer already samples rather than from authored colours.
 *
 * <ul>
 *   <li><b>slot 0 (key)</b>: by day the sunlight hue, kept warm near the
 *       horizon and washed toward white as the sun climbs, ramped in over
 *       the first quarter of the arc and dimmed under storm; by night the
 *       moon tint.</li>
 *   <li><b>slot 1 (sky top)</b>: the dome colour behind the clouds, lifted
 *       by its own luma, plus a faint moon-lit tint at night.</li>
 *   <li><b>slot 2 (fill)</b>: the sky top darkened and mixed a quarter of
 *       the way toward the fog colour, dimmed under storm.</li>
 *   <li><b>slot 3 (horizon)</b>: the horizon colour, glowing toward the
 *       behind-colour while the sun is low.</li>
 * </ul>
 */
@OnlyIn(Dist.CLIENT)
public final class CloudLight {

    private CloudLight() {}

    /**
     * Write the sky-light uniform block for one frame.
     *
     * @param out reusable array of at least 12 floats, written as four RGB triples
     * @param zenith upper-dome sky color
     * @param horizon horizon band color
     * @param fog fog color, used as a muted contribution to the fill
     * @param sunlight sun-hue gradient sampled at the cloud deck
     * @param sunHeight sun elevation; negative at night
     * @param moonLevel moon light intensity
     * @param storm current storminess, dimming the key and fill
     * @param sunLevel scale of the key light
     * @param skyLevel scale of the sky and fill light
     * @param moonTint moon color used for the night key and sky tint
     * @return {@code out}, written as the sky-light uniform block
     */
    public static float[] uniforms(float[] out, float[] zenith, float[] horizon,
                                   float[] fog, float[] sunlight, float sunHeight,
                                   float moonLevel, float storm, float sunLevel,
                                   float skyLevel, float[] moonTint) {
        // ---- slot 1 backlight: colour of the dome behind the clouds ----
        float[] behind = mix(BEHIND, horizon, zenith, sunHeight >= 0 ? 0.68f + 0.25f * (1f - clamp(sunHeight * 4f, 0f, 1f)) : 0.68f);
        // behind is mixed from horizon toward zenith by 0.68 at night or once the sun is above
        // 0.25, rising to 0.93 at sunHeight 0. It lives in the shared BEHIND array.
        float bL = luma(behind);

        // ---- slot 0 key: sun by day, moon by night ----
        if (sunHeight >= 0f) {
            // The key reaches full strength at sunHeight 0.25.
            float lift = clamp(sunHeight * 4f, 0f, 1f);
            // warm falls from 1 at the horizon to 0 at sunHeight 0.4.
            float warm = 1f - clamp(sunHeight * 2.5f, 0f, 1f);
            // The floor avoids dividing by zero when the sunlight is black.
            float lum = Math.max(luma(sunlight), 0.001f);
            float keep = 0.2f + 0.8f * warm;
            // Full storm leaves 30% of the key.
            float level = lift * sunLevel * (1f - 0.7f * storm);
            for (int c = 0; c < 3; c++) {
                // The hue is normalised to unit luma, so the key's brightness comes only from
                // level.
                float hue = sunlight[c] / lum;
                out[c] = mix(1f, hue, keep) * level;
            }
        } else {
            float level = moonLevel * 0.18f * sunLevel;
            for (int c = 0; c < 3; c++) {
                out[c] = moonTint[c] * level;
            }
        }

        float moonSky = sunHeight < 0f ? moonLevel * 0.03f : 0f;
        // The sky top starts at 45% when the sun sits on the horizon and reaches full at sunHeight
        // 0.25. At night it stays at full.
        float up = sunHeight >= 0 ? 0.45f + 0.55f * clamp(sunHeight * 4f, 0f, 1f) : 1f;
        for (int c = 0; c < 3; c++) {
            float top = (behind[c] * 1.2f + bL * 0.18f) * up * skyLevel + moonTint[c] * moonSky * skyLevel;
            out[3 + c] = top;
            // ---- slot 2 fill: darkened sky top eased toward the fog ----
            out[6 + c] = mix(top * 0.72f, fog[c] * 0.45f * skyLevel, 0.25f) * (1f - 0.35f * storm);
            // ---- slot 3 horizon: glows toward the dome colour while the sun is low ----
            float glow = sunHeight >= 0f ? 1f - clamp(sunHeight * 4f, 0f, 1f) : 0f;
            // At the horizon the band moves 80% of the way toward the lifted dome colour.
            out[9 + c] = mix(horizon[c], behind[c] * up, glow * 0.8f);
        }
        return out;
    }

    /**
     * BEHIND is shared scratch space, so uniforms must not run on two threads at once.
     */
    private static final float[] BEHIND = new float[3];
    private static float[] mix(float[] into, float[] a, float[] b, float t) {
        into[0] = a[0] + (b[0] - a[0]) * t; into[1] = a[1] + (b[1] - a[1]) * t;
        into[2] = a[2] + (b[2] - a[2]) * t; return into;
    }

    private static float mix(float a, float b, float t) { return a + (b - a) * t; }
    /**
     * These are the Rec. 709 luma weights.
     */
    private static float luma(float[] c) { return 0.2126f * c[0] + 0.7152f * c[1] + 0.0722f * c[2]; }
    private static float clamp(float v, float lo, float hi) { return Math.max(lo, Math.min(hi, v)); }
}
