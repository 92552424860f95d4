package de.raldaro.village;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Whether a collision shape is tall and wide enough to stand on. */
public final class BlockFootingPolicy {
    private BlockFootingPolicy() {}

    /**
     * Top must lie between 0.45 and 1.0, so slabs count but fence-height shapes do not; both
     * horizontal extents must be at least 0.6.
     */
    public static boolean supportsFooting(VoxelShape shape) {
        if (shape == null || shape.isEmpty()) return false;
        double top = shape.max(Direction.Axis.Y);
        return top >= 0.45 && top <= 1.0
                && shape.max(Direction.Axis.X) - shape.min(Direction.Axis.X) >= 0.6
                && shape.max(Direction.Axis.Z) - shape.min(Direction.Axis.Z) >= 0.6;
    }
}
