/*
 * Builds, once when the class initializes, a fixed table that gives each non-sea zone a few
 * species, each an anatomy plus four blocks. build() seeds from the hash of the zone's name and
 * picks each block with pickMat from a pool whose tags name the zone's flora. It then tries the
 * named forms first and scans the full trunk, branch and crown space only if none fits; every
 * candidate must pass allowed() and, in starter zones, showcase(). One key set, shared across all
 * zones, keeps a form or anatomy from pairing with the same stem twice. of() and allOf() only read
 * the finished table.
 */
package com.alvidor.worldgen.feature;

import com.alvidor.block.KenshiBlocks;
import com.alvidor.worldgen.KenshiBiomeType;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Per-zone relic recipes. Each species combines one trunk profile, one branching type,
 * one crown form and one material palette (stem / skeleton / frond / accent), chosen
 * deterministically from the zone's name.
 */
public final class RelictRecipe {
    /**
     * Eight constants; COMBOS and the fallback scan in build() decode an index by these counts, so
     * adding a constant changes which combination each seed reaches.
     */
    public enum Trunk { COLUMN, LEAN, HELIX, DNA, TUBE, STUB, CLUMP, BOTTLE }

    /**
     * Seven constants, the second factor of COMBOS.
     */
    public enum Branch { WHORL, SPIRAL, FORK, FLAG, FAN, WEEP, NONE }

    /**
     * Ten constants, the last factor of COMBOS.
     */
    public enum Crown {
        BARE, BLOB, CAGE, RING, SPIKES, DROOP, UMBRELLA, TUFT, PODS, CAP
    }

    /** Named forms: the trunks a form may use, its branching and crown, and the flora
     *  zones (space-separated) it grows in. */
    public enum KenshiForm {
        /**
         * Trunk order matters, since build() takes index floorMod(s + k, length); the flora string
         * is matched by substring against the flora name.
         */
        SPINDLE(new Trunk[]{Trunk.HELIX, Trunk.LEAN}, Branch.FORK, Crown.TUFT, "PLAIN CRAG DUNE"),
        MULTILIMB(new Trunk[]{Trunk.CLUMP, Trunk.DNA}, Branch.FORK, Crown.BARE, "DUNE CRAG BLIGHT PLAIN"),
        UMBRELLA(new Trunk[]{Trunk.COLUMN, Trunk.LEAN}, Branch.FAN, Crown.UMBRELLA, "PLAIN MIRE"),
        WILLOW(new Trunk[]{Trunk.COLUMN, Trunk.CLUMP}, Branch.WEEP, Crown.DROOP, "MIRE PLAIN"),
        CASCADER(new Trunk[]{Trunk.LEAN, Trunk.HELIX}, Branch.SPIRAL, Crown.DROOP, "PLAIN REEF MIRE"),
        GUNGE(new Trunk[]{Trunk.BOTTLE}, Branch.FORK, Crown.DROOP, "REEF PLAIN"),
        CRAGGY(new Trunk[]{Trunk.HELIX, Trunk.COLUMN}, Branch.FORK, Crown.BARE, "BLIGHT CRAG DUNE"),
        ANTLER(new Trunk[]{Trunk.LEAN}, Branch.FORK, Crown.SPIKES, "CRAG BLIGHT DUNE"),
        CORAL(new Trunk[]{Trunk.CLUMP}, Branch.FAN, Crown.CAP, "REEF CRAG"),
        PODS(new Trunk[]{Trunk.COLUMN, Trunk.DNA}, Branch.SPIRAL, Crown.PODS, "PLAIN MIRE REEF"),
        JOSHUA(new Trunk[]{Trunk.STUB, Trunk.LEAN}, Branch.FORK, Crown.TUFT, "DUNE PLAIN"),
        PALM(new Trunk[]{Trunk.LEAN, Trunk.COLUMN}, Branch.WHORL, Crown.TUFT, "DUNE PLAIN REEF"),
        SWAMP_GIANT(new Trunk[]{Trunk.CLUMP}, Branch.WEEP, Crown.BLOB, "MIRE"),
        BIGTREE(new Trunk[]{Trunk.COLUMN, Trunk.HELIX}, Branch.SPIRAL, Crown.BLOB, "PLAIN MIRE"),
        FAN(new Trunk[]{Trunk.STUB}, Branch.FAN, Crown.RING, "REEF BLIGHT"),
        ROD(new Trunk[]{Trunk.TUBE}, Branch.NONE, Crown.RING, "REEF CRAG"),
        SKULL(new Trunk[]{Trunk.COLUMN}, Branch.WHORL, Crown.CAGE, "BLIGHT CRAG");

