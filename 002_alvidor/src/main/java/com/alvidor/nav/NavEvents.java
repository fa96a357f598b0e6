/*
 * Forwards chunk loads and unloads on server levels to NavMap with the chunk's position, so the
 * navigation map follows which chunks are present.
 */
package com.alvidor.nav;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Обновляет навигационную карту при загрузке и выгрузке чанков. */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NavEvents {

    private NavEvents() {}

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load e) {
        // Loads are forwarded only for LevelChunk instances, while unloads pass any chunk of a
        // ServerLevel.
        if (e.getLevel() instanceof ServerLevel sl && e.getChunk() instanceof LevelChunk) {
            NavMap.onChunkLoad(sl, e.getChunk().m_7697_().f_45578_, e.getChunk().m_7697_().f_45579_);
        }
    }

    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload e) {
        if (e.getLevel() instanceof ServerLevel sl) {
            NavMap.onChunkUnload(sl, e.getChunk().m_7697_().f_45578_, e.getChunk().m_7697_().f_45579_);
        }
    }
}
