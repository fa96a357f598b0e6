package com.alvidor.entity.ai;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.squad.SquadAiConfig;
import com.alvidor.territory.Territories;
import com.alvidor.util.LoadedChunks;

import java.util.EnumSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.Vec3;

/** Sleeps at night: a city worker reserves a free bed in its owner's territory and walks to
 * it, or sleeps on the ground where it stands when no bed is free. Yields to combat, alarm,
 * warnings and arrests; releases the bed on stop. Robots don't sleep. */
public class NightSleepGoal extends Goal {

    /**
     * Day-time bounds within a 24000-tick day; both ends are inclusive, see isNight.
     */
    private static final long NIGHT_START = 13000;
    private static final long NIGHT_END = 23500;
    private static final int SCAN_R = 32;          // bed search radius around the mob
    /**
     * Squared: within 2 blocks of the bed's foot-level point the mob stops walking and lies down.
     */
    private static final double REACH_SQ = 4.0;
    /**
     * Ticks between bed searches, counted only on start checks that pass every earlier condition.
     */
    private static final int SCAN_INTERVAL = 100;

    /** Drops all bed reservations. */
    public static void clearAll() { RESERVED.clear(); }

    /** Beds claimed by a mob — so two units don't pile into one bed. */
    private static final ConcurrentHashMap<BlockPos, UUID> RESERVED =
            new ConcurrentHashMap<>();

    private final KenshiMobBase mob;
    /** The bed to sleep at, or {@code null} when sleeping on the ground. */
    @Nullable private BlockPos bed;
    /** Where to sleep on the ground (foot position) when no bed is free. */
    @Nullable private BlockPos ground;
    private int scanCd = 0;
    private int repath = 0;

    public NightSleepGoal(KenshiMobBase mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return false;
        if (mob.isDown() || mob.isCrawling() || mob.m_5448_() != null) return false;
        if (mob.raceProfile().isRobot()) return false;
        if ((mob.f_19797_ < mob.sleepBanUntil)) return false;      // recently woken: no bed yet
        if (mob.isAlarmed()) return false;   // alert → no bed
        if (mob.warnTargetId >= 0 || mob.arrestTargetId >= 0) return false;
        if (!isNight(sl)) return false;
        if (!SquadAiConfig.isCityWorker(mob, sl)) return false;  // only city workers sleep at night
        // The countdown starts at 0, so the first night check searches at once; later ones wait
        // SCAN_INTERVAL passing checks.
        if (--scanCd > 0) return false;
        scanCd = SCAN_INTERVAL;
        BlockPos b = findBed(sl);
        // Reserved before returning so another mob's search already skips this bed.
        if (b != null) { bed = b; ground = null; RESERVED.put(b, mob.m_20148_()); return true; }
        // No free bed: sleep where it stands, only on the ground and out of water.
        if (mob.m_20096_() && !mob.m_20069_()) { bed = null; ground = mob.m_20183_(); return true; }
        return false;
    }

    @Override
    public boolean m_8045_() {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return false;
        if (bed == null && ground == null) return false;
        if ((mob.f_19797_ < mob.sleepBanUntil)) return false;   // never yank a just-woken unit back into bed
        return isNight(sl) && mob.m_5448_() == null && !mob.isAlarmed() && !mob.isDown();
    }

    @Override
    public void m_8041_() {
        // Woken while it is still night (combat, alarm) rather than by morning: wake annoyed.
        if (mob.isAsleep() && mob.m_9236_() instanceof ServerLevel sl && isNight(sl)) {
            mob.wakeUpAnnoyed();
        }
        // Clear the vanilla bed pose set in tick().
        if (mob.m_5803_()) mob.m_5796_();
        mob.setAsleep(false);
        // Two-argument remove drops the reservation only if it still maps to this mob.
        if (bed != null) RESERVED.remove(bed, mob.m_20148_());
        bed = null; ground = null; mob.locomotion.hold();
    }

    @Override
    public void m_8037_() {
        if (bed == null) {
            // Sleeping on the ground: hold in place.
            if (ground == null) return;                       // should not occur, m_8045_ ends this Goal
            mob.locomotion.hold(); mob.setAsleep(true);
            return;
        }
        double d2 = mob.m_20275_(bed.m_123341_() + 0.5, bed.m_123342_(), bed.m_123343_() + 0.5);
        if (d2 > REACH_SQ) {
            if (--repath <= 0) {
                repath = 20;
                mob.locomotion.request(new MoveIntent(new Vec3(bed.m_123341_() + 0.5, bed.m_123342_(), bed.m_123343_() + 0.5),
                        Urgency.PATROL, 0.8).withSteering(false));
            }
            return;
        }
        mob.locomotion.hold();
        // The pose starts only if the block is still a bed; otherwise the mob still counts as
        // asleep, standing beside it.
        if (!mob.m_5803_() && mob.m_9236_().m_8055_(bed).m_60734_() instanceof BedBlock) {
            mob.m_5802_(bed);   // start the vanilla "sleeping in the bed" pose
        }
        mob.setAsleep(true);
    }

    private static boolean isNight(ServerLevel sl) {
        // Example: day time 37000 gives 37000 % 24000 = 13000, which is night; 23600 is not.
        long t = sl.m_46468_() % 24000L;
        return t >= NIGHT_START && t <= NIGHT_END;
    }

    /** A free, unoccupied bed head in the owner's territory, nearest first. */
    @Nullable
    private BlockPos findBed(ServerLevel sl) {
        UUID owner = mob.getOwnerUUID().orElse(null);
        if (owner == null) return null;
        BlockPos at = mob.m_20183_();
        BlockPos best = null; double bestD = Double.MAX_VALUE;
        // Plain loop with a reused pos; each loaded column is owner-checked against the territory.
        int x0 = at.m_123341_() - SCAN_R, x1 = at.m_123341_() + SCAN_R;
        // The vertical window is 6 blocks up and down; with SCAN_R 32 that is 65 × 65 columns × 13
        // heights = 54925 positions at most.
        int y0 = at.m_123342_() - 6, y1 = at.m_123342_() + 6;
        int z0 = at.m_123343_() - SCAN_R, z1 = at.m_123343_() + SCAN_R;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            // x >> 4 gives the chunk coordinate and rounds toward negative infinity, so x = -1
            // maps to chunk -1.
            if (!LoadedChunks.chunk(sl, x >> 4, z >> 4)) continue;
            if (!owner.equals(Territories.beaconOwnerAt(sl, x, z))) continue;
            for (int y = y0; y <= y1; y++) {
                m.m_122178_(x, y, z);
                BlockState st = sl.m_8055_(m);
                // Only the head half is accepted, so each bed is found, and reserved, once.
                if (!(st.m_60734_() instanceof BedBlock) || st.m_61143_(BedBlock.f_49440_) != BedPart.HEAD
                        || st.m_61143_(BedBlock.f_49441_)) continue;
                BlockPos p = m.m_7949_();
                // This mob's own reservation is accepted, so a repeated search can return the same
                // bed.
                UUID res = RESERVED.get(p);
                if (res != null && !res.equals(mob.m_20148_())) continue;   // someone else's
                double d = mob.m_20275_(x + 0.5, y + 0.5, z + 0.5);
                if (d < bestD) { bestD = d; best = p; }
            }
        }
        return best;
    }
}
