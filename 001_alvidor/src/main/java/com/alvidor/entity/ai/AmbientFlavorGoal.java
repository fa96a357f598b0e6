/*
 * Runs short idle actions for a KenshiMobBase. m_8036_ turns away busy mobs and counts down a
 * random cooldown. pickKind then builds a weighted list of the kinds whose preconditions hold, and
 * startKind sets up the chosen kind with a tick budget. Each tick, m_8037_ spends that budget
 * while aiming the head or walking. m_8045_ ends the run when the budget is gone, the mob is down
 * or m_5448_ is non-null. m_8041_ undoes poses, borrowed hand items and chest state, and clears
 * per-run fields so the next start begins fresh, while forceKind lets debug code skip the cooldown
 * and the pick for one start.
 */
package com.alvidor.entity.ai;

import com.alvidor.crime.WeaponWarn;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.entity.npc.BehaviorRole;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;

/**
 * Periodically plays a brief, harmless ambient action from a pool of small
 * emotes — wave, startle at a peer, greet a player, examine an item or block,
 * check a chest, stretch, watch the sky, wander, sit. Nothing starts while the
 * mob is down, crawling, targeting, in dialog, engaged, warning or arresting.
 *
 * <p>Cooldown between actions is 20-90 s.
 */
public class AmbientFlavorGoal extends Goal {

    private static final int MIN_COOLDOWN = 400;   // 20s
    /**
     * Only the difference MAX_COOLDOWN - MIN_COOLDOWN enters the draw, so 400 plus a draw below
     * 1400 gives 400 to 1799 ticks; 1800 itself is never reached.
     */
    private static final int MAX_COOLDOWN = 1800;  // 90s
    /**
     * Amount findPeer grows the mob's bounding box in x and z; the vertical growth is a fixed 3.
     */
    private static final double PEER_RANGE = 8.0;
    /**
     * 6.25 is 2.5 squared, so a target counts as reached within 2.5 blocks of its block centre
     * when compared against squared distances.
     */
    private static final double REACH_SQ = 6.25;
    /**
     * findInterestingBlock scans SCAN_R / 2 = 4 blocks each way in x and z, a 9 by 9 grid of
     * columns.
     */
    private static final int SCAN_R = 8;

    private final KenshiMobBase mob;

    /**
     * forceKind and kindNames use these constant names, so renaming a constant changes its debug
     * name.
     */
    private enum Kind {
        WAVE,
        JUMP_STARTLE,
        GREET_PLAYER,
        EXAMINE_ITEM,
        EXAMINE_BLOCK,
        CHECK_CHEST,
        STRETCH,
        LOOK_SKY,
        MAINTAIN_WEAPON,
        GLANCE_BACK,
        IDLE_PAUSE,
        FIDGET,
        MEANDER,
        SIT
    }

    /** Lower-case names of all kinds. */
    public static java.util.List<String> kindNames() {
        java.util.List<String> names = new java.util.ArrayList<>();
        // Lower-casing pairs with the toUpperCase in forceKind, so every returned name round-trips
        // through forceKind.
        for (Kind k : Kind.values()) names.add(k.name().toLowerCase());
        return names;
    }

    /**
     * Per-goal chest helper: tickChestCheck calls arrive on each tick at the chest, and m_8041_
     * calls close on every stop.
     */
    private final ChestVisit chestVisit = new ChestVisit();

    /**
     * Decremented only inside m_8036_, so it counts start checks rather than world ticks.
     */
    private int cooldown;
    /**
     * Null when idle; m_8045_ treats null as finished and startKind reads it to choose the setup
     * branch.
     */
    private Kind kind;
    /**
     * m_8037_ decrements this each tick, and any handler can zero it to end the run early.
     */
    private int ticksLeft;
    /**
     * True while EXAMINE_BLOCK or CHECK_CHEST is still approaching focusPos, cleared once within
     * REACH_SQ.
     */
    private boolean walking;
    private net.minecraft.core.BlockPos focusPos;     // walk-then-look destination
    private net.minecraft.world.entity.LivingEntity peer;
    // MEANDER waypoints
    private final java.util.List<net.minecraft.core.BlockPos> waypoints = new java.util.ArrayList<>();
    /**
     * Index of the next MEANDER waypoint; reaching the list size ends the run.
     */
    private int waypointIdx;
    /**
     * Shared by every walkTo caller so a move request is sent once per 20 calls; m_8041_ does not
     * reset it between runs.
     */
    private int repath;

