/*
 * Cancels living-entity attack events whose damage source matches DamageTypes.f_268612_, which
 * stops that damage.
 */
package com.alvidor.event;

import net.minecraft.world.damagesource.DamageTypes;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Отменяет урон от удушья.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NoSuffocationHandler {

    private NoSuffocationHandler() {}

    @SubscribeEvent
    public static void onAttack(LivingAttackEvent e) {
        // Only the source's type is checked, so the event is cancelled for any entity and any
        // amount.
        if (e.getSource().m_276093_(DamageTypes.f_268612_)) e.setCanceled(true);
    }
}
