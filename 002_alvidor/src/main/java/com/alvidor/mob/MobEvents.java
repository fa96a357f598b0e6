/*
 * Forge event handlers that keep MobCollisions and TerrainService in step with the server world.
 * onJoin and onLeave pass non-mod entities on client-free levels to MobCollisions, which keeps
 * only boats and shulkers. onLevelUnload drops a level's set. onChunkUnload sends the chunk
 * coordinates of server levels to TerrainService.
 */
package com.alvidor.mob;

import com.alvidor.animal.KenshiAnimalEntity;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.mob.terrain.TerrainService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Учёт чужих сущностей для {@link MobCollisions} и выгрузки
 * чанков для {@link TerrainService} на серверной стороне.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MobEvents {
    private MobEvents() {
    }

    /**
     * Mod mobs and animals are filtered out here and never reach MobCollisions.
     */
    private static boolean ours(Entity e) {
        return e instanceof KenshiMobBase || e instanceof KenshiAnimalEntity;
    }

    /**
     * LOWEST priority runs this after handlers of higher priority, so the entity is recorded only
     * once those handlers have run.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_() || ours(event.getEntity())) return;
        MobCollisions.joined(event.getLevel(), event.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel().m_5776_() || ours(event.getEntity())) return;
        MobCollisions.left(event.getLevel(), event.getEntity());
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Only non-client Level instances are cleared; other level types are skipped.
        if (event.getLevel() instanceof Level l && !l.m_5776_())
            MobCollisions.unloaded(l);
    }

    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        // Passes the chunk position's x and z to TerrainService, for server levels only.
        if (event.getLevel() instanceof ServerLevel sl)
            TerrainService.onUnload(sl, event.getChunk().m_7697_().f_45578_, event.getChunk().m_7697_().f_45579_);
    }
}
