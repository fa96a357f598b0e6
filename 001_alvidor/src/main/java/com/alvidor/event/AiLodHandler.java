/*
 * Drives the AI level-of-detail systems from Forge server events. At the end of each server tick
 * it advances the budget, then rotates and drains the simulation index. Server start and stop
 * clear the static state in AiLodBudget, SimIndex and ProjectileWatch, so nothing carries over
 * between server runs.
 */
package com.alvidor.event;

import com.alvidor.combat.ProjectileWatch;
import com.alvidor.entity.lod.AiLodBudget;
import com.alvidor.entity.lod.SimIndex;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * AI LOD 每 tick 调度入口.
 *
 * <p>每个 server tick 结束时依次调用:
 * <ol>
 *   <li>{@link AiLodBudget#onTick}</li>
 *   <li>{@link SimIndex#swap}</li>
 *   <li>{@link SimIndex#drainPromotions}</li>
 * </ol>
 *
 * <p>server 启动时重置 budget、index 和 projectile 追踪; 停止时清空 index 和 projectile 追踪.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AiLodHandler {

    private AiLodHandler() {}

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase proceeds, so the three calls run once per server tick rather than
        // once per phase.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer srv = event.getServer();
        if (srv == null) return;
        AiLodBudget.onTick(srv);
        SimIndex.swap();
        SimIndex.drainPromotions();
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Only startup resets the budget. Stopping clears the index and projectile tracking and
        // leaves the budget for the next start's reset.
        AiLodBudget.reset();
        SimIndex.clearAll();
        ProjectileWatch.reset();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        SimIndex.clearAll();
        ProjectileWatch.reset();
    }
}
