/*
 * A client host lays farmland over z -4..20 with hemp at z 8..12. Ana is placed beyond the field
 * at z 16, where a squad of two spawns, and is then moved to z 4 so the followers must cross the
 * hemp. Ticking continues until all followers pass the check or 1200 rounds run out.
 */
package com.alvidor.production;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.alvidor.TestHost;
import com.alvidor.entity.KenshiMobBase;
import host.ClientHost;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The mod's crops are made without collision, so Ana's squad follows her through a field of hemp, not over it. */
class CropFieldSquadTest {

    @Test
    void aSquadFollowsAnaAcrossAFieldOfHemp() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        ServerPlayer sp = client.serverPlayer();
        TestHost.lines(client, buf, "/fill -8 -65 -4 8 -65 20 minecraft:farmland", "/fill -8 -64 8 8 -64 12 alvidor:hemp_crop",
                "/tp Player 0 -54 0", "join Ana", "op Ana", "tp Ana 0 -64 16", "as Ana kenshi spawn squad 2", "tp Ana 0 -64 4");
        // The squad list is taken once before ticking, and the final check requires exactly two.
        List<KenshiMobBase> squad = sp.m_284548_().m_45976_(KenshiMobBase.class, null);
        boolean reached = false;
        double highest = -64;
        for (int i = 0; i < 1200 && !reached; i++) {
            client.tick();
            Thread.sleep(50);                                               // a server's pace: their paths are searched on a worker thread
            reached = squad.stream().allMatch(m -> m.m_20189_() < 8);
            for (KenshiMobBase m : squad) if (m.m_20189_() > 8 && m.m_20189_() < 13) highest = Math.max(highest, m.m_20186_());
        }
        // The -63.99 bound allows only a hair above floor level, so stepping onto the crops fails;
        // the message lists every follower's position.
        assertTrue(squad.size() == 2 && reached && highest < -63.99, "followers at " + squad.stream().map(m -> m.m_20182_().toString()).toList() + ", highest in the field " + highest);
    }
}
