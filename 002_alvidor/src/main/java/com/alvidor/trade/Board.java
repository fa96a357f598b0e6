package com.alvidor.trade;

import com.alvidor.alife.Caravans;
import com.alvidor.alife.Settlement;
import com.alvidor.alife.WorldSim;
import com.alvidor.alife.econ.Quota;
import com.alvidor.alife.econ.Res;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.polity.PolityRef;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The trade board, built from current state on each request: what nearby
 * towns will buy, what they can spare, and the profitable links between them.
 */
public final class Board {
    /** Smallest value a listed buy, sell or link must reach. */
    public static final int MIN_VALUE = 8;
    /**
     * Most towns listed. BUYS and SELLS cap the rows per town, and build also uses BUYS as the
     * link limit.
     */
    public static final int CITIES = 14;
    public static final int BUYS = 8, SELLS = 12;
    /** Largest quantity listed per row. */
    public static final int MAX_QTY = 256;
    /** Share of its norm a town keeps back (food: KEEP_FOOD). */
    public static final double KEEP = 0.5;
    public static final double KEEP_FOOD = 0.75;

    private Board() {}

    /** An item a town will buy; stars rate how short it is, 1 to 3. */
    public record Buy(String item, int qty, int unit, int stars) { public int value() { return qty * unit; } }

    /** An item a town can spare and will sell. */
    public record Sell(String item, int qty, int unit) { public int value() { return qty * unit; } }

    public record CityRow(String key, String name, int dist, long eta, int cash,
                          List<Buy> buys, List<Sell> sells) {}

    /** Buy in one town, sell in another; eta covers both legs there and back. */
    public record Link(String item, String fromKey, String fromName, String toKey, String toName,
                       int buyUnit, int sellUnit, int qty, int profit, long eta) {}

    public record Snapshot(List<CityRow> cities, List<Link> links) {}

    // ── cities ───────────────────────────────────────────────────────────

    /** The nearest open towns not held by a player, within 3000 blocks,
     *  closest first. */
    public static List<CitySites.City> near(ServerLevel level, BlockPos origin, @Nullable PolityRef me) {
        var tdf = WorldSim.tdf();
        List<CitySites.City> out = new ArrayList<>();
        if (tdf == null) return out;
        for (var c : CitySites.named(level.m_7328_(), tdf)) {
            if (!c.town() || CityOwnership.playerHolderOf(level, c) != null) continue;
            double d = Math.hypot(c.cx() - origin.m_123341_(), c.cz() - origin.m_123343_());
            if (d > 3000.0 || PriceBook.closed(level, c, me)) continue;
            out.add(c);
        }
        out.sort(Comparator.comparingDouble(c -> Math.hypot(c.cx() - origin.m_123341_(),
                c.cz() - origin.m_123343_())));
        // Returns a copy, not a view into the longer list.
        return out.size() > CITIES ? new ArrayList<>(out.subList(0, CITIES)) : out;
    }

    public static Snapshot build(ServerLevel level, BlockPos origin, @Nullable PolityRef me) {
        WorldSim sim = WorldSim.get(level);
        List<CityRow> rows = new ArrayList<>();
        for (var c : near(level, origin, me)) rows.add(row(level, sim, c, origin, me));
        return new Snapshot(rows, links(rows, BUYS));
    }

    public static CityRow row(ServerLevel level, WorldSim sim, CitySites.City c, BlockPos origin,
                              @Nullable PolityRef me) {
        String ck = Settlement.key(c);
        Settlement s = sim.settlement(c);
        int cash = Ledger.balance(level, ck);
        int dist = (int) Math.hypot(c.cx() - origin.m_123341_(), c.cz() - origin.m_123343_());

        List<Buy> buys = new ArrayList<>();
        for (String id : candidates(s)) {
            ItemStack st = stack(id);
            if (st.m_41619_()) continue;                        // id the registry no longer knows
            int def = Caravans.deficit(level, sim, c, id);
            if (def <= 0) continue;                             // not short of it
            int unit = PriceBook.unit(level, c, st, PriceBook.Side.SELL_TO_CITY, me);
            if (unit <= 0) continue;                            // refused here
            // Integer division, e.g. cash 100 at unit 30 allows 3. A town with no cash lists no
            // buys.
            int qty = Math.min(Math.min(def, MAX_QTY), cash / unit);  // capped by what the town can pay
            if (qty <= 0 || qty * unit < MIN_VALUE) continue;
            // E.g. deficit 30 with stock 10 gives exactly 0.75, which is 2 stars; 3 stars need
            // more than 0.75.
            double ratio = (double) def / (def + s.stock.count(id));
            buys.add(new Buy(id, qty, unit, ratio > 0.75 ? 3 : ratio > 0.40 ? 2 : 1));
        }
        // Sorted before trimming, so the most urgent and then the most valuable buys are the ones
        // kept.
        buys.sort(Comparator.comparingInt(Buy::stars).reversed()
                .thenComparing(Comparator.comparingInt(Buy::value).reversed()));

        List<Sell> sells = new ArrayList<>();
        // Walks a copy of the stock. The copy's order is unspecified, and the sort below sets the
        // final order.
        for (var e : Map.copyOf(s.stock.view()).entrySet()) {
            // Spare stock can never exceed what is actually held.
            int sur = Math.min(buyable(level, sim, c, e.getKey()), e.getValue());
            if (sur <= 0) continue;
            ItemStack st = stack(e.getKey());
            if (st.m_41619_()) continue;
            int unit = PriceBook.unit(level, c, st, PriceBook.Side.BUY_FROM_CITY, me);
            if (unit <= 0) continue;                            // not sold to us
            int qty = Math.min(sur, MAX_QTY);
            if (qty * unit < MIN_VALUE) continue;
            sells.add(new Sell(e.getKey(), qty, unit));
        }
        sells.sort(Comparator.comparingInt(Sell::value).reversed());

        // One-way travel time from the board's origin to this town.
        return new CityRow(ck, c.name(), dist,
                Shipments.etaTicks(c.cx() - origin.m_123341_(), c.cz() - origin.m_123343_()),
                cash, trim(buys, BUYS), trim(sells, SELLS));
    }

