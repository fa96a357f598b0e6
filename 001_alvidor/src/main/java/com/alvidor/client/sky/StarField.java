package com.alvidor.client.sky;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Random;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Vector3f;

/**
 * Звёздный фон: квады на единичной сфере в статическом VBO, часть звёзд
 * собрана в полосу Млечного Пути. Генерация детерминирована фиксированным сидом.
 */
@OnlyIn(Dist.CLIENT)
public final class StarField {

    private StarField() {}

    /** Число звёзд. */
    private static final int STAR_COUNT = 1_300;

    /** Базовый полуразмер квада звезды (≈0,22°). */
    private static final float BASE_SIZE = 0.0038f;

    /** Доля точек, рождённых вдоль полосы Млечного Пути. */
    private static final float BAND_SHARE = 0.42f;

    /** Нормаль плоскости полосы Млечного Пути. */
    static final Vector3f BAND_NORMAL = new Vector3f(0.35f, 0.86f, 0.37f).normalize();

    private static VertexBuffer buffer;

    public static VertexBuffer get() {
        if (buffer == null) {
            buffer = build();
        }
        return buffer;
    }

    public static void release() {
        if (buffer != null) {
            buffer.close();
            buffer = null;
        }
    }

    private static VertexBuffer build() {
        // Every rng call below, including the varying number taken by randomDirection, shifts all
        // later stars, so reordering or adding draws changes the whole sky. A rebuild after
        // release gives the same layout.
        Random rng = new Random(21186825960311116L); // фиксированный сид — стабильное ночное небо
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder bb = tesselator.m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);

        Vector3f dir = new Vector3f();
        Vector3f right = new Vector3f();
        Vector3f up = new Vector3f();

        for (int i = 0; i < STAR_COUNT; i++) {
            // About 42% of the stars, roughly 546 of 1300, are placed in the band.
            boolean inBand = rng.nextFloat() < BAND_SHARE;
            randomDirection(rng, inBand, dir);
            // звёзды полосы в среднем ярче россыпи
            float lum = inBand ? 0.45f + rng.nextFloat() * 0.40f : 0.28f + rng.nextFloat() * 0.45f;
            // редкие особенно яркие звёзды
            if (rng.nextFloat() < 0.05f) {
                // Band stars span 0.45–0.85 and field stars 0.28–0.73. The 5% boost adds 0.45,
                // capped at 1.
                lum = Math.min(1.0f, lum + 0.45f);
            }
            float phase = rng.nextFloat();                 // мерцание: случайная фаза…
            float temp = rng.nextFloat();                  // …и цветовая температура
            // Example: lum 0.5 gives 0.0038 × 1.15 ≈ 0.0044. Size runs from about 0.95× to 1.6×
            // the base.
            float size = BASE_SIZE * (0.7f + lum * 0.9f);  // ярче → крупнее

            // квад в касательной плоскости: ортонормальный базис от направления на звезду
            Astronomy.basisRight(dir, right);
            up.set(dir).cross(right).normalize();
            // Scaling right and up only after building the basis keeps the quad square.
            right.mul(size);
            up.mul(size);

            emitQuad(bb, dir, right, up, lum, phase, temp);
        }

        VertexBuffer vb = new VertexBuffer(VertexBuffer.Usage.STATIC);
        vb.m_85921_();
        vb.m_231221_(bb.m_231175_());
        VertexBuffer.m_85931_();
        return vb;
    }

    private static void emitQuad(BufferBuilder bb, Vector3f c, Vector3f r, Vector3f u,
                                 float lum, float phase, float temp) {
        // The corners are offset from the centre in the tangent plane and are not renormalized, so
        // they sit slightly off the unit sphere. uv marks which corner each vertex is.
        vertex(bb, c.x - r.x - u.x, c.y - r.y - u.y, c.z - r.z - u.z, 0.0f, 0.0f, lum, phase, temp);
        vertex(bb, c.x + r.x - u.x, c.y + r.y - u.y, c.z + r.z - u.z, 1.0f, 0.0f, lum, phase, temp);
        vertex(bb, c.x + r.x + u.x, c.y + r.y + u.y, c.z + r.z + u.z, 1.0f, 1.0f, lum, phase, temp);
        vertex(bb, c.x - r.x + u.x, c.y - r.y + u.y, c.z - r.z + u.z, 0.0f, 1.0f, lum, phase, temp);
    }

    /** uv — угол в кваде; цвет несёт яркость, фазу мерцания и температуру. */
    private static void vertex(BufferBuilder bb, float x, float y, float z,
                               float u, float v, float lum, float phase, float temp) {
        bb.m_5483_(x, y, z).m_7421_(u, v).m_85950_(lum, phase, temp, 1.0f).m_5752_();
    }

    /**
     * Равномерное направление по сфере (отбраковка по шару); при {@code inBand}
     * точка дополнительно должна лечь в полосу Млечного Пути.
     */
    private static void randomDirection(Random rng, boolean inBand, Vector3f out) {
        for (int attempt = 0; attempt < 24; attempt++) {
            float x = rng.nextFloat() * 2.0f - 1.0f;
            float y = rng.nextFloat() * 2.0f - 1.0f;
            float z = rng.nextFloat() * 2.0f - 1.0f;
            float len2 = x * x + y * y + z * z;
            // A cube sample is kept only inside the unit ball, which makes the direction uniform;
            // about 52% of samples pass. Very short vectors are also dropped, to avoid dividing by
            // a tiny length.
            if (len2 < 1.0e-4f || len2 > 1.0f) {
                continue;
            }
            float len = (float) Math.sqrt(len2);
            out.set(x / len, y / len, z / len);
            // A field star accepts the first sample inside the ball. A band star also needs |dot|
            // < 0.2, a strip covering 20% of the sphere, so it takes about ten attempts on
            // average.
            if (!inBand) {
                return;
            }
            // отбор узкой полосы: принимаем попавшие в ±11,5° от её плоскости,
            // при неудаче — ещё попытка
            if (Math.abs(out.dot(BAND_NORMAL)) < 0.20f) {
                return;
            }
        }
        // Reached only after 24 rejected attempts. A band star then takes the last sample projected
        // onto the band plane; otherwise the star is placed at the zenith.
        if (inBand) {
            float d = out.dot(BAND_NORMAL);
            out.sub(BAND_NORMAL.x * d, BAND_NORMAL.y * d, BAND_NORMAL.z * d);
            if (out.lengthSquared() > 1.0e-8f) {
                out.normalize();
                return;
            }
        }
        out.set(0.0f, 1.0f, 0.0f);
    }
}
