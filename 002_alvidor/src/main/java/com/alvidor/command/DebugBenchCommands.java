/*
 * Registers the bench debug commands under a debug node passed in, and implements what each one
 * does: switching the AI LOD budget, building a flat test floor, spawning grids of tagged mobs,
 * starting timed measurements and battle tallies, and clearing up afterwards. Spawned mobs carry
 * Bench.TAG and are handed as a list to Bench.walk and Bench.strip. The clear command finds them
 * again by that tag, then calls both methods with empty lists. Shared state lives in the static
 * AiLodBudget.disabled flag and in static calls on Bench and BattleTally. Each handler reports
 * through source feedback and returns a count, or 1 or 0.
 */
package com.alvidor.command;

import com.alvidor.diag.BattleTally;
import com.alvidor.diag.Bench;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.lod.AiLodBudget;
import com.alvidor.factions.FactionId;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** Команды {@code bench ...}: площадка, спавн стенда, замеры и подсчёт боя. */
final class DebugBenchCommands {
    /** Шаг сетки между спавнами стенда. */
    private static final double STEP = 1.5;
    /**
     * Passed to Bench.walk together with the caller's position when the walk kind is spawned;
     * clear passes 0 instead.
     */
    private static final int WALK_SPAN = 40;

    /**
     * Holds only static handlers, so it is never instantiated.
     */
    private DebugBenchCommands() {
    }

