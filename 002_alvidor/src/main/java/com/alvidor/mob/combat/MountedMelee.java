package com.alvidor.mob.combat;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.mount.RiddenHorse;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.phys.Vec3;

/**
 * Mounted melee as a repeated pass: <em>charge → ride past → turn</em>.
 *
 * <ol>
 *   <li><b>CHARGE</b> — steer past the foe, offset to the rider's main-hand
 *       side, striking when the swing will reach.</li>
 *   <li><b>PASS</b> — ride straight on past, still striking if in reach.</li>
 *   <li><b>TURN</b> — head back at the foe until facing it again, then
 *       charge again.</li>
 * </ol>
 *
 * <p>Independently of the phase, a rider whose horse is slow and close to
 * the foe hacks at it.
 */
final class MountedMelee {

    private static final double SIDE_OFFSET = 1.6;   // main-hand-side charge track
    private static final double OVERSHOOT = 8.0;     // aim this far past on the charge
    private static final double TURN_ROOM = 12.0;   // start the turn past this distance
    private static final float FACING_CONE = 35.0f;  // degrees: facing the foe again ends the turn
    private static final float SWING_LEAD = 0.65f;   // fraction of the strike-window start to wind before
    private static final double REACH = 2.6;         // rider's swing reach
    private enum Phase { CHARGE, PASS, TURN }

    private Phase phase = Phase.CHARGE;
    private int phaseTicks;
    private int attackCd;

    void reset() { this.phase = Phase.CHARGE; this.phaseTicks = 0; this.attackCd = 0; }

    /** Whether the mob is riding a horse it controls. */
    static boolean riding(Mob mob) {
        return mob.m_20202_() instanceof AbstractHorse h && h.m_6688_() == mob;
    }

    /**
     * Drive the mounted pass this tick. Steering is a move request on the
     * mob's {@code locomotion}; the horse carries it.
     */
    void tick(KenshiMobBase mob, LivingEntity target) {
        // Unchecked casts: call only when riding(mob) holds and the horse implements RiddenHorse.
        AbstractHorse horse = (AbstractHorse) mob.m_20202_();
        if (this.attackCd > 0) this.attackCd--;
        this.phaseTicks++;
        float speed = ((RiddenHorse) horse).alvidor$rideSpeed();

        Vec3 me = horse.m_20182_();
        Vec3 tv = target.m_20182_();
        double dx = tv.f_82479_ - me.f_82479_;
        double dz = tv.f_82481_ - me.f_82481_;
        double dist = Math.sqrt(dx * dx + dz * dz);
        // The mount's own heading and its right.
        float yaw = horse.m_146908_() * (float) (Math.PI / 180.0);
        // Forward (fx, fz) comes from the yaw in radians, and the side vector is (-fz, fx). ahead
        // is the cosine between heading and foe; lateral is the signed side distance, and its sign
        // picks RIGHT or LEFT in strike.
        double fx = -Mth.m_14031_(yaw), fz = Mth.m_14089_(yaw);
        double rx = -fz, rz = fx;
        double ahead = dist < 1.0e-3 ? 1.0 : (dx * fx + dz * fz) / dist;   // +1 dead ahead
        double lateral = dx * rx + dz * rz;

        switch (this.phase) {
            case CHARGE -> {
                // Aim past, offset to the main-hand side.
                double ux = dx / Math.max(dist, 1.0e-3), uz = dz / Math.max(dist, 1.0e-3);
                double side = mob.m_5737_() == HumanoidArm.LEFT ? -SIDE_OFFSET : SIDE_OFFSET;
                // The aim point is the target plus OVERSHOOT along the approach line, shifted
                // SIDE_OFFSET across it, so the horse runs past on a track beside the foe rather
                // than into it.
                Vec3 aim = new Vec3(tv.f_82479_ + ux * OVERSHOOT + uz * side,
                        tv.f_82480_, tv.f_82481_ + uz * OVERSHOOT - ux * side);
                this.go(mob, aim, 2.0);
                this.tryStrike(mob, target, dist, speed, ahead, lateral);
                // The foe must be behind and more than 2.5 away, so brushing past at contact does
                // not cut the charge short.
                if (ahead < 0 && dist > 2.5) this.enter(Phase.PASS);                 // rode past the foe
            }
            case PASS -> {
                // Ride straight on past.
                this.go(mob, new Vec3(me.f_82479_ + fx * 6.0, me.f_82480_,
                        me.f_82481_ + fz * 6.0), 2.0);
                this.tryStrike(mob, target, dist, speed, ahead, lateral);
                // The 60-tick cap ends a pass that never gets TURN_ROOM clear.
                if (dist > TURN_ROOM || this.phaseTicks > 60) this.enter(Phase.TURN);
            }
            case TURN -> {
                // Head back at the foe for a fresh approach.
                this.go(mob, tv, 1.6);
                // cos 35° ≈ 0.82; the 100-tick cap ends a turn that never lines up.
                if (ahead > Math.cos((float) Math.toRadians(FACING_CONE)) || this.phaseTicks > 100) this.enter(Phase.CHARGE);
            }
        }
        // Slow and close: the rider hacks.
        if (speed < 1.5F && dist < 3.2 && this.attackCd == 0) {
            this.strike(mob, target, ahead, lateral);
        }
    }

    private void enter(Phase next) { this.phase = next; this.phaseTicks = 0; }

    private static void go(KenshiMobBase mob, Vec3 at, double speed) {
        mob.locomotion.request(new MoveIntent(at, Urgency.COMBAT, speed));
    }

    private void tryStrike(KenshiMobBase mob, LivingEntity target,
                           double dist, float speed, double ahead, double lateral) {
        // Allowing down to -0.2 still lets the rider swing at a foe just behind its flank while
        // passing.
        if (this.attackCd > 0 || ahead < -0.2) return;       // on cooldown or foe well behind
        // No swing while a couched lance is lowered.
        if (com.alvidor.mount.CouchedLance.lowered(mob, false)) return;
        // Reach is judged at the tick the swing lands on, with both
        // the rider and the foe moving.
        if (!Lead.reaches(mob, target, hitTicks(mob), REACH * REACH, true)) return;
        this.strike(mob, target, ahead, lateral);
    }

    /** Ticks until the rider's own swing lands — the first window of its right-hand swing. */
    private static int hitTicks(KenshiMobBase mob) {
        com.alvidor.combat.swing.AttackMove armed =
                com.alvidor.combat.swing.AttackMoves.moveFor(
                        mob, mob.m_21205_(), com.alvidor.combat.swing.AttackDir.RIGHT);
        // 13 ticks is used when there is no move or the move has no windows.
        return armed != null && armed.windows.length > 0 ? armed.windows[0].from
                : Math.round(13.0f);
    }

    private void strike(KenshiMobBase mob, LivingEntity target, double ahead, double lateral) {
        com.alvidor.combat.swing.AttackDir dir;
        // Thrust only when the foe is nearly in line (|lateral| < 0.8) and well ahead; otherwise
        // swing toward the foe's side.
        if (Math.abs(lateral) < 0.8 && ahead > 0.5) dir = com.alvidor.combat.swing.AttackDir.THRUST;
        else dir = lateral > 0 ? com.alvidor.combat.swing.AttackDir.RIGHT
                                : com.alvidor.combat.swing.AttackDir.LEFT;
        com.alvidor.combat.swing.AttackMove move = CombatInput.attack(mob, target, dir, 1.0F);
        // The cooldown spans the whole move plus 4 ticks; a refused attack still waits 10 ticks
        // before retrying.
        this.attackCd = move != null ? move.totalTicks + 4 : 10;
    }
}
