package com.alvidor.entity.ai.path;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.List;

import com.alvidor.TestHost;
import com.alvidor.entity.KenshiMobBase;
import host.Main;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

/**
 * Both of Ana's followers find their way across a channel of water 3 deep and out through a gap in a
 * wall on its far bank, and stand behind the wall.
 */
class WaterChannelTest {

    @Test
    void bothFollowersCrossADeepChannel() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        h.console(new BufferedReader(new StringReader("join Ana\nop Ana\nfill -12 -64 -12 12 -61 12 minecraft:stone\n"
                + "fill -12 -63 -2 12 -61 2 minecraft:water\nfill -12 -60 3 12 -59 3 minecraft:stone\n"
                + "fill -4 -60 3 -3 -59 3 minecraft:air\ntp Ana 0 -60 -8\n")));
        List<KenshiMobBase> squad;
        do {                                                                // a skeleton cannot swim: such a squad is sent away
            level.m_45976_(KenshiMobBase.class, null).forEach(KenshiMobBase::m_146870_);
            h.runAs("Ana", "kenshi spawn squad 2");
            squad = level.m_45976_(KenshiMobBase.class, null);
        } while (!squad.stream().allMatch(KenshiMobBase::canSwim));
        h.run("tp Ana 0 -60 10");
        boolean across = false;
        for (int i = 0; i < 800 && !across; i++) {
            h.tick();
            Thread.sleep(2);                                                // their paths are searched on a worker thread
            across = squad.stream().allMatch(m -> m.m_20189_() > 4.0 && m.m_20096_());
        }
        StringBuilder at = new StringBuilder();
        for (KenshiMobBase m : squad) at.append(m.m_20182_()).append(' ');
        assertTrue(squad.size() == 2 && across, "followers at " + at);
    }
}
