/*
 * Joins a player and spawns a human NPC from the console. The NPC's pockets are emptied and given
 * one stack of three items, and a weapon is stowed through its siege state. After it is killed,
 * the corpse must still hold both the stack and the weapon. The player is then given a small
 * backpack in her main hand, and the item's action is run on it so that she wears it, as checked
 * next. She is killed with maximum damage, and an item entity of the pack's item must then lie in
 * the level while the small pack is no longer worn.
 */
package com.alvidor.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import com.alvidor.combat.limb.LimbDamageHandler;
import com.alvidor.item.KenshiItems;
import com.alvidor.production.BackpackType;
import com.alvidor.production.Backpacks;
import host.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** A dying entity's drops go through the death loot and Forge's drops event: a killed NPC's corpse keeps what
 *  it had in its pockets and takes in its stowed weapon, and a player killed with a pack on the back drops the pack. */
class DeathDropsTest {

    @Test
    void aCorpseKeepsItsPocketsAndADeadPlayerDropsThePack() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        ServerPlayer alice = h.join("Alice");
        h.run("ks human");
        KenshiMobBase npc = level.m_45976_(KenshiMobBase.class, null).get(0);
        // Emptying the pockets first means the count check below sees only the three items put in
        // here, not whatever the NPC spawned carrying.
        npc.getPersonalInventory().m_6211_();
        npc.getPersonalInventory().m_19173_(new ItemStack(Items.f_42406_, 3));
        // The weapon is handed to the siege state, not the pockets. Finding it in the pockets
        // afterwards shows that the death moved it there.
        npc.siege().preSiegeWeapon(new ItemStack(Items.f_42383_));
        npc.m_6469_(new DamageSource(), LimbDamageHandler.EXTERNAL_KILL_DAMAGE);
        assertTrue(Corpses.isCorpse(npc));
        assertTrue(holds(npc, Items.f_42406_, 3), "the pockets are kept");
        assertTrue(holds(npc, Items.f_42383_, 1), "the stowed weapon went into the pockets");

        ItemStack pack = new ItemStack(KenshiItems.BACKPACKS.get(BackpackType.SMALL).get());
        alice.m_21008_(InteractionHand.MAIN_HAND, pack);
        alice.m_20260_(true);
        pack.m_41720_().m_7203_(level, alice, InteractionHand.MAIN_HAND);
        assertEquals(BackpackType.SMALL, Backpacks.wornType(alice));
        // Float.MAX_VALUE damage makes the kill certain, whatever health she has.
        alice.m_6469_(level.m_269111_().m_287172_(), Float.MAX_VALUE);
        assertTrue(alice.m_21224_());
        assertTrue(level.m_45976_(ItemEntity.class, null).stream().anyMatch(e -> e.m_32055_().m_150930_(pack.m_41720_())), "the pack lies where the player died");
        assertFalse(Backpacks.wornType(alice) == BackpackType.SMALL);
    }

    /**
     * Needs a single slot holding the item at exactly count. The same item split over two slots,
     * or held as a stack of another size, does not match.
     */
    private static boolean holds(KenshiMobBase m, Item item, int count) {
        for (int i = 0; i < m.getPersonalInventory().m_6643_(); i++)
            if (m.getPersonalInventory().m_8020_(i).m_150930_(item) && m.getPersonalInventory().m_8020_(i).m_41613_() == count) return true;
        return false;
    }
}
