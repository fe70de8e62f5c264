// Stand-in for Brigadier's CommandDispatcher, not the real one: holds the command tree, parses a
// typed line (literals and argument types, checking each node's requirement) and runs the command
// it reaches; also collects suggestions for a partly typed line.
package com.mojang.brigadier;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public CommandDispatcher() {}

    public RootCommandNode<S> getRoot() { return root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        // Returns the node held in the tree, which is the earlier node when this name was already
        // registered and the new one was merged into it; Brigadier returns the freshly built node
        // instead.
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    /** Parses the line (without a leading slash) for the source and runs the command reached. */
    public int execute(String input, S source) throws CommandSyntaxException {
        CommandContext<S> context = parse(root, input, 0, source, new HashMap<>());
        if (context == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input, 0);
        }
        return context.getCommand().run(context);
    }

    /** Finds a full parse below node from cursor, literals before arguments; null if none. */
    private CommandContext<S> parse(CommandNode<S> node, String input, int cursor, S source,
            Map<String, Object> arguments) {
        if (cursor >= input.length()) {
            return node.getCommand() == null ? null
                    : new CommandContext<>(source, input, arguments, node.getCommand());
        }
        if (node != root) {
            if (input.charAt(cursor) != ' ') return null;
            cursor++;
        }
        String rest = input.substring(cursor);
        for (CommandNode<S> child : node.getChildren()) {
            if (!(child instanceof LiteralCommandNode) || !child.canUse(source)) continue;
            String literal = child.getName();
            if (rest.equals(literal) || rest.startsWith(literal + " ")) {
                CommandContext<S> found = parse(child, input, cursor + literal.length(), source, arguments);
                if (found != null) return found;
            }
        }
        // Arguments are tried even after a matching literal led to no full parse, and the first
        // argument that parses through wins; Brigadier drops argument children once a literal
        // matches the next word, and compares the parses it gets to pick one.
        for (CommandNode<S> child : node.getChildren()) {
            if (!(child instanceof ArgumentCommandNode) || !child.canUse(source)) continue;
            ArgumentType<?> type = ((ArgumentCommandNode<S, ?>) child).getType();
            StringReader reader = new StringReader(input);
            reader.setCursor(cursor);
            try {
                Object value = type.parse(reader);
                Map<String, Object> withValue = new HashMap<>(arguments);
                withValue.put(child.getName(), value);
                CommandContext<S> found = parse(child, input, reader.getCursor(), source, withValue);
                if (found != null) return found;
            } catch (CommandSyntaxException e) {
                // this argument does not fit here; try the next child
            }
        }
        return null;
    }

    private void collect(CommandNode<S> node, String input, int cursor, S source,
            Map<String, Object> arguments, List<Suggestion> out) {
        String rest = input.substring(cursor);
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            if (child instanceof LiteralCommandNode) {
                String literal = child.getName();
                if (rest.startsWith(literal + " ")) {
                    collect(child, input, cursor + literal.length() + 1, source, arguments, out);
                } else if (rest.indexOf(' ') < 0 && literal.startsWith(rest)) {
                    out.add(new Suggestion(cursor, literal));
                }
                continue;
            }
            ArgumentCommandNode<S, ?> argument = (ArgumentCommandNode<S, ?>) child;
            StringReader reader = new StringReader(input);
            reader.setCursor(cursor);
            boolean parsedToEnd = true;
            try {
                Object value = argument.getType().parse(reader);
                if (reader.canRead() && reader.peek() == ' ') {
                    parsedToEnd = false;
                    Map<String, Object> withValue = new HashMap<>(arguments);
                    withValue.put(child.getName(), value);
                    collect(child, input, reader.getCursor() + 1, source, withValue, out);
                }
            } catch (CommandSyntaxException e) {
                // not parsable yet: suggest for what is typed
            }
            if (parsedToEnd && argument.getCustomSuggestions() != null) {
                CommandContext<S> context = new CommandContext<>(source, input, arguments, child.getCommand());
                try {
                    out.addAll(argument.getCustomSuggestions()
                            .getSuggestions(context, new SuggestionsBuilder(input, cursor)).join().getList());
                } catch (CommandSyntaxException e) {
                    // no suggestions from this argument
                }
            }
        }
    }
}
