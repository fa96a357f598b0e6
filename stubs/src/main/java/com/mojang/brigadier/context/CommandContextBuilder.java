// Stand-in for Brigadier's CommandContextBuilder (Mojang library; no registry serves it): the context collected while parsing.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandContextBuilder<S> {
    private final Map<String, ParsedArgument<S, ?>> arguments = new LinkedHashMap<>();
    private final List<ParsedCommandNode<S>> nodes = new ArrayList<>();
    private final S source;
    private Command<S> command;
    private StringRange range;

    public CommandContextBuilder(S source, int start) {
        this.source = source;
        this.range = StringRange.at(start);
    }

    public S getSource() {
        return source;
    }

    public CommandContextBuilder<S> withArgument(String name, ParsedArgument<S, ?> argument) {
        arguments.put(name, argument);
        return this;
    }

    public CommandContextBuilder<S> withCommand(Command<S> command) {
        this.command = command;
        return this;
    }

    /**
     * Brigadier also records the node's redirect modifier and fork flag here; this stub keeps only
     * the node and the widened range.
     */
    public CommandContextBuilder<S> withNode(CommandNode<S> node, StringRange range) {
        nodes.add(new ParsedCommandNode<>(node, range));
        this.range = StringRange.encompassing(this.range, range);
        return this;
    }

    public CommandContextBuilder<S> copy() {
        CommandContextBuilder<S> copy = new CommandContextBuilder<>(source, range.getStart());
        copy.command = command;
        copy.arguments.putAll(arguments);
        copy.nodes.addAll(nodes);
        copy.range = range;
        return copy;
    }

    public List<ParsedCommandNode<S>> getNodes() {
        return nodes;
    }

    public StringRange getRange() {
        return range;
    }

    /**
     * Brigadier's build takes the input string and also builds any child context; this stub has
     * neither.
     */
    public CommandContext<S> build() {
        return new CommandContext<>(source, new LinkedHashMap<>(arguments), command, new ArrayList<>(nodes));
    }
}
