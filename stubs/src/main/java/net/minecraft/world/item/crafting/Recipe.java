// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.item.crafting;

public class Recipe<T> {
    public Recipe() {}
    public net.minecraft.core.NonNullList<net.minecraft.world.item.crafting.Ingredient> m_7527_() { return null; }
    public net.minecraft.resources.ResourceLocation m_6423_() { return null; }
    public net.minecraft.world.item.ItemStack m_5874_(T a0, net.minecraft.core.RegistryAccess a1) { return null; }
}
