/*
 * Tests the per-tick birth budget, which is keyed by a level's game time. Each case uses a stub
 * level that reports only a fixed tick, so a new tick value starts a fresh budget.
 */
package com.alvidor.mob;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

/** The mob scheduler: births are budgeted per tick, and background spawns leave room. */
class BirthBudgetTest {

    /** A level whose game time is {@code tick}. */
    private static ServerLevel at(long tick) {
        // Only the game-time getter is overridden; the test expects the budget code to read
        // nothing else from the level.
        return new ServerLevel(null, null) {
            @Override
            public long m_46467_() { return tick; }
        };
    }

    @Test
    void backgroundLeavesRoomAndAnEmptyTickTakesAnyGroup() {
        ServerLevel t1 = at(1_000L);
        assertTrue(BirthBudget.takeGroup(t1, 4, BirthBudget.Priority.BACKGROUND));
        // Four bodies from the group use up the background share, though normal priority still has
        // room.
        assertFalse(BirthBudget.take(t1, BirthBudget.Priority.BACKGROUND), "background share is spent");
        assertTrue(BirthBudget.take(t1, BirthBudget.Priority.NORMAL));
        BirthBudget.note(t1);
        // Four from the group, one normal take and one noted birth make six, and the next normal
        // take is refused.
        assertFalse(BirthBudget.take(t1, BirthBudget.Priority.NORMAL), "six bodies in one tick");

        ServerLevel t2 = at(1_001L);
        // On an empty tick a group of nine is admitted, above the six that filled the earlier
        // tick.
        assertTrue(BirthBudget.takeGroup(t2, 9, BirthBudget.Priority.BACKGROUND), "a fresh tick admits a big squad");
        assertFalse(BirthBudget.takeGroup(t2, 1, BirthBudget.Priority.NORMAL));
    }
}
