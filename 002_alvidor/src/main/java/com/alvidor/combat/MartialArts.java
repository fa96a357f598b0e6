package com.alvidor.combat;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Shield rules tied to unarmed combat: an unarmed direct hit pierces a shield, and a gliding
 * defender cannot block at all.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MartialArts {
    private MartialArts() {}

    /**
     * The direct entity must also be the causer, so projectiles and thrown items never pierce.
     */
    public static boolean piercesShield(DamageSource source) {
        return source.m_7640_() instanceof LivingEntity att
            && source.m_7640_() == source.m_7639_() && CombatMath.isUnarmed(att);
    }

    // Cancels the block for unarmed hits and for gliding defenders.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onShieldBlock(ShieldBlockEvent event) {
        // A cancelled block event means no block. MobShield posts this event too, so the same
        // rules apply to mob shields.
        if (piercesShield(event.getDamageSource()) || BodyRules.gliding(event.getEntity()))
            event.setCanceled(true);
    }
}
