package com.alvidor.captivity;

import com.alvidor.block.machine.AbstractMachineBlockEntity;
import com.alvidor.block.machine.MachineRegistry;
import com.alvidor.production.StationBlockEntity;
import com.alvidor.territory.FixedStationRegistry;
import com.alvidor.util.LoadedChunks;
import com.alvidor.util.Pace;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.CraftingTableBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Auto-work for an enslaved player: picks the nearest station of the employer and tracks the walk there. */
public final class SlaveAutowork {
    /** Close enough to the station to be at work. */
    static final double REACH = 2.6;
    /** Ticks without getting closer before the slave is moved beside the station. */
    static final long STUCK = 400;

    private SlaveAutowork() {}

    /**
     * One auto-work tick. Returns whether auto-work holds the slave: false when manual or when no station is free.
     * The station is kept while it stays valid and only re-picked when it is not.
     */
    static boolean tick(ServerLevel level, ServerPlayer sp, CaptiveBook.Rec rec, long time) {
        // In manual mode a null target is sent, which send marks as -2.
        if (rec.manual) { send(sp, rec, null); return false; }
        // A new pick restarts both the stuck clock and the best distance.
        if (rec.workAt == null || !valid(level, rec, rec.workAt)) {
            rec.workAt = pick(level, rec, sp.m_20183_());
            rec.workSince = time;
            rec.bestDist = Double.MAX_VALUE;
        }
        send(sp, rec, rec.workAt);
        if (rec.workAt == null) return false; // No station free.
        // Distance to the centre of the station block.
        double d = Math.sqrt(sp.m_20275_(rec.workAt.m_123341_() + 0.5, rec.workAt.m_123342_() + 0.5, rec.workAt.m_123343_() + 0.5));
        if (d <= REACH) {
            // Being at work keeps the stuck clock from running.
            rec.workSince = time;
            // At the station: swing the arm every other second.
            if (time / 20 % 2 == 0) sp.m_21011_(InteractionHand.MAIN_HAND, true);
            return true;
        }
        // Progress means beating the best distance so far by half a block.
        if (d < rec.bestDist - 0.5) { rec.bestDist = d; rec.workSince = time; }
        else if (time - rec.workSince > STUCK) {
            // Stuck: move him to a free spot beside the station.
            BlockPos stand = standNear(level, rec.workAt);
            // When no spot is found he stays where he is, but the clock still resets, so the next
            // try waits another STUCK ticks.
            if (stand != null) sp.m_6021_(stand.m_123341_() + 0.5, stand.m_123342_(), stand.m_123343_() + 0.5);
            rec.workSince = time;
            // Reset so the walk from the new spot counts as progress again.
            rec.bestDist = Double.MAX_VALUE;
        }
        return true;
    }

    /** Switches manual mode for a slave in a camp. */
    public static void toggle(ServerPlayer sp) {
        CaptiveBook.Rec rec = CaptiveBook.get(sp.m_284548_()).of(sp.m_20148_());
        // Outside a camp the toggle does nothing and no message is sent.
        if (rec == null || rec.where != CaptiveBook.Where.CAMP) return;
        rec.manual = !rec.manual;
        // Clearing the target forces a fresh pick when auto-work resumes.
        rec.workAt = null;
        send(sp, rec, null);
        sp.m_5661_(Component.m_237115_(rec.manual ? "alvidor.slave.manual_on" : "alvidor.slave.manual_off"), true);
    }

    /** Clears the work target and, for an online player, tells the client auto-work is off. */
    static void stop(@Nullable ServerPlayer sp, CaptiveBook.Rec rec) {
        rec.workAt = null;
        rec.manual = false;
        if (sp != null) {
            // -1 is neither the -2 nor the -3 marker, so the next such state is not taken as
            // unchanged.
            rec.sentAuto = -1;
            CaptivityPacket.auto(sp, false, null);
        }
    }

    /** Sends the auto-work state; an unchanged state is re-sent only when Pace allows. */
    private static void send(ServerPlayer sp, CaptiveBook.Rec rec, @Nullable BlockPos at) {
        // The signature is -2 for manual, -3 for no station, and otherwise the packed station
        // position.
        long sig = at == null ? (rec.manual ? -2L : -3L) : at.m_121878_();
        if (sig == rec.sentAuto && !Pace.ready(sp, "slave.auto_confirm", 100)) return;
        rec.sentAuto = sig;
        CaptivityPacket.auto(sp, !rec.manual, at);
    }

    /** A loaded station within the camp's bounds. */
    private static boolean valid(ServerLevel level, CaptiveBook.Rec rec, BlockPos pos) {
        // A beyond value of 0 or less means the spot is inside the camp's bounds.
        return LoadedChunks.block(level, pos) && isStation(level, pos) && SlaveCamp.beyond(level, rec, pos) <= 0;
    }

    /** The nearest valid station or machine of the employer. */
    @Nullable
    static BlockPos pick(ServerLevel level, CaptiveBook.Rec rec, BlockPos from) {
        UUID org = rec.work;
        // With no employer, there is no station.
        if (org == null) return null;
        BlockPos best = null;
        double bd = Double.MAX_VALUE;
        // Fixed stations are scanned first, then machines. Equal distances keep the earlier one,
        // since >= skips them.
        for (Set<BlockPos> stations : List.of(
                FixedStationRegistry.get(level).stationsOf(level, org),
                MachineRegistry.get(level).machinesOf(level, org))) {
            for (BlockPos pos : stations) {
                // Squared distance; it only ranks candidates, so no root is needed.
                double dist = pos.m_123331_(from);
                // The cheap distance test runs first, so valid() only runs for a closer candidate.
                if (dist >= bd || !valid(level, rec, pos)) continue;
                bd = dist;
                best = pos;
            }
        }
        return best;
    }

    private static boolean isStation(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (state.m_60734_() instanceof CraftingTableBlock) return true;
        BlockEntity be = level.m_7702_(pos);
        return be instanceof AbstractFurnaceBlockEntity
                || be instanceof AbstractMachineBlockEntity
                || be instanceof StationBlockEntity;
    }

    /** A free spot within two blocks of the station, nearest ring first. */
    @Nullable
    static BlockPos standNear(ServerLevel level, BlockPos station) {
        // Square rings of radius 1, then 2, give 8 + 16 columns, each with three heights: 72
        // spots. The station's own column is never tried.
        for (int r = 1; r <= 2; r++) {
            for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
                if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                for (int dy = -1; dy <= 1; dy++) {
                    BlockPos pos = station.m_7918_(dx, dy, dz);
                    // Loaded, two blocks of air, and a solid floor.
                    if (LoadedChunks.block(level, pos) && level.m_8055_(pos).m_60795_()
                            && level.m_8055_(pos.m_7494_()).m_60795_() && level.m_8055_(pos.m_7495_()).m_280296_())
                        return pos;
                }
            }
        }
        return null;
    }
}
