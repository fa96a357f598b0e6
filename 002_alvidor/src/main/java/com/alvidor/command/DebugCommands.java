/*
 * Builds the debug branch of the command tree and implements its handlers. Each handler reads its
 * arguments from the command context, acts on the level, on nearby mobs, on the player or on a
 * static switch, and reports the outcome in chat. node() chains the direct children onto one
 * builder, then lets several other command classes add their own branches to that same builder
 * before returning it. Many handlers follow one pattern: collect KenshiMobBase instances in a box
 * around the source position, then either change all of them or sort them by distance and describe
 * the nearest one. The captivity handlers share placeCage and spawnPrisoner, and the AI inspection
 * handlers share dumpSelector, which also writes every printed line to the log.
 */
package com.alvidor.command;

import com.alvidor.AlviDor;
import com.alvidor.block.KenshiBlocks;
import com.alvidor.block.cage.CageBlock;
import com.alvidor.block.cage.CageBlockEntity;
import com.alvidor.captivity.Captivity;
import com.alvidor.captivity.SlaveCamp;
import com.alvidor.client.anim.IdleVariants;
import com.alvidor.client.anim.KenshiAnimEngine;
import com.alvidor.client.diag.ClientBodyProbe;
import com.alvidor.client.event.StealthVisionRenderer;
import com.alvidor.combat.DamageNumbers;
import com.alvidor.combat.EnvironmentalDamage;
import com.alvidor.combat.limb.LimbDamageHandler;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.combat.swing.SwingDebug;
import com.alvidor.diag.GoalProfiler;
import com.alvidor.entity.CaptiveComponent;
import com.alvidor.entity.DustStormEntity;
import com.alvidor.entity.GasCloudEntity;
import com.alvidor.entity.HumanEntity;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.KenshiTeamRegistry;
import com.alvidor.entity.ai.AmbientFlavorGoal;
import com.alvidor.entity.ai.ForceSitGoal;
import com.alvidor.entity.ai.IdleSceneGoal;
import com.alvidor.entity.npc.recruit.UniqueRecruitData;
import com.alvidor.entity.npc.recruit.UniqueRecruitSpec;
import com.alvidor.entity.npc.recruit.UniqueRecruits;
import com.alvidor.factions.FactionId;
import com.alvidor.item.KenshiItems;
import com.alvidor.item.KenshiKeyItem;
import com.alvidor.item.WeaponQuality;
import com.alvidor.law.LawCourt;
import com.alvidor.limbo.RaceLimbo;
import com.alvidor.network.OpenIntroGuidePacket;
import com.alvidor.polity.Polity;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.SquadAiConfig;
import com.alvidor.squad.network.SquadSyncHelper;
import com.alvidor.territory.Territories;
import com.alvidor.territory.TerritoryData;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

/** /kenshi debug — debug and test subcommands. */
final class DebugCommands {

    /**
     * Private constructor, because the class only holds static members and is never instantiated.
     */
    private DebugCommands() {}

    /**
     * Suggests every name from AmbientFlavorGoal.kindNames() for the gesture name argument.
     * cmdDebugGesture checks the typed name against the same list, so the suggestions and the
     * accepted values come from one source and cannot drift apart.
     */
    private static final SuggestionProvider<CommandSourceStack> GESTURE_SUGGESTIONS =
            (ctx, builder) -> {
                // Suggestions are offered in the order kindNames() yields them; nothing is
                // filtered by what the user has already typed here.
                for (String n : AmbientFlavorGoal.kindNames()) builder.suggest(n);
                return builder.buildFuture();
            };

