/*
 * Keeps a pool of up to three shooting stars and, on each render call, schedules spawns by world
 * time, retires expired meteors and draws each live one as two nested translucent ribbons of
 * quads. render drives everything: it runs the spawn timer and calls spawn, then for each tail
 * segment uses dirAt to place both ends on the meteor's great circle and segment to emit the
 * quads. All state, including the working vectors, is static and shared by every call, and clear
 * resets the pool and the timer.
 */
package com.alvidor.client.sky;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Random;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Редкие падающие звёзды на небесной сфере: траектория задаётся дугой
 * большого круга, за головой тянется сужающийся и тающий хвост.
 */
@OnlyIn(Dist.CLIENT)
public final class MeteorField {

    private MeteorField() {}

    private static final int MAX = 3;

    /** Хвостовая лента из трапеций, сужающихся к концу хвоста. */
    private static final int SEGMENTS = 14;
    /**
     * Half-widths in unit-sphere units, applied along the trajectory plane's normal on each side
     * of the tail's centre line.
     */
    private static final float CORE_WIDTH = 0.0035f;
    private static final float GLOW_WIDTH = 0.013f;

    private static final Random RNG = new Random();

    /**
     * One pool slot; a and b are orthonormal, so the point at angle phi is a·cos phi + b·sin phi,
     * which starts at a and moves toward b.
     */
    private static final class Meteor {
        boolean active;
        double born;
        float life;
        final Vector3f a = new Vector3f(); // a, b — базис плоскости большого круга траектории
        final Vector3f b = new Vector3f();
        float arc;        // дуга траектории, рад
        float bright;
    }

    private static final Meteor[] METEORS = new Meteor[MAX];
    static {
        for (int i = 0; i < MAX; i++) {
            METEORS[i] = new Meteor();
        }
    }
    /**
     * Negative means nothing is scheduled; the next render then sets the first spawn 200 to 699
     * world-time units ahead.
     */
    private static double nextSpawn = -1.0;

    // рабочие векторы, переиспользуемые между кадрами
    private static final Vector3f W_DOWN = new Vector3f();
    private static final Vector3f W_SIDE = new Vector3f();
    private static final Vector3f W_PLANE = new Vector3f();
    private static final Vector3f W_D0 = new Vector3f();
    private static final Vector3f W_D1 = new Vector3f();

    public static void clear() {
        for (Meteor m : METEORS) {
            m.active = false;
        }
        nextSpawn = -1.0;
    }

    public static void render(Matrix4f modelView, Matrix4f projection,
                              double worldTime, float night) {
        if (nextSpawn < 0.0) {
            nextSpawn = worldTime + 200.0 + RNG.nextInt(500);
        }
        // A meteor is added only if night exceeds 0.35, but the timer is pushed 250 to 1149 units
        // ahead either way, so daytime skips spawns instead of queueing them.
        if (worldTime >= nextSpawn) {
            if (night > 0.35f) {
                spawn(worldTime);
            }
            nextSpawn = worldTime + 250.0 + RNG.nextInt(900);
        }

        boolean any = false;
        for (Meteor m : METEORS) {
            // Age divided by lifetime is the progress t; with life 20 and born at 1000, the meteor
            // retires at worldTime 1020.
            if (m.active && (worldTime - m.born) / m.life >= 1.0) {
                m.active = false;
            }
            any |= m.active;
        }
        if (!any) {
            return;
        }

        RenderSystem.setShader(GameRenderer::m_172811_);
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder bb = tesselator.m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

        for (Meteor m : METEORS) {
            if (!m.active) {
                continue;
            }
            // Example: at t = 0.05 the rise term is 0.5 and the fall term 1, so fade is half of
            // bright × night; at t = 0.775 the fall term alone is 0.5.
            float t = (float) ((worldTime - m.born) / m.life);
            // быстрое появление, плавное гашение; плюс ночная сила неба
            float fade = smooth(0.0f, 0.1f, t) * (1.0f - smooth(0.55f, 1.0f, t))
                    * m.bright * night;
            if (fade <= 0.002f) {
                continue;
            }
            float head = t * m.arc;
            float tail = m.arc * 0.35f;
            // нормаль плоскости траектории — одна на все сегменты хвоста
            W_PLANE.set(m.a).cross(m.b).normalize();
            for (int k = 0; k < SEGMENTS; k++) {
                // f runs from 1 at the head (k = 0) to 0 at the far end of k = 13, one tail length
                // behind; early in flight those angles go negative and dirAt clamps them.
                float f0 = 1.0f - k / (float) SEGMENTS;             // к голове
                float f1 = 1.0f - (k + 1) / (float) SEGMENTS;
                dirAt(m, head - (1.0f - f0) * tail, W_D0);
                dirAt(m, head - (1.0f - f1) * tail, W_D1);
                // Alpha falls with f squared, a quarter of fade halfway down the tail; the glow
                // narrows to zero while the core keeps 0.35 of its width.
                float a0 = fade * f0 * f0;
                float a1 = fade * f1 * f1;
                // широкое тёплое свечение
                segment(bb, modelView, W_PLANE, W_D0, GLOW_WIDTH * f0, a0 * 0.22f,
                        W_D1, GLOW_WIDTH * f1, a1 * 0.22f, 1.0f, 0.93f, 0.82f);
                // узкий добела раскалённый сердечник
                segment(bb, modelView, W_PLANE, W_D0, CORE_WIDTH * (0.35f + f0), a0,
                        W_D1, CORE_WIDTH * (0.35f + f1), a1, 1.0f, 0.98f, 0.94f);
            }
        }

        BufferBuilder.RenderedBuffer built = bb.m_231175_();
        if (built.m_231199_()) {
            built.m_231200_();
        } else {
            BufferUploader.m_231202_(built);
        }
    }

