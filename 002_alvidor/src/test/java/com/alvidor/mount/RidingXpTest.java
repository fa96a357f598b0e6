package com.alvidor.mount;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.Skills;
import host.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

import org.junit.jupiter.api.Test;

/** The host posts Forge's living tick for each living entity, so a player riding a horse gains riding XP. */
class RidingXpTest {

    @Test
    void aPlayerRidingAHorseGainsRidingXp() throws Exception {
        Main h = TestHost.server(1);
        ServerPlayer alice = h.join("Alice");
        h.op("Alice");
        ServerLevel level = h.server().m_129783_();
        h.run("fill -40 -65 -40 40 -65 40 minecraft:stone");
        h.runAs("Alice", "kenshi debug horse");
        AbstractHorse horse = level.m_45976_(AbstractHorse.class, null).get(0);
        h.consoleLine("use Alice " + horse.m_146903_() + " " + horse.m_20183_().m_123342_() + " " + horse.m_146907_());
        // The horse is walked along x at 6 blocks a second.
        for (int i = 0; i < 200 && Skills.getXpFraction(alice, KenshiSkill.RIDING) == 0; i++) {
            horse.m_6034_(horse.m_20185_() + 0.3, horse.m_20186_(), horse.m_20189_());
            h.tick();
        }
        assertTrue(Skills.getXpFraction(alice, KenshiSkill.RIDING) > 0, "riding XP");
    }
}
