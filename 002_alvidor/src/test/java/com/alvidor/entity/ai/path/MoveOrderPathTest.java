package com.alvidor.entity.ai.path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import com.alvidor.entity.KenshiGroundNavigation;
import com.alvidor.entity.KenshiMobBase;

import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.pathfinder.Path;

import org.junit.jupiter.api.Test;

/** Movement: a mob spawned by /ks on a floor laid with fill and told to move 24 blocks off gets its path from
 *  the mod's own path finder, around a wall in its way, and walks it to the goal. */
class MoveOrderPathTest {

    @Test
    void aMobToldToMoveGetsAPathAroundAWall() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        BlockPos at = h.join("Alice").m_20183_();
        BlockPos f = at.m_7918_(0, -1, 0);                              // a floor laid with fill, over several chunks
        assertEquals(61 * 61, h.run("fill " + (f.m_123341_() - 30) + " " + f.m_123342_() + " " + (f.m_123343_() - 30) + " " + (f.m_123341_() + 30)
                + " " + f.m_123342_() + " " + (f.m_123343_() + 30) + " minecraft:stone"));
        for (int z = -4; z <= 4; z++)                                   // a wall two high between the mob and its goal
            for (int y = 0; y <= 1; y++) level.m_7731_(at.m_7918_(3, y, z), Blocks.f_50069_.m_49966_(), 3);
        assertEquals(1, h.run("ks human"));
        KenshiMobBase mob = level.m_45976_(KenshiMobBase.class, null).get(0);
        mob.m_6034_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);

        BlockPos goal = at.m_7918_(24, 0, 0);                          // 24 blocks off, in another chunk
        KenshiGroundNavigation nav = (KenshiGroundNavigation) mob.m_21573_();
        nav.m_26519_(goal.m_123341_() + 0.5, goal.m_123342_(), goal.m_123343_() + 0.5, 1.0);
        for (int i = 0; i < 1000 && nav.m_26570_() == null; i++) {         // the search runs on a worker thread
            Thread.sleep(10);
            h.tick();
        }

        Path path = nav.m_26570_();
        assertNotNull(path, "a path is made");
        assertTrue(path.m_77403_(), "it reaches the goal");
        assertEquals(goal, path.m_77406_());
        assertInstanceOf(KNode.class, path.m_77395_(), "made by the mod's path finder");
        boolean around = false;
        for (int i = 0; i < path.m_77398_(); i++) {
            BlockPos p = path.m_77396_(i);
            assertTrue(p.m_123341_() != at.m_123341_() + 3 || Math.abs(p.m_123343_() - at.m_123343_()) > 4, "not through the wall: " + p);
            around |= Math.abs(p.m_123343_() - at.m_123343_()) > 4;
        }
        assertTrue(around, "it goes around the wall");
        h.tick();
        assertTrue(nav.m_26572_(), "the navigation is in progress");
        for (int i = 0; i < 400 && mob.m_20275_(goal.m_123341_() + 0.5, goal.m_123342_(), goal.m_123343_() + 0.5) > 4.0; i++) h.tick();
        assertTrue(mob.m_20275_(goal.m_123341_() + 0.5, goal.m_123342_(), goal.m_123343_() + 0.5) <= 4.0, "it walks the path: " + mob.m_20182_());
    }
}
