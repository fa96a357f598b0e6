/*
 * Drives client-side effects of nearby death rays on each client tick while a player exists and no
 * screen is open. The shake strength comes from the closest ray edge within an 80-block box and is
 * passed to the camera-shake state. On even game ticks, each ray within 160 blocks whose radius is
 * at least 0.5 gets three random particles in its column.
 */
package com.alvidor.client.event;

import com.alvidor.entity.DeathRayEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Клиент-сайд death-ray эффекты:
 * <ul>
 *   <li>Camera-shake, возрастающий по мере приближения игрока к границе луча.</li>
 *   <li>Частицы в столбе каждого активного луча.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT)
public final class DeathRayClientEvents {

    private DeathRayClientEvents() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        var mc = Minecraft.m_91087_();
        // With a screen open the handler returns before setSustained, so the last shake strength
        // stays in place.
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;
        if (mc.f_91073_ == null) {
            // Сбрасываем shake, когда мира нет.
            ClientCameraShake.setSustained(0f);
            return;
        }

        // ── Shake: минимальное расстояние до границы любого ближайшего луча ──
        float minEdgeDist = Float.MAX_VALUE;
        AABB     searchBox = mc.f_91074_.m_20191_().m_82400_(80.0);
        for (DeathRayEntity r : mc.f_91073_.m_45976_(DeathRayEntity.class, searchBox)) {
            double dx = mc.f_91074_.m_20185_() - r.m_20185_();
            double dz = mc.f_91074_.m_20189_() - r.m_20189_();
            float horizDist   = (float) Math.sqrt(dx * dx + dz * dz);
            // Horizontal distance minus the current radius; it is negative when the player stands
            // inside the beam.
            float edgeDist    = horizDist - r.getCurrentRadius();
            if (edgeDist < minEdgeDist) minEdgeDist = edgeDist;
        }

        // Зона shake-a: edge в пределах 16 блоков от луча.
        float sustained;
        // Linear falloff over 16 blocks: an edge distance of 0 gives 1, 8 gives 0.5 and 16 gives
        // 0. Inside the beam the value exceeds 1, for example -4 gives 1.25. With no ray found,
        // minEdgeDist stays at Float.MAX_VALUE and the else branch yields 0.
        if (minEdgeDist <= 16f) {
            sustained = Math.max(0f, 1f - minEdgeDist / 16f);
        } else {
            sustained = 0f;
        }
        ClientCameraShake.setSustained(sustained);

        // ── Частицы (каждый второй тик) ──
        if (mc.f_91073_.m_46467_() % 2 != 0) return;
        RandomSource rng = mc.f_91073_.f_46441_;
        AABB  particleBox = mc.f_91074_.m_20191_().m_82400_(160.0);
        for (DeathRayEntity r : mc.f_91073_.m_45976_(DeathRayEntity.class, particleBox)) {
            float rad = r.getCurrentRadius();
            // Rays thinner than half a block get no particles.
            if (rad < 0.5f) continue;
            for (int k = 0; k < 3; k++) {
                double a = rng.m_188500_() * Math.PI * 2.0;
                // The distance from the axis is uniform, so points crowd towards the centre of the
                // column. The vertical offset spans 40 blocks on either side of the ray's
                // position.
                double h = rng.m_188500_() * rad;
                double y = (rng.m_188500_() - 0.5) * 80.0;
                // Each velocity component is random within ±0.04.
                mc.f_91073_.m_7106_(ParticleTypes.f_175830_,
                        r.m_20185_() + h * Math.cos(a), r.m_20186_() + y, r.m_20189_() + h * Math.sin(a),
                        (rng.m_188500_() - 0.5) * 0.08,
                        (rng.m_188500_() - 0.5) * 0.08,
                        (rng.m_188500_() - 0.5) * 0.08);
            }
        }
    }
}
