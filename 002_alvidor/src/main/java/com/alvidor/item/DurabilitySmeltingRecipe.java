package com.alvidor.item;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CookingBookCategory;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.SmeltingRecipe;

/**
 * Smelting recipe whose result depends on the wear of what goes in: the material back from
 * melting down gear, as much as {@link SmeltingYield} gives for its remaining durability. The JSON
 * result is what the recipe book shows.
 */
public class DurabilitySmeltingRecipe extends SmeltingRecipe {

    public DurabilitySmeltingRecipe(ResourceLocation id, String group, CookingBookCategory category,
                                    Ingredient ingredient, ItemStack result, float experience, int cookingTime) {
        super(id, group, category, ingredient, result, experience, cookingTime);
    }

    /** The smelted stack: the material for the input's remaining durability. */
    @Override
    public ItemStack m_5874_(Container inv, RegistryAccess access) {
        return SmeltingYield.compute(inv.m_8020_(0));
    }
}
