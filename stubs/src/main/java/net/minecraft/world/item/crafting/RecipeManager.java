// Stand-in for Minecraft's recipe manager (host class; no registry serves Minecraft): what Level.m_7465_() returns. It holds the host's own recipes that the mod names (no data pack is loaded here): the raw iron, copper and gold its drills dig smelt into their ingots, as its economy's smelting names them, and an iron ingot crafts into nine iron nuggets (a work graph's bench names minecraft:iron_nugget).
package net.minecraft.world.item.crafting;

public class RecipeManager {
    /** The host's recipes, by kind. */
    private static final java.util.Map<RecipeType<?>, java.util.List<Object>> RECIPES = java.util.Map.of(
            RecipeType.f_44107_, java.util.List.of(
                    new CraftingRecipe(new net.minecraft.resources.ResourceLocation("minecraft", "iron_nugget"),
                            new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42749_, 9), new Ingredient(net.minecraft.world.item.Items.f_42416_))),
            RecipeType.f_44108_, java.util.List.of(
                    smelting("iron_ingot_from_smelting_raw_iron", net.minecraft.world.item.Items.f_151050_, net.minecraft.world.item.Items.f_42416_),
                    smelting("copper_ingot_from_smelting_raw_copper", net.minecraft.world.item.Items.f_151051_, net.minecraft.world.item.Items.f_151052_),
                    smelting("gold_ingot_from_smelting_raw_gold", net.minecraft.world.item.Items.f_151053_, net.minecraft.world.item.Items.f_42417_)));

    /** A host smelting recipe: 200 ticks, 0.7 experience. */
    private static SmeltingRecipe smelting(String id, net.minecraft.world.item.Item in, net.minecraft.world.item.Item out) {
        return new SmeltingRecipe(new net.minecraft.resources.ResourceLocation("minecraft", id), "", CookingBookCategory.MISC,
                new Ingredient(in), new net.minecraft.world.item.ItemStack(out), 0.7F, 200);
    }

    public RecipeManager() {}
    /** getAllRecipesFor: the recipes of the kind. */
    @SuppressWarnings("unchecked")
    public <T> java.util.List<T> m_44013_(net.minecraft.world.item.crafting.RecipeType<T> a0) { return (java.util.List<T>) RECIPES.getOrDefault(a0, java.util.List.of()); }
    /** getRecipeFor: the first recipe of the kind that the container matches. */
    public <T> java.util.Optional<T> m_44015_(net.minecraft.world.item.crafting.RecipeType<T> a0, net.minecraft.world.Container a1, net.minecraft.world.level.Level a2) { return m_44056_(a0, a1, a2).stream().findFirst(); }
    /** getRecipesFor: the recipes of the kind that the container matches (smelting ones: no crafting grid is matched here). */
    public <T> java.util.List<T> m_44056_(net.minecraft.world.item.crafting.RecipeType<T> a0, net.minecraft.world.Container a1, net.minecraft.world.level.Level a2) {
        return m_44013_(a0).stream().filter(r -> r instanceof SmeltingRecipe s && s.m_5818_(a1, a2)).toList();
    }
    public java.util.Optional<? extends net.minecraft.world.item.crafting.Recipe<?>> m_44043_(net.minecraft.resources.ResourceLocation a0) { return java.util.Optional.empty(); }
}
