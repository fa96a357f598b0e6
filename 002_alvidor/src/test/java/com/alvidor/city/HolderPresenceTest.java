/*
 * Checks that a holder's last-seen time is recorded per player and survives being written to a tag
 * and loaded back.
 */
package com.alvidor.city;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

/** City decay: when a holder was last seen, which decides when a city is abandoned. */
class HolderPresenceTest {

    @Test
    void lastSeenIsKeptAndSaved() {
        HolderPresence p = new HolderPresence();
        UUID who = UUID.randomUUID();
        assertFalse(p.known(who));
        // A player with no record gets the default passed in, here -1.
        assertEquals(-1L, p.lastSeen(who, -1L));
        p.touch(who, 5_000L);
        assertTrue(p.isDirty());
        // Touching marks the record dirty; writing it into a fresh tag and loading that tag gives
        // a copy with the same time.
        HolderPresence back = HolderPresence.load(p.m_7176_(new CompoundTag()));
        assertTrue(back.known(who));
        assertEquals(5_000L, back.lastSeen(who, -1L));
    }
}
