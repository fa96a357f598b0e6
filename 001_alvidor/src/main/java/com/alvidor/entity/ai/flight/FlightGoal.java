/*
 * Runs a mob's elytra flight as an AI goal that holds the move, look and jump flags. It decides
 * when flight may begin, drives a takeoff jump until the wings open, and then every few ticks
 * picks the flight mode that FlightPilot.steer reads back from mob.flight. That shared state is
 * also read and written by FlightPlan and ElytraGear. When the goal stops, it lowers the rocket,
 * removes the follow bonus and blocks new attempts for RETRY_TICKS.
 */
package com.alvidor.entity.ai.flight;

import com.alvidor.entity.KenshiMobBase;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;

public final class FlightGoal extends Goal {

    /**
     * m_8045_ keeps a wingless takeoff going only while takeoffTicks is below this, so about 14
     * ticks without opening the wings ends the goal and starts the retry wait.
     */
    private static final int TAKEOFF_GIVE_UP = 14;
    /**
     * Added to the level time in m_8041_ to form retryAt, which m_8036_ checks before trying
     * again.
     */
    private static final int RETRY_TICKS = 40;
    /**
     * replan runs on ticks where f_19797_ is a multiple of this, for example 0, 5 and 10.
     */
    private static final int REPLAN_EVERY = 5;

    private final KenshiMobBase mob;

    private static final UUID FLIGHT_FOLLOW_ID =
            UUID.fromString("5b0c7a2e-6f4d-4d8e-9a1c-2f3e4d5c6b7a");
    /**
     * The modifier is added with ADDITION under a fixed UUID, so openWings can check for it before
     * adding it (it never stacks) and m_8041_ can remove it by id.
     */
    private static final double FLIGHT_FOLLOW_BONUS = 48.0;

    public FlightGoal(KenshiMobBase mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    @Override
    public boolean m_8036_() {
        // Already m_21255_: the goal stays usable without checking gear, the cooldown or the
        // reason.
        if (mob.m_21255_()) return true;
        if (!ElytraGear.wearsElytra(mob)) return false;
        ElytraGear.lowerRocket(mob);
        if (mob.m_9236_().m_46467_() < mob.flight.retryAt) return false;
        FlightPlan.Reason reason = FlightPlan.reason(mob, false);
        if (reason == FlightPlan.Reason.NONE) return false;
        // FALL needs only that the mob is off the ground, because m_8056_ then opens the wings at
        // once and needs no jump, fuel or headroom.
        if (reason == FlightPlan.Reason.FALL) return !mob.m_20096_();
        return mob.m_20096_() && ElytraGear.hasFuel(mob) && headroom();
    }

    @Override
    public boolean m_8045_() {
        // Continues while m_21255_ holds, or while a takeoff is still within its tick limit.
        if (mob.m_21255_()) return true;
        return mob.flight.mode == FlightState.Mode.TAKEOFF
                && mob.flight.takeoffTicks < TAKEOFF_GIVE_UP;
    }

    @Override
    public boolean m_183429_() {
        // Returning true makes m_8037_ run every tick, which the takeoff tick counter relies on.
        return true;
    }

    @Override
    public void m_8056_() {
        FlightState st = mob.flight;
        mob.m_21573_().m_26573_();
        // A mob on the ground starts a TAKEOFF jump through m_21569_, while an airborne one opens
        // its wings immediately.
        if (mob.m_20096_()) {
            st.mode = FlightState.Mode.TAKEOFF;
            st.takeoffTicks = 0;
            mob.m_21569_().m_24901_();
        } else {
            openWings();
        }
    }

    @Override
    public void m_8037_() {
        FlightState st = mob.flight;
        mob.m_21573_().m_26573_();

        if (st.mode == FlightState.Mode.TAKEOFF) {
            st.takeoffTicks++;
            // Open the wings once airborne and either near the jump apex or after a few ticks
            if (!mob.m_20096_()
                    && (mob.m_20184_().f_82480_ < 0.15 || st.takeoffTicks >= 5)) {
                openWings();
                // The pitch is written to both the mob and flight.pitch, so whichever one apply
                // later reads, the climb starts at -45.
                st.pullUpTicks = 16;
                st.mode = FlightState.Mode.PULL_UP;
                mob.m_146926_(-45F);
                mob.flight.pitch = -45F;
                ElytraGear.boost(mob);
            }
            // Replanning waits until the takeoff has turned into a PULL_UP.
            return;
        }

        if (mob.f_19797_ % REPLAN_EVERY == 0) {
            replan(st);
        }
    }

    @Override
    public void m_8041_() {
        ElytraGear.lowerRocket(mob);
        AttributeInstance follow = mob.m_21051_(Attributes.f_22277_);
        if (follow != null) follow.m_22120_(FLIGHT_FOLLOW_ID);
        mob.flight.mode = FlightState.Mode.NONE;
        // For example, a stop at level time 1000 blocks m_8036_ until time 1040.
        mob.flight.retryAt = mob.m_9236_().m_46467_() + RETRY_TICKS;
    }

    private void replan(FlightState st) {
        FlightPlan.Reason reason = FlightPlan.reason(mob, true);
        // Combat with no fuel and no active boost falls through to NONE, which makes the mob land.
        if (reason == FlightPlan.Reason.COMBAT
                && !ElytraGear.hasFuel(mob) && !ElytraGear.boosting(mob)) {
            reason = FlightPlan.Reason.NONE;
        }
        // Every reason except COMBAT, FALL included, maps to LANDING.
        FlightState.Mode want = switch (reason) {
            case COMBAT -> FlightPlan.ranged(mob) ? FlightState.Mode.ORBIT : FlightState.Mode.ATTACK;
            default -> FlightState.Mode.LANDING;
        };
        // Let an ongoing pull-up finish while still in combat
        if (st.mode == FlightState.Mode.PULL_UP
                && reason == FlightPlan.Reason.COMBAT) {
            return;
        }
        st.mode = want;
    }

    private void openWings() {
        mob.startGliding();
        AttributeInstance follow = mob.m_21051_(Attributes.f_22277_);
        // The modifier is added only when it is absent, so reopening the wings keeps a single
        // bonus.
        if (follow != null && follow.m_22111_(FLIGHT_FOLLOW_ID) == null) {
            follow.m_22118_(new AttributeModifier(
                    FLIGHT_FOLLOW_ID, "alvidor flight follow", FLIGHT_FOLLOW_BONUS,
                    AttributeModifier.Operation.ADDITION));
        }
        // Clearing this makes the next apply reseed its yaw and pitch from the mob's current
        // rotation.
        mob.flight.attitudeSet = false;
        ElytraGear.raiseRocket(mob);
        FlightState st = mob.flight;
        // A takeoff is never left standing once the wings are open; replan then sets the real
        // mode.
        if (st.mode == FlightState.Mode.NONE || st.mode == FlightState.Mode.TAKEOFF) {
            st.mode = FlightState.Mode.LANDING;
        }
        replan(st);
    }

    private boolean headroom() {
        return headroom(mob);
    }

    // Checks that the space above the mob's head is free for a takeoff jump
    public static boolean headroom(KenshiMobBase mob) {
        return mob.m_9236_().m_45756_(mob,
                mob.m_20191_().m_165897_(0.1, 0.0, 0.1)
                        .m_82386_(0.0, 0.3, 0.0).m_82363_(0.0, 3.0, 0.0));
    }
}
