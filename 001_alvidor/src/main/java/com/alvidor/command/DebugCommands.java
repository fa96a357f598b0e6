/*
 * Builds the operator-only debug branch of the mod's command tree and implements each branch as a
 * static handler that reads Brigadier arguments, changes the world or shared static flags, and
 * reports back in chat. node() first attaches the sub-literals returned by four sibling command
 * classes, then the inline branches, and finally passes the same builder to further registrar
 * classes that add their own children. Many handlers follow one pattern: build a box around the
 * caller's position, collect KenshiMobBase entities inside it, apply an action to each, and report
 * the count. Client-only toggles go through DistExecutor, so on a dedicated server they change
 * nothing and only the chat reply is sent. A handler returns 0 only after sending an error
 * message.
 */
package com.alvidor.command;

import com.alvidor.AlviDor;
import com.alvidor.client.anim.AnimPose;
import com.alvidor.client.anim.KenshiAnimEngine;
import com.alvidor.client.event.StealthVisionRenderer;
import com.alvidor.client.render.mist.MistRenderer;
import com.alvidor.combat.swing.SwingDebug;
import com.alvidor.diag.GoalProfiler;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.KenshiTeamRegistry;
import com.alvidor.entity.ai.AmbientFlavorGoal;
import com.alvidor.entity.lod.AiLodBudget;
import com.alvidor.entity.npc.recruit.UniqueRecruitData;
import com.alvidor.entity.npc.recruit.UniqueRecruitSpec;
import com.alvidor.entity.npc.recruit.UniqueRecruits;
import com.alvidor.entity.siege.SiegeDirector;
import com.alvidor.item.WeaponQuality;
import com.alvidor.squad.SquadAiConfig;
import com.alvidor.squad.network.SquadSyncHelper;
import com.alvidor.territory.Territories;
import com.alvidor.work.WorkDispatch;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

/**
 * The {@code /kenshi debug} command tree. Requires permission level 4 and
 * {@link KenshiCommandGate}; further sub-commands are registered by the
 * other Debug* command classes.
 */
final class DebugCommands {

    /**
     * Holds only static members and node() is the entry point, so there is nothing to instantiate.
     */
    private DebugCommands() {}

    /** Tab-complete the AI-gesture names for {@code /kenshi debug gesture}. */
    private static final SuggestionProvider<CommandSourceStack> GESTURE_SUGGESTIONS = (ctx, builder) -> {
        // Draws on the same kindNames() list that cmdDebugGesture checks the typed name against,
        // so the suggestions and the accepted names come from one source.
        for (String n : AmbientFlavorGoal.kindNames()) builder.suggest(n);
        return builder.buildFuture();
    };

