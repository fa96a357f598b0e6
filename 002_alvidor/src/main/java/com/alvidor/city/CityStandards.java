/*
 * Keeps a standard block at each city gate and keeps its owner in step with the faction that
 * currently holds the city. tick runs at most once per 600 ticks per city key, stored in LAST. For
 * each gate it finds a spot with flagSpot, then does one of three things: removes an unsupported
 * standard just below the spot, repaints a standard already on the spot, or places a new one
 * facing the gate direction. repaint skips the throttle and rewrites every standard within the
 * city radius at once. clearAll forgets every timestamp.
 */
package com.alvidor.city;

import com.alvidor.alife.Settlement;
import com.alvidor.block.KenshiBlocks;
import com.alvidor.block.StandardBlock;
import com.alvidor.block.StandardBlockEntity;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.factions.FactionId;
import com.alvidor.util.LoadedChunks;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Стандарты у ворот города: ставятся и перекрашиваются в цвет фракции,
 * которая сейчас владеет городом.
 */
public final class CityStandards {
    private CityStandards() {}

    private static final long INTERVAL = 600L; // 30с
    private static final ConcurrentHashMap<String, Long> LAST = new ConcurrentHashMap<>();

    public static void clearAll() { LAST.clear(); }

    /**
     * Мгновенная перекраска всех стандартов в радиусе города под текущего
     * владельца, не дожидаясь следующего тика.
     */
    public static void repaint(ServerLevel level, CitySites.City c, String key) {
        // Unlike tick, there is no check for FactionId.NONE here, so in an unowned city the
        // standards receive NONE as their owner.
        FactionId owner = CityOwnership.currentFaction(level, c).toFactionId();
        UUID holder = CityOwnership.playerHolderOf(level, c);
        // Dropping the timestamp lets the next tick for this city run its full gate pass at once,
        // instead of waiting out the rest of the 600 ticks.
        LAST.remove(key);
        int r = c.radius();
        // Chunk radius with one extra chunk, because the centre need not sit on a chunk edge:
        // r=100 gives 6+1=7, so 15×15 chunks are scanned around the centre chunk.
        int cr = (r >> 4) + 1;
        int ccx = c.cx() >> 4, ccz = c.cz() >> 4;
        for (int cx = ccx - cr; cx <= ccx + cr; cx++)
            for (int cz = ccz - cr; cz <= ccz + cr; cz++) {
                if (!LoadedChunks.chunk(level, cx, cz)) continue;
                for (Map.Entry<BlockPos, BlockEntity> e : level.m_6325_(cx, cz).m_62954_().entrySet()) {
                    if (!(e.getValue() instanceof StandardBlockEntity be)) continue;
                    // The offsets are widened to long so the squared sum and r*r cannot overflow
                    // int for large radii.
                    long dx = e.getKey().m_123341_() - c.cx(), dz = e.getKey().m_123343_() - c.cz();
                    if (dx*dx + dz*dz > (long) r * r) continue; // за радиусом города не трогаем
                    be.setOwner(owner, holder);
                }
            }
    }

    public static void tick(ServerLevel level, CitySites.City c, CityPlan plan) {
        String key = Settlement.key(c);
        long now = level.m_46467_();
        Long last = LAST.get(key);
        // A city with no entry always runs, and so does a city whose entry repaint has just
        // removed.
        if (last != null && now - last < INTERVAL) return;
        // The stamp is written before any work, so a city whose gates are all skipped still waits
        // the full interval before the next try.
        LAST.put(key, now);

        FactionId owner = CityOwnership.currentFaction(level, c).toFactionId();
        // This returns after stamping, so an unowned city is checked again every 600 ticks, and
        // standards that are already placed are left as they are.
        if (owner == FactionId.NONE) return; // ничейный город — стандартов не ставим
        UUID holder = CityOwnership.playerHolderOf(level, c);

        for (CityPlan.Gate g : plan.gates) {
            BlockPos spot = flagSpot(level, plan, g);
            if (spot == null) continue;
            // Стандарт под точкой, который больше не держится, — убираем.
            BlockState under = level.m_8055_(spot.m_7495_());
            // The spot comes from the heightmap, so a standard directly below it is the one that
            // used to stand there; once it no longer holds, it is removed and the gate waits until
            // a later run.
            if (under.m_60713_(KenshiBlocks.STANDARD.get()) && !under.m_60710_(level, spot.m_7495_())) {
                level.m_7471_(spot.m_7495_(), false);
                continue;
            }
            BlockState state = level.m_8055_(spot);
            // The owner is rewritten only if faction or holder differ; Objects.equals also matches
            // two null holders, meaning no player holder.
            if (state.m_60713_(KenshiBlocks.STANDARD.get())) {
                if (level.m_7702_(spot) instanceof StandardBlockEntity be
                    && (be.faction() != owner || !Objects.equals(be.holder(), holder))) {
                    be.setOwner(owner, holder);
                }
                continue;
            }
            // Свежий стандарт — только в воздух/заменяемый блок над цельной опорой.
            if (!state.m_60795_() && !state.m_247087_()
                || !level.m_8055_(spot.m_7495_()).isRedstoneConductor(level, spot.m_7495_())) continue;
            level.m_7731_(spot,
                KenshiBlocks.STANDARD.get().m_49966_()
                    .m_61124_(StandardBlock.FACING, g.dir()), 3);
            // The freshly placed block entity gets the current owner right away rather than on the
            // next pass.
            if (level.m_7702_(spot) instanceof StandardBlockEntity be)
                be.setOwner(owner, holder);
        }
    }

    /** Место стандарта у ворот: сбоку от прохода, чуть наружу. null — чанк не загружен или вода. */
    private static BlockPos flagSpot(ServerLevel level, CityPlan plan, CityPlan.Gate g) {
        boolean ew = g.dir().m_122434_() == Direction.Axis.X;
        // Gate parity picks the side: gate (10,3) gives 313, which is odd, so side is -1.
        // CityStalls.layout uses the same formula and takes the opposite side.
        int side = ((g.x() * 31 + g.z()) & 1) == 0 ? 1 : -1;
        int offAcross = 6 * side;
        int offOut = 2;
        // For an east–west gate, "out" runs along x and "across" along z: a gate facing east at
        // (100,50) with side 1 gives (102,56).
        int x = g.x() + (ew ? g.dir().m_122429_() * offOut : offAcross);
        int z = g.z() + (ew ? offAcross : g.dir().m_122431_() * offOut);
        if (!LoadedChunks.chunk(level, x >> 4, z >> 4)) return null;
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        BlockPos p = new BlockPos(x, y, z);
        // Only water underneath is rejected here; tick judges whether other blocks are fit for
        // placing.
        if (level.m_8055_(p.m_7495_()).m_60713_(Blocks.f_49990_)) return null;
        return p;
    }
}
