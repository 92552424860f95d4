/*
 * Drives encounter requests from ambient adventurers end to end on a hosted server: a helper
 * places an adventurer that already holds a stored offer for one player, and accept opens its
 * screen and clicks the accept text. The tests then check the payout of 4 emeralds and 2
 * experience levels, the limit of one request a day, how each kind counts the player's actions,
 * cancelling from the journal, and the companion walk counting only seconds in which both moved.
 * Every check reads progress through EncounterQuestService.progress on the player.
 */
package de.raldaro.ambient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.raldaro.client.screen.EncounterQuestScreen;
import de.raldaro.entity.AmbientAdventurerEntity;
import de.raldaro.kingdom.LivingKingdomsState;
import de.raldaro.network.EncounterQuestPayloads;
import de.raldaro.network.Payloads;
import de.raldaro.registry.ModEntities;
import de.raldaro.village.VillageLifeState;

import java.nio.file.Path;
import java.util.UUID;

import host.Client;
import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EncounterQuestServiceTest {
    private static final BlockPos HERE = new BlockPos(0, 64, 0);

    /**
     * An adventurer two blocks east of the player, who has already rolled the request of the kind for them. The
     * adventurers met before have walked on (at most two may be near a player).
     */
    private static AmbientAdventurerEntity adventurer(Host host, Client client, EncounterQuestProgress.Kind kind) {
        // Discards every adventurer already present, so ones placed by earlier steps never count
        // toward the cap of two near a player.
        for (var entity : host.overworld().getAllEntities()) {
            if (entity instanceof AmbientAdventurerEntity) entity.discard();
        }
        client.player().teleportTo(HERE.getX() + 0.5, HERE.getY(), HERE.getZ() + 0.5);
        AmbientAdventurerEntity npc = ModEntities.AMBIENT_ADVENTURER.create(host.overworld(), EntitySpawnReason.EVENT);
        // The kind's hunter flag is passed as the nightrunner flag, so hunting kinds get a
        // nightrunner.
        npc.initialize(kind.hunter, 0);
        npc.setPos(HERE.getX() + 2.5, HERE.getY(), HERE.getZ() + 0.5);
        host.overworld().addFreshEntity(npc);
        // The offer records the kind by name, the adventurer's block position packed as a long,
        // and the dimension id. It is stored under the player's UUID string, so only that player
        // sees it.
        CompoundTag offer = new CompoundTag();
        offer.putString("kind", kind.name());
        offer.putLong("origin", npc.blockPosition().asLong());
        offer.putString("dimension", "minecraft:overworld");
        CompoundTag offers = new CompoundTag();
        offers.put(client.player().getUUID().toString(), offer);
        EncounterQuestService.storeOffers(npc, offers);
        return npc;
    }

    /** The player talks to the adventurer and takes the request on its screen. */
    private static void accept(Client client, AmbientAdventurerEntity npc) {
        client.useEntity(npc);
        // The screen must be open before the click; the accept button is found by the translated
        // text of its key.
        assertInstanceOf(EncounterQuestScreen.class, client.minecraft().gui.screen());
        client.clickText(Component.translatable("quest.village-quest.encounter.accept").getString());
    }

    private static EncounterQuestProgress progress(Client client) {
        return EncounterQuestService.progress(client.player());
    }

    @Test
    void aRequestTakenOnItsScreenIsPaidOnceADay(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client client = host.join("Alex");
            AmbientAdventurerEntity npc = adventurer(host, client, EncounterQuestProgress.Kind.PROVISIONS);
            accept(client, npc);
            // Accepting closes the screen.
            assertNull(client.minecraft().gui.screen());
            assertEquals(EncounterQuestProgress.Kind.PROVISIONS, progress(client).kind());

            // The bread is taken as soon as it is held, and the reward paid.
            client.player().getInventory().setItem(3, new ItemStack(Items.BREAD, 3));
            host.tick(1);
            // One tick after the 3 breads are placed, 1 is left, so the request took 2.
            assertEquals(1, client.player().getInventory().getItem(3).getCount());
            assertEquals(4, EncounterQuestService.count(client.player(), Items.EMERALD));
            assertEquals(2, client.player().experienceLevel);
            // A paid request no longer has a kind.
            assertEquals(null, progress(client).kind());

            // Another adventurer with a request only greets: one request a day.
            int views = client.payloads(EncounterQuestPayloads.View.class).size();
            client.useEntity(adventurer(host, client, EncounterQuestProgress.Kind.IRON));
            assertEquals(views, client.payloads(EncounterQuestPayloads.View.class).size());
        } finally {
            host.stop();
        }
    }

    @Test
    void eachKindCountsWhatThePlayerDoesAndTheJournalCancels(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            // Light: two torches placed near the adventurer, at least 4 blocks apart.
            Client light = host.join("Alex");
            light.player().getInventory().setItem(0, new ItemStack(Items.TORCH, 3));
            accept(light, adventurer(host, light, EncounterQuestProgress.Kind.LIGHT));
            assertEquals(EncounterQuestProgress.Kind.LIGHT, progress(light).kind());
            // Clicking the top face of the block at y 63 places a torch at (1, 64, 1).
            light.useBlock(HERE.offset(1, -1, 1), Direction.UP);
            assertEquals(1, progress(light).progress());
            light.useBlock(HERE.offset(-1, -1, 1), Direction.UP);
            // The torch at x -1 is only 2 blocks from the first one, so progress stays at 1.
            assertEquals(1, progress(light).progress());
            // This torch at x -3 is 4 blocks from the first, which meets the spacing and completes
            // the request.
            light.useBlock(HERE.offset(-3, -1, 1), Direction.UP);
            assertEquals(4, EncounterQuestService.count(light.player(), Items.EMERALD));
            // Each kind uses a fresh player, and the player leaves before the next one joins.
            light.leave();

            // Zombies: two killed by the player; another monster does not count.
            Client hunter = host.join("Blake");
            accept(hunter, adventurer(host, hunter, EncounterQuestProgress.Kind.ZOMBIES));
            Monster skeleton = monster(host, EntityTypes.SKELETON);
            // 100 damage kills at once; a skeleton kill leaves progress at 0.
            hunter.attack(skeleton, 100);
            assertEquals(0, progress(hunter).progress());
            hunter.attack(monster(host, EntityTypes.ZOMBIE), 100);
            hunter.attack(monster(host, EntityTypes.ZOMBIE), 100);
            assertEquals(4, EncounterQuestService.count(hunter.player(), Items.EMERALD));
            hunter.leave();

            // Greetings: a villager of the named village.
            Client greeter = host.join("Casey");
            // Registers a generated village named Brookvale at anchor (20, 0) in the overworld and
            // keeps its id for the offer.
            UUID village = LivingKingdomsState.get(host.server()).registerGenerated(new VillageLifeState.VillageKey(
                    "minecraft:overworld", 20, 0), new BlockPos(20, 64, 0), "Brookvale").orElseThrow().id();
            AmbientAdventurerEntity npc = adventurer(host, greeter, EncounterQuestProgress.Kind.GREETINGS);
            // Works on a copy of the stored offers, writes the village id into this player's
            // offer, and stores the copy back before accepting.
            CompoundTag offers = EncounterQuestService.offers(npc).copy();
            offers.getCompoundOrEmpty(greeter.player().getUUID().toString()).putString("village", village.toString());
            EncounterQuestService.storeOffers(npc, offers);
            accept(greeter, npc);
            // The villager stands 2.5 blocks west of HERE, and the greeting comes from using it.
            Villager villager = new Villager(EntityTypes.VILLAGER, host.overworld());
            villager.setPos(HERE.getX() - 2.5, HERE.getY(), HERE.getZ() + 0.5);
            host.overworld().addFreshEntity(villager);
            greeter.useEntity(villager);
            assertEquals(4, EncounterQuestService.count(greeter.player(), Items.EMERALD));
            greeter.leave();

            // Iron, cancelled from the journal before any ingot is held.
            Client smith = host.join("Dana");
            accept(smith, adventurer(host, smith, EncounterQuestProgress.Kind.IRON));
            // The test expects journal action 2 to clear the active request.
            smith.send(new Payloads.JournalActionPayload(2));
            assertNull(progress(smith).kind());
            smith.player().getInventory().setItem(3, new ItemStack(Items.IRON_INGOT, 1));
            host.tick(1);
            // The ingot is still whole after a tick, so a cancelled iron request takes nothing.
            assertEquals(1, smith.player().getInventory().getItem(3).getCount());
        } finally {
            host.stop();
        }
    }

    @Test
    void aCompanionWalkCountsOnlyTheSecondsBothMoved(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client client = host.join("Alex");
            AmbientAdventurerEntity npc = adventurer(host, client, EncounterQuestProgress.Kind.COMPANY);
            accept(client, npc);
            // Ten seconds of 20 ticks each: the player moves half a block every second, while the
            // adventurer moves only on the five even seconds. The test expects 4 of those seconds
            // to be counted.
            for (int second = 0; second < 10; second++) {
                client.player().teleportTo(client.player().getX() + 0.5, HERE.getY(), HERE.getZ() + 0.5);
                if (second % 2 == 0) npc.setPos(npc.getX() + 0.5, HERE.getY(), HERE.getZ() + 0.5);
                host.tick(20);
            }
            assertEquals(4, progress(client).progress());
        } finally {
            host.stop();
        }
    }

    /**
     * Spawns an anonymous Monster of the given type 2.5 blocks north of HERE, within reach of the
     * adventurer and player.
     */
    private static Monster monster(Host host, net.minecraft.world.entity.EntityType<Monster> type) {
        Monster monster = new Monster(type, host.overworld()) {};
        monster.setPos(HERE.getX() + 0.5, HERE.getY(), HERE.getZ() - 2.5);
        host.overworld().addFreshEntity(monster);
        return monster;
    }
}
