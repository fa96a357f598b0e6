package com.alvidor.network;

import com.alvidor.client.appearance.BarberScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * S→C: открыть экран цирюльника. Сервер шлёт причёску ({@link #hair}), бесплатна ли
 * услуга ({@link #free}) и сумму в катах ({@link #kats}).
 */
public record BarberOpenPacket(int barber, int hair, boolean free, long kats) {

    public static void encode(BarberOpenPacket p, FriendlyByteBuf b) {
        b.m_130130_(p.barber);
        // A fixed four-byte int, read back with readInt, so any int value, including negative,
        // survives.
        b.writeInt(p.hair);
        b.writeBoolean(p.free);
        // kats is written with m_130103_ and read with m_130258_. The field order here must match
        // decode.
        b.m_130103_(p.kats);
    }

    public static BarberOpenPacket decode(FriendlyByteBuf b) {
        return new BarberOpenPacket(b.m_130242_(), b.readInt(), b.readBoolean(), b.m_130258_());
    }

    public static void handle(BarberOpenPacket p, Supplier<NetworkEvent.Context> ctx) {
        KenshiPackets.onClient(ctx, () -> BarberScreen.open(p));
    }
}
