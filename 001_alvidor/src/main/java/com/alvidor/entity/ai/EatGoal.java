package com.alvidor.entity.ai;

import com.alvidor.entity.HiveEntity;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.territory.ChestFilters;
import com.alvidor.territory.Territories;
import com.alvidor.util.Containers;
import com.alvidor.worldgen.city.CitySites;

import java.util.EnumSet;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * Grabs food when hungry: personal food slot first, then a nearby storage
 * chest. With no local food, a hungry mob shares from a squad mate's pack, or
 * a city local / field-squad pawn draws a ration. A hungry but not starving
 * pawn never preempts a fight.
 */
public class EatGoal extends Goal {
    /**
     * Ticks between food searches; also the cooldown after a failed search.
     */
    private static final int SCAN_INTERVAL = 100;
    private static final int CHEST_R = 16;
    /**
     * A chest is in reach within 2.5 blocks of its centre (2.5 squared is 6.25).
     */
    private static final double REACH_SQ = 6.25;
    /**
     * A meal takes two ticks: the swing and sound play on the tick eatTicks is 2, and the food is
     * eaten when it counts down to 0.
     */
    private static final int EAT_TICKS = 2;
    private static final int FETCH_STACK = 4;
    private static final double ALLY_SHARE_RANGE = 10;

    private final KenshiMobBase mob;
    private final ChestVisit chestVisit = new ChestVisit();
    private int scanCd = 0;
    private boolean active;
    /** Walking to the chest (vs. eating from the inventory). */
    private boolean fetching;
    private int eatTicks = -1;
    private int eatSlot = -1;
    private BlockPos chestPos;
    private int repath = 0;

    public EatGoal(KenshiMobBase mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (!(mob.m_9236_() instanceof ServerLevel level)
                || mob.isDown() || !mob.hunger.isHungry())
            return false;
        // The cooldown counts only calls that pass the hunger checks. It starts at 0, so the first
        // hungry call scans at once, then every 100th. It is reset even when nothing is found, and
        // even a starving pawn waits for it.
        if (--scanCd > 0) return false;
        scanCd = SCAN_INTERVAL;
        // Starving overrides combat and a pending warning or arrest.
        // Otherwise never preempt a fight.
        boolean desperate = starving();
        if (!desperate) {
            // A hungry pawn with a target waits until the fight is over.
            if (mob.m_5448_() != null) return false;
            // Let a pending warning or arrest wrap up first.
            if (mob.warnTargetId >= 0 || mob.arrestTargetId >= 0) return false;
        }
        // Order of sources: own pack, then an owned or city chest, then an ally's pack, then a
        // ration.
        if (findFoodSlot() >= 0) { fetching = false; active = true; return true; }
        if (hasStorageNearby(level)) {
            BlockPos chest = findFoodChest(level);
            if (chest != null) { chestPos = chest; fetching = true; active = true; return true; }
        }
        // Empty-handed with no stocked storage: the squad shares food.
        if (shareFromAlly(level)) { fetching = false; active = true; return true; }
        // Food crisis: city locals and field-squad pawns draw rations instead
        // of starving.
        if (isCityLocal(level) || isFieldSquad(level)) { active = true; fetching = false; return true; }
        return false;
    }

    /**
     * A target met mid-meal lets only a starving pawn that has already picked a slot finish.
     */
    @Override public boolean m_8045_() {
        // With a target, only a starving pawn mid-meal keeps eating.
        return active && mob.hunger.isHungry() && !mob.isDown()
                && (mob.m_5448_() == null || (starving() && eatSlot >= 0));
    }

    @Override public void m_8041_() {
        if (mob.m_9236_() instanceof ServerLevel level) chestVisit.close(level, chestPos);
        // The hand is only handed back if this goal or another still has it borrowed.
        if (mob.isHandBorrowed()) { mob.returnHand(); mob.setDigging(false); }
        active = false;
        fetching = false;
        eatTicks = -1;
        eatSlot = -1;
        chestPos = null;
        mob.locomotion.hold();
    }

