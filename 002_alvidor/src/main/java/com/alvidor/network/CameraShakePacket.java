package com.alvidor.network;

import com.alvidor.client.event.ClientCameraShake;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Camera shake, pushed to players close enough to feel it. The intensity has
 * already been scaled by distance server-side; the client just applies it.
 */
public final class CameraShakePacket {

    public final float intensity;

    public CameraShakePacket(final float intensity) {
        this.intensity = intensity;
    }

    public static void encode(final CameraShakePacket pkt, final FriendlyByteBuf buf) {
        buf.writeFloat(pkt.intensity);
    }

    public static CameraShakePacket decode(final FriendlyByteBuf buf) {
        return new CameraShakePacket(buf.readFloat());
    }

    public static void handle(final CameraShakePacket pkt, final Supplier<NetworkEvent.Context> ctx) {
        KenshiPackets.onClient(ctx, () -> ClientCameraShake.impulse(pkt.intensity));
    }

    /** Sends a shake to every player within {@code radius}, weakening with distance. */
    public static void sendAround(final ServerLevel level,
            final double x, final double y, final double z,
            final double radius, final float peak) {
        // Compares squared distances, so players out of range cost no square root.
        final double r2 = radius * radius;
        // Only players in this level are considered.
        for (final ServerPlayer sp : level.m_6907_()) {
            final double d2 = sp.m_20275_(x, y, z);
            if (d2 > r2) continue;
            // Linear falloff. With radius 10, a player 4 away gets 1 - 4/10 = 0.6 of the peak, and
            // one right on the edge gets 0.
            final float falloff = (float) (1.0 - Math.sqrt(d2) / radius);
            KenshiPackets.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> sp), new CameraShakePacket(peak * falloff));
        }
    }
}
