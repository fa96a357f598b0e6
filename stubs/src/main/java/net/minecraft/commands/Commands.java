// Stand-in for Minecraft's Commands (host class; no registry serves Minecraft): the server's command dispatcher, its builder helpers, and running a command line.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import net.minecraft.network.chat.Component;
import org.slf4j.Logger;

public class Commands {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** The game's own commands the host keeps: {@code tp <x> <y> <z>} (level 2) moves the source's entity there. */
    public Commands() {
        dispatcher.register(m_82127_("tp").requires(s -> s.m_6761_(2))
                .then(m_82129_("x", com.mojang.brigadier.arguments.DoubleArgumentType.doubleArg(-3.0E7, 3.0E7))
                .then(m_82129_("y", com.mojang.brigadier.arguments.DoubleArgumentType.doubleArg(-3.0E7, 3.0E7))
                .then(m_82129_("z", com.mojang.brigadier.arguments.DoubleArgumentType.doubleArg(-3.0E7, 3.0E7)).executes(c -> {
                    double x = com.mojang.brigadier.arguments.DoubleArgumentType.getDouble(c, "x"), y = com.mojang.brigadier.arguments.DoubleArgumentType.getDouble(c, "y"),
                            z = com.mojang.brigadier.arguments.DoubleArgumentType.getDouble(c, "z");
                    net.minecraft.world.entity.Entity e = c.getSource().m_81373_();
                    if (e == null) return 0;
                    e.m_6021_(x, y, z);
                    c.getSource().m_288197_(() -> Component.m_237113_("Teleported " + e.m_7755_().getString() + " to " + x + ", " + y + ", " + z), true);
                    return 1;
                })))));
    }

    /** A fixed-word node builder. */
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    /** A typed argument node builder. */
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** The tree that the command-registration event fills. */
    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /**
     * Runs one command line (a leading '/' is dropped) and returns its result. A parse or
     * syntax error, or an exception thrown by the command, is sent to the source as failure
     * feedback and gives 0.
     */
    public int m_230957_(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        ParseResults<CommandSourceStack> parse = dispatcher.parse(line, source);
        try {
            return dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getMessage()));
            return 0;
        } catch (Exception e) {
            LOGGER.error("Command exception: /{}", line, e);
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command: "
                    + e));
            return 0;
        }
    }
}
