package com.alvidor.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.server.level.ServerLevel;
import com.alvidor.race.KenshiRace;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.Test;

/** Job 31: a registered race kind makes its mob, built on KenshiMobBase, with its race attributes and role goals. */
class RaceMobTest {

    @Test
    void aHumanComesFromItsKindWithAttributesAndGoals() throws Exception {
        Main h = TestHost.server(1);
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
}
