/*
 * Carries the player's barber choice to the server. A negative hair value asks Barber to open the
 * service for the given barber id. Any value of zero or more is unpacked with Hair.unpack and
 * passed to Barber.buy.
 */
package com.alvidor.network;

import com.alvidor.appearance.Barber;
import com.alvidor.appearance.Hair;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * C2S: решение игрока у цирюльника. {@code hair} >= 0 - «Купить» (пакованная {@link Hair}),
 * отрицательное - открыть цирюльника.
 */
public final class BarberPacket {

    private final int barber;
    private final int hair;

    public BarberPacket(int barber, int hair) {
        this.barber = barber;
        this.hair = hair;
    }

    public static void encode(BarberPacket p, FriendlyByteBuf b) {
        b.m_130130_(p.barber);
        // hair goes out as a fixed four-byte int and is read back with readInt, so negative values
        // arrive unchanged.
        b.writeInt(p.hair);
    }

    public static BarberPacket decode(FriendlyByteBuf b) {
        return new BarberPacket(b.m_130242_(), b.readInt());
    }

    public static void handle(BarberPacket p, Supplier<NetworkEvent.Context> ctx) {
        // The sender is read before queueing and captured by the task; a null sender makes the
        // queued task do nothing.
        ServerPlayer sp = ctx.get().getSender();
        ctx.get().enqueueWork(() -> {
            if (sp == null) return;
            if (p.hair < 0) Barber.open(sp, p.barber);
            else Barber.buy(sp, p.barber, Hair.unpack(p.hair));
        });
        ctx.get().setPacketHandled(true);
    }
}
