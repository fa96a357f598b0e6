/*
 * Asks the server to fire the sender's crossbow; the packet has no payload, so encode writes
 * nothing and decode just makes a new instance.
 */
package com.alvidor.network;

import com.alvidor.item.crossbow.KenshiCrossbowItem;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** C2S 弩射击：服务端让存活的发送者开火。 */
public record CrossbowFirePacket() {
    public static void encode(CrossbowFirePacket p, FriendlyByteBuf buf) {}
    public static CrossbowFirePacket decode(FriendlyByteBuf buf) { return new CrossbowFirePacket(); }
    public static void handle(CrossbowFirePacket p, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sp = ctx.get().getSender();
        // The sender is read before queuing, and the shot happens on the server thread only if
        // that player exists and passes m_6084_.
        ctx.get().enqueueWork(() -> { if (sp != null && sp.m_6084_()) KenshiCrossbowItem.fire(sp); });
        ctx.get().setPacketHandled(true);
    }
}
