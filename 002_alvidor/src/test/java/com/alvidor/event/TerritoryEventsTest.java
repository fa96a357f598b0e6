package com.alvidor.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.alvidor.TestHost;
import com.alvidor.block.KenshiBlocks;
import com.alvidor.network.KenshiPackets;
import com.alvidor.territory.ForeignGround;
import com.alvidor.territory.Territories;
import com.alvidor.territory.FixedStationRegistry;
import host.Main;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 52: on a beacon's land, through the Forge bus, a stranger's placed block is refused (the event is
 * cancelled, the block resent, the player told) while the owner's stands and his workbench is recorded as his station;
 * standing there, the stranger is flagged foreign on his player tick, told so by packet, and digs at a tenth.
 */
class TerritoryEventsTest {

    private static final List<Object> SENT = new ArrayList<>();
    private static final List<String> TOLD = new ArrayList<>();
    private static ServerLevel level;

    @BeforeAll
    static void start() throws Exception {
        Main h = TestHost.server(1);
        level = h.server().m_129783_();
    }

    @Test
    void strangerMayNotPlaceOnClaimedLandButTheOwnerMay() throws Exception {
        ServerPlayer owner = player(level), stranger = player(level);
        claim(owner, new BlockPos(300, 64, 300));
        SENT.clear();
        TOLD.clear();

        BlockPos wall = new BlockPos(304, 64, 303), bench = new BlockPos(305, 64, 303);
        BlockState planks = KenshiBlocks.DUSTWOOD_PLANKS.get().m_49966_();
        BlockState table = Blocks.f_50091_.m_49966_();
        level.m_46597_(wall, planks);
        level.m_46597_(bench, table);
        assertTrue(MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, wall, planks, stranger)));
        assertInstanceOf(ClientboundBlockUpdatePacket.class, SENT.get(0));
        assertEquals(List.of("alvidor.msg.territory.no_build"), TOLD);

        assertFalse(MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, bench, table, owner)));
        assertEquals(java.util.Set.of(bench), FixedStationRegistry.get(level).stationsOf(level, owner.m_20148_()));
        assertEquals(1, TOLD.size());
    }

    @Test
    void strangerDigsSlowlyOnForeignGround() throws Exception {
        ServerPlayer owner = player(level), stranger = player(level);
        claim(owner, new BlockPos(600, 64, 600));
        for (ServerPlayer p : List.of(owner, stranger)) {
            p.m_6034_(604.5, 64, 603.5);
            p.f_19797_ = 20 - p.m_19879_() % 20;
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, p));
        }
        assertEquals(1.0F, speed(owner), 1e-6);
        assertEquals(ForeignGround.SLOWDOWN, speed(stranger), 1e-6);

        SimpleChannel.Sent sent = KenshiPackets.CHANNEL.recent().stream()
                .filter(s -> s.message() instanceof ForeignGround.Packet).reduce((a, b) -> b).orElseThrow();
        assertSame(stranger, sent.target().value());
        Object back = KenshiPackets.CHANNEL.decode(KenshiPackets.CHANNEL.encode(sent.message()));
        assertTrue(KenshiPackets.CHANNEL.handle(back, new NetworkEvent.Context(NetworkDirection.PLAY_TO_CLIENT, null)));
        ClientLevel client = new ClientLevel() { @Override public boolean m_5776_() { return true; } };
        PlayerEvent.BreakSpeed predicted = new PlayerEvent.BreakSpeed(player(client), 1.0F);
        ForeignGround.onBreakSpeed(predicted); // the client's own limb rules need a client host
        assertEquals(ForeignGround.SLOWDOWN, predicted.getNewSpeed(), 1e-6);
    }

    private static void claim(ServerPlayer owner, BlockPos beacon) {
        level.m_46597_(beacon, KenshiBlocks.CITY_BEACON.get().m_49966_());
        assertEquals(Territories.BeaconResult.OK, Territories.tryActivateBeacon(level, owner.m_20148_(), beacon));
    }

    private static float speed(ServerPlayer p) {
        PlayerEvent.BreakSpeed e = new PlayerEvent.BreakSpeed(p, 1.0F);
        MinecraftForge.EVENT_BUS.post(e);
        return e.getNewSpeed();
    }

    private static ServerPlayer player(Level level) {
        UUID id = UUID.randomUUID();
        ServerPlayer p = new ServerPlayer(null) {
            @Override public UUID m_20148_() { return id; }
            @Override public Level m_9236_() { return level; }
            @Override public ItemStack m_6844_(EquipmentSlot slot) { return ItemStack.f_41583_; }
            @Override public ItemStack m_21205_() { return ItemStack.f_41583_; }
            @Override public void m_5661_(Component text, boolean overlay) { TOLD.add(text.getString()); }
        };
        p.f_8906_ = new ServerPlayerConnection() { @Override public void m_9829_(Object packet) { SENT.add(packet); } };
        p.f_36095_ = new AbstractContainerMenu();
        return p;
    }
}
