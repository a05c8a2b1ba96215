// Stand-in for Brigadier's CommandDispatcher (not served here): registers command trees and runs command lines
// against them (words separated by single spaces; literals before arguments; requirements checked).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(new StringReader(input), source);
    }

    public int execute(StringReader input, S source) throws CommandSyntaxException {
        CommandContext<S> context = parse(input, source);
        return context.getCommand().run(context);
    }

    /** Parses a whole command line into the context of the command it names. */
    public CommandContext<S> parse(StringReader input, S source) throws CommandSyntaxException {
        // The command's context is returned directly and parsing throws at the first failure,
        // whereas Brigadier's parse returns ParseResults that keep partial progress and errors for
        // execute to report.
        return parseFrom(root, input, new LinkedHashMap<>(), source);
    }

    private CommandContext<S> parseFrom(CommandNode<S> node, StringReader reader, Map<String, Object> arguments, S source)
            throws CommandSyntaxException {
        if (!reader.canRead()) {
            if (node.getCommand() != null) return new CommandContext<>(source, reader.getString(), arguments, node.getCommand());
            throw CommandSyntaxException.at(reader, "Unknown or incomplete command");
        }
        int start = reader.getCursor();
        CommandSyntaxException error = null;
        for (CommandNode<S> child : ordered(node)) {
            if (!child.canUse(source)) continue;
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            try {
                child.parse(reader, childArguments);
                if (reader.canRead()) {
                    if (reader.peek() != ' ') throw CommandSyntaxException.at(reader, "Expected whitespace to end one argument, but found trailing data");
                    reader.skip();
                    if (!reader.canRead()) throw CommandSyntaxException.at(reader, "Unknown or incomplete command");
                }
                return parseFrom(child, reader, childArguments, source);
            } catch (CommandSyntaxException e) {
                // a literal that does not match says little; keep the first more telling error
                if (error == null || error.getMessage().startsWith("Expected literal") && !e.getMessage().startsWith("Expected literal")) {
                    error = e;
                }
                reader.setCursor(start);
            }
        }
        if (error == null || error.getMessage().startsWith("Expected literal")) {
            throw CommandSyntaxException.at(reader, node == root ? "Unknown command" : "Incorrect argument for command");
        }
        throw error;
    }

    private static <S> List<CommandNode<S>> ordered(CommandNode<S> node) {
        List<CommandNode<S>> literals = new ArrayList<>();
        List<CommandNode<S>> others = new ArrayList<>();
        // Every literal is tried and then every argument child, so an argument can still be tried
        // after a literal matched the word, whereas Brigadier only tries the literal named by the
        // next word when one exists.
        for (CommandNode<S> child : node.getChildren()) (child instanceof LiteralCommandNode ? literals : others).add(child);
        literals.addAll(others);
        return literals;
    }
}
