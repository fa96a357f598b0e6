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

/**
 * Night sleep: from nightfall, a non-combat, non-downed city worker finds a FREE bed in their own city
 * (the owner's region) and sleeps in it until shortly before dawn. The bed is reserved so two mobs don't
 * fight for one. Without a free bed the mob falls asleep on the ground where it stands.
 */
public class NightSleepGoal extends Goal {

    private static final long NIGHT_START = 13000L;
    /**
     * Night runs from 13000 to 23500 within a 24000-tick day, both ends included.
     */
    private static final long NIGHT_END = 23500L;     // stir out of bed shortly before dawn
    private static final int SCAN_R = 32;
    private static final double REACH_SQ = 4.0;       // walked to the bed

    /** bed head-pos -> the mob that claimed it tonight. Shared/static across all sleep goals. */
    private static final ConcurrentHashMap<BlockPos, UUID> RESERVED = new ConcurrentHashMap<>();

    /** Frees every bed claim. */
    public static void clearAll() {
        RESERVED.clear();
    }

    private final KenshiMobBase mob;
    @Nullable
    private BlockPos bed;
    /** Bedless fallback: a ground spot to fall asleep on, when there's no free bed in the city. */
    @Nullable
    private BlockPos ground;
    private int scanCd = 0;
    private int repath = 0;

    public NightSleepGoal(KenshiMobBase mob) {
        this.mob = mob;
        m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return false;
        if (mob.isDown() || mob.isCrawling() || mob.m_5448_() != null) return false;
        // Robots don't sleep.
        if (mob.raceProfile().isRobot()) return false;
        // These gates run before the scan countdown, so scanCd only ticks down on calls that get
        // past them.
        if (mob.f_19797_ < mob.sleepBanUntil) return false;   // barred from sleeping for now
        if (mob.isAlarmed()) return false;           // alarmed mobs stay awake
        if (mob.warnTargetId >= 0 || mob.arrestTargetId >= 0) return false; // Guard on a special order (arrest/warn) — stays awake
        if (!isNight(sl)) return false;
        if (!SquadAiConfig.isCityWorker(mob, sl)) return false;
        // scanCd starts at 0, so the first call that reaches here scans at once. After that, 99
        // calls pass before the next scan, and that wait also covers the ground fallback.
        if (--scanCd > 0) return false;
        scanCd = 100; // the free-bed scan is expensive, so throttle it
        BlockPos b = findBed(sl);
        if (b != null) {
            bed = b;
            ground = null;
            // Claimed as soon as the goal starts, before the mob walks over, so findBed for other
            // mobs skips this bed.
            RESERVED.put(bed, mob.m_20148_());
            return true;
        }
        // No free city bed: fall asleep on the ground where they stand.
        if (mob.m_20096_() && !mob.m_20069_()) {
            bed = null;
            ground = mob.m_20183_();
            return true;
        }
        return false;
    }

    @Override
    public boolean m_8045_() {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return false;
        if (bed == null && ground == null) return false;
        if (mob.f_19797_ < mob.sleepBanUntil) return false;   // a new sleep ban stops the sleep
        return isNight(sl) && mob.m_5448_() == null && !mob.isAlarmed() && !mob.isDown();
    }

    @Override
    public void m_8041_() {
        // An interrupted night sleep leaves the mob annoyed.
        if (mob.isAsleep() && mob.m_9236_() instanceof ServerLevel sl && isNight(sl)) mob.wakeUpAnnoyed();
        if (mob.m_5803_()) mob.m_5796_();
        mob.setAsleep(false);
        // Two-argument remove drops the claim only if it still belongs to this mob.
        if (bed != null) RESERVED.remove(bed, mob.m_20148_());
        bed = null;
        ground = null;
        mob.locomotion.hold();
    }

    @Override
    public void m_8037_() {
        // Bedless sleep repeats hold and setAsleep every tick rather than once.
        if (bed == null) {
            if (ground == null) return;   // found neither a bed nor ground — nothing to do
            // Bedless: stand still and fall asleep in place.
            mob.locomotion.hold();
            mob.setAsleep(true);
            return;
        }
        double d = mob.m_20275_(bed.m_123341_() + 0.5, bed.m_123342_(), bed.m_123343_() + 0.5);
        if (d > REACH_SQ) {
            // repath starts at 0, so the first tick requests a path; after that a new request goes
            // out every 20 ticks.
            if (--repath <= 0) {
                repath = 20;
                mob.locomotion.request(new MoveIntent(new Vec3(bed.m_123341_() + 0.5, bed.m_123342_(), bed.m_123343_() + 0.5),
                        Urgency.PATROL, 0.8).withSteering(false));
            }
            return;
        }
        mob.locomotion.hold();
        // The mob lies down only if the block is still a bed. If it was broken, the mob is still
        // marked asleep, standing.
        if (!mob.m_5803_() && mob.m_9236_().m_8055_(bed).m_60734_() instanceof BedBlock) mob.m_5802_(bed);
        mob.setAsleep(true);
    }

    private static boolean isNight(ServerLevel sl) {
        // The time value is wrapped to one day, so every night matches the same window.
        long t = sl.m_46468_() % 24000L;
        return t >= NIGHT_START && t <= NIGHT_END;
    }

    /** Nearest unoccupied, unclaimed bed inside this mob's own city. */
    @Nullable
    private BlockPos findBed(ServerLevel sl) {
        // The city is identified by the mob's owner UUID; a mob without an owner never gets a bed.
        UUID region = mob.getOwnerUUID().orElse(null);
        if (region == null) return null;
        BlockPos c = mob.m_20183_();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        // 65 by 65 columns and 13 layers, up to 54925 block reads per scan.
        int x0 = c.m_123341_() - SCAN_R, x1 = c.m_123341_() + SCAN_R;
        int y0 = c.m_123342_() - 6, y1 = c.m_123342_() + 6;
        int z0 = c.m_123343_() - SCAN_R, z1 = c.m_123343_() + SCAN_R;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                // Unloaded columns are skipped, as are columns whose beacon owner isn't this mob's
                // city.
                if (!LoadedChunks.chunk(sl, x >> 4, z >> 4)) continue;     // only scan loaded chunks
                if (!region.equals(Territories.beaconOwnerAt(sl, x, z))) continue;
                for (int y = y0; y <= y1; y++) {
                    mp.m_122178_(x, y, z);
                    BlockState st = sl.m_8055_(mp);
                    if (!(st.m_60734_() instanceof BedBlock)) continue;
                    // Only the head half counts, so each bed is seen once and matches the key
                    // RESERVED uses.
                    if (st.m_61143_(BedBlock.f_49440_) != BedPart.HEAD) continue;
                    if (st.m_61143_(BedBlock.f_49441_)) continue;
                    // mp keeps moving with the loop, so the kept position must not be mp itself.
                    BlockPos head = mp.m_7949_();
                    UUID holder = RESERVED.get(head);
                    // A bed this mob already holds still counts, so a rescan can find its own
                    // claim again.
                    if (holder != null && !holder.equals(mob.m_20148_())) continue;
                    double dd = mob.m_20275_(x + 0.5, y + 0.5, z + 0.5);
                    if (dd < bestD) { bestD = dd; best = head; }
                }
            }
        }
        return best;
    }
}
