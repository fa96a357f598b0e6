/*
 * Asks the server to sell the stack in one inventory slot to a trader picked by entity id. On the
 * server thread the handler looks the id up in the sender's level. It goes on only for a
 * KenshiMobBase that passes the reach gate in TradeRequestPacket and ShopTrade.canTradeWith, and
 * then hands the slot to ShopTrade.sell.
 */
package com.alvidor.network;

import com.alvidor.city.ShopTrade;
import com.alvidor.entity.KenshiMobBase;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

/** Client → Server: sell one inventory slot's stack to a specific trader. */
public final class TradeSellPacket {

    public final int entityId;         // the trader
    /**
     * handle does no range check on this index and passes it to ShopTrade.sell as it arrived.
     */
    public final int playerSlot;       // inventory slot to sell

    public TradeSellPacket(int entityId, int playerSlot) {
        this.entityId   = entityId;
        this.playerSlot = playerSlot;
    }

    public static void encode(TradeSellPacket pkt, FriendlyByteBuf buf) {
        buf.writeInt(pkt.entityId);
        buf.writeInt(pkt.playerSlot);
    }

    public static TradeSellPacket decode(FriendlyByteBuf buf) {
        return new TradeSellPacket(buf.readInt(), buf.readInt());
    }

    public static void handle(TradeSellPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // Without a sending player there is no inventory or position to check, so the packet
            // is dropped.
            if (player == null) return;
            Entity e = player.m_284548_().m_6815_(pkt.entityId);
            if (e instanceof KenshiMobBase kmb
                    && TradeRequestPacket.reachable(player, kmb)
                    && ShopTrade.canTradeWith(kmb)) {
                ShopTrade.sell(player.m_284548_(), kmb, player, pkt.playerSlot);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
