/*
 * Sends where a harpoon or bolt lodged in an entity, from server to client. encode and decode keep
 * one field order, and handle hands every field to StuckHarpoons.add through
 * KenshiPackets.onClient.
 */
package com.alvidor.network;

import com.alvidor.client.render.StuckHarpoons;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * S-&gt;C: a harpoon ({@code what} 0) or bolt (1) has lodged in an entity. The offset is from the
 * target's position to the point of entry, the direction is the flight direction.
 */
public final class StuckHarpoonPacket {

    public final int entityId;
    public final byte what;
    public final float ox, oy, oz;
    public final float dx, dy, dz;

    public StuckHarpoonPacket(int entityId, byte what, float ox, float oy, float oz,
                              float dx, float dy, float dz) {
        this.entityId = entityId;
        this.what = what;
        this.ox = ox;
        this.oy = oy;
        this.oz = oz;
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    public static void encode(StuckHarpoonPacket pkt, FriendlyByteBuf buf) {
        // The id is written with m_130130_ and read back with m_130242_, so these two calls must
        // stay paired.
        buf.m_130130_(pkt.entityId);
        buf.writeByte(pkt.what);
        buf.writeFloat(pkt.ox);
        buf.writeFloat(pkt.oy);
        buf.writeFloat(pkt.oz);
        buf.writeFloat(pkt.dx);
        buf.writeFloat(pkt.dy);
        buf.writeFloat(pkt.dz);
    }

    /**
     * Reads in encode's order: the id, the kind byte, then the three offset floats and the three
     * direction floats.
     */
    public static StuckHarpoonPacket decode(FriendlyByteBuf buf) {
        return new StuckHarpoonPacket(buf.m_130242_(), buf.readByte(),
                buf.readFloat(), buf.readFloat(), buf.readFloat(),
                buf.readFloat(), buf.readFloat(), buf.readFloat());
    }

    public static void handle(StuckHarpoonPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        KenshiPackets.onClient(ctx, () -> StuckHarpoons.add(pkt.entityId, pkt.what,
                pkt.ox, pkt.oy, pkt.oz, pkt.dx, pkt.dy, pkt.dz));
    }
}
