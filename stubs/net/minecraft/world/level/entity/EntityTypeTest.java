// Stand-in for the game's entity class filter (net.minecraft.world.level.entity.EntityTypeTest).
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
    /** The value as a T, or null when it is not one. */
    T tryCast(B value);

    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> type) {
        return value -> type.isInstance(value) ? type.cast(value) : null;
    }
}
