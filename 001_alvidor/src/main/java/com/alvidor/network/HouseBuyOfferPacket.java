/*
 * Opens the house-buy screen on the client for a sale sign, carrying the sign position and the
 * price to show. The price is for display only: the confirm packet sends back just the position,
 * and the server reads the price again from the offer.
 */
package com.alvidor.network;

import com.alvidor.client.gui.HouseBuyScreen;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S2C: opens the "buy this house" screen for the sign with its price
 *  (re-validated on confirm). */
public final class HouseBuyOfferPacket {

    public final BlockPos signPos;
    public final int price;

    public HouseBuyOfferPacket(BlockPos signPos, int price) {
        this.signPos = signPos;
        this.price = price;
    }

    public static void encode(HouseBuyOfferPacket pkt, FriendlyByteBuf buf) {
        buf.m_130064_(pkt.signPos);
        // Fields are written position first, then price, which is the order decode reads them.
        buf.m_130130_(pkt.price);
    }

    public static HouseBuyOfferPacket decode(FriendlyByteBuf buf) {
        return new HouseBuyOfferPacket(buf.m_130135_(), buf.m_130242_());
    }

    public static void handle(HouseBuyOfferPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                HouseBuyScreen.open(pkt.signPos, pkt.price)));
        ctx.get().setPacketHandled(true);
    }
}
