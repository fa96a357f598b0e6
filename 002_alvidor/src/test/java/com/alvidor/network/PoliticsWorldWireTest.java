package com.alvidor.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;

import java.util.function.BiConsumer;
import java.util.function.Function;

import com.alvidor.TestHost;
import com.alvidor.factions.PlayerFactionData;

import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Politics and law, and world and war: a message of each group goes through its own
 *  encoder and decoder and comes back the same, with nothing left over on the wire. */
class PoliticsWorldWireTest {

    private static <T> T roundTrip(T msg, BiConsumer<T, FriendlyByteBuf> enc, Function<FriendlyByteBuf, T> dec) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        enc.accept(msg, buf);
        T back = dec.apply(buf);
        assertEquals(0, buf.readableBytes(), "decode left bytes unread");
        return back;
    }

    /** A lawbook request keeps its action, key and tag. */
    @Test
    void lawRequest() {
        CompoundTag data = new CompoundTag();
        data.m_128405_("id", 7);
        LawPacket.Request back = roundTrip(new LawPacket.Request(LawPacket.Action.DELETE, "polity:north", data),
                LawPacket.Request::encode, LawPacket.Request::decode);
        assertEquals(LawPacket.Action.DELETE, back.action());
        assertEquals("polity:north", back.key());
        assertEquals(7, back.data().m_128451_("id"));
    }

    /** A siege engine nudge. */
    @Test
    void siegeTension() {
        SiegeTensionPacket back = roundTrip(new SiegeTensionPacket(new BlockPos(-3, 70, 12), -1),
                SiegeTensionPacket::encode, SiegeTensionPacket::decode);
        assertEquals(new BlockPos(-3, 70, 12), back.station);
        assertEquals(-1, back.dir);
    }

    /** The waypoint marker sync. */
    @Test
    void waypointSync() {
        WaypointSyncPacket back = roundTrip(new WaypointSyncPacket(true, 120.5, -44.25),
                WaypointSyncPacket::encode, WaypointSyncPacket::decode);
        assertEquals(true, back.set);
        assertEquals(120.5, back.x);
        assertEquals(-44.25, back.z);
    }

    private static long feedbackTo(ServerPlayer p) {
        return KenshiPackets.CHANNEL.sentTo(p).stream().filter(m -> m instanceof FeedbackPacket).count();
    }

    /** An accept of a faction invite, sent with no invite pending, joins nothing and tells
     *  no one of a join; a real one joins and tells both. */
    @Test
    void anAcceptWithNoInviteJoinsNothingAndTellsNoOne() throws Exception {
        Main h = TestHost.server(1);
        ServerPlayer ann = h.join("Ann");
        ServerPlayer bob = h.join("Bob");
        PlayerFactionData pf = PlayerFactionData.get(bob.m_284548_());
        long annBefore = feedbackTo(ann), bobBefore = feedbackTo(bob);

        TestHost.send(bob, new FactionInviteRespondPacket(ann.m_20148_(), true));
        assertNull(pf.parentOf(bob.m_20148_()));
        assertEquals(annBefore, feedbackTo(ann), "the leader was told of a join that did not happen");
        assertEquals(bobBefore, feedbackTo(bob), "the player was told he joined");

        assertEquals(PlayerFactionData.InviteResult.OK, pf.invite(ann.m_20148_(), bob.m_20148_()));
        TestHost.send(bob, new FactionInviteRespondPacket(ann.m_20148_(), true));
        assertEquals(ann.m_20148_(), pf.parentOf(bob.m_20148_()));
        assertTrue(feedbackTo(ann) > annBefore && feedbackTo(bob) > bobBefore);
    }
}
