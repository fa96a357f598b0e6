package com.alvidor.worldgen.feature;

import com.alvidor.AlviDor;
import com.alvidor.territory.Territories;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeType;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.WorldScale;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Relict flora: one tree genome per occupied cell, on a separate grid for each of four size tiers.
 * A cell is occupied when its hash beats the local density (grove field × biosphere gate × biome
 * and tier base); occupied neighbours of the same tier cap its radius at half their distance.
 *
 * Placement is chunk-local through {@link WorldSlice}: each chunk grows every cell whose footprint
 * may reach it and writes only the blocks inside itself, so trees crossing chunk borders stay whole.
 */
public class RelictFloraFeature extends Feature<NoneFeatureConfiguration> {

    // Salts.
    private static final long S_ZONE = 4408652L;
    /**
     * These salts feed every placement hash. Changing one moves trees in chunks generated
     * afterwards, and those chunks will no longer match older neighbours at their borders.
     */
    private static final long S_DENSE = 1196576598L;
    private static final long S_LIFE = 1112100691L;

    // Jitter range of a cell origin inside its cell.
    private static final double J_LO = 0.25, J_HI = 0.75;

    // Grove field.
    private static final int GROVE_SCALE = 520;
    private static final double GROVE_POW = 2.2;
    /**
     * With biomeBase 1 the field saturates at 1 once wave01 reaches about 0.61, because 0.61^2.2 ×
     * 3 ≈ 1. The power above 1 deepens the gaps between groves.
     */
    private static final double GROVE_GAIN = 3.0;

    // Biosphere gate: coarse on/off field with a smoothstep ramp above the cut.
    private static final int BIOSPHERE_SCALE = 420;
    private static final double BIOSPHERE_CUT = 0.06;
    private static final double BIOSPHERE_RAMP = 0.22;

    public static double biosphere(int x, int z) {
        double n = KenshiBiomeComputer.fbm(S_LIFE, x / (double) BIOSPHERE_SCALE, z / (double) BIOSPHERE_SCALE, 3);
        if (n <= BIOSPHERE_CUT)
            return 0.0;
        double t = Math.min(1.0, (n - BIOSPHERE_CUT) / BIOSPHERE_RAMP);
        // Smoothstep over [0.06, 0.28]. Example: n = 0.17 gives t = 0.5 and a gate of 0.5 × 0.5 ×
        // 2 = 0.5. Any n of 0.28 or more gives 1.
        return t * t * (3.0 - 2.0 * t);
    }

    private static volatile KenshiTerrainDensityFunction TERRAIN;

    /**
     * Built lazily. Threads racing here may each build an instance and the last write is kept;
     * every instance gets the same constant arguments that the biomeAt calls use.
     */
    private static KenshiTerrainDensityFunction terrain() {
        KenshiTerrainDensityFunction t = TERRAIN;
        if (t == null)
            TERRAIN = t = new KenshiTerrainDensityFunction(0L, WorldScale.ISLAND_SCALE);
        return t;
    }

    public RelictFloraFeature(Codec<NoneFeatureConfiguration> c) {
        super(c);
    }

    // ===== Cells, density, occupancy =====

    public static int[] cellOrigin(RelictGenome.Tier tier, int cx, int cz) {
        int CELL = tier.cell;
        int salt = tier.ordinal() * 97;
        double jx = J_LO + RelictGenome.h01(S_ZONE, cx, cz, 11 + salt) * (J_HI - J_LO);
        double jz = J_LO + RelictGenome.h01(S_ZONE, cx, cz, 12 + salt) * (J_HI - J_LO);
        // The jitter offset is never negative, so the (int) cast floors it. The cx × CELL term
        // stays exact for negative cells. Example: a 40-block cell with a hash of 0.5 puts the
        // origin 20 blocks into the cell.
        return new int[] { cx * CELL + (int) (jx * CELL), cz * CELL + (int) (jz * CELL) };
    }

    /** Coarse grove rhythm in [0,1], scaled by the biome base. */
    public static double groveDensity(int x, int z, double biomeBase) {
        double n = KenshiBiomeComputer.fbm(S_DENSE, x / (double) GROVE_SCALE, z / (double) GROVE_SCALE, 3);
        // Maps a noise value in [-1, 1] onto [0, 1], and max clamps anything lower. Example: n = 0
        // gives 0.5, then 0.5^2.2 ≈ 0.218 and × 3 ≈ 0.65, times biomeBase.
        double wave01 = Math.max(0.0, (n + 1.0) * 0.5);
        return Math.min(1.0, biomeBase * Math.pow(wave01, GROVE_POW) * GROVE_GAIN);
    }

    /** Grove density multiplied by the biosphere gate. */
    public static double densityAt(int x, int z, double biomeBase) {
        double life = biosphere(x, z);
        // The grove noise is skipped when the gate is closed.
        return life <= 0.0 ? 0.0 : groveDensity(x, z, biomeBase) * life;
    }

    /** Density at a tier-cell's origin; zero at sea. */
    public static double cellDensity(RelictGenome.Tier tier, int cx, int cz) {
        int[] p = cellOrigin(tier, cx, cz);
        // The zone is sampled once at the cell origin, so the whole tree uses one zone even where
        // its footprint crosses a biome edge.
        KenshiBiomeType zone = KenshiBiomeComputer.biomeAt(0L, WorldScale.ISLAND_SCALE, p[0], p[1]);
        if (zone.isSea())
            return 0.0;
        return densityAt(p[0], p[1], biomeBase(tier, zone));
    }

    /** Cell occupied? Tier-salted hash under the density field. */
    public static boolean cellOccupied(RelictGenome.Tier tier, int cx, int cz) {
        // The result depends only on tier and cell coordinates, so every chunk asking about this
        // cell gets the same answer. Salt 13 keeps this draw apart from the jitter draws (11, 12),
        // and the ordinal × 97 offset keeps the tiers apart.
        return RelictGenome.h01(S_ZONE, cx, cz, 13 + tier.ordinal() * 97) < cellDensity(tier, cx, cz);
    }

