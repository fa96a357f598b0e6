/*
 * Runs a KenshiBeast through two phases keyed on carriedLimb(): with nothing carried it scans
 * every 40 to 59 ticks for the closest live, non-flying SeveredLimbEntity in a box 12 blocks
 * around it and follows that limb, and within 1.5 blocks it copies the limb's variant and type
 * onto the dog and removes the entity. While carrying, it wanders to random spots at speed 1.45
 * until a 900 to 2399 tick countdown runs out and dropCarriedLimb() is called. Having a target or
 * being down ends either phase.
 */
package com.alvidor.animal;

import com.alvidor.combat.amputation.SeveredLimbEntity;
import com.alvidor.entity.ai.locomotion.MobLocomotion;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;

import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.Vec3;

/**
 * The dog runs to the nearest severed limb within sight, picks it up and carries it
 * around for 45–120 seconds before dropping it.
 */
public class AnimalLimbFetchGoal extends Goal {
    private static final double SEE = 12.0;
    /**
     * scan starts at 0, so the first check scans at once; later scans wait 40 plus 0..19 ticks.
     */
    private static final int SCAN = 40;
    /** Carry time in ticks, 45–120 s. */
    private static final int ZOOM_MIN = 900;
    /**
     * m_188503_'s bound is exclusive: 900 + m_188503_(1500) spans 900..2399 ticks.
     */
    private static final int ZOOM_MAX = 2400;

    private final KenshiBeast dog;
    @Nullable private SeveredLimbEntity target;
    private int zoomLeft;
    private int scan;
    private int repath;

    public AnimalLimbFetchGoal(KenshiBeast dog) {
        this.dog = dog;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (dog.m_5448_() != null || dog.isResting() || dog.isDown()) return false;
        if (dog.carriedLimb() >= 0) {           // already carrying: keep running with it
            // A limb already held when the goal starts gets a new countdown only if none is left.
            if (zoomLeft <= 0) zoomLeft = ZOOM_MIN + dog.m_217043_().m_188503_(ZOOM_MAX - ZOOM_MIN);
            return true;
        }
        if (--scan > 0) return false;
        scan = SCAN + dog.m_217043_().m_188503_(20);
        List<SeveredLimbEntity> near = dog.m_9236_().m_6443_(SeveredLimbEntity.class,
                dog.m_20191_().m_82400_(SEE), e -> e.m_6084_() && !e.isFlying());
        // Reset on every scan, so a stale target never outlives a scan that finds nothing.
        target = null;
        double best = Double.MAX_VALUE;
        for (SeveredLimbEntity limb : near) {
            double d = dog.m_20280_(limb);
            if (d < best) {
                best = d;
                target = limb;
            }
        }
        return target != null;
    }

    @Override
    public boolean m_8045_() {
        if (dog.m_5448_() != null || dog.isDown()) return false;
        // While carrying only the countdown matters; before pickup the goal ends once the limb
        // entity is gone.
        return dog.carriedLimb() >= 0
                ? zoomLeft > 0
                : target != null && target.m_6084_();
    }

    @Override
    public void m_8037_() {
        if (dog.carriedLimb() < 0) {
            if (target == null) return;
            // The follow order is reissued every 10 ticks, not every tick.
            if (--repath <= 0) {
                repath = 10;
                MobLocomotion.follow(dog, target, Urgency.IDLE, 1.3);
            }
            if (dog.m_20280_(target) < 2.25) {  // < 1.5 blocks: she picks it up
                dog.carryLimb(target.getMobVariant(), target.getLimbType());
                // The loose limb is removed once its data is on the dog, so it cannot be picked up
                // twice.
                target.m_146870_();
                target = null;
                zoomLeft = ZOOM_MIN + dog.m_217043_().m_188503_(ZOOM_MAX - ZOOM_MIN);
                dog.m_8032_();
            }
            return;
        }
        // Carrying: count down to the drop and wander meanwhile.
        if (--zoomLeft <= 0) {
            dog.dropCarriedLimb();
            return;
        }
        if (dog.m_21573_().m_26571_()) {
            Vec3 spot = DefaultRandomPos.m_148403_(dog, 10, 3);
            if (spot != null) MobLocomotion.move(dog, new MoveIntent(spot, Urgency.IDLE, 1.45));
        }
        // About one carrying tick in 160 plays m_8032_.
        if (dog.m_217043_().m_188503_(160) == 0) dog.m_8032_();
    }

    @Override
    public void m_8041_() {
        // zoomLeft is kept, so if the goal ends with a limb still held, the next start resumes the
        // remaining count.
        target = null;
        dog.m_21573_().m_26573_();
    }
}
