// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world;

public class ContainerHelper {
    public ContainerHelper() {}
    public static void m_18980_(net.minecraft.nbt.CompoundTag a0, net.minecraft.core.NonNullList a1) {}
    public static void m_18973_(net.minecraft.nbt.CompoundTag a0, net.minecraft.core.NonNullList a1) {}
    public static void loadAllItems(net.minecraft.nbt.CompoundTag a0, net.minecraft.core.NonNullList a1) {}
    public static void saveAllItems(java.lang.Object a0, net.minecraft.core.NonNullList a1, boolean a2) {}
}
