package com.alvidor.alife;

import com.alvidor.alife.econ.Production;
import com.alvidor.alife.econ.Quota;
import com.alvidor.alife.econ.Stockpile;
import com.alvidor.city.CityRecovery;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionOutfit;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntFunction;

import net.minecraft.server.level.ServerLevel;

/**
 * Хозяйство поселений: суточный прогон производственных линий города по его складу,
 * спрос на броню и оружие, сытость жителей и кредит ремонта.
 */
public final class Economy {
    private Economy() {}

    /** Жителей в городе без переписи, по тиру (см. {@link Settlement#cityTier}). */
    static final int[] TOWN_RESIDENTS = {30, 40, 60};
    /** Жителей в деревне без переписи. */
    static final int VILLAGE_RESIDENTS = 20;
    /** Жителей на одного полевого работника. */
    static final int RESIDENTS_PER_FARMHAND = 10;

    /**
     * Сколько жителей кормит и одевает хозяйство поселения: живые мирные последней
     * переписи (с вычетом погибших), а без переписи — по размеру поселения.
     */
    public static int residents(ServerLevel level, PatrolSim sim, String key, CitySites.City c) {
        int[] pop = sim.population(key);
        // pop = {guards, guard cap, civilians alive, civilian pool}. A pool of 0 means no census
        // has counted the housing yet, so the size table stands in.
        if (pop != null && pop[3] > 0) return Math.max(0, pop[2]);
        return c.town() ? TOWN_RESIDENTS[Settlement.cityTier(c.rank())] : VILLAGE_RESIDENTS;
    }

    /** Тир хозяйства: у деревни один базовый набор. */
    static int tier(CitySites.City c) {
        return c.town() ? Settlement.cityTier(c.rank()) : 0;
    }

    /**
     * Производственные линии поселения фракции: по линии на каждую площадку
     * {@link CityIndustry} (все её рецепты — альтернативы по порядку, работников — сколько
     * станций), плюс поля по числу жителей.
     */
    public static List<Production.Line> lines(FactionId f, boolean town, int tier, int residents) {
        List<Production.Line> out = new ArrayList<>();
        // One field hand per ten residents, at least one: the farm's potatoes and carrots are the
        // food Production feeds residents with.
        out.add(new Production.Line("farm", Math.max(1, (residents + RESIDENTS_PER_FARMHAND - 1)
                / RESIDENTS_PER_FARMHAND)));
        for (Map.Entry<String, Integer> e : CityIndustry.sites(f, town, tier).entrySet()) {
            StringBuilder recipe = new StringBuilder();
            for (var r : CityBook.of(e.getKey(), f)) {
                if (recipe.length() > 0) recipe.append('|');
                recipe.append(r.id);
            }
            // A site with no recipe for this faction gets no line.
            if (recipe.length() > 0) out.add(new Production.Line(recipe.toString(), e.getValue()));
        }
        return out;
    }

    /** Суточный прогон хозяйства всех заведённых поселений за дни с прошлого прогона. */
    static void daily(ServerLevel level, WorldSim sim, long day) {
        KenshiTerrainDensityFunction tdf = WorldSim.tdf();
        if (tdf == null) return;
        PatrolSim ps = PatrolSim.get(level);
        List<CitySites.City> all = new ArrayList<>(CitySites.named(level.m_7328_(), tdf));
        all.addAll(CitySites.allVillages(level.m_7328_(), tdf));
        for (CitySites.City c : all) {
            String key = Settlement.key(c);
            // Only settlements the simulation already keeps are run; none is created here.
            Settlement s = sim.peekSettlement(key);
            if (s == null || s.econDay >= day) continue;
            // The first run covers one day. Missed days are caught up, at most MAX_DAYS of them.
            long days = s.econDay < 0 ? 1 : day - s.econDay;
            int residents = residents(level, ps, key, c);
            run(level, s, c, residents, (int) Math.min(days, Production.MAX_DAYS), false);
            s.repairCredit = CityRecovery.accrue(s.repairCredit, days, residents);
            s.econDay = day;
        }
        sim.m_77762_();
    }

