/*
 * Lets the client change its PvP status or just read it. The action byte selects goPvp, goPeace or
 * no change. A non-null Component returned by those calls is treated as a refusal and sent back as
 * feedback. The current status is pushed to the player afterwards in every case.
 */
package com.alvidor.network;

import com.alvidor.pvp.PvpStatus;
import com.alvidor.pvp.PvpSync;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Клиент → сервер: действие над PvP-статусом. */
public record PvpActionPacket(int action) {

    /** Запросить текущий статус без изменений. */
    public static final int REQUEST = 0;
    public static final int GO_PVP = 1;
    public static final int GO_PEACE = 2;

    public static void encode(PvpActionPacket p, FriendlyByteBuf b) {
        // Only a single byte is written, and readByte returns it signed, so the defined codes 0, 1
        // and 2 arrive unchanged.
        b.writeByte(p.action);
    }

    public static PvpActionPacket decode(FriendlyByteBuf b) {
        return new PvpActionPacket(b.readByte());
    }

    public static void handle(PvpActionPacket p, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            Component refused = switch (p.action) {
                case GO_PVP -> PvpStatus.goPvp(sp);
                case GO_PEACE -> PvpStatus.goPeace(sp);
                // Any undefined action code also lands here and behaves like REQUEST.
                default -> null; // REQUEST — ничего не меняем
            };
            if (refused != null) FeedbackPacket.reply(sp, refused, false);
            // Sending here means the client gets the real status whether the change succeeded, was
            // refused or was never asked for.
            PvpSync.sendTo(sp, null); // ответ шлётся в любом случае
        });
        ctx.get().setPacketHandled(true);
    }
}
