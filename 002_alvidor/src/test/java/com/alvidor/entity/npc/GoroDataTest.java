package com.alvidor.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** Job 44, uniques: Goro's house, death and spawned uuid survive a save, so a dead Goro stays gone. */
class GoroDataTest {

    @Test
    void stateSurvivesSaveAndLoad() {
        GoroVoblya.GoroData d = new GoroVoblya.GoroData();
        d.houseBuilt = true;
        d.mobId = UUID.randomUUID();
        GoroVoblya.GoroData back = GoroVoblya.GoroData.load(d.m_7176_(new CompoundTag()));
        assertTrue(back.houseBuilt);
        assertFalse(back.hired);
        assertEquals(d.mobId, back.mobId);

        d.hired = true;
        d.mobId = null;
        back = GoroVoblya.GoroData.load(d.m_7176_(new CompoundTag()));
        assertTrue(back.hired, "a dead Goro must not come back after a reload");
        assertNull(back.mobId);
    }
}