    /** Assembles the full {@code debug} literal with all dev sub-commands attached. */
    static LiteralArgumentBuilder<CommandSourceStack> node() {
        // Children are attached to this single builder in call order. The permission predicate set
        // by the later .requires call belongs to the builder itself, so it guards the branches
        // attached before it as well as those after it.
        LiteralArgumentBuilder<CommandSourceStack> debug = Commands.m_82127_("debug")
                .then(DebugEmblemCommand.node())
                .then(DebugCloakCommand.node())
                .then(DebugHaloCommand.node())
                .then(DebugWorldStateCommand.node())
                // Client-side toggle for the overlay of NPC visibility
                // areas on the ground.
                .then(Commands.m_82127_("vision")
                        .executes(ctx -> {
                            // unsafeCallWhenOn runs the toggle only on the client and yields null
                            // elsewhere. Comparing through Boolean.TRUE.equals turns that null
                            // into false, so on a dedicated server the reply always reads as
                            // switched off even though nothing was toggled.
                            boolean on = Boolean.TRUE.equals(DistExecutor.unsafeCallWhenOn(Dist.CLIENT,
                                    () -> StealthVisionRenderer::toggle));
                            ctx.getSource().m_288197_(() -> Component.m_237113_(
                                    "§6[AlviDor]§r области видимости НПС на земле: "
                                            + (on ? "§aвкл" : "§7выкл")), false);
                            return 1;
                        }))
                // Client-side mist renderer stage; see describe() for what
                // each stage draws.
                .then(Commands.m_82127_("mist")
                        .then(Commands.m_82129_("stage", StringArgumentType.word())
                                .suggests((ctx, builder) -> {
                                    // Suggestions are the enum constant names lowercased with the
                                    // root locale. cmdMistStage uppercases the typed word the same
                                    // way before valueOf, so the suggested "bodies" resolves to
                                    // BODIES.
                                    for (MistRenderer.Stage st : MistRenderer.Stage.values()) {
                                        builder.suggest(st.name().toLowerCase(Locale.ROOT));
                                    }
                                    return builder.buildFuture();
                                })
                                .executes(DebugCommands::cmdMistStage)))
                // Goal profiler: on, off, report (top 20 to chat + server
                // log), list (goals of the nearest mod NPC).
                .then(Commands.m_82127_("goals")
                        .then(Commands.m_82129_("what", StringArgumentType.word())
                                .suggests((c, b) -> {
                                    // These four words are only suggestions. Any other word still
                                    // reaches cmdGoalProfiler, which rejects it in its default
                                    // branch.
                                    b.suggest("on"); b.suggest("off");
                                    b.suggest("report"); b.suggest("list");
                                    return b.buildFuture();
                                })
                                .executes(DebugCommands::cmdGoalProfiler)))
                // Work queue of the nearest owned NPC, dumped to chat AND
                // the server log.
                .then(Commands.m_82127_("work")
                        .executes(DebugCommands::cmdWork))
                // Client-side toggle for the correction to the rig's
                // rotation pivot (AnimPose.alignToRig).
                .then(Commands.m_82127_("animpivot")
                        .then(Commands.m_82129_("state", StringArgumentType.word())
                                .suggests(KenshiCommand.ON_OFF_SUGGESTIONS)
                                .executes(ctx -> {
                                    // Only a case-insensitive "on" enables the correction. Every
                                    // other word, for example "yes" or a typo, switches it off
                                    // instead of being rejected.
                                    boolean on = "on".equalsIgnoreCase(
                                            StringArgumentType.getString(ctx, "state"));
                                    // The assignment runs only on the client side. On a dedicated
                                    // server the flag is untouched, but the confirmation below is
                                    // still sent.
                                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                                            () -> () -> AnimPose.alignToRig = on);
                                    ctx.getSource().m_288197_(() -> Component.m_237113_(
                                            "§6[AlviDor]§r поправка на точку вращения рига: "
                                                    + (on ? "§aвкл" : "§7выкл")), false);
                                    return 1;
                                })))
                // Step-freeze: hold the walk cycle at the given phase
                // (negative = live animation).
                .then(Commands.m_82127_("animfreeze")
                        .then(Commands.m_82129_("phase", DoubleArgumentType.doubleArg(-1.0, 1.0))
                                .executes(DebugCommands::cmdAnimFreeze)))
                // Applies to the whole tree: permission level 4 plus the
                // command gate.
                .requires(src -> src.m_6761_(4) && KenshiCommandGate.allows(src))
                .then(Commands.m_82127_("amputation")
                        .then(Commands.m_82129_("state", StringArgumentType.word())
                                .suggests(KenshiCommand.ON_OFF_SUGGESTIONS)
                                .executes(DebugCommands::cmdDebugAmputation)))
                .then(Commands.m_82127_("limbs")
                        .executes(DebugCommands::cmdDebugLimbs))
                .then(Commands.m_82127_("teams")
                        .executes(DebugCommands::cmdDebugTeams))
                .then(Commands.m_82127_("limbo")
                        .executes(DebugCommands::cmdDebugLimbo))
                .then(Commands.m_82127_("intro")
                        .executes(DebugCommands::cmdDebugIntro))
                // Swarm-AI debug flag. Usage:
                //   /kenshi debug aidbg on|off
                .then(Commands.m_82127_("aidbg")
                        .then(Commands.m_82129_("state", StringArgumentType.word())
                                .suggests(KenshiCommand.ON_OFF_SUGGESTIONS)
                                .executes(DebugCommands::cmdAiDebug)))
                .then(Commands.m_82127_("quality")
                        .then(Commands.m_82129_("value", IntegerArgumentType.integer(-40, 60))
                                .executes(DebugCommands::cmdDebugQuality)))
                // Hunger tools. Bare `hunger` prints the nearest NPC's
                // hunger value + hungry flag; `hunger <radius>` drops it
                // to 0 for every NPC in radius; `hunger <radius> <amount>`
                // adjusts it by amount.
                .then(Commands.m_82127_("hunger")
                        .executes(DebugCommands::cmdDebugHungerCheck)
                        .then(Commands.m_82129_("radius",
                                        IntegerArgumentType.integer(1, 128))
                                .executes(DebugCommands::cmdDebugHungerLower)
                                .then(Commands.m_82129_("amount",
                                                IntegerArgumentType.integer(-100, 100))
                                        .executes(DebugCommands::cmdDebugHungerAdjust))))
                // Captivity test bench. `captive spawn` builds a locked
                // cage in front of the player with a prisoner inside.
                // The integer form force-sets the captive stage (0..3)
                // of imprisoned mobs nearby.
                .then(Commands.m_82127_("captive")
                        .then(Commands.m_82127_("spawn")
                                .executes(DebugCommands::cmdDebugCaptiveSpawn))
                        .then(Commands.m_82129_("stage",
                                        IntegerArgumentType.integer(0, 3))
                                .executes(DebugCommands::cmdDebugCaptive)))
                // Add a test applicant to the player's own beacon
                // application queue.
                .then(Commands.m_82127_("beacon")
                        .then(Commands.m_82127_("apply")
                                .executes(DebugCommands::cmdDebugBeaconApply)))
                // Push an active siege in this dimension straight into
                // the assault.
                .then(Commands.m_82127_("assault")
                        .executes(DebugCommands::cmdForceAssault))
                .then(Commands.m_82127_("sit")
                        .then(Commands.m_82129_("radius",
                                        IntegerArgumentType.integer(1, 128))
                                .executes(DebugCommands::cmdDebugSit))
                        .then(Commands.m_82127_("me")
                                .executes(DebugCommands::cmdDebugSitMe)))
                // Forces the named ambient gesture on every mod NPC
                // within radius.
                .then(Commands.m_82127_("gesture")
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .suggests(GESTURE_SUGGESTIONS)
                                .then(Commands.m_82129_("radius",
                                                IntegerArgumentType.integer(1, 128))
                                        .executes(DebugCommands::cmdDebugGesture))))
                // Plays the IdleVariants scene with the given index on
                // every mod NPC within radius.
                .then(Commands.m_82127_("idlescene")
                        .then(Commands.m_82129_("index",
                                        IntegerArgumentType.integer(0, 15))
                                .then(Commands.m_82129_("radius",
                                                IntegerArgumentType.integer(1, 128))
                                        .executes(DebugCommands::cmdIdleScene))))
                // Toggles the swing debug overlay for the calling player.
                .then(Commands.m_82127_("swing")
                        .executes(DebugCommands::cmdSwingDebug))
                // Sets the chance (percent) to continue a combo on every
                // KenshiMobBase within radius.
                .then(Commands.m_82127_("combochance")
                        .then(Commands.m_82129_("percent",
                                        IntegerArgumentType.integer(0, 100))
                                .then(Commands.m_82129_("radius",
                                                IntegerArgumentType.integer(1, 128))
                                        .executes(DebugCommands::cmdComboChance))))
                // AI-LOD sim-radius override in blocks. `simradius clear`
                // restores the automatic rule.
                .then(Commands.m_82127_("simradius")
                        .then(Commands.m_82127_("clear")
                                .executes(DebugCommands::cmdSimRadiusClear))
                        .then(Commands.m_82129_("blocks",
                                        IntegerArgumentType.integer(1, 2000))
                                .executes(DebugCommands::cmdSimRadius)))
                // Weather tests: spawn a dust storm or gas cloud at the
                // player, start rain, or apply an acid-water hit.
                .then(Commands.m_82127_("weather")
                        .then(Commands.m_82127_("duststorm")
                                .executes(DebugCommands::cmdDebugDustStorm))
                        .then(Commands.m_82127_("gascloud")
                                .executes(DebugCommands::cmdDebugGasCloud))
                        // Starts server-wide rain for 12000 ticks.
                        .then(Commands.m_82127_("acidrain")
                                .executes(DebugCommands::cmdDebugAcidRain))
                        .then(Commands.m_82127_("acidwater")
                                .executes(DebugCommands::cmdDebugAcidWater)))
                // Where each unique recruit's home city landed on this
                // seed, its distance from you and its hired status.
                .then(Commands.m_82127_("uniquerecruits")
                        .executes(DebugCommands::cmdDebugUniqueRecruits))
                // city-claim cheat: hands the beacon territory under the
                // caller over to the caller.
                .then(Commands.m_82127_("claimcity")
                        .executes(DebugCommands::cmdDebugClaimCity));
        // These registrars receive the builder after the inline chain is complete and add further
        // children to it. Because the .requires predicate sits on this node, their branches are
        // covered by it too.
        DebugCityInfoCommand.register(debug);
        DebugParityCommand.register(debug);
        DebugBattleCommands.register(debug);
        DebugCityCommands.register(debug);
        DebugPlayerCommands.register(debug);
        DebugRaidCommands.register(debug);
        DebugCleanupCommands.register(debug);
        return debug;
    }

    /**
     * Toggles the per-player swing overlay. SwingDebug.toggle returns the new state, and only the
     * switched-on reply prints the colour legend explaining what the overlay draws.
     */
    private static int cmdSwingDebug(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        // The overlay is tied to a ServerPlayer, so console and command-block sources are refused
        // with 0.
        if (!(src.m_81373_() instanceof net.minecraft.server.level.ServerPlayer sp)) {
            src.m_81352_(Component.m_237113_("§cТолько для игрока."));
            return 0;
        }
        boolean on = SwingDebug.toggle(sp);
        if (!on) {
            src.m_288197_(() -> Component.m_237113_("§7Отладка ударов §cвыключена§7."), false);
            return 1;
        }
        // Each legend entry is sent as its own feedback call so that every colour explanation
        // appears on a separate chat line.
        src.m_288197_(() -> Component.m_237113_("§7Отладка ударов §aвключена§7 (радиус 48 блоков):"), false);
        src.m_288197_(() -> Component.m_237113_("  §f— белым§7 дуга клинка, по ней и считается попадание"), false);
        src.m_288197_(() -> Component.m_237113_("  §b— голубым§7 луч прицела: он выбирает сторону"), false);
        src.m_288197_(() -> Component.m_237113_("  §c— красным§7 засчитанный удар"), false);
        src.m_288197_(() -> Component.m_237113_("  §e— жёлтым§7 задет, но чужая сторона — пропущен"), false);
        src.m_288197_(() -> Component.m_237113_("  §8— серым§7 задет, но линия перекрыта"), false);
        src.m_288197_(() -> Component.m_237113_("§7В чат по итогу каждого замаха: приём, сторона, сколько задето."), false);
        return 1;
    }

    /**
     * Creates a dust storm entity at the player's exact coordinates and adds it to the source's
     * level. The reply describes what the storm applies while the player is inside its radius.
     */
    private static int cmdDebugDustStorm(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        if (!(src.m_81373_() instanceof net.minecraft.server.level.ServerPlayer player)) {
            src.m_81352_(Component.m_237113_("§cТолько для игрока."));
            return 0;
        }
        net.minecraft.server.level.ServerLevel level = src.m_81372_();
        com.alvidor.entity.DustStormEntity storm =
                com.alvidor.entity.DustStormEntity.spawn(
                        level, player.m_20185_(), player.m_20186_(), player.m_20189_());
        level.m_7967_(storm);
        src.m_288197_(() -> Component.m_237113_(
                "§6[AlviDor]§r Пыльная буря заспавнена на позиции игрока "
                + "(виньетка + -10 MA пока внутри радиуса)."), false);
        return 1;
    }

    /**
     * Same steps as the dust storm: the cloud is created at the player's coordinates and then
     * added to the source's level.
     */
    private static int cmdDebugGasCloud(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        if (!(src.m_81373_() instanceof net.minecraft.server.level.ServerPlayer player)) {
            src.m_81352_(Component.m_237113_("§cТолько для игрока."));
            return 0;
        }
        net.minecraft.server.level.ServerLevel level = src.m_81372_();
        com.alvidor.entity.GasCloudEntity cloud =
                com.alvidor.entity.GasCloudEntity.spawn(
                        level, player.m_20185_(), player.m_20186_(), player.m_20189_());
        level.m_7967_(cloud);
        src.m_288197_(() -> Component.m_237113_(
                "§6[AlviDor]§r Газовое облако заспавнено на позиции игрока "
                + "— блуждает, дамажит всё живое в радиусе каждую секунду."), false);
        return 1;
    }

    /**
     * Starts rain on the source's level. Whether the rain does damage depends on biome and open
     * sky, as the reply lists; the command itself only changes the weather.
     */
    private static int cmdDebugAcidRain(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        if (!(src.m_81373_() instanceof net.minecraft.server.level.ServerPlayer player)) {
            src.m_81352_(Component.m_237113_("§cТолько для игрока."));
            return 0;
        }
        net.minecraft.server.level.ServerLevel level = src.m_81372_();
        level.m_8606_(0, 12000, true, false);
        src.m_288197_(() -> Component.m_237113_(
                "§6[AlviDor]§r Дождь запущен на сервере — если стоишь в "
                + "Deadlands/Howler Maze/Burning Forest под открытым небом, кислотный "
                + "дождь дамажит каждую секунду."), false);
        return 1;
    }

    /**
     * Player-only because the damage call needs a ServerPlayer as its target.
     */
    private static int cmdDebugAcidWater(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        if (!(src.m_81373_() instanceof net.minecraft.server.level.ServerPlayer player)) {
            src.m_81352_(Component.m_237113_("§cТолько для игрока."));
            return 0;
        }
        // Direct blunt hit to every limb, wherever the player stands.
        com.alvidor.combat.EnvironmentalDamage.bluntAllLimbs(player, 2.0f);
        src.m_288197_(() -> Component.m_237113_(
                "§6[AlviDor]§r Кислотная вода: 2 тупого урона по всем "
                + "органическим конечностям (тест)."), false);
        return 1;
    }

    /**
     * Recomputes where each unique recruit's home city lands. It rebuilds the terrain density
     * function from the active biome source's seed offset and island scale, asks CitySites for the
     * named cities of this level's seed, then picks one candidate city for each recruit not yet
     * hired and looks that city up by name. It finishes with found, missing and hired counts plus
     * the total number of named cities.
     */
    private static int cmdDebugUniqueRecruits(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        if (!(src.m_81373_() instanceof net.minecraft.server.level.ServerPlayer player)) {
            src.m_81352_(Component.m_237113_("§cТолько для игрока."));
            return 0;
        }
        net.minecraft.server.level.ServerLevel level = src.m_81372_();
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        // The active biome source instance is needed to rebuild the terrain function. Until it is
        // available the city layout cannot be recomputed, so the command fails with 0.
        if (bs == null) {
            src.m_81352_(Component.m_237113_("§cKenshiBiomeSource ещё не готов — попробуй чуть позже."));
            return 0;
        }
        long seed = level.m_7328_();
        com.alvidor.worldgen.KenshiTerrainDensityFunction tdf =
                new com.alvidor.worldgen.KenshiTerrainDensityFunction(
                        bs.getSeedOffset(), bs.getIslandScale());
        java.util.List<com.alvidor.worldgen.city.CitySites.City> named =
                com.alvidor.worldgen.city.CitySites.named(seed, tdf);

        UniqueRecruitData data = UniqueRecruitData.get(level);
        int found = 0, missing = 0, hired = 0;
        for (UniqueRecruitSpec spec : UniqueRecruits.ALL) {
            // Hired recruits are listed and skipped before the city lookup, so they count only
            // toward the hired total.
            if (data.isHired(spec.id())) {
                hired++;
                src.m_288197_(() -> Component.m_237113_(
                        "§7" + spec.id() + ": нанят (не спавнится)"), false);
                continue;
            }
            String[] cands = spec.cityCandidates();
            // The candidate is chosen from the id's String hash, which is fixed for a given id, so
            // the same recruit always maps to the same city. floorMod keeps the index non-negative
            // for negative hashes: a hash of -7 with 3 candidates gives index 2, whereas -7 % 3
            // would give -1 and throw.
            String pick = cands[Math.floorMod(spec.id().hashCode(), cands.length)];
            com.alvidor.worldgen.city.CitySites.City home = null;
            // Exact-name linear search. If the chosen candidate was not generated on this seed,
            // home stays null and the recruit is reported missing, even when another of its
            // candidates exists.
            for (com.alvidor.worldgen.city.CitySites.City c : named) {
                if (c.name().equals(pick)) { home = c; break; }
            }
            if (home != null) {
                found++;
                // home is reassigned inside the loop, so it is copied into an effectively final
                // local for the chat lambda.
                com.alvidor.worldgen.city.CitySites.City h = home;
                UUID live = data.liveInstance(spec.id());
                // A recorded live instance counts as alive only if an entity with that UUID is
                // found in this level. A stale id therefore reads as not yet spawned.
                boolean alive = live != null && level.m_8791_(live) != null;
                // Horizontal distance only, with Y ignored. For example, a city centre at (100, 0)
                // and a player at (40, 80) give sqrt(60² + 80²) = 100 blocks.
                double dist = Math.sqrt(
                        Math.pow(h.cx() - player.m_20185_(), 2)
                      + Math.pow(h.cz() - player.m_20189_(), 2));
                src.m_288197_(() -> Component.m_237113_(
                        String.format("§a%s§r → %s @ (%d, %d), %.0f блоков от тебя %s",
                                spec.id(), h.name(), h.cx(), h.cz(), dist,
                                alive ? "§a[жив в мире]" : "§7[ещё не заспавнен]")), false);
            } else {
                missing++;
                src.m_288197_(() -> Component.m_237113_(
                        "§c" + spec.id() + ": город \"" + pick
                      + "\" НЕ сгенерировался на этом сиде (кандидаты: "
                      + String.join(", ", cands) + ")"), false);
            }
        }
        // Copies of the counters, because the lambda below may capture only effectively final
        // locals.
        int foundTotal = found, missingTotal = missing, hiredTotal = hired;
        src.m_288197_(() -> Component.m_237113_(String.format(
                "§6[AlviDor]§r Итого: %d городов найдено, %d не сгенерировалось на "
                + "этом сиде, %d уже нанято. Всего именных городов на карте: %d.",
                foundTotal, missingTotal, hiredTotal, named.size())), false);
        return 1;
    }

    /**
     * Needs no player, because the source's level and position are enough. SiegeDirector gets the
     * block containing the source position and returns the city name, or null when no active siege
     * exists in this dimension, which fails the command.
     */
    private static int cmdForceAssault(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        net.minecraft.server.level.ServerLevel level = src.m_81372_();
        net.minecraft.core.BlockPos at = net.minecraft.core.BlockPos.m_274446_(src.m_81371_());
        String city = SiegeDirector.debugForceAssault(level, at);
        if (city == null) {
            src.m_81352_(Component.m_237113_("§cАктивных осад в этом измерении нет."));
            return 0;
        }
        src.m_288197_(() -> Component.m_237113_(
                "§6[Осада]§r " + city + " — форс-штурм: армия идёт на приступ."), false);
        return 1;
    }

    /**
     * Adds a ForceSitGoal at priority 2 to every KenshiMobBase in a cube of side 2×radius centred
     * on the caller, since the predicate accepts every entity of that class. For example, radius 8
     * at (0, 64, 0) covers (-8, 56, -8) to (8, 72, 8).
     */
    private static int cmdDebugSit(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        int radius = IntegerArgumentType.getInteger(ctx, "radius");
        net.minecraft.world.phys.Vec3 pos = src.m_81371_();
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
                pos.f_82479_ - radius, pos.f_82480_ - radius, pos.f_82481_ - radius,
                pos.f_82479_ + radius, pos.f_82480_ + radius, pos.f_82481_ + radius);
        List<com.alvidor.entity.KenshiMobBase> mobs = src.m_81372_().m_6443_(
                com.alvidor.entity.KenshiMobBase.class, box, m -> true);
        for (com.alvidor.entity.KenshiMobBase m : mobs) {
            // 600 ticks = 30s.
            m.addExternalGoal(2, new com.alvidor.entity.ai.ForceSitGoal(m, 600));
        }
        int count = mobs.size();
        src.m_288197_(() -> Component.m_237113_(
                "§6[AlviDor]§r §e" + count + "§r mobs within " + radius
                        + " blocks forced to sit for 30s."), false);
        return 1;
    }

    /**
     * The node allows indices 0..15, but IdleVariants may hold fewer scenes, so the index is
     * checked against count() here. With 10 scenes, index 12 is refused with 0 before any mob is
     * touched.
     */
    private static int cmdIdleScene(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        int index = IntegerArgumentType.getInteger(ctx, "index");
        int radius = IntegerArgumentType.getInteger(ctx, "radius");
        if (index >= com.alvidor.client.anim.IdleVariants.count()) {
            src.m_81352_(Component.m_237113_(
                    "§cСценки №" + index + " нет. Всего: "
                    + com.alvidor.client.anim.IdleVariants.count()));
            return 0;
        }
        net.minecraft.world.phys.Vec3 pos = src.m_81371_();
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
                pos.f_82479_ - radius, pos.f_82480_ - radius, pos.f_82481_ - radius,
                pos.f_82479_ + radius, pos.f_82480_ + radius, pos.f_82481_ + radius);
        List<com.alvidor.entity.KenshiMobBase> mobs = src.m_81372_().m_6443_(
                com.alvidor.entity.KenshiMobBase.class, box, m -> true);
        for (com.alvidor.entity.KenshiMobBase m : mobs) {
            // Each mob gets its own IdleSceneGoal instance at priority 2, the same priority the
            // sit and gesture debug goals use.
            m.addExternalGoal(2, new com.alvidor.entity.ai.IdleSceneGoal(m, index));
        }
        int count = mobs.size();
        src.m_288197_(() -> Component.m_237113_(
                "§6[AlviDor]§r Сценка §e" + index + "§r запущена у §e" + count
                        + "§r НПС в радиусе " + radius), false);
        return 1;
    }

    /**
     * Uses the same cube search as the sit command, but the percent is written directly with
     * setComboChance rather than being queued as a goal.
     */
    private static int cmdComboChance(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        int percent = IntegerArgumentType.getInteger(ctx, "percent");
        int radius = IntegerArgumentType.getInteger(ctx, "radius");
        net.minecraft.world.phys.Vec3 pos = src.m_81371_();
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
                pos.f_82479_ - radius, pos.f_82480_ - radius, pos.f_82481_ - radius,
                pos.f_82479_ + radius, pos.f_82480_ + radius, pos.f_82481_ + radius);
        List<com.alvidor.entity.KenshiMobBase> mobs = src.m_81372_().m_6443_(
                com.alvidor.entity.KenshiMobBase.class, box, m -> true);
        for (com.alvidor.entity.KenshiMobBase m : mobs) {
            m.setComboChance(percent);
        }
        int count = mobs.size();
        src.m_288197_(() -> Component.m_237113_(
                "§6[AlviDor]§r Шанс продолжить комбо = §e" + percent + "%§r"
                        + " у §e" + count + "§r НПС в радиусе " + radius), false);
        return 1;
    }

    /**
     * Rejects an unknown name before touching any mob and lists the valid names. For each mob in
     * the cube, a fresh AmbientFlavorGoal is built, forced to the named kind and added at priority
     * 2.
     */
    private static int cmdDebugGesture(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        // The name is lowered before the membership test against kindNames(), so mixed-case input
        // is treated like its lowercase form.
        String name = StringArgumentType.getString(ctx, "name").toLowerCase();
        int radius = IntegerArgumentType.getInteger(ctx, "radius");
        if (!com.alvidor.entity.ai.AmbientFlavorGoal.kindNames().contains(name)) {
            src.m_81352_(Component.m_237113_(
                    "§cUnknown gesture '" + name + "'. Try: "
                            + String.join(", ", com.alvidor.entity.ai.AmbientFlavorGoal.kindNames())));
            return 0;
        }
        net.minecraft.world.phys.Vec3 pos = src.m_81371_();
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
                pos.f_82479_ - radius, pos.f_82480_ - radius, pos.f_82481_ - radius,
                pos.f_82479_ + radius, pos.f_82480_ + radius, pos.f_82481_ + radius);
        List<com.alvidor.entity.KenshiMobBase> mobs = src.m_81372_().m_6443_(
                com.alvidor.entity.KenshiMobBase.class, box, m -> true);
        for (com.alvidor.entity.KenshiMobBase m : mobs) {
            com.alvidor.entity.ai.AmbientFlavorGoal forced =
                    new com.alvidor.entity.ai.AmbientFlavorGoal(m);
            forced.forceKind(name);
            m.addExternalGoal(2, forced);
        }
        int count = mobs.size();
        src.m_288197_(() -> Component.m_237113_(
                "§6[AlviDor]§r Forced §e" + name + "§r on §e" + count
                        + "§r mobs within " + radius + " blocks."), false);
        return 1;
    }

    /**
     * Flips the caller's sit flag, which PlayerSitDebug keys by the player's UUID; toggle returns
     * the new state. The player lookup throws for a non-player source, and the throws clause
     * passes that to Brigadier as a command error.
     */
    private static int cmdDebugSitMe(CommandContext<CommandSourceStack> ctx)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        net.minecraft.server.level.ServerPlayer player =
                ctx.getSource().m_81375_();
        boolean nowSitting = PlayerSitDebug.toggle(player.m_20148_());
        // Toggle off -> force the player back to standing.
        if (!nowSitting) {
            player.m_20124_(net.minecraft.world.entity.Pose.STANDING);
        }
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "§6[AlviDor]§r You are now "
                        + (nowSitting ? "§esitting" : "§estanding") + "§r."), false);
        return 1;
    }

    /**
     * Sets the static FORCE_AMPUTATION flag on LimbDamageHandler, a single global switch rather
     * than per-player state. Unlike animpivot and aidbg, any word other than on or off is rejected
     * with a usage message and 0.
     */
    private static int cmdDebugAmputation(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        String state = StringArgumentType.getString(ctx, "state").toLowerCase();
        if (state.equals("on")) {
            com.alvidor.combat.limb.LimbDamageHandler.FORCE_AMPUTATION = true;
            src.m_288197_(() -> Component.m_237113_(
                    "§6[AlviDor]§r §cAmputation debug ON§r — every hit amputates a random limb."), false);
            return 1;
        }
        if (state.equals("off")) {
            com.alvidor.combat.limb.LimbDamageHandler.FORCE_AMPUTATION = false;
            src.m_288197_(() -> Component.m_237113_(
                    "§6[AlviDor]§r §aAmputation debug OFF§r — normal mode."), false);
            return 1;
        }
        src.m_81352_(Component.m_237113_("§c[AlviDor]§r Usage: on | off"));
        return 0;
    }


    /**
     * Finds the KenshiMobBase nearest the caller in a box 20 wide, 10 tall and 20 deep. It then
     * prints that mob's blood, knock-out and death state, followed by one line per LimbType. An
     * empty box is reported but still returns 1.
     */
    private static int cmdDebugLimbs(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        net.minecraft.world.phys.Vec3 pos = src.m_81371_();
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
                pos.f_82479_ - 10, pos.f_82480_ - 5, pos.f_82481_ - 10,
                pos.f_82479_ + 10, pos.f_82480_ + 5, pos.f_82481_ + 10);
        List<com.alvidor.entity.KenshiMobBase> mobs = src.m_81372_().m_6443_(
                com.alvidor.entity.KenshiMobBase.class, box, m -> true);
        if (mobs.isEmpty()) {
            src.m_288197_(() -> Component.m_237113_(
                    "§e[AlviDor]§r No Kenshi mobs within 10 blocks."), false);
            return 1;
        }
        // Find nearest.
        mobs.sort((a, b) -> Double.compare(a.m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_),
                b.m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_)));
        // After the ascending sort by squared distance, index 0 is the closest mob. Ties keep
        // their query order because List.sort is stable.
        com.alvidor.entity.KenshiMobBase target = mobs.get(0);
        com.alvidor.combat.limb.LimbHealthData limbs = target.getLimbs();
        src.m_288197_(() -> Component.m_237113_(String.format(
                "§6[AlviDor]§r §e%s§r limb state:", target.m_7755_().getString())), false);
        // isKnockedOut is evaluated with the mob's TOUGHNESS skill level, so the KO flag shown is
        // computed for this particular mob.
        src.m_288197_(() -> Component.m_237113_(String.format(
                "  Blood: §c%.1f§r/%.1f  KO=%b  Dead=%b",
                limbs.getBlood(), limbs.getMaxBlood(),
                limbs.isKnockedOut(target.getSkillLevel(com.alvidor.skills.KenshiSkill.TOUGHNESS)),
                limbs.isDead())), false);
        for (com.alvidor.combat.limb.LimbType lt : com.alvidor.combat.limb.LimbType.values()) {
            float hp = limbs.getHp(lt);
            // Colour bands for limb HP: above 0 is green, above -100 up to 0 is yellow, and -100
            // or below is red. For example, 12.5 shows green, -40 yellow and -100 red.
            String color = hp > 0 ? "§a" : (hp > -100 ? "§e" : "§c");
            src.m_288197_(() -> Component.m_237113_(String.format(
                    "  %s: %s%.1f§r/%.1f  crippled=%b  amputated=%b",
                    lt.displayName(), color, hp, limbs.getMaxHp(lt),
                    limbs.isCrippled(lt), limbs.isAmputated(lt))), false);
        }
        return 1;
    }

    /**
     * Dump the live {@link KenshiTeamRegistry} state to chat and the log.
     * Invoked via {@code /kenshi debug teams}.
     */
    private static int cmdDebugTeams(CommandContext<CommandSourceStack> ctx) {
        // describeState supplies the one-line summary shown in chat, while logState separately
        // writes the registry state to the server log.
        CommandSourceStack src = ctx.getSource();
        KenshiTeamRegistry reg = KenshiTeamRegistry.get(src.m_81372_());
        String state = reg.describeState();
        reg.logState();
        src.m_288197_(() -> Component.m_237113_(
                "§6[AlviDor]§r Teams: §e" + state + "§r"), false);
        return 1;
    }

    /**
     * Sends the caller into RaceLimbo through teleportIn. The player lookup throws for a
     * non-player source, and the exception surfaces as a command error.
     */
    private static int cmdDebugLimbo(CommandContext<CommandSourceStack> ctx)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        net.minecraft.server.level.ServerPlayer sp =
                ctx.getSource().m_81375_();
        com.alvidor.limbo.RaceLimbo.teleportIn(sp);
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "§6[AlviDor]§r → race_limbo"), false);
        return 1;
    }

    /**
     * Sends OpenIntroGuidePacket only to the caller, so the guide opens on that one player's
     * client.
     */
    private static int cmdDebugIntro(CommandContext<CommandSourceStack> ctx)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        net.minecraft.server.level.ServerPlayer sp =
                ctx.getSource().m_81375_();
        com.alvidor.network.OpenIntroGuidePacket.sendTo(sp);
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "§6[AlviDor]§r → intro guide"), false);
        return 1;
    }

    /**
     * Writes the quality into the main-hand stack, then reads it back with WeaponQuality.get. The
     * reply therefore shows the value the stack now holds and the tier tierFor maps it to, not
     * merely the typed number. The node limits the argument to -40..60.
     */
    private static int cmdDebugQuality(CommandContext<CommandSourceStack> ctx)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        int value = IntegerArgumentType.getInteger(ctx, "value");
        net.minecraft.world.item.ItemStack stack =
                src.m_81375_().m_21120_(net.minecraft.world.InteractionHand.MAIN_HAND);
        // An empty main hand has nothing to tag, so the command fails with 0 before WeaponQuality
        // is called.
        if (stack.m_41619_()) {
            src.m_81352_(Component.m_237113_(
                    "§c[AlviDor]§r Nothing in main hand."));
            return 0;
        }
        WeaponQuality.set(stack, value);
        int quality = WeaponQuality.get(stack);
        src.m_288197_(() -> Component.m_237113_(
                "§6[AlviDor]§r Quality set to §e" + quality
                        + "§r (" + WeaponQuality.tierFor(quality).name() + ")"), false);
        return 1;
    }

    /**
     * Uses the same nearest-mob lookup and the same 20×10×20 box as the limbs command. It reports
     * the hunger value against a scale of 100, together with the isHungry flag.
     */
    private static int cmdDebugHungerCheck(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        net.minecraft.world.phys.Vec3 pos = src.m_81371_();
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
                pos.f_82479_ - 10, pos.f_82480_ - 5, pos.f_82481_ - 10,
                pos.f_82479_ + 10, pos.f_82480_ + 5, pos.f_82481_ + 10);
        List<com.alvidor.entity.KenshiMobBase> mobs = src.m_81372_().m_6443_(
                com.alvidor.entity.KenshiMobBase.class, box, m -> true);
        if (mobs.isEmpty()) {
            src.m_288197_(() -> Component.m_237113_(
                    "§e[AlviDor]§r No Kenshi mobs within 10 blocks."), false);
            return 1;
        }
        mobs.sort((a, b) -> Double.compare(a.m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_),
                b.m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_)));
        com.alvidor.entity.KenshiMobBase target = mobs.get(0);
        float h = target.hunger.value();
        src.m_288197_(() -> Component.m_237113_(String.format(
                "§6[AlviDor]§r §e%s§r hunger: §f%.1f§r/100  hungry=%b",
                target.m_7755_().getString(), h, target.hunger.isHungry())), false);
        return 1;
    }

    /**
     * Decays every mob's hunger in the cube by 100, the full scale shown by the check command. The
     * reply reports this as dropping hunger to 0.
     */
    private static int cmdDebugHungerLower(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        int radius = IntegerArgumentType.getInteger(ctx, "radius");
        net.minecraft.world.phys.Vec3 pos = src.m_81371_();
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
                pos.f_82479_ - radius, pos.f_82480_ - radius, pos.f_82481_ - radius,
                pos.f_82479_ + radius, pos.f_82480_ + radius, pos.f_82481_ + radius);
        List<com.alvidor.entity.KenshiMobBase> mobs = src.m_81372_().m_6443_(
                com.alvidor.entity.KenshiMobBase.class, box, m -> true);
        for (com.alvidor.entity.KenshiMobBase m : mobs) {
            m.hunger.decay(100.0f);
        }
        int count = mobs.size();
        src.m_288197_(() -> Component.m_237113_(
                "§6[AlviDor]§r Dropped hunger to 0 for §e" + count
                        + "§r mobs within " + radius + " blocks."), false);
        return 1;
    }

    private static int cmdDebugHungerAdjust(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        int radius = IntegerArgumentType.getInteger(ctx, "radius");
        int amount = IntegerArgumentType.getInteger(ctx, "amount");
        net.minecraft.world.phys.Vec3 pos = src.m_81371_();
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
                pos.f_82479_ - radius, pos.f_82480_ - radius, pos.f_82481_ - radius,
                pos.f_82479_ + radius, pos.f_82480_ + radius, pos.f_82481_ + radius);
        List<com.alvidor.entity.KenshiMobBase> mobs = src.m_81372_().m_6443_(
                com.alvidor.entity.KenshiMobBase.class, box, m -> true);
        for (com.alvidor.entity.KenshiMobBase m : mobs) {
            // Zero or positive amounts go to feed; negative ones are negated and passed to decay,
            // so both methods receive a non-negative value. For example, -30 becomes decay(30) and
            // 0 becomes feed(0).
            if (amount >= 0) m.hunger.feed(amount);
            else             m.hunger.decay(-amount);
        }
        int count = mobs.size();
        src.m_288197_(() -> Component.m_237113_(
                "§6[AlviDor]§r Adjusted hunger by §e" + amount
                        + "§r for " + count + " mobs within " + radius + " blocks."), false);
        return 1;
    }

    /**
     * Build a two-block cage in front of the player, put a fresh prisoner
     * inside, lock the cage and hand the matching key to the player.
     */
    private static int cmdDebugCaptiveSpawn(CommandContext<CommandSourceStack> ctx)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        net.minecraft.server.level.ServerPlayer sp = src.m_81375_();
        net.minecraft.server.level.ServerLevel level = src.m_81372_();

        // About 2 blocks in front of the player, on the surface.
        net.minecraft.world.phys.Vec3 look = sp.m_20154_();
        // The look vector is scaled by 2 and each horizontal part is rounded. Facing straight
        // along +X gives offset (2, 0, 0); facing diagonally gives about 1.41 on each axis, which
        // rounds to (1, 0, 1). The vertical look component is ignored.
        net.minecraft.core.BlockPos base = sp.m_20183_().m_7918_(
                (int) Math.round(look.f_82479_ * 2.0),
                0,
                (int) Math.round(look.f_82481_ * 2.0));
        // The heightmap lookup replaces the Y coordinate with the position just above the top
        // motion-blocking block, so the cage stands on the surface even if the player is on a
        // ledge or next to a hill.
        net.minecraft.core.BlockPos pos = level.m_5452_(
                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, base);

        com.alvidor.block.cage.CageBlock cageBlock =
                (com.alvidor.block.cage.CageBlock) com.alvidor.block.KenshiBlocks.CAGE.get();
        // Both halves are set explicitly, the lower one at pos and the upper one directly above
        // it. Flag 3 makes the level notify neighbours and send the change to clients.
        level.m_7731_(pos, cageBlock.m_49966_().m_61124_(
                com.alvidor.block.cage.CageBlock.HALF,
                net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER), 3);
        level.m_7731_(pos.m_7494_(), cageBlock.m_49966_().m_61124_(
                com.alvidor.block.cage.CageBlock.HALF,
                net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER), 3);

        // The block entity is expected on the lower half. If it is missing or of another type, the
        // command stops with 0 before any prisoner is created.
        if (!(level.m_7702_(pos) instanceof com.alvidor.block.cage.CageBlockEntity cbe)) {
            src.m_81352_(Component.m_237113_("§c[AlviDor]§r Failed to place cage."));
            return 0;
        }

        // Spawn a prisoner inside the cage and imprison it right away.
        com.alvidor.entity.HumanEntity prisoner =
                (com.alvidor.entity.HumanEntity) com.alvidor.entity.KenshiEntities.HUMAN.get().m_20615_(level);
        if (prisoner == null) {
            src.m_81352_(Component.m_237113_("§c[AlviDor]§r Failed to create prisoner."));
            return 0;
        }
        // The +0.5 offsets centre the prisoner on the cage's lower block, with yaw and pitch both
        // 0.
        prisoner.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(),
                pos.m_123343_() + 0.5, 0, 0);
        // Spawn finalisation runs with the COMMAND spawn type and the local difficulty at the
        // cage, before the entity is added to the level.
        prisoner.m_6518_(level, level.m_6436_(pos),
                net.minecraft.world.entity.MobSpawnType.COMMAND, null, null);
        // Keep the prisoner from despawning.
        prisoner.m_21530_();
        level.m_7967_(prisoner);
        // imprison is called only after the prisoner has been added to the level, so the cage
        // binds an entity that already exists in the world.
        cbe.imprison(prisoner);

        // Lock the cage with a fresh key and give a copy of it to the
        // player (dropped if the inventory is full).
        net.minecraft.world.item.ItemStack key =
                new net.minecraft.world.item.ItemStack(com.alvidor.item.KenshiItems.KENSHI_KEY.get());
        // The key id has to exist on the stack before lockWith receives that same stack. Because
        // the player is then given a copy, the lock and the handed-out key carry the same id.
        com.alvidor.item.KenshiKeyItem.getOrCreateKeyId(key);
        cbe.lockWith(key);
        if (!sp.m_150109_().m_36054_(key.m_41777_())) {
            sp.m_36176_(key.m_41777_(), false);
        }

        src.m_288197_(() -> Component.m_237113_(
                "§6[AlviDor]§r Locked cage + prisoner §e"
                        + prisoner.m_7755_().getString() + "§r spawned. Matching key given to you. "
                        + "Use §e/kenshi debug captive <0-3>§r to fast-forward stages."),
                false);
        return 1;
    }

    /**
     * Force the captive stage of every imprisoned Kenshi mob near the
     * caller by back-dating its {@code captiveSince} timestamp.
     *
     * <p>stage values: 0..3.
     */
    private static int cmdDebugCaptive(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        int stage = IntegerArgumentType.getInteger(ctx, "stage");
        net.minecraft.world.phys.Vec3 pos = src.m_81371_();
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
                pos.f_82479_ - 10, pos.f_82480_ - 5, pos.f_82481_ - 10,
                pos.f_82479_ + 10, pos.f_82480_ + 5, pos.f_82481_ + 10);
        // Only mobs for which isImprisoned is true are collected, from the 20×10×20 box around the
        // caller.
        List<com.alvidor.entity.KenshiMobBase> mobs = src.m_81372_().m_6443_(
                com.alvidor.entity.KenshiMobBase.class, box,
                com.alvidor.entity.KenshiMobBase::isImprisoned);
        if (mobs.isEmpty()) {
            src.m_288197_(() -> Component.m_237113_(
                    "§e[AlviDor]§r No imprisoned Kenshi mobs within 10 blocks."), false);
            return 1;
        }
        // Synthesise a captiveSince value so captiveStage() lands on
        // the requested stage.
        long now = src.m_81372_().m_46467_();
        long ticksAgo;
        // The back-dating offsets are 6000, 18000 and 36000 ticks for stages 1, 2 and 3, and stage
        // 0 stores the current time. For example, at game time 50000, stage 2 stores 32000.
        switch (stage) {
            case 1 -> ticksAgo = 6000L;
            case 2 -> ticksAgo = 18000L;
            case 3 -> ticksAgo = 36000L;
            default -> ticksAgo = 0L;
        }
        for (com.alvidor.entity.KenshiMobBase m : mobs) {
            // -1 is the "not captive" sentinel - never produce that.
            long since = now - ticksAgo;
            // Reached only when now minus ticksAgo is exactly -1, for example stage 1 at game time
            // 5999. The value then becomes -2, one tick further back, so it never equals the
            // sentinel.
            if (since == -1L) since -= 1L;
            m.captiveSince = since;
            // refreshCaptiveStageSync follows every write. The reply prints both captiveStage()
            // and clientCaptiveStage(), so any difference between them shows up.
            m.refreshCaptiveStageSync();
        }
        int count = mobs.size();
        // Details are printed for one mob only: the first entry in the query result, which is not
        // sorted by distance.
        com.alvidor.entity.KenshiMobBase first = mobs.get(0);
        src.m_288197_(() -> Component.m_237113_(String.format(
                "§6[AlviDor]§r captive stage → §f%d§r у §e%d§r пленных. "
                + "Ближайший §e%s§r: captiveStage()=%d, imprisoned=%b, since=%d, "
                + "synced=%d, inCage=%b.",
                stage, count, first.m_7755_().getString(),
                first.captiveStage(), first.isImprisoned(),
                first.captiveSince, first.clientCaptiveStage(),
                first.standingInCage())), false);
        return 1;
    }

    /**
     * Drop a synthetic test applicant into the player's own beacon
     * application queue.
     *
     * <p>Folds a fresh {@link com.alvidor.entity.HumanEntity}'s
     * NBT and name into the application.
     */
    private static int cmdDebugBeaconApply(CommandContext<CommandSourceStack> ctx)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        net.minecraft.server.level.ServerPlayer sp = src.m_81375_();
        net.minecraft.server.level.ServerLevel level = src.m_81372_();
        // beaconOf gives null when the caller has no beacon. In that case nothing is created and
        // the command fails with 0.
        net.minecraft.core.BlockPos beaconPos =
                com.alvidor.territory.TerritoryData.get(level).beaconOf(sp.m_20148_());
        if (beaconPos == null) {
            src.m_81352_(Component.m_237113_(
                    "§c[AlviDor]§r You have no active beacon."));
            return 0;
        }

        // Throwaway NPC, never added to the world; only its name and
        // NBT are kept in the Application.
        com.alvidor.entity.HumanEntity mob =
                (com.alvidor.entity.HumanEntity) com.alvidor.entity.KenshiEntities.HUMAN.get().m_20615_(level);
        if (mob == null) {
            src.m_81352_(Component.m_237113_(
                    "§c[AlviDor]§r Failed to create test applicant."));
            return 0;
        }
        // The throwaway mob is named with a fresh Random before its name is read, so the
        // application carries the generated name.
        MobTypes.name(mob, new java.util.Random(), null);
        String name = mob.m_7755_().getString();
        net.minecraft.nbt.CompoundTag nbt = new net.minecraft.nbt.CompoundTag();
        mob.m_20223_(nbt);

        com.alvidor.territory.TerritoryData.Application app =
                new com.alvidor.territory.TerritoryData.Application();
        // Each application gets a random UUID and the current game time as its appliedAt value.
        app.id = UUID.randomUUID();
        app.name = name;
        app.foldedMob = nbt;
        app.appliedAt = level.m_46467_();

        // addApplication returns false when it refuses the entry, and the reply below treats that
        // as a full queue.
        boolean added = com.alvidor.territory.TerritoryData.get(level)
                .addApplication(sp.m_20148_(), app);
        if (added) {
            src.m_288197_(() -> Component.m_237113_(
                    "§6[AlviDor]§r Test application from §e" + name
                            + "§r added — open your beacon to review."), false);
            return 1;
        }
        src.m_81352_(Component.m_237113_(
                "§c[AlviDor]§r Application queue is already full."));
        return 0;
    }

    /**
     * Force a fixed AI-LOD sim-radius (in blocks), overriding the automatic
     * TPS + simulation-distance rule. Clear with
     * {@code /kenshi debug simradius clear}.
     */
    private static int cmdSimRadius(CommandContext<CommandSourceStack> ctx) {
        int blocks = IntegerArgumentType.getInteger(ctx, "blocks");
        // Sets a global override on AiLodBudget with a value in 1..2000. It stays in place until
        // cmdSimRadiusClear passes null to return to the automatic rule.
        AiLodBudget.setSimRadiusOverride(blocks);
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "§6[AlviDor]§r Радиус сим-вандера зафиксирован: §e" + blocks
                        + "§r блоков (§cоверрайд, автоматика выключена§r — §e/kenshi debug simradius clear§r чтобы вернуть)."),
                false);
        return 1;
    }

    private static int cmdSimRadiusClear(CommandContext<CommandSourceStack> ctx) {
        AiLodBudget.setSimRadiusOverride(null);
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "§6[AlviDor]§r Радиус сим-вандера: §aавтоматика§r (TPS/simulation-distance)."), false);
        return 1;
    }

    /** Force the client-side mist renderer to a named stage. */
    private static int cmdMistStage(CommandContext<CommandSourceStack> ctx) {
        // Uppercasing with the root locale lets the lowercase suggestions match the enum constants
        // whatever the server's default locale is.
        String name = StringArgumentType.getString(ctx, "stage").toUpperCase(Locale.ROOT);
        MistRenderer.Stage stage;
        try {
            // valueOf throws IllegalArgumentException for any name that is not a constant, and
            // that is turned into an error reply with 0.
            stage = MistRenderer.Stage.valueOf(name);
        } catch (IllegalArgumentException ex) {
            ctx.getSource().m_81352_(Component.m_237113_(
                    "§6[AlviDor]§r неизвестный режим: " + name.toLowerCase(Locale.ROOT)));
            return 0;
        }
        // Only the client applies the stage; the confirmation is sent either way.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> MistRenderer.stage(stage));
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "§6[AlviDor]§r MIST: §a" + stage.name().toLowerCase(Locale.ROOT)
                        + "§r " + describe(stage)), false);
        return 1;
    }

    /** Short description of a stage for the confirm chat line. */
    private static String describe(MistRenderer.Stage s) {
        // The switch expression has a case for every Stage constant and no default, so adding a
        // constant stops this method from compiling until the new constant is described here.
        return switch (s) {
            case OFF -> "(выключен, всё рисует ваниль)";
            case BODIES -> "(только тела)";
            case ARMOR -> "(тела и броня)";
            case FULL -> "(тела, броня, оружие)";
            case DRY -> "(всё считается, но не рисуется)";
            case ONE -> "(по одному телу на модель — проверка инстансинга)";
            case REST -> "(тела в позе покоя — проверка без анимации)";
            case BLANK -> "(видеокарта настраивается, но рисования нет)";
        };
    }

    /** The {@code goals} sub-command: on / off / report / list. */
    private static int cmdGoalProfiler(CommandContext<CommandSourceStack> ctx) {
        // Lowercased, so "ON" or "Report" select the same branch as the suggested words.
        String what = StringArgumentType.getString(ctx, "what").toLowerCase(Locale.ROOT);
        switch (what) {
            case "on" -> {
                // Resetting before enabling makes a later report cover only this measurement
                // session.
                GoalProfiler.reset();
                GoalProfiler.enabled = true;
                ctx.getSource().m_288197_(() -> Component.m_237113_(
                        "§6[AlviDor]§r замер целей ИИ §aвключён§r — походи, повоюй, потом §e/kenshi debug goals report"), false);
            }
            case "off" -> {
                // off does not call reset, so report can still print what was gathered until the
                // next on clears it.
                GoalProfiler.enabled = false;
                ctx.getSource().m_288197_(() -> Component.m_237113_(
                        "§6[AlviDor]§r замер целей ИИ §7выключен"), false);
            }
            case "report" -> {
                // Each of the up to 20 report lines goes both to chat and to the server log at
                // warn level.
                for (String line : GoalProfiler.report(20)) {
                    ctx.getSource().m_288197_(() -> Component.m_237113_("§7" + line), false);
                    AlviDor.LOGGER.warn("[цели] {}", line);
                }
            }
            // list returns cmdGoalList's own result directly, so that method's 0 on failure
            // reaches Brigadier instead of the 1 below.
            case "list" -> { return cmdGoalList(ctx); }
            default -> {
                ctx.getSource().m_81352_(Component.m_237113_(
                        "§6[AlviDor]§r ожидалось on, off, report или list"));
                return 0;
            }
        }
        return 1;
    }

    /** The {@code goals list} sub-command: goals of the nearest living mod NPC. */
    private static int cmdGoalList(CommandContext<CommandSourceStack> ctx) {
        // Searches a 32×16×32 box around the caller for living mod NPCs and picks the closest by
        // squared distance. The header names that NPC and its race profile id, a second line gives
        // role, owner and squad presence, and then both goal selectors are dumped.
        CommandSourceStack src = ctx.getSource();
        Vec3 eye = src.m_81371_();
        List<KenshiMobBase> near = src.m_81372_().m_6443_(KenshiMobBase.class,
                new AABB(eye.f_82479_ - 16, eye.f_82480_ - 8, eye.f_82481_ - 16,
                        eye.f_82479_ + 16, eye.f_82480_ + 8, eye.f_82481_ + 16),
                m -> m.m_6084_());
        // An empty search is a failure here and returns 0, unlike limbs and hunger, which report
        // an empty box with 1.
        if (near.isEmpty()) {
            src.m_81352_(Component.m_237113_("§cРядом (16 блоков) нет НПС мода."));
            return 0;
        }
        near.sort(Comparator.comparingDouble(m -> m.m_20238_(eye)));
        KenshiMobBase mob = near.get(0);

        src.m_288197_(() -> Component.m_237113_("§6[AlviDor]§r цели §e"
                + mob.m_7755_().getString()
                + "§r (" + mob.raceProfile().id() + ")"), false);
        src.m_288197_(() -> Component.m_237113_(
                "§7роль: §f" + mob.brain().role()
                        + "§7, хозяин: §f" + (mob.getOwnerUUID().isPresent() ? "есть" : "нет")
                        + "§7, отряд: §f" + (mob.getSquadId() != null ? "есть" : "нет")), false);
        dumpSelector(src, "goalSelector", mob.debugGoals());
        dumpSelector(src, "targetSelector", mob.debugTargetGoals());
        return 1;
    }

    /**
     * {@code /kenshi debug work}: the nearest living owned NPC's work queue,
     * whether it is a city worker and whether the work graph drives it, plus
     * the goals currently running.
     */
    private static int cmdWork(CommandContext<CommandSourceStack> ctx) {
        // Uses the same search as cmdGoalList, but only living NPCs with an owner qualify, so an
        // unowned NPC is ignored even when it is closer.
        CommandSourceStack src = ctx.getSource();
        Vec3 eye = src.m_81371_();
        List<KenshiMobBase> near = src.m_81372_().m_6443_(KenshiMobBase.class,
                new AABB(eye.f_82479_ - 16, eye.f_82480_ - 8, eye.f_82481_ - 16,
                        eye.f_82479_ + 16, eye.f_82480_ + 8, eye.f_82481_ + 16),
                m -> m.m_6084_() && m.getOwnerUUID().isPresent());
        if (near.isEmpty()) {
            src.m_81352_(Component.m_237113_("§cРядом (16 блоков) нет бойцов игрока."));
            return 0;
        }
        near.sort(Comparator.comparingDouble(m -> m.m_20238_(eye)));
        KenshiMobBase mob = near.get(0);
        ServerLevel sl = src.m_81372_();
        // isDriven and isCityWorker are both evaluated against this same level.
        boolean driven = WorkDispatch.isDriven(mob, sl);
        src.m_288197_(() -> Component.m_237113_("§6[AlviDor]§r работа §e"
                + mob.m_7755_().getString()
                + "§r: городской работник=" + SquadAiConfig.isCityWorker(mob, sl)
                + ", граф управляет=" + driven), false);
        // Running goals are appended after the work queue.
        List<String> lines = new ArrayList<>(mob.work.describe(sl.m_46467_()));
        // The work queue description is copied into an ArrayList first so that lines can be
        // appended. Only goals whose debug text ends with the ←ИДЁТ marker are added as running.
        for (String g : mob.debugGoals()) {
            if (g.endsWith("←ИДЁТ")) lines.add("идёт: " + g);
        }
        dumpSelector(src, "очередь работ", lines);
        return 1;
    }

    /** Dump one goal-list section to chat AND the server log. */
    private static void dumpSelector(CommandSourceStack src, String title, List<String> lines) {
        // The section header shows the line count. The log gets the same count together with a
        // label taken from the command source, so log entries can be matched to the command that
        // produced them.
        src.m_288197_(() -> Component.m_237113_("§8── §7" + title + " §8(" + lines.size() + ") ──"), false);
        AlviDor.LOGGER.warn("[цели] {} {}: {} шт.", title, src.m_81368_(), lines.size());
        for (String line : lines) {
            src.m_288197_(() -> Component.m_237113_("§7" + line), false);
            AlviDor.LOGGER.warn("[цели]   {}", line);
        }
    }

    /** The {@code animfreeze} sub-command: set the walk-phase override. */
    private static int cmdAnimFreeze(CommandContext<CommandSourceStack> ctx) {
        // The double argument, limited to -1..1, is narrowed to float, and any negative value
        // restores live animation. The reply formats with the root locale, so 0.5 prints as 0.50
        // with a dot.
        float phase = (float) DoubleArgumentType.getDouble(ctx, "phase");
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> KenshiAnimEngine.freezePhase(phase));
        ctx.getSource().m_288197_(() -> Component.m_237113_(phase < 0f
                ? "§6[AlviDor]§r анимации идут как обычно"
                : String.format(Locale.ROOT,
                        "§6[AlviDor]§r шаг замер на §a%.2f§r цикла", phase)), false);
        return 1;
    }

    /** The {@code aidbg} sub-command: swarm-AI debug on/off. */
    private static int cmdAiDebug(CommandContext<CommandSourceStack> ctx) {
        // Follows the same rule as animpivot: "on" enables and any other word disables. The flag
        // is a single static on KenshiMobBase rather than per-mob state.
        boolean on = "on".equalsIgnoreCase(StringArgumentType.getString(ctx, "state"));
        KenshiMobBase.SWARM_DEBUG = on;
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "§6[AlviDor]§r swarm AI debug: " + (on ? "§aON" : "§cOFF")), false);
        return 1;
    }

    /**
     * Debug cheat, single-player with cheats only: hands the beacon territory
     * at the caller's position over to the caller, moves the old owner's
     * squads and nearby owned mobs to the caller, and grows the caller's
     * claimed radius if the taken territory reaches further. Fails with
     * feedback if the caller isn't inside anyone's beacon territory or
     * already owns it.
     */
    private static int cmdDebugClaimCity(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        // The single-player cheat gate is checked in addition to the permission and gate checks
        // that every debug branch already needs.
        if (!KenshiCommandGate.allowsSingleplayerCheatsOnly(src)) {
            src.m_81352_(Component.m_237113_(
                    "§cТолько в одиночной игре с включёнными читами (никого больше на сервере быть не должно)."));
            return 0;
        }
        if (!(src.m_81373_() instanceof ServerPlayer player)) {
            src.m_81352_(Component.m_237113_("§cТолько для игрока."));
            return 0;
        }
        net.minecraft.server.level.ServerLevel level = player.m_284548_();
        UUID me = player.m_20148_();
        // Uses the player's block coordinates, and the owner lookup goes by X and Z only.
        int px = player.m_146903_(), pz = player.m_146907_();
        UUID target = Territories.beaconOwnerAt(level, px, pz);
        // null means no beacon territory covers this column.
        if (target == null) {
            src.m_81352_(Component.m_237113_("§cЗдесь нет ничьей маячной территории."));
            return 0;
        }
        // Claiming one's own territory is refused, so transferOwnership is never called with the
        // same UUID on both sides.
        if (target.equals(me)) {
            src.m_81352_(Component.m_237113_("§cЭта территория уже твоя."));
            return 0;
        }

        com.alvidor.territory.TerritoryData td =
                com.alvidor.territory.TerritoryData.get(level);
        // Read before transferOwnership() moves the territory over.
        net.minecraft.core.BlockPos conqueredBeacon = td.beaconOf(target);
        // conqueredRadius is the old owner's beacon radius. It is reused for the claim growth, for
        // the stray-mob search box and in the reply.
        int conqueredRadius = Territories.beaconRadius(level, target);
        String conqueredCityName = td.cityNameOf(target);
        td.transferOwnership(target, me);
        // Grow the caller's claim if the taken territory reaches further.
        int mineHeld = td.claimedRadius(me);
        // The caller's claim only grows. Holding 40 and taking 64 sets 64, while holding 80 and
        // taking 64 leaves 80.
        if (conqueredRadius > mineHeld) {
            td.setClaimedRadius(me, conqueredRadius);
        }

        com.alvidor.squad.PlayerSquadData psd =
                com.alvidor.squad.PlayerSquadData.get(level.m_7654_());
        // The old owner's squad list is copied before it is cleared, because the loop below adds
        // these same Squad objects to the caller's list.
        List<com.alvidor.squad.Squad> moving =
                new ArrayList<>(psd.getSquads(target));
        int squadCount = moving.size();
        int memberCount = 0;
        psd.getSquads(target).clear();
        for (com.alvidor.squad.Squad squad : moving) {
            psd.getSquads(me).add(squad);
            // memberCount counts every member id. Only members found loaded in this level have
            // their owner changed here; the others are counted but left as they are.
            for (UUID memberId : squad.getMembers()) {
                memberCount++;
                if (level.m_8791_(memberId) instanceof KenshiMobBase mob) {
                    mob.setOwnerUUID(me);
                }
            }
        }
        psd.m_77762_();

        // Mobs near the beacon still owned by the old owner.
        int strays = 0;
        // Skipped when the old owner has no recorded beacon, which leaves strays at 0.
        if (conqueredBeacon != null) {
            // The box around the beacon block is grown by radius + 64 horizontally and 64
            // vertically, so with radius 64 it reaches 128 blocks from the beacon on X and Z.
            // Squad members reassigned above no longer match the old-owner test, so they are not
            // counted again as strays.
            net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(conqueredBeacon)
                    .m_82377_(conqueredRadius + 64, 64, conqueredRadius + 64);
            for (KenshiMobBase m : level.m_6443_(KenshiMobBase.class, box,
                    m -> m.getOwnerUUID().map(target::equals).orElse(false))) {
                m.setOwnerUUID(me);
                strays++;
            }
        }

        // Both players are re-synced so their squad views reflect the move. The old owner is
        // looked up by UUID and is null when offline, in which case only the caller is synced.
        SquadSyncHelper.syncToPlayer(player);
        ServerPlayer oldOwner = level.m_7654_().m_6846_().m_11259_(target);
        if (oldOwner != null) SquadSyncHelper.syncToPlayer(oldOwner);

        // When no city name is recorded, the label falls back to the first 8 characters of the old
        // owner's UUID string.
        String label = conqueredCityName != null ? conqueredCityName : target.toString().substring(0, 8);
        // Final copies for the lambda, because both counters were changed inside loops.
        int finalMembers = memberCount;
        int finalStrays = strays;
        src.m_288197_(() -> Component.m_237113_(String.format(
                "§6[AlviDor]§r Город §e%s§r теперь твой: §aмаяк+территория§r "
                        + "(радиус §e%d§r), §a%d§r отрядов (§e%d§r бойцов), "
                        + "§a%d§r бесхозных мобов подобрано заодно.",
                label, conqueredRadius, squadCount, finalMembers, finalStrays)), true);
        return 1;
    }

}
