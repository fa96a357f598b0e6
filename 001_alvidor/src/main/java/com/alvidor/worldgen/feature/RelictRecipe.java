package com.alvidor.worldgen.feature;

import com.alvidor.block.KenshiBlocks;
import com.alvidor.worldgen.KenshiBiomeType;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * I am the recipe book behind the relic trees. For every zone I write a fixed set of species
 * (2-4 each), each a trunk TYPE, a branch TYPE, a crown TYPE and a MATERIAL set:
 * <ul>
 *   <li>every material is one tagged for the zone's flora family;</li>
 *   <li>no two species in the table share the same trunk/branch/crown SHAPE with the same stem;</li>
 *   <li>new-game STARTER zones get the showcase shapes.</li>
 * </ul>
 */
public final class RelictRecipe {

    /**
     * COMBOS and the decoding in build() depend on the count and order of these constants.
     * Reordering or adding one reshuffles every zone's shapes.
     */
    public enum Trunk { COLUMN, LEAN, HELIX, DNA, TUBE, STUB }
    public enum Branch { WHORL, SPIRAL, FORK, FLAG, FAN, WEEP, NONE }
    public enum Crown { BARE, BLOB, CAGE, RING, SPIKES, DROOP }

    /**
     * 6 × 7 × 6 = 252 shape combinations.
     */
    static final int COMBOS = Trunk.values().length * Branch.values().length * Crown.values().length;

    public record Recipe(Trunk trunk, Branch branch, Crown crown,
                         Block stem, Block skel, Block frond, Block accent) {}

    /** A material with a searchable family tag set, e.g. "MIRE PLAIN BLIGHT". */
    private record Mat(Block block, String tags) {}

    // each material lists the flora families it suits
    private static final Mat[] STEMS = {
            new Mat(KenshiBlocks.ASHWOOD_LOG.get(), "MIRE PLAIN BLIGHT"),
            new Mat(KenshiBlocks.COPPERWOOD_LOG.get(), "PLAIN CRAG"),
            new Mat(KenshiBlocks.IRONWOOD_LOG.get(), "PLAIN CRAG"),
            new Mat(KenshiBlocks.DUSTWOOD_LOG.get(), "PLAIN DUNE"),
            new Mat(Blocks.f_50004_, "MIRE"), new Mat(Blocks.f_220832_, "MIRE REEF"),
            new Mat(Blocks.f_50000_, "MIRE PLAIN"), new Mat(Blocks.f_50009_, "MIRE PLAIN"),
            new Mat(Blocks.f_220835_, "MIRE REEF"),
            new Mat(Blocks.f_50005_, "PLAIN CRAG"),
            new Mat(Blocks.f_50008_, "DUNE PLAIN"), new Mat(Blocks.f_50003_, "DUNE PLAIN"),
            new Mat(Blocks.f_271170_, "PLAIN MIRE"),
            // -- the Blight -----------------------------------------------------------------------------------
            new Mat(Blocks.f_50730_, "BLIGHT"), new Mat(Blocks.f_50734_, "BLIGHT"),
            new Mat(Blocks.f_50137_, "BLIGHT CRAG"), new Mat(Blocks.f_152550_, "BLIGHT CRAG"),
            new Mat(Blocks.f_50453_, "BLIGHT DUNE"),
            // -- the Dune -------------------------------------------------------------------------------------
            new Mat(Blocks.f_50471_, "DUNE"), new Mat(Blocks.f_50064_, "DUNE"),
            new Mat(Blocks.f_50577_, "DUNE REEF"),
            // -- the Crag -------------------------------------------------------------------------------------
            new Mat(Blocks.f_152497_, "CRAG REEF"), new Mat(Blocks.f_152537_, "CRAG"),
            new Mat(Blocks.f_152496_, "CRAG"), new Mat(Blocks.f_152490_, "CRAG"),
            new Mat(Blocks.f_152501_, "CRAG PLAIN"), new Mat(Blocks.f_152502_, "CRAG PLAIN"),
            // -- the Reef -------------------------------------------------------------------------------------
            new Mat(Blocks.f_50579_, "REEF"), new Mat(Blocks.f_50580_, "REEF"),
            new Mat(Blocks.f_50581_, "REEF"), new Mat(Blocks.f_50582_, "REEF BLIGHT"),
            new Mat(Blocks.f_50583_, "REEF BLIGHT"), new Mat(Blocks.f_50377_, "REEF")
    };

