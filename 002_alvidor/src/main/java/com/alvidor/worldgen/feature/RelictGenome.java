package com.alvidor.worldgen.feature;

import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeType;
import com.alvidor.worldgen.WorldScale;

/**
 * A tree's genome. Every placed plant is a pure function of its position, zone, site and tier,
 * with no state anywhere.
 *
 * <p>Each {@link RelictRecipe.Recipe recipe} picks a trunk, branch, and crown form, and every
 * growth parameter is then derived from that form. Growth parameters are expressed as ranges
 * rather than point values so forms can be honoured inside them.</p>
 *
 * <p>The genome also carries the SITE (see {@link Site}); {@link #marineAt} measures the
 * seaboard inland-factor for it.</p>
 */
public record RelictGenome(
        KenshiBiomeType zone,
        Flora flora,
        Tier tier,
        // recipe block: which skeleton this tree is built from
        RelictRecipe.Trunk trunkForm,
        RelictRecipe.Branch branchForm,
        RelictRecipe.Crown crownForm,
        // growth parameters - derived FROM the recipe above
        int symmetry,
        double tilt,
        double ratio,
        double splitAngle,
        int order,
        double trunk,
        double crown,
        double mineral,
        double glow,
        double marine,
        double curve,
        double twist,
        int nodes,
        double aggression,
        Life life,
        /** HOLLOW trunk. Solid trunks only, never on fallen logs. */
        boolean hollow,
        /** Which recipe inside the zone's palette this tree drew. */
        int variant) {

    public enum Flora { BLIGHT, MIRE, DUNE, CRAG, REEF, PLAIN }

    /** ALIVE wears its crown; SNAG is bare and lets its bones show; FALLEN lies on the ground. */
    public enum Life { ALIVE, SNAG, FALLEN }

    public enum Tier {
        // budget: block budget for one tree of this tier (see blockBudget)
        UNDER(17, 18, 42, 8, 4200),
        MAIN(78, 45, 98, 30, 40000),
        GIANT(360, 130, 215, 100, 220000),
        TITAN(1100, 60, 105, 165, 900000);

        public final int cell, minH, maxH, maxR, budget;
        Tier(int cell, int minH, int maxH, int maxR, int budget) {
            this.cell = cell; this.minH = minH; this.maxH = maxH; this.maxR = maxR; this.budget = budget;
        }
    }

    /** What the column looks like where the tree stands. */
    public record Site(int groundY, int slope, int waterDist,
                       double marine,
                       double wet,
                       double heat,
                       double downhillAz) {

        /**
         * Altitude is relative to y = 63 and is negative below it. highland() therefore means
         * groundY >= 108.
         */
        public int altitude() { return groundY - 63; }

        public boolean steep() { return slope >= 6; }

        public boolean byWater() { return waterDist <= 24; }

        public boolean highland() { return altitude() >= 45; }
    }

    // =====================================================================================
    // Assembly
    // =====================================================================================

    // salt -> what it picks:
    //   1 GATE  2 sym  3 tilt  4 curve  5 twist  6 nodes  7 fine  9 variant
    //   10 glowfall
    public static double h01(long seed, int x, int z, int salt) {
        // Int coordinates are widened to long before multiplying, so every product wraps in 64
        // bits. Each salt selects an independent stream for the same seed and position.
        long v = seed * 0x9E3779B97F4A7C15L + x * -4417276706812531889L
               + z * 1609587929392839161L + salt * 2870177450012600261L;
        v ^= v >>> 29;
        v *= 0xBF58476D1CE4E5B9L;
        v ^= v >>> 32;
        // Keeps the top 53 bits after mixing and divides by 2^53, so the result lies in [0, 1) and
        // never reaches 1.0.
        return (v >>> 11 & 0x1FFFFFFFFFFFFFL) / (double) (1L << 53);
    }

    public static Flora floraOf(KenshiBiomeType zone) {
        return switch (zone) {
            case ASHLANDS, DEADLANDS, THE_BLACK_DESERT, BONEFIELDS, HIGH_BONEFIELDS,
                 THE_PITS, THE_PITS_EAST, VENGE, OBEDIENCE -> Flora.BLIGHT;
            case SWAMP, FLOODLANDS, SOUTH_WETLANDS, FLAT_LAGOON, HIDDEN_FOREST,
                 THE_SHRIEKING_FOREST, BURNING_FOREST, SHUN -> Flora.MIRE;
            case GREAT_DESERT, GREY_DESERT, SKIMSANDS, STENN_DESERT, THE_GRID,
                 DREG, VAIN, PURPLE_SANDS -> Flora.DUNE;
            case ROYAL_VALLEY, REBIRTH, THE_CRAGS, GREYSHELF, ARACH, SINKUUN,
                 SPINE_CANYON, WEND, THE_CRATER, WATCHERS_RIM, OKRANS_VALLEY -> Flora.CRAG;
            case GREENBEACH, THE_HOOK, NORTHERN_COAST, STORMGAP_COAST,
                 LEVIATHAN_COAST, FISHMAN_ISLAND, RAPTOR_ISLAND, FORBIDDEN_ISLE -> Flora.REEF;
            default -> Flora.PLAIN;
        };
    }

    public static RelictGenome at(int x, int z, KenshiBiomeType zone, Site site, Tier tier) {
        return at(x, z, zone, site, tier, -1, null);
    }

    /**
     * Like {@link #at(int, int, KenshiBiomeType, Site, Tier)}, but can force the recipe
     * ({@code species} indexes the zone's palette; negative for none) and the life state
     * ({@code forceLife}; FALLEN becomes SNAG where the tree cannot fall, null for none).
     * Everything else is the tree's own deterministic maths.
     */
    public static RelictGenome at(int x, int z, KenshiBiomeType zone, Site site, Tier tier,
                                  int species, Life forceLife) {
        Flora flora = floraOf(zone);

        // The recipe block: pick a variant from the zone's palette.
        int variant = (int) (h01(0x52454CL, x, z, 9) * 4096);
        // A forced species keeps the variant's palette block but replaces its slot.
        if (species >= 0) {
            // The max(1, ...) keeps floorMod from dividing by zero when the zone's palette is
            // empty.
            int n = Math.max(1, RelictRecipe.allOf(zone).length);
            // Keeps the variant's block (a multiple of n) and swaps only the remainder. For
            // example, variant 1000 with n = 6 and species 8 gives 1000 - 4 + 2 = 998.
            variant = variant - Math.floorMod(variant, n) + Math.floorMod(species, n);
        }
        RelictRecipe.Recipe rec = RelictRecipe.of(zone, variant);

        // Growth draws
        double gate    = h01(0x52454CL, x, z, 1);   // site substitution gate
        double sym     = h01(0x52454CL, x, z, 2);
        double tilt    = h01(0x52454CL, x, z, 3);
        double curve   = h01(0x52454CL, x, z, 4);
        double twist   = h01(0x52454CL, x, z, 5);
        double nodes   = h01(0x52454CL, x, z, 6);
        double fine    = h01(0x52454CL, x, z, 7);

        // tr, br and cr may be replaced below. The site rules form an else-if chain on one shared
        // gate draw, so only the first matching rule fires and TITANs skip them all. Steep or high
        // ground wins over water.
        RelictRecipe.Trunk  tr = rec.trunk();
        RelictRecipe.Branch br = rec.branch();
        RelictRecipe.Crown  cr = rec.crown();

        // Site steers the FORM, not just the size. Every substitution is checked against
        // RelictRecipe.allowed(), so the data can never be steered into an invalid form.
        if (tier == Tier.TITAN) {
            // Colossi weep wherever the recipe allows it
            if (RelictRecipe.allowed(flora, tr, RelictRecipe.Branch.WEEP, cr))
                br = RelictRecipe.Branch.WEEP;
            // a colossus never stands on a tube or a stub
            if (tr == RelictRecipe.Trunk.TUBE || tr == RelictRecipe.Trunk.STUB)
                tr = RelictRecipe.Trunk.COLUMN;
        } else if ((site.steep() || site.highland()) && gate < 0.55) {   // steep or high ground: flag branches
            br = sub(flora, tr, RelictRecipe.Branch.FLAG, cr, br);
        } else if (site.byWater() && gate < 0.45) {     // by the water: broad canopy
            cr = subCrown(flora, tr, br, RelictRecipe.Crown.BLOB, cr);
        } else if (site.wet() < 0.2 && site.altitude() > 20 && gate < 0.35) {  // dry, raised ground: tube trunk
            tr = subTrunk(flora, RelictRecipe.Trunk.TUBE, br, cr, tr);
        } else if (gate > 0.88) {                       // rare outliers weep
            br = sub(flora, tr, RelictRecipe.Branch.WEEP, cr, br);
        }

        // ---- FORM drives GROWTH: every parameter respects the skeleton --------------------
        int symmetry = switch (br) {
            case WHORL -> 3 + (int) (sym * 5);
            case FAN -> 5 + (int) (sym * 4);
            case FLAG -> 1;
            case NONE -> 0;
            // Marine widens the spread. With marine at 1.0 the value runs from 2 to 7, and the
            // return clamps symmetry to 0..9.
            default -> 2 + (int) Math.round(sym * (1.0 + site.marine() * 4.0));
        };
        // TITAN tilt ignores the branch form and always stays at 0.80..1.0.
        double tiltV = tier == Tier.TITAN ? 0.80 + tilt * 0.20
                     : switch (br) {
            case WHORL -> 0.50 + tilt * 0.35;
            case WEEP -> 0.30 + tilt * 0.25;
            case FLAG -> 0.70 + tilt * 0.25;
            case FAN -> 0.45 + tilt * 0.20;
            default -> 0.20 + tilt * 0.45;
        };
        double arcV = switch (br) {
            case WHORL -> -0.10 + curve * 0.25;
            // WEEP arc runs from -0.85 to -1.0 before site shifts.
            case WEEP -> -0.85 - curve * 0.15;          // always over
            case FAN -> 0.30 + curve * 0.35;
            case FLAG -> -0.20 + curve * 0.25;
            default -> -0.15 + curve * 0.55;
        };
        // Wet shifts the arc by up to ±0.175 and heat by up to ±0.125. The sum is clamped to [-1,
        // 1] at construction.
        double arc = arcV
                   + (site.wet() - 0.5) * 0.35
                   + (site.heat() - 0.5) * -0.25;
        // The min caps TITAN arcs at -0.75, however wet or hot the site is.
        if (tier == Tier.TITAN) arc = Math.min(arc, -0.75);   // colossal crowns hang over
        else if (tier == Tier.GIANT) arc -= 0.15;             // crowns hang slightly
        // Twist follows the trunk form.
        double twistV = switch (tr) {
            // Twist is never clamped. DNA reaches up to 1.0, and straight trunks stay within
            // ±0.15.
            case DNA -> 0.75 + twist * 0.25;            // always curling
            case HELIX -> 0.40 + twist * 0.45;
            default -> (twist - 0.5) * 0.30;            // straight trunk: mild twist only
        };
        int nodesV = switch (br) {
            case WEEP -> 2 + (int) (nodes * 2);
            case SPIRAL -> 5 + (int) (nodes * 5);
            case WHORL, FAN -> 1 + (int) (nodes * 2);
            case NONE -> 1;
            default -> 3 + (int) (nodes * 4);
        };
        int order = switch (br) {
            case WHORL, FAN -> 1 + (int) (nodes * 2);
            case NONE -> 1;
            case FORK -> 3 + (int) (nodes * 2);
            default -> 2 + (int) (nodes * 2);
        };
        double trunk = switch (tr) {
            case TUBE -> 0.85 + fine * 0.15;
            case BOTTLE -> 0.55 + fine * 0.20;
            case STUB -> 0.08 + fine * 0.10;            // a stump
            default -> 0.25 + (1.0 - site.marine()) * 0.30 + fine * 0.2;
        };
        // Weeping trees get a trunk value of at least 0.55, whatever the trunk form.
        if (br == RelictRecipe.Branch.WEEP) trunk = Math.max(trunk, 0.55);
        double crown = switch (cr) {
            case BARE -> 0.0; case RING -> 0.0;
            case TUFT -> 0.30 + fine * 0.25;
            case PODS -> 0.40 + fine * 0.25;
            case DROOP -> 0.45 + fine * 0.35;
            case SPIKES -> 0.20 + fine * 0.25;
            case CAP -> 0.35 + fine * 0.20;
            case BLOB -> 0.65 + fine * 0.35;
            case CAGE -> 0.35 + fine * 0.25;
            case UMBRELLA -> 0.60 + fine * 0.30;
        };
        // Wetness scales the crown by 0.55..1.30, and water then adds a further 1.25x. c() clamps
        // the result back to 1.0.
        crown *= 0.55 + site.wet() * 0.75;
        if (site.byWater()) crown *= 1.25;
        // Mineral content is a property of the TREE: stony in the deadlands and crags,
        // woody in wet places.
        double mineral = switch (flora) {
            // Mineral reuses the tilt draw, so mineral and tilt move together within a flora.
            case BLIGHT, CRAG -> 0.75 + tilt * 0.25;
            case DUNE, REEF -> 0.40 + tilt * 0.35;
            case MIRE -> 0.05 + tilt * 0.20;
            case PLAIN -> 0.25 + tilt * 0.40;
        };
        double aggression = switch (flora) {
            // Aggression reuses the curve draw, so it correlates with arc and splitAngle.
            case BLIGHT -> 0.80 + curve * 0.20;         // hostile by nature
            case MIRE -> 0.05 + curve * 0.25;
            case CRAG -> 0.55 + curve * 0.30;
            default -> 0.25 + curve * 0.45;
        };
        // glowfall: the rare few that glow (30% in blight, 14% elsewhere)
        double glow = h01(0x52454CL, x, z, 10) < (flora == Flora.BLIGHT ? 0.30 : 0.14) ? 0.4 + fine * 0.6 : 0.0;

        // LIFE STATE: thresholds per flora, then gated by tier and form. Only MAIN and GIANT
        // trees without a tube trunk can fall; TITANs are always ALIVE.
        double dSnag  = switch (flora) { case BLIGHT -> 0.30; case DUNE -> 0.18; case CRAG -> 0.12;
                case MIRE -> 0.05; case REEF -> 0.10; default -> 0.07; };
        double dFall  = switch (flora) { case BLIGHT -> 0.08; case MIRE -> 0.10; case PLAIN -> 0.07; default -> 0.05; };
        // Life uses its own seed, so it is independent of the form draws. In BLIGHT, a MAIN tree
        // is FALLEN below 0.08 and SNAG below 0.38. A tree that cannot fall turns into a SNAG
        // across the whole 0.38.
        double hl = h01(0x4C494645L, x, z, 1);
        boolean canFall = (tier == Tier.MAIN || tier == Tier.GIANT) && tr != RelictRecipe.Trunk.TUBE;
        Life life = tier == Tier.TITAN ? Life.ALIVE
                  : canFall && hl < dFall ? Life.FALLEN
                  : hl < dFall + dSnag ? Life.SNAG : Life.ALIVE;
        // A forced state overrides everything, including the TITAN rule. Only FALLEN is
        // downgraded, and only where canFall is false.
        if (forceLife != null) life = forceLife == Life.FALLEN && !canFall ? Life.SNAG : forceLife;

        // HOLLOW: only solid trunks can be cored, and a fallen log is never hollow.
        boolean solidTrunk = tr == RelictRecipe.Trunk.COLUMN || tr == RelictRecipe.Trunk.LEAN
                          || tr == RelictRecipe.Trunk.HELIX || tr == RelictRecipe.Trunk.BOTTLE;
        // Hollowing draws on a third seed. 60% of eligible TITANs and 45% of eligible GIANTs are
        // hollow.
        boolean hollow = solidTrunk && life != Life.FALLEN
                      && (tier == Tier.GIANT || tier == Tier.TITAN)
                      && h01(0x484F4C4CL, x, z, 1) < (tier == Tier.TITAN ? 0.60 : 0.45);

        return new RelictGenome(zone, flora, tier, tr, br, cr,
                Math.max(0, Math.min(9, symmetry)), c(tiltV), 0.56 + tilt * 0.24, 0.20 + curve * 0.80,
                order, c(trunk), c(crown), c(mineral),
                c(glow), site.marine(), Math.max(-1.0, Math.min(1.0, arc)), twistV, nodesV, c(aggression),
                life, hollow, variant);
    }

    private static RelictRecipe.Branch sub(Flora f, RelictRecipe.Trunk tr,
                                           RelictRecipe.Branch want, RelictRecipe.Crown cr,
                                           RelictRecipe.Branch fallback) {
        return RelictRecipe.allowed(f, tr, want, cr) ? want : fallback;
    }

    private static RelictRecipe.Crown subCrown(Flora f, RelictRecipe.Trunk tr,
                                               RelictRecipe.Branch br, RelictRecipe.Crown want,
                                               RelictRecipe.Crown fallback) {
        return RelictRecipe.allowed(f, tr, br, want) ? want : fallback;
    }

    private static RelictRecipe.Trunk subTrunk(Flora f, RelictRecipe.Trunk want,
                                               RelictRecipe.Branch br, RelictRecipe.Crown cr,
                                               RelictRecipe.Trunk fallback) {
        return RelictRecipe.allowed(f, want, br, cr) ? want : fallback;
    }

    /**
     * Clamps to [0, 1].
     */
    private static double c(double v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

    // =====================================================================================
    // Derivations
    // =====================================================================================

    /** Height in blocks within the tier's range; STUB trunks are halved, never below 4. */
    public int blocksTall() {
        // Height is hashed from symmetry, order and variant, not position. Trees that share those
        // three values are always the same height.
        double f = h01(0x48544CL, symmetry * 31 + order, variant, 3);
        // Because f < 1, h stays below maxH. For MAIN with f = 0.5, h = 45 + 26 = 71; a STUB trunk
        // then gives 35.
        int h = tier.minH + (int) (f * (tier.maxH - tier.minH));
        if (trunkForm == RelictRecipe.Trunk.STUB) h = (int) (h * 0.5);
        return Math.max(4, h);
    }

    public double baseThickness() {
        double t = switch (tier) {
            case UNDER -> 1.1 + mineral * 0.7;
            case MAIN -> 2.6 + mineral * 1.6;
            case GIANT -> 5.5 + mineral * 3.0;
            case TITAN -> 9.0 + mineral * 4.0;
        };
        // TUBE trunks are 2.1 times as thick as the tier's base.
        return trunkForm == RelictRecipe.Trunk.TUBE ? t * 2.1 : t;
    }

    /** Block budget of this tree's tier. */
    public int blockBudget() { return tier.budget; }

    // =====================================================================================
    // Site fields
    // =====================================================================================

    /** Coastal dampness from the seaboard inland-factor: 0.15 far inland up to 1.0 on the coast. */
    public static double marineAt(int x, int z) {
        double m = 1.0 - KenshiBiomeComputer.inlandFactor(0L, WorldScale.ISLAND_SCALE, x, z);
        // Maps m linearly, so m = 0 gives 0.15 and m = 1 gives 1.0.
        return 0.15 + m * 0.85;
    }
}