        /**
         * trunks is the array passed in, held as is.
         */
        final Trunk[] trunks; final Branch branch; final Crown crown; final String flora;
        KenshiForm(Trunk[] t, Branch b, Crown c, String f) { trunks = t; branch = b; crown = c; flora = f; }
    }

    /**
     * 8 × 7 × 10 = 560 anatomies, the range of the fallback walk in build().
     */
    static final int COMBOS = Trunk.values().length * Branch.values().length
            * Crown.values().length;

    /** May this anatomy occur in this zone's flora (hard natural rules)? */
    public static boolean allowed(RelictGenome.Flora flora, Trunk trunk, Branch branch,
                                  Crown crown) {
        // Rules run in order and the first match rejects; a combination passing all of them is
        // allowed.
        if (flora == RelictGenome.Flora.BLIGHT && (crown == Crown.BLOB || crown == Crown.DROOP)) return false;
        if (flora == RelictGenome.Flora.MIRE   && (trunk == Trunk.TUBE || crown == Crown.CAGE)) return false;
        // A mire relict only crowns with blob, droop, umbrella or pods.
        if (flora == RelictGenome.Flora.MIRE
                && (crown != Crown.BLOB && crown != Crown.DROOP && crown != Crown.UMBRELLA && crown != Crown.PODS)) return false;
        // Umbrella and pods crowns are refused in both blight and dune.
        if ((flora == RelictGenome.Flora.BLIGHT || flora == RelictGenome.Flora.DUNE)
                && (crown == Crown.UMBRELLA || crown == Crown.PODS)) return false;
        // Together with the rule above, a dune crown can't be blob, umbrella or pods.
        if (flora == RelictGenome.Flora.DUNE && crown == Crown.BLOB) return false;
        if (flora == RelictGenome.Flora.CRAG && crown == Crown.DROOP) return false;
        // This also drops the bottle trunk, and so GUNGE, from mire even though that form lists no
        // mire anyway.
        if (flora == RelictGenome.Flora.MIRE && trunk == Trunk.BOTTLE) return false;
        // A tube trunk never branches and only crowns with a ring or bare.
        if (trunk == Trunk.TUBE && branch != Branch.NONE) return false;
        // With the check above, a tube can only be NONE with RING or BARE, which also meets the
        // no-branch rule below.
        if (trunk == Trunk.TUBE && (crown != Crown.RING && crown != Crown.BARE)) return false;
        // A stub must branch.
        if (trunk == Trunk.STUB && branch == Branch.NONE) return false;
        // Without branches only the bare, cage and ring crowns are possible.
        if (branch == Branch.NONE && (crown == Crown.BLOB || crown == Crown.DROOP
                || crown == Crown.SPIKES || crown == Crown.UMBRELLA
                || crown == Crown.TUFT || crown == Crown.PODS || crown == Crown.CAP)) return false;
        return true;
    }

    // ---------------- material palettes (tag = the flora zones a block fits) ----------------

    private record Mat(Block block, String tags) {}

