/*
 * Records the last server tick passed to mark and whether any has been received; logging out
 * clears only the flag, so tick() keeps its stale value and callers should check known() first.
 */
package com.alvidor.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ServerTickClock {

    private ServerTickClock() {}

    private static int tick;

    private static boolean known;

    public static void mark(int t) { tick = t; known = true; }

    public static boolean known() { return known; }

    public static int tick() { return tick; }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        known = false;
    }
}
