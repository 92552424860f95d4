/*
 * Loads three 128-pixel-wide ARGB sheets of 32-pixel tiles at class initialisation and paints map
 * imagery from them into caller-owned pixel arrays. ground returns a tiled texture colour per
 * terrain, overlay stamps shadowed forest and peak sprites, and shoreline blends colours where
 * water meets land. Sprite choice, size and offset come from a coordinate hash, so the same cell
 * always gets the same drawing. Terrain arrives through the Cells callback in cell coordinates,
 * including cells beyond the drawn area, and a missing sheet disables only the features that read
 * it.
 */
package de.raldaro.map;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/** Shared terrain imagery plus deterministic map illustrations. */
public final class FantasyMapAtlas {
    /**
     * Each sheet is 4 tiles across, so 128 rows hold 16 tiles and 64 rows hold 8 plates; null
     * means the sheet failed to load.
     */
    private static final int[] MOTIFS = read("fantasy-motifs-v1.png", 128);
    private static final int[] GROUNDS = read("fantasy-grounds-v1.png", 64);
    private static final int[] TREES = read("fantasy-trees-v2.png", 128);
    private FantasyMapAtlas() {}

    /**
     * Returns pixels row-major with stride 128, or null if the resource is absent, unreadable, not
     * exactly 128 by height, or throws an IOException.
     */
    private static int[] read(String name, int height) {
        String file = "/assets/village-quest/textures/gui/map/" + name;
        try (InputStream input = FantasyMapAtlas.class.getResourceAsStream(file)) { if (input == null) return null; BufferedImage image = ImageIO.read(input); return image == null || image.getWidth() != 128 || image.getHeight() != height ? null : image.getRGB(0, 0, 128, height, null, 0, 128); }
        catch (IOException ignored) { return null; }
    }
    public static boolean available() { return MOTIFS != null && GROUNDS != null && TREES != null; }
    public static int ground(FantasyMapStyle.Terrain terrain, int x, int y, boolean shallow) {
        if (GROUNDS == null || terrain == FantasyMapStyle.Terrain.UNKNOWN) return 0;
        int plate = switch (terrain) { case WATER -> shallow ? 1 : 0; case SAND -> 2; case GRASS -> 3; case FOREST -> 4; case ROCK, MOUNTAIN -> 5; case SNOW -> 6; case BADLANDS -> 7; default -> 3; };
        // Plate p sits at tile column p % 4 and row p / 4, and floorMod repeats the texture every
        // 32 pixels, also for negative coordinates: SAND (plate 2) at x -1, y 5 reads row 5,
        // column 64 + 31 = 95, index 735.
        return GROUNDS[(plate / 4 * 32 + Math.floorMod(y, 32)) * 128 + plate % 4 * 32 + Math.floorMod(x, 32)];
    }

