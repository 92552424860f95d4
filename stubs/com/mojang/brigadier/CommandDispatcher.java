// Stand-in for Brigadier's dispatcher (com.mojang.brigadier.CommandDispatcher): a tree of literals and arguments, run on a line.
package com.mojang.brigadier;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    private static final String UNKNOWN_COMMAND = "Unknown or incomplete command, see below for error";

    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** Adds a literal to the root; a root of the same name is merged, as Brigadier does. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Parses the line (no leading slash) as the source and runs the command it reaches. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Walk<S> walk = new Walk<>();
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> found = walk.descend(root, new StringReader(input), source, arguments);
        if (found == null) {
            if (walk.argumentError != null) {
                throw walk.argumentError;
            }
            // Points after the word where parsing stopped, e.g. "vq<--[HERE]".
            int end = input.indexOf(' ', walk.furthest + 1);
            throw new CommandSyntaxException(UNKNOWN_COMMAND, input, end < 0 ? input.length() : end);
        }
        return found.getCommand().run(new CommandContext<>(source, walk.arguments));
    }

    /** One depth-first parse: the first full path to a node with a command wins. */
    private static final class Walk<S> {
        private int furthest;
        private CommandSyntaxException argumentError;
        private Map<String, Object> arguments = Map.of();

        private CommandNode<S> descend(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) {
            furthest = Math.max(furthest, reader.getCursor());
            if (!reader.canRead()) {
                if (node.getCommand() != null && !(node instanceof RootCommandNode)) {
                    this.arguments = arguments;
                    return node;
                }
                return null;
            }
            if (!(node instanceof RootCommandNode)) {
                if (reader.peek() != ' ') {
                    return null;
                }
                reader.skip();
            }
            int start = reader.getCursor();
            // Brigadier instead tries only the literal child that matches the next word, or the
            // argument children when none does, and keeps the best of the parses it collects
            // rather than the first.
            for (CommandNode<S> child : node.getChildren()) {
                if (!child.canUse(source)) {
                    continue;
                }
                Map<String, Object> parsed = new LinkedHashMap<>(arguments);
                try {
                    child.parse(reader, parsed);
                    if (!reader.canRead() || reader.peek() == ' ') {
                        CommandNode<S> found = descend(child, reader, source, parsed);
                        if (found != null) {
                            return found;
                        }
                    }
                } catch (CommandSyntaxException failed) {
                    if (child instanceof ArgumentCommandNode<?, ?>
                            && (argumentError == null || failed.getCursor() >= argumentError.getCursor())) {
                        argumentError = failed;
                    }
                }
                reader.setCursor(start);
            }
            return null;
        }
    }
}
