/*
 * Feeds treaty contribution tracking from deaths: it listens to LivingDeathEvent and acts only in
 * a ServerLevel, ignoring client-side copies of the event.
 */
package com.alvidor.event;

import com.alvidor.polity.treaty.Treaties;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Передаёт каждое убийство на сервере в {@link Treaties#noteKill} для учёта вкладов по договорам.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TreatyContributionHandler {

    private TreatyContributionHandler() {
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent e) {
        if (!(e.getEntity().m_9236_() instanceof ServerLevel level)) return;
        Entity killer = e.getSource().m_7639_();
        // Deaths whose source has no entity are dropped here, so Treaties never receives a null
        // killer.
        if (killer != null) Treaties.noteKill(level, killer, e.getEntity());
    }
}
