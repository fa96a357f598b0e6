package com.alvidor.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import com.alvidor.combat.FriendlyFactions;
import com.alvidor.factions.FactionId;

import java.util.List;
import java.util.Set;

import host.Main;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import org.junit.jupiter.api.Test;

/** Politics: a friendly-faction request from a client goes over the wire to the server
 *  handler; a name that is not an exact faction id is dropped without a reply, a real one is stored
 *  and answered with the full state, and an own-squad toggle is answered too. */
class FriendlyFactionPacketTest {

    /** Puts the message on the channel's wire and lets the server handle what arrives, from {@code p}. */
    private static List<Object> sendFrom(ServerPlayer p, FriendlyFactionPacket msg) {
        int before = KenshiPackets.CHANNEL.sentTo(p).size();
        FriendlyByteBuf wire = KenshiPackets.CHANNEL.encode(msg);
        Object back = KenshiPackets.CHANNEL.decode(wire);
        assertEquals(0, wire.readableBytes());
        assertTrue(KenshiPackets.CHANNEL.handle(back, new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, p)));
        List<Object> sent = KenshiPackets.CHANNEL.sentTo(p);
        return sent.subList(before, sent.size());
    }

    @Test
    void garbageNameIsDroppedRealOneAnswered() throws Exception {
        Main h = TestHost.server(1);
        ServerPlayer p = h.join("Ann");

        assertEquals(List.of(), sendFrom(p, FriendlyFactionPacket.toggleOwn("holy_nation", true)));
        assertEquals(List.of(), sendFrom(p, FriendlyFactionPacket.toggleOwn("", true)));
        assertEquals(Set.of(), FriendlyFactions.of(p));

        List<Object> reply = sendFrom(p, FriendlyFactionPacket.toggle(FactionId.HOLY_NATION, true));
        assertEquals(1, reply.size());
        FriendlyFactionPacket state = (FriendlyFactionPacket) reply.get(0);
        assertEquals(List.of("HOLY_NATION"), state.all);
        assertFalse(state.hitOwnSquad);
        assertEquals(Set.of(FactionId.HOLY_NATION), FriendlyFactions.of(p));

        reply = sendFrom(p, FriendlyFactionPacket.toggleOwn(FriendlyFactionPacket.OWN_SQUAD, true));
        assertTrue(((FriendlyFactionPacket) reply.get(0)).hitOwnSquad);
        assertEquals(List.of("HOLY_NATION"), ((FriendlyFactionPacket) reply.get(0)).all);
    }
}
