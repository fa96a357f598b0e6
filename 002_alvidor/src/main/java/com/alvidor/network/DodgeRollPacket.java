/*
 * Carries the client's requested dodge direction to the server as two floats, read back in the
 * order they were written. handle runs on the game thread and calls DodgeRoll.request only when
 * there is a player sender and both components are finite.
 */
package com.alvidor.network;

import com.alvidor.combat.DodgeRoll;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * C-&gt;S: "I pressed the dodge key", with the requested direction. The server hands
 * it to {@link DodgeRoll}.
 */
public final class DodgeRollPacket {

    final float dx, dz;

    public DodgeRollPacket(float dx, float dz) {
        this.dx = dx;
        this.dz = dz;
    }

    public static void encode(DodgeRollPacket p, FriendlyByteBuf buf) {
        buf.writeFloat(p.dx);
        buf.writeFloat(p.dz);
    }

    public static DodgeRollPacket decode(FriendlyByteBuf buf) {
        return new DodgeRollPacket(buf.readFloat(), buf.readFloat());
    }

    public static void handle(DodgeRollPacket p, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            // NaN or infinite components drop the request, while finite values of any size are
            // passed on unchanged.
            if (!Float.isFinite(p.dx) || !Float.isFinite(p.dz)) return; // never trust a poisoned vector

            DodgeRoll.request(sp, p.dx, p.dz);
        });
        ctx.get().setPacketHandled(true);
    }
}
