// Stand-in for Minecraft's Registry (host class; no registry serves Minecraft): the type a registry key names.
package net.minecraft.core;

public interface Registry<T> {
    /* members written from the mod's callers */
    static java.lang.Object m_122965_(net.minecraft.core.Registry a0, net.minecraft.resources.ResourceLocation a1, java.lang.Object a2) { return null; }
    default net.minecraft.resources.ResourceKey<?> m_123023_() { return null; }
    default java.lang.Object m_203636_(net.minecraft.resources.ResourceKey a0) { return null; }
    default net.minecraft.world.item.Item m_7745_(net.minecraft.resources.ResourceLocation a0) { return null; }
    default net.minecraft.world.level.biome.Biome m_6246_(net.minecraft.resources.ResourceKey a0) { return null; }
    default net.minecraft.resources.ResourceLocation m_7981_(java.lang.Object a0) { return null; }
    default net.minecraft.core.HolderGetter<net.minecraft.world.level.block.Block> m_255303_() { return null; }
    default java.lang.Object m_6612_(net.minecraft.resources.ResourceLocation a0) { return null; }
    default java.lang.Object m_203613_() { return null; }
    default java.lang.Object m_6579_() { return null; }
    default java.lang.Object m_206058_(java.lang.Object a0) { return null; }
    default boolean m_7804_(net.minecraft.resources.ResourceLocation a0) { return false; }
    default int m_7447_(java.lang.Object a0) { return 0; }
    default int m_13562_() { return 0; }
    default net.minecraft.world.level.block.state.BlockState m_7942_(int a0) { return null; }
    /* end of members written from callers */
}
