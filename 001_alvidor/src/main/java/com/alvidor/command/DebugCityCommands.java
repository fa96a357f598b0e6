/*
 * Registers the debug subcommands under city and sim, and runs each one as a static handler that
 * reads its arguments from the command context, works on the source's server level and replies
 * with chat text. The city handlers do several things: register cities and tag nearby mobs as
 * citizens through CityData, teleport to CitySites cities found by name, flash particle columns
 * over mobs carrying excess items, and switch per-player overlays on or off. The overlay commands
 * only record a player UUID and radius in two concurrent maps. Nothing is drawn until
 * tickDebugOverlays is called from outside; it prunes watchers that can no longer be found and
 * sends each remaining one a fresh NavGraphDebugPacket or DamageDebugPacket. The sim handlers add
 * patrol agents to PatrolSim, dispatch raids through FactionWarEngine and list active marches.
 */
package com.alvidor.command;

import com.alvidor.AlviDor;
import com.alvidor.city.CityData;
import com.alvidor.city.PendingDamage;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.CitizenTidyGoal;
import com.alvidor.entity.ai.WorkTidyGoal;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.FactionRaidMarch;
import com.alvidor.entity.npc.patrol.FactionWarEngine;
import com.alvidor.entity.npc.patrol.PatrolAgent;
import com.alvidor.entity.npc.patrol.PatrolComposition;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.entity.npc.patrol.WorldEventLog;
import com.alvidor.entity.siege.RaidMarchEntity;
import com.alvidor.factions.FactionId;
import com.alvidor.network.DamageDebugPacket;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.NavGraphDebugPacket;
import com.alvidor.squad.SquadAiConfig;
import com.alvidor.territory.SiegeDamageData;
import com.alvidor.territory.Territories;
import com.alvidor.territory.TerritoryData;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.WorldScale;
import com.alvidor.worldgen.city.CityNavGraph;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.FactionTerritory;
import com.alvidor.worldgen.faction.WorldFaction;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

import org.joml.Vector3f;

/** {@code /kenshi debug city …} and {@code /kenshi debug sim …}. */
public final class DebugCityCommands {

    /**
     * Only static members are used, and the private constructor keeps the class from being
     * instantiated.
     */
    private DebugCityCommands() {}

