/*
 * Walks a mob toward the nearest ground item it may take, as long as its personal inventory has an
 * empty slot. m_8036_ scans a box around the mob at most every SCAN_INTERVAL passing calls and
 * keeps the closest eligible ItemEntity as target. m_8056_ records the starting distance. m_8037_
 * faces the item, sends a locomotion request every 10 ticks, and gives up when distance stops
 * shrinking or the total time runs out. The ignored map, keyed by entity id, makes later scans
 * skip an abandoned item for IGNORE_TICKS.
 */
package com.alvidor.entity.ai;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;

public class ItemPickupGoal extends Goal {

    private static final int SCAN_R = 10;
    private static final int SCAN_INTERVAL = 40;
    private static final int NO_PROGRESS_TICKS = 60;
    private static final int HARD_CAP_TICKS = 400;
    private static final int IGNORE_TICKS = 600;

    private final KenshiMobBase mob;
    @Nullable
    private ItemEntity target;
    private int scanCd = 0;
    private int repath = 0;
    private double bestDist;
    private int noProgress;
    private int ticks;
    /**
     * Maps an item's m_19879_ id to the m_46467_ value at which its ignore period ends.
     */
    private final Map<Integer, Long> ignored = new HashMap<>();

    public ItemPickupGoal(KenshiMobBase mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return false;
        if (mob.isDown() || mob.isCrawling() || mob.m_5448_() != null) return false;
        if (mob.warnTargetId >= 0 || mob.arrestTargetId >= 0) return false;
        if (mob.m_20159_() || mob.getCarrierId() >= 0) return false;
        if (!hasEmptySlot()) return false;

        // scanCd starts at 0, so the first passing call scans at once. After that, each scan
        // re-arms the cooldown to 40 calls whether or not it found an item.
        if (--scanCd > 0) return false;
        scanCd = SCAN_INTERVAL;

        ItemEntity t = findItem(sl);
        if (t == null) return false;
        target = t;
        return true;
    }

    @Override
    public void m_8056_() {
        // Progress is measured against the distance at start, not against a fixed range.
        bestDist = mob.m_20270_(target);
        noProgress = 0;
        ticks = 0;
    }

    @Override
    public boolean m_8045_() {
        return target != null && target.m_6084_() && !target.m_32063_()
                && mob.mayTakeFromGround(target)
                && !mob.isDown() && mob.m_5448_() == null && hasEmptySlot();
    }

    @Override
    public void m_8041_() {
        target = null;
        mob.locomotion.hold();
    }

    @Override
    public void m_8037_() {
        if (target == null) return;
        double d = mob.m_20270_(target);
        // Only a gain of more than 0.5 counts as progress. With a best of 6.0, a distance of 5.6
        // adds to noProgress, while 5.4 becomes the new best and resets it.
        if (d < bestDist - 0.5) {
            bestDist = d;
            noProgress = 0;
        } else {
            noProgress++;
        }
        // The goal gives up after 61 ticks in a row without progress, or on the 401st tick
        // overall. Because of short-circuit evaluation, ticks is not incremented on the call where
        // noProgress trips.
        if (noProgress > NO_PROGRESS_TICKS || ++ticks > HARD_CAP_TICKS) {
            // Expired entries are only pruned once the map holds more than 32 entries, which keeps
            // pruning off the common path.
            if (ignored.size() > 32) {
                ignored.values().removeIf(t -> t < mob.m_9236_().m_46467_());
            }
            ignored.put(target.m_19879_(), mob.m_9236_().m_46467_() + IGNORE_TICKS);
            // Clearing the target makes m_8045_ fail, so the goal stops and m_8041_ holds
            // locomotion.
            target = null;
            return;
        }

        mob.m_21563_().m_148051_(target);
        // repath starts at 0, so the first tick sends a request at once; after that the item's
        // current position is re-sent every 10 ticks, with steering disabled.
        if (--repath <= 0) {
            repath = 10;
            mob.locomotion.request(new MoveIntent(target.m_20182_(), Urgency.WORK, 0.9).withSteering(false));
        }
    }

    private boolean hasEmptySlot() {
        SimpleContainer inv = mob.getPersonalInventory();
        for (int i = 0; i < inv.m_6643_(); i++)
            if (inv.m_8020_(i).m_41619_()) return true;
        return false;
    }

    private boolean available(ItemEntity e) {
        Long until = ignored.get(e.m_19879_());
        // Expired entries are skipped here but not removed; removal only happens in the pruning
        // step of m_8037_.
        if (until != null && until > mob.m_9236_().m_46467_()) return false;
        return mob.mayTakeFromGround(e);
    }

    @Nullable
    private ItemEntity findItem(ServerLevel sl) {
        // The scan box is the mob's bounding box grown by 10 horizontally and 4 vertically.
        AABB box = mob.m_20191_().m_82377_(SCAN_R, 4, SCAN_R);
        ItemEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (ItemEntity e : sl.m_6443_(ItemEntity.class, box, it -> it.m_6084_() && !it.m_32063_()
                && available(it) && mob.m_7243_(it.m_32055_()))) {
            double d = mob.m_20280_(e);
            // The smallest m_20280_ value wins; on a tie, the item found first is kept.
            if (d < bestD) {
                bestD = d;
                best = e;
            }
        }
        return best;
    }
}
