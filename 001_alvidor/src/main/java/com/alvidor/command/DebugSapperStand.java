/*
 * Registers a debug command that builds a test arena from a scenario's layers and spawns a bandit
 * that must roll the sapper role, plus an AI-suspended target. It then grades whether the bandit
 * reaches the target, and whether it breaks blocks or places scaffold posts on the way. A run
 * takes one scenario or the whole list, and scenarios execute one after another through scheduled
 * callbacks. Each scenario ends with a verdict, and a final tally is printed when several ran.
 * Static state is shared between runs: the run generation, forced chunks, current level, arena and
 * mobs. So each new run bumps the generation to silence old callbacks and cleans up what the
 * previous run left.
 */
package com.alvidor.command;

import com.alvidor.block.KenshiBlocks;
import com.alvidor.entity.AiSuspension;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.HuntMemory;
import com.alvidor.entity.ai.sapper.SapperGoal;
import com.alvidor.entity.ai.sapper.SapperScenarios;
import com.alvidor.entity.npc.DispositionResolver;
import com.alvidor.entity.npc.NpcDisposition;
import com.alvidor.factions.FactionId;
import com.alvidor.territory.Territories;
import com.alvidor.util.TerrainArena;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;

final class DebugSapperStand {
    private DebugSapperStand() {
    }

    static LiteralArgumentBuilder<CommandSourceStack> node() {
        // Without an argument the node lists the scenarios; with one it runs the named scenario
        // or, for "all", every scenario in order.
        return Commands.m_82127_("sapper")
                .executes(DebugSapperStand::list)
                .then(Commands.m_82129_("scenario", StringArgumentType.word())
                        .suggests((c, b) -> {
                            // Suggestions are "all" followed by each scenario name, filtered by
                            // the text typed so far.
                            java.util.List<String> names = new java.util.ArrayList<>();
                            names.add("all");
                            for (SapperScenarios.Scenario sc : SapperScenarios.all()) {
                                names.add(sc.name());
                            }
                            return SharedSuggestionProvider.m_82970_(names, b);
                        })
                        .executes(c -> run(c, StringArgumentType.getString(c, "scenario"))));
    }

    private static int list(CommandContext<CommandSourceStack> ctx) {
        DebugScenarioCommands.head(ctx.getSource(),
                "СТЕНД ПОДКОПА — сценарии (/kenshi test sapper <имя|all>)");
        for (SapperScenarios.Scenario sc : SapperScenarios.all()) {
            DebugScenarioCommands.say(ctx.getSource(),
                    "§e" + sc.name() + "§r — " + sc.title() + " §7[" + sc.expect() + "]");
        }
        return 1;
    }

    /** Номер текущего прогона: колбэки старого прогона по нему видят,
     *  что устарели, и больше ничего не делают. */
    private static int runGen = 0;

    private static int run(CommandContext<CommandSourceStack> ctx, String name) {
        CommandSourceStack src = ctx.getSource();
        // The player is null when the command comes from a non-player source, and then nobody is
        // teleported.
        ServerPlayer sp = src.m_230896_();
        java.util.List<SapperScenarios.Scenario> queue = new java.util.ArrayList<>();
        if (name.equals("all")) {
            queue.addAll(SapperScenarios.all());
        } else {
            SapperScenarios.Scenario sc = SapperScenarios.get(name);
            if (sc == null) {
                src.m_81352_(Component.m_237113_("§cнет сценария " + name));
                // Returning 0 marks the command as failed; nothing is cleaned up or built.
                return 0;
            }
            queue.add(sc);
        }
        ServerLevel level = src.m_81372_();
        // The arena corner sits 2 blocks along x and z from the caller and Y_PAD blocks up; for
        // example, a caller at (10, 64, -5) gives an origin of (12, 80, -3).
        BlockPos origin = BlockPos.m_274446_(src.m_81371_()).m_7918_(2, Y_PAD, 2);
        // на охраняемой территории сапёр не копает — предупредить заранее
        if (Territories.mobProtected(level, origin.m_123341_(), origin.m_123343_())) {
            DebugScenarioCommands.say(src,
                    "§c⚠ ты на территории города/маяка — там сапёр не копает по правилам, "
                    + "WORK-сценарии провалятся. Отойди в дикие земли.");
        }
        int gen = ++runGen; // колбэки прошлого прогона становятся устаревшими
        // Cleanup runs before the first scenario so that a previous run's leftovers are removed,
        // including the arena kept from its last scenario.
        cleanupCurrent(level);
        Tally tally = new Tally();
        next(src, level, sp, origin, queue, 0, tally, gen);
        return 1;
    }