    /**
     * Returns the debug literal with all its children. The chained children are attached first,
     * then each register call adds more branches to the same builder, so the returned node carries
     * both sets.
     */
    static LiteralArgumentBuilder<CommandSourceStack> node() {
        // The requires call further down this chain sets the requirement of this whole debug
        // literal, not only of the children chained after it. Every subcommand is gated by it,
        // including the branches added later by the register calls, because Brigadier checks the
        // requirement when it reaches the debug node.
        LiteralArgumentBuilder<CommandSourceStack> debug = Commands.m_82127_("debug")
                .then(DebugEmblemCommand.node())
                .then(DebugPetCommand.node())
                .then(DebugTerrainCommand.node())
                .then(DebugCloakCommand.node())
                .then(DebugHaloCommand.node())
                .then(DebugWorldStateCommand.node())
                // /kenshi debug damagenumbers — переключить цифры урона у себя.
                .then(Commands.m_82127_("damagenumbers").executes(ctx -> {
                    ServerPlayer sp = ctx.getSource().m_81375_();
                    // The new state is the negation of what DamageNumbers.enabled reports, so each
                    // call flips it. It is written back under DamageNumbers.TAG, which is the tag
                    // the toggle is read from next time.
                    boolean on = !DamageNumbers.enabled(sp);
                    sp.getPersistentData().m_128379_(DamageNumbers.TAG, on);
                    // The reply text is built from the same local flag that was written, so it
                    // always matches the stored value.
                    ctx.getSource().m_288197_(() -> Component.m_237113_(
                            "§6[AlviDor]§r цифры урона: " + (on ? "§aвкл" : "§7выкл")), false);
                    return 1;
                }))
                // /kenshi debug vision - toggle the stealth vision range overlay (client side).
                .then(Commands.m_82127_("vision").executes(ctx -> {
                    // DistExecutor returns null when not running on the client dist, and
                    // Boolean.TRUE.equals turns that null into off. On a dedicated server the
                    // toggle never runs and the reply always reports the overlay as off.
                    boolean on = Boolean.TRUE.equals(DistExecutor.unsafeCallWhenOn(Dist.CLIENT,
                            () -> () -> StealthVisionRenderer.toggle()));
                    ctx.getSource().m_288197_(() -> Component.m_237113_(
                            "§6[AlviDor]§r области видимости НПС на земле: "
                                    + (on ? "§aвкл" : "§7выкл")), false);
                    return 1;
                }))
                // /kenshi debug goals [on|off|report|list] - замер целей ИИ каждого моба.
                .then(Commands.m_82127_("goals")
                        .then(Commands.m_82129_("what", StringArgumentType.word())
                                .suggests((c, b) -> {
                                    // These four words are exactly the ones cmdGoalProfiler
                                    // handles; any other word reaches its default branch and fails
                                    // with result 0.
                                    b.suggest("on"); b.suggest("off");
                                    b.suggest("report"); b.suggest("list");
                                    return b.buildFuture();
                                })
                                .executes(DebugCommands::cmdGoalProfiler)))
                // /kenshi debug work — очередь работ ближайшего бойца игрока.
                .then(Commands.m_82127_("work")
                        .executes(DebugCommands::cmdWork))
                // /kenshi debug animfreeze <0..1> | -1 - застыть на фазе цикла ходьбы. Только клиент.
                .then(Commands.m_82127_("animfreeze")
                        .then(Commands.m_82129_("phase", DoubleArgumentType.doubleArg(-1.0, 1.0))
                                .executes(DebugCommands::cmdAnimFreeze)))
                .requires(src -> src.m_6761_(4) && KenshiCommandGate.allows(src))
                // /kenshi debug amputation <on|off> — toggle forced amputation on every hit.
                .then(Commands.m_82127_("amputation")
                        .then(Commands.m_82129_("state", StringArgumentType.word())
                                .suggests(KenshiCommand.ON_OFF_SUGGESTIONS)
                                .executes(DebugCommands::cmdDebugAmputation)))
                // /kenshi debug limbs - show limb HP of the nearest Kenshi mob.
                .then(Commands.m_82127_("limbs")
                    .executes(DebugCommands::cmdDebugLimbs))
                // /kenshi debug teams - show and log the team registry state.
                .then(Commands.m_82127_("teams")
                    .executes(DebugCommands::cmdDebugTeams))
                // /kenshi debug limbo [rebuild] - teleport to test space or force-rebuild.
                .then(Commands.m_82127_("limbo")
                    .executes(DebugCommands::cmdDebugLimbo)
                    .then(Commands.m_82127_("rebuild")
                        .executes(ctx -> {
                            // A failing rebuild is caught, logged with its stack trace and shown
                            // to the source, and the command then returns 0 instead of letting the
                            // exception escape.
                            try {
                                RaceLimbo.rebuild(ctx.getSource().m_81377_());
                            } catch (RuntimeException ex) {
                                AlviDor.LOGGER.error("[лимб] rebuild упал", ex);
                                ctx.getSource().m_81352_(Component.m_237113_(
                                        "§6[AlviDor]§r пересборка лимба упала: " + ex));
                                return 0;
                            }
                            // Reached only after rebuild returns normally, so the success notice
                            // never follows a failure.
                            ctx.getSource().m_288197_(
                                    () -> Component.m_237113_("§6[AlviDor]§r зал лимба пересобран"), true);
                            return 1;
                        })))
                // /kenshi debug intro — open the intro guide.
                .then(Commands.m_82127_("intro")
                    .executes(DebugCommands::cmdDebugIntro))
                // /kenshi debug aidbg <on|off> — toggle swarm AI debug output.
                .then(Commands.m_82127_("aidbg")
                        .then(Commands.m_82129_("state", StringArgumentType.word())
                                .suggests(KenshiCommand.ON_OFF_SUGGESTIONS)
                                .executes(DebugCommands::cmdAiDebug)))
                // /kenshi debug quality <0-100> — set quality on the main-hand item.
                .then(Commands.m_82127_("quality")
                        .then(Commands.m_82129_("value", IntegerArgumentType.integer(0, 100))
                                .executes(DebugCommands::cmdDebugQuality)))
                // /kenshi debug hunger [radius [amount]] — check nearest mob hunger, or change it around.
                .then(Commands.m_82127_("hunger")
                        .executes(DebugCommands::cmdDebugHungerCheck)
                        .then(Commands.m_82129_("radius", IntegerArgumentType.integer(1, 128))
                                .executes(DebugCommands::cmdDebugHungerLower)
                                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(-100, 100))
                                        .executes(DebugCommands::cmdDebugHungerAdjust))))
                // /kenshi debug captive spawn|slave|enslaveme|camp|<stage> - test captivity and slavery.
                .then(Commands.m_82127_("captive")
                        .then(Commands.m_82127_("spawn")
                                .executes(DebugCommands::cmdDebugCaptiveSpawn))
                        .then(Commands.m_82127_("slave")
                                .executes(ctx -> cmdDebugSlave(ctx, 1))
                                .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 8))
                                        .executes(ctx -> cmdDebugSlave(ctx,
                                                IntegerArgumentType.getInteger(ctx, "count")))))
                        .then(Commands.m_82127_("enslaveme")
                                .executes(DebugCommands::cmdDebugEnslaveMe))
                        // Describes the slave camp within 96 blocks of the player.
                        .then(Commands.m_82127_("camp")
                                .executes(ctx -> {
                                    ServerPlayer sp = ctx.getSource().m_81375_();
                                    // The radius 96 is passed straight to SlaveCamp.describe, and
                                    // each returned line becomes its own chat message. An empty
                                    // result prints nothing but still returns 1.
                                    for (String line : SlaveCamp.describe(sp.m_284548_(),
                                            sp.m_20183_(), 96)) {
                                        ctx.getSource().m_288197_(() -> Component.m_237113_(line), false);
                                    }
                                    return 1;
                                }))
                        // Stages 0-3: sets the loyalty of nearby prisoners.
                        .then(Commands.m_82129_("stage", IntegerArgumentType.integer(0, 3))
                                .executes(DebugCommands::cmdDebugCaptive)))
                // /kenshi debug beacon apply — inject a test recruit application into your beacon queue.
                .then(Commands.m_82127_("beacon")
                        .then(Commands.m_82127_("apply")
                                .executes(DebugCommands::cmdDebugBeaconApply)))
                // /kenshi debug assault — force the nearest siege into its assault stage.
                .then(Commands.m_82127_("assault")
                        .executes(DebugCommands::cmdForceAssault))
                // /kenshi debug siegeretreat — lift the siege early (testing).
                .then(Commands.m_82127_("siegeretreat")
                        .executes(DebugCommands::cmdForceRetreat))
                // /kenshi debug sit <radius> — force all Kenshi mobs nearby to sit for ~30s.
                .then(Commands.m_82127_("sit")
                        .then(Commands.m_82129_("radius", IntegerArgumentType.integer(1, 128))
                                .executes(DebugCommands::cmdDebugSit))
                        // /kenshi debug sit me — sit or stand the player.
                        .then(Commands.m_82127_("me")
                                .executes(DebugCommands::cmdDebugSitMe)))
                // /kenshi debug gesture <name> <radius> — force a specific ambient pose.
                .then(Commands.m_82127_("gesture")
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .suggests(GESTURE_SUGGESTIONS)
                                .then(Commands.m_82129_("radius", IntegerArgumentType.integer(1, 128))
                                        .executes(DebugCommands::cmdDebugGesture))))
                // /kenshi debug idlescene <index> <radius> — force a specific scripted scene.
                .then(Commands.m_82127_("idlescene")
                        .then(Commands.m_82129_("index", IntegerArgumentType.integer(0, 15))
                                .then(Commands.m_82129_("radius", IntegerArgumentType.integer(1, 128))
                                        .executes(DebugCommands::cmdIdleScene))))
                // /kenshi debug swing — toggle the melee swing debug display for the player.
                .then(Commands.m_82127_("swing")
                        .executes(DebugCommands::cmdSwingDebug))
                // /kenshi debug simradius <blocks|clear> — фиксирует радиус сим-вандера
                // или возвращает автоматику.
                .then(Commands.m_82127_("simradius")
                        .then(Commands.m_82127_("clear")
                                .executes(DebugCommands::cmdSimRadiusClear))
                        .then(Commands.m_82129_("blocks", IntegerArgumentType.integer(1, 2000))
                                .executes(DebugCommands::cmdSimRadius)))
                // /kenshi debug weather duststorm|gascloud|acidrain|acidwater — weather tests at the player.
                .then(Commands.m_82127_("weather")
                        .then(Commands.m_82127_("duststorm")
                                .executes(DebugCommands::cmdDebugDustStorm))
                        .then(Commands.m_82127_("gascloud")
                                .executes(DebugCommands::cmdDebugGasCloud))
                        .then(Commands.m_82127_("acidrain")
                                .executes(DebugCommands::cmdDebugAcidRain))
                        .then(Commands.m_82127_("acidwater")
                                .executes(DebugCommands::cmdDebugAcidWater)))
                // /kenshi debug uniquerecruits — список уникальных рекрутов и найден ли их город
                // на текущем сиде.
                .then(Commands.m_82127_("uniquerecruits")
                        .executes(DebugCommands::cmdDebugUniqueRecruits))
                // /kenshi debug claimcity - take over the beacon territory the player stands in,
                // with its squads and the old owner's mobs near the beacon.
                .then(Commands.m_82127_("claimcity")
                        .executes(DebugCommands::cmdDebugClaimCity));
        // Остальные подгруппы отладки регистрируются в своих классах.
        DebugCityInfoCommand.register(debug);
        DebugParityCommand.register(debug);
        DebugBattleCommands.register(debug);
        DebugCavalryCommands.register(debug);
        DebugFactionWarCommands.register(debug);
        DebugTradeCommand.register(debug);
        DebugPolityCommand.register(debug);
        DebugCityCommands.register(debug);
        DebugNavCommands.register(debug);
        DebugPlayerCommands.register(debug);
        DebugCampaignCommands.register(debug);
        DebugCleanupCommands.register(debug);
        DebugSoakCommands.register(debug);
        DebugBenchCommands.register(debug);
        DebugProfCommands.register(debug);
        return debug;
    }

    /**
     * Works only for a player source; any other source gets an error and result 0. When
     * SwingDebug.toggle reports on, a fixed legend of the display colours follows. When it reports
     * off, only the off notice is printed.
     */
    private static int cmdSwingDebug(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        if (!(src.m_81373_() instanceof ServerPlayer sp)) {
            src.m_81352_(Component.m_237113_("§cТолько для игрока."));
            return 0;
        }
        // The returned flag is taken as the new state and decides which of the two replies is
        // sent.
        boolean on = SwingDebug.toggle(sp);
        if (!on) {
            src.m_288197_(() -> Component.m_237113_("§7Отладка ударов §cвыключена§7."), false);
            return 1;
        }
        src.m_288197_(() -> Component.m_237113_("§7Отладка ударов §aвключена§7 (радиус 48 блоков):"),
                false);
        src.m_288197_(() -> Component.m_237113_(
                "  §f— белым§7 дуга клинка, по ней и считается попадание"), false);
        src.m_288197_(() -> Component.m_237113_(
                "  §b— голубым§7 луч прицела: он выбирает сторону"), false);
        src.m_288197_(() -> Component.m_237113_(
                "  §c— красным§7 засчитанный удар"), false);
        src.m_288197_(() -> Component.m_237113_(
                "  §e— жёлтым§7 задет, но чужая сторона — пропущен"), false);
        src.m_288197_(() -> Component.m_237113_(
                "  §8— серым§7 задет, но линия перекрыта"), false);
        src.m_288197_(() -> Component.m_237113_(
                "§7В чат по итогу каждого замаха: приём, сторона, сколько задето."), false);
        return 1;
    }

    /**
     * Spawns the storm at the player's exact coordinates. The entity returned by
     * DustStormEntity.spawn is handed to the level by a separate call. The reply text about its
     * effect is fixed and is not read from the entity.
     */
    private static int cmdDebugDustStorm(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        if (!(src.m_81373_() instanceof ServerPlayer player)) {
            src.m_81352_(Component.m_237113_("§cТолько для игрока."));
            return 0;
        }
        ServerLevel level = src.m_81372_();
        DustStormEntity storm = DustStormEntity.spawn(level, player.m_20185_(), player.m_20186_(), player.m_20189_());
        level.m_7967_(storm);
        src.m_288197_(() -> Component.m_237113_(
                "§6[AlviDor]§r Пыльная буря заспавнена на позиции игрока "
                        + "(виньетка + -10 MA пока внутри радиуса)."), false);
        return 1;
    }

    /**
     * Same two-step pattern as the dust storm: GasCloudEntity.spawn returns the entity and the
     * next call passes it to the level. The description in the reply is a fixed string.
     */
    private static int cmdDebugGasCloud(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        if (!(src.m_81373_() instanceof ServerPlayer player)) {
            src.m_81352_(Component.m_237113_("§cТолько для игрока."));
            return 0;
        }
        ServerLevel level = src.m_81372_();
        GasCloudEntity cloud = GasCloudEntity.spawn(level, player.m_20185_(), player.m_20186_(), player.m_20189_());
        level.m_7967_(cloud);
        src.m_288197_(() -> Component.m_237113_(
                "§6[AlviDor]§r Газовое облако заспавнено на позиции игрока "
                        + "— блуждает, дамажит всё живое в радиусе каждую секунду."), false);
        return 1;
    }

    /**
     * Only a player source passes the check, but the weather call acts on the source's level as a
     * whole, not on the player's position. Whether the rain hurts is left to code elsewhere, as
     * the reply text describes.
     */
    private static int cmdDebugAcidRain(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        if (!(src.m_81373_() instanceof ServerPlayer player)) {
            src.m_81352_(Component.m_237113_("§cТолько для игрока."));
            return 0;
        }
        net.minecraft.server.level.ServerLevel level = src.m_81372_();
        // Weather parameters: clear time 0, 12000 ticks of rain, no thunder.
        level.m_8606_(0, 12000, true, false);
        src.m_288197_(() -> Component.m_237113_(
                "§6[AlviDor]§r Дождь запущен на сервере — если стоишь в "
                        + "Deadlands/Howler Maze/Burning Forest под открытым небом, кислотный "
                        + "дождь дамажит каждую секунду."), false);
        return 1;
    }

    /**
     * Calls EnvironmentalDamage.bluntAllLimbs directly with 2.0, the same figure the reply quotes.
     * Changing one without the other leaves the message wrong.
     */
    private static int cmdDebugAcidWater(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        if (!(src.m_81373_() instanceof ServerPlayer player)) {
            src.m_81352_(Component.m_237113_("§cТолько для игрока."));
            return 0;
        }
        // Applies the acid-water limb damage directly, wherever the player stands.
        EnvironmentalDamage.bluntAllLimbs(player, 2.0F);
        src.m_288197_(() -> Component.m_237113_(
                "§6[AlviDor]§r Кислотная вода: 2 тупого урона по всем органическим "
                        + "конечностям (тест)."), false);
        return 1;
    }

    /**
     * Reports every spec in UniqueRecruits.ALL as hired, home city found on this seed, or home
     * city not generated. Found cities are listed with their coordinates, their distance from the
     * player and whether a live instance is loaded. A summary line follows. The command needs the
     * active biome source; while it is null the command fails with result 0 before printing
     * anything.
     */
    private static int cmdDebugUniqueRecruits(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        if (!(src.m_81373_() instanceof ServerPlayer player)) {
            src.m_81352_(Component.m_237113_("§cТолько для игрока."));
            return 0;
        }
        ServerLevel level = src.m_81372_();
        com.alvidor.worldgen.KenshiBiomeSource biomeSource =
                com.alvidor.worldgen.KenshiBiomeSource.getActiveInstance();
        if (biomeSource == null) {
            src.m_81352_(Component.m_237113_(
                    "§cKenshiBiomeSource ещё не готов — попробуй чуть позже."));
            return 0;
        }
        // The named-city list is recomputed from the level seed and a new density function built
        // from the biome source's seed offset and island scale. No stored city data is read, so
        // the result depends only on these inputs.
        long seed = level.m_7328_();
        com.alvidor.worldgen.KenshiTerrainDensityFunction densityFn =
                new com.alvidor.worldgen.KenshiTerrainDensityFunction(
                        biomeSource.getSeedOffset(), biomeSource.getIslandScale());
        List<com.alvidor.worldgen.city.CitySites.City> named =
                com.alvidor.worldgen.city.CitySites.named(seed, densityFn);
        UniqueRecruitData data = UniqueRecruitData.get(level);
        // These counters are updated in the loop, so they are not effectively final. They are
        // copied into final locals before the summary lambda captures them.
        int found = 0, missing = 0, hired = 0;
        for (UniqueRecruitSpec spec : UniqueRecruits.ALL) {
            // Hired recruits are counted and listed, then skipped before any city lookup, so they
            // add to neither found nor missing.
            if (data.isHired(spec.id())) {
                hired++;
                src.m_288197_(() -> Component.m_237113_(
                        "§7" + spec.id() + ": нанят (не спавнится)"), false);
                continue;
            }
            // Pick the recruit's home city from its candidates and look it up on this seed.
            String[] cands = spec.cityCandidates();
            // floorMod keeps the index within 0..length-1 even for a negative hashCode. For
            // example, a hash of -7 with three candidates gives index 2. The pick depends only on
            // the id string, so the same recruit always maps to the same candidate. Every spec
            // needs at least one candidate, because floorMod by zero throws.
            String pick = cands[Math.floorMod(spec.id().hashCode(), cands.length)];
            com.alvidor.worldgen.city.CitySites.City home = null;
            // Linear search by exact name equality. The first match wins, and home stays null when
            // the picked name is not among the named cities.
            for (com.alvidor.worldgen.city.CitySites.City c : named) {
                if (c.name().equals(pick)) { home = c; break; }
            }
            if (home != null) {
                found++;
                final com.alvidor.worldgen.city.CitySites.City city = home;
                UUID live = data.liveInstance(spec.id());
                // Alive means a live instance id is recorded and looking that id up in this level
                // finds an entity. An id whose entity is gone or not loaded reads as not yet
                // spawned.
                boolean alive = live != null && level.m_8791_(live) != null;
                // Distance is horizontal only, between the city centre and the player's x/z. A
                // city at (100, 0) and a player at (40, 80) give sqrt(60² + 80²) = 100 blocks.
                double dist = Math.sqrt(Math.pow(city.cx() - player.m_20185_(), 2)
                        + Math.pow(city.cz() - player.m_20189_(), 2));
                src.m_288197_(() -> Component.m_237113_(String.format(
                        "§a%s§r → %s @ (%d, %d), %.0f блоков от тебя %s",
                        spec.id(), city.name(), city.cx(), city.cz(), dist,
                        alive ? "§a[жив в мире]" : "§7[ещё не заспавнен]")), false);
            } else {
                // Counts recruits whose picked city is absent from this seed. The message lists
                // all candidates, though only the hashed pick was looked up.
                missing++;
                src.m_288197_(() -> Component.m_237113_(
                        "§c" + spec.id() + ": город \"" + pick
                                + "\" НЕ сгенерировался на этом сиде (кандидаты: "
                                + String.join(", ", cands) + ")"), false);
            }
        }
        // Final copies of the three mutable counters, needed because the summary lambda can only
        // capture effectively final locals.
        int foundTotal = found, missingTotal = missing, hiredTotal = hired;
        // named.size() counts every named city produced for the seed, not only the recruit home
        // cities.
        src.m_288197_(() -> Component.m_237113_(String.format(
                "§6[AlviDor]§r Итого: %d городов найдено, %d не сгенерировалось на этом сиде, "
                        + "%d уже нанято. Всего именных городов на карте: %d.",
                foundTotal, missingTotal, hiredTotal, named.size())), false);
        return 1;
    }

    /** Переводит ближайшую осаду (в пределах 400 блоков) в стадию {@code to}.
     *  Возвращает имя города или null, если осады рядом нет. */
    private static String forceStage(ServerLevel level, BlockPos at,
                                     com.alvidor.war.Stage to) {
        // Looks for a campaign within 400 blocks of the given position and returns null, changing
        // nothing, when none is found. Otherwise Campaigns.advance moves that campaign to the
        // requested stage with a fixed reason text. The target city's name is returned for the
        // caller's reply.
        com.alvidor.war.Campaign c =
                com.alvidor.war.siege.Besieged.near(level.m_7654_().m_129783_(), at, 400);
        if (c == null) return null;
        com.alvidor.war.Campaigns.advance(level.m_7654_().m_129783_(),
                com.alvidor.war.CampaignData.get(level), c, to, "команда отладки");
        return c.target.name();
    }

    /** /kenshi debug siegeretreat - снять осаду досрочно (тестирование). */
    private static int cmdForceRetreat(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        // The search centre is the source position converted to a block position. WITHDRAW is the
        // stage this command forces, and a null result is reported as having no active sieges.
        String city = forceStage(level, BlockPos.m_274446_(src.m_81371_()),
                com.alvidor.war.Stage.WITHDRAW);
        if (city == null) {
            src.m_81352_(Component.m_237113_("§cАктивных осад в этом измерении нет."));
            return 0;
        }
        src.m_288197_(() -> Component.m_237113_("§6[Осада]§r " + city
                + " - осада снята, армия отступает."), false);
        return 1;
    }

    /** /kenshi debug assault - форс-штурм: пробить пролом, если у осады есть лагерь,
     *  и перевести армию в стадию штурма. */
    private static int cmdForceAssault(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        BlockPos at = BlockPos.m_274446_(src.m_81371_());
        com.alvidor.war.Campaign siege = com.alvidor.war.siege.Besieged.near(
                level.m_7654_().m_129783_(), at, 400);
        // The breach runs only when a siege is found and that siege has a camp; otherwise knocked
        // stays 0. It runs before forceStage, which repeats the same 400-block search before
        // switching the stage to ASSAULT.
        int knocked = siege != null && siege.camp != null
                ? com.alvidor.war.siege.Staff.of(level.m_7654_().m_129783_(),
                        siege).forceBreach(level.m_7654_().m_129783_())
                : 0;
        // A null here fails the command even if the breach step above ran, because the reply and
        // the result depend only on forceStage.
        String city = forceStage(level, at, com.alvidor.war.Stage.ASSAULT);
        if (city == null) {
            src.m_81352_(Component.m_237113_("§cАктивных осад в этом измерении нет."));
            return 0;
        }
        src.m_288197_(() -> Component.m_237113_("§6[Осада]§r " + city
                + " - форс-штурм: армия идёт на приступ"
                + (knocked > 0 ? ", пролом пробит (" + knocked + " бл.)" : "") + "."), false);
        return 1;
    }

    private static int cmdDebugSit(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        int radius = IntegerArgumentType.getInteger(ctx, "radius");
        Vec3 pos = src.m_81371_();
        // The box is a cube centred on the source with half-size radius: radius 8 spans 16 blocks
        // on each axis. Every KenshiMobBase inside is affected, with no filter on owner or state.
        AABB box = new AABB(pos.f_82479_ - radius, pos.f_82480_ - radius, pos.f_82481_ - radius,
                pos.f_82479_ + radius, pos.f_82480_ + radius, pos.f_82481_ + radius);
        List<KenshiMobBase> mobs = src.m_81372_().m_6443_(KenshiMobBase.class, box, m -> true);
        for (KenshiMobBase m : mobs) {
            // Each mob gets its own ForceSitGoal with 600 at priority 2. The reply states this as
            // 30 seconds.
            m.addExternalGoal(2, new ForceSitGoal(m, 600));
        }
        int count = mobs.size();
        src.m_288197_(() -> Component.m_237113_(
                "§6[AlviDor]§r §e" + count + "§r mobs within " + radius + " blocks forced to sit for 30s."), false);
        // Returns 1 even when no mobs were found; the reply then reports a count of 0.
        return 1;
    }

    private static int cmdIdleScene(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        int index = IntegerArgumentType.getInteger(ctx, "index");
        int radius = IntegerArgumentType.getInteger(ctx, "radius");
        // The argument allows 0..15, but the real bound is IdleVariants.count(). With 10 variants,
        // an index of 12 is rejected here with result 0 before any mob is touched.
        if (index >= IdleVariants.count()) {
            src.m_81352_(Component.m_237113_(
                    "§cСценки №" + index + " нет. Всего: " + IdleVariants.count()));
            return 0;
        }
        Vec3 pos = src.m_81371_();
        AABB box = new AABB(pos.f_82479_ - radius, pos.f_82480_ - radius, pos.f_82481_ - radius,
                pos.f_82479_ + radius, pos.f_82480_ + radius, pos.f_82481_ + radius);
        List<KenshiMobBase> mobs = src.m_81372_().m_6443_(KenshiMobBase.class, box, m -> true);
        for (KenshiMobBase m : mobs) {
            // Each mob gets a separate IdleSceneGoal for the same scene index, at the same
            // priority 2 used by the sit and gesture commands.
            m.addExternalGoal(2, new IdleSceneGoal(m, index));
        }
        int count = mobs.size();
        src.m_288197_(() -> Component.m_237113_(
                "§6[AlviDor]§r Сценка §e" + index + "§r запущена у §e" + count
                        + "§r НПС в радиусе " + radius), false);
        return 1;
    }

    private static int cmdDebugGesture(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        // The name is lowercased before the membership test, so mixed-case input passes whenever
        // its lowercase form is in kindNames().
        String name = StringArgumentType.getString(ctx, "name").toLowerCase();
        int radius = IntegerArgumentType.getInteger(ctx, "radius");
        // An unknown name fails with result 0 and lists all valid names, so nothing is changed
        // unless the name is valid.
        if (!AmbientFlavorGoal.kindNames().contains(name)) {
            src.m_81352_(Component.m_237113_(
                    "§cUnknown gesture '" + name + "'. Try: "
                    + String.join(", ", AmbientFlavorGoal.kindNames())));
            return 0;
        }
        Vec3 pos = src.m_81371_();
        AABB box = new AABB(pos.f_82479_ - radius, pos.f_82480_ - radius, pos.f_82481_ - radius,
                pos.f_82479_ + radius, pos.f_82480_ + radius, pos.f_82481_ + radius);
        List<KenshiMobBase> mobs = src.m_81372_().m_6443_(KenshiMobBase.class, box, m -> true);
        for (KenshiMobBase m : mobs) {
            // A fresh goal per mob, with its kind forced before the goal is handed to the mob.
            // Sharing one instance between mobs is avoided by building it inside the loop.
            AmbientFlavorGoal forced = new AmbientFlavorGoal(m);
            forced.forceKind(name);
            m.addExternalGoal(2, forced);
        }
        int count = mobs.size();
        src.m_288197_(() -> Component.m_237113_(
                "§6[AlviDor]§r Forced §e" + name + "§r on §e" + count + "§r mobs within " + radius + " blocks."), false);
        return 1;
    }

    private static int cmdDebugSitMe(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        // PlayerSitDebug keeps the sitting state per player UUID, and the returned flag is treated
        // as the new state. When the flag is false, the pose is set back to STANDING here; when it
        // is true, this method sets no pose.
        boolean nowSitting = PlayerSitDebug.toggle(player.m_20148_());
        if (!nowSitting) {
            player.m_20124_(net.minecraft.world.entity.Pose.STANDING);
        }
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "§6[AlviDor]§r You are now " + (nowSitting ? "§esitting" : "§estanding") + "§r."), false);
        return 1;
    }

    /**
     * Sets LimbDamageHandler.FORCE_AMPUTATION, which is a static field, so the setting holds for
     * every hit anywhere until it is turned off. Only "on" and "off" are accepted after
     * lowercasing; any other word prints usage and returns 0 without changing the flag.
     */
    private static int cmdDebugAmputation(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        String state = StringArgumentType.getString(ctx, "state").toLowerCase();

        if (state.equals("on")) {
            LimbDamageHandler.FORCE_AMPUTATION = true;
            src.m_288197_(() -> Component.m_237113_(
                    "§6[AlviDor]§r §cAmputation debug ON§r — every hit amputates a random limb."), false);
            return 1;
        }

        if (state.equals("off")) {
            LimbDamageHandler.FORCE_AMPUTATION = false;
            src.m_288197_(() -> Component.m_237113_(
                    "§6[AlviDor]§r §aAmputation debug OFF§r — normal mode."), false);
            return 1;
        }

        src.m_81352_(Component.m_237113_("§c[AlviDor]§r Usage: on | off"));
        return 0;
    }

    private static int cmdDebugLimbs(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        Vec3 pos = src.m_81371_();

        // The box reaches 10 blocks horizontally and 5 vertically in each direction. A mob near a
        // box corner, more than 10 blocks away in a straight line, still counts despite the
        // "within 10 blocks" reply.
        AABB box = new AABB(pos.f_82479_ - 10, pos.f_82480_ - 5, pos.f_82481_ - 10,
                            pos.f_82479_ + 10, pos.f_82480_ + 5, pos.f_82481_ + 10);
        List<KenshiMobBase> mobs = src.m_81372_()
                .<KenshiMobBase>m_6443_(KenshiMobBase.class, box, m -> true);

        if (mobs.isEmpty()) {
            src.m_288197_(() -> Component.m_237113_(
                    "§e[AlviDor]§r No Kenshi mobs within 10 blocks."), false);
            return 1;
        }

        // Sorts ascending by each mob's distance value to the source position, so index 0 is the
        // nearest and is the only mob reported.
        mobs.sort((a, b) -> Double.compare(
                a.m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_),
                b.m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_)));

        KenshiMobBase target = mobs.get(0);
        LimbHealthData limbs = target.getLimbs();

        src.m_288197_(() -> Component.m_237113_(String.format(
                "§6[AlviDor]§r §e%s§r limb state:", target.m_7755_().getString())), false);
        // Knockout status is computed with the mob's toughness skill level as input. The same
        // blood and limb values can therefore read as KO for one mob and not for a tougher one.
        src.m_288197_(() -> Component.m_237113_(String.format(
                "  Blood: §c%.1f§r/%.1f  KO=%b  Dead=%b",
                limbs.getBlood(), limbs.getMaxBlood(),
                limbs.isKnockedOut(target.getSkillLevel(com.alvidor.skills.KenshiSkill.TOUGHNESS)),
                limbs.isDead())), false);

        // One line per LimbType value, in the enum's declaration order.
        for (LimbType limbType : LimbType.values()) {
            float hp = limbs.getHp(limbType);
            // Colour bands: above 0 is green, from just above -100 up to 0 is yellow, and -100 or
            // lower is red. An hp of -50 shows yellow, and -100 shows red.
            String color = hp > 0 ? "§a" : hp > -100 ? "§e" : "§c";
            src.m_288197_(() -> Component.m_237113_(String.format(
                    "  %s: %s%.1f§r/%.1f  crippled=%b  amputated=%b",
                    limbType.displayName(), color, hp, limbs.getMaxHp(limbType),
                    limbs.isCrippled(limbType), limbs.isAmputated(limbType))), false);
        }
        return 1;
    }

    private static int cmdDebugTeams(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();

        // The registry is taken for the source's level. The chat line uses describeState, and
        // logState writes to the log separately, so the two outputs come from two calls.
        KenshiTeamRegistry reg = KenshiTeamRegistry.get(src.m_81372_());
        String state = reg.describeState();

        // Also write the state to the log.
        reg.logState();

        src.m_288197_(() -> Component.m_237113_(
                "§6[AlviDor]§r Teams: §e" + state + "§r"), false);
        return 1;
    }

    private static int cmdDebugLimbo(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ServerPlayer sp = ctx.getSource().m_81375_();
        // RaceLimbo.teleportIn does the move; the reply is a fixed text and does not confirm where
        // the player landed.
        RaceLimbo.teleportIn(sp);
        ctx.getSource().m_288197_(
                () -> Component.m_237113_("§6[AlviDor]§r → race_limbo"), false);
        return 1;
    }

    /** Opens the intro guide on the player's client. */
    private static int cmdDebugIntro(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ServerPlayer sp = ctx.getSource().m_81375_();
        // Only sends OpenIntroGuidePacket to this player's client; nothing on the server changes.
        OpenIntroGuidePacket.sendTo(sp);
        ctx.getSource().m_288197_(
                () -> Component.m_237113_("§6[AlviDor]§r → intro guide"), false);
        return 1;
    }

    private static int cmdDebugQuality(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        // The argument range 0..100 is enforced by the argument type, so the handler never sees
        // values outside it.
        int value = IntegerArgumentType.getInteger(ctx, "value");
        ItemStack stack = src.m_81375_().m_21120_(InteractionHand.MAIN_HAND);
        // An empty main hand fails with result 0 before anything is written.
        if (stack.m_41619_()) {
            src.m_81352_(Component.m_237113_("§c[AlviDor]§r Nothing in main hand."));
            return 0;
        }
        WeaponQuality.set(stack, value);
        // Reads the quality back after setting it, so the reply and the grade name describe the
        // value stored on the stack, not the raw argument.
        int quality = WeaponQuality.get(stack);
        src.m_288197_(
                () -> Component.m_237113_("§6[AlviDor]§r Quality set to §e"
                        + quality + "§r ("
                        + WeaponQuality.gradeFor(quality).name() + ")"),
                false);
        return 1;
    }

    private static int cmdDebugHungerCheck(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        Vec3 pos = src.m_81371_();
        // Same 10/5 box and nearest-first sort as the limb report; only the nearest mob is
        // described, and an empty box still returns 1.
        AABB box = new AABB(pos.f_82479_ - 10, pos.f_82480_ - 5, pos.f_82481_ - 10,
                pos.f_82479_ + 10, pos.f_82480_ + 5, pos.f_82481_ + 10);
        List<KenshiMobBase> mobs = src.m_81372_()
                .m_6443_(KenshiMobBase.class, box, m -> true);
        if (mobs.isEmpty()) {
            src.m_288197_(() -> Component.m_237113_(
                    "§e[AlviDor]§r No Kenshi mobs within 10 blocks."), false);
            return 1;
        }
        mobs.sort((a, b) -> Double.compare(
                a.m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_),
                b.m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_)));
        KenshiMobBase target = mobs.get(0);
        // The value is read once into a local before the lambda; isHungry is evaluated inside the
        // lambda.
        float hungerValue = target.hunger.value();
        src.m_288197_(() -> Component.m_237113_(String.format(
                "§6[AlviDor]§r §e%s§r hunger: §f%.1f§r/100  hungry=%b",
                target.m_7755_().getString(), hungerValue,
                target.hunger.isHungry())), false);
        return 1;
    }

    private static int cmdDebugHungerLower(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        int radius = IntegerArgumentType.getInteger(ctx, "radius");
        Vec3 pos = src.m_81371_();
        AABB box = new AABB(pos.f_82479_ - radius, pos.f_82480_ - radius, pos.f_82481_ - radius,
                pos.f_82479_ + radius, pos.f_82480_ + radius, pos.f_82481_ + radius);
        List<KenshiMobBase> mobs = src.m_81372_().m_6443_(KenshiMobBase.class, box, m -> true);
        for (KenshiMobBase m : mobs) {
            // Calls decay(100f) on every mob in the cube. On the 0..100 scale shown by the check
            // command, the reply reports this as dropping hunger to 0.
            m.hunger.decay(100f);
        }
        int count = mobs.size();
        src.m_288197_(() -> Component.m_237113_(
                "§6[AlviDor]§r Dropped hunger to 0 for §e" + count + "§r mobs within " + radius + " blocks."), false);
        return 1;
    }

    private static int cmdDebugHungerAdjust(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        int radius = IntegerArgumentType.getInteger(ctx, "radius");
        int amount = IntegerArgumentType.getInteger(ctx, "amount");
        Vec3 pos = src.m_81371_();
        AABB box = new AABB(pos.f_82479_ - radius, pos.f_82480_ - radius, pos.f_82481_ - radius,
                pos.f_82479_ + radius, pos.f_82480_ + radius, pos.f_82481_ + radius);
        List<KenshiMobBase> mobs = src.m_81372_().m_6443_(KenshiMobBase.class, box, m -> true);
        for (KenshiMobBase m : mobs) {
            // Zero or positive amounts feed, and negative ones decay by their magnitude. Amount
            // -30 calls decay(30), amount 25 calls feed(25), and 0 goes through feed.
            if (amount >= 0) {
                m.hunger.feed(amount);
            } else {
                m.hunger.decay(-amount);
            }
        }
        int count = mobs.size();
        src.m_288197_(() -> Component.m_237113_(
                "§6[AlviDor]§r Adjusted hunger by §e" + amount + "§r for "
                + count + " mobs within " + radius + " blocks."), false);
        return 1;
    }

    /** Places the two-block cage on the ground surface at {@code base} and returns its block
     *  entity, or null. Shared by spawn/slave/enslaveme. */
    @Nullable
    private static CageBlockEntity placeCage(ServerLevel level, BlockPos base) {
        // The MOTION_BLOCKING heightmap lookup picks the surface position in base's column, so
        // base's own height does not decide where the cage goes. The LOWER half is set at that
        // position and the UPPER half at the neighbouring position from the next call.
        BlockPos pos = level.m_5452_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, base);
        CageBlock cageBlock = KenshiBlocks.CAGE.get();
        level.m_7731_(pos, cageBlock.m_49966_()
                .m_61124_(CageBlock.HALF, net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER), 3);
        level.m_7731_(pos.m_7494_(), cageBlock.m_49966_()
                .m_61124_(CageBlock.HALF, net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER), 3);
        // Returns the block entity at the lower half only if it is a CageBlockEntity. Callers
        // treat null as a failed placement.
        return level.m_7702_(pos) instanceof CageBlockEntity cbe ? cbe : null;
    }

    /** Spawns a persistent human prisoner at the cage. Returns it, or null on failure. */
    @Nullable
    private static KenshiMobBase spawnPrisoner(ServerLevel level, BlockPos pos) {
        // Entity creation can yield null, which is passed on to the caller as failure.
        HumanEntity prisoner = KenshiEntities.HUMAN.get().m_20615_(level);
        if (prisoner == null) return null;
        // Centred on the block with +0.5 on x and z, and facing yaw 0 and pitch 0.
        prisoner.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0f, 0f);
        // Initialised with MobSpawnType.COMMAND and the local difficulty at the position, before
        // the entity is added to the level.
        prisoner.m_6518_(level, level.m_6436_(pos), MobSpawnType.COMMAND, null, null);
        prisoner.m_21530_();
        level.m_7967_(prisoner);
        return prisoner;
    }

    /** /kenshi debug captive slave [count] — cages and enslaves {@code count} prisoners in a row
     *  in front of the player; the holder is the polity owning the land. */
    private static int cmdDebugSlave(CommandContext<CommandSourceStack> ctx, int count)
            throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp = src.m_81375_();
        ServerLevel level = src.m_81372_();
        // The holder is taken from the land under the player's block x/z. Outside any town,
        // village or beacon land, the command fails before any cage is placed.
        var land = LawCourt.landAt(level, sp.m_146903_(), sp.m_146907_());
        if (land.isNone()) {
            src.m_81352_(Component.m_237113_(
                    "§c[неволя]§r встань на землю города, села или маяка"));
            return 0;
        }
        Vec3 look = sp.m_20154_();
        // dx and dz pick the dominant horizontal axis of the look vector as a unit step. Look
        // (0.8, _, -0.3) gives dx 1 and dz 0, and look (0.2, _, -0.9) gives dx 0 and dz -1. On a
        // tie |x| == |z| the z axis wins, and with no horizontal component both are 0.
        int dx = Math.abs(look.f_82479_) > Math.abs(look.f_82481_) ? (int) Math.signum(look.f_82479_) : 0;
        int dz = dx == 0 ? (int) Math.signum(look.f_82481_) : 0;
        int made = 0;
        for (int i = 0; i < count; i++) {
            // Each cage is 3 blocks forward on that axis and shifted sideways by i*2 - count + 1,
            // which centres the row with 2-block spacing. Count 3 gives offsets -2, 0 and 2; count
            // 2 gives -1 and 1. When dx and dz are both 0, every cage targets the player's own
            // column.
            BlockPos base = sp.m_20183_().m_7918_(
                    dx * 3 + dz * (i * 2 - count + 1), 0, dz * 3 + dx * (i * 2 - count + 1));
            CageBlockEntity cbe = placeCage(level, base);
            // If the cage or the prisoner fails, that slot is skipped silently, with no message.
            KenshiMobBase slave = cbe == null ? null : spawnPrisoner(level, cbe.m_58899_());
            if (slave == null) continue;
            // The faction is cleared to NONE before enslavement.
            slave.setFactionId(FactionId.NONE);
            String err = Captivity.forceEnslave(level, slave, cbe.m_58899_());
            // made grows only for slots where forceEnslave returned no error string. A non-null
            // error is sent to the source, and the loop goes on with the next slot.
            if (err == null) made++;
            else src.m_81352_(Component.m_237115_(err));
        }
        int madeTotal = made;
        // The holder name is resolved once, from the land found at the start, and is shared by all
        // cages in the row.
        String holder = Polity.name(level, land);
        src.m_288197_(() -> Component.m_237113_("§6[неволя]§r невольников " + madeTotal
                + ", держатель §e" + holder + "§r. Днём (/time set 1000) выйдут на работы, "
                + "ночью вернутся в клетки. Состояние: §e/kenshi debug captive camp"), false);
        // Returns the number of prisoners actually enslaved, so a run where every slot fails
        // yields 0.
        return madeTotal;
    }

    /** /kenshi debug captive enslaveme — places a cage at the player and enslaves the player
     *  to the polity owning the land. */
    private static int cmdDebugEnslaveMe(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp = src.m_81375_();
        ServerLevel level = src.m_81372_();
        var land = LawCourt.landAt(level, sp.m_146903_(), sp.m_146907_());
        if (land.isNone()) {
            src.m_81352_(Component.m_237113_(
                    "§c[неволя]§r встань на землю города, села или маяка"));
            return 0;
        }
        // The cage is placed at the player's own column, and the player is then enslaved to that
        // cage's position.
        CageBlockEntity cbe = placeCage(level, sp.m_20183_());
        if (cbe == null) {
            src.m_81352_(Component.m_237113_("§c[неволя]§r клетка не встала"));
            return 0;
        }
        // forceEnslave receives the player directly, the same call the slave command uses for
        // spawned prisoners.
        String err = Captivity.forceEnslave(level, sp, cbe.m_58899_());
        if (err != null) {
            src.m_81352_(Component.m_237115_(err));
            return 0;
        }
        String holder = Polity.name(level, land);
        src.m_288197_(() -> Component.m_237113_("§6[неволя]§r ты невольник §e" + holder
                + "§r. Утром клетка выпустит на работы; канделы - взлом зажатым ПКМ."), false);
        return 1;
    }

    /** Spawns a locked cage + imprisoned Kenshi mob in front of the player and gives the
     *  player the matching key. */
    private static int cmdDebugCaptiveSpawn(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp = src.m_81375_();
        ServerLevel level = src.m_81372_();

        Vec3 look = sp.m_20154_();
        // The cage goes roughly two blocks along the look direction. Each horizontal look
        // component is doubled and rounded: look (0.7, _, 0.7) gives offset (1, 1), since
        // round(1.4) = 1, and look (1, _, 0) gives (2, 0).
        BlockPos base = sp.m_20183_().m_7918_((int) Math.round(look.f_82479_ * 2), 0, (int) Math.round(look.f_82481_ * 2));
        CageBlockEntity cbe = placeCage(level, base);
        if (cbe == null) {
            src.m_81352_(Component.m_237113_("§c[AlviDor]§r Failed to place cage."));
            return 0;
        }
        BlockPos pos = cbe.m_58899_();
        KenshiMobBase prisoner = spawnPrisoner(level, pos);
        if (prisoner == null) {
            src.m_81352_(Component.m_237113_("§c[AlviDor]§r Failed to create prisoner."));
            return 0;
        }
        // The prisoner is put into the cage before the lock is set.
        cbe.imprison(prisoner);

        ItemStack key = new ItemStack(KenshiItems.KENSHI_KEY.get());
        // The key id is created on the stack before lockWith receives it, so the cage is locked
        // against a stack that already carries an id.
        KenshiKeyItem.getOrCreateKeyId(key);
        cbe.lockWith(key);
        // Copies of the key are handed over. The second call runs only when the first returns
        // false.
        if (!sp.m_150109_().m_36054_(key.m_41777_())) {
            sp.m_36176_(key.m_41777_(), false);
        }
        src.m_288197_(() -> Component.m_237113_(
                "§6[AlviDor]§r Locked cage + prisoner §e" + prisoner.m_7755_().getString()
                + "§r spawned. Matching key given to you. Use §e/kenshi debug captive <0-3>§r to fast-forward stages."), false);
        return 1;
    }

    /** Sets captive stage on all imprisoned mobs within 10 blocks of the source. */
    private static int cmdDebugCaptive(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        // Stage maps to loyalty 0, 20, 45 or 75 for stages 0 to 3. The switch default covers 0,
        // and the argument range keeps other values out.
        int stage = IntegerArgumentType.getInteger(ctx, "stage");
        Vec3 pos = src.m_81371_();
        AABB box = new AABB(pos.f_82479_ - 10, pos.f_82480_ - 5, pos.f_82481_ - 10,
                pos.f_82479_ + 10, pos.f_82480_ + 5, pos.f_82481_ + 10);
        List<KenshiMobBase> mobs = src.m_81372_()
                .m_6443_(KenshiMobBase.class, box, KenshiMobBase::isImprisoned);
        if (mobs.isEmpty()) {
            src.m_288197_(() -> Component.m_237113_(
                    "§e[AlviDor]§r No imprisoned Kenshi mobs within 10 blocks."), false);
            return 1;
        }
        src.m_81372_().m_46467_();
        for (KenshiMobBase m : mobs) {
            CaptiveComponent captive = m.captive;
            captive.loyalty = switch (stage) {
                case 1 -> 20f;
                case 2 -> 45f;
                case 3 -> 75f;
                default -> 0f;
            };
            // The sync refresh runs after each loyalty write. The reply then prints captiveStage()
            // and clientCaptiveStage() side by side, so the two can be compared.
            m.refreshCaptiveStageSync();
        }
        // The reply details only the first mob of the collected list, while stage and count cover
        // all of them.
        KenshiMobBase first = mobs.get(0);
        int count = mobs.size();
        src.m_288197_(() -> Component.m_237113_(String.format(
                "§6[AlviDor]§r captive stage → §f%d§r у §e%d§r пленных. "
                + "Ближайший §e%s§r: captiveStage()=%d, imprisoned=%b, loyalty=%.0f, synced=%d, inCage=%b.",
                stage, count, first.m_7755_().getString(),
                first.captiveStage(), first.isImprisoned(),
                first.captive.loyalty, first.clientCaptiveStage(),
                first.standingInCage())), false);
        return 1;
    }

    /** Injects a single test application into the player's active beacon queue, so the
     *  application UI can be tested in isolation. */
    private static int cmdDebugBeaconApply(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp = src.m_81375_();
        ServerLevel level = src.m_81372_();
        // The player's beacon position is looked up by UUID; without one the command fails with
        // result 0.
        BlockPos beaconPos = TerritoryData.get(level).beaconOf(sp.m_20148_());
        if (beaconPos == null) {
            src.m_81352_(Component.m_237113_("§c[AlviDor]§r You have no active beacon."));
            return 0;
        }
        // The applicant is created but never added to the level. Its state lives only in the nbt
        // stored on the application.
        HumanEntity mob = KenshiEntities.HUMAN.get().m_20615_(level);
        if (mob == null) {
            src.m_81352_(Component.m_237113_("§c[AlviDor]§r Failed to create test applicant."));
            return 0;
        }
        // Give the applicant a name so the application UI has something to render.
        MobTypes.name(mob, new java.util.Random(), null);
        String name = mob.m_7755_().getString();
        net.minecraft.nbt.CompoundTag nbt = new net.minecraft.nbt.CompoundTag();
        // nbt is filled from the mob and becomes the application's folded mob, so the application
        // carries the named applicant.
        mob.m_20223_(nbt);

        TerritoryData.Application app = new TerritoryData.Application();
        // Each run gets a random id, so repeated runs add separate applications until the queue
        // refuses.
        app.id = java.util.UUID.randomUUID();
        app.name = name;
        app.foldedMob = nbt;
        // appliedAt is the current level time.
        app.appliedAt = level.m_46467_();
        // addApplication returning false is reported as a full queue, with result 0.
        boolean added = TerritoryData.get(level).addApplication(sp.m_20148_(), app);
        if (added) {
            src.m_288197_(() -> Component.m_237113_(
                    "§6[AlviDor]§r Test application from §e" + name
                    + "§r added — open your beacon to review."), false);
            return 1;
        }
        src.m_81352_(Component.m_237113_("§c[AlviDor]§r Application queue is already full."));
        return 0;
    }

    /** Фиксирует радиус сим-вандера вручную, в обход автоматики. */
    private static int cmdSimRadius(CommandContext<CommandSourceStack> ctx) {
        int blocks = IntegerArgumentType.getInteger(ctx, "blocks");
        // The override stays in AiLodBudget until cmdSimRadiusClear passes null.
        com.alvidor.entity.lod.AiLodBudget.setSimRadiusOverride(blocks);
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "§6[AlviDor]§r Радиус сим-вандера зафиксирован: §e" + blocks
                        + "§r блоков (§cоверрайд, автоматика выключена§r — "
                        + "§e/kenshi debug simradius clear§r чтобы вернуть)."), false);
        return 1;
    }

    private static int cmdSimRadiusClear(CommandContext<CommandSourceStack> ctx) {
        // Passing null removes the override.
        com.alvidor.entity.lod.AiLodBudget.setSimRadiusOverride(null);
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "§6[AlviDor]§r Радиус сим-вандера: §aавтоматика§r (TPS/simulation-distance)."), false);
        return 1;
    }

    /** /kenshi debug goals on|off|report|list — AI goal profiling: start/stop the measurement,
     *  print the top of the report, or list the goals of the nearest mob. */
    private static int cmdGoalProfiler(CommandContext<CommandSourceStack> ctx) {
        // Lowercased with Locale.ROOT, so "ON" or "Report" still match the cases below.
        String what = StringArgumentType.getString(ctx, "what").toLowerCase(java.util.Locale.ROOT);
        switch (what) {
            case "on" -> {
                // The profiler is reset before it is enabled, so each measurement starts from
                // zero.
                GoalProfiler.reset();
                GoalProfiler.enabled = true;
                ctx.getSource().m_288197_(() -> Component.m_237113_(
                        "§6[AlviDor]§r замер целей ИИ §aвключён§r — походи, повоюй, "
                                + "потом §e/kenshi debug goals report"), false);
            }
            case "off" -> {
                // Disabling keeps the collected data, so report still works after off.
                GoalProfiler.enabled = false;
                ctx.getSource().m_288197_(() -> Component.m_237113_(
                        "§6[AlviDor]§r замер целей ИИ §7выключен"), false);
            }
            case "report" -> {
                // Prints the top 20 report lines and writes each of them to the log at warn level.
                for (String line : GoalProfiler.report(20)) {
                    ctx.getSource().m_288197_(() -> Component.m_237113_("§7" + line), false);
                    AlviDor.LOGGER.warn("[цели] {}", line);
                }
            }
            // Delegates to cmdGoalList and returns that method's own result.
            case "list" -> { return cmdGoalList(ctx); }
            default -> {
                ctx.getSource().m_81352_(Component.m_237113_(
                        "§6[AlviDor]§r ожидалось on, off, report или list"));
                return 0;
            }
        }
        return 1;
    }

    /** Dumps the AI state of the nearest living mod mob within 16 blocks: overmind, assignment,
     *  scene, role, body, client view, trader anchor, target picking, goal selectors and recent
     *  decisions. Mirrored to the log. */
    private static int cmdGoalList(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        Vec3 eye = src.m_81371_();
        // The box is 32 blocks wide and 16 tall around the source position, and the filter keeps
        // only live mobs. The nearest one after sorting is the only mob dumped.
        java.util.List<KenshiMobBase> near = src.m_81372_().m_6443_(KenshiMobBase.class,
                new AABB(eye.f_82479_ - 16, eye.f_82480_ - 8, eye.f_82481_ - 16,
                        eye.f_82479_ + 16, eye.f_82480_ + 8, eye.f_82481_ + 16),
                m -> m.m_6084_());
        if (near.isEmpty()) {
            src.m_81352_(Component.m_237113_("§cРядом (16 блоков) нет НПС мода."));
            return 0;
        }
        // Sorted by distance to the source position, nearest first.
        near.sort(java.util.Comparator.comparingDouble(m -> m.m_20238_(eye)));
        KenshiMobBase mob = near.get(0);
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "§6[AlviDor]§r цели §e" + mob.m_7755_().getString()
                        + "§r (" + mob.raceProfile().id() + ")"), false);
        // Overmind state, only when the overmind is enabled.
        ctx.getSource().m_288197_(() -> Component.m_237113_("§7надмозг: §f"
                + (com.alvidor.mob.overmind.BattleOvermind.ON
                        ? mob.overmind.describe(mob.m_9236_().m_46467_())
                        : "выключен (-Dalvidor.overmind=true)")), false);
        // Each section below is a separate chat line, so a describe call that fails stops the dump
        // partway through.
        ctx.getSource().m_288197_(() -> Component.m_237113_("§7назначение: §f"
                + mob.peace.describe(mob.m_9236_().m_46467_())), false);
        ctx.getSource().m_288197_(() -> Component.m_237113_("§7сцена: §f"
                + mob.placeScene.describe()), false);
        // Owner and squad are reduced to "есть" or "нет"; the UUIDs are not shown.
        ctx.getSource().m_288197_(() -> Component.m_237113_("§7роль: §f"
                + mob.brain().role() + "§7, хозяин: §f"
                + (mob.getOwnerUUID().isPresent() ? "есть" : "нет") + "§7, отряд: §f"
                + (mob.getSquadId().isPresent() ? "есть" : "нет") + "§7, фракция: §f"
                + mob.getFactionId()), false);
        // Body: feet y vs ground height, movement, pose, box, vehicle, AI flag, locomotion.
        net.minecraft.server.level.ServerLevel lvl = src.m_81372_();
        // Ground height uses MOTION_BLOCKING_NO_LEAVES at the mob's column and is printed next to
        // the feet y, so a mob floating above or sunk below the surface is visible from the two
        // numbers.
        int ground = lvl.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types
                .MOTION_BLOCKING_NO_LEAVES, mob.m_146903_(), mob.m_146907_());
        net.minecraft.world.phys.Vec3 vel = mob.m_20184_();
        // Locale.ROOT keeps decimal points in the numbers. The vehicle part prints "нет" when
        // there is none; otherwise it shows the vehicle's type, id, a removal marker and its
        // position.
        String body = String.format(java.util.Locale.ROOT,
                "тело: ноги %.2f, земля %d, на земле %s, место тикает %s, сон %s, скорость %.3f/%.3f/%.3f, поза %s, бокс %.1f×%.1f, сим-тело %s (группа %d), седок %s, noAI %s, ход: %s",
                mob.m_20186_(), ground, mob.m_20096_(), lvl.m_143340_(mob.m_20183_()),
                mob.bodyRest.armed(), vel.f_82479_, vel.f_82480_, vel.f_82481_, mob.m_20089_(),
                mob.m_20205_(), mob.m_20206_(), mob.isSimEphemeral(), mob.brain().patrolGroupId(),
                mob.m_20202_() == null ? "нет" : net.minecraft.world.entity.EntityType.m_20613_(
                        mob.m_20202_().m_6095_()) + " #" + mob.m_20202_().m_19879_()
                        + (mob.m_20202_().m_213877_() ? " УДАЛЁН" : "") + " у "
                        + mob.m_20202_().m_20183_().m_123344_(),
                mob.m_21525_(), mob.locomotion.describe());
        ctx.getSource().m_288197_(() -> Component.m_237113_("§7" + body), false);
        AlviDor.LOGGER.warn("[цели] {}", body);
        // How the client sees the same body; null when there is no client side.
        String seen = DistExecutor.unsafeCallWhenOn(Dist.CLIENT,
                () -> () -> ClientBodyProbe.describe(mob.m_19879_(),
                        mob.m_20202_() == null ? -1 : mob.m_20202_().m_19879_()));
        if (seen != null) {
            ctx.getSource().m_288197_(() -> Component.m_237113_("§7" + seen), false);
            AlviDor.LOGGER.warn("[цели] {}", seen);
        }
        // Trader anchor state, if the mob is a trader.
        String trader = com.alvidor.entity.npc.trader.TraderAnchor.describe(mob);
        if (trader != null) {
            ctx.getSource().m_288197_(() -> Component.m_237113_("§7" + trader), false);
            AlviDor.LOGGER.warn("[цели] {}", trader);
        }
        // What the target-picking goal currently sees.
        com.alvidor.mob.combat.TargetPickGoal pick =
                com.alvidor.mob.combat.TargetPickGoal.of(mob, mob.f_21346_);
        if (pick != null) {
            String probe = pick.probe();
            ctx.getSource().m_288197_(() -> Component.m_237113_("§7" + probe), false);
            AlviDor.LOGGER.warn("[цели] {}", probe);
        }
        dumpSelector(src, "goalSelector", mob.debugGoals());
        dumpSelector(src, "targetSelector", mob.debugTargetGoals());
        // Recent decisions, with entity ids resolved to names where possible.
        dumpSelector(src, "последние решения",
                mob.decisions.describe(mob.f_19797_, id -> {
                    net.minecraft.world.entity.Entity e = mob.m_9236_().m_6815_(id);
                    return e == null ? "#" + id : e.m_7755_().getString() + " #" + id;
                }));
        return 1;
    }

    /** /kenshi debug animfreeze <0..1> | -1 - freeze the walk-cycle phase on the client,
     *  or turn the freeze off with a negative value. */
    private static int cmdAnimFreeze(CommandContext<CommandSourceStack> ctx) {
        // The argument allows -1..1 and is narrowed to float. Any negative value switches the
        // freeze off.
        float phase = (float) DoubleArgumentType.getDouble(ctx, "phase");
        // On a dedicated server the client call is skipped, but the reply below is still sent as
        // if it had run.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> KenshiAnimEngine.freezePhase(phase));
        ctx.getSource().m_288197_(() -> Component.m_237113_(phase < 0
                ? "§6[AlviDor]§r анимации идут как обычно"
                : java.lang.String.format(java.util.Locale.ROOT,
                        "§6[AlviDor]§r шаг замер на §a%.2f§r цикла", phase)), false);
        return 1;
    }

    private static int cmdAiDebug(CommandContext<CommandSourceStack> ctx) {
        // Only "on", ignoring case, enables the flag; every other word, including a typo, turns
        // the swarm debug off.
        boolean on = "on".equalsIgnoreCase(StringArgumentType.getString(ctx, "state"));
        // KenshiMobBase.SWARM_DEBUG is a static field, so the change applies to every mob at once.
        KenshiMobBase.SWARM_DEBUG = on;
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "§6[AlviDor]§r swarm AI debug: " + (on ? "§aON" : "§cOFF")), false);
        return 1;
    }

    /** {@code /kenshi debug claimcity} — single-player cheat: takes over the beacon territory
     *  the player stands in. Transfers ownership, raises the player's claimed radius to the
     *  beacon's, moves the old owner's squads to the player and re-owns the old owner's mobs
     *  near the beacon. */
    private static int cmdDebugClaimCity(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        // The cheat gate is checked before the player check, so a non-player source under the
        // wrong conditions gets the single-player message.
        if (!KenshiCommandGate.allowsSingleplayerCheatsOnly(src)) {
            src.m_81352_(Component.m_237113_(
                    "§cТолько в одиночной игре с включёнными читами (никого больше на сервере быть не должно)."));
            return 0;
        }
        if (!(src.m_81373_() instanceof ServerPlayer player)) {
            src.m_81352_(Component.m_237113_("§cТолько для игрока."));
            return 0;
        }
        ServerLevel level = player.m_284548_();
        UUID self = player.m_20148_();
        int px = player.m_146903_(), pz = player.m_146907_();

        // The target is whoever owns a beacon territory at the player's column. The command fails
        // when there is none, or when the player already owns it.
        java.util.UUID target = Territories.beaconOwnerAt(level, px, pz);
        if (target == null) {
            src.m_81352_(Component.m_237113_("§cЗдесь нет ничьей маячной территории."));
            return 0;
        }
        if (target.equals(self)) {
            src.m_81352_(Component.m_237113_("§cЭта территория уже твоя."));
            return 0;
        }

        TerritoryData territory = TerritoryData.get(level);
        // The beacon, radius and city name are all read by the old owner's UUID before the
        // transfer, so they reflect the old owner's entries as they were.
        net.minecraft.core.BlockPos beacon = territory.beaconOf(target);
        int radius = Territories.beaconRadius(level, target);
        String cityName = territory.cityNameOf(target);

        // 1. Ownership transfer.
        territory.transferOwnership(target, self);
        // 2. The new owner's claimed radius is raised to the beacon's radius.
        int mineHeld = territory.claimedRadius(self);
        // The claim only grows: a held radius of 40 with a beacon radius of 64 becomes 64, while a
        // held 80 stays 80.
        if (radius > mineHeld) territory.setClaimedRadius(self, radius);
        // 3. Move the old owner's squads to the new owner.
        PlayerSquadData squadData = PlayerSquadData.get(level.m_7654_());
        // A copy is taken first because the list returned for the old owner is cleared next. The
        // copy keeps the squads that are still to be re-added.
        List<Squad> moving = new ArrayList<>(squadData.getSquads(target));
        int squadCount = moving.size();
        int memberCount = 0;
        // Work on the raw squad lists directly: clear the old owner's, add to the new one.
        squadData.getSquads(target).clear();
        for (Squad s : moving) {
            squadData.getSquads(self).add(s);
            // Re-own every loaded member mob.
            for (UUID memberId : s.getMembers()) {
                // memberCount counts every listed member, loaded or not. Only members found in the
                // level as KenshiMobBase get a new owner.
                memberCount++;
                if (level.m_8791_(memberId) instanceof KenshiMobBase mob) {
                    mob.setOwnerUUID(self);
                }
            }
        }
        // Called once after both squad lists have been changed.
        squadData.m_77762_();

        // 4. Mobs still owned by the old owner near the beacon go to the new owner too.
        int strays = 0;
        if (beacon != null) {
            // The beacon box grows by radius + 64 horizontally and 64 vertically; a radius of 100
            // reaches 164 blocks on each horizontal side.
            AABB box = new AABB(beacon).m_82377_(radius + 64, 64, radius + 64);
            for (KenshiMobBase m : level.m_6443_(KenshiMobBase.class, box,
                    cand -> target.equals(cand.getOwnerUUID().orElse(null)))) {
                m.setOwnerUUID(self);
                strays++;
            }
        }

        // 5. Sync squad data to the new owner and, if online, to the old one.
        SquadSyncHelper.syncToPlayer(player);
        // The old owner is synced only when the lookup finds them online; otherwise that step is
        // skipped.
        ServerPlayer oldOwner = level.m_7654_().m_6846_().m_11259_(target);
        if (oldOwner != null) SquadSyncHelper.syncToPlayer(oldOwner);

        // Without a city name, the label falls back to the first 8 characters of the old owner's
        // UUID string.
        String label = cityName != null ? cityName : target.toString().substring(0, 8);
        int famount = memberCount, strayCount = strays;
        src.m_288197_(() -> Component.m_237113_(String.format(
                "§6[AlviDor]§r Город §e%s§r теперь твой: §aмаяк+территория§r (радиус §e%d§r), "
                        + "§a%d§r отрядов (§e%d§r бойцов), §a%d§r бесхозных мобов подобрано заодно.",
                label, radius, squadCount, famount, strayCount)), true);
        return 1;
    }

    /** /kenshi debug work — the work queue of the nearest living player-owned mob within
     *  16 blocks, and whether the work graph drives it. */
    private static int cmdWork(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        Vec3 eye = src.m_81371_();
        // Same 16/8 box as the goal list, but the filter keeps only live mobs that have an owner.
        // The nearest of those is reported.
        List<KenshiMobBase> near = src.m_81372_().m_6443_(KenshiMobBase.class,
                new AABB(eye.f_82479_ - 16, eye.f_82480_ - 8, eye.f_82481_ - 16,
                        eye.f_82479_ + 16, eye.f_82480_ + 8, eye.f_82481_ + 16),
                m -> m.m_6084_() && m.getOwnerUUID().isPresent());
        if (near.isEmpty()) {
            src.m_81352_(Component.m_237113_("§cРядом (16 блоков) нет бойцов игрока."));
            return 0;
        }
        near.sort(java.util.Comparator.comparingDouble(m -> m.m_20238_(eye)));
        KenshiMobBase mob = near.get(0);
        ServerLevel level = src.m_81372_();
        // The driven flag and the city-worker flag are both evaluated for the chosen mob in the
        // source's level.
        boolean driven = com.alvidor.work.WorkDispatch.isDriven(mob, level);
        src.m_288197_(() -> Component.m_237113_("§6[AlviDor]§r работа §e"
                + mob.m_7755_().getString() + "§r: городской работник="
                + SquadAiConfig.isCityWorker(mob, level) + ", граф управляет=" + driven), false);
        // The work queue, followed by the goals currently running.
        List<String> lines = new ArrayList<>(mob.work.describe(level.m_46467_()));
        for (String g : mob.debugGoals()) {
            if (g.endsWith("←ИДЁТ")) lines.add("идёт: " + g);
        }
        dumpSelector(src, "очередь работ", lines);
        return 1;
    }

    /** Prints a titled list of lines to the source and mirrors it to the log. */
    private static void dumpSelector(CommandSourceStack src, String title,
                                     java.util.List<String> lines) {
        // The header shows the title and the line count. The same count goes to the log along with
        // the source's display text, so log entries from different sources can be told apart.
        src.m_288197_(() -> Component.m_237113_("§8── §7" + title + " §8(" + lines.size()
                + ") ──"), false);
        AlviDor.LOGGER.warn("[цели] {} {}: {} шт.", title, src.m_81368_(), lines.size());
        // Each line is sent to chat with grey colouring and logged at warn level, in list order.
        for (String line : lines) {
            src.m_288197_(() -> Component.m_237113_("§7" + line), false);
            AlviDor.LOGGER.warn("[цели]   {}", line);
        }
    }
}
