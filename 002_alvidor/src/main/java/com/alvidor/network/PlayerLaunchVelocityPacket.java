package com.alvidor.network;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/**
 * S-&gt;C: a siege engine has flung this player. The client moves its own player, so the
 * launch velocity the server set is applied to the local player as well.
 */
public final class PlayerLaunchVelocityPacket {

    public final double vx, vy, vz;

    public PlayerLaunchVelocityPacket(double vx, double vy, double vz) {
        this.vx = vx;
        this.vy = vy;
        this.vz = vz;
    }

    public static void encode(PlayerLaunchVelocityPacket pkt, FriendlyByteBuf buf) {
        buf.writeDouble(pkt.vx);
        buf.writeDouble(pkt.vy);
        buf.writeDouble(pkt.vz);
    }

    public static PlayerLaunchVelocityPacket decode(FriendlyByteBuf buf) {
        return new PlayerLaunchVelocityPacket(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    public static void handle(PlayerLaunchVelocityPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        KenshiPackets.onClient(ctx, () -> {
            LocalPlayer p = Minecraft.m_91087_().f_91074_;
            if (p == null) return;
            // Same as on the server: set the motion, clear the fall distance and leave the
            // ground, so the fling is neither cancelled nor punished on landing.
            p.m_20256_(new Vec3(pkt.vx, pkt.vy, pkt.vz));
            p.f_19789_ = 0f;
            p.m_6853_(false);
        });
    }
}
