/*
 * Completes a house purchase on the server when the client confirms the buy screen for a sale
 * sign. handle re-checks, in order, that the sender is near the sign, that the block is still a
 * SaleSignBlock with an offer, that the lot is unclaimed and that the buyer is not hostile to the
 * city's faction. It then checks the kat balance before charging, recording the claim and removing
 * the sign. Only the sign position travels, so the price charged comes from the server-side offer.
 */
package com.alvidor.network;

import com.alvidor.block.SaleSignBlock;
import com.alvidor.item.EconomyHelper;
import com.alvidor.territory.Territories;
import com.alvidor.territory.TerritoryData;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** C2S: confirm a house purchase from the BUY screen. The server re-validates
 *  eligibility (range, kats, lot still free) and completes the buy. */
public final class HouseBuyConfirmPacket {

    public final BlockPos signPos;

    public HouseBuyConfirmPacket(BlockPos signPos) { this.signPos = signPos; }

    public static void encode(HouseBuyConfirmPacket pkt, FriendlyByteBuf buf) {
        buf.m_130064_(pkt.signPos);
    }

    public static HouseBuyConfirmPacket decode(FriendlyByteBuf buf) {
        return new HouseBuyConfirmPacket(buf.m_130135_());
    }

    public static void handle(HouseBuyConfirmPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            ServerLevel sl = sp.m_284548_();
            BlockPos pos = pkt.signPos;
            // The sender's block position must be within 8.0 of the sign; a packet sent from
            // farther away is dropped without a message.
            if (!sp.m_20183_().m_123314_(pos, 8.0)) return;
            if (!(sl.m_8055_(pos).m_60734_() instanceof SaleSignBlock)) return;
            SaleSignBlock.Offer offer = SaleSignBlock.offerAt(sl, pos);
            if (offer == null) return;
            TerritoryData data = TerritoryData.get(sl);
            // Only the lot's x0,z0 corner is tested for an existing claim.
            if (data.isClaimed(offer.lot().x0(), offer.lot().z0())) return;
            // A player hostile to the city's faction cannot buy a home there.
            if (Territories.playerHostileTo(sl, sp.m_20148_(),
                    offer.city().faction().ordinal())) {
                sp.m_213846_(Component.m_237115_("alvidor.msg.house.hostile")
                        .m_130940_(ChatFormatting.RED));
                return;
            }
            int price = offer.price();
            long kats = EconomyHelper.katBalance(sp);
            // Example: a price of 500 with a balance of 320 sends the not_enough message with 500
            // and 320 and charges nothing.
            if (kats < price) {
                sp.m_213846_(Component.m_237110_(
                        "alvidor.msg.house.not_enough", price, kats)
                        .m_130940_(ChatFormatting.RED));
                return;
            }
            // Kats are removed only after every check has passed, so a rejected purchase costs
            // nothing.
            EconomyHelper.tryRemoveKats(sp, price);
            // The claim spans the lot from x0,z0 to x1,z1 and records the ordinal of the city's
            // faction.
            data.addClaim(new TerritoryData.Claim(sp.m_20148_(),
                    offer.lot().x0(), offer.lot().z0(),
                    offer.lot().x1(), offer.lot().z1(),
                    offer.city().faction().ordinal()));
            // Remove the sign without drops; the buyer now owns the claim.
            sl.m_7471_(pos, false);
            sp.m_213846_(Component.m_237110_(
                    "alvidor.msg.house.bought", price)
                    .m_130940_(ChatFormatting.GREEN));
        });
        ctx.get().setPacketHandled(true);
    }
}
