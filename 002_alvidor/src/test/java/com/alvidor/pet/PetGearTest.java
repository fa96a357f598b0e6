/*
 * A console script spawns and selects a shek_female pet for Ana, has her leave and rejoin, and
 * spawns the pet again. The test then finds the new pet near (0, -64, 0) and checks its chest and
 * head slots.
 */
package com.alvidor.pet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** A pet's gear is saved per slot when its owner leaves, and the pet summoned again wears each piece where it was. */
class PetGearTest {

    @Test
    void aPetSummonedAgainWearsItsSavedGearInPlace() throws Exception {
        Main h = TestHost.server(1);
        h.console(new BufferedReader(new StringReader(String.join("\n", "fill -8 -65 -8 8 -65 8 minecraft:stone", "join Ana", "op Ana",
                "as Ana kenshi debug pet spawn shek_female", "select Ana 1", "leave Ana", "join Ana", "op Ana", "as Ana kenshi debug pet spawn shek_female", "select Ana 1"))));
        // The first matching pet in the search box is taken; orElseThrow fails the test if the
        // respawn produced none.
        PetEntity pet = h.server().m_129783_().m_45976_(PetEntity.class, new AABB(new BlockPos(0, -64, 0)).m_82400_(16)).stream()
                .filter(p -> !p.m_213877_()).findFirst().orElseThrow();
        assertEquals(Items.f_42741_, pet.m_6844_(EquipmentSlot.CHEST).m_41720_(), "the wings are back on its back");
        assertEquals(Items.f_41852_, pet.m_6844_(EquipmentSlot.HEAD).m_41720_(), "its bare head stays bare");
    }
}
