package com.alvidor.fix;

import com.alvidor.AlviDor;
import com.alvidor.city.CityData;
import com.alvidor.city.CityRaces;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.factions.ValkyrieArrival;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Пронумерованные «доливки» поверх уже сгенерированного мира. Применённая версия хранится
 * в SavedData, так что каждая доливка прогоняется один раз.
 */
public final class WorldFixups extends SavedData {
    private static final String DATA_KEY = "kenshi_world_fixups";

    /** Текущая версия цепочки доливок. */
    private static final int REVISION = 4;

    /** Последняя применённая версия; 0 — ещё ничего не применено. */
    private int applied = 0;

    private WorldFixups() {}

    /** Применяет недостающие доливки и запоминает версию. */
    public static void run(ServerLevel overworld) {
        WorldFixups fixups = overworld.m_8895_().m_164861_(WorldFixups::load, WorldFixups::new, DATA_KEY);
        // Once the stored version reaches REVISION, no step runs again.
        if (fixups.applied >= REVISION) return;
        try {
            // The old version is passed so that only newer steps run.
            fixups.apply(overworld, fixups.applied);
        } catch (Throwable t) {
            // Сбой доливки не мешает миру загрузиться. applied не двигается, так что
            // она прогонится снова на следующей загрузке.
            AlviDor.LOGGER.error("[WorldFixups] починка мира не доведена до конца: {}", t.toString(), t);
            return;
        }
        // Reached only if every pending step returned. A throw leaves the old version, so finished
        // steps run again on the next load and must cope with repeating.
        fixups.applied = REVISION;
        fixups.m_77762_();
    }

    /** Применяет каждое изменение новее версии from. */
    private void apply(ServerLevel overworld, int from) {
        // Steps run in ascending version order; from=2 runs only raiseGuardCaps and valkyries. A
        // new step needs its own check here and a larger REVISION.
        if (from < 1) fixSharedPlayerRow(overworld);
        if (from < 1) fixPlayerCityRacesAndTolerance(overworld);
        if (from < 2) fixPlayerlessHolders(overworld);
        if (from < 3) raiseGuardCaps(overworld);
        if (from < 4) valkyries(overworld);
    }

    /** v4: дописывает отношения фракции валькирий и сеет их прилёт в старый мир. */
    private static void valkyries(ServerLevel overworld) {
        int n = FactionManager.get(overworld).backfillFaction(FactionId.VALKYRIES);
        AlviDor.LOGGER.info("[WorldFixups] отношения валькирий дописаны: {}", n);
        // Relations are backfilled before the arrival. The arrival returns early once the nest
        // exists, so a retry does not seed a second one.
        ValkyrieArrival.arriveInOldWorld(overworld);
    }

    /** v3: поднимает потолок стражи у резервов в 1.5 раза. */
    private static void raiseGuardCaps(ServerLevel overworld) {
        int cities = PatrolSim.get(overworld).scaleGuardCaps(1.5);
        AlviDor.LOGGER.info("[WorldFixups] потолок стражи поднят на 50% у резервов: {}", cities);
    }

    /** v2: возвращает фракциям владения игрока, у которых нет игрока. */
    private static void fixPlayerlessHolders(ServerLevel overworld) {
        List<String> fixed = CityOwnership.get(overworld).releasePlayerlessHolders();
        if (!fixed.isEmpty()) AlviDor.LOGGER.info("[WorldFixups] владения игрока без игрока возвращены фракциям: {}", fixed);
    }

    /** v1: убирает общую строку PLAYER из таблиц репутации. */
    private static void fixSharedPlayerRow(ServerLevel overworld) {
        int cleaned = FactionManager.get(overworld).purgeSharedPlayerRow();
        if (cleaned > 0) AlviDor.LOGGER.info("[WorldFixups] строка PLAYER убрана из таблиц репутации: затронуто игроков — {}", cleaned);
    }

    /**
     * v1: в городах игроков сбрасывает терпимость и переводит людей гарнизона
     * в родную расу фракции города (раса берётся из {@link CityRaces}).
     */
    private static void fixPlayerCityRacesAndTolerance(ServerLevel overworld) {
        // Каталог городов есть только в режиме континентов.
        if (!KenshiBiomeComputer.isContinents()) return;
        KenshiBiomeSource biomeSource = KenshiBiomeSource.getActiveInstance();
        // Without an active biome source this step does nothing, yet it still counts as applied
        // once run finishes.
        if (biomeSource == null) return;
        KenshiTerrainDensityFunction terrainDensity = new KenshiTerrainDensityFunction(
                biomeSource.getSeedOffset(), biomeSource.getIslandScale());

        PatrolSim sim = PatrolSim.get(overworld);
        CityData cityData = CityData.get(overworld);
        int reracked = 0;
        int amnestied = 0;
        for (CitySites.City c : CitySites.named(overworld.m_7328_(), terrainDensity)) {
            if (!c.town()) continue;
            UUID holder = CityOwnership.playerHolderOf(overworld, c);
            if (holder == null) continue;

            // Амнистия: сбросить накопленную терпимость города.
            Optional<Long> cityLong = cityData.findCity(new BlockPos(c.cx(), c.flatY(), c.cz()));
            // Counted only when resetTolerance reports a reset. Amnesty also reaches cities whose
            // native race is human, because it runs before the race check.
            if (cityLong.isPresent() && cityData.resetTolerance(cityLong.get())) amnestied++;

            // Города без родной расы или с человеческой не трогаем.
            String nativeRace = CityRaces.forFaction(c.faction().toFactionId());
            if (nativeRace == null || "human".equals(nativeRace)) continue;
            com.alvidor.alife.Settlement reserve = sim.reserve(c);
            // Людей гарнизона переводим в родную расу, остальные расы остаются.
            Map<String, Integer> comp = reserve.roster.snapshot();
            int humans = comp.getOrDefault("human", 0);
            // A garrison without humans has nothing to convert and keeps its roster unchanged.
            if (humans <= 0) continue;
            Map<String, Integer> fixed = new java.util.LinkedHashMap<>();
            for (Map.Entry<String, Integer> e : comp.entrySet())
                if (!"human".equals(e.getKey())) fixed.merge(e.getKey(), e.getValue(), Integer::sum);
            // Adds to any existing native count: {human:6, "a":2} with native race "a" becomes
            // {"a":8}. Other races keep their counts and snapshot order.
            fixed.merge(nativeRace, humans, Integer::sum);
            // c.town() здесь всегда true — не-города пропущены выше.
            sim.setGarrisonComposition(PatrolSim.key(c), c.town(), fixed);
            reracked++;
        }
        if (reracked > 0 || amnestied > 0)
            AlviDor.LOGGER.info("[WorldFixups] города игроков: состав гарнизона выправлен в {}, терпимость амнистирована в {}", reracked, amnestied);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag out) {
        out.m_128405_("applied", applied);
        return out;
    }

    private static WorldFixups load(CompoundTag tag) {
        WorldFixups fixups = new WorldFixups();
        fixups.applied = tag.m_128451_("applied");
        return fixups;
    }
}
