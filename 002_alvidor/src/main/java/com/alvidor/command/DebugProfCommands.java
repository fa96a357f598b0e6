/*
 * Builds the "prof" subtree under the debug node that the caller passes in. The status, start and
 * dump subcommands forward to Prof and echo the text it returns, while stop sends a fixed reply.
 * The inject subcommands read a millisecond count between 1 and 5000 and hand it, together with
 * their kind, to Prof.inject. Every reply goes through say, which adds a tag and reports success.
 */
package com.alvidor.command;

import com.alvidor.diag.prof.Prof;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/**
 * debug prof - кнопки профайлера тика (см. diag.prof.Prof): старт, стоп,
 * дамп, статус и искусственный лаг для проверки записи.
 *
 *   debug prof start|stop|dump|status
 *   debug prof inject sleep <мс>
 *   debug prof inject spin <мс>
 *   debug prof inject alloc <мс>
 *     все три - в следующем тике; только при включённой записи.
 */
final class DebugProfCommands {

    private DebugProfCommands() {}

    /**
     * Adds children to the caller's builder in place and returns nothing.
     */
    static void register(LiteralArgumentBuilder<CommandSourceStack> debug) {
        debug.then(Commands.m_82127_("prof")
                .then(Commands.m_82127_("status").executes(c -> say(c, Prof.status())))
                .then(Commands.m_82127_("start").executes(c ->
                        say(c, Prof.start(c.getSource().m_81377_(), "команда"))))
                .then(Commands.m_82127_("stop").executes(c -> {
                    // Stop passes a fixed reason string, and the chat reply is fixed text rather
                    // than anything Prof returns.
                    Prof.stop("command-prof-stop");
                    return say(c, "запись закрыта");
                }))
                .then(Commands.m_82127_("dump").executes(c -> say(c,
                        "сброшено на диск: " + Prof.dump())))
                .then(Commands.m_82127_("inject")
                        .then(inject("sleep"))
                        .then(inject("spin"))
                        .then(inject("alloc"))));
    }

    /**
     * One builder is made per kind, and the lambda captures that kind, so sleep, spin and alloc
     * share the same code.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> inject(String kind) {
        return Commands.m_82127_(kind)
                .then(Commands.m_82129_("ms", IntegerArgumentType.integer(1, 5000))
                        .executes(c -> {
                            int ms = IntegerArgumentType.getInteger(c, "ms");
                            // When recording is off, nothing is injected, but the command still
                            // counts as successful because say returns 1.
                            if (!Prof.on) return say(c, "запись выключена - нечего проверять");
                            Prof.inject(kind, ms);
                            return say(c, "в следующем тике: " + kind + " " + ms
                                    + " мс (смотреть: kcp.py slow --over 50)");
                        }));
    }

    /**
     * Always returns 1, so each executes lambda can end with this call.
     */
    private static int say(CommandContext<CommandSourceStack> c, String text) {
        c.getSource().m_288197_(() -> Component.m_237113_("§6[prof]§r " + text), false);
        return 1;
    }
}
