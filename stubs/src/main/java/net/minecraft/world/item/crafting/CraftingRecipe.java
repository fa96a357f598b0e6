// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.item.crafting;

public class CraftingRecipe extends net.minecraft.world.item.crafting.Recipe<net.minecraft.world.Container> {
    public CraftingRecipe() {}
    public net.minecraft.world.item.ItemStack m_8043_(java.lang.Object a0) { return null; }
    public net.minecraft.core.NonNullList<net.minecraft.world.item.crafting.Ingredient> m_7527_() { return null; }
    public boolean m_5598_() { return false; }
}
