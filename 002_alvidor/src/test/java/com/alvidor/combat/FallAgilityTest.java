/*
 * Drops two spawned humans from the same height, one with agility 0 and one with agility 100, and
 * compares the fall damage each took. A listener sums, per entity, the amounts of damage events
 * whose source is the fall type; after 60 server ticks the clumsy one must be hurt and the agile
 * one less.
 */
package com.alvidor.combat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import com.alvidor.TestHost;
import com.alvidor.entity.HumanEntity;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.skills.KenshiSkill;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;

import org.junit.jupiter.api.Test;

/** IncomingHit: a fall hurts a mob as the host's does, and its agility cuts the hurt (the fall rule). */
class FallAgilityTest {

    @Test
    void anAgileMobTakesLessFromTheSameFall() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        h.join("Ana"); // a player near, so the mobs are not frozen
        TestHost.floor(level, new BlockPos(0, -64, 0), 6);
        Map<Entity, Float> dealt = new HashMap<>();
        // LOWEST priority with cancelled events refused, so the amount counted is the one left
        // after other listeners have run; merge adds repeat hits on one mob.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, LivingDamageEvent.class,
                e -> { if (e.getSource().m_276093_(net.minecraft.world.damagesource.DamageTypes.f_268671_)) dealt.merge(e.getEntity(), e.getAmount(), Float::sum); });
        HumanEntity clumsy = drop(level, -3, 0), agile = drop(level, 3, 100);
        // Sixty ticks leave time for the fall and landing; a mob that took no fall damage reads 0
        // through getOrDefault.
        for (int i = 0; i < 60; i++) h.tick();

        float clumsyHurt = dealt.getOrDefault(clumsy, 0f), agileHurt = dealt.getOrDefault(agile, 0f);
        assertTrue(clumsyHurt > 0, "the fall hurt the mob with no agility");
        assertTrue(agileHurt < clumsyHurt, "agility cut the fall's hurt: " + agileHurt + " of " + clumsyHurt);
    }

    /** A human 14 blocks above the floor, with that agility. */
    private static HumanEntity drop(ServerLevel level, double x, int agility) {
        HumanEntity mob = KenshiEntities.HUMAN.get().m_20615_(level);
        mob.m_6034_(x, -50, 0);
        mob.setSkillLevel(KenshiSkill.AGILITY, agility);
        level.m_7967_(mob);
        return mob;
    }
}
