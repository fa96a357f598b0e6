/*
 * Routes client Forge events to the horizon code: every level render stage is handed to
 * HorizonRenderer, chunk loads that pass the gates are queued in HorizonColumns, unloading the
 * client's current level releases the chunk mask, and logging out releases the mask and GPU state,
 * stops HorizonData and resets world info.
 */
package com.alvidor.client.horizon;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class HorizonClientEvents
{
    private HorizonClientEvents() {}

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event)
    {
        HorizonRenderer.render(event);
    }

    /**
     * Queues each chunk loaded on the client in the overworld so its real
     * columns are extracted later by {@link HorizonColumns#pump}.
     */
    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event)
    {
        // Nothing is queued unless the level passes m_5776_, LodConfig.enabled is set and
        // HorizonWorldInfo knows the world.
        if (!event.getLevel().m_5776_() || !LodConfig.enabled || !HorizonWorldInfo.known()) return;
        if (!(event.getChunk() instanceof LevelChunk ch)) return;
        if (Minecraft.m_91087_().f_91073_ == null || Minecraft.m_91087_().f_91073_.m_46472_() != Level.f_46428_) return;
        // Duplicate loads of one position collapse in enqueue until pump takes it off the queue.
        HorizonColumns.enqueue(ch.m_7697_());
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event)
    {
        // Only the client's current level releases the mask.
        if (Minecraft.m_91087_().f_91073_ != event.getLevel()) return;
        // Unloads of other levels return early, so the mask survives them.
        HorizonChunkMask.release();
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event)
    {
        HorizonChunkMask.release();
        HorizonData.stop();
        HorizonGpu.release();
        HorizonWorldInfo.reset();
    }
}
