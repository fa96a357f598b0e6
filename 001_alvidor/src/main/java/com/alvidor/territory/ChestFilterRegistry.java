/*
 * Keeps one Filter per chest position in a map, writes it out as a "Filters" list of compound tags
 * and rebuilds the map from that list in load. Positions with nothing set are kept out of the map,
 * and get falls back to Filter.EMPTY for them, so callers never receive null.
 */
package com.alvidor.territory;

import com.alvidor.item.KenshiItemCategory;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Per-chest filters (disabled flag, denied categories and item ids, display name), stored as overworld
 * SavedData as a "Filters" list of per-chest compound tags. */
public final class ChestFilterRegistry extends SavedData {
    private static final String SAVE_KEY = "kenshi_chest_filters";

    private ChestFilterRegistry() {}

    public record Filter(boolean disabled, java.util.Set<KenshiItemCategory> deniedCategories,
                         java.util.Set<String> deniedItemIds, String name) {
        /**
         * Returned for every position without an entry; it equals the all-default case that set
         * deletes from the map.
         */
        public static final Filter EMPTY = new Filter(false, java.util.Set.of(), java.util.Set.of(), "");
    }

    private final Map<BlockPos, Filter> byPos = new HashMap<>();

    public static ChestFilterRegistry get(ServerLevel level) {
        // Whatever level is passed, the lookup goes through the server's m_129783_() level, so all
        // callers share one registry instance.
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(ChestFilterRegistry::load, ChestFilterRegistry::new, SAVE_KEY);
    }

    public Filter get(BlockPos pos) {
        return byPos.getOrDefault(pos, Filter.EMPTY);
    }

    public void set(BlockPos pos, boolean disabled, Set<KenshiItemCategory> deniedCategories,
                    Set<String> deniedItemIds, String name) {
        // An all-default filter (not disabled, nothing denied, blank name) deletes the entry
        // instead of storing it: set(pos, false, {}, {}, "  ") removes pos, and get(pos) then
        // returns EMPTY. Set.copyOf throws on null elements, and a null name throws at isBlank.
        if (!disabled && deniedCategories.isEmpty() && deniedItemIds.isEmpty() && name.isBlank())
            byPos.remove(pos);
        else
            byPos.put(pos.m_7949_(), new Filter(disabled, java.util.Set.copyOf(deniedCategories),
                    java.util.Set.copyOf(deniedItemIds), name));
        // Marked on every call, even when the entry being removed did not exist.
        m_77762_();
    }

    public void remove(BlockPos pos) {
        if (byPos.remove(pos) != null) m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        var list = new ListTag();
        byPos.forEach((pos, f) -> {
            var e = new CompoundTag();
            e.m_128356_("Pos", pos.m_121878_());
            e.m_128379_("Disabled", f.disabled());
            var cats = new ListTag();
            for (KenshiItemCategory c : f.deniedCategories())
                cats.add(StringTag.m_129297_(c.name()));
            e.m_128365_("Cats", cats);
            var items = new ListTag();
            for (String id : f.deniedItemIds()) items.add(StringTag.m_129297_(id));
            e.m_128365_("Items", items);
            // Blank names are not written; load turns a missing Name back into an empty string.
            if (!f.name().isBlank()) e.m_128359_("Name", f.name());
            list.add(e);
        });
        tag.m_128365_("Filters", list);
        return tag;
    }

    public static ChestFilterRegistry load(CompoundTag tag) {
        ChestFilterRegistry d = new ChestFilterRegistry();
        // Type 10 reads only compound entries; the inner lists use type 8 for strings.
        var list = tag.m_128437_("Filters", 10);
        for (int i = 0; i < list.size(); i++) {
            var e = list.m_128728_(i);
            BlockPos pos = BlockPos.m_122022_(e.m_128454_("Pos"));
            boolean disabled = e.m_128471_("Disabled");
            Set<KenshiItemCategory> cats = EnumSet.noneOf(KenshiItemCategory.class);
            var catList = e.m_128437_("Cats", 8);
            for (int j = 0; j < catList.size(); j++) {
                // Category names that match no enum constant are dropped, so the rest of the
                // filter still loads.
                try { cats.add(KenshiItemCategory.valueOf(catList.m_128778_(j))); }
                catch (IllegalArgumentException ignored) {}
            }
            Set<String> items = new HashSet<>();
            var itemList = e.m_128437_("Items", 8);
            for (int j = 0; j < itemList.size(); j++) items.add(itemList.m_128778_(j));
            String name = e.m_128441_("Name") ? e.m_128461_("Name") : "";
            // A later entry with the same Pos replaces an earlier one.
            d.byPos.put(pos, new Filter(disabled, cats, items, name));
        }
        return d;
    }
}
