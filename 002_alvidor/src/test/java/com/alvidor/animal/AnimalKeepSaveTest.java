/*
 * Saves a tamed herd animal's keep to a tag and loads it into a fresh animal of the same species.
 * It then strips the pedigree from that tag and loads it once more, as an older save would be.
 * herd() builds each animal anew from the species' type, so no keep state carries over between
 * them.
 */
package com.alvidor.animal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;

import org.junit.jupiter.api.Test;

/** Animals: a tamed beast's keep (owner, trust, squad, pedigree) survives a save and reload of the animal,
 *  and a save from before pedigrees gets one rolled in the wild range once, then keeps it. */
class AnimalKeepSaveTest {

    @Test
    void tamedKeepRoundTripsAndOldSavesRollAPedigreeOnce() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = new ServerLevel(h.server(), null);
        UUID owner = UUID.randomUUID();
        // Any registered species serves, so the first key is taken.
        AnimalSpecies sp = KenshiAnimals.TYPES.keySet().iterator().next();
        KenshiHerdAnimal beast = herd(level, sp);
        beast.keep().adopt(owner, "Bob");
        beast.keep().setInSquad(true);
        // 107 is above the range, so the loaded keep must show the clamped 100.
        beast.keep().setPedigree(107f);
        CompoundTag saved = new CompoundTag();
        beast.m_7380_(saved);

        KenshiHerdAnimal back = herd(level, sp);
        back.m_7378_(saved);
        assertTrue(back.keep().ownedBy(owner));
        assertEquals("Bob", back.keep().ownerName());
        assertEquals(AnimalKeep.TAMED, back.keep().trust());
        assertTrue(back.keep().inSquad());
        assertEquals(100f, back.keep().pedigree(), "clamped on set, kept through the save");

        // Removing this key inside the KenshiKeep compound makes the next load take the path for
        // saves without a pedigree.
        saved.m_128469_("KenshiKeep").m_128473_("Pedigree");     // an older save
        KenshiHerdAnimal old = herd(level, sp);
        old.m_7378_(saved);
        float rolled = old.keep().pedigree();
        assertTrue(rolled >= 35f && rolled <= 65f, "rolled " + rolled);
        // A second read that matches the first shows the roll is stored, not drawn anew on each
        // read.
        assertEquals(rolled, old.keep().pedigree());
        assertFalse(herd(level, sp).keep().owned());
    }

    private static KenshiHerdAnimal herd(ServerLevel level, AnimalSpecies sp) {
        Mob m = KenshiAnimals.TYPES.get(sp).get().m_20615_(level);
        return (KenshiHerdAnimal) m;
    }
}
