/*
 * Registers the pet goals on an animal's goal and target selectors and implements them, each gated
 * on the animal's AnimalKeep state. Sit and FollowOwner react to the keep's sitting and squad
 * flags, and FollowOwner reaches the owner through the shared owner() lookup, walking via
 * MobLocomotion or jumping beside an owner more than 64 blocks away. EatFromFeeder gets candidate
 * blocks from feeders(), a chunk-by-chunk scan, picks the nearest stocked one, walks there and
 * takes one accepted item per tick until hunger passes 90. DefendOwner copies the keep's threat
 * onto the mob with m_6710_, and the movement goals above refuse to run while m_5448_() is set.
 */
package com.alvidor.animal;

import com.alvidor.entity.CombatMobEntity;
import com.alvidor.entity.ai.locomotion.MobLocomotion;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.production.StorageBlockEntity;
import com.alvidor.production.StorageType;
import com.alvidor.util.LoadedChunks;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Pet-only goals: sit on command, follow the owner in the squad, eat from feeder
 * blocks, and the defend-my-owner target goal (first in the target selector).
 */
public final class AnimalKeepGoals {
    private AnimalKeepGoals() {}

    public static <T extends PathfinderMob & KenshiAnimalEntity> void register(
            T mob, GoalSelector goals, GoalSelector targets) {
        // Lower numbers win in a GoalSelector, so Sit (1) outranks FollowOwner (4) and
        // EatFromFeeder (5); all three declare MOVE, so at most one of them runs at once.
        goals.m_25352_(1, new Sit<>(mob));
        goals.m_25352_(4, new FollowOwner<>(mob));
        goals.m_25352_(5, new EatFromFeeder<>(mob));
        targets.m_25352_(0, new DefendOwner<>(mob));
    }

    /** The living, non-spectating owner player in the mob's level, or null. */
    @Nullable
    static Player owner(PathfinderMob mob, AnimalKeep keep) {
        if (keep.owner() == null) return null;
        Player player = mob.m_9236_().m_46003_(keep.owner());
        return player != null && player.m_6084_() && !player.m_5833_() ? player : null;
    }

    /** Sit on command; having a target breaks it. */
    static final class Sit<T extends PathfinderMob & KenshiAnimalEntity> extends Goal {
        private final T mob;

        Sit(T mob) {
            this.mob = mob;
            // Claiming MOVE and JUMP holds off the lower-priority movement goals while sitting;
            // LOOK stays free.
            m_7021_(EnumSet.of(Flag.MOVE, Flag.JUMP));
        }

        @Override
        public boolean m_8036_() {
            AnimalKeep keep = mob.keep();
            // With no separate continue check overridden, Goal's default repeats this test while
            // running, so gaining a target or being told to stand ends the sit.
            return keep != null && keep.owned() && keep.sitting() && mob.m_5448_() == null;
        }

        @Override
        public void m_8056_() {
            mob.m_21573_().m_26573_();
            mob.setResting(true);
        }

        @Override
        public void m_8041_() {
            mob.setResting(false);
        }
    }

    /** Squad follow: close on the owner when separated. */
    static final class FollowOwner<T extends PathfinderMob & KenshiAnimalEntity> extends Goal {
        /**
         * Hysteresis: the start check needs more than 5 blocks (25 squared), the continue check
         * keeps going down to 3 blocks (9.0 squared), so a pet starting at 6 blocks closes to 3
         * rather than stopping at 5.
         */
        private static final double NEAR = 5.0;
        private static final double FAR_TP = 64.0;
        private final T mob;
        private Player owner;
        /**
         * Tick countdown between locomotion updates; start() zeroes it so the first tick acts at
         * once.
         */
        private int repath;

