package com.alvidor.slot;

import com.alvidor.alife.Settlement;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.factions.FactionId;
import com.alvidor.util.LoadedChunks;
import com.alvidor.worldgen.city.CityIndex;
import com.alvidor.worldgen.city.CityLook;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;

/**
 * The slot machine spawn manager: one machine per bar lot of a swamp city with a faction.
 *
 * <ul>
 *   <li><b>Pacing</b> — each city is checked at most once per {@link #INTERVAL} ticks.</li>
 *   <li><b>Placement</b> — only {@code *_bar} lots whose chunks are loaded get a machine, placed on
 *       open, roofed floor away from doors and counters, facing the lot centre.</li>
 *   <li><b>Culling</b> — a second machine in a lot is removed; {@link SlotData} blocks respawn while
 *       the lot's machine is believed alive.</li>
 *   <li><b>Respawn</b> — {@link SlotData#RESPAWN_DELAY} ticks after the machine is found gone.</li>
 * </ul>
 */
public final class SlotSpawner {
    private SlotSpawner() {}

    // --- Pacing ---
    /** Minimum ticks between two checks of the same city. */
    private static final long INTERVAL = 1200L;

    /** placedVer marker: idle machines below this version are moved once to a fresh spot. */
    private static final int PLACED_VER = 1;

    // Last check time per city key.
    private static final ConcurrentHashMap<String, Long> LAST = new ConcurrentHashMap<>();

    /** Manages the machines of one city; only swamp cities with a faction have any. */
    public static void tick(ServerLevel level, CitySites.City c, CityPlan plan, FactionId fid) {
        if (fid == FactionId.NONE) return;
        if (!CityLook.swamp(c)) return;
        final String cityKey = Settlement.key(c);
        final long   now     = level.m_46467_();
        final Long   last    = LAST.get(cityKey);
        if (last != null && now - last < INTERVAL) return;
        // Stamped before the lot work, so a city whose bars are all unloaded still waits a full
        // interval.
        LAST.put(cityKey, now);

        SlotData data = null; // fetched lazily on the first bar lot that is loaded

        for (CityPlan.Lot lot : plan.lots) {
            String b = lot.building();
            if (b == null || !b.endsWith("_bar")) continue;

            // The lot's column must be loaded to see machines and choose a floor spot.
            if (!LoadedChunks.chunk(level, lot.cx() >> 4, lot.cz() >> 4)) continue;
            // Every chunk the search box spans must have its entities loaded.
            if (!entitiesLoaded(level, lot)) continue;

            if (data == null) data = SlotData.get(level);
            // The key is tied to the lot centre; a lot whose centre changes loses its claim and
            // alive state.
            final String key = cityKey + "#" + lot.cx() + "," + lot.cz(); // one machine per bar lot

            // These padded bounds must match entitiesLoaded. Otherwise part of the box could be
            // searched with its entities unloaded, and its machine would be missed.
            final AABB box = new AABB(lot.x0() - 2, c.flatY() - 8, lot.z0() - 2,
                                      lot.x1() + 3, c.flatY() + 24, lot.z1() + 3);
            List<SlotMachineEntity> here = new ArrayList<>(level.m_45976_(SlotMachineEntity.class, box));

            if (here.size() > 1) {
                // Keep ONE: a machine already carrying this key is preferred, then the lowest UUID.
                SlotMachineEntity keep = here.get(0);
                for (SlotMachineEntity e : here) {
                    boolean key_ = key.equals(e.homeKey()), keepKey = key.equals(keep.homeKey());
                    // Prefers a machine already keyed to this lot, otherwise the lowest UUID, so
                    // repeated passes always keep the same one.
                    if ((key_ && !keepKey) || (key_ == keepKey && e.m_20148_().compareTo(keep.m_20148_()) < 0)) keep = e;
                }
                for (SlotMachineEntity e : here) if (e != keep) e.m_146870_();
                here = List.of(keep);
            }

            if (!here.isEmpty()) {
                // Alive: reconcile faction/key; claim the lot durably.
                for (SlotMachineEntity e : here) {
                    e.setFactionId(fid);
                    e.setHomeKey(key);
                    // Only state-0 machines move, so one in use is never relocated.
                    if (e.placedVer() < PLACED_VER && e.state() == 0) {
                        // Older, idle machines are moved once to a freshly chosen spot.
                        Spot to = findSpot(level, c, plan, lot, c.flatY() + plan.relief(lot.cx(), lot.cz()));
                        if (to != null) {
                            // The +1.0 centres the machine on the 2x2 footprint whose corner is
                            // the chosen cell.
                            e.m_7678_(to.pos().m_123341_() + 1.0, to.pos().m_123342_(), to.pos().m_123343_() + 1.0, to.yaw(), 0f);
                            e.m_5616_(to.yaw());
                            e.f_20883_ = to.yaw();
                        }
                        // Set even when no spot was found, so the move is tried only once.
                        e.setPlacedVer(PLACED_VER);
                    }
                }
                if (!data.alive(key)) data.markAlive(key);    // adopt a machine that predates the claim
                continue;
            }
            // The first pass that finds the lot empty starts the delay; the spawn waits until
            // ready.
            if (data.alive(key)) { data.markDead(key, now); continue; } // it is gone → start respawn delay
            // An unknown key reads as ready, so a bar seen for the first time gets a machine at
            // once.
            if (!data.ready(key, now)) continue;              // not time yet

            final Spot at = findSpot(level, c, plan, lot, c.flatY() + plan.relief(lot.cx(), lot.cz()));
            if (at == null) continue;                         // no usable floor — retry next pass
            final BlockPos spot = at.pos();

            final SlotMachineEntity sk = KenshiEntities.SLOT_MACHINE.get().m_20615_(level);
            // If creation returns null, the lot is tried again on the next pass.
            if (sk == null) continue;

            final float yaw = at.yaw();
            sk.m_7678_(spot.m_123341_() + 1.0, spot.m_123342_(), spot.m_123343_() + 1.0, yaw, 0f);
            sk.m_5616_(yaw);
            sk.f_20883_ = yaw; // set body yaw too so it does not turn on the first frame
            sk.setFactionId(fid);
            sk.setHomeKey(key);
            sk.setPlacedVer(PLACED_VER); // placed by the current rules — never moved again
            // Spawn finalisation runs with STRUCTURE before the machine is added to the level.
            sk.m_6518_(level, level.m_6436_(spot), MobSpawnType.STRUCTURE, null, null);
            level.m_7967_(sk);

            data.markAlive(key); // never respawn while this one is believed alive
        }
    }

