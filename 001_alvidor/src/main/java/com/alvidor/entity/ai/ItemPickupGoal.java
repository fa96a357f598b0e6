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

/**
 * NPC loot pickup: an idle NPC with a free inventory slot walks to a nearby item lying on the
 * ground and picks it up.
 *
 * No magnet: it only walks to items that are already lying around. Whether it may take an item is
 * decided by {@link KenshiMobBase#mayTakeFromGround}.
 *
 * Guards: 60 ticks without distance progress — it gives up, and the item goes into a 30-second
 * ignore list so the same item isn't chosen again right away. Hard cap of 20s.
 */
public class ItemPickupGoal extends Goal {

    private static final int SCAN_R = 10;
    private static final int SCAN_INTERVAL = 40;
    private static final int NO_PROGRESS_TICKS = 60;
    /**
     * 400 ticks is 20 s and the 600-tick ignore is 30 s, at 20 ticks per second.
     */
    private static final int HARD_CAP_TICKS = 400;
    private static final int IGNORE_TICKS = 600;

    private final KenshiMobBase mob;
    private ItemEntity target;
    private int scanCd = 0;
    private int repath = 0;
    private double bestDist;
    private int noProgress;
    private int ticks;
    /** entity id → game-tick до которого не брать (труднодостижимый предмет). */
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
        // without an empty slot → no loot pickup
        if (!hasEmptySlot()) return false;
        // The scan countdown only runs while the checks above pass, so a busy NPC does not scan at
        // all.
        if (--scanCd > 0) return false;
        scanCd = SCAN_INTERVAL;
        ItemEntity t = findItem(sl);
        if (t == null) return false;
        target = t;
        return true;
    }

    @Override
    public void m_8056_() {
        // Progress is measured from the distance at the start.
        bestDist = mob.m_20270_(target);
        noProgress = 0;
        ticks = 0;
    }

    @Override
    public boolean m_8045_() {
        return target != null && target.m_6084_() && !target.m_32063_()
                && mob.mayTakeFromGround(target) && !mob.isDown()
                && mob.m_5448_() == null && hasEmptySlot();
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
        // Only getting at least 0.5 closer than the best distance so far resets the counter.
        // Example: from a best of 5.0, reaching 4.6 still counts as no progress.
        if (d < bestDist - 0.5) { bestDist = d; noProgress = 0; }
        else noProgress++;
        // Because of the short-circuit, ticks is not incremented on the call that gives up for
        // lack of progress.
        if (noProgress > NO_PROGRESS_TICKS || ++ticks > HARD_CAP_TICKS) {
            // Expired entries are pruned only when the map holds more than 32, so it stays small
            // without a scan on every give-up.
            if (ignored.size() > 32) ignored.values().removeIf(t -> t < mob.m_9236_().m_46467_());
            ignored.put(target.m_19879_(), mob.m_9236_().m_46467_() + IGNORE_TICKS);
            target = null; // stop() via canContinue:false — locomotion.hold() уже в stop()
            return;
        }
        mob.m_21563_().m_148051_(target);
        // repath is not reset when the goal starts, so a new target may wait out the countdown
        // left from the previous one.
        if (--repath <= 0) {
            repath = 10;
            mob.locomotion.request(
                    new MoveIntent(target.m_20182_(), Urgency.WORK, 0.9).withSteering(false));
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
        // An entry whose tick has passed allows the item again, but it is not removed here.
        if (until != null && until > mob.m_9236_().m_46467_()) return false;
        return mob.mayTakeFromGround(e);
    }

    private @Nullable ItemEntity findItem(ServerLevel sl) {
        AABB box = mob.m_20191_().m_82377_(SCAN_R, 4.0, SCAN_R);
        ItemEntity best = null;
        double bestD = Double.MAX_VALUE;
        // Picks the closest candidate within 10 blocks horizontally and 4 vertically.
        for (ItemEntity e : sl.m_6443_(ItemEntity.class, box,
                it -> it.m_6084_() && !it.m_32063_() && available(it)
                        && mob.m_7243_(it.m_32055_()))) {
            double d = mob.m_20280_(e);
            if (d < bestD) { bestD = d; best = e; }
        }
        return best;
    }
}