    /**
     * Builds the city and sim trees on the given debug node. An optional argument is expressed as
     * an executes on the parent node that passes null or a default, so handlers receive null when
     * the argument was omitted. Integer arguments are range-checked by their argument types before
     * any handler runs, so city register only ever sees a size from 10 to 200.
     */
    static void register(LiteralArgumentBuilder<CommandSourceStack> debug) {
        // In sim raid the capture literal hangs under count, so a capturing raid always needs an
        // explicit troop count. Without a count, the handler gets null and capture false.
        debug
            .then(Commands.m_82127_("city")
                .then(Commands.m_82127_("register")
                    .then(Commands.m_82129_("size", IntegerArgumentType.integer(10, 200))
                        .executes(DebugCityCommands::cmdCityRegister)))
                .then(Commands.m_82127_("debug")
                    .executes(DebugCityCommands::cmdCityDebug))
                .then(Commands.m_82127_("setcitizen")
                    .executes(DebugCityCommands::cmdCitySetCitizen))
                // Телепорт к городу по названию.
                .then(Commands.m_82127_("tp")
                    .then(Commands.m_82129_("name", StringArgumentType.string())
                        .executes(DebugCityCommands::cmdCityTp)))
                // Оверлей рёбер nav-графа города. Без радиуса — тумблер (повторный вызов
                // выключает); с радиусом — включает с заданным радиусом.
                .then(Commands.m_82127_("navgraph")
                    .executes(c -> cmdCityNavGraph(c, null))
                    .then(Commands.m_82129_("radius", IntegerArgumentType.integer(16, 128))
                        .executes(c -> cmdCityNavGraph(c, IntegerArgumentType.getInteger(c, "radius")))))
                // Оверлей повреждений. Без радиуса — тумблер (дефолт 64); с радиусом — вкл.
                .then(Commands.m_82127_("damage")
                    .executes(c -> cmdCityDamage(c, null))
                    .then(Commands.m_82129_("radius", IntegerArgumentType.integer(16, 200))
                        .executes(c -> cmdCityDamage(c, IntegerArgumentType.getInteger(c, "radius")))))
                // Визуализация лишнего груза — жёлтый столб над головой у рабочего/горожанина,
                // который несёт лишнее. Разовая вспышка, не тумблер.
                .then(Commands.m_82127_("junk")
                    .executes(c -> cmdCityJunk(c, DEFAULT_JUNK_RADIUS))
                    .then(Commands.m_82129_("radius", IntegerArgumentType.integer(8, 100))
                        .executes(c -> cmdCityJunk(c, IntegerArgumentType.getInteger(c, "radius")))))
            )
            .then(Commands.m_82127_("sim")
                // sim agent — add a faction patrol agent to the off-screen sim at your
                // position (faction = given name, or the territory at your position).
                .then(Commands.m_82127_("agent")
                    .executes(c -> cmdSimAgent(c, null))
                    .then(Commands.m_82129_("faction", StringArgumentType.word())
                        .executes(c -> cmdSimAgent(c, StringArgumentType.getString(c, "faction")))))
                .then(Commands.m_82127_("info")
                    .executes(DebugCityCommands::cmdSimInfo))
                // sim raid <faction> <targetCity> [count] [capture] — dispatch a raid through
                // FactionWarEngine. Add "capture" to make it take the city.
                .then(Commands.m_82127_("raid")
                    .then(Commands.m_82129_("faction", StringArgumentType.word())
                        .then(Commands.m_82129_("targetCity", StringArgumentType.string())
                            .executes(c -> cmdSimRaid(c, null, false))
                            .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 200))
                                .executes(c -> cmdSimRaid(c, IntegerArgumentType.getInteger(c, "count"), false))
                                .then(Commands.m_82127_("capture")
                                    .executes(c -> cmdSimRaid(c, IntegerArgumentType.getInteger(c, "count"), true)))))))
                .then(Commands.m_82127_("raids")
                    .executes(DebugCityCommands::cmdSimRaids))
                // sim playerraid [faction] [count] — march a faction on YOUR beacon.
                // faction omitted → picks a random faction that holds a city.
                .then(Commands.m_82127_("playerraid")
                    .executes(c -> cmdSimPlayerRaid(c, null, null))
                    .then(Commands.m_82129_("faction", StringArgumentType.word())
                        .suggests((c, b) -> {
                            // Suggestions offer every WorldFaction constant name. The raid
                            // handlers upper-case the typed word before valueOf, so lower-case
                            // input is accepted too.
                            for (WorldFaction f : WorldFaction.values()) b.suggest(f.name());
                            return b.buildFuture();
                        })
                        .executes(c -> cmdSimPlayerRaid(c, StringArgumentType.getString(c, "faction"), null))
                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 60))
                            .executes(c -> cmdSimPlayerRaid(c, StringArgumentType.getString(c, "faction"),
                                IntegerArgumentType.getInteger(c, "count"))))))
            );
    }

    // ── /kenshi debug city command implementations ────────────────────────────

    private static int cmdCityRegister(CommandContext<CommandSourceStack> ctx) {
        // Registers a city whose origin is the block position of the command source, with the size
        // already bounded to 10..200 by the argument type. Whatever CityData does with overlapping
        // or repeated origins applies unchanged.
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        int size = IntegerArgumentType.getInteger(ctx, "size");

        BlockPos origin = BlockPos.m_274446_(src.m_81371_());
        CityData.get(level).registerCity(origin, size);

        src.m_288197_(() -> Component.m_237113_(
            "§a[City]§r Registered city at " + origin.m_123344_()
            + " size=" + size), false);
        // A return of 1 marks the command as successful. The handlers here return 0 when they
        // reject the input.
        return 1;
    }

    /**
     * Reports four things: the registered city containing the source, the source entity's
     * tolerance toward it, how many pending damages it holds, and how many of its citizens stand
     * nearby.
     */
    private static int cmdCityDebug(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        // Tolerance is stored per entity UUID, so a source without an entity has nothing to look
        // up and the command fails with 0.
        if (src.m_230896_() == null) return 0;

        BlockPos pos = BlockPos.m_274446_(src.m_81371_());
        CityData cityData = CityData.get(level);

        // findCity yields the city key as a long. The origin printed below is decoded from that
        // same key, and citizens are matched against it.
        Optional<Long> cityOpt = cityData.findCity(pos);
        if (cityOpt.isEmpty()) {
            src.m_288197_(() -> Component.m_237113_("§e[City]§r Not inside a registered city."), false);
            return 1;
        }

        long cityLong = cityOpt.get();
        int tol = cityData.getTolerance(cityLong, src.m_230896_().m_20148_());
        int damages = cityData.getDamagesCopy(cityLong).size();
        BlockPos origin = BlockPos.m_122022_(cityLong);

        // Maps tolerance to a phase label by descending thresholds. For example, 50 is below 75
        // but reaches 45, so it prints Warn, and 10 prints Hostile. Anything under 5, negatives
        // included, prints ATTACK.
        String phase = tol >= 75 ? "§aNormal"
                     : tol >= 45 ? "§eWarn"
                     : tol >= 15 ? "§6Threaten"
                     : tol >=  5 ? "§cHostile"
                     : "§4ATTACK";

        src.m_288197_(() -> Component.m_237113_(
            "§a[City]§r Origin=" + origin.m_123344_()
            + " | Tolerance=" + tol + " (" + phase + "§r)"
            + " | PendingDamages=" + damages), false);

        // List nearby citizens
        AABB box = new AABB(pos).m_82377_(60, 15, 60);
        // Counts mobs inside a box built from the source position with extents 60, 15 and 60 whose
        // city origin key equals this city. Citizens of another city standing in the same box are
        // not counted.
        List<KenshiMobBase> citizens = level.m_6443_(KenshiMobBase.class, box,
            m -> m.getCityOriginLong() == cityLong);
        src.m_288197_(() -> Component.m_237113_(
            "§a[City]§r Citizens in 60-block radius: " + citizens.size()), false);
        return 1;
    }

    /**
     * Gives every untagged KenshiMobBase near the source (origin key 0) the registered city whose
     * origin is horizontally nearest. City size and Y are not considered, so a mob can be assigned
     * to a city it is not inside.
     */
    private static int cmdCitySetCitizen(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        BlockPos pos = BlockPos.m_274446_(src.m_81371_());
        CityData cityData = CityData.get(level);

        // Checked first so that an empty key set ends with an error message. Otherwise nearestCity
        // would return 0 for every mob and the command would report zero tagged mobs as a success.
        if (cityData.getCityKeys().isEmpty()) {
            src.m_81352_(Component.m_237113_("§c[City]§r No cities registered. Run /kenshi debug city register first."));
            return 0;
        }

        AABB box = new AABB(pos).m_82377_(60, 15, 60);
        List<KenshiMobBase> mobs = level.m_6443_(KenshiMobBase.class, box,
            mob -> mob.getCityOriginLong() == 0L);

        int count = 0;
        for (KenshiMobBase m : mobs) {
            long nearest = nearestCity(cityData, m.m_20183_());
            // A nearest key of 0 is the same value that marks an untagged mob, so such mobs are
            // skipped and not counted.
            if (nearest != 0L) {
                m.setCityOriginLong(nearest);
                count++;
            }
        }

        // The counter changes inside the loop, so it is copied into an effectively final local
        // that the message supplier lambda can capture.
        int finalCount = count;
        src.m_288197_(() -> Component.m_237113_(
            "§a[City]§r Marked " + finalCount + " mobs as citizens (each assigned to nearest city)."), false);
        return 1;
    }

    /** Teleport the player to the named city. */
    private static int cmdCityTp(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        ServerPlayer player;
        // If looking up the player throws, the command fails silently with 0 and sends no message.
        try { player = src.m_81375_(); }
        catch (Exception e) { return 0; }

        // City sites are recomputed from the level seed together with the active biome source's
        // offset and island scale. Without an active biome source there is no layout to search, so
        // the command refuses.
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) {
            src.m_81352_(Component.m_237113_("§cМир ещё не готов (нет активного BiomeSource)."));
            return 0;
        }
        KenshiTerrainDensityFunction tdf =
            new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());

        String name = StringArgumentType.getString(ctx, "name");
        CitySites.City target = null;
        // Names match case-insensitively, and the first match in list order wins if two cities
        // share a name.
        for (CitySites.City c : CitySites.named(level.m_7328_(), tdf)) {
            if (c.name().equalsIgnoreCase(name)) { target = c; break; }
        }
        if (target == null) {
            src.m_81352_(Component.m_237113_("§cГород '" + name + "' не найден."));
            return 0;
        }

        int y = level.m_6924_(
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            target.cx(), target.cz());
        // Lands at the centre of the city's central block column. The height is the larger of the
        // current surface height and the city's flat level, so the player stands on top of any
        // structure there and never below the levelled ground.
        player.m_6021_(target.cx() + 0.5, Math.max(y, target.flatY()), target.cz() + 0.5);
        String nameF = target.name();
        src.m_288197_(() -> Component.m_237113_("§a[City]§r Телепорт к " + nameF + "."), false);
        return 1;
    }

    // ── Диагностические оверлеи (navgraph / damage) ──────────
    //
    // Тумблер per-player: первый вызов подключает, повторный тот же вызов отключает.
    // Сервер шлёт наблюдателю пакет со снапшотом оверлея
    // (NavGraphDebugPacket / DamageDebugPacket), потому что nav-граф и
    // пендинг-ущерб есть только на сервере.

    /** Наблюдатели оверлеев: UUID игрока → радиус. Вышедшие убираются в тике. */
    private static final Map<UUID, Integer> NAVGRAPH_WATCHERS = new ConcurrentHashMap<>();
    /**
     * Same UUID-to-radius map for the damage overlay, kept separately, so one player can watch
     * both overlays at once with different radii. The concurrent maps let the tick loop remove
     * entries through its iterator while command handlers add or remove others.
     */
    private static final Map<UUID, Integer> DAMAGE_WATCHERS   = new ConcurrentHashMap<>();

    /**
     * Radius used when navgraph is switched on without an explicit value. The argument type allows
     * 16 to 128 otherwise.
     */
    private static final int DEFAULT_NAVGRAPH_RADIUS = 48;
    /** Ограничение числа рёбер в пакете; при превышении остаются ближайшие к игроку. */
    private static final int MAX_NAVGRAPH_EDGES = 6000;
    /**
     * Push interval in ticks. Both enable messages convert it to seconds as ticks times 0.05, so
     * 10 prints 0.5, and the damage message reuses this value as well.
     */
    public static final int NAVGRAPH_PUSH_TICKS = 10; // 2/сек

    /** Дефолтный радиус damage-оверлея. */
    private static final int DEFAULT_DAMAGE_RADIUS = 64;

    /** Снять всех наблюдателей. */
    public static void clearDebugWatchers() {
        // Empties both maps, so later ticks send no overlay packets until a player enables an
        // overlay again.
        NAVGRAPH_WATCHERS.clear();
        DAMAGE_WATCHERS.clear();
    }

    /**
     * A call without a radius acts as a toggle: if the player was watching, it removes the entry
     * and reports off. A call with a radius always switches the overlay on and overwrites any
     * earlier radius. A sequence navgraph, navgraph, navgraph 100, navgraph 64 gives on at 48,
     * off, on at 100, then still on at 64.
     */
    private static int cmdCityNavGraph(CommandContext<CommandSourceStack> ctx, @Nullable Integer explicitRadius) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer player;
        try { player = src.m_81375_(); } catch (Exception e) { return 0; }

        UUID id = player.m_20148_();
        // remove also serves as the membership test: a non-null return means the player was
        // watching and has now been removed. With an explicit radius this branch is skipped
        // entirely, so the entry is kept.
        if (explicitRadius == null && NAVGRAPH_WATCHERS.remove(id) != null) {
            src.m_288197_(() -> Component.m_237113_("§7[NavGraph]§r Выключено."), false);
            return 1;
        }
        int radius = explicitRadius != null ? explicitRadius : DEFAULT_NAVGRAPH_RADIUS;
        NAVGRAPH_WATCHERS.put(id, radius);
        src.m_288197_(() -> Component.m_237113_(String.format(
            "§b[NavGraph]§r Включено, радиус %d, обновление каждые %.1fс. §aЗелёный§r = обычный проход, §6оранжевый§r = climbable, §cкрасный§r = спуск/прыжок >1 блока вниз (ОДНОСТОРОННЕЕ ребро, белый крестик — куда ведёт). §7/kenshi debug city navgraph§r ещё раз — выключить.",
            radius, NAVGRAPH_PUSH_TICKS * 0.05)), false);
        return 1;
    }

    /**
     * Follows the same toggle rules as the navgraph command, with 64 as the default radius and 16
     * to 200 as the allowed range. Its message also states the interval from NAVGRAPH_PUSH_TICKS.
     */
    private static int cmdCityDamage(CommandContext<CommandSourceStack> ctx, @Nullable Integer explicitRadius) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer player;
        try { player = src.m_81375_(); } catch (Exception e) { return 0; }

        UUID id = player.m_20148_();
        if (explicitRadius == null && DAMAGE_WATCHERS.remove(id) != null) {
            src.m_288197_(() -> Component.m_237113_("§7[Damage]§r Выключено."), false);
            return 1;
        }
        int radius = explicitRadius != null ? explicitRadius : DEFAULT_DAMAGE_RADIUS;
        DAMAGE_WATCHERS.put(id, radius);
        src.m_288197_(() -> Component.m_237113_(String.format(
            "§b[Damage]§r Включено, радиус %d, обновление каждые %.1fс. §cКрасный§r = пролом, §dрозовый§r = трещина (осадный урон, GarrisonRepairGoal), §5фиолетовый§r = урон города (терпимость, CitizenRepairGoal — виден только внутри зарегистрированного города). §7/kenshi debug city damage§r ещё раз — выключить.",
            radius, NAVGRAPH_PUSH_TICKS * 0.05)), false);
        return 1;
    }

    /** Раздать снапшоты наблюдателям и убрать вышедших. */
    public static void tickDebugOverlays(MinecraftServer srv) {
        // Each call sends one packet per remaining watcher, so the refresh rate is however often
        // this is called. The isEmpty checks skip iterator creation in the usual case where no one
        // is watching. A watcher whose UUID the server lookup no longer resolves is removed
        // through the iterator, so it is not retried.
        if (!NAVGRAPH_WATCHERS.isEmpty()) {
            var it = NAVGRAPH_WATCHERS.entrySet().iterator();
            while (it.hasNext()) {
                var e = it.next();
                ServerPlayer sp = srv.m_6846_().m_11259_(e.getKey());
                if (sp == null) { it.remove(); continue; }
                pushNavGraph(sp, e.getValue());
            }
        }
        if (!DAMAGE_WATCHERS.isEmpty()) {
            var it = DAMAGE_WATCHERS.entrySet().iterator();
            while (it.hasNext()) {
                var e = it.next();
                ServerPlayer sp = srv.m_6846_().m_11259_(e.getKey());
                if (sp == null) { it.remove(); continue; }
                pushDamage(sp, e.getValue());
            }
        }
    }

    /** Скан nav-графа вокруг игрока → рёбра → пакет. */
    private static void pushNavGraph(ServerPlayer sp, int radius) {
        // Finds the nav graph of a city near the player, scans chunks around the player, and turns
        // the snapshot into edges within the block radius. The result goes only to this player;
        // when no graph is near, nothing at all is sent that tick.
        ServerLevel level = (ServerLevel) sp.m_9236_();
        BlockPos pos = sp.m_20183_();
        CityNavGraph graph = CityNavGraph.near(level, pos);
        if (graph == null) return; // рядом нет города
        // Чанков ровно столько, чтобы покрыть radius, с запасом в 2.
        int chunkRadius = (radius >> 4) + 2;
        // The chunk radius above is radius >> 4 plus 2, so radius 48 scans 5 chunks out and radius
        // 128 scans 10. The edge builder then trims the result back to the block radius.
        CityNavGraph.DebugSnapshot snap = graph.debugScan(level, pos, chunkRadius);
        List<CityNavGraph.DebugEdge> edges = CityNavGraph.buildDebugEdges(snap, pos, radius);
        // Over the cap, edges are sorted by squared distance from the player to each edge's start
        // and cut to the nearest 6000. With 8000 edges, the 2000 whose start lies farthest are
        // dropped. subList is a view of the sorted list, which is then passed to the packet.
        if (edges.size() > MAX_NAVGRAPH_EDGES) {
            edges.sort(Comparator.comparingDouble(e -> pos.m_123331_(e.from())));
            edges = edges.subList(0, MAX_NAVGRAPH_EDGES);
        }
        KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                new NavGraphDebugPacket(edges));
    }

    /** Снимок повреждений в радиусе → пакет. */
    private static void pushDamage(ServerPlayer sp, int radius) {
        // Collects breaches, cracks and city pending damage by squared distance against r2. Radius
        // 64 gives r2 = 4096, so a breach 60 blocks away (3600) is kept and one 65 blocks away
        // (4225) is not.
        ServerLevel level = (ServerLevel) sp.m_9236_();
        BlockPos pos = sp.m_20183_();
        double r2 = (double) radius * radius;

        // Осадный ущерб (проломы и трещины) в радиусе наблюдателя.
        SiegeDamageData siege = SiegeDamageData.get(level);
        List<BlockPos> breaches = new ArrayList<>();
        // Breach and crack positions come from level-wide siege data, so only distance filters
        // them, whichever city or territory they belong to.
        for (BlockPos p : siege.breachPositions()) if (pos.m_123331_(p) <= r2) breaches.add(p);
        List<BlockPos> cracks = new ArrayList<>();
        for (BlockPos p : siege.crackPositions()) if (pos.m_123331_(p) <= r2) cracks.add(p);

        // Пендинг-ущерб города — только если мы стоим в городе.
        CityData cityData = CityData.get(level);
        List<BlockPos> cityDamage = new ArrayList<>();
        Optional<Long> cityOpt = cityData.findCity(pos);
        // Pending damage is read from the one city that contains the player. Another city's damage
        // inside the radius is not included.
        if (cityOpt.isPresent()) {
            for (PendingDamage pd : cityData.getDamagesCopy(cityOpt.get())) {
                if (pos.m_123331_(pd.pos) <= r2) cityDamage.add(pd.pos);
            }
        }

        // A packet is sent on every push, even when all three lists are empty.
        KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                new DamageDebugPacket(breaches, cracks, cityDamage));
    }

    // ── Визуализация лишнего груза ──────────────────
    //
    // Жёлтый столб DustParticles над головой рабочего (WorkTidyGoal.hasJunk) или
    // горожанина (CitizenTidyGoal.hasExcess), который несёт лишнее. Разовая вспышка
    // в радиусе вокруг игрока, не тумблер — повторный вызов обновляет картину.

    private static final int DEFAULT_JUNK_RADIUS = 32;
    /** Жёлтый (Vector3f RGB 0..1). */
    private static final Vector3f JUNK_COLOR = new Vector3f(0.85f, 0.7f, 0.15f);

    /**
     * Unlike the overlays, this is a one-shot scan. The filter keeps mobs that pass the first
     * check and whose squared distance is at most radius squared, which trims the box query to a
     * sphere. With radius 32, a mob near a box corner about 55 blocks away is left out.
     */
    private static int cmdCityJunk(CommandContext<CommandSourceStack> ctx, int radius) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        ServerPlayer player;
        try { player = src.m_81375_(); } catch (Exception e) { return 0; }

        BlockPos pos = player.m_20183_();
        AABB box = new AABB(pos).m_82400_(radius);
        List<KenshiMobBase> nearby = level.m_6443_(KenshiMobBase.class, box,
            mob -> mob.m_6084_() && pos.m_123331_(mob.m_20183_()) <= (double) radius * radius);

        List<KenshiMobBase> junkCarriers = new ArrayList<>();
        for (KenshiMobBase m : nearby) {
            // Owned mobs that SquadAiConfig counts as city workers are judged by WorkTidyGoal. All
            // other mobs qualify only if they are citizens, judged by CitizenTidyGoal, so an owned
            // mob that is not a city worker can still be marked as a citizen.
            boolean isWork = m.getOwnerUUID().isPresent() && SquadAiConfig.isCityWorker(m, level);
            if (isWork) {
                if (WorkTidyGoal.hasJunk(m)) junkCarriers.add(m);
            } else if (m.isCitizen()) {
                if (CitizenTidyGoal.hasExcess(m)) junkCarriers.add(m);
            }
        }

        // 8 волн по 10 тиков — вспышка длится ~4 секунды.
        for (int wave = 0; wave < 8; wave++) {
            // Waves fire at delays 0, 10, and so on up to 70 ticks. They all share the carrier
            // list captured now, so a mob that drops its load during the flash stays marked, and
            // one that picks up junk later is not. Positions are read at each wave, so the columns
            // follow mobs that move.
            KenshiCommand.scheduleTask(wave * 10, () -> spawnJunkParticles(level, junkCarriers));
        }

        int scanned = nearby.size();
        int marked = junkCarriers.size();
        src.m_288197_(() -> Component.m_237113_(String.format(
            "§b[Junk]§r Радиус %d: %d мобов рядом, из них §e%d§r сейчас несут лишнее (пойдут разгружаться в сундук). Жёлтый столб над головой = у этого моба излишек. Смотри вокруг ~4с.",
            radius, scanned, marked)), false);
        return 1;
    }

    /** Столб из 4 жёлтых DustParticles над головой каждого носителя. */
    private static void spawnJunkParticles(ServerLevel level, List<KenshiMobBase> carriers) {
        // Each column starts 0.3 above the head height computed from the mob and stacks four dust
        // particles 0.25 apart, so the top one sits 1.05 above the head. The dust options are
        // built once per wave and shared by all carriers.
        DustParticleOptions dust = new DustParticleOptions(JUNK_COLOR, 1.3f);
        for (KenshiMobBase m : carriers) {
            double x = m.m_20185_();
            double z = m.m_20189_();
            double topY = m.m_20186_() + m.m_20206_() + 0.3;
            for (int i = 0; i < 4; i++) {
                level.m_8767_(dust, x, topY + i * 0.25, z, 0, 0, 0, 0, 0);
            }
        }
    }

    // ── /kenshi debug sim command implementations ─────────────────────────────

    private static int cmdSimAgent(CommandContext<CommandSourceStack> ctx, String factionArg) {
        // Creates a small patrol agent at the source position and adds it to PatrolSim; the same
        // x,z pair is passed twice to the agent. A new random UUID is used each time, so repeated
        // calls add further agents and never replace an earlier one.
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        Vec3 pos = src.m_81371_();
        Random rng = new Random();
        // Faction: explicit name OR the territory at this position.
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        FactionId fid =
            factionArg != null
                ? FactionId.fromString(factionArg)
                : FactionTerritory.of(
                      bs != null
                          ? KenshiBiomeComputer.biomeAt(
                              bs.getSeedOffset(), bs.getIslandScale(),
                              (int) pos.f_82479_, (int) pos.f_82481_)
                          : KenshiBiomeComputer.biomeAt(
                              0L, WorldScale.ISLAND_SCALE,
                              (int) pos.f_82479_, (int) pos.f_82481_)).toFactionId();
        WorldFaction wf = WorldFaction.homeOf(fid);
        int n = 4 + rng.nextInt(4);                       // small squad 4-7
        int[] stat = new int[n];
        // Each member's rank depends on its index and the squad size, and its stat is rolled for
        // the faction and that rank, so array order decides who gets which rank.
        for (int i = 0; i < n; i++) {
            int rank = PatrolComposition.rankFor(i, n);
            stat[i]  = PatrolComposition.rollStat(fid, rank, rng);
        }
        PatrolAgent a =
            new PatrolAgent(
                UUID.randomUUID(), wf, fid, "debug", true, pos.f_82479_, pos.f_82481_,
                pos.f_82479_, pos.f_82481_, stat);
        PatrolSim.get(level).addAgent(a);
        src.m_288197_(() -> Component.m_237113_(
            String.format("§6[Sim]§r Patrol agent §c%s§r (%d members) created. "
                + "Move >140 blocks away — it walks the road; come back <80 — it materializes.",
            fid == FactionId.NONE ? "neutral" : fid.displayName(), n)), false);
        return 1;
    }

    /**
     * Prints the sim summary and the agent count, then one line per agent with its faction, member
     * count, whether it is materialized and its x,z rounded to whole numbers by %.0f.
     */
    private static int cmdSimInfo(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        PatrolSim sim = PatrolSim.get(src.m_81372_());
        StringBuilder sb = new StringBuilder("§6[Sim]§r ").append(sim.debugSummary())
            .append("\nagents=").append(sim.agents().size());
        for (PatrolAgent a : sim.agents()) {
            sb.append(String.format("\n  %s n=%d %s @ %.0f,%.0f",
                a.factionId.name(), a.members(),
                a.materialized ? "[LIVE]" : "[abs]", a.x, a.z));
        }
        src.m_288197_(() -> Component.m_237113_(sb.toString()), false);
        return 1;
    }

    /** sim raid — dispatch a raid of the given faction on &lt;targetCity&gt; through
     *  {@link FactionWarEngine}; on failure reports why. */
    private static int cmdSimRaid(CommandContext<CommandSourceStack> ctx, Integer countArg, boolean capture) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();

        // 1. Attacker by enum name.
        WorldFaction attackerFaction;
        // The name is upper-cased with Locale.ROOT before valueOf, so input case does not matter
        // and locale casing rules cannot change which constant matches.
        try {
            attackerFaction = WorldFaction.valueOf(
                    StringArgumentType.getString(ctx, "faction").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            src.m_81352_(Component.m_237113_("§c[Raid]§r Unknown WorldFaction name."));
            return 0;
        }

        // The city list is rebuilt exactly as for tp, so any name that tp finds is also a valid
        // raid target.
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) {
            src.m_81352_(Component.m_237113_("§cМир ещё не готов (нет активного BiomeSource)."));
            return 0;
        }
        KenshiTerrainDensityFunction tdf =
                new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        List<CitySites.City> all = CitySites.named(level.m_7328_(), tdf);

        String targetName = StringArgumentType.getString(ctx, "targetCity");
        CitySites.City target = null;
        for (CitySites.City c : all) {
            if (c.name().equalsIgnoreCase(targetName)) { target = c; break; }
        }
        if (target == null) {
            src.m_81352_(Component.m_237113_("§cГород '" + targetName + "' не найден."));
            return 0;
        }

        // 2. Dispatch through FactionWarEngine; on failure report precisely why.
        int totalRequested = countArg != null ? countArg : 60;
        // Without a count, 60 troops are requested. The report uses d.troopsSent returned by the
        // engine, not the requested number.
        FactionWarEngine.Dispatch d = FactionWarEngine.dispatchRaid(
                level, attackerFaction, target, totalRequested, capture);
        // Each listed failure result returns 0 with its own message. Any other result, success
        // included, falls through to default and is reported as a dispatched raid.
        switch (d.result) {
            case NO_RACE -> {
                src.m_81352_(Component.m_237113_("§c[Raid]§r У фракции " + attackerFaction.displayName
                    + " нет боевого FactionId (нет расы)."));
                return 0;
            }
            case LEADER_PARALYZED -> {
                src.m_81352_(Component.m_237113_("§c[Raid]§r Фракция " + attackerFaction.displayName
                    + " парализована — лидер фракции недавно погиб, замена ещё не готова."));
                return 0;
            }
            case WORLD_NOT_READY -> {
                src.m_81352_(Component.m_237113_("§cМир ещё не готов (нет активного BiomeSource)."));
                return 0;
            }
            case NO_ORIGIN_CITIES -> {
                src.m_81352_(Component.m_237113_("§c[Raid]§r У фракции " + attackerFaction.displayName
                    + " нет других городов для отправки."));
                return 0;
            }
            case NO_GUARD_AVAILABLE -> {
                src.m_81352_(Component.m_237113_("§c[Raid]§r Ни у одного города "
                    + attackerFaction.displayName + " нет свободного гарнизона (guard=0)."));
                return 0;
            }
            case ALREADY_CONTESTED -> {
                src.m_81352_(Component.m_237113_("§c[Raid]§r На " + target.name()
                    + " уже идёт рейд/осада — дождись завершения."));
                return 0;
            }
            default -> { /* ok — fall through to reporting */ }
        }

        // The values are copied into final locals so the message lambda can capture them.
        int totalSpent = d.troopsSent;
        String targetNameF = target.name(), factionName = attackerFaction.displayName,
               citiesDesc = d.originsDesc;

        src.m_288197_(() -> Component.m_237113_(String.format(
            "§6[Raid]§r %s: %d бойцов выступили (абстрактно) на %s — города: %s. Материализуется рядом с игроком по пути или прямо в осаде по прибытии.",
            factionName, totalSpent, targetNameF, citiesDesc)), false);
        AlviDor.LOGGER.info("[RAID] {} -> {} : {} бойцов (абстрактный марш), города={}",
            attackerFaction.name(), target.name(), totalSpent, citiesDesc);

        // A successful raid is also recorded in WorldEventLog, stamped with the level's current
        // time value. The entry carries a translation key and four arguments: faction name, city,
        // troops sent and origin cities.
        WorldEventLog.get(level).add(level, level.m_46467_(),
            "alvidor.event.raid.sent", factionName, targetNameF, totalSpent, citiesDesc);
        return 1;
    }

    /** {@code /kenshi debug sim playerraid [faction] [count]} — a faction raid against
     *  the player's beacon, dispatched through {@link FactionWarEngine}.
     *
     *  <p>Faction is OPTIONAL: omit it and the raider is a random faction that holds
     *  a city. Requires an active beacon.</p> */
    private static int cmdSimPlayerRaid(CommandContext<CommandSourceStack> ctx, String factionArg, Integer countArg) {
        CommandSourceStack src = ctx.getSource();
        // A player entity is required for three things: the beacon lookup, the owner UUID passed
        // to the engine and the fallback city name.
        if (!(src.m_81373_() instanceof ServerPlayer sp)) {
            src.m_81352_(Component.m_237113_("§cТолько для игрока."));
            return 0;
        }
        ServerLevel level = src.m_81372_();

        // Beacons are stored per player UUID in TerritoryData; null means the player has none, so
        // nothing is dispatched.
        BlockPos beacon = TerritoryData.get(level).beaconOf(sp.m_20148_());
        if (beacon == null) {
            src.m_81352_(Component.m_237113_("§cУ тебя нет активного маяка — сначала поставь его."));
            return 0;
        }

        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) {
            src.m_81352_(Component.m_237113_("§cМир ещё не готов (нет активного BiomeSource)."));
            return 0;
        }
        KenshiTerrainDensityFunction tdf =
                new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        List<CitySites.City> all = CitySites.named(level.m_7328_(), tdf);

        // Attacker: explicit name, or a random faction that holds ≥1 city.
        WorldFaction attackerFaction;
        // An explicit name goes through valueOf, as in sim raid. Otherwise the candidates are
        // factions with a real FactionId that currently own at least one generated city. The break
        // adds each faction once, so the pick is uniform over factions, not weighted by the number
        // of cities.
        if (factionArg != null) {
            try {
                attackerFaction = WorldFaction.valueOf(factionArg.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                src.m_81352_(Component.m_237113_("§c[PlayerRaid]§r Unknown WorldFaction name."));
                return 0;
            }
        } else {
            List<WorldFaction> landed = new ArrayList<>();
            for (WorldFaction f : WorldFaction.values()) {
                if (f.toFactionId() == FactionId.NONE) continue;
                for (CitySites.City c : all) {
                    if (CityOwnership.currentFaction(level, c) == f) { landed.add(f); break; }
                }
            }
            if (landed.isEmpty()) {
                src.m_81352_(Component.m_237113_("§cНи у одной фракции нет города на континенте."));
                return 0;
            }
            attackerFaction = landed.get(new Random().nextInt(landed.size()));
        }

        // The target is a CitySites.City built at the beacon position, with both radius fields set
        // to the beacon radius but never below 24; a beacon radius of 16 becomes 24. Its faction
        // is WILDERNESS.
        int radius  = Math.max(24, Territories.beaconRadius(level, sp.m_20148_()));
        String cityName = TerritoryData.get(level).cityNameOf(sp.m_20148_());
        // When no city name is set or it is blank, the player's name is used as the target name.
        if (cityName == null || cityName.isBlank()) cityName = sp.m_36316_().getName();
        CitySites.City target = new CitySites.City(cityName,
                beacon.m_123341_(), beacon.m_123343_(), beacon.m_123342_(), radius, radius, true, WorldFaction.WILDERNESS);

        // The default is 6 + nextInt(9), giving 6 to 14 troops. An explicit count is limited to
        // 1..60 by the argument type.
        int troops = countArg != null ? countArg : 6 + new Random().nextInt(9); // 6-14
        // This call never asks for capture and passes the player's UUID as an extra argument;
        // otherwise the result is handled as in sim raid.
        FactionWarEngine.Dispatch d = FactionWarEngine.dispatchRaid(
                level, attackerFaction, target, troops, false, sp.m_20148_());
        switch (d.result) {
            case NO_RACE -> {
                src.m_81352_(Component.m_237113_("§c[PlayerRaid]§r У фракции "
                        + attackerFaction.displayName + " нет боевого FactionId."));
                return 0;
            }
            case LEADER_PARALYZED -> {
                src.m_81352_(Component.m_237113_("§c[PlayerRaid]§r Фракция "
                        + attackerFaction.displayName + " парализована — лидер недавно погиб, замена ещё не готова."));
                return 0;
            }
            case WORLD_NOT_READY -> {
                src.m_81352_(Component.m_237113_("§cМир ещё не готов (нет активного BiomeSource)."));
                return 0;
            }
            case NO_ORIGIN_CITIES -> {
                src.m_81352_(Component.m_237113_("§c[PlayerRaid]§r У фракции "
                        + attackerFaction.displayName + " нет городов на этом континенте."));
                return 0;
            }
            case NO_GUARD_AVAILABLE -> {
                src.m_81352_(Component.m_237113_("§c[PlayerRaid]§r Ни у одного города "
                        + attackerFaction.displayName + " нет свободного гарнизона."));
                return 0;
            }
            case ALREADY_CONTESTED -> {
                src.m_81352_(Component.m_237113_("§c[PlayerRaid]§r На твой маяк уже идёт рейд/осада — дождись завершения."));
                return 0;
            }
            default -> { /* ok — fall through to reporting */ }
        }

        // The report uses d.troopsSent returned by the engine, as in sim raid, and is also written
        // to the server log.
        int totalSpent = d.troopsSent;
        String factionName = attackerFaction.displayName, citiesDesc = d.originsDesc;
        src.m_288197_(() -> Component.m_237113_(String.format(
            "§6[PlayerRaid]§r %s: %d бойцов выступили на ТВОЙ маяк — города: %s. Марш ждёт, пока ты не окажешься рядом (или уже рядом — тогда материализуется почти сразу).",
            factionName, totalSpent, citiesDesc)), false);
        AlviDor.LOGGER.info("[PlayerRaid][debug] {} -> игрок {} : {} бойцов, города={}",
            attackerFaction.name(), sp.m_36316_().getName(), totalSpent, citiesDesc);
        // No WorldEventLog event for this debug path.
        return 1;
    }

    /** sim raids — list live RaidMarchEntity marches and abstract FactionRaidMarch ones. */
    private static int cmdSimRaids(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        // The registered RAID_MARCH entity type is cast to an EntityTypeTest so the level query
        // returns typed marches, and the always-true predicate keeps every one of them. The header
        // total adds these live marches to PatrolSim's abstract ones.
        List<? extends RaidMarchEntity> marches =
            level.m_143280_((EntityTypeTest<net.minecraft.world.entity.Entity, RaidMarchEntity>)
                KenshiEntities.RAID_MARCH.get(), m -> true);
        List<FactionRaidMarch> abs = PatrolSim.get(level).raidMarches();
        if (marches.isEmpty() && abs.isEmpty()) {
            src.m_288197_(() -> Component.m_237113_("§e[Raids]§r Активных маршей нет."), false);
            return 1;
        }
        StringBuilder sb = new StringBuilder("§6[Raids]§r ")
            .append(marches.size() + abs.size()).append(" активных:");
        for (RaidMarchEntity m : marches) {
            BlockPos p = m.m_20183_();
            // Owner text prefers the owning player, then the raid faction's display name, and
            // prints ? when neither is set. A missing target also prints ?.
            String who = m.ownerPlayer != null ? "игрок " + m.ownerPlayer
                : (m.raidFaction != null ? m.raidFaction.displayName() : "?");
            sb.append(String.format("\n  [LIVE] %s | %s | боец=%d | сейчас @ %d,%d,%d | цель @ %s",
                m.label(), who, m.troopCount(), p.m_123341_(), p.m_123342_(), p.m_123343_(),
                m.target != null ? m.target.m_123344_() : "?"));
        }
        for (FactionRaidMarch m : abs) {
            sb.append(String.format("\n  [абс] %s | боец=%d | сейчас @ %.0f,%.0f | цель %s @ %d,%d",
                m.faction.displayName, m.troopCount, m.x, m.z, m.targetName, m.targetCx, m.targetCz));
        }
        src.m_288197_(() -> Component.m_237113_(sb.toString()), false);
        return 1;
    }

    // ── Shared helper ─────────────────────────────────────────────────────────

    private static long nearestCity(CityData cityData, BlockPos mobPos) {
        // Picks the city key whose origin is horizontally closest, comparing squared X and Z
        // distance and ignoring Y and city size. Ties keep the key seen first because the
        // comparison is strict, and 0 is returned when there are no keys. A mob at x=10, z=0 with
        // origins at x=0 and x=30 compares 100 against 400 and picks the first.
        long best = 0L;
        double bestDist = Double.MAX_VALUE;
        for (long key : cityData.getCityKeys()) {
            BlockPos origin = BlockPos.m_122022_(key);
            double dx = mobPos.m_123341_() - origin.m_123341_();
            double dz = mobPos.m_123343_() - origin.m_123343_();
            double d = dx * dx + dz * dz;
            if (d < bestDist) { bestDist = d; best = key; }
        }
        return best;
    }
}
