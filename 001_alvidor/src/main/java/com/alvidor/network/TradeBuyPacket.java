/*
 * Asks the server to buy from one slot of a trader's stock. The server looks the entity id up in
 * the sender's own level. It passes the slot to ShopTrade.buy only if the entity is a
 * KenshiMobBase that TradeRequestPacket.reachable accepts and ShopTrade.canTradeWith allows.
 */
package com.alvidor.network;

import com.alvidor.city.ShopTrade;
import com.alvidor.entity.KenshiMobBase;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: buy from the clicked slot of a trader's stock, if the trader is in reach
 *  and can trade. */
public final class TradeBuyPacket {
    public final int entityId;
    public final int traderSlot;

    public TradeBuyPacket(int entityId, int traderSlot) {
        this.entityId = entityId; this.traderSlot = traderSlot;
    }

    public static void encode(TradeBuyPacket pkt, FriendlyByteBuf buf) {
        // Both ints go as fixed four-byte values and are read back in the same order.
        buf.writeInt(pkt.entityId); buf.writeInt(pkt.traderSlot);
    }
    public static TradeBuyPacket decode(FriendlyByteBuf buf) {
        return new TradeBuyPacket(buf.readInt(), buf.readInt());
    }
    public static void handle(TradeBuyPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            Entity e = player.m_284548_().m_6815_(pkt.entityId);
            // A stale id or an entity that is not a trader ends the request.
            if (!(e instanceof KenshiMobBase kmb)) return;
            if (!TradeRequestPacket.reachable(player, kmb) || !ShopTrade.canTradeWith(kmb)) return;
            ShopTrade.buy(player.m_284548_(), kmb, player, pkt.traderSlot);
        });
        ctx.get().setPacketHandled(true);
    }
}
