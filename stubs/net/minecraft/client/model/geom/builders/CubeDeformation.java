// Stand-in for the game's cube inflation (net.minecraft.client.model.geom.builders.CubeDeformation); cubes only show.
package net.minecraft.client.model.geom.builders;

public final class CubeDeformation {
    public static final CubeDeformation NONE = new CubeDeformation();

    private CubeDeformation() {}
}
