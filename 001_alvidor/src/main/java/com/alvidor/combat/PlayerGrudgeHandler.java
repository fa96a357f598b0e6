/*
 * Records a grudge hit in GrudgeTracker whenever a ServerPlayer is hurt by a source whose m_7639_
 * result is a CombatMobEntity. The hit is keyed by the player's m_20148_ value, the mob's faction
 * id and the level's m_46467_ value. No hit is recorded when the m_21188_ check below matches the
 * hurt player.
 */
package com.alvidor.combat;

import com.alvidor.entity.CombatMobEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PlayerGrudgeHandler {

    private PlayerGrudgeHandler() {
    }

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (!(event.getSource().m_7639_() instanceof CombatMobEntity cme)) return;
        // No grudge when the attacker was last hurt by this player
        if (event.getSource().m_7639_() instanceof LivingEntity attacker
                && attacker.m_21188_() == sp) {
            return;
        }
        GrudgeTracker.hit(sp.m_20148_(), cme.getFactionId(), sp.m_9236_().m_46467_());
    }
}
