package com.alvidor.network;

import com.alvidor.production.Backpacks;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * C-&gt;S: the backpack key was pressed; the server opens the worn backpack (or says there is
 * none). No payload.
 */
public final class OpenBackpackPacket {

    public static void encode(OpenBackpackPacket pkt, FriendlyByteBuf buf) {}

    public static OpenBackpackPacket decode(FriendlyByteBuf buf) {
        return new OpenBackpackPacket();
    }

    public static void handle(OpenBackpackPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        KenshiPackets.onServer(ctx, Backpacks::openWorn);
    }
}
