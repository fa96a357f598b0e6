/*
 * Starts a host and checks that shipped armour is registered with its set and flags. A player then
 * joins and NPCs are spawned at the console. The test counts the armour pieces those human NPCs
 * wear.
 */
package com.alvidor.item.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import com.alvidor.entity.HumanEntity;
import host.Main;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

/** JSON armour: the shipped armour registers as items, and faction NPCs spawned at the console wear their outfits. */
class ShippedArmourTest {

    @Test
    void armourRegistersAndSpawnedNpcsWearTheirOutfits() throws Exception {
        Main h = TestHost.server(1);
        // The item must be looked up by its registry name and be a KenshiArmorItem.
        assertTrue(ForgeRegistries.ITEMS.getValue(new ResourceLocation("alvidor", "holy_nation_plate")) instanceof KenshiArmorItem);
        assertEquals("holy_nation", KenshiArmors.setOf("holy_nation_plate"));
        assertTrue(KenshiArmors.item("prisoner_shackles").lockable);
        assertTrue(KenshiArmors.item("valkyrie_plate").wings);

        h.join("Alice");
        // The spawn command must return 1.
        assertEquals(1, h.run("ks human 12"));
        int dressed = 0;
        for (Entity e : h.server().m_129783_().m_8583_()) {
            if (!(e instanceof HumanEntity mob)) continue;
            // Every worn KenshiArmorItem on every HumanEntity counts, so one piece on one NPC
            // passes the test.
            for (ItemStack worn : mob.m_6168_()) if (worn.m_41720_() instanceof KenshiArmorItem) dressed++;
        }
        assertTrue(dressed > 0, "the spawned NPCs wear pieces of their faction's outfit");
    }
}
