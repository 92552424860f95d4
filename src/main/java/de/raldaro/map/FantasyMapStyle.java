/*
 * Paints one map cell as an 8x8 ARGB stamp from its terrain, height and world position and those
 * of its four neighbours, taking ground texture from FantasyMapAtlas. For each pixel, paintInto
 * layers a base color, atlas texture, feathering toward differing neighbours, slope shading and
 * hashed grain, and on water adds coastlines and wave streaks. When detail is on and the atlas is
 * unavailable, it then draws symbols over the result. Every varying choice comes from hash of
 * world coordinates, so a cell paints the same way each time. paint allocates a stamp of its own,
 * paintInto writes into a caller's buffer, and groundPreview returns only the flat color.
 */
package de.raldaro.map;

/** Deterministic fantasy cartography: square stamps, contour-like hillshade and a few symbols. */
public final class FantasyMapStyle {
    /** Each cell is painted as an 8x8 pixel stamp. */
    public static final int PIXELS = 8;
    /** Shoreline ink drawn along water cells that border land. */
    public static final int COAST = 0xFF8EAE9B;

    /**
     * UNKNOWN cells get no relief, feathering or symbols; as a neighbour an UNKNOWN cell adds no
     * slope and counts as neither land nor water.
     */
    public enum Terrain {
        UNKNOWN,
        WATER,
        GRASS,
        FOREST,
        SAND,
        BADLANDS,
        ROCK,
        MOUNTAIN,
        SNOW
    }

    /**
     * height matters only as differences between neighbours, and a sourceColor of 0 means none.
     * worldX and worldZ seed the hashes directly, and after division by cellSize they index the
     * atlas and wave grids.
     */
    public record Cell(Terrain terrain, int height, int sourceColor, int worldX, int worldZ) {}

    private FantasyMapStyle() {}

    public static int[] paint(Cell cell, Cell west, Cell north, Cell east, Cell south,
            int cellSize, boolean detail, float opacity) {
        int[] pixels = new int[PIXELS * PIXELS];
        // Offset 0 and stride PIXELS make the buffer exactly one stamp.
        paintInto(pixels, 0, PIXELS, cell, west, north, east, south, cellSize, detail, opacity);
        return pixels;
    }

