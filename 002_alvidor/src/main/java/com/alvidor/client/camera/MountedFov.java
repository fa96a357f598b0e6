/*
 * Widens the FOV while riding a horse, in proportion to the horse's horizontal speed, eased over
 * time and scaled by the player's FOV-effect setting.
 */
package com.alvidor.client.camera;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Плавное расширение FOV верхом на лошади по её скорости,
 * с учётом настройки эффектов FOV.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class MountedFov {

    /** Постоянная времени сглаживания, секунды. */
    private static final float TAU = 0.6f;

    /**
     * Current smoothed FOV gain, eased toward the speed target each FOV event.
     */
    private static float boost;
    private static long lastNanos;

    private MountedFov() {}

    @SubscribeEvent
    public static void onFov(ComputeFovModifierEvent event) {
        long now = System.nanoTime();
        // The first call uses 0.016 s, and gaps are capped at 0.1 s.
        float dt = lastNanos == 0 ? 0.016f : Math.min(0.1f, (now - lastNanos) / 1.0e9f);
        lastNanos = now;

        float target = 0;
        if (event.getPlayer().m_20202_() instanceof AbstractHorse horse) {
            double dx = horse.m_20185_() - horse.f_19854_;
            double dz = horse.m_20189_() - horse.f_19856_;
            // Скорость в блоках/с, переведённая в прибавку FOV, не более 0.1.
            target = (float) Math.min(0.1, Math.sqrt(dx * dx + dz * dz) * 20 * 0.01);
        }
        // Eases toward the target with a 0.6 s time constant, so stopping or dismounting fades the
        // widening out.
        boost += (target - boost) * (1 - (float) Math.exp(-dt / TAU));
        float fovEffectScale = Minecraft.m_91087_().f_91066_.m_231925_().m_231551_().floatValue();
        event.setNewFovModifier(event.getNewFovModifier() * (1 + boost * fovEffectScale));
    }
}