    /**
     * One instance is shared by every scenario of a run: total counts graded scenarios and ok
     * counts those that passed.
     */
    private static final class Tally {
        int ok;
        int total;
    }

    /**
     * Walks the queue by callbacks: each call runs scenario i, and that scenario's completion
     * calls next with i + 1.
     */
    private static void next(CommandSourceStack src, ServerLevel level, ServerPlayer sp,
                             BlockPos origin, java.util.List<SapperScenarios.Scenario> queue, int i,
                             Tally tally, int gen) {
        if (gen != runGen) {
            return; // прогон перезапущен — докручивать устаревшую цепочку не нужно
        }
        if (i >= queue.size()) {
            // A single-scenario run prints only its own verdict, with no summary line.
            if (queue.size() > 1) {
                DebugScenarioCommands.head(src, "ИТОГ: " + tally.ok + " из "
                        + tally.total + " сценариев прошли");
            }
            return;
        }
        // The last scenario runs with fromQueue false, so its arena stays standing for inspection
        // until the next cleanupCurrent removes it.
        boolean last = i == queue.size() - 1;
        runOne(src, level, sp, origin, queue.get(i), tally, gen, () -> {
            // 40 ticks gives a two-second pause between scenarios; after the last one, next is
            // called directly so it prints the summary at once.
            if (!last) {
                // пауза между сценариями
                KenshiCommand.scheduleTask(40, () ->
                        next(src, level, sp, origin, queue, i + 1, tally, gen));
            } else {
                next(src, level, sp, origin, queue, i + 1, tally, gen);
            }
        }, !last);
    }

    /** Высота полигона над позицией вызвавшего команду. */
    private static final int Y_PAD = 16;

    /** Чанки, принудительно загруженные под стенд. */
    private static final java.util.List<ChunkPos> FORCED = new java.util.ArrayList<>();

    /** Мир, в котором загружены чанки и построен полигон. */
    private static ServerLevel curLevel;

    private static void forceChunks(ServerLevel level, BlockPos origin, SapperScenarios.Scenario sc) {
        curLevel = level;
        // Width is the character count of the first row of the first layer, and depth is that
        // layer's row count.
        int sx = sc.layers()[0][0].length();
        int sz = sc.layers()[0].length;
        // полигон плюс запас в 16 блоков с каждой стороны
        for (int cx = (origin.m_123341_() - 16) >> 4; cx <= (origin.m_123341_() + sx + 16) >> 4; cx++) {
            for (int cz = (origin.m_123343_() - 16) >> 4; cz <= (origin.m_123343_() + sz + 16) >> 4; cz++) {
                level.m_8602_(cx, cz, true);
                // Every forced chunk is recorded so that cleanupCurrent can release it later.
                FORCED.add(new ChunkPos(cx, cz));
            }
        }
    }

    /**
     * Releases the recorded chunks, discards the stand's mobs and clears the current arena; with
     * nothing recorded it leaves the level unchanged.
     */
    private static void cleanupCurrent(ServerLevel level) {
        // A level of an earlier, stopped server (another world) is not touched.
        ServerLevel old = curLevel != null && curLevel.m_7654_() == level.m_7654_() ? curLevel : level;
        for (ChunkPos p : FORCED) {
            old.m_8602_(p.f_45578_, p.f_45579_, false);
        }
        FORCED.clear();
        for (KenshiMobBase m : CUR_MOBS) {
            // Sapper note watching is stopped for every recorded mob, but only mobs still alive
            // are discarded.
            SapperGoal.unwatch(m.m_19879_());
            if (m.m_6084_()) {
                m.m_146870_();
            }
        }
        CUR_MOBS.clear();
        if (curArena != null) {
            curArena.clear(old);
            curArena = null;
        }
    }

