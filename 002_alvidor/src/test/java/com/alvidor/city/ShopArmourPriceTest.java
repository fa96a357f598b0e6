package com.alvidor.city;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.item.KenshiItems;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.TradeOpenPacket;

import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** Job 66 (shop trading): a shop offers for the host's armour pieces a price by their defence: diamond over iron over leather. */
class ShopArmourPriceTest {

    @Test
    void aShopPricesTheHostsArmourByItsDefence() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        ServerPlayer ana = h.join("Ana");
        assertEquals(1, h.run("ks shek_male"));
        KenshiMobBase trader = level.m_45976_(KenshiMobBase.class, null).get(0);
        BlockPos at = ana.m_20183_().m_7918_(2, 0, 0);
        trader.setRole(BehaviorRole.TRADER);
        trader.getPersonalInventory().m_6836_(0, new ItemStack(KenshiItems.OLD_MAP.get()));
        h.console(new BufferedReader(new StringReader("give Ana minecraft:leather_chestplate\ngive Ana minecraft:iron_chestplate\n"
                + "give Ana minecraft:diamond_chestplate\nselect Ana 8")));
        trader.m_6034_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
        h.console(new BufferedReader(new StringReader("use Ana " + at.m_123341_() + " " + at.m_123342_() + " " + at.m_123343_())));
        TradeOpenPacket shop = (TradeOpenPacket) KenshiPackets.CHANNEL.sentTo(ana).stream().filter(TradeOpenPacket.class::isInstance).findFirst().orElseThrow(() -> new AssertionError(TestHost.said(ana)));
        assertEquals(Items.f_42469_, ana.m_150109_().m_8020_(1).m_41720_());
        int leather = shop.sellPrices[0], iron = shop.sellPrices[1], diamond = shop.sellPrices[2];
        assertTrue(0 < leather && leather < iron && iron < diamond, leather + " " + iron + " " + diamond);
    }
}
