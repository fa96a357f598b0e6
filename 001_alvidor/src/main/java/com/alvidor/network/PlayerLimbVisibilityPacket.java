package com.alvidor.network;

import com.alvidor.client.ClientLimbVisibilityTracker;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S→C: a player's current amputation/prosthetic state as bit flags, handed to
 * {@link ClientLimbVisibilityTracker} on the client.
 *
 * Wire format (total 17 bytes):
 *   [16 bytes]  player UUID (two longs, MSB first)
 *   [ 1 byte ]  flags  (bits per the BIT_* constants below)
 */
public record PlayerLimbVisibilityPacket(
        UUID playerUUID,
        byte flags
) {
    // Bit indices into the flags byte.
    public static final int BIT_RIGHT_ARM_AMP  = 0;
    public static final int BIT_LEFT_ARM_AMP   = 1;
    public static final int BIT_RIGHT_LEG_AMP  = 2;
    public static final int BIT_LEFT_LEG_AMP   = 3;
    public static final int BIT_RIGHT_ARM_PRO  = 4;
    public static final int BIT_LEFT_ARM_PRO   = 5;
    public static final int BIT_RIGHT_LEG_PRO  = 6;
    /**
     * Bit 7 is the sign bit of the byte. With only this bit set, flags equals -128, so treat flags
     * as unsigned before comparing or shifting it.
     */
    public static final int BIT_LEFT_LEG_PRO   = 7;

    public static void encode(PlayerLimbVisibilityPacket pkt, FriendlyByteBuf buf) {
        // The UUID comes first and the flags byte second. Decode reads them in the same order.
        buf.m_130077_(pkt.playerUUID);
        buf.writeByte(pkt.flags);
    }

    public static PlayerLimbVisibilityPacket decode(FriendlyByteBuf buf) {
        return new PlayerLimbVisibilityPacket(buf.m_130259_(), buf.readByte());
    }

    public static void handle(PlayerLimbVisibilityPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // The flags are handed over unchanged, so the client tracker must read the bits by the
        // BIT_* indices above.
        ctx.get().enqueueWork(() ->
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientLimbVisibilityTracker.apply(pkt.playerUUID, pkt.flags)));
        ctx.get().setPacketHandled(true);
    }
}
