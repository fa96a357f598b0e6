/*
 * Enlists a human standing two blocks from its leader on a built floor, lets it settle, teleports
 * the leader away and ticks until the recruit is within six blocks of him.
 */
package com.alvidor.squad;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import com.alvidor.entity.HumanEntity;
import com.alvidor.entity.KenshiEntities;
import host.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** An enlisted squad member walks after its leader when the leader walks away (tp). */
class SquadWalkTest {

    @Test
    void theSquadFollowsItsLeaderWhoWalksAway() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        ServerPlayer leader = h.join("leader");
        TestHost.floor(level, leader.m_20183_(), 40);
        HumanEntity recruit = KenshiEntities.HUMAN.get().m_20615_(level);
        recruit.m_6034_(leader.m_20185_() + 2, leader.m_20186_(), leader.m_20189_());
        level.m_7967_(recruit);
        assertNotNull(SquadEnlist.enlistSortie(leader, recruit));
        // Twenty ticks pass with the leader standing still, so the later teleport is the only
        // thing that moves him.
        for (int i = 0; i < 20; i++) h.tick();

        h.run("tp leader " + (leader.m_146903_() + 25) + " " + leader.m_146904_() + " " + (leader.m_146907_() + 5));   // the leader walks away
        // At most 1200 ticks; the loop stops early once the distance drops to six or less.
        for (int i = 0; i < 1200 && recruit.m_20270_(leader) > 6; i++) h.tick();
        assertTrue(recruit.m_20270_(leader) <= 6, "the recruit followed: " + recruit.m_20270_(leader));
    }
}
