/*
 * Derives the shape parameters of one relict from a column position, its zone, a Site read off the
 * terrain and a size tier. Every random draw comes from h01, so the same inputs always give the
 * same genome. at() starts from the zone's recipe, lets the tier or site swap at most one form
 * when RelictRecipe.allowed accepts it, then derives symmetry, tilt, curve, twist, counts and
 * fractions from the chosen forms and the draws. blocksTall and baseThickness turn a finished
 * genome into size.
 */
package com.alvidor.worldgen.feature;

import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeType;
import com.alvidor.worldgen.WorldScale;

/**
 * The genes of one relict: its form, proportions and material, derived from a position hash,
 * the zone's recipe and the facts of the site it grows from. The block budget depends on the
 * tier alone.
 */
public record RelictGenome(
        KenshiBiomeType zone, Flora flora, Tier tier,
        RelictRecipe.Trunk trunkForm, RelictRecipe.Branch branchForm, RelictRecipe.Crown crownForm,
        int symmetry, double tilt, double ratio, double splitAngle, int order,
        double trunk, double crown, double mineral,
        double glow, double marine, double curve,
        double twist, int nodes, double spiralness, double aggression, int variant) {

    /** The column the relic grows from — facts read off the actual terrain. */
    public record Site(int groundY, int slope, int waterDist, double marine, double wet, double heat) {
        /**
         * Height above Y 63; a groundY of 108 gives 45, exactly the highland threshold.
         */
        public int altitude() { return groundY - 63; }
        /**
         * The thresholds here are inclusive: slope 6 counts as steep, waterDist 24 counts as by
         * water.
         */
        public boolean steep() { return slope >= 6; }
        public boolean byWater() { return waterDist <= 24; }
        public boolean highland() { return altitude() >= 45; }
    }

    public enum Flora {
        BLIGHT, MIRE, DUNE, CRAG, REEF, PLAIN
    }

    public enum Tier {
        /**
         * Column order is cell, minH, maxH, maxR, budget; TITAN's 60–105 height range is what
         * blocksTall draws from, independent of GIANT's.
         */
        UNDER  (17,     18,   42,   8,   4_200),
        MAIN   (78,     45,   98,  30,  40_000),
        GIANT  (360,   130,  215, 100, 220_000),
        TITAN  (1100,   60,  105, 165, 900_000);

        /** Cell size, height range, maximum radius and block budget of the tier. */
        public final int cell, minH, maxH, maxR, budget;
        Tier(int cell, int minH, int maxH, int maxR, int budget) {
            this.cell = cell; this.minH = minH; this.maxH = maxH; this.maxR = maxR; this.budget = budget;
        }
    }

    /** Stable position hash mapped to [0, 1). */
    public static double h01(long seed, int x, int z, int salt) {
        // Each coordinate and the salt get their own odd 64-bit multiplier; the products wrap
        // modulo 2^64, and the shifts and multiply below mix high bits into low ones.
        long v = seed * -7046029254386353131L + x * -4417276706812531889L + z * 1609587929392839161L
                + salt * 2870177450012600261L;
        v ^= v >>> 29;
        v *= -4658895280553007687L;
        v ^= v >>> 32;
        // Keeps the top 53 bits and divides by 2^53, so the result is a double in [0, 1) and never
        // reaches 1.
        return (v >>> 11 & 0x1fffffffffffffL) / 9.007199254740992E15;
    }

    /** The flora family a zone belongs to. */
    public static Flora floraOf(KenshiBiomeType z) {
        // Any zone not listed, OCEAN included, falls through to PLAIN.
        return switch (z) {
            case ASHLANDS, DEADLANDS, THE_BLACK_DESERT, BONEFIELDS, HIGH_BONEFIELDS, THE_PITS, THE_PITS_EAST,
                    VENGE, OBEDIENCE -> Flora.BLIGHT;
            case SWAMP, FLOODLANDS, SOUTH_WETLANDS, FLAT_LAGOON, HIDDEN_FOREST, THE_SHRIEKING_FOREST,
                    BURNING_FOREST, SHUN -> Flora.MIRE;
            case GREAT_DESERT, GREY_DESERT, SKIMSANDS, STENN_DESERT, THE_GRID, DREG, VAIN,
                    PURPLE_SANDS -> Flora.DUNE;
            case ROYAL_VALLEY, REBIRTH, THE_CRAGS, GREYSHELF, ARACH, SINKUUN, SPINE_CANYON, WEND, THE_CRATER,
                    WATCHERS_RIM, OKRANS_VALLEY -> Flora.CRAG;
            case GREENBEACH, THE_HOOK, NORTHERN_COAST, STORMGAP_COAST, LEVIATHAN_COAST, FISHMAN_ISLAND,
                    RAPTOR_ISLAND, FORBIDDEN_ISLE -> Flora.REEF;
            default -> Flora.PLAIN;
        };
    }

    public static RelictGenome at(int x, int z, KenshiBiomeType zone, Site site, Tier tier) {
        Flora flora = floraOf(zone);
        // Variant lies in 0..4095 and picks the recipe; salt 9 keeps it apart from salts 1–7 and
        // 10 used for the other draws.
        int variant = (int) (h01(5391692L, x, z, 9) * 4096.0);
        RelictRecipe.Recipe rec = RelictRecipe.of(zone, variant);
        // g2 feeds tilt, ratio and mineral, and g3 feeds curve, splitAngle and aggression, so
        // those genes rise and fall together.
        double g0 = h01(5391692L, x, z, 1);
        double g1 = h01(5391692L, x, z, 2);
        double g2 = h01(5391692L, x, z, 3);
        double g3 = h01(5391692L, x, z, 4);
        double g4 = h01(5391692L, x, z, 5);
        double g5 = h01(5391692L, x, z, 6);
        double g6 = h01(5391692L, x, z, 7);
        RelictRecipe.Trunk tr = rec.trunk();
        RelictRecipe.Branch br = rec.branch();
        RelictRecipe.Crown cr = rec.crown();

        // Tier and site may swap a form of the recipe, but only for one the flora allows.
        if (tier == Tier.TITAN) {
            if (RelictRecipe.allowed(flora, tr, RelictRecipe.Branch.WEEP, cr)) br = RelictRecipe.Branch.WEEP;
            if (tr == RelictRecipe.Trunk.TUBE || tr == RelictRecipe.Trunk.STUB) tr = RelictRecipe.Trunk.COLUMN;
        } else if ((site.steep() || site.highland()) && g0 < 0.55) {
            br = sub(flora, tr, RelictRecipe.Branch.FLAG, cr, br);
        } else if (site.byWater() && g0 < 0.45) {
            cr = subCrown(flora, tr, br, RelictRecipe.Crown.BLOB, cr);
        } else if (site.wet() < 0.2 && site.altitude() > 20 && g0 < 0.35) {
            tr = subTrunk(flora, RelictRecipe.Trunk.TUBE, br, cr, tr);
        } else if (g0 > 0.88) {
            br = sub(flora, tr, RelictRecipe.Branch.WEEP, cr, br);
        }

        // For the other branch forms, marine widens the range: marine 1.0 and g1 0.5 give 2 +
        // round(2.5) = 5. The constructor call clamps the result to 0..9.
        int sym = switch (br) {
            case WHORL -> 3 + (int) (g1 * 5.0);
            case FAN -> 5 + (int) (g1 * 4.0);
            case FLAG -> 1;
            case NONE -> 0;
            default -> 2 + (int) Math.round(g1 * (1.0 + site.marine() * 4.0));
        };

        double tilt;
        if (tier == Tier.TITAN) {
            tilt = 0.8 + g2 * 0.2;
        } else {
            tilt = switch (br) {
                case WHORL -> 0.5 + g2 * 0.35;
                case FAN -> 0.45 + g2 * 0.2;
                case FLAG -> 0.7 + g2 * 0.25;
                case WEEP -> 0.3 + g2 * 0.25;
                default -> 0.2 + g2 * 0.45;
            };
        }

        double curve = switch (br) {
            case WHORL -> -0.1 + g3 * 0.25;
            case FAN -> 0.3 + g3 * 0.35;
            case FLAG -> -0.2 + g3 * 0.25;
            case WEEP -> -0.85 - g3 * 0.15;
            default -> -0.15 + g3 * 0.55;
        };
        // Wet, cool sites bend upward: wet 1.0 and heat 0.0 add 0.175 + 0.125 = 0.3.
        curve += (site.wet() - 0.5) * 0.35 - (site.heat() - 0.5) * 0.25;
        if (tier == Tier.TITAN) {
            // Titans always end at −0.75 or lower; the constructor call then clamps curve to [−1,
            // 1].
            curve = Math.min(curve, -0.75);
        } else if (tier == Tier.GIANT) {
            curve -= 0.15;
        }

        double twist = switch (tr) {
            case DNA -> 0.75 + g4 * 0.25;
            case HELIX -> 0.4 + g4 * 0.45;
            default -> (g4 - 0.5) * 0.3;
        };

        // Nodes and order share g5, so a relict with many nodes also tends to a higher order.
        int nodes = switch (br) {
            case WHORL, FAN -> 1 + (int) (g5 * 2.0);
            case NONE -> 1;
            case WEEP -> 2 + (int) (g5 * 2.0);
            case SPIRAL -> 5 + (int) (g5 * 5.0);
            default -> 3 + (int) (g5 * 4.0);
        };

        int order = switch (br) {
            case WHORL, FAN -> 1 + (int) (g5 * 2.0);
            case NONE -> 1;
            case FORK -> 3 + (int) (g5 * 2.0);
            default -> 2 + (int) (g5 * 2.0);
        };

        // Default trunks shrink toward the sea: marine 0.15 and g6 0 give 0.25 + 0.255 = 0.505.
        double trunkFrac = switch (tr) {
            case STUB -> 0.08 + g6 * 0.1;
            case TUBE -> 0.85 + g6 * 0.15;
            default -> 0.25 + (1.0 - site.marine()) * 0.3 + g6 * 0.2;
        };
        if (br == RelictRecipe.Branch.WEEP) {
            trunkFrac = Math.max(trunkFrac, 0.55);
        }

        double crown = switch (cr) {
            case BARE, RING -> 0.0;
            case CAGE -> 0.35 + g6 * 0.25;
            case SPIKES -> 0.2 + g6 * 0.25;
            case DROOP -> 0.45 + g6 * 0.35;
            case BLOB -> 0.65 + g6 * 0.35;
        };
        // Wetness scales the crown by 0.55 to 1.3 and water adds 1.25, so it can pass 1: BLOB with
        // g6 0.9 at wet 1.0 by water gives about 1.57, clamped to 1.0.
        crown *= 0.55 + site.wet() * 0.75;
        if (site.byWater()) {
            crown *= 1.25;
        }

        double mineral = switch (flora) {
            case BLIGHT, CRAG -> 0.75 + g2 * 0.25;
            case DUNE, REEF -> 0.4 + g2 * 0.35;
            case MIRE -> 0.05 + g2 * 0.2;
            case PLAIN -> 0.25 + g2 * 0.4;
        };

        double aggression = switch (flora) {
            case BLIGHT -> 0.8 + g3 * 0.2;
            case CRAG -> 0.55 + g3 * 0.3;
            case MIRE -> 0.05 + g3 * 0.25;
            default -> 0.25 + g3 * 0.45;
        };

        // A separate draw (salt 10) decides whether glow is present at all: 30% for BLIGHT, 14%
        // otherwise.
        double glow = h01(5391692L, x, z, 10) < (flora == Flora.BLIGHT ? 0.3 : 0.14) ? 0.4 + g6 * 0.6 : 0.0;
        double spiralness = br == RelictRecipe.Branch.SPIRAL ? 0.9 : 0.0;
        // Marine, twist, nodes and order pass through unclamped; ratio spans 0.56–0.80 and
        // splitAngle 0.2–1.0.
        return new RelictGenome(zone, flora, tier, tr, br, cr, Math.max(0, Math.min(9, sym)), c(tilt),
                0.56 + g2 * 0.24, 0.2 + g3 * 0.8, order, c(trunkFrac), c(crown), c(mineral), c(glow),
                site.marine(), Math.max(-1.0, Math.min(1.0, curve)), twist, nodes, spiralness, c(aggression),
                variant);
    }

    /**
     * Returns the current form when the wanted one is not allowed, so a rejected swap leaves the
     * recipe's choice in place.
     */
    private static RelictRecipe.Branch sub(Flora f, RelictRecipe.Trunk t, RelictRecipe.Branch want,
                                           RelictRecipe.Crown c, RelictRecipe.Branch fallback) {
        return RelictRecipe.allowed(f, t, want, c) ? want : fallback;
    }

    private static RelictRecipe.Crown subCrown(Flora f, RelictRecipe.Trunk t, RelictRecipe.Branch b,
                                               RelictRecipe.Crown want, RelictRecipe.Crown fallback) {
        return RelictRecipe.allowed(f, t, b, want) ? want : fallback;
    }

    private static RelictRecipe.Trunk subTrunk(Flora f, RelictRecipe.Trunk want, RelictRecipe.Branch b,
                                               RelictRecipe.Crown c, RelictRecipe.Trunk fallback) {
        return RelictRecipe.allowed(f, want, b, c) ? want : fallback;
    }

    private static double c(double v) {
        return v < 0.0 ? 0.0 : v > 1.0 ? 1.0 : v;
    }

    public int blocksTall() {
        // The height draw hashes only symmetry, order and variant, so genomes sharing those three
        // get the same height wherever they stand.
        double t = h01(4740172L, (symmetry * 31 + order), variant, 3);
        // A MAIN relict with t 0.5 gets 45 + 26 = 71 blocks; a STUB trunk halves that to 35, and
        // nothing goes below 4.
        int h = tier.minH + (int) (t * (tier.maxH - tier.minH));
        if (trunkForm == RelictRecipe.Trunk.STUB) h = (int) (h * 0.5);
        return Math.max(4, h);
    }

    public double baseThickness() {
        // Base radius scaled within each tier range using mineral.
        double base = switch (tier) {
            case UNDER  -> 1.1 + mineral * 0.7;       // 1.1–1.8
            case MAIN   -> 2.6 + mineral * 1.6;        // 2.6–4.2
            case GIANT  -> 5.5 + mineral * 3.0;        // 5.5–8.5
            case TITAN  -> 9.0 + mineral * 4.0;        // 9–13
        };
        // TUBE trunks are widened by 2.1: a GIANT with mineral 1.0 goes from 8.5 to 17.85.
        return trunkForm == RelictRecipe.Trunk.TUBE ? base * 2.1 : base;
    }

    /** The block budget of this relict's tier. */
    public int blockBudget() { return tier.budget; }

    /** Marine influence at a column, from how far inland it lies: 0.15 inland up to 1.0 at sea. */
    public static double marineAt(int x, int z) {
        double inland = KenshiBiomeComputer.inlandFactor(0L, WorldScale.ISLAND_SCALE, x, z);
        // Linear in the inland factor: 1.0 maps to 0.15, 0.5 to 0.575, and 0.0 to 1.0.
        return 0.15 + (1.0 - inland) * 0.85;
    }
}
