package com.alvidor.entity.ai;

import com.alvidor.combat.FirstAid;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.territory.ChestFilters;
import com.alvidor.util.Containers;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Walks a city member to a nearby usable chest to swap in a strictly better
 * weapon or armor piece, or to take a first-aid item it wants into its
 * personal inventory. Only runs when the mob is up, has no target and no
 * warn or arrest in progress.
 */
public class GearUpgradeGoal extends Goal {

    /** Search radius (blocks) for a usable chest. */
    private static final int CHEST_R = 16;
    /** Squared distance at which the chest counts as reached. */
    private static final double REACH_SQ = 6.25;
    /** Rescan interval (ticks). */
    private static final int RESCAN = 200;
    /** Walking ticks after which a chest not yet reached (walled off, on a ledge) is given up. */
    private static final int GIVE_UP = 400;
    /** What you came to do: level the gear, or top up the first-aid kit. */
    private enum Job { EQUIP, KIT }

    /** Slot order: weapon, head, chest, legs, feet. */
    private static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.MAINHAND, EquipmentSlot.HEAD,
            EquipmentSlot.CHEST,    EquipmentSlot.LEGS,
            EquipmentSlot.FEET,
    };

    private final KenshiMobBase mob;

    private BlockPos chestPos;
    private Job job;
    private EquipmentSlot slot; // set when Job.EQUIP
    private final ChestVisit chestVisit = new ChestVisit();
    private int scanCd = 0;
    private int repath = 0;
    private int walkTicks = 0;

    public GearUpgradeGoal(KenshiMobBase mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (!(mob.m_9236_() instanceof ServerLevel level)) return false;
        if (mob.isDown()) return false;
        if (mob.m_5448_() != null) return false;
        if (mob.warnTargetId >= 0) return false;
        if (mob.arrestTargetId >= 0) return false;
        // City members only.
        if (!isCityMember(level)) return false;
        // Counts only checks that pass the gates above. Starts at 0, so the first qualifying check
        // scans, and later scans come RESCAN checks apart.
        if (--scanCd > 0) return false;
        scanCd = RESCAN;
        // Re-equip from the personal inventory on every scan.
        mob.equipBestFromInventory();

        // gearRule: 0 allows gear upgrades, 2 blocks this goal entirely; any
        // other value only allows first-aid restocks. Read from the territory
        // we stand on, else our owner's.
        gearRule = gearRule(level);
        if (gearRule == 2) return false;
        return findWork(level);
    }

    /**
     * Cached for findWork, which offers gear upgrades only when it is 0.
     */
    private int gearRule = 0;

    private int gearRule(ServerLevel level) {
        // The claimant of the ground we stand on decides; otherwise our owner.
        var at = com.alvidor.territory.Territories.beaconOwnerAt(level, mob.m_146903_(), mob.m_146907_());
        var owner = at != null ? at : mob.getOwnerUUID().orElse(null);
        // No claim here and no owner means gear upgrades are allowed.
        if (owner == null) return 0;
        return com.alvidor.territory.TerritoryData.get(level).gearOf(owner);
    }

    @Override
    public boolean m_8045_() {
        // Runs until the trip ends, the walk is given up, or the chest is found missing on arrival.
        return chestPos != null;
    }

    @Override
    public void m_8041_() {
        if (mob.m_9236_() instanceof ServerLevel level) chestVisit.close(level, chestPos);
        chestPos = null;
        job = null;
        slot = null;
        walkTicks = 0;
        mob.locomotion.hold();
    }

    @Override
    public void m_8037_() {
        if (!(mob.m_9236_() instanceof ServerLevel level) || chestPos == null) return;
        double distSq = mob.m_20275_(chestPos.m_123341_() + 0.5, chestPos.m_123342_() + 0.5, chestPos.m_123343_() + 0.5);
        if (distSq > REACH_SQ) {
            // The goal stops, and the next try waits a full scan interval.
            if (++walkTicks > GIVE_UP) { chestPos = null; scanCd = RESCAN; return; }
            if (--repath <= 0) {
                repath = 20;
                mob.locomotion.request(new com.alvidor.entity.ai.locomotion.MoveIntent(
                        new Vec3(chestPos.m_123341_() + 0.5, chestPos.m_123342_(), chestPos.m_123343_() + 0.5),
                        com.alvidor.entity.ai.locomotion.Urgency.WORK, 0.8).withSteering(false));
            }
            return;
        }
        mob.locomotion.hold();

        Container c = Containers.loaded(level, chestPos);
        if (c == null) { chestPos = null; return; }
        // Wait until the chest visit is ready.
        if (!chestVisit.arrive(level, mob, chestPos)) return;

        // Any job other than KIT is handled as an equip upgrade of the locked slot.
        if (job == Job.KIT) doRestockKit(c); else doEquipUpgrade(c);
        chestVisit.close(level, chestPos);
        // One trip, one purpose.
        chestPos = null;
        job = null;
        slot = null;
    }

    /** Swap in the best allowed item for the locked slot. */
    private void doEquipUpgrade(Container c) {
        // The chest is re-scored on arrival because it may have changed since findWork. Only an
        // item strictly above the current one is taken, one at a time.
        var current = mob.m_6844_(slot);
        float bestScore = scoreFor(slot, current);
        int bestI = -1;
        for (int i = 0; i < c.m_6643_(); i++) {
            var st = c.m_8020_(i);
            if (!fitsSlot(st, slot)) continue;
            if (!(mob.m_9236_() instanceof ServerLevel level)) continue;
            if (!allowed(level, chestPos, st)) continue;
            float s = scoreFor(slot, st);
            if (s > bestScore) { bestScore = s; bestI = i; }
        }
        if (bestI < 0) return; // nothing better left in the chest
        var picked = c.m_8020_(bestI).m_41620_(1);
        mob.m_8061_(slot, picked);
        // Old item goes back into the chest.
        if (!current.m_41619_() && !ItemTransfer.addStack(c, current)) {
            c.m_8020_(bestI).m_41769_(1); // undo: chest full
            mob.m_8061_(slot, current);
            return;
        }
        c.m_6596_();
    }

    /** Take one wanted first-aid item from the chest into the personal inventory. */
    private void doRestockKit(Container c) {
        // Takes at most one item per trip: the first wanted, allowed stack that fits the pocket.
        if (!(mob.m_9236_() instanceof ServerLevel level) || chestPos == null) return;
        var pocket = mob.getPersonalInventory();
        for (int i = 0; i < c.m_6643_(); i++) {
            var st = c.m_8020_(i);
            if (!FirstAid.wantsKit(mob, st.m_41720_())) continue;

            if (ChestFilters.isAllowed(level, chestPos, st)) {
                var take = st.m_41620_(1);
                if (ItemTransfer.addStack(pocket, take)) { c.m_6596_(); return; }
                st.m_41769_(1); // didn't fit — put it back
            }
        }
    }

    private static float scoreFor(EquipmentSlot s, ItemStack st) {
        return s == EquipmentSlot.MAINHAND ? KenshiMobBase.weaponScore(st) : KenshiMobBase.armorScore(st);
    }

    private static boolean fitsSlot(ItemStack st, EquipmentSlot s) {
        if (st.m_41619_()) return false;
        if (s == EquipmentSlot.MAINHAND) return com.alvidor.item.Weapons.isWeapon(st);
        return st.m_41720_() instanceof net.minecraft.world.item.ArmorItem armor
                && armor.m_40402_() == s;
    }

    /** The mob must be allowed the item's slot, and the chest's filter must allow taking it. */
    private boolean allowed(ServerLevel level, BlockPos chest, ItemStack st) {
        if (!mob.isEquipmentSlotAllowed(net.minecraft.world.entity.Mob.m_147233_(st))) return false;
        return ChestFilters.isAllowed(level, chest, st);
    }

    /**
     * Scans loaded, usable chests within {@link #CHEST_R} blocks horizontally
     * and 3 vertically. The nearest chest offering a gear upgrade (only when
     * gearRule is 0) or a wanted first-aid item becomes the trip's target.
     */
    private boolean findWork(ServerLevel level) {
        BlockPos self = mob.m_20183_();
        BlockPos best = null;
        double bestSq = Double.MAX_VALUE;
        Job bestKind = null;
        EquipmentSlot bestSlot = null;
        boolean wantKit = FirstAid.wantsAnyKit(mob);

        // Scans 33 × 7 × 33 = 7,623 positions on every scan.
        for (int dx = -CHEST_R; dx <= CHEST_R; dx++) {
            for (int dy = -3; dy <= 3; dy++) {
                for (int dz = -CHEST_R; dz <= CHEST_R; dz++) {
                    BlockPos p = self.m_7918_(dx, dy, dz);
                    Container c = Containers.loaded(level, p);
                    if (c == null) continue;
                    if (!ChestFilters.isUsable(level, p)) continue;
                    double dSq = mob.m_20275_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5);
                    // Only chests nearer than the current best have their contents inspected. The
                    // nearest chest with any job wins, whatever the job.
                    if (dSq >= bestSq) continue;

                    // Within one chest a gear upgrade takes precedence over a first-aid item. A
                    // non-zero gearRule leaves only first-aid items.
                    EquipmentSlot eq = gearRule == 0 ? findUpgradeSlot(level, p, c) : null;
                    if (eq != null) {
                        best = p; bestSq = dSq; bestKind = Job.EQUIP; bestSlot = eq;
                    } else if (wantKit && hasKit(level, p, c)) {
                        best = p; bestSq = dSq; bestKind = Job.KIT; bestSlot = null;
                    }
                }
            }
        }
        if (best == null) return false;
        chestPos = best;
        job = bestKind;
        slot = bestSlot;
        return true;
    }

    /**
     * Walk slots; return the first one where some allowed item in the chest
     * scores strictly above what we're currently wearing / holding.
     */
    @Nullable
    private EquipmentSlot findUpgradeSlot(ServerLevel level, BlockPos chest, Container c) {
        // SLOTS order sets the priority. The first slot with any upgrade wins, not the slot with
        // the largest gain.
        for (EquipmentSlot s : SLOTS) {
            float curScore = scoreFor(s, mob.m_6844_(s));
            for (int i = 0; i < c.m_6643_(); i++) {
                var st = c.m_8020_(i);
                if (!fitsSlot(st, s)) continue;
                if (!allowed(level, chest, st)) continue;
                if (scoreFor(s, st) > curScore) return s;
            }
        }
        return null;
    }

    /** True if the chest holds a first-aid consumable we want and is allowed to take. */
    private boolean hasKit(ServerLevel level, BlockPos chest, Container c) {
        for (int i = 0; i < c.m_6643_(); i++) {
            var st = c.m_8020_(i);
            if (!FirstAid.wantsKit(mob, st.m_41720_())) continue;
            if (!ChestFilters.isAllowed(level, chest, st)) continue;
            return true;
        }
        return false;
    }

    /**
     * City member: in a squad of category CITY for its owner, or standing on
     * ground whose beacon belongs to its owner.
     */
    private boolean isCityMember(ServerLevel level) {
        java.util.UUID owner = mob.getOwnerUUID().orElse(null);
        if (owner == null) return false;
        java.util.UUID sid = mob.getSquadId().orElse(null);
        Squad squad = sid == null ? null : PlayerSquadData.get(level).findSquad(owner, sid);
        if (squad != null && squad.getCategory() == Squad.Category.CITY) return true;
        // A mob standing on unclaimed ground gets false here, since a null beacon owner never
        // equals the owner.
        return owner.equals(com.alvidor.territory.Territories.beaconOwnerAt(
                level, mob.m_146903_(), mob.m_146907_()));
    }
}
