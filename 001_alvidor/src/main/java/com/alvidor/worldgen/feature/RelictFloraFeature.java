package com.alvidor.worldgen.feature;

import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeType;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.WorldScale;
import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Procedural relic flora grown from a {@link RelictGenome}. Specimens sit on one jittered lattice
 * per {@link RelictGenome.Tier}; each chunk re-traces every specimen that can reach it and writes
 * only the blocks that fall inside it, through {@link WorldSlice}. A per-specimen
 * {@code virtual} counter meters the block budget identically in every chunk.
 */
public class RelictFloraFeature extends Feature<NoneFeatureConfiguration> {

    /** Slot jitter band inside a lattice cell, as a fraction of the cell size. */
    private static final double JITTER_LO = 0.25;
    private static final double JITTER_HI = 0.75;

    /** Grove texture noise: horizontal scale, contrast exponent and gain. */
    private static final int GROVE_SCALE = 520;
    private static final double GROVE_POW = 2.2;
    private static final double GROVE_GAIN = 3.0;

    /** Biosphere field (salt 1112100691): horizontal scale and the cutoff below which nothing grows. */
    private static final int BIOSPHERE_SCALE = 420;
    private static final double BIOSPHERE_CUT = 0.06;

    /**
     * Concurrent first callers may each build a sampler; all are built with the same arguments.
     */
    private static volatile KenshiTerrainDensityFunction TERRAIN;

    /** Life field 0..1: zero at or below the cutoff, smoothstep above it. */
    public static double biosphere(int x, int z) {
        double f = KenshiBiomeComputer.fbm(1112100691L, x / (double) BIOSPHERE_SCALE, z / (double) BIOSPHERE_SCALE, 3);
        if (f <= BIOSPHERE_CUT) return 0;
        // The ramp is 0.22 wide: f = 0.17 gives 0.5, and f ≥ 0.28 gives full life.
        double t = Math.min(1, (f - BIOSPHERE_CUT) / 0.22);
        return t * t * (3 - 2 * t);
    }

    /** Lazily created terrain sampler used for the ground probes. */
    private static KenshiTerrainDensityFunction terrain() {
        KenshiTerrainDensityFunction t = TERRAIN;
        if (t == null) TERRAIN = t = new KenshiTerrainDensityFunction(0L, WorldScale.ISLAND_SCALE);
        return t;
    }

    public RelictFloraFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    /**
     * The jittered anchor of tier cell {@code (cx,cz)}. Salts {@code 11}/{@code 12} (plus
     * {@code tier*97}) drive the jitter; {@code 13 + tier*97} is the occupancy roll.
     */
    public static int[] cellOrigin(RelictGenome.Tier t, int cx, int cz) {
        int s = t.cell;
        int salt = t.ordinal() * 97;
        double jx = JITTER_LO + (JITTER_HI - JITTER_LO)
                * RelictGenome.h01(4408652L, cx, cz, 11 + salt);
        double jz = JITTER_LO + (JITTER_HI - JITTER_LO)
                * RelictGenome.h01(4408652L, cx, cz, 12 + salt);
        // Jitter keeps each anchor in the middle half of its cell. Adjacent anchors are therefore
        // at least s/2 apart on one axis, and the radius clip in allowedRadius stays near s/4 or
        // more. With s = 64 and jitter 0.5, cell 3 anchors at 224.
        return new int[]{cx * s + (int) (jx * s), cz * s + (int) (jz * s)};
    }

    /** Grove texture density (salt 1196576598), scaled by the biome base and capped at 1. */
    public static double groveDensity(int x, int z, double biomeBase) {
        double f = KenshiBiomeComputer.fbm(1196576598L, x / (double) GROVE_SCALE, z / (double) GROVE_SCALE, 3);
        // Grove field example: f = 0 gives t = 0.5, 0.5^2.2 ≈ 0.218, times 3 is about
        // 0.65·biomeBase.
        double t = Math.max(0, (f + 1) * 0.5); // [0,1]
        return Math.min(1, biomeBase * Math.pow(t, GROVE_POW) * GROVE_GAIN);
    }

    /** Biosphere times grove density; zero wherever the biosphere is dead. */
    public static double densityAt(int x, int z, double biomeBase) {
        double life = biosphere(x, z);
        return life <= 0 ? 0 : groveDensity(x, z, biomeBase) * life;
    }

    /** Density at a tier cell's anchor; zero over ocean. */
    public static double cellDensity(RelictGenome.Tier t, int cx, int cz) {
        int[] p = cellOrigin(t, cx, cz);
        KenshiBiomeType zone = KenshiBiomeComputer.biomeAt(0L, WorldScale.ISLAND_SCALE, p[0], p[1]);
        if (zone == KenshiBiomeType.OCEAN) return 0;
        return densityAt(p[0], p[1], biomeBase(t, zone));
    }

