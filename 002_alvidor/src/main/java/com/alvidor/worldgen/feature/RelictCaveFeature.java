package com.alvidor.worldgen.feature;

import com.alvidor.entity.HumanEntity;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.factions.FactionId;
import com.alvidor.worldgen.KenshiBiomeType;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.WorldScale;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Relict grotto: a cave carved through the terrain along a {@link CavePath},
 * with walls lined by the zone's skeleton block, occasional glow and vein
 * outcrops, loot chests in its chambers, and guards around the deepest
 * chamber. Blocks are only written inside the current chunk.
 */
public class RelictCaveFeature extends Feature<NoneFeatureConfiguration> {

    private static final ResourceLocation LOOT = new ResourceLocation("alvidor", "chests/relict_grotto");

    private static volatile KenshiTerrainDensityFunction TERRAIN;
    /**
     * Two threads may each build a density function here; the volatile field makes any published
     * instance fully visible, and the last write wins.
     */
    private static KenshiTerrainDensityFunction terrain() {
        KenshiTerrainDensityFunction t = TERRAIN;
        if (t == null) TERRAIN = t = new KenshiTerrainDensityFunction(0L, WorldScale.ISLAND_SCALE);
        return t;
    }

    private static final int BRIDGE = 4;

    public RelictCaveFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.m_159774_();
        int chunkX = ctx.m_159777_().m_123341_() >> 4;
        int chunkZ = ctx.m_159777_().m_123343_() >> 4;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        int reach = 520; // search radius around this chunk for cave cells
        // Cells are 590 blocks wide, and floorDiv rounds toward minus infinity. For example,
        // chunkX 0 scans cells -1 (floorDiv(-520, 590)) through 0 (floorDiv(535, 590)).
        int c0x = Math.floorDiv(chunkX * 16 - reach, 590), c1x = Math.floorDiv(chunkX * 16 + 15 + reach, 590);
        int c0z = Math.floorDiv(chunkZ * 16 - reach, 590), c1z = Math.floorDiv(chunkZ * 16 + 15 + reach, 590);
        boolean any = false;
        for (int cx = c0x; cx <= c1x; cx++) for (int cz = c0z; cz <= c1z; cz++) {
            if (!CavePath.cellHasCave(cx, cz)) continue;
            int[] w = CavePath.cellMouth(cx, cz);
            // The non-short-circuit |= carves every cell even after one has already reported a
            // change.
            any |= carve(level, chunkX, chunkZ, mp, w[0], w[1]);
        }
        return any;
    }

    private boolean carve(WorldGenLevel level, int chunkX, int chunkZ, BlockPos.MutableBlockPos mp, int mx, int mz) {
        KenshiBiomeType zone = CavePath.zoneAt(mx, mz);
        if (zone.isSea()) return false;
        // Every chunk rebuilds the whole path from the mouth and carves only its own slice, so the
        // build must give the same path for the same mouth.
        List<CavePath.Node> path = CavePath.build(terrain(), mx, mz);
        if (path.isEmpty()) return false;
        // Palette seeds come from the mouth only, so every chunk of one cave picks the same
        // blocks.
        BlockState wall = RelictPalette.skeleton(zone, mx ^ mz);
        BlockState glow = RelictPalette.glow(mx + mz);
        BlockState vein = RelictPalette.frond(zone, mx * 31 + mz);
        int cx0 = chunkX << 4, cz0 = chunkZ << 4;

        // Pass 1: collect per-column [floor, roof] spans from every path node disc
        // that reaches this chunk. Open nodes are carved up to the surface; buried
        // nodes close with an arched roof.
        List<int[]>[] spans = new List[256]; // [floorY, roofY, openToSurface]
        boolean touched = false;
        for (CavePath.Node n : path) {
            int hw = n.halfWidth();
            if (!WorldSlice.touches(chunkX, chunkZ, n.x(), n.z(), hw + 2)) continue;
            // A blocked node adds no spans and does not count as touching this chunk.
            if (SafeGen.blockedByCityOrRoad(level, n.x(), n.z())) continue;
            touched = true;
            for (int dx = -hw; dx <= hw; dx++) for (int dz = -hw; dz <= hw; dz++) {
                int jx = n.x() + dx, jz = n.z() + dz;
                if ((jx >> 4) != chunkX || (jz >> 4) != chunkZ) continue;
                // This is the normalised distance from the node centre. With +0.5, rim cells stay
                // inside: for hw 4, (4,2) gives 4.47/4.5 and is kept, while (4,3) gives 5/4.5 and
                // is dropped.
                double k = Math.sqrt(dx * dx + dz * dz) / (hw + 0.5);
                if (k > 1) continue; // outside this node's disc
                int idx = (jz - cz0) << 4 | (jx - cx0);
                // Open node: bowl-shaped floor capped at the surface, carved up to the
                // surface. Buried node: bowl-shaped floor under an arched roof.
                int floor, roof; boolean openTo;
                if (n.open()) {
                    int surf = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, jx, jz) - 1;
                    // The floor rises with k squared toward the rim. For example, with arch 3 the
                    // rim floor is y+3, but it never goes above the surface.
                    floor = Math.min(surf, n.y() - 1 + (int) Math.round(k * k * (n.arch() + 1)));
                    roof = surf + 1; openTo = floor >= surf - 1;
                } else {
                    floor = n.y() - 1 + (int) Math.round(k * k * 2);
                    // The roof follows sqrt(1 - k*k): it is arch blocks above y at the centre and
                    // falls to y at the rim.
                    roof = n.y() + (int) Math.round(n.arch() * Math.sqrt(1 - k * k));
                    openTo = false;
                }
                if (spans[idx] == null) spans[idx] = new ArrayList<>(2);
                // The roof is at least floor+3, which keeps at least three blocks carved above the
                // floor.
                spans[idx].add(new int[] { floor, Math.max(roof, floor + 3), openTo ? 1 : 0 });
            }
        }
        if (!touched) return false; // no node reaches this chunk

        // Union overlapping spans, then carve solid columns — caves that meet merge
        // into one system with one floor and one roof.
        for (int i = 0; i < 256; i++) if (spans[i] != null) spans[i] = merge(spans[i]);
        for (int i = 0; i < 256; i++) {
            if (spans[i] == null) continue;
            int wx = cx0 + (i & 15), wz = cz0 + (i >> 4);
            for (int[] sp : spans[i]) {
                if (sp[2] == 0) { // line the floor with the wall block, rarely glow
                    // Two layers are lined, the floor block and the one below. The hash ignores y,
                    // so both layers get the same block.
                    for (int y = sp[0]; y >= sp[0] - 1; y--)
                        WorldSlice.set(level, chunkX, chunkZ, mp, wx, y, wz,
                            RelictGenome.h01(0x464C5252L, wx, wz, 0) < 0.03 ? glow : wall, false);
                }
                for (int y = sp[0] + 1; y <= sp[1]; y++)
                    WorldSlice.set(level, chunkX, chunkZ, mp, wx, y, wz, Blocks.f_50627_.m_49966_(), false);
            }
        }

        // Pass 2: scatter vein and glow blocks into the walls beside carved columns.
        for (int i = 0; i < 256; i++) {
            if (spans[i] == null) continue;
            int wx = cx0 + (i & 15), wz = cz0 + (i >> 4);
            // merge sorts by floor, so index 0 holds the lowest span.
            int[] lowest = spans[i].get(0); // lowest span after merging
            for (int d = 0; d < 4; d++) {
                int nx = wx + (d == 0 ? 1 : d == 1 ? -1 : 0), nz = wz + (d == 2 ? 1 : d == 3 ? -1 : 0);
                if ((nx >> 4) != chunkX || (nz >> 4) != chunkZ) continue;
                int ni = ((nz - cz0) << 4) | (nx - cx0);
                if (spans[ni] != null) continue; // only into uncarved columns
                double r = RelictGenome.h01(0x574C4C31L, nx, nz, d);
                if (r >= 0.09) continue;
                // The result lies between floor+1 and the roof. Max(1, …) avoids a zero modulus.
                // For example, r 0.05 gives 20, and with height 8 that is 20 % 8 = 4, so floor+5.
                int ry = lowest[0] + 1 + (int) (r * 400) % Math.max(1, lowest[1] - lowest[0]);
                WorldSlice.set(level, chunkX, chunkZ, mp, nx, ry, nz, r < 0.03 ? glow : vein, false);
            }
        }

        // Pass 3: chambers + endgame. Chambers are tunnel peaks (local max half-width).
        int lastChamber = -1;
        for (int i = 0; i < path.size(); i++) if (isHallPeak(path, i)) lastChamber = i;
        for (int i = 0; i < path.size(); i++) {
            CavePath.Node n = path.get(i);
            if (!isHallPeak(path, i)) continue;
            if (SafeGen.blockedByCityOrRoad(level, n.x(), n.z())) continue; // city'd chamber skips dressing
            boolean deepest = (i == lastChamber);
            // A non-deepest chamber gets one chest when its roll is at most 0.45; the deepest always gets 3.
            if (!deepest && RelictGenome.h01(0x43485354L, n.x(), n.z(), i) > 0.45) continue;
            int chests = deepest ? 3 : 1;
            for (int k = 0; k < chests; k++) {
                // The chests share one start angle and are spaced 2.1 radians apart.
                double ang = k * 2.1 + RelictGenome.h01(0x43485355L, n.x(), n.z(), i) * 6.28;
                // isHallPeak requires a half-width of at least 8, so the offset is always 3.
                int gx = n.x() + (int) (Math.cos(ang) * Math.min(3, n.halfWidth() - 2));
                int gz = n.z() + (int) (Math.sin(ang) * Math.min(3, n.halfWidth() - 2));
                if (!WorldSlice.inChunk(chunkX, chunkZ, gx, gz)) continue;
                int fl = floorUnder(spans[((gz - cz0) << 4) | (gx - cx0)], n.y()); // this chamber's own floor
                if (fl == Integer.MIN_VALUE) continue;
                // The salt i*7+k stays distinct per chest because k is below 3.
                chest(level, chunkX, chunkZ, mp, gx, fl + 1, gz, mx, mz, i * 7 + k);
            }
            if (deepest) guards(level, chunkX, chunkZ, n.x(), n.y(), n.z(), n.halfWidth(), spans);
        }
        return true;
    }

    /** Union touching/overlapping [floor,roof] spans (gap tolerance 4 welds sibling
     *  chambers separated by a rib). */
    private static List<int[]> merge(List<int[]> in) {
        in.sort((a, b) -> Integer.compare(a[0], b[0]));
        List<int[]> out = new ArrayList<>(in.size());
        int[] cur = in.get(0).clone();
        for (int j = 1; j < in.size(); j++) {
            int[] nx = in.get(j);
            // The next span joins when its floor is at most the current roof + 5. For example,
            // [10,15] and [19,25] become [10,25]. The merged span keeps the flag of its
            // lowest-floor span.
            if (nx[0] - 1 <= cur[1] + 4) cur[1] = Math.max(cur[1], nx[1]);
            else { out.add(cur); cur = nx.clone(); }
        }
        out.add(cur);
        return out;
    }

    /** This chamber's own floor: the span whose range contains its centre. */
    private static int floorUnder(List<int[]> sp, int y) {
        if (sp == null) return Integer.MIN_VALUE;
        // A floor up to one block above y still matches.
        for (int[] s : sp) if (s[0] - 1 <= y && y <= s[1]) return s[0];
        return Integer.MIN_VALUE;
    }

    private static boolean isHallPeak(List<CavePath.Node> path, int i) {
        if (i <= 0 || i >= path.size() - 1) return false;
        int h = path.get(i).halfWidth();
        if (h < 8) return false;
        // Endpoints never count. On a plateau of equal widths, only its last node qualifies,
        // because the check against the next node is strict.
        return h >= path.get(i - 1).halfWidth() && h > path.get(i + 1).halfWidth();
    }

    private boolean chest(WorldGenLevel level, int chunkX, int chunkZ, BlockPos.MutableBlockPos mp,
                          int x, int y, int z, int mx, int mz, int salt) {
        if (!WorldSlice.set(level, chunkX, chunkZ, mp, x, y, z, Blocks.f_50087_.m_49966_(), false)) return false;
        mp.m_122178_(x, y, z);
        if (level.m_7702_(mp) instanceof RandomizableContainerBlockEntity be) {
            double r = RelictGenome.h01(0x004C4F4FL, mx, mz, salt);
            // A roll of 0 maps to 1, so the seed is never 0.
            be.m_59626_(LOOT, r <= 0 ? 1 : (long) (r * Long.MAX_VALUE));
        }
        return true;
    }

    private void guards(WorldGenLevel level, int chunkX, int chunkZ, int cx, int cy, int cz, int r,
                        List<int[]>[] spans) {
        int guards = 3 + (int) (RelictGenome.h01(0x00475541L, cx, cz, 1) * 4); // 3-6
        for (int i = 0; i < guards; i++) {
            double ang = RelictGenome.h01(0x00475542L, cx, cz, i) * Math.PI * 2;
            int gx = cx + (int) (Math.cos(ang) * Math.max(1, r - 2));
            int gz = cz + (int) (Math.sin(ang) * Math.max(1, r - 2));
            // Angles are hashed per guard, so each chunk spawns exactly the guards whose ring
            // positions fall inside it.
            if (!WorldSlice.inChunk(chunkX, chunkZ, gx, gz)) continue;
            // Stand on this chamber's own floor, as the chests do.
            int fl = floorUnder(spans[((gz - (chunkZ << 4)) << 4) | (gx - (chunkX << 4))], cy);
            int gy = fl == Integer.MIN_VALUE ? cy : fl + 1;
            // An open chamber's floor can rise more than a block above the centre toward the rim,
            // so climb to the first open block above it.
            BlockPos.MutableBlockPos gp = new BlockPos.MutableBlockPos(gx, gy, gz);
            while (!level.m_8055_(gp).m_60795_() && gy < level.m_151558_()) gp.m_122178_(gx, ++gy, gz);
            HumanEntity e = KenshiEntities.HUMAN.get().m_20615_(level.m_6018_());
            if (e == null) continue;
            e.m_7678_(gx + 0.5, gy, gz + 0.5, (float) Math.toDegrees(ang), 0);
            e.m_6518_(level, level.m_6436_(new BlockPos(gx, gy, gz)), MobSpawnType.STRUCTURE, null, null);
            // Guards belong to the Dust Bandits faction.
            e.setFactionId(FactionId.DUST_BANDITS);
            level.m_7967_(e);
        }
    }
}
