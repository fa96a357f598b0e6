package com.alvidor.entity.ai.sapper;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Siege and sappers: one sapper digs at a target at a time, and a stale claim lapses. */
class SapperClaimsTest {

    @Test
    void oneDiggerPerTargetUntilTheClaimLapses() {
        SapperClaims.clearAll();
        UUID wall = UUID.randomUUID(), a = UUID.randomUUID(), b = UUID.randomUUID();
        assertTrue(SapperClaims.claim(wall, a, 100L));
        assertFalse(SapperClaims.claim(wall, b, 130L), "the first sapper holds it");
        assertTrue(SapperClaims.someoneElseDigging(wall, b, 130L));
        assertFalse(SapperClaims.someoneElseDigging(wall, a, 130L));
        // Held through tick 160, free at 161.
        assertTrue(SapperClaims.anyDigging(wall, 160L));
        assertTrue(SapperClaims.claim(wall, b, 161L));
        SapperClaims.release(wall, a);
        assertTrue(SapperClaims.anyDigging(wall, 161L), "only the holder releases");
        SapperClaims.release(wall, b);
        assertFalse(SapperClaims.anyDigging(wall, 161L));
        SapperClaims.clearAll();
    }
}
