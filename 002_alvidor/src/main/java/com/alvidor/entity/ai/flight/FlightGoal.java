package com.alvidor.entity.ai.flight;

import com.alvidor.entity.KenshiMobBase;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Owns a winged mob's whole flight: takeoff from the ground, the airborne modes chosen from
 * {@link FlightPlan}'s reason (attack, orbit, escort, landing), and the wrap-up once it lands.
 * It holds the MOVE/LOOK/JUMP flags so no ground goal fights it.
 *
 * <p>Takeoff: a grounded start jumps, and once airborne the wings open, the nose pitches up and the
 * first boost fires. A takeoff that never gets airborne within {@link #TAKEOFF_GIVE_UP} ticks ends
 * the goal, and {@link FlightState#retryAt} delays the next attempt.
 */
public final class FlightGoal extends Goal {

    /** Grounded takeoff ticks before the goal gives up. */
    private static final int TAKEOFF_GIVE_UP = 14;

    /** Follow-range bonus on {@link Attributes#f_22277_}, applied only while gliding. */
    private static final UUID FLIGHT_FOLLOW_ID =
            UUID.fromString("5b0c7a2e-6f4d-4d8e-9a1c-2f3e4d5c6b7a");
    /**
     * Additive bonus of 48 blocks. The fixed id lets openWings skip re-adding and lets stop remove
     * exactly this modifier.
     */
    private static final double FLIGHT_FOLLOW_BONUS = 48.0;

    /** Cooldown after the goal stops before another launch is tried, in ticks (~2s). */
    private static final int RETRY_TICKS = 40;

    /** Replan throttle (ticks): re-read the flight reason and mode this often. */
    private static final int REPLAN_EVERY = 5;

    private final KenshiMobBase mob;

    public FlightGoal(KenshiMobBase mob) {
        this.mob = mob;
        // MOVE/LOOK suppress the ground goals while flying; JUMP keeps their jumping off the same body.
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
    }

    @Override
    public boolean m_8036_() {
        if (mob.m_21255_()) return true; // already gliding: keep flying
        if (!ElytraGear.wearsElytra(mob)) return false;
        // Runs on every start check while winged and not gliding, so a rocket left raised after a
        // flight returns promptly.
        ElytraGear.lowerRocket(mob);      // not flying: the raised rocket returns to the pouch first
        if (mob.m_9236_().m_46467_() < mob.flight.retryAt) return false; // failed-takeoff cooldown
        FlightPlan.Reason r = FlightPlan.reason(mob, false);
        if (r == FlightPlan.Reason.NONE) return false;           // stay on the ground
        // Catching a fall needs no fuel or headroom, only that the body is airborne.
        if (r == FlightPlan.Reason.FALL) return !mob.m_20096_(); // only catch a body that is falling
        // A grounded mob needs fuel and a clear column above to lift off.
        return mob.m_20096_() && ElytraGear.hasFuel(mob) && headroom();
    }

    @Override
    public boolean m_8045_() {
        if (mob.m_21255_()) return true;                       // gliding: keep flying
        FlightState st = mob.flight;                       // grounded: only to ride out takeoff
        // On the ground the goal only continues through takeoff, for at most 14 ticks.
        return st.mode == FlightState.Mode.TAKEOFF && st.takeoffTicks < TAKEOFF_GIVE_UP;
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8056_() {
        FlightState st = mob.flight;
        mob.m_21573_().m_26573_(); // drop any queued ground path
        if (mob.m_20096_()) {
            // Grounded: run the takeoff window.
            st.mode = FlightState.Mode.TAKEOFF;
            st.takeoffTicks = 0;
            // The takeoff tick opens the wings only once the jump has left the ground.
            mob.m_21569_().m_24901_(); // jump to start the takeoff
        } else {
            // Already airborne: open the wings right away.
            openWings();
        }
    }

    @Override
    public void m_8037_() {
        FlightState st = mob.flight;
        // Keep ground navigation stopped every tick while this goal runs.
        mob.m_21573_().m_26573_();
        if (st.mode == FlightState.Mode.TAKEOFF) {
            st.takeoffTicks++;
            // Once off the ground and either no longer rising fast or a few ticks in, open the
            // wings, pitch the nose up and fire the first boost.
            if (!mob.m_20096_()) {
                Vec3 v = mob.m_20184_();
                // Worked example: opens at the jump's apex, when vertical speed drops below 0.15,
                // or at tick 5, whichever comes first.
                if (v.f_82480_ < 0.15 || st.takeoffTicks >= 5) {
                    openWings();
                    st.pullUpTicks = 16; // hold the nose up for the initial climb
                    st.mode = FlightState.Mode.PULL_UP;
                    // Negative pitch points the nose up; the stored pitch is kept in step with the
                    // body.
                    mob.m_146926_(-45.0f);
                    st.pitch = -45.0f;
                    ElytraGear.boost(mob);
                }
            }
            // No replanning during takeoff.
            return;
        }
        // Worked example: with REPLAN_EVERY 5, ticks 0, 5, 10 and so on replan.
        if (mob.f_19797_ % REPLAN_EVERY != 0) return;
        replan(st);
    }

    @Override
    public void m_8041_() {
        ElytraGear.lowerRocket(mob);          // put the raised rocket back and restore the offhand
        // Retract the flight follow-range bonus.
        AttributeInstance follow = mob.m_21051_(Attributes.f_22277_);
        if (follow != null) follow.m_22120_(FLIGHT_FOLLOW_ID);
        mob.flight.mode = FlightState.Mode.NONE;
        // Set on every stop, including a normal landing, so every relaunch waits 40 ticks.
        mob.flight.retryAt = mob.m_9236_().m_46467_() + RETRY_TICKS; // cool down before the next launch
    }

    /** Re-read the flight reason and pick the mode; throttled by the caller. */
    private void replan(FlightState st) {
        FlightPlan.Reason r = FlightPlan.reason(mob, true);
        // No fuel and no boost running: don't keep fighting in the air.
        if (r == FlightPlan.Reason.COMBAT && !ElytraGear.hasFuel(mob) && !ElytraGear.boosting(mob)) {
            // A fuelless mob lands instead of fighting; an open boost window still counts.
            r = FlightPlan.Reason.NONE;
        }
        final FlightState.Mode m = switch (r) {
            case COMBAT -> FlightPlan.ranged(mob) ? FlightState.Mode.ORBIT : FlightState.Mode.ATTACK;
            case ESCORT -> FlightState.Mode.ESCORT;
            default     -> FlightState.Mode.LANDING; // no reason to stay up: descend
        };
        // An initial pull-up keeps running while the reason is combat.
        if (st.mode == FlightState.Mode.PULL_UP && r == FlightPlan.Reason.COMBAT) return;
        st.mode = m;
    }

    /** Wings up: start elytra gliding, add the follow-range bonus, raise a rocket into the offhand
     *  and declare the initial mode via {@link #replan}. */
    private void openWings() {
        mob.startGliding();
        AttributeInstance follow = mob.m_21051_(Attributes.f_22277_);
        // Adding the same id twice is rejected by the attribute, hence the presence check.
        if (follow != null && follow.m_22111_(FLIGHT_FOLLOW_ID) == null) {
            follow.m_22118_(new AttributeModifier(FLIGHT_FOLLOW_ID, "alvidor flight follow",
                    FLIGHT_FOLLOW_BONUS, AttributeModifier.Operation.ADDITION));
        }
        mob.flight.attitudeSet = false;
        ElytraGear.raiseRocket(mob);
        // No mode yet, or coming out of takeoff: start from LANDING before the replan.
        FlightState st = mob.flight;
        // Both NONE and TAKEOFF are left here, so replan never sees them as a current mode.
        if (st.mode == FlightState.Mode.NONE || st.mode == FlightState.Mode.TAKEOFF) {
            st.mode = FlightState.Mode.LANDING;
        }
        replan(st); // declare the initial plan now
    }

    /** True if the column above is clear - a few blocks of headroom to launch into. */
    private boolean headroom() {
        return headroom(mob);
    }

    /** True if the column above {@code mob} is clear - a few blocks of headroom to launch into. */
    public static boolean headroom(KenshiMobBase mob) {
        // The box is the hitbox widened by 0.1 on each side, lifted 0.3 and stretched 3 up. Worked
        // example: a 1.8-tall mob is checked from 0.3 to 5.1 above its feet.
        return mob.m_9236_().m_45756_(mob,
                mob.m_20191_().m_165897_(0.1, 0.0, 0.1).m_82386_(0.0, 0.3, 0.0).m_82363_(0.0, 3.0, 0.0));
    }

}
