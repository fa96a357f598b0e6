package com.alvidor.entity.npc.patrol;

import com.alvidor.AlviDor;
import com.alvidor.factions.CityInheritance;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.factions.FallenCityData;
import com.alvidor.network.ScreenAlertPacket;
import com.alvidor.territory.SettlementTier;
import com.alvidor.territory.Territories;
import com.alvidor.territory.TerritoryData;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Периодические рейды на базы игроков и на павшие города.
 *
 * <p>Примерно раз в неделю (с джиттером) каждый игрок с маяком, чьё поселение
 * достойно атаки ({@link SettlementTier#worthAttacking()}), получает рейд
 * фракции с худшей к нему репутацией среди фракций, владеющих городами.
 * Пока идёт мировое событие, рейды не запускаются.
 */
public final class PlayerRaidScheduler {

    /** Базовый период — 168000 тиков = 7 игровых дней. */
    public static final long WEEK_TICKS = 168_000L;
    /** Колебание ±48000 тиков (≈2 дня). */
    private static final long JITTER_TICKS = 48_000L;

    private static final int RAID_MIN = 6;
    private static final int RAID_MAX = 14;
    /** Фракция с репутацией ниже этого порога считается враждебной. */
    private static final int HOSTILE_THRESHOLD = -25;

    private PlayerRaidScheduler() {}

    public static void tick(ServerLevel level) {
        PatrolSim sim = PatrolSim.get(level);

        // Павшие города, у которых не осталось маяка, снимаем с учёта.
        pruneFallenCities(level);

        // Во время мирового события рейды не запускаем.
        if (sim.anyWorldEventActive(level)) return;
        // Pruning runs even during a world event, while fallen-city raids wait for the event to
        // end.
        tickFallenCities(level, sim);

        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) return;
        // The terrain function and named city list are rebuilt on every call from the active biome
        // source's seed offset and island scale.
        KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(
                bs.getSeedOffset(), bs.getIslandScale());
        List<CitySites.City> all = CitySites.named(level.m_7328_(), tdf);
        if (all.isEmpty()) return;

        TerritoryData td = TerritoryData.get(level);
        FactionManager fm = FactionManager.get(level);
        long now = level.m_46467_();

        for (ServerPlayer sp : level.m_7654_().m_6846_().m_11314_()) {
            // Creative and spectator players keep their stored due tick, so an overdue raid fires
            // as soon as they return to survival.
            if (sp.m_7500_() || sp.m_5833_()) continue;
            BlockPos beacon = td.beaconOf(sp.m_20148_());
            if (beacon == null) continue;

            long due = sim.playerRaidDueTick(sp.m_20148_());
            // A negative due tick means no raid is scheduled yet, so the first raid never fires on
            // the tick the beacon appears.
            if (due < 0L) {
                // Первый тик после построения маяка — заводим интервал;
                // ждём около недели до первого удара.
                sim.setPlayerRaidDueTick(sp.m_20148_(), now + nextInterval(sp.m_20148_(), now));
                continue;
            }
            if (now < due) continue;

            // Поселение, не достойное атаки, пропускаем и проверяем снова через сутки.
            int people = SettlementTier.peopleOf(level, sp.m_20148_());
            SettlementTier tier = SettlementTier.of(people);
            if (!tier.worthAttacking()) {
                sim.setPlayerRaidDueTick(sp.m_20148_(), now + 24_000L);
                continue;
            }

            WorldFaction attacker = angriestFaction(fm, sp, level, all);
            if (attacker == null) {
                sim.setPlayerRaidDueTick(sp.m_20148_(), now + 24_000L);
                continue;
            }

            // Цель — город игрока вокруг маяка. Радиус берём из beaconRadius,
            // но не меньше 24.
            int radius = Math.max(24, Territories.beaconRadius(level, sp.m_20148_()));
            String name = td.cityNameOf(sp.m_20148_());
            // A blank or missing city name falls back to the player's profile name.
            if (name == null || name.isBlank()) name = sp.m_36316_().getName();
            CitySites.City target = new CitySites.City(
                    name, beacon.m_123341_(), beacon.m_123343_(), beacon.m_123342_(),
                    radius, radius, true, WorldFaction.WILDERNESS);

            int troops = tier.raidTroops(people);
            FactionWarEngine.Dispatch d = FactionWarEngine.dispatchRaid(
                    level, attacker, target, troops, false, sp.m_20148_());
            // A rejected dispatch keeps the player due and retries the next day instead of waiting
            // a full interval.
            if (d.result != FactionWarEngine.DispatchResult.OK) {
                sim.setPlayerRaidDueTick(sp.m_20148_(), now + 24_000L);
                continue;
            }
            // Рейд отправлен — следующий примерно через неделю.
            sim.setPlayerRaidDueTick(sp.m_20148_(), now + nextInterval(sp.m_20148_(), now));
            AlviDor.LOGGER.info(
                    "[PlayerRaid] {} отправили {} бойцов на базу игрока {} ({},{})",
                    attacker.name(), d.troopsSent, sp.m_36316_().getName(),
                    beacon.m_123341_(), beacon.m_123343_());
            // The player is warned twice: once by a red chat line and once by a HUD alert.
            sp.m_213846_(Component.m_237110_(
                    "alvidor.msg.playerraid.incoming", attacker.displayName)
                    .m_130940_(ChatFormatting.RED));
            ScreenAlertPacket.sendTo(sp, Component.m_237110_(
                    "alvidor.hud.alert.raid_incoming", attacker.displayName)
                    .getString());
        }
    }

    // ── Павшие города ────────────────────────────────────────────────
    // Без атакующего или после неудачной отправки повторяем через сутки,
    // после успешного рейда — через неделю.

    private static final long FALLEN_POLL_TICKS = 24_000L;

    /** Гасит павшие города, у владельца-призрака которых больше нет маяка. */
    private static void pruneFallenCities(ServerLevel level) {
        FallenCityData reg = FallenCityData.get(level);
        if (reg.all().isEmpty()) return;
        TerritoryData td = TerritoryData.get(level);
        // Iterates over a copy of the registry list, so entries removed from the registry while
        // the loop runs cannot disturb it.
        for (FallenCityData.Fallen f : new ArrayList<>(reg.all())) {
            if (td.beaconOf(f.ghost()) == null) {
                CityInheritance.extinguish(level, f, "территории не осталось");
            }
        }
    }

    /**
     * Raids fallen cities on their own schedule with random troop counts, independent of
     * settlement tier.
     */
    private static void tickFallenCities(ServerLevel level, PatrolSim sim) {
        FallenCityData reg = FallenCityData.get(level);
        if (reg.all().isEmpty()) return;
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) return;
        KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(
                bs.getSeedOffset(), bs.getIslandScale());
        List<CitySites.City> all = CitySites.named(level.m_7328_(), tdf);
        if (all.isEmpty()) return;

        FactionManager fm = FactionManager.get(level);
        long now = level.m_46467_();
        for (FallenCityData.Fallen f : reg.all()) {
            // Ghost UUIDs share the players' due-tick store; a negative value means no schedule
            // has been set yet.
            long due = sim.playerRaidDueTick(f.ghost());
            if (due < 0L) {
                // Первый тик после падения — завести интервал; ждём неделю.
                sim.setPlayerRaidDueTick(f.ghost(), now + WEEK_TICKS);
                continue;
            }
            if (now < due) continue;

            // Самая враждебная к владельцу-призраку фракция.
            WorldFaction attacker = angriestToward(fm, f.ghost(), level, all);
            if (attacker == null) {
                sim.setPlayerRaidDueTick(f.ghost(), now + FALLEN_POLL_TICKS);
                continue;
            }
            // Целим в центр павшего города.
            CitySites.City target = new CitySites.City(
                    f.name(), f.center().m_123341_(), f.center().m_123343_(),
                    f.center().m_123342_(), Math.max(24, f.radius()), Math.max(24, f.radius()),
                    true, WorldFaction.WILDERNESS);
            // Math.random() * 9 truncates to 0..8, so a fallen city is hit by 6..14 troops, the
            // same span as RAID_MIN..RAID_MAX.
            int troops = 6 + (int) (Math.random() * 9);
            FactionWarEngine.Dispatch d = FactionWarEngine.dispatchRaid(
                    level, attacker, target, troops, false);
            // The fallen city is rescheduled whatever the dispatch result: a week after success,
            // or the next day after a failure.
            sim.setPlayerRaidDueTick(f.ghost(), now
                    + (d.result == FactionWarEngine.DispatchResult.OK ? WEEK_TICKS : FALLEN_POLL_TICKS));
            if (d.result == FactionWarEngine.DispatchResult.OK) {
                AlviDor.LOGGER.info("[PlayerRaid] {} идут на павший город {} ({} бойцов)",
                        attacker.name(), f.name(), d.troopsSent);
            }
        }
    }

    /**
     * Фракция с худшей репутацией к {@code holder} среди фракций, владеющих городами;
     * null, если ни у одной репутация не ниже HOSTILE_THRESHOLD.
     */
    @Nullable
    private static WorldFaction angriestToward(FactionManager fm, UUID holder,
                                               ServerLevel level, List<CitySites.City> all) {
        EnumSet<WorldFaction> landed = EnumSet.noneOf(WorldFaction.class);
        for (CitySites.City c : all) {
            WorldFaction owner = CityOwnership.currentFaction(level, c);
            // Factions mapped to FactionId.NONE never raid; the EnumSet also collapses factions
            // owning several cities into one entry.
            if (owner.toFactionId() != FactionId.NONE) landed.add(owner);
        }
        WorldFaction worst = null;
        // The search starts at the threshold, so only reputation strictly below -25 qualifies; a
        // faction at exactly -25 is never chosen.
        int worstRep = HOSTILE_THRESHOLD;
        // EnumSet iterates in declaration order, so on a reputation tie the earlier-declared
        // faction wins.
        for (WorldFaction wf : landed) {
            int rep = fm.getPlayerReputation(holder, wf.toFactionId());
            if (rep < worstRep) { worstRep = rep; worst = wf; }
        }
        return worst;
    }

    /**
     * Returns the delay until the next player raid: one week plus or minus up to two days.
     */
    private static long nextInterval(UUID player, long now) {
        // The jitter is uniform in [-48000, 48000), so the interval falls in [120000, 216000); for
        // example, a random value of 0.75 gives a jitter of 24000 and an interval of 192000 ticks.
        long jitter = (long) ((Math.random() * 2 - 1) * JITTER_TICKS);
        return Math.max(24_000L, WEEK_TICKS + jitter);
    }

    /** Самая «злая» фракция по отношению к игроку. Если все ≥ HOSTILE — null. */
    private static WorldFaction angriestFaction(FactionManager fm, ServerPlayer sp,
                                                ServerLevel level, List<CitySites.City> all) {
        return angriestToward(fm, sp.m_20148_(), level, all);
    }
}
