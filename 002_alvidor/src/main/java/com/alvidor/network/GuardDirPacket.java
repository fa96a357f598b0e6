/*
 * Tells the client which guard direction an entity holds. The public constructor stores an
 * AttackDir as its ordinal byte, or -1 when there is none. The client handler turns the byte back
 * into a direction with AttackDir.of and stores it in ClientGuards on the main thread.
 */
package com.alvidor.network;

import com.alvidor.client.ClientGuards;
import com.alvidor.combat.swing.AttackDir;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server→client: the guard direction of {@code entityId}. The client puts it
 * into {@code ClientGuards}.
 */
public final class GuardDirPacket {

    final int entityId;
    final byte dir;   // AttackDir.ordinal() or -1 → none

    public GuardDirPacket(int entityId, @Nullable AttackDir dir) {
        // Example: a null dir becomes byte -1, and the AttackDir with ordinal 2 becomes byte 2.
        this(entityId, (byte) (dir == null ? -1 : dir.ordinal()));
    }
    private GuardDirPacket(int entityId, byte dir) {
        this.entityId = entityId;
        this.dir = dir;
    }

    public static void encode(GuardDirPacket p, FriendlyByteBuf buf) {
        buf.m_130130_(p.entityId);
        buf.writeByte(p.dir);
    }

    public static GuardDirPacket decode(FriendlyByteBuf buf) {
        return new GuardDirPacket(buf.m_130242_(), buf.readByte());
    }

    public static void handle(GuardDirPacket p, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                ClientGuards.set(p.entityId, AttackDir.of(p.dir))));
        ctx.get().setPacketHandled(true);
    }
}
