package com.alvidor.stealth;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import com.alvidor.entity.HumanEntity;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.factions.FactionId;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.StealthEyePacket;
import host.Main;

import java.io.BufferedReader;
import java.io.StringReader;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Stealth: a player sneaking under the open sky is seen from farther by day than by night; the eye
 *  she is sent names each nearby watcher's sight radius. */
class SneakLightTest {

    @Test
    void aWatcherSeesASneakingPlayerFartherByDay() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        ServerPlayer ana = h.join("Ana");
        HumanEntity npc = KenshiEntities.HUMAN.get().m_20615_(level);
        npc.m_6034_(12, ana.m_20186_(), 0);
        npc.setFactionId(FactionId.HOLY_NATION);
        level.m_7967_(npc);
        h.console(new BufferedReader(new StringReader("sneak Ana on")));
        int day = sight(h, ana, npc);
        level.m_8615_(18000); // midnight
        int night = sight(h, ana, npc);
        assertTrue(day > night && night > 0, "sight radius by day " + day + ", by night " + night);
    }

    /** The watcher's sight radius (tenths of a block) in the last eye the player is sent over the next ticks. */
    static int sight(Main h, ServerPlayer p, HumanEntity npc) {
        for (int i = 0; i < 8; i++) h.tick();
        StealthEyePacket eye = (StealthEyePacket) KenshiPackets.CHANNEL.sentTo(p).stream().filter(m -> m instanceof StealthEyePacket)
                .reduce((a, b) -> b).orElseThrow();
        return eye.threats.stream().filter(t -> t[0] == npc.m_19879_()).mapToInt(t -> t[1]).findFirst().orElse(-1);
    }
}