    /**
     * Pools are scanned from a seed-derived start, so reordering entries changes which block every
     * existing zone gets. Each pool names all six floras somewhere, so pickMat finds a match for
     * each of them.
     */
    private static final Mat[] STEMS = {
        new Mat(KenshiBlocks.ASHWOOD_LOG.get(),    "MIRE PLAIN BLIGHT"),
        new Mat(KenshiBlocks.COPPERWOOD_LOG.get(), "PLAIN CRAG"),
        new Mat(KenshiBlocks.IRONWOOD_LOG.get(),   "PLAIN CRAG"),
        new Mat(KenshiBlocks.DUSTWOOD_LOG.get(),   "PLAIN DUNE"),
        new Mat(Blocks.f_50004_,                   "MIRE"),
        new Mat(Blocks.f_220832_,                  "MIRE REEF"),
        new Mat(Blocks.f_50000_,                   "MIRE PLAIN"),
        new Mat(Blocks.f_50009_,                   "MIRE PLAIN"),
        new Mat(Blocks.f_220835_,                  "MIRE REEF"),
        new Mat(Blocks.f_50005_,                   "PLAIN CRAG"),
        new Mat(Blocks.f_50008_,                   "DUNE PLAIN"),
        new Mat(Blocks.f_50003_,                   "DUNE PLAIN"),
        new Mat(Blocks.f_271170_,                  "PLAIN MIRE"),
        new Mat(Blocks.f_50730_,                   "BLIGHT"),
        new Mat(Blocks.f_50734_,                   "BLIGHT"),
        new Mat(Blocks.f_50137_,                   "BLIGHT CRAG"),
        new Mat(Blocks.f_152550_,                  "BLIGHT CRAG"),
        new Mat(Blocks.f_50453_,                   "BLIGHT DUNE"),
        new Mat(Blocks.f_50471_,                   "DUNE"),
        new Mat(Blocks.f_50064_,                   "DUNE"),
        new Mat(Blocks.f_50577_,                   "DUNE REEF"),
        new Mat(Blocks.f_152497_,                  "CRAG REEF"),
        new Mat(Blocks.f_152537_,                  "CRAG"),
        new Mat(Blocks.f_152496_,                  "CRAG"),
        new Mat(Blocks.f_152490_,                  "CRAG"),
        new Mat(Blocks.f_152501_,                  "CRAG PLAIN"),
        new Mat(Blocks.f_152502_,                  "CRAG PLAIN"),
        new Mat(Blocks.f_50579_,                   "REEF"),
        new Mat(Blocks.f_50580_,                   "REEF"),
        new Mat(Blocks.f_50581_,                   "REEF"),
        new Mat(Blocks.f_50582_,                   "REEF BLIGHT"),
        new Mat(Blocks.f_50583_,                   "REEF BLIGHT"),
        new Mat(Blocks.f_50377_,                   "REEF"),
    };
    /**
     * Some blocks here also appear in STEMS; materials() removes the repeats through its set.
     */
    private static final Mat[] SKELS = {
        new Mat(Blocks.f_50453_,          "BLIGHT DUNE PLAIN"),
        new Mat(Blocks.f_152497_,         "CRAG REEF PLAIN DUNE"),
        new Mat(Blocks.f_152537_,         "CRAG DUNE"),
        new Mat(Blocks.f_152496_,         "CRAG PLAIN"),
        new Mat(Blocks.f_152550_,         "BLIGHT CRAG MIRE"),
        new Mat(Blocks.f_152490_,         "CRAG"),
        new Mat(Blocks.f_50377_,          "REEF"),
        new Mat(Blocks.f_50583_,          "REEF BLIGHT"),
        new Mat(Blocks.f_50472_,          "DUNE CRAG"),
        new Mat(Blocks.f_50333_,          "DUNE CRAG"),
        new Mat(Blocks.f_50259_,          "DUNE BLIGHT"),
        new Mat(Blocks.f_152555_,         "BLIGHT CRAG"),
        new Mat(Blocks.f_50730_,          "BLIGHT"),
    };
    private static final Mat[] FRONDS = {
        new Mat(KenshiBlocks.ASHWOOD_LEAVES.get(),    "MIRE PLAIN"),
        new Mat(KenshiBlocks.COPPERWOOD_LEAVES.get(), "PLAIN CRAG"),
        new Mat(KenshiBlocks.IRONWOOD_LEAVES.get(),   "PLAIN CRAG"),
        new Mat(KenshiBlocks.DUSTWOOD_LEAVES.get(),   "PLAIN DUNE"),
        new Mat(Blocks.f_50050_,                      "MIRE PLAIN"),
        new Mat(Blocks.f_220838_,                     "MIRE REEF"),
        new Mat(Blocks.f_50051_,                      "MIRE CRAG"),
        new Mat(Blocks.f_152470_,                     "PLAIN MIRE"),
        new Mat(Blocks.f_152471_,                     "MIRE"),
        new Mat(Blocks.f_152544_,                     "MIRE CRAG PLAIN"),
        new Mat(Blocks.f_50451_,                      "BLIGHT"),
        new Mat(Blocks.f_50692_,                      "REEF CRAG"),
        new Mat(Blocks.f_220855_,                     "BLIGHT"),
        new Mat(Blocks.f_50056_,                      "REEF"),
        new Mat(Blocks.f_50720_,                      "DUNE PLAIN"),
        new Mat(Blocks.f_50577_,                      "DUNE REEF"),
    };
    /**
     * Accent candidates, scanned the same way as the other pools.
     */
    private static final Mat[] ACCENTS = {
        new Mat(Blocks.f_50451_,            "MIRE PLAIN BLIGHT"),
        new Mat(Blocks.f_50701_,            "MIRE REEF"),
        new Mat(Blocks.f_50720_,            "DUNE PLAIN"),
        new Mat(Blocks.f_152490_,           "CRAG"),
        new Mat(Blocks.f_220857_,           "BLIGHT"),
        new Mat(Blocks.f_50692_,            "REEF CRAG"),
        new Mat(Blocks.f_152471_,           "MIRE PLAIN"),
        new Mat(Blocks.f_152544_,           "MIRE CRAG PLAIN REEF"),
    };

