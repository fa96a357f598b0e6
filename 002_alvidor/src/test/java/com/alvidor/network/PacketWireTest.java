package com.alvidor.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;

/** Messages on alvidor:main: a message of each group goes through its own encoder
 *  and decoder and comes back the same, with nothing left over on the wire. */
class PacketWireTest {

    private static <T> T roundTrip(T msg, BiConsumer<T, FriendlyByteBuf> enc, Function<FriendlyByteBuf, T> dec) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        enc.accept(msg, buf);
        T back = dec.apply(buf);
        assertEquals(0, buf.readableBytes(), "decode left bytes unread");
        return back;
    }

    /** Squads, AI, combat: the stamina bar sync. */
    @Test
    void staminaSync() {
        StaminaSyncPacket back = roundTrip(new StaminaSyncPacket(12.5f, 40f),
                StaminaSyncPacket::encode, StaminaSyncPacket::decode);
        assertEquals(12.5f, back.current);
        assertEquals(40f, back.max);
    }

    /** Body: a player's knockout pose. */
    @Test
    void koState() {
        UUID id = UUID.randomUUID();
        PlayerKoStatePacket back = roundTrip(new PlayerKoStatePacket(id, PlayerKoStatePacket.STATE_PLAYING_DEAD),
                PlayerKoStatePacket::encode, PlayerKoStatePacket::decode);
        assertEquals(id, back.playerUUID());
        assertEquals(PlayerKoStatePacket.STATE_PLAYING_DEAD, back.state());
    }

    /** NPC dealings: surrendering carries nothing but itself. */
    @Test
    void surrender() {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        SurrenderPacket.encode(new SurrenderPacket(), buf);
        assertEquals(0, buf.readableBytes());
        assertEquals(SurrenderPacket.class, SurrenderPacket.decode(buf).getClass());
    }

    /** Land and production: the territory outline with its shops and named storages. */
    @Test
    void territoryOutline() {
        TerritoryOutlinePacket back = roundTrip(new TerritoryOutlinePacket(
                        List.of(new TerritoryOutlinePacket.P(10, -20, 64, 0xFF8800)),
                        List.of(new TerritoryOutlinePacket.Shop(1, 65, 2, 3)),
                        List.of(new TerritoryOutlinePacket.Storage(4, 66, 5, "ore"))),
                TerritoryOutlinePacket::encode, TerritoryOutlinePacket::decode);
        assertEquals(List.of(new TerritoryOutlinePacket.P(10, -20, 64, 0xFF8800)), back.points);
        assertEquals(List.of(new TerritoryOutlinePacket.Shop(1, 65, 2, 3)), back.shops);
        assertEquals(List.of(new TerritoryOutlinePacket.Storage(4, 66, 5, "ore")), back.storages);
    }

    /** Identity and fun: "no emote" (-1) ships as 0 and comes back as -1. */
    @Test
    void emoteState() {
        UUID id = UUID.randomUUID();
        EmoteStatePacket none = roundTrip(new EmoteStatePacket(id, -1), EmoteStatePacket::encode, EmoteStatePacket::decode);
        assertEquals(new EmoteStatePacket(id, -1), none);
        EmoteStatePacket wave = roundTrip(new EmoteStatePacket(id, 3), EmoteStatePacket::encode, EmoteStatePacket::decode);
        assertEquals(3, wave.emote());
    }

    /** Admin and diagnostics: the nav-graph debug lines. */
    @Test
    void navGraphDebug() {
        NavGraphDebugPacket back = roundTrip(new NavGraphDebugPacket(List.of(
                        new NavGraphDebugPacket.Line(new BlockPos(1, 2, 3), new BlockPos(-4, 70, 9), NavGraphDebugPacket.JUMP),
                        new NavGraphDebugPacket.Line(new BlockPos(0, 0, 0), new BlockPos(5, 5, 5), NavGraphDebugPacket.ROUTE))),
                NavGraphDebugPacket::encode, NavGraphDebugPacket::decode);
        assertEquals(2, back.lines.size());
        NavGraphDebugPacket.Line l = back.lines.get(0);
        assertEquals(-4, l.to().m_123341_());
        assertEquals(70, l.to().m_123342_());
        assertEquals(9, l.to().m_123343_());
        assertEquals(NavGraphDebugPacket.JUMP, l.kind());
        assertEquals(NavGraphDebugPacket.ROUTE, back.lines.get(1).kind());
    }

    /** Land and production: a city worker's status keeps a long custom name, cut to the
     *  32 characters the message carries, instead of failing to go out. */
    @Test
    void workStatusWithALongName() {
        UUID id = UUID.randomUUID();
        String name = "Beep the Exceptionally Diligent Ore Hauler";
        WorkStatusPacket back = roundTrip(new WorkStatusPacket(List.of(new WorkStatusPacket.Entry(id, name, (byte) 1, 3))),
                WorkStatusPacket::encode, WorkStatusPacket::decode);
        assertEquals(List.of(new WorkStatusPacket.Entry(id, name.substring(0, 32), (byte) 1, 3)), back.entries);
    }
}
