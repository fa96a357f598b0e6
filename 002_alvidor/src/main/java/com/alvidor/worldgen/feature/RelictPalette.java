package com.alvidor.worldgen.feature;

import com.alvidor.block.KenshiBlocks;
import com.alvidor.worldgen.KenshiBiomeType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Translates an abstract {@link RelictGenome} into actual blocks.
 *
 * <p>Every choice is a pure function of (flora, variant, role), so placement re-grows
 * an identical tree deterministically.
 */
public final class RelictPalette {
    private RelictPalette() {}

    // ---- material palettes ----

    // stem materials per flora
    private static final Block[] BLIGHT_STEM   = { Blocks.f_50730_, Blocks.f_50734_, Blocks.f_50137_, Blocks.f_152550_, Blocks.f_50453_, Blocks.f_50583_ };
    /**
     * The KenshiBlocks entries are read once, when this class initializes.
     */
    private static final Block[] MIRE_STEM     = { KenshiBlocks.ASHWOOD_LOG.get(), Blocks.f_50004_, Blocks.f_220832_, Blocks.f_50000_, Blocks.f_220834_ };
    private static final Block[] DUNE_STEM     = { Blocks.f_50471_, Blocks.f_50064_, Blocks.f_50453_, Blocks.f_50577_, KenshiBlocks.DUSTWOOD_LOG.get() };
    private static final Block[] CRAG_STEM     = { Blocks.f_152497_, Blocks.f_152537_, Blocks.f_152496_, Blocks.f_152490_, Blocks.f_152501_, KenshiBlocks.IRONWOOD_LOG.get() };
    private static final Block[] REEF_STEM     = { Blocks.f_50579_, Blocks.f_50580_, Blocks.f_50581_, Blocks.f_50582_, Blocks.f_50377_, Blocks.f_152497_ };
    private static final Block[] PLAIN_STEM    = { KenshiBlocks.COPPERWOOD_LOG.get(), KenshiBlocks.DUSTWOOD_LOG.get(), KenshiBlocks.IRONWOOD_LOG.get(), KenshiBlocks.ASHWOOD_LOG.get() };
    // canopy materials per flora
    private static final Block[] MIRE_FROND    = { Blocks.f_50050_, Blocks.f_220838_, Blocks.f_50051_, KenshiBlocks.ASHWOOD_LEAVES.get(), Blocks.f_152544_, Blocks.f_50451_, Blocks.f_50451_ };
    private static final Block[] PLAIN_FROND   = { KenshiBlocks.COPPERWOOD_LEAVES.get(), KenshiBlocks.DUSTWOOD_LEAVES.get(), KenshiBlocks.IRONWOOD_LEAVES.get(), Blocks.f_152470_, Blocks.f_152544_ };
    private static final Block[] REEF_FROND    = { Blocks.f_50692_, Blocks.f_50056_, Blocks.f_50720_, Blocks.f_152544_ };
    private static final Block[] CRAG_FROND    = { Blocks.f_152490_, Blocks.f_152544_, Blocks.f_50692_ };
    private static final Block[] DUNE_FROND    = { Blocks.f_50577_, Blocks.f_50720_ };
    private static final Block[] BLIGHT_FROND  = { Blocks.f_220855_, Blocks.f_220857_ };
    private static final Block[] GLOW          = { Blocks.f_50701_, Blocks.f_220859_, Blocks.f_220860_, Blocks.f_220861_, Blocks.f_50386_, Blocks.f_50141_ };

    // ---- selection ----

    private static Block pick(Block[] set, int variant, int salt) {
        // floorMod keeps the index in [0, length) even for a negative variant. The salt differs
        // per role (stem 0, skeleton 1, frond 2), so one variant picks unrelated slots. For
        // example, variant 10 with salt 2 and length 4 gives 10/3 + 14 = 17, so index 1. With salt
        // 0 this is just the variant mod length.
        return set[Math.floorMod(variant / (1 + salt) + salt * 7, set.length)];
    }

    /** Deterministic stem material for the genome's flora and variant. */
    public static BlockState stem(KenshiBiomeType zone, RelictGenome g) {
        Block[] fam = switch (g.flora()) {
            case BLIGHT -> BLIGHT_STEM; case MIRE -> MIRE_STEM; case DUNE -> DUNE_STEM;
            case CRAG -> CRAG_STEM; case REEF -> REEF_STEM; case PLAIN -> PLAIN_STEM;
        };
        return pick(fam, g.variant(), 0).m_49966_();
    }

    /** The dead silhouette material for the zone's flora. */
    public static BlockState skeleton(KenshiBiomeType zone, int variant) {
        return skeleton(RelictGenome.floraOf(zone), variant);
    }

