/*
 * Builds a parameterless worldstate command that prints a diagnostic report to the command source.
 * The report is one server-wide line, then a summary line for each level. Each player in that
 * level then gets a chunk-state line, plus a line about the nearest mob when one lies within 48
 * blocks. node() only attaches run as the executor, and run does all counting and formatting
 * through nearestMob, yn and say. Nothing is kept between calls, so each invocation recomputes the
 * report from live server state.
 */
package com.alvidor.command;

import com.alvidor.entity.KenshiMobBase;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;

/**
 * worldstate - сводка состояния миров: тик сервера, время, загруженные и
 * принудительные чанки, число сущностей и мобов с NoAi, выключено ли сохранение.
 * Для каждого игрока показывает, тикает ли его чанк, загружены ли сущности чанка
 * и разрешён ли спавн, а также данные ближайшего моба в радиусе 48 блоков.
 */
final class DebugWorldStateCommand {

    /**
     * Static-only holder; the private constructor keeps it from being instantiated.
     */
    private DebugWorldStateCommand() {}

    /**
     * No requires() check is attached here, unlike the operator-only nodes in the sibling command
     * classes.
     */
    static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("worldstate").executes(DebugWorldStateCommand::run);
    }

    private static int run(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        MinecraftServer server = src.m_81377_();

        say(src, "§6[worldstate]§r тик сервера " + server.m_129921_());

        for (ServerLevel level : server.m_129785_()) {
            // Counters restart for each level, so each summary line covers only that level; noAi
            // counts a subset of mobs, which count a subset of entities.
            int entities = 0, mobs = 0, noAi = 0;
            for (Entity e : level.m_8583_()) {
                entities++;
                if (e instanceof Mob m) {
                    mobs++;
                    if (m.m_21525_()) noAi++;
                }
            }
            // The red save-disabled marker is appended only when the level's f_8564_ flag is set;
            // otherwise nothing is added.
            say(src, "§e" + level.m_46472_().m_135782_()
                    + "§r: время " + level.m_46467_()
                    + ", игроков " + level.m_6907_().size()
                    + ", чанков " + level.m_7726_().m_8482_()
                    + ", принудит. чанков " + level.m_8902_().size()
                    + ", сущностей " + entities + " (мобов " + mobs + ", из них NoAi " + noAi + ")"
                    + (level.f_8564_ ? ", §cсохранение ВЫКЛ§r" : ""));

            for (ServerPlayer p : level.m_6907_()) {
                ChunkPos cp = p.m_146902_();
                say(src, "  " + p.m_36316_().getName() + " " + p.m_20183_().m_123344_()
                        + " [" + p.f_8941_.m_9290_().m_46405_() + "]"
                        + ": чанк сущностей тикает " + yn(level.m_143340_(p.m_20183_()))
                        + ", сущности чанка загружены " + yn(level.m_143319_(cp.m_45588_()))
                        + ", спавн разрешён " + yn(level.m_201916_(cp)));

                // The lookup runs once per player, so two players standing together can both get
                // the same mob reported.
                Mob near = nearestMob(level, p);
                if (near != null) {
                    // m_20280_ is a squared distance, so the square root is taken and truncated to
                    // whole blocks; for example, a squared distance of 50 prints 7. Suspension
                    // count and LOD tier appear only for KenshiMobBase mobs.
                    say(src, "  ближайший моб " + near.m_6095_().m_147048_()
                            + " в " + (int) Math.sqrt(near.m_20280_(p)) + " бл:"
                            + " тиков " + near.f_19797_
                            + ", NoAi " + yn(near.m_21525_())
                            + (near instanceof KenshiMobBase km
                                    ? ", приостановки ИИ " + km.aiSuspension()
                                            + ", LOD " + km.lodTier
                                    : "")
                            + ", его чанк тикает " + yn(level.m_143340_(
                                    near.m_20183_())));
                }
            }
        }
        // Reports 1 whatever the number of levels, players or mobs.
        return 1;
    }

    /**
     * Scans mobs inside the player's box grown by 48 blocks and keeps the one with the smallest
     * squared distance. Starting bd at 48 squared drops box-corner mobs beyond a 48-block sphere,
     * and null comes back when none qualifies.
     */
    private static Mob nearestMob(ServerLevel level, ServerPlayer p) {
        Mob best = null;
        double bd = 48.0 * 48.0;
        for (Mob m : level.m_45976_(Mob.class, p.m_20191_().m_82400_(48.0))) {
            double d = m.m_20280_(p);
            // Strict less-than keeps the first mob found when two are equally close.
            if (d < bd) { bd = d; best = m; }
        }
        return best;
    }

    /**
     * Green "yes" or red "NO", so a failing state stands out in the report.
     */
    private static String yn(boolean b) {
        return b ? "§aда§r" : "§cНЕТ§r";
    }

    /**
     * Passes false as the second argument, unlike the writing faction commands, which pass true.
     */
    private static void say(CommandSourceStack src, String s) {
        src.m_288197_(() -> Component.m_237113_(s), false);
    }
}
