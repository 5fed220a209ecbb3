// Stand-in for Brigadier (command tree, parser and executor), not its API: only what the mod and host call.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Adds the command to the tree (merging with an existing literal of the same name) and returns its node. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        // Returns the node now in the tree, the older one when names merge; Brigadier returns the
        // newly built node.
        return (LiteralCommandNode<S>) root.getChild(built.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getException() != null) {
            throw parse.getException();
        }
        CommandContext<S> context = parse.getContext();
        return context.getCommand().run(context);
    }

    public ParseResults<S> parse(String input, S source) {
        Walk<S> walk = new Walk<>(input, source);
        Success<S> success = walk.visit(root, 0, new HashMap<>());
        if (success != null) {
            CommandContext<S> context = new CommandContext<>(source, success.arguments, success.command);
            return new ParseResults<>(input, source, context, null, walk.suggestNode, walk.suggestStart, walk.suggestArgs);
        }
        return new ParseResults<>(input, source, null, walk.failure, walk.suggestNode, walk.suggestStart, walk.suggestArgs);
    }

    /** Completions for the last (possibly empty) token of the parsed line: matching literals and custom argument suggestions. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) throws CommandSyntaxException {
        String input = parse.getInput();
        int start = parse.getSuggestionStart();
        TreeSet<String> texts = new TreeSet<>();
        CommandNode<S> node = parse.getSuggestionNode();
        if (node != null) {
            String typed = input.substring(start);
            CommandContext<S> context = new CommandContext<>(parse.getSource(), parse.getSuggestionArguments(), null);
            for (CommandNode<S> child : node.getChildren()) {
                if (!child.canUse(parse.getSource())) {
                    continue;
                }
                if (child instanceof LiteralCommandNode<S> literal) {
                    if (literal.getLiteral().startsWith(typed)) {
                        texts.add(literal.getLiteral());
                    }
                } else if (child instanceof ArgumentCommandNode<S, ?> argument && argument.getCustomSuggestions() != null) {
                    texts.addAll(argument.getCustomSuggestions()
                        .getSuggestions(context, new SuggestionsBuilder(input, start)).join().getList());
                }
            }
        }
        return CompletableFuture.completedFuture(new Suggestions(new ArrayList<>(texts)));
    }

    private record Success<S>(Command<S> command, Map<String, Object> arguments) {
    }

    // Depth-first walk over the tree, one space-separated token per level. A matching literal is the only way on;
    // otherwise each argument is tried, and one that fails further on falls back to the next (the failure that got
    // furthest is reported).
    private static final class Walk<S> {
        private final String input;
        private final S source;
        private CommandSyntaxException failure;
        private int failureCursor = -1;
        private CommandNode<S> suggestNode;
        private int suggestStart = -1;
        private Map<String, Object> suggestArgs = Map.of();

        Walk(String input, S source) {
            this.input = input;
            this.source = source;
        }

        /**
         * Keeps only the error that got furthest; Brigadier throws an argument's own error only
         * when it is the only one.
         */
        private void fail(String message, int cursor) {
            if (cursor > failureCursor) {
                failure = new CommandSyntaxException(message, input, cursor);
                failureCursor = cursor;
            }
        }

        private void fail(CommandSyntaxException exception) {
            if (exception.getCursor() > failureCursor) {
                failure = exception;
                failureCursor = exception.getCursor();
            }
        }

        Success<S> visit(CommandNode<S> node, int cursor, Map<String, Object> arguments) {
            // The last token starts here (at the start or after a space, with no space after it): remember for completions.
            boolean tokenStart = cursor == 0 || input.charAt(cursor - 1) == ' ';
            if (tokenStart && input.indexOf(' ', cursor) < 0 && cursor >= suggestStart) {
                suggestNode = node;
                suggestStart = cursor;
                suggestArgs = Map.copyOf(arguments);
            }
            if (cursor >= input.length()) {
                if (node.getCommand() != null) {
                    return new Success<>(node.getCommand(), arguments);
                }
                fail("Unknown or incomplete command", cursor);
                return null;
            }
            int end = input.indexOf(' ', cursor);
            String token = input.substring(cursor, end < 0 ? input.length() : end);
            // A literal beats an argument that would accept the same word: when one matches, it is the only way on.
            CommandNode<S> literal = node.getChild(token);
            if (literal instanceof LiteralCommandNode<S>) {
                // A literal the source may not use fails here with its own message; Brigadier
                // skips it and reports unknown command.
                if (!literal.canUse(source)) {
                    fail("You do not have permission to use '" + token + "'", cursor);
                    return null;
                }
                return next(literal, cursor + token.length(), arguments);
            }
            boolean matchedAny = false;
            for (CommandNode<S> child : node.getChildren()) {
                if (!(child instanceof ArgumentCommandNode<S, ?> argument) || !child.canUse(source)) {
                    continue;
                }
                matchedAny = true;
                StringReader reader = new StringReader(input);
                reader.setCursor(cursor);
                Object value;
                try {
                    value = argument.getType().parse(reader);
                } catch (CommandSyntaxException e) {
                    fail(e);
                    continue;
                }
                if (reader.canRead() && reader.peek() != ' ') {
                    fail("Expected whitespace to end one argument, but found trailing data", reader.getCursor());
                    continue;
                }
                Map<String, Object> withValue = new HashMap<>(arguments);
                withValue.put(argument.getName(), value);
                Success<S> success = next(child, reader.getCursor(), withValue);
                if (success != null) {
                    return success;
                }
            }
            if (!matchedAny) {
                fail(node instanceof RootCommandNode ? "Unknown command '" + token + "'" : "Incorrect argument for command", cursor);
            }
            return null;
        }

        // After a token: either the line ends here, or a single space separates it from the next token.
        private Success<S> next(CommandNode<S> child, int cursor, Map<String, Object> arguments) {
            // A trailing space is skipped, so "cmd " runs cmd; Brigadier leaves it unread and
            // rejects the line.
            if (cursor < input.length()) {
                cursor++;
            }
            return visit(child, cursor, arguments);
        }
    }
}
