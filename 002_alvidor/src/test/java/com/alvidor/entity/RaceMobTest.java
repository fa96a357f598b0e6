package com.alvidor.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.server.level.ServerLevel;
import com.alvidor.race.KenshiRace;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A registered race kind makes its mob, built on KenshiMobBase, with its race attributes and role goals. */
class RaceMobTest {

    @Test
    void aHumanComesFromItsKindWithAttributesAndGoals() throws Exception {
        Main h = host;
        ServerLevel level = h.server().m_129783_();

        HumanEntity human = KenshiEntities.HUMAN.get().m_20615_(level);
        assertNotNull(human);
        assertEquals(KenshiEntities.HUMAN.get(), human.m_6095_());
        assertEquals(KenshiRace.HUMAN.profile().maxHealth(), human.m_21233_(), 1e-6);
        assertEquals(human.m_21233_(), human.m_21223_(), 1e-6, "a new mob starts at full health");
        assertTrue(human.m_21133_(Attributes.f_22279_) > 0, "it can move");
        assertFalse(human.f_21345_.m_148105_().isEmpty(), "its role's goals are added");
        assertFalse(human.f_21346_.m_148105_().isEmpty(), "its target goals are added");
    }

    @Test
    void aBodyPutsBackOnTheArmourItCarries() throws Exception {
        Main h = host;
        ServerLevel level = h.server().m_129783_();
        h.console(new java.io.BufferedReader(new java.io.StringReader(String.join("\n",
                "fill -10 -65 -10 10 -65 10 minecraft:stone", "join Ana"))));

        HumanEntity human = KenshiEntities.HUMAN.get().m_20615_(level);
        // An id that is a multiple of 20 would hide the once-a-second phase.
        if (human.m_19879_() % 20 == 0) human = KenshiEntities.HUMAN.get().m_20615_(level);
        human.m_6034_(3, -64, 3);
        level.m_7967_(human);
        for (int i = 0; i < 25; i++) h.tick();
        // It takes off what it wears on its chest (a leather shirt if nothing) and carries it.
        ItemStack worn = human.m_6844_(EquipmentSlot.CHEST).m_41619_()
                ? new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("alvidor", "leather_shirt")))
                : human.m_6844_(EquipmentSlot.CHEST);
        human.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
        human.getPersonalInventory().m_19173_(worn.m_41777_());
        for (int i = 0; i < 20 * 12 && human.m_6844_(EquipmentSlot.CHEST).m_41619_(); i++) h.tick();
        assertEquals(worn.m_41720_(), human.m_6844_(EquipmentSlot.CHEST).m_41720_(), "it puts its chest armour back on within ten seconds");
    }

    private static Main host;

    /** The class's host, started once: the host keeps global state, one start a JVM. */
    @BeforeAll
    static void start() throws Exception {
        host = TestHost.server(1);
    }
}
