package com.alvidor.city;

import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.entity.npc.patrol.WorldEventLog;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Applies the city rule to player-held towns, once per in-game day. */
public final class CityRuleTicker {
    private CityRuleTicker() {}

    /** Call once per new in-game day. */
    public static void dailyTick(ServerLevel level, long day) {
        // With no active biome source no site can be laid out, so no city is ticked that day.
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) return;
        // Built with the same seed offset and island scale as the active biome source, so
        // CitySites.named lists the same sites that worldgen placed.
        KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        PatrolSim sim = PatrolSim.get(level);
        CityRuleData rule = CityRuleData.get(level);

        CityData cityData = CityData.get(level);
        for (CitySites.City c : CitySites.named(level.m_7328_(), tdf)) {
            // The rule applies to towns only.
            if (!c.town()) continue;
            UUID holder = CityOwnership.playerHolderOf(level, c);
            if (holder == null) continue;             // no player holder -> nobody to hold to account

            String key = PatrolSim.key(c);
            CityRuleData.Rec rec = rule.of(key);
            // lastDay is set before any work, so a second call for the same day does nothing and
            // each city is ticked at most once a day.
            if (rec.lastDay >= day) continue;         // this city was already ticked today
            rec.lastDay = day;

            PatrolSim.CityReserve reserve = sim.reserve(c);
            boolean cutOff = Supply.ruined(reserve.guard, reserve.patrol, !sim.isCutOff(c));

            // Ruin is floored by the pending block damage not yet repaired, then a manned
            // city repairs a day's worth of it.
            long cityLongForDamage = cityLongOf(level, cityData, c);
            // 0 means no city is registered at this centre, so the city counts as having no
            // pending damage.
            int pending = cityLongForDamage == 0L ? 0 : cityData.getDamagesCopy(cityLongForDamage).size();
            // The floor comes before the repair. So 80 pending blocks give a floor of 10, and a
            // manned city with ruin of 10 or less ends the day at 7.
            rec.ruin = Ruin.fromDamage(rec.ruin, pending);
            rec.ruin = Ruin.afterDay(rec.ruin, reserve.guard > 0 || reserve.patrol > 0);
            boolean ruined = cutOff || Ruin.ruined(rec.ruin);
            int tier = PatrolSim.cityTier(c.rank());
            // The day's yield fills the stock, up to the stock cap.
            int mined = CityYield.perDay(tier, rec.ruin);
            int cap = CityYield.stockCap(tier, rec.ruin);
            // The cap falls as ruin rises, so this can also cut stock already held. Tier 0 at ruin
            // 40 caps at 14 x 7 = 98.
            rec.stock = Math.min(cap, rec.stock + mined);
            // Recruits trickle in unless the city is ruined, up to the pool cap.
            rec.recruits = Math.min(CityYield.HIRE_POOL_MAX,
                    rec.recruits + CityYield.recruitsPerDay(tier, rec.ruin));
            rec.treasury += dailyIncome(c, rec, cutOff);
            boolean paid = true; // wages always count as paid
            rec.wagesPaid = true;

            // A garrison whose dominant race is not of the city's native race family weighs
            // on the city's temper.
            String nativeRace = CityRaces.forFaction(c.faction().toFactionId());
            GarrisonRoster roster = sim.garrisonRoster(reserve, nativeRace);
            String garrisonRace = roster.dominant();
            boolean sameRace = CityRaces.sameFamily(garrisonRace, nativeRace);
            // An empty garrison has no dominant race, so it never counts as alien.
            boolean alienRace = garrisonRace != null && !sameRace;

            // The day's change in the holder's tolerance; holding too many cities also counts against it.
            int tax = rec.tax;
            boolean overstretched = Rule.overstretch(CityOwnership.get(level).countHeldBy(holder));
            int delta = Rule.dailyDelta(Rule.dailyTerms(
                    reserve.guard, reserve.guardMax, paid, sameRace, alienRace, tax, ruined, overstretched));
            // Tolerance is stored per city and holder in CityData.
            long cityLong = cityLongOf(level, cityData, c);
            // A positive delta raises tolerance and a negative one lowers it by its size. With no
            // registered city (0), tolerance is neither changed nor read.
            if (delta != 0 && cityLong != 0) {
                if (delta > 0) cityData.increaseTolerance(cityLong, holder, delta);
                else           cityData.decreaseTolerance(cityLong, holder, -delta);
            }
            // Low tolerance makes guards desert.
            if (cityLong != 0) {
                int deserters = Rule.desertersFor(reserve.guard, cityData.getTolerance(cityLong, holder));
                if (deserters > 0) {
                    // Clamped so the guard count cannot go negative.
                    reserve.guard = Math.max(0, reserve.guard - deserters);
                    sim.m_77762_();
                    WorldEventLog.get(level).add(level, level.m_46467_(),
                            "alvidor.event.city.unrest", c.name(), deserters, reserve.guard);
                }
            }
            // Marked for every ticked city, because lastDay has changed.
            rule.markDirty();
        }
    }

    /**
     * Daily income from the working shops at a city: income = shops x tax.
     */
    public static int dailyIncome(CitySites.City c, CityRuleData.Rec rec, boolean cutOff) {
        // Shops are counted from the radius, then thinned by ruin, then multiplied by the tax.
        return Rule.taxIncome(Ruin.workingShops(workingShops(c, cutOff), rec.ruin), rec.tax);
    }

    private static int workingShops(CitySites.City c, boolean ruined) {
        // When true, no shop works and the income is 0. Otherwise radius 72 gives 72 / 24 = 3
        // shops, and any radius below 48 gives the minimum of 1.
        if (ruined) return 0;
        // at least one shop; more in bigger settlements
        return Math.max(1, c.radius() / 24);
    }

    /**
     * Resolves this site's city id in CityData from its centre, or 0 when no city is
     * registered there.
     */
    private static long cityLongOf(ServerLevel level, CityData data, CitySites.City c) {
        // Matches only the exact centre block at the site's flat height.
        Optional<Long> found = data.findCity(new BlockPos(c.cx(), c.flatY(), c.cz()));
        return found.orElse(0L);
    }
}
