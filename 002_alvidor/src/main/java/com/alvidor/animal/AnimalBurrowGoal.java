package com.alvidor.animal;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Burrowers lie in ambush: after staying calm on diggable ground long enough they dig in.
 *
 * <p>Cycle: {@code SURFACE(0)} → {@code BURROWING(1)} → {@code BURIED(2)} → {@code EMERGING(3)} →
 * {@code SURFACE}. A buried burrower emerges when hurt, when its night patrol begins, or when prey comes
 * within reach; on emerging it lunges at its target.</p>
 */
public class AnimalBurrowGoal<T extends PathfinderMob & KenshiAnimalEntity> extends Goal {
    /**
     * Burrow states stored through setBurrowState, in cycle order.
     */
    public static final int SURFACE = 0, BURROWING = 1, BURIED = 2, EMERGING = 3;
    public static final int DIG_TICKS = 34;             // ~1.7 s into the ground
    public static final int EMERGE_TICKS = 14;          // ~0.7 s pop back out
    private final T mob;
    private int timer;
    /** Ticks spent calm and grounded; reset as soon as the mob has a target, is hurt, swims or leaves the
     *  ground. */
    private int calmTicks;

    public AnimalBurrowGoal(T mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
    }

    /** Ground a burrower can dig into: blocks in the tag, or with one of the listed sound types. */
    public static boolean diggable(BlockState s) {
        if (s.m_204336_(BlockTags.f_13029_)) return true;
        SoundType t = s.m_60827_();
        return t == SoundType.f_56746_ || t == SoundType.f_56739_ || t == SoundType.f_271168_;
    }

    /** Night-active group members stay above ground at night. */
    private boolean patrolsTonight() {
        return mob.social().groupId() != 0L
                && mob.social().activity() == AnimalSpecies.Activity.NIGHT
                && mob.m_9236_().m_46462_();
    }

    @Override
    public boolean m_8036_() {
        // Once buried, the goal starts even with a target or while hurt, so the cycle always
        // resumes.
        if (mob.isBuried()) return true;            // resume while buried
        // A target, an attacker, water or a tick off the ground resets the calm count to zero.
        if (mob.m_5448_() != null || mob.m_21188_() != null || mob.m_20069_() || !mob.m_20096_()) { calmTicks = 0; return false; }
        // The count keeps rising past 160, so once settled the 1-in-60 roll below is retried every
        // tick until it succeeds.
        if (++calmTicks < 8 * 20) return false;                            // ~8 s of quiet to settle
        if (patrolsTonight()) return false;                                // night patrols stay above ground
        // Tests the block under the mob's feet.
        return diggable(mob.m_9236_().m_8055_(mob.m_20183_().m_7495_())) && mob.m_217043_().m_188503_(60) == 0;
    }

    @Override public boolean m_8045_() { return mob.isBuried(); }

    @Override public boolean m_183429_() { return true; }

    @Override
    public void m_8056_() {
        mob.m_21573_().m_26573_();
        // Only a surfaced mob starts digging. A start in any other state keeps the current state
        // and timer.
        if (mob.burrowState() == SURFACE) {
            mob.setBurrowState(BURROWING);
            timer = DIG_TICKS;
            mob.m_5496_(SoundEvents.f_12331_, 1.2F, 0.6F);   // digging in
        }
    }

    @Override
    public void m_8041_() {
        calmTicks = 0;
        // Stopping mid-cycle drops straight to SURFACE and skips the rest of the dig or emergence.
        if (mob.burrowState() != SURFACE) mob.setBurrowState(SURFACE);
    }

    @Override
    public void m_8037_() {
        mob.m_21573_().m_26573_();
        // Only vertical speed is kept, so the mob can still fall but cannot slide.
        mob.m_20256_(mob.m_20184_().m_82542_(0, 1, 0));   // stay planted while the cycle runs
        switch (mob.burrowState()) {
            case BURROWING -> {
                // The timer drops before the test, so with 34 the dig sound plays at 32, 24, 16
                // and 8.
                if (--timer <= 0) mob.setBurrowState(BURIED);
                else if (timer % 8 == 0) mob.m_5496_(SoundEvents.f_12335_, 0.9F, 0.7F);   // sound while sinking
            }
            case BURIED -> {
                // An attacker comes before the night patrol and prey.
                if (mob.m_21188_() != null) { emerge(mob.m_21188_()); return; }   // hurt while buried: go for the attacker
                if (patrolsTonight()) { emerge(null); return; }   // night patrol: come up without a target
                // Prey is checked one tick in five, offset by entity id so nearby burrowers check
                // on different ticks.
                if (((mob.f_19797_ + mob.m_19879_()) % 5) != 0) return;          // staggered trigger check
                LivingEntity prey = prey();
                if (prey != null) emerge(prey);
            }
            case EMERGING -> {
                if (--timer <= 0) {
                    mob.setBurrowState(SURFACE);
                    // The ambush pounce: leap toward the target.
                    LivingEntity t = mob.m_5448_();
                    if (t != null) {
                        // The horizontal push is 0.55 toward the target plus a fixed 0.32 upward.
                        // The vertical part of d is dropped.
                        Vec3 d = t.m_20182_().m_82546_(mob.m_20182_()).m_82541_().m_82490_(0.55D);
                        mob.m_20334_(d.f_82479_, 0.32D, d.f_82481_);
                        mob.playAttack(mob, false);
                    }
                }
            }
            default -> {}
        }
    }

    /** Nearest living prey within reach, which grows with the mob's width; prey is decided by
     *  {@link AnimalTargets#isPrey}. */
    private LivingEntity prey() {
        // Example: width 2 gives a reach of 6.2 blocks sideways and 3 vertically.
        double reach = 5.0D + mob.m_20205_() * 0.6D;
        LivingEntity best = null;
        // Starting at reach squared drops box corners that lie beyond the reach radius.
        double bestD = reach * reach;
        for (LivingEntity e : mob.m_9236_().m_6443_(LivingEntity.class,
                mob.m_20191_().m_82377_(reach, 3.0D, reach),
                c -> c != mob && c.m_6084_() && AnimalTargets.isPrey(mob, c))) {
            double d = mob.m_20280_(e);
            if (d < bestD) { bestD = d; best = e; }
        }
        return best;
    }

    private void emerge(LivingEntity target) {
        mob.setBurrowState(EMERGING);
        timer = EMERGE_TICKS;
        // A null target, on night patrol, keeps whatever target the mob already has.
        if (target != null) mob.m_6710_(target);
        // The eruption telegraph: sound and a burst of block particles as it breaks the surface.
        BlockPos under = mob.m_20183_().m_7495_();
        mob.m_9236_().m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(),
                SoundEvents.f_12331_, SoundSource.HOSTILE, 1.6F, 0.5F);
        if (mob.m_9236_() instanceof ServerLevel sl) {
            BlockParticleOption dirt = new BlockParticleOption(ParticleTypes.f_123794_,
                    mob.m_9236_().m_8055_(under));
            // Particle count is 30 per unit of width, truncated: width 0.6 gives 18.
            sl.m_8767_(dirt, mob.m_20185_(), mob.m_20186_() + 0.3D, mob.m_20189_(),
                    (int) (30 * mob.m_20205_()), mob.m_20205_() * 0.45D, 0.4D, mob.m_20205_() * 0.45D, 0.15D);
        }
    }
}
