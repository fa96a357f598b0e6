package com.alvidor.entity.ai.goal.crazy;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Crazy trait — picks up an unconscious ally and throws them bodily at the enemy.
 *
 * AI:
 *   1. Fires when target alive; picks a random knocked-out mob of the same
 *      (non-zero) team within 8 blocks.
 *   2. Walks to the ally, then a 45-tick windup (the mob "bends down" and hoists
 *      them) → set the ally's deltaMovement upward and toward the target.
 *   3. After a 60-tick wait for the ally to land, the ally takes 5 impact damage
 *      credited to the thrower.
 */
public class ThrowAllyGoal<T extends KenshiMobBase> extends Goal {

    private static final int COOLDOWN   = 120; // ticks between throws
    private static final int WINDUP     = 45;
    private static final int AWAIT_LAND = 60;

    private final T mob;
    private int cooldown = COOLDOWN;
    private int windupTimer = 0;
    private int landTimer = 0;
    private KenshiMobBase pickedAlly = null;

    private enum Phase { IDLE, APPROACH, WINDUP, AWAIT }
    private Phase phase = Phase.IDLE;

    public ThrowAllyGoal(T mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // The countdown runs before the other gates, so it drains on every call.
        if (--cooldown > 0) return false;
        if (mob.f_19797_ % 10 != 0) return false;

        LivingEntity tgt = mob.m_5448_();
        if (tgt == null || !tgt.m_6084_()) return false;
        // A roll above 0.65 skips the check, so about 65% of eligible checks look for an ally.
        if (mob.getRng().m_188501_() > 0.65F) return false;

        pickedAlly = findKoAlly();
        return pickedAlly != null;
    }

    @Override
    public boolean m_8045_() {
        return phase != Phase.IDLE && pickedAlly != null;
    }

    @Override
    public void m_8056_() {
        phase = Phase.APPROACH;
        // The move is requested once with the ally's position at start and is not updated while
        // approaching.
        mob.locomotion.request(new MoveIntent(pickedAlly.m_20182_(), Urgency.COMBAT, 1.3).withSteering(false));
    }

    @Override
    public void m_8037_() {
        // Ends the goal if the ally has been removed; an ally that wakes up is still carried
        // through.
        if (pickedAlly == null || pickedAlly.m_213877_()) { m_8041_(); return; }

        switch (phase) {
            case APPROACH -> tickApproach();
            case WINDUP   -> tickWindup();
            case AWAIT    -> tickAwait();
            default       -> {}
        }
    }

    private void tickApproach() {
        // The windup starts once this distance value drops below 4.0; the sound here is the pickup
        // cue.
        if (mob.m_20280_(pickedAlly) < 4.0) {
            mob.locomotion.hold();
            phase = Phase.WINDUP;
            windupTimer = WINDUP;
            mob.m_9236_().m_5594_(null, mob.m_20183_(),
                    SoundEvents.f_12316_, mob.m_5720_(), 1.2F, 0.6F);
        }
    }

    private void tickWindup() {
        LivingEntity tgt = mob.m_5448_();
        if (tgt != null) mob.m_21563_().m_24960_(tgt, 30f, 30f);

        if (windupTimer == WINDUP) {
            mob.m_9236_().m_5594_(null, mob.m_20183_(),
                    SoundEvents.f_12316_, mob.m_5720_(), 1.3F, 0.5F);
        }
        windupTimer--;
        if (windupTimer > 0) return;

        // Throw the ally: launch upward + forward toward target.
        LivingEntity target = mob.m_5448_();
        if (target == null) { m_8041_(); return; }

        // Compute throw vector: slight upward + toward target.
        Vec3 throwDir = target.m_20182_().m_82546_(pickedAlly.m_20182_()).m_82541_();
        double launchY = 0.7; // always a decent arc
        pickedAlly.m_20334_(throwDir.f_82479_ * 1.3, launchY, throwDir.f_82481_ * 1.3);
        pickedAlly.f_19864_ = true;

        mob.m_9236_().m_5594_(null, mob.m_20183_(),
                SoundEvents.f_12314_, mob.m_5720_(), 1.0F, 0.8F);

        phase = Phase.AWAIT;
        landTimer = AWAIT_LAND;
    }

    private void tickAwait() {
        // Give the ally time to land.
        landTimer--;
        if (landTimer > 0) return;

        // Impact: deal thrown damage to the ally from our own attacker to credit the hit.
        DamageSource src = mob.m_9236_().m_269111_().m_269333_(mob);
        // Deals 5 damage after 60 ticks wherever the ally ends up, with the damage source built
        // from this mob.
        pickedAlly.m_6469_(src, 5.0F);
        mob.m_9236_().m_5594_(null, pickedAlly.m_20183_(),
                SoundEvents.f_12314_, mob.m_5720_(), 1.5F, 0.5F);
        m_8041_();
    }

    @Override
    public void m_8041_() {
        phase = Phase.IDLE;
        cooldown = COOLDOWN;
        pickedAlly = null;
        windupTimer = 0;
        landTimer = 0;
    }

    // ---- helpers -----------------------------------------------------------

    private KenshiMobBase findKoAlly() {
        mob.m_20191_().m_82400_(5.0);
        List<KenshiMobBase> nearby = mob.m_9236_().m_6443_(KenshiMobBase.class,
                mob.m_20191_().m_82400_(8.0),
                e -> e != mob && e.isKnockedOut() && e.getTeamId() == mob.getTeamId() && mob.getTeamId() != 0);
        if (nearby.isEmpty()) return null;
        // Pick a random knocked-out ally within range.
        return nearby.get(mob.getRng().m_188503_(nearby.size()));
    }

}