    private static final Mat[] SKELS = {
            new Mat(Blocks.f_50453_, "BLIGHT DUNE PLAIN"),
            new Mat(Blocks.f_152497_, "CRAG REEF PLAIN DUNE"), new Mat(Blocks.f_152537_, "CRAG DUNE"),
            new Mat(Blocks.f_152496_, "CRAG PLAIN"), new Mat(Blocks.f_152550_, "BLIGHT CRAG MIRE"),
            new Mat(Blocks.f_152490_, "CRAG"), new Mat(Blocks.f_50377_, "REEF"),
            new Mat(Blocks.f_50583_, "REEF BLIGHT"), new Mat(Blocks.f_50472_, "DUNE CRAG"),
            new Mat(Blocks.f_50333_, "DUNE CRAG"), new Mat(Blocks.f_50259_, "DUNE BLIGHT"),
            new Mat(Blocks.f_152555_, "BLIGHT CRAG"), new Mat(Blocks.f_50730_, "BLIGHT")
    };

    private static final Mat[] FRONDS = {
            new Mat(KenshiBlocks.ASHWOOD_LEAVES.get(), "MIRE PLAIN"),
            new Mat(KenshiBlocks.COPPERWOOD_LEAVES.get(), "PLAIN CRAG"),
            new Mat(KenshiBlocks.IRONWOOD_LEAVES.get(), "PLAIN CRAG"),
            new Mat(KenshiBlocks.DUSTWOOD_LEAVES.get(), "PLAIN DUNE"),
            new Mat(Blocks.f_50050_, "MIRE PLAIN"), new Mat(Blocks.f_220838_, "MIRE REEF"),
            new Mat(Blocks.f_50051_, "MIRE CRAG"), new Mat(Blocks.f_152470_, "PLAIN MIRE"),
            new Mat(Blocks.f_152471_, "MIRE"), new Mat(Blocks.f_152544_, "MIRE CRAG PLAIN"),
            new Mat(Blocks.f_50451_, "BLIGHT"),
            new Mat(Blocks.f_50692_, "REEF CRAG"), new Mat(Blocks.f_220855_, "BLIGHT"),
            new Mat(Blocks.f_50056_, "REEF"), new Mat(Blocks.f_50720_, "DUNE PLAIN"),
            new Mat(Blocks.f_50577_, "DUNE REEF")
    };

    private static final Mat[] ACCENTS = {
            new Mat(Blocks.f_50451_, "MIRE PLAIN BLIGHT"), new Mat(Blocks.f_50701_, "MIRE REEF"),
            new Mat(Blocks.f_50720_, "DUNE PLAIN"), new Mat(Blocks.f_152490_, "CRAG"),
            new Mat(Blocks.f_220857_, "BLIGHT"), new Mat(Blocks.f_50692_, "REEF CRAG"),
            new Mat(Blocks.f_152471_, "MIRE PLAIN"), new Mat(Blocks.f_152544_, "MIRE CRAG PLAIN REEF")
    };

    /** I decide which trunk/branch/crown combinations are forbidden for a flora family. */
    public static boolean allowed(RelictGenome.Flora f, Trunk t, Branch b, Crown c) {
        // BLIGHT: no blob or droop crown
        if (f == RelictGenome.Flora.BLIGHT && (c == Crown.BLOB || c == Crown.DROOP)) return false;
        // MIRE: no tube trunk or cage crown, and the crown must hang (blob or droop)
        if (f == RelictGenome.Flora.MIRE && (t == Trunk.TUBE || c == Crown.CAGE)) return false;
        // Together with the branchless rule below, this means every MIRE tree carries branches.
        if (f == RelictGenome.Flora.MIRE && c != Crown.BLOB && c != Crown.DROOP) return false;
        // DUNE: no blob crown
        if (f == RelictGenome.Flora.DUNE && c == Crown.BLOB) return false;
        // CRAG: no droop crown
        if (f == RelictGenome.Flora.CRAG && c == Crown.DROOP) return false;
        // a TUBE trunk carries no branches and only a ring or bare crown
        if (t == Trunk.TUBE && b != Branch.NONE) return false;
        if (t == Trunk.TUBE && c != Crown.RING && c != Crown.BARE) return false;
        // a STUB trunk must carry a real branch habit
        if (t == Trunk.STUB && b == Branch.NONE) return false;
        // a branchless tree gets no blob, droop or spikes crown
        if (b == Branch.NONE && (c == Crown.BLOB || c == Crown.DROOP || c == Crown.SPIKES)) return false;
        return true;
    }