    /**
     * Argument ranges are enforced by the argument types, so handlers do not recheck them; for
     * example, a spawn count outside 1 to 4000 never reaches spawn. The goals flag of measure is
     * optional, and leaving it out runs measure with false.
     */
    static void register(LiteralArgumentBuilder<CommandSourceStack> debug) {
        debug.then(Commands.m_82127_("bench")
                .then(Commands.m_82127_("lod")
                        .then(Commands.m_82127_("on").executes(c -> lod(c, false)))
                        .then(Commands.m_82127_("off").executes(c -> lod(c, true))))
                .then(Commands.m_82127_("platform")
                        .then(Commands.m_82129_("half", IntegerArgumentType.integer(8, 160))
                                .executes(c -> platform(c, IntegerArgumentType.getInteger(c, "half")))))
                .then(Commands.m_82127_("spawn")
                        .then(Commands.m_82129_("kind", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(
                                        List.of("bare", "walk", "idle", "vanilla"), b))
                                .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 4000))
                                        .executes(c -> spawn(c, StringArgumentType.getString(c, "kind"),
                                                IntegerArgumentType.getInteger(c, "count"))))))
                .then(Commands.m_82127_("measure")
                        .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(1, 600))
                                .then(Commands.m_82129_("label", StringArgumentType.string())
                                        .executes(c -> measure(c, false))
                                        .then(Commands.m_82129_("goals", BoolArgumentType.bool())
                                                .executes(c -> measure(c, BoolArgumentType.getBool(c, "goals")))))))
                .then(Commands.m_82127_("tally")
                        .then(Commands.m_82127_("start")
                                .then(Commands.m_82129_("radius", IntegerArgumentType.integer(8, 400))
                                        .executes(c -> say(c, BattleTally.start(
                                                c.getSource().m_81372_(), c.getSource().m_81371_(),
                                                IntegerArgumentType.getInteger(c, "radius"))))))
                        .then(Commands.m_82127_("until")
                                .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(1, 3600))
                                        .then(Commands.m_82129_("label", StringArgumentType.string())
                                                .executes(c -> {
                                                    // The reply is sent at once; the tally result comes
                                                    // later, when the battle ends or the time runs out.
                                                    BattleTally.until(IntegerArgumentType.getInteger(c, "seconds"),
                                                            StringArgumentType.getString(c, "label"));
                                                    return say(c, "итог - по концу боя или сроку");
                                                }))))
                        .then(Commands.m_82127_("stop")
                                .then(Commands.m_82129_("label", StringArgumentType.string())
                                        .executes(c -> say(c, BattleTally.stop(
                                                StringArgumentType.getString(c, "label")))))))
                .then(Commands.m_82127_("clear").executes(DebugBenchCommands::clear)));
    }

    /**
     * The flag is inverted: "on" passes off=false, which clears AiLodBudget.disabled. Being
     * static, it affects every level until it is switched again.
     */
    private static int lod(CommandContext<CommandSourceStack> c, boolean off) {
        AiLodBudget.disabled = off;
        c.getSource().m_288197_(
                () -> Component.m_237113_("§6[bench]§r LOD " + (off ? "§cвыключен" : "§aвключён")), true);
        return 1;
    }

    /**
     * The shift by 4 turns block coordinates into chunk coordinates, so every chunk the square
     * touches is loaded first. For example, with centre x=100 and half=8, the x range is 92..108,
     * which covers chunks 5 to 6.
     */
    private static int platform(CommandContext<CommandSourceStack> c, int half) {
        ServerLevel level = c.getSource().m_81372_();
        BlockPos center = BlockPos.m_274446_(c.getSource().m_81371_());
        for (int cx = (center.m_123341_() - half) >> 4; cx <= (center.m_123341_() + half) >> 4; cx++) {
            for (int cz = (center.m_123343_() - half) >> 4; cz <= (center.m_123343_() + half) >> 4; cz++) {
                level.m_6325_(cx, cz); // загрузить до модификации
            }
        }
        // The floor height is taken only at the centre column and one block below the top surface.
        // The whole square uses this single height, so on uneven ground it cuts into hills or
        // hangs over dips.
        int floor = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                center.m_123341_(), center.m_123343_()) - 1;
        BlockState stone = Blocks.f_50470_.m_49966_();
        BlockState air = Blocks.f_50016_.m_49966_();
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        for (int x = -half; x <= half; x++) {
            for (int z = -half; z <= half; z++) {
                int wx = center.m_123341_() + x;
                int wz = center.m_123343_() + z;
                mp.m_122178_(wx, floor, wz);
                // Each column gets stone at the floor height and eight air blocks above it, giving
                // a clear room eight blocks high.
                level.m_7731_(mp, stone, 2);
                for (int y = 1; y <= 8; y++) {
                    mp.m_122178_(wx, floor + y, wz);
                    level.m_7731_(mp, air, 2);
                }
            }
        }
        // The reported y is the level mobs stand on, one above the stone. The side is 2*half+1, so
        // half=8 reports 17×17.
        int y = floor + 1;
        c.getSource().m_288197_(() -> Component.m_237113_(
                String.format("§6[bench]§r площадка %d×%d, пол y=%d",
                        half * 2 + 1, half * 2 + 1, y)), true);
        return 1;
    }

    /**
     * Mobs are laid out row by row on a square grid centred on the source. For count=10, side=4
     * and the rows hold 4, 4 and 2 mobs; with STEP 1.5, x0 is at.x minus 3.
     */
    private static int spawn(CommandContext<CommandSourceStack> c, String kind, int count) {
        ServerLevel level = c.getSource().m_81372_();
        Vec3 at = c.getSource().m_81371_();
        // A fixed seed makes the yaw and faction rolls repeat from run to run, so bench runs can
        // be compared.
        var rng = new Random(20261024L);
        int side = (int) Math.ceil(Math.sqrt(count));
        double x0 = at.f_82479_ - side * STEP / 2.0;
        double z0 = at.f_82481_ - side * STEP / 2.0;
        List<Mob> born = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            double x = x0 + (i % side) * STEP;
            double z = z0 + (i / side) * STEP;
            // Height is read per cell, so each mob stands on the top surface at its own spot
            // rather than at the caller's height.
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    (int) Math.floor(x), (int) Math.floor(z));
            LivingEntity entity = switch (kind) {
                // The three custom kinds all build the same HOLY_NATION faction mob; they differ
                // only in what happens after spawning.
                case "bare", "walk", "idle" -> MobTypes.createForFaction(level, FactionId.HOLY_NATION, rng);
                case "vanilla" -> EntityType.f_20458_.m_20615_(level);
                default -> null;
            };
            // An unknown kind fails on the first iteration, since count is at least 1, so nothing
            // has been spawned when 0 is returned.
            if (entity == null) {
                c.getSource().m_81352_(Component.m_237113_("[bench] неизвестный состав " + kind));
                return 0;
            }
            // The cast relies on both factory branches producing a Mob.
            Mob m = (Mob) entity;
            m.m_7678_(x, y, z, rng.nextFloat() * 360.0F, 0.0F);
            m.m_21530_();
            // The tag is what lets clear find stand mobs in any level.
            m.m_20049_(Bench.TAG);
            // Every kind except idle has all goals removed from both goal selectors, since the
            // predicate matches everything; idle mobs keep their AI.
            if (!kind.equals("idle")) {
                m.f_21345_.m_262460_(g -> true);
                m.f_21346_.m_262460_(g -> true);
            }
            level.m_7967_(m);
            born.add(m);
        }
        // walk receives the whole list only after every mob has been added to the level.
        if (kind.equals("walk")) {
            Bench.walk(born, at, WALK_SPAN);
        }
        if (!kind.equals("idle")) {
            Bench.strip(born); // безмозглые любой масти, vanilla-husk тоже
        }
        c.getSource().m_288197_(
                () -> Component.m_237113_("§6[bench]§r " + kind + ": " + born.size()), true);
        // Returns the number of mobs actually spawned.
        return born.size();
    }

    private static int say(CommandContext<CommandSourceStack> c, String msg) {
        c.getSource().m_288197_(() -> Component.m_237113_("§6[bench]§r " + msg), true);
        return 1;
    }

    /**
     * Bench.start builds the status text that is echoed back; goals is false when the optional
     * argument is absent.
     */
    private static int measure(CommandContext<CommandSourceStack> c, boolean goals) {
        String msg = Bench.start(c.getSource().m_81377_(),
                StringArgumentType.getString(c, "label"),
                IntegerArgumentType.getInteger(c, "seconds"), goals);
        c.getSource().m_288197_(() -> Component.m_237113_("§6[bench]§r " + msg), true);
        return 1;
    }

    /**
     * Removes tagged mobs in every server level, plus any KenshiMobBase in the source's level
     * within 200 blocks. The distance is compared squared, against 40000.
     */
    private static int clear(CommandContext<CommandSourceStack> c) {
        int n = 0;
        var at = c.getSource().m_81371_();
        for (ServerLevel level : c.getSource().m_81377_().m_129785_()) {
            // Victims are collected first and discarded afterwards, so the entity list being
            // iterated is not changed mid-loop.
            List<Entity> doomed = new ArrayList<>();
            for (Entity e : level.m_8583_()) {
                boolean stand = e.m_19880_().contains(Bench.TAG);
                boolean battle = e instanceof KenshiMobBase
                        && level == c.getSource().m_81372_()
                        && e.m_20182_().m_82557_(at) < 200.0 * 200.0;
                if (stand || battle) {
                    doomed.add(e);
                }
            }
            for (Entity e : doomed) {
                e.m_146870_();
                n++;
            }
        }
        Bench.walk(List.of(), at, 0); // сброс состояния прогона ходьбы
        Bench.strip(List.of());
        // A final copy is needed because the feedback lambda cannot capture the mutable counter n.
        int total = n;
        c.getSource().m_288197_(
                () -> Component.m_237113_("§6[bench]§r убрано " + total), true);
        return total;
    }
}
