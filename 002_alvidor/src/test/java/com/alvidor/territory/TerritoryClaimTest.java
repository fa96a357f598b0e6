package com.alvidor.territory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** Job 53: player territory — a beacon claims a square of its held radius; the older beacon wins an overlap; claims persist. */
class TerritoryClaimTest {

    @Test
    void beaconSquaresClaimLandAndTheOlderWinsAndPersists() {
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        TerritoryData td = TerritoryData.load(new CompoundTag());
        td.activate(a, new BlockPos(100, 70, 100));
        td.activate(b, new BlockPos(120, 70, 100));
        td.setClaimedRadius(b, 30);
        assertEquals(Territories.BASE_RADIUS, Territories.heldRadius(td, a));
        assertEquals(a, td.ownerAt(116, 84, o -> Territories.heldRadius(td, o)));
        assertNull(td.ownerAt(117 + 30 + 10, 100, o -> Territories.heldRadius(td, o)));
        assertEquals(b, td.ownerAt(117, 100, o -> Territories.heldRadius(td, o)));
        assertEquals(b, td.ownerAt(150, 130, o -> Territories.heldRadius(td, o)));
        TerritoryData back = TerritoryData.load(td.m_7176_(new CompoundTag()));
        assertEquals(a, back.ownerAt(110, 100, o -> Territories.heldRadius(back, o)));
        assertEquals(30, Territories.heldRadius(back, b));
        assertEquals(a, back.deactivateAt(new BlockPos(100, 70, 100)));
        assertEquals(b, back.ownerAt(110, 100, o -> Territories.heldRadius(back, o)));
    }
}
