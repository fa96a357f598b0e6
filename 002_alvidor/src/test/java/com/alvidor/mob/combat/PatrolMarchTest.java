/*
 * Checks that two hostile patrols close in and fight on their own. Alice is moved 20 along x
 * between the two spawn commands, then 10 back along x and 30 along z. The server is then ticked
 * while the test tracks the least distance between any holy nation member and any bandit. The test
 * requires that the two came within 3 and that one side ended down.
 */
package com.alvidor.mob.combat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.alvidor.TestHost;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import host.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Two hostile patrols spawned 20 blocks apart walk to each other (their move controls move them) and fight until one side is down. */
class PatrolMarchTest {

    @Test
    void patrolsSpawnedTwentyApartWalkToEachOtherAndFightUntilOneSideIsDown() throws Exception {
        Main h = TestHost.server(1);
        ServerPlayer alice = h.join("Alice");
        h.op("Alice");
        ServerLevel level = h.server().m_129783_();
        TestHost.floor(level, alice.m_20183_(), 40);
        h.runAs("Alice", "kenshi spawn enemy patrol holy_nation");
        alice.m_6034_(alice.m_20185_() + 20, alice.m_20186_(), alice.m_20189_());
        h.runAs("Alice", "kenshi spawn enemy patrol dust_bandits");
        alice.m_6034_(alice.m_20185_() - 10, alice.m_20186_(), alice.m_20189_() + 30);
        // Both member lists are taken once, after both spawns, and are not refreshed while
        // ticking.
        List<KenshiMobBase> nation = PatrolBattleTest.members(level, FactionId.HOLY_NATION), bandits = PatrolBattleTest.members(level, FactionId.DUST_BANDITS);
        double closest = Double.MAX_VALUE;
        // The loop stops after 3000 ticks or as soon as either side is down.
        for (int i = 0; i < 3000 && !down(nation) && !down(bandits); i++) {
            h.tick();
            for (KenshiMobBase a : nation) for (KenshiMobBase b : bandits) closest = Math.min(closest, a.m_20270_(b));
        }
        assertTrue(closest < 3, "the patrols walked to each other");
        assertTrue(down(nation) || down(bandits), "one side is down");
    }

    private static boolean down(List<KenshiMobBase> side) {
        // allMatch is true on an empty list, so the isEmpty check keeps a side that never spawned
        // from counting as down.
        return !side.isEmpty() && side.stream().allMatch(m -> !m.m_6084_() || m.isKnockedOut());
    }
}