    /** Dead silhouette keyed on FLORA -- preserves an organism's own species (see frond). */
    public static BlockState skeleton(RelictGenome.Flora flora, int variant) {
        Block[] fam = switch (flora) {
            // These lists are allocated on every call. They are separate from the stem lists, so a
            // skeleton can differ from the living stem of the same flora.
            case BLIGHT -> new Block[] { Blocks.f_50453_, Blocks.f_50730_, Blocks.f_152550_ };
            case MIRE   -> new Block[] { Blocks.f_220844_, Blocks.f_220843_, Blocks.f_152550_ };
            case DUNE   -> new Block[] { Blocks.f_50453_, Blocks.f_50471_, Blocks.f_152497_ };
            case CRAG   -> new Block[] { Blocks.f_152497_, Blocks.f_152537_, Blocks.f_152490_ };
            case REEF   -> new Block[] { Blocks.f_50583_, Blocks.f_50377_, Blocks.f_152497_ };
            case PLAIN  -> new Block[] { Blocks.f_152497_, Blocks.f_152496_, Blocks.f_50453_ };
        };
        // Salt 1 keeps skeleton choices from tracking stem choices for the same variant.
        return pick(fam, variant, 1).m_49966_();
    }

    /** The canopy layer for the zone's flora. Leaves are made persistent so they don't decay. */
    public static BlockState frond(KenshiBiomeType zone, int variant) {
        return frond(RelictGenome.floraOf(zone), variant);
    }

    /** Keyed on the FLORA directly -- preserves an organism's own species across a
     *  spread (no zone re-derivation). */
    public static BlockState frond(RelictGenome.Flora flora, int variant) {
        Block[] fam = switch (flora) {
            case BLIGHT -> BLIGHT_FROND; case MIRE -> MIRE_FROND; case DUNE -> DUNE_FROND;
            case CRAG -> CRAG_FROND; case REEF -> REEF_FROND; case PLAIN -> PLAIN_FROND;
        };
        BlockState st = pick(fam, variant, 2).m_49966_();
        // Only leaves get these two properties set. Any other frond block is returned in its
        // default state.
        if (st.m_60734_() instanceof LeavesBlock)
            st = st.m_61124_(LeavesBlock.f_54419_, true).m_61124_(LeavesBlock.f_54418_, 7);
        return st;
    }

    /** Default state of {@code b}; leaves are made persistent so they don't decay. */
    public static BlockState dress(Block b) {
        BlockState st = b.m_49966_();
        if (st.m_60734_() instanceof LeavesBlock)
            st = st.m_61124_(LeavesBlock.f_54419_, true).m_61124_(LeavesBlock.f_54418_, 7);
        return st;
    }

    /**
     * True iff {@code st} is a block the relic palette can emit: any leaves, any palette
     * material, skeleton material, pod block, or recipe material.
     * The set is built once, lazily.
     */
    private static volatile Set<Block> ALL;
    public static boolean isRelictBlock(BlockState st) {
        if (st.m_60795_()) return false;
        // Leaves are accepted before the set is consulted, whatever their species.
        if (st.m_60734_() instanceof LeavesBlock)
            return true;
        Set<Block> all = ALL;
        // Two threads racing here may each build a set. Only a fully built set is ever published
        // through the volatile field, so readers never see a partial one.
        if (all == null) {
            all = new HashSet<>();
            for (Block[] fam : new Block[][] {
                    BLIGHT_STEM, MIRE_STEM, DUNE_STEM, CRAG_STEM, REEF_STEM, PLAIN_STEM,
                    MIRE_FROND, PLAIN_FROND, REEF_FROND, CRAG_FROND, DUNE_FROND, BLIGHT_FROND, GLOW
            }) Collections.addAll(all, fam);
            // Variant 0 with salt 1 always lands on index 7 mod 3 = 1, so this adds only the
            // second entry of each skeleton list. The explicit list below covers the rest.
            for (RelictGenome.Flora flora : RelictGenome.Flora.values())
                all.add(skeleton(flora, 0).m_60734_());
            // skeleton and pod materials
            Collections.addAll(all, new Block[] {
                    Blocks.f_50453_, Blocks.f_50730_, Blocks.f_152550_, Blocks.f_220844_, Blocks.f_220843_,
                    Blocks.f_50471_, Blocks.f_152497_, Blocks.f_152537_, Blocks.f_152490_, Blocks.f_50583_,
                    Blocks.f_50377_, Blocks.f_152496_, Blocks.f_50719_, Blocks.f_152599_, Blocks.f_152598_ });
            all.addAll(RelictRecipe.materials());
            ALL = all;
        }
        return all.contains(st.m_60734_());
    }

    /** A standalone glow block for the given variant. */
    public static BlockState glow(int variant) {
        // There is no salt here: glow simply cycles through its six entries by variant.
        return GLOW[Math.floorMod(variant, GLOW.length)].m_49966_();
    }

    /** A hanging pod block, one of four chosen by variant. */
    public static BlockState pod(int variant) {
        // floorMod maps negative variants into 0..3, so for example -1 falls to the default case.
        return switch (Math.floorMod(variant, 4)) {
            case 0 -> Blocks.f_152490_.m_49966_();
            case 1 -> Blocks.f_50719_.m_49966_();
            case 2 -> Blocks.f_152599_.m_49966_();
            default -> Blocks.f_152598_.m_49966_();
        };
    }
}
