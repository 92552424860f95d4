package de.raldaro.village;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.raldaro.client.screen.NoticeJourneyScreen;
import de.raldaro.content.block.GuildNoticePostBlock;
import de.raldaro.content.story.ShadowsTradeRoadEncounterService.VillageMarker;
import de.raldaro.shrine.ShrineWorld;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import host.Client;
import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A player walks into a village: its guild corner gets a notice post on safe natural ground, once. */
class GuildCornerPlacementServiceTest {
    private static final BlockPos CENTRE = new BlockPos(100, 64, 100);

    /** Gravel (natural ground) under the village's zone, which spans 12 blocks around its centre. */
    private static void ground(Host host, BlockPos centre) {
        // The gravel layer sits one block below the centre and spans 25 by 25 blocks.
        for (int x = -12; x <= 12; x++) {
            for (int z = -12; z <= 12; z++) {
                host.overworld().setBlock(centre.offset(x, -1, z), Blocks.GRAVEL.defaultBlockState(), 3);
            }
        }
    }

    /** The player stands at the centre for five seconds; the posts then standing in the zone. */
    private static List<BlockPos> visit(Host host, Client client, BlockPos centre) {
        client.player().teleportTo(centre.getX() + 0.5, centre.getY(), centre.getZ() + 0.5);
        // 100 ticks are five seconds at 20 ticks a second.
        host.tick(100);
        List<BlockPos> posts = new ArrayList<>();
        for (int x = -12; x <= 12; x++) {
            // The scan reaches 8 blocks up and down, so a post placed off the centre height is
            // still found.
            for (int y = -8; y <= 8; y++) {
                for (int z = -12; z <= 12; z++) {
                    BlockPos pos = centre.offset(x, y, z);
                    if (host.overworld().getBlockState(pos).getBlock() instanceof GuildNoticePostBlock) posts.add(pos);
                }
            }
        }
        return posts;
    }

    @Test
    void aVillageGetsOnePostOnSafeGroundAgainOnceItIsBrokenAndNoneWithoutGround(@TempDir Path world) {
        // Air is bound to the replaceable tag so that sites above the gravel count as free. The
        // binding is cleared again in finally.
        BuiltInRegistries.BLOCK.bindTag(BlockTags.REPLACEABLE, List.of(Blocks.AIR));
        Host host = Host.start(world);
        try {
            Client client = host.join("Alex");
            ShrineWorld.village(host, CENTRE, "Brookvale");
            ground(host, CENTRE);
            List<BlockPos> posts = visit(host, client, CENTRE);
            assertEquals(1, posts.size());
            BlockPos post = posts.getFirst();
            assertEquals(Blocks.GRAVEL, host.overworld().getBlockState(post.below()).getBlock());
            client.useBlock(post, Direction.WEST);
            assertInstanceOf(NoticeJourneyScreen.class, client.minecraft().gui.screen());
            // A second visit keeps the same single post.
            assertEquals(posts, visit(host, client, CENTRE));

            // Broken, the post is forgotten: a later visit puts up a new one.
            client.breakBlock(post);
            // The new post need not stand where the broken one did, only one is placed.
            assertEquals(1, visit(host, client, CENTRE).size());

            // The landmark outlives a restart (the level keeps no blocks over one): no second post.
            host = host.restart();
            client = host.join("Alex");
            // The gravel is lost on restart and is laid again. The post is still not put back,
            // because the landmark is remembered.
            ground(host, CENTRE);
            assertEquals(List.of(), visit(host, client, CENTRE));

            // A village with no natural ground gets none.
            BlockPos ashford = new BlockPos(300, 64, 100);
            ShrineWorld.village(host, ashford, "Ashford");
            // Ashford gets no ground here, so no site is found.
            assertEquals(List.of(), visit(host, client, ashford));

            // A site keeps clear of the village's buildings.
            VillageMarker built = new VillageMarker("built", 300, 100, 288, 312, 88, 112,
                    List.of(new GuildCornerCandidateSearch.StructureFootprint(290, 310, 90, 110)));
            ground(host, ashford);
            GuildCornerCandidateSearch search = new GuildCornerCandidateSearch(host.overworld(), built);
            GuildCornerCandidateSearch.Site site = search.next();
            while (site == null && !search.done()) site = search.next();
            assertNotNull(site);
            GuildCornerLandmarkState.Footprint box = GuildNoticePostSite.footprint(site.anchor(), site.forward());
            // The post's box has to lie fully beyond the building on at least one side.
            assertTrue(box.maxX() < 290 || box.minX() > 310 || box.maxZ() < 90 || box.minZ() > 110, box.toString());
        } finally {
            host.stop();
            BuiltInRegistries.BLOCK.bindTag(BlockTags.REPLACEABLE, List.of());
        }
    }
}
