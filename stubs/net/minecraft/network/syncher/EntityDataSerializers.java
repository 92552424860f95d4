// Stand-in for the game's synced entity value types (net.minecraft.network.syncher.EntityDataSerializers).
package net.minecraft.network.syncher;

public final class EntityDataSerializers {
    private EntityDataSerializers() {}

    /**
     * Carries no codec in this stub; the game's INT writes a VarInt.
     */
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>() {
    };
}
