// Stand-in for Brigadier's CommandDispatcher (Mojang library; no registry serves it): holds the command tree, parses input against it and runs the matched command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    public static final char ARGUMENT_SEPARATOR_CHAR = ' ';

    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Adds a top-level command; one registered again under the same name is merged into the old one. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        CommandNode<S> node = root.getChild(built.getName());
        // Returns the node kept in the tree, which is the older one when the name was already
        // registered; Brigadier's own register returns the newly built node instead.
        return node instanceof LiteralCommandNode<S> literal ? literal : built;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /**
     * Runs a parsed command. Input left unread means no path matched: the single error met is
     * thrown if there was exactly one, else "Unknown command" (nothing matched) or "Incorrect
     * argument for command" (a path matched partway). A match without an {@code executes}
     * command is "Unknown or incomplete command".
     */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) {
                throw parse.getExceptions().values().iterator().next();
            }
            if (parse.getContext().getRange().isEmpty()) {
                throw CommandSyntaxException.at(reader, "Unknown command");
            }
            throw CommandSyntaxException.at(reader, "Incorrect argument for command");
        }
        // Only this one context's command runs; Brigadier's dispatcher also walks redirected child
        // contexts and forks, and reports each result to a result consumer.
        CommandContext<S> context = parse.getContext().build();
        if (context.getCommand() == null) {
            throw CommandSyntaxException.at(reader, "Unknown or incomplete command");
        }
        return context.getCommand().run(context);
    }

    public ParseResults<S> parse(String command, S source) {
        return parse(new StringReader(command), source);
    }

    public ParseResults<S> parse(StringReader command, S source) {
        CommandContextBuilder<S> context = new CommandContextBuilder<>(source, command.getCursor());
        return parseNodes(root, command, context);
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader originalReader,
                                       CommandContextBuilder<S> contextSoFar) {
        S source = contextSoFar.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = null;
        List<ParseResults<S>> potentials = null;

        for (CommandNode<S> child : node.getRelevantNodes(originalReader)) {
            if (!child.canUse(source)) continue;
            CommandContextBuilder<S> context = contextSoFar.copy();
            StringReader reader = new StringReader(originalReader);
            try {
                // A RuntimeException from a node's parse escapes here, whereas Brigadier turns it
                // into a syntax error recorded for that node.
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ARGUMENT_SEPARATOR_CHAR) {
                    throw CommandSyntaxException.at(reader,
                            "Expected whitespace to end one argument, but found trailing data");
                }
            } catch (CommandSyntaxException ex) {
                if (errors == null) errors = new LinkedHashMap<>();
                errors.put(child, ex);
                continue;
            }

            context.withCommand(child.getCommand());
            ParseResults<S> result;
            // Parsing never follows a node's redirect here, whereas Brigadier's parser goes on at
            // the redirect target.
            if (reader.canRead(2)) {
                reader.skip();
                result = parseNodes(child, reader, context);
            } else {
                result = new ParseResults<>(context, reader, Collections.emptyMap());
            }
            if (potentials == null) potentials = new ArrayList<>(1);
            potentials.add(result);
        }

        if (potentials != null) {
            if (potentials.size() > 1) {
                // A path that reads all the input wins over one that stops early, then one without errors.
                potentials.sort((a, b) -> {
                    if (!a.getReader().canRead() && b.getReader().canRead()) return -1;
                    if (a.getReader().canRead() && !b.getReader().canRead()) return 1;
                    if (a.getExceptions().isEmpty() && !b.getExceptions().isEmpty()) return -1;
                    if (!a.getExceptions().isEmpty() && b.getExceptions().isEmpty()) return 1;
                    return 0;
                });
            }
            return potentials.get(0);
        }
        return new ParseResults<>(contextSoFar, originalReader,
                errors == null ? Collections.emptyMap() : errors);
    }

    /**
     * Completions for the end of the parsed input: the literal children whose names start with the
     * last word, and the argument children's own suggestion providers.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String full = parse.getReader().getString();
        CommandContextBuilder<S> context = parse.getContext();
        List<ParsedCommandNode<S>> nodes = context.getNodes();

        CommandNode<S> parent = root;
        int start = 0;
        for (ParsedCommandNode<S> parsed : nodes) {
            if (parsed.getRange().getEnd() < full.length()) {
                parent = parsed.getNode();
                start = Math.min(full.length(), parsed.getRange().getEnd() + 1);
            }
        }

        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        CommandContext<S> built = context.build();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(context.getSource())) continue;
            SuggestionsBuilder builder = new SuggestionsBuilder(full, start);
            if (child instanceof LiteralCommandNode<S> literal) {
                if (literal.getLiteral().toLowerCase(Locale.ROOT).startsWith(builder.getRemainingLowerCase())) {
                    builder.suggest(literal.getLiteral());
                }
                futures.add(builder.buildFuture());
            } else if (child instanceof ArgumentCommandNode<S, ?> argument && argument.getCustomSuggestions() != null) {
                try {
                    futures.add(argument.getCustomSuggestions().getSuggestions(built, builder));
                } catch (CommandSyntaxException ignored) {
                    futures.add(Suggestions.empty());
                }
            }
        }
        CompletableFuture<Suggestions> result = new CompletableFuture<>();
        CompletableFuture.allOf(futures.toArray(new CompletableFuture<?>[0])).thenRun(() -> {
            List<Suggestions> all = new ArrayList<>();
            for (CompletableFuture<Suggestions> future : futures) all.add(future.join());
            result.complete(Suggestions.merge(all));
        });
        return result;
    }
}
