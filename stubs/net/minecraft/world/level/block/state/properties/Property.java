// Stand-in for the game's block state property (net.minecraft.world.level.block.state.properties.Property): a name and its possible values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

/**
 * Identity equality here; the game equates same name, class and values.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;

    protected Property(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return valueClass;
    }

    /** Possible values; the first one is a fresh state's value. */
    public abstract List<T> getPossibleValues();

    /** The serialized name of a value. */
    public abstract String getName(T value);

    /** Parses a serialized value; empty when it is not one of the possible values. */
    public Optional<T> getValue(String serialized) {
        return getPossibleValues().stream().filter(value -> getName(value).equals(serialized)).findFirst();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + name + "}";
    }
}
