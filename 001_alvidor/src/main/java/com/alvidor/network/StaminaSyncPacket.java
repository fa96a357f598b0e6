/*
 * Carries two stamina floats to the client, where `ClientStamina.apply` receives them on the main
 * thread. `encode` and `decode` keep the same order: current, then max.
 */
package com.alvidor.network;

import com.alvidor.client.ClientStamina;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client stamina sync. 8 bytes: {@code float current, float max}. */
public final class StaminaSyncPacket {

    public final float current;
    public final float max;

    public StaminaSyncPacket(float current, float max) {
        this.current = current;
        this.max     = max;
    }

    public static void encode(StaminaSyncPacket pkt, FriendlyByteBuf buf) {
        buf.writeFloat(pkt.current);
        buf.writeFloat(pkt.max);
    }

    public static StaminaSyncPacket decode(FriendlyByteBuf buf) {
        // Left-to-right argument evaluation makes the first `readFloat` current and the second
        // max, matching `encode`.
        return new StaminaSyncPacket(buf.readFloat(), buf.readFloat());
    }

    public static void handle(StaminaSyncPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // The body runs only on the client side, so server code never touches ClientStamina.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientStamina.apply(pkt.current, pkt.max)));
        ctx.get().setPacketHandled(true);
    }
}
