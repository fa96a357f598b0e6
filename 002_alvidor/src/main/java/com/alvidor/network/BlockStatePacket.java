/*
 * Carries the block key's state from the client to the server. The handler then raises the
 * sender's guard through CombatInput.guard with the decoded direction, or drops it through
 * CombatInput.lower.
 */
package com.alvidor.network;

import com.alvidor.combat.swing.AttackDir;
import com.alvidor.mob.combat.CombatInput;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sent when the block key changes state. Raising the guard carries the armed
 * direction; lowering it ignores the direction.
 */
public final class BlockStatePacket {

    public final boolean blocking;
    /** {@code AttackDir} ordinal, or -1 for no direction. */
    public final byte dir;

    /**
     * Stores the direction as its ordinal byte, or -1 when it is null. For example, a constant at
     * ordinal 2 is sent as 2.
     */
    public BlockStatePacket(final boolean blocking, @Nullable final AttackDir dir) {
        this(blocking, (byte) (dir == null ? -1 : dir.ordinal()));
    }

    /**
     * Takes the raw byte so that decode can rebuild the packet without turning it back into an
     * AttackDir first.
     */
    private BlockStatePacket(final boolean blocking, final byte dir) {
        this.blocking = blocking;
        this.dir = dir;
    }

    public static void encode(final BlockStatePacket pkt, final FriendlyByteBuf buf) {
        buf.writeBoolean(pkt.blocking);
        buf.writeByte(pkt.dir);
    }

    public static BlockStatePacket decode(final FriendlyByteBuf buf) {
        return new BlockStatePacket(buf.readBoolean(), buf.readByte());
    }

    public static void handle(final BlockStatePacket pkt, final Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            final ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            // The direction is resolved even when lowering, but only the guard path uses it.
            final AttackDir dir = AttackDir.of(pkt.dir);
            if (pkt.blocking) CombatInput.guard(sp, dir);
            else CombatInput.lower(sp);
        });
        ctx.get().setPacketHandled(true);
    }
}
