/*
 * Draws ruins and then every landmark site whose reach touches the current chunk, and reports
 * whether any block was written. It does nothing unless continent generation is on and a biome
 * source is active. Site placement comes from LandmarkSites, cached per world seed, using a
 * density function rebuilt from the source's seed offset and island scale.
 */
package com.alvidor.worldgen.landmark;

import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.feature.WorldSlice;
import com.mojang.serialization.Codec;

import java.util.List;

import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class LandmarkFeature extends Feature<NoneFeatureConfiguration> {

    public LandmarkFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        if (!KenshiBiomeComputer.isContinents()) return false;
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) return false;
        KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        // The arithmetic shift turns the origin into chunk coordinates, rounding down, so x -1
        // gives chunk -1.
        int chX = ctx.m_159777_().m_123341_() >> 4;
        int chZ = ctx.m_159777_().m_123343_() >> 4;
        boolean any = false;
        List<LandmarkSites.Site> sites = LandmarkSites.sites(ctx.m_159774_().m_7328_(), tdf);
        // Руины рисуются первыми и сами обходят площадки.
        any |= RuinScatter.draw(ctx.m_159774_(), chX, chZ, ctx.m_159774_().m_7328_(), sites);
        for (LandmarkSites.Site s : sites) {
            // Skips sites whose reach square misses this chunk. Each remaining site gets a fresh
            // context, so its write flag counts only its own blocks.
            if (!WorldSlice.touches(chX, chZ, s.x(), s.z(), s.landmark().reach())) continue;
            LandmarkCtx c = new LandmarkCtx(ctx.m_159774_(), chX, chZ, s);
            s.landmark().draw(c);
            any |= c.wrote();
        }
        return any;
    }
}