    /** Every relic block the palettes can reference. */
    static Set<Block> materials() {
        // A set, so a block in several pools is listed once.
        Set<Block> out = new HashSet<>();
        for (Mat[] pool : new Mat[][]{STEMS, SKELS, FRONDS, ACCENTS})
            for (Mat m : pool) out.add(m.block());
        return out;
    }

    private static boolean matAllowed(Mat m, RelictGenome.Flora flora) {
        // Substring match on the space-separated tags, e.g. "CRAG" is found in "CRAG REEF PLAIN
        // DUNE".
        return m.tags().contains(flora.name());
    }

    // ---------------- table ----------------

    private static final EnumSet<KenshiBiomeType> STARTER = EnumSet.of(
        KenshiBiomeType.BORDER_ZONE, KenshiBiomeType.THE_HOOK, KenshiBiomeType.SHEM,
        KenshiBiomeType.STOBES_GARDEN, KenshiBiomeType.SKINNERS_ROAM, KenshiBiomeType.THE_GRID,
        KenshiBiomeType.VAIN);

    /**
     * Static fields initialize in textual order, so this must stay below STARTER and the four
     * pools that build() reads; the .get() calls in the pools run at that same time.
     */
    private static final EnumMap<KenshiBiomeType, Recipe[]> TABLE = build();

    private static int speciesCount(KenshiBiomeType zone) {
        // Starter zones get four species whatever their flora.
        if (STARTER.contains(zone)) return 4;
        // A switch expression on an enum without default must name every constant, so these six
        // are all the floras.
        return switch (RelictGenome.floraOf(zone)) {
            case MIRE -> 4; case CRAG -> 3; case PLAIN -> 3; case DUNE -> 2; case REEF -> 3; case BLIGHT -> 2;
        };
    }

    /** The zone's recipe for a species (deterministic, wrapped). */
    public static Recipe of(KenshiBiomeType zone, int variant) {
        Recipe[] rs = TABLE.get(zone);
        // EnumMap iterates in enum order, so this falls back to the first species of the earliest
        // zone in the table; no stored array is empty, since speciesCount is at least 2.
        if (rs == null || rs.length == 0) return TABLE.values().iterator().next()[0];
        // floorMod keeps negative variants in range, e.g. variant -1 with 3 species gives index 2.
        return rs[Math.floorMod(variant, rs.length)];
    }

    /** Every species recipe this zone grows, in variant order (the same wrap {@link #of}
     *  uses); empty for zones without relics. */
    public static Recipe[] allOf(KenshiBiomeType zone) {
        Recipe[] rs = TABLE.get(zone);
        // Seas are never put in the table, so they get an empty array here.
        return rs == null ? new Recipe[0] : rs;
    }

    // ---------------- generation ----------------

