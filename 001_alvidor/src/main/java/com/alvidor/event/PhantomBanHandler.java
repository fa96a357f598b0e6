/*
 * Cancels the level join of every entity whose type is one fixed EntityType, so it is never added
 * to any level; the annotation subscribes the static handler to the Forge bus.
 */
package com.alvidor.event;

import net.minecraft.world.entity.EntityType;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Запрет фантомов: любой фантом, входящий в уровень, отменяется.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PhantomBanHandler {

    private PhantomBanHandler() {}

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Types are compared by reference; any other entity joins normally.
        if (event.getEntity().m_6095_() != EntityType.f_20509_) return;
        event.setCanceled(true);
    }
}