    /** I report whether a material block suits a zone's flora palette (e.g. MIRE→ashwood, DUNE→dustwood). */
    private static boolean matAllowed(Mat m, RelictGenome.Flora f) {
        // This is a plain substring test on the tag string, so it holds only while no flora name
        // appears inside another tag word.
        return m.tags().contains(f.name());
    }

    /** The seven NEW-GAME starter zones — their relics always take the showcase shapes. */
    private static final EnumSet<KenshiBiomeType> STARTER = EnumSet.of(
            KenshiBiomeType.BORDER_ZONE, KenshiBiomeType.THE_HOOK, KenshiBiomeType.SHEM,
            KenshiBiomeType.STOBES_GARDEN, KenshiBiomeType.SKINNERS_ROAM,
            KenshiBiomeType.THE_GRID, KenshiBiomeType.VAIN);

    /**
     * TABLE must stay below STARTER and the material pools. Static fields initialise in text
     * order, and build() reads them all.
     */
    private static final EnumMap<KenshiBiomeType, Recipe[]> TABLE = build();

    // -- the species table ----------------------------------------------------------------------

    /** I choose how many species a zone grows: starter zones and the Mire the most, Blight and Dune the fewest. */
    private static int speciesCount(KenshiBiomeType zone) {
        // Starter status overrides the flora count.
        if (STARTER.contains(zone)) return 4;                 // showcase: widest variety for new players
        return switch (RelictGenome.floraOf(zone)) {
            case MIRE -> 4;
            case REEF, PLAIN, CRAG -> 3;
            case BLIGHT, DUNE -> 2;
        };
    }

    /** I return this zone's recipe for a genome variant, or the table's first recipe if the zone has none. */
    public static Recipe of(KenshiBiomeType zone, int variant) {
        Recipe[] variants = TABLE.get(zone);
        if (variants == null || variants.length == 0) {
            // EnumMap iterates in ordinal order, so this is species 0 of the first zone built.
            // OCEAN, which build() skips, always lands here.
            return TABLE.values().iterator().next()[0];
        }
        return variants[Math.floorMod(variant, variants.length)];
    }

    /** I return every variant a zone offers. */
    public static Recipe[] allOf(KenshiBiomeType zone) {
        Recipe[] v = TABLE.get(zone);
        // The returned array is the one the table holds, so changes to it show in later of()
        // calls.
        return v == null ? new Recipe[0] : v;
    }

