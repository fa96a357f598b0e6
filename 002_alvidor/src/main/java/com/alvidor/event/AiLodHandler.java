package com.alvidor.event;

import com.alvidor.combat.ProjectileWatch;
import com.alvidor.entity.lod.AiLodBudget;
import com.alvidor.world.AsyncSavedDataWriter;
import com.alvidor.world.AutosaveSlice;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server lifecycle hooks for the {@link AiLodBudget}, the autosave slices and
 * the projectile watch: static state is reset when a server starts and pending
 * saves are drained when it stops.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AiLodHandler {
    private AiLodHandler() {}

    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase, so the budget runs once per server tick after the world has ticked.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer srv = event.getServer();
        if (srv == null) return;
        AiLodBudget.onTick(srv);
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // The budget is cleared before the autosave slices are rebuilt for the new server.
        AiLodBudget.reset();
        // Static state outlives a singleplayer world, so the autosave slices are
        // rebuilt for the new server's directory.
        AutosaveSlice.onServerStarted(event.getServer().m_6982_());
        // Drop projectile watch state left by a previous server.
        ProjectileWatch.reset();
    }

    /**
     * Shutdown: waits (bounded to 60 s, so a stuck write can't hang the quit)
     * for pending async saved-data writes before the process tears down.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The 60_000 ms bound is 60 seconds; after it the stop continues even if writes remain
        // pending.
        AsyncSavedDataWriter.awaitIdle(60_000L);
        // Runs after the writer drain so any in-flight write still sees the slices.
        AutosaveSlice.onServerStopped();
        // Projectile watch state must not leak into the next server.
        ProjectileWatch.reset();
    }
}
