// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world;

public class Containers {
    public Containers() {}
    public static void m_19002_(net.minecraft.world.level.Level a0, net.minecraft.core.BlockPos a1, java.lang.Object a2) {}
    public static void m_18992_(net.minecraft.world.level.Level a0, double a1, double a2, double a3, net.minecraft.world.item.ItemStack a4) {}
    public static void dropItemStack(java.lang.Object a0, double a1, int a2, double a3, net.minecraft.world.item.ItemStack a4) {}
}
