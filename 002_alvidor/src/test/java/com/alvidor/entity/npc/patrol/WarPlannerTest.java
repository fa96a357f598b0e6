package com.alvidor.entity.npc.patrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Old war engine: targets are picked by appeal times waiting time, and a garrison keeps its floor. */
class WarPlannerTest {

    @Test
    void pickWeighsAppealByStarvation() {
        // Waiting two cooldowns triples the weight (capped at 3), so the long-idle target outweighs
        // the more appealing fresh one: weights 2 and 1 x 3 = 3.
        WarPlanner.Candidate fresh = new WarPlanner.Candidate("holy_nation", "stack", 2.0, 0L);
        WarPlanner.Candidate idle = new WarPlanner.Candidate("holy_nation", "bad_teeth", 1.0, 4000L);
        List<WarPlanner.Candidate> both = List.of(fresh, idle);
        assertEquals(3.0, WarPlanner.starvation(4000L, 2000L));
        assertSame(fresh, WarPlanner.pick(both, 2000L, () -> 0.3));
        assertSame(idle, WarPlanner.pick(both, 2000L, () -> 0.5));

        // No positive weight means no attack.
        assertNull(WarPlanner.pick(List.of(new WarPlanner.Candidate("x", "y", -1.0, 0L)), 2000L, () -> 0.5));
    }

    @Test
    void garrisonKeepsItsFloor() {
        // Floor max(20 x 0.4, 5 x 0.8) = 8, so 2 of 10 guards may leave; under threat 20 none.
        assertEquals(2, WarPlanner.safeToSend(10, 20, 5.0));
        assertEquals(0, WarPlanner.safeToSend(10, 20, 20.0));
    }
}