    public static void overlay(int[] pixels, int widthPx, int heightPx, int firstCellX, int firstCellZ, int zoom, Cells cells) {
        if (MOTIFS == null || zoom > 128) return;
        int widthCells = widthPx / FantasyMapStyle.PIXELS, heightCells = heightPx / FantasyMapStyle.PIXELS;
        // Terrain of the cells inside the image, used for per-pixel masking; placement queries
        // cells directly because it reaches past the edges.
        FantasyMapStyle.Terrain[] focused = new FantasyMapStyle.Terrain[widthCells * heightCells];
        for (int y = 0; y < heightCells; y++) for (int x = 0; x < widthCells; x++) focused[y * widthCells + x] = cells.at(firstCellX + x, firstCellZ + y).terrain();
        // Pass 0 places forests and pass 1 places rock, mountain and snow, so peak sprites are
        // painted over trees.
        for (int pass = 0; pass < 2; pass++) {
            int step = pass == 0 ? 2 : 3;
            int margin = pass == 0 ? 6 : 10;
            // Anchors lie on multiples of step in absolute cell coordinates, so decorations stay
            // put while the view scrolls; the margin lets sprites anchored outside the view
            // overlap into it.
            for (int y0 = Math.floorDiv(firstCellZ - margin, step) * step; y0 < firstCellZ + heightCells + margin; y0 += step) {
                for (int x0 = Math.floorDiv(firstCellX - margin, step) * step; x0 < firstCellX + widthCells + margin; x0 += step) {
                    FantasyMapStyle.Cell anchor = cells.at(x0, y0);
                    FantasyMapStyle.Terrain terrain = anchor.terrain();
                    if ((terrain == FantasyMapStyle.Terrain.FOREST) != (pass == 0) || (terrain != FantasyMapStyle.Terrain.FOREST && terrain != FantasyMapStyle.Terrain.ROCK && terrain != FantasyMapStyle.Terrain.MOUNTAIN && terrain != FantasyMapStyle.Terrain.SNOW)) continue;
                    int mix = hash(anchor.worldX(), anchor.worldZ());
                    if (terrain == FantasyMapStyle.Terrain.FOREST) {
                        int neighbours = 0;
                        for (int dy = -1; dy <= 1; dy++) for (int dx = -1; dx <= 1; dx++) if (cells.at(x0 + dx, y0 + dy).terrain() == FantasyMapStyle.Terrain.FOREST) neighbours++;
                        // Coverage is a percentage: 20, plus 6 per forest cell in the 3x3 block
                        // (the anchor counts), plus -42, -17 or +10 chosen per 10x10-cell patch; a
                        // fully wooded block gives 84 in a +10 patch and 32 in a -42 patch.
                        int coverage = 20 + neighbours * 6 + ((hash(Math.floorDiv(x0, 10), Math.floorDiv(y0, 10)) & 3) == 0 ? -42 : (hash(Math.floorDiv(x0, 10), Math.floorDiv(y0, 10)) & 3) == 1 ? -17 : 10);
                        if (Math.floorMod(mix >>> 5, 100) >= coverage) continue;
                    } else {
                        int higher = 0;
                        // Counts known samples on a 2-cell-spaced 3x3 ring that are over 3 blocks
                        // higher; the peak is dropped when more than three are, otherwise kept
                        // with 48 percent chance.
                        for (int dy = -2; dy <= 2; dy += 2) for (int dx = -2; dx <= 2; dx += 2) if (cells.at(x0 + dx, y0 + dy).terrain() != FantasyMapStyle.Terrain.UNKNOWN && cells.at(x0 + dx, y0 + dy).height() > anchor.height() + 3) higher++;
                        if (higher > 3 || Math.floorMod(mix >>> 5, 100) >= 48) continue;
                    }
                    // At zoom 32 or less trees are 22..32 px and peaks grow with height, e.g.
                    // height 130 gives 46 + 10 = 56; farther out trees are 17..20 and peaks
                    // 30..37.
                    int size = terrain == FantasyMapStyle.Terrain.FOREST
                        ? zoom <= 32 ? 22 + Math.floorMod(mix, 11) : 17 + (mix & 3)
                        : zoom <= 32 ? 46 + Math.clamp((anchor.height() - 90) / 4, 0, 18) : 30 + (mix & 7);
                    // Trees use any of 16 sprites, snow motif tiles 12..15, rock and mountain
                    // 8..11; without a tree sheet forests draw from the motif sheet.
                    int sprite = terrain == FantasyMapStyle.Terrain.FOREST ? Math.floorMod(mix, 16) : terrain == FantasyMapStyle.Terrain.SNOW ? 12 + (mix & 3) : 8 + (mix & 3);
                    int jitter = terrain == FantasyMapStyle.Terrain.FOREST ? 15 : 19;
                    int originX = (x0 - firstCellX) * FantasyMapStyle.PIXELS + 4 - size / 2 + Math.floorMod(mix >>> 8, jitter) - jitter / 2;
                    // The sprite is raised by 85 percent of its size so its foot lands near the
                    // anchor, then jittered by up to 7 px for trees or 9 px for peaks.
                    int originY = (y0 - firstCellZ) * FantasyMapStyle.PIXELS + 7 - size * 85 / 100 + Math.floorMod(mix >>> 16, jitter) - jitter / 2;
                    int[] atlas = terrain == FantasyMapStyle.Terrain.FOREST && TREES != null ? TREES : MOTIFS;
                    if (terrain == FantasyMapStyle.Terrain.FOREST && TREES != null) {
                        boolean safe = true;
                        // Every opaque texel of the nearest-neighbour scaled tree is checked
                        // against the cell under it, even outside the image; one over water or
                        // unknown terrain drops the whole tree.
                        for (int py = 0; py < size && safe; py++) for (int px = 0; px < size; px++) if (TREES[(sprite / 4 * 32 + py * 32 / size) * 128 + sprite % 4 * 32 + px * 32 / size] >>> 24 != 0) {
                            FantasyMapStyle.Terrain beneath = cells.at(firstCellX + Math.floorDiv(originX + px, FantasyMapStyle.PIXELS), firstCellZ + Math.floorDiv(originY + py, FantasyMapStyle.PIXELS)).terrain();
                            if (beneath == FantasyMapStyle.Terrain.UNKNOWN || beneath == FantasyMapStyle.Terrain.WATER) { safe = false; break; }
                        }
                        if (!safe) continue;
                    }
                    int shadowX = originX + size / 2 + 3, shadowY = originY + size * 4 / 5 + 2;
                    int radiusX = Math.max(5, size / 2), radiusY = Math.max(3, size / 7);
                    // The shadow ellipse, e.g. radii 11 and 3 for size 22, is painted before the
                    // sprite so the sprite covers it, clipped to the image and skipped over water
                    // or unknown cells.
                    for (int py = Math.max(0, shadowY - radiusY); py < Math.min(heightPx, shadowY + radiusY + 1); py++) for (int px = Math.max(0, shadowX - radiusX); px < Math.min(widthPx, shadowX + radiusX + 1); px++) {
                        FantasyMapStyle.Terrain beneath = focused[(py / FantasyMapStyle.PIXELS) * widthCells + px / FantasyMapStyle.PIXELS];
                        if (beneath == FantasyMapStyle.Terrain.UNKNOWN || beneath == FantasyMapStyle.Terrain.WATER) continue;
                        double distance = (double) ((px - shadowX) * (px - shadowX)) / (radiusX * radiusX) + (double) ((py - shadowY) * (py - shadowY)) / (radiusY * radiusY);
                        if (distance >= 1) continue;
                        // Darkening falls from 17 at the centre to 0 at the edge and is subtracted
                        // per RGB channel with a floor of 0; alpha is kept.
                        int index = py * widthPx + px, source = pixels[index], shade = (int) (17 * (1 - distance));
                        int dark = source & 0xff000000;
                        for (int shift = 0; shift <= 16; shift += 8) dark |= Math.max(0, ((source >>> shift) & 255) - shade) << shift;
                        pixels[index] = dark;
                    }
                    for (int py = Math.max(0, -originY); py < Math.min(size, heightPx - originY); py++) for (int px = Math.max(0, -originX); px < Math.min(size, widthPx - originX); px++) {
                        int x = originX + px, y = originY + py;
                        FantasyMapStyle.Terrain beneath = focused[y / FantasyMapStyle.PIXELS * widthCells + x / FantasyMapStyle.PIXELS];
                        // Trees may cover any known land; peaks cover their own terrain or grass,
                        // snow also rock and mountain, and rock and mountain each other.
                        boolean allowed = beneath == terrain
                            || terrain == FantasyMapStyle.Terrain.FOREST && beneath != FantasyMapStyle.Terrain.UNKNOWN && beneath != FantasyMapStyle.Terrain.WATER
                            || terrain != FantasyMapStyle.Terrain.FOREST && beneath == FantasyMapStyle.Terrain.GRASS
                            || terrain == FantasyMapStyle.Terrain.SNOW && (beneath == FantasyMapStyle.Terrain.ROCK || beneath == FantasyMapStyle.Terrain.MOUNTAIN)
                            || terrain == FantasyMapStyle.Terrain.MOUNTAIN && beneath == FantasyMapStyle.Terrain.ROCK
                            || terrain == FantasyMapStyle.Terrain.ROCK && beneath == FantasyMapStyle.Terrain.MOUNTAIN;
                        if (!allowed) continue;
                        int source = atlas[(sprite / 4 * 32 + py * 32 / size) * 128 + sprite % 4 * 32 + px * 32 / size], alpha = source >>> 24;
                        if (alpha == 0) continue;
                        int index = y * widthPx + x, destination = pixels[index], output = destination & 0xff000000;
                        // Blends (src * a + dst * (255 - a)) / 255 per channel and keeps the
                        // destination alpha; a = 255 copies the sprite channel.
                        for (int shift = 0; shift <= 16; shift += 8) output |= ((((source >>> shift) & 255) * alpha + ((destination >>> shift) & 255) * (255 - alpha)) / 255) << shift;
                        pixels[index] = output;
                    }
                }
            }
        }
    }

