package com.alvidor.city;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-shop restock anchors, level-wide. Keyed by the shop's packed
 * {@link BlockPos} and storing the rule day the shop was last stocked.
 */
public final class ShopStockData extends SavedData {

    private static final String DATA_KEY = "alvidor_shop_stock";

    /**
     * An absent key means the shop was never stocked.
     */
    private final Map<Long, Long> lastStockDay = new HashMap<>();

    public static ShopStockData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(ShopStockData::load, ShopStockData::new, DATA_KEY);
    }

    /** The rule day this shop was last stocked; -1 if never. */
    public long lastDay(BlockPos shopPos) {
        return lastStockDay.getOrDefault(shopPos.m_121878_(), -1L);
    }

    public void setLastDay(BlockPos shopPos, long day) {
        // Overwrites any earlier day stored for the same position.
        lastStockDay.put(shopPos.m_121878_(), day);
        m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag days = new CompoundTag();
        for (Map.Entry<Long, Long> e : lastStockDay.entrySet()) {
            // Compound keys are strings, so each packed position is written as decimal text and
            // parsed back with Long.parseLong in load.
            days.m_128356_(Long.toString(e.getKey()), e.getValue());
        }
        tag.m_128365_("Days", days);
        return tag;
    }

    public static ShopStockData load(CompoundTag tag) {
        ShopStockData data = new ShopStockData();
        CompoundTag days = tag.m_128469_("Days");
        for (String key : days.m_128431_()) {
            try {
                // A key that fails to parse is dropped, and that shop then reads as day -1.
                data.lastStockDay.put(Long.parseLong(key), days.m_128454_(key));
            } catch (NumberFormatException ignored) {
                // A corrupt key counts as a never-stocked shop, not a crash.
            }
        }
        return data;
    }
}
