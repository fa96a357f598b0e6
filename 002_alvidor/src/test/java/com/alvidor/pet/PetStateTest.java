/*
 * Hand-made tags placed under PlayerPersisted/alvidor_pets in the player's persistent data are
 * read back through PetState.get, which fills in missing fields and clamps the mode. A second
 * player covers saving: markKitGiven and set write to the same store, and set must not drop the
 * kit mark.
 */
package com.alvidor.pet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Pets: a player's saved pet state reads back from old or partial tags with defaults and a clamped mode,
 *  and saving a fresh entry keeps it (and the kit mark beside it). */
class PetStateTest {

    @Test
    void oldAndPartialTagsReadWithDefaultsAndSavesStick() throws Exception {
        Main host = TestHost.server(1);
        ServerPlayer sp = host.join("Bob");
        assertEquals(PetState.Entry.fresh(PetKind.AGNU), PetState.get(sp, PetKind.AGNU), "nothing saved yet");

        CompoundTag pets = new CompoundTag(), old = new CompoundTag(), odd = new CompoundTag();
        // The formatting character is stripped on read, leaving "cRex", and the missing on and
        // mode fields become true and AUTO.
        old.m_128359_("name", "\u00a7cRex");                   // an old entry: name only
        // An empty name falls back to the kind's default name.
        odd.m_128359_("name", "");
        odd.m_128379_("on", false);
        // Mode 7 reads as HEAD and mode -4 as AUTO, so a mode out of range lands on an end value
        // instead of failing.
        odd.m_128405_("mode", 7);
        pets.m_128365_(PetKind.AGNU.id, old);
        pets.m_128365_(PetKind.FISHMAN.id, odd);
        CompoundTag persisted = new CompoundTag();
        persisted.m_128365_("alvidor_pets", pets);
        sp.getPersistentData().m_128365_("PlayerPersisted", persisted);

        assertEquals(new PetState.Entry("cRex", true, PetState.AUTO), PetState.get(sp, PetKind.AGNU));
        assertEquals(new PetState.Entry(PetKind.FISHMAN.defaultName, false, PetState.HEAD), PetState.get(sp, PetKind.FISHMAN));
        // The same tag is changed and read again, showing that get reads the stored tag on each
        // call.
        odd.m_128405_("mode", -4);
        assertEquals(PetState.AUTO, PetState.get(sp, PetKind.FISHMAN).mode());

        ServerPlayer fresh = host.join("Ann");
        PetState.markKitGiven(fresh, PetKind.SKELETON);
        PetState.set(fresh, PetKind.SKELETON, new PetState.Entry("Rusty", false, PetState.NEAR));
        assertEquals(new PetState.Entry("Rusty", false, PetState.NEAR), PetState.get(fresh, PetKind.SKELETON));
        assertTrue(PetState.kitGiven(fresh, PetKind.SKELETON), "renaming keeps the kit mark");
    }
}
