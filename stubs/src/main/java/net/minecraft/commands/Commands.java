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

    public Commands() {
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
