/*
 * Tells clients that a player's halo override changed. The record is written as player UUID, halo
 * id and clear flag. On the client the id is resolved with Halo.byId and passed to HaloState
 * together with the clear flag.
 */
package com.alvidor.network;

import com.alvidor.client.HaloState;
import com.alvidor.cosmetic.Halo;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S2C: {@code player}'s halo override is now {@code halo}
 *  (or removed when {@code clear}). */
public record HaloOverridePacket(UUID player, int halo, boolean clear) {

    public static void encode(HaloOverridePacket pkt, FriendlyByteBuf buf) {
        buf.m_130077_(pkt.player);
        buf.m_130130_(pkt.halo);
        buf.writeBoolean(pkt.clear);
    }

    public static HaloOverridePacket decode(FriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so they are read in the order encode
        // writes them: UUID, halo id, clear flag.
        return new HaloOverridePacket(buf.m_130259_(), buf.m_130242_(), buf.readBoolean());
    }

    public static void handle(HaloOverridePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                HaloState.accept(pkt.player, Halo.byId(pkt.halo), pkt.clear)));
        ctx.get().setPacketHandled(true);
    }
}