    /** Одна трапеция хвоста между двумя точками на круге. */
    private static void segment(BufferBuilder bb, Matrix4f m, Vector3f plane,
                                Vector3f d0, float w0, float a0,
                                Vector3f d1, float w1, float a1,
                                float r, float g, float b) {
        // The trajectory lies in the plane, so offsetting by ± its normal widens the ribbon across
        // the direction of travel; the order +, −, −, + keeps the quad from crossing itself.
        float nx = plane.x;
        float ny = plane.y;
        float nz = plane.z;
        bb.m_252986_(m, d0.x + nx * w0, d0.y + ny * w0, d0.z + nz * w0)
                .m_85950_(r, g, b, a0).m_5752_();
        bb.m_252986_(m, d0.x - nx * w0, d0.y - ny * w0, d0.z - nz * w0)
                .m_85950_(r, g, b, a0).m_5752_();
        bb.m_252986_(m, d1.x - nx * w1, d1.y - ny * w1, d1.z - nz * w1)
                .m_85950_(r, g, b, a1).m_5752_();
        bb.m_252986_(m, d1.x + nx * w1, d1.y + ny * w1, d1.z + nz * w1)
                .m_85950_(r, g, b, a1).m_5752_();
    }

    /** Единичное направление на большом круге плоскости (a, b) при угле phi. */
    private static void dirAt(Meteor m, float phi, Vector3f out) {
        if (phi < 0.0f) {
            phi = 0.0f; // хвост не вылезает за точку появления
        }
        float c = Mth.m_14089_(phi);
        float s = Mth.m_14031_(phi);
        out.set(m.a.x * c + m.b.x * s,
                m.a.y * c + m.b.y * s,
                m.a.z * c + m.b.z * s).normalize();
    }

    private static void spawn(double worldTime) {
        for (Meteor m : METEORS) {
            if (m.active) {
                continue;
            }
            // Начальная точка — верхний купол; траектория идёт вниз по большому
            // кругу с отклонением вбок.
            float y = 0.45f + RNG.nextFloat() * 0.45f;
            float azimuth = RNG.nextFloat() * 6.2831855f;
            float ring = (float) Math.sqrt(Math.max(0.0f, 1.0f - y * y));
            m.a.set(ring * Mth.m_14031_(azimuth), y, ring * Mth.m_14089_(azimuth))
                    .normalize();
            // ортонормальный базис: b = вниз + отклонение вбок; a×b — плоскость
            W_DOWN.set(0.0f, -1.0f, 0.0f);
            // Subtracting down's component along a leaves the steepest downward tangent at a; it
            // and W_SIDE are both perpendicular to a, so any mix of them is a valid b.
            float proj = W_DOWN.dot(m.a);
            W_DOWN.set(W_DOWN.x - m.a.x * proj, W_DOWN.y - m.a.y * proj,
                    W_DOWN.z - m.a.z * proj);
            if (W_DOWN.lengthSquared() < 1.0e-6f) {
                break; // точка почти в зените — пропуск появления
            }
            W_DOWN.normalize();
            W_SIDE.set(m.a).cross(W_DOWN).normalize();
            float lean = (RNG.nextFloat() * 2.0f - 1.0f) * 0.9f; // рад
            float cl = Mth.m_14089_(lean);
            float sl = Mth.m_14031_(lean);
            m.b.set(W_DOWN.x * cl + W_SIDE.x * sl,
                    W_DOWN.y * cl + W_SIDE.y * sl,
                    W_DOWN.z * cl + W_SIDE.z * sl).normalize();
            m.arc = 0.35f + RNG.nextFloat() * 0.45f; // ~20–46°
            m.life = 14.0f + RNG.nextInt(13);        // 0,7–1,3 с — мгновение
            m.bright = 0.85f + RNG.nextFloat() * 0.5f;
            m.born = worldTime;
            m.active = true;
            return; // не более одной новой за раз
        }
    }

    /**
     * Smoothstep: clamps (x − e0)/(e1 − e0) to [0, 1], then returns 3t² − 2t³, so e0 must differ
     * from e1; smooth(0.55, 1, 0.775) = 0.5.
     */
    private static float smooth(float e0, float e1, float x) {
        float t = Mth.m_14036_((x - e0) / (e1 - e0), 0.0f, 1.0f);
        return t * t * (3.0f - 2.0f * t);
    }
}