        FollowOwner(T mob) {
            this.mob = mob;
            m_7021_(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            AnimalKeep keep = mob.keep();
            if (keep == null || !keep.owned() || keep.sitting() || !keep.inSquad()
                    || mob.m_5448_() != null || mob.m_21523_()) return false;
            // Every mob registered here must be a CombatMobEntity for this cast; a downed mob, or
            // one whose body has a carrierId of 0 or more, does not follow.
            if (((CombatMobEntity) mob).isDown() || mob.body().carrierId() >= 0) return false;
            // Cached for tick() and the continue check, and cleared in stop().
            owner = owner(mob, keep);
            return owner != null && mob.m_20280_(owner) > NEAR * NEAR;
        }

        @Override
        public boolean m_8045_() {
            // This re-reads the cached player directly instead of calling owner(), and compares
            // levels so an owner leaving the mob's level ends the goal.
            return owner != null && owner.m_6084_() && owner.m_9236_() == mob.m_9236_()
                    && mob.m_5448_() == null
                    && mob.m_20280_(owner) > 9.0
                    && mob.keep() != null && mob.keep().inSquad() && !mob.keep().sitting();
        }

        @Override
        public void m_8056_() {
            repath = 0;
        }

        @Override
        public void m_8041_() {
            owner = null;
            mob.m_21573_().m_26573_();
        }

        @Override
        public void m_8037_() {
            mob.m_21563_().m_24960_(owner, 10.0F, mob.m_8132_());
            // Looking happens every tick, but the rest runs once per 10 ticks: the tick that
            // brings repath to 0 or below resets it to 10 and proceeds.
            if (--repath > 0) return;
            repath = 10;
            // Unsquared, unlike the start and continue checks, so it is compared against plain
            // block counts (64 and 12).
            double dist = mob.m_20270_(owner);
            // No jump while owner.m_20159_() holds.
            if (dist > FAR_TP && !owner.m_20159_()) {
                // Too far to walk back: appear near the owner.
                BlockPos at = owner.m_20183_();
                // Up to ten tries on the owner's own block row; m_188503_(7) gives 0..6, so each
                // offset is -3..+3 on x and z.
                for (int i = 0; i < 10; i++) {
                    BlockPos spot = at.m_7918_(
                            mob.m_217043_().m_188503_(7) - 3, 0, mob.m_217043_().m_188503_(7) - 3);
                    // A spot is taken when the block beneath passes m_60804_ and the mob's box,
                    // shifted by the gap between its position and the spot's centre, passes
                    // m_45756_; if all ten fail, the mob falls through to walking.
                    if (mob.m_9236_().m_8055_(spot.m_7495_()).m_60804_(
                            mob.m_9236_(), spot.m_7495_())
                            && mob.m_9236_().m_45756_(mob, mob.m_20191_().m_82386_(
                                    spot.m_123341_() + 0.5 - mob.m_20185_(), spot.m_123342_() - mob.m_20186_(),
                                    spot.m_123343_() + 0.5 - mob.m_20189_()))) {
                        // Rotation is kept and the path is cleared so the mob does not resume the
                        // old route after arriving.
                        mob.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5,
                                mob.m_146908_(), mob.m_146909_());
                        mob.m_21573_().m_26573_();
                        return;
                    }
                }
            }
            // Speed factor 1.35 beyond 12 blocks, else 1.0: at 20 blocks it hurries, at 8 it walks
            // normally.
            MobLocomotion.follow(mob, owner, Urgency.IDLE, dist > 12.0 ? 1.35 : 1.0);
        }
    }

    /** Hungry pet walks to a feeder block with species food stocked and eats. */
    static final class EatFromFeeder<T extends PathfinderMob & KenshiAnimalEntity> extends Goal {
        /**
         * find() and feeders() compare squared distances against RANGE * RANGE = 400.
         */
        private static final int RANGE = 20;
        private final T mob;
        private BlockPos feeder;
        /**
         * Mob tick count before which no new search runs.
         */
        private int nextLook;
        /**
         * 400 ticks at start, then capped to 60 each tick once the feeder is reached, so a pet at
         * an emptied feeder gives up within 60 ticks.
         */
        private int timeout;

