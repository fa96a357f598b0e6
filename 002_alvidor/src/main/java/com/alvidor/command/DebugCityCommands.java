/*
 * Builds the debug command branches for cities and the war simulation, and holds one handler for
 * each command. The city handlers work with several systems: they register and tag CityData
 * cities, teleport to generated city sites, toggle a per-player damage overlay, and flash
 * particles over mobs that carry excess items. The intruder and activity handlers write their
 * diagnostics to the server log. The sim handlers add a patrol agent to WorldSim, list agents,
 * send raids through FactionWarEngine at a named city or at a player's beacon, and print campaign
 * status. DAMAGE_WATCHERS is the one piece of mutable state: the damage command writes it and
 * tickDebugOverlays reads it on each call. Delayed work goes through KenshiCommand.scheduleTask,
 * and each handler returns 1 on success and 0 on failure.
 */
package com.alvidor.command;

import com.alvidor.AlviDor;
import com.alvidor.alife.Bodies;
import com.alvidor.alife.CityWorks;
import com.alvidor.alife.Settlement;
import com.alvidor.alife.WorldSim;
import com.alvidor.alife.agent.Agent;
import com.alvidor.city.CityData;
import com.alvidor.city.ShopTrade;
import com.alvidor.combat.Woundedness;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.CitizenTidyGoal;
import com.alvidor.entity.ai.MachineWorkGoal;
import com.alvidor.entity.ai.WorkTidyGoal;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.entity.npc.citizen.CityCitizenDirector;
import com.alvidor.entity.npc.patrol.FactionWarEngine;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.entity.npc.patrol.PlayerRaidScheduler;
import com.alvidor.entity.npc.patrol.WorldEventLog;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.network.DamageDebugPacket;
import com.alvidor.network.KenshiPackets;
import com.alvidor.ruin.PhantomIndex;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.squad.SquadAiConfig;
import com.alvidor.territory.SiegeDamageData;
import com.alvidor.territory.Territories;
import com.alvidor.territory.TerritoryData;
import com.alvidor.war.Campaign;
import com.alvidor.war.CampaignData;
import com.alvidor.war.Campaigns;
import com.alvidor.work.WorkDispatch;
import com.alvidor.work.WorkPlan;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.WorldScale;
import com.alvidor.worldgen.city.CityIndex;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.FactionTerritory;
import com.alvidor.worldgen.faction.WorldFaction;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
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
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * Debug subcommands for cities, the intruder test, the activity snapshot and the war simulation.
 */
public final class DebugCityCommands {

    public static final int NAVGRAPH_PUSH_TICKS = 10;

    /**
     * Static holder only, so the constructor is private and never called.
     */
    private DebugCityCommands() {}

