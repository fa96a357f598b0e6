/*
 * Turns a relic's flora family and variant number into concrete block states for its stem,
 * skeleton and fronds, and turns the variant alone into a pod or light block. The overloads that
 * take a zone look up its flora through RelictGenome.floraOf and hand off to the flora versions.
 * Each lookup is a pure function of its inputs, so the same flora and variant always yield the
 * same block. Stem, skeleton and frond all index their sets through pick, each with its own salt,
 * so one variant lands on different positions in each set.
 */
package com.alvidor.worldgen.feature;

import com.alvidor.block.KenshiBlocks;
import com.alvidor.worldgen.KenshiBiomeType;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * I am the materials catalogue half of the relict artist. My genome supplies only STRUCTURE;
 * the flora family of the zone supplies the blocks. Each palette is a fixed curated set,
 * varied only by the genome variant.
 */
public final class RelictPalette {

    private RelictPalette() {}

    // -- per-flora block sets -------------------------------------------------------------------------------------

    private static final Block[] BLIGHT_STEM = {
            Blocks.f_50730_, Blocks.f_50734_,
            Blocks.f_50137_, Blocks.f_152550_,
            Blocks.f_50453_, Blocks.f_50583_
    };
    /**
     * The set arrays call get() on KenshiBlocks entries when this class is first loaded, so those
     * entries are read at that moment rather than on each lookup.
     */
    private static final Block[] MIRE_STEM = {
            KenshiBlocks.ASHWOOD_LOG.get(), Blocks.f_50004_,
            Blocks.f_220832_, Blocks.f_50000_,
            Blocks.f_220834_
    };
    private static final Block[] DUNE_STEM = {
            Blocks.f_50471_, Blocks.f_50064_,
            Blocks.f_50453_, Blocks.f_50577_,
            KenshiBlocks.DUSTWOOD_LOG.get()
    };
    private static final Block[] CRAG_STEM = {
            Blocks.f_152497_, Blocks.f_152537_,
            Blocks.f_152496_, Blocks.f_152490_,
            Blocks.f_152501_, KenshiBlocks.IRONWOOD_LOG.get()
    };
    private static final Block[] REEF_STEM = {
            Blocks.f_50579_, Blocks.f_50580_,
            Blocks.f_50581_, Blocks.f_50582_,
            Blocks.f_50377_, Blocks.f_152497_
    };
    private static final Block[] PLAIN_STEM = {
            KenshiBlocks.COPPERWOOD_LOG.get(), KenshiBlocks.DUSTWOOD_LOG.get(),
            KenshiBlocks.IRONWOOD_LOG.get(), KenshiBlocks.ASHWOOD_LOG.get()
    };

    private static final Block[] MIRE_FROND = {
            Blocks.f_50050_, Blocks.f_220838_,
            Blocks.f_50051_, KenshiBlocks.ASHWOOD_LEAVES.get(),
            Blocks.f_152544_, Blocks.f_50451_, Blocks.f_50451_
    };
    private static final Block[] PLAIN_FROND = {
            KenshiBlocks.COPPERWOOD_LEAVES.get(), KenshiBlocks.DUSTWOOD_LEAVES.get(),
            KenshiBlocks.IRONWOOD_LEAVES.get(), Blocks.f_152470_,
            Blocks.f_152544_
    };
    private static final Block[] REEF_FROND = {
            Blocks.f_50692_, Blocks.f_50056_,
            Blocks.f_50720_, Blocks.f_152544_
    };
    private static final Block[] CRAG_FROND = {
            Blocks.f_152490_, Blocks.f_152544_, Blocks.f_50692_
    };
    private static final Block[] DUNE_FROND = {
            Blocks.f_50577_, Blocks.f_50720_
    };
    private static final Block[] BLIGHT_FROND = {
            Blocks.f_220855_, Blocks.f_220857_
    };

    private static final Block[] GLOW = {
            Blocks.f_50701_, Blocks.f_220859_, Blocks.f_220860_,
            Blocks.f_220861_, Blocks.f_50386_, Blocks.f_50141_
    };

    /**
     * Integer division truncates toward zero, and floorMod keeps the index in 0..length-1 even for
     * negative variants. Because variant is divided by 1 + salt, neighbouring variants share a
     * block more often as the salt grows.
     */
    private static Block pick(Block[] set, int variant, int salt) {
        return set[Math.floorMod((variant / (1 + salt)) + salt * 7, set.length)];
    }

