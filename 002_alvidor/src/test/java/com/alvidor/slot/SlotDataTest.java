package com.alvidor.slot;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

/** The slot machine: the per-lot respawn table survives a save (a live machine stays alive, a dead one waits
 *  its full delay to the tick), and a save from before the table reads as empty. */
class SlotDataTest {

    @Test
    void respawnTableRoundTripsAndOldSavesAreEmpty() {
        SlotData data = new SlotData();
        data.markAlive("hub#10,20");
        data.markDead("squin#0,0", 1_000L);
        SlotData back = SlotData.load(data.m_7176_(new CompoundTag()));

        assertTrue(back.alive("hub#10,20"));
        assertFalse(back.ready("hub#10,20", Long.MAX_VALUE - 1), "a live machine never respawns");
        assertFalse(back.alive("squin#0,0"));
        assertFalse(back.ready("squin#0,0", 1_000L + SlotData.RESPAWN_DELAY - 1));
        assertTrue(back.ready("squin#0,0", 1_000L + SlotData.RESPAWN_DELAY));

        SlotData old = SlotData.load(new CompoundTag());
        assertFalse(old.known("hub#10,20"));
        assertTrue(old.ready("hub#10,20", 0L), "an unknown lot may have its machine at once");
    }
}
