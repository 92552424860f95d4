// Stand-in for the game's shape factory (net.minecraft.world.phys.shapes.Shapes): the empty shape, the full block and boxes.
package net.minecraft.world.phys.shapes;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(new double[] {0, 0, 0}, new double[] {0, 0, 0});
    private static final VoxelShape BLOCK = new VoxelShape(new double[] {0, 0, 0}, new double[] {1, 1, 1});

    private Shapes() {}

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    /** Coordinates in block units, 0 to 1. */
    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // Unlike the game's, min above max doesn't throw here.
        return new VoxelShape(new double[] {minX, minY, minZ}, new double[] {maxX, maxY, maxZ});
    }
}
