// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.item.crafting;

public class SmeltingRecipe {
    public SmeltingRecipe(net.minecraft.resources.ResourceLocation a0, java.lang.String a1, net.minecraft.world.item.crafting.CookingBookCategory a2, net.minecraft.world.item.crafting.Ingredient a3, net.minecraft.world.item.ItemStack a4, float a5, int a6) {}
    public java.lang.String m_6076_() { return null; }
    public net.minecraft.world.item.crafting.CookingBookCategory m_245534_() { return null; }
    public net.minecraft.core.NonNullList<net.minecraft.world.item.crafting.Ingredient> m_7527_() { return null; }
    public net.minecraft.world.item.ItemStack m_8043_(net.minecraft.core.RegistryAccess a0) { return null; }
    public net.minecraft.world.item.ItemStack m_5874_(net.minecraft.world.Container a0, net.minecraft.core.RegistryAccess a1) { return null; }
    public float m_43750_() { return 0.0F; }
    public int m_43753_() { return 0; }
}