    private static TerrainArena.Built curArena;

    /** Мобы текущего сценария: сапёр и мишень. */
    private static final List<KenshiMobBase> CUR_MOBS = new ArrayList<>();

    /**
     * Counted in ticks: each poll adds 10 while nothing changes, so 30 unchanged polls in a row
     * end the wait.
     */
    private static final int IDLE_LIMIT = 300; // 15 с без изменений — тупик

    /**
     * Builds one scenario, spawns the pair, prints diagnostics and hands over to poll; done runs
     * from poll's after callback once the verdict is out.
     */
    private static void runOne(CommandSourceStack src, ServerLevel level, ServerPlayer sp,
                               BlockPos origin, SapperScenarios.Scenario sc, Tally tally, int gen,
                               Runnable done, boolean fromQueue) {
        DebugScenarioCommands.head(src, "СЦЕНАРИЙ «" + sc.title() + "» §7(" + sc.name()
                + ", ждём " + sc.expect() + ")");
        // Clearing first means FORCED holds only this arena's chunks when forceChunks adds them.
        cleanupCurrent(level);
        forceChunks(level, origin, sc);
        TerrainArena.Built arena = TerrainArena.build(level, origin, sc.layers());
        curArena = arena;
        // игрока — над углом полигона
        if (sp != null) {
            // The player lands one block outside the arena's minimum corner, one block above its
            // top layer.
            sp.m_6021_(arena.origin().m_123341_() - 1 + 0.5,
                    arena.origin().m_123342_() + arena.sy() + 1,
                    arena.origin().m_123343_() - 1 + 0.5);
        }
        // спавнить бандита, пока не выпадет роль сапёра (до 64 попыток)
        KenshiMobBase dummy = (KenshiMobBase) KenshiEntities.HUMAN.get().m_20615_(level);
        // Bandits spawn on the block below s; each one without the sapper role is discarded and
        // replaced, and after 64 misses pick stays null.
        KenshiMobBase pick = null;
        for (int attempt = 0; attempt < 64; attempt++) {
            pick = DebugScenarioCommands.spawnHuman(level, arena.s().m_7495_(),
                    FactionId.DUST_BANDITS, "Сапёр");
            if (pick == null || SapperGoal.isSapper(pick)) {
                break;
            }
            pick.m_146870_();
            pick = null;
        }
        KenshiMobBase foe = pick;
        // Returning here skips done, so later queued scenarios are not started.
        if (dummy == null || foe == null) {
            src.m_81352_(Component.m_237113_("§cне удалось заспавнить"));
            return;
        }
        // The target is created straight from the entity type and placed at the centre of block t
        // before it is added to the level.
        dummy.m_7678_(arena.t().m_123341_() + 0.5, arena.t().m_123342_(), arena.t().m_123343_() + 0.5, 0.0F, 0.0F);
        dummy.m_6518_(level, level.m_6436_(arena.t()),
                MobSpawnType.COMMAND, null, null);
        // The owner is a name-based UUID derived from a fixed string, so it is identical on every
        // run and server start.
        dummy.setOwnerUUID(STAND_OWNER);
        dummy.setFactionId(FactionId.PLAYER);
        dummy.m_21530_();
        dummy.m_6593_(Component.m_237113_("Мишень"));
        dummy.m_20340_(true);
        level.m_7967_(dummy);
        dummy.suspendAi(AiSuspension.Reason.SHOWCASE); // мишени ИИ не нужен
        // Both mobs are recorded so that a restarted run or the next scenario can discard them if
        // this one never reaches its after callback.
        CUR_MOBS.add(foe);
        CUR_MOBS.add(dummy);
        SapperGoal.watch(foe.m_19879_()); // заметки сапёра — для разбора провала
        foe.m_21553_(false);
        // The bandit gets the target set directly and recorded in its hunt memory, so the test
        // does not wait for it to notice the target.
        foe.m_6710_(dummy);
        HuntMemory.saw(foe, dummy);
        // диагностика: роль бандита, есть ли у него SapperGoal и как он относится к мишени
        boolean hasSapper = foe.f_21345_.m_148105_().stream()
                .anyMatch(w -> w.m_26015_() instanceof SapperGoal);
        NpcDisposition disp =
                DispositionResolver.resolve(foe, dummy);
        DebugScenarioCommands.say(src, "§7роль бандита: " + foe.clientRole()
                + ", сапёр в наборе целей: "
                + (hasSapper ? "§aда" : "§cНЕТ — стенд не про сапёра")
                + "§7, мишень для него: "
                + (disp == NpcDisposition.ALLY
                    ? "§cСВОЙ — цель будет сниматься, стенд не мерит"
                    : "§a" + disp));
        // WORK scenarios get 1200 ticks (60 s) and the others 600 ticks (30 s), since poll adds 10
        // to tick for each 10-tick delay.
        int limit = sc.expect() == SapperScenarios.Expect.WORK ? 1200 : 600;
        Idle idle = new Idle();
        // The after callback removes both mobs, but clears the arena only when more scenarios
        // follow.
        poll(src, level, arena, sc, foe, dummy, 0, limit, tally, gen, idle, () -> {
            SapperGoal.unwatch(foe.m_19879_());
            foe.m_146870_();
            dummy.m_146870_();
            CUR_MOBS.remove(foe);
            CUR_MOBS.remove(dummy);
            if (fromQueue) {
                clear(level, arena);
                curArena = null;
            }
            done.run();
        });
    }

