package com.alvidor.network;

import com.alvidor.city.ShopTrade;
import com.alvidor.entity.KenshiMobBase;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server : sell one carried stack to the given merchant.
 *
 * <p>{@code playerSlot} is the inventory slot the player clicked. The
 * server re-checks the merchant and its reach; validation + pricing live
 * in {@link ShopTrade#sell}.
 */
public final class TradeSellPacket {

    public final int entityId;
    public final int playerSlot;

    public TradeSellPacket(int entityId, int playerSlot) {
        this.entityId = entityId;
        this.playerSlot = playerSlot;
    }

    public static void encode(TradeSellPacket pkt, FriendlyByteBuf buf) {
        buf.writeInt(pkt.entityId);
        // Field order must match decode: entityId first, then playerSlot.
        buf.writeInt(pkt.playerSlot);
    }

    public static TradeSellPacket decode(FriendlyByteBuf buf) {
        return new TradeSellPacket(buf.readInt(), buf.readInt());
    }

    public static void handle(TradeSellPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            var player = ctx.get().getSender();
            if (player == null) return;
            Entity e = player.m_284548_().m_6815_(pkt.entityId);
            // The merchant checks are repeated for every sale, so a sell is refused once the
            // player walks out of reach, even with the menu still open.
            if (e instanceof KenshiMobBase kmb
                    && TradeRequestPacket.reachable(player, kmb)
                    && ShopTrade.canTradeWith(kmb)) {
                // playerSlot is passed on as received; any slot check is left to ShopTrade.sell.
                ShopTrade.sell(player.m_284548_(), kmb, player, pkt.playerSlot);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
