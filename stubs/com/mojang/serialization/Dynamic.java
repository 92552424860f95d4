// Stand-in for DataFixerUpper's value-with-format (com.mojang.serialization.Dynamic).
package com.mojang.serialization;

public final class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = ops;
        this.value = value == null ? ops.empty() : value;
    }

    public DynamicOps<T> getOps() {
        return ops;
    }

    public T getValue() {
        return value;
    }

    /** The same data in another format (this instance when the format is the same). */
    @SuppressWarnings("unchecked")
    public <R> Dynamic<R> convert(DynamicOps<R> outOps) {
        if (outOps.equals(ops)) {
            return (Dynamic<R>) this;
        }
        return new Dynamic<>(outOps, ops.convertTo(outOps, value));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Dynamic<?> other && ops.equals(other.ops) && value.equals(other.value);
    }

    @Override
    public int hashCode() {
        return 31 * ops.hashCode() + value.hashCode();
    }

    @Override
    public String toString() {
        return "Dynamic[" + value + "]";
    }
}
