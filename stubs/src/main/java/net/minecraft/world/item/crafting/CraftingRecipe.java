// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies. One made with its id, ingredients and result is the host's shapeless recipe: the grid's items, in any slots, make its result.
package net.minecraft.world.item.crafting;

public class CraftingRecipe extends net.minecraft.world.item.crafting.Recipe<net.minecraft.world.Container> {
    private net.minecraft.resources.ResourceLocation id;
    private net.minecraft.core.NonNullList<net.minecraft.world.item.crafting.Ingredient> ingredients;
    private net.minecraft.world.item.ItemStack result;
    public CraftingRecipe() {}
    /** A shapeless recipe. */
    public CraftingRecipe(net.minecraft.resources.ResourceLocation id, net.minecraft.world.item.ItemStack result, net.minecraft.world.item.crafting.Ingredient... ingredients) {
        this.id = id;
        this.result = result;
        this.ingredients = net.minecraft.core.NonNullList.m_122780_(ingredients.length, net.minecraft.world.item.crafting.Ingredient.f_43901_);
        for (int i = 0; i < ingredients.length; i++) this.ingredients.set(i, ingredients[i]);
    }
    /** getResultItem */
    public net.minecraft.world.item.ItemStack m_8043_(java.lang.Object a0) { return result; }
    /** getIngredients */
    public net.minecraft.core.NonNullList<net.minecraft.world.item.crafting.Ingredient> m_7527_() { return ingredients; }
    /** getId */
    public net.minecraft.resources.ResourceLocation m_6423_() { return id; }
    /** assemble: a copy of its result. */
    public net.minecraft.world.item.ItemStack m_5874_(net.minecraft.world.Container a0, net.minecraft.core.RegistryAccess a1) { return result == null ? null : result.m_41777_(); }
    /** isSpecial */
    public boolean m_5598_() { return false; }
}
