/*
 * Derives one faction colour from a cloak texture and recolours armor images toward it. of(key)
 * reads the cloak PNG and takes the most frequent opaque colour in a fixed 10×16 window. It caches
 * the result, including null for a missing key or a failed load, until clear(). tint() then
 * rewrites an image in place, pulling each visible pixel toward the cloth colour scaled to that
 * pixel's brightness.
 */
package com.alvidor.client.armor;

import com.alvidor.AlviDor;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/**
 * Цвет фракции, взятый из текстуры её плаща; им перекрашивается броня.
 */
public final class Livery {

    /**
     * With the 1,1 offset the window reads columns 1..10 and rows 1..16 of the cloak.
     */
    private static final int W = 10;
    private static final int H = 16;

    private static final Map<String, Livery> CACHE = new HashMap<>();

    /** Цвет ткани плаща, ARGB. */
    final int cloth;

    private Livery(int cloth) {
        this.cloth = cloth;
    }

    /** {@code null} — ключа нет или плащ не загрузился. */
    @Nullable
    public static Livery of(String key) {
        if (key == null || key.isEmpty()) return null;
        // containsKey lets a cached null return without another load.
        if (CACHE.containsKey(key)) return CACHE.get(key);
        Livery l = null;
        var rl = new ResourceLocation(
                "alvidor", "textures/entity/cloak/" + key + ".png");
        try (var in = Minecraft.m_91087_().m_91098_().m_215595_(rl);
                NativeImage img = NativeImage.m_85058_(in)) {
            // Самый частый непрозрачный цвет в области W×H со смещением 1,1
            Map<Integer, Integer> freq = new HashMap<>();
            for (int y = 0; y < H; y++)
                for (int x = 0; x < W; x++) {
                    int abgr = img.m_84985_(1 + x, 1 + y);
                    int argb = (abgr & 0xFF00FF00) | ((abgr & 0xFF) << 16) | ((abgr >> 16) & 0xFF);
                    // Pixels with alpha 128 or less are ignored; the rest are counted as fully
                    // opaque, so colours that differ only in alpha share one count.
                    if (argb >>> 24 <= 128) continue;
                    freq.merge(argb | 0xFF000000, 1, Integer::sum);
                }
            // If no pixel qualifies, the fallback 0xFF808080 is used. Because bc starts at -1 and
            // only a strictly larger count replaces best, ties go to whichever entry the map
            // yields first.
            int best = 0xFF808080;
            int bc = -1;
            for (var e : freq.entrySet())
                if (e.getValue() > bc) {
                    bc = e.getValue();
                    best = e.getKey();
                }
            l = new Livery(best);
        } catch (Exception e) {
            AlviDor.LOGGER.debug("[armor] нет плаща фракции {} для цветов брони", key);
        }
        CACHE.put(key, l);
        return l;
    }

    static void clear() {
        CACHE.clear();
    }

    /** Смещает непрозрачные пиксели к цвету ткани с сохранением их яркости. */
    void tint(NativeImage img) {
        float cr = ((cloth >> 16) & 0xFF) / 255f;
        float cg = ((cloth >> 8) & 0xFF) / 255f;
        float cb = (cloth & 0xFF) / 255f;
        // The 0.12 floor keeps the ratio lum/cl bounded for very dark cloth colours.
        float cl = Math.max(0.12f, 0.299f * cr + 0.587f * cg + 0.114f * cb);
        for (int y = 0; y < img.m_85084_(); y++)
            for (int x = 0; x < img.m_84982_(); x++) {
                int abgr = img.m_84985_(x, y);
                // Only fully transparent pixels are skipped; partly transparent ones are tinted
                // and keep their alpha.
                if ((abgr >>> 24) == 0) continue;
                // Pixels are read as ABGR, so red is the low byte and blue the third.
                float r = (abgr & 0xFF) / 255f;
                float g = ((abgr >> 8) & 0xFF) / 255f;
                float b = ((abgr >> 16) & 0xFF) / 255f;
                float lum = 0.299f * r + 0.587f * g + 0.114f * b;
                // k scales the cloth colour to the pixel's brightness: cloth luminance 0.5 and
                // pixel luminance 0.25 give k 0.5, a target half as bright as the cloth.
                float k = lum / cl;
                float tr = Math.min(1f, cr * k);
                float tg = Math.min(1f, cg * k);
                float tb = Math.min(1f, cb * k);
                // Тёмные пиксели перекрашиваются сильнее светлых
                float w = lum < 0.5f ? 0.55f : 0.2f;
                // With w 0.55, a red of 0.2 and a target of 0.4 becomes 0.31. Results stay within
                // 0..1 because each lies between two values in that range.
                r += (tr - r) * w;
                g += (tg - g) * w;
                b += (tb - b) * w;
                // Written back in ABGR with the original alpha byte.
                img.m_84988_(x, y, (abgr & 0xFF000000)
                        | (Math.round(b * 255f) << 16)
                        | (Math.round(g * 255f) << 8)
                        | Math.round(r * 255f));
            }
    }
}
