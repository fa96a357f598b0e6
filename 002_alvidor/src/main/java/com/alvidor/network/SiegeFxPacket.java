/*
 * Carries one siege projectile effect from server to client. The constructor stores the fields,
 * encode writes them in a fixed order, decode reads them back in that same order, and handle
 * passes every field unchanged to SiegeFxClient.receive through KenshiPackets.onClient.
 */
package com.alvidor.network;

import com.alvidor.client.siege.SiegeFxClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * S-&gt;C: a siege projectile effect. {@code event} 0 is a launch (entity id, position, initial
 * velocity, gravity and drag of the shot), 1 an impact (id -1, zero motion). {@code kind} is the
 * projectile kind the client draws.
 */
public final class SiegeFxPacket {

    public final byte event;
    public final byte kind;
    public final int entityId;
    public final double x, y, z;
    /**
     * Velocity, gravity and drag are floats, while position is kept as doubles.
     */
    public final float vx, vy, vz;
    public final float gravity, drag;

    public SiegeFxPacket(byte event, byte kind, int entityId, double x, double y, double z,
                         float vx, float vy, float vz, float gravity, float drag) {
        this.event = event;
        this.kind = kind;
        this.entityId = entityId;
        this.x = x;
        this.y = y;
        this.z = z;
        this.vx = vx;
        this.vy = vy;
        this.vz = vz;
        this.gravity = gravity;
        this.drag = drag;
    }

    /**
     * Each packet is 50 bytes: 2 single bytes, a 4-byte id, 24 bytes of position and 20 bytes of
     * floats.
     */
    public static void encode(SiegeFxPacket pkt, FriendlyByteBuf buf) {
        buf.writeByte(pkt.event);
        buf.writeByte(pkt.kind);
        buf.writeInt(pkt.entityId);
        buf.writeDouble(pkt.x);
        buf.writeDouble(pkt.y);
        buf.writeDouble(pkt.z);
        buf.writeFloat(pkt.vx);
        buf.writeFloat(pkt.vy);
        buf.writeFloat(pkt.vz);
        buf.writeFloat(pkt.gravity);
        buf.writeFloat(pkt.drag);
    }

    /**
     * Argument order follows encode field for field. Reordering either side shifts every later
     * value.
     */
    public static SiegeFxPacket decode(FriendlyByteBuf buf) {
        return new SiegeFxPacket(buf.readByte(), buf.readByte(), buf.readInt(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readFloat(), buf.readFloat(), buf.readFloat(),
                buf.readFloat(), buf.readFloat());
    }

    public static void handle(SiegeFxPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        KenshiPackets.onClient(ctx, () -> SiegeFxClient.receive(pkt.event, pkt.kind, pkt.entityId,
                pkt.x, pkt.y, pkt.z, pkt.vx, pkt.vy, pkt.vz, pkt.gravity, pkt.drag));
    }
}
