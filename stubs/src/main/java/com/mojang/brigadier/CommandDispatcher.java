// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher: parses literals and arguments, checks requires, runs
// executes, and reports parse errors with the texts Minecraft shows.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private static final String UNKNOWN_COMMAND = "Unknown or incomplete command, see below for error";
    private static final String INCORRECT_ARGUMENT = "Incorrect argument for command";
    private static final String TRAILING_DATA = "Expected whitespace to end one argument, but found trailing data";

    private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        // Registering a second command with the same literal replaces the first one here, whereas
        // Brigadier merges the children of both nodes.
        roots.put(command.getLiteral(), command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        List<CommandSyntaxException> errors = new ArrayList<>();
        Collection<? extends ArgumentBuilder<S, ?>> children = roots.values();
        ArgumentBuilder<S, ?> node = null;
        int start = 0;
        while (true) {
            int space = input.indexOf(' ', start);
            String word = input.substring(start, space < 0 ? input.length() : space);
            // A literal that matches the next word is the only candidate; otherwise every argument is tried.
            List<ArgumentBuilder<S, ?>> candidates = new ArrayList<>();
            for (ArgumentBuilder<S, ?> child : children) {
                if (child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(word)) {
                    candidates.add(child);
                }
            }
            if (candidates.isEmpty()) {
                children.stream().filter(child -> child instanceof RequiredArgumentBuilder).forEach(candidates::add);
            }
            ArgumentBuilder<S, ?> next = null;
            errors.clear();
            for (ArgumentBuilder<S, ?> child : candidates) {
                if (!child.getRequirement().test(source)) {
                    continue;
                }
                reader.setCursor(start + word.length());
                if (child instanceof RequiredArgumentBuilder<?, ?> argument) {
                    reader.setCursor(start);
                    try {
                        arguments.put(argument.getName(), argument.getType().parse(reader));
                        if (reader.canRead() && reader.peek() != ' ') {
                            throw reader.error(TRAILING_DATA);
                        }
                    } catch (CommandSyntaxException exception) {
                        errors.add(exception);
                        continue;
                    }
                }
                // The first argument child that parses is kept, and later ones are not tried even
                // if the rest of the input then fails; Brigadier parses every candidate and keeps
                // the best.
                next = child;
                break;
            }
            if (next == null) {
                break;
            }
            node = next;
            start = reader.getCursor();
            if (input.length() - start < 2) {
                break;
            }
            start++;
            children = node.getArguments();
        }
        if (start < input.length()) {
            if (errors.size() == 1) {
                throw errors.get(0);
            }
            throw new CommandSyntaxException(node == null ? UNKNOWN_COMMAND : INCORRECT_ARGUMENT, input, start);
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException(UNKNOWN_COMMAND, input, start);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
