// Stand-in for the game's state definition (net.minecraft.world.level.block.state.StateDefinition): a block's properties and its interned states.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public final class StateDefinition<O, S> {
    private final Block owner;
    private final Map<String, Property<?>> properties;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();

    private StateDefinition(Block owner, Map<String, Property<?>> properties) {
        this.owner = owner;
        this.properties = Collections.unmodifiableMap(properties);
    }

    /** The property of that name, or null. */
    public Property<?> getProperty(String name) {
        return properties.get(name);
    }

    /** The state with every property at its first possible value. */
    public BlockState any() {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : properties.values()) {
            values.put(property, property.getPossibleValues().getFirst());
        }
        return state(values);
    }

    /** The one state instance for these values, so states compare by identity as in the game. */
    synchronized BlockState state(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(Map.copyOf(values), key -> new BlockState(owner, this, values));
    }

    /** Collects the properties a block declares. */
    public static final class Builder<O, S> {
        private final Block owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(Block owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... added) {
            for (Property<?> property : added) {
                // Only duplicates are rejected here; the game also rejects names outside
                // lower-case letters, digits and underscores.
                if (properties.putIfAbsent(property.getName(), property) != null) {
                    throw new IllegalArgumentException("Duplicate property " + property.getName());
                }
            }
            return this;
        }

        public StateDefinition<O, S> create() {
            return new StateDefinition<>(owner, new LinkedHashMap<>(properties));
        }
    }
}
