/*
 * Holds the mod's deferred register for recipe serializers, with one serializer that is built by
 * its no-argument constructor at registration.
 */
package com.alvidor.item;

import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class KenshiRecipeSerializers {

    private KenshiRecipeSerializers() {}

    /**
     * The namespace matches the one used for the creative tab's register, so every id registered
     * here falls under "alvidor".
     */
    public static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
            DeferredRegister.create(ForgeRegistries.RECIPE_SERIALIZERS, "alvidor");

    /**
     * The serializer id is "alvidor:durability_smelting", which recipe JSON files must use as
     * their type.
     */
    public static final RegistryObject<DurabilitySmeltingSerializer> DURABILITY_SMELTING =
            SERIALIZERS.register("durability_smelting", DurabilitySmeltingSerializer::new);
}
