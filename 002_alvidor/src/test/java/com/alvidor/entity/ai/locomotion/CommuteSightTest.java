package com.alvidor.entity.ai.locomotion;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.entity.lod.AiLodBudget;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Movement: an off-screen commute may only be skipped where no watcher is within 48 blocks of an end of the
 *  trip (here the test watch point, which counts as a player). */
class CommuteSightTest {

    @Test
    void aWatcherWithin48BlocksSeesTheTrip() {
        ServerLevel level = new ServerLevel(null, null);
        Vec3 end = new Vec3(100, 64, 100);
        try {
            assertFalse(Commute.seen(level, end), "no player and no watch point");
            AiLodBudget.testWatch = new Vec3(100 + 47.9, 64, 100);
            assertTrue(Commute.seen(level, end));
            AiLodBudget.testWatch = new Vec3(100, 64 + 48.1, 100);
            assertFalse(Commute.seen(level, end), "just out of sight");
        } finally {
            AiLodBudget.testWatch = null;
        }
    }
}
