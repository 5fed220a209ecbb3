// Stand-in for Brigadier (the outcome of parsing one command line), not its API: only what the host calls.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.Map;

public class ParseResults<S> {
    private final String input;
    private final S source;
    private final CommandContext<S> context;
    private final CommandSyntaxException exception;
    // Where the last token being typed starts, under which node, and the arguments parsed before it (for suggestions).
    private final CommandNode<S> suggestionNode;
    private final int suggestionStart;
    private final Map<String, Object> suggestionArguments;

    ParseResults(String input, S source, CommandContext<S> context, CommandSyntaxException exception,
                 CommandNode<S> suggestionNode, int suggestionStart, Map<String, Object> suggestionArguments) {
        this.input = input;
        this.source = source;
        this.context = context;
        this.exception = exception;
        this.suggestionNode = suggestionNode;
        this.suggestionStart = suggestionStart;
        this.suggestionArguments = suggestionArguments;
    }

    public String getInput() {
        return input;
    }

    public S getSource() {
        return source;
    }

    /** The context to run, or null when the line did not parse. */
    public CommandContext<S> getContext() {
        return context;
    }

    /** Why the line did not parse, or null. */
    public CommandSyntaxException getException() {
        return exception;
    }

    CommandNode<S> getSuggestionNode() {
        return suggestionNode;
    }

    int getSuggestionStart() {
        return suggestionStart;
    }

    Map<String, Object> getSuggestionArguments() {
        return suggestionArguments;
    }
}
