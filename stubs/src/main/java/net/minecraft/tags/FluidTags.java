// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.tags;

public class FluidTags {
    public static java.lang.Object f_13131_ = null;
    public static java.lang.Object f_13132_ = null;
    public FluidTags() {}
}
