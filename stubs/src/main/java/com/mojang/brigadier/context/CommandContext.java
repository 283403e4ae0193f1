// Stand-in for Brigadier's com.mojang.brigadier.context.CommandContext: the source and parsed arguments of a command.
package com.mojang.brigadier.context;

import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;

    public CommandContext(S source, Map<String, Object> arguments) {
        this.source = source;
        this.arguments = arguments;
    }

    public S getSource() {
        return source;
    }

    public <V> V getArgument(String name, Class<V> type) {
        if (!arguments.containsKey(name)) {
            throw new IllegalArgumentException("This command has no argument " + name);
        }
        // A wrong type throws ClassCastException here, not Brigadier's IllegalArgumentException.
        return type.cast(arguments.get(name));
    }
}
