package com.alvidor.network;

import com.alvidor.cosmetic.EmoteServer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** C-&gt;S: the player asks to play emote N (-1 is allowed); the server hands it to
 *  {@code EmoteServer}. */
public record EmoteRequestPacket(int emote) {

    public static void encode(EmoteRequestPacket p, FriendlyByteBuf b) {
        b.m_130130_(p.emote + 1); // +1: -1 is sent as a non-negative varInt
    }

    /**
     * This undoes the +1 from encode: wire 0 becomes -1, and emote 4 travels as 5.
     */
    public static EmoteRequestPacket decode(FriendlyByteBuf b) {
        return new EmoteRequestPacket(b.m_130242_() - 1);
    }

    /**
     * Without a sending player, the emote is ignored.
     */
    public static void handle(EmoteRequestPacket p, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp != null) EmoteServer.request(sp, p.emote());
        });
        ctx.get().setPacketHandled(true);
    }
}
