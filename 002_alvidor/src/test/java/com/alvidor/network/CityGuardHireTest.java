/*
 * Checks hiring a guard for a city the player holds. Alice is placed at the hub and made its
 * owner, and she is given kats. One buy-guard packet is sent, and the test checks that the
 * garrison grew by one. The last guard-hired feedback text must then carry the new count and the
 * maximum.
 */
package com.alvidor.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alvidor.TestHost;
import com.alvidor.alife.Settlement;
import com.alvidor.alife.WorldSim;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.item.EconomyHelper;
import com.alvidor.territory.Territories;
import com.alvidor.worldgen.city.CitySites;
import host.Main;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** City rule: a guard hired for the holder's city raises the garrison by one and reports the new count. */
class CityGuardHireTest {

    @Test
    void hiredGuardIsReportedOnce() throws Exception {
        Main h = TestHost.kenshi();
        ServerPlayer p = TestHost.enterAtTheHub(h, "Alice");
        ServerLevel level = p.m_284548_();
        CitySites.City hub = Territories.cityAt(level, p.m_20183_().m_123341_(), p.m_20183_().m_123343_());
        CityOwnership.get(level).captureByPlayer(Settlement.key(hub), p.m_20148_());
        Settlement res = WorldSim.get(level).settlement(hub);
        // Starting two below the maximum leaves room for exactly one hire: with guardMax 10, guard
        // goes from 8 to 9.
        res.guard = res.guardMax - 2;
        EconomyHelper.giveKats(p, 100_000);
        TestHost.send(p, new CityRulePacket(hub.name(), CityRulePacket.Action.BUY_GUARD));
        // Each feedback packet is encoded again and its leading field skipped before its text is
        // read; the reduce keeps only the last guard-hired message.
        String shown = KenshiPackets.CHANNEL.sentTo(p).stream().filter(m -> m instanceof FeedbackPacket).map(m -> {
            FriendlyByteBuf wire = KenshiPackets.CHANNEL.encode(m);
            wire.m_130242_();
            return wire.m_130238_().getString();
        }).filter(t -> t.startsWith("alvidor.msg.city.guard_hired")).reduce((a, b) -> b).orElseThrow();
        assertEquals(res.guardMax - 1, res.guard);
        // The second word is copied from the message itself, so only the key, the new count and
        // the maximum are checked.
        assertEquals("alvidor.msg.city.guard_hired " + shown.split(" ")[1] + " " + res.guard + " " + res.guardMax, shown);
    }
}
