package com.alvidor.animal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import com.alvidor.limbo.RaceLimbo;
import host.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;

import org.junit.jupiter.api.Test;

/** A calf in love keeps its age and love when the game's tp carries it into another level (its saved data is loaded there). */
class AnimalAgeSaveTest {

    @Test
    void ageAndLoveGoIntoAnotherLevel() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel limbo = h.server().m_129880_(RaceLimbo.DIMENSION);
        Cow calf = EntityType.f_20557_.m_20615_(h.server().m_129783_());
        calf.m_146762_(-24000);
        calf.m_27595_(null);
        calf.m_7678_(0.5, -64, 0.5, 0f, 0f);
        h.server().m_129783_().m_7967_(calf);
        ServerPlayer ana = h.join("Ana");
        h.consoleLine("op Ana");
        ana.m_8999_(limbo, 0.5, 100, 0.5, 0f, 0f);
        h.consoleLine("as Ana tp " + calf.m_20148_() + " 0 100 2");
        Cow moved = limbo.m_45976_(Cow.class, null).get(0);
        assertTrue(moved.m_6162_() && moved.m_27593_(), "a calf in love");
    }
}
