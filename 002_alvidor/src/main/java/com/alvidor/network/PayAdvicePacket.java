package com.alvidor.network;

import com.alvidor.item.EconomyHelper;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * C-&gt;S: the player paid a citizen for advice in the dialog. No payload: the price is fixed
 * on the server.
 */
public final class PayAdvicePacket {

    /** Price of the advice in kats; the dialog checks the same amount before sending. */
    public static final long PRICE = 100L;

    public static void encode(PayAdvicePacket pkt, FriendlyByteBuf buf) {}

    public static PayAdvicePacket decode(FriendlyByteBuf buf) {
        return new PayAdvicePacket();
    }

    public static void handle(PayAdvicePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        KenshiPackets.onServer(ctx, sp -> EconomyHelper.tryRemoveKats(sp, PRICE));
    }
}
