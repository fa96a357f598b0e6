/*
 * Carries one rhythm beat from the server to the client. Decode rebuilds the record in the same
 * field order that encode writes. The handler queues PulseHud.onBeat on the main thread and runs
 * it only on the client side.
 */
package com.alvidor.network;

import com.alvidor.client.ui.hud.PulseHud;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Сервер → клиент: новый «бит» ритма, на который клиент отыгрывает локальное окно попадания. */
public record PulseBeatPacket(int id, int leadTicks, int windowMs) {

    /** Конец игры (id = -1). */
    public static PulseBeatPacket end() {
        return new PulseBeatPacket(-1, 0, 0);
    }

    public static void encode(PulseBeatPacket p, FriendlyByteBuf buf) {
        // The id is written shifted up by one, and decode subtracts one again, so the end marker
        // -1 from end() travels as 0 and comes back as -1.
        buf.m_130130_(p.id + 1);
        buf.m_130130_(p.leadTicks);
        buf.m_130130_(p.windowMs);
    }

    public static PulseBeatPacket decode(FriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so the three reads match the write
        // order: id, leadTicks, windowMs.
        return new PulseBeatPacket(buf.m_130242_() - 1, buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(PulseBeatPacket p, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                        () -> () -> PulseHud.onBeat(p.id, p.leadTicks, p.windowMs)));
        ctx.get().setPacketHandled(true);
    }
}