    @Override public void m_8037_() {
        if (!(mob.m_9236_() instanceof ServerLevel level)) return;
        if (fetching) {
            tickFetch(level);
            return;
        }
        // A negative eatSlot means no meal is in progress; a slot is chosen and the countdown
        // starts.
        if (eatSlot < 0) {
            eatSlot = findFoodSlot();
            if (eatSlot < 0) {
                // Out of food since the scan: re-check storage; an empty
                // chest falls through to sharing and city rations.
                if (mob.hunger.isHungry() && hasStorageNearby(level)) {
                    BlockPos c = findFoodChest(level);
                    if (c != null) { chestPos = c; fetching = true; return; }
                }
                // Sharing is tried before a ration, so rations appear only when no ally can spare
                // food.
                if (mob.hunger.isHungry() && shareFromAlly(level)) eatSlot = findFoodSlot();
                if (eatSlot < 0 && mob.hunger.isHungry() && feedFromCity(level)) eatSlot = findFoodSlot();
                // Clearing active fails the continue check, which ends the goal.
                if (eatSlot < 0) { active = false; return; }
            }
            eatTicks = EAT_TICKS;
            ItemStack visual = mob.getPersonalInventory().m_8020_(eatSlot).m_41777_();
            visual.m_41764_(1);
            mob.borrowHand(visual);
            mob.setDigging(true);
        }
        mob.locomotion.hold();
        if (eatTicks == EAT_TICKS || eatTicks % 10 == 0) {
            mob.setAttackVariant((byte) 2);
            mob.m_6674_(InteractionHand.MAIN_HAND);
            level.m_5594_(null, mob.m_20183_(),
                    SoundEvents.f_11912_, SoundSource.NEUTRAL, 0.6f, 1.0f);
        }
        // The slot is read again after the countdown. If it no longer holds edible food, the hand
        // is returned, nothing is eaten, and the next tick picks again.
        if (--eatTicks > 0) return;
        mob.returnHand();
        mob.setDigging(false);
        ItemStack st = mob.getPersonalInventory().m_8020_(eatSlot);
        Float satiety = foodValue(st);
        if (satiety != null) {
            mob.hunger.feed(satiety);
            st.m_41774_(1);
            mob.getPersonalInventory().m_6596_();
        }
        eatSlot = -1;
    }

    private void tickFetch(ServerLevel level) {
        if (chestPos == null) { active = false; return; }
        double dsq = mob.m_20275_(
                chestPos.m_123341_() + 0.5, chestPos.m_123342_() + 0.5, chestPos.m_123343_() + 0.5);
        // Keeps walking until in reach; the walk request is rate-limited in walkTo.
        if (dsq > REACH_SQ) { walkTo(chestPos); return; }
        mob.locomotion.hold();
        Container chest = Containers.loaded(level, chestPos);
        if (chest == null) { fetching = false; active = false; return; }
        // While arrive returns false the goal waits here and tries again next tick.
        if (!chestVisit.arrive(level, mob, chestPos)) return;
        SimpleContainer pack = mob.getPersonalInventory();
        boolean got = false;
        for (int i = 0; i < chest.m_6643_(); i++) {
            ItemStack st = chest.m_8020_(i);
            if (foodValue(st) == null
                    // Feed crops still needed for breeding stay in the chest.
                    || (AnimalFeedPriority.isFeedCrop(st.m_41720_())
                            && AnimalFeedPriority.neededForBreeding(level,
                                    mob.m_20183_(), mob.getOwnerUUID().orElse(null),
                                    st.m_41720_(), 24)))
                continue;
            // Takes at most 4 items from the first usable food stack in slot order.
            ItemStack take = st.m_41620_(Math.min(FETCH_STACK, st.m_41613_()));
            if (ItemTransfer.addStack(pack, take)) { chest.m_6596_(); got = true; break; }
            // The pack refused the items, so the taken count goes back on the chest stack and the
            // next slot is tried.
            st.m_41769_(take.m_41613_()); // pack full
        }
        chestVisit.close(level, chestPos);
        fetching = false;
        // After a haul the next tick eats from the pack; an empty trip ends the goal.
        if (!got) active = false;
    }

    private int findFoodSlot() {
        var inv = mob.getPersonalInventory();
        for (int i = 0; i < inv.m_6643_(); i++)
            if (foodValue(inv.m_8020_(i)) != null) return i;
        return -1;
    }

