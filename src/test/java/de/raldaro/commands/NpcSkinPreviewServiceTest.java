/*
 * Exercises the skin preview command. A player other than the owner gets no row, and a blocked
 * spot is refused with a message. A clear spot spawns one preview NPC per catalog file, none of
 * which takes damage, and the clear subcommand removes them again. previews() finds preview NPCs
 * within 128 blocks of the player's bounding box, and every count in the test goes through it.
 */
package de.raldaro.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.raldaro.entity.KingdomNpcEntity;
import de.raldaro.kingdom.NpcSkinCatalog;
import host.Client;
import host.Host;

class NpcSkinPreviewServiceTest {
    private static List<KingdomNpcEntity> previews(Client client) {
        return client.player().level().getEntitiesOfClass(KingdomNpcEntity.class,
                client.player().getBoundingBox().inflate(128), KingdomNpcEntity::isPreview);
    }

    @Test
    void theOwnerSpawnsAndClearsTheSkinRowAndOthersAreRefused(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client alice = host.join("Alice");
            Client bob = host.join("Bob");

            // The second player to join is not the owner, so the empty result shows the command
            // placed nothing for them.
            bob.chat("/vq skinpreview");
            assertTrue(previews(bob).isEmpty());

            // One block in the way of the row refuses it before anything is placed.
            var blocker = alice.player().blockPosition().offset(0, 6, 4);
            host.overworld().setBlock(blocker, net.minecraft.world.level.block.Blocks.COBBLESTONE.defaultBlockState(), 3);
            alice.chat("/vq skinpreview");
            assertTrue(previews(alice).isEmpty());
            assertEquals("There is no room for the preview row here.", alice.messages().getLast());
            // The blocker is set back to air so the next call runs on the same spot with room.
            host.overworld().setBlock(blocker, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);

            alice.chat("/vq skinpreview");
            // The expected row length is tied to the catalog, so adding a skin file needs no
            // change here.
            int count = NpcSkinCatalog.FILES.size();
            List<KingdomNpcEntity> row = previews(alice);
            assertEquals(count, row.size());
            assertTrue(alice.messages().getLast().startsWith("Spawned " + count), alice.messages().getLast());
            // Each preview must refuse a 50-point hit from the owner; hurtServer returning false
            // means no damage was taken.
            assertTrue(row.stream().allMatch(npc -> !npc.hurtServer(host.overworld(),
                    new net.minecraft.world.damagesource.DamageSource(alice.player(), alice.player()), 50)));


            alice.chat("/vq skinpreview clear");
            // One tick passes before counting, so removals that land on the next tick are seen.
            host.tick();
            assertTrue(previews(alice).isEmpty());
            assertTrue(alice.messages().getLast().startsWith("Removed " + count), alice.messages().getLast());
        } finally {
            host.stop();
        }
    }
}
