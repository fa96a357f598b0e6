package com.alvidor.combat.swing;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Подметание клинка: положения лезвия на подкадрах между двумя моментами клипа
 * и поиск первого пересечения заметённой полосы с AABB.
 */
public final class BladeSweep {

    /** Число подшагов между моментами клипа. */
    static final int STEPS = 4;
    /** Число интервалов вдоль лезвия при поиске пересечения. */
    static final int POINTS = 8;

    private BladeSweep() {}

    /**
     * Концы лезвия на {@code STEPS + 1} подкадрах отрезка {@code t0→t1}, обрезанные
     * по ударному участку оружия (у трейса конечности и без оружия — целиком),
     * либо {@code null}, если концы не получены.
     */
    public static Vec3[][] sample(LivingEntity mob, AttackTrace trace, float t0, float t1,
                                  @Nullable ItemStack weapon) {
        // A limb trace, or a call without a weapon, uses the whole segment.
        float[] range = weapon != null && !trace.limb ? WeaponHitboxes.segmentRange(weapon) : new float[]{0f, 1f};
        Vec3[][] tab = new Vec3[STEPS + 1][];
        Vec3[] s = new Vec3[2];
        for (int k = 0; k <= STEPS; k++) {
            // Subframe times with STEPS = 4 and t0 = 2, t1 = 3 are 2, 2.25, 2.5, 2.75 and 3.
            trace.sampleWorld(mob, t0 + (t1 - t0) * k / (float) STEPS, s);
            if (s[0] == null || s[1] == null) return null;
            Vec3 d = s[1].m_82546_(s[0]);
            // New vectors are stored because s is overwritten on the next subframe.
            tab[k] = new Vec3[]{s[0].m_82549_(d.m_82490_(range[0])), s[0].m_82549_(d.m_82490_(range[1]))};
        }
        return tab;
    }

    /** Габаритный AABB всех положений лезвия, расширенный на {@code thick}. */
    public static AABB bounds(Vec3[][] tab, double thick) {
        double x0 = Double.MAX_VALUE, y0 = x0, z0 = x0, x1 = -x0, y1 = -x0, z1 = -x0;
        for (Vec3[] p : tab) for (Vec3 v : p) {
            x0 = Math.min(x0, v.f_82479_); y0 = Math.min(y0, v.f_82480_); z0 = Math.min(z0, v.f_82481_);
            x1 = Math.max(x1, v.f_82479_); y1 = Math.max(y1, v.f_82480_); z1 = Math.max(z1, v.f_82481_);
        }
        return new AABB(x0, y0, z0, x1, y1, z1).m_82400_(thick);
    }

    /** Точка удара, направление движения лезвия в ней и доля отрезка (0..1). */
    public record Hit(Vec3 point, Vec3 motion, double time) {}

    /**
     * Первое по времени касание расширенного на {@code thick} AABB точками лезвия,
     * движущимися от подкадра к подкадру; поиск прекращается на первом подшаге с попаданием.
     */
    @Nullable
    public static Hit first(Vec3[][] tab, AABB box, double thick) {
        // Widening the box by thick stands in for the blade's thickness, since only points along
        // its centre line are tested.
        AABB key = box.m_82400_(thick);
        Hit best = null;
        // tab must hold STEPS + 1 rows, because tab[k + 1] is read.
        for (int k = 0; k < STEPS; k++) {
            for (int i = 0; i <= POINTS; i++) {
                double f = i / (double) POINTS;
                Vec3 hit;
                double lead;
                // Nine points (f = 0, 1/8 … 1) run from the start to the end of the blade, taken
                // at both ends of the substep.
                Vec3 pa = tab[k][0].m_165921_(tab[k][1], f);
                Vec3 pb = tab[k + 1][0].m_165921_(tab[k + 1][1], f);
                // A point that is already inside at the start of the substep hits at lead 0.
                if (key.m_82390_(pa)) {
                    hit = pa;
                    lead = 0;
                } else {
                    Optional<Vec3> tch = key.m_82371_(pa, pb);
                    if (tch.isEmpty()) continue;
                    hit = tch.get();
                    double len = pb.m_82554_(pa);
                    lead = len < 1.0e-6 ? 0 : hit.m_82554_(pa) / len;
                }
                // Time over the whole span: k = 2 and lead 0.5 give 0.625.
                double t = (k + lead) / (double) STEPS;
                if (best == null || t < best.time()) {
                    Vec3 mo = pb.m_82546_(pa);
                    best = new Hit(hit, mo.m_82556_() < 1.0e-8 ? Vec3.f_82478_ : mo.m_82541_(), t);
                }
            }
            // Every hit in substep k has t ≤ (k+1)/STEPS, and no later substep can be earlier, so
            // the first substep with a hit decides.
            if (best != null) return best;
        }
        return best;
    }

}
