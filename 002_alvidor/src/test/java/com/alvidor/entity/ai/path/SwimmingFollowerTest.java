package com.alvidor.entity.ai.path;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.alvidor.TestHost;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import host.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/**
 * In each of three tries, every follower of a squad of 3 that can swim reaches Ana beyond a channel 2
 * deep, beyond a pond 3 deep, and beyond a channel 2 deep whose far bank rises a block above the near one, with ticks
 * paced as a server's. A follower aims at its slot at its own height: below the far bank's top that is a block inside
 * the bank, which the navigation lifts onto it.
 */
class SwimmingFollowerTest {

    @Test
    void everySwimmerReachesAnaBeyondTheWater() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        h.console(new BufferedReader(new StringReader("join Ana\nop Ana\n")));
        ServerPlayer ana = h.server().m_6846_().m_11255_("Ana");
        UUID id = ana.m_20148_();
        PlayerSquadData squads = PlayerSquadData.get(level);
        String[][] scenes = {{"fill -12 -62 -2 12 -61 2 minecraft:water", "0 -60 10"},
                {"fill -3 -63 -3 3 -61 3 minecraft:water", "0 -60 9"},
                {"fill -12 -62 -2 12 -61 2 minecraft:water\nfill -12 -60 5 12 -60 16 minecraft:stone", "0 -59 10"}};
        for (String[] scene : scenes) {
            for (int t = 0; t < 3; t++) {
                h.console(new BufferedReader(new StringReader("fill -12 -64 -14 12 -61 16 minecraft:stone\n"
                        + "fill -12 -60 -14 12 -59 16 minecraft:air\n" + scene[0] + "\ntp Ana 0 -60 -9\n")));
                List<KenshiMobBase> squad;
                do {                                                        // a robot walks the bottom: such a squad is sent away
                    level.m_45976_(KenshiMobBase.class, null).forEach(KenshiMobBase::m_146870_);
                    for (Squad s : new ArrayList<>(squads.getSquads(id))) squads.removeSquad(id, s.getId());
                    h.runAs("Ana", "kenshi spawn squad 3");
                    squad = level.m_45976_(KenshiMobBase.class, null);
                } while (!squad.stream().allMatch(KenshiMobBase::canSwim));
                h.run("tp Ana " + scene[1]);
                boolean reached = false;
                for (int i = 0; i < 600 && !reached; i++) {
                    long start = System.nanoTime();
                    h.tick();
                    // a server's tick takes 50 ms; the followers' paths are searched on a worker thread meanwhile
                    Thread.sleep(Math.max(0, 50 - (System.nanoTime() - start) / 1_000_000));
                    reached = squad.stream().allMatch(m -> m.m_20096_()
                            && Math.hypot(m.m_20185_() - ana.m_20185_(), m.m_20189_() - ana.m_20189_()) < 6.0);
                }
                StringBuilder at = new StringBuilder();
                for (KenshiMobBase m : squad) at.append(m.m_20182_()).append(' ');
                assertTrue(squad.size() == 3 && reached, scene[0] + ", try " + t + ": followers at " + at);
            }
        }
    }
}
