/*
 * Client request to pay the fine owed to one law authority, named by a key of at most 48
 * characters. The server parses the key and ignores keys that parse to none. It pays through
 * LawPacket.pay and replies to the sender with a FeedbackPacket.
 */
package com.alvidor.network;

import com.alvidor.crime.LawAuthority;
import com.alvidor.polity.PolityRef;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class PayFinePacket {
    public final String authKey;

    public PayFinePacket(String authKey) { this.authKey = authKey; }

    public static void encode(PayFinePacket pkt, FriendlyByteBuf buf) {
        buf.m_130072_(pkt.authKey, 48);
    }

    public static PayFinePacket decode(FriendlyByteBuf buf) {
        return new PayFinePacket(buf.m_130136_(48));
    }

    public static void handle(PayFinePacket pkt,
                              Supplier<NetworkEvent.Context> ctx) {
        // The sender is read before queuing, so a packet without one is marked handled and nothing
        // is queued.
        ServerPlayer player = ctx.get().getSender();
        if (player == null) {
            ctx.get().setPacketHandled(true);
            return;
        }
        ctx.get().enqueueWork(() -> {
            LawAuthority law = LawAuthority.parse(pkt.authKey);
            if (law.isNone()) return;
            // pay returns null on success; otherwise its result is used as the translation key,
            // and the boolean given to reply is true only on success.
            String err = LawPacket.pay(player, PolityRef.of(law));
            FeedbackPacket.reply(player,
                    Component.m_237115_(err == null ? "alvidor.law.saved" : err),
                    err == null);
        });
        ctx.get().setPacketHandled(true);
    }
}
