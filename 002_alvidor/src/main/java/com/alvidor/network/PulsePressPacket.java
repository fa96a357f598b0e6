/*
 * Reports one rhythm-game press from the client to the server. The handler passes the beat id and
 * the client-computed offset to PulseGame.onPress on the main thread, together with the sending
 * player.
 */
package com.alvidor.network;

import com.alvidor.combat.player.PulseGame;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Клиент → сервер: нажатие в ритм-игре. offsetMs — смещение нажатия, посчитанное клиентом. */
public record PulsePressPacket(int id, int offsetMs) {

    public static void encode(PulsePressPacket p, FriendlyByteBuf buf) {
        // This uses the same one-step id shift as the beat packet, so an id of -1 is sent as 0;
        // decode undoes the shift.
        buf.m_130130_(p.id + 1);
        buf.m_130130_(p.offsetMs);
    }

    public static PulsePressPacket decode(FriendlyByteBuf buf) {
        return new PulsePressPacket(buf.m_130242_() - 1, buf.m_130242_());
    }

    public static void handle(PulsePressPacket p, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            // A packet with no sender player is dropped without effect.
            if (sp != null) PulseGame.onPress(sp, p.id, p.offsetMs);
        });
        ctx.get().setPacketHandled(true);
    }
}
