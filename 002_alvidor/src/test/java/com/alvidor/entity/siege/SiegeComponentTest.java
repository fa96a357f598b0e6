package com.alvidor.entity.siege;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

/** Siege: a unit's siege state is saved only where it differs from the default and reads back. */
class SiegeComponentTest {

    @Test
    void saveWritesOnlyNonDefaultStateAndLoadsItBack() {
        // A unit with no siege duty adds nothing to its tag.
        CompoundTag idle = new CompoundTag();
        new SiegeComponent().save(idle);
        assertFalse(idle.m_128441_("KenshiSiegeGunner"));
        assertFalse(idle.m_128441_("KenshiSiegeRole"));

        SiegeComponent gunner = new SiegeComponent();
        gunner.gunner(true);
        gunner.role(SiegeRole.WALL_SENTRY);
        gunner.sector(3);
        CompoundTag tag = new CompoundTag();
        gunner.save(tag);

        SiegeComponent back = new SiegeComponent();
        back.load(tag);
        assertTrue(back.gunner());
        assertEquals(SiegeRole.WALL_SENTRY, back.role());
        assertEquals(3, back.sector());

        // An unknown role name reads back as NONE.
        tag.m_128359_("KenshiSiegeRole", "BALLISTA_CREW");
        back.load(tag);
        assertEquals(SiegeRole.NONE, back.role());
    }

    @Test
    void claimsExpireAndStuckMarksAndLootMissesCount() {
        SiegeComponent c = new SiegeComponent();
        // A move target directs the unit only while its claim is fresh (600 ticks).
        c.moveToId(7);
        c.renewClaim(1000L);
        assertTrue(c.directed(1599L));
        assertFalse(c.directed(1600L));

        c.markPos(12.5, -4.0, 200L);
        assertEquals(12.5, c.stuckX());
        assertEquals(-4.0, c.stuckZ());
        assertEquals(200L, c.stuckSince());

        assertEquals(1, c.addLootMiss());
        assertEquals(2, c.addLootMiss());
        assertEquals(2, c.lootMisses());
    }
}
