/*
 * Counts client ticks for the mod: the counter goes up by one at the END phase of each client tick
 * and is read through now().
 */
package com.alvidor.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Собственный счётчик клиентских тиков: +1 в конце каждого клиентского тика.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientTicks {

    private ClientTicks() {}

    private static int now;

    public static int now() { return now; }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so each tick adds one.
        if (event.phase == TickEvent.Phase.END) now++;
    }
}
