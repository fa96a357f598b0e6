// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.item.crafting;

public class ShapedRecipe {
    public ShapedRecipe() {}
    public java.lang.Object m_44220_() { return null; }
    public java.lang.Object m_44221_() { return null; }
    public net.minecraft.nbt.ListTag m_7527_() { return null; }
    public net.minecraft.world.item.ItemStack m_8043_(java.lang.Object a0) { return null; }
    public static net.minecraft.world.item.ItemStack m_151274_(com.google.gson.JsonElement a0) { return null; }
}
