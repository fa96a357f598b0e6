package com.alvidor.entity.ai;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.territory.ChestFilters;
import com.alvidor.territory.Territories;
import com.alvidor.territory.TerritoryChestRegistry;
import com.alvidor.territory.TerritoryData;
import com.alvidor.util.Containers;
import com.alvidor.work.WorkDispatch;
import com.alvidor.work.WorkItems;
import com.alvidor.work.WorkPlan;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public class BreedAnimalsGoal extends Goal {
    private static final int SCAN_R = 24;
    private static final int CHEST_R = 16;
    private static final double REACH_SQ = 6.25;
    /** ticks between work scans in canUse */
    private static final int RESCAN = 100;
    private static final int MAX_CHAIN = 12;
    private static final int FEED_FETCH = 8;

    /** lowest herd cap, whatever the number of mouths */
    private static final int MIN_CAP = 4;

    /** herd heads allowed per city mouth when no cap is set on the task */
    private static final double CAP_PER_MOUTH = 0.5;

    private final KenshiMobBase mob;
    /** what the current work is - breed a pair, cull over the cap, shear wool */
    private enum Mode { BREED, CULL, SHEAR }
    private Mode mode = Mode.BREED;

    private Animal target;
    /** the food item for the current breed - carried in the inventory or fetched from a chest */
    private Item feedItem;
    private boolean fetching;
    private BlockPos chestPos;
    /** re-path throttle */
    private int repath = 0;
    /** work units handled in the current series, capped at MAX_CHAIN */
    private int chainCount = 0;
    /** kinds of items picked up this run - deposited to an output chest once the run is finished */
    private final Set<Item> produced = new HashSet<>();
    private final Set<Item> depositSet = new HashSet<>();
    private BlockPos depositPos;
    /** until this tick, keep collecting drops around the mob */
    private int pickupUntil = 0;
    /** decremented per cull kill */
    private int herdCount = 0;

    private int scanCd = 0;
    private final ChestVisit chestVisit = new ChestVisit();

    /** this run's assignment and the second animal of the chosen pair, bred right after the first */
    @Nullable private WorkPlan.WorkTask task;
    @Nullable private Animal partner;
    private static final double PAIR_DIST_SQ = 64; // 8 blocks apart

    public BreedAnimalsGoal(KenshiMobBase mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return false;
        if (mob.isDown() || mob.isCrawling() || mob.m_5448_() != null
            || mob.warnTargetId >= 0 || mob.arrestTargetId >= 0) return false;
        // Pre-decrement: scanCd starts at 0, so the first call scans at once, and later scans run
        // at most once per RESCAN (100) ticks. A refused call still costs the full wait.
        if (--scanCd > 0) return false;
        scanCd = RESCAN;
        // Drive is checked before the task lookup. When no work is found, noWork tells the
        // dispatcher so the pen assignment is not held idle.
        if (!WorkDispatch.isDriven(mob, sl)) return false;
        // bind to the breeding pen assignment
        task = WorkDispatch.taskFor(mob, sl, StationKind.BREEDING_PEN);
        if (task == null) return false;
        // Each run starts a fresh series, so MAX_CHAIN counts per run and not across runs.
        chainCount = 0;
        if (findWork(sl)) return true;
        WorkDispatch.noWork(mob, sl);
        return false;
    }

    @Override
    public boolean m_8045_() {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return false;
        if (!WorkDispatch.isDriven(mob, sl)) return false;
        // A fetch, a deposit trip or a pickup window keeps the goal alive even without a valid
        // target. Otherwise it continues only while the target lives and, outside culling, is
        // not yet in love.
        return fetching || depositPos != null || mob.f_19797_ < pickupUntil
            || (target != null && target.m_6084_()
            && (mode == Mode.CULL || !target.m_27593_()));
    }

    @Override
    public void m_8041_() {
        // Close the chest before chestPos is nulled on the next line. The other order would leave
        // the visit open with no position.
        if (mob.m_9236_() instanceof ServerLevel sl) chestVisit.close(sl, chestPos);
        target = null; feedItem = null; chestPos = null; fetching = false;
        // drop the walk we were on
        mob.locomotion.hold();
    }

    @Override
    public void m_8037_() {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return;

        // gather drops after a cull or shear; stop once nothing is left around us
        if (mob.f_19797_ < pickupUntil) {
            if (!pickUpDrops(sl)) pickupUntil = 0;
        }
        // after the run: carry the gathered items to the output chest
        if (depositPos != null) {
            tickDeposit(sl);
            return;
        }

        if (fetching) {
            tickFetch(sl);
            return;
        }

        if (target == null || !target.m_6084_()) {
            target = null;
            return;
        }
        if (mode == Mode.BREED && target.m_27593_()) { target = null; return; }   // already in love

        double dist = mob.m_20280_(target);
        // REACH_SQ 6.25 is a reach of 2.5 blocks, compared squared.
        if (dist > REACH_SQ) {
            walkTo(target.m_20183_());
            return;
        }
        mob.locomotion.hold();
        mob.m_21563_().m_148051_(target);

        if (mode == Mode.CULL) { doCull(sl); return; }
        if (mode == Mode.SHEAR) { doShear(sl); return; }
        SimpleContainer inv = mob.getPersonalInventory();
        // The slot is looked up again here, because the inventory can change between the plan and
        // the feeding.
        int slot = findFeedSlot(inv, feedItem);
        if (slot < 0) { target = null; return; }   // feed gone - canUse re-plans
        inv.m_8020_(slot).m_41774_(1);
        inv.m_6596_();
        target.m_27595_(null);
        mob.m_6674_(InteractionHand.MAIN_HAND);
        sl.m_5594_(null, target.m_20183_(), SoundEvents.f_11912_,
            SoundSource.NEUTRAL, 0.5f, 1.2f);

        // the chosen second parent is still ready: breed it next without a new scan
        if (partner != null && partner.m_6084_() && canBreedNow(partner)) {
            target = partner;
            partner = null;
            repath = 0;
            return;
        }
        target = null;
        partner = null;
        nextInSeries(sl);
    }

    /** cull strike: swing, a hit worth more than the victim's health, then claim the drops
     * around it and start collecting them. */
    private void doCull(ServerLevel sl) {
        mob.setAttackVariant((byte) 2);
        mob.m_6674_(InteractionHand.MAIN_HAND);
        final BlockPos kill = target.m_20183_();
        // Drops are claimed in a 2-block box around where the victim stood, so pickUpDrops in
        // another goal's mob skips them.
        target.m_6469_(sl.m_269111_().m_269333_(mob), target.m_21223_() + 4f);
        for (ItemEntity e : sl.m_45976_(ItemEntity.class, new AABB(kill).m_82400_(2))) {
            HarvestClaim.claim(e, mob.m_20148_());
        }
        // 40 ticks of collecting. The window ends early on the first tick that sees no unclaimed
        // drop nearby.
        pickupUntil = mob.f_19797_ + 40;
        // herdCount is only lowered; locate recounts the herd from the world.
        herdCount--;
        target = null;
        nextInSeries(sl);
    }

    /** shear strike: needs shears in the inventory, wears them by one, then claims the wool
     * around the sheep and starts collecting it. */
    private void doShear(ServerLevel sl) {
        // A shear pick is always a Sheep. This guards against the target changing under us.
        if (!(target instanceof Sheep sheep) || !sheep.m_6220_()) { target = null; return; }
        SimpleContainer inv = mob.getPersonalInventory();
        int slot = -1;
        for (int i = 0; i < inv.m_6643_(); i++)
            if (inv.m_8020_(i).m_41720_() instanceof ShearsItem) { slot = i; break; }
        if (slot < 0) { target = null; return; }   // no shears - canUse re-plans
        mob.m_6674_(InteractionHand.MAIN_HAND);
        final BlockPos shearAt = target.m_20183_();
        sheep.m_5851_(SoundSource.NEUTRAL);
        // Shears lose one durability point per sheep, with the level's random source.
        ItemStack shears = inv.m_8020_(slot);
        if (shears.m_220157_(1, sl.f_46441_, null)) shears.m_41774_(1);
        inv.m_6596_();
        for (ItemEntity e : sl.m_45976_(ItemEntity.class, new AABB(shearAt).m_82400_(2))) {
            HarvestClaim.claim(e, mob.m_20148_());
        }
        pickupUntil = mob.f_19797_ + 40;   // the shorn wool is still falling - gather it
        target = null;
        nextInSeries(sl);
    }

    /** walk to the deposit chest and unload the gathered items it accepts */
    private void tickDeposit(ServerLevel sl) {
        // Distance is taken to the chest block's centre, matching REACH_SQ.
        double dist = mob.m_20275_(depositPos.m_123341_() + 0.5,
            depositPos.m_123342_() + 0.5, depositPos.m_123343_() + 0.5);
        if (dist > REACH_SQ) { walkTo(depositPos); return; }
        mob.locomotion.hold();
        // re-resolve each tick: the chest can be gone
        Container cont = Containers.loaded(sl, depositPos);
        if (cont == null) { depositPos = null; return; }
        // arrive can take several ticks. Until it returns true, nothing is moved.
        if (!chestVisit.arrive(sl, mob, depositPos)) return;

        SimpleContainer inv = mob.getPersonalInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            // Only kinds recorded in depositSet are unloaded. Other items, even produced ones
            // picked up later, stay on the mob.
            if (s.m_41619_() || !depositSet.contains(s.m_41720_())) continue;
            if (!ChestFilters.isAllowed(sl, depositPos, s)) continue;
            // Whatever does not fit stays in the mob's inventory.
            ItemTransfer.addStack(cont, s);
        }
        cont.m_6596_();
        chestVisit.close(sl, depositPos);
        depositPos = null;
        // The chest-gone branch above leaves produced intact. Only a completed unload clears it.
        produced.clear();
    }

    /** run finished: plan a deposit trip for the gathered items. The chest comes from the
     * task's output containers when set, else the nearest owned territory chest with room. */
    private boolean planDeposit(ServerLevel sl) {
        // depositSet holds only produced kinds still in the inventory. If all were used or
        // dropped, produced is cleared and no trip is made.
        if (produced.isEmpty()) return false;
        SimpleContainer inv = mob.getPersonalInventory();
        depositSet.clear();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (!s.m_41619_() && produced.contains(s.m_41720_())) depositSet.add(s.m_41720_());
        }
        if (depositSet.isEmpty()) { produced.clear(); return false; }
        UUID owner = mob.getOwnerUUID().orElse(null);
        // Without an owner there is no territory chest pool. produced is kept.
        if (owner == null) return false;
        List<BlockPos> chosen = task == null ? List.of()
                : WorkItems.containers(task.output());
        // Task output containers replace the territory pool entirely. ChestFilters.isUsable
        // applies to both.
        Iterable<BlockPos> pool = chosen.isEmpty()
                ? TerritoryChestRegistry.get(sl).chestsOf(sl, owner) : chosen;
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (BlockPos p : pool) {
            Container cont = Containers.loaded(sl, p);
            if (cont == null || !ChestFilters.isUsable(sl, p)) continue;
            boolean room = false;
            // Room means at least one empty slot. A chest whose only space is partial stacks is
            // skipped.
            for (int i = 0; i < cont.m_6643_() && !room; i++)
                room = cont.m_8020_(i).m_41619_();
            if (!room) continue;
            double dist = mob.m_20275_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5);
            if (dist < bestD) { bestD = dist; best = p; }
        }
        if (best == null) return false;
        depositPos = best;
        return true;
    }

    /** next step of the series: more work up to MAX_CHAIN, then a deposit trip, then done */
    private void nextInSeries(ServerLevel sl) {
        // Pre-increment: the unit just finished counts, so a run handles at most 12 units, the
        // first picked in canUse. Failing to find work also falls through to the deposit.
        if (++chainCount < MAX_CHAIN && findWork(sl)) return;
        if (planDeposit(sl)) return;
        // done is reported only when no deposit is planned.
        if (task != null) WorkDispatch.done(mob);
    }

    /** picks up nearby drops that aren't claimed by someone else. Returns whether any such
     * drop was seen. */
    private boolean pickUpDrops(ServerLevel sl) {
        AABB box = new AABB(mob.m_20183_()).m_82400_(3);
        SimpleContainer inv = mob.getPersonalInventory();
        boolean any = false;
        for (ItemEntity e : sl.m_45976_(ItemEntity.class, box)) {
            if (!e.m_6084_() || HarvestClaim.isForeign(e, mob.m_20148_())) continue;
            // Set before the pickup-delay check, so drops still under delay keep the collecting
            // window open.
            any = true;
            if (e.m_32063_()) continue;   // pickup delay still running
            ItemStack s = e.m_32055_();
            if (s.m_41619_()) continue;
            // remember the kind so it is deposited after the run
            produced.add(s.m_41720_());
            ItemTransfer.addStack(inv, s);
            // addStack shrinks s by what it took. An empty stack removes the entity; a remainder
            // is written back to it.
            if (s.m_41619_()) e.m_146870_();
            else e.m_32045_(s);
        }
        return any;
    }

    private void tickFetch(ServerLevel sl) {
        // Any missing piece abandons the fetch. With target still set, the next tick tries to
        // breed from the inventory.
        if (chestPos == null || target == null || feedItem == null) { fetching = false; return; }
        double dist = mob.m_20275_(chestPos.m_123341_() + 0.5,
            chestPos.m_123342_() + 0.5, chestPos.m_123343_() + 0.5);
        if (dist > REACH_SQ) {
            walkTo(chestPos);
            return;
        }
        mob.locomotion.hold();
        Container chest = Containers.loaded(sl, chestPos);
        // Chest gone: the fetch ends, and the breed step finds no feed and drops the target.
        if (chest == null) { fetching = false; chestPos = null; return; }
        if (!chestVisit.arrive(sl, mob, chestPos)) return;
        SimpleContainer inv = mob.getPersonalInventory();
        int need = FEED_FETCH;
        for (int i = 0; i < chest.m_6643_() && need > 0; i++) {
            ItemStack s = chest.m_8020_(i);
            if (s.m_41720_() != feedItem) continue;
            // Move at most need (FEED_FETCH, 8) items in total. For example, stacks of 5 and 10
            // give 5, then 3.
            ItemStack moved = s.m_41620_(Math.min(need, s.m_41613_()));
            int took = moved.m_41613_();
            if (!ItemTransfer.addStack(inv, moved)) {
                s.m_41769_(moved.m_41613_());     // put back what didn't fit
                break;
            }
            // After addStack, moved holds the leftover, so took minus leftover is what was stored.
            // For example, 5 taken with 0 left over lowers need by 5.
            need -= took - moved.m_41613_();
            chest.m_6596_();
        }
        chestVisit.close(sl, chestPos);
        chestPos = null;
        fetching = false;
    }

    private static int findFeedSlot(Container c, Item item) {
        for (int i = 0; i < c.m_6643_(); i++)
            if (c.m_8020_(i).m_41720_() == item) return i;
        return -1;
    }

    /** the result of a work pick: mode, target, feed and the chest to fetch it from;
     * {@code partner} is set when the breed pick already carries the feed. */
    private static final class Located {
        final Mode mode;
        final Animal target;
        @Nullable final Item feedItem;
        @Nullable final BlockPos chestPos;
        final boolean fetching;
        /**
         * Not final: set after construction, and only when the feed is already carried. Fetch
         * picks carry no partner.
         */
        @Nullable Animal partner;

        Located(Mode mode, Animal target, @Nullable Item feedItem,
                @Nullable BlockPos chestPos, boolean fetching) {
            this.mode = mode;
            this.target = target;
            this.feedItem = feedItem;
            this.chestPos = chestPos;
            this.fetching = fetching;
        }

        Mode mode() { return mode; }

        Animal target() { return target; }

        @Nullable Item feedItem() { return feedItem; }

        @Nullable BlockPos chestPos() { return chestPos; }

        boolean fetching() { return fetching; }
    }

    /** picks the next work: at or over the herd cap the nearest adult to cull, under it a
     * pair to breed, and otherwise the nearest shearable sheep. Returns {@code null} when
     * nothing applies. */
    @Nullable
    private static Located locate(KenshiMobBase mob, ServerLevel sl,
                                 @Nullable WorkPlan.WorkTask task) {
        UUID owner = mob.getOwnerUUID().orElse(null);
        if (owner == null) return null;

        // pick the ground: the task's position, else the owner's territory, else around the mob
        int radius = SCAN_R;
        BlockPos origin;
        // The task's own position wins. A task without one works the whole territory at its beacon
        // radius. Without a task the mob's surroundings at SCAN_R are used.
        if (task != null && task.pos() != null) {
            origin = task.pos();
        } else if (task != null) {
            BlockPos beacon = TerritoryData.get(sl).beaconOf(owner);
            if (beacon == null) return null;   // no land, no animals to work
            origin = beacon;
            radius = Territories.beaconRadius(sl, owner);
        } else {
            origin = mob.m_20183_();
        }
        // a task naming an animal tends only that kind
        EntityType<?> only = resolveAnimalType(task);

        int cap = resolveCap(task, sl, owner);
        // The herd is the whole territory plus pending offspring near the origin. For example, 6
        // animals and 5 in love make 6 + 2 = 8.
        int herd = countTerritoryAnimals(sl, owner, only)
                + pendingOffspring(sl, owner, origin, radius, only);
        if (herd >= cap) {
            Animal victim = findCullVictim(mob, sl, owner, origin, radius, only);
            // At or over the cap with no victim, the pick falls through to shearing, never to
            // breeding.
            if (victim != null) return new Located(Mode.CULL, victim, null, null, false);
        } else {
            Located pair = findBreedPair(mob, sl, owner, origin, radius, only, task);
            if (pair != null) return pair;
        }
        return findShearTarget(mob, sl, owner, origin, radius, only);
    }

    /** applies the {@link #locate} pick to this goal's state */
    private boolean findWork(ServerLevel sl) {
        Located l = locate(mob, sl, task);
        if (l == null) return false;
        mode = l.mode();
        target = l.target();
        feedItem = l.feedItem();
        partner = l.partner;
        repath = 0;
        chestPos = l.chestPos();
        fetching = l.fetching();
        return true;
    }

    private static boolean canBreedNow(Animal a) {
        return a.m_146764_() == 0 && a.m_5957_() && !a.m_27593_();
    }

    /** two breedable same-species animals within pairing range with a usable feed. Returns
     * the one nearer the mob as target; the other becomes {@code partner} when the feed is
     * already carried, otherwise the feed is fetched from a chest. */
    @Nullable
    private static Located findBreedPair(KenshiMobBase mob, ServerLevel sl, UUID owner,
            BlockPos at, int radius, @Nullable EntityType<?> only,
            @Nullable WorkPlan.WorkTask task) {
        AABB box = new AABB(at).m_82400_(radius);
        List<Animal> animals = sl.m_6443_(Animal.class, box, a ->
            a.m_6084_() && canBreedNow(a)
            && (only == null || a.m_6095_() == only)
            && owner.equals(Territories.beaconOwnerAt(sl, a.m_146903_(), a.m_146907_())));
        if (animals.size() < 2) return null;
        // Every pair is tried in turn. A pair with no feed, or no chest holding it, moves on to
        // the next pair.
        for (int i = 0; i < animals.size(); i++) {
            Animal a = animals.get(i);
            for (int j = i + 1; j < animals.size(); j++) {
                Animal b = animals.get(j);
                if (a.m_6095_() == b.m_6095_() && a.m_20280_(b) <= PAIR_DIST_SQ) {
                    // The feed is chosen for the first animal of the pair only.
                    Item food = pickFeedItem(a, task);
                    if (food == null) continue;
                    Animal nearer = mob.m_20280_(a) <= mob.m_20280_(b) ? a : b;
                    Animal other = nearer == a ? b : a;
                    SimpleContainer inv = mob.getPersonalInventory();
                    if (findFeedSlot(inv, food) >= 0) {
                        Located l = new Located(Mode.BREED, nearer, food, null, false);
                        l.partner = other;
                        return l;
                    }
                    BlockPos chest = findFeedChest(mob, sl, food, task);
                    if (chest != null) return new Located(Mode.BREED, nearer, food, chest, true);
                }
            }
        }
        return null;
    }

    /** the nearest shearable owned sheep, only when the mob carries shears */
    @Nullable
    private static Located findShearTarget(KenshiMobBase mob, ServerLevel sl, UUID owner,
                                                  BlockPos at, int radius, @Nullable EntityType<?> only) {
        SimpleContainer inv = mob.getPersonalInventory();
        boolean hasShears = false;
        for (int i = 0; i < inv.m_6643_() && !hasShears; i++)
            hasShears = inv.m_8020_(i).m_41720_() instanceof ShearsItem;
        if (!hasShears) return null;
        AABB box = new AABB(at).m_82400_(radius);
        Animal best = null;
        double bestD = Double.MAX_VALUE;
        for (Animal a : sl.m_6443_(Animal.class, box, a ->
            a.m_6084_() && (only == null || a.m_6095_() == only) && a instanceof Sheep sh
            && sh.m_6220_()
            && owner.equals(Territories.beaconOwnerAt(sl, a.m_146903_(), a.m_146907_())))) {
            double dist = mob.m_20280_(a);
            if (dist < bestD) { bestD = dist; best = a; }
        }
        return best == null ? null : new Located(Mode.SHEAR, best, null, null, false);
    }

    /** the nearest owned adult animal */
    @Nullable
    private static Animal findCullVictim(KenshiMobBase mob, ServerLevel sl, UUID owner,
                                                  BlockPos at, int radius, @Nullable EntityType<?> only) {
        AABB box = new AABB(at).m_82400_(radius);
        Animal best = null;
        double bestD = Double.MAX_VALUE;
        for (Animal a : sl.m_6443_(Animal.class, box, a ->
            a.m_6084_() && !a.m_6162_()
            && (only == null || a.m_6095_() == only)
            && owner.equals(Territories.beaconOwnerAt(sl, a.m_146903_(), a.m_146907_())))) {
            double dist = mob.m_20280_(a);
            if (dist < bestD) { bestD = dist; best = a; }
        }
        return best;
    }

    /** mouths the city feeds: membership across {@link Squad.Category#CITY} squads only. */
    private static int countCityMouths(ServerLevel sl, UUID owner) {
        int n = 0;
        for (Squad s : PlayerSquadData.get(sl).getSquads(owner)) {
            if (s.getCategory() == Squad.Category.CITY) n += s.getMembers().size();
        }
        return n;
    }

    private static int animalCap(int mouths) {
        // For example, 7 mouths give round(3.5) = 4, 20 mouths give 10, and 0 mouths give MIN_CAP
        // 4.
        return Math.max(MIN_CAP, (int) Math.round(mouths * CAP_PER_MOUTH));
    }

    /** offspring still to come: owned animals in love around the ground, counted in pairs */
    private static int pendingOffspring(ServerLevel sl, UUID owner, BlockPos at,
                                               int radius, @Nullable EntityType<?> only) {
        AABB box = new AABB(at).m_82400_(radius);
        int inLove = sl.m_6443_(Animal.class, box, a -> a.m_6084_()
            && a.m_27593_() && (only == null || a.m_6095_() == only)
            && owner.equals(Territories.beaconOwnerAt(sl, a.m_146903_(), a.m_146907_()))).size();
        // Two in love make one offspring. An odd one out is not counted, so 5 gives 2.
        return inLove / 2;
    }

    /** owned animals across the whole territory around the owner's beacon */
    private static int countTerritoryAnimals(ServerLevel sl, UUID owner,
                                                    @Nullable EntityType<?> only) {
        var beacon = TerritoryData.get(sl).beaconOf(owner);
        if (beacon == null) return 0;   // no territory - nothing to count
        int r = Territories.beaconRadius(sl, owner);
        // Horizontal extent is the beacon radius; vertical is fixed at 32 blocks either way.
        AABB box = new AABB(beacon).m_82377_(r, 32, r);
        return sl.m_6443_(Animal.class, box, a -> a.m_6084_()
            && (only == null || a.m_6095_() == only)
            && owner.equals(Territories.beaconOwnerAt(sl, a.m_146903_(), a.m_146907_()))).size();
    }

    /** the animal type named by the task's "animal" parameter, or {@code null} for any */
    @Nullable
    private static EntityType<?> resolveAnimalType(@Nullable WorkPlan.WorkTask task) {
        if (task == null) return null;
        String id = task.param("animal");
        if (id != null && !id.isEmpty()) {
            ResourceLocation rl = ResourceLocation.m_135820_(id);
            // An id that does not parse yields null, which means every animal kind.
            return rl == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(rl);
        }
        return null;
    }

    /** the task's "cap" parameter (at least 2), else the cap derived from city mouths */
    private static int resolveCap(@Nullable WorkPlan.WorkTask task,
                                         ServerLevel sl, UUID owner) {
        if (task != null) {
            String v = task.param("cap");
            if (v != null && !v.isEmpty()) {
                // A cap below 2, including 0 or negative values, becomes 2. Text that is not a
                // number falls back to the mouth-based cap.
                try { return Math.max(2, Integer.parseInt(v)); }
                catch (NumberFormatException ignored) { /* bad param: auto cap */ }
            }
        }
        return animalCap(countCityMouths(sl, owner));
    }

    /** the feed for this animal: the task's feed options first, else the default feed list */
    @Nullable
    private static Item pickFeedItem(Animal a, @Nullable WorkPlan.WorkTask task) {
        if (task != null) {
            for (var o : task.input("feed").options()) {
                // Options without an item id are skipped. Only items this animal accepts count.
                if (o.itemId() == null) continue;
                ResourceLocation rl = ResourceLocation.m_135820_(o.itemId());
                Item it = rl == null ? null : ForgeRegistries.ITEMS.getValue(rl);
                if (it != null && a.m_6898_(new ItemStack(it))) return it;
            }
        }
        for (Item it : AnimalFeedPriority.FEED_ITEMS) {
            if (a.m_6898_(new ItemStack(it))) return it;
        }
        return null;
    }

    /** a loaded chest carrying the feed - the task's chosen input chests when set, else the
     * nearest usable one around the mob. */
    @Nullable
    private static BlockPos findFeedChest(KenshiMobBase mob, ServerLevel sl,
                                                 Item item, @Nullable WorkPlan.WorkTask task) {
        if (task != null) {
            List<BlockPos> chosen = WorkItems.containers(task.input("feed"));
            // Once the task names input chests, only those are searched. If none holds the feed
            // the result is null, with no nearby scan.
            if (!chosen.isEmpty()) {
                for (BlockPos p : chosen) {
                    Container cont = Containers.loaded(sl, p);
                    if (cont != null && findFeedSlot(cont, item) >= 0) return p;
                }
                return null;
            }
        }
        BlockPos at = mob.m_20183_();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        // Scans 33 × 7 × 33 = 7623 positions centred on the mob, not on the work origin.
        for (int dx = -CHEST_R; dx <= CHEST_R; dx++)
        for (int dy = -3; dy <= 3; dy++)
        for (int dz = -CHEST_R; dz <= CHEST_R; dz++) {
            BlockPos p = at.m_7918_(dx, dy, dz);
            Container cont = Containers.loaded(sl, p);
            if (cont == null) continue;
            if (!ChestFilters.isUsable(sl, p)) continue;
            if (findFeedSlot(cont, item) < 0) continue;
            double dist = mob.m_20275_(p.m_123341_() + 0.5,
                p.m_123342_() + 0.5, p.m_123343_() + 0.5);
            if (dist < bestD) { bestD = dist; best = p; }
        }
        return best;
    }

    private void walkTo(BlockPos p) {
        // Requests a new path at most every 20 ticks. repath set to 0 forces a request on the next
        // call.
        if (--repath > 0) return;
        repath = 20;
        mob.locomotion.request(new MoveIntent(
            new Vec3(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5),
            Urgency.WORK, 0.8).withSteering(false));
    }
}
