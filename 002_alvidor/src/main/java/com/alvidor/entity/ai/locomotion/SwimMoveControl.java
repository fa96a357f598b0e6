package com.alvidor.entity.ai.locomotion;

import com.alvidor.entity.KenshiMobBase;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;

/**
 * Move control for {@link KenshiMobBase}. In swim mode it drives the mob in 3D toward the
 * wanted position; otherwise it defers to the vanilla {@code MoveControl} and applies a
 * player-like stride, and it executes direct yaw/speed orders from {@link #runExact}.
 */
public class SwimMoveControl extends MoveControl {
    /**
     * Horizontal velocity added per tick = speed × unit direction × factor. Example: speed 0.25
     * gives 0.00875 walking and 0.0175 sprinting.
     */
    private static final double DRIVE = 0.035;
    private static final double DRIVE_SPRINT = 0.07;
    /** Vertical drive factor in swim mode. */
    private static final double DRIVE_VERTICAL = 0.10;

    private final KenshiMobBase mob;

    /** Direct order for the next tick: yaw and speed; a speed of 0 means no direct order. */
    private float directSpeed;
    /**
     * runExact with a speed of 0 or less is never executed.
     */
    private float directYaw;

    public SwimMoveControl(KenshiMobBase mob) {
        super(mob);
        this.mob = mob;
    }

    /** Cancels both the move order and any pending direct order. */
    public void idle() {
        this.f_24981_ = MoveControl.Operation.WAIT;
        this.directSpeed = 0.0F;
    }

    /** Queues a direct order: on the next tick (outside swim mode) the mob faces {@code yaw}
     *  and moves at {@code speed}. */
    public void runExact(float yaw, float speed) {
        this.directYaw = yaw;
        this.directSpeed = speed;
        // The queued move operation is dropped so it does not run alongside the direct order.
        this.f_24981_ = MoveControl.Operation.WAIT; // order consumed
    }

    @Override
    public void m_8126_() {
        // Direct order outside swim mode: set facing and speed, then consume it.
        if (directSpeed > 0.0F && !mob.swimMode()) {
            mob.m_146922_(directYaw);
            mob.m_5618_(directYaw);
            mob.m_7910_(directSpeed);
            directSpeed = 0.0F;
            return;
        }
        if (!mob.swimMode()) {
            // Out of swim mode, a mob in water and off the ground gets a small downward pull.
            if (!mob.m_20096_() && mob.m_20069_()) {
                mob.m_20256_(mob.m_20184_().m_82520_(0.0, -0.008, 0.0));
            }
            // Vanilla move control, then the player-like stride for move orders.
            MoveControl.Operation before = this.f_24981_;
            // Operation and modifier are captured before the vanilla tick, which can change them.
            double mod = this.f_24978_;
            super.m_8126_();
            if (before == MoveControl.Operation.MOVE_TO || before == MoveControl.Operation.JUMPING) {
                playerLikeStride(mod);
            }
            return;
        }
        // Slight upward drift while the target is above.
        LivingEntity target = mob.m_5448_();
        if (target != null && target.m_20186_() > mob.m_20186_()) {
            mob.m_20256_(mob.m_20184_().m_82520_(0.0, 0.002, 0.0));
        }

        if (this.f_24981_ != MoveControl.Operation.MOVE_TO) {
            mob.m_7910_(0.0F);
            return;
        }

        double dx = this.f_24975_ - mob.m_20185_();
        double dy = this.f_24976_ - mob.m_20186_();
        double dz = this.f_24977_ - mob.m_20189_();
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // The arrival radius of 0.3 is measured in 3D.
        if (len < 0.3) {
            this.f_24981_ = MoveControl.Operation.WAIT;
            mob.m_7910_(0.0F);
            return;
        }

        // dy is scaled by the 3D length; the horizontal part is normalised separately below.
        dy /= len;
        float yaw = (float)(Mth.m_14136_(dz, dx) * (180.0 / Math.PI)) - 90.0F;
        mob.m_146922_(this.m_24991_(mob.m_146908_(), yaw, 90.0F));
        mob.f_20883_ = mob.m_146908_();
        // Ease the current speed toward the wanted one.
        float speed = Mth.m_14179_(0.125F,
                mob.m_6113_(),
                (float)(this.f_24978_ * mob.m_21133_(Attributes.f_22279_)));
        mob.m_7910_(speed);

        double drive = mob.m_20142_() ? DRIVE_SPRINT : DRIVE;
        // Normalise the horizontal direction.
        double flat = Math.sqrt(dx * dx + dz * dz);
        // Skipped when the target is almost straight above or below, to avoid dividing by near
        // zero.
        if (flat > 0.0001) { dx /= flat; dz /= flat; }
        mob.m_20256_(mob.m_20184_().m_82520_(
                speed * dx * drive,
                speed * dy * DRIVE_VERTICAL,
                speed * dz * drive));
    }

    /** Forward-movement value set together with the speed in {@link #playerLikeStride}. */
    public static final float STRIDE = 0.30303028F;

    /** Sets speed from the movement attribute and the order's modifier; running (sprinting or a
     *  recent combat-urgency order) boosts the attribute when not sprinting and floors the
     *  modifier at 1. */
    private void playerLikeStride(double mod) {
        double attr = mob.m_21133_(Attributes.f_22279_);
        boolean running = mob.m_20142_() || mob.locomotion.isRunningNow();
        // The 1.3 boost applies only when running without sprinting. Example: attribute 0.25 and
        // modifier 0.85 give 0.325 when running, or 0.2125 when walking.
        if (running && !mob.m_20142_()) attr *= 1.3;
        double walk = Math.min(mod, 1.0);
        double speed = (running ? Math.max(walk, 1.0) : walk) * attr;
        mob.m_7910_((float) speed);
        mob.m_21564_(STRIDE);
    }
}
