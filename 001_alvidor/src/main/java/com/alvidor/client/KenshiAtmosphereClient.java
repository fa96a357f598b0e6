package com.alvidor.client;

import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiBiomeType;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Клиентский тикер атмосферы Kenshi.
 *
 * Каждый тик определяет тип биома под игроком и плавно (LERP за тик) тянет
 * дальность и цвет тумана к целевым значениям. Сам в туман MC не пишет —
 * значения отдаются через статические геттеры.
 */
@OnlyIn(Dist.CLIENT)
public final class KenshiAtmosphereClient {

    private KenshiAtmosphereClient() {}

    // ---- интерполированные дальность/цвет тумана --------------
    private static float curNear  = 300f;
    /**
     * The start values equal the neutral target, so there is no fog on the first frame.
     */
    private static float curFar   = 500f;
    private static float curR     = 0.5f, curG = 0.5f, curB = 0.5f;

    private static final float LERP = 0.018f;
    /** При curFar дальше этого значения туман не применяется. **/
    private static final float NO_FOG_THRESHOLD = 450f;

    /**
     * Тик: плавно тянет параметры тумана к целевым для биома под игроком.
     */
    public static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        // With no player or level, the values stay where they are.
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        // Without an active biome source OKRANS_VALLEY is used, which has no fog entry of its own.
        KenshiBiomeType biome = (bs != null)
                ? bs.biomeTypeAt((int) mc.f_91074_.m_20185_(), (int) mc.f_91074_.m_20189_())
                : KenshiBiomeType.OKRANS_VALLEY;

        float[] cfg = fogConfig(biome);
        float tgtNear, tgtFar, tgtR, tgtG, tgtB;
        // A near value of 0 marks a biome without its own fog.
        if (cfg[0] > 0f) {
            tgtNear = cfg[0]; tgtFar = cfg[1];
            tgtR = cfg[2]; tgtG = cfg[3]; tgtB = cfg[4];
        } else {
            // Вне туманных биомов — далёкий нейтральный туман (отключается порогом).
            tgtNear = 300f; tgtFar = 500f;
            tgtR = 0.5f; tgtG = 0.5f; tgtB = 0.5f;
        }

        // Each tick closes 1.8% of the gap, so about 127 ticks cover 90% of it. Entering
        // FOG_ISLANDS from 500, far drops below 450 after about 7 ticks. Leaving from 52, far
        // passes 450 after about 121 ticks.
        curNear += (tgtNear - curNear) * LERP;
        curFar  += (tgtFar  - curFar)  * LERP;
        curR    += (tgtR    - curR)    * LERP;
        curG    += (tgtG    - curG)    * LERP;
        curB    += (tgtB    - curB)    * LERP;
    }

    /** {@code <start,end>} или null — тумана нет. **/
    public static float[] getFogRange() {
        // Fog is reported only while far is at most 450. The neutral target of 500 therefore
        // always ends up with no fog.
        if (curFar > NO_FOG_THRESHOLD) return null;
        return new float[]{ curNear, curFar };
    }

    /** {@code <r,g,b>} 0..1, или null — тумана нет. **/
    public static float[] getFogColor() {
        if (curFar > NO_FOG_THRESHOLD) return null;
        return new float[]{ curR, curG, curB };
    }

    // ----- туман по биому: {near, far, r, g, b}; near = 0 — без своего тумана --

    private static float[] fogConfig(KenshiBiomeType b) {
        return switch (b) {
            case KIRIGIRI_ISLE -> new float[]{  3f,  26f,
                    0.55f, 0.62f, 0.61f };
            case FOG_ISLANDS   -> new float[]{ 10f,  52f,
                    0.72f, 0.83f, 0.91f };
            default            -> new float[]{ 0f,   0f,
                    0f, 0f, 0f };
        };
    }
}
