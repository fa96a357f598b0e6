package com.alvidor.ruin;

import com.alvidor.network.DebrisFlightPacket;
import com.alvidor.network.KenshiPackets;
import com.alvidor.util.LoadedChunks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

/**
 * The blast's debris.
 *
 * <p>A burst throws broken blocks into a ring around the crater. The server rolls the arcs and
 * sends them in batches ({@link DebrisFlightPacket}) to players in view, and schedules a landing
 * for each piece from its flight time, which grows a {@link DebrisBlock} pile.
 */
public final class Debris {

    /** Gravity, in blocks/tick². */
    public static final double G = 0.05;
    /** Extra ticks after the flight before a piece lands. */
    private static final int PILE_DELAY = 3;
    /** Throw distance range, in blocks. */
    private static final double MIN_DIST = 3.0, MAX_DIST = 12.0;
    /** Aim within ±0.7 rad of the push-away direction (≈ ±40°). */
    private static final double SPREAD = 1.4;
    /** Farther than this and the packet skips you. */
    private static final double VIEW = 160.0;
    /** Caps on queued landings and on landings handled per tick. */
    private static final int MAX_PENDING = 4096, LAND_PER_TICK = 128;

    private Debris() {}

    /** One piece parked by the flight clock: its level, the ground it lands on and what it is. */
    private record Landing(ResourceKey<Level> dim, long due, BlockPos at, BlockState piece) {}

    /**
     * Both queues are static and shared by every level; entries are keyed to their level's
     * dimension. clearAll empties both.
     */
    private static final Map<ResourceKey<Level>, List<DebrisFlightPacket.Flight>> OUTBOX = new HashMap<>();
    private static final List<Landing> PENDING = new ArrayList<>();

    // ---------------------------------------------------------------- launching

    /**
     * One piece off the crater {@code from}. A block that isn't a plain model or holds a fluid
     * is thrown as cobblestone.
     */
    static void launch(ServerLevel level, BlockPos from, BlockState state, Vec3 blast) {
        BlockState piece = state.m_60799_() == RenderShape.MODEL && state.m_60819_().m_76178_()
                ? state : Blocks.f_50652_.m_49966_();
        RandomSource r = level.f_46441_;

        Vec3 out = Vec3.m_82512_(from);
        double ax = out.f_82479_ - blast.f_82479_, az = out.f_82481_ - blast.f_82481_;
        // Within 0.3 blocks of the blast centre horizontally (0.09 = 0.3²), the push direction is
        // meaningless, so a random heading is used instead.
        double dir = ax * ax + az * az < 0.09 ? r.m_188500_() * Math.PI * 2
                : Math.atan2(az, ax);
        dir += (r.m_188500_() - 0.5) * SPREAD;

        // Where to: a column away from the blast, stepping closer when no landing is found.
        double dist = MIN_DIST + Math.pow(r.m_188500_(), 1.6) * (MAX_DIST - MIN_DIST);
        BlockPos land = null;
        double tx = out.f_82479_, tz = out.f_82481_, ty = out.f_82480_;
        // There are at most 4 tries, each at 0.6 of the previous distance. For example, 10 → 6 →
        // 3.6 → 2.16, so the last try may fall inside MIN_DIST.
        for (int tries = 0; tries < 4 && land == null; tries++) {
            tx = out.f_82479_ + Math.cos(dir) * dist;
            tz = out.f_82481_ + Math.sin(dir) * dist;
            land = landing(level, (int) Math.floor(tx), (int) Math.floor(tz), from.m_123342_());
            dist *= 0.6;
        }
        if (land != null) {
            ty = land.m_123342_() + 0.02;
            // Scatter inside the block so it doesn't read as part of the block's grid.
            tx = land.m_123341_() + 0.2 + r.m_188500_() * 0.6;
            tz = land.m_123343_() + 0.2 + r.m_188500_() * 0.6;
        } else {
            // With no landing found, the piece still flies to the surface, or to 2 below the
            // crater when unloaded, but no landing is queued.
            int cx = (int) Math.floor(tx), cz = (int) Math.floor(tz);
            ty = LoadedChunks.column(level, cx, cz)
                    ? level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, cx, cz)
                    : out.f_82480_ - 2;
        }

        // The start point is jittered by ±0.3 in each axis, so pieces from one crater don't all
        // leave from one point.
        double fx = out.f_82479_ + (r.m_188500_() - 0.5) * 0.6;
        double fy = out.f_82480_ + (r.m_188500_() - 0.5) * 0.6;
        double fz = out.f_82481_ + (r.m_188500_() - 0.5) * 0.6;

