package com.alvidor.entity.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Job 43, citizens: builders lease wall sectors, so two never work the same one. */
class RepairSectorsTest {

    @Test
    void aSectorHasOneBuilderUntilTheLeaseRunsOut() {
        RepairSectors.clearAll();
        long city = 12_345L;
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        int sx = RepairSectors.sectorX(-1), sz = RepairSectors.sectorZ(16);
        assertEquals(-1, sx);
        assertEquals(1, sz);
        assertTrue(RepairSectors.claim(city, sx, sz, a, 0L));
        assertFalse(RepairSectors.claim(city, sx, sz, b, 199L));
        assertFalse(RepairSectors.available(city, sx, sz, b, 199L));
        assertTrue(RepairSectors.available(city, sx, sz, b, 200L), "the lease ran out");
        assertTrue(RepairSectors.claim(city, sx + 1, sz, b, 50L), "another sector is free");
        RepairSectors.release(city, sx, sz, a);
        assertTrue(RepairSectors.claim(city, sx, sz, b, 60L));
        RepairSectors.clearAll();
    }
}
