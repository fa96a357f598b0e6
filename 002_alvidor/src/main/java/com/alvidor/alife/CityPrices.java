package com.alvidor.alife;

import com.alvidor.alife.econ.Market;
import com.alvidor.alife.econ.Quota;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.worldgen.city.CitySites;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

/**
 * Цена товара в городе — по его складу и его спросу.
 */
public final class CityPrices {
    private CityPrices() {}

    /**
     * Множитель к цене товара в городе; 1.0, если города, товара или поселения нет.
     */
    public static double multiplier(ServerLevel level, CitySites.City c, ItemStack st) {
        if (c == null || st.m_41619_()) return 1.0;
        String key = Settlement.key(c);
        Settlement s = WorldSim.get(level).peekSettlement(key);
        if (s == null) return 1.0;
        // The key is the item's registry id as "namespace:path", the same form the stock ledger
        // uses.
        String id = BuiltInRegistries.f_257033_.m_7981_(st.m_41720_())
                .toString();
        int residents = Economy.residents(level, PatrolSim.get(level), key, c);
        int target = Quota.target(id, residents, s.guardMax, s.demand);
        // Negative furnace or bench counts are treated as zero.
        boolean needed = Quota.needed(id, Math.max(0, s.furnaces), Math.max(0, s.benches));
        return Market.multiplier(s.stock.count(id), target, needed);
    }

    /**
     * Применить множитель: неположительная цена не меняется, иначе результат не меньше 1.
     */
    public static int apply(int base, double mult) {
        if (base <= 0) return base;
        // Rounding can reach 0, so the floor of 1 keeps a paid item paid. Base 3 at ×0.1 gives 1.
        return Math.max(1, (int) Math.round(base * mult));
    }
}
