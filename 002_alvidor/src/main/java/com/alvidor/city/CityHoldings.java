package com.alvidor.city;

import com.alvidor.alife.Economy;
import com.alvidor.alife.Settlement;
import com.alvidor.alife.WorldSim;
import com.alvidor.alife.econ.Quota;
import com.alvidor.command.KenshiCommand;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.NpcComposition;
import com.alvidor.entity.npc.NpcFactory;
import com.alvidor.entity.npc.patrol.PatrolComposition;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.factions.FactionId;
import com.alvidor.item.EconomyHelper;
import com.alvidor.squad.SquadEnlist;
import com.alvidor.squad.SquadLimits;
import com.alvidor.territory.TerritoryData;
import com.alvidor.trade.Ledger;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Владения города: добыча в запас поселения, излишки сверх целевых запасов и наём стражников.
 */
public final class CityHoldings {

    private CityHoldings() {
    }

    /** Ключ → город. null — источник биомов ещё не готов или город не найден. */
    public static CitySites.City cityByKey(ServerLevel level, String key) {
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        // Returns null while the biome source is not ready, so callers must handle null.
        if (bs == null) return null;
        // The density function and named-city list are rebuilt on every lookup.
        var tdf = new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        for (CitySites.City c : CitySites.named(level.m_7328_(), tdf)) {
            if (Settlement.key(c).equals(key)) return c;
        }
        return null;
    }

    /** Ресурс города — {@link CityYield#of} по биому в центре города и признаку посёлка. */
    public static CityYield.Resource resourceOf(ServerLevel level, CitySites.City c) {
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        // An empty biome name is passed when the biome source is missing.
        String biome = bs == null ? "" : bs.biomeTypeAt(c.cx(), c.cz()).name().toLowerCase(Locale.ROOT);
        return CityYield.of(biome, c.town());
    }

    /** Зачислить добытое {@code mined}, а прежде — накопленный {@code rec.stock} (после чего он обнуляется). */
    public static void mine(ServerLevel level, CitySites.City c, CityRuleData.Rec rec, int mined) {
        Settlement s = WorldSim.get(level).settlement(c);
        // Stored yield is credited before the new amount and then cleared, so it is never counted
        // twice.
        if (rec.stock > 0) {
            add(level, c, s, resourceOf(level, c), rec.stock);
            rec.stock = 0;
        }
        add(level, c, s, resourceOf(level, c), mined);
    }

    /** Каты идут в бухгалтерию города, остальное — в запас поселения. */
    private static void add(ServerLevel level, CitySites.City c, Settlement s, CityYield.Resource res, int n) {
        // Zero or negative amounts are ignored.
        if (n <= 0) return;
        // Kats bypass the stock and are recorded in the ledger as mine income.
        if (res == CityYield.Resource.KATS) Ledger.deposit(level, Settlement.key(c), n, Ledger.Source.MINE);
        else s.stock.add(itemIdOf(res), n);
    }

    /** Излишек по каждому предмету запаса сверх целевого уровня {@link Quota#target}. */
    public static Map<String, Integer> surplus(ServerLevel level, CitySites.City c) {
        Settlement s = WorldSim.get(level).settlement(c);
        int residents = Economy.residents(level, PatrolSim.get(level), Settlement.key(c), c);
        Map<String, Integer> out = new TreeMap<>();
        for (Map.Entry<String, Integer> e : s.stock.view().entrySet()) {
            // The target depends on resident count, guardMax and demand. Example: stock 150
            // against a target of 100 gives 50.
            int over = e.getValue() - Quota.target(e.getKey(), residents, s.guardMax, s.demand);
            // Items at or below target are left out. The TreeMap keeps ids in sorted order.
            if (over > 0) out.put(e.getKey(), over);
        }
        return out;
    }

    /** Суммарный излишек в штуках. */
    public static int surplusTotal(ServerLevel level, CitySites.City c) {
        int t = 0;
        for (int v : surplus(level, c).values()) t += v;
        return t;
    }

    /** Забрать весь излишек без ограничения по слотам. */
    public static Map<String, Integer> takeSurplus(ServerLevel level, CitySites.City c) {
        return takeSurplus(level, c, Integer.MAX_VALUE);
    }

