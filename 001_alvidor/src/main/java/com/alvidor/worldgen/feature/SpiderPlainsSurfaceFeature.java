package com.alvidor.worldgen.feature;

import com.alvidor.block.KenshiBlocks;
import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * SPIDER PLAINS — below y 72 a brown plain patched with white/grey ceramic;
 * above it coarse-dirt veins, rust and grey sand dunes, ceramic patches and a
 * gravel ground.
 */
public final class SpiderPlainsSurfaceFeature extends KenshiSurfaceFeature {

    private static final long N_ZONE = 6_003_397_599_946_932_225L;
    private static final long N_VEIN = 6_003_393_158_867_451_906L;
    private static final long N_SAND = 6_003_389_843_235_930_115L;
    private static final long N_CER  = 375_210_766_768_275_460L;

    private static final BlockState GRAVEL = Blocks.f_49994_.m_49966_();
    private static final BlockState COARSE = Blocks.f_50546_.m_49966_();
    private static final BlockState BROWN_DRY = Blocks.f_50518_.m_49966_();
    private static final BlockState WHITE_CER = Blocks.f_50287_.m_49966_();
    private static final BlockState GREY_CER = Blocks.f_50295_.m_49966_();
    private volatile BlockState rust, grey;

    /**
     * A non-null rust means both sands are already set.
     */
    private void init() {
        if (rust != null) return;
        grey   = KenshiBlocks.GREY_SAND.get().m_49966_();
        rust   = KenshiBlocks.RUST_SAND.get().m_49966_();
    }

    public SpiderPlainsSurfaceFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    protected BlockState pickSurface(int wx, int surfaceY, int wz) {
        init();
        // A surface below y 72 counts as low ground. From 72 up, the vein/dune/ceramic order
        // applies.
        if (surfaceY < 72) {
            // The low ground: brown plain patched with ceramic blobs.
            return fbm(N_ZONE, wx, wz, 15.0, 2) > 0.0 ? BROWN_DRY : ceramic(wx, wz);
        }
        // The order matters: veins beat dunes, dunes beat ceramic patches, and gravel is the
        // fallback.
        if (Math.abs(fbm(N_VEIN, wx, wz, 14.0, 2)) < 0.05) return COARSE;       // coarse-dirt veins
        double sand = fbm(N_SAND, wx, wz, 21.0, 3);                      // the dunes
        // The dunes are asymmetric: above 0.32 gives rust and below -0.42 gives grey. Everything
        // between falls through to ceramic or gravel.
        if (sand > 0.32) return rust;
        if (sand < -0.42) return grey;
        double n = fbm(N_ZONE, wx, wz, 22.0, 3);
        // The upper zone uses N_ZONE at scale 22 with 3 octaves, not the low ground's 15 with 2.
        if (n > 0.45) return ceramic(wx, wz);
        return GRAVEL;
    }

    private BlockState ceramic(int wx, int wz) {
        // Splitting the noise at zero divides the ceramic between white and grey.
        return fbm(N_CER, wx, wz, 17.0, 2) > 0.0 ? WHITE_CER : GREY_CER;
    }

    @Override
    protected BlockState strata(BlockState top, int depthBelow, int wx, int surfaceY, int wz) {
        // A thin grey ceramic crust over the brown fill.
        return depthBelow < 2 ? GREY_CER : BROWN_DRY;
    }

    @Override
    protected int subsurfaceDepth() { return 6; }
}