    /**
     * I assign every zone its palette of species: materials picked from the flora's allowed pools, and a
     * shape hashed from the zone name that the flora allows and no earlier species has used with the same stem.
     */
    private static EnumMap<KenshiBiomeType, Recipe[]> build() {
        EnumMap<KenshiBiomeType, Recipe[]> out = new EnumMap<>(KenshiBiomeType.class);
        // This set is shared by all zones, so a shape/stem pair is unique across the whole table.
        // Zones earlier in enum order claim shapes first.
        HashSet<String> used = new HashSet<>();

        Trunk[] trunks = Trunk.values();
        Branch[] branches = Branch.values();
        Crown[] crowns = Crown.values();

        for (KenshiBiomeType zone : KenshiBiomeType.values()) {
            if (zone == KenshiBiomeType.OCEAN) continue; // the ocean gets no relics
            RelictGenome.Flora f = RelictGenome.floraOf(zone);
            // String.hashCode() is fixed by the language spec, so the table is the same on every
            // run. Renaming a zone reshuffles its species.
            int seed = zone.name().hashCode();
            int n = speciesCount(zone);
            Recipe[] species = new Recipe[n];

            for (int sp = 0; sp < n; sp++) {
                // Int arithmetic may wrap here. The result stays deterministic, and floorMod later
                // keeps indices non-negative.
                int salt = seed * 31 + sp * 104729; // each species gets its own materials AND hash start

                // -- materials: this zone's allowed blocks, varied per species ------------------------
                Block stem = pickMat(STEMS, f, salt, 1 + sp);
                // Each pool gets a different salt, so the four materials do not all start from the
                // same offset.
                Block skel = pickMat(SKELS, f, salt, 2 + sp);
                Block frond = pickMat(FRONDS, f, salt, 3 + sp);
                Block accent = pickMat(ACCENTS, f, salt, 4 + sp);

                // -- shape: probe the combo space for one the flora allows and no species has used with
                //    this stem; if none is found, the first value of each axis is kept --
                Trunk trunk = trunks[0];
                Branch branch = branches[0];
                Crown crown = crowns[0];
                for (int h = 0; h < COMBOS; h++) {
                    // 7919 mod 252 is 107, which shares no factor with 252. So h = 0..251 visits
                    // every combo exactly once before the loop gives up.
                    int c = Math.floorMod((long) salt * 2654435761L + (long) h * 7919L, COMBOS);
                    // c is read as mixed radix: trunk c % 6, branch (c / 6) % 7, crown c / 42. For
                    // c = 100 that gives TUBE, FORK, CAGE, which allowed() rejects.
                    Trunk cT = trunks[c % trunks.length];
                    Branch cB = branches[(c / trunks.length) % branches.length];
                    Crown cC = crowns[(c / (trunks.length * branches.length)) % crowns.length];
                    if (!allowed(f, cT, cB, cC)) continue;
                    // Showcase shapes need a blob or droop crown. A BLIGHT starter zone could
                    // therefore pass no combo, a DUNE one only droop, and a CRAG one only blob.
                    if (STARTER.contains(zone) && !showcase(cT, cB, cC)) continue;
                    // The key ends with the stem block's toString(), so the same shape may repeat
                    // on a different stem.
                    String key = cT + "/" + cB + "/" + cC + "|" + stem;
                    if (used.contains(key)) continue;
                    used.add(key);
                    trunk = cT; branch = cB; crown = cC;
                    break;
                }
                // When no combo passed, this is COLUMN/WHORL/BARE, which never enters used, so
                // several species may share it.
                species[sp] = new Recipe(trunk, branch, crown, stem, skel, frond, accent);
            }
            out.put(zone, species);
        }
        return out;
    }

    /**
     * I mark the NEW-GAME showcase shapes: a blob or droop crown on any trunk but a tube or stub,
     * with spiral, fork, weep or whorl branches.
     */
    private static boolean showcase(Trunk t, Branch b, Crown c) {
        // a blob dome or drooping plume crown…
        if (c != Crown.BLOB && c != Crown.DROOP) return false;
        // …on a trunk that is neither a tube nor a stub
        if (t == Trunk.TUBE || t == Trunk.STUB) return false;
        // With a blob or droop crown, a COLUMN, LEAN, HELIX or DNA trunk and four branch habits,
        // there are 2 × 4 × 4 = 32 shapes before flora rules.
        return b == Branch.SPIRAL || b == Branch.FORK || b == Branch.WEEP || b == Branch.WHORL;
    }

    /** I pick the material of a pool that BOTH suits the zone's flora AND varies by seed/species. */
    private static Block pickMat(Mat[] pool, RelictGenome.Flora f, int seed, int salt) {
        // The scan starts at a hashed index and steps forward with wrap-around, so every entry is
        // checked at least once.
        for (int probe = 0; probe < pool.length * 2; probe++) {
            int i = Math.floorMod(seed * 31 + salt * 977 + probe, pool.length);
            if (matAllowed(pool[i], f)) return pool[i].block();
        }
        // pool[0] is returned regardless of its tags.
        return pool[0].block(); // no material in the pool suits this flora
    }
}