    // SIT state — mob lowers to sitting pose for a long while, then rethinks.
    private net.minecraft.core.BlockPos sitFireLoc;
    /**
     * Set to 0 at SIT start so the first tickSit call picks a gaze target immediately.
     */
    private int sitLookTimer;

    // Forced (debug) activation — set before the forced run so we can log
    // that the picker was bypassed and not just the probabilistic roll.
    private Kind forcedKind;
    private boolean forcedKindWasUsed;
    /**
     * Static and concurrent, so shared by all instances: a mob's UUID is added on its first SIT
     * and its later SITs skip the log line until clearLogged empties the set.
     */
    private static final java.util.Set<java.util.UUID> SIT_LOGGED = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Forgets who has been logged (server stop). */
    public static void clearLogged() { SIT_LOGGED.clear(); }

    public AmbientFlavorGoal(KenshiMobBase mob) {
        this.mob = mob;
        // Each mob draws its own first cooldown, so mobs created together do not all emote on the
        // same tick.
        this.cooldown = MIN_COOLDOWN + mob.m_217043_().m_188503_(MAX_COOLDOWN - MIN_COOLDOWN);
        // Claims MOVE and LOOK, so goals using either flag do not run alongside this one.
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /** Debug entry: the next {@code m_8036_} call will run {@code kindName},
     *  bypassing the cooldown and the random pick. Returns false for an
     *  unknown name. */
    public boolean forceKind(String kindName) {
        try {
            // Kind.valueOf throws IllegalArgumentException for an unknown name, caught below; a
            // null kindName throws NullPointerException at toUpperCase, which is not caught.
            this.forcedKind = Kind.valueOf(kindName.toUpperCase());
            this.cooldown = 0;
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean m_8036_() {
        if (!(this.mob.m_9236_() instanceof ServerLevel sl)) return false;
        // These busy checks run before the forced branch, so a forced kind stays queued until the
        // mob is free.
        if (this.mob.isDown() || this.mob.isCrawling() || this.mob.m_5448_() != null) return false;
        if (this.mob.isInDialog() || this.mob.isEngaged()) return false;
        // Negative ids mean no warning or arrest is under way; any id of 0 or above blocks a
        // start.
        if (this.mob.warnTargetId >= 0 || this.mob.arrestTargetId >= 0) return false;
        // Traders never start an ambient action, forced or not.
        if (this.mob.brain().role() == com.alvidor.entity.npc.BehaviorRole.TRADER) return false;

        // The forced path skips pickKind's availability checks: a forced CHECK_CHEST with no
        // container nearby gets a null focusPos and ends on its first tick, and a guard can be
        // forced to SIT.
        if (this.forcedKind != null) {
            this.kind = this.forcedKind;
            this.forcedKind = null;
            this.forcedKindWasUsed = true;
            // The forced kind is cleared and the cooldown re-rolled before startKind, so even a
            // failed forced start leaves a full cooldown before the next random action.
            this.cooldown = MIN_COOLDOWN + this.mob.m_217043_().m_188503_(MAX_COOLDOWN - MIN_COOLDOWN);
            return startKind(sl);
        }
        // Reset on every unforced check so a later random SIT logs forced=false.
        this.forcedKindWasUsed = false;

        if (--this.cooldown > 0) return false;
        // Re-rolled before picking, so an aborted start such as EXAMINE_ITEM with nothing to hold
        // still waits a full cooldown.
        this.cooldown = MIN_COOLDOWN + this.mob.m_217043_().m_188503_(MAX_COOLDOWN - MIN_COOLDOWN);
        return pickKind(sl);
    }

    @Override
    public boolean m_8045_() {
        // Re-check down/target mid-flight so a kind started during
        // a calm moment doesn't keep the mob ignoring a sudden threat.
        return this.kind != null && this.ticksLeft > 0 && !this.mob.isDown() && this.mob.m_5448_() == null;
    }

    @Override
    public void m_8041_() {
        // close runs on every stop, whatever the kind, with focusPos possibly null.
        if (this.mob.m_9236_() instanceof ServerLevel sl) this.chestVisit.close(sl, this.focusPos);
        if (this.kind == Kind.EXAMINE_ITEM) {
            this.mob.returnHand();
            this.mob.setDigging(false);
        }
        if (this.kind == Kind.SIT) {
            this.mob.m_20124_(net.minecraft.world.entity.Pose.STANDING);
        }
        // Clearing per-run state here lets the next startKind rely on a null peer, focusPos and
        // sitFireLoc and an empty waypoint list.
        this.kind = null;
        this.walking = false;
        this.focusPos = null;
        this.peer = null;
        this.sitFireLoc = null;
        this.waypoints.clear();
        this.waypointIdx = 0;
        this.mob.locomotion.hold();
    }

    private boolean pickKind(ServerLevel sl) {
        List<Kind> options = new ArrayList<>();
        boolean feral = this.mob.brain().role() == BehaviorRole.FERAL;
        // Feral roamers only emote alone — no player-greeting / waving
        // and none of the item, chest or weapon kinds.
        if (!feral) {
            // Both searches return any qualifying entity, not the nearest; startKind searches
            // again, so the entity later faced may differ from this one.
            LivingEntity nearPeer = this.findPeer(sl, false);
            LivingEntity nearPlayer = this.findPeer(sl, true);
            if (nearPeer != null) {
                options.add(Kind.WAVE);
                options.add(Kind.JUMP_STARTLE);
            }
            if (nearPlayer != null) {
                options.add(Kind.GREET_PLAYER);
            }
            // Something to examine: a stashed item or the held one.
            if (!this.mob.getPersonalInventory().m_7983_() || !this.mob.m_6844_(EquipmentSlot.MAINHAND).m_41619_()) {
                options.add(Kind.EXAMINE_ITEM);
            }
            // This chest scan covers 17 by 7 by 17 positions and runs on every non-feral pick.
            if (this.findNearestChest(sl) != null) options.add(Kind.CHECK_CHEST);
            // Maintenance: a mob holding a weapon tends to it.
            if (WeaponWarn.isWeapon(this.mob.m_6844_(EquipmentSlot.MAINHAND))) {
                options.add(Kind.MAINTAIN_WEAPON);
            }
        }
        // EXAMINE_BLOCK is open to feral mobs too; the block found here is discarded and startKind
        // draws a fresh one.
        if (this.findInterestingBlock(sl) != null) {
            options.add(Kind.EXAMINE_BLOCK);
        }
        // These six kinds have no precondition and are always offered.
        options.add(Kind.STRETCH);
        options.add(Kind.LOOK_SKY);
        options.add(Kind.GLANCE_BACK);
        options.add(Kind.IDLE_PAUSE);
        options.add(Kind.FIDGET);
        options.add(Kind.MEANDER);
        // SIT gets 6 weighted copies; guards never sit.
        if (this.mob.brain().role() != BehaviorRole.GUARD) {
            // Example: a feral non-guard mob with no interesting block has 6 base kinds plus 6 SIT
            // copies, so SIT is chosen 6 times in 12; with a fire nearby it is 7 in 13.
            for (int i = 0; i < 6; i++) options.add(Kind.SIT);
            // One extra SIT copy near a fire.
            if (this.findNearbyFire(sl) != null) {
                options.add(Kind.SIT);
            }
        }
        if (options.isEmpty()) return false;
        // Uniform draw over the list, so duplicate entries set the weights.
        this.kind = options.get(this.mob.m_217043_().m_188503_(options.size()));
        return startKind(sl);
    }

    /** Shared activation tail for both forced and random paths. Returns
     *  false to abort (e.g. EXAMINE_ITEM with nothing to examine). */
    private boolean startKind(ServerLevel sl) {
        switch (this.kind) {
            case WAVE -> {
                // peer may be null here, for instance on a forced run; m_8037_ then zeroes
                // ticksLeft on the first tick.
                this.peer = this.findPeer(sl, false);
                this.ticksLeft = 25;
                this.mob.m_6674_(InteractionHand.OFF_HAND);
            }
            case JUMP_STARTLE -> {
                this.peer = this.findPeer(sl, false);
                this.ticksLeft = 12;
                this.mob.m_21569_().m_24901_();
            }
            case GREET_PLAYER -> {
                this.peer = this.findPeer(sl, true);
                this.ticksLeft = 25;
                this.mob.m_6674_(InteractionHand.OFF_HAND);
            }
            case EXAMINE_ITEM -> {
                // Pull an item from the personal stash into the hand to look
                // at; fall back to the held item when the stash is empty.
                ItemStack visual;
                // Index of a random non-empty stash slot, or -1 when the stash is empty.
                int slot = randomNonEmptySlot();
                ItemStack inHand = this.mob.m_6844_(EquipmentSlot.MAINHAND);
                if (slot >= 0) {
                    visual = this.mob.getPersonalInventory().m_8020_(slot).m_41777_();
                    visual.m_41764_(1);   // single-item snapshot; doesn't touch the real stash
                } else if (!inHand.m_41619_()) {
                    visual = inHand.m_41777_();
                } else {
                    // Clearing kind keeps m_8041_ from treating this aborted start as an
                    // EXAMINE_ITEM run.
                    this.kind = null;
                    return false;
                }
                // borrowHand and setDigging(true) are undone in m_8041_ by returnHand and
                // setDigging(false) whenever the stopped kind is EXAMINE_ITEM.
                this.mob.borrowHand(visual);
                this.mob.setDigging(true);
                this.ticksLeft = 50;
            }
            case EXAMINE_BLOCK -> {
                this.focusPos = this.findInterestingBlock(sl);
                this.walking = true;
                // The 140 ticks cover both the walk and the look, so a long walk leaves less time
                // looking and the run can end before arrival.
                this.ticksLeft = 140;
            }
            case CHECK_CHEST -> {
                this.focusPos = this.findNearestChest(sl);
                this.walking = true;
                // 160 ticks cover the walk and the chest visit together.
                this.ticksLeft = 160;
            }
            case STRETCH -> {
                this.ticksLeft = 30;
                this.mob.m_6674_(net.minecraft.world.InteractionHand.MAIN_HAND);
            }
            case LOOK_SKY -> {
                this.ticksLeft = 60;
            }
            case MAINTAIN_WEAPON -> {
                // Swing the weapon hand in place, with a short sound.
                this.ticksLeft = 40;
                this.mob.m_6674_(InteractionHand.MAIN_HAND);
                sl.m_5594_(null, this.mob.m_20183_(),
                        net.minecraft.sounds.SoundEvents.f_11998_,
                        net.minecraft.sounds.SoundSource.NEUTRAL, 0.4f, 1.3f);
            }
            case GLANCE_BACK -> {
                this.ticksLeft = 25;
            }
            case IDLE_PAUSE -> {
                // ~2 s standing still.
                this.ticksLeft = 40;
            }
            case FIDGET -> {
                // Quick off-hand swing with a random attack variant.
                this.ticksLeft = 15;
                this.mob.m_6674_(InteractionHand.OFF_HAND);
                this.mob.setAttackVariant((byte)
                        this.mob.m_217043_().m_188503_(5));
            }
            case MEANDER -> {
                // Replaces any leftover waypoints; the run ends after the last one is reached or
                // after 200 ticks, whichever comes first.
                this.buildMeanderPoints(sl);
                this.ticksLeft = 200;
            }
            case SIT -> {
                // Sit in place for 30-60 s, glancing around.
                this.ticksLeft = 600 + this.mob.m_217043_().m_188503_(600);
                // Null when none of the listed blocks is near, and tickSit then uses only sky or
                // random gazes.
                this.sitFireLoc = this.findNearbyFire(sl);
                this.sitLookTimer = 0;
                this.mob.locomotion.hold();
                // SITTING lasts until m_8041_ sets STANDING, which happens on every stop of a SIT
                // run, including one cut short by m_8045_.
                this.mob.m_20124_(net.minecraft.world.entity.Pose.SITTING);
                // Logged once per mob so it doesn't flood the log.
                if (SIT_LOGGED.add(this.mob.m_20148_())) {
                    com.alvidor.AlviDor.LOGGER.info(
                            "[AmbientFlavorGoal] {} started SIT (forced={})",
                            this.mob.m_7755_().getString(), this.forcedKindWasUsed);
                }
            }
        }
        return true;
    }

    @Override
    public void m_8037_() {
        if (!(this.mob.m_9236_() instanceof ServerLevel sl)) return;
        // Decremented before dispatch, so a 25-tick budget gives exactly 25 ticks before m_8045_
        // sees 0.
        this.ticksLeft--;
        switch (this.kind) {
            case WAVE, JUMP_STARTLE, GREET_PLAYER -> {
                // Losing the peer ends the run, and the early return skips the movement hold below
                // for that tick.
                if (this.peer != null && this.peer.m_6084_()) {
                    this.mob.m_21563_().m_24946_(this.peer.m_20185_(), this.peer.m_20188_(), this.peer.m_20189_());
                } else {
                    this.ticksLeft = 0;
                    return;
                }
            }
            case EXAMINE_ITEM -> {
                // Offsets x and z by m_20154_'s components and drops 0.6 below the m_20188_
                // height, so the gaze lands just ahead and lower.
                this.mob.m_21563_().m_24946_(this.mob.m_20185_() + this.mob.m_20154_().f_82479_, this.mob.m_20188_() - 0.6, this.mob.m_20189_() + this.mob.m_20154_().f_82481_);
            }
            case EXAMINE_BLOCK -> this.tickWalkThenLook(sl);
            case CHECK_CHEST -> this.tickChestCheck(sl);
            case LOOK_SKY -> {
                // A point 10 blocks straight above the mob tilts the head upward.
                this.mob.m_21563_().m_24946_(this.mob.m_20185_(), this.mob.m_20186_() + 10.0, this.mob.m_20189_());
            }
            case GLANCE_BACK -> {
                // Adds 180 degrees to the m_146908_ angle and aims at a point 3 blocks out along
                // that heading at the same height.
                double yaw = Math.toRadians(this.mob.m_146908_() + 180.0f);
                this.mob.m_21563_().m_24946_(this.mob.m_20185_() - Math.sin(yaw) * 3.0, this.mob.m_20188_(), this.mob.m_20189_() + Math.cos(yaw) * 3.0);
            }
            case MEANDER -> this.tickMeander(sl);
            case SIT -> this.tickSit();
        }
        // Hold other kinds in place so they don't drift mid-gesture.
        // EXAMINE_BLOCK/CHECK_CHEST/MEANDER handle their own movement.
        if (this.kind != Kind.EXAMINE_BLOCK && this.kind != Kind.CHECK_CHEST && this.kind != Kind.MEANDER) {
            this.mob.locomotion.hold();
        }
    }

    private void tickWalkThenLook(ServerLevel sl) {
        // A null focusPos, such as after a forced run with nothing found, ends the run at once.
        if (this.focusPos == null) {
            this.ticksLeft = 0;
            return;
        }
        if (this.walking) {
            double d2 = this.mob.m_20275_(
                this.focusPos.m_123341_() + 0.5,
                this.focusPos.m_123342_() + 0.5,
                this.focusPos.m_123343_() + 0.5);
            // On the arrival tick the mob only stops; looking at the block begins on the next
            // tick.
            if (d2 <= REACH_SQ) {
                this.walking = false;
                this.mob.locomotion.hold();
                return;
            } else {
                this.walkTo(this.focusPos);
                return;
            }
        }
        this.mob.m_21563_().m_24946_(
            this.focusPos.m_123341_() + 0.5,
            this.focusPos.m_123342_() + 0.5,
            this.focusPos.m_123343_() + 0.5);
    }

    /** CHECK_CHEST ticker: walk to the chest, then hand off to the
     *  shared chest visit while it is still a loaded container. */
    private void tickChestCheck(ServerLevel sl) {
        if (this.focusPos == null) { this.ticksLeft = 0; return; }
        if (this.walking) {
            double d2 = this.mob.m_20275_(this.focusPos.m_123341_() + 0.5,
                    this.focusPos.m_123342_() + 0.5, this.focusPos.m_123343_() + 0.5);
            // Unlike tickWalkThenLook, arrival falls straight through to the visit in the same
            // tick.
            if (d2 > REACH_SQ) { this.walkTo(this.focusPos); return; }
            this.walking = false;
        }
        // Re-checked every tick because the chunk can unload or the container can be removed
        // during the walk or the visit; either case ends the run.
        if (!com.alvidor.util.LoadedChunks.block(sl, this.focusPos)
                || !(sl.m_7702_(this.focusPos) instanceof net.minecraft.world.Container)) {
            this.ticksLeft = 0;
            return;
        }
        this.chestVisit.arrive(sl, this.mob, this.focusPos);
    }

    /** SIT-state ticker — every ~60-140 ticks picks a fresh gaze
     *  target: the nearby fire if there is one, the sky, or a random
     *  direction. Body stays planted; only LookControl rotates. */
    private void tickSit() {
        if (--this.sitLookTimer > 0) return;
        // Next gaze change comes in 60 to 139 ticks.
        this.sitLookTimer = 60 + this.mob.m_217043_().m_188503_(80);
        // Three equal buckets with a fire nearby, otherwise sky or random.
        int roll = this.mob.m_217043_().m_188503_(this.sitFireLoc != null ? 3 : 2);
        if (roll == 0 && this.sitFireLoc != null) {
            this.mob.m_21563_().m_24946_(
                this.sitFireLoc.m_123341_() + 0.5,
                this.sitFireLoc.m_123342_() + 0.5,
                this.sitFireLoc.m_123343_() + 0.5);
        } else if (roll == 1) {
            this.mob.m_21563_().m_24946_(
                this.mob.m_20185_(),
                this.mob.m_20186_() + 10.0,
                this.mob.m_20189_());
        } else {
            // Random angle in [0, 2π); the head aims at a point 3 blocks out in that direction.
            double r = this.mob.m_217043_().m_188500_() * Math.PI * 2.0;
            this.mob.m_21563_().m_24946_(
                this.mob.m_20185_() + Math.cos(r) * 3.0,
                this.mob.m_20188_(),
                this.mob.m_20189_() + Math.sin(r) * 3.0);
        }
    }

    private net.minecraft.core.BlockPos findNearbyFire(ServerLevel sl) {
        net.minecraft.core.BlockPos at = this.mob.m_20183_();
        // Scans 11 by 11 columns at 4 heights, 484 positions, and returns the first match in dx,
        // dz, dy order rather than the nearest.
        for (int dx = -5; dx <= 5; dx++) for (int dz = -5; dz <= 5; dz++) {
            for (int dy = -1; dy <= 2; dy++) {
                net.minecraft.core.BlockPos p = at.m_7918_(dx, dy, dz);
                var b = sl.m_8055_(p).m_60734_();
                if (b == net.minecraft.world.level.block.Blocks.f_50683_
                        || b == net.minecraft.world.level.block.Blocks.f_50684_
                        || b == net.minecraft.world.level.block.Blocks.f_50083_) {
                    return p;
                }
            }
        }
        return null;
    }

    private void tickMeander(ServerLevel sl) {
        // Also covers an empty waypoint list, ending the run on its first tick.
        if (this.waypointIdx >= this.waypoints.size()) {
            this.ticksLeft = 0;
            return;
        }
        net.minecraft.core.BlockPos p = this.waypoints.get(this.waypointIdx);
        double d2 = this.mob.m_20275_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5);
        if (d2 <= REACH_SQ) {
            // No walk request is made on the tick a waypoint is reached; the next one starts on
            // the following tick.
            this.waypointIdx++;
        } else {
            this.walkTo(p);
        }
    }

    private void walkTo(net.minecraft.core.BlockPos target) {
        // repath starts at 0, so a goal's first walk requests immediately; after that a new
        // MoveIntent goes out once per 20 calls.
        if (--this.repath <= 0) {
            this.repath = 20;
            // Aims at the block's horizontal centre at its base y, with PATROL urgency, 0.7 and
            // steering off.
            this.mob.locomotion.request(new com.alvidor.entity.ai.locomotion.MoveIntent(
                new net.minecraft.world.phys.Vec3(target.m_123341_() + 0.5, target.m_123342_(), target.m_123343_() + 0.5),
                Urgency.PATROL, 0.7D).withSteering(false));
        }
    }

    // --- Helpers ----------------------------------------------------------

    private int randomNonEmptySlot() {
        SimpleContainer inv = this.mob.getPersonalInventory();
        List<Integer> slots = new ArrayList<>();
        // Collects every filled slot index so the draw below is uniform over filled slots.
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (!inv.m_8020_(i).m_41619_()) slots.add(i);
        }
        if (slots.isEmpty()) return -1;
        return slots.get(this.mob.m_217043_().m_188503_(slots.size()));
    }

    private LivingEntity findPeer(ServerLevel sl, boolean wantPlayer) {
        AABB box = this.mob.m_20191_().m_82377_(PEER_RANGE, 3.0D, PEER_RANGE);
        if (wantPlayer) {
            // findAny returns an arbitrary player that passes every check, not the nearest one.
            return sl.m_6443_(Player.class, box, p -> p.m_6084_() && !p.m_5833_() && !p.m_7500_()
                && this.mob.m_142582_(p)).stream().findAny().orElse(null);
        }
        // The mob itself is excluded by identity, and only peers that isNonHostile accepts are
        // offered for waving.
        return sl.m_6443_(KenshiMobBase.class, box, m -> m != this.mob && m.m_6084_()
            && !m.isDown() && mob.isNonHostile(m)
            && this.mob.m_142582_(m)).stream().findAny().orElse(null);
    }

    /** Pick a random nearby block with a collision shape, skipping common
     *  terrain, to walk toward and look at. The mob never interacts with it. */
    private BlockPos findInterestingBlock(ServerLevel sl) {
        BlockPos at = this.mob.m_20183_();
        List<BlockPos> found = new ArrayList<>();
        // Covers dx and dz from -4 to 4 and dy from -1 to 2, which is 320 positions once the mob's
        // own column is skipped.
        for (int dx = -SCAN_R / 2; dx <= SCAN_R / 2; dx++) {
            for (int dz = -SCAN_R / 2; dz <= SCAN_R / 2; dz++) {
                for (int dy = -1; dy <= 2; dy++) {
                    // Skips all four heights of the mob's own column.
                    if (dx == 0 && dz == 0) continue;
                    BlockPos p = at.m_7918_(dx, dy, dz);
                    var state = sl.m_8055_(p);
                    Block b = state.m_60734_();
                    // Skip air and common terrain blocks.
                    if (b == net.minecraft.world.level.block.Blocks.f_50016_) continue;
                    if (b == net.minecraft.world.level.block.Blocks.f_50069_) continue;
                    if (b == net.minecraft.world.level.block.Blocks.f_50493_) continue;
                    if (b == net.minecraft.world.level.block.Blocks.f_50440_) continue;
                    if (b == net.minecraft.world.level.block.Blocks.f_49992_) continue;
                    if (b == net.minecraft.world.level.block.Blocks.f_49994_) continue;
                    if (b == net.minecraft.world.level.block.Blocks.f_49990_) continue;
                    if (b == net.minecraft.world.level.block.Blocks.f_50652_) continue;
                    if (b == net.minecraft.world.level.block.Blocks.f_152550_) continue;
                    if (b == net.minecraft.world.level.block.Blocks.f_50125_) continue;
                    net.minecraft.world.phys.shapes.VoxelShape box = state.m_60812_(sl, p);
                    // Blocks whose collision shape is empty are dropped after the listed block
                    // checks.
                    if (box.m_83281_()) continue;
                    found.add(p);
                }
            }
        }
        if (found.isEmpty()) return null;
        // Uniform draw over all candidates, so repeated calls usually return different blocks.
        return found.get(this.mob.m_217043_().m_188503_(found.size()));
    }

    private BlockPos findNearestChest(ServerLevel sl) {
        BlockPos at = this.mob.m_20183_();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        // Scans 17 by 7 by 17 = 2023 positions, and LoadedChunks.block is checked before the block
        // entity is read.
        for (int dx = -8; dx <= 8; dx++) {
            for (int dy = -3; dy <= 3; dy++) {
                for (int dz = -8; dz <= 8; dz++) {
                    BlockPos p = at.m_7918_(dx, dy, dz);
                    if (!com.alvidor.util.LoadedChunks.block(sl, p)) continue;
                    if (!(sl.m_7702_(p) instanceof Container)) continue;
                    double d = this.mob.m_20275_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5);
                    // Strict less-than keeps the first of equally distant containers in dx, dy, dz
                    // order.
                    if (d < bestD) { bestD = d; best = p; }
                }
            }
        }
        return best;
    }

    private void buildMeanderPoints(ServerLevel sl) {
        this.waypoints.clear();
        this.waypointIdx = 0;
        BlockPos at = this.mob.m_20183_();
        int count = 2 + this.mob.m_217043_().m_188503_(2);  // 2-3 points
        for (int i = 0; i < count; i++) {
            // Offsets run from -4 to 4 around the start position, and each point is independent,
            // so points may repeat or land on the mob's own column.
            int dx = this.mob.m_217043_().m_188503_(9) - 4;
            int dz = this.mob.m_217043_().m_188503_(9) - 4;
            BlockPos p = at.m_7918_(dx, 0, dz);
            // y is taken from the MOTION_BLOCKING heightmap at that column, not from the mob's
            // height, so a point can sit above or below the mob.
            int y = sl.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                p.m_123341_(), p.m_123343_());
            this.waypoints.add(new BlockPos(p.m_123341_(), y, p.m_123343_()));
        }
    }
}