    private static EnumMap<KenshiBiomeType, Recipe[]> build() {
        EnumMap<KenshiBiomeType, Recipe[]> t = new EnumMap<>(KenshiBiomeType.class);
        // Keys persist over the zone loop, so a zone earlier in enum order claims a pair first and
        // later zones must take another.
        HashSet<String> used = new HashSet<>();   // uniqueness across all zones
        Trunk[] trunks = Trunk.values(); Branch[] branches = Branch.values();
        Crown[] crowns = Crown.values();
        for (KenshiBiomeType z : KenshiBiomeType.values()) {
            if (z.isSea()) continue;   // seas never grow relics
            RelictGenome.Flora flora = RelictGenome.floraOf(z);
            // String.hashCode is fixed by the language, so the same zone name yields the same
            // species on every run.
            int seed = z.name().hashCode();
            int n = speciesCount(z);
            Recipe[] rs = new Recipe[n];
            for (int i = 0; i < n; i++) {
                // Int overflow wraps here, which is harmless because every use goes through
                // floorMod; 104729 spreads the species of one zone apart.
                int s = seed * 31 + i * 104729;
                // Distinct salts (1 + i to 4 + i) start the four pools at different offsets for
                // the same s.
                Block stem  = pickMat(STEMS,  flora, s, 1 + i);
                Block skel  = pickMat(SKELS,  flora, s, 2 + i);
                Block frond = pickMat(FRONDS, flora, s, 3 + i);
                Block acc   = pickMat(ACCENTS,flora, s, 4 + i);
                // If neither pass chooses, the species keeps these first constants: COLUMN, WHORL,
                // BARE.
                Trunk tk = trunks[0]; Branch br = branches[0]; Crown cr = crowns[0];
                boolean chosen = false;
                // first pass: a zone-matching named form with an allowed trunk
                // (a starter zone only takes a showcase form).
                KenshiForm[] forms = KenshiForm.values();
                // 7 and 17 forms are coprime, so the first 17 steps visit each form once; step k +
                // 17 revisits a form with trunk index s + k + 17, of the other parity, so a
                // two-trunk form gets its other trunk tried.
                for (int k = 0; k < forms.length * 2 && !chosen; k++) {
                    KenshiForm f = forms[Math.floorMod(s * 40503 + k * 7, forms.length)];
                    if (!f.flora.contains(flora.name())) continue;
                    Trunk ft = f.trunks[Math.floorMod(s + k, f.trunks.length)];
                    if (!allowed(flora, ft, f.branch, f.crown)) continue;
                    if (STARTER.contains(z) && !showcase(ft, f.branch, f.crown)) continue;
                    // The key uses the form, not its trunk, so the same form with another trunk
                    // still counts as taken for this stem.
                    String key = f + "|" + stem;   // distinct species → distinct form or stem
                    if (used.add(key)) { tk = ft; br = f.branch; cr = f.crown; chosen = true; }
                }
                // fallback: walk the full anatomy space when no named form fits.
                for (int k = 0; k < COMBOS && !chosen; k++) {
                    // The long product avoids int overflow; 7919 is prime and doesn't divide 560,
                    // so the 560 steps reach each combination exactly once.
                    int v = Math.floorMod((long) s * 2654435761L + (long) k * 7919L, COMBOS);
                    // Mixed-radix decode, e.g. v = 137 gives trunk 137 % 8 = 1 (LEAN), branch 17 %
                    // 7 = 3 (FLAG), crown 2 (CAGE).
                    Trunk ft = trunks[v % trunks.length];
                    Branch fb = branches[v / trunks.length % branches.length];
                    Crown fc = crowns[v / (trunks.length * branches.length) % crowns.length];
                    if (!allowed(flora, ft, fb, fc)) continue;
                    if (STARTER.contains(z) && !showcase(ft, fb, fc)) continue;
                    // This key format differs from the named-form key, so a named form and its raw
                    // anatomy don't block each other.
                    String key = ft + "/" + fb + "/" + fc + "|" + stem;
                    if (used.add(key)) { tk = ft; br = fb; cr = fc; chosen = true; }
                }
                // Materials are picked before the anatomy and never depend on it.
                rs[i] = new Recipe(tk, br, cr, stem, skel, frond, acc);
            }
            t.put(z, rs);
        }
        return t;
    }

    /** A starter zone only takes a dome-type crown (blob, droop, umbrella, pods) on a
     *  branched trunk that is neither a tube nor a stub. */
    private static boolean showcase(Trunk t, Branch b, Crown c) {
        boolean domeCrown = (c == Crown.BLOB || c == Crown.DROOP || c == Crown.UMBRELLA || c == Crown.PODS);
        // Crowns are checked first; a non-dome crown fails whatever the trunk or branch.
        if (!domeCrown) return false;
        if (t == Trunk.TUBE || t == Trunk.STUB) return false;
        // The six names listed cover every branch except NONE.
        return b == Branch.SPIRAL || b == Branch.FORK || b == Branch.WEEP || b == Branch.WHORL || b == Branch.FAN
                || b == Branch.FLAG;
    }

    private static Block pickMat(Mat[] pool, RelictGenome.Flora flora, int seed, int salt) {
        // Probes consecutive indices from the seeded start, wrapping, so the first pool.length
        // probes already cover every entry; e.g. a start of 14 in a 16-entry pool checks 14, 15,
        // 0, 1 and so on.
        for (int k = 0; k < pool.length * 2; k++) {
            int idx = Math.floorMod(seed * 31 + salt * 977 + k, pool.length);
            if (matAllowed(pool[idx], flora)) return pool[idx].block();
        }
        // Reached only when no entry carries the flora's tag.
        return pool[0].block();
    }

    /** One species: its anatomy and material palette. */
    public record Recipe(Trunk trunk, Branch branch, Crown crown,
                         Block stem, Block skel, Block frond, Block accent) {}
}
