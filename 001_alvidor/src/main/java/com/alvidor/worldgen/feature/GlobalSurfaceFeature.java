/*
 * Surface feature that overrides only pickSurface and returns null for every column; strata and
 * subsurfaceDepth are inherited unchanged from KenshiSurfaceFeature.
 */
package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class GlobalSurfaceFeature extends KenshiSurfaceFeature {
    public GlobalSurfaceFeature(Codec<NoneFeatureConfiguration> cfg) { super(cfg); }

    @Override protected BlockState pickSurface(int x, int y, int z) {
        // Supplies no surface block of its own.
        return null;
    }
}
