package com.alvidor.entity.ai.path;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Movement: the jump model the path finder plans gap and step jumps with. */
class JumpPhysicsTest {

    @Test
    void aStandingJumpClearsOneBlockAndComesDownOnIt() {
        // Up past 1.25 blocks, then falling back to a one-block step on tick 9.
        assertEquals(9, JumpPhysics.ticksToHeight(0.0, JumpPhysics.JUMP_VY, 1.0));
        assertEquals(0, JumpPhysics.ticksToHeight(1.0, 0.0, 1.0), "already there and not rising");
        assertEquals(-90.0f, JumpPhysics.yawOf(1.0, 0.0), 1e-4);
        assertEquals(1.0, JumpPhysics.fwdX(-90.0f), 1e-4);
    }
}
