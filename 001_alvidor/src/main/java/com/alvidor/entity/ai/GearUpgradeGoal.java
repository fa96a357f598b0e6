package com.alvidor.entity.ai;

import com.alvidor.crime.WeaponWarn;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.item.MedicalKitItem;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.territory.ChestFilters;
import com.alvidor.territory.Territories;
import com.alvidor.util.Containers;

import java.util.EnumSet;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * City gear dispatch. A city member walks to a nearby usable chest and either
 * upgrades one worn slot (main hand / head / chest / legs / feet) to a higher-scoring
 * item, or grabs a Medical Kit when its inventory holds fewer than three.
 *
 * <p>One job per chest-visit: arrive, do the single best thing, leave. Picks the
 * nearest container with work. Swaps the current item back into the chest rather
 * than deleting it.
 */
public class GearUpgradeGoal extends Goal {

    /** How far to scan for chests. */
    private static final int CHEST_R = 16;
    /**
     * 2.5 blocks, squared.
     */
    private static final double REACH_SQ = 2.5 * 2.5;
    /** ticks between chest scans. */
    private static final int RESCAN = 200;
    /** walking ticks after which a chest not yet reached (walled off, on a ledge) is given up. */
    private static final int GIVE_UP = 400;

    private enum Job { EQUIP, KIT }

