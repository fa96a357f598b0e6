package com.alvidor.network;

import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** C2S: the client asks for map data; the server streams it back. The client
 *  supplies the {@code haveHash} it already caches so the server can compare it
 *  with the current data. */
public final class MapRequestPacket {

    public final int which;
    public final long haveHash;

    /**
     * Without a cached hash the request sends 0L as haveHash.
     */
    public MapRequestPacket(int which) { this(which, 0L); }

    public MapRequestPacket(int which, long haveHash) {
        this.which = which;
        this.haveHash = haveHash;
    }

    public static void encode(MapRequestPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.which);
        buf.writeLong(pkt.haveHash);
    }

    public static MapRequestPacket decode(FriendlyByteBuf buf) {
        return new MapRequestPacket(buf.m_130242_(), buf.readLong());
    }

    public static void handle(MapRequestPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp != null) {
                // which == 4 is answered with reputation, not a map stream.
                if (pkt.which == 4) {
                    // Live reputation -> push a fresh RepSyncPacket instead of the map stream.
                    FactionId[] all = FactionId.values();
                    // The array is indexed by FactionId ordinal, so the receiver must read it in
                    // the same enum order.
                    int[] reps = new int[all.length];
                    FactionManager mgr = FactionManager.get(sp.m_284548_());
                    for (int i = 0; i < all.length; i++) {
                        reps[i] = mgr.getPlayerReputation(sp.m_20148_(), all[i]);
                    }
                    KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), new RepSyncPacket(reps));
                } else {
                    // Every other which value, with the client's cached hash, is passed to
                    // MapStream.
                    MapStream.request(sp, pkt.which, pkt.haveHash);
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