    /** Appends the "city" and "sim" branches to the debug subtree. */
    static void register(LiteralArgumentBuilder<CommandSourceStack> debug) {
        // Optional arguments are reached only through the branch that comes before them. For
        // example, a raid needs faction and targetCity before count, and "capture" is accepted
        // only after count. When an argument is left out, the lambda passes its default: skill 60
        // for intruder, null radius for damage (which makes it a toggle), DEFAULT_JUNK_RADIUS for
        // junk, and nulls for the sim commands. Integer ranges are checked by the argument types
        // before any handler runs.
        debug
            .then(Commands.m_82127_("city")
                .then(Commands.m_82127_("activity")
                    .executes(DebugCityCommands::cmdActivity))
                .then(Commands.m_82127_("intruder")
                    .executes(ctx -> cmdIntruder(ctx, 60))
                    .then(Commands.m_82129_("skill", IntegerArgumentType.integer(1, 100))
                        .executes(ctx -> cmdIntruder(
                            ctx, IntegerArgumentType.getInteger(ctx, "skill")))))
                .then(Commands.m_82127_("register")
                    .then(Commands.m_82129_("size", IntegerArgumentType.integer(10, 200))
                        .executes(DebugCityCommands::cmdCityRegister)))
                .then(Commands.m_82127_("debug")
                    .executes(DebugCityCommands::cmdCityDebug))
                .then(Commands.m_82127_("setcitizen")
                    .executes(DebugCityCommands::cmdCitySetCitizen))
                .then(Commands.m_82127_("tp")
                    .then(Commands.m_82129_("name", StringArgumentType.string())
                        .executes(DebugCityCommands::cmdCityTp)))
                // Урон стен: подсветка фантомов порчи и трещин осады вокруг игрока (вкл/выкл).
                .then(Commands.m_82127_("damage")
                    .executes(ctx -> cmdCityDamage(ctx, null))
                    .then(Commands.m_82129_("radius", IntegerArgumentType.integer(16, 200))
                        .executes(ctx -> cmdCityDamage(
                            ctx, IntegerArgumentType.getInteger(ctx, "radius")))))
                // Мусор: жёлтые столбы над мобами, которые сейчас несут лишнее.
                .then(Commands.m_82127_("junk")
                    .executes(ctx -> cmdCityJunk(ctx, DEFAULT_JUNK_RADIUS))
                    .then(Commands.m_82129_("radius", IntegerArgumentType.integer(8, 100))
                        .executes(ctx -> cmdCityJunk(
                            ctx, IntegerArgumentType.getInteger(ctx, "radius"))))))
            // — симуляция WarSim: агенты, рейды на города и на маяк игрока.
            .then(Commands.m_82127_("sim")
                .then(Commands.m_82127_("agent")
                    .executes(ctx -> cmdSimAgent(ctx, null))
                    .then(Commands.m_82129_("faction", StringArgumentType.word())
                        .executes(ctx -> cmdSimAgent(ctx, StringArgumentType.getString(ctx, "faction")))))
                .then(Commands.m_82127_("info").executes(DebugCityCommands::cmdSimInfo))
                .then(Commands.m_82127_("raid")
                    .then(Commands.m_82129_("faction", StringArgumentType.word())
                        .then(Commands.m_82129_("targetCity", StringArgumentType.string())
                            .executes(ctx -> cmdSimRaid(ctx, null, false))
                            .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 200))
                                .executes(ctx -> cmdSimRaid(
                                    ctx, IntegerArgumentType.getInteger(ctx, "count"), false))
                                .then(Commands.m_82127_("capture")
                                    .executes(ctx -> cmdSimRaid(
                                        ctx, IntegerArgumentType.getInteger(ctx, "count"), true)))))))
                .then(Commands.m_82127_("raids")
                    .executes(DebugCityCommands::cmdSimRaids))
                // — рейд на маяк игрока: /kenshi debug sim playerraid [фракция] [n] [now]
                //   без фракции — берётся самая враждебная к игроку.
                .then(Commands.m_82127_("playerraid")
                    .executes(ctx -> cmdSimPlayerRaid(ctx, null, null, false))
                    .then(Commands.m_82129_("faction", StringArgumentType.word())
                        .suggests((c, b) -> {
                            // Suggests the name of every WorldFaction constant, whatever its
                            // state. The handler later upper-cases the word and looks it up with
                            // valueOf, so lower-case input still resolves.
                            for (WorldFaction f : WorldFaction.values()) b.suggest(f.name());
                            // The suggestion list is built synchronously and then handed back as
                            // an already-complete future.
                            return b.buildFuture();
                        })
                        .executes(ctx -> cmdSimPlayerRaid(
                            ctx, StringArgumentType.getString(ctx, "faction"), null, false))
                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 200))
                            .executes(ctx -> cmdSimPlayerRaid(
                                ctx, StringArgumentType.getString(ctx, "faction"),
                                IntegerArgumentType.getInteger(ctx, "count"), false))
                            .then(Commands.m_82127_("now")
                                .executes(ctx -> cmdSimPlayerRaid(
                                    ctx, StringArgumentType.getString(ctx, "faction"),
                                    IntegerArgumentType.getInteger(ctx, "count"), true)))))));
    }

    // ────────────────────────────── CITY (CityData) ──────────────────────────────

    /** Manually registers a city at the command executor's position.
     *  Does NOT scan blocks — just persists the origin and size. */
    private static int cmdCityRegister(CommandContext<CommandSourceStack> ctx) {
        // Nothing is scanned here. Only the origin block and the size from 10 to 200 are passed on
        // to CityData.
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        int size  = IntegerArgumentType.getInteger(ctx, "size");
        // The executor's exact position is floored to a block, and that block becomes the city's
        // origin key.
        BlockPos origin = BlockPos.m_274446_(src.m_81371_());

        CityData.get(level).registerCity(origin, size);
        src.m_288197_(() -> Component.m_237113_("§a[City]§r Registered city at "
            + origin.m_123344_() + " size=" + size), false);
        // Always reports success. How CityData handles an origin that is already registered is
        // decided inside registerCity.
        return 1;
    }

    /** Shows the registered city at the executor's position, the phantom damage count around its
     *  centre, and the mobs tagged to that city within 60 blocks. */
    private static int cmdCityDebug(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        // Returns 0 with no message when this nullable accessor on the source yields null. Every
        // later step depends only on the source position and level.
        if (src.m_230896_() == null) return 0;

        BlockPos pos = BlockPos.m_274446_(src.m_81371_());
        CityData cityData = CityData.get(level);
        // The city is found by the executor's position, and the result is that city's packed
        // origin long.
        Optional<Long> cityOpt = cityData.findCity(pos);

        if (cityOpt.isEmpty()) {
            src.m_288197_(() -> Component.m_237113_(
                "§e[City]§r Not inside a registered city."), false);
            // Being outside every city is treated as information, not failure, so this path still
            // returns 1.
            return 1;
        }

        long cityLong = cityOpt.get();
        // When centerAndHalf returns null, the phantom count falls back to 0. Otherwise its first
        // three ints are passed to PhantomIndex.countNear.
        int[] ch = cityData.centerAndHalf(cityLong);
        int damages = ch == null ? 0 : PhantomIndex.countNear(ch[0], ch[1], ch[2]);

        // The CityData key is a packed BlockPos, so decoding it gives back the origin that was
        // registered.
        BlockPos origin = BlockPos.m_122022_(cityLong);
        src.m_288197_(() -> Component.m_237113_("§a[City]§r Origin=" + origin.m_123344_()
            + " | фантомов порчи=" + damages), false);

        // Count citizens
        AABB box = new AABB(pos).m_82377_(60, 15, 60);
        // The box is centred on the executor, not on the city. It reaches 60 blocks on X and Z and
        // 15 on Y, so its corners are about 85 blocks away horizontally. A mob is counted only
        // when its cityOriginLong equals this city's key.
        List<KenshiMobBase> citizens = level.m_6443_(KenshiMobBase.class, box,
            m -> m.getCityOriginLong() == cityLong);
        src.m_288197_(() -> Component.m_237113_("§a[City]§r Citizens in 60-block radius: " + citizens.size()), false);
        return 1;
    }

    /** Tags all untagged KenshiMobBase mobs near the command executor as citizens belonging to
     *  the nearest registered CityData city. */
    private static int cmdCitySetCitizen(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        BlockPos pos = BlockPos.m_274446_(src.m_81371_());

        CityData cityData = CityData.get(level);
        // Without at least one key, nearestCity would return 0 for every mob and nothing would be
        // tagged. This check reports that case instead.
        if (cityData.getCityKeys().isEmpty()) {
            src.m_81352_(Component.m_237113_(
                "§c[City]§r No cities registered. Run /kenshi debug city register first."));
            return 0;
        }

        AABB box = new AABB(pos).m_82377_(60, 15, 60);
        // Only mobs with cityOriginLong 0, which means untagged, are chosen. Running the command
        // again therefore never moves an already-tagged mob to another city.
        List<KenshiMobBase> mobs = level.m_6443_(KenshiMobBase.class, box,
            m -> m.getCityOriginLong() == 0L);

        int count = 0;
        for (KenshiMobBase m : mobs) {
            // CityData-ключ — originLong города → берём
            // ближайший по расстоянию до origin'а.
            long nearest = nearestCity(cityData, m.m_20183_());
            // A result of 0 is treated as "no city" and skipped. A city whose packed origin
            // happened to be 0 would also be skipped.
            if (nearest != 0L) { m.setCityOriginLong(nearest); count++; }
        }
        // The count is copied into an effectively final local so that the feedback lambda can
        // capture it.
        int finalCount = count;
        src.m_288197_(() -> Component.m_237113_(
            "§a[City]§r Marked " + finalCount + " mobs as citizens (each assigned to nearest city)."), false);
        return 1;
    }

    /** Телепорт игрока к городу из CitySites.named по названию (без учёта регистра).
     *  Высота — по поверхности, но не ниже flatY города. */
    private static int cmdCityTp(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        ServerPlayer player;
        // A source that is not a player makes this accessor throw, and the command then ends with
        // 0 and no message.
        try { player = src.m_81375_(); } catch (Exception e) { return 0; }

        // The terrain density function below needs the active biome source's seed offset and
        // island scale. Until the world has one, the city list cannot be rebuilt.
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) {
            src.m_81352_(Component.m_237113_("§cМир ещё не готов (нет активного BiomeSource)."));
            return 0;
        }
        // The raid commands build the same function from the same inputs, so CitySites.named
        // returns the same list of sites and names in all of them.
        KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(
            bs.getSeedOffset(), bs.getIslandScale());
        String name = StringArgumentType.getString(ctx, "name");
        CitySites.City target = null;
        // The match is case-insensitive and the first one wins. If two sites share a name, only
        // the earlier one in the list can be reached.
        for (CitySites.City c : CitySites.named(level.m_7328_(), tdf)) {
            if (c.name().equalsIgnoreCase(name)) { target = c; break; }
        }
        if (target == null) {
            src.m_81352_(Component.m_237113_("§cГород '" + name + "' не найден."));
            return 0;
        }
        // Reads the surface height at the city centre. The heightmap type ignores leaves, so the
        // player does not land on top of foliage.
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            target.cx(), target.cz());
        // Height is the larger of the surface and the city's flatY. For example, surface 70 and
        // flatY 80 put the player at 80. The 0.5 offsets centre the player on the block.
        player.m_6021_(target.cx() + 0.5, Math.max(y, target.flatY()), target.cz() + 0.5);
        String nameF = target.name();
        src.m_288197_(() -> Component.m_237113_("§a[City]§r Телепорт к " + nameF + "."), false);
        return 1;
    }

    // ───── /kenshi debug city damage — подсветка порчи вокруг игрока ─────
    /** Игроки с включённым показом урона: UUID → радиус поиска. */
    private static final Map<UUID, Integer> DAMAGE_WATCHERS = new ConcurrentHashMap<>();
    /**
     * DAMAGE_WATCHERS maps each player UUID to that player's search radius. The command thread
     * writes it and tickDebugOverlays reads it, which is why a concurrent map is used. The default
     * radius applies when the damage command is given no radius argument.
     */
    private static final int DEFAULT_DAMAGE_RADIUS = 64;
    /**
     * Default radius for the junk command when no radius argument is given.
     */
    private static final int DEFAULT_JUNK_RADIUS = 32;

    /** Сбрасывает все включённые показы урона. */
    public static void clearDebugWatchers() { DAMAGE_WATCHERS.clear(); }

    /**
     * There are three cases. With no radius, a player already in the map is removed, which
     * switches the overlay off. With no radius and no entry, the player is added at 64. With an
     * explicit radius, the entry is always set or replaced and never removed. For example, "damage
     * 100" while the player is already watching only changes the radius to 100.
     */
    private static int cmdCityDamage(CommandContext<CommandSourceStack> ctx, @Nullable Integer explicitRadius) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer player;
        try { player = src.m_81375_(); } catch (Exception e) { return 0; }
        UUID id = player.m_20148_();
        // Без указанного радиуса — повторный вызов ВЫКЛЮЧАЕТ. С радиусом — включает/меняет.
        if (explicitRadius == null && DAMAGE_WATCHERS.remove(id) != null) {
            src.m_288197_(() -> Component.m_237113_(
                "§7[Damage]§r Выключено."), false);
            return 1;
        }
        int radius = explicitRadius != null ? explicitRadius : DEFAULT_DAMAGE_RADIUS;
        DAMAGE_WATCHERS.put(id, radius);
        // The 0.5 in the message is a literal. The real refresh rate depends only on how often
        // tickDebugOverlays is called.
        src.m_288197_(() -> Component.m_237113_(String.format(
            "§b[Damage]§r Включено, радиус %d, обновление каждые %.1fс. "
            + "§cКрасный§r = фантом порчи (чинят жители и наряд «Ремонт»), "
            + "§dрозовый§r = трещина от снаряда (затягивается сама). "
            + "§7/kenshi debug city damage§r ещё раз — выключить.",
            radius, 0.5)), false);
        return 1;
    }

    /** Шлёт каждому игроку с включённым показом урона пакет с фантомами порчи и трещинами
     *  осады в его радиусе; игроков, которых нет на сервере, убирает из списка. */
    public static void tickDebugOverlays(MinecraftServer srv) {
        // No throttling happens in this method: every call sends a packet to every watcher.
        if (!DAMAGE_WATCHERS.isEmpty()) {
            var it = DAMAGE_WATCHERS.entrySet().iterator();
            while (it.hasNext()) {
                var e = it.next();
                ServerPlayer sp = srv.m_6846_().m_11259_(e.getKey());
                // The entry is removed through the iterator, which is allowed while a
                // ConcurrentHashMap is being iterated. A player who logs off must enable the
                // overlay again after returning.
                if (sp == null) { it.remove(); continue; }   // не в сети → гасим молча
                pushDamage(sp, e.getValue());
            }
        }
    }

    /** Собирает фантомы порчи и трещины осады в сфере {@code radius} вокруг игрока и шлёт их ему. */
    private static void pushDamage(ServerPlayer sp, int radius) {
        // PhantomIndex.near can return points inside a coarser region, so each point is filtered
        // again with a squared-distance check against r2. That limits the result to a sphere. For
        // example, radius 64 gives r2 = 4096.
        ServerLevel level = (ServerLevel) sp.m_9236_();
        BlockPos pos = sp.m_20183_();
        double r2 = (double) radius * radius;
        SiegeDamageData siege = SiegeDamageData.get(level);
        List<BlockPos> breaches = new ArrayList<>();
        for (BlockPos p : PhantomIndex.near(pos, radius)) {
            if (pos.m_123331_(p) <= r2) breaches.add(p);
        }
        List<BlockPos> cracks = new ArrayList<>();
        // Siege cracks have no spatial index here, so every crack position is scanned and filtered
        // by the same sphere test.
        for (BlockPos p : siege.crackPositions()) {
            if (pos.m_123331_(p) <= r2) cracks.add(p);
        }
        // The third list is always sent empty, so the packet carries only phantom breaches and
        // cracks.
        List<BlockPos> cityDamage = List.of();
        KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
            new DamageDebugPacket(breaches, cracks, cityDamage));
    }

    /**
     * RGB components in the 0 to 1 range used for the junk marker dust. They give a dark yellow.
     */
    private static final Vector3f JUNK_COLOR = new Vector3f(0.85f, 0.7f, 0.15f);

    /**
     * «Жёлтый столб над головой = лишнее в ранце». Считает живых мобов в радиусе и подсвечивает
     * тех, кто сейчас несёт лишнее: помощников на городских работах — по WorkTidyGoal,
     * жителей — по CitizenTidyGoal.
     */
    private static int cmdCityJunk(CommandContext<CommandSourceStack> ctx, int radius) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        ServerPlayer player;
        try { player = src.m_81375_(); } catch (Exception e) { return 0; }
        BlockPos pos = player.m_20183_();
        // The box is grown by the radius on every axis and then cut down to a sphere by the
        // predicate. Dead mobs are skipped.
        AABB box = new AABB(pos).m_82400_(radius);
        List<KenshiMobBase> nearby = level.m_6443_(KenshiMobBase.class, box,
            m -> m.m_6084_() && pos.m_123331_(m.m_20183_()) <= (double) radius * radius);

        List<KenshiMobBase> junkCarriers = new ArrayList<>();
        for (KenshiMobBase m : nearby) {
            // Помощник с хозяином на городской работе — проверяем по рабочему детектору.
            boolean isWork = m.getOwnerUUID().isPresent()
                && SquadAiConfig.isCityWorker(m, level);
            // An owned mob counts as a worker only when SquadAiConfig also calls it a city worker,
            // and workers are checked with WorkTidyGoal.hasJunk. Any other mob is checked with
            // CitizenTidyGoal.hasExcess, but only if it is a citizen.
            if (isWork) {
                if (WorkTidyGoal.hasJunk(m)) junkCarriers.add(m);
            } else if (m.isCitizen()) {
                if (CitizenTidyGoal.hasExcess(m)) junkCarriers.add(m);
            }
        }
        // 8 волн частиц через каждые 10 тиков — около 4 секунд подсветки.
        for (int wave = 0; wave < 8; wave++) {
            // The carrier list is captured once when the command runs. Mobs that pick up or drop
            // items during the waves do not change which mobs are marked. Waves run at ticks 0,
            // 10, up to 70.
            KenshiCommand.scheduleTask(wave * 10,
                () -> spawnJunkParticles(level, junkCarriers));
        }

        src.m_288197_(() -> Component.m_237113_(String.format(
            "§b[Junk]§r Радиус %d: %d мобов рядом, из них §e%d§r сейчас несут лишнее "
            + "(пойдут разгружаться в сундук). Жёлтый столб над головой = у этого моба "
            + "избыток. Смотри вокруг ~4с.",
            radius, nearby.size(), junkCarriers.size())), false);
        return 1;
    }

    /** Столбик из четырёх частиц над головой каждого носителя. */
    private static void spawnJunkParticles(ServerLevel level, List<KenshiMobBase> carriers) {
        // Each call makes a new dust option at size 1.3. Four points spaced 0.25 apart start 0.3
        // above the top of the mob's bounding box, and all count, offset and speed arguments are
        // zero.
        DustParticleOptions dust = new DustParticleOptions(JUNK_COLOR, 1.3f);
        for (KenshiMobBase m : carriers) {
            double x = m.m_20185_(), z = m.m_20189_();
            double topY = m.m_20186_() + m.m_20206_() + 0.3;
            for (int i = 0; i < 4; i++) {
                level.m_8767_(dust, x, topY + i * 0.25, z, 0, 0, 0, 0, 0);
            }
        }
    }

    // ── /kenshi debug sim — WarSim (абстрактные агенты) ────────────────────

    /** Создаёт рядом абстрактного агента-патруль из 4–7 тел; фракция — из аргумента
     *  или по биому под ногами. */
    private static int cmdSimAgent(CommandContext<CommandSourceStack> ctx, String factionArg) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        Vec3 pos = src.m_81371_();
        Random rng = new Random();
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        // An explicit argument goes through FactionId.fromString. Without one, the faction comes
        // from the biome at the executor's X and Z. If there is no active biome source, the biome
        // is computed with seed offset 0 and WorldScale.ISLAND_SCALE, so the faction may differ
        // from the one in the real world.
        FactionId fid = factionArg != null ? FactionId.fromString(factionArg)
                : FactionTerritory.of(bs != null
                        ? KenshiBiomeComputer.biomeAt(
                                bs.getSeedOffset(), bs.getIslandScale(), (int) pos.f_82479_, (int) pos.f_82481_)
                        : KenshiBiomeComputer.biomeAt(
                                0L, WorldScale.ISLAND_SCALE, (int) pos.f_82479_, (int) pos.f_82481_)).toFactionId();
        WorldFaction wf = WorldFaction.of(fid);
        // Patrol size is 4 + nextInt(4), which means 4 to 7 bodies.
        int n = 4 + rng.nextInt(4);
        // The agent's start point and second coordinate pair are both the executor's X and Z, and
        // Bodies.rollPatrol draws its members from the same rng.
        Agent a = new Agent(UUID.randomUUID(), Agent.Kind.PATROL, wf, fid,
                "debug", true, pos.f_82479_, pos.f_82481_, pos.f_82479_, pos.f_82481_,
                Bodies.rollPatrol(fid, n, rng));
        WorldSim.get(level).addAgent(a);
        // The 140 and 80 block distances in this message are text only. Nothing in this method
        // checks them.
        src.m_288197_(() -> Component.m_237113_(String.format(
                "§6[Sim]§r Patrol agent §c%s§r (%d members) created. "
                + "Move >140 blocks away — it walks the road; come back <80 — it materializes.",
                fid == FactionId.NONE ? "neutral" : fid.displayName(), n)), false);
        return 1;
    }

    private static int cmdSimInfo(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        WorldSim sim = WorldSim.get(src.m_81372_());
        StringBuilder sb = new StringBuilder("§6[Sim]§r ").append(sim.debugSummary());
        // Prints one line per agent after the summary. Coordinates are rounded to whole blocks,
        // and the tag shows whether the agent is live or abstract.
        for (Agent a : sim.agents()) {
            sb.append(String.format("\n  %s %s n=%d %s @ %.0f,%.0f",
                    a.kind, a.factionId.name(), a.members(),
                    a.materialized ? "[LIVE]" : "[abs]", a.x, a.z));
        }
        src.m_288197_(() -> Component.m_237113_(sb.toString()), false);
        return 1;
    }

    /**
     * Forced raid by a faction on a named city:
     * /kenshi debug sim raid &lt;faction&gt; &lt;city&gt; [count [capture]].
     * Отряд (по умолчанию 60 бойцов) уходит через FactionWarEngine абстрактно и
     * материализуется рядом с игроком или при прибытии.
     */
    private static int cmdSimRaid(CommandContext<CommandSourceStack> ctx, Integer countArg, boolean capture) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        WorldFaction attackerFaction;
        try {
            // valueOf throws IllegalArgumentException for an unknown name, and that is the only
            // error caught here. Input is upper-cased with Locale.ROOT so that a locale such as
            // Turkish cannot change letter mapping.
            attackerFaction = WorldFaction.valueOf(
                StringArgumentType.getString(ctx, "faction").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            src.m_81352_(Component.m_237113_("§c[Raid]§r Unknown WorldFaction name."));
            return 0;
        }
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) {
            src.m_81352_(Component.m_237113_("§cМир ещё не готов (нет активного BiomeSource)."));
            return 0;
        }
        KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(
            bs.getSeedOffset(), bs.getIslandScale());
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

        // Without a count, 60 troops are requested. The number actually sent comes back in
        // d.troopsSent and can differ.
        int totalRequested = countArg != null ? countArg : 60;
        FactionWarEngine.Dispatch d = FactionWarEngine.dispatchRaid(
            level, attackerFaction, target, totalRequested, capture);
        // Every failure result prints its own message and returns 0. The default branch takes OK
        // and any result value not listed, so those values go on to the report.
        switch (d.result) {
            case NO_RACE -> { src.m_81352_(Component.m_237113_(
                "§c[Raid]§r У фракции " + attackerFaction.displayName + " нет боевого FactionId (нет расы).")); return 0; }
            case WORLD_NOT_READY -> { src.m_81352_(Component.m_237113_(
                "§cМир ещё не готов (нет активного BiomeSource).")); return 0; }
            case NO_ORIGIN_CITIES -> { src.m_81352_(Component.m_237113_(
                "§c[Raid]§r У фракции " + attackerFaction.displayName + " нет других городов для отправки.")); return 0; }
            case LEADER_PARALYZED -> { src.m_81352_(Component.m_237113_(
                "§c[Raid]§r Фракция " + attackerFaction.displayName + " парализована — лидер фракции недавно погиб, замена ещё не готова.")); return 0; }
            case NO_GUARD_AVAILABLE -> { src.m_81352_(Component.m_237113_(
                "§c[Raid]§r Ни у одного города " + attackerFaction.displayName + " нет свободного гарнизона (guard=0).")); return 0; }
            case ALREADY_CONTESTED -> { src.m_81352_(Component.m_237113_(
                "§c[Raid]§r На " + target.name() + " уже идёт рейд/осада — дождись завершения.")); return 0; }
            default -> { /* OK — сообщаем и логируем диспатч */ }
        }
        int totalSpent = d.troopsSent;

        final String originsDesc = d.originsDesc;
        final String factionName = attackerFaction.displayName;
        final String targetNameF = target.name();
        src.m_288197_(() -> Component.m_237113_(String.format(
            "§6[Raid]§r %s: %d бойцов выступили (абстрактно) на %s — города: %s. "
            + "Материализуется рядом с игроком по пути или прямо в осаду по прибытии.",
            factionName, totalSpent, targetNameF, originsDesc)), false);

        // A successful dispatch is written both to the server log and to WorldEventLog. The event
        // log entry uses the world's game time and a place scope keyed by the target's settlement
        // key and centre.
        AlviDor.LOGGER.info(
            "[RAID] {} -> {} : {} бойцов (абстрактный марш), города={}",
            attackerFaction.name(), target.name(), totalSpent, originsDesc);
        // Debug-рейд тоже пишется в журнал событий мира.
        WorldEventLog.get(level).add(level, level.m_46467_(),
                WorldEventLog.Scope.place(
                Settlement.key(target), target.cx(), target.cz()),
                "alvidor.event.raid.sent",
                factionName, targetNameF, totalSpent, originsDesc);
        return 1;
    }

    /**
     * Рейд на маяк игрока: цель — кольцо его маяка (радиус beaconRadius, не меньше 24).
     *
     * Параметры:
     *   {@code faction} — опционально. Если задано — точно эта фракция.
     *                     Если не задано — самая враждебная к игроку фракция
     *                     (PlayerRaidScheduler.mostHostile).
     *   {@code count}   — размер отряда (по умолчанию 6–14).
     *   {@code now}     — сразу провести новые кампании до прибытия.
     */
    private static int cmdSimPlayerRaid(CommandContext<CommandSourceStack> ctx, String factionArg,
            Integer countArg, boolean now) {
        CommandSourceStack src = ctx.getSource();
        // The beacon and reputation are looked up by the player's UUID, so a non-player source is
        // rejected before any world access.
        if (!(src.m_81373_() instanceof ServerPlayer sp)) {
            src.m_81352_(Component.m_237113_("§cТолько для игрока."));
            return 0;
        }
        ServerLevel level = src.m_81372_();
        // Without a beacon there is nothing to target.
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
        KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(
            bs.getSeedOffset(), bs.getIslandScale());
        // Rebuilds the named city list the same way as the city raid. Here it is used to choose
        // the most hostile faction.
        List<CitySites.City> all = CitySites.named(level.m_7328_(), tdf);

        // Выбор фракции: явно из аргумента ИЛИ самая враждебная к игроку.
        WorldFaction attackerFaction;
        // An explicit faction is used as given, even if another faction is more hostile.
        if (factionArg != null) {
            try { attackerFaction = WorldFaction.valueOf(factionArg.toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException e) {
                src.m_81352_(Component.m_237113_("§c[PlayerRaid]§r Unknown WorldFaction name."));
                return 0;
            }
        } else {
            // mostHostile receives the city list and can return null, which is reported as no
            // faction having a city on the continent.
            attackerFaction = PlayerRaidScheduler.mostHostile(level, sp.m_20148_(), all);
            if (attackerFaction == null) {
                src.m_81352_(Component.m_237113_("§cНи у одной фракции нет города на континенте."));
                return 0;
            }
            WorldFaction chosen = attackerFaction;
            // Reputation is read only to show it in the message. It does not affect the choice of
            // faction.
            int rep = FactionManager.get(level).getPlayerReputation(sp.m_20148_(),
                chosen.toFactionId());
            src.m_288197_(() -> Component.m_237113_("§6[PlayerRaid]§r самая злая на "
                + sp.m_36316_().getName() + ": " + chosen.name()
                + " (отношение " + rep + ")"), false);
        }

        // Маяк как «город»-цель: радиус — радиус маяка, имя — имя поселения или игрока.
        int radius = Math.max(24, Territories.beaconRadius(level, sp.m_20148_()));
        String cityName = TerritoryData.get(level).cityNameOf(sp.m_20148_());
        if (cityName == null || cityName.isBlank()) cityName = sp.m_36316_().getName();
        // The beacon is wrapped as a city-shaped target. Its radius is never below 24, so beacon
        // radius 16 still gives 24, and its name falls back to the player's name when no
        // settlement name is set. The first coordinate arguments are taken from the beacon's X, Z
        // and then Y.
        CitySites.City target = new CitySites.City(cityName, beacon.m_123341_(), beacon.m_123343_(),
            beacon.m_123342_(), radius, radius, true, WorldFaction.WILDERNESS);

        // Without a count, the squad size is 6 + nextInt(9), which means 6 to 14.
        int troops = countArg != null ? countArg
            : 6 + new Random().nextInt(9);

        // Запоминаем уже идущие кампании, чтобы при «now» тронуть только новые.
        Set<UUID> before = new HashSet<>();
        // Records the IDs of campaigns that already exist before dispatch. The "now" step can then
        // tell which campaigns this dispatch created and leave older marches alone.
        for (Campaign c : CampaignData.get(level).all()) before.add(c.id);
        // This overload also takes the player's UUID, unlike the city raid.
        FactionWarEngine.Dispatch d = FactionWarEngine.dispatchRaid(
            level, attackerFaction, target, troops, false, sp.m_20148_());
        // Runs only when the result is OK. The campaign collection is copied before the loop, so
        // skip and forceArrive cannot disturb the iteration if they change it. Each new campaign
        // is first skipped and then forced to arrive.
        if (now && d.result == FactionWarEngine.DispatchResult.OK) {
            for (Campaign c : new ArrayList<>(CampaignData.get(level).all())) {
                if (before.contains(c.id)) continue;
                Campaigns.skip(level, c);
                Campaigns.forceArrive(c);
            }
        }

        // The result is checked after the "now" step, which only runs on OK, so failure paths
        // never touch campaigns.
        switch (d.result) {
            case NO_RACE -> { src.m_81352_(Component.m_237113_(
                "§c[PlayerRaid]§r У фракции " + attackerFaction.displayName + " нет боевого FactionId.")); return 0; }
            case LEADER_PARALYZED -> { src.m_81352_(Component.m_237113_(
                "§c[PlayerRaid]§r Фракция " + attackerFaction.displayName + " парализована — лидер недавно погиб, замена ещё не готова.")); return 0; }
            case WORLD_NOT_READY -> { src.m_81352_(Component.m_237113_(
                "§cМир ещё не готов (нет активного BiomeSource).")); return 0; }
            case NO_ORIGIN_CITIES -> { src.m_81352_(Component.m_237113_(
                "§c[PlayerRaid]§r У фракции " + attackerFaction.displayName + " нет городов на этом континенте.")); return 0; }
            case NO_GUARD_AVAILABLE -> { src.m_81352_(Component.m_237113_(
                "§c[PlayerRaid]§r Ни у одного города " + attackerFaction.displayName + " нет свободного гарнизона.")); return 0; }
            case ALREADY_CONTESTED -> { src.m_81352_(Component.m_237113_(
                "§c[PlayerRaid]§r На твой маяк уже идёт рейд/осада — дождись завершения.")); return 0; }
            default -> { /* продолжаем */ }
        }

        final int totalSpent = d.troopsSent;
        final String factionName = attackerFaction.displayName;
        final String originsDesc = d.originsDesc;
        src.m_288197_(() -> Component.m_237113_(String.format(
            "§6[PlayerRaid]§r %s: %d бойцов выступили на ТВОЙ маяк — города: %s. "
            + "Марш ждёт, пока ты не окажешься рядом (или уже рядом — тогда материализуется почти сразу).",
            factionName, totalSpent, originsDesc)), false);
        AlviDor.LOGGER.info(
            "[PlayerRaid][debug] {} -> игрок {} : {} бойцов, города={}",
            attackerFaction.name(), sp.m_36316_().getName(), totalSpent, originsDesc);
        return 1;
    }

    private static int cmdSimRaids(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        // Reads campaign status from the level returned by the server accessor, not from the
        // command source's level. Each status string becomes its own chat message.
        for (String l : Campaigns.status(src.m_81377_().m_129783_())) {
            src.m_288197_(() -> Component.m_237113_(l), false);
        }
        return 1;
    }

    /** Nearest city's CityData origin pos (longKey) relative to a mob's position, by XZ distance. */
    private static long nearestCity(CityData cityData, BlockPos mobPos) {
        // Compares squared X and Z distance and ignores height. If two distances tie, the earlier
        // key is kept. For example, a mob at x=10,z=0 with origins at 0,0 (d=100) and 30,0 (d=400)
        // goes to the first origin. With no keys the result stays 0.
        long best = 0; double bestDist = Double.MAX_VALUE;
        for (long key : cityData.getCityKeys()) {
            BlockPos origin = BlockPos.m_122022_(key);
            double dx = mobPos.m_123341_() - origin.m_123341_();
            double dz = mobPos.m_123343_() - origin.m_123343_();
            double d = dx * dx + dz * dz;
            if (d < bestDist) { bestDist = d; best = key; }
        }
        return best;
    }

    // ── Интрудер-тест ────────────
    // Ставит в точке вызова внутри города одного бандита (DUST_BANDITS) с заданным
    // уровнем боевых навыков и каждые 5 с в течение 3 минут пишет в лог его состояние,
    // сколько стражей города на ногах и сколько из них целится в него.
    private static int cmdIntruder(CommandContext<CommandSourceStack> ctx, int skill) {
        ServerLevel level = ctx.getSource().m_81372_();
        BlockPos at = BlockPos.m_274446_(ctx.getSource().m_81371_());
        // The city is found from the block under the executor. Outside every city the test does
        // not start.
        CitySites.City city = Territories.cityAt(level, at.m_123341_(), at.m_123343_());
        if (city == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§cНе в городе."));
            return 0;
        }
        Random rng = new Random();
        // If the factory returns null, the command stops with 0 and sends no message.
        KenshiMobBase mob = MobTypes.createForFactionRole(
            level, FactionId.DUST_BANDITS, BehaviorRole.SOLDIER, rng);
        if (mob == null) return 0;
        // Places the mob at the centre of the executor's block with zero rotation.
        mob.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0, 0);
        MobTypes.name(mob, rng, null);
        mob.setFactionId(FactionId.DUST_BANDITS);
        MobTypes.equipSiegeSoldier(mob, rng);
        // Один уровень на все четыре боевых навыка.
        for (KenshiSkill sk : new KenshiSkill[] {
            KenshiSkill.MELEE_ATTACK,
            KenshiSkill.MELEE_DEFENCE,
            KenshiSkill.TOUGHNESS,
            KenshiSkill.STRENGTH}) mob.setSkillLevel(sk, skill);
        mob.m_21530_();
        // The mob is added to the world only after its position, name, faction, equipment and
        // skills are set.
        level.m_7967_(mob);

        // Guards are later matched by comparing their guardHome with this settlement key.
        String key = Settlement.key(city);
        long t0 = level.m_46467_();
        // A one-element array is used because the scheduled lambdas need a mutable counter they
        // can share. -1 means no report has run yet.
        final int[] guards0 = {-1};
        // 36 отчётов по 100 тиков.
        for (int k = 1; k <= 36; k++) {
            // Reports run at 100, 200, up to 3600 ticks, which at 20 ticks per second is every 5
            // seconds for 3 minutes.
            final int tick = k * 100;
            KenshiCommand.scheduleTask(tick, () -> {
                // The box is rebuilt on each report. It is the city radius plus 32 blocks on each
                // horizontal side, over the level's full build height.
                AABB box = new AABB(city.cx() - city.radius() - 32, level.m_141937_(),
                    city.cz() - city.radius() - 32, city.cx() + city.radius() + 32,
                    level.m_151558_(), city.cz() + city.radius() + 32);
                int guards = 0;
                int onHim = 0;
                double nearest = Double.MAX_VALUE;
                for (KenshiMobBase g : level.m_6443_(
                        KenshiMobBase.class, box, m -> m.m_6084_() && !m.isDown()
                            && key.equals(m.brain().guardHome())
                            && m.brain().role() == BehaviorRole.GUARD)) {
                    guards++;
                    // A guard counts as targeting the bandit only when its current target is that
                    // exact mob instance.
                    if (g.m_5448_() == mob) onHim++;
                    // The nearest guard distance is measured only while the bandit is alive. After
                    // it dies the report prints "-".
                    if (mob.m_6084_()) nearest = Math.min(nearest, g.m_20270_(mob));
                }
                // Первый отчёт запоминает исходное число стражей.
                if (guards0[0] < 0) guards0[0] = guards;
                // Elapsed seconds come from the game time difference divided by 20, using integer
                // division. The state is "dead", "down" or "fighting", and the condition value is
                // formatted to two decimals in the root locale.
                AlviDor.LOGGER.warn(
                    "[intruder] {} с: бандит {} (состояние {}), на него стражи {}, ближайший {} бл., стражи на ногах {} (было {})",
                    (level.m_46467_() - t0) / 20, !mob.m_6084_() ? "мёртв" : mob.isDown() ? "лежит" : "дерётся",
                    String.format(Locale.ROOT, "%.2f", Woundedness.condition(mob)), onHim,
                    nearest == Double.MAX_VALUE ? "-" : (int) nearest, guards, guards0[0]);
            });
        }
        ctx.getSource().m_288197_(() -> Component.m_237113_("§6[intruder]§r бандит с навыком " + skill + " в " + city.name()), false);
        return 1;
    }

    private static int cmdActivity(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().m_81372_();
        BlockPos at = BlockPos.m_274446_(ctx.getSource().m_81371_());
        CitySites.City city = Territories.cityAt(level, at.m_123341_(), at.m_123343_());
        if (city == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§cНе в городе."));
            return 0;
        }
        String key = Settlement.key(city);
        // Радиус города плюс 32 блока по горизонтали, на всю высоту мира.
        AABB box = new AABB(
            city.cx() - city.radius() - 32, level.m_141937_(), city.cz() - city.radius() - 32,
            city.cx() + city.radius() + 32, level.m_151558_(), city.cz() + city.radius() + 32);

        // Both TreeMaps keep their labels sorted, so the logged histograms are stable from one run
        // to the next. Every count below covers only living mobs whose guardHome equals this
        // city's key.
        Map<String, Integer> jobs = new TreeMap<>();
        Map<String, Integer> work = new TreeMap<>();
        int far = 0;          // рабочие ДАЛЬШЕ 40 блоков от своей задачи
        double distSum = 0;
        int distN = 0;
        int citizens = 0; int workers = 0; int posted = 0; int onPost = 0; int guards = 0; int sleeping = 0;
        // Стражи, которые не стоят у своего поста, — перечисляем с подробностями.
        StringBuilder sample = new StringBuilder();
        // Торговцы не у своего места — тоже с подробностями.
        int traders = 0; int tradersHome = 0; StringBuilder tradeSample = new StringBuilder();
        Map<Integer, Integer> slotsSeen = new TreeMap<>();
        Map<String, Integer> stockFrom = new TreeMap<>();  // источник товара торговцев
        for (KenshiMobBase m : level.m_6443_(
                KenshiMobBase.class, box, e -> e.m_6084_() && key.equals(e.brain().guardHome()))) {
            BehaviorRole role = m.brain().role();
            if (role == BehaviorRole.CITIZEN) {
                citizens++;
                // A citizen with a non-empty workCity counts as a worker, whether it has a task or
                // not.
                if (!m.brain().workCity().isEmpty()) {
                    workers++;
                    // A task is read only when WorkDispatch drives the mob. The status label tells
                    // apart three cases: not in the graph, idle with its idleWhy reason, and
                    // having a task of some kind.
                    WorkPlan.WorkTask t =
                            WorkDispatch.isDriven(m, level) ? m.work.peekActive(level) : null;
                    String st2 = !WorkDispatch.isDriven(m, level) ? "не в графе"
                            : t == null ? "нет задачи (" + m.work.idleWhy + ")"
                            : "задача " + t.kind();
                    if (t != null && t.pos() != null) {
                        // The distance is measured to the centre of the task's block. Only tasks
                        // that have a position count toward the average, and distances over 40
                        // also increase far.
                        double d = Math.sqrt(m.m_20238_(Vec3.m_82512_(t.pos())));
                        distSum += d; distN++;
                        if (d > 40) far++;
                    }
                    // Состояние машинного рабочего гола, если он есть.
                    String mw = m.f_21345_.m_25386_()
                        .map(g -> g.m_26015_())
                        .filter(g -> g instanceof MachineWorkGoal)
                        .map(g -> ((MachineWorkGoal) g).debugState().replaceAll(" \\(.*", ""))
                        .findFirst().orElse(null);
                    // The machine goal's debug state is cut at its first " (", so tasks that
                    // differ only in that detail fall into one bucket.
                    work.merge(mw != null ? st2 + " / " + mw : st2, 1, Integer::sum);
                }
                if (m.m_5803_()) sleeping++;
                // The label is the class name of the first running goal whose name ends in
                // WorkGoal or is CitizenDutyGoal or CitizenShopGoal. Citizens with none of these
                // fall into "без дела".
                String g = m.f_21345_.m_25386_()
                    .map(w -> w.m_26015_().getClass().getSimpleName())
                    .filter(n -> n.endsWith("WorkGoal") || n.equals("CitizenDutyGoal")
                        || n.equals("CitizenShopGoal"))
                    .findFirst().orElse("без дела");
                jobs.merge(g, 1, Integer::sum);
            } else if (role == BehaviorRole.TRADER) {
                traders++;
                // Traders are tallied by the name of the source their current stock came from.
                stockFrom.merge(ShopTrade.stockOf(level, m).source().name(), 1, Integer::sum);
                // На месте — ближе 4 блоков к своему посту.
                long gp = m.brain().guardPost();
                double dp = gp == 0L ? -1
                    : Math.sqrt(m.m_20238_(Vec3.m_82539_(BlockPos.m_122022_(gp))));
                // A guardPost of 0 means the trader has no place and gives -1. A trader is at home
                // only when dp is at least 0 and under 4. The length check happens before each
                // append, so the sample can grow past 900 characters by one entry.
                if (dp >= 0 && dp < 4) tradersHome++;
                else if (tradeSample.length() < 900) tradeSample.append(String.format(Locale.ROOT,
                    " [%s слот %d @%d,%d,%d до места %s осада %s пост %s цель %s койка %s бит %s лежит %s ползёт %s несут %s цели %s]",
                    m.m_7755_().getString(), m.brain().guardSlot(),
                    m.m_146903_(), m.m_146904_(), m.m_146907_(),
                    dp < 0 ? "нет места" : String.format(Locale.ROOT, "%.0f", dp),
                    m.siege().role(),
                    m.siege().holdPos() == null ? "-" : m.siege().holdPos().m_123344_(),
                    m.m_5448_() == null ? "-"
                        : m.m_5448_().m_7755_().getString() + " в " + (int) Math.sqrt(m.m_20280_(m.m_5448_())),
                    m.medRestBed == null ? "-" : m.medRestBed.m_123344_(),
                    m.f_19797_ < m.traderDisturbedUntil ? "да" : "нет",
                    m.isDown() ? "да" : "нет",
                    m.isCrawling() ? "да" : "нет",
                    m.m_20159_() ? "да" : "нет",
                    m.f_21345_.m_25386_().map(w -> w.m_26015_().getClass().getSimpleName()).toList()));
                // Slots of every trader are counted here, whether at home or not, so that
                // duplicates can be reported later.
                slotsSeen.merge(m.brain().guardSlot(), 1, Integer::sum);
            } else if (role == BehaviorRole.GUARD) {
                guards++;
                // Слоты 600..699 — стражи на постах построек.
                if (m.brain().guardSlot() >= 600
                        && m.brain().guardSlot() < 700) {
                    // Only guards in slots 600 to 699 are posted. A posted guard is at its point
                    // when it is under 3 blocks away, and the sample of absent guards is limited
                    // to about 600 characters, checked the same way as for traders.
                    posted++;
                    double dp = Math.sqrt(m.m_20238_(Vec3.m_82539_(
                        BlockPos.m_122022_(m.brain().guardPost()))));
                    if (dp < 3) onPost++;
                    else if (sample.length() < 600) sample.append(String.format(Locale.ROOT,
                        " [%s до поста %.0f (dy %d) цели %s путь %s]", m.m_7755_().getString(), dp,
                        BlockPos.m_122022_(m.brain().guardPost()).m_123342_() - m.m_146904_(),
                        m.f_21345_.m_25386_().map(w -> w.m_26015_().getClass().getSimpleName()).toList(),
                        m.m_21573_().m_26571_() ? "нет" : "идёт"));
                }
            }
        }
        // Сколько постов стражи есть в постройках плана (лоты без лавок).
        int posts = 0;
        // Counts guard posts in buildings on lots with shop() below 0. Lots without a building in
        // the index are skipped.
        CityPlan plan = CityPlan.of(city, level.m_7328_());
        CityIndex.Index idx = CityIndex.of(level, city);
        for (CityPlan.Lot l : plan.lots) {
            CityIndex.Building b = idx.at(l);
            if (b != null && l.shop() < 0) posts += b.of(CityIndex.Kind.GUARD_POST).size();
        }
        WorldSim wsim = WorldSim.get(level);
        Settlement st = wsim.settlement(city);
        // The time shown is the day time modulo 24000, which is the tick within the current day.
        // Garrison numbers come from the WorldSim settlement for this city.
        String line = String.format(Locale.ROOT,
            "[activity] %s время %d | жители %d (рабочих %d, спят %d): %s | стража %d, на постах построек %d (у точки %d) из %d постов, гарнизон %d/%d",
                city.name(), level.m_46468_() % 24000L, citizens, workers, sleeping, jobs,
                guards, posted, onPost, posts, st.guard, st.guardMax);
        AlviDor.LOGGER.warn(line);
        AlviDor.LOGGER.warn("[activity] хозяйство: {}",
            CityWorks.describe(level, city, plan));
        AlviDor.LOGGER.warn("[activity] рабочие: {} | до задачи в среднем {} бл., дальше 40 бл. — {}",
                work, distN == 0 ? "-" : (int) (distSum / distN), far);
        // Окно населения города в PatrolSim и лимит жителей.
        int[] pop = PatrolSim.get(level).population(key);
        AlviDor.LOGGER.warn(
            "[activity] окно города: мирных {} из {}, лимит {}",
            pop == null ? "-" : pop[2], pop == null ? "-" : pop[3],
            CityCitizenDirector.populationCap(city));
        AlviDor.LOGGER.warn("[activity] склад города: {}",
            WorldSim.get(level).settlement(city).stock);

        AlviDor.LOGGER.warn("[activity] посты не у точки:{}", sample);
        StringBuilder dupes = new StringBuilder();
        // Only slots seen more than once are listed. For example, slot 3 held by two traders
        // appears as " 3×2".
        slotsSeen.forEach((sl, n) -> { if (n > 1) dupes.append(' ').append(sl).append('×').append(n); });
        AlviDor.LOGGER.warn(
            "[activity] торговцы {} (на месте {}), товар {}, двойники слотов:{} | не на месте:{}",
            traders, tradersHome, stockFrom, dupes.length() == 0 ? " нет" : dupes, tradeSample);
        // Only the summary line goes to chat. Every other detail is written to the server log
        // alone.
        ctx.getSource().m_288197_(() -> Component.m_237113_(line), false);
        return 1;
    }

}
