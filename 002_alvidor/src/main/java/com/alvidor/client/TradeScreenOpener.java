/*
 * Shows trade data from a TradeOpenPacket. If a TradeScreen is already open, its slots, prices and
 * both parties' amounts are refreshed in place so the same screen stays up. Otherwise a new screen
 * is built, named after the trading entity when it is a living entity that passes m_8077_.
 */
package com.alvidor.client;

import com.alvidor.client.gui.TradeScreen;
import com.alvidor.network.TradeOpenPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class TradeScreenOpener {
    private TradeScreenOpener() {}

    public static void open(TradeOpenPacket pkt) {
        Minecraft mc = Minecraft.m_91087_();
        // Does nothing when there is no client level to look the trader up in.
        if (mc.f_91073_ == null) return;
        if (mc.f_91080_ instanceof TradeScreen existing) {
            existing.refresh(
                    pkt.slots, pkt.prices, pkt.playerKats,
                    pkt.traderKats, pkt.sellPrices);
            return;
        }
        // The id lookup may find nothing or a non-living entity; both fall back to the generic
        // trader name key.
        Entity e = mc.f_91073_.m_6815_(pkt.entityId);
        String traderName = (e instanceof LivingEntity le && le.m_8077_())
                ? le.m_7770_().getString()
                : I18n.m_118938_("alvidor.name.generic_trader");
        mc.m_91152_(new TradeScreen(pkt.entityId, traderName, pkt.slots, pkt.prices,
                pkt.playerKats, pkt.traderKats, pkt.sellPrices));
    }
}
