// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.item.crafting;

public class ShapedRecipe extends net.minecraft.world.item.crafting.CraftingRecipe {
    public ShapedRecipe() {}
    public int m_44220_() { return 0; }
    public int m_44221_() { return 0; }
    public net.minecraft.core.NonNullList<net.minecraft.world.item.crafting.Ingredient> m_7527_() { return null; }
    public net.minecraft.world.item.ItemStack m_8043_(java.lang.Object a0) { return null; }
    public static net.minecraft.world.item.ItemStack m_151274_(com.google.gson.JsonElement a0) { return null; }
}
