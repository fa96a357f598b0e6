package com.alvidor.entity.ai;

import com.alvidor.combat.ProjectileWatch;
import com.alvidor.combat.swing.BlockDefence;
import com.alvidor.combat.swing.SwingRegistry;
import com.alvidor.entity.CombatMobEntity;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * Shield use by enemy mobs.
 *
 * <h3>Melee</h3>
 * Blocking follows the target's swing: {@link SwingRegistry} reports how many
 * ticks remain until the target's hit lands, and the block decision is rolled
 * <b>once per swing</b> and held, not re-rolled every tick. Whether it blocks
 * and how early it raises the shield depend on the mob's
 * {@link #defenceFactor() defence factor}.
 *
 * <p>Shield-disabled mobs never block.
 *
 * <h3>Ranged</h3>
 * When an arrow is incoming ({@link ProjectileWatch}) a mob without a shield,
 * or with a disabled one, side-steps it; a mob with a working shield turns to
 * face the arrow and raises the shield.
 */
public class KenshiShieldGoal<T extends PathfinderMob & CombatMobEntity> extends Goal {

    /**
     * Typed as both a PathfinderMob and a CombatMobEntity, so one field reaches the vanilla
     * members and the shield and limb API.
     */
    private final T mob;
    private int parryTicks = 0;
    /**
     * Set to parryTicks + 10 in startParry, and both count down together. It is never below
     * parryTicks, so a lockout of 0 implies no parry is running.
     */
    private int parryLockout = 0;
    /**
     * Calls until another side-step is allowed. It is 20 after each dodge.
     */
    private int dodgeCd = 0;
    /**
     * Starts at 0, so the first call scans. Both scan sites reset it to 7, so a scan runs on every
     * seventh call.
     */
    private int arrowScanCd = 0;

    /** Per-swing block decision cache, keyed on the tick the swing lands. */
    private int decidedForSwingTick = -1;
    /**
     * Only meaningful while decidedForSwingTick matches the swing now reported.
     */
    private boolean decidedToBlock = false;

    /** A rookie raises the shield ~12 ticks before the hit; a master ~3. */
    private static final int PARRY_LEAD_MASTER = 3;
    private static final int PARRY_LEAD_ROOKIE = 12;

    private static final double ARROW_WATCH_RADIUS = 14.0;

    public KenshiShieldGoal(T mob) {
        this.mob = mob;
        // No flags: the shield is a hand modifier (raise/lower) and never claims movement.
        this.m_7021_(EnumSet.noneOf(Goal.Flag.class));
    }

    @Override
    public boolean m_8036_() {
        // Crossbow holders never run this goal, so they neither block nor dodge arrows.
        return mob.m_6084_()
            && !mob.isCarryingSomeone()
            && !(mob.m_21205_().m_41720_() instanceof CrossbowItem);
    }

    /**
     * Whether this mob can hold a raised shield right now. A disabled offhand
     * shield rules it out; everything else is decided by {@link BlockDefence}.
     */
    private boolean canDefend() {
        if (mob.m_6844_(EquipmentSlot.OFFHAND).m_150930_(Items.f_42740_) && mob.isShieldDisabled()) {
            return false;
        }
        return BlockDefence.canBlock(mob);
    }

    /** How readily this mob defends, from {@link BlockDefence}; higher means it blocks later and more often. */
    private float defenceFactor() {
        return BlockDefence.defenceFactor(mob);
    }

    @Override
    public boolean m_8045_() {
        return m_8036_();
    }

    @Override
    public void m_8041_() {
        // Clears the parry but keeps parryLockout and the swing cache, so a restarted goal still
        // honours a running lockout.
        if (mob.m_21254_()) {
            mob.setBlocking(false);
        }
        parryTicks = 0;
    }

    @Override
    public void m_8037_() {
        boolean hasShield = mob.m_6844_(EquipmentSlot.OFFHAND).m_150930_(Items.f_42740_);
        boolean disabled = hasShield && mob.isShieldDisabled();
        LivingEntity target = mob.m_5448_();

        // A parry of n ticks keeps the shield up for n calls, counting the call that starts it.
        if (parryTicks > 0) parryTicks--;
        if (parryLockout > 0) parryLockout--;
        if (dodgeCd > 0) dodgeCd--;

        // Approach phase: a mob with a working shield keeps it raised while the
        // target is still far away, and watches for arrows.
        if (target != null && target.m_6084_() && mob.m_20270_(target) > 8.0) {
            if (hasShield && !disabled) mob.setBlocking(true);
            else if (mob.m_21254_()) mob.setBlocking(false);
            if (--arrowScanCd <= 0) {
                arrowScanCd = 7;
                // Approach mode only turns the shield toward the arrow. The shield is already held
                // up on this path.
                scanArrows(hasShield, disabled, true);
            }
            return;
        }

        // Between 4 and 8 blocks no swing is judged. Blocking then depends only on a parry already
        // running.
        if (target != null && target.m_6084_() && canDefend()
                && parryTicks == 0 && parryLockout == 0 && mob.m_20270_(target) <= 4.0) {
            // Close-in fight: one block decision per enemy swing.
            int untilHit = SwingRegistry.get(mob.m_9236_()).ticksUntilHit(target);
            if (untilHit >= 0) {
                // f19797 minus untilHit is the tick the swing lands, so it stays constant across
                // one swing. For example, tick 100 with 10 to go and tick 103 with 7 to go both
                // give 110, so the roll is not repeated.
                if (decidedForSwingTick != mob.f_19797_ - untilHit) {
                    decidedForSwingTick = mob.f_19797_ - untilHit;
                    decidedToBlock = BlockDefence.mobShouldBlock(mob);
                }
                // A master blocks later, closer in — a rookie must raise early.
                int lead = Math.round(Mth.m_14179_(defenceFactor(), PARRY_LEAD_ROOKIE, PARRY_LEAD_MASTER));
                if (decidedToBlock && untilHit <= lead) {
                    startParry(6 + mob.m_217043_().m_188503_(4));
                }
            }
        }

        if (--arrowScanCd <= 0) {
            arrowScanCd = 7;
            scanArrows(hasShield, disabled, false);
        }

        if (canDefend()) {
            // Raising follows parryTicks alone here. A shield held up during the approach drops
            // once the target is within 8 blocks, unless a parry is running.
            mob.setBlocking(parryTicks > 0);
        } else if (mob.m_21254_()) {
            mob.setBlocking(false);
        }
    }

    /** Raises the shield for {@code ticks}; no new parry starts until the lockout after it has passed. */
    private void startParry(int ticks) {
        // scanArrows reaches this without checking canDefend itself.
        if (!canDefend()) return;
        parryTicks = ticks;
        parryLockout = ticks + 10;
        mob.setBlocking(true);
    }

    /** Incoming arrow: shield-less or disabled mobs side-step; shield holders face it and raise the shield. */
    private void scanArrows(boolean hasShield, boolean disabled, boolean approachMode) {
        // Scans and dodges happen only on a ServerLevel.
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return;
        AbstractArrow arrow = ProjectileWatch.incoming(sl, mob.m_20182_(), ARROW_WATCH_RADIUS, mob);
        if (arrow == null) return;

        if (hasShield && !disabled) {
            mob.m_21563_().m_24950_(arrow.m_20185_(), arrow.m_20186_(), arrow.m_20189_(), 180f, 30f);
            // Outside approach mode a parry needs the lockout to be clear. A parry started here is
            // longer than a melee parry.
            if (!approachMode && parryLockout == 0) {
                startParry(15 + mob.m_217043_().m_188503_(5));
            }
        } else if (dodgeCd == 0) {
            // Step perpendicular to the arrow's flight.
            Vec3 vel = arrow.m_20184_();
            // The flight velocity is turned 90° in the horizontal plane, dropping its vertical
            // part.
            Vec3 perp = new Vec3(-vel.f_82481_, 0, vel.f_82479_).m_82541_();
            // Picks either side at random.
            perp = mob.m_217043_().m_188499_() ? perp : perp.m_82490_(-1);
            // The push is added to the current velocity rather than replacing it.
            mob.m_20256_(mob.m_20184_().m_82549_(perp.m_82490_(0.45)));
            dodgeCd = 20;
        }
    }
}
