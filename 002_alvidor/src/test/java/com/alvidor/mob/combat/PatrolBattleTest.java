package com.alvidor.mob.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.alvidor.TestHost;
import com.alvidor.combat.swing.ActiveSwing;
import com.alvidor.entity.Corpses;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.projectile.HandBoltEntity;
import com.alvidor.factions.FactionId;
import com.alvidor.item.KenshiItems;
import com.alvidor.item.crossbow.KenshiCrossbow;
import host.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/**
 * Two hostile patrols spawned apart by the console find each other by their own target scan, a crossbowman
 * among them shoots bolts that fly, and a member wounded to death stays as a corpse.
 */
public class PatrolBattleTest {

    @Test
    void hostilePatrolsFindEachOtherShootAndLeaveTheirDead() throws Exception {
        Main h = TestHost.server(1);
        h.join("Alice");
        ServerLevel level = h.server().m_129783_();
        h.run("fill -12 -65 -12 20 -65 12 minecraft:stone"); // a floor for both patrols (mobs below the world die)
        h.run("kenshi spawn enemy patrol holy_nation");
        List<KenshiMobBase> nation = members(level, FactionId.HOLY_NATION);
        for (KenshiMobBase m : nation) m.m_6034_(m.m_20185_() + 8, m.m_20186_(), m.m_20189_());
        h.run("kenshi spawn enemy patrol dust_bandits");
        List<KenshiMobBase> bandits = members(level, FactionId.DUST_BANDITS);
        assertTrue(!nation.isEmpty() && !bandits.isEmpty());
        KenshiMobBase archer = bandits.get(0);
        archer.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(KenshiItems.crossbow(KenshiCrossbow.RANGER).get()));
        // the crossbowman stands at the back of his patrol: one caught alone in the melee draws a blade (one run in a hundred)
        archer.m_6034_(archer.m_20185_() - 6, archer.m_20186_(), archer.m_20189_());

        // the fight goes on meanwhile: the archer may loose before the scan is checked, a member be knocked out after it found its foe
        boolean shot = false;
        List<KenshiMobBase> found = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            shot |= tickShot(h, level, archer);
            for (KenshiMobBase m : nation) if (bandits.contains(m.m_5448_()) && !found.contains(m)) found.add(m);
        }
        for (KenshiMobBase m : nation) assertTrue(found.contains(m), m + " found a bandit by its scan");
        for (int i = 0; i < 400 && !shot; i++) shot |= tickShot(h, level, archer);
        assertTrue(shot, "the crossbowman shot a bolt");

        KenshiMobBase victim = nation.get(0);
        for (int i = 0; i < 100 && victim.m_6084_(); i++) {
            ActiveSwing.strike(victim, level.m_269111_().m_269264_(), 200f);
            h.tick();
        }
        assertTrue(Corpses.isCorpse(victim), "the dead member lies as a corpse");
        assertEquals(victim, level.m_6815_(victim.m_19879_()));
    }

    /** One tick; whether a bolt of the archer's flies after it. */
    private static boolean tickShot(Main h, ServerLevel level, KenshiMobBase archer) {
        h.tick();
        for (Entity e : level.m_8583_()) if (e instanceof HandBoltEntity bolt && bolt.m_19749_() == archer) return true;
        return false;
    }

    public static List<KenshiMobBase> members(ServerLevel level, FactionId faction) {
        List<KenshiMobBase> out = new ArrayList<>();
        for (Entity e : level.m_8583_()) if (e instanceof KenshiMobBase m && m.getFactionId() == faction) out.add(m);
        return out;
    }
}