    /** Every chunk the lot's search box spans has its entities loaded. */
    private static boolean entitiesLoaded(ServerLevel level, CityPlan.Lot lot) {
        // Same padding as the search box in tick: 2 blocks before x0 and z0, 3 past x1 and z1.
        int minCx = (lot.x0() - 2) >> 4, maxCx = (lot.x1() + 3) >> 4;
        int minCz = (lot.z0() - 2) >> 4, maxCz = (lot.z1() + 3) >> 4;
        for (int cx = minCx; cx <= maxCx; cx++)
            for (int cz = minCz; cz <= maxCz; cz++)
                if (!level.m_143319_(ChunkPos.m_45589_(cx, cz))) return false;
        return true;
    }

    /** A floor cell plus the facing of a machine placed there. */
    record Spot(BlockPos pos, float yaw) {}

    /**
     * Where a machine belongs in a lot: a roofed floor cell with room for the 2x2x3 machine, kept
     * clear of doors and counters. Cells about 4 blocks from the nearest door score best (or from the
     * nearest counter if there are no doors, or the lot centre if there is neither); cells not
     * against a wall are penalised. Each column is probed from 2 below to 5 above {@code lotY} and
     * only its lowest fitting cell counts. The machine faces the lot centre.
     */
    @Nullable
    static Spot findSpot(ServerLevel level, CitySites.City c, CityPlan plan, CityPlan.Lot lot, int lotY) {
        CityIndex.Building b = CityIndex.of(level, c).at(lot);
        List<BlockPos> doors   = b == null ? List.of() : b.of(CityIndex.Kind.DOOR);
        List<BlockPos> counters = b == null ? List.of() : b.of(CityIndex.Kind.TRADE_POINT);

        BlockPos best = null; double bestScore = Double.MAX_VALUE;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        // Stops at x1 - 2 so the 2x2 footprint (x and x+1) stays inside the lot with a one-block
        // margin.
        for (int x = lot.x0() + 1; x <= lot.x1() - 2; x++)
        for (int z = lot.z0() + 1; z <= lot.z1() - 2; z++) {
            // Distances are taken from x + 1, z + 1, the footprint's centre corner. An empty list
            // gives Double.MAX_VALUE, so missing doors or counters never exclude a cell.
            double dD = nearest(doors, x + 1, z + 1), dC = nearest(counters, x + 1, z + 1);
            if (dD < 2.4 || dC < 2.6) continue;                   // too close to a door or counter
            // Probed bottom-up; the break below keeps only the lowest cell that has room and a
            // roof.
            for (int dy = -2; dy <= 5; dy++) {
                mp.m_122178_(x, lotY + dy, z);
                if (!roomFor(level, mp)) continue;
                // Require a roof 3 to 8 blocks above the cell.
                boolean overhead = false;
                // Only the cell's own column is checked, starting at 3, the first block above the
                // 3-high machine.
                for (int up = 3; up <= 8 && !overhead; up++)
                    overhead = !level.m_8055_(mp.m_6630_(up)).m_60795_();
                if (!overhead) continue;
                double score;
                // A door 5 away and a counter 3 away score |5 - 4| + (3.5 - 3) = 1.5, or 5.5 when
                // not against a wall.
                if (!doors.isEmpty())
                    score = Math.abs(dD - 4.0) + (counters.isEmpty() ? 0.0 : Math.max(0.0, 3.5 - dC));
                else if (!counters.isEmpty())
                    score = Math.abs(dC - 4.0);
                else
                    score = Math.hypot(x - lot.cx(), z - lot.cz()); // no anchors: centre
                if (!againstWall(level, mp)) score += 4.0; // prefer standing against a wall
                // Strict < keeps the first cell found on a tie. The mutable position is copied
                // because the next probe overwrites it.
                if (score < bestScore) { bestScore = score; best = mp.m_7949_(); }
                break; // one level per column
            }
        }
        if (best == null)
            return null; // no usable floor in this lot — retry next pass
        // Face the lot centre.
        double dx = lot.cx() - (best.m_123341_() + 1.0), dz = lot.cz() - (best.m_123343_() + 1.0);
        // Radians to degrees, then minus 90 for Minecraft yaw, where 0 faces +z: a centre straight
        // along +z gives yaw 0.
        float yaw = (float) (Mth.m_14136_(dz, dx) * 57.29577951308232) - 90f;
        return new Spot(best, yaw);
    }