    /** Pairs of one town's sell and another's buy on the same item, best profit
     *  per tick first, at most two links per item. */
    public static List<Link> links(List<CityRow> rows, int limit) {
        List<Link> all = new ArrayList<>();
        for (var a : rows)
            for (var sell : a.sells())
                for (var b : rows) {
                    // A town never links to itself, and a link needs a buy price strictly above
                    // the sell price.
                    if (a == b) continue;
                    for (var buy : b.buys()) {
                        if (!buy.item().equals(sell.item())) continue;
                        if (buy.unit() <= sell.unit()) continue;
                        int qty = Math.min(sell.qty(), buy.qty());
                        int profit = (buy.unit() - sell.unit()) * qty;
                        if (qty <= 0 || profit < MIN_VALUE) continue;
                        all.add(new Link(sell.item(), a.key(), a.name(), b.key(), b.name(),
                                sell.unit(), buy.unit(), qty, profit,
                                (a.eta() + b.eta()) * 2L));
                    }
                }
        // Scored as profit per tick over at least 1200 ticks, so routes shorter than that gain no
        // edge. E.g. profit 600 scores 0.5 at eta 600 and at eta 1200 alike.
        all.sort(Comparator.comparingDouble((Link l) -> (double) l.profit() / Math.max(1200, l.eta())).reversed());
        List<Link> out = new ArrayList<>();
        Map<String, Integer> perItem = new HashMap<>();
        for (var l : all) {
            if (out.size() >= limit) break;
            // The count rises on every try, so the third and later links for an item are always
            // skipped.
            if (perItem.merge(l.item(), 1, Integer::sum) > 2) continue;   // diversity
            out.add(l);
        }
        return out;
    }

    /** What a town can spare: its stock above the kept share of its norm. */
    public static int buyable(ServerLevel level, WorldSim sim, CitySites.City c, String id) {
        int stock = sim.settlement(c).stock.count(id);
        // E.g. a non-food norm of 10 keeps ceil(5.0) = 5, so stock 12 spares 7. A food norm of 10
        // keeps ceil(7.5) = 8, so stock 12 spares 4.
        double keep = (Res.isFood(id) || "minecraft:wheat".equals(id)) ? KEEP_FOOD : KEEP;
        return Math.max(0, stock - (int) Math.ceil(Caravans.norm(level, sim, c, id) * keep));
    }

    /** Every item a town demands or stocks, plus staples, foods and wheat. */
    private static Set<String> candidates(Settlement s) {
        // Insertion order puts demanded items first, and duplicates collapse.
        Set<String> ids = new LinkedHashSet<>(s.demand.keySet());
        ids.addAll(Quota.staples());
        ids.addAll(s.stock.view().keySet());
        for (String f : Res.FOODS) ids.add(f);
        ids.add("minecraft:wheat");
        return ids;
    }

    private static <T> List<T> trim(List<T> l, int n) {
        return l.size() > n ? new ArrayList<>(l.subList(0, n)) : l;
    }

    private static ItemStack stack(String id) {
        Item it = BuiltInRegistries.f_257033_
                .m_7745_(ResourceLocation.m_135820_(id));
        // Unknown ids give the empty stack, which callers skip.
        return it == null || it == Items.f_41852_ ? ItemStack.f_41583_ : new ItemStack(it);
    }
}
