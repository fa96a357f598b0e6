// Stand-in for Brigadier's CommandContext (Mojang library; no registry serves it): the source, parsed arguments and nodes of one command run.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;

import java.util.List;
import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final Command<S> command;
    private final Map<String, ParsedArgument<S, ?>> arguments;
    private final List<ParsedCommandNode<S>> nodes;

    /**
     * Brigadier's constructor also takes the input string, root node, range, child context,
     * redirect modifier and fork flag; this stub keeps only these four.
     */
    public CommandContext(S source, Map<String, ParsedArgument<S, ?>> arguments, Command<S> command,
                          List<ParsedCommandNode<S>> nodes) {
        this.source = source;
        this.arguments = arguments;
        this.command = command;
        this.nodes = nodes;
    }

    public S getSource() {
        return source;
    }

    public Command<S> getCommand() {
        return command;
    }

    /** The value of argument {@code name}, checked against {@code clazz} (a primitive class takes its box). */
    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> clazz) {
        ParsedArgument<S, ?> argument = arguments.get(name);
        if (argument == null) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        Object result = argument.getResult();
        if (!box(clazz).isAssignableFrom(result.getClass())) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as "
                    + result.getClass().getSimpleName() + ", not " + clazz);
        }
        return (V) result;
    }

    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) return c;
        if (c == int.class) return Integer.class;
        if (c == long.class) return Long.class;
        if (c == float.class) return Float.class;
        if (c == double.class) return Double.class;
        if (c == boolean.class) return Boolean.class;
        if (c == short.class) return Short.class;
        if (c == byte.class) return Byte.class;
        if (c == char.class) return Character.class;
        return Void.class;
    }

    public List<ParsedCommandNode<S>> getNodes() {
        return nodes;
    }
}
