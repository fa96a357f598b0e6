package com.alvidor.item;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import com.alvidor.entity.SkeletonHead;
import com.alvidor.entity.SkeletonMk2Entity;
import host.Main;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** A skeleton egg with a chosen head, used in the air, does nothing; used on the ground, it spawns a skeleton with that head. */
class SkeletonHeadEggTest {

    @Test
    void theScreamerEggSpawnsAScreamer() throws Exception {
        Main h = TestHost.server(1);
        h.console(new BufferedReader(new StringReader("join Ana\nsetblock 3 63 3 minecraft:stone\n"
                + "give Ana alvidor:skeleton_mk2_screamer_spawn_egg\nuse Ana\nuse Ana 3 63 3\n")));
        var found = h.server().m_129783_().m_45976_(SkeletonMk2Entity.class, new AABB(0, 60, 0, 6, 70, 6));
        assertEquals(SkeletonHead.SCREAMER, found.get(0).skeletonHead());
    }
}
