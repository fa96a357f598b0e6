/*
 * Keeps a mounted mob 9 to 18 blocks from its target. When too close it rides straight away, when
 * too far it heads for a point 13 blocks from the target on its own side, and inside the band it
 * aims 45 degrees around the target so it keeps circling. Each call sends one combat move intent,
 * and the orbit direction persists between calls.
 */
package com.alvidor.mob.combat;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Кайтинг верхом: держим 9..18 блоков до цели, в полосе стрельбы кружим вокруг нее.
 */
final class MountedRanged {
    private static final double NEAR = 9;
    private static final double FAR = 18;
    // радиус обхода цели
    private static final double ORBIT = 13;
    /** +1/-1 — направление обхода; меняем, когда упираемся. */
    private int orbitSign;

    void tick(KenshiMobBase mob, LivingEntity target, double dist) {
        // Even ids circle one way and odd ids the other.
        if (orbitSign == 0) orbitSign = mob.m_19879_() % 2 == 0 ? 1 : -1;
        Vec3 me = mob.m_20182_();
        Vec3 tp = target.m_20182_();
        double dx = me.f_82479_ - tp.f_82479_;
        double dz = me.f_82481_ - tp.f_82481_;
        // The floor stops a division by zero when the mob stands directly above the target.
        double len = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
        double ux = dx / len, uz = dz / len;

        Vec3 at;
        double speed;
        if (dist < NEAR) {                              // подпустил вплотную — отходим
            // Retreats 14 blocks further along the away direction.
            at = new Vec3(me.f_82479_ + ux * 14, me.f_82480_, me.f_82481_ + uz * 14);
            speed = 2.0;
        } else if (dist > FAR) {                        // далеко — подъезжаем на радиус обхода
            at = new Vec3(tp.f_82479_ + ux * ORBIT, tp.f_82480_, tp.f_82481_ + uz * ORBIT);
            speed = 1.6;
        } else {                                        // полоса стрельбы — кружим сбоку
            // For a mob due east of the target with sign 1, the aim point is the target plus
            // (0.707, 0.707) times 13.
            double tx = -uz * orbitSign, tz = ux * orbitSign;
            at = new Vec3(tp.f_82479_ + (ux + tx) / Math.sqrt(2) * ORBIT, me.f_82480_,
                    tp.f_82481_ + (uz + tz) / Math.sqrt(2) * ORBIT);
            speed = 1.3;
            // застряли — разворачиваем обход
            if (mob.locomotion.isStuck()) orbitSign = -orbitSign;
        }
        mob.locomotion.request(new MoveIntent(at, Urgency.COMBAT, speed));
    }
}