        // Initial upward speed, raised when it couldn't reach the target height.
        double dy = ty - fy, vy = 0.2 + r.m_188500_() * 0.45;
        // A negative term under the root means the arc never reaches ty. Speed is then set to the
        // minimum for the rise, plus 0.12. For a 3-block rise: √(2·0.05·3) ≈ 0.55, giving 0.67.
        if (vy * vy - 2 * G * dy < 0.01) vy = Math.sqrt(Math.max(0, 2 * G * dy)) + 0.12;
        // Flight time to the target height, clamped; then vy is solved so the arc ends there.
        float flight = (float) Mth.m_14008_((vy + Math.sqrt(vy * vy - 2 * G * dy)) / G, 6, 60);
        // After the time clamp, vy is re-solved from dy = vy·t − ½G·t², so the arc ends exactly at
        // ty at t = flight.
        vy = (dy + 0.5 * G * flight * flight) / flight;
        // For example, a 12.4-tick flight becomes ceil 13 + 3, so the piece lands 16 ticks after
        // launch.
        int ticks = (int) Math.ceil(flight) + PILE_DELAY;

        OUTBOX.computeIfAbsent(level.m_46472_(), k -> new ArrayList<>()).add(new DebrisFlightPacket.Flight(Block.m_49956_(piece), (float) fx, (float) fy,
                (float) fz, (float) tx, (float) ty, (float) tz, flight, (float) vy));
        // Past MAX_PENDING the flight is still sent but leaves no pile.
        if (land != null && PENDING.size() < MAX_PENDING) {
            PENDING.add(new Landing(level.m_46472_(), level.m_46467_() + ticks, land, piece));
        }
    }

    /**
     * Where a piece may rest in the column at ({@code x},{@code z}), or null when there is
     * nowhere: an unloaded column, a surface too far above or below the crater, or a solid top.
     */
    @Nullable
    private static BlockPos landing(ServerLevel level, int x, int z, int fromY) {
        if (!LoadedChunks.column(level, x, z)) return null;
        int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // Only surfaces from 3 above to 24 below the crater's y are accepted.
        if (top > fromY + 3 || top < fromY - 24) return null;
        BlockPos at = new BlockPos(x, top, z);
        // A pile with room, at the top or just under it, is topped up before a new pile is
        // started.
        if (roomInPile(level.m_8055_(at.m_7495_()))) return at.m_7495_();
        BlockState here = level.m_8055_(at);
        if (roomInPile(here)) return at;
        // An occupied top that is not a pile with room rejects the column.
        if (!here.m_60795_()) return null;
        // Empty: a new pile, if the ground below can hold it.
        return RuinBlocks.DEBRIS.get().m_49966_().m_60710_(level, at) ? at : null;
    }

    private static boolean roomInPile(BlockState s) {
        return s.m_60734_() instanceof DebrisBlock && s.m_61143_(DebrisBlock.LAYERS) < DebrisBlock.MAX_LAYERS;
    }

    // ---------------------------------------------------------------- the clock

    public static void tick(ServerLevel level) {
        // 1. Ship this tick's flights, each player only the ones within view.
        List<DebrisFlightPacket.Flight> out = OUTBOX.get(level.m_46472_());
        if (out != null && !out.isEmpty()) {
            for (ServerPlayer player : level.m_6907_()) {
                List<DebrisFlightPacket.Flight> near = null;
                // Squared distances are compared, 160² = 25600, to avoid a square root.
                for (DebrisFlightPacket.Flight f : out)
                    if (player.m_20275_(f.fx(), f.fy(), f.fz()) < VIEW * VIEW) {
                        if (near == null) near = new ArrayList<>();
                        near.add(f);
                    }
                if (near != null)
                    KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                            new DebrisFlightPacket(near));
            }
            // Flights are cleared once shipped, even when no player was near, so they are never
            // sent twice.
            out.clear();
        }
        // 2. Land the pieces whose time has come.
        if (PENDING.isEmpty()) return;
        long now = level.m_46467_();
        int n = 0;
        Iterator<Landing> it = PENDING.iterator();
        // The list is unsorted, so it is scanned in full. Only successful landings count toward
        // the 128-per-tick cap, and due pieces beyond it wait for the next tick.
        while (it.hasNext() && n < LAND_PER_TICK) {
            Landing l = it.next();
            if (l.due() > now || !l.dim().equals(level.m_46472_())) continue;
            // A due piece is removed before landing is tried, so a failed landing is dropped, not
            // retried.
            it.remove();
            if (land(level, l.at(), l.piece())) n++;
        }
    }

    /** Sets the pile block if the column still allows it — a now-built column eats the piece. */
    private static boolean land(ServerLevel level, BlockPos at, BlockState piece) {
        // If the spot is unloaded by landing time, the piece is lost.
        if (!LoadedChunks.block(level, at)) return false;
        BlockState cur = level.m_8055_(at);
        if (roomInPile(cur)) level.m_7731_(at, cur.m_61124_(DebrisBlock.LAYERS, cur.m_61143_(DebrisBlock.LAYERS) + 1), 3);
        else if (cur.m_60795_() && RuinBlocks.DEBRIS.get().m_49966_().m_60710_(level, at))
            level.m_7731_(at, RuinBlocks.DEBRIS.get().m_49966_(), 3);
        else return false;
        // The piece is recorded after the block is set, so a fresh pile's block entity exists by
        // then.
        if (level.m_7702_(at) instanceof DebrisBlockEntity be) be.addPiece(piece);
        return true;
    }

    /** Drops all queued flights and landings. */
    public static void clearAll() {
        OUTBOX.clear();
        PENDING.clear();
    }
}
