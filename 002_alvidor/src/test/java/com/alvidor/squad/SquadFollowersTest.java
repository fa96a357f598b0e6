/*
 * Enlists a fresh human into a sortie squad and pulls its SquadFollowGoal out of the goal
 * selector, then checks the goal's start test in three states: a plain follow order, a set target,
 * and a HOLD movement mode.
 */
package com.alvidor.squad;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;


import com.alvidor.TestHost;
import com.alvidor.entity.HumanEntity;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.ai.SquadFollowGoal;
import host.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;

import org.junit.jupiter.api.Test;

/** An enlisted recruit gets its squad follow goal, which follows the owner only while the order says follow and no fight holds it. */
class SquadFollowersTest {

    @Test
    void anEnlistedRecruitFollowsItsOwnerOnAFollowOrder() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        ServerPlayer owner = h.join("owner");
        HumanEntity recruit = KenshiEntities.HUMAN.get().m_20615_(level);
        // The foe is never added to the level; it only serves as a target value.
        HumanEntity foe = KenshiEntities.HUMAN.get().m_20615_(level);
        level.m_7967_(recruit);

        Squad squad = SquadEnlist.enlistSortie(owner, recruit);
        assertNotNull(squad);
        // orElseThrow fails the test if enlisting did not install the follow goal.
        Goal follow = recruit.f_21345_.m_148105_().stream().map(WrappedGoal::m_26015_)
                .filter(g -> g instanceof SquadFollowGoal).findFirst().orElseThrow();
        assertTrue(follow.m_8036_(), "a sortie squad on a follow order follows its owner");

        recruit.m_6710_(foe);
        assertFalse(follow.m_8036_(), "a live target holds the follower for the fight");
        // Clearing the target first makes the last check depend on the movement order alone.
        recruit.m_6710_(null);
        squad.getOrder().setMovementMode(SquadOrder.MovementMode.HOLD);
        assertFalse(follow.m_8036_(), "another movement order stops the following");
    }
}