    public static void shoreline(int[] pixels, int widthPx, int heightPx, int firstCellX, int firstCellZ, Cells cells) {
        // The grid has a one-cell border on every side so the four corner lookups stay in range at
        // the image edges.
        int cellWidth = widthPx / FantasyMapStyle.PIXELS + 2, cellHeight = heightPx / FantasyMapStyle.PIXELS + 2;
        FantasyMapStyle.Terrain[] terrain = new FantasyMapStyle.Terrain[cellWidth * cellHeight];
        for (int y = 0; y < cellHeight; y++) for (int x = 0; x < cellWidth; x++) terrain[y * cellWidth + x] = cells.at(firstCellX + x - 1, firstCellZ + y - 1).terrain();
        for (int y = 0; y < heightPx; y++) for (int x = 0; x < widthPx; x++) {
            // Sampling is shifted by 4 px; x below 4 maps to border column 0.
            int cx = Math.floorDiv(x - 4, FantasyMapStyle.PIXELS) + 1, cy = Math.floorDiv(y - 4, FantasyMapStyle.PIXELS) + 1;
            FantasyMapStyle.Terrain nw = terrain[cy * cellWidth + cx], ne = terrain[cy * cellWidth + cx + 1], sw = terrain[(cy + 1) * cellWidth + cx], se = terrain[(cy + 1) * cellWidth + cx + 1];
            if (nw == FantasyMapStyle.Terrain.UNKNOWN || ne == FantasyMapStyle.Terrain.UNKNOWN || sw == FantasyMapStyle.Terrain.UNKNOWN || se == FantasyMapStyle.Terrain.UNKNOWN) continue;
            int tx = Math.floorMod(x - 4, FantasyMapStyle.PIXELS), ty = Math.floorMod(y - 4, FantasyMapStyle.PIXELS);
            // Bilinear weight of the water corners; the code treats 0 as all land and 256 as all
            // water and leaves both untouched.
            int water = (nw == FantasyMapStyle.Terrain.WATER ? (FantasyMapStyle.PIXELS - tx) * (FantasyMapStyle.PIXELS - ty) : 0) + (ne == FantasyMapStyle.Terrain.WATER ? tx * (FantasyMapStyle.PIXELS - ty) : 0)
                + (sw == FantasyMapStyle.Terrain.WATER ? (FantasyMapStyle.PIXELS - tx) * ty : 0) + (se == FantasyMapStyle.Terrain.WATER ? tx * ty : 0);
            water *= 4;
            if (water == 0 || water == 256) continue;
            // From 128 up the pixel goes from a pale to a deep water colour, 192 being halfway;
            // below 128 its own colour, or a fixed tint when its cell is water, fades toward a
            // pale bank colour, 64 being halfway.
            int index = y * widthPx + x, old = pixels[index], colour = water >= 128
                ? mix(0x8AAFA8, 0x337FA9, (water - 128) * 100 / 128)
                : mix(terrain[(y / FantasyMapStyle.PIXELS + 1) * cellWidth + x / FantasyMapStyle.PIXELS + 1] == FantasyMapStyle.Terrain.WATER ? 0xA0AC7E : old & 0xffffff, 0xAAB699, water * 100 / 128);
            pixels[index] = old & 0xff000000 | colour;
        }
    }

    /**
     * Blends RGB by percent 0..100 with integer division and returns zero alpha, which the caller
     * ORs back; mix(0, 0xC8, 50) gives 0x64.
     */
    private static int mix(int first, int second, int percent) {
        int colour = 0;
        for (int shift = 0; shift <= 16; shift += 8) colour |= (((first >>> shift & 255) * (100 - percent) + (second >>> shift & 255) * percent) / 100) << shift;
        return colour;
    }
    /**
     * Deterministic scramble of two coordinates; overflow wraps, so equal inputs always give equal
     * sprite choices.
     */
    private static int hash(int x, int z) { int mix = x * 73_428_767 ^ z * 912_931; return (mix ^ mix >>> 13) * 1_274_126_177; }

    /**
     * Returns the cell at absolute cell coordinates; callers ask for cells beyond the image
     * bounds.
     */
    @FunctionalInterface public interface Cells { FantasyMapStyle.Cell at(int x, int z); }
}
