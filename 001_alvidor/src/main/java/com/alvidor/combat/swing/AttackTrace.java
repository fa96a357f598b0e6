package com.alvidor.combat.swing;

import com.alvidor.entity.KenshiMobBase;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Траектория клинка одного удара: отрезок голова→кончик по тикам клипа и, если есть, нормаль
 * плоскости клинка. Между тиками точки интерполируются линейно; клинок растягивается на
 * {@link #bladeScale} до досягаемости удара.
 */
public final class AttackTrace {
    /** По тику: {x1,y1,z1,x2,y2,z2} голова→кончик в пикселях рига, опционально нормаль в 6..8. */
    private final float[][] blade;
    /** Насколько растянуть клинок вдоль длины (≥1): 1.0 = сегмент рига как он есть. */
    private final float bladeScale;

    private AttackTrace(float[][] blade, float bladeScale) {
        this.blade = blade;
        this.bladeScale = bladeScale;
    }

    /** Траектория под досягаемость: {@code bladeScale} подбирается шагом 0.05 в пределах 1..8,
     *  пока дальняя точка кончика по x-z не достигнет {@code reachBlocks}. */
    public static AttackTrace of(float[][] blade, double reachBlocks) {
        // Converts reach in blocks to rig pixels at 16 per block: reach 3.2 gives 51.2.
        float want = (float) (reachBlocks * 16.0);
        float k = 1f;
        // Probes in 0.05 steps and keeps the first scale whose tip reaches the wanted span. If
        // none does, k ends at the last probe, near 8. Float accumulation can leave that last
        // probe just under 8.
        for (float probe = 1f; probe <= 8f; probe += 0.05f) {
            if (maxTipSpan(blade, probe) >= want) {
                k = probe;
                break;
            }
            k = probe;
        }
        return new AttackTrace(blade, k);
    }

    /** Наибольшее расстояние кончика от pivot по x-z после растяжения клинка на k. */
    private static float maxTipSpan(float[][] blade, float k) {
        float max = 0f;
        for (float[] b : blade) {
            // Only x and z count, in rig pixels from the pivot, before lean and yaw. The height of
            // the tip adds no reach.
            float x = b[0] + (b[3] - b[0]) * k;
            float z = b[2] + (b[5] - b[2]) * k;
            float span = (float) Math.sqrt(x * x + z * z);
            if (span > max) max = span;
        }
        return max;
    }

    public int ticks() {
        // Rows are samples at tick boundaries, so N rows cover N - 1 ticks.
        return blade.length - 1;
    }

    /**
     * Мировой отрезок клинка в момент t (тики клипа): пишет {@code out[0]} — рукоять,
     * {@code out[1]} — кончик, с растяжением.
     */
    public void sampleWorld(LivingEntity e, float t, Vec3[] out) { sampleWorld(e, t, out, true); }

    /**
     * То же; при {@code stretch}=false — сегмент рига без растяжения и без выноса рукояти назад.
     */
    public void sampleWorld(LivingEntity e, float t, Vec3[] out, boolean stretch) {
        // Held just under the last index so that i + 1 stays valid and f stays below 1. A t past
        // the end samples the last row, and a negative t samples the first.
        float clamped = Math.max(0f, Math.min(t, blade.length - 1.001f));
        int i = (int) clamped;
        float f = clamped - i;
        float[] a = blade[i], b = blade[Math.min(i + 1, blade.length - 1)];
        float hx = lerp(a[0], b[0], f), hy = lerp(a[1], b[1], f), hz = lerp(a[2], b[2], f);
        float tx = lerp(a[3], b[3], f), ty = lerp(a[4], b[4], f), tz = lerp(a[5], b[5], f);
        float k = stretch ? bladeScale : 1f;
        float back = stretch ? HILT_BACK_EXTEND : 0f;   // вынос рукояти за голову клинка
        // The hilt point moves back along the blade by HILT_BACK_EXTEND of the head-to-tip length.
        // Example: a 10-pixel segment with k = 2 puts the tip 20 pixels past the head and the hilt
        // 3.5 pixels behind it.
        float bx = hx - (tx - hx) * back, by = hy - (ty - hy) * back, bz = hz - (tz - hz) * back;
        out[0] = toWorld(e, bx, by, bz);
        out[1] = toWorld(e, hx + (tx - hx) * k, hy + (ty - hy) * k, hz + (tz - hz) * k);
    }

    /** Доля длины клинка, на которую рукоять выносится от головы назад. */
    private static final float HILT_BACK_EXTEND = 0.35f;

    /** Нормаль плоскости клинка в мировых осях в момент t, либо null, если нормали нет. */
    public @Nullable Vec3 sampleNormal(LivingEntity e, float t) {
        // Rows under 9 columns carry no normal, and only the first row is checked.
        if (blade.length == 0 || blade[0].length < 9) return null;
        float clamped = Math.max(0f, Math.min(t, blade.length - 1.001f));
        int i = (int) clamped;
        float f = clamped - i;
        float[] a = blade[i], b = blade[Math.min(i + 1, blade.length - 1)];
        float nx = lerp(a[6], b[6], f), ny = lerp(a[7], b[7], f), nz = lerp(a[8], b[8], f);
        // Направление через ту же наклонную раму, что и точки клинка, без смещения тела.
        Vec3 d = toWorldDir(e, nx, ny, nz);
        double len = d.m_82553_();
        return len < 1e-6 ? null : d.m_82490_(1.0 / len);
    }

    /** Направление рига → мировое: масштаб модели, наклон корпуса и поворот по yaw тела. */
    private Vec3 toWorldDir(LivingEntity e, float mx, float my, float mz) {
        float scale = e instanceof KenshiMobBase km
                ? km.getModelHeightScale() : 1f;
        double px = mx / 16.0 * scale;
        double pz = mz / 16.0 * scale;
        double py = -my / 16.0 * scale;   // ось y рига инвертирована
        float tilt = AttackMoves.leanFor(e.m_146909_());
        double cosT = Math.cos(tilt), sinT = Math.sin(tilt);
        double py2 = py * cosT - pz * sinT, pz2 = py * sinT + pz * cosT;
        float yawRad = e.f_20883_ * (float) Math.PI / 180f;
        double cos = Math.cos(yawRad), sin = Math.sin(yawRad);
        return new Vec3(px * cos + pz2 * sin, py2, px * sin - pz2 * cos);
    }

    /** Отрезок клинка в локальных блоках модели, без наклона корпуса и поворота тела. */
    public void sampleLocal(LivingEntity e, float t, Vec3[] out, boolean stretch) {
        float clamped = Math.max(0f, Math.min(t, blade.length - 1.001f));
        int i = (int) clamped;
        float f = clamped - i;
        float[] a = blade[i], b = blade[Math.min(i + 1, blade.length - 1)];
        float hx = lerp(a[0], b[0], f), hy = lerp(a[1], b[1], f), hz = lerp(a[2], b[2], f);
        float tx = lerp(a[3], b[3], f), ty = lerp(a[4], b[4], f), tz = lerp(a[5], b[5], f);
        float k = stretch ? bladeScale : 1f;
        float back = stretch ? HILT_BACK_EXTEND : 0f;
        out[0] = toLocal(e, hx - (tx - hx) * back, hy - (ty - hy) * back, hz - (tz - hz) * back);
        out[1] = toLocal(e, hx + (tx - hx) * k, hy + (ty - hy) * k, hz + (tz - hz) * k);
    }

    /** Нормаль плоскости клинка в локальных блоках модели (ось y рига инвертируется), либо null. */
    public @Nullable Vec3 sampleNormalLocal(LivingEntity e, float t) {
        if (blade.length == 0 || blade[0].length < 9) return null;
        float clamped = Math.max(0f, Math.min(t, blade.length - 1.001f));
        int i = (int) clamped;
        float f = clamped - i;
        float[] a = blade[i], b = blade[Math.min(i + 1, blade.length - 1)];
        float scale = e instanceof KenshiMobBase km
                ? km.getModelHeightScale() : 1f;
        // A uniform scale cancels in the normalisation below; only the flipped y sign changes the
        // result.
        double nx = lerp(a[6], b[6], f) * scale, ny = -lerp(a[7], b[7], f) * scale;
        double nz = lerp(a[8], b[8], f) * scale;
        double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
        return len < 1e-6 ? null : new Vec3(nx / len, ny / len, nz / len);
    }

    /** Точка рига (пиксели) → локальные блоки модели (origin у ног, y вверх). */
    private Vec3 toLocal(LivingEntity e, float mx, float my, float mz) {
        float scale = e instanceof KenshiMobBase km
                ? km.getModelHeightScale() : 1f;
        double px = mx / 16.0 * scale;
        double pz = mz / 16.0 * scale;
        // Rig y points down from a pivot 1.501 blocks above the feet. my = 0 gives 1.501 × scale,
        // and my = 24 gives 0.001 × scale.
        double py = (1.501 - my / 16.0) * scale;
        return new Vec3(px, py, pz);
    }

    private static float lerp(float a, float b, float f) {
        return a + (b - a) * f;
    }

    /** Точка рига (пиксели) → мир: масштаб модели, наклон корпуса, поворот по yaw тела. */
    private Vec3 toWorld(LivingEntity e, float mx, float my, float mz) {
        float scale = e instanceof KenshiMobBase km
                ? km.getModelHeightScale() : 1f;
        double px = mx / 16.0 * scale, pz = mz / 16.0 * scale;
        double py = (1.501 - my / 16.0) * scale;
        // Наклон корпуса под взгляд: крутим local y/z вокруг оси талии до поворота по yaw.
        float tilt = AttackMoves.leanFor(e.m_146909_());
        double cosT = Math.cos(tilt), sinT = Math.sin(tilt);
        // Waist at scale 1 is 1.501 - 12/16 = 0.751 blocks for a player, and 1.501 - 9/16 = 0.9385
        // for a race mob, times its scale.
        double waistY = (1.501 - AttackMoves.waistPixels(e) / 16.0) * scale;
        double dy = py - waistY;
        // Rotating about the waist rather than the feet means points at waist height do not move.
        py = dy * cosT - pz * sinT + waistY;
        pz = dy * sinT + pz * cosT;
        float yawRad = e.f_20883_ * (float) Math.PI / 180f;
        double cos = Math.cos(yawRad), sin = Math.sin(yawRad);
        // Lean is applied before yaw so the tilt always follows the body's facing.
        return new Vec3(e.m_20185_() + px * cos + pz * sin,
                        e.m_20186_() + py,
                        e.m_20189_() + px * sin - pz * cos);
    }
}
