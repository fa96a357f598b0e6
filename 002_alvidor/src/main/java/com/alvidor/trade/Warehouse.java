package com.alvidor.trade;

import com.alvidor.item.KatPouchItem;
import com.alvidor.item.KenshiItems;
import com.alvidor.territory.Territories;
import com.alvidor.territory.TerritoryChestRegistry;
import com.alvidor.territory.TerritoryData;
import com.alvidor.util.Containers;
import com.alvidor.util.LoadedChunks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * The stockpile of a polity: its trade chests plus its other registered chests in loaded chunks.
 * Deals take from here and deliveries land here.
 */
public final class Warehouse {
    private Warehouse() {}

    /** The chest registry of a root is rescanned at most once per this many ticks. */
    private static final long RESCAN_TICKS = 600;
    /**
     * The last rescan tick per root. The concurrent map tolerates access from several threads.
     */
    private static final Map<UUID, Long> RESCANNED = new ConcurrentHashMap<>();

    /** One stack of identical items: a listing line. */
    public record Entry(ItemStack sample, int total) {
        public String key() { return ShopCatalog.keyOf(sample); }
    }

    /** The trade chests registered for this root. */
    public static List<BlockPos> tradeChests(ServerLevel level, UUID root) {
        return TerritoryChestRegistry.get(level).tradeChestsOf(level, root);
    }

    /** Every container the stock is read from: the trade chests plus the root's other
     *  registered chests in loaded chunks. */
    public static List<Container> containers(ServerLevel level, UUID root) {
        // Rescans first, so the registry read below is at most RESCAN_TICKS stale.
        refresh(level, root);
        List<Container> out = new ArrayList<>();
        // A position listed both as a trade chest and as a plain chest is read only once.
        Set<BlockPos> seen = new HashSet<>();
        for (BlockPos p : tradeChests(level, root)) {
            Container c = Containers.at(level, p);
            if (c != null && seen.add(p)) out.add(c);
        }
        // Other registered chests count only while their chunk is loaded.
        for (BlockPos p : TerritoryChestRegistry.get(level).chestsOf(level, root)) {
            if (seen.add(p) && LoadedChunks.block(level, p)) {
                Container c = Containers.at(level, p);
                if (c != null) out.add(c);
            }
        }
        return out;
    }

    private static void refresh(ServerLevel level, UUID root) {
        long now = level.m_46467_();
        Long last = RESCANNED.get(root);
        if (last != null && now - last < RESCAN_TICKS) return;
        // The stamp is set before the beacon check. A root without a beacon is therefore not
        // retried for another 600 ticks.
        RESCANNED.put(root, now);
        BlockPos beacon = TerritoryData.get(level).beaconOf(root);
        if (beacon != null) {
            TerritoryChestRegistry.get(level).rescan(level, root, beacon,
                    Territories.beaconRadius(level, root));
        }
    }

    /** Aggregated stock across all chests. */
    public static List<Entry> stock(ServerLevel level, UUID root) {
        Map<String, int[]> total = new LinkedHashMap<>();
        Map<String, ItemStack> sample = new LinkedHashMap<>();
        for (Container c : containers(level, root)) for (int i = 0; i < c.m_6643_(); i++) {
            ItemStack s = c.m_8020_(i);
            // Money is not trade stock.
            if (s.m_41619_() || isMoney(s)) continue;
            String k = ShopCatalog.keyOf(s);
            // A one-element array serves as a mutable counter, so totals add up without re-boxing.
            total.computeIfAbsent(k, x -> new int[1])[0] += s.m_41613_();
            sample.putIfAbsent(k, s.m_255036_(1));
        }
        List<Entry> out = new ArrayList<>();
        // Entries keep the order in which each item key was first found.
        total.forEach((key, n) -> out.add(new Entry(sample.get(key), n[0])));
        return out;
    }

    /** Kats and kat pouches are money, never tradable stock. */
    private static boolean isMoney(ItemStack s) {
        return s.m_41720_() == KenshiItems.KAT.get()
                || s.m_41720_() instanceof KatPouchItem;
    }

    /** How many identical items are in the warehouse. */
    public static int count(ServerLevel level, UUID root, ItemStack expect) {
        int n = 0;
        for (Container c : containers(level, root)) for (int i = 0; i < c.m_6643_(); i++) {
            ItemStack s = c.m_8020_(i);
            if (!s.m_41619_() && ItemStack.m_150942_(s, expect)) n += s.m_41613_();
        }
        return n;
    }

    /** Take n matching items for the convoy. Empty stack if there are not enough. */
    public static ItemStack take(ServerLevel level, UUID root, ItemStack expect, int n) {
        // The count check up front makes this all or nothing. A shortfall or a non-positive n
        // removes nothing.
        if (n <= 0 || count(level, root, expect) < n) return ItemStack.f_41583_;
        int left = n;
        for (Container c : containers(level, root)) for (int i = 0; i < c.m_6643_() && left > 0; i++) {
            ItemStack s = c.m_8020_(i);
            if (s.m_41619_() || !ItemStack.m_150942_(s, expect)) continue;
            // Drains matching stacks in container and slot order until n is reached.
            int take = Math.min(left, s.m_41613_());
            s.m_41774_(take);
            left -= take;
            c.m_6596_();
        }
        return expect.m_255036_(n);
    }

    /** Deposit delivered goods. Returns what did not fit. */
    public static List<ItemStack> deliver(ServerLevel level, UUID root, List<ItemStack> goods) {
        List<ItemStack> rest = new ArrayList<>();
        // Works on copies, so the caller's stacks are not consumed. Empty stacks are dropped.
        for (ItemStack g : goods) if (!g.m_41619_()) rest.add(g.m_41777_());
        for (Container c : containers(level, root)) {
            for (ItemStack in : rest) {
                // Topping up partial stacks first keeps empty slots free for goods that match
                // nothing.
                for (int i = 0; i < c.m_6643_() && !in.m_41619_(); i++) { // merge into existing stacks
                    ItemStack cs = c.m_8020_(i);
                    if (cs.m_41619_() || !ItemStack.m_150942_(cs, in) || cs.m_41613_() >= cs.m_41741_()) continue;
                    int moved = Math.min(in.m_41613_(), cs.m_41741_() - cs.m_41613_());
                    cs.m_41769_(moved);
                    in.m_41774_(moved);
                    c.m_6596_();
                }
                for (int i = 0; i < c.m_6643_() && !in.m_41619_(); i++) { // into empty slots
                    if (c.m_8020_(i).m_41619_()) {
                        c.m_6836_(i, in.m_41777_());
                        in.m_41764_(0);
                        c.m_6596_();
                    }
                }
            }
        }
        // What stays non-empty here did not fit in any container.
        rest.removeIf(ItemStack::m_41619_);
        return rest;
    }
}
