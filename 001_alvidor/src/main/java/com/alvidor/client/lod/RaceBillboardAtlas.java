package com.alvidor.client.lod;

import com.alvidor.AlviDor;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * View-dependent billboard-текстуры для LOD-рендера.
 *
 * <p>Для каждой исходной текстуры есть 8 ракурсов (каждые 45°). Ракурс выбирается
 * по углу между поворотом тела entity и направлением на камеру, так что видно,
 * куда entity смотрит. Текстуры лежат в {@code textures/lod/} и ищутся лениво.
 */
public final class RaceBillboardAtlas {

    /** Текстура выбранного ракурса и её aspect (width/height). */
    public record Frame(ResourceLocation texture, float aspect) {}

    /** Кеши найденных и отсутствующих текстур, чтобы не обращаться к ресурсам каждый кадр. */
    private static final Map<String, Frame> PRESENT_CACHE = new HashMap<>();
    private static final Set<String> ABSENT_CACHE = new HashSet<>();

    /** Memo ключей ракурсов по исходной текстуре. */
    private static final Map<ResourceLocation, String[]> KEYS = new HashMap<>();

    private RaceBillboardAtlas() {}

    /**
     * Возвращает {@link Frame} (текстура + aspect) для entity и её вида с камеры,
     * или {@code null}, если текстуры для этого ракурса нет.
     */
    public static Frame getFrame(ResourceLocation sourceTexture, LivingEntity entity, Vec3 camPos) {
        // ── 1) Угол между поворотом тела ENTITY и направлением на КАМЕРУ ──
        //   azimuth(deg) = atan2(dx, dz), где dx = entity.X - cam.X, dz = cam.Z - entity.Z.
        double dx = entity.m_20185_() - camPos.f_82479_;
        double dz = camPos.f_82481_ - entity.m_20189_();
        // A camera straight along +Z from the entity gives azimuth 0. A camera 5 blocks toward -X
        // gives dx 5 and azimuth 90.
        double camAzimuthDeg = Math.toDegrees(Math.atan2(dx, dz));
        // Если поворот тела совпадает с азимутом камеры → bucket 0; противоположно → bucket 4.
        double headFacing = wrap360(entity.f_20883_ - camAzimuthDeg);
        // Rounding wraps the top edge: 350° / 45 = 7.78, which rounds to 8, and 8 % 8 = 0. So
        // bucket 0 covers 337.5° up to 22.5°.
        int bucket = (int) Math.round(headFacing / 45.0) % 8;
        if (bucket < 0) bucket += 8;

        // ── 2) ключ: <namespace>_<path>_<угол> ──
        String[] keys = keysOf(sourceTexture);
        String cacheKey = keys[bucket];

        Frame cached = PRESENT_CACHE.get(cacheKey);
        if (cached != null) return cached;
        // Nothing in this class clears either cache, so a found or missing texture stays that way
        // for the rest of the session.
        if (ABSENT_CACHE.contains(cacheKey)) return null;

        ResourceLocation loc = new ResourceLocation("alvidor", "textures/lod/" + cacheKey + ".png");
        Optional<Resource> res =
                Minecraft.m_91087_().m_91098_().m_213713_(loc);
        if (res.isEmpty()) {
            ABSENT_CACHE.add(cacheKey);
            return null;
        }

        // If reading fails, the frame is still cached with aspect 1 and the read is not tried
        // again.
        float aspect = 1f;
        try (InputStream is = res.get().m_215507_()) {
            NativeImage img = NativeImage.m_85058_(is);
            try {
                // 64×128 gives 0.5. A zero height falls back to 1 instead of dividing by zero.
                aspect = img.m_85084_() == 0 ? 1f : (float) img.m_84982_() / (float) img.m_85084_();
            } finally {
                // Closed in finally, so the image's native memory is released even if reading its
                // size throws.
                img.close();
            }
        } catch (IOException e) {
            AlviDor.LOGGER.warn("[RaceBillboardAtlas] не смог прочитать размеры {}: {}", loc, e.toString());
        }

        Frame frame = new Frame(loc, aspect);
        PRESENT_CACHE.put(cacheKey, frame);
        return frame;
    }

    private static String[] keysOf(ResourceLocation source) {
        String[] k = KEYS.get(source);
        if (k != null) return k;
        // <namespace>_<path without ext>_<угол в градусах>
        String race = source.m_135827_() + "_" + source.m_135815_().replace('/', '_').replace(".png", "");
        k = new String[8];
        for (int i = 0; i < 8; i++) {
            k[i] = race + "_" + (i * 45);
        }
        KEYS.put(source, k);
        return k;
    }

    private static double wrap360(double deg) {
        deg %= 360;
        if (deg < 0) deg += 360;
        return deg;
    }
}
