/*
 * Shares one server host across the class and makes fresh players for each test. Each test has its
 * own beacon claim far from the other's. The first test posts block place events straight to the
 * Forge bus and checks the cancel result, the resent block, the stranger's message and the owner's
 * recorded station. The second moves both players onto the claim and measures break speed through
 * the bus. It then sends the foreign-ground packet through an encode, decode and handle round trip
 * before checking the client-side speed rule.
 */
package com.alvidor.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.alvidor.TestHost;
import com.mojang.authlib.GameProfile;
import com.alvidor.block.KenshiBlocks;
import com.alvidor.network.KenshiPackets;
import com.alvidor.territory.ForeignGround;
import com.alvidor.territory.Territories;
import com.alvidor.territory.FixedStationRegistry;
import host.Main;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * On a beacon's land, through the Forge bus, a stranger's placed block is refused (the event is
 * cancelled, the block resent, the player told) while the owner's stands and his workbench is recorded as his station;
 * standing there, the stranger is flagged foreign on his player ticks, told so by packet, and digs at a tenth.
 */
class TerritoryEventsTest {

    private static Main host;
    private static ServerLevel level;
    /**
     * Counts joins across all tests, so every player name on the shared host is unique.
     */
    private static int joined;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.server(1);
        level = host.server().m_129783_();
    }

    @Test
    void strangerMayNotPlaceOnClaimedLandButTheOwnerMay() throws Exception {
        ServerPlayer owner = player(), stranger = player();
        claim(owner, new BlockPos(300, 64, 300));
        // These counts are taken before the events so that later checks look only at packets and
        // messages that arrive after this point; the shared host may already have sent others.
        int sent = stranger.f_8906_.sent().size(), told = TestHost.said(stranger).size(), ownerTold = TestHost.said(owner).size();

        BlockPos wall = new BlockPos(304, 64, 303), bench = new BlockPos(305, 64, 303);
        BlockState planks = KenshiBlocks.DUSTWOOD_PLANKS.get().m_49966_();
        BlockState table = Blocks.f_50091_.m_49966_();
        // Both blocks are set in the level first, because posting a place event only reports a
        // placement and does not make one.
        level.m_46597_(wall, planks);
        level.m_46597_(bench, table);
        // post returns true when a handler cancelled the event, so true here means the stranger's
        // placement was refused.
        assertTrue(MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, wall, planks, stranger)));
        // The first packet after the earlier count must be the block update that resends the block
        // to the stranger.
        assertInstanceOf(ClientboundBlockUpdatePacket.class, stranger.f_8906_.sent().get(sent));
        List<String> said = TestHost.said(stranger);
        assertEquals(List.of("alvidor.msg.territory.no_build"), said.subList(told, said.size()));

        // False means the owner's placement stands. His bench then becomes his only station, and
        // he is told nothing.
        assertFalse(MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, bench, table, owner)));
        assertEquals(java.util.Set.of(bench), FixedStationRegistry.get(level).stationsOf(level, owner.m_20148_()));
        assertEquals(ownerTold, TestHost.said(owner).size());
    }

    @Test
    void strangerDigsSlowlyOnForeignGround() throws Exception {
        ServerPlayer owner = player(), stranger = player();
        // A beacon at 600 keeps this claim well away from the first test's claim at 300.
        claim(owner, new BlockPos(600, 64, 600));
        // Both players stand at offset 4, 3 from the beacon, inside the claim.
        for (ServerPlayer p : List.of(owner, stranger)) p.m_6034_(604.5, 64, 603.5);
        for (int i = 0; i < 20; i++) host.tick(); // the ground is looked at every 20 player ticks
        // The owner gets 1.0 back, which means no handler changed the starting speed; the
        // stranger's speed is cut to SLOWDOWN.
        assertEquals(1.0F, speed(owner), 1e-6);
        assertEquals(ForeignGround.SLOWDOWN, speed(stranger), 1e-6);

        assertTrue(KenshiPackets.CHANNEL.sentTo(owner).stream().noneMatch(m -> m instanceof ForeignGround.Packet));
        // The owner must never have been sent a foreign-ground packet. For the stranger, the last
        // one sent is taken.
        Object sent = KenshiPackets.CHANNEL.sentTo(stranger).stream()
                .filter(m -> m instanceof ForeignGround.Packet).reduce((a, b) -> b).orElseThrow();
        // Encoding, decoding and handling the packet as play-to-client checks that it survives the
        // round trip and that the channel accepts it.
        Object back = KenshiPackets.CHANNEL.decode(KenshiPackets.CHANNEL.encode(sent));
        assertTrue(KenshiPackets.CHANNEL.handle(back, new NetworkEvent.Context(NetworkDirection.PLAY_TO_CLIENT, null)));
        // The anonymous ClientLevel answers true from m_5776_. The player built on it is handed
        // straight to onBreakSpeed instead of going through the bus.
        ClientLevel client = new ClientLevel() { @Override public boolean m_5776_() { return true; } };
        PlayerEvent.BreakSpeed predicted = new PlayerEvent.BreakSpeed(new Player(client, new GameProfile(UUID.randomUUID(), "seen")) {}, 1.0F);
        ForeignGround.onBreakSpeed(predicted); // the client's own limb rules need a client host
        // Once the decoded packet has been handled, the client side applies the same SLOWDOWN the
        // server did.
        assertEquals(ForeignGround.SLOWDOWN, predicted.getNewSpeed(), 1e-6);
    }

    private static void claim(ServerPlayer owner, BlockPos beacon) {
        level.m_46597_(beacon, KenshiBlocks.CITY_BEACON.get().m_49966_());
        // tryActivateBeacon must return OK; otherwise the test stops here before any check that
        // needs the claim.
        assertEquals(Territories.BeaconResult.OK, Territories.tryActivateBeacon(level, owner.m_20148_(), beacon));
    }

    private static float speed(ServerPlayer p) {
        // Starting from a base of 1.0 makes the returned value the combined factor of all
        // handlers.
        PlayerEvent.BreakSpeed e = new PlayerEvent.BreakSpeed(p, 1.0F);
        MinecraftForge.EVENT_BUS.post(e);
        return e.getNewSpeed();
    }

    private static ServerPlayer player() {
        // The pre-increment yields player1, player2 and so on, so names never repeat across the
        // class's tests.
        return host.join("player" + ++joined);
    }
}
