// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParams {
    public static java.lang.Object f_81455_ = null;
    public static java.lang.Object f_81460_ = null;
    public static java.lang.Object f_81457_ = null;
    public LootContextParams() {}
}
