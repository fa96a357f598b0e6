package com.alvidor.trade;

import com.alvidor.alife.Settlement;
import com.alvidor.alife.WorldSim;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionWeapons;
import com.alvidor.item.KenshiItems;
import com.alvidor.polity.PolityRef;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.feature.CityBuildingsFeature;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * What one city's shops hold to sell. A lot's shop is stocked by the same
 * {@code CityBuildingsFeature.stockChest} that fills the shops on the ground, so the list
 * is the town's shelves. The tier follows the owning faction's weapon pool.
 *
 * The depth follows the prosperity curve: a prosperous town rolls more chests per shop.
 *
 * What was bought today is subtracted per day, so the stock comes back with the next day.
 * The settlement's own stockpile is added as far as {@link Board} says it can be bought.
 */
public final class ShopCatalog {

    /**
     * Static helpers only; never instantiated.
     */
    private ShopCatalog() {}

    /** Chests rolled per shop lot, before the prosperity multiplier. */
    public static final int CHESTS_PER_SHOP = 30;

    /** Multiplier mixing the day into each lot's roll seed. */
    private static final long GOLDEN = 0x9E3779B97F4A7C15L;

    /**
     * One line of a city's offer. The stack is a one-item sample and qty holds the count. Unit is
     * the price per item, 0 until forCity prices the line. Shop is null when the line comes only
     * from the settlement's stockpile.
     */
    public record Entry(ItemStack stack, int qty, int unit, @Nullable CityPlan.ShopType shop) {
        /** The stack's key, as {@link #keyOf} builds it. */
        public String key() { return keyOf(stack); }
    }

    /** Item id, plus the tag's hash when the stack carries a tag. */
    public static String keyOf(ItemStack st) {
        String id = BuiltInRegistries.f_257033_.m_7981_(st.m_41720_()).toString();
        // Untagged stacks key by item id alone, so every plain stack of one item shares one key
        // and one ShopTaken count.
        return st.m_41783_() == null ? id : id + "#" + st.m_41783_().hashCode();
    }

    /**
     * 24000 ticks make one day: a day time of 50000 is day 2.
     */
    public static long dayOf(ServerLevel level) { return level.m_46468_() / 24000L; }

    /**
     * Returns today's offer from the city, priced for me, with today's purchases taken off and the
     * highest total value first. The list is empty when PriceBook reports the city closed to me.
     */
    public static List<Entry> forCity(ServerLevel level, CitySites.City city, @Nullable PolityRef me) {
        List<Entry> out = new ArrayList<>();
        if (PriceBook.closed(level, city, me)) return out;
        long day = dayOf(level);
        String ck = Settlement.key(city);

        FactionId faction = CityOwnership.currentFaction(level, city).toFactionId();
        // The current owner has no weapon pool: fall back to the city's own faction so
        // the shops are never stocked emptier than they should be.
        if (FactionWeapons.pool(faction).isEmpty()) faction = city.faction().toFactionId();
        // Prosperity scales how many chests each shop rolls, never below one.
        int chests = Math.max(1, (int) Math.round(CHESTS_PER_SHOP
                * Prosperity.depthMult(Prosperity.get(level).of(ck))));

        for (CityPlan.Lot lot : CityPlan.of(city, level.m_7328_()).lots) {
            CityPlan.ShopType type = lot.shopType();
            // Lots without a shop, and fences, add nothing to the offer.
            if (type == null || type == CityPlan.ShopType.FENCE) continue;
            // With a depth multiplier of 0.5, each lot rolls round(30 × 0.5) = 15 chests. The
            // chest index i is mixed into the seed so that one lot's chests differ from each
            // other.
            for (int i = 0; i < chests; i++) {
                // A fresh 27-slot box for each roll, so one chest's stacks never carry into the
                // next.
                SimpleContainer box = new SimpleContainer(27);
                // Daily reroll riding on the per-lot hash: the same shelf reads differently
                // tomorrow.
                CityBuildingsFeature.stockChest(box, type, faction,
                        lot.hash() ^ (day * GOLDEN) ^ i, true, false);
                for (int s = 0; s < box.m_6643_(); s++) {
                    ItemStack st = box.m_8020_(s);
                    // KAT stacks rolled into a chest are never listed for sale.
                    if (st.m_41619_() || st.m_41720_() == KenshiItems.KAT.get()) continue;
                    merge(out, st, type);
                }
            }
        }

        // What the settlement's own stockpile can spare, merged into the shop list.
        WorldSim sim = WorldSim.get(level);
        // Iterates over a copy of the stockpile view, not the live map.
        for (Map.Entry<String, Integer> e : Map.copyOf(sim.settlement(city).stock.view()).entrySet()) {
            int n = Board.buyable(level, sim, city, e.getKey());
            Item item = BuiltInRegistries.f_257033_.m_7745_(ResourceLocation.m_135820_(e.getKey()));
            // Skips unknown ids, ids that resolve to air, and goods that Board will not release.
            if (n <= 0 || item == null || item == Items.f_41852_) continue;
            merge(out, new ItemStack(item, n), null);
        }

        // What the day has already sold can not be sold again.
        ShopTaken taken = ShopTaken.get(level);
        List<Entry> priced = new ArrayList<>();
        for (Entry e : out) {
            // Merged lines that are sold out today, or priced at nothing, are dropped.
            int left = e.qty() - taken.of(ck, e.key(), day);
            int unit = PriceBook.unit(level, city, e.stack(), PriceBook.Side.BUY_FROM_CITY, me);
            if (left <= 0 || unit <= 0) continue;
            priced.add(new Entry(e.stack(), left, unit, e.shop()));
        }
        // Highest total value first.
        priced.sort(Comparator.comparingInt((Entry e) -> -(e.unit() * e.qty())));
        return priced;
    }

    /**
     * Stacks matching an existing line add their count to it. The first non-null shop type is
     * kept, so a stockpile good that a shop also sells keeps the shop's type.
     */
    private static void merge(List<Entry> out, ItemStack st, @Nullable CityPlan.ShopType type) {
        for (int i = 0; i < out.size(); i++) {
            Entry e = out.get(i);
            if (ItemStack.m_150942_(e.stack(), st)) {
                out.set(i, new Entry(e.stack(), e.qty() + st.m_41613_(), 0, e.shop() != null ? e.shop() : type));
                return;
            }
        }
        out.add(new Entry(st.m_255036_(1), st.m_41613_(), 0, type));
    }

    /** Which kind of shop this town runs most, as a short word. */
    public static String specialty(ServerLevel level, CitySites.City city) {
        int[] n = new int[CityPlan.ShopType.values().length];
        for (CityPlan.Lot lot : CityPlan.of(city, level.m_7328_()).lots) {
            if (lot.shopType() != null) n[lot.shopType().ordinal()]++;
        }
        CityPlan.ShopType best = CityPlan.ShopType.MIXED;
        int top = 0;
        for (CityPlan.ShopType t : CityPlan.ShopType.values()) {
            if (t == CityPlan.ShopType.FENCE) continue; // a fence never counts as a specialty
            if (n[t.ordinal()] > top) { top = n[t.ordinal()]; best = t; }
        }
        return switch (best) {
            case WEAPONS -> "weapons";
            case ARMOR -> "armor";
            case BARMAN -> "food";
            case BUILDING -> "building";
            default -> "mixed";
        };
    }
}
