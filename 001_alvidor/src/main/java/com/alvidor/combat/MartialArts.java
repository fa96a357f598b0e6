package com.alvidor.combat;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Martial arts: an empty-handed fighter's direct strikes go through shields.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MartialArts {

    private MartialArts() {}

    /** Does this strike break through a shield? True for a direct melee hit by an unarmed living attacker. */
    public static boolean piercesShield(DamageSource src) {
        // Only a living direct attacker can pierce.
        if (!(src.m_7640_() instanceof LivingEntity attacker)) return false;
        // The direct and causing entities must be the same, so indirect and projectile hits don't
        // pierce, and the attacker must be unarmed.
        boolean nonWeapon = src.m_7640_() == src.m_7639_()
                && CombatMath.isUnarmed(attacker);
        return nonWeapon;
    }

    /** A piercing strike cancels the shield block, so the hit lands. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onShieldBlock(ShieldBlockEvent event) {
        if (piercesShield(event.getDamageSource())) {
            event.setCanceled(true);
        }
    }
}
