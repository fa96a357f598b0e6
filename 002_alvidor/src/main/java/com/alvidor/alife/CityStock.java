/*
 * Keeps a city's recorded stock in step with the chests registered to it, and moves goods from
 * those chests onto shop shelves. The chests are looked up in the territory chest registry by the
 * employer id derived from the city key. Only chests in loaded chunks count, so any operation sees
 * a partial store while parts of the city are unloaded. sync pushes the change in the recorded
 * stock since the last snapshot into the chests with put and take, then rebuilds the stock from
 * read. supplyShop takes stacks out of the chests directly, and the next sync picks up the loss
 * when it rereads them.
 */
package com.alvidor.alife;

import com.alvidor.item.Weapons;
import com.alvidor.territory.TerritoryChestRegistry;
import com.alvidor.util.Containers;
import com.alvidor.util.LoadedChunks;
import com.alvidor.work.WorkSite;
import com.alvidor.worldgen.city.CityPlan;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Склад города — закреплённые за ним сундуки. Учёт {@link Settlement#stock}
 * сводится с их содержимым в {@link #sync}.
 */
public final class CityStock {

    /** сколько штук из одного стака выкладывается на прилавок за раз. */
    static final int SHOP_TAKE_PER_ITEM = 16;

    private CityStock() {}

    /**
     * Свести учёт города с его сундуками: изменения учёта с прошлой сверки
     * перенести в сундуки, затем перечитать учёт из сундуков. То, что не
     * влезло в сундуки, остаётся в учёте сверх них.
     */
    public static void sync(ServerLevel level, String key, Settlement s) {
        UUID employer = WorkSite.cityId(key);
        List<Container> chests = chests(level, employer);
        // With no loaded chests nothing is touched, not even firstSync or the snapshot, so the
        // recorded stock stays exactly as it was.
        if (chests.isEmpty()) return;

        Map<String, Integer> overflow = new TreeMap<>();
        // synced holds the chest contents seen at the previous sync. On the first sync it is null,
        // so no delta is pushed and the chests simply overwrite the stock.
        if (s.synced != null) {
            Map<String, Integer> delta = new TreeMap<>();
            for (Map.Entry<String, Integer> e : s.stock.view().entrySet())
                delta.merge(e.getKey(), e.getValue(), Integer::sum);
            for (Map.Entry<String, Integer> e : s.synced.entrySet())
                delta.merge(e.getKey(), -e.getValue(), Integer::sum);
            // Example: recorded iron 10 against synced 4 gives a delta of +6; if the chests accept
            // only 5, overflow keeps the remaining 1.
            for (var e : delta.entrySet()) {
                if (e.getValue() > 0) {
                    int in = put(chests, e.getKey(), e.getValue());
                    if (in < e.getValue()) overflow.put(e.getKey(), e.getValue() - in);
                } else if (e.getValue() < 0) {
                    // The count actually taken is not used; the reread below decides what the
                    // stock ends up holding.
                    take(chests, e.getKey(), -e.getValue());
                }
            }
        }
        if (s.firstSync < 0) s.firstSync = level.m_46467_();
        Map<String, Integer> now = read(chests);
        s.stock.clear();
        for (var e : now.entrySet()) s.stock.add(e.getKey(), e.getValue());
        for (var e : overflow.entrySet()) s.stock.add(e.getKey(), e.getValue());
        // The snapshot holds only chest counts, so overflow stays in the stock but not in synced
        // and returns as positive delta on the next sync, where it is retried. Continuing the
        // example: the chests now hold 9, the stock becomes 10, synced is 9, and the next delta is
        // 1.
        s.synced = new TreeMap<>(now);
        WorldSim.get(level).m_77762_();
    }

    /**
     * Выложить на прилавок товары со склада, которые продаёт лавка этого типа.
     *
     * @return сколько штук выложено
     */
    public static int supplyShop(ServerLevel level, String cityKey, CityPlan.ShopType shop,
                                 Container shelf) {
        List<Container> chests = chests(level, WorkSite.cityId(cityKey));
        if (chests.isEmpty()) return 0;
        int moved = 0;
        for (Container c : chests) {
            for (int i = 0; i < c.m_6643_(); i++) {
                ItemStack st = c.m_8020_(i);
                if (st.m_41619_() || !sells(shop, st)) continue;
                int slot = emptySlot(shelf);
                // When the shelf is full the method returns at once, before the shelf is marked
                // changed.
                if (slot < 0) return moved;
                // Splitting removes the lot from the chest's own stack, at most 16 per stack per
                // call, so a stack of 40 gives 16 and leaves 24 in the chest.
                ItemStack lot = st.m_41620_(Math.min(SHOP_TAKE_PER_ITEM, st.m_41613_()));
                shelf.m_6836_(slot, lot);
                moved += lot.m_41613_();
                c.m_6596_();
            }
        }
        shelf.m_6596_();
        return moved;
    }

    /** Продаёт ли лавка этого типа данный товар. */
    private static boolean sells(CityPlan.ShopType shop, ItemStack st) {
        var it = st.m_41720_();
        return switch (shop) {
            case BARMAN -> st.m_41614_();
            case ARMOR -> it instanceof ArmorItem;
            case WEAPONS -> Weapons.isWeapon(st);
            case BUILDING -> it instanceof BlockItem
                    || st.m_150930_(Items.f_42416_)
                    || st.m_150930_(Items.f_151052_);
            case MIXED -> !(it instanceof ArmorItem)
                    && !Weapons.isWeapon(st);
            // A fence shop is never stocked. MIXED takes anything that is neither armour nor a
            // weapon.
            case FENCE -> false;
        };
    }

    private static int emptySlot(Container c) {
        for (int i = 0; i < c.m_6643_(); i++) if (c.m_8020_(i).m_41619_()) return i;
        return -1;
    }

    /** Посчитать, что лежит во всех сундуках вместе. */
    public static Map<String, Integer> read(List<Container> chests) {
        Map<String, Integer> out = new TreeMap<>();
        for (Container c : chests) {
            for (int i = 0; i < c.m_6643_(); i++) {
                ItemStack st = c.m_8020_(i);
                if (st.m_41619_()) continue;
                ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(st.m_41720_());
                // Counts are keyed by registry id string and summed across all slots and chests.
                // The TreeMap keeps the keys sorted.
                out.merge(id.toString(), st.m_41613_(), Integer::sum);
            }
        }
        return out;
    }

    /** Сундуки работодателя, стоящие в загруженных чанках. */
    static List<Container> chests(ServerLevel level, UUID employer) {
        List<Container> out = new ArrayList<>();
        for (BlockPos p : TerritoryChestRegistry.get(level).chestsOf(
                level, employer)) {
            // Positions in unloaded chunks are skipped, and so are positions where no container is
            // found.
            if (!LoadedChunks.block(level, p)) continue;
            Container c = Containers.at(level, p);
            if (c != null) out.add(c);
        }
        return out;
    }

    /** Разложить до {@code n} штук по сундукам; возвращает, сколько поместилось. */
    static int put(List<Container> chests, String id, int n) {
        Item item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(id));
        if (item == null || item == Items.f_41852_) return 0;    // неизвестный предмет
        int left = n;
        int max = new ItemStack(item).m_41741_();
        for (Container c : chests) {
            // Empty slots and partial stacks are filled in slot order in a single pass, and stacks
            // with a tag are never topped up. Example: max 64, n 70, slot 0 holds 60 and slot 1 is
            // empty; slot 0 gets 4, slot 1 gets 64, and 2 go to the next slot.
            for (int i = 0; i < c.m_6643_() && left > 0; i++) {
                ItemStack st = c.m_8020_(i);
                if (st.m_41619_()) {
                    int k = Math.min(max, left);
                    c.m_6836_(i, new ItemStack(item, k));
                    left -= k;
                } else if (st.m_41720_() == item && !st.m_41782_() && st.m_41613_() < max) {
                    int k = Math.min(max - st.m_41613_(), left);
                    st.m_41769_(k);
                    left -= k;
                }
            }
            c.m_6596_();
            if (left <= 0) break;
        }
        return n - left;
    }

    /** Забрать до {@code n} штук из сундуков; возвращает, сколько забрано. */
    static int take(List<Container> chests, String id, int n) {
        Item item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(id));
        int left = n;
        for (Container c : chests) {
            int before = left;
            for (int i = 0; i < c.m_6643_() && left > 0; i++) {
                ItemStack st = c.m_8020_(i);
                // Unlike put, matching here ignores tags, so tagged stacks can also be drawn down.
                if (st.m_41619_() || st.m_41720_() != item) continue;
                int k = Math.min(st.m_41613_(), left);
                st.m_41774_(k);
                left -= k;
            }
            // Only chests whose contents changed are marked as changed.
            if (left != before) c.m_6596_();
            if (left <= 0) break;
        }
        return n - left;
    }
}