    /** Writes one 8x8 ARGB stamp into {@code pixels} at {@code offset}, rows {@code stride} apart. */
    public static void paintInto(int[] pixels, int offset, int stride, Cell cell, Cell west, Cell north,
            Cell east, Cell south, int cellSize, boolean detail, float opacity) {
        Terrain terrain = cell.terrain;
        int hash = hash(cell.worldX, cell.worldZ);
        // Slopes are height gains going east (first pair) and south (second pair). A missing far
        // neighbour reuses the near gradient, and a missing near neighbour gives 0. All four
        // neighbours must be non-null because known dereferences them, so pass an UNKNOWN cell
        // instead of null.
        int westSlope = known(west) ? cell.height - west.height : 0;
        int eastSlope = known(east) ? east.height - cell.height : westSlope;
        int northSlope = known(north) ? cell.height - north.height : 0;
        int southSlope = known(south) ? south.height - cell.height : northSlope;
        int base = base(terrain);
        if (cell.sourceColor != 0 && known(cell) && terrain != Terrain.WATER)
            base = blend(base, cell.sourceColor, 12);
        for (int y = 0; y < PIXELS; y++) {
            for (int x = 0; x < PIXELS; x++) {
                // grain is -1, 0 or 1 and changes once per 2x2 pixel block, adding faint speckle
                // on top of the relief.
                int grain = Math.floorMod(hash(cell.worldX * 4 + x / 2, cell.worldZ * 4 + y / 2), 3) - 1;
                // The atlas sees 4 texels per cell, one per 2x2 pixels. cellSize is raised to at
                // least 1 so the division cannot fail, and floorDiv keeps negative world
                // coordinates on the same grid. The last argument is true when any neighbour is
                // land.
                int art = FantasyMapAtlas.ground(terrain,
                        Math.floorDiv(cell.worldX, Math.max(1, cellSize)) * 4 + x / 2,
                        Math.floorDiv(cell.worldZ, Math.max(1, cellSize)) * 4 + y / 2,
                        land(west) || land(north) || land(east) || land(south));
                int texturePercent = terrain == Terrain.WATER ? 7 : terrain == Terrain.SAND ? 30
                        : terrain == Terrain.GRASS ? 8 : terrain == Terrain.FOREST ? 10 : 18;
                // An atlas value of 0 means no texture, so the plain base is kept.
                int pixel = art == 0 ? base : blend(base, art, texturePercent);
                // Feathering runs once per side, so a corner pixel beside two other terrains is
                // blended twice.
                pixel = feather(pixel, terrain, west.terrain, x);
                pixel = feather(pixel, terrain, east.terrain, 7 - x);
                pixel = feather(pixel, terrain, north.terrain, y);
                pixel = feather(pixel, terrain, south.terrain, 7 - y);
                int westWeight = 7 - x;
                int eastWeight = x;
                int northWeight = 7 - y;
                int southWeight = y;
                // Each slope is weighted by nearness to its side, and the weights sum to 7 per
                // axis. Example: four slopes of 3 give (3*7+3*7)/5 = 8, brightening by 8, while
                // slopes of 10 would give 28, which is clamped to 22.
                int relief = terrain == Terrain.WATER || terrain == Terrain.UNKNOWN ? 0
                        : Math.clamp((westSlope * westWeight + eastSlope * eastWeight + northSlope * northWeight + southSlope * southWeight) / 5, -26, 22);
                int shaded = adjust(pixel, relief + grain);
                if (terrain == Terrain.WATER) {
                    // The outermost row or column facing land becomes solid COAST and the next one
                    // a 55 percent blend. The solid test is checked first, so a pixel that is
                    // outer for one side and inner for another stays solid.
                    if ((land(west) && x == 0) || (land(east) && x == 7)
                            || (land(north) && y == 0) || (land(south) && y == 7)) shaded = COAST;
                    else if ((land(west) && x == 1) || (land(east) && x == 6)
                            || (land(north) && y == 1) || (land(south) && y == 6))
                        shaded = blend(pixel, COAST, 55);
                    else {
                        // Waves use world pixel coordinates cut into 23x13 boxes. In one box out
                        // of four (wave & 3 == 0), a streak lies on row 2 to 10, starting at
                        // column 2 to 12 and running 3 to 6 pixels, so it always ends inside its
                        // box.
                        int wx = Math.floorDiv(cell.worldX, Math.max(1, cellSize)) * PIXELS + x;
                        int wz = Math.floorDiv(cell.worldZ, Math.max(1, cellSize)) * PIXELS + y;
                        int wave = hash(Math.floorDiv(wx, 23), Math.floorDiv(wz, 13));
                        int by = 2 + Math.floorMod(wave, 9);
                        int bx = 2 + Math.floorMod(wave >>> 8, 11);
                        if (Math.floorMod(wz, 13) == by && Math.floorMod(wx, 23) >= bx
                                && Math.floorMod(wx, 23) < bx + 3 + (wave >>> 16 & 3) && (wave & 3) == 0)
                            shaded = 0xFF528EAB;
                    }
                }
                // alpha replaces the opaque alpha set by adjust with the requested opacity.
                pixels[offset + y * stride + x] = alpha(shaded, opacity);
            }
        }

        // Symbols overwrite finished pixels outright. local (cellSize up to 32) implies regional
        // (up to 128), so peaks appear at both scales while grass and sand marks appear only
        // locally.
        if (detail && terrain != Terrain.UNKNOWN && !FantasyMapAtlas.available()) {
            boolean local = cellSize <= 32;
            boolean regional = cellSize <= 128;
            if (terrain == Terrain.FOREST && (local || regional && (hash & 3) == 0)) {
                // The tree's centre column is 3 or 4 and its top row is 1 or 2, both taken from
                // the cell hash. The crown radius reaches 3 by row 5, so with column 4 the crown
                // spans columns 1 to 7 and stays inside the stamp.
                int x = 3 + (hash & 1), top = 1 + ((hash >>> 2) & 1);
                dot(pixels, offset, stride, x, 7, 0x6C522F, opacity);
                for (int y = top; y <= 6; y++) {
                    int radius = Math.min(3, (y + 1) / 2);
                    for (int px = x - radius; px <= x + radius; px++)
                        dot(pixels, offset, stride,
                                px, y, px == x - radius || y == 6 ? 0x294E37 : px < x ? 0x7B9B42 : px == x ? 0x4F7A3B : 0x38683A,
                                opacity);
                }
                // A single highlight pixel up and left of the crown centre.
                dot(pixels, offset, stride, x - 1, top + 1, 0xA3B757, opacity);
            } else if ((terrain == Terrain.MOUNTAIN || terrain == Terrain.ROCK || terrain == Terrain.SNOW) && regional && (terrain != Terrain.ROCK || (hash & 1) == 0)) {
                int left = 3 + (hash & 1);
                for (int y = 1; y <= 6; y++) {
                    int radius = Math.min(3, (y + 1) / 2);
                    // The peak uses the same radius steps as the tree, and the clamp keeps its
                    // columns within 0 to 7.
                    int minX = Math.max(0, left - radius), maxX = Math.min(PIXELS - 1, left + radius);
                    for (int x = minX; x <= maxX; x++) {
                        int ink = x == minX || y == 6 ? 0x656E60 : x < left ? 0xC4C3A7 : x == left ? 0xA4AA94 : 0x7B887A;
                        // Snow caps the upper rows of the peak.
                        if (terrain == Terrain.SNOW && y < 4) ink = x <= left ? 0xF0EDD7 : 0xBCCFD0;
                        dot(pixels, offset, stride, x, y, ink, opacity);
                    }
                }
            } else if (local && terrain == Terrain.GRASS && (hash & 3) == 0) {
                dot(pixels, offset, stride, 2, 5, 0x7B9245, opacity);
                dot(pixels, offset, stride, 3, 4, 0xB4BF6C, opacity);
                dot(pixels, offset, stride, 4, 5, 0x7B9245, opacity);
            } else if (local && terrain == Terrain.SAND && (hash & 1) == 0) {
                for (int x = 2; x <= 5; x++) dot(pixels, offset, stride, x, 4, 0xC3A96D, opacity);
            } else if (local && terrain == Terrain.BADLANDS)
                for (int x = 1; x <= 6; x++) dot(pixels, offset, stride, x, 4 + ((x / 3) & 1), 0x9D6946, opacity);
        }
    }

