// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.dimension;

public class BuiltinDimensionTypes {
    /** The overworld's effects key. */
    public static net.minecraft.resources.ResourceLocation f_223542_ = new net.minecraft.resources.ResourceLocation("minecraft", "overworld");
    public BuiltinDimensionTypes() {}
}