    /**
     * Radius cap: half the distance to the nearest occupied same-tier neighbour cell, at most
     * {@code tier.maxR} and {@code want}, at least 1.
     */
    public static int allowedRadius(RelictGenome.Tier tier, int cx, int cz, int ax, int az, int want) {
        int best = tier.maxR;
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0)
                    continue;
                if (cellOccupied(tier, cx + dx, cz + dz)) {
                    int[] p = cellOrigin(tier, cx + dx, cz + dz);
                    double d = Math.hypot(p[0] - ax, p[1] - az);
                    // Both members of an occupied pair are capped at half their mutual distance,
                    // so their radii together never exceed it. Example: a neighbour origin 30
                    // blocks away caps this cell at 15. Only the eight adjacent cells are checked.
                    best = Math.min(best, Math.max(1, (int) (d / 2.0)));
                }
            }
        // Result is in [1, min(want, tier.maxR)]; a cell with no occupied neighbours gets
        // min(want, maxR).
        return Math.max(1, Math.min(want, best));
    }

    // ===== Placement =====

    /** Terrain facts the genome reads at a site: ground height, slope, downhill bearing and water distance. */
    public static RelictGenome.Site siteAt(KenshiTerrainDensityFunction tdf, int x, int z, KenshiBiomeType zone) {
        int gy = tdf.surfaceHeightAt(x, z);
        int hE = tdf.surfaceHeightAt(x + 8, z), hW = tdf.surfaceHeightAt(x - 8, z);
        int hS = tdf.surfaceHeightAt(x, z + 8), hN = tdf.surfaceHeightAt(x, z - 8);
        // Slope is the largest rise or drop to the four probes 8 blocks away, not an average.
        int slope = Math.max(Math.max(Math.abs(hE - gy), Math.abs(hW - gy)),
                Math.max(Math.abs(hS - gy), Math.abs(hN - gy)));
        // Points toward the lower side, with cos giving x and sin giving z as in buildFallen.
        // Example: hW = 70, hE = 60, hN = hS gives atan2(0, 10) = 0, which is +x, the lower east
        // side.
        double downhillAz = Math.atan2(hN - hS, hW - hE);
        // probe rings at 8, 20 and 32 blocks for ground at or below sea level; 999 = none found
        int waterDist = 999;
        // Rings at 8, 20 and 32; the break ends the angle loop and the waterDist test ends the
        // ring loop at the first hit.
        for (int r = 8; r <= 32 && waterDist == 999; r += 12)
            for (int a = 0; a < 8; a++) {
                int wx = x + (int) (Math.cos(a * Math.PI / 4) * r), wz = z + (int) (Math.sin(a * Math.PI / 4) * r);
                if (tdf.surfaceHeightAt(wx, wz) <= 63) {
                    waterDist = r;
                    break;
                }
            }
        return new RelictGenome.Site(gy, slope, waterDist, RelictGenome.marineAt(x, z), wetnessOf(zone), heatOf(zone),
                downhillAz);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        // >> 4 floor-divides by 16 for negative coordinates too, which turns the block position
        // into a chunk index.
        return placeChunk(ctx.m_159774_(), ctx.m_159777_().m_123341_() >> 4, ctx.m_159777_().m_123343_() >> 4);
    }

    /**
     * How far a tree of this radius may write blocks from its origin. Arm tips end a few blocks
     * past the radius and carry crowns up to 0.75 × radius across (an umbrella 1.35 times that),
     * so a tree reaches about twice its radius, plus 8 for the tips and blob edges. The chunk
     * gate, the cell search and the rebuild's cleared columns all use it, so they agree.
     */
    public static int reach(int radius) {
        return radius * 2 + 8;
    }

    /// Grow every tier-cell whose footprint may reach this chunk.
    public static boolean placeChunk(WorldGenLevel level, int chunkX, int chunkZ) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean any = false;
        for (RelictGenome.Tier tier : RelictGenome.Tier.values()) {
            // Example: chunkX = -1, reach = 20, cell = 48 spans x from -36 to 19, giving cells -1
            // and 0. floorDiv rounds toward negative infinity; plain division would give 0 for -36
            // and miss cell -1.
            int reach = reach(tier.maxR); // cell-search halo for footprints crossing this chunk
            int c0x = Math.floorDiv(chunkX * 16 - reach, tier.cell);
            int c1x = Math.floorDiv(chunkX * 16 + 15 + reach, tier.cell);
            int c0z = Math.floorDiv(chunkZ * 16 - reach, tier.cell);
            int c1z = Math.floorDiv(chunkZ * 16 + 15 + reach, tier.cell);
            for (int cx = c0x; cx <= c1x; cx++)
                for (int cz = c0z; cz <= c1z; cz++)
                    any |= grow(level, chunkX, chunkZ, mp, tier, cx, cz);
        }
        return any;
    }

    /**
     * Rebuild the relict flora of one chunk: clear relict blocks in the columns covered by the
     * footprints of unguarded occupied cells, then grow those cells again. Returns
     * {removed blocks, grown cells}.
     */
    public static int[] rebuildChunk(ServerLevel level, int chunkX, int chunkZ) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        int x0 = chunkX * 16, z0 = chunkZ * 16;

        // enumerate live cells + mark the columns their footprints cover
        boolean[] mine = new boolean[256];
        boolean[] kept = new boolean[256];
        List<int[]> cells = new ArrayList<>(); // {tierOrdinal, cx, cz}
        for (RelictGenome.Tier tier : RelictGenome.Tier.values()) {
            int reach = reach(tier.maxR);
            for (int cx = Math.floorDiv(x0 - reach, tier.cell); cx <= Math.floorDiv(x0 + 15 + reach, tier.cell); cx++)
                for (int cz = Math.floorDiv(z0 - reach, tier.cell); cz <= Math.floorDiv(z0 + 15 + reach,
                        tier.cell); cz++) {
                    if (!cellOccupied(tier, cx, cz))
                        continue;
                    int[] p = cellOrigin(tier, cx, cz);
                    // Uses the same reach as grow, so the cleared columns cover everything grow
                    // may write for this cell.
                    int r = reach(allowedRadius(tier, cx, cz, p[0], p[1], tier.maxR));
                    // Guarded cells are left out of both the clearing and the regrowth, and their
                    // columns are never cleared, so flora on those sites is kept as it stands.
                    if (!WorldSlice.touches(chunkX, chunkZ, p[0], p[1], r))
                        continue;
                    boolean keep = guarded(level, p[0], p[1], r);
                    if (!keep)
                        cells.add(new int[] { tier.ordinal(), cx, cz });
                    for (int i = 0; i < 256; i++) {
                        int x = x0 + (i & 15), z = z0 + (i >> 4);
                        if ((x - p[0]) * (x - p[0]) + (z - p[1]) * (z - p[1]) <= r * r) {
                            if (keep)
                                kept[i] = true;
                            else
                                mine[i] = true;
                        }
                    }
                }
        }

        // clear relict blocks above the terrain surface in the marked columns
        int removed = 0;
        int top = level.m_151558_() - 1;
        for (int i = 0; i < 256; i++) {
            if (!mine[i] || kept[i])
                continue;
            int x = x0 + (i & 15), z = z0 + (i >> 4);
            // Ground comes from the terrain function, not from the live world. Only blocks above
            // that generated surface, up to 160 above it or the top, are cleared, and roots below
            // it stay.
            int ground = terrain().surfaceHeightAt(x, z);
            for (int y = ground + 1; y <= Math.min(top, ground + 160); y++) {
                mp.m_122178_(x, y, z);
                if (RelictPalette.isRelictBlock(level.m_8055_(mp))) {
                    level.m_7731_(mp, Blocks.f_50016_.m_49966_(), 18);
                    removed++;
                }
            }
        }
        // regrow with the same rules as worldgen
        int grown = 0;
        RelictGenome.Tier[] tiers = RelictGenome.Tier.values();
        for (int[] c : cells)
            if (grow(level, chunkX, chunkZ, mp, tiers[c[0]], c[1], c[2]))
                grown++;
        return new int[] { removed, grown };
    }

    /** True if the centre or any of 16 points on the footprint lies on a beacon, city, settlement or road. */
    private static boolean guarded(ServerLevel level, int ox, int oz, int r) {
        long ws = level.m_7328_();
        for (int k = -1; k < 16; k++) {
            double ang = k * Math.PI / 8;
            // k = -1 gives the centre. Even k sample the rim at r and odd k sample r/2, every
            // 22.5°. With r = 10, k = 0 is (10, 0) and k = 1 rounds to (5, 2).
            double rad = k < 0 ? 0 : ((k % 2 == 0 ? r : r * 0.5));
            int qx = ox + (int) Math.round(Math.cos(ang) * rad), qz = oz + (int) Math.round(Math.sin(ang) * rad);
            if (Territories.beaconOwnerAt(level, qx, qz) != null
                    || Territories.cityAt(level, qx, qz) != null
                    || AlviDor.insideSettlement(ws, qx, qz)
                    || SafeGen.blockedByCityOrRoad(level, qx, qz))
                return true;
        }
        return false;
    }

    /**
     * Grow one cell if it is occupied, on land, reaches this chunk, sits between heights 64 and
     * 200 and is clear of cities and roads; returns whether any block was placed.
     */
    private static boolean grow(WorldGenLevel level, int chunkX, int chunkZ, BlockPos.MutableBlockPos mp,
            RelictGenome.Tier tier, int cx, int cz) {
        if (!cellOccupied(tier, cx, cz))
            return false;
        int[] o = cellOrigin(tier, cx, cz);
        int ox = o[0], oz = o[1];
        // one zone sample per site
        KenshiBiomeType zone = KenshiBiomeComputer.biomeAt(0L, WorldScale.ISLAND_SCALE, ox, oz);
        if (zone.isSea())
            return false; // nothing grows at sea
        int esr = allowedRadius(tier, cx, cz, ox, oz, tier.maxR);
        // rebuildChunk marks columns with the same reach, so both agree on which chunks a tree
        // reaches.
        if (!WorldSlice.touches(chunkX, chunkZ, ox, oz, reach(esr)))
            return false; // footprint doesn't reach this chunk
        RelictGenome.Site site = siteAt(terrain(), ox, oz, zone);
        // Ground at 64 or below, or 200 or above, is rejected, so trees stand on ground from 65 to
        // 199.
        if (site.groundY() <= 64 || site.groundY() >= 200)
            return false;
        if (SafeGen.blockedByCityOrRoad(level, ox, oz))
            return false;
        // The genome depends only on origin, zone, site and tier, and all of them come from
        // coordinates. Each chunk therefore rebuilds the same tree and writes only its own part.
        RelictGenome g = RelictGenome.at(ox, oz, zone, site, tier);
        return growAt(level, chunkX, chunkZ, mp, g, site, esr, ox, oz);
    }

    /** Grow a fixed genome at (ox, oz), clipped to the given chunk. */
    public static boolean growAt(WorldGenLevel level, int chunkX, int chunkZ, BlockPos.MutableBlockPos mp,
            RelictGenome g, RelictGenome.Site site, int radius, int ox, int oz) {
        Build b = new Build(level, chunkX, chunkZ, mp, g, site, radius, site.groundY(), ox, oz);
        RelictRecipe.Recipe rec = RelictRecipe.of(g.zone(), g.variant());
        b.stem = RelictPalette.dress(rec.stem());
        b.skel = RelictPalette.dress(rec.skel());
        b.frond = RelictPalette.dress(rec.frond());
        b.accent = RelictPalette.dress(rec.accent());
        b.glow = RelictPalette.glow(g.variant());
        if (g.life() == RelictGenome.Life.FALLEN) {
            buildFallen(b);
            return b.placed > 0;
        }
        roots(b);
        if (g.trunkForm() == RelictRecipe.Trunk.TUBE)
            buildTube(b);
        else
            buildBranching(b);
        // Carving runs after the trunk and arms because ball() fills air only. A hollow cut
        // earlier would be filled again by later stem spheres; carving last with ballForce
        // overwrites them.
        if (b.hollowSpine != null)
            carveHollow(b, b.hollowSpine, g.baseThickness()); // hollow + entrance + pod floor
        else if (g.tier() == RelictGenome.Tier.GIANT && !b.dead)
            // living GIANT trees get a pod set into the trunk a quarter of the way up
            WorldSlice.set(level, chunkX, chunkZ, mp, ox, site.groundY() + Math.max(3, g.blocksTall() / 4), oz,
                    RelictPalette.pod(g.variant()), false);
        return b.placed > 0;
    }

    // ===== Tube form =====

    /** Stack of hollow rings widening upward; snags are shortened with a ragged top. */
    private static void buildTube(Build b) {
        RelictGenome g = b.g;
        int tall = g.blocksTall();
        if (b.dead)
            tall = Math.max(6, (int) (tall * (0.45 + 0.35 * RelictGenome.h01(1397637456L, b.cx, b.cz, 1))));
        double[] lean = lean(b);
        double[][] spine = spine(b, b.cx, b.groundY - 3, b.cz, tall + 3, lean[0], lean[1]);
        double th = g.baseThickness();
        if (!b.dead && g.glow() > 0) { // a single lit ring near the base
            double[] pt = spine[1];
            ring(b, pt[0], pt[1], pt[2], th * 0.85, th * 0.85 - 1.2, b.glow, -1);
        }
        for (int i = 0; i < spine.length; i++) {
            double[] pt = spine[i];
            double t = i / (double) (spine.length - 1);
            double r = b.dead ? th * 0.85 : th * (0.85 + 0.55 * t * t);
            boolean ragged = b.dead && i >= spine.length - 4;
            ring(b, pt[0], pt[1], pt[2], r, Math.max(1.0, r - 1.6), b.stem, ragged ? i : -1);
        }
        if (b.dead)
            return;
        if (g.crownForm() == RelictRecipe.Crown.RING) {
            double[] top = spine[spine.length - 1];
            ring(b, top[0], top[1] + 1, top[2], th * 1.7, th * 1.7 - 1.8, b.frond, -1);
        }
    }

    // ===== Branching forms =====

    private static void buildBranching(Build b) {
        RelictGenome g = b.g;
        int tall = g.blocksTall();
        if (b.dead)
            tall = Math.max(6, (int) (tall * (0.55 + 0.3 * RelictGenome.h01(1397637456L, b.cx, b.cz, 1))));
        int trunkLen = Math.max(2, (int) (tall * g.trunk()));

        if (g.trunkForm() == RelictRecipe.Trunk.CLUMP) {
            buildClump(b, tall, trunkLen);
            return;
        }
        double[] lean = lean(b);
        double[][] spine = spine(b, b.cx, b.groundY - 3, b.cz, trunkLen + 3, lean[0], lean[1]);

        boolean dna = g.trunkForm() == RelictRecipe.Trunk.DNA && g.tier() != RelictGenome.Tier.UNDER;
        drawSpine(b, spine, g.baseThickness(), dna);
        if (g.hollow() && !dna)
            b.hollowSpine = spine; // carved after the arms

        double[] top = spine[spine.length - 1];
        if (b.dead)
            splinters(b, top[0], top[1], top[2], g.baseThickness() * 0.55, 0);

        if (g.branchForm() == RelictRecipe.Branch.NONE) { // single crown on the trunk top
            if (!b.dead)
                crownAt(b, top[0], top[1], top[2], 0);
            return;
        }
        branchAlong(b, spine, tall, trunkLen, g.nodes(), g.baseThickness() * 0.55, 0);
    }

    /** Multi-stem clump: 3..5 stems fanning out from the base, each growing up. */
    private static void buildClump(Build b, int tall, int trunkLen) {
        RelictGenome g = b.g;
        double th = g.baseThickness();
        int n = 3 + (int) (RelictGenome.h01(1129076045L, b.cx, b.cz, 1) * 3); // 3..5
        double phase = RelictGenome.h01(1129076045L, b.cx, b.cz, 2) * Math.PI * 2;
        for (int k = 0; k < n; k++) {
            double a = phase + k * (Math.PI * 2 / n)
                    + (RelictGenome.h01(1129076045L, b.cx, b.cz, 10 + k) - 0.5) * 0.6;
            double off = th * 0.7;
            double bx = b.cx + Math.cos(a) * off, bz = b.cz + Math.sin(a) * off;
            int len = (int) (trunkLen * (0.7 + 0.3 * RelictGenome.h01(1129076045L, b.cx, b.cz, 20 + k)))
                    + 3;
            double amt = 0.28 + 0.22 * RelictGenome.h01(1129076045L, b.cx, b.cz, 30 + k);
            double[][] sp = spine(b, bx, b.groundY - 3, bz, len, a, amt);
            drawSpine(b, sp, th * 0.55, false);
            double[] top = sp[sp.length - 1];
            if (b.dead)
                splinters(b, top[0], top[1], top[2], th * 0.3, k);
            if (g.branchForm() == RelictRecipe.Branch.NONE) {
                if (!b.dead)
                    crownAt(b, top[0], top[1], top[2], k);
            } else
                branchAlong(b, sp, tall, len - 3, Math.max(1, g.nodes() / 2 + 1), th * 0.35, k * 17);
        }
    }

    /**
     * Place branching nodes up the spine, each shooting arms per branchForm.
     *   FLAG   — two arms streaming with the wind.
     *   SPIRAL — one or two arms per node, golden-angle azimuths.
     *   others — {@code symmetry} arms spread evenly around the node.
     * WEEP arms are at least 1.5× the node's height above ground.
     */
    private static void branchAlong(Build b, double[][] spine, int tall, int trunkLen, int nodes, double armThick,
            int salt0) {
        RelictGenome g = b.g;
        double GOLDEN = Math.toRadians(137.507);
        double phase = RelictGenome.h01(1346912595L, b.cx, b.cz, 1 + salt0) * Math.PI * 2;
        // The wind bearing comes from a 700-block noise, so neighbouring FLAG trees stream in
        // nearly the same direction.
        double windAz = KenshiBiomeComputer.fbm(1464421956L, b.cx / 700.0, b.cz / 700.0, 2) * Math.PI;
        int order = b.dead ? Math.max(1, g.order() - 1) : g.order();
        nodes = Math.max(1, nodes);
        int armIdx = salt0;
        for (int n = 0; n < nodes; n++) {
            // nodes sit on the upper 65% of the spine
            double frac = 0.35 + 0.65 * (nodes == 1 ? 1.0 : (double) n / (nodes - 1));
            double[] node = spine[Math.min(spine.length - 1, (int) (frac * (spine.length - 1)))];

            // how many arms fan out here depends on branch form
            int armsHere = switch (g.branchForm()) {
            case FLAG: yield 2;
            case SPIRAL: yield 1 + (int) (RelictGenome.h01(4280909L, b.cx, b.cz, n + salt0) * 2);
            default: yield Math.max(1, g.symmetry());
            };
            // tilt is measured from +Y; lower nodes tilt further out than higher ones
            double tiltDeg = (15 + g.tilt() * 70) * (1.25 - 0.5 * frac)
                    + (RelictGenome.h01(5523788L, b.cx, b.cz, n + salt0) - 0.5) * 18;
            double tilt = Math.toRadians(Math.max(8, Math.min(88, tiltDeg)));
            // arms shorten toward the top
            int armLen = Math.max(3, (int) ((tall - trunkLen) * (0.45 + g.ratio() * 0.55) * (1.15 - 0.45 * frac)));
            if (g.branchForm() == RelictRecipe.Branch.WEEP)
                armLen = Math.max(armLen, (int) ((node[1] - b.groundY) * 1.5)); // long pendant whips
            if (b.dead)
                armLen = Math.max(2, (int) (armLen * 0.55));
            for (int k = 0; k < armsHere; k++) {
                // A broken arm still advances armIdx, so the arms that remain keep the angles and
                // salts they would have had on a living tree.
                if (b.dead && RelictGenome.h01(1280267092L, b.cx, b.cz, armIdx) < 0.35) {
                    armIdx++;
                    continue; // broken-off arm
                }
                double a = switch (g.branchForm()) {
                case FLAG -> windAz + (k - 0.5) * 0.5; // streaming in the wind
                // armIdx keeps counting across nodes, and across clump stems through salt0, so the
                // golden-angle sequence never restarts.
                case SPIRAL -> phase + armIdx * GOLDEN; // golden-angle plume
                default -> phase + k * (Math.PI * 2 / Math.max(1, armsHere)) + n * 0.4;
                };
                // The components form a unit vector: sin(tilt) splits between x and z by azimuth,
                // and cos(tilt) is the upward part.
                arm(b, node[0], node[1], node[2], Math.cos(a) * Math.sin(tilt), Math.cos(tilt), Math.sin(a) * Math.sin(tilt),
                        armLen, armThick, order, armIdx);
                armIdx++;
            }
        }
    }

    // ===== Fallen form =====

    private static void buildFallen(Build b) {
        RelictGenome g = b.g;
        double th = g.baseThickness() * 0.85;
        // bearing: downhill on steep ground, else random
        double az = b.site.steep() ? b.site.downhillAz()
                : RelictGenome.h01(1178684492L, b.cx, b.cz, 1) * Math.PI * 2;
        double dx = Math.cos(az), dz = Math.sin(az);
        // The length is at least 8 even when radius - 2 is smaller. Example: blocksTall 40 with a
        // hash of 0.5 gives 23, capped to 18 for radius 20.
        int len = (int) Math.max(8, Math.min(b.radius - 2,
                g.blocksTall() * (0.45 + 0.25 * RelictGenome.h01(1178684492L, b.cx, b.cz, 2))));

        // dig out a pit behind the butt, then stand the root plate up across the bearing
        ballForce(b, b.cx - dx * th * 1.8, b.groundY - 0.5, b.cz - dz * th * 1.8, th * 1.2,
                Blocks.f_50016_.m_49966_(), 0, 1, 0, false);
        rootPlate(b, b.cx - dx * th * 0.5, b.groundY + th * 0.9, b.cz - dz * th * 0.5, dx, dz, th * 2.2);
        // lying trunk, tapering and following the ground; moss on damp flora
        boolean mossy = g.flora() == RelictGenome.Flora.MIRE || g.flora() == RelictGenome.Flora.PLAIN
                || g.flora() == RelictGenome.Flora.REEF;
        double y = b.groundY + th * 0.6, px = b.cx, pz = b.cz;
        for (int s = 0; s <= len; s++) {
            px = b.cx + dx * s;
            pz = b.cz + dz * s;
            double t = s / (double) len;
            double r = Math.max(0.8, th * (1.0 - 0.5 * t));
            // floor rather than (int), so negative coordinates probe the column the point lies in.
            int ground = terrain().surfaceHeightAt((int) Math.floor(px), (int) Math.floor(pz));
            // The trunk may rise any amount to clear higher ground; only the drop per step is
            // limited.
            y = Math.max(ground + r * 0.55, y - 0.8); // sink at most 0.8 per step, never into the ground
            ball(b, px, y, pz, r, b.stem, dx, 0, dz);
            if (mossy && s % 3 == 1 && RelictGenome.h01(1297044307L, b.cx, b.cz, s) < 0.55)
                blob(b, px, y + r * 0.8, pz, Math.max(1.2, r * 0.6), 0.8, b.frond, s);
            if (s > 2 && s < len - 2 && RelictGenome.h01(1398035778L, b.cx, b.cz, s) < 0.14) {
                double a2 = RelictGenome.h01(1398035778L, b.cx, b.cz, s + 500) * Math.PI * 2;
                stub(b, px, y + r * 0.5, pz, Math.cos(a2) * 0.6, 0.8, Math.sin(a2) * 0.6,
                        2 + (int) (RelictGenome.h01(1398035778L, b.cx, b.cz, s + 900) * 4), Math.max(0.7, r * 0.45));
            }
        }
        // splintered tip
        splinters(b, px, y, pz, Math.max(0.7, th * 0.4), 3);
    }

    /**
     * Upright root plate at a fallen trunk's butt: a disc standing across the bearing, with a
     * speckled soil core and seven radial skeleton spokes around it.
     *
     * @param R disc radius in blocks
     */
    private static void rootPlate(Build b, double cx, double cy, double cz, double dx, double dz, double R) {
        // Counted before the chunk test, for the same reason as ballForce.
        b.virtual += WorldSlice.ballVolume(R) / 4;
        int ri = (int) Math.ceil(R);
        if (!WorldSlice.touches(b.chunkX, b.chunkZ, (int) Math.floor(cx), (int) Math.floor(cz), ri + 1))
            return;
        // The disc lies in the vertical plane across the bearing: i runs along (ux, uz) and j runs
        // up.
        double ux = -dz, uz = dx; // across
        int spokes = 7;
        double ph = RelictGenome.h01(1347174740L, b.cx, b.cz, 1) * Math.PI * 2;
        BlockState soil = Blocks.f_152549_.m_49966_();
        for (int i = -ri; i <= ri; i++)
            for (int j = -ri; j <= ri; j++) {
                double d = Math.sqrt(i * i + j * j);
                if (d > R)
                    continue;
                boolean core = d < R * 0.55;
                if (!core) {
                    double ang = Math.atan2(j, i) - ph;
                    // |sin(3.5 × ang)| is zero every 2π/7, so cells within 0.22 of zero form seven
                    // narrow spokes.
                    double m = Math.abs(Math.sin(ang * spokes / 2.0));
                    if (m > 0.22)
                        continue; // between spokes
                } else if (RelictGenome.h01(1347174740L, (int) cx + i, (int) cz + j, 7) > 1.15 - d / R)
                    continue; // speckled holes, more toward the core's edge
                int bx = (int) Math.floor(cx + ux * i), by = (int) Math.floor(cy + j), bz = (int) Math.floor(cz + uz * i);
                if (WorldSlice.set(b.level, b.chunkX, b.chunkZ, b.mp, bx, by, bz, core ? soil : b.skel, true))
                    b.placed++;
            }
    }

    // ===== Shared growth helpers =====

    /** Short tapering stub pushed out from a point (splinters / broken limbs). */
    private static void stub(Build b, double x, double y, double z, double dx, double dy, double dz, int len,
            double r) {
        // Callers must pass a nonzero direction; every call in this class has a positive y part.
        double n = Math.sqrt(dx * dx + dy * dy + dz * dz);
        dx /= n;
        dy /= n;
        dz /= n;
        for (int i = 0; i < len; i++) {
            x += dx;
            y += dy;
            z += dz;
            ball(b, x, y, z, Math.max(0.6, r * (1.0 - 0.6 * i / len)), b.skel, dx, dy, dz);
        }
    }

    /** Snapped end: 3..4 splinter stubs jutting up at random angles. */
    private static void splinters(Build b, double x, double y, double z, double r, int salt) {
        // Gives 3 or 4 stubs; tilts in the next lines lie 8 to 38° from vertical.
        int n = 3 + (int) (RelictGenome.h01(1397771342L, b.cx, b.cz, salt) * 2);
        for (int i = 0; i < n; i++) {
            double a = RelictGenome.h01(1397771342L, b.cx, b.cz, salt * 13 + i) * Math.PI * 2;
            double tilt = Math.toRadians(8 + RelictGenome.h01(1397771343L, b.cx, b.cz, salt * 13 + i) * 30);
            stub(b, x, y, z, Math.cos(a) * Math.sin(tilt), Math.cos(tilt), Math.sin(a) * Math.sin(tilt),
                    2 + (int) (RelictGenome.h01(1397771344L, b.cx, b.cz, salt * 13 + i) * 3), Math.max(0.6, r * 0.6));
        }
    }

    /**
     * Hollow the lower part of a branching trunk, cut an entrance at its base and set a pod on the
     * floor, plus a glow block near the top of the hollow if the genome glows.
     */
    private static void carveHollow(Build b, double[][] spine, double thick) {
        BlockState air = Blocks.f_50016_.m_49966_();
        // Example: thick 4 with 20 spine points gives min(9.6, 7.65) = 7.65, so the hollow is 7
        // high; it is never under 5.
        int hH = (int) Math.max(5, Math.min(thick * 2.4, (spine.length - 3) * 0.45)); // hollow height (capped)
        for (int i = 0; i < spine.length; i++) {
            double[] p = spine[i];
            if (p[1] < b.groundY)
                continue; // skip buried roots
            if (p[1] > b.groundY + hH)
                break; // only carve the lower trunk
            double t = i / (double) (spine.length - 1);
            // Uses the same t and trunkR as drawSpine, so the hollow follows the wall as it was
            // painted.
            double r = trunkR(b, thick, t);
            double rIn = r - Math.max(1.3, r * 0.28); // wall at least 1.3 thick
            // narrow the hollow over its top 30% so it closes off
            double k = (p[1] - b.groundY) / hH;
            if (k > 0.7)
                rIn *= Math.sqrt(Math.max(0, (1 - k) / 0.3));
            if (rIn < 1.2)
                continue;
            ballForce(b, p[0], p[1], p[2], rIn, air, 0, 1, 0, false);
        }
        // entrance: a 2-wide, 3-tall cut from the centre out through the wall, facing downhill on steep ground
        double ea = b.site.steep() ? b.site.downhillAz()
                : RelictGenome.h01(1162761298L, b.cx, b.cz, 1) * Math.PI * 2;
        double ex = Math.cos(ea), ez = Math.sin(ea);
        double r0 = trunkR(b, thick, 0) + 1.5;
        // The cut runs from the centre to 1.5 past the base radius so it fully breaks the wall. w
        // offsets sideways along (-ez, ex) for the second column.
        for (double d = 0; d <= r0; d += 0.5)
            for (int w = 0; w <= 1; w++)
                for (int yy = 0; yy < 3; yy++) {
                    int bx = (int) Math.floor(b.cx + ex * d - ez * w), bz = (int) Math.floor(b.cz + ez * d + ex * w);
                    WorldSlice.set(b.level, b.chunkX, b.chunkZ, b.mp, bx, b.groundY + yy, bz, air, false);
                }
        WorldSlice.set(b.level, b.chunkX, b.chunkZ, b.mp, b.cx, b.groundY, b.cz, RelictPalette.pod(b.g.variant()),
                false); // pod floor
        if (b.g.glow() > 0)
            WorldSlice.set(b.level, b.chunkX, b.chunkZ, b.mp, b.cx, b.groundY + hH - 2, b.cz, b.glow, false);
    }

    /**
     * Root flare at the base: 3..6 roots fanning out radially, each bending downward, kept at or
     * below the terrain surface and tapering toward the tip; parts below ground level use SKEL and
     * may replace terrain.
     */
    private static void roots(Build b) {
        RelictGenome g = b.g;
        int n = 3 + (int) (RelictGenome.h01(1380929364L, b.cx, b.cz, 1) * 4); // 3..6
        double th = g.baseThickness();
        // length scales with girth, limited by the radius
        int len = (int) Math.max(4, Math.min(b.radius * 0.7, th * 3.5));
        double phase = RelictGenome.h01(1380929365L, b.cx, b.cz, 2) * Math.PI * 2;
        for (int i = 0; i < n; i++) {
            double a = phase + i * (Math.PI * 2 / n) + (RelictGenome.h01(1380929366L, b.cx, b.cz, i) - 0.5) * 0.7;
            double x = b.cx, y = b.groundY + Math.max(1, th * 0.6), z = b.cz;
            double dx = Math.cos(a), dz = Math.sin(a), dy = 0.15;
            for (int k = 0; k < len; k++) {
                // With aggression 0 the root starts at dy 0.15 and tips downward from the second
                // step (0.04, then -0.07, and so on).
                dy -= 0.11 + g.aggression() * 0.05; // bend down harder on aggressive trees
                double m = Math.sqrt(dx * dx + dy * dy + dz * dz);
                x += dx / m;
                y += dy / m;
                z += dz / m;
                int here = terrain().surfaceHeightAt((int) Math.floor(x), (int) Math.floor(z));
                if (y > here)
                    y = here; // never rise above the ground
                // Stops a root that has sunk 18 below the base.
                if (y < b.groundY - 18)
                    break;
                double r = Math.max(0.7, th * 0.75 * (1.0 - 0.7 * k / len));
                // below ground level the root replaces terrain
                ballForce(b, x, y, z, r, y < b.groundY ? b.skel : b.stem, dx, dy, dz, y >= b.groundY);
            }
        }
    }

    /**
     * March a spine from a start position: one point per block step, each {x, y, z, dx, dy, dz}.
     * The direction eases toward the lean, which grows along the spine and spins with twist.
     */
    private static double[][] spine(Build b, double x, double y, double z, int len, double leanAz, double leanAmt) {
        RelictGenome g = b.g;
        double dx = 0, dy = 1, dz = 0;
        // At least two points, so t never divides by zero.
        double[][] out = new double[Math.max(2, len)][];
        for (int i = 0; i < out.length; i++) {
            double t = i / (double) (out.length - 1);
            double lean = leanAmt * t;
            // The direction moves 18% toward the lean each step while dy stays 1. The tilt
            // therefore stays within about atan(leanAmt) of vertical: 0.5 gives about 27°.
            dx += (Math.cos(leanAz) * lean - dx) * 0.18;
            dz += (Math.sin(leanAz) * lean - dz) * 0.18;
            leanAz += g.twist() * 0.16; // twist spins the lean direction
            double n = Math.sqrt(dx * dx + dy * dy + dz * dz);
            out[i] = new double[] { x, y, z, dx / n, dy / n, dz / n };
            x += dx / n;
            y += dy / n;
            z += dz / n;
        }
        return out;
    }

    /** Trunk lean {azimuth, amount} by form; steep ground turns it downhill (except tubes). */
    private static double[] lean(Build b) {
        RelictGenome g = b.g;
        double leanAz = RelictGenome.h01(1279607118L, b.cx, b.cz, 1) * Math.PI * 2, leanAmt = switch (g
                .trunkForm()) {
            case LEAN -> 0.5; // hard diagonal
            case STUB -> 0.6; // heavy, leaning body
            case HELIX, DNA, CLUMP -> 0.22; // gentle
            case COLUMN, TUBE, BOTTLE -> 0.05; // upright
        };
        leanAmt *= 0.5 + RelictGenome.h01(1279607119L, b.cx, b.cz, 2); // per-tree variance
        // on steep ground the trunk leans downhill, harder the steeper it is
        if (b.site.steep() && g.trunkForm() != RelictRecipe.Trunk.TUBE) {
            leanAz = b.site.downhillAz();
            // The lean ramps from 0.25 at slope 6 to 0.55 at slope 20 and above. Example: slope 13
            // gives 0.4, unless the form's own lean is larger.
            leanAmt = Math.max(leanAmt, 0.25 + 0.3 * Math.min(1.0, (b.site.slope() - 6) / 14.0));
        }
        return new double[] { leanAz, leanAmt };
    }

    /** Paint a spine as spheres; DNA trunks get a double helix with rungs. */
    private static void drawSpine(Build b, double[][] spine, double thick, boolean dna) {
        for (int i = 0; i < spine.length; i++) {
            double[] p = spine[i];
            double t = i / (double) (spine.length - 1);
            double r = trunkR(b, thick, t);
            if (!dna) {
                ball(b, p[0], p[1], p[2], r, b.stem, p[3], p[4], p[5]);
            } else {
                // two opposite strands + a skel rung every fourth row
                double a = i * 0.42, off = r * 1.5;
                double ax = Math.cos(a) * off, az = Math.sin(a) * off;
                ball(b, p[0] + ax, p[1], p[2] + az, r * 0.55, b.stem, p[3], p[4], p[5]);
                ball(b, p[0] - ax, p[1], p[2] - az, r * 0.55, b.stem, p[3], p[4], p[5]);
                if (i % 4 == 0) // skel rung bridging the strands
                    for (double s = -1; s <= 1; s += 0.34)
                        ball(b, p[0] + ax * s, p[1], p[2] + az * s, r * 0.35, b.skel, 1, 0, 0);
            }
        }
    }

    /** Trunk radius along its length — BOTTLE swells around a third of the way up. */
    private static double trunkR(Build b, double thick, double t) {
        if (b.g.trunkForm() == RelictRecipe.Trunk.BOTTLE) {
            // The belly peaks at t = 0.32. There the radius is about 1.85 × 0.9 ≈ 1.67 × thick; a
            // plain trunk tapers to 0.55 × thick at its top. Neither goes under 0.7.
            double belly = Math.exp(-Math.pow((t - 0.32) / 0.24, 2));
            return Math.max(0.7, thick * (0.7 + 1.15 * belly) * (1.0 - 0.3 * t));
        }
        return Math.max(0.7, thick * (1.0 - 0.45 * t));
    }

    /**
     * Recursive arm: a segment, then either a terminal (order 1) or a two-way fork into arms of
     * order - 1 with length × ratio and thickness × 0.66.
     */
    private static void arm(Build b, double x, double y, double z, double dx, double dy, double dz, int len,
            double thick, int order, int salt) {
        if (order <= 0 || len < 1 || b.over())
            return;
        double[] end = segment(b, x, y, z, dx, dy, dz, len, thick);
        if (end == null)
            return;
        if (order == 1) {
            terminal(b, end[0], end[1], end[2], salt);
            return;
        }
        double split = Math.toRadians(12 + b.g.splitAngle() * 45);
        double[] pp = perp(dx, dy, dz);
        // Each order doubles the forks. Order 3 draws 1 + 2 + 4 segments and 4 terminals, and
        // lengths shrink by ratio per level, never under 1.
        for (int s = -1; s <= 1; s += 2) {
            double c = Math.cos(split), sn = Math.sin(split) * s;
            arm(b, end[0], end[1], end[2], dx * c + pp[0] * sn, dy * c + pp[1] * sn, dz * c + pp[2] * sn,
                    Math.max(1, (int) (len * b.g.ratio())), thick * 0.66, order - 1, salt * 31 + s);
        }
    }

    /**
     * Grow one segment along a direction, bending by curve and twist, tapering by aggression.
     * Returns the end point, stopping early once it leaves the tree's radius; null = zero direction.
     */
    private static double[] segment(Build b, double x, double y, double z, double dx, double dy, double dz, int len,
            double thick) {
        double n = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (n < 1e-6)
            return null;
        dx /= n;
        dy /= n;
        dz /= n;
        RelictGenome g = b.g;
        double px = x, py = y, pz = z;
        for (int i = 1; i <= len && !b.over(); i++) {
            // Curve adds to dy more strongly toward the segment's end, from 0.4 to 1.4 times 0.085
            // × curve.
            dy += g.curve() * 0.085 * (0.4 + i / (double) len);
            double w = g.twist() * 0.10; // small twist drift
            double nx = dx * Math.cos(w) - dz * Math.sin(w);
            // Rotates the direction about the vertical axis by twist × 0.10 radians each step.
            dz = dx * Math.sin(w) + dz * Math.cos(w);
            dx = nx;
            double m = Math.sqrt(dx * dx + dy * dy + dz * dz);
            dx /= m;
            dy /= m;
            dz /= m;
            px += dx;
            py += dy;
            pz += dz;
            // Bounces a downward arm: it is pinned one below ground and continues mostly level.
            if (py < b.groundY - 1) { // don't dig below the ground; turn back up
                py = b.groundY - 1;
                dy = Math.abs(dy) * 0.2;
            }
            if (Math.hypot(px - b.cx, pz - b.cz) > b.radius) // stop past the tree's radius
                return new double[] { px, py, pz };
            // Tapers toward thick × (0.65 - 0.55 × aggression) at the end; aggression 1 gives 0.1
            // × thick. The floor is 0.6.
            double r = Math.max(0.6, thick * (1.0 - (0.35 + g.aggression() * 0.55) * i / len));
            // snags are all skel; mineral-rich trees switch to skel on the outer half of each segment
            BlockState mat = (b.dead || (g.mineral() > 0.6 && i > len / 2)) ? b.skel : b.stem;
            ball(b, px, py, pz, r, mat, dx, dy, dz);
        }
        return new double[] { px, py, pz };
    }

    /** Arm tip: crown plus an occasional glow blob; snags stay bare. */
    private static void terminal(Build b, double x, double y, double z, int salt) {
        if (b.dead)
            return;
        crownAt(b, x, y, z, salt);
        if (b.g.glow() > 0 && RelictGenome.h01(4672599L, (int) x, (int) z, salt) > 0.6)
            blob(b, x, y, z, 1.2, 1.2, b.glow, salt + 7);
    }

    /** Crown at an arm tip or stem top, shaped by crownForm and sized by the crown trait and radius. */
    private static void crownAt(Build b, double x, double y, double z, int salt) {
        RelictGenome g = b.g;
        // CAGE and SPIKES crowns are drawn even when the crown trait is near zero.
        if (g.crown() <= 0.05 && g.crownForm() != RelictRecipe.Crown.CAGE && g.crownForm() != RelictRecipe.Crown.SPIKES)
            return;
        // Example: blocksTall 40 with crown 0.5 gives 40 × 0.11 × 0.9 ≈ 3.96, then capped to 0.75
        // of the tree radius but never under 2.
        double r = Math.max(1.5, g.blocksTall() * 0.11 * (0.4 + g.crown()));
        r = Math.min(r, Math.max(2, b.radius * 0.75)); // keep the crown inside the tree radius
        switch (g.crownForm()) {
        case BLOB -> blob(b, x, y, z, r, r * 0.85, b.frond, salt);
        case DROOP -> { // a body with strands hanging down
            blob(b, x, y, z, r * 0.8, r * 0.5, b.frond, salt);
            int strands = 2 + (int) (g.crown() * 4);
            for (int i = 0; i < strands; i++) {
                double a = RelictGenome.h01(17490L, (int) x, (int) z, salt * 7 + i) * Math.PI * 2;
                double px = x + Math.cos(a) * r * 0.6, pz = z + Math.sin(a) * r * 0.6;
                int len = (int) (r * (1.2 + g.crown() * 2.0));
                // Strands stop above groundY so they never reach the ground.
                for (int k = 0; k < len && y - k > b.groundY; k++)
                    ball(b, px, y - k, pz, 0.7, b.frond, 0, 1, 0);
            }
        }
        case RING -> ring(b, x, y, z, r, Math.max(1, r - 1.5), b.frond, -1); // flat ring
        case SPIKES -> { // radiating spike segments, more numerous and more splayed with aggression
            int n = 3 + (int) (g.aggression() * 5);
            for (int i = 0; i < n; i++) {
                double a = i * Math.PI * 2 / n;
                double t = Math.toRadians(20 + g.aggression() * 55);
                segment(b, x, y, z, Math.cos(a) * Math.sin(t), Math.cos(t), Math.sin(a) * Math.sin(t),
                        (int) (r * 1.6), 1.1);
            }
        }
        case CAGE -> cage(b, x, y + r * 0.4, z, r * 1.1); // lattice sphere raised above the tip
        case UMBRELLA -> { // wide flat disc, sometimes topped with an accent cap
            blob(b, x, y + 0.5, z, r * 1.35, Math.max(1.1, r * 0.28), b.frond, salt);
            if (b.accent != null && RelictGenome.h01(21837L, (int) x, (int) z, salt) > 0.7)
                blob(b, x, y + 0.8, z, r * 0.4, 0.8, b.accent, salt + 3);
        }
        case TUFT -> { // radiating blades drooping toward their tips
            int n = 5 + (int) (g.crown() * 4);
            double len = Math.max(2, r * 0.9);
            for (int i = 0; i < n; i++) {
                double a = i * Math.PI * 2 / n + RelictGenome.h01(21574L, (int) x, (int) z, salt + i) * 0.6;
                double t = Math.toRadians(25 + 50 * RelictGenome.h01(21575L, (int) x, (int) z, salt * 3 + i));
                double dx = Math.cos(a) * Math.sin(t), dy = Math.cos(t), dz = Math.sin(a) * Math.sin(t);
                for (int k = 1; k <= len; k++) {
                    double droop = k / len;
                    ball(b, x + dx * k, y + dy * k - droop * droop * 1.2, z + dz * k, 0.6, b.frond, dx, dy, dz);
                }
            }
        }
        case PODS -> { // pods hanging from short stalks
            blob(b, x, y, z, r * 0.6, r * 0.45, b.frond, salt); // small attachment node
            int n = 2 + (int) (RelictGenome.h01(20548L, (int) x, (int) z, salt) * 3);
            BlockState pod = b.accent != null ? b.accent : b.skel;
            for (int i = 0; i < n; i++) {
                double a = i * Math.PI * 2 / n + RelictGenome.h01(20549L, (int) x, (int) z, salt + i);
                double px = x + Math.cos(a) * r * 0.5, pz = z + Math.sin(a) * r * 0.5;
                int hang = 1 + (int) (RelictGenome.h01(20550L, (int) x, (int) z, salt * 5 + i) * 3);
                // Stalks end above groundY + 2, and the pod is drawn only if it clears groundY +
                // 1.
                for (int k = 1; k <= hang && y - k > b.groundY + 2; k++)
                    ball(b, px, y - k, pz, 0.5, b.stem, 0, 1, 0); // stalk
                if (y - hang - 1.5 > b.groundY + 1)
                    blob(b, px, y - hang - 1.2, pz, 1.2, 1.5, pod, salt + 11 + i); // pod at the stalk's end
            }
        }
        case CAP -> { // flat cap over a frond layer
            blob(b, x, y + 1.0, z, r * 1.2, 0.9, b.skel, salt);  // cap
            blob(b, x, y, z, r * 0.75, 0.9, b.frond, salt + 5); // frond layer under the cap
        }
        default -> {
        }
        }
    }

    /** Lattice sphere: meridian ribs, horizontal ring bands and an optional glow core. */
    private static void cage(Build b, double cx, double cy, double cz, double R) {
        RelictGenome g = b.g;
        double th = Math.max(0.7, g.baseThickness() * 0.35);
        int meridians = 3 + Math.max(1, g.symmetry() / 2); // vertical ribs
        int parallels = 2 + (int) (g.aggression() * 3); // horizontal rings
        for (int m = 0; m < meridians; m++) {
            double az = m * Math.PI * 2 / meridians + g.twist() * 0.3;
            for (int s = 0; s <= 36; s++) {
                double a = -Math.PI / 2 + Math.PI * s / 36.0; // pole to pole
                double px = cx + Math.cos(a) * Math.cos(az) * R;
                double py = cy + Math.sin(a) * R;
                double pz = cz + Math.cos(a) * Math.sin(az) * R;
                ball(b, px, py, pz, th, s % 7 == 0 ? b.skel : b.stem, 1, 0, 0);
            }
        }
        for (int p = 1; p <= parallels; p++) {
            // Rings sit at evenly spaced latitudes that exclude the poles. Two parallels lie at
            // -30° and +30°.
            double lat = -Math.PI / 2 + Math.PI * p / (parallels + 1);
            double rr = Math.cos(lat) * R, yy = cy + Math.sin(lat) * R;
            for (int s = 0; s <= 44; s++) {
                double a = s * Math.PI * 2 / 44.0;
                ball(b, cx + Math.cos(a) * rr, yy, cz + Math.sin(a) * rr, th * 0.8, b.skel, 1, 0, 0);
            }
        }
        if (g.glow() > 0) // caged light
            ball(b, cx, cy, cz, th * 1.8, b.glow, 0, 1, 0);
    }

    // ===== Primitives (WorldSlice-clipped volume painters) =====

    /**
     * Flat one-block-thick annulus between rIn and rOut, air-only.
     * {@code ragged} >= 0 punches pseudo-random holes; -1 = solid ring.
     */
    private static void ring(Build b, double x, double y, double z, double rOut, double rIn, BlockState st,
            int ragged) {
        b.virtual += WorldSlice.ballVolume(rOut) / 3;
        int ri = (int) Math.ceil(rOut);
        int fx = (int) Math.floor(x), fy = (int) Math.floor(y), fz = (int) Math.floor(z);
        if (!WorldSlice.touches(b.chunkX, b.chunkZ, fx, fz, ri))
            return;
        for (int ax = -ri; ax <= ri; ax++)
            for (int az = -ri; az <= ri; az++) {
                double d = Math.sqrt(ax * ax + az * az);
                if (d > rOut || d < rIn)
                    continue;
                // Roughly 45% of the ring's cells become holes. Callers pass the spine index, so
                // each ragged ring has its own pattern.
                if (ragged >= 0 && RelictGenome.h01(1380009799L, fx + ax, fz + az, ragged) < 0.45)
                    continue; // hole
                if (WorldSlice.set(b.level, b.chunkX, b.chunkZ, b.mp, fx + ax, fy, fz + az, st, true))
                    b.placed++;
            }
    }

    /** Sphere with axis blocks oriented along (dx,dy,dz); fills air only. */
    private static void ball(Build b, double x, double y, double z, double r, BlockState st, double dx, double dy,
            double dz) {
        ballForce(b, x, y, z, r, st, dx, dy, dz, true);
    }

    private static void ballForce(Build b, double x, double y, double z, double r, BlockState st, double dx, double dy,
            double dz, boolean onlyAir) {
        // Volume is counted before the chunk test, so every chunk that grows this tree sees the
        // same running total and over() stops growth at the same step everywhere. Counting only
        // blocks inside the chunk would cut one tree differently on each side of a chunk border.
        b.virtual += WorldSlice.ballVolume(r);
        int ri = (int) Math.ceil(r);
        int fx = (int) Math.floor(x), fy = (int) Math.floor(y), fz = (int) Math.floor(z);
        if (!WorldSlice.touches(b.chunkX, b.chunkZ, fx, fz, ri))
            return;
        BlockState oriented = oriented(st, dx, dy, dz);
        for (int ax = -ri; ax <= ri; ax++)
            for (int ay = -ri; ay <= ri; ay++)
                for (int az = -ri; az <= ri; az++) {
                    if (ax * ax + ay * ay + az * az > r * r)
                        continue;
                    int py = fy + ay;
                    // Writes are limited to heights 1 through 300.
                    if (py < 1 || py > 300)
                        continue;
                    if (WorldSlice.set(b.level, b.chunkX, b.chunkZ, b.mp, fx + ax, py, fz + az, oriented, onlyAir))
                        b.placed++;
                }
    }

    /**
     * Foliage ellipsoid (r wide, ry tall) broken up by a positional hash: cells toward the surface
     * are dropped more often, and rare frond cells become accent blocks.
     */
    private static void blob(Build b, double x, double y, double z, double r, double ry, BlockState st, int salt) {
        // The ellipsoid is counted as a sphere of the same volume. Example: r = 4 and ry = 2 count
        // as radius cbrt(32) ≈ 3.17.
        b.virtual += WorldSlice.ballVolume(Math.cbrt(r * r * ry));
        int rix = (int) Math.ceil(r), riy = (int) Math.ceil(ry);
        int fx = (int) Math.floor(x), fy = (int) Math.floor(y), fz = (int) Math.floor(z);
        if (!WorldSlice.touches(b.chunkX, b.chunkZ, fx, fz, rix))
            return;
        for (int ax = -rix; ax <= rix; ax++)
            for (int ay = -riy; ay <= riy; ay++)
                for (int az = -rix; az <= rix; az++) {
                    double d = (ax * ax + az * az) / (r * r) + (ay * ay) / (ry * ry);
                    if (d > 1.0)
                        continue;
                    double h = RelictGenome.h01(1112293937L, fx + ax, fz + az, ay + salt);
                    // Cells at the centre (d = 0) are always kept. At the surface (d = 1), a cell
                    // needs a hash of at least 0.8 to stay.
                    if (h < d * d * 0.8)
                        continue; // breakup: outer cells open up
                    int py = fy + ay;
                    if (py < 1 || py > 300)
                        continue;
                    // about 4.5% of frond cells become accent
                    BlockState use = (st == b.frond && h > 0.955 && b.accent != null) ? b.accent : st;
                    if (WorldSlice.set(b.level, b.chunkX, b.chunkZ, b.mp, fx + ax, py, fz + az, use, true))
                        b.placed++;
                }
    }

    /** A unit vector perpendicular to (dx,dy,dz). */
    private static double[] perp(double dx, double dy, double dz) {
        double ax, ay, az;
        // The helper axis is Y unless the direction is nearly vertical, then X. This keeps the
        // cross product away from zero for unit input.
        if (Math.abs(dy) < 0.9) {
            ax = 0;
            ay = 1;
            az = 0;
        } else {
            ax = 1;
            ay = 0;
            az = 0;
        }
        double px = dy * az - dz * ay, py = dz * ax - dx * az, pz = dx * ay - dy * ax, n = Math
                .sqrt(px * px + py * py + pz * pz);
        if (n < 1e-6)
            return new double[] { 1, 0, 0 };
        return new double[] { px / n, py / n, pz / n };
    }

    /** Orient an axis property to the dominant growth direction. */
    private static BlockState oriented(BlockState st, double dx, double dy, double dz) {
        if (!st.m_61138_(BlockStateProperties.f_61365_))
            return st;
        double ax = Math.abs(dx), ay = Math.abs(dy), az = Math.abs(dz);
        // On ties Y wins over X, and X over Z.
        Direction.Axis axis = (ay >= ax && ay >= az) ? Direction.Axis.Y
                : (ax >= az ? Direction.Axis.X : Direction.Axis.Z);
        return st.m_61124_(RotatedPillarBlock.f_55923_, axis);
    }

    /** Per-tree build state. */
    private static final class Build {
        final WorldGenLevel level;
        final int chunkX, chunkZ;
        final BlockPos.MutableBlockPos mp;
        final RelictGenome g;
        final RelictGenome.Site site;
        final int radius, groundY, cx, cz;
        final int budget;
        final boolean dead;
        BlockState stem, skel, frond, glow, accent;
        double[][] hollowSpine; // carved after the arms
        int placed = 0;
        /**
         * Grows the same way in every chunk, even where a chunk skips writing a shape, so over()
         * trips at the same point everywhere. The placed counter covers only this chunk.
         */
        int virtual = 0; // estimated volume of all painted shapes, inside this chunk or not

        Build(WorldGenLevel l, int chunkX, int chunkZ, BlockPos.MutableBlockPos mp, RelictGenome g,
                RelictGenome.Site site, int radius, int groundY, int cx, int cz) {
            this.level = l;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.mp = mp;
            this.g = g;
            this.site = site;
            this.dead = g.life() == RelictGenome.Life.SNAG;
            this.radius = radius;
            this.groundY = groundY;
            this.cx = cx;
            this.cz = cz;
            // Shared by every chunk that grows this genome, so the cut-off is identical across
            // them.
            this.budget = g.blockBudget();
        }

        boolean over() {
            return virtual >= budget;
        }
    }

    // ===== Zone tables =====

    /** Wetness by flora class of the zone. */
    static double wetnessOf(KenshiBiomeType zone) {
        // No default: adding a Flora constant fails to compile here until it gets a wetness.
        return switch (RelictGenome.floraOf(zone)) {
        case MIRE -> 0.9;
        case REEF -> 0.65;
        case PLAIN -> 0.4;
        case CRAG -> 0.25;
        case DUNE, BLIGHT -> 0.05;
        };
    }

    static double heatOf(KenshiBiomeType zone) {
        return switch (zone) {
        case GREAT_DESERT, SKIMSANDS, THE_BLACK_DESERT, GREY_DESERT, STENN_DESERT -> 0.9;
        case ASHLANDS, DEADLANDS -> 0.7;
        case NORTHERN_COAST, STORMGAP_COAST, GREYSHELF, ROYAL_VALLEY -> 0.25;
        default -> 0.5;
        };
    }

    /** Base density: flora class × tier × aridity of the zone. */
    private static double biomeBase(RelictGenome.Tier tier, KenshiBiomeType zone) {
        // Example: CRAG, MAIN, in a listed desert gives 0.22 × 0.65 × 0.45 ≈ 0.064.
        double base = switch (RelictGenome.floraOf(zone)) {
        case MIRE -> 1.00;
        case REEF -> 0.45;
        case PLAIN -> 0.55;
        case CRAG -> 0.22;
        case DUNE -> 0.12;
        case BLIGHT -> 0.10;
        };
        double byTier = switch (tier) {
        case UNDER -> 1.00;
        case MAIN -> 0.65;
        case GIANT -> 0.40;
        case TITAN -> 0.30; // rarest
        };
        // deserts are sparse, Shem sparser still
        double arid = switch (zone) {
        // This arid list also names PURPLE_SANDS and VAIN, which heatOf leaves at 0.5.
        case GREAT_DESERT, SKIMSANDS, THE_BLACK_DESERT, GREY_DESERT, STENN_DESERT, PURPLE_SANDS, VAIN -> 0.45;
        case SHEM -> 0.18;
        default -> 1.0;
        };
        return base * byTier * arid;
    }
}
