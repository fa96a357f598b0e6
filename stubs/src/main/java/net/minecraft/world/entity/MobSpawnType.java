// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity;

public class MobSpawnType {
    public static net.minecraft.world.entity.MobSpawnType COMMAND = null;
    public static net.minecraft.world.entity.MobSpawnType EVENT = null;
    public static net.minecraft.world.entity.MobSpawnType NATURAL = null;
    public static net.minecraft.world.entity.MobSpawnType SPAWN_EGG = null;
    public static net.minecraft.world.entity.MobSpawnType CHUNK_GENERATION = null;
    public static net.minecraft.world.entity.MobSpawnType MOB_SUMMONED = null;
    public static net.minecraft.world.entity.MobSpawnType STRUCTURE = null;
    public MobSpawnType() {}
}