    /**
     * Забрать излишек, уложившись в {@code maxSlots} слотов; более дорогие за штуку предметы берутся первыми.
     * Возвращает забранное по предметам.
     */
    public static Map<String, Integer> takeSurplus(ServerLevel level, CitySites.City c, int maxSlots) {
        Settlement s = WorldSim.get(level).settlement(c);
        Map<String, Integer> got = new TreeMap<>();
        List<Map.Entry<String, Integer>> order = new ArrayList<>(surplus(level, c).entrySet());
        // Negated to sort by descending price. The sort is stable, so equal prices keep id order.
        order.sort(Comparator.comparingInt(e -> -unitWorth(e.getKey())));
        int slots = maxSlots;
        for (Map.Entry<String, Integer> e : order) {
            if (slots <= 0) break;
            int stack = stackSize(e.getKey());
            // The long product avoids overflow when maxSlots is Integer.MAX_VALUE. Example: 3
            // slots with stack 64 allow up to 192.
            int want = (int) Math.min(e.getValue(), (long) slots * stack);
            // take may return less than requested, and only what was returned is recorded.
            int n = s.stock.take(e.getKey(), want);
            if (n > 0) {
                got.put(e.getKey(), n);
                // Example: 100 items with stack 64 use 2 slots.
                slots -= (n + stack - 1) / stack; // занятые слоты с округлением вверх
            }
        }
        // World data is marked dirty even when nothing was taken.
        WorldSim.get(level).m_77762_();
        return got;
    }

    /** Размер стака предмета; 64, если предмет неизвестен. */
    private static int stackSize(String id) {
        Item it = BuiltInRegistries.f_257033_.m_7745_(ResourceLocation.m_135820_(id));
        // Floored at 1 so the slot rounding never divides by zero.
        return it == null ? 64 : Math.max(1, it.m_41459_());
    }

    /** Цена продажи одной штуки; 0, если предмет неизвестен. */
    private static int unitWorth(String id) {
        Item it = BuiltInRegistries.f_257033_.m_7745_(ResourceLocation.m_135820_(id));
        // Unknown items are worth 0, so they sort last.
        return it == null ? 0 : TradePricing.sellPriceOf(new ItemStack(it));
    }

    /** Ресурс города → id предмета. */
    static String itemIdOf(CityYield.Resource res) {
        return switch (res) {
            case IRON -> "minecraft:iron_ingot";
            case COPPER -> "minecraft:copper_ingot";
            case STONE -> "minecraft:stone";
            case FOOD -> "minecraft:bread";
            case FUEL -> "minecraft:coal";
            case KATS -> "alvidor:kats";
        };
    }

    public enum HireResult { HIRED, NO_BEACON, POOL_EMPTY, NO_KATS, SQUAD_FULL, FAILED }

    /** Цена найма: базовая цена тира {@link CityYield#hirePrice} с поправкой на уже имеющийся отряд игрока. */
    public static int hirePrice(ServerPlayer sp, int tier) {
        return SquadLimits.hirePrice(CityYield.hirePrice(tier),
                SquadEnlist.owned(sp));
    }

    /**
     * Нанять одного стражника из пула города: спавнится у маяка игрока, каты списываются после
     * успешного спавна, боец зачисляется в отряд.
     */
    public static HireResult hire(ServerLevel level, ServerPlayer sp,
                                  CitySites.City c, CityRuleData.Rec rec) {
        // Cheap checks come first. Kats are only checked here and are removed after the spawn
        // succeeds.
        if (rec.recruits <= 0) return HireResult.POOL_EMPTY;
        BlockPos beacon = TerritoryData.get(level).beaconOf(sp.m_20148_());
        if (beacon == null) return HireResult.NO_BEACON;
        if (!SquadEnlist.hasRoom(sp)) return HireResult.SQUAD_FULL;
        int tier = Settlement.cityTier(c.rank());
        int price = hirePrice(sp, tier);
        if (EconomyHelper.katBalance(sp) < price) return HireResult.NO_KATS;

        String key = Settlement.key(c);
        // The seed mixes game time, city key and player, so repeated hires in one tick by the same
        // player roll identically.
        Random rng = new Random(level.m_46467_() ^ key.hashCode()
                ^ sp.m_20148_().hashCode());
        FactionId f = c.faction().toFactionId();
        // город без фракции снаряжает бойца как фракцию игрока
        FactionId gearFaction = f == FactionId.NONE ? FactionId.PLAYER : f;
        String race = WorldSim.get(level).settlement(c).roster.pick(rng);
        PatrolComposition.Rank rank = PatrolComposition.Rank.PRIVATE;
        KenshiMobBase mob = NpcFactory.spawn(level,
                new NpcFactory.Order(gearFaction, NpcComposition.Profile.GUARD).spec(race)
                        .level(PatrolComposition.rollStat(gearFaction, rank, rng)).persistent(),
                beacon.m_7494_(), rng);
        if (mob == null) return HireResult.FAILED;
        KenshiCommand.equipRole(mob, gearFaction, rank, rng);
        // списать не удалось — убрать заспавненного бойца
        if (!EconomyHelper.tryRemoveKats(sp, price)) { mob.m_146870_(); return HireResult.NO_KATS; }
        SquadEnlist.enlistSortie(sp, mob);
        // The pool shrinks only after a successful spawn and payment.
        rec.recruits--;
        // Marks rule data dirty so the reduced pool is saved.
        CityRuleData.get(level).m_77762_();
        return HireResult.HIRED;
    }
}
