/*
 * Registers the harmful lawbreaker mob effect under the alvidor namespace. EFFECTS must be
 * registered on the mod event bus before the entry exists.
 */
package com.alvidor.crime;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Эффекты, связанные с законом.
 */
public final class KenshiEffects {

    private KenshiEffects() {}

    public static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "alvidor");

    /**
     * The anonymous subclass only supplies the category and the effect's colour.
     */
    public static final RegistryObject<MobEffect> LAWBREAKER = EFFECTS.register("lawbreaker",
            () -> new MobEffect(MobEffectCategory.HARMFUL, 0xC42B1C) {
            });
}