    /** Отслеживание простоя: если позиция сапёра и изменения поля не меняются
     *  15 с — это тупик, досиживать таймаут смысла нет. */
    private static final class Idle {
        /**
         * Bandit block position at the last change.
         */
        BlockPos pos;
        /**
         * Starts at -1, which the encoded count never equals, so the first poll always records a
         * baseline.
         */
        int changes = -1;
        /**
         * Ticks for which neither position nor count has changed.
         */
        int since;
        String dropNote; // когда и почему снята цель
    }

    /**
     * Checks the scenario every 10 ticks until the bandit hits the target, goes idle or reaches
     * the limit; it then grades the scenario and runs after exactly once.
     */
    private static void poll(CommandSourceStack src, ServerLevel level, TerrainArena.Built arena,
                             SapperScenarios.Scenario sc, KenshiMobBase foe, KenshiMobBase dummy, int tick, int limit,
                             Tally tally, int gen, Idle idle, Runnable after) {
        if (gen != runGen) {
            return; // прогон перезапущен — молча уходим
        }
        // A dead or removed bandit is a failure: total grows but ok does not.
        if (!foe.m_6084_()) {
            DebugScenarioCommands.verdict(src, false, sc.expect().toString(),
                    "бандит погиб/пропал на " + tick / 20 + " с");
            tally.total++;
            after.run();
            return;
        }
        // запомнить первый момент, когда цель снята, и обстоятельства
        if (foe.m_5448_() != dummy && idle.dropNote == null) {
            // Only the first loss of target is recorded, so later retargeting does not overwrite
            // it; "unreachable" holds when the bandit marked this target and its tick count is
            // still below the expiry.
            idle.dropNote = "цель снята на " + tick / 20 + " с: сейчас "
                    + (foe.m_5448_() == null ? "нет цели"
                        : "цель " + foe.m_5448_().m_7755_().getString())
                    + ", canAttack=" + foe.m_6779_(dummy)
                    + ", мишень KO=" + dummy.isKnockedOut()
                    + ", отношение=" + DispositionResolver.resolve(foe, dummy)
                    + ", дист=" + String.format("%.1f", foe.m_20270_(dummy))
                    + ", недостижима=" + (foe.unreachableId == dummy.m_19879_()
                        && foe.f_19797_ < foe.unreachableUntil);
        }
        // Reaching is judged by the target's last attacker being the bandit, so standing next to
        // it without a hit does not count.
        boolean adjacent = dummy.m_21188_() == foe; // ударил мишень = дошёл
        int broken = 0;
        int posts = 0;
        for (var e : arena.placed().entrySet()) {
            BlockState now = level.m_8055_(e.getKey());
            // A block counts as broken when it was placed as non-air and is air now.
            if (!e.getValue().m_60795_() && now.m_60795_()) {
                broken++;
            }
            if (now.m_60713_(KenshiBlocks.SAPPER_SCAFFOLD.get())) {
                posts++;
            }
        }
        // простой: ни позиция, ни число сломанных блоков и опор не меняются
        int changes = broken * 1000 + posts;
        // Broken blocks and posts are folded into one number; for example, 3 broken and 2 posts
        // give 3002, so a change in either resets the idle count.
        if (foe.m_20183_().equals(idle.pos) && changes == idle.changes) {
            idle.since += 10;
        } else {
            idle.pos = foe.m_20183_();
            idle.changes = changes;
            idle.since = 0;
        }
        boolean stuck = idle.since >= IDLE_LIMIT;
        // Polling continues through the scheduler with the same Idle object and after callback.
        if (!adjacent && !stuck && tick < limit) {
            KenshiCommand.scheduleTask(10, () -> poll(src, level, arena, sc, foe, dummy, tick + 10,
                    limit, tally, gen, idle, after));
            return;
        }
        // Clean means no broken block and no scaffold post anywhere among the placed positions.
        boolean clean = broken == 0 && posts == 0;
        // WORK passes on reaching alone; UNREACHABLE passes when the bandit stops, by idling or
        // timeout, without reaching the target and with the terrain untouched.
        boolean pass = switch (sc.expect()) {
            case WALK -> adjacent && clean;
            case WORK -> adjacent; // разрушения и опоры допустимы
            case UNREACHABLE -> !adjacent && clean;
        };
        String got = (adjacent ? "дошёл за " + tick / 20 + " с" : "не дошёл за "
                + tick / 20 + " с") + ", сломано " + broken + ", опор " + posts;
        DebugScenarioCommands.verdict(src, pass, switch (sc.expect()) {
                case WALK -> "дойти, ничего не тронув";
                case WORK -> "дойти, прокопав/построив";
                case UNREACHABLE -> "не дойти и ничего не испортить";
            }, got + (stuck && !adjacent ? " (15 с без изменений)" : ""));
        // Only failed scenarios print the detailed explanation and the recorded target loss.
        if (!pass) {
            explain(src, arena, foe);
            if (idle.dropNote != null) {
                DebugScenarioCommands.say(src, "§7  " + idle.dropNote);
            }
        }
        tally.total++;
        if (pass) {
            tally.ok++;
        }
        after.run();
    }

