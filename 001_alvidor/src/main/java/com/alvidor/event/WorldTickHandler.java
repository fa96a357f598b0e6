/*
 * Runs the mod's server-side tick loop and holds the helpers that push HUD, raid-map, patrol,
 * beacon and world-map data to players, and that spawn biome hazards around players in the
 * overworld. onServerTick records a start time in the START phase. In the END phase it advances a
 * shared tick counter, hands it to KenshiServices.tickAll, then times the tick and folds slow ones
 * into a one-minute summary window. The tick counter, the slow-tick window and the set of players
 * who were shown a raid map are static, so the stop handlers reset them for a restart inside the
 * same process. The dynamic unfold queue of PlayerSquadData is drained one mob at a time per task.
 * Whatever is left when the owner is offline or the server stops is folded back into the squad, so
 * the squad's stored mob count stays whole.
 */
package com.alvidor.event;

import com.alvidor.AlviDor;
import com.alvidor.combat.EnvironmentalDamage;
import com.alvidor.diag.IncidentDump;
import com.alvidor.entity.AsyncNav;
import com.alvidor.entity.DeathRayEntity;
import com.alvidor.entity.DustStormEntity;
import com.alvidor.entity.GasCloudEntity;
import com.alvidor.entity.KenshiGroundNavigation;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.lod.AiLodBudget;
import com.alvidor.entity.lod.SimIndex;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.entity.siege.RaidMarchEntity;
import com.alvidor.entity.siege.RaidMarchSim;
import com.alvidor.entity.siege.SiegeData;
import com.alvidor.entity.siege.SiegeDirector;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.network.BeaconMarkerPacket;
import com.alvidor.network.HudInfoPacket;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.PatrolMarkerPacket;
import com.alvidor.network.RaidMapPacket;
import com.alvidor.network.WorldMapMarkersPacket;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.PrisonerData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.network.SquadSyncHelper;
import com.alvidor.territory.Territories;
import com.alvidor.territory.TerritoryData;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiBiomeType;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.WorldScale;
import com.alvidor.worldgen.faction.FactionTerritory;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.biome.Biome;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Обработчик серверных тиков.
 * <ul>
 *   <li>Сброс кэшей при остановке сервера.</li>
 *   <li>Погода в биоме deadlands — редкие удары молний.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WorldTickHandler {

    /** Интервал молний в deadlands, тиков. */
    private static final int DEADLANDS_LIGHTNING_INTERVAL = 80;

    /** Доход городов для тултипа карты: ресурс биома и объём в сутки
     *  с учётом ранга города и разрушений. */
    private static List<WorldMapMarkersPacket.CityYieldInfo> cityYields(
            ServerLevel level) {
        // Yield entries for the map tooltip, one per named town. The list is empty, never null,
        // when no biome source is active, so the packet still carries a valid list.
        java.util.ArrayList<WorldMapMarkersPacket.CityYieldInfo> out =
                new java.util.ArrayList<>();
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) return out;
        // Built from the active biome source's seed offset and island scale, so CitySites.named
        // places sites with the same parameters the biome source uses.
        KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(
                bs.getSeedOffset(), bs.getIslandScale());
        com.alvidor.city.CityRuleData rule =
                com.alvidor.city.CityRuleData.get(level);
        for (var c : com.alvidor.worldgen.city.CitySites.named(
                level.m_7328_(), tdf)) {
            // Outposts are skipped, so c.town() passed to CityYield.of below is always true in
            // this loop.
            if (!c.town()) continue;
            // The same PatrolSim.key string indexes CityRuleData here, and also patrol population
            // and CityOwnership elsewhere in this handler, so all of them refer to one city.
            String key = PatrolSim.key(c);
            int tier = PatrolSim.cityTier(c.rank());
            // The ruin value read from the city rule record lowers the daily yield together with
            // the tier in CityYield.perDay.
            int ruin = rule.of(key).ruin;
            // The biome under the city centre picks the resource. Its enum name is lowercased with
            // Locale.ROOT, so GREAT_DESERT becomes great_desert whatever the server's default
            // locale is.
            var res = com.alvidor.city.CityYield.of(
                    bs.biomeTypeAt(c.cx(), c.cz()).name().toLowerCase(
                            java.util.Locale.ROOT), c.town());
            out.add(new WorldMapMarkersPacket.CityYieldInfo(c.name(),
                    res.nameKey(),
                    com.alvidor.city.CityYield.perDay(tier, ruin)));
        }
        return out;
    }

    /** Центр острова Киригири для маркера на карте; null, если источник
     *  биомов ещё не активен. */
    private static int[] mysteryPoint(ServerLevel level) {
        // The null result is not handled here. sendWorldMapMarkers passes it straight into the
        // packet.
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) return null;
        return com.alvidor.worldgen.KirigiriIsle.center(
                bs.getSeedOffset(), bs.getIslandScale());
    }

    /**
     * Only static members are used; the class is never instantiated.
     */
    private WorldTickHandler() {}

    /**
     * При остановке сервера дофолдить недополненные отряды.
     * Если отряд не дофолдить, его folded_data остаётся частичным и
     * при следующем распаковывании количество мобов будет неправильным.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Дофолдить все незавершённые очереди динамического анфолда
        for (PlayerSquadData.UnfoldTask task : PlayerSquadData.UNFOLD_QUEUE.values()) {
            // Each pending task is folded back before the queue is cleared. Clearing first would
            // lose the NBT of mobs that were never spawned.
            refoldRemainder(event.getServer(), task);
        }
        // UNFOLD_QUEUE is a static map, so without this clear, tasks from this session would still
        // be present when an integrated server starts again in the same process.
        PlayerSquadData.UNFOLD_QUEUE.clear();
    }

    /**
     * Остановка сервисов и очистка кэшей после остановки сервера.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Services are stopped before the transient caches are cleared, so nothing still running
        // refills a cache that has just been emptied.
        KenshiServices.stopAll();
        TransientCaches.clearAll();
        // сбрасываем и счётчик тиков, иначе на рестарте интегрированного сервера
        // расписание сервисов окажется смещённым на остаток прошлой сессии
        tickCount = 0;
        // Without this clear, a player from the previous session who has no raid would get one
        // needless clearing packet after a restart.
        HAD_RAID_MAP.clear();
    }

    /** Дофолдить оставшихся NBT-мобов обратно в foldedData. */
    private static void refoldRemainder(MinecraftServer server, PlayerSquadData.UnfoldTask task) {
        // With nothing left there is nothing to fold back. The caller still removes the task.
        if (task.remaining.isEmpty()) return;
        PlayerSquadData psd = PlayerSquadData.get(server);
        // The squad is looked up by owner and squad id in the current saved data. A disbanded
        // squad returns null, and the leftover NBT is dropped along with the task.
        Squad squad = psd.findSquad(task.playerUUID, task.squadId);
        if (squad == null) return; // отряд уже расформирован

        // The unspawned mob records go back into the folded data unchanged. Mobs already spawned
        // stay in the world as members.
        squad.getFoldedData().addAll(task.remaining);
        // Emptying the list means a second call with the same task cannot append the same records
        // twice.
        task.remaining.clear();

        // Досворачиваем если заспавнили 0 мобов (странный случай — например все NBT сломаны)
        if (squad.getMembers().isEmpty()) {
            // If some mobs did spawn, the squad stays unfolded. It then holds both live members
            // and a folded remainder.
            squad.setFolded(true);
        }
        psd.m_77762_();
    }

    // --- biome keys ---
    private static final ResourceKey<Biome> DEADLANDS_KEY  =
            ResourceKey.m_135785_(Registries.f_256952_,
                    new ResourceLocation("alvidor", "deadlands"));
    /**
     * Each key names a biome in the alvidor namespace. The hazard ticks compare the biome at a
     * player's block position against these keys, so a key that matches no registered biome makes
     * its check always false.
     */
    private static final ResourceKey<Biome> VENGE_KEY      =
            ResourceKey.m_135785_(Registries.f_256952_,
                    new ResourceLocation("alvidor", "venge"));
    private static final ResourceKey<Biome> BORDER_ZONE_KEY =
            ResourceKey.m_135785_(Registries.f_256952_,
                    new ResourceLocation("alvidor", "border_zone"));
    private static final ResourceKey<Biome> GREAT_DESERT_KEY =
            ResourceKey.m_135785_(Registries.f_256952_,
                    new ResourceLocation("alvidor", "great_desert"));
    private static final ResourceKey<Biome> THE_HOOK_KEY =
            ResourceKey.m_135785_(Registries.f_256952_,
                    new ResourceLocation("alvidor", "the_hook"));
    private static final ResourceKey<Biome> HOWLER_MAZE_KEY =
            ResourceKey.m_135785_(Registries.f_256952_,
                    new ResourceLocation("alvidor", "howler_maze"));
    private static final ResourceKey<Biome> BURNING_FOREST_KEY =
            ResourceKey.m_135785_(Registries.f_256952_,
                    new ResourceLocation("alvidor", "burning_forest"));
    private static final ResourceKey<Biome> ASHLANDS_KEY =
            ResourceKey.m_135785_(Registries.f_256952_,
                    new ResourceLocation("alvidor", "ashlands"));
    private static final ResourceKey<Biome> SNIPER_VALLEY_KEY =
            ResourceKey.m_135785_(Registries.f_256952_,
                    new ResourceLocation("alvidor", "sniper_valley"));
    private static final ResourceKey<Biome> SONOROUS_DARK_KEY =
            ResourceKey.m_135785_(Registries.f_256952_,
                    new ResourceLocation("alvidor", "sonorous_dark"));
    private static final ResourceKey<Biome> STOBES_GAMBLE_KEY =
            ResourceKey.m_135785_(Registries.f_256952_,
                    new ResourceLocation("alvidor", "stobes_gamble"));
    private static final ResourceKey<Biome> THE_BLACK_DESERT_KEY =
            ResourceKey.m_135785_(Registries.f_256952_,
                    new ResourceLocation("alvidor", "the_black_desert"));
    private static final ResourceKey<Biome> THE_PITS_KEY =
            ResourceKey.m_135785_(Registries.f_256952_,
                    new ResourceLocation("alvidor", "the_pits"));
    private static final ResourceKey<Biome> THE_PITS_EAST_KEY =
            ResourceKey.m_135785_(Registries.f_256952_,
                    new ResourceLocation("alvidor", "the_pits_east"));

    // --- замер длительности тика и учёт медленных тиков ---
    private static long tickStartNs = 0L;
    /**
     * Incremented only in the END phase and only when the server is non-null. It is passed to
     * KenshiServices.tickAll as the schedule clock, and onServerStopped resets it to zero.
     */
    private static int tickCount = 0;
    /**
     * 50 ms is one tick at the standard 20 ticks per second, so any tick above it misses the
     * budget.
     */
    private static final int SLOW_TICK_MS = 50;  // бюджет одного серверного тика, мс
    /**
     * Ticks at or above this length are logged individually with the subsystem report. Shorter
     * slow ticks only show up in the minute summary.
     */
    private static final int STALL_LOG_MS = 250; // тики от этой длительности — в WARN, с отчётом
    /**
     * 60 000 000 000 ns is 60 seconds, the length of one summary window.
     */
    private static final long SLOW_SUMMARY_NS = 60_000_000_000L; // окно сводки: минута

    /**
     * Forge fires the event twice per server tick. The START half only stamps the clock, so the
     * measured time covers everything that runs between the two phases, including the services
     * ticked below.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Returning here keeps START from ticking the services a second time in the same server
        // tick.
        if (event.phase == TickEvent.Phase.START) {
            tickStartNs = System.nanoTime();
            return;
        }

        // 1) Тик всех сервисов
        var srv = event.getServer();
        // A null server skips the services and leaves the counter unchanged, but the timing below
        // still runs.
        if (srv != null) {
            tickCount++;
            KenshiServices.tickAll(srv, tickCount);
        }

        // 2) Диагностика медленных тиков
        long now = System.nanoTime();
        // Integer division truncates, so a 50.9 ms tick becomes 50 and, because the test below is
        // strictly greater than 50, does not count as slow.
        long dtMs = (now - tickStartNs) / 1_000_000L;
        // Example: a 120 ms tick is counted and may become the window's worst, but it is below 250
        // ms, so it gets neither a WARN line nor an incident dump.
        if (dtMs > SLOW_TICK_MS) {
            // Раскладку времени по подсистемам забираем до сброса счётчиков
            String report = KenshiServices.spentReport();
            // The count and sum feed the average in the minute summary.
            slowCount++;
            slowSumMs += dtMs;
            // Only a strictly longer tick replaces the worst. On a tie, the earlier tick's report
            // is kept.
            if (dtMs > slowWorstMs) {
                slowWorstMs = dtMs;
                slowWorstReport = report; // худший тик текущего окна
            }
            // Example: a 300 ms tick is counted, logged as WARN with its report, and then also
            // offered to the incident dump below.
            if (dtMs >= STALL_LOG_MS) {
                AlviDor.LOGGER.warn(
                        "[WorldTickHandler] SLOW TICK: {}ms (>{} ms budget) — {}",
                        dtMs, SLOW_TICK_MS, report);
            }
            // A tick of exactly 250 ms is logged as WARN but not passed to the dump, since this
            // test is strictly greater than 250.
            if (dtMs > 250) {
                // Receives the server, the duration and the same report text that was logged, so
                // the dump and the log describe the same breakdown.
                IncidentDump.maybeDump(srv, dtMs, report);
            }
        } else {
            // A tick within budget clears the per-subsystem timers, so the next report starts
            // counting from this point.
            KenshiServices.resetSpent();
        }

        // 3) Раз в минуту — сводка скользящего окна медленных тиков, затем окно
        //    сбрасывается.
        if (now - slowWindowStartNs >= SLOW_SUMMARY_NS) {
            // The summary is logged only when the window saw slow ticks, but the window is reset
            // either way. The average uses integer division: three slow ticks totalling 200 ms
            // report 66.
            if (slowCount > 0) {
                AlviDor.LOGGER.warn(
                        "[WorldTickHandler] SLOW TICKS за {} с: {} (средний {} мс, худший {} мс — {})",
                        (now - slowWindowStartNs) / 1_000_000_000L,
                        slowCount, slowSumMs / slowCount, slowWorstMs, slowWorstReport);
            }
            // The new window starts at this tick's end time, not at a fixed boundary. The windows
            // therefore drift with the tick that closes them.
            slowWindowStartNs = now;
            slowCount = 0;
            slowSumMs = 0;
            slowWorstMs = 0;
            // Resetting the report to an empty string matches the initial field value.
            slowWorstReport = "";
        }
    }

    /** Скользящее окно медленных тиков для минутной сводки. */
    private static long slowWindowStartNs = System.nanoTime();
    /**
     * slowWindowStartNs is set when the class loads and is not reset in onServerStopped. The first
     * window after a restart in the same process can therefore close early.
     */
    private static int slowCount = 0;
    private static long slowSumMs = 0;
    private static long slowWorstMs = 0;
    private static String slowWorstReport = "";

    /**
     * Writes one block of log lines per subsystem from its telemetry arrays. Each block is skipped
     * when its counters show nothing worth reporting. The messages describe 30-second windows.
     */
    static void logTelemetry(net.minecraft.server.MinecraftServer srv) {
        // The ground-navigation array is read by index: 0 searches, 1 deep searches, 2 deferred, 3
        // targets in unloaded chunks.
        long[] nav = KenshiGroundNavigation.telemetry();
        long[] anav = AsyncNav.telemetry();
        // The navigation line is logged when anything was deferred, any target sat in an unloaded
        // chunk, or deep searches exceeded 60. Plain search volume alone never triggers it.
        if (nav[2] > 0 || nav[1] > 60 || nav[3] > 0) {
            AlviDor.LOGGER.info("[NAV] за 30с: поисков {} (глубоких {}, отложено {}, цель в невыгруженном чанке {}); async: очередь {}, выполнено {}",
                    nav[0], nav[1], nav[2], nav[3], anav[0], anav[1]);
        }
        // The city-navigation array is read by index: 0 march requests, 1 requests with no march,
        // 2 dropped by validation. Nothing is logged without at least one request.
        long[] cn = com.alvidor.worldgen.city.CityNav.telemetry();
        if (cn[0] > 0) {
            AlviDor.LOGGER.info("[NAV] марши: запросов {}, без-марша {}, отброшено валидацией {}",
                    cn[0], cn[1], cn[2]);
        }
        // A null snapshot means there is nothing to report, so no STALL line is written.
        String stalls = com.alvidor.entity.ai.StallSentry.snapshot();
        if (stalls != null) AlviDor.LOGGER.info("[STALL] {}", stalls);
        // Indexes 0 to 3 are scans, run-up entries, jumps and cancels. The line appears only when
        // at least one scan happened.
        long[] loco = com.alvidor.entity.ai.locomotion.MobLocomotion.telemetry();
        if (loco[0] > 0) AlviDor.LOGGER.info(
                "[LOCO] gap-jump за 30с: сканов {}, входов в разгон {}, прыжков {}, отмен {}",
                loco[0], loco[1], loco[2], loco[3]);
        // Телеметрия LOD-бюджета ИИ: тики по зонам дальности и текущее состояние
        long[] simLod = AiLodBudget.telemetry();
        // Entries 0 to 4 are ticks per distance zone and 5 to 9 the in-combat ticks for the same
        // zones. Their sum is the tick activity of the window.
        long simLodSum = 0;
        for (int i = 0; i < 10; i++) simLodSum += simLod[i];
        // The promotion count at index 10 is not part of this test, so a window where only
        // promotions happened writes no SIMLOD line.
        if (simLodSum > 0 || simLod[11] > 0 || simLod[12] > 0 || simLod[13] > 0
                || simLod[14] > 0 || simLod[15] > 0 || simLod[16] > 0) {
            // The arguments pair each zone's total with its in-combat count, then follow with
            // indexes 10 to 16 and the live values. Reordering the array would silently mislabel
            // the log.
            AlviDor.LOGGER.info(
                    "[SIMLOD] за 30с, тиков всего/в_бою по зонам: "
                            + "<64 {}/{}, 64-96 {}/{}, 96-144 {}/{}, 144-200 {}/{}, 200+ {}/{}; "
                            + "промоушенов {}; сейчас в сим-вандере {}; ударов сим-боя {}; "
                            + "заход 5: заморозок-КО {}, стрелковых выстрелов {}, новых рэлли {}; "
                            + "заход 6: демоушено мобов {}; "
                            + "СЕЙЧАС: tps {}, радиус сим-слоя {} бл, аварийный режим {}, "
                            + "заявок на промоушен {}, ячеек индекса {}",
                    simLod[0], simLod[5], simLod[1], simLod[6], simLod[2], simLod[7],
                    simLod[3], simLod[8], simLod[4], simLod[9], simLod[10],
                    simLod[11], simLod[12], simLod[13], simLod[14], simLod[15], simLod[16],
                    String.format("%.1f", AiLodBudget.tps()),
                    String.format("%.0f", AiLodBudget.simRadiusBlocks()),
                    AiLodBudget.isActive() ? "ДА" : "нет",
                    SimIndex.pendingPromotions(), SimIndex.cellCount());
        }
        // Сводка симуляции патрулей, если есть агенты
        PatrolSim patrolSim = PatrolSim.get(srv.m_129783_());
        // The patrol summary is skipped when the simulation has no agents, which keeps the log
        // quiet on worlds without patrols.
        if (!patrolSim.agents().isEmpty()) {
            AlviDor.LOGGER.info("[PATROL] {}", patrolSim.debugSummary());
        }
        // Raid logging always runs on the overworld, the same level the patrol summary is read
        // from.
        logActiveRaids(srv.m_129783_());
    }

    /** Игроки, которым уже шла активная карта рейда: после окончания рейда
     *  им один раз отправляется гасящий пакет. */
    private static final Set<UUID> HAD_RAID_MAP = new HashSet<>();

    /** Обновление карты рейда у каждого игрока: марш, осада или только
     *  возвращающиеся агенты; без рейда — пакет, гасящий карту. */
    static void sendRaidMapUpdates(ServerLevel overworld, PrisonerData pd) {
        // For each player returned through the overworld's server, one packet is built from the
        // first source that applies: a live march, then a siege operation, then only returning
        // agents.
        for (ServerPlayer p : overworld.m_7654_().m_6846_().m_11314_()) {
            UUID owner = p.m_20148_();
            // A march takes precedence. The siege operation is looked up only when the player has
            // no march, so a player never gets a mixed packet.
            RaidMarchEntity march = RaidMarchSim.findMarch(overworld, owner);
            SiegeDirector.Operation op = march == null
                    ? SiegeDirector.operationOf(overworld, owner) : null;
            List<double[]> agents = pd.returningPositionsOf(owner);
            // Example of the flag handling: while active, the owner is added to the set and
            // receives updates. On the first inactive call, remove returns true and one clearing
            // packet goes out. After that, remove returns false and the player is skipped.
            boolean active = march != null || op != null || !agents.isEmpty();
            if (!active && !HAD_RAID_MAP.remove(owner)) continue;
            if (active) HAD_RAID_MAP.add(owner);
            RaidMapPacket pkt;
            if (march != null) {
                // Any march phase other than OUTBOUND is shown as RETURNING.
                RaidMapPacket.Status status = march.phase == RaidMarchEntity.Phase.OUTBOUND
                        ? RaidMapPacket.Status.OUTBOUND : RaidMapPacket.Status.RETURNING;
                // Текущая позиция марша и его цель
                pkt = new RaidMapPacket(true, march.m_20185_(), march.m_20189_(),
                        march.target.m_123341_() + 0.5, march.target.m_123343_() + 0.5,
                        march.label(), march.squadId, status, agents);
            } else if (op != null) {
                // The label prefix is the word RAID in Russian; the city name comes from the
                // operation's centre.
                String lbl = "РЕЙД: " + SiegeDirector.cityNameOf(overworld, op.center);
                // This switch expression has no default, so every Operation phase needs a case
                // here. A new phase has to be mapped before this compiles.
                RaidMapPacket.Status status = switch (op.phase) {
                    case ENCAMP -> RaidMapPacket.Status.ENCAMP;
                    case BOMBARD -> RaidMapPacket.Status.BOMBARD;
                    case ASSAULT -> RaidMapPacket.Status.ASSAULT;
                    case SACK -> RaidMapPacket.Status.SACK;
                    case RETREAT -> RaidMapPacket.Status.RETREAT;
                };
                // A siege does not move, so its centre is sent both as the current position and as
                // the target.
                pkt = new RaidMapPacket(true, op.center.m_123341_() + 0.5, op.center.m_123343_() + 0.5,
                        op.center.m_123341_() + 0.5, op.center.m_123343_() + 0.5, lbl,
                        op.raidSquadId, status, agents);
            } else {
                // This branch is reached either with agents (active via returning agents only) or
                // with an empty list (the one-time clearing packet). In both cases the flag is
                // false and there is no position, label or status.
                pkt = new RaidMapPacket(false, 0, 0, 0, 0, "", null, null, agents);
            }
            // Each packet goes only to its own player, because every packet depends on that
            // player's UUID.
            KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), pkt);
        }
    }

    /** Сводка по активным рейдам игроков в лог: сколько войск в городе,
     *  дерётся, лутает, закончило лут и с полным карманом. */
    private static void logActiveRaids(ServerLevel overworld) {
        // Every saved operation is scanned. Only player-owned ones in the overworld's dimension
        // are logged.
        SiegeData data = SiegeData.get(overworld);
        for (SiegeDirector.Operation op : data.operations) {
            if (op.ownerPlayer == null) continue;
            if (!overworld.m_46472_().equals(op.dimension)) continue;
            // total counts every troop UUID. The other counters only count troops that resolved to
            // a live KenshiMobBase in this level.
            int total = op.troops.size(), inCity = 0, fighting = 0, looting = 0,
                    lootDone = 0, bagFull = 0;
            for (UUID id : op.troops) {
                // Troops that are not loaded in this level, are not KenshiMobBase, or fail the
                // liveness check are skipped but remain in total.
                if (!(overworld.m_8791_(id) instanceof KenshiMobBase m) || !m.m_6084_()) continue;
                // The mob's own Y is passed as the centre Y, so only the x and z offsets
                // contribute to this squared distance.
                double distC2 = m.m_20275_(op.center.m_123341_() + 0.5, m.m_20186_(),
                        op.center.m_123343_() + 0.5);
                // A mob counts as on the wall when it stands at least 3 blocks above the centre's
                // Y and within cityRadius + 6. With radius 40, a mob 44 blocks out is counted only
                // if it is high enough.
                boolean onWall = m.m_146904_() >= op.center.m_123342_() + 3
                        && distC2 < (op.cityRadius + 6.0) * (op.cityRadius + 6.0);
                // The three in-city states are exclusive: a mob with a target is fighting,
                // otherwise finished looting or still looting.
                if (distC2 < (double) op.cityRadius * op.cityRadius || onWall) {
                    inCity++;
                    if (m.m_5448_() != null) fighting++;
                    else if (m.siege().lootDone()) lootDone++; // лутать больше нечего
                    else looting++;                            // ещё лутает
                }
                // карман полон, если в нём нет ни одного пустого слота
                SimpleContainer inv = m.getPersonalInventory();
                // The pocket check covers every troop, in the city or not. A container with zero
                // slots counts as full, because the loop never runs.
                boolean full = true;
                for (int i = 0; i < inv.m_6643_(); i++)
                    if (inv.m_8020_(i).m_41619_()) { full = false; break; }
                if (full) bagFull++;
            }
            // The last two values are the size of the loot plan and the number of loot claims
            // held.
            AlviDor.LOGGER.info("[RAID] {} у {}: фаза={}, всего={}, в_городе={}, "
                            + "дерётся={}, лутает={}, лутать_нечего={}, карман_полон={}, "
                            + "план_сундуков={} (занято {})",
                    op.ownerPlayer, SiegeDirector.cityNameOf(overworld, op.center),
                    op.phase, total, inCity, fighting, looting, lootDone, bagFull,
                    op.lootPlan.size(), op.lootClaims.size());
        }
    }

    /**
     * The HUD info is only computed in continents mode, with an active biome source and at least
     * one player. Otherwise nothing is sent and the client keeps its last values.
     */
    static void sendHudInfo(ServerLevel level) {
        if (!KenshiBiomeComputer.isContinents()) {
            return;
        }
        var bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null || level.m_6907_().isEmpty()) {
            return;
        }
        // One density function is built per call and shared by every player's territory lookup
        // below.
        KenshiTerrainDensityFunction tdf =
                new KenshiTerrainDensityFunction(
                        bs.getSeedOffset(), bs.getIslandScale());
        for (ServerPlayer p : level.m_6907_()) {
            int x = p.m_146903_();
            int z = p.m_146907_();
            // A town gives the city name. An outpost gives only its owning faction's display name.
            // Nothing here gives both fields a value.
            var c = Territories.cityAt(level, x, z);
            // Город — своё имя; форпост — имя владеющей фракции
            String city = (c != null && c.town()) ? c.name() : "";
            String outpostFac = (c != null && !c.town())
                    ? CityOwnership.displayOwnerName(level, c) : "";
            // A player beacon names the place only when no town or outpost is present, so
            // settlements always take priority over beacons.
            if (city.isEmpty() && outpostFac.isEmpty()) {
                java.util.UUID beaconOwner = Territories.beaconOwnerAt(level, x, z);
                if (beaconOwner != null) {
                    city = beaconDisplayName(level, beaconOwner);
                }
            }
            KenshiBiomeType biome =
                    bs.biomeTypeAt(x, z);
            // The zone string is the biome type at the player's column, turned into title case.
            String zone = prettyBiome(biome);
            // Фракция-владелец точки и место, от которого идёт её территория
            var ownerAt = FactionTerritory.ownerWithSourceAt(level, tdf, x, z);
            // owner is used below without a null check, so FactionTerritory.ownerWithSourceAt is
            // relied on to return a faction for every point.
            WorldFaction owner = ownerAt.faction();
            // Игрок-держатель этого места, если есть
            UUID holderAt = ownerAt.source() == null ? null
                    : CityOwnership.playerHolderOf(level, ownerAt.source());
            String ownerName = CityOwnership.displayOwnerName(
                    level, owner, holderAt);
            // Своя земля — держатель совпадает с лидером фракции игрока
            boolean ownLand = holderAt != null && holderAt.equals(
                    com.alvidor.factions.PlayerFactionData.get(level)
                            .leaderOf(p.m_20148_()));
            // Siege is checked within 160 blocks of the city centre at the city's flat height, and
            // only when the player stands in a city or outpost.
            boolean siege = c != null
                    && SiegeDirector.isUnderSiege(level,
                            new net.minecraft.core.BlockPos(
                                    c.cx(), c.flatY(), c.cz()), 160);
            // -1 for the guard and citizen counts tells the client there is no population data.
            // The paired values default to 0.
            int popG = -1, popGP = 0, popC = -1, popCP = 0;
            if (c != null) {
                // The array's four entries map in order onto popG, popGP, popC and popCP. A null
                // array leaves the defaults.
                int[] pop = PatrolSim.get(level).population(PatrolSim.key(c));
                if (pop != null) { popG = pop[0]; popGP = pop[1];
                    popC = pop[2]; popCP = pop[3]; }
            }
            // claimState -1 means no capture window is open. claimTicks is then 0.
            int claimState = -1, claimTicks = 0;
            boolean cutOff = c != null && PatrolSim.get(level).isCutOff(c);
            if (c != null) {
                CityOwnership own =
                        CityOwnership.get(level);
                // The same time value is used for the vulnerability check, the claim state and the
                // remaining time, so all three agree within this tick.
                long now = level.m_46467_();
                CityOwnership.Vuln vuln =
                        own.vulnerabilityOf(PatrolSim.key(c), now);
                // A null vulnerability means the place cannot be claimed now, so the claim fields
                // keep their defaults.
                if (vuln != null) {
                    UUID leader =
                            com.alvidor.factions.PlayerFactionData.get(level)
                                    .leaderOf(p.m_20148_());
                    // The garrison passed to claimState is the guard count of the city's reserve
                    // in the patrol simulation.
                    int garrison = PatrolSim.get(level).reserve(c).guard;
                    // Only the ordinal of the claim state is sent, so the client has to decode it
                    // with the same enum order.
                    claimState = own.claimState(PatrolSim.key(c),
                            WorldFaction.PLAYER_HELD, leader, now, garrison)
                                    .ordinal();
                    // The window's remaining ticks come from its opening time and the current
                    // time, narrowed to int for the packet.
                    claimTicks = (int) com.alvidor.city.CaptureWindow
                            .remaining(vuln.openedAt(), now);
                }
            }
            // Sent only to this player, because every field depends on where they stand and which
            // faction they belong to.
            KenshiPackets.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> p),
                    new HudInfoPacket(city, outpostFac, zone,
                            ownerName, owner.toFactionId(), siege,
                            popG, popGP, popC, popCP, claimState, claimTicks,
                            cutOff, ownLand));
        }
    }

    /**
     * Рассылает всем клиентам список маяков с именем и цветом фракции владельца.
     */
    public static void sendBeaconMarkers(net.minecraft.server.MinecraftServer srv) {
        // In any mode other than continents, no beacon packet is sent at all.
        if (!KenshiBiomeComputer.isContinents()) {
            return;
        }
        ServerLevel overworld = srv.m_129783_();
        TerritoryData data = TerritoryData.get(overworld);
        PlayerFactionData pf = PlayerFactionData.get(overworld);
        java.util.List<BeaconMarkerPacket.M> list = new java.util.ArrayList<>();
        // Territory entries are keyed by the owner's UUID. The colour is taken from the leader of
        // that owner's player faction.
        for (var e : data.all().entrySet()) {
            BlockPos pos = e.getValue().pos();
            int color = pf.colorOf(pf.leaderOf(e.getKey()));
            list.add(new BeaconMarkerPacket.M(pos.m_123341_(), pos.m_123343_(),
                    beaconDisplayName(overworld, e.getKey()), color));
        }
        BeaconMarkerPacket pkt = new BeaconMarkerPacket(list);
        // The list is the same for everyone, so one packet goes to every connected client.
        KenshiPackets.CHANNEL.send(PacketDistributor.ALL.noArg(), pkt);
    }

    /**
     * The raw range of 7000 is passed through WorldScale.stretchD, so marker reach follows the
     * world's scale setting. It is the radius for patrol markers and for siege and raid markers.
     */
    private static final double PATROL_MARKER_RANGE = WorldScale.stretchD(7000.0);

    /**
     * Биомные события вокруг игрока: дальность спавна (MIN..MAX_DIST),
     * радиус подсчёта активных (SEARCH_RANGE) и желаемое их число (MIN..MAX).
     */
    private static final double VENGE_BEAM_MIN_DIST    = 20;
    /**
     * Death rays spawn 20 to 80 blocks from the player and are counted in a box grown by 100
     * blocks around the player.
     */
    private static final double VENGE_BEAM_MAX_DIST    = 80;
    private static final double VENGE_BEAM_SEARCH_RANGE = 100;
    private static final int    VENGE_BEAM_MAX         =  4;
    /**
     * Below two active beams, the missing ones spawn at once. Between two and four, at most one is
     * added per call, at random.
     */
    private static final int    VENGE_BEAM_MIN         =  2;

    /**
     * Dust storms spawn 8 to 22 blocks away and are counted within 40 blocks. At most two are kept
     * near a player.
     */
    private static final double DUST_STORM_MIN_DIST    =   8;
    private static final double DUST_STORM_MAX_DIST    =  22;
    private static final double DUST_STORM_SEARCH_RANGE =  40;
    private static final int    DUST_STORM_MAX         =  2;
    /** Ноль — бури появляются только случайно. */
    private static final int    DUST_STORM_MIN         =  0;

    /**
     * Gas clouds use the same distances as dust storms. At least one is topped up at once, and up
     * to three are allowed.
     */
    private static final double GAS_CLOUD_MIN_DIST     =   8;
    private static final double GAS_CLOUD_MAX_DIST     =  22;
    private static final double GAS_CLOUD_SEARCH_RANGE =  40;
    private static final int    GAS_CLOUD_MIN          =  1;
    private static final int    GAS_CLOUD_MAX          =  3;

    /** Blunt-урон кислотного дождя по всем конечностям за вызов и радиус
     *  поиска мобов вокруг игрока. */
    private static final float ACID_RAIN_DPS           =  0.6f;
    /**
     * The rain damage is applied on every call of tickAcidRain.
     */
    private static final double    ACID_RAIN_RADIUS       = 32.0;

    /** Blunt-урон кислотной воды по всем конечностям за вызов и радиус
     *  поиска мобов вокруг игрока. */
    private static final float    ACID_WATER_DPS         =  5.0f;
    /**
     * Acid water hits much harder than acid rain per call, with a smaller mob search box around
     * each player.
     */
    private static final double    ACID_WATER_MOB_RANGE   = 24.0;

    /** Каждому игроку — маркеры патрулей в пределах PATROL_MARKER_RANGE. */
    static void sendPatrolMarkers(ServerLevel level) {
        // With no players there is nothing to send, so the patrol simulation is not even looked
        // up.
        if (level.m_6907_().isEmpty()) return;
        PatrolSim sim = PatrolSim.get(level);
        for (ServerPlayer p : level.m_6907_()) {
            // Markers are picked around each player's x and z, so every player gets their own
            // list.
            List<PatrolMarkerPacket.M> list = sim.markersNear(
                    p.m_20185_(), p.m_20189_(), PATROL_MARKER_RANGE);
            KenshiPackets.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> p),
                    new PatrolMarkerPacket(list));
        }
    }

    /** Маркеры карты мира каждому игроку: осады и походы в пределах
     *  PATROL_MARKER_RANGE, все владения, точка тайны и доход городов. */
    static void sendWorldMapMarkers(ServerLevel level) {
        if (level.m_6907_().isEmpty()) return;
        // Comparing squared distances with the squared range avoids a square root for every
        // marker.
        double rangeSq = PATROL_MARKER_RANGE * PATROL_MARKER_RANGE;
        List<WorldMapMarkersPacket.Siege> allSieges = new java.util.ArrayList<>();
        for (SiegeDirector.Operation op : SiegeData.get(level).operations) {
            // Only operations in this level's dimension become siege markers. Unlike
            // logActiveRaids, NPC-owned operations are included.
            if (!level.m_46472_().equals(op.dimension)) continue;
            allSieges.add(new WorldMapMarkersPacket.Siege(
                    op.center.m_123341_(), op.center.m_123343_()));
        }
        // Походы фракций из симуляции патрулей
        List<WorldMapMarkersPacket.Raid> allRaids =
                new java.util.ArrayList<>();
        PatrolSim sim = PatrolSim.get(level);
        for (com.alvidor.entity.npc.patrol.FactionRaidMarch m
                : sim.raidMarches()) {
            // A simulated march counts as arrived once arrivedAtTick is zero or more. Its position
            // is truncated to whole blocks.
            allRaids.add(new WorldMapMarkersPacket.Raid(
                    (int) m.x, (int) m.z, m.targetCx, m.targetCz,
                    m.faction.color, m.faction.displayName, m.capture,
                    m.arrivedAtTick >= 0));
        }
        // Живые фракционные марши, идущие к цели
        for (com.alvidor.entity.siege.RaidMarchEntity march
                : com.alvidor.entity.siege.RaidMarchEntity.activeFactionMarches()) {
            // Live march entities are shown only while they head out with a known faction and
            // target. Returning marches are never shown, so their arrived flag is always false.
            if (march.raidFaction == null || march.target == null
                    || march.phase != com.alvidor.entity.siege
                            .RaidMarchEntity.Phase.OUTBOUND) continue;
            net.minecraft.core.BlockPos pos = march.m_20183_();
            allRaids.add(new WorldMapMarkersPacket.Raid(
                    pos.m_123341_(), pos.m_123343_(),
                    march.target.m_123341_(), march.target.m_123343_(),
                    WorldFaction.homeOf(
                            march.raidFaction).color, march.raidFaction.displayName(),
                    march.captureIntent, false));
        }
        // Владения мира — общие на всех: считаем раз
        List<HeldPlace> held = heldPlaces(level);
        // Holdings, player-faction data and yields are computed once for all players. Only the
        // range filters and the own-holding flag differ per player.
        com.alvidor.factions.PlayerFactionData pfd =
                com.alvidor.factions.PlayerFactionData.get(level);
        // Доход городов для тултипа на карте
        List<WorldMapMarkersPacket.CityYieldInfo> yields = cityYields(level);
        for (ServerPlayer p : level.m_6907_()) {
            double px = p.m_20185_(), pz = p.m_20189_();
            List<WorldMapMarkersPacket.Siege> sieges = new java.util.ArrayList<>();
            for (WorldMapMarkersPacket.Siege s : allSieges) {
                // Sieges are filtered by their centre, raids by their starting point. A raid whose
                // target lies in range but which starts outside it is not shown.
                double dx = s.cx() - px, dz = s.cz() - pz;
                if (dx * dx + dz * dz <= rangeSq) sieges.add(s);
            }
            List<WorldMapMarkersPacket.Raid> raids =
                    new java.util.ArrayList<>();
            for (WorldMapMarkersPacket.Raid r : allRaids) {
                double dx = r.fromX() - px, dz = r.fromZ() - pz;
                if (dx * dx + dz * dz <= rangeSq) raids.add(r);
            }
            java.util.UUID myLeader = pfd.leaderOf(p.m_20148_());
            List<WorldMapMarkersPacket.Holding> holdings =
                    new java.util.ArrayList<>(held.size());
            // A player-held place uses that player's faction colour. Otherwise the faction colour
            // is made opaque with alpha 0xFF, so 0x336699 becomes 0xFF336699.
            for (HeldPlace h : held) {
                // The last argument is true only when the holder is this player's faction leader.
                // The client can then mark the player's own holdings.
                holdings.add(new WorldMapMarkersPacket.Holding(h.x(), h.z(),
                        h.faction().ordinal(),
                        h.player() != null ? pfd.colorOf(h.player())
                                : (0xFF000000 | h.faction().color),
                        h.player() != null && h.player().equals(myLeader)));
            }
            // mysteryPoint is worked out again for every player and may be null before the biome
            // source is active.
            KenshiPackets.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> p),
                    new WorldMapMarkersPacket(sieges, raids, holdings,
                            mysteryPoint(level), yields));
        }
    }

    /** Удержанное место — город или форпост.
     *  player — игрок-держатель; null — цвет фракции. */
    private record HeldPlace(int x, int z,
                             WorldFaction faction,
                             @javax.annotation.Nullable UUID player) {}

    /** Все удержанные места с позициями. Города ищутся среди именованных
     *  мест по ключу, форпосты — по ключу формата out:x,z. */
    private static List<HeldPlace> heldPlaces(ServerLevel level) {
        // Builds one entry per held key whose position can be resolved. Keys that are neither a
        // known town nor a parsable outpost key are dropped.
        List<HeldPlace> out = new java.util.ArrayList<>();
        CityOwnership own =
                CityOwnership.get(level);
        Map<String, CityOwnership.Holder> owners =
                own.holdersSnapshot();
        // Without any holders, the site generation below is skipped entirely.
        if (owners.isEmpty()) return out;
        var bs = KenshiBiomeSource.getActiveInstance();
        Map<String, int[]> townAt = new HashMap<>();
        // Without a biome source no town positions are known. Only outpost keys, which carry their
        // own coordinates, can then be placed.
        if (bs != null) {
            KenshiTerrainDensityFunction tdf =
                    new KenshiTerrainDensityFunction(
                            bs.getSeedOffset(), bs.getIslandScale());
            for (var c : com.alvidor.worldgen.city.CitySites.named(
                    level.m_7328_(), tdf)) {
                // Only towns that have a holder are kept, which keeps the lookup map small.
                if (owners.containsKey(PatrolSim.key(c))) {
                    townAt.put(PatrolSim.key(c), new int[]{c.cx(), c.cz()});
                }
            }
        }
        // Дочерние места без своего держателя наследуют держателя родителя
        java.util.Map<String, CityOwnership.Holder> byKey =
                new java.util.HashMap<>(owners);
        // Children inherit only directly from a parent in the original holder map, not from byKey.
        // A grandchild whose parent itself only inherited gets nothing.
        for (var link : PatrolSim.get(level).parentLinksSnapshot().entrySet()) {
            // A child with its own holder keeps it, even if its parent is held by someone else.
            if (byKey.containsKey(link.getKey())) continue;
            var parent = owners.get(link.getValue());
            if (parent != null) byKey.put(link.getKey(), parent);
        }
        for (var e : byKey.entrySet()) {
            // The town position is tried first, then the outpost key. Keys that resolve to neither
            // are skipped, not placed at the origin.
            int[] at = townAt.get(e.getKey());
            if (at == null) at = outpostAt(e.getKey());
            if (at == null) continue;
            out.add(new HeldPlace(at[0], at[1], e.getValue().faction(),
                    e.getValue().player()));
        }
        return out;
    }

    /** Позиция из ключа форпоста "out:x,z"; иначе null (город — по имени). */
    @javax.annotation.Nullable
    private static int[] outpostAt(String key) {
        // Example: "out:120,-45" gives {120, -45}, while "out:1,2,3" fails the length check.
        // "out:a,5" and "out:" both give null as well, one through the caught parse error and one
        // through the length check.
        if (!key.startsWith("out:")) return null;
        String[] xz = key.substring(4).split(",");
        if (xz.length != 2) return null;
        try {
            return new int[]{Integer.parseInt(xz[0]), Integer.parseInt(xz[1])};
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /** Имя маяка: прозвище города → ник игрока → короткий UUID. */
    private static String beaconDisplayName(ServerLevel level, java.util.UUID owner) {
        // A name set for the city in the territory data wins over the player's profile name.
        String set = com.alvidor.territory.TerritoryData.get(level)
                .cityNameOf(owner);
        if (set != null) return set;
        // The profile cache is checked for null. A UUID the cache does not know falls through to
        // the short form.
        var cache = level.m_7654_().m_129927_();
        if (cache != null) {
            var profile = cache.m_11002_(owner);
            if (profile.isPresent()) return profile.get().getName();
        }
        // The short form is the first eight characters of the UUID string, the group before the
        // first hyphen.
        return owner.toString().substring(0, 8);
    }

    /**
     * Example: GREAT_DESERT is lowercased, split on underscores and title-cased to "Great Desert".
     */
    private static String prettyBiome(KenshiBiomeType b) {
        String[] parts = b.name().toLowerCase().split("_");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (!sb.isEmpty()) sb.append(' ');
            sb.append(Character.toUpperCase(p.charAt(0)))
                    .append(p.substring(1));
        }
        return sb.toString();
    }

    /**
     * Молнии в deadlands: для каждого игрока в биоме с шансом 1 к 4
     * бьёт молния в случайную точку в пределах 30 блоков.
     */
    static void tickDeadlandsWeather(MinecraftServer server) {
        // Only the overworld is checked. Players in other dimensions never get lightning.
        ServerLevel overworld = server.m_129783_();
        boolean anyInDeadlands = false;
        for (ServerPlayer player : overworld.m_6907_()) {
            // The biome is read at the player's block position, so standing just across the border
            // means no strikes.
            if (overworld.m_204166_(player.m_20183_()).m_203565_(DEADLANDS_KEY)) {
                anyInDeadlands = true;
                // Each qualifying player is rolled separately, so two players in deadlands can
                // draw two strikes in one call.
                if (overworld.f_46441_.m_188503_(4) == 0) {
                    spawnLightningNear(overworld, player);
                }
            }
        }
    }

    private static void spawnLightningNear(ServerLevel level, ServerPlayer player) {
        // nextInt(61) returns 0 to 60, so the offset covers -30 to 30 inclusive on each axis.
        int ox = player.m_20183_().m_123341_() + level.f_46441_.m_188503_(61) - 30;
        int oz = player.m_20183_().m_123343_() + level.f_46441_.m_188503_(61) - 30;
        // The strike lands on top of the highest motion-blocking block in that column, not at the
        // player's height.
        int oy = level.m_6924_(
                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                ox, oz);
        net.minecraft.world.entity.LightningBolt bolt =
                net.minecraft.world.entity.EntityType.f_20465_.m_20615_(level);
        // A null entity means no bolt was created, so nothing is added to the level.
        if (bolt == null) return;
        // Adding 0.5 centres the bolt on the block column.
        bolt.m_6027_(ox + 0.5, oy, oz + 0.5);
        bolt.m_20874_(false); // настоящая молния, не только визуальная
        level.m_7967_(bolt);
    }

    /**
     * Лучи смерти в Venge: вокруг игрока держим не меньше VENGE_BEAM_MIN лучей,
     * до VENGE_BEAM_MAX добавляем по одному с шансом 1 к 3. Направление луча
     * случайное. Только днём: в интервале [13000, 23500] суточного времени
     * лучей не добавляем.
     */
    static void tickVengeBeams(MinecraftServer server) {
        // Time of day is the value modulo 24000. Example: 14000 returns early, while 23600 and
        // 1000 go on to spawn beams.
        ServerLevel level = server.m_129783_();
        long t = level.m_46468_() % 24000L;
        if (t >= 13000L && t <= 23500L) return;

        for (ServerPlayer player : level.m_6907_()) {
            if (!level.m_204166_(player.m_20183_()).m_203565_(VENGE_KEY)) continue;

            net.minecraft.world.phys.AABB near =
                    player.m_20191_().m_82400_(VENGE_BEAM_SEARCH_RANGE);
            // Beams are counted in the player's bounding box grown by 100 on every axis, a cube
            // rather than a sphere. Beams belonging to a nearby player count here too.
            int active = level.m_45976_(DeathRayEntity.class, near).size();
            int toSpawn = 0;
            // Example: 0 active spawns 2 at once, 3 active spawns 1 with a one-in-three chance,
            // and 4 or more spawns none.
            if (active < VENGE_BEAM_MIN) {
                toSpawn = VENGE_BEAM_MIN - active;
            } else if (active < VENGE_BEAM_MAX && level.f_46441_.m_188503_(3) == 0) {
                toSpawn = 1;
            }
            for (int i = 0; i < toSpawn; i++) {
                spawnVengeBeamNear(level, player);
            }
        }
    }

    private static void spawnVengeBeamNear(ServerLevel level, ServerPlayer player) {
        // The distance is spread evenly between 20 and 80, and the angle covers a full circle.
        double dist = VENGE_BEAM_MIN_DIST +
                level.f_46441_.m_188500_() * (VENGE_BEAM_MAX_DIST - VENGE_BEAM_MIN_DIST);
        double ang = level.f_46441_.m_188500_() * 2.0 * Math.PI;
        // The int cast truncates toward zero, so the offset is rounded toward the player on both
        // axes.
        int ox = player.m_20183_().m_123341_() + (int) (Math.cos(ang) * dist);
        int oz = player.m_20183_().m_123343_() + (int) (Math.sin(ang) * dist);
        int oy = level.m_6924_(
                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, ox, oz);

        // The beam's direction uses its own random angle, independent of the angle used to place
        // it.
        float angle = level.f_46441_.m_188501_() * 6.28318530718f;
        float dirX = (float) Math.cos(angle);
        float dirZ = (float) Math.sin(angle);
        com.alvidor.entity.DeathRayEntity beam =
                com.alvidor.entity.DeathRayEntity.spawn(level, ox, oy, oz, dirX, dirZ);
        level.m_7967_(beam);
    }

    /**
     * Пыльные бури в border_zone/great_desert/the_hook: пока вокруг игрока
     * меньше DUST_STORM_MAX бурь в радиусе DUST_STORM_SEARCH_RANGE, с шансом
     * 1 к 10 добавляется ещё одна.
     */
    static void tickDustStorms(MinecraftServer server) {
        ServerLevel level = server.m_129783_();
        for (ServerPlayer player : level.m_6907_()) {
            // The biome is looked up three times at the same position, once per accepted biome.
            if (!(level.m_204166_(player.m_20183_()).m_203565_(BORDER_ZONE_KEY)
                    || level.m_204166_(player.m_20183_()).m_203565_(GREAT_DESERT_KEY)
                    || level.m_204166_(player.m_20183_()).m_203565_(THE_HOOK_KEY))) continue;

            net.minecraft.world.phys.AABB near =
                    player.m_20191_().m_82400_(DUST_STORM_SEARCH_RANGE);
            int active = level.m_45976_(DustStormEntity.class, near).size();
            int toSpawn = 0;
            // DUST_STORM_MIN is zero, so this branch never runs. Storms come only from the
            // one-in-ten roll while fewer than two are nearby.
            if (active < DUST_STORM_MIN) {
                toSpawn = DUST_STORM_MIN - active;
            } else if (active < DUST_STORM_MAX && level.f_46441_.m_188503_(10) == 0) {
                toSpawn = 1;
            }
            for (int i = 0; i < toSpawn; i++) {
                spawnDustStormNear(level, player);
            }
        }
    }

    private static void spawnDustStormNear(ServerLevel level, ServerPlayer player) {
        double dist = DUST_STORM_MIN_DIST +
                level.f_46441_.m_188500_() * (DUST_STORM_MAX_DIST - DUST_STORM_MIN_DIST);
        double ang = level.f_46441_.m_188500_() * 2.0 * Math.PI;
        int ox = player.m_20183_().m_123341_() + (int) (Math.cos(ang) * dist);
        int oz = player.m_20183_().m_123343_() + (int) (Math.sin(ang) * dist);
        // A point inside a city cancels this attempt with no retry, so on that call no storm
        // appears.
        if (Territories.cityAt(level, ox, oz) != null) return;
        int oy = level.m_6924_(
                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, ox, oz);
        DustStormEntity storm = DustStormEntity.spawn(level, ox, oy, oz);
        level.m_7967_(storm);
    }

    /**
     * Газовые облака в deadlands/black_desert/ashlands — поблизости от
     * каждого игрока. Устроено как {@link #tickDustStorms}; в поселениях
     * облака не появляются.
     */
    static void tickGasClouds(MinecraftServer server) {
        ServerLevel level = server.m_129783_();
        for (ServerPlayer player : level.m_6907_()) {
            net.minecraft.core.BlockPos pos = player.m_20183_();
            // Gas clouds use their own biome list, which overlaps the lightning and acid-rain
            // checks only in deadlands.
            if (!(level.m_204166_(pos).m_203565_(DEADLANDS_KEY)
                    || level.m_204166_(pos).m_203565_(THE_BLACK_DESERT_KEY)
                    || level.m_204166_(pos).m_203565_(ASHLANDS_KEY))) continue;

            net.minecraft.world.phys.AABB near =
                    player.m_20191_().m_82400_(GAS_CLOUD_SEARCH_RANGE);
            int active = level.m_45976_(GasCloudEntity.class, near).size();
            int toSpawn = 0;
            // With GAS_CLOUD_MIN at 1, a player with no cloud nearby always gets one. Two or fewer
            // nearby gives a one-in-four chance of one more, up to three.
            if (active < GAS_CLOUD_MIN) {
                toSpawn = GAS_CLOUD_MIN - active;
            } else if (active < GAS_CLOUD_MAX && level.f_46441_.m_188503_(4) == 0) {
                toSpawn = 1;
            }
            for (int i = 0; i < toSpawn; i++) {
                spawnGasCloudNear(level, player);
            }
        }
    }

    private static void spawnGasCloudNear(ServerLevel level, ServerPlayer player) {
        double dist = GAS_CLOUD_MIN_DIST
                + level.f_46441_.m_188500_() * (GAS_CLOUD_MAX_DIST - GAS_CLOUD_MIN_DIST);
        double ang = level.f_46441_.m_188500_() * 2.0 * Math.PI;
        int ox = player.m_20183_().m_123341_() + (int) (Math.cos(ang) * dist);
        int oz = player.m_20183_().m_123343_() + (int) (Math.sin(ang) * dist);
        // A point inside a settlement cancels this attempt with no retry. The settlement test is
        // made with the level argument and the x and z, unlike the city check used for dust
        // storms.
        if (com.alvidor.AlviDor.insideSettlement(
                level.m_7328_(), ox, oz)) return;
        int oy = level.m_6924_(
                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, ox, oz);
        GasCloudEntity cloud = GasCloudEntity.spawn(level, ox, oy, oz);
        level.m_7967_(cloud);
    }

    /**
     * Кислотный дождь в deadlands/howler_maze/burning_forest: игрок под
     * открытым небом и мобы KenshiMobBase под дождём вокруг него получают
     * {@link EnvironmentalDamage#bluntAllLimbs}; улей (FirstAid.isHive) не страдает.
     */
    static void tickAcidRain(MinecraftServer server) {
        // Damage is applied per qualifying player, so this method should be called at a steady
        // interval for the rain damage to stay even.
        ServerLevel level = server.m_129783_();
        for (ServerPlayer player : level.m_6907_()) {
            net.minecraft.core.BlockPos pos = player.m_20183_();
            boolean inZone = level.m_204166_(pos).m_203565_(DEADLANDS_KEY)
                    || level.m_204166_(pos).m_203565_(HOWLER_MAZE_KEY)
                    || level.m_204166_(pos).m_203565_(BURNING_FOREST_KEY);
            if (!inZone) continue;
            if (!level.m_46758_(pos)) continue; // под крышей дождя нет
            // A player counted as hive takes no damage, but mobs around them are still damaged.
            if (!com.alvidor.combat.FirstAid.isHive(player)) {
                EnvironmentalDamage.bluntAllLimbs(player, ACID_RAIN_DPS);
            }
            net.minecraft.world.phys.AABB area =
                    new net.minecraft.world.phys.AABB(pos).m_82377_(32, 40, 32);
            java.util.List<net.minecraft.world.entity.LivingEntity> victims =
                    level.m_6443_(net.minecraft.world.entity.LivingEntity.class, area,
                            e -> e != player && e instanceof com.alvidor.entity.KenshiMobBase);
            for (net.minecraft.world.entity.LivingEntity e : victims) {
                if (com.alvidor.combat.FirstAid.isHive(e)) continue;
                // Each mob needs rain at its own position. A mob under a roof is spared even if
                // the player stands in the open.
                if (!level.m_46758_(e.m_20183_())) continue;
                // A mob near two qualifying players is found by both passes and is damaged once
                // per player per call.
                EnvironmentalDamage.bluntAllLimbs(e, ACID_RAIN_DPS);
            }
        }
    }

    /**
     * Кислотная вода: если игрок стоит в одном из кислотных биомов, урон получают
     * он сам (если в воде) и мобы KenshiMobBase в воде в радиусе
     * ACID_WATER_MOB_RANGE; улей не страдает.
     */
    static void tickAcidWater(MinecraftServer server) {
        ServerLevel level = server.m_129783_();
        for (ServerPlayer player : level.m_6907_()) {
            net.minecraft.core.BlockPos pos = player.m_20183_();
            // The biome test is made only at the player's position. Mobs in water nearby are
            // damaged even if they stand in a different biome.
            boolean acidBiome = level.m_204166_(pos).m_203565_(SNIPER_VALLEY_KEY)
                    || level.m_204166_(pos).m_203565_(SONOROUS_DARK_KEY)
                    || level.m_204166_(pos).m_203565_(STOBES_GAMBLE_KEY)
                    || level.m_204166_(pos).m_203565_(THE_BLACK_DESERT_KEY)
                    || level.m_204166_(pos).m_203565_(THE_PITS_KEY)
                    || level.m_204166_(pos).m_203565_(THE_PITS_EAST_KEY)
                    || level.m_204166_(pos).m_203565_(VENGE_KEY)
                    || level.m_204166_(pos).m_203565_(DEADLANDS_KEY);
            if (!acidBiome) continue;
            // The player is hurt only while in water and not hive. The mob pass below runs either
            // way.
            if (player.m_20069_() && !com.alvidor.combat.FirstAid.isHive(player)) {
                EnvironmentalDamage.bluntAllLimbs(player, ACID_WATER_DPS);
            }
            net.minecraft.world.phys.AABB near =
                    player.m_20191_().m_82400_(ACID_WATER_MOB_RANGE);
            // The filter keeps only KenshiMobBase mobs in water, inside the player's bounding box
            // grown by 24.
            java.util.List<net.minecraft.world.entity.LivingEntity> victims =
                    level.m_6443_(net.minecraft.world.entity.LivingEntity.class, near,
                            e -> e instanceof com.alvidor.entity.KenshiMobBase
                                    && e.m_20069_());
            for (net.minecraft.world.entity.LivingEntity e : victims) {
                if (com.alvidor.combat.FirstAid.isHive(e)) continue;
                EnvironmentalDamage.bluntAllLimbs(e, ACID_WATER_DPS);
            }
        }
    }

    /**
     * Очередь динамического анфолда: по одному мобу из каждой задачи не чаще
     * раза в 20 тиков, рядом с игроком-владельцем. Если игрок вышел — остаток
     * сворачивается обратно в отряд.
     */
    static void tickUnfoldQueue(MinecraftServer server) {
        // Runs over the whole static queue. Each task spawns at most one mob per call, next to its
        // owner in the owner's current level.
        ServerLevel overworld = server.m_129783_();
        // The rate limit below uses the overworld's game time, whichever level the owner is in.
        long nowTick = overworld.m_46467_();

        java.util.Iterator<Map.Entry<UUID, PlayerSquadData.UnfoldTask>> it =
                PlayerSquadData.UNFOLD_QUEUE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, PlayerSquadData.UnfoldTask> entry = it.next();
            PlayerSquadData.UnfoldTask task = entry.getValue();
            // Tasks that are already empty are dropped here, before any player lookup.
            if (task.remaining.isEmpty()) {
                it.remove();
                continue;
            }
            // не чаще одного моба раз в 20 тиков на задачу
            if (nowTick - task.lastSpawnTick < 20L) continue;
            // An owner who is offline gets the rest folded back, and the task is removed through
            // the iterator, so the loop can go on safely.
            ServerPlayer player = server.m_6846_().m_11259_(task.playerUUID);
            if (player == null) {
                refoldRemainder(server, task);
                it.remove();
                continue;
            }
            // remove(0) takes mobs in the order their records were queued. lastSpawnTick is
            // updated even if the record fails to load.
            CompoundTag nbt = task.remaining.remove(0);
            task.lastSpawnTick = nowTick;
            // The loaded entity is moved to the player's position inside the factory lambda,
            // before it is returned and added to the level.
            Entity loaded = EntityType.m_20645_(nbt, player.m_284548_(),
                    e -> { e.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_()); return e; });
            // A record that fails to load or is not a KenshiMobBase has already been removed from
            // the queue and is not restored, so it is lost.
            if (loaded instanceof KenshiMobBase mob) {
                // Squad id and owner are written before the mob enters the level, so its squad
                // control goals see them from its first tick.
                mob.setSquadId(task.squadId);
                mob.setOwnerUUID(task.playerUUID);
                mob.m_21530_();
                mob.ensureSquadControlGoals();
                player.m_284548_().m_7967_(mob);
                // Регистрируем в памяти отряда
                PlayerSquadData psd = PlayerSquadData.get(server);
                Squad squad = psd.findSquad(task.playerUUID, task.squadId);
                // If the squad has been disbanded meanwhile, the mob still spawns but is not added
                // to any member list.
                if (squad != null) {
                    squad.getMembers().add(mob.m_20148_());
                    psd.m_77762_();
                }
            }
            // The task's last mob ends it. The owner then gets a squad sync if the liveness check
            // passes, so the client sees the full roster once.
            if (task.remaining.isEmpty()) {
                it.remove();
                if (player.m_6084_()) {
                    SquadSyncHelper.syncToPlayer(player);
                }
            }
        }
    }

    /**
     * Отладка роя: каждому игроку в чат — строки состояния живых мобов
     * KenshiMobBase с целью в радиусе 64 блоков по горизонтали.
     */
    static void tickSwarmDebug(MinecraftServer server) {
        // Unlike the hazard ticks, this goes through every level the server returns, not just the
        // overworld.
        for (ServerLevel level : server.m_129785_()) {
            for (ServerPlayer player : level.m_6907_()) {
                // The box is the player's bounding box grown by 64 horizontally and 32 vertically,
                // so mobs far above or below are left out.
                net.minecraft.world.phys.AABB box = player.m_20191_().m_82377_(64, 32, 64);
                java.util.List<KenshiMobBase> mobs =
                        level.m_6443_(KenshiMobBase.class, box,
                                m -> m.m_6084_() && m.m_5448_() != null);
                if (mobs.isEmpty()) continue;
                StringBuilder sb = new StringBuilder();
                for (KenshiMobBase mob : mobs) {
                    String line = mob.getSwarmDebugLine();
                    // Mobs that return no debug line are skipped. The newline is added only
                    // between lines that exist.
                    if (line == null) continue;
                    if (sb.length() > 0) sb.append('\n');
                    sb.append(line);
                }
                // When every mob returned null, no empty message is sent.
                if (sb.length() == 0) continue;
                // All lines go out as one literal chat message, joined by newlines.
                player.m_213846_(net.minecraft.network.chat.Component.m_237113_(sb.toString()));
            }
        }
    }


}