    /** A tier cell is occupied when its hash roll falls below the density at its anchor. */
    public static boolean cellOccupied(RelictGenome.Tier t, int cx, int cz) {
        // The roll's salt differs from the jitter salts, so occupancy is rolled independently of
        // where the anchor lands.
        return RelictGenome.h01(4408652L, cx, cz, 13 + t.ordinal() * 97) < cellDensity(t, cx, cz);
    }

    /** Canopy radius clipped to half the distance to every occupied neighbour anchor, bounded by
        the tier's maximum and {@code want}, and never below 1. */
    public static int allowedRadius(RelictGenome.Tier t, int cx, int cz, int ox, int oz, int want) {
        int best = t.maxR;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                if (!cellOccupied(t, cx + dx, cz + dz)) continue;
                int[] n = cellOrigin(t, cx + dx, cz + dz);
                double d = Math.hypot(n[0] - ox, n[1] - oz);
                // Both neighbours clip to half the same distance, so two canopies of one tier
                // together fit within the gap. Anchors of other tiers are not considered.
                best = Math.min(best, Math.max(1, (int) (d / 2))); // half the gap to the neighbour
            }
        }
        // The result always lies in 1..min(want, maxR).
        return Math.max(1, Math.min(want, best));
    }

    /**
     * Probe the site at the candidate base: ground height, the largest height difference to the
     * four cardinal points 8 blocks away, the first probe radius (8 or 20) with ground at or below
     * 63 (999 if none), marine influence and the zone's wetness/heat.
     */
    public static RelictGenome.Site siteAt(KenshiTerrainDensityFunction tdf, int x, int z, KenshiBiomeType zone) {
        int gy = tdf.surfaceHeightAt(x, z);
        int slope = 0;
        for (int i = 0; i < 4; i++) {
            int dx = i == 0 ? 8 : i == 1 ? -8 : 0;
            int dz = i == 2 ? 8 : i == 3 ? -8 : 0;
            slope = Math.max(slope, Math.abs(tdf.surfaceHeightAt(x + dx, z + dz) - gy));
        }
        int waterDist = 999;
        // Rings of radius 8, 20 and 32 are probed, eight points each at 45° steps. Probing stops
        // at the first ring with a point at or below 63.
        for (int r = 8; r <= 32 && waterDist == 999; r += 12) {
            for (int a = 0; a < 8; a++) {
                int wx = x + (int) (Math.cos(a * Math.PI / 4) * r);
                int wz = z + (int) (Math.sin(a * Math.PI / 4) * r);
                if (tdf.surfaceHeightAt(wx, wz) <= 63) { waterDist = r; break; }
            }
        }
        return new RelictGenome.Site(gy, slope, waterDist,
                RelictGenome.marineAt(x, z), wetnessOf(zone), heatOf(zone));
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.m_159774_();
        int chunkX = ctx.m_159777_().m_123341_() >> 4;
        int chunkZ = ctx.m_159777_().m_123343_() >> 4;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean any = false;

        for (RelictGenome.Tier t : RelictGenome.Tier.values()) {
            // Any cell whose anchor lies within reach of the chunk's 16×16 footprint is visited.
            // floorDiv keeps negative coordinates in the right cell: chunkX = -1, reach 20 and
            // cell 48 give cells -1..0.
            int reach = t.maxR * 2 + 8;         // canopy radius, crowns and margin
            int c0x = Math.floorDiv(chunkX * 16 - reach, t.cell);
            int c1x = Math.floorDiv(chunkX * 16 + 15 + reach, t.cell);
            int c0z = Math.floorDiv(chunkZ * 16 - reach, t.cell);
            int c1z = Math.floorDiv(chunkZ * 16 + 15 + reach, t.cell);
            for (int cx = c0x; cx <= c1x; cx++) {
                for (int cz = c0z; cz <= c1z; cz++) {
                    // The |= does not short-circuit, so grow runs for every cell even after one
                    // has already placed blocks.
                    any |= grow(level, chunkX, chunkZ, mp, t, cx, cz);
                }
            }
        }
        return any;
    }

    /** One tier cell: occupancy → clipped specimen → gates → bounded build. */
    private boolean grow(WorldGenLevel level, int chunkX, int chunkZ,
                         BlockPos.MutableBlockPos mp, RelictGenome.Tier t, int cx, int cz) {
        // Cheap checks come first. siteAt costs up to 29 terrain samples, so it runs only after
        // occupancy, ocean and chunk reach have passed.
        if (!cellOccupied(t, cx, cz)) return false;
        int[] p = cellOrigin(t, cx, cz);
        int gx = p[0], gz = p[1];

        KenshiBiomeType zone = KenshiBiomeComputer.biomeAt(0L, WorldScale.ISLAND_SCALE, gx, gz);
        if (zone == KenshiBiomeType.OCEAN) return false;
        int radius = allowedRadius(t, cx, cz, gx, gz, t.maxR);

        // Skip specimens whose reach cannot touch this chunk. Arm tips end a few blocks past the
        // radius and carry crowns up to 0.75·radius across, so a specimen reaches about twice its
        // radius, plus 8 for the tips and blob edges.
        if (!WorldSlice.touches(chunkX, chunkZ, gx, gz, radius * 2 + 8)) return false;
        RelictGenome.Site site = siteAt(terrain(), gx, gz, zone);
        if (site.groundY() <= 64 || site.groundY() >= 200) return false;
        if (SafeGen.blockedByCityOrRoad(level, gx, gz)) return false;

        RelictGenome g = RelictGenome.at(gx, gz, zone, site, t);
        // A fresh Build per call restarts virtual at zero, and every chunk traces the same
        // specimen in the same order. The budget therefore cuts off at the same stroke everywhere,
        // and a specimen's parts line up across chunk borders.
        Build b = new Build(level, chunkX, chunkZ, mp, g, radius, site.groundY(), gx, gz);
        RelictRecipe.Recipe R = RelictRecipe.of(zone, g.variant());
        b.stem = RelictPalette.dress(R.stem()); b.skel = RelictPalette.dress(R.skel());
        b.frond = RelictPalette.dress(R.frond()); b.accent = RelictPalette.dress(R.accent());
        b.glow = RelictPalette.glow(g.variant());

        // Roots are traced before the trunk, so they take their share of the budget first.
        roots(b);
        if (g.trunkForm() == RelictRecipe.Trunk.TUBE) buildTube(b);
        else buildBranching(b);

        // Giants get a pod block a quarter of the way up the trunk (at least 3 above ground).
        if (t == RelictGenome.Tier.GIANT) {
            // The pod replaces whatever is there (onlyAir false). It is not metered against the
            // budget and does not count toward the return value. For blocksTall 40 it sits 10
            // above ground.
            WorldSlice.set(level, chunkX, chunkZ, mp, gx,
                    site.groundY() + Math.max(3, g.blocksTall() / 4), gz,
                    RelictPalette.pod(g.variant()), false);
        }
        return b.placed > 0;
    }

    /** TUBE trunk: hollow rings along the spine, flaring toward the top, with an optional glow
        band near the base and a ring crown on top. */
    private void buildTube(Build b) {
        RelictGenome g = b.g;
        int tall = g.blocksTall();
        // The spine starts 3 below ground with 3 extra frames, so the tube reaches about
        // blocksTall above ground.
        double[][] spine = spine(b, b.cx, b.groundY - 3, b.cz, tall + 3);
        double th = g.baseThickness();
        if (g.glow() > 0) {
            // spine[1] lies at about groundY - 2.
            double[] pt = spine[1];
            ring(b, pt[0], pt[1], pt[2], th * 0.85, th * 0.85 - 1.2, b.glow);
        }
        for (int i = 0; i < spine.length; i++) {
            double[] pt = spine[i];
            double t = i / (double) (spine.length - 1);
            // Radius flares from 0.85·th at the base to 1.4·th at the top; th = 4 gives 3.4 to
            // 5.6. The wall is about 1.6 blocks thick.
            double r = th * (0.85 + 0.55 * t * t);
            ring(b, pt[0], pt[1], pt[2], r, Math.max(1, r - 1.6), b.stem);
        }
        if (g.crownForm() == RelictRecipe.Crown.RING) {
            double[] top = spine[spine.length - 1];
            ring(b, top[0], top[1] + 1, top[2], th * 1.7, th * 1.7 - 1.8, b.frond);
        }
    }

    /** Branching trees: a trunk spine with arm nodes spread from 35% of its length to the top,
        arranged by the branch form (flag, golden-angle spiral, or symmetric whorls). */
    private void buildBranching(Build b) {
        RelictGenome g = b.g;
        int tall = g.blocksTall();
        int trunkLen = Math.max(2, (int) (tall * g.trunk()));
        double[][] spine = spine(b, b.cx, b.groundY - 3, b.cz, trunkLen + 3);
        // DNA on the UNDER tier falls back to a plain spine.
        boolean dna = g.trunkForm() == RelictRecipe.Trunk.DNA && g.tier() != RelictGenome.Tier.UNDER;
        drawSpine(b, spine, g.baseThickness(), dna);
        if (g.branchForm() == RelictRecipe.Branch.NONE) {
            double[] top = spine[spine.length - 1];
            crownAt(b, top[0], top[1], top[2], 0);
            return;
        }
        double GOLDEN = Math.toRadians(137.507);
        double phase = RelictGenome.h01(1346912595L, b.cx, b.cz, 1) * Math.PI * 2;
        double windAz = KenshiBiomeComputer.fbm(1464421956L, b.cx / 700.0, b.cz / 700.0, 2) * Math.PI;
        int nodes = Math.max(1, g.nodes());
        int armIdx = 0;
        for (int n = 0; n < nodes; n++) {
            // Nodes spread from 35% to the top of the spine; three nodes sit at 0.35, 0.675 and
            // 1.0. A single node goes to the top.
            double frac = 0.35 + 0.65 * (nodes == 1 ? 1 : n / (double) (nodes - 1));
            double[] node = spine[Math.min(spine.length - 1, (int) (frac * (spine.length - 1)))];
            int armsHere = switch (g.branchForm()) {
                case FLAG -> 2;
                case SPIRAL -> 1 + (int) (RelictGenome.h01(4280909L, b.cx, b.cz, n) * 2);
                default -> Math.max(1, g.symmetry());
            };
            // The base tilt of 15..85° is scaled from about 1.075 at the lowest node down to 0.75
            // at the top, then jittered by ±9°. With tilt 0.5 that gives 53.75° low and 37.5° at
            // the top.
            double tiltDeg = (15 + g.tilt() * 70) * (1.25 - 0.5 * frac)
                    + (RelictGenome.h01(5523788L, b.cx, b.cz, n) - 0.5) * 18;
            double tilt = Math.toRadians(Math.max(8, Math.min(88, tiltDeg)));
            // For example, tall 40, trunkLen 24, ratio 0.5 and frac 0.35 give 16·0.725·0.9925,
            // which truncates to 11.
            int armLen = Math.max(3, (int) ((tall - trunkLen) * (0.45 + g.ratio() * 0.55) * (1.15 - 0.45 * frac)));
            if (g.branchForm() == RelictRecipe.Branch.WEEP) {
                // Weeping arms are at least 1.5 times the node's height above ground.
                armLen = Math.max(armLen, (int) ((node[1] - b.groundY) * 1.5));
            }
            // armIdx runs on across nodes, so the spiral keeps advancing by the golden angle and
            // every arm gets a distinct salt.
            for (int k = 0; k < armsHere; k++, armIdx++) {
                double a = switch (g.branchForm()) {
                    // FLAG puts both arms within ±0.25 rad of one wind azimuth.
                    case FLAG -> windAz + (k - 0.5) * 0.5;
                    case SPIRAL -> phase + armIdx * GOLDEN;
                    default -> phase + k * (Math.PI * 2 / Math.max(1, armsHere)) + n * 0.4;
                };
                // This is a unit direction, with tilt measured from vertical.
                arm(b, node[0], node[1], node[2], Math.cos(a) * Math.sin(tilt), Math.cos(tilt),
                        Math.sin(a) * Math.sin(tilt), armLen, g.baseThickness() * 0.55, g.order(), armIdx);
            }
        }
    }

    /** Flat annulus of {@code rOut}/{@code rIn} at one height; counts a third of a ball of
        {@code rOut} toward the budget. */
    private void ring(Build b, double x, double y, double z, double rOut, double rIn, BlockState st) {
        // Charged before the chunk test for the same reason as in ballForce. A flat ring costs a
        // third of a solid ball of rOut.
        b.virtual += WorldSlice.ballVolume(rOut) / 3;
        int ri = (int) Math.ceil(rOut);
        int fx = (int) Math.floor(x), fy = (int) Math.floor(y), fz = (int) Math.floor(z);
        if (!WorldSlice.touches(b.chunkX, b.chunkZ, fx, fz, ri)) return;
        for (int ax = -ri; ax <= ri; ax++) {
            for (int az = -ri; az <= ri; az++) {
                double d = Math.sqrt(ax * ax + az * az);
                if (d > rOut || d < rIn) continue;
                if (WorldSlice.set(b.level, b.chunkX, b.chunkZ, b.mp, fx + ax, fy, fz + az, st, true)) b.placed++;
            }
        }
    }

    /** 3 to 6 root tendrils bending downward from the base, following the surface and tapering. */
    private void roots(Build b) {
        RelictGenome g = b.g;
        // 3 to 6 roots.
        int n = 3 + (int) (RelictGenome.h01(1380929364L, b.cx, b.cz, 1) * 4);
        double th = g.baseThickness();
        // Roots are at least 4 steps long.
        int len = (int) Math.max(4, Math.min(b.radius * 0.7, th * 3.5));
        double phase = RelictGenome.h01(1380929365L, b.cx, b.cz, 2) * Math.PI * 2;
        for (int i = 0; i < n; i++) {
            double a = phase + i * (Math.PI * 2 / n) + (RelictGenome.h01(1380929366L, b.cx, b.cz, i) - 0.5) * 0.7;
            double x = b.cx, y = b.groundY + Math.max(1, th * 0.6), z = b.cz;
            double dx = Math.cos(a), dz = Math.sin(a), dy = 0.15;
            for (int k = 0; k < len; k++) {
                // dy falls every step, so roots bend steadily downward. Steps stay unit length.
                dy -= 0.11 + g.aggression() * 0.05;
                double m = Math.sqrt(dx * dx + dy * dy + dz * dz);
                x += dx / m; y += dy / m; z += dz / m;
                int here = terrain().surfaceHeightAt((int) x, (int) z);
                // A root stops rising above the local surface.
                if (y > here) y = here;           // never float above the surface
                // Roots end 18 blocks below the base.
                if (y < b.groundY - 18) break;
                double r = Math.max(0.7, th * 0.75 * (1 - 0.7 * k / len));
                // Buried sections use the skeleton block and may replace terrain; exposed ones use the stem and only fill air.
                ballForce(b, x, y, z, r, y < b.groundY ? b.skel : b.stem, dx, dy, dz, y >= b.groundY);
            }
        }
    }

    /** Trunk centreline: starts vertical and drifts toward a hashed lean azimuth whose amount
        depends on the trunk form; twist rotates the azimuth as it climbs. Returns
        {@code {x,y,z, dx,dy,dz}} frames, at least two. */
    private double[][] spine(Build b, double x, double y, double z, int len) {
        RelictGenome g = b.g;
        double leanAz = RelictGenome.h01(1279607118L, b.cx, b.cz, 1) * Math.PI * 2;
        // The switch has no default. A new trunk form must be added here or this no longer
        // compiles.
        double leanAmt = (switch (g.trunkForm()) {
            case COLUMN, TUBE -> 0.05;
            case LEAN -> 0.5;
            case HELIX, DNA -> 0.22;
            case STUB -> 0.6;
        }) * (0.5 + RelictGenome.h01(1279607119L, b.cx, b.cz, 2));
        double dx = 0, dy = 1, dz = 0;
        double[][] out = new double[Math.max(2, len)][];
        for (int i = 0; i < out.length; i++) {
            double t = i / (double) (out.length - 1);
            double lean = leanAmt * t;
            // Each step closes 18% of the gap to a lean vector that grows with height. dy stays 1
            // before normalising, so the tilt never exceeds atan(leanAmt). Even STUB at most (0.9)
            // stays under about 42°.
            dx += (Math.cos(leanAz) * lean - dx) * 0.18;
            dz += (Math.sin(leanAz) * lean - dz) * 0.18;
            leanAz += g.twist() * 0.16;
            double n = Math.sqrt(dx * dx + dy * dy + dz * dz);
            out[i] = new double[]{x, y, z, dx / n, dy / n, dz / n};
            // Steps are unit length, so len frames span about len blocks.
            x += dx / n; y += dy / n; z += dz / n;
        }
        return out;
    }

    /** Paint the centreline as tapering balls, or for DNA as two braided strands with skeleton
        rungs every fourth step. */
    private void drawSpine(Build b, double[][] spine, double thick, boolean dna) {
        for (int i = 0; i < spine.length; i++) {
            double[] p = spine[i];
            double t = i / (double) (spine.length - 1);
            // Radius tapers from thick to 0.55·thick.
            double r = Math.max(0.7, thick * (1 - 0.45 * t)); // tapers, never a stick
            if (!dna) {
                ball(b, p[0], p[1], p[2], r, b.stem, p[3], p[4], p[5]);
            } else {
                // The braid turns 0.42 rad per step, about one full twist every 15 steps.
                double a = i * 0.42;
                double off = r * 1.5;
                double ax = Math.cos(a) * off, az = Math.sin(a) * off;
                ball(b, p[0] + ax, p[1], p[2] + az, r * 0.55, b.stem, p[3], p[4], p[5]);
                ball(b, p[0] - ax, p[1], p[2] - az, r * 0.55, b.stem, p[3], p[4], p[5]);
                // rungs between the two strands
                if (i % 4 == 0) for (double s = -1; s <= 1; s += 0.34)
                    ball(b, p[0] + ax * s, p[1], p[2] + az * s, r * 0.35, b.skel, 1, 0, 0);
            }
        }
    }

    /** Recursive branch: grows a segment, then forks in two until the order runs out, ending in a
        crown. */
    private void arm(Build b, double x, double y, double z, double dx, double dy, double dz,
                     int len, double thick, int order, int salt) {
        // Recursion stops on the budget as well as on order. Order k yields up to 2^(k-1) tips.
        if (order <= 0 || len < 1 || b.over()) return;
        double[] end = segment(b, x, y, z, dx, dy, dz, len, thick);
        if (end == null) return;
        if (order == 1) { terminal(b, end[0], end[1], end[2], salt); return; }

        // The fork half-angle is 12° plus up to 45° from splitAngle. The two children are mirrored
        // about perp(d).
        double split = Math.toRadians(12 + b.g.splitAngle() * 45);
        double[] pp = perp(dx, dy, dz);
        for (int s = -1; s <= 1; s += 2) {
            double c = Math.cos(split), sn = Math.sin(split) * s;
            // The salt product may wrap; it only seeds hashes.
            arm(b, end[0], end[1], end[2],
                    dx * c + pp[0] * sn, dy * c + pp[1] * sn, dz * c + pp[2] * sn,
                    Math.max(1, (int) (len * b.g.ratio())), thick * 0.66, order - 1, salt * 31 + s);
        }
    }

    /** Grow one bough: curve bends it, twist rotates it, it tapers along its length and stays
        above the ground. Returns the tip (early once it leaves the canopy radius), or null for a
        zero direction. */
    private double[] segment(Build b, double x, double y, double z, double dx, double dy, double dz,
                             int len, double thick) {
        double n = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (n < 1e-6) return null;
        dx /= n; dy /= n; dz /= n;
        RelictGenome g = b.g;
        double px = x, py = y, pz = z;
        for (int i = 1; i <= len && !b.over(); i++) {
            dy += g.curve() * 0.085 * (0.4 + i / (double) len);
            double w = g.twist() * 0.1;
            double nx = dx * Math.cos(w) - dz * Math.sin(w);
            dz = dx * Math.sin(w) + dz * Math.cos(w);
            dx = nx;
            double m = Math.sqrt(dx * dx + dy * dy + dz * dz);
            dx /= m; dy /= m; dz /= m;
            px += dx; py += dy; pz += dz;
            // A bough that dips below ground is pinned one block under it and turned gently
            // upward.
            if (py < b.groundY - 1) { py = b.groundY - 1; dy = Math.abs(dy) * 0.2; }
            // The tip is returned unpainted once it leaves the canopy disc, so child arms and
            // crowns start from there.
            if (Math.hypot(px - b.cx, pz - b.cz) > b.radius) return new double[]{px, py, pz};
            double r = Math.max(0.6, thick * (1 - (0.35 + g.aggression() * 0.55) * i / len));
            // Mineral genomes switch to the skeleton block over the outer half of each bough.
            BlockState mat = g.mineral() > 0.6 && i > len / 2 ? b.skel : b.stem;
            ball(b, px, py, pz, r, mat, dx, dy, dz);
        }
        return new double[]{px, py, pz};
    }

    /** Branch tip: a crown, plus for glowing genomes an occasional small glow blob. */
    private void terminal(Build b, double x, double y, double z, int salt) {
        crownAt(b, x, y, z, salt);
        if (b.g.glow() > 0 && RelictGenome.h01(4672599L, (int) x, (int) z, salt) > 0.6) {
            blob(b, x, y, z, 1.2, 1.2, b.glow, salt + 7);
        }
    }

    /**
     * Crown at a tip, sized by the crown field and capped by the canopy radius. BLOB is a thinned
     * ellipsoid; DROOP adds hanging strands under a flatter blob; RING lays a flat rim; SPIKES
     * shoots thin segments outward; CAGE builds a ribbed globe ({@link #cage}). Skipped for a
     * tiny crown value unless the form is CAGE or SPIKES.
     */
    private void crownAt(Build b, double x, double y, double z, int salt) {
        RelictGenome g = b.g;
        // CAGE and SPIKES are still built when the crown value is tiny.
        if (g.crown() <= 0.05 && g.crownForm() != RelictRecipe.Crown.CAGE
                && g.crownForm() != RelictRecipe.Crown.SPIKES) return;
        // For blocksTall 40 and crown 0.5 this is 3.96. It is capped at 0.75·radius, with a cap of
        // at least 2.
        double r = Math.max(1.5, g.blocksTall() * 0.11 * (0.4 + g.crown()));
        r = Math.min(r, Math.max(2, b.radius * 0.75));
        switch (g.crownForm()) {
            case BLOB -> blob(b, x, y, z, r, r * 0.85, b.frond, salt);
            case DROOP -> {
                blob(b, x, y, z, r * 0.8, r * 0.5, b.frond, salt);
                int strands = 2 + (int) (g.crown() * 4);
                for (int i = 0; i < strands; i++) {
                    double a = RelictGenome.h01(17490L, (int) x, (int) z, salt * 7 + i) * Math.PI * 2;
                    double px = x + Math.cos(a) * r * 0.6, pz = z + Math.sin(a) * r * 0.6;
                    int len = (int) (r * (1.2 + g.crown() * 2));
                    // Strands stop before reaching ground level.
                    for (int k = 0; k < len && y - k > b.groundY; k++)
                        ball(b, px, y - k, pz, 0.7, b.frond, 0, 1, 0);
                }
            }
            case RING -> ring(b, x, y, z, r, Math.max(1, r - 1.5), b.frond); // rim wall
            case SPIKES -> {                     // spikes shot radially off the crown
                // 3 to 8 spikes. They go through segment, so they obey the canopy disc, the budget
                // and the ground floor.
                int n = 3 + (int) (g.aggression() * 5);
                for (int i = 0; i < n; i++) {
                    double a = i * Math.PI * 2 / n, t = Math.toRadians(20 + g.aggression() * 55);
                    segment(b, x, y, z, Math.cos(a) * Math.sin(t), Math.cos(t), Math.sin(a) * Math.sin(t),
                            (int) (r * 1.6), 1.1);
                }
            }
            case CAGE -> cage(b, x, y + r * 0.4, z, r * 1.1); // raised above the tip
            default -> { }
        }
    }

    /** Cage crown: meridian ribs from pole to pole and horizontal hoops at evenly spaced
        latitudes, with a glow core for glowing genomes. */
    private void cage(Build b, double cx, double cy, double cz, double R) {
        RelictGenome g = b.g;
        double th = Math.max(0.7, g.baseThickness() * 0.35);
        int meridians = 3 + Math.max(1, g.symmetry() / 2);
        int parallels = 2 + (int) (g.aggression() * 3);
        for (int m = 0; m < meridians; m++) {
            double az = m * Math.PI * 2 / meridians + g.twist() * 0.3;
            for (int s = 0; s <= 36; s++) {
                double a = -Math.PI / 2 + Math.PI * s / 36; // −90..+90 around the rib
                ball(b, cx + Math.cos(a) * Math.cos(az) * R,
                        cy + Math.sin(a) * R,
                        cz + Math.cos(a) * Math.sin(az) * R,
                        th, s % 7 == 0 ? b.skel : b.stem, 1, 0, 0);
            }
        }
        for (int p = 1; p <= parallels; p++) { // latitude hoops
            // Hoops are evenly spaced strictly between the poles.
            double lat = -Math.PI / 2 + Math.PI * p / (parallels + 1);
            double rr = Math.cos(lat) * R, yy = cy + Math.sin(lat) * R;
            for (int s = 0; s <= 44; s++) {
                double a = s * Math.PI * 2 / 44;
                ball(b, cx + Math.cos(a) * rr, yy, cz + Math.sin(a) * rr, th * 0.8, b.skel, 1, 0, 0);
            }
        }
        if (g.glow() > 0) ball(b, cx, cy, cz, th * 1.8, b.glow, 0, 1, 0); // glow core
    }

    /** A leaf cluster: an ellipsoid of {@code r} horizontally / {@code ry} vertically, thinned by a
        hash that removes more blocks toward the edge. Rare frond blocks become the accent. Only
        fills air. */
    private void blob(Build b, double x, double y, double z, double r, double ry, BlockState st, int salt) {
        // An ellipsoid of r, r, ry has the same volume as a ball of radius cbrt(r²·ry). For
        // example, r = 4 and ry = 2 charge as a ball of radius about 3.17.
        b.virtual += WorldSlice.ballVolume(Math.cbrt(r * r * ry));
        int rix = (int) Math.ceil(r), riy = (int) Math.ceil(ry);
        int fx = (int) Math.floor(x), fy = (int) Math.floor(y), fz = (int) Math.floor(z);
        // The chunk test uses only the horizontal extent.
        if (!WorldSlice.touches(b.chunkX, b.chunkZ, fx, fz, rix)) return;
        for (int ax = -rix; ax <= rix; ax++) {
            for (int ay = -riy; ay <= riy; ay++) {
                for (int az = -rix; az <= rix; az++) {
                    double d = (ax * ax + az * az) / (r * r) + ay * ay / (ry * ry);
                    if (d > 1) continue;
                    double h = RelictGenome.h01(1112293937L, fx + ax, fz + az, ay + salt);
                    // Nothing is removed at the centre (d = 0). At the rim a block survives only
                    // when h ≥ 0.8.
                    if (h < d * d * 0.8) continue; // gaps grow denser toward the edge
                    int py = fy + ay;
                    // Blocks are written only at y 1..300.
                    if (py < 1 || py > 300) continue;
                    // Accent replaces only frond blocks, and only when an accent is set.
                    BlockState use = st == b.frond && h > 0.955 && b.accent != null ? b.accent : st;
                    if (WorldSlice.set(b.level, b.chunkX, b.chunkZ, b.mp, fx + ax, py, fz + az, use, true)) b.placed++;
                }
            }
        }
    }

    /** A unit vector perpendicular to {@code d}. */
    private static double[] perp(double dx, double dy, double dz) {
        double ax, ay, az;
        // The helper axis is picked so it is never nearly parallel to d; the cross product is then
        // well defined.
        if (Math.abs(dy) < 0.9) { ax = 0; ay = 1; az = 0; } else { ax = 1; ay = 0; az = 0; }
        double px = dy * az - dz * ay, py = dz * ax - dx * az, pz = dx * ay - dy * ax;
        double n = Math.sqrt(px * px + py * py + pz * pz);
        // Fallback for a degenerate cross product.
        if (n < 1e-6) return new double[]{1, 0, 0};
        return new double[]{px / n, py / n, pz / n};
    }

    /** Orient a block with an {@code axis} property along the dominant component of the
        direction; other blocks pass through untouched. */
    private static BlockState oriented(BlockState st, double dx, double dy, double dz) {
        // Ties favour Y, then X.
        if (!st.m_61138_(BlockStateProperties.f_61365_)) return st;
        double ax = Math.abs(dx), ay = Math.abs(dy), az = Math.abs(dz);
        Direction.Axis axis = ay >= ax && ay >= az ? Direction.Axis.Y
                : (ax >= az ? Direction.Axis.X : Direction.Axis.Z);
        return st.m_61124_(RotatedPillarBlock.f_55923_, axis);
    }

    /**
     * Solid ball rasteriser over its {@code ⌈r⌉} bounding box, skipped whole when that box misses
     * the chunk. The block is oriented along {@code (dx,dy,dz)}; {@code onlyAir} decides whether
     * existing blocks may be replaced. The ball always counts toward the budget.
     */
    private void ballForce(Build b, double x, double y, double z, double r, BlockState st,
                           double dx, double dy, double dz, boolean onlyAir) {
        // Budget is counted before the chunk test below. Moving it after the test would make
        // over() depend on which chunk is generating, and specimens would break at chunk seams.
        b.virtual += WorldSlice.ballVolume(r);
        int ri = (int) Math.ceil(r);
        int fx = (int) Math.floor(x), fy = (int) Math.floor(y), fz = (int) Math.floor(z);
        if (!WorldSlice.touches(b.chunkX, b.chunkZ, fx, fz, ri)) return;
        BlockState oriented = oriented(st, dx, dy, dz);
        for (int ax = -ri; ax <= ri; ax++) {
            for (int ay = -ri; ay <= ri; ay++) {
                for (int az = -ri; az <= ri; az++) {
                    // The ball is centred on the floored point, so fractional centres shift by up
                    // to one block.
                    if (ax * ax + ay * ay + az * az > r * r) continue;
                    int py = fy + ay;
                    if (py < 1 || py > 300) continue;
                    if (WorldSlice.set(b.level, b.chunkX, b.chunkZ, b.mp, fx + ax, py, fz + az, oriented, onlyAir)) b.placed++;
                }
            }
        }
    }

    /** A ball that only fills air. */
    private void ball(Build b, double x, double y, double z, double r, BlockState st,
                      double dx, double dy, double dz) {
        ballForce(b, x, y, z, r, st, dx, dy, dz, true);
    }

    /** Per-specimen build state shared by all rasterisers. */
    private static final class Build {
        final WorldGenLevel level;
        final int chunkX;
        final int chunkZ;
        final BlockPos.MutableBlockPos mp;
        final RelictGenome g;
        final int radius;
        final int groundY;
        final int cx;
        final int cz;
        final int budget;
        BlockState stem;
        BlockState skel;
        BlockState frond;
        BlockState glow;
        BlockState accent;
        /**
         * Counts only blocks written into this chunk; it decides the return value.
         */
        int placed = 0;
        /** Volume traced so far, counted whether or not it lands in this chunk. */
        int virtual = 0;

        Build(WorldGenLevel l, int chunkX, int chunkZ, BlockPos.MutableBlockPos mp, RelictGenome g, int radius,
              int groundY, int cx, int cz) {
            level = l;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.mp = mp;
            this.g = g;
            this.radius = radius;
            this.groundY = groundY;
            this.cx = cx;
            this.cz = cz;
            budget = g.blockBudget();
        }

        boolean over() {
            return virtual >= budget;
        }
    }

    /** Wetness of a zone by its flora class. */
    static double wetnessOf(KenshiBiomeType zone) {
        return switch (RelictGenome.floraOf(zone)) {
            case MIRE -> 0.9;
            case REEF -> 0.65;
            case PLAIN -> 0.4;
            case CRAG -> 0.25;
            case DUNE, BLIGHT -> 0.05;
        };
    }

    /** Heat of a zone: hot deserts, warm wastelands, cool coasts and valleys, 0.5 elsewhere. */
    static double heatOf(KenshiBiomeType zone) {
        return switch (zone) {
            case GREAT_DESERT, SKIMSANDS, THE_BLACK_DESERT, GREY_DESERT, STENN_DESERT -> 0.9;
            case ASHLANDS, DEADLANDS -> 0.7;
            case NORTHERN_COAST, STORMGAP_COAST, GREYSHELF, ROYAL_VALLEY -> 0.25;
            default -> 0.5;
        };
    }

    /** Base density: the flora class's lushness times a tier factor (larger tiers are rarer). */
    private static double biomeBase(RelictGenome.Tier tier, KenshiBiomeType zone) {
        double base = switch (RelictGenome.floraOf(zone)) {
            case MIRE -> 1.0;
            case REEF -> 0.45;
            case PLAIN -> 0.55;
            case CRAG -> 0.22;
            case DUNE -> 0.12;
            case BLIGHT -> 0.1;
        };
        // For example, MIRE giants get 0.4 and DUNE titans 0.036.
        double byTier = switch (tier) {
            case UNDER -> 1.0;
            case MAIN -> 0.65;
            case GIANT -> 0.4;
            case TITAN -> 0.3;
        };
        return base * byTier;
    }
}
