// Stand-in for Brigadier's command context (com.mojang.brigadier.context.CommandContext): source, input and parsed arguments.
package com.mojang.brigadier.context;

import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;

    public CommandContext(S source, Map<String, Object> arguments) {
        this.source = source;
        this.arguments = Map.copyOf(arguments);
    }

    public S getSource() {
        return source;
    }

    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        // A primitive class such as int.class fails here; Brigadier checks its wrapper class
        // instead.
        if (!type.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is not of type " + type.getSimpleName());
        }
        return type.cast(value);
    }
}
