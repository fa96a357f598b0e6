// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses; the host's fluid tags (their contents come from the data packs).
package net.minecraft.tags;

public class FluidTags {
    /** WATER */
    public static net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> f_13131_ = net.minecraft.tags.TagKey.m_203882_(net.minecraft.core.registries.Registries.f_256808_, new net.minecraft.resources.ResourceLocation("water"));
    /** LAVA */
    public static net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> f_13132_ = net.minecraft.tags.TagKey.m_203882_(net.minecraft.core.registries.Registries.f_256808_, new net.minecraft.resources.ResourceLocation("lava"));
    public FluidTags() {}
}