    private static final EquipmentSlot[] SLOTS = {
        EquipmentSlot.MAINHAND, EquipmentSlot.HEAD, EquipmentSlot.CHEST,
        EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    private final KenshiMobBase mob;

    private @Nullable BlockPos chestPos;
    private Job job;
    private @Nullable EquipmentSlot slot;
    private final ChestVisit chestVisit = new ChestVisit();

    private int scanCd = 0;
    private int repath = 0;
    private int walkTicks = 0;

    public GearUpgradeGoal(KenshiMobBase mob) {
        this.mob = mob;
        m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (!(mob.m_9236_() instanceof ServerLevel level)) return false;
        if (mob.isDown()) return false;
        // Any set target blocks this goal, alive or not.
        if (mob.m_5448_() != null) return false;
        // Yield to an active warning / subdual arrest (those own the body).
        if (mob.warnTargetId >= 0 || mob.arrestTargetId >= 0) return false;

        // Only city members take gear from nearby chests.
        if (!isCityMember(level)) return false;

        // The scan cooldown is reset whether or not work is found, so a mob with nothing to do
        // rescans every 200 ticks.
        if (--scanCd > 0) return false;
        scanCd = RESCAN;

        // First equip anything better that the mob already carries in its own inventory.
        mob.equipBestFromInventory();

        return findWork(level);
    }

    @Override
    public boolean m_8045_() {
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
        if (!(mob.m_9236_() instanceof ServerLevel level)) return;
        if (chestPos == null) return;

        double distSq = mob.m_20275_(chestPos.m_123341_() + .5, chestPos.m_123342_() + .5, chestPos.m_123343_() + .5);
        if (distSq > REACH_SQ) {
            // The goal stops, and the next try waits a full scan interval.
            if (++walkTicks > GIVE_UP) { chestPos = null; scanCd = RESCAN; return; }
            if (--repath <= 0) {
                repath = 20;
                mob.locomotion.request(new MoveIntent(
                    new Vec3(chestPos.m_123341_() + .5, chestPos.m_123342_(), chestPos.m_123343_() + .5),
                    Urgency.WORK, 0.8).withSteering(false));
            }
            return;
        }

        mob.locomotion.hold();
        Container container = Containers.loaded(level, chestPos);
        // With chestPos cleared the goal stops; the next attempt waits for the scan cooldown.
        if (container == null) { chestPos = null; return; }

        if (!chestVisit.arrive(level, mob, chestPos)) return;

        if (job == Job.KIT) doRestockKit(container);
        else                doEquipUpgrade(container);

        chestVisit.close(level, chestPos);
        chestPos = null;
        job = null;
        slot = null;
    }

    // ---- the two actions ----------------------------------------------------

    private void doEquipUpgrade(Container cont) {
        ItemStack current = mob.m_6844_(slot);
        // Starting from the worn item's score means only strictly better items are picked; an
        // empty slot is scored the same way.
        float bestScore = scoreFor(slot, current);
        int bestI = -1;
        for (int i = 0; i < cont.m_6643_(); i++) {
            ItemStack s = cont.m_8020_(i);
            if (!fitsSlot(s, slot)) continue;
            if (!(mob.m_9236_() instanceof ServerLevel lvl) || !allowed(lvl, chestPos, s)) continue;
            float sc = scoreFor(slot, s);
            if (sc > bestScore) { bestScore = sc; bestI = i; }
        }
        if (bestI < 0) return;

        // Only one item is split off the chest stack.
        ItemStack picked = cont.m_8020_(bestI).m_41620_(1);
        mob.m_8061_(slot, picked);
        // Swap the worse piece back to the chest.
        if (!current.m_41619_() && !ItemTransfer.addStack(cont, current)) {
            cont.m_8020_(bestI).m_41769_(1); // undo: chest full
            mob.m_8061_(slot, current);
            return;
        }
        cont.m_6596_();
    }

    private void doRestockKit(Container cont) {
        if (!(mob.m_9236_() instanceof ServerLevel level) || chestPos == null) return;
        SimpleContainer inv = mob.getPersonalInventory();
        // Same limit of three as findWork, re-checked at the chest because the inventory may have
        // changed during the walk.
        if (countKits(inv) >= 3) return;
        for (int i = 0; i < cont.m_6643_(); i++) {
            ItemStack s = cont.m_8020_(i);
            if (!(s.m_41720_() instanceof MedicalKitItem)) continue;
            if (!ChestFilters.isAllowed(level, chestPos, s)) continue;
            ItemStack moved = s.m_41620_(1);
            if (ItemTransfer.addStack(inv, moved)) { cont.m_6596_(); return; }
            // The kit goes back onto its chest stack and the loop moves on to the next one.
            s.m_41769_(1); // undo: inventory full
        }
    }

    // ---- scoring & eligibility ---------------------------------------------

    /** Score of a candidate for a slot: weapons via weaponScore, armor via the generic armor score. */
    private static float scoreFor(EquipmentSlot slot, ItemStack s) {
        return slot == EquipmentSlot.MAINHAND ? KenshiMobBase.weaponScore(s)
                                              : KenshiMobBase.armorScore(s);
    }

    /** Will this item actually go in this slot? The main hand takes weapons; an armor
     *  slot takes only armor made for that slot. */
    private static boolean fitsSlot(ItemStack s, EquipmentSlot slot) {
        if (s.m_41619_()) return false;
        if (slot == EquipmentSlot.MAINHAND) return WeaponWarn.isWeapon(s);
        return s.m_41720_() instanceof ArmorItem a && a.m_40402_() == slot;
    }

    /** Per-mob slot gate + the chest's per-container filter. */
    private boolean allowed(ServerLevel level, BlockPos chest, ItemStack s) {
        // The slot gate uses the slot the item naturally goes in, not the slot being upgraded.
        if (!mob.isEquipmentSlotAllowed(Mob.m_147233_(s))) return false;
        return ChestFilters.isAllowed(level, chest, s);
    }

    /**
     * Counts kits across all slots, so one stack of five counts as five.
     */
    private static int countKits(Container c) {
        int n = 0;
        for (int i = 0; i < c.m_6643_(); i++) {
            if (c.m_8020_(i).m_41720_() instanceof MedicalKitItem) n += c.m_8020_(i).m_41613_();
        }
        return n;
    }

    // ---- discovery ----------------------------------------------------------

    /** Pick ONE container (the nearest) that offers an upgrade or a top-up kit. */
    private boolean findWork(ServerLevel level) {
        BlockPos at = mob.m_20183_();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        Job bestJob = null;
        EquipmentSlot bestSlot = null;

        SimpleContainer inv = mob.getPersonalInventory();
        boolean needKit = countKits(inv) < 3;

        for (int dx = -CHEST_R; dx <= CHEST_R; dx++)
        for (int dy = -3; dy <= 3; dy++)
        for (int dz = -CHEST_R; dz <= CHEST_R; dz++) {
            BlockPos p = at.m_7918_(dx, dy, dz);
            Container cont = Containers.loaded(level, p);
            if (cont == null || !ChestFilters.isUsable(level, p)) continue;
            double d = mob.m_20275_(p.m_123341_() + .5, p.m_123342_() + .5, p.m_123343_() + .5);
            // Only positions strictly nearer than the current best are checked, which skips the
            // per-slot scoring for farther chests.
            if (d >= bestD) continue;

            // Within one chest an upgrade wins over a kit top-up.
            EquipmentSlot up = findUpgradeSlot(level, p, cont);
            if (up != null) {
                best = p; bestD = d; bestJob = Job.EQUIP; bestSlot = up;
                continue;
            }
            if (needKit && hasKit(level, p, cont)) {
                best = p; bestD = d; bestJob = Job.KIT; bestSlot = null;
            }
        }

        if (best == null) return false;
        chestPos = best;
        job = bestJob;
        slot = bestSlot;
        return true;
    }

    /** First slot (in SLOTS order) where the chest holds a gear piece better than the worn one. */
    private @Nullable EquipmentSlot findUpgradeSlot(ServerLevel level, BlockPos chest, Container cont) {
        // SLOTS order is the priority: main hand, then head down to feet.
        for (EquipmentSlot s : SLOTS) {
            float curScore = scoreFor(s, mob.m_6844_(s));
            for (int i = 0; i < cont.m_6643_(); i++) {
                ItemStack candidate = cont.m_8020_(i);
                if (!fitsSlot(candidate, s)) continue;
                if (!allowed(level, chest, candidate)) continue;
                // The first better item is enough to pick the slot; the best one is chosen later
                // at the chest.
                if (scoreFor(s, candidate) > curScore) return s;
            }
        }
        return null;
    }

    private static boolean hasKit(ServerLevel level, BlockPos chest, Container cont) {
        for (int i = 0; i < cont.m_6643_(); i++) {
            ItemStack s = cont.m_8020_(i);
            if (s.m_41720_() instanceof MedicalKitItem && ChestFilters.isAllowed(level, chest, s)) return true;
        }
        return false;
    }

    private boolean isCityMember(ServerLevel level) {
        UUID owner = mob.getOwnerUUID().orElse(null);
        if (owner == null) return false;
        UUID squadId = mob.getSquadId().orElse(null);
        Squad squad = squadId == null ? null : PlayerSquadData.get(level).findSquad(owner, squadId);
        if (squad != null && squad.getCategory() == Squad.Category.CITY) return true;
        // Without a city squad, standing inside the owner's own territory counts as membership.
        return owner.equals(Territories.beaconOwnerAt(level, mob.m_146903_(), mob.m_146907_()));
    }
}
