/*
 * Maps five named quality levels to fixed values for graphics, horizon and client settings, which
 * are held in parallel arrays with one column per level. apply writes one column into GfxConfig,
 * KenshiClientConfig, LodConfig and the game's render distance option, then saves all three
 * configs. current goes the other way: it checks the live settings against each column in NAMES
 * order and returns the first match, or CUSTOM. current does not compare render distance, shadow
 * distance, shaft steps, shaft scale, ragdoll or occlusion, so these can differ while a preset is
 * still reported as active.
 */
package com.alvidor.client.gfx;

import com.alvidor.client.horizon.LodConfig;
import com.alvidor.config.KenshiClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Пресеты качества графики.
 *
 * <p>Выбор пресета перезаписывает набор настроек gfx, горизонта и клиента;
 * «custom» означает, что настройки не совпадают ни с одним пресетом
 * (см. {@link #current()}).</p>
 */
@OnlyIn(Dist.CLIENT)
public final class GfxPresets {

    private GfxPresets() {}

    /** Внутренние имена пресетов. */
    public static final String[] NAMES = {"lowest", "low", "medium", "high", "ultra"};

    /** Значение «custom» для ГУИ - выходит за границы NAMES. */
    public static final int CUSTOM = NAMES.length;

    // --- таблица пресетов -------------------------------------------------------

    private static final int[]     RENDER_DISTANCE = { 6,     8,     12,    16,    32    };
    /**
     * Every array is indexed by the preset's position in NAMES, so all arrays must keep the same
     * length and order, and adding a level means adding one more entry to each.
     */
    private static final boolean[] SHADOWS         = { false, true,  true,  true,  true  };
    private static final int[]     SHADOW_RES      = { 512,   1024,  1024,  2048,  4096  };
    private static final float[]   SHADOW_DIST     = { 48f,   64f,   96f,   128f,  256f  };
    private static final boolean[] LAMPS           = { false, false, true,  true,  true  };
    private static final boolean[] SHAFTS          = { false, false, false, true,  true  };
    private static final int[]     SHAFT_STEPS     = { 8,     8,     8,     16,    32    };
    private static final int[]     SHAFT_SCALE     = { 4,     4,     3,     2,     1     };
    private static final int[]     CLOUDS          = { 0,     1,     1,     2,     3     };
    private static final int[]     WATER           = { 0,     1,     1,     2,     2     };
    private static final int[]     PUDDLES         = { 0,     0,     1,     2,     2     };
    private static final boolean[] BLOOM           = { false, false, true,  true,  true  };
    private static final boolean[] FXAA            = { false, true,  true,  true,  true  };
    private static final boolean[] RAGDOLL         = { false, false, true,  true,  true  };
    /** Occlusion culling включён на всех уровнях. */
    private static final boolean[] OCCLUSION       = { true,  true,  true,  true,  true  };
    /**
     * Horizon radius in blocks. High and ultra share 12288, so current tells them apart only by
     * other fields, for example shadow resolution 2048 versus 4096.
     */
    private static final int[]     LOD_RADIUS      = { 4096,  6144,  8192,  12288, 12288 };

    /**
     * Применить пресет: перезаписать все настройки и сохранить их.
     * Общий тумблер PostFX всегда включается, эффекты выключаются по отдельности.
     */
    public static void apply(int preset) {
        // CUSTOM equals NAMES.length (5), so passing it, or any negative index, returns before
        // anything is loaded, changed or saved.
        if (preset < 0 || preset >= NAMES.length) return;
        // Both configs are loaded before any field is overwritten, so the saves at the end start
        // from the values just read.
        GfxConfig.load();
        LodConfig.load();

        GfxConfig.enabled           = true;
        GfxConfig.sunShadows        = SHADOWS[preset];
        GfxConfig.sunShadowRes      = SHADOW_RES[preset];
        GfxConfig.sunShadowDistance = SHADOW_DIST[preset];
        GfxConfig.handLights        = LAMPS[preset];
        GfxConfig.sunShafts         = SHAFTS[preset];
        GfxConfig.sunShaftSteps     = SHAFT_STEPS[preset];
        GfxConfig.sunShaftScale     = SHAFT_SCALE[preset];
        GfxConfig.cloudQuality      = CLOUDS[preset];
        GfxConfig.water             = WATER[preset];
        GfxConfig.puddles           = PUDDLES[preset];
        GfxConfig.bloom             = BLOOM[preset];
        GfxConfig.fxaa              = FXAA[preset];
        // Масштаб рендера пресет всегда выключает.
        GfxConfig.renderScaleOn     = false;

        KenshiClientConfig.ragdoll          = RAGDOLL[preset];
        KenshiClientConfig.occlusionCulling = OCCLUSION[preset];

        // Горизонт включён на всех уровнях, меняется только радиус.
        LodConfig.enabled     = true;
        LodConfig.radiusBlocks = LOD_RADIUS[preset];

        Minecraft mc = Minecraft.m_91087_();
        // Without game options only the render distance step is skipped; every other setting is
        // still written and saved.
        if (mc.f_91066_ != null) {
            mc.f_91066_.m_231984_().m_231514_(RENDER_DISTANCE[preset]);
            // Writes the game's own options file so it holds the new render distance.
            mc.f_91066_.m_92169_();
        }

        GfxConfig.save();
        LodConfig.save();
        KenshiClientConfig.save();
    }

    /** Какой пресет сейчас активен (или CUSTOM, если настройки не совпадают). */
    public static int current() {
        // With the current tables no two columns agree on all ten compared fields, because each
        // neighbouring pair differs somewhere: lowest and low in shadows, low and medium in lamps,
        // medium and high in shafts, high and ultra in shadow resolution.
        for (int p = 0; p < NAMES.length; p++) {
            if (GfxConfig.sunShadows  != SHADOWS[p]) continue;
            if (GfxConfig.sunShadowRes != SHADOW_RES[p]) continue;
            if (GfxConfig.handLights  != LAMPS[p]) continue;
            if (GfxConfig.sunShafts   != SHAFTS[p]) continue;
            if (GfxConfig.cloudQuality != CLOUDS[p]) continue;
            if (GfxConfig.water       != WATER[p]) continue;
            if (GfxConfig.puddles     != PUDDLES[p]) continue;
            if (GfxConfig.bloom       != BLOOM[p]) continue;
            if (GfxConfig.fxaa        != FXAA[p]) continue;
            if (LodConfig.radiusBlocks != LOD_RADIUS[p]) continue;
            return p;
        }
        // Reached when any compared field matches no column, for example a shadow resolution of
        // 3000.
        return CUSTOM;
    }
}
