package com.alvidor.trade;

import com.alvidor.alife.Caravans;
import com.alvidor.alife.Settlement;
import com.alvidor.alife.WorldSim;
import com.alvidor.alife.econ.Res;
import com.alvidor.city.CityRuleData;
import com.alvidor.city.Ruin;
import com.alvidor.item.Weapons;
import com.alvidor.war.siege.Besieged;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * События в городе: голод, осада, руина и ярмарка. Голод, осада и руина действуют сразу;
 * ярмарка накануне своего дня идёт как слух и на цену ещё не влияет.
 *
 * Список событий города кешируется на CACHE_TICKS тиков. Множители разных событий
 * перемножаются.
 */
public final class TradeEvents {

    public enum Kind { FAMINE, SIEGE, RUIN, FAIR }

    /** kind — что происходит; minutesLeft — сколько осталось (-1, если неизвестно: голод,
     *  осада, руина); rumor — событие ещё не началось (ярмарка завтра). */
    public record Info(Kind kind, int minutesLeft, boolean rumor) {}

    // --- тюнинг ---
    public static final double FOOD = 1.5;     // голод: еда
    public static final double WAR = 1.6;      // осада: оружие, медицина
    public static final double BUILD = 1.4;    // руина: блоки
    public static final double FAIR_SELL = 1.2;// ярмарка: надбавка на продажу в город
    public static final int FAIR_PERIOD = 6;   // дней — период повторения ярмарки

    private static final long CACHE_TICKS = 600; // сколько тиков список событий берётся из кеша
    /**
     * The key is Settlement.key(city). An entry is reused for CACHE_TICKS.
     */
    private static final Map<String, Cached> CACHE = new HashMap<>();
    private record Cached(long at, List<Info> list) {}

    /** Актуальные события города; у не-городов событий нет, ярмарка бывает только при ранге от 60. */
    public static List<Info> of(ServerLevel level, CitySites.City city) {
        String key = Settlement.key(city);
        long now = level.m_46467_();
        Cached c = CACHE.get(key);
        // The cached list instance goes straight to callers, so callers must never modify it.
        if (c != null && now - c.at < CACHE_TICKS) return c.list;

        List<Info> out = new ArrayList<>();
        WorldSim sim = WorldSim.get(level);
        // Non-towns get an empty list, and that empty list is cached too.
        if (city.town()) {
            if (famine(level, sim, city)) out.add(new Info(Kind.FAMINE, -1, false));
            if (Besieged.under(level, new BlockPos(city.cx(), city.flatY(), city.cz()), city.radius())) {
                out.add(new Info(Kind.SIEGE, -1, false));
            }
            if (Ruin.ruined(CityRuleData.get(level).ruinOf(key))) {
                out.add(new Info(Kind.RUIN, -1, false));
            }
            // ярмарка: хэш города разносит города по дням периода; накануне — слух
            long day = level.m_46468_() / 24000L;
            // floorMod keeps the slot in 0..5 even for a negative hash. For example, floorMod(-7,
            // 6) = 5, while -7 % 6 = -1 would never match a day.
            long slot = Math.floorMod(key.hashCode(), FAIR_PERIOD);
            if (city.rank() >= 60) {
                // Minutes are counted as 1200 ticks each. At tick 12000 of a day, that gives 12000
                // / 1200 = 10.
                int toNextDay = (int) ((24000L - level.m_46468_() % 24000L) / 1200L);
                if (day % FAIR_PERIOD == slot) {
                    // Integer division gives 0 in the last 1200 ticks of a day, so max keeps at
                    // least 1. For a rumor, the same value counts down to the fair's start.
                    out.add(new Info(Kind.FAIR, Math.max(1, toNextDay), false));
                } else if ((day + 1) % FAIR_PERIOD == slot) {
                    out.add(new Info(Kind.FAIR, Math.max(1, toNextDay), true));
                }
            }
        }
        CACHE.put(key, new Cached(now, out));
        return out;
    }

    /** Голод: запас еды меньше четверти нормы */
    private static boolean famine(ServerLevel level, WorldSim sim, CitySites.City city) {
        int stock = 0, norm = 0;
        for (String f : Res.FOODS) {
            stock += sim.settlement(city).stock.count(f);
            norm += Caravans.norm(level, sim, city, f);
        }
        // A city with no food norm is never in famine. With norm 40, famine starts below 10 in
        // stock.
        return norm > 0 && stock < norm * 0.25;
    }

    /** Надбавка к цене позиции в этом городе; 1.0 - событий по этой категории нет. */
    public static double multiplier(ServerLevel level, @Nullable CitySites.City city,
                                    ItemStack st, PriceBook.Side side) {
        // A missing city or an empty stack always prices at 1.0.
        if (city == null || st.m_41619_()) return 1.0;
        double m = 1.0;
        // Matching events multiply together. A block sold to a ruined city during its fair gets
        // 1.4 × 1.2 = 1.68.
        for (Info i : of(level, city)) {
            if (i.rumor()) continue; // слух на цену не влияет
            switch (i.kind()) {
                case FAMINE -> { if (st.m_41614_()) m *= FOOD; }
                case SIEGE -> {
                    if (Weapons.isWeapon(st) || st.m_41720_() == Items.f_42412_ || isMedical(st)) {
                        m *= WAR;
                    }
                }
                case RUIN -> { if (st.m_41720_() instanceof BlockItem) m *= BUILD; }
                case FAIR -> { if (side == PriceBook.Side.SELL_TO_CITY) m *= FAIR_SELL; }
            }
        }
        return m;
    }

    /** Медицина: определяется по пути идентификатора предмета */
    private static boolean isMedical(ItemStack st) {
        // Only the path is checked, not the namespace, so any item whose path contains these words
        // counts.
        String p = BuiltInRegistries.f_257033_.m_7981_(st.m_41720_()).m_135815_();
        return p.contains("first_aid") || p.contains("splint");
    }

    /** Есть ли в городе хоть одно действующее (не слух) событие */
    public static boolean active(ServerLevel level, CitySites.City city) {
        // A city with only a fair rumor counts as inactive.
        for (Info i : of(level, city)) if (!i.rumor()) return true;
        return false;
    }
}
