// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.storage;

public class LevelResource {
    public static net.minecraft.world.level.storage.LevelResource f_78182_ = null;
    public static net.minecraft.world.level.storage.LevelResource f_78179_ = null;
    public static net.minecraft.world.level.storage.LevelResource ROOT = null;
    public LevelResource() {}
}
