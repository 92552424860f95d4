package de.raldaro.village;

import de.raldaro.content.story.ShadowsTradeRoadEncounterService;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Candidate search for a guild corner site inside a village: the cells of the village's box in
 * square rings outward from its centre, a bounded number a tick, each taken at its surface and
 * tried with every horizontal facing. A site holds when the post's footprint stays in the box,
 * overlaps no structure footprint and is safe (GuildNoticePostSite).
 */
public final class GuildCornerCandidateSearch {
    /** Cells looked at a tick. */
    private static final int CELLS_PER_TICK = 32;

    /** Horizontal box of a village structure that a guild corner must keep clear of. */
    public record StructureFootprint(int minX, int maxX, int minZ, int maxZ) {}

    /** A safe site: the post's anchor and its facing. */
    record Site(BlockPos anchor, Direction forward) {}

    final ServerLevel world;
    final ShadowsTradeRoadEncounterService.VillageMarker village;
    /** The last ring that still reaches into the box. */
    private final int reach;
    private int ring;
    private int step;

    GuildCornerCandidateSearch(ServerLevel world, ShadowsTradeRoadEncounterService.VillageMarker village) {
        this.world = world;
        this.village = village;
        // The largest distance from the centre to a box edge. A centre of 10 in a box from 0 to 30
        // gives 20. Every ring beyond it lies wholly outside the box.
        reach = Math.max(Math.max(village.centerX() - village.minX(), village.maxX() - village.centerX()),
                Math.max(village.centerZ() - village.minZ(), village.maxZ() - village.centerZ()));
    }

    /** True once every ring was looked at. */
    boolean done() {
        return ring > reach;
    }

    /** Looks at the next cells: the first site among them, or null. */
    Site next() {
        // Cells outside the box also count toward the 32, so a tick may examine fewer real cells.
        for (int cells = 0; cells < CELLS_PER_TICK && !done(); cells++) {
            // Ring r holds the 8r cells at distance r (the centre alone for r = 0), walked one side
            // of 2r cells at a time.
            int side = ring == 0 ? 0 : step / (2 * ring);
            int along = ring == 0 ? 0 : step % (2 * ring);
            int x = village.centerX() + switch (side) {
                case 0 -> along - ring;
                case 1 -> ring;
                case 2 -> ring - along;
                default -> -ring;
            };
            int z = village.centerZ() + switch (side) {
                case 0 -> -ring;
                case 1 -> along - ring;
                case 2 -> ring;
                default -> ring - along;
            };
            // Math.max(1, ...) ends ring 0 after its single cell. Ring 1 then walks 8 cells, two
            // per side. The ring advances before the box check so that skipped cells still move
            // the walk forward.
            if (++step >= Math.max(1, 8 * ring)) {
                ring++;
                step = 0;
            }
            if (x < village.minX() || x > village.maxX() || z < village.minZ() || z > village.maxZ()) continue;
            // The anchor is the first cell above the highest motion-blocking block, with leaves
            // ignored.
            BlockPos anchor = new BlockPos(x, world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
            // Facings are tried in the plane's fixed order. The first one that passes wins.
            for (Direction forward : Direction.Plane.HORIZONTAL) {
                if (clear(GuildNoticePostSite.footprint(anchor, forward))
                        && GuildNoticePostSite.isSafe(anchor, forward, world::getBlockState)) {
                    return new Site(anchor, forward);
                }
            }
        }
        return null;
    }

    private boolean clear(GuildCornerLandmarkState.Footprint box) {
        // The post's box must lie inside the village box and overlap no structure. Both ends are
        // inclusive, so sharing an edge cell with a structure counts as an overlap.
        return box.minX() >= village.minX() && box.maxX() <= village.maxX()
                && box.minZ() >= village.minZ() && box.maxZ() <= village.maxZ()
                && village.footprints().stream().noneMatch(structure -> structure.minX() <= box.maxX()
                        && box.minX() <= structure.maxX() && structure.minZ() <= box.maxZ()
                        && box.minZ() <= structure.maxZ());
    }
}
