// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world;

public class InteractionResultHolder<T> {
    public InteractionResultHolder() {}
    public static net.minecraft.world.InteractionResultHolder<net.minecraft.world.item.ItemStack> m_19100_(net.minecraft.world.item.ItemStack a0) { return null; }
    public static net.minecraft.world.InteractionResultHolder<net.minecraft.world.item.ItemStack> m_19096_(net.minecraft.world.item.ItemStack a0) { return null; }
    public static net.minecraft.world.InteractionResultHolder<net.minecraft.world.item.ItemStack> m_19090_(net.minecraft.world.item.ItemStack a0) { return null; }
    public static net.minecraft.world.InteractionResultHolder<net.minecraft.world.item.ItemStack> m_19098_(net.minecraft.world.item.ItemStack a0) { return null; }
    public static net.minecraft.world.InteractionResultHolder<net.minecraft.world.item.ItemStack> m_19092_(net.minecraft.world.item.ItemStack a0, boolean a1) { return null; }
}