    private static double nearest(List<BlockPos> pts, double x, double z) {
        double best = Double.MAX_VALUE;
        for (BlockPos p : pts) best = Math.min(best, Math.hypot(p.m_123341_() + 0.5 - x, p.m_123343_() + 0.5 - z));
        return best;
    }

    /** A colliding block right beside the 2x2 footprint, one block above the floor cell. */
    private static boolean againstWall(ServerLevel level, BlockPos p) {
        BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos();
        for (int i = 0; i < 2; i++)
            for (int[] d : new int[][] { {-1, i}, {2, i}, {i, -1}, {i, 2} }) {
                q.m_122178_(p.m_123341_() + d[0], p.m_123342_() + 1, p.m_123343_() + d[1]);
                if (!level.m_8055_(q).m_60812_(level, q).m_83281_()) return true;
            }
        return false;
    }

    /** A solid floor under the cell and a clear 2x2x3 box above it. */
    private static boolean roomFor(ServerLevel level, BlockPos p) {
        if (!level.m_8055_(p.m_7495_()).m_60804_(level, p.m_7495_())) return false;
        for (int dx = 0; dx <= 1; dx++)
            for (int dz = 0; dz <= 1; dz++)
                for (int dy = 0; dy < 3; dy++) {
                    BlockPos q = p.m_7918_(dx, dy, dz);
                    // Collision shape, so any colliding block blocks the cell.
                    if (!level.m_8055_(q).m_60812_(level, q).m_83281_()) return false;
                }
        return true;
    }
}
