package com.alvidor.event;

import com.alvidor.AlviDor;
import com.alvidor.command.KenshiCommand;
import com.alvidor.fix.WorldFixups;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.BuildingStructures;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.city.CitySitesData;
import com.alvidor.worldgen.city.RoadNetwork;
import com.alvidor.worldgen.dev.FeatureVoxelExport;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Обработчики событий мода:
 *  • регистрация команд,
 *  • подготовка континентального мира при загрузке overworld,
 *  • warmup мира (города, спавн, дороги) на фоновом потоке.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ModEvents {

    private ModEvents() {}

    /** Регистрация команд мода. */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        AlviDor.LOGGER.info("[ModEvents] Registering AlviDor commands...");
        KenshiCommand.register(event.getDispatcher(), event.getBuildContext());
        AlviDor.LOGGER.info("[ModEvents] Commands registered OK");
    }

    /**
     * При загрузке серверного уровня overworld:
     *   1) синхронизируем BuildingStructures с этим миром,
     *   2) включаем/выключаем континентальный режим в KenshiBiomeComputer,
     *   3) для континентального мира на фоновом потоке: считаем города,
     *      ставим спавн мира на The Hub и строим сеть дорог.
     */
    @SubscribeEvent
    public static void onLevelLoad(LevelEvent.Load event) {
        // Client-side level loads return here, so only server levels go on.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (level.m_46472_() != Level.f_46428_) return;

        // This runs before the biome-source checks, so it happens for every level that passes the
        // filters above, whether continental or not.
        BuildingStructures.syncWorldToGlobal(level);

        KenshiBiomeSource bs = KenshiBiomeSource.of(level);
        // The flag is set before any early return, so a world with no biome source or a
        // non-continental one always resets it to false. adoptOrRememberCities reads this flag
        // later, at server start.
        KenshiBiomeComputer.setContinents(bs != null && bs.isContinentsWorld());
        if (bs == null) {
            KenshiBiomeSource.clearActive();
            return;
        }
        if (!bs.isContinentsWorld()) return; // прогрев нужен только континентальному миру

        // The seed is read here, on the loading thread, and captured for the warmup thread.
        final long seed = level.m_7328_();
        Thread t = new Thread(() -> {
            try {
                long t0 = System.nanoTime();

                // Спавн мира — на The Hub, на 2 блока выше плоской высоты города.
                KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(
                    bs.getSeedOffset(), bs.getIslandScale());
                // Only the first city named "The Hub" is used. If there is none, the world spawn
                // is left unchanged.
                List<CitySites.City> cities = CitySites.named(seed, tdf);
                for (CitySites.City c : cities) {
                    if ("The Hub".equals(c.name())) {
                        BlockPos pos = new BlockPos(c.cx(), c.flatY() + 2, c.cz());
                        // Выполняем на главном серверном потоке для setSpawn.
                        level.m_7654_().execute(() -> level.m_8733_(pos, 0.0F));
                        AlviDor.LOGGER.info("[WorldgenWarmup] world spawn -> The Hub {}", pos);
                        break;
                    }
                }

                // Заранее строим сеть дорог.
                RoadNetwork.segments(seed, tdf);

                AlviDor.LOGGER.info("[WorldgenWarmup] cities+roads prebuilt in {} ms",
                    (System.nanoTime() - t0) / 1_000_000);
            } catch (Throwable th) {
                AlviDor.LOGGER.warn("[WorldgenWarmup] prebuild failed: {}", th.toString());
            }
        }, "Kenshi-Worldgen-Warmup");
        // As a daemon, this thread does not keep the JVM alive if the server shuts down
        // mid-warmup.
        t.setDaemon(true);
        t.start();
    }

    /**
     * По завершении старта сервера:
     *  1) экспорт dev-данных (ошибка только логируется);
     *  2) список городов: либо взят сохранённый в мире, либо посчитан для текущего сида
     *     и записан в мир;
     *  3) WorldFixups для overworld.
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        try {
            FeatureVoxelExport.export();
        } catch (Throwable t) {
            AlviDor.LOGGER.warn("[ModEvents] feature voxel export failed: {}", t.toString());
        }
        // Cities are settled before WorldFixups runs. This step depends on the continents flag
        // that onLevelLoad set for the overworld.
        adoptOrRememberCities(event.getServer().m_129783_());
        WorldFixups.run(event.getServer().m_129783_());
    }

    /**
     * Если для текущего сида в мире уже сохранён список городов — передать его в {@link CitySites};
     * иначе посчитать список для текущего сида и сохранить его в мир.
     */
    private static void adoptOrRememberCities(ServerLevel overworld) {
        try {
            if (!KenshiBiomeComputer.isContinents()) return;                              // только континентальный мир
            CitySitesData data = CitySitesData.get(overworld);
            long seed = overworld.m_7328_();
            // A list already saved for this seed is used instead of a fresh computation. Cities in
            // an existing world therefore keep their saved positions.
            if (data.has(seed)) {
                CitySites.adoptPersisted(seed, data.cities());
                AlviDor.LOGGER.info("[CitySites] взят СОХРАНЁННЫЙ список городов: {}", data.cities().size());
                return;
            }
            // Для этого сида списка ещё нет — считаем и сохраняем в мир.
            KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
            // With no active biome source nothing is stored, so the next start tries again.
            if (bs == null) return;
            KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(
                bs.getSeedOffset(), bs.getIslandScale());
            List<CitySites.City> list = CitySites.named(seed, tdf);
            data.store(seed, list);
            AlviDor.LOGGER.info("[CitySites] список городов записан в мир впервые: {}", list.size());
        } catch (Throwable t) {
            AlviDor.LOGGER.warn("[CitySites] не удалось зафиксировать список городов: {}", t.toString());
        }
    }
}
