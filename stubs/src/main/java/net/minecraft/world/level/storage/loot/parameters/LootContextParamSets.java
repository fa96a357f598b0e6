// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParamSets {
    public static java.lang.Object f_81415_ = null;
    public LootContextParamSets() {}
}
