/*
 * Carries one player's hairstyle number from server to client, where handle passes it to
 * HairClient through KenshiPackets.onClient. encode writes the player id and then the number as a
 * fixed four-byte int, and decode reads them in that order.
 */
package com.alvidor.network;

import com.alvidor.client.appearance.HairClient;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: a player's hairstyle, handed to {@link HairClient}. */
public final class HairSyncPacket {

    private final UUID player;
    private final int hair;

    public HairSyncPacket(UUID player, int hair) {
        this.player = player;
        this.hair = hair;
    }

    public static void encode(HairSyncPacket p, FriendlyByteBuf b) {
        b.m_130077_(p.player);
        b.writeInt(p.hair);
    }

    public static HairSyncPacket decode(FriendlyByteBuf b) {
        return new HairSyncPacket(b.m_130259_(), b.readInt());
    }

    public static void handle(HairSyncPacket p, Supplier<NetworkEvent.Context> ctx) {
        KenshiPackets.onClient(ctx, () -> HairClient.set(p.player, p.hair));
    }
}