    @Nullable private BlockPos findFoodChest(ServerLevel level) {
        BlockPos origin = mob.m_20183_();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        // Scans a 33 × 7 × 33 box around the mob (7623 positions), so it runs only after the scan
        // cooldown or when the pack runs empty.
        for (int dx = -CHEST_R; dx <= CHEST_R; dx++)
            for (int dy = -3; dy <= 3; dy++)
                for (int dz = -CHEST_R; dz <= CHEST_R; dz++) {
                    BlockPos p = origin.m_7918_(dx, dy, dz);
                    Container c = Containers.loaded(level, p);
                    if (c == null) continue;
                    // Skip chests the squad may not use.
                    if (!ChestFilters.isUsable(level, p)) continue;
                    boolean useful = false;
                    for (int i = 0; i < c.m_6643_() && !useful; i++) {
                        ItemStack st = c.m_8020_(i);
                        useful = foodValue(st) != null
                                // Reserve feed crops still needed for breeding.
                                && !(AnimalFeedPriority.isFeedCrop(st.m_41720_())
                                        && AnimalFeedPriority.neededForBreeding(level,
                                                mob.m_20183_(), mob.getOwnerUUID().orElse(null),
                                                st.m_41720_(), 24));
                    }
                    if (!useful) continue;
                    double d = mob.m_20275_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5);
                    // Picks the nearest chest by distance to its block centre; on a tie the first
                    // one found is kept.
                    if (d < bestD) { bestD = d; best = p; }
                }
        return best;
    }

    private void walkTo(BlockPos p) {
        // repath starts at 0, so the first walk request is sent at once, then one every 20 calls.
        // The count is kept between runs.
        if (--repath <= 0) {
            repath = 20;
            mob.locomotion.request(new MoveIntent(
                    new Vec3(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5),
                    Urgency.COMBAT, 0.8).withSteering(false));
        }
    }

    /** An unowned pawn standing in the city it guards. */
    private boolean isCityLocal(ServerLevel level) {
        if (mob.getOwnerUUID().isPresent()) return false;
        String home = mob.brain().guardHome();
        // A pawn with no guard home is never a city local.
        if (home == null || home.isEmpty()) return false;
        CitySites.City city = Territories.cityAt(level, mob.m_146903_(), mob.m_146907_());
        return city != null && home.equals(PatrolSim.key(city));
    }

    /** City locals and field-squad pawns issue themselves a ration: no
     *  stores are drawn down, the food simply appears. */
    private boolean feedFromCity(ServerLevel level) {
        if (!isCityLocal(level) && !isFieldSquad(level)) return false;
        // A ration is two items; it fails when the pack cannot take them.
        return ItemTransfer.addStack(mob.getPersonalInventory(),
                new ItemStack(Items.f_42406_, 2));
    }

    /** Hunger below 20: desperation mode. */
    private boolean starving() {
        // Strictly below 20; at exactly 20 the pawn is hungry but not starving.
        return mob.hunger.value() < 20f;
    }

    /** The pawn stands on its owner's beacon, or belongs to a city squad. */
    private boolean hasStorageNearby(ServerLevel level) {
        UUID owner = mob.getOwnerUUID().orElse(null);
        // Unowned pawns have no storage; chests are for owned pawns only.
        if (owner == null) return false;
        // City squads draw on the city's own stores.
        if (isCitySquad(level)) return true;
        // Outside a city squad, storage counts only on a beacon this pawn's owner holds.
        return owner.equals(Territories.beaconOwnerAt(level, mob.m_146903_(), mob.m_146907_()));
    }

    private boolean isCitySquad(ServerLevel level) {
        UUID owner = mob.getOwnerUUID().orElse(null);
        UUID sid = mob.getSquadId().orElse(null);
        if (owner == null || sid == null) return false;
        Squad sq = PlayerSquadData.get(level).findSquad(owner, sid);
        return sq != null && sq.getCategory() == Squad.Category.CITY;
    }

    private boolean isFieldSquad(ServerLevel level) {
        UUID owner = mob.getOwnerUUID().orElse(null);
        UUID sid = mob.getSquadId().orElse(null);
        if (owner == null || sid == null) return false;
        Squad sq = PlayerSquadData.get(level).findSquad(owner, sid);
        return sq != null && sq.getCategory() == Squad.Category.SORTIE;
    }

    /** Empty-handed in a crisis: take one item of food from the nearest
     *  squad mate's or same-owner pawn's pack. */
    private boolean shareFromAlly(ServerLevel level) {
        UUID mine = mob.getOwnerUUID().orElse(null);
        if (mine == null) return false;
        KenshiMobBase donor = null;
        int donorSlot = -1;
        // The query box is a cube, but starting bestD at the range squared keeps only allies
        // closer than 10 blocks.
        double bestD = ALLY_SHARE_RANGE * ALLY_SHARE_RANGE;
        java.util.List<KenshiMobBase> mates =
                level.m_6443_(KenshiMobBase.class,
                        mob.m_20191_().m_82400_(ALLY_SHARE_RANGE),
                        e -> e != mob && e.m_6084_()
                                && (mob.isSquadMate(e)
                                        || mine.equals(e.getOwnerUUID().orElse(null))));
        for (KenshiMobBase e : mates) {
            var pack = e.getPersonalInventory();
            for (int i = 0; i < pack.m_6643_(); i++) {
                ItemStack st = pack.m_8020_(i);
                // The donor keeps the slot's last item: sharing never empties it.
                if (foodValue(st) == null || st.m_41613_() <= 1) continue;
                // Only a strictly closer ally replaces the pick, so the first food slot of the
                // nearest donor wins.
                double d = mob.m_20280_(e);
                if (d < bestD) { bestD = d; donor = e; donorSlot = i; }
            }
        }
        if (donor == null) return false;
        ItemStack take = donor.getPersonalInventory().m_8020_(donorSlot).m_41620_(1);
        if (!ItemTransfer.addStack(mob.getPersonalInventory(), take)) {
            // Pack full: give the item back.
            donor.getPersonalInventory().m_8020_(donorSlot).m_41769_(1);
            return false;
        }
        donor.getPersonalInventory().m_6596_();
        return true;
    }

    /** Satiety a stack of food restores, or null if not edible. Hives eat
     *  anything, including food with harmful effects. */
    @Nullable private Float foodValue(ItemStack stack) {
        if (stack.m_41619_()) return null;
        var food = stack.m_41720_().m_41473_();
        if (food == null) return null;
        boolean eatsAnything = mob instanceof HiveEntity;
        if (!eatsAnything) {
            for (var effect : food.m_38749_())
                if (effect.getFirst().m_19544_().m_19483_()
                        == MobEffectCategory.HARMFUL)
                    return null;
        }
        // Satiety is the food's base value times 7; for example, a value of 4 restores 28.
        return food.m_38744_() * 7f;
    }
}
