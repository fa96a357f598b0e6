// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies. A smelting recipe: one ingredient in the furnace's input slot (0) cooks into its result.
package net.minecraft.world.item.crafting;

public class SmeltingRecipe {
    private final net.minecraft.resources.ResourceLocation id;
    private final String group;
    private final net.minecraft.world.item.crafting.CookingBookCategory category;
    private final net.minecraft.world.item.crafting.Ingredient ingredient;
    private final net.minecraft.world.item.ItemStack result;
    private final float experience;
    private final int cookingTime;
    public SmeltingRecipe(net.minecraft.resources.ResourceLocation a0, java.lang.String a1, net.minecraft.world.item.crafting.CookingBookCategory a2, net.minecraft.world.item.crafting.Ingredient a3, net.minecraft.world.item.ItemStack a4, float a5, int a6) {
        id = a0; group = a1; category = a2; ingredient = a3; result = a4; experience = a5; cookingTime = a6;
    }
    /** getId */
    public net.minecraft.resources.ResourceLocation m_6423_() { return id; }
    public java.lang.String m_6076_() { return group; }
    public net.minecraft.world.item.crafting.CookingBookCategory m_245534_() { return category; }
    /** getIngredients: its one ingredient. */
    public net.minecraft.core.NonNullList<net.minecraft.world.item.crafting.Ingredient> m_7527_() {
        return net.minecraft.core.NonNullList.m_122780_(1, ingredient);
    }
    /** matches: the input slot holds its ingredient. */
    public boolean m_5818_(net.minecraft.world.Container a0, net.minecraft.world.level.Level a1) { return ingredient.test(a0.m_8020_(0)); }
    /** getResultItem */
    public net.minecraft.world.item.ItemStack m_8043_(net.minecraft.core.RegistryAccess a0) { return result; }
    /** assemble: a copy of its result. */
    public net.minecraft.world.item.ItemStack m_5874_(net.minecraft.world.Container a0, net.minecraft.core.RegistryAccess a1) { return result.m_41777_(); }
    public float m_43750_() { return experience; }
    public int m_43753_() { return cookingTime; }
}
