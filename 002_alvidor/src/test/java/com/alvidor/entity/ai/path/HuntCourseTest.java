package com.alvidor.entity.ai.path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import com.alvidor.entity.KenshiMobBase;

import host.Main;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

/**
 * Movement: the hunters of an op's hunt course (on ground laid with fill behind it) chase the player, who
 * watches from above the corridor past its first wall, three blocks high: a sapper among them climbs it on the
 * supports it builds, jumping onto each, and a hunter gets past the wall. Which hunters are sappers, and whether the
 * crowd at the wall leaves room for a support, is down to chance: then the field is cleared and the course run again.
 */
class HuntCourseTest {

    @Test
    void theHuntersPassTheCoursesFirstWall() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        h.join("Ana");
        h.op("Ana");
        assertEquals(25 * 12, h.run("fill -12 -65 -12 12 -65 -1 minecraft:stone"));
        boolean passed = false;
        for (int run = 0; run < 5 && !passed; run++) {
            if (run > 0) h.run("kc");
            h.run("tp Ana 0 -64 0");                                    // the course runs south from her, the hunters 8 blocks behind
            assertEquals(1, h.runAs("Ana", "kenshi debug hunt"));
            h.run("tp Ana 0 -59 8");
            for (int i = 0; i < 1200 && !(passed = pastTheWall(level)); i++) {
                h.tick();
                Thread.sleep(2);                                        // the paths and plans are searched on worker threads
            }
        }
        assertTrue(passed, "a hunter got past the first wall");
    }

    /** A hunter in the corridor (x -1..1) beyond the wall (z 4 and 5). */
    private static boolean pastTheWall(ServerLevel level) {
        return level.m_45976_(KenshiMobBase.class, null).stream().anyMatch(m -> m.m_20189_() > 6 && m.m_20185_() >= -1 && m.m_20185_() < 2);
    }
}
