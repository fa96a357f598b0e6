/*
 * Carries Cat-Lon's awakened flag, phase ordinal and seized list from the server to clients.
 * sendTo and broadcast build the packet through of, which reads the level's SteelRingData and also
 * updates the server's look and the Empire's war flag. encode and decode must keep the same field
 * order. handle passes the values to the client on its main thread.
 */
package com.alvidor.steelring;

import com.alvidor.client.gui.SteelRingClient;
import com.alvidor.factions.FactionManager;
import com.alvidor.network.KenshiPackets;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Pushes Cat-Lon's state to clients.
 */
public final class SteelRingSyncPacket {

    public final boolean awakened;
    public final int phase;
    /**
     * Stored as given. of passes in a copy of the saved list.
     */
    public final List<String> seized;

    public SteelRingSyncPacket(boolean awakened, int phase, List<String> seized) {
        this.awakened = awakened;
        this.phase = phase;
        this.seized = seized;
    }

    /**
     * Field order is the wire format: flag, phase, count, then each string limited to 128
     * characters. decode reads them in that same order.
     */
    public static void encode(SteelRingSyncPacket p, FriendlyByteBuf buf) {
        buf.writeBoolean(p.awakened);
        buf.m_130130_(p.phase);
        buf.m_130130_(p.seized.size());
        for (String s : p.seized) {
            buf.m_130072_(s, 128);
        }
    }

    public static SteelRingSyncPacket decode(FriendlyByteBuf buf) {
        boolean awakened = buf.readBoolean();
        int phase = buf.m_130242_();
        // The count is capped at 512, which bounds both the list's initial size and the read loop.
        int n = Math.min(buf.m_130242_(), 512);
        List<String> seized = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            seized.add(buf.m_130136_(128));
        }
        return new SteelRingSyncPacket(awakened, phase, seized);
    }

    private static SteelRingSyncPacket of(ServerLevel level) {
        SteelRingData data = SteelRingData.get(level);
        // Building a packet also applies the look and the war flag on the server, so each send
        // keeps the server's state in step with what clients receive.
        SteelRingLook.apply(data.awakened);
        FactionManager.get(level).setEmpireAtWar(data.active());
        // A copy, so later changes to the saved data don't alter a packet that is already built.
        return new SteelRingSyncPacket(data.awakened, data.phase.ordinal(), new ArrayList<>(data.seized));
    }

    public static void sendTo(ServerPlayer sp) {
        if (sp.f_8906_ == null) {
            return;
        }
        // Sends to this one player only; broadcast sends the same snapshot to all players.
        KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), of(sp.m_284548_()));
    }

    public static void broadcast(ServerLevel level) {
        KenshiPackets.CHANNEL.send(PacketDistributor.ALL.noArg(), of(level));
    }

    public static void handle(SteelRingSyncPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The work is queued onto the main thread, and the call runs only on the client, so
        // SteelRingClient is never reached on a dedicated server.
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                        () -> () -> SteelRingClient.receive(msg.awakened, msg.phase, msg.seized)));
        ctx.get().setPacketHandled(true);
    }
}