    /**
     * known and land need a non-null cell; land excludes both UNKNOWN and WATER.
     */
    private static boolean known(Cell cell) { return cell.terrain != Terrain.UNKNOWN; }
    private static boolean land(Cell cell) { return known(cell) && cell.terrain != Terrain.WATER; }

    /** Flat base color of a cell, without texture, relief or symbols. */
    public static int groundPreview(Cell cell, float opacity) {
        // Uses the same base and 12 percent source mix that paintInto starts from, so a preview
        // matches a stamp before texture and shading.
        int color = base(cell.terrain);
        if (cell.sourceColor != 0 && known(cell) && cell.terrain != Terrain.WATER) {
            color = blend(color, cell.sourceColor, 12);
        }
        int alpha = Math.clamp(Math.round(opacity * 255.0f), 0, 255) << 24;
        return alpha | color;
    }

    private static int base(Terrain terrain) {
        return switch (terrain) {
            case WATER -> 0x337FA9;
            case GRASS -> 0x91AA51;
            case FOREST -> 0x7D994C;
            case SAND -> 0xD8BF7C;
            case BADLANDS -> 0xBA8050;
            case ROCK -> 0x9A957C;
            case MOUNTAIN -> 0x898977;
            case SNOW -> 0xDADFCF;
            case UNKNOWN -> 0xD9C18C;
        };
    }

    /**
     * Blends toward the neighbour's base by 50, 35, 20 and 5 percent at edge distances 0 to 3.
     * Nothing is blended when the two terrains match or when either side is water or unknown.
     */
    private static int feather(int color, Terrain terrain, Terrain neighbour, int edgeDistance) {
        if (terrain == neighbour || terrain == Terrain.UNKNOWN || neighbour == Terrain.UNKNOWN
                || terrain == Terrain.WATER || neighbour == Terrain.WATER || edgeDistance > 3) return color;
        return blend(color, base(neighbour), 50 - edgeDistance * 15);
    }

    private static void dot(int[] pixels, int offset, int stride, int x, int y, int rgb, float opacity) {
        pixels[offset + y * stride + x] = alpha(rgb, opacity);
    }

    /**
     * Opacity maps to 0..255 with rounding and clamping; for example, 0.5 gives 128.
     */
    private static int alpha(int rgb, float opacity) {
        return (Math.clamp(Math.round(opacity * 255.0f), 0, 255) << 24) | (rgb & 0xFFFFFF);
    }

    /**
     * Mixes the three color channels with truncating integer math and drops alpha; weightPercent
     * is the share of second. Example: channels 100 and 200 at 12 percent give (100*88+200*12)/100
     * = 112.
     */
    private static int blend(int first, int second, int weightPercent) {
        int result = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int a = first >>> shift & 255, b = second >>> shift & 255;
            result |= ((a * (100 - weightPercent) + b * weightPercent) / 100) << shift;
        }
        return result;
    }

    /**
     * Adds amount to each channel, clamps each to 0..255, and sets full alpha.
     */
    private static int adjust(int rgb, int amount) {
        return 0xFF000000 | Math.clamp((rgb >>> 16 & 255) + amount, 0, 255) << 16
                | Math.clamp((rgb >>> 8 & 255) + amount, 0, 255) << 8
                | Math.clamp((rgb & 255) + amount, 0, 255);
    }

    /**
     * Deterministic mix of two coordinates. Int overflow wraps silently, and callers reduce the
     * result with floorMod or masks, so negative values are fine.
     */
    private static int hash(int x, int z) {
        int value = x * 73_428_767 ^ z * 912_931;
        value = (value ^ value >>> 13) * 1_274_126_177;
        return value ^ value >>> 16;
    }
}
