/*
 * Server-to-client switch that turns forced pain vision on or off on the client through
 * PainVisionEffect.setForce.
 */
package com.alvidor.network;

import com.alvidor.client.effect.PainVisionEffect;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S→C. Включает или выключает принудительный режим клиентского
 * pain-vision'а. Payload — один boolean.
 */
public final class PainVisionForcePacket {

    public final boolean enabled;

    public PainVisionForcePacket(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The payload is a single boolean, read back by decode.
     */
    public static void encode(PainVisionForcePacket pkt, FriendlyByteBuf buf) {
        buf.writeBoolean(pkt.enabled);
    }

    public static PainVisionForcePacket decode(FriendlyByteBuf buf) {
        return new PainVisionForcePacket(buf.readBoolean());
    }

    /**
     * setForce runs on the client main thread, and only when running on the client.
     */
    public static void handle(PainVisionForcePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(
                        Dist.CLIENT, () ->
                        () -> PainVisionEffect.setForce(pkt.enabled)));
        ctx.get().setPacketHandled(true);
    }
}
