package com.alvidor.event;

import com.alvidor.entity.KenshiMobBase;

import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tilling guard: cancels FarmlandTrampleEvent when the trampling entity is
 * one of our mobs, so the farmland block is left untouched.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FarmlandGuardHandler {

    private FarmlandGuardHandler() {}

    @SubscribeEvent
    public static void onTrample(BlockEvent.FarmlandTrampleEvent event) {
        // Only KenshiMobBase instances and subclasses are stopped; players and other entities
        // still trample farmland as usual.
        if (event.getEntity() instanceof KenshiMobBase) event.setCanceled(true);
    }
}
