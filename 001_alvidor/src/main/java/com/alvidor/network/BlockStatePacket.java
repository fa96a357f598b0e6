/*
 * Forwards a client's block-key state to the server's blocking logic: true starts blocking and
 * false ends it, both for the sending player on the server thread.
 */
package com.alvidor.network;

import com.alvidor.combat.swing.BlockDefence;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client -> Server: start or stop blocking. */
public final class BlockStatePacket {

    public final boolean blocking;

    public BlockStatePacket(boolean blocking) { this.blocking = blocking; }

    public static void encode(BlockStatePacket pkt, FriendlyByteBuf buf) {
        buf.writeBoolean(pkt.blocking);
    }

    public static BlockStatePacket decode(FriendlyByteBuf buf) {
        return new BlockStatePacket(buf.readBoolean());
    }

    public static void handle(BlockStatePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            // The flag alone picks the call, and nothing here checks that a start follows an end,
            // so repeated starts reach BlockDefence as sent.
            if (pkt.blocking) BlockDefence.onBlockStart(sp);
            else              BlockDefence.onBlockEnd(sp);
        });
        ctx.get().setPacketHandled(true);
    }
}
