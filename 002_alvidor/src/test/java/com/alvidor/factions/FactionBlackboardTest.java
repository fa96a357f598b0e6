/*
 * Resets the static blackboards, reports one United Cities death at a spot and then one kill, and
 * checks danger and morale. clearAll runs both before and after, so no other test sees this state.
 */
package com.alvidor.factions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

/** Factions: a death raises danger where it happened and lowers the faction's morale. */
class FactionBlackboardTest {

    @Test
    void deathRaisesDangerAndLowersMorale() {
        FactionBlackboard.clearAll();
        BlockPos at = new BlockPos(100, 64, -40);
        FactionBlackboard.reportDeath(FactionId.UNITED_CITIES, at, 0L);
        FactionBlackboard b = FactionBlackboard.of(FactionId.UNITED_CITIES);
        assertEquals(1.0f, b.dangerAt(at));
        // One death moves the morale bias to -0.03, and the kill then adds 0.02 to give -0.01.
        assertEquals(-0.03f, b.moraleBias(), 1e-6);
        FactionBlackboard.reportKill(FactionId.UNITED_CITIES);
        assertEquals(-0.01f, FactionBlackboard.of(FactionId.UNITED_CITIES).moraleBias(), 1e-6);
        FactionBlackboard.clearAll();
    }
}
