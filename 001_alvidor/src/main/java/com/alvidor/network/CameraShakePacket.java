/*
 * Carries a camera-shake strength from server to client. sendAround picks each player in the level
 * within the radius and sends them a packet whose strength falls off with distance. On the client,
 * handle passes that strength to ClientCameraShake.
 */
package com.alvidor.network;

import com.alvidor.client.event.ClientCameraShake;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server -> nearby clients: add one impulse to the camera-shake
 * channel (see {@link com.alvidor.client.event.ClientCameraShake}).
 */
public final class CameraShakePacket {

    public final float intensity;

    public CameraShakePacket(float intensity) { this.intensity = intensity; }

    public static void encode(CameraShakePacket p, FriendlyByteBuf buf) {
        buf.writeFloat(p.intensity);
    }

    public static CameraShakePacket decode(FriendlyByteBuf buf) {
        return new CameraShakePacket(buf.readFloat());
    }

    public static void handle(CameraShakePacket p, Supplier<NetworkEvent.Context> ctx) {
        // DistExecutor keeps the client-only call from running on a dedicated server.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientCameraShake.impulse(p.intensity)));
        ctx.get().setPacketHandled(true);
    }

    /** Sends an impulse to every player within {@code radius} of the point,
        scaled down linearly with distance. */
    public static void sendAround(ServerLevel level, double x, double y, double z,
                                  double radius, float peak) {
        // Comparing squared distances skips the square root for players out of range; the root is
        // taken only for those kept.
        double r2 = radius * radius;
        for (ServerPlayer sp : level.m_6907_()) {
            double d2 = sp.m_20275_(x, y, z);
            if (d2 > r2) continue;
            // Example: with radius 10, a player 4 blocks away gets 1 - 4/10 = 0.6, so a peak of
            // 2.0 arrives as 1.2. A player exactly at the radius gets 0.
            float falloff = (float) (1.0 - Math.sqrt(d2) / radius);
            KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                    new CameraShakePacket(peak * falloff));
        }
    }
}
