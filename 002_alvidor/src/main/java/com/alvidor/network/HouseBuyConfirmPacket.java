/*
 * Runs a house purchase on the server when a client confirms buying the lot behind a sale sign.
 * handle checks the distance, the sign block, its offer, whether the lot is claimed, faction
 * hostility and the kat balance. It then takes the price, records a claim for the buyer and
 * removes the sign. Hostility and a short balance are reported to the player; the earlier failures
 * end with no message.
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

public final class HouseBuyConfirmPacket {
    public final BlockPos signPos;

    public HouseBuyConfirmPacket(BlockPos signPos) { this.signPos = signPos; }

    public static void encode(HouseBuyConfirmPacket pkt, FriendlyByteBuf buf) { buf.m_130064_(pkt.signPos); }

    public static HouseBuyConfirmPacket decode(FriendlyByteBuf buf) {
        return new HouseBuyConfirmPacket(buf.m_130135_());
    }

    public static void handle(HouseBuyConfirmPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            ServerLevel sl = sp.m_284548_();
            // Distance + sign presence re-checked from the packet (the screen
            // may be stale).
            BlockPos pos = pkt.signPos;
            // A sign farther than a distance of 8.0 from the player's block position is ignored.
            if (!sp.m_20183_().m_123314_(pos, 8.0)) return;
            if (!(sl.m_8055_(pos).m_60734_() instanceof SaleSignBlock)) return;
            SaleSignBlock.Offer offer = SaleSignBlock.offerAt(sl, pos);
            if (offer == null) return;
            TerritoryData data = TerritoryData.get(sl);
            // If the lot's x0,z0 corner is already claimed, the purchase stops without a message.
            if (data.isClaimed(offer.lot().x0(), offer.lot().z0())) return;
            // A sign is refused to players hostile to its faction (reported via chat).
            if (Territories.playerHostileTo(sl, sp.m_20148_(), offer.city().faction().ordinal())) {
                FeedbackPacket.reply(sp, Component.m_237115_("alvidor.msg.house.hostile")
                        .m_130940_(ChatFormatting.RED));
                return;
            }
            int price = offer.price();
            long kats = EconomyHelper.katBalance(sp);
            // Example: with a price of 500 and 320 kats the purchase stops here and the message
            // shows both numbers; with exactly 500 kats it goes through.
            if (kats < price) {
                FeedbackPacket.reply(sp, Component.m_237110_("alvidor.msg.house.not_enough",
                        price, kats).m_130940_(ChatFormatting.RED));
                return;
            }
            EconomyHelper.tryRemoveKats(sp, price);
            // The claim spans the lot's x0..x1 and z0..z1 corners. It stores the buyer's id and
            // the city's faction ordinal, the same two values the hostility check used.
            data.addClaim(new TerritoryData.Claim(sp.m_20148_(), offer.lot().x0(),
                    offer.lot().z0(), offer.lot().x1(), offer.lot().z1(),
                    offer.city().faction().ordinal()));
            sl.m_7471_(pos, false); // the sign disappears
            FeedbackPacket.reply(sp, Component.m_237110_("alvidor.msg.house.bought", price)
                    .m_130940_(ChatFormatting.GREEN));
        });
        ctx.get().setPacketHandled(true);
    }
}
