package com.alvidor.network;

import com.alvidor.client.DamageNumberRenderer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * S-&gt;C: a floating damage number or combat marker at a point in the world.
 *
 * <p>{@code amount} is the damage shown. Special values carry a marker instead:
 * NaN is a block, positive infinity a lock-pick failure, -1 a dodge, -2 a body
 * glance and -3 a head glance. {@code color} is the RGB of the text.</p>
 */
public final class DamageNumberPacket {

    public final double x, y, z;
    public final float amount;
    public final int color;

    public DamageNumberPacket(double x, double y, double z, float amount, int color) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.amount = amount;
        this.color = color;
    }

    public static void encode(DamageNumberPacket pkt, FriendlyByteBuf buf) {
        buf.writeDouble(pkt.x);
        buf.writeDouble(pkt.y);
        buf.writeDouble(pkt.z);
        buf.writeFloat(pkt.amount);
        buf.writeInt(pkt.color);
    }

    public static DamageNumberPacket decode(FriendlyByteBuf buf) {
        return new DamageNumberPacket(buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readFloat(), buf.readInt());
    }

    public static void handle(DamageNumberPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        KenshiPackets.onClient(ctx, () -> DamageNumberRenderer.add(pkt.x, pkt.y, pkt.z, pkt.amount, pkt.color));
    }
}
