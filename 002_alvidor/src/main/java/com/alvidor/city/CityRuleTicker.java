/*
 * Runs once per game day over every named town. Each town first has its unrest and ruin updated
 * from food, guards, raid and crime heat and unrepaired damage. Towns without a player holder then
 * only get their treasury topped up, while player-held towns mine resources, gain recruits,
 * receive tax and have their garrison rostered. The per-city lastDay field in CityRuleData stops a
 * town from being processed twice on the same day.
 */
package com.alvidor.city;

import com.alvidor.alife.Economy;
import com.alvidor.alife.Settlement;
import com.alvidor.alife.Treasury;
import com.alvidor.alife.WorldSim;
import com.alvidor.alife.econ.Res;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.trade.Ledger;
import com.alvidor.trade.Prosperity;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CityLook;
import com.alvidor.worldgen.city.CitySites;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Суточный тик городов: разруха и волнения для всех городов; для городов игроков — добыча,
 * рекруты, налог и гарнизон, для городов под NPC — пополнение казны.
 */
public final class CityRuleTicker {

    private CityRuleTicker() {}

    /** Множитель налога для городов под NPC. */
    static final double NPC_TAX_MULT = 2.5;

    private static void unrestDay(ServerLevel level, CitySites.City c, String key,
                                  CityRuleData.Rec rec, Settlement s) {
        // At least one resident is counted, so the food ratio never divides by zero.
        int people = Math.max(1, Economy.residents(level, PatrolSim.get(level), key, c));
        int food = 0;
        for (String f : Res.FOODS) food += s.stock.count(f);
        // Example: 10 food for 10 people gives 1 - 10/20 = 0.5 hunger; 20 or more food gives 0.
        double hunger = 1.0 - Math.min(1.0, food / (people * 2.0));   // 2 единицы еды на жителя
        // Example: 3 guards out of 4 slots gives 0.25; a town with no guard slots has no gap.
        double guardGap = s.guardMax <= 0 ? 0 : 1.0 - Math.min(1.0, (double) s.guard / s.guardMax);
        // разрушенная стена держит разруху не ниже 65
        if (CityLook.wall(c) == CityLook.Wall.RUIN) rec.ruin = Math.max(rec.ruin, 65);
        double target = Unrest.target(rec.raidHeat, rec.crimeHeat, rec.ruin, hunger, guardGap);
        // A thieves' guild lowers the target by 10, but never below 0.
        if (CityLook.thievesGuild(c)) target = Math.max(0, target - 10);
        rec.unrest = Unrest.afterDay(rec.unrest, target);
        // The heats decay every day: raid heat keeps 75% and crime heat keeps 60%.
        rec.raidHeat *= 0.75;
        rec.crimeHeat *= 0.6;
    }

    public static void dailyTick(ServerLevel level, long day) {
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) return;
        KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(
                bs.getSeedOffset(), bs.getIslandScale());
        WorldSim sim = WorldSim.get(level);
        CityRuleData rule = CityRuleData.get(level);
        CityData cityData = CityData.get(level);
        for (CitySites.City c : CitySites.named(level.m_7328_(), tdf)) {
            // Only towns are ticked; other named sites are skipped.
            if (!c.town()) continue;
            UUID holder = CityOwnership.playerHolderOf(level, c);
            String key = Settlement.key(c);
            CityRuleData.Rec rec = rule.of(key);
            if (rec.lastDay == day) continue;   // один раз в день на город

            Settlement reserve = sim.settlement(c);
            // cutOff decides the shop count and therefore the income for both NPC and player
            // towns.
            boolean cutOff = Supply.ruined(reserve.guard, reserve.patrol, !sim.isCutOff(c));

            unrestDay(level, c, key, rec, reserve);

            // непочиненные повреждения города увеличивают разруху
                long cityLongForDamage = cityLongOf(level, cityData, c);
            // A value of 0 means no matching city record was found, so there is no pending damage.
            int pending = cityLongForDamage == 0 ? 0 : cityData.phantomCount(cityLongForDamage);
            rec.ruin = Ruin.fromDamage(rec.ruin, pending);
            // The second argument tells afterDay whether any guard or patrol is present.
            rec.ruin = Ruin.afterDay(rec.ruin, reserve.guard > 0 || reserve.patrol > 0);

            if (holder == null) {
                // NPC towns skip mining, recruits and the garrison; npcTreasury sets lastDay
                // itself.
                npcTreasury(level, key, c, rec, day, cutOff);
                rule.markDirty();
                continue;
            }
            rec.lastDay = day;
            boolean ruined = cutOff || Ruin.ruined(rec.ruin);

            int tier = Settlement.cityTier(c.rank());
            CityHoldings.mine(level, c, rec, CityYield.perDay(tier, rec.ruin));
            // Recruits are capped at 10.
            rec.recruits = Math.min(10, rec.recruits + CityYield.recruitsPerDay(tier, rec.ruin));

            int income = dailyIncome(c, rec, cutOff);
            Ledger.deposit(level, key, income, Ledger.Source.TAX);
            rec.wagesPaid = true;

            sim.garrisonRoster(reserve, CityRaces.forFaction(c.faction().toFactionId()));

            rule.markDirty();
        }
    }

    /** Казна города под NPC: начальное пополнение до уровня тира, затем суточный налог. */
    private static void npcTreasury(ServerLevel level, String key, CitySites.City c,
                                    CityRuleData.Rec rec, long day, boolean cutOff) {
        // Runs on a record's first processed day or while its seedGen is below 2. It deposits the
        // gap between the tier's seed amount and the current treasury, then sets seedGen so this
        // does not repeat.
        if (rec.lastDay < 0 || rec.seedGen < 2) {
            Ledger.deposit(level, key,
                    Treasury.seed(Settlement.cityTier(c.rank())) - rec.treasury, Ledger.Source.SEED);
            rec.seedGen = 2;
        }
        rec.lastDay = day;
        Ledger.deposit(level, key,
                (int) Math.round(dailyIncome(c, rec, cutOff) * NPC_TAX_MULT
                        * Prosperity.taxMult(
                                Prosperity.get(level).of(key))),
                Ledger.Source.TAX);
    }

    /** Суточный налог по числу работающих лавок с учётом разрухи. */
    public static int dailyIncome(CitySites.City c, CityRuleData.Rec rec, boolean cutOff) {
        // The shop count from the radius (1 when cut off) is reduced by ruin and then converted
        // into tax.
        return Rule.taxIncome(Ruin.workingShops(workingShops(c, cutOff), rec.ruin));
    }

    /** Число лавок по радиусу города; у отрезанного — одна. */
    private static int workingShops(CitySites.City c, boolean ruined) {
        if (ruined) return 1;
        // Example: radius 100 gives 4 shops; any radius under 24 still gives 1.
        double width = Math.max(1, c.radius() / 24);
        return Math.max(1, (int) width);
    }

    private static long cityLongOf(ServerLevel level, CityData data, CitySites.City c) {
        // Looks up the city record at the site's centre and flat height; 0 stands for not found.
        Optional<Long> found = data.findCity(new BlockPos(c.cx(), c.flatY(), c.cz()));
        return found.orElse(0L);
    }
}