    public static BlockState stem(KenshiBiomeType zone, RelictGenome genome) {
        // The switch covers every Flora constant, so there is no default branch. A null flora
        // throws a NullPointerException here.
        Block[] set = switch (genome.flora()) {
            case MIRE -> MIRE_STEM;
            case DUNE -> DUNE_STEM;
            case CRAG -> CRAG_STEM;
            case BLIGHT -> BLIGHT_STEM;
            case REEF -> REEF_STEM;
            case PLAIN -> PLAIN_STEM;
        };
        // With salt 0 the index is just floorMod(variant, length). For example, variant -1 over
        // the six BLIGHT_STEM entries gives index 5.
        return pick(set, genome.variant(), 0).m_49966_();
    }

    public static BlockState skeleton(KenshiBiomeType zone, int variant) {
        // The zone is used only to find its flora, so two zones that share a flora get identical
        // skeletons for the same variant.
        return skeleton(RelictGenome.floraOf(zone), variant);
    }

    public static BlockState skeleton(RelictGenome.Flora flora, int variant) {
        Block[] set = switch (flora) {
            // A new three-entry array is built on every call rather than kept as a constant.
            case MIRE -> new Block[]{Blocks.f_220844_, Blocks.f_220843_, Blocks.f_152550_};
            case DUNE -> new Block[]{Blocks.f_50453_, Blocks.f_50471_, Blocks.f_152497_};
            case CRAG -> new Block[]{Blocks.f_152497_, Blocks.f_152537_, Blocks.f_152490_};
            case BLIGHT -> new Block[]{Blocks.f_50453_, Blocks.f_50730_, Blocks.f_152550_};
            case REEF -> new Block[]{Blocks.f_50583_, Blocks.f_50377_, Blocks.f_152497_};
            case PLAIN -> new Block[]{Blocks.f_152497_, Blocks.f_152496_, Blocks.f_50453_};
        };
        // With salt 1 the index is floorMod(variant / 2 + 7, 3). For example, variant 4 gives 2 +
        // 7 = 9, which is index 0.
        return pick(set, variant, 1).m_49966_();
    }

    public static BlockState frond(KenshiBiomeType zone, int variant) {
        return frond(RelictGenome.floraOf(zone), variant);
    }

    public static BlockState frond(RelictGenome.Flora flora, int variant) {
        Block[] set = switch (flora) {
            case MIRE -> MIRE_FROND;
            case DUNE -> DUNE_FROND;
            case CRAG -> CRAG_FROND;
            case BLIGHT -> BLIGHT_FROND;
            case REEF -> REEF_FROND;
            case PLAIN -> PLAIN_FROND;
        };
        // With salt 2 the index is floorMod(variant / 3 + 14, length). For example, variant 10
        // over the five PLAIN_FROND entries gives 3 + 14 = 17, which is index 2, the ironwood
        // leaves.
        BlockState s = pick(set, variant, 2).m_49966_();
        // This applies the same two property settings as dress, so leaves chosen here match leaves
        // placed through dress.
        if (s.m_60734_() instanceof LeavesBlock) {
            s = s.m_61124_(LeavesBlock.f_54419_, true).m_61124_(LeavesBlock.f_54418_, 7);
        }
        return s;
    }

    /** I return a block's default state, made persistent at distance 7 when it is a leaves block. */
    public static BlockState dress(Block block) {
        BlockState s = block.m_49966_();
        if (s.m_60734_() instanceof LeavesBlock) {
            s = s.m_61124_(LeavesBlock.f_54419_, true).m_61124_(LeavesBlock.f_54418_, 7);
        }
        return s;
    }

    /** I pick a pod block for the variant. */
    public static BlockState pod(int variant) {
        // floorMod maps negative variants into 0..3 as well, so the default branch handles exactly
        // residue 3.
        return switch (Math.floorMod(variant, 4)) {
            case 0 -> Blocks.f_152490_.m_49966_();
            case 1 -> Blocks.f_50719_.m_49966_();
            case 2 -> Blocks.f_152599_.m_49966_();
            default -> Blocks.f_152598_.m_49966_();
        };
    }

    /** I pick a light block for this relic (deterministic in the variant). */
    public static BlockState glow(int variant) {
        // Because of floorMod, any int variant, including a negative one, indexes GLOW without
        // going out of range.
        return GLOW[Math.floorMod(variant, GLOW.length)].m_49966_();
    }
}