    /**
     * Прогнать хозяйство поселения на {@code days} дней: линии заводятся при первом прогоне,
     * спрос считается по жителям и страже, линии стоят, пока их выходы не ниже цели.
     *
     * @param dry прогон на копии: склад, линии и сытость поселения не меняются
     */
    public static Production.Report run(ServerLevel level, Settlement s, CitySites.City c, int residents,
                                        int days, boolean dry) {
        FactionId f = CityOwnership.currentFaction(level, c).toFactionId();
        if (s.lines.isEmpty()) s.lines.addAll(lines(f, c.town(), tier(c), residents));
        s.demand = CityBook.demand(f, residents, s.guardMax);
        Map<String, Integer> demand = s.demand;
        int guards = s.guardMax;
        ToIntFunction<String> target = item -> Quota.target(item, residents, guards, demand);
        if (dry) {
            Stockpile stock = new Stockpile(s.stock.cap());
            for (var e : s.stock.view().entrySet()) stock.add(e.getKey(), e.getValue());
            List<Production.Line> lines = new ArrayList<>();
            for (Production.Line l : s.lines) {
                Production.Line copy = new Production.Line(l.recipe, l.workers);
                copy.carry = l.carry;
                lines.add(copy);
            }
            return Production.run(stock, lines, residents, days, s.foodCarry.clone(), target);
        }
        Production.Report rep = Production.run(s.stock, s.lines, residents, days, s.foodCarry, target);
        // A run of zero days says nothing about hunger, so fed is kept.
        if (rep.days > 0) s.fed = rep.fed;
        return rep;
    }

    /** Хозяйство города фракции на пустом месте, без потерь. */
    public static Production.Report simulate(FactionId f, boolean town, int tier, int residents, int guards,
                                             int days, Stockpile stock) {
        return simulate(f, town, tier, residents, guards, days, stock, false, 0, 0);
    }

    /**
     * Хозяйство города фракции на пустом месте, день за днём.
     *
     * @param losses с потерями: каждый день выбывает доля снаряжения в ходу (цели спроса)
     * @param wear   доля всего снаряжения, изнашиваемая за день
     * @param deaths доля стражи, гибнущая за день: с ней уходят её броня и оружие
     */
    public static Production.Report simulate(FactionId f, boolean town, int tier, int residents, int guards,
                                             int days, Stockpile stock, boolean losses,
                                             double wear, double deaths) {
        List<Production.Line> lines = lines(f, town, tier, residents);
        Map<String, Integer> demand = CityBook.demand(f, residents, guards);
        ToIntFunction<String> target = item -> Quota.target(item, residents, guards, demand);
        Set<String> civil = new HashSet<>();
        for (String id : FactionOutfit.idsCivilian(f)) civil.add("alvidor:" + id);
        Set<String> military = new HashSet<>();
        for (String id : FactionOutfit.idsMilitary(f)) military.add("alvidor:" + id);
        Map<String, Double> lossCarry = new HashMap<>();
        double[] foodCarry = new double[1];
        Production.Report total = new Production.Report();
        double fedDays = 0;
        // One day per step, so the losses fall between days and the run is not capped at MAX_DAYS.
        for (int d = 0; d < days; d++) {
            Production.Report rep = Production.run(stock, lines, residents, 1, foodCarry, target);
            rep.produced.forEach((k, v) -> total.produced.merge(k, v, Integer::sum));
            rep.consumed.forEach((k, v) -> total.consumed.merge(k, v, Integer::sum));
            total.starved.addAll(rep.starved);
            fedDays += rep.fed;
            total.days++;
            if (!losses) continue;
            for (Map.Entry<String, Integer> e : demand.entrySet()) {
                String id = e.getKey();
                // Anything but civilian-only clothing is guard gear (weapons included), as in
                // the demand split.
                boolean guardGear = !civil.contains(id) || military.contains(id);
                double rate = wear + (guardGear ? deaths : 0);
                // Fractions carry over, so 0.02 of a demand of 10 costs one piece every five days.
                double due = lossCarry.getOrDefault(id, 0.0) + e.getValue() * rate;
                int n = (int) Math.floor(due);
                lossCarry.put(id, due - n);
                stock.take(id, n);
            }
        }
        total.fed = total.days == 0 ? 1.0 : fedDays / total.days;
        return total;
    }
}
