/*
 * Filters placement positions through SafeGen.blockedByCityOrRoad and keeps a position only when
 * that returns false. Its type is looked up from KenshiPlacements.NOT_IN_CITY, which registers
 * CODEC.
 */
package com.alvidor.worldgen.placement;

import com.alvidor.worldgen.feature.SafeGen;
import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementFilter;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;

/** Placement filter that rejects any origin inside a city or on a road. */
public final class NotInCityPlacement extends PlacementFilter {

    public static final NotInCityPlacement INSTANCE = new NotInCityPlacement();
    /**
     * Codec.unit encodes no fields and always yields INSTANCE, so the private constructor runs
     * once.
     */
    public static final Codec<NotInCityPlacement> CODEC = Codec.unit(() -> INSTANCE);

    private NotInCityPlacement() {}

    @Override
    protected boolean m_213917_(PlacementContext ctx, RandomSource random, BlockPos pos) {
        // Passes ctx.m_191831_() and two coordinates read from pos; the result is negated, so a
        // blocked spot rejects the origin.
        return !SafeGen.blockedByCityOrRoad(ctx.m_191831_(), pos.m_123341_(), pos.m_123343_());
    }

    @Override
    public PlacementModifierType<?> m_183327_() { return KenshiPlacements.NOT_IN_CITY.get(); }
}
