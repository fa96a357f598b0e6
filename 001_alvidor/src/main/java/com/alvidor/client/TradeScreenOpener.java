package com.alvidor.client;

import com.alvidor.client.gui.TradeScreen;
import com.alvidor.network.TradeOpenPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Открывает экран торговли по {@link TradeOpenPacket}.
 */
@OnlyIn(Dist.CLIENT)
public final class TradeScreenOpener {

    private TradeScreenOpener() {}

    /**
     * Открывает {@link TradeScreen} или, если он уже открыт, обновляет в
     * нём слоты, цены и кошельки из пакета.
     */
    public static void open(TradeOpenPacket pkt) {
        Minecraft mc = Minecraft.m_91087_();
        // With no world loaded, the packet is dropped.
        if (mc.f_91073_ == null) {
            return;
        }
        // The open screen is updated in place. On this path the packet's entityId is not
        // consulted.
        if (mc.f_91080_ instanceof TradeScreen existing) {
            existing.refresh(pkt.slots, pkt.prices,
                    pkt.playerKats, pkt.traderKats);
            return;
        }
        // Собственное имя торговца, если есть; иначе — общее.
        Entity e = mc.f_91073_.m_6815_(pkt.entityId);
        String traderName = (e instanceof LivingEntity le) && le.m_8077_()
                ? le.m_7770_().getString()
                : I18n.m_118938_(
                        "alvidor.name.generic_trader");
        mc.m_91152_(new TradeScreen(pkt.entityId, traderName,
                pkt.slots, pkt.prices, pkt.playerKats, pkt.traderKats));
    }
}