        EatFromFeeder(T mob) {
            this.mob = mob;
            m_7021_(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            AnimalKeep keep = mob.keep();
            if (keep == null || keep.wildish() || keep.sitting() || mob.m_5448_() != null
                    || mob.isResting() || mob.m_20160_()) return false;
            // Only species that AnimalHunger.eats accepts, and only at hunger 60 or below.
            if (!AnimalHunger.eats(mob.species()) || mob.body().hunger.value() > 60f) return false;
            if (mob.f_19797_ < nextLook) return false;
            // Scheduled before searching, so a failed search also waits 200 ticks.
            nextLook = mob.f_19797_ + 200;
            feeder = find();
            return feeder != null;
        }

        @Override
        public boolean m_8045_() {
            return feeder != null && timeout > 0 && mob.m_5448_() == null;
        }

        @Override
        public void m_8056_() {
            timeout = 400;
            goFeeder();
        }

        private void goFeeder() {
            MobLocomotion.move(mob, new MoveIntent(Vec3.m_82539_(feeder), Urgency.IDLE, 1.0));
        }

        @Override
        public void m_8037_() {
            timeout--;
            // Reach test against the block centre: squared distance over 6.76 plus m_20205_();
            // with a width of 0.9 the limit is 7.66, about 2.77 blocks.
            if (mob.m_20275_(feeder.m_123341_() + 0.5, feeder.m_123342_(), feeder.m_123343_() + 0.5)
                    > 2.6 * 2.6 + mob.m_20205_()) {
                // A new move is issued only when m_21573_().m_26571_() holds, so the path is not
                // rebuilt every tick.
                if (mob.m_21573_().m_26571_()) goFeeder();
                return;
            }
            mob.m_21563_().m_24946_(feeder.m_123341_() + 0.5, feeder.m_123342_() + 0.5,
                    feeder.m_123343_() + 0.5);
            if (mob.m_9236_().m_7702_(feeder) instanceof StorageBlockEntity storage
                    && takeFood(storage)) {
                // Each item gives 30 hunger; starting at 50, two items (80, then 110 or the
                // meter's cap) pass the 90 exit.
                mob.body().hunger.feed(30f);
                mob.playEat(mob);
            }
            // The block entity is read again after eating, so a feeder broken mid-meal ends the
            // goal on this tick.
            if (mob.body().hunger.value() > 90f
                    || !(mob.m_9236_().m_7702_(feeder) instanceof StorageBlockEntity)) {
                feeder = null;   // full, or the block is gone
            } else {
                timeout = Math.min(timeout, 60);
            }
        }

        /**
         * Removes one item from the first non-empty slot that AnimalHunger.handFood accepts and
         * marks the storage changed with m_6596_; slot order decides which food goes.
         */
        private boolean takeFood(StorageBlockEntity storage) {
            for (int i = 0; i < storage.m_6643_(); i++) {
                ItemStack stack = storage.m_8020_(i);
                if (!stack.m_41619_() && AnimalHunger.handFood(mob, stack)) {
                    storage.m_7407_(i, 1);
                    storage.m_6596_();
                    return true;
                }
            }
            return false;
        }

        @Nullable
        private BlockPos find() {
            if (!(mob.m_9236_() instanceof ServerLevel level)) return null;
            BlockPos best = null;
            // Strict < against 400 means a feeder exactly 20 blocks away is never chosen, and of
            // equally near feeders the first found is kept.
            double bestDist = RANGE * RANGE;
            for (StorageBlockEntity storage : feeders(level, mob.m_20183_(), RANGE)) {
                double d = storage.m_58899_().m_123331_(mob.m_20183_());
                if (d < bestDist && hasFood(storage)) {
                    bestDist = d;
                    best = storage.m_58899_();
                }
            }
            return best;
        }

        private boolean hasFood(StorageBlockEntity storage) {
            for (int i = 0; i < storage.m_6643_(); i++) {
                if (AnimalHunger.handFood(mob, storage.m_8020_(i))) return true;
            }
            return false;
        }
    }

    /**
     * Only the two feeder storage types count as feeders.
     */
    static boolean feeder(StorageType type) {
        return type == StorageType.FEEDER_FODDER || type == StorageType.FEEDER_MEAT;
    }

    /** Loaded-chunk scan for feeder block entities within range. */
    static List<StorageBlockEntity> feeders(ServerLevel level, BlockPos at, int range) {
        List<StorageBlockEntity> out = new ArrayList<>();
        // Chunk coordinates come from block x and z shifted right by 4; radius (range >> 4) + 1
        // covers the range from anywhere in the centre chunk, e.g. range 20 gives 2, a 5 by 5 grid
        // of chunks.
        int cx = at.m_123341_() >> 4;
        int cz = at.m_123343_() >> 4;
        int chunkRadius = (range >> 4) + 1;
        for (int dx = -chunkRadius; dx <= chunkRadius; dx++) {
            for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
                // Chunks that LoadedChunks.chunk rejects are skipped before m_6325_ is called on
                // them.
                if (!LoadedChunks.chunk(level, cx + dx, cz + dz)) continue;
                for (BlockEntity be : level.m_6325_(cx + dx, cz + dz).m_62954_().values()) {
                    if (be instanceof StorageBlockEntity storage && feeder(storage.type())
                            && be.m_58899_().m_123331_(at) <= (double) range * range) {
                        out.add(storage);
                    }
                }
            }
        }
        return out;
    }

    /** Defends its owner against the keep's current threat; first in the target
     * selector. Skittish herd animals do not defend. */
    static final class DefendOwner<T extends PathfinderMob & KenshiAnimalEntity> extends TargetGoal {
        private final T animal;
        private LivingEntity threat;

        DefendOwner(T mob) {
            super(mob, false);
            this.animal = mob;
            m_7021_(EnumSet.of(Flag.TARGET));
        }

        @Override
        public boolean m_8036_() {
            AnimalKeep keep = animal.keep();
            if (keep == null || !keep.owned() || keep.sitting()) return false;
            // Only the HERD plus SKITTISH combination opts out; skittish animals of other kinds
            // still defend.
            if (animal.species().kind == AnimalSpecies.Kind.HERD
                    && animal.social().temper() == AnimalSpecies.Temper.SKITTISH) return false;
            // Stored for start(); a null threat, one the keep calls friendly, or one failing
            // m_26150_ stops the goal from starting.
            threat = keep.threat();
            return threat != null && !keep.friendly(threat)
                    && m_26150_(threat, TargetingConditions.m_148352_().m_148355_());
        }

        @Override
        public void m_8056_() {
            animal.m_6710_(threat);
            super.m_8056_();
        }
    }
}
