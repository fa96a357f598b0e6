package com.alvidor.entity.ai.locomotion;

import com.alvidor.entity.KenshiMobBase;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;

/**
 * 3D MoveControl used while the mob is in swim mode; outside swim mode it defers to the
 * vanilla control.
 *
 * In swim mode the mob turns toward the wanted point and pushes its velocity toward it,
 * horizontally scaled by {@link #DRIVE} (or {@link #DRIVE_SPRINT} while sprinting) and
 * vertically by {@link #DRIVE_VERTICAL}.
 */
public class SwimMoveControl extends MoveControl {
    /** Horizontal push per tick, scaled by speed. */
    private static final double DRIVE = 0.035;
    private static final double DRIVE_SPRINT = 0.07;
    /** Vertical push per tick, scaled by speed. */
    private static final double DRIVE_VERTICAL = 0.1;

    private final KenshiMobBase mob;

    public SwimMoveControl(KenshiMobBase mob) {
        super(mob);
        this.mob = mob;
    }

    @Override
    public void m_8126_() {
        if (!mob.swimMode()) {
            // Not in swim mode: an airborne mob in water gets a slight extra sink.
            if (!mob.m_20096_() && mob.m_20069_()) {
                // Outside swim mode, the only change before the default control runs is this small
                // extra downward push.
                mob.m_20256_(mob.m_20184_().m_82520_(0.0, -0.008, 0.0));
            }
            super.m_8126_();
            return;
        }

        // Slight upward drift while the current target is above the mob.
        LivingEntity engage = mob.m_5448_();
        if (engage != null && engage.m_20186_() > mob.m_20186_()) {
            mob.m_20256_(mob.m_20184_().m_82520_(0.0, 0.002, 0.0));
        }

        // Without a move order, speed is zeroed, but existing velocity and the upward drift still
        // act.
        if (this.f_24981_ != MoveControl.Operation.MOVE_TO) {
            mob.m_7910_(0.0F);
            return;
        }

        double dx = this.f_24975_ - mob.m_20185_();
        double dy = this.f_24976_ - mob.m_20186_();
        double dz = this.f_24977_ - mob.m_20189_();
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Within 0.3 blocks the order is dropped and the mob waits, so it does not circle the
        // point.
        if (dist < 0.3) {
            this.f_24981_ = MoveControl.Operation.WAIT;
            mob.m_7910_(0.0F);
            return;
        }
        // The vertical part is divided by the full 3D distance, but the horizontal part is divided
        // by the horizontal distance only. A point straight above therefore gets the full vertical
        // push.
        dy /= dist;
        float yawTarget = (float)(Mth.m_14136_(dz, dx) * 57.29577951308232) - 90.0F;
        float yaw = this.m_24991_(mob.m_146908_(), yawTarget, 90.0F);
        mob.m_146922_(yaw);
        mob.f_20883_ = mob.m_146908_();

        // Ease the current speed toward the wanted speed.
        float target = (float) (this.f_24978_ * mob.m_21133_(Attributes.f_22279_));
        // Moves an eighth of the way toward the wanted speed per tick; from 0 toward 0.3 gives
        // 0.0375.
        float speed = Mth.m_14179_(0.125F, mob.m_6113_(), target);
        mob.m_7910_(speed);
        double drive = mob.m_20142_() ? DRIVE_SPRINT : DRIVE;
        // Normalize the horizontal direction.
        double hdist = Math.sqrt(dx * dx + dz * dz);
        // Skipped when the point is almost straight above or below, avoiding division by near
        // zero.
        if (hdist > 1.0e-4) {
            dx /= hdist;
            dz /= hdist;
        }
        mob.m_20256_(mob.m_20184_().m_82520_(speed * dx * drive, speed * dy * DRIVE_VERTICAL, speed * dz * drive));
    }
}
