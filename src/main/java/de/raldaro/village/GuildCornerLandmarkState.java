package de.raldaro.village;

/** Landmarks of the guild corners, such as the notice post. */
public final class GuildCornerLandmarkState {
    private GuildCornerLandmarkState() {}

    /** Block box a landmark occupies, corners inclusive. */
    public record Footprint(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {}
}
