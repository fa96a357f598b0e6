package com.alvidor.city;

import com.alvidor.AlviDor;
import com.alvidor.production.CostModel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Выгрузка цен всех предметов реестра.
 *
 * <p>Срабатывает, только если задано системное свойство {@code alvidor.dumpPrices};
 * после выгрузки сервер останавливается.
 *
 * <p>Файл {@code alvidor-prices.tsv}: {@code id\tbuy\tsell\tsource}, где source —
 * "список" (цена из PRICES), "цепочка" (цена из {@link CostModel#shopPrice}) или
 * "формула" (ни того, ни другого). Строки отсортированы по цене покупки по убыванию.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PriceDump {
    private PriceDump() {}

    @SubscribeEvent
    public static void onStarted(ServerStartedEvent event) {
        // The property must be set to a non-empty value. An empty -D value does not trigger the
        // dump.
        if (System.getProperty("alvidor.dumpPrices", "").isEmpty()) return;

        List<String> rows = new ArrayList<>();
        for (Item item : BuiltInRegistries.f_257033_) {
            ItemStack st = new ItemStack(item);
            int buy = TradePricing.priceOf(st);
            // Items with no positive buy price are left out of the file.
            if (buy <= 0) continue;
            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);
            // Priority is the list first, then the cost chain, then the formula.
            String src = TradePricing.PRICES.containsKey(id.toString()) ? "список"
                : CostModel.shopPrice(item) > 0       ? "цепочка"
                : "формула";
            rows.add(id + "\t" + buy + "\t" + TradePricing.sellPriceOf(st) + "\t" + src);
        }
        // The buy column is parsed back out of each row and negated for descending order. Equal
        // prices keep registry order, because List.sort is stable.
        rows.sort(Comparator.comparingInt(r -> -Integer.parseInt(r.split("\t")[1])));
        try {
            // A relative path, so the file lands in the server's working directory, replacing any
            // earlier dump.
            Files.write(Path.of("alvidor-prices.tsv"), rows);
            AlviDor.LOGGER.info("[prices] выгружено {} предметов в alvidor-prices.tsv", rows.size());
        } catch (Exception e) {
            AlviDor.LOGGER.error("[prices] не записалось: {}", e.toString());
        }
        // The server is halted even if the write failed.
        event.getServer().halt(false);
    }
}
