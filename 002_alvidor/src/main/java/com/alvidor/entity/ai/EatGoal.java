package com.alvidor.entity.ai;

import com.alvidor.alife.Settlement;
import com.alvidor.character.Hunger;
import com.alvidor.character.KenshiCharacter;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.production.KFood;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.territory.ChestFilters;
import com.alvidor.territory.Territories;
import com.alvidor.territory.TerritoryChestRegistry;
import com.alvidor.util.Containers;
import com.alvidor.util.LoadedChunks;
import com.alvidor.work.WorkSite;
import com.alvidor.worldgen.city.CitySites;
import com.mojang.datafixers.util.Pair;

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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Kenshi hunger: when the meter drops, find food in my personal inventory and eat, OR walk to a nearby
 *  storage chest (the base's chests, my city's chests, or any usable chest holding food) and take a
 *  stack to eat. Failing that, take a spare item from a squadmate. Edible = has a vanilla {@link FoodProperties}.
 *  The eat is a short timed action with the food raised in-hand (bites + eating sound), then
 *  {@link Hunger#feed} refills the meter. */
public class EatGoal extends Goal {

    /**
     * Counted in canUse calls made while hungry; scanCd starts at 0, so the first hungry check
     * scans at once and later scans wait 100 calls.
     */
    private static final int SCAN_INTERVAL = 100;   // ticks between full scans (~5s)
    private static final int CHEST_R = 16;
    /**
     * Squared reach: 2.5 blocks, compared against squared distance to the chest's centre.
     */
    private static final double REACH_SQ = 2.5 * 2.5;
    private static final int EAT_TICKS = 2;          // ~instant
    private static final int FETCH_STACK = 4;        // items taken from a chest in one outing
    /** How far to look for a squadmate with spare food when I have none of my own ({@link #shareFromAlly}). */
    private static final double ALLY_SHARE_RANGE = 10;

    /** Hunger value of a stack, or null if I won't eat it: not food, carries a harmful effect (hive races
     *  eat it anyway), or wouldn't feed me at my current hunger. */
    @Nullable
    private Float foodValue(ItemStack stack) {
        if (stack.m_41619_()) return null;
        FoodProperties foodProps = stack.m_41720_().m_41473_();
        if (foodProps == null) return null;
        // Hive races skip the harmful-effect check and eat such food anyway.
        boolean eatsAnything = KenshiCharacter.raceOf(mob).isHive();
        if (!eatsAnything) {
            for (Pair<MobEffectInstance, Float> e : foodProps.m_38749_())
                if (e.getFirst().m_19544_().m_19483_() == MobEffectCategory.HARMFUL) return null;
        }
        // skip items that wouldn't feed me at my current hunger
        if (!Hunger.wouldFeed(mob.hunger.value(), stack)) return null;
        return Hunger.value(stack);
    }

    private final KenshiMobBase mob;
    /** Opens and closes the chest I'm fetching food from. */
    private final ChestVisit chestVisit = new ChestVisit();
    private int scanCd = 0;
    private boolean active;
    private boolean fetching;       // walking to / taking food from a chest
    private int eatTicks = -1;      // eating countdown (-1 = not eating)
    private int eatSlot = -1;
    private BlockPos chestPos;
    private int repath = 0;

    public EatGoal(KenshiMobBase mob) {
        this.mob = mob;
        m_7021_(EnumSet.of(Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (!(mob.m_9236_() instanceof ServerLevel level)) return false;
        if (mob.isDown()) return false;
        if (!mob.hunger.isHungry()) return false;
        // The throttle sits after the hunger check, so it only counts down while hungry.
        if (--scanCd > 0) return false;
        scanCd = SCAN_INTERVAL;
        // Starving overrides the combat and warn/arrest gates.
        boolean desperate = starving();
        if (!desperate) {
            if (mob.m_5448_() != null) return false;          // never while fighting
            if (mob.warnTargetId >= 0 || mob.arrestTargetId >= 0) return false;       // never while holding a suspect
        }
        // 1) food I'm already carrying — no chest run.
        if (findFoodSlot() >= 0) { fetching = false; active = true; return true; }
        // 2) a chest run, only where there's a known stash (city, base or city squad).
        if (hasStorageNearby(level)) {
            BlockPos chest = findFoodChest(level);
            if (chest != null) { chestPos = chest; fetching = true; active = true; return true; }
        }
        // 3) take a squadmate's spare food.
        if (shareFromAlly(level)) { fetching = false; active = true; return true; }
        // 4) a field squad is fed rations in tick() (feedFromCity).
        if (isFieldSquad(level)) { active = true; fetching = false; return true; }
        return false;
    }

    @Override
    public boolean m_8045_() {
        if (!active || !mob.hunger.isHungry() || mob.isDown()) return false;
        // a target stops the goal unless starving and already eating
        return mob.m_5448_() == null || (starving() && eatSlot >= 0);
    }

    @Override
    public void m_8041_() {
        // Runs on every stop, fetching or not, so a chest left open by an interrupted visit is
        // closed.
        if (mob.m_9236_() instanceof ServerLevel sl) chestVisit.close(sl, chestPos);
        if (mob.isHandBorrowed()) { mob.returnHand(); mob.setDigging(false); }
        // Clearing chestPos means a later fetch always starts from a fresh findFoodChest.
        active = false; fetching = false; eatTicks = -1; eatSlot = -1; chestPos = null;
        mob.locomotion.hold();
    }

    @Override
    public void m_8037_() {
        if (!(mob.m_9236_() instanceof ServerLevel level)) return;
        if (fetching) { tickFetch(level); return; }            // walking to / looting a chest
        // eating
        if (eatSlot < 0) {
            eatSlot = findFoodSlot();
            if (eatSlot < 0) {
                // out of carried food: try a chest, then a squadmate, then field rations before giving up
                if (mob.hunger.isHungry() && hasStorageNearby(level)) {
                    BlockPos chest = findFoodChest(level);
                    if (chest != null) { chestPos = chest; fetching = true; return; }
                }
                if (mob.hunger.isHungry() && shareFromAlly(level)) eatSlot = findFoodSlot();
                if (eatSlot < 0 && mob.hunger.isHungry() && feedFromCity(level)) eatSlot = findFoodSlot();
                // Clearing active ends the goal on the next canContinueToUse.
                if (eatSlot < 0) { active = false; return; }
            }
            // The real stack is only shrunk when the eat finishes; the hand shows a one-item copy.
            eatTicks = EAT_TICKS;
            // show a copy of the food in hand while eating; the real stack is only shrunk when the eat finishes
            ItemStack visual = mob.getPersonalInventory().m_8020_(eatSlot).m_41777_();
            visual.m_41764_(1);
            mob.borrowHand(visual);
            mob.setDigging(true);
        }
        mob.locomotion.hold();
        // one bite at the start, another every 10 ticks
        if (eatTicks == EAT_TICKS || eatTicks % 10 == 0) {
            mob.setAttackVariant((byte) 2);
            mob.m_6674_(InteractionHand.MAIN_HAND);
            level.m_5594_(null, mob.m_20183_(), SoundEvents.f_11912_,
                    SoundSource.NEUTRAL, 0.6F, 1.0F);
        }
        if (--eatTicks > 0) return;
        mob.returnHand();
        mob.setDigging(false);
        ItemStack stack = mob.getPersonalInventory().m_8020_(eatSlot);
        // Re-checked at the finish because hunger or the slot may have changed during the
        // countdown; if it no longer qualifies, nothing is eaten or consumed.
        Float val = foodValue(stack);
        if (val != null) {
            Hunger.feed(mob.hunger, stack);
            stack.m_41774_(1);
            mob.getPersonalInventory().m_6596_();
        }
        // Eating one item per pass; while still hungry the next tick picks another slot, and
        // canContinueToUse ends the goal once hunger is met.
        eatSlot = -1;   // next tick picks the next food slot
    }

    /** Walk to the chest and take one food stack (up to FETCH_STACK items) into my inventory. */
    private void tickFetch(ServerLevel level) {
        if (chestPos == null) { active = false; return; }
        double dist = mob.m_20275_(chestPos.m_123341_() + 0.5, chestPos.m_123342_() + 0.5, chestPos.m_123343_() + 0.5);
        if (dist > REACH_SQ) { walkTo(chestPos); return; }
        mob.locomotion.hold();
        Container cont = Containers.loaded(level, chestPos);
        if (cont == null) { fetching = false; active = false; return; }
        // Nothing is taken until the visit reports arrival; the mob holds in place and retries
        // each tick.
        if (!chestVisit.arrive(level, mob, chestPos)) return;
        SimpleContainer inv = mob.getPersonalInventory();
        boolean got = false;
        for (int i = 0; i < cont.m_6643_(); i++) {
            ItemStack s = cont.m_8020_(i);
            if (foodValue(s) == null) continue;
            if (AnimalFeedPriority.isFeedCrop(s.m_41720_())
                    && AnimalFeedPriority.neededForBreeding(level, mob.m_20183_(), mob.getOwnerUUID().orElse(null), s.m_41720_(), 24))
                continue;   // feed crops kept back for breeding
            // Takes at most FETCH_STACK items from the first qualifying stack; a stack of 10
            // leaves 6 in the chest.
            ItemStack take = s.m_41620_(Math.min(FETCH_STACK, s.m_41613_()));
            if (ItemTransfer.addStack(inv, take)) { cont.m_6596_(); got = true; break; }
            // The split is returned to the same stack when the inventory refuses it, so the chest
            // keeps its count.
            s.m_41769_(take.m_41613_());   // no room — put it back
        }
        chestVisit.close(level, chestPos);
        fetching = false;
        // On success active stays set, so the next tick goes to eating the fetched stack.
        if (!got) active = false;   // chest had no food / no room — give up, next canUse rescans
    }

    private int findFoodSlot() {
        SimpleContainer inv = mob.getPersonalInventory();
        for (int i = 0; i < inv.m_6643_(); i++)
            if (foodValue(inv.m_8020_(i)) != null) return i;
        return -1;
    }

    /** Nearest chest holding food: a city local only uses its city's chests; otherwise the base's chests
     *  first, then a scan of usable chests around the mob. */
    @Nullable
    private BlockPos findFoodChest(ServerLevel level) {
        // A city local never falls back to base chests or the open scan.
        if (isCityLocal(level)) return cityFoodChest(level);
        BlockPos owned = baseFoodChest(level);
        if (owned != null) return owned;
        // fallback: scan local chests for one with food
        BlockPos at = mob.m_20183_();
        BlockPos best = null; double bestD = Double.MAX_VALUE;
        // Scans a 33 × 7 × 33 box (7,623 positions) around the mob, three blocks up and down.
        for (int dx = -CHEST_R; dx <= CHEST_R; dx++) for (int dy = -3; dy <= 3; dy++)
            for (int dz = -CHEST_R; dz <= CHEST_R; dz++) {
                BlockPos p = at.m_7918_(dx, dy, dz);
                Container c = Containers.loaded(level, p);
                if (c == null || !ChestFilters.isUsable(level, p) || !hasFood(level, c)) continue;
                double d = mob.m_20275_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5);
                if (d < bestD) { bestD = d; best = p; }
            }
        return best;
    }

    /** Nearest food chest registered to the territory I'm standing in, if that land is my owner's or an ally's. */
    @Nullable
    private BlockPos baseFoodChest(ServerLevel level) {
        UUID owner = mob.getOwnerUUID().orElse(null);
        if (owner == null) return null;
        UUID land = Territories.beaconOwnerAt(level, mob.m_146903_(), mob.m_146907_());
        // Only the territory underfoot is searched, and only if its owner is my owner or an ally.
        if (land == null || !Territories.isOwnerOrAlly(level, land, owner)) return null;
        BlockPos best = null; double bestD = Double.MAX_VALUE;
        for (BlockPos bc : TerritoryChestRegistry.get(level).chestsOf(level, land)) {
            if (!LoadedChunks.block(level, bc) || !ChestFilters.isUsable(level, bc)) continue;
            Container cc = Containers.loaded(level, bc);
            if (cc == null || !hasFood(level, cc)) continue;
            double d = mob.m_20275_(bc.m_123341_() + 0.5, bc.m_123342_() + 0.5, bc.m_123343_() + 0.5);
            if (d < bestD) { bestD = d; best = bc; }
        }
        return best;
    }

    private boolean hasFood(ServerLevel level, Container c) {
        for (int i = 0; i < c.m_6643_(); i++) {
            ItemStack s = c.m_8020_(i);
            if (foodValue(s) == null) continue;
            if (AnimalFeedPriority.isFeedCrop(s.m_41720_())
                    && AnimalFeedPriority.neededForBreeding(level, mob.m_20183_(), mob.getOwnerUUID().orElse(null), s.m_41720_(), 24))
                continue;   // feed crops kept back for breeding don't count
            return true;
        }
        return false;
    }

    /** Nearest chest registered to my home city that holds food. */
    @Nullable
    private BlockPos cityFoodChest(ServerLevel level) {
        UUID employer = WorkSite.cityId(mob.brain().guardHome());
        BlockPos best = null; double bestD = Double.MAX_VALUE;
        for (BlockPos bc : TerritoryChestRegistry.get(level).chestsOf(level, employer)) {
            Container c = Containers.loaded(level, bc);
            if (c == null) continue;
            boolean food = false;
            for (int i = 0; i < c.m_6643_() && !food; i++)
                food = foodValue(c.m_8020_(i)) != null;
            if (!food) continue;
            double d = mob.m_20275_(bc.m_123341_() + 0.5, bc.m_123342_() + 0.5, bc.m_123343_() + 0.5);
            if (d < bestD) { bestD = d; best = bc; }
        }
        return best;
    }

    /** Walk toward the chest, re-requesting the move every 20 ticks. */
    private void walkTo(BlockPos p) {
        // repath starts at 0, so the first call requests the move immediately.
        if (--repath <= 0) {
            repath = 20;
            mob.locomotion.request(new MoveIntent(new Vec3(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5),
                    Urgency.COMBAT, 0.8).withSteering(false));
        }
    }

    /** Unowned mob standing inside the city its guard home names. */
    private boolean isCityLocal(ServerLevel level) {
        // Owned mobs are never city locals, even inside their guard home city.
        if (mob.getOwnerUUID().isPresent()) return false;
        String home = mob.brain().guardHome();
        if (home == null || home.isEmpty()) return false;
        CitySites.City city = Territories.cityAt(level, mob.m_146903_(), mob.m_146907_());
        return city != null && home.equals(Settlement.key(city));
    }

    /** A field squad member gets two chewsticks. False if not in a field squad or no room. */
    private boolean feedFromCity(ServerLevel level) {
        if (!isFieldSquad(level)) return false;
        return ItemTransfer.addStack(mob.getPersonalInventory(),
                new ItemStack(KFood.CHEWSTICKS.item(), 2));
    }

    private boolean starving() {
        return mob.hunger.value() < 20f;
    }

    /** Whether there's a known food stash to search: my city, a city squad, or owner/ally land. */
    private boolean hasStorageNearby(ServerLevel level) {
        if (isCityLocal(level)) return true;
        UUID owner = mob.getOwnerUUID().orElse(null);
        if (owner == null) return false;
        if (isCitySquad(level)) return true;
        UUID land = Territories.beaconOwnerAt(level, mob.m_146903_(), mob.m_146907_());
        return land != null && Territories.isOwnerOrAlly(level, land, owner);
    }

    private boolean isCitySquad(ServerLevel level) {
        UUID owner = mob.getOwnerUUID().orElse(null), sid = mob.getSquadId().orElse(null);
        if (owner == null || sid == null) return false;
        Squad s = PlayerSquadData.get(level).findSquad(owner, sid);
        return s != null && s.getCategory() == Squad.Category.CITY;
    }

    private boolean isFieldSquad(ServerLevel level) {
        UUID owner = mob.getOwnerUUID().orElse(null), sid = mob.getSquadId().orElse(null);
        if (owner == null || sid == null) return false;
        Squad s = PlayerSquadData.get(level).findSquad(owner, sid);
        return s != null && s.getCategory() == Squad.Category.SORTIE;
    }

    /** Take one food item from the nearest squadmate (or same-owner mob) that has more than one. */
    private boolean shareFromAlly(ServerLevel level) {
        UUID myOwner = mob.getOwnerUUID().orElse(null);
        if (myOwner == null) return false;
        // Seeded with the range squared (100), so mobs picked up in the box's corners beyond 10
        // blocks are ignored.
        KenshiMobBase donor = null; int donorSlot = -1; double bestD = ALLY_SHARE_RANGE * ALLY_SHARE_RANGE;
        for (KenshiMobBase other : level.m_6443_(KenshiMobBase.class, mob.m_20191_().m_82400_(ALLY_SHARE_RANGE),
                e -> e != mob && e.m_6084_() && (mob.isSquadMate(e) || myOwner.equals(e.getOwnerUUID().orElse(null))))) {
            SimpleContainer oi = other.getPersonalInventory();
            for (int i = 0; i < oi.m_6643_(); i++) {
                ItemStack s = oi.m_8020_(i);
                // Only stacks of two or more count, so a donor is never left without that food.
                if (foodValue(s) == null || s.m_41613_() <= 1) continue;   // keep theirs unless surplus
                double d = mob.m_20280_(other);
                if (d < bestD) { bestD = d; donor = other; donorSlot = i; }
            }
        }
        if (donor == null) return false;
        // Takes exactly one item; if my inventory refuses it, it goes back onto the donor's stack.
        ItemStack give = donor.getPersonalInventory().m_8020_(donorSlot).m_41620_(1);
        if (!ItemTransfer.addStack(mob.getPersonalInventory(), give)) {
            donor.getPersonalInventory().m_8020_(donorSlot).m_41769_(1);   // our bags full — hand it back
            return false;
        }
        donor.getPersonalInventory().m_6596_();
        return true;
    }
}
