/*
 * Carries a dodge-animation cue from the server to clients. encode writes the entity id as a
 * varInt, the kind as one byte and the direction as two floats, and decode reads them back in that
 * order. handle queues the work for the game thread and runs it only on the client, where it
 * resolves the id in the current client level and passes the entity to KenshiAnimEngine.playDodge.
 */
package com.alvidor.network;

import com.alvidor.client.anim.KenshiAnimEngine;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S-&gt;C: "play a dodge animation on this entity."
 *
 * <p>{@code kind} is {@link #ROLL} or {@link #PASSIVE}; {@code dx}/{@code dz} give the
 * dodge direction for the client clip.</p>
 */
public final class DodgeAnimPacket {

    public static final byte ROLL = 0;
    public static final byte PASSIVE = 1;

    final int entityId;
    final byte kind;
    final float dx, dz;

    public DodgeAnimPacket(int entityId, byte kind, float dx, float dz) {
        this.entityId = entityId;
        this.kind = kind;
        this.dx = dx;
        this.dz = dz;
    }

    public static void encode(DodgeAnimPacket p, FriendlyByteBuf buf) {
        buf.m_130130_(p.entityId);
        buf.writeByte(p.kind);
        buf.writeFloat(p.dx);
        buf.writeFloat(p.dz);
    }

    public static DodgeAnimPacket decode(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the reads follow the write order of encode.
        return new DodgeAnimPacket(buf.m_130242_(), buf.readByte(), buf.readFloat(), buf.readFloat());
    }

    public static void handle(DodgeAnimPacket p, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            // With no client level loaded, the cue is dropped.
            if (level == null) return;
            Entity entity = level.m_6815_(p.entityId);
            if (entity instanceof LivingEntity le) {
                // Any kind other than ROLL, PASSIVE included, plays as a non-roll dodge.
                KenshiAnimEngine.playDodge(le, p.kind == ROLL, p.dx, p.dz);
            }
        }));
        ctx.get().setPacketHandled(true);
    }
}
