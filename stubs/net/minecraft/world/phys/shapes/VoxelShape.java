// Stand-in for the game's block shape (net.minecraft.world.phys.shapes.VoxelShape): plain, one box in block units or empty.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;

/** Made through {@link Shapes}. The bounds of an empty shape are +infinity (min) and -infinity (max). */
public final class VoxelShape {
    private final double[] min;
    private final double[] max;

    VoxelShape(double[] min, double[] max) {
        this.min = min;
        this.max = max;
    }

    public boolean isEmpty() {
        return min[0] >= max[0] || min[1] >= max[1] || min[2] >= max[2];
    }

    public double min(Direction.Axis axis) {
        return isEmpty() ? Double.POSITIVE_INFINITY : min[axis.ordinal()];
    }

    public double max(Direction.Axis axis) {
        return isEmpty() ? Double.NEGATIVE_INFINITY : max[axis.ordinal()];
    }
}
