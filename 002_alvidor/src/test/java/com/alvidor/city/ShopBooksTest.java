package com.alvidor.city;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.alvidor.TestHost;
import com.alvidor.trade.ShopCatalog;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.feature.CityBuildingsFeature;
import host.Main;
import net.minecraft.world.SimpleContainer;
import org.junit.jupiter.api.Test;

/** Shop trading: a town's weapons shop prices its enchanted books by the enchantments written in them, its shops stock no host item under a field name, and each host item they stock but the red bed is priced. */
class ShopBooksTest {

    @Test
    void weaponsShopPricesItsBooksByTheirEnchantments() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Main h = TestHost.kenshi(out);
        h.console(new BufferedReader(new StringReader("join Ana\nop Ana\nas Ana kenshi debug trade catalog")));
        List<Integer> books = out.toString(StandardCharsets.UTF_8).lines().filter(l -> l.startsWith("enchanted_book "))
                .map(l -> Integer.parseInt(l.replaceAll(".* (\\d+) \\(WEAPONS\\)", "$1"))).toList();
        assertTrue(books.size() > 1 && books.stream().allMatch(p -> p > 1) && books.stream().distinct().count() > 1, out.toString());
        for (CityPlan.ShopType shop : CityPlan.ShopType.values())
            for (long hash = 0; hash < 100; hash++) {
                SimpleContainer shelf = new SimpleContainer(27);
                CityBuildingsFeature.stockChest(shelf, shop, hash * 7919L);
                for (int s = 0; s < shelf.m_6643_(); s++)
                    if (!shelf.m_8020_(s).m_41619_()) {
                        String key = ShopCatalog.keyOf(shelf.m_8020_(s));
                        assertFalse(key.startsWith("minecraft:f_"), shop + " " + key);
                        // the host's foods, tools and horse armours are priced by their kind; the mod prices no bed
                        assertTrue(!key.startsWith("minecraft:") || key.equals("minecraft:red_bed") || TradePricing.priceOf(shelf.m_8020_(s)) > 0, shop + " " + key);
                    }
            }
    }
}
