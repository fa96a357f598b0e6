// Stand-in for Minecraft's MobSpawnType (host class; no registry serves Minecraft): why a mob was spawned, one distinct reason each.
package net.minecraft.world.entity;

public enum MobSpawnType {
    COMMAND, EVENT, NATURAL, SPAWN_EGG, CHUNK_GENERATION, MOB_SUMMONED, STRUCTURE
}
