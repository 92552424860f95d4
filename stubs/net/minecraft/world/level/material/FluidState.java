// Stand-in for the game's fluid state (net.minecraft.world.level.material.FluidState): whether a block holds a fluid, and which.
package net.minecraft.world.level.material;

public final class FluidState {
    /** No block of the stand-in holds a fluid yet. */
    public static final FluidState EMPTY = new FluidState(Fluids.EMPTY);

    private final Fluid type;

    private FluidState(Fluid type) {
        this.type = type;
    }

    public Fluid getType() {
        return type;
    }

    public boolean isEmpty() {
        return this == EMPTY;
    }
}