    private static void clear(ServerLevel level, TerrainArena.Built arena) {
        arena.clear(level);
    }

    /** Подробности провала: где бандит, куда ведёт путь, какие цели работают,
     *  заметки сапёра. */
    private static void explain(CommandSourceStack src, TerrainArena.Built arena, KenshiMobBase foe) {
        // Collects the simple class names of the goals running at this moment.
        StringBuilder gs = new StringBuilder();
        foe.f_21345_.m_25386_().forEach(w -> gs.append(' ')
                .append(w.m_26015_().getClass().getSimpleName()));
        // Positions are printed relative to the arena origin so they can be matched against the
        // scenario layers; "?" appears when the path has no end node.
        Path path = foe.m_21573_().m_26570_();
        String pathInfo = path == null ? "нет"
                : (path.m_77403_() ? "полный" : "частичный") + " до "
                    + (path.m_77395_() == null ? "?"
                        : path.m_77395_().m_77288_().m_121996_(arena.origin()).m_123344_());
        DebugScenarioCommands.say(src, "§7  бандит у "
                + foe.m_20183_().m_121996_(arena.origin()).m_123344_() + ", цель "
                + arena.t().m_121996_(arena.origin()).m_123344_() + ", путь " + pathInfo);
        DebugScenarioCommands.say(src, "§7  работают:" + gs);
        // These are the notes gathered since runOne started watching this bandit.
        for (String note : SapperGoal.notes(foe.m_19879_())) {
            DebugScenarioCommands.say(src, "§7  сапёр: " + note);
        }
    }

    // постоянный владелец мишени стенда
    private static final UUID STAND_OWNER = UUID.nameUUIDFromBytes(
            "alvidor:sapper-stand".getBytes(StandardCharsets.UTF_8));
}
