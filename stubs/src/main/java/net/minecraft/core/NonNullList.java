// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.core;

public class NonNullList<T> {
    public NonNullList() {}
    public static net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> m_122780_(int a0, net.minecraft.world.item.ItemStack a1) { return null; }
    public net.minecraft.world.item.ItemStack get(int a0) { return null; }
    public void set(int a0, net.minecraft.world.item.ItemStack a1) {}
    public void set(int a0, java.lang.Object a1) {}
    public static net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> withSize(int a0, net.minecraft.world.item.ItemStack a1) { return null; }
    public int size() { return 0; }
}
