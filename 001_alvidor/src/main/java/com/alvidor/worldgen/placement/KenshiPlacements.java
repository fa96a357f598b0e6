/*
 * Holds the deferred register for placement modifier types under the "alvidor" namespace and adds
 * one type, not_in_city, backed by NotInCityPlacement.CODEC.
 */
package com.alvidor.worldgen.placement;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/** Custom placement modifiers. */
public final class KenshiPlacements {

    private KenshiPlacements() {}

    public static final DeferredRegister<PlacementModifierType<?>> PLACEMENTS =
            DeferredRegister.create(Registries.f_256843_, "alvidor");

    /**
     * The outer lambda is the register's supplier. The inner one is the PlacementModifierType
     * itself, returning the codec.
     */
    public static final RegistryObject<PlacementModifierType<NotInCityPlacement>> NOT_IN_CITY =
            PLACEMENTS.register("not_in_city", () -> () -> NotInCityPlacement.CODEC);
}
