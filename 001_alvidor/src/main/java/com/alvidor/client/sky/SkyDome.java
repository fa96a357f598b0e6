/*
 * Builds a static vertex buffer holding a unit sphere of latitude-longitude quads on the first
 * get(), with the positions doubling as view directions, and keeps it until release() closes it.
 * Every caller shares that one buffer.
 */
package com.alvidor.client.sky;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Единичная небесная сфера: статический VBO, позиции — направления
 * взгляда (Y — вверх).
 *
 * Тесселяция равномерная: 48 сегментов по азимуту × 32 по высоте.
 */
@OnlyIn(Dist.CLIENT)
public final class SkyDome {

    private SkyDome() {}

    private static final int SEG_AZIMUTH = 48;
    private static final int SEG_HEIGHT = 32;

    private static VertexBuffer buffer;

    /** VBO сферы; собирается лениво при первом обращении. Не закрывать вызывающему. */
    public static VertexBuffer get() {
        if (buffer == null) {
            buffer = build();
        }
        return buffer;
    }

    /**
     * Clearing the field makes a later get() build a fresh buffer instead of returning a closed
     * one.
     */
    public static void release() {
        if (buffer != null) {
            buffer.close();
            buffer = null;
        }
    }

    private static VertexBuffer build() {
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder bb = tesselator.m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
        for (int iy = 0; iy < SEG_HEIGHT; iy++) {
            // Elevation runs from −π/2 at iy = 0, the bottom pole, up to π/2; iy = 16 gives 0, the
            // horizon ring.
            float e0 = (float) (-Math.PI / 2.0 + Math.PI * iy / (float) SEG_HEIGHT);
            float e1 = (float) (-Math.PI / 2.0 + Math.PI * (iy + 1) / (float) SEG_HEIGHT);
            float y0 = Mth.m_14031_(e0);
            float c0 = Mth.m_14089_(e0);
            float y1 = Mth.m_14031_(e1);
            float c1 = Mth.m_14089_(e1);
            for (int ia = 0; ia < SEG_AZIMUTH; ia++) {
                float a0 = (float) (Math.PI * 2.0 * ia / SEG_AZIMUTH);
                float a1 = (float) (Math.PI * 2.0 * (ia + 1) / SEG_AZIMUTH);
                float s0 = Mth.m_14031_(a0);
                float k0 = Mth.m_14089_(a0);
                float s1 = Mth.m_14031_(a1);
                float k1 = Mth.m_14089_(a1);
                // Each corner is (cos e · sin a, sin e, cos e · cos a), a unit vector; in the rows
                // at the poles cos e = 0, so two corners coincide. 32 × 48 gives 1536 quads.
                bb.m_5483_(c0 * s0, y0, c0 * k0).m_5752_();
                bb.m_5483_(c0 * s1, y0, c0 * k1).m_5752_();
                bb.m_5483_(c1 * s1, y1, c1 * k1).m_5752_();
                bb.m_5483_(c1 * s0, y1, c1 * k0).m_5752_();
            }
        }
        // STATIC usage suits geometry that is uploaded once and then drawn every frame until
        // release().
        VertexBuffer vb = new VertexBuffer(VertexBuffer.Usage.STATIC);
        vb.m_85921_();
        vb.m_231221_(bb.m_231175_());
        VertexBuffer.m_85931_();
        return vb;
    }
}
