/*
 * Fills an arrest record, stores it under an owner, saves and reloads PrisonerData, and checks the
 * lookup by mob, the fields read back, and that forgetting removes the record for good.
 */
package com.alvidor.squad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

/** Prisoners — an arrest record survives save/load and is forgotten per owner. */
class PrisonerDataTest {

    @Test
    void arrestSurvivesSaveLoadAndForgetDropsTheOwner() {
        UUID owner = UUID.randomUUID(), mob = UUID.randomUUID();
        PrisonerData d = PrisonerData.load(new CompoundTag());
        PrisonerData.Record r = new PrisonerData.Record();
        r.mobId = mob; r.mobName = "Beep"; r.cityKey = "stack"; r.cityName = "Stack";
        r.cagePos = new BlockPos(1, 64, -3); r.homePos = new BlockPos(100, 70, 20);
        r.dimension = new ResourceLocation("minecraft", "overworld");
        // releaseAt is expected to be arrestedAt plus sentenceTicks: 1000 + 24000 = 25000.
        r.arrestedAt = 1000; r.sentenceTicks = 24000; r.ransomKats = 750;
        d.arrest(owner, r);
        PrisonerData e = PrisonerData.load(d.m_7176_(new CompoundTag()));
        assertEquals(owner, e.findOwnerOf(mob));
        PrisonerData.Record back = e.find(owner, mob);
        assertEquals(new BlockPos(1, 64, -3), back.cagePos);
        assertEquals(25000, back.releaseAt());
        assertEquals(750, back.ransomKats);
        // squadId is never set here, so it must load back as null rather than as some id.
        assertNull(back.squadId);
        assertTrue(e.forget(owner, mob));
        // A second forget on the same pair returns false, so forget reports whether anything was
        // removed.
        assertFalse(e.forget(owner, mob));
        assertTrue(e.of(owner).isEmpty());
        assertNull(e.findOwnerOf(mob));
    }
}
