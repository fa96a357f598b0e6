/*
 * Forge server-side handlers that prepare an Alvidor world. Level load syncs building structures,
 * sets the static continents flag and city-plan revision, and on continents worlds starts a daemon
 * thread that precomputes cities and roads and moves the world spawn to "The Hub". Server start
 * then runs a feature voxel export, the game-rule switch, legacy war migration, the city-list save
 * or adopt step, and world fixups, in that order. adoptOrRememberCities reads the continents flag
 * and active biome source that onLevelLoad leaves in static state, so it depends on that handler
 * having run for the level first.
 */
package com.alvidor.event;

import com.alvidor.AlviDor;
import com.alvidor.city.CityRegen;
import com.alvidor.command.KenshiCommand;
import com.alvidor.fix.WorldFixups;
import com.alvidor.war.LegacyWarMigration;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.BuildingStructures;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.city.CitySitesData;
import com.alvidor.worldgen.city.RoadNetwork;
import com.alvidor.worldgen.dev.FeatureVoxelExport;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Серверные события мода на шине Forge.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ModEvents {

    private ModEvents() {}

    // ─────────────────────── Регистрация команд ───────────────────────

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        AlviDor.LOGGER.info("[ModEvents] Registering AlviDor commands...");
        // The dispatcher and build context go straight to KenshiCommand; no command is defined
        // here.
        KenshiCommand.register(event.getDispatcher(), event.getBuildContext());
        AlviDor.LOGGER.info("[ModEvents] Commands registered OK");
    }

    // ─────────────────────── Загрузка мира ───────────────────────

    @SubscribeEvent
    public static void onLevelLoad(LevelEvent.Load event) {
        // Client levels are skipped, and only the level whose m_46472_ equals Level.f_46428_ goes
        // on; every other level gets nothing from this handler.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (level.m_46472_() != Level.f_46428_) return;

        // This sync runs before the biome-source check, so it also happens for worlds without a
        // Kenshi biome source.
        BuildingStructures.syncWorldToGlobal(level);
        // Генерация Kenshi только для миров с её источником биомов; иначе — сброс.
        KenshiBiomeSource bs = KenshiBiomeSource.of(level);
        // The flag is rewritten on every qualifying load, and is false when there is no Kenshi
        // source, so a value left by an earlier world does not carry over.
        KenshiBiomeComputer.setContinents(bs != null && bs.isContinentsWorld());
        if (bs == null) {
            KenshiBiomeSource.clearActive();
            return;
        }

        // Ревизия генплана мира выставляется до разогрева.
        CitySitesData sites = CitySitesData.get(level);
        // The stored revision is raised to 2 only when consumeApplied reports true; otherwise the
        // world keeps whatever revision it saved.
        if (CityRegen.consumeApplied(level.m_7654_()))
            sites.setPlanRev(2); // пересборка применена → текущая ревизия
        CityPlan.useRev(sites.planRev());
        AlviDor.LOGGER.info("[CityPlan] ревизия генплана мира {} (текущая {})",
                sites.planRev(), 2);
        // Non-continents Kenshi worlds stop here, with the revision set but no warm-up and no
        // spawn change.
        if (!bs.isContinentsWorld()) return; // не континенты — готовить нечего

        long seed = level.m_7328_();
        // Фоновый разогрев: список городов (спавн мира — в The Hub) и сеть дорог.
        Thread t = new Thread(() -> {
            try {
                long t0 = System.nanoTime();
                // The density function is built from the same seed offset and island scale that
                // adoptOrRememberCities uses, so both compute the city list from identical inputs.
                KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(
                        bs.getSeedOffset(), bs.getIslandScale());
                List<CitySites.City> cities = CitySites.named(seed, tdf);
                for (CitySites.City c : cities) {
                    // Only the first city named exactly "The Hub" is used; if none matches, the
                    // spawn is left unchanged.
                    if (!"The Hub".equals(c.name())) continue;
                    // The height is the city's flat level plus 2; for example, flatY 64 gives y
                    // 66.
                    BlockPos pos = new BlockPos(c.cx(), c.flatY() + 2, c.cz());
                    // The spawn update is handed to the server thread through execute instead of
                    // running on this background thread.
                    level.m_7654_().execute(() -> level.m_8733_(pos, 0f));
                    AlviDor.LOGGER.info("[WorldgenWarmup] world spawn -> The Hub {}", pos);
                    break;
                }
                // The result is discarded; only the time spent and any exception are observed
                // here.
                RoadNetwork.segments(seed, tdf);
                AlviDor.LOGGER.info(
                        "[WorldgenWarmup] cities+roads prebuilt in {} ms",
                        (System.nanoTime() - t0) / 1_000_000);
            } catch (Throwable th) {
                // Catching Throwable means any failure, errors included, is only logged and does
                // not affect the level load.
                AlviDor.LOGGER.warn("[WorldgenWarmup] prebuild failed: {}", th.toString());
            }
        }, "Kenshi-Worldgen-Warmup");
        t.setDaemon(true); // не держит JVM при останове сервера
        t.start();
    }

    // ─────────────── Отключение ванильных посетителей ───────────────

    /**
     * Переключает ванильные игровые правила на старте сервера.
     */
    private static void noVanillaVisitors(MinecraftServer server) {
        GameRules rules = server.m_129900_();
        rules.m_46170_(GameRules.f_46125_).m_46246_(false, server);
        rules.m_46170_(GameRules.f_46124_).m_46246_(false, server);
        rules.m_46170_(GameRules.f_46154_).m_46246_(true, server);
    }

    // ─────────────── Миграция старой войны ───────────────

    /** Вход сущности в мир; реализация — {@link LegacyWarMigration#onJoin}. */
    @SubscribeEvent
    public static void onLegacyWarBody(EntityJoinLevelEvent event) {
        LegacyWarMigration.onJoin(event);
    }

    // ─────────────── Подготовка мира при запуске сервера ───────────────

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Отладочная выгрузка вокселей фич.
        try { FeatureVoxelExport.export(); }
        catch (Throwable t) { AlviDor.LOGGER.warn("[ModEvents] feature voxel export failed: {}", t.toString()); }
        // The voxel export failure is caught separately, so the game rules are still applied after
        // it.
        noVanillaVisitors(event.getServer());
        // 1) миграция старой войны.
        try { LegacyWarMigration.run(event.getServer().m_129783_()); }
        catch (RuntimeException e) { AlviDor.LOGGER.error("[war] перенос мира упал", e); }
        // 1b) список городов: берётся сохранённый в мире или записывается впервые.
        adoptOrRememberCities(event.getServer().m_129783_());
        // 2) правки мира.
        WorldFixups.run(event.getServer().m_129783_());
    }

    /** Зафиксировать список городов мира в сейве (или взять сохранённый). */
    private static void adoptOrRememberCities(ServerLevel overworld) {
        try {
            // This reads the flag that onLevelLoad set; without that, nothing is saved or adopted.
            if (!KenshiBiomeComputer.isContinents()) return;
            CitySitesData data = CitySitesData.get(overworld);
            long seed = overworld.m_7328_();
            // A list saved for this exact seed takes precedence over recomputing; a different seed
            // falls through and the list is recomputed and stored.
            if (data.has(seed)) {
                CitySites.adoptPersisted(seed, data.cities());
                AlviDor.LOGGER.info("[CitySites] взят СОХРАНЁННЫЙ список городов: {}", data.cities().size());
                return;
            }
            KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
            // With no active biome source nothing is stored, so the list is written on a later
            // start instead.
            if (bs == null) return;
            KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(
                    bs.getSeedOffset(), bs.getIslandScale());
            List<CitySites.City> list = CitySites.named(seed, tdf);
            data.store(seed, list);
            AlviDor.LOGGER.info("[CitySites] список городов записан в мир впервые: {}", list.size());
        } catch (Throwable t) {
            // A failure is logged as a warning and server start continues without a fixed city
            // list.
            AlviDor.LOGGER.warn("[CitySites] не удалось зафиксировать список городов: {}", t.toString());
        }
    }

}
