package com.alvidor.city;

import com.alvidor.block.KenshiBlocks;
import com.alvidor.block.StandardBlock;
import com.alvidor.block.StandardBlockEntity;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.PatrolSim;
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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Places a city's STANDARDS beside each gate of its plan and keeps them in the owner's
 * colours. Skips unloaded chunks, places a flag only into air or a replaceable block on
 * solid ground, and runs at most once per city per {@link #INTERVAL} ticks.
 */
public final class CityStandards {
    private CityStandards() {}

    private static final long INTERVAL = 600L;            // ~30 s; standards barely change
    /**
     * The last tick each city key ran, used for the throttle. Cleared wholly by clearAll and per
     * city by repaint.
     */
    private static final ConcurrentHashMap<String, Long> LAST = new ConcurrentHashMap<>();

    public static void clearAll() { LAST.clear(); }

    /** Repaint EVERY standard within the city's radius to its current owner and holder, for
     *  ownership changes. Drops the throttle so the next tick runs for this city at once. */
    public static void repaint(ServerLevel level, CitySites.City c, String key) {
        FactionId owner = CityOwnership.currentFaction(level, c).toFactionId();
        UUID holder = CityOwnership.playerHolderOf(level, c);
        LAST.remove(key);
        int r = c.radius();
        // The chunk half-span is radius / 16 plus one, so the square of chunks covers the whole
        // circle. r = 40 gives cr = 3, a 7 x 7 square of chunks.
        int cr = (r >> 4) + 1, ccx = c.cx() >> 4, ccz = c.cz() >> 4;
        for (int cx = ccx - cr; cx <= ccx + cr; cx++) {
            for (int cz = ccz - cr; cz <= ccz + cr; cz++) {
                // Unloaded chunks are skipped rather than loaded, so standards in them keep their
                // old colours.
                if (!LoadedChunks.chunk(level, cx, cz)) continue;
                for (Map.Entry<BlockPos, BlockEntity> e
                        : level.m_6325_(cx, cz).m_62954_().entrySet()) {
                    if (e.getValue() instanceof StandardBlockEntity be) {
                        long dx = e.getKey().m_123341_() - c.cx(), dz = e.getKey().m_123343_() - c.cz();
                        // Squared distance is taken in long, so r * r cannot overflow int for
                        // large radii.
                        if (dx * dx + dz * dz <= (long) r * r) be.setOwner(owner, holder);
                    }
                }
            }
        }
    }

    public static void tick(ServerLevel level, CitySites.City c, CityPlan plan) {
        String key = PatrolSim.key(c);
        long now = level.m_46467_();
        Long last = LAST.get(key);
        if (last != null && now - last < INTERVAL) return;
        // The time is recorded before the owner check, so a city with no owner is throttled too.
        LAST.put(key, now);

        // Standards show ownership: a city with no owning faction flies no colour.
        FactionId owner = CityOwnership.currentFaction(level, c).toFactionId();
        if (owner == FactionId.NONE) return;
        // The player holder, if any, is stamped on every standard along with the faction.
        UUID holder = CityOwnership.playerHolderOf(level, c);

        for (CityPlan.Gate g : plan.gates) {
            BlockPos spot = flagSpot(level, plan, g);
            if (spot == null) continue;
            BlockState state = level.m_8055_(spot);
            if (state.m_60713_(KenshiBlocks.STANDARD.get())) {
                // Already a standard: repaint it if the owner or holder changed.
                if (level.m_7702_(spot) instanceof StandardBlockEntity be
                        && (be.faction() != owner || !Objects.equals(be.holder(), holder))) {
                    be.setOwner(owner, holder);
                }
                // An existing standard is never moved or replaced.
                continue;
            }
            // Place only into air or a replaceable block, with a solid block below.
            if ((!state.m_60795_() && !state.m_247087_())
                    || !level.m_8055_(spot.m_7495_()).m_60804_(level, spot.m_7495_())) continue;
            level.m_7731_(spot, KenshiBlocks.STANDARD.get().m_49966_()
                    .m_61124_(StandardBlock.FACING, g.dir()), 3);
            // The block entity only exists once the block is placed, so the owner is stamped after
            // placement.
            if (level.m_7702_(spot) instanceof StandardBlockEntity be) {
                be.setOwner(owner, holder);
            }
        }
    }

    /** The flag position for a gate: beside the gate corridor and out past the wall face. */
    private static BlockPos flagSpot(ServerLevel level, CityPlan plan, CityPlan.Gate g) {
        boolean ew = g.dir().m_122434_() == Direction.Axis.X;
        // The side depends only on the gate's coordinates, so every tick picks the same spot. Gate
        // (10, 4) gives 314, which is even, so the flag goes 5 blocks to the positive side.
        int side = ((g.x() * 31 + g.z()) & 1) == 0 ? 1 : -1;
        int offAcross = 5 * side, offOut = 2;
        int x = g.x() + (ew ? g.dir().m_122429_() * offOut : offAcross);
        int z = g.z() + (ew ? offAcross : g.dir().m_122431_() * offOut);
        // Returns null rather than loading the chunk the spot falls in, which may not be the
        // gate's chunk.
        if (!LoadedChunks.chunk(level, x >> 4, z >> 4)) return null;
        // Surface height ignoring leaves, so the flag stands on the ground and not in a canopy.
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        BlockPos p = new BlockPos(x, y, z);
        if (level.m_8055_(p.m_7495_()).m_60713_(Blocks.f_49990_)) return null; // no flag over water
        return p;
    }
}
