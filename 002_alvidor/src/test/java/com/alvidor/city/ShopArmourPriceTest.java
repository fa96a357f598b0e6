/*
 * Starts a Kenshi-world host with Ana at The Hub, has her spawn a trader and receive three chest
 * pieces, then opens the trader's shop by using the trader's position and reads the sell prices in
 * the shop packet. The offered helper checks each shown price against PriceBook's town price for
 * selling to the city. The test then requires the three prices to rise strictly in the order
 * leather, iron, diamond.
 */
package com.alvidor.city;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.TradeOpenPacket;
import com.alvidor.polity.Polity;
import com.alvidor.territory.Territories;
import com.alvidor.trade.PriceBook;
import com.alvidor.worldgen.city.CitySites;

import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** Shop trading: a trader posted in The Hub offers for the host's armour pieces the town's price by their defence: diamond over iron over leather. */
class ShopArmourPriceTest {

    @Test
    void aTownShopPricesTheHostsArmourByItsDefence() throws Exception {
        Main h = TestHost.kenshi();
        ServerLevel level = h.server().m_129783_();
        ServerPlayer ana = TestHost.enterAtTheHub(h, "Ana");
        h.console(new BufferedReader(new StringReader("op Ana\nas Ana kenshi spawn trader\ngive Ana minecraft:leather_chestplate\n"
                + "give Ana minecraft:iron_chestplate\ngive Ana minecraft:diamond_chestplate\nselect Ana 8")));
        // Takes the first trader-role mob within four blocks of Ana's box; get(0) fails the test
        // if the spawn made none.
        KenshiMobBase trader = level.m_6443_(KenshiMobBase.class, ana.m_20191_().m_82400_(4), m -> m.brain().role() == BehaviorRole.TRADER).get(0);
        BlockPos at = trader.m_20183_();
        h.console(new BufferedReader(new StringReader("use Ana " + at.m_123341_() + " " + at.m_123342_() + " " + at.m_123343_())));
        // The shop counts as open only if a TradeOpenPacket went to Ana; otherwise the failure
        // shows what she was told.
        TradeOpenPacket shop = (TradeOpenPacket) KenshiPackets.CHANNEL.sentTo(ana).stream().filter(TradeOpenPacket.class::isInstance).findFirst().orElseThrow(() -> new AssertionError(TestHost.said(ana)));
        CitySites.City town = Territories.cityAt(level, ana.m_146903_(), ana.m_146907_());
        assertEquals("The Hub", town.name());
        int leather = offered(shop, ana, town, Items.f_42408_), iron = offered(shop, ana, town, Items.f_42469_), diamond = offered(shop, ana, town, Items.f_42473_);
        assertTrue(0 < leather && leather < iron && iron < diamond, leather + " " + iron + " " + diamond);
    }

    /** The shop's offer for the player's piece of that kind, which is the town's price of it. */
    private static int offered(TradeOpenPacket shop, ServerPlayer p, CitySites.City town, Item kind) {
        // Scans the first 36 inventory slots; sellPrices is read at the same index, so the
        // packet's prices follow the player's slot order.
        for (int i = 0; i < 36; i++) {
            ItemStack st = p.m_150109_().m_8020_(i);
            if (st.m_41720_() != kind) continue;
            assertEquals(PriceBook.unit(p.m_284548_(), town, st, PriceBook.Side.SELL_TO_CITY, Polity.of(p)), shop.sellPrices[i]);
            return shop.sellPrices[i];
        }
        // Reached only when no scanned slot holds the kind, for example if a give line in the
        // console script failed.
        throw new AssertionError(kind + " not in the inventory");
    }
}
